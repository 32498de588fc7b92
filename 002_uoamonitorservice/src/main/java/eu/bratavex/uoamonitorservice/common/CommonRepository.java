/*
 * Stores and updates entities of a stakeholder tree in MongoDB, where a parent document lists its
 * children's ids in @Children fields and a stakeholder that may not change a document keeps its
 * edits under "overrides.<entityId>" in its own document. The constructor reads the concrete
 * Entity and Parent classes from the subclass, and the methods use them to pick collections,
 * indexed fields and children fields. Writes go either to the owned document or into the
 * stakeholder's overrides, which initializeOverrideChildren first fills with a copy of the stored
 * list; delete and deleteOverride then prune parents, overrides and stakeholders whose defaultId
 * points here.
 */
package eu.bratavex.uoamonitorservice.common;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.http.NotFoundException;
import eu.bratavex.uoamonitorservice.entities.Stakeholder;
import eu.bratavex.uoamonitorservice.handlers.BadRequestException;
import eu.bratavex.uoamonitorservice.utils.GenericAccessor;

import jakarta.validation.constraints.NotNull;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.core.ResolvableType;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class CommonRepository<Entity extends Common, Parent extends Void> {
    protected final Class<Entity> entityClass;
    protected final Class<Parent> parentClass;
    protected final MongoTemplate mongoTemplate;
    protected final List<String> indexedFields;

    public CommonRepository(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
        // Resolves the type arguments a concrete subclass gives to CommonRepository, so the
        // repository only works when subclassed with concrete types; when Parent resolves to Void,
        // addChild does nothing and returns null.
        ResolvableType type = ResolvableType.forClass(getClass()).as(CommonRepository.class);
        this.entityClass = (Class<Entity>) type.getGeneric(0).resolve();
        this.parentClass = (Class<Parent>) type.getGeneric(1).resolve();
        // Names of the entity's indexed fields, in the order GenericAccessor returns them;
        // findByIndexedField tries them in this order.
        this.indexedFields = GenericAccessor.getIndexedFields(entityClass)
                .stream().map(Field::getName).toList();
    }

    public Stakeholder getStakeholder(String id) {
        return mongoTemplate.findById(id, Stakeholder.class);
    }

    /**
     * Tries each indexed field with an exact match and returns the first single hit. When several
     * Stakeholder documents match, default ones are dropped and a single remaining one is
     * returned. Example: "x" matching a default and a non-default stakeholder on the first field
     * returns the non-default one; matching two non-default ones on every field ends in
     * BadRequestException. With no match at all, throwException chooses between NotFoundException
     * and null.
     */
    public Entity findByIndexedField(@NotNull String value, Boolean throwException) {
        if(indexedFields.isEmpty())
            throw new NotFoundException(entityClass.getName() + " has no indexed fields");
        // Last field that matched more than one entity; it is only reported after every field has
        // been tried, so a later field with a unique match still wins.
        String multiple = null;
        for(String field: this.indexedFields) {
            Query query = new Query(Criteria.where(field).is(value));
            List<Entity> entities = mongoTemplate.find(query, entityClass);
            if(entities.size() == 1)
                return entities.get(0);
            if(entities.size() > 1) {
                List<Entity> candidates = entities;
                if(entities.get(0) instanceof Stakeholder)
                    candidates = entities.stream().filter(e -> !((Stakeholder) e).isDefault()).toList();
                if(candidates.size() == 1)
                    return candidates.get(0);
                multiple = field;
            }
        }
        if(multiple != null)
            throw new BadRequestException("Multiple entities found for indexed field: " + multiple + " with value: " + value);
        if(throwException)
            throw new NotFoundException(parentClass.getName() + " with indexedField: " + value + " not found");
        return null;
    }

    public Entity findByIndexedField(@NotNull String value) {
        return findByIndexedField(value, true);
    }

    public Parent findParent(String id) {
        Parent parent = mongoTemplate.findById(id, parentClass);
        if(parent == null)
            throw new NotFoundException(parentClass.getName() + " with id: " + id + " not found");
        return parent;
    }

    /**
     * With a stakeholder the entity document is not written: entity.override compares it with the
     * stored version and the keys already overridden, and the result becomes this stakeholder's
     * override for the entity id. The saved stakeholder's overrides are then applied back, so the
     * returned entity shows what this stakeholder sees.
     */
    public Entity save(Stakeholder stakeholder, Entity entity) {
        if(entity == null)
            throw new BadRequestException(entityClass.getName() + " cannot be null");
        if(stakeholder != null) {
            //Update stakeholder override fields
            stakeholder.setOverride(
                    entity.getId(),
                    entity.override(
                            findByIndexedField(entity.getId()),
                            stakeholder.getOverride(entity.getId()).keySet()
                    ),
                    entityClass
            );
            entity.override(mongoTemplate.save(stakeholder));
            return entity;
        }
        return mongoTemplate.save(entity);
    }

    public Entity save(Entity entity) {
        return save(null, entity);
    }

    /**
     * Copies the parent's stored children list into the stakeholder's override for that field,
     * using the default stakeholder's list when the parent is a reference stakeholder, and records
     * the parent's class name. The exists(false) criterion makes this happen only once, so an
     * override list already edited is never reset; callers run it before pushing or setting so
     * they act on a full list.
     */
    private void initializeOverrideChildren(Stakeholder stakeholder, Parent parent, String children) {
        if(parent instanceof Common p) {
            Criteria criteria = Criteria.where("_id").is(new ObjectId(stakeholder.getId()))
                    .and("overrides." + p.getId() + "." + children).exists(false);
            // The parent is reloaded by id so the copy comes from the stored list, not from the
            // passed object.
            List<?> ids = ((Common) findParent(p.getId())).getChildren(children);
            if(p instanceof Stakeholder s && s.isReference())
                ids = ((Common) findParent(s.getDefaultId())).getChildren(children);
            Update update = new Update().set("overrides." + p.getId() + "." + children, ids);
            update.set("overrides." + p.getId() + ".className", parentClass.getName());
            mongoTemplate.updateFirst(new Query(criteria), update, Stakeholder.class);
        }
    }

    /**
     * Links a saved entity id into a children field of its parent and returns the stakeholder as
     * it now stands.
     */
    public Stakeholder addChild(Stakeholder stakeholder, String id, Parent parent, String children, Integer index) {
        if(parentClass == Void.class)
            return null;
        if(parent == null)
            throw new BadRequestException(parentClass.getName() + " cannot be null");
        if(parent instanceof Common p) {
            if(!p.isChildrenField(children))
                throw new BadRequestException(children + " is not a @Children field in " + parentClass.getName());
            // $each with a one-element list is what allows $position. Example: index 0 puts the id
            // first; index null or -1 appends it.
            DBObject element = new BasicDBObject("$each", Collections.singletonList(id));
            if(index != null && index >= 0)
                element.put("$position", index);
            if(p.isOwnedBy(stakeholder) && p.canModifyChildren()) {
                Update update = new Update().push(children, element);
                Criteria criteria = Criteria.where("_id").is(new ObjectId(p.getId()));
                mongoTemplate.updateFirst(new Query(criteria), update, mongoTemplate.getCollectionName(parentClass));
                //Add children to override version of stakeholders that override parent
                criteria = Criteria.where("defaultId").is(stakeholder.getId())
                        .and("overrides." + p.getId() +"."+ children).exists(true);
                // Only stakeholders whose defaultId is this one and that already hold their own
                // copy of this list are touched; each gets the same push at the same position,
                // since the others read the parent's list.
                mongoTemplate.find(new Query(criteria), Stakeholder.class).forEach(child -> {
                    Criteria childCriteria = Criteria.where("_id").is(new ObjectId(child.getId()));
                    DBObject childElement = new BasicDBObject("$each", Collections.singletonList(id));
                    if(index != null && index >= 0)
                        childElement.put("$position", index);
                    Update childUpdate = new Update().push("overrides." + p.getId() + "." + children, childElement);
                    mongoTemplate.updateFirst(new Query(childCriteria), childUpdate, Stakeholder.class);
                });
            } else {
                //If stakeholder does not have right to change parent order,
                //its overrides cannot be inherited or overridden by default parents
                initializeOverrideChildren(stakeholder, parent, children);
                Update update = new Update().push("overrides." + p.getId() + "." + children, element);
                Criteria criteria = Criteria.where("_id").is(new ObjectId(stakeholder.getId()));
                mongoTemplate.updateFirst(new Query(criteria), update, Stakeholder.class);
                // Reloaded because the update went to the database while the passed object still
                // holds the old overrides.
                stakeholder = getStakeholder(stakeholder.getId());
            }
            return stakeholder;
        }
        throw new BadRequestException(id + " cannot be added to parent");
    }

    /**
     * Replaces the whole children list with ids in the given order, on the parent document when
     * the stakeholder owns it and may modify children, otherwise in its seeded override.
     * CommonService.reorder checks beforehand that ids hold the same members as the stored list.
     */
    public Stakeholder reorder(Stakeholder stakeholder, Parent parent, String children, List<String> ids) {
        if(parent == null)
            throw new BadRequestException(parentClass.getName() + " cannot be null");
        if(parent instanceof Common p) {
            if(p.isOwnedBy(stakeholder) && p.canModifyChildren()) {
                Update update = new Update().set(children, ids);
                Criteria criteria = Criteria.where("_id").is(new ObjectId(p.getId()));
                mongoTemplate.updateFirst(new Query(criteria), update, mongoTemplate.getCollectionName(parentClass));
            } else {
                //If stakeholder does not have right to change parent order,
                //its overrides cannot be inherited or overridden by default parents
                initializeOverrideChildren(stakeholder, parent, children);
                Update update = new Update().set("overrides." + p.getId() + "." + children, ids);
                Criteria criteria = Criteria.where("_id").is(new ObjectId(stakeholder.getId()));
                mongoTemplate.updateFirst(new Query(criteria), update, Stakeholder.class);
                stakeholder = getStakeholder(stakeholder.getId());
            }
            return stakeholder;
        }
        throw new BadRequestException(children + " cannot be reordered to this parent");
    }

    /**
     * Removes the entity id from every list that can hold it, then removes the document only when
     * the stakeholder owns it. The id is pulled from the children fields of the stakeholder and of
     * documents whose parentId is the stakeholder, then the entity's own override is dropped and
     * the id pulled from every override list of Parent type, in this stakeholder if it is a
     * reference, otherwise in each stakeholder whose defaultId is this one.
     */
    public void delete(Stakeholder stakeholder, Entity entity) {
        if(entity == null)
            throw new BadRequestException(entityClass.getName() + " cannot be null");
        if(stakeholder == null)
            throw new BadRequestException(Stakeholder.class.getName() + " cannot be null");
        Query query;
        List<String> childrenFields = GenericAccessor.getChildrenFields(parentClass);
        Update update;
        // A reference stakeholder reads its lists from its default stakeholder's documents, so
        // those lists are first copied into its overrides and the pulls below change only this
        // stakeholder's view. For Stakeholder parents the stakeholder itself is the parent;
        // otherwise the parents are the default stakeholder's documents that list the entity.
        if(stakeholder.isReference()) {
            Stakeholder s = stakeholder;
            if(parentClass == Stakeholder.class)
                childrenFields.forEach(field -> initializeOverrideChildren(s, (Parent) s, field));
            else
                childrenFields.forEach(field -> mongoTemplate.find(
                        new Query(Criteria.where("parentId").is(s.getDefaultId())
                                .and(field).is(entity.getId())), parentClass
                ).forEach(result -> initializeOverrideChildren(s, result, field)));
            // Reloaded so getEntitiesFromOverrides below sees the overrides just seeded.
            stakeholder = getStakeholder(stakeholder.getId());
            if(stakeholder == null)
                throw new BadRequestException(Stakeholder.class.getName() + " cannot be null");
        }
        query = new Query(new Criteria().orOperator(
                Criteria.where("parentId").is(stakeholder.getId()),
                Criteria.where("_id").is(new ObjectId(stakeholder.getId()))));
        update = new Update();
        for(String field: childrenFields)
                update.pull(field, entity.getId());
        mongoTemplate.updateMulti(query, update, parentClass);
        if(stakeholder.isReference()) {
            query = new Query(Criteria.where("_id").is(new ObjectId(stakeholder.getId())).and("overrides").exists(true));
            update = new Update().unset("overrides." + entity.getId());
            for(String parentId: stakeholder.getEntitiesFromOverrides(parentClass)) {
                for (String field : childrenFields)
                    update.pull("overrides." + parentId + "." + field, entity.getId());
            }
            mongoTemplate.updateFirst(query, update, Stakeholder.class);
        } else {
            query = new Query(Criteria.where("defaultId").is(stakeholder.getId()).and("overrides").exists(true));
            mongoTemplate.find(query, Stakeholder.class).forEach(result -> {
                Update updateChild = new Update().unset("overrides." + entity.getId());
                for(String parentId: result.getEntitiesFromOverrides(parentClass)) {
                    for (String field : childrenFields)
                        updateChild.pull("overrides." + parentId + "." + field, entity.getId());
                }
                mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(new ObjectId(result.getId()))), updateChild, Stakeholder.class);
            });
        }
        stakeholder = getStakeholder(stakeholder.getId());
        if(stakeholder == null)
            throw new BadRequestException(Stakeholder.class.getName() + " cannot be null");
        if(entity.isOwnedBy(stakeholder)) {
            mongoTemplate.remove(entity, mongoTemplate.getCollectionName(entityClass));
        }
    }

    /**
     * Drops this stakeholder's override values in restorable fields. Example: keys {name,
     * className} with restorable [name] unset the whole entry; keys {name, order} unset only
     * overrides.<id>.name and keep order. className is left out of the check because
     * initializeOverrideChildren writes it beside the lists.
     */
    public void deleteOverride(Stakeholder stakeholder, Entity entity) {
        //Ensure override is updated
        stakeholder = getStakeholder(stakeholder.getId());

        Query query = new Query(Criteria.where("_id").is(new ObjectId(stakeholder.getId())).and("overrides").exists(true));
        Update update = new Update();
        Map<String, Object> override = stakeholder.getOverride(entity.getId());
        List<String> restorableFields = GenericAccessor.getRestorableFields(entityClass);
        if(new HashSet<>(restorableFields)
                .containsAll(override.keySet().stream().filter(key -> !key.equals("className")).toList()))
            update.unset("overrides." + entity.getId());
        else {
            for (String key : override.keySet()) {
                if (restorableFields.contains(key))
                    update.unset("overrides." + entity.getId() + "." + key);
            }
        }
        // The update is empty when the else branch found no restorable key, and then nothing is
        // written.
        if(!update.getUpdateObject().isEmpty())
            mongoTemplate.updateFirst(query, update, Stakeholder.class);
    }
}
