/*
 * Spring service for topics, which sit directly under a stakeholder, with CategoryService as the
 * child service. Each method hands the stakeholder to the base CommonService both as the owner and
 * as the parent, with "topics" as the field name.
 */
package eu.bratavex.uoamonitorservice.service;

import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;
import eu.bratavex.uoamonitorservice.common.CommonService;
import eu.bratavex.uoamonitorservice.dao.TopicRepository;
import eu.bratavex.uoamonitorservice.dto.TopicFull;
import eu.bratavex.uoamonitorservice.entities.Stakeholder;
import eu.bratavex.uoamonitorservice.entities.Topic;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopicService extends CommonService<Topic, TopicFull, Stakeholder> {

    @Autowired
    public TopicService(AuthorizationService authorizationService, TopicRepository repository, CategoryService categoryService) {
        super(authorizationService, repository);
        this.childService = categoryService;
    }

    public Topic findByPath(Stakeholder stakeholder, String id) {
        // The stakeholder is both the owner used for authority checks and the parent the topic is
        // looked up in.
        return super.findByPath(stakeholder, stakeholder, id);
    }

    public TopicFull save(Stakeholder stakeholder, Topic topic) {
        return super.save(stakeholder, topic, stakeholder, "topics", null);
    }

    public Stakeholder reorder(Stakeholder stakeholder, List<String> topics) {
        return super.reorder(stakeholder, stakeholder, "topics", topics);
    }
}
