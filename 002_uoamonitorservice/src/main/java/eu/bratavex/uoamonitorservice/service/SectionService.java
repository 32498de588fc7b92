/*
 * Spring service for sections inside a subcategory, with IndicatorService as the child service.
 * Saving picks which parent field holds the section from the section's type: number sections go
 * under "numbers" and all others under "charts". saveBulk runs saveFull once per section and then
 * reloads the owning stakeholder, so the caller sees the state after all the saves.
 */
package eu.bratavex.uoamonitorservice.service;

import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;
import eu.bratavex.uoamonitorservice.common.CommonService;
import eu.bratavex.uoamonitorservice.dao.SectionRepository;
import eu.bratavex.uoamonitorservice.dto.MoveEntity;
import eu.bratavex.uoamonitorservice.dto.SectionFull;
import eu.bratavex.uoamonitorservice.entities.Section;
import eu.bratavex.uoamonitorservice.entities.Stakeholder;
import eu.bratavex.uoamonitorservice.entities.SubCategory;
import eu.bratavex.uoamonitorservice.primitives.IndicatorType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SectionService extends CommonService<Section, SectionFull, SubCategory> {


    @Autowired
    public SectionService(AuthorizationService authorizationService, SectionRepository repository, IndicatorService indicatorService) {
        super(authorizationService, repository);
        this.childService = indicatorService;
    }

    public SectionFull save(Stakeholder stakeholder, SubCategory subCategory, Section section, Integer index) {
        // Only an exact match with the NUMBER label selects "numbers". For example, a section
        // whose type is any other label, or a differently cased one, is stored under "charts".
        String children = section.getType().equals(IndicatorType.NUMBER.getLabel()) ? "numbers" : "charts";
        return super.save(stakeholder, section, subCategory, children, index);
    }

    public void saveFull(Stakeholder stakeholder, SubCategory subCategory, SectionFull section) {
        String children = section.getType().equals(IndicatorType.NUMBER.getLabel()) ? "numbers" : "charts";
        super.saveFull(stakeholder, section, subCategory, children);
    }

    public Stakeholder move(Stakeholder stakeholder, SubCategory subCategory, MoveEntity moveEntity) {
        // Moves are expressed on the "indicators" field, unlike save, which uses "numbers" or
        // "charts".
        return super.move(stakeholder, subCategory, moveEntity, "indicators");
    }

    public Stakeholder saveBulk(Stakeholder stakeholder, SubCategory subCategory, List<SectionFull> sections) {
        // Sections are saved one at a time in list order, with nothing wrapped around the loop. If
        // one fails partway, the earlier saves stay. An empty list just returns the reloaded
        // stakeholder.
        sections.forEach(section -> saveFull(stakeholder, subCategory, section));
        return repository.getStakeholder(stakeholder.getId());
    }

}
