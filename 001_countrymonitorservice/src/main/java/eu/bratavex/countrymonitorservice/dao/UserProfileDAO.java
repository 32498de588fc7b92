/*
 * Mongo repository for user profiles keyed by string id, with one derived query that finds the
 * profile for a given aaiId.
 */
package eu.bratavex.countrymonitorservice.dao;

import eu.bratavex.countrymonitorservice.entities.UserProfile;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserProfileDAO extends MongoRepository<UserProfile, String> {

    Optional<UserProfile> findByAaiId(String aaiId);
}
