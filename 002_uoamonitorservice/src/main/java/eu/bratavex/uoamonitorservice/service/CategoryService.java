/*
 * Spring service for the categories inside a topic, built on the shared CommonService base with
 * SubCategoryService as the child service. save stores the category under the topic's "categories"
 * field. The first time a category is saved, save also creates its overview subcategory and
 * reloads the full view, so the result includes that subcategory.
 */
package eu.bratavex.uoamonitorservice.service;

import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;
import eu.bratavex.uoamonitorservice.common.CommonService;
import eu.bratavex.uoamonitorservice.dao.CategoryRepository;
import eu.bratavex.uoamonitorservice.dto.CategoryFull;
import eu.bratavex.uoamonitorservice.entities.Category;
import eu.bratavex.uoamonitorservice.entities.Stakeholder;
import eu.bratavex.uoamonitorservice.entities.Topic;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CategoryService extends CommonService<Category, CategoryFull, Topic> {

    SubCategoryService subCategoryService;

    @Autowired
    public CategoryService(AuthorizationService authorizationService, CategoryRepository repository, SubCategoryService subCategoryService) {
        super(authorizationService, repository);
        this.subCategoryService = subCategoryService;
        childService = subCategoryService;
    }

    public CategoryFull save(Stakeholder stakeholder, Topic topic, Category category) {
        // This is read before the base save because afterwards category.getId() is used as the
        // saved id, so the check could no longer tell a first save from an update.
        boolean isNew = category.getId() == null;
        CategoryFull categoryFull = super.save(stakeholder, category, topic, "categories", null);
        if (isNew) {
            subCategoryService.save(stakeholder, category, category.createOverview());
            categoryFull = this.getFull(stakeholder, category.getId());
        }
        return categoryFull;
    }

    public Stakeholder reorder(Stakeholder stakeholder, Topic topic, List<String> categories) {
        return super.reorder(stakeholder, topic, "categories", categories);
    }
}
