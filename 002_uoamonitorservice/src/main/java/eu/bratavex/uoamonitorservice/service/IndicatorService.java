/*
 * Spring service for indicators inside a section, extending CommonService with
 * IndicatorPathService as the child service. Each method passes the section and the "indicators"
 * field name to the matching base method. changeVisibility fixes the propagation flag instead of
 * letting callers choose it.
 */
package eu.bratavex.uoamonitorservice.service;

import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;
import eu.bratavex.uoamonitorservice.common.Common;
import eu.bratavex.uoamonitorservice.common.CommonService;
import eu.bratavex.uoamonitorservice.dao.IndicatorRepository;
import eu.bratavex.uoamonitorservice.dto.IndicatorFull;
import eu.bratavex.uoamonitorservice.entities.Indicator;
import eu.bratavex.uoamonitorservice.entities.Section;
import eu.bratavex.uoamonitorservice.entities.Stakeholder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IndicatorService extends CommonService<Indicator, IndicatorFull, Section> {

    @Autowired
    public IndicatorService(AuthorizationService authorizationService, IndicatorRepository repository, IndicatorPathService indicatorPathService) {
        super(authorizationService, repository);
        // Indicator paths are the level below indicators, so base operations that walk children go
        // through this service.
        this.childService = indicatorPathService;
    }

    public IndicatorFull saveFull(Stakeholder stakeholder, Section section, IndicatorFull indicatorFull) {
        return super.saveFull(stakeholder, indicatorFull, section, "indicators");
    }

    public Stakeholder reorder(Stakeholder stakeholder, Section section, List<String> indicators) {
        return super.reorder(stakeholder, section, "indicators", indicators);
    }

    public IndicatorFull changeVisibility(Stakeholder stakeholder, Common entity, String visibility) {
        // The flag that StakeholderService exposes as propagate is fixed to false here, so callers
        // of this method cannot set it.
        return super.changeVisibility(stakeholder, entity, visibility, false);
    }
}
