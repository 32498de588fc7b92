/*
 * Stand-in for the admin tools library, which no registry serves (see README): portals in MongoDB.
 */
package eu.bratavex.uoaadmintoolslibrary.services;

import eu.bratavex.uoaadmintoolslibrary.entities.Portal;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class PortalService {

    private final MongoTemplate mongoTemplate;

    public PortalService(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public Portal getPortal(String pid) {
        return mongoTemplate.findOne(new Query(Criteria.where("pid").is(pid)), Portal.class);
    }

    public Portal insertPortal(Portal portal) {
        return mongoTemplate.insert(portal);
    }

    public void deletePortal(String id) {
        mongoTemplate.remove(new Query(Criteria.where("id").is(id)), Portal.class);
    }
}
