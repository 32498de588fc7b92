/*
 * Spring service for subcategories inside a category, with SectionService as the child service.
 * save and reorder hand the parent category and the "subCategories" field name to the base
 * CommonService methods. CategoryService also calls save to create a category's overview
 * subcategory.
 */
package eu.bratavex.uoamonitorservice.service;

import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;
import eu.bratavex.uoamonitorservice.common.CommonService;
import eu.bratavex.uoamonitorservice.dao.SubCategoryRepository;
import eu.bratavex.uoamonitorservice.dto.SubCategoryFull;
import eu.bratavex.uoamonitorservice.entities.Category;
import eu.bratavex.uoamonitorservice.entities.Stakeholder;
import eu.bratavex.uoamonitorservice.entities.SubCategory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubCategoryService extends CommonService<SubCategory, SubCategoryFull, Category> {

    @Autowired
    public SubCategoryService(AuthorizationService authorizationService, SubCategoryRepository repository, SectionService sectionService) {
        super(authorizationService, repository);
        this.childService = sectionService;
    }

    public SubCategoryFull save(Stakeholder stakeholder, Category category, SubCategory subCategory) {
        // No index is given, so where the subcategory is placed in the list is left to the base
        // save.
        return super.save(stakeholder, subCategory, category, "subCategories", null);
    }

    public Stakeholder reorder(Stakeholder stakeholder, Category category, List<String> subCategories) {
        return super.reorder(stakeholder, category, "subCategories", subCategories);
    }

}
