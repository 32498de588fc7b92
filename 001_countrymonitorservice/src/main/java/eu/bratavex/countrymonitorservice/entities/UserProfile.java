/*
 * Mongo document of one user's profile, with plain accessors; Spring Data stores it in the
 * userProfile collection, which the tests count.
 */
package eu.bratavex.countrymonitorservice.entities;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The profile of a signed-in user, one per AAI id.
 */
@Document
public class UserProfile {

    /**
     * When left null on a new profile, Mongo generates the key; the tests read it back after the
     * first save.
     */
    @Id
    private String id;
    private String aaiId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAaiId() {
        return aaiId;
    }

    public void setAaiId(String aaiId) {
        this.aaiId = aaiId;
    }
}
