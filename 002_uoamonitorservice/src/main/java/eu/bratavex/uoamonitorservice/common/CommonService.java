/*
 * Generic service over CommonRepository for one level of the stakeholder tree; childService, when
 * set, is the service of the level below, and many operations recurse through it. Reads go through
 * find, which applies a reference stakeholder's overrides, and getFull, which assembles the full
 * view from the children's full views. Writes check the BaseService authority methods, then either
 * change a document the stakeholder owns or store an override, and new entities are linked into
 * their parent through addChild. saveFull, delete, copy and changeVisibility walk the child tree.
 */
package eu.bratavex.uoamonitorservice.common;

import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.http.NotFoundException;
import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;
import eu.bratavex.uoamonitorservice.dto.MoveEntity;
import eu.bratavex.uoamonitorservice.entities.Stakeholder;
import eu.bratavex.uoamonitorservice.handlers.BadRequestException;
import eu.bratavex.uoamonitorservice.handlers.PathNotValidException;
import eu.bratavex.uoamonitorservice.utils.GenericAccessor;
import eu.bratavex.uoamonitorservice.utils.ReflectionUtils;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.core.ResolvableType;

public abstract class CommonService<Entity extends Common, EntityFull extends Common, Parent extends Void>
        extends BaseService<Entity> {
    protected final CommonRepository<Entity, Parent> repository;
    protected final Class<Entity> entityClass;
    protected final Class<EntityFull> entityFullClass;
    protected final Class<Parent> parentClass;
    protected CommonService<? extends Common, ? extends Common, Entity> childService;

    /**
     * Reads Entity, EntityFull and Parent from the subclass's type arguments; childService is not
     * set here and stays null until assigned, which turns off every cascade.
     */
    protected CommonService(AuthorizationService authorizationService, CommonRepository<Entity, Parent> repository) {
        super(authorizationService);
        this.repository = repository;
        ResolvableType type = ResolvableType.forClass(getClass()).as(CommonService.class);
        this.entityClass = (Class<Entity>) type.getGeneric(0).resolve();
        this.entityFullClass = (Class<EntityFull>) type.getGeneric(1).resolve();
        this.parentClass = (Class<Parent>) type.getGeneric(2).resolve();
    }

    /**
     * For a reference stakeholder, applies its overrides onto the passed entity in place; a
     * Stakeholder entity first takes the children lists of its default stakeholder, so its tree is
     * the default's tree plus overrides. For other stakeholders the entity is returned unchanged.
     */
    public Entity override(@NotNull Stakeholder stakeholder, Entity entity) {
        if (stakeholder.isReference()) {
            if(entity.getClass() == Stakeholder.class) {
                Entity defaultEntity = repository.findByIndexedField(stakeholder.getDefaultId());
                stakeholder.getChildrenFields()
                        .forEach(field -> ReflectionUtils.setField(entity, field, ReflectionUtils.getField(defaultEntity, field)));
            }
            entity.override(stakeholder);
        }
        return entity;
    }

    public Entity find(String value) {
        return repository.findByIndexedField(value);
    }

    public Entity find(Stakeholder stakeholder, String id) {
        if(stakeholder != null)
            return override(stakeholder, find(id));
        return find(id);
    }

    /**
     * Checks that id appears in one of the parent's children lists before loading it, so an id
     * under another parent fails with PathNotValidException; a parent that is not Common skips the
     * check.
     */
    public Entity findByPath(Stakeholder stakeholder, Parent parent, String id) {
        if(parent instanceof Common entity &&
                entity.getChildrenFields().stream().noneMatch(field -> entity.getChildren(field).contains(id)))
            throw new PathNotValidException(entityClass.getName() + " with id: " + id + " not found in " + entity.getClass().getName() + ": " + entity.getId());
        return find(stakeholder, id);
    }

    /**
     * Returns null when the stakeholder may not see the entity, and the child mapping below drops
     * those nulls, so hidden children vanish from the view; Stakeholder entities are always built.
     * Example: children fields with ids [a, b] and [c] give the constructor (entity, [full(a),
     * full(b)], [full(c)]) in getChildrenFields order; without childService only (entity) is
     * passed.
     */
    protected EntityFull getFull(Stakeholder stakeholder, Entity entity) {
        entity = override(stakeholder, entity);
        if(hasVisibilityAuthority(stakeholder, entity) || entityClass.equals(Stakeholder.class)) {
            Object[] childArgs = childService != null ? entity.getChildrenFields()
                    .stream()
                    .map(entity::getChildren)
                    .map(ids -> ids.stream()
                            .map(id -> childService.getFull(stakeholder, (String) id))
                            .filter(Objects::nonNull).collect(Collectors.toList())
                    ).toArray() : new Object[0];
            Object[] constructorArgs = new Object[childArgs.length + 1];
            constructorArgs[0] = entity;
            System.arraycopy(childArgs, 0, constructorArgs, 1, childArgs.length);
            return ReflectionUtils.createInstanceWithArgs(entityFullClass, constructorArgs);
        }
        return null;
    }

    public EntityFull getFull(Stakeholder stakeholder, String id) {
        Entity entity = find(stakeholder, id);
        return getFull(stakeholder, entity);
    }

    /**
     * Copies the entity and, depth-first, all its children under stakeholderId and returns the new
     * id. Clearing the id makes save insert a new document, and each children field is replaced by
     * the ids of the child copies. The source comes from find(id), so no overrides are applied.
     */
    public String copy(String stakeholderId, String id) {
        Entity entity = find(id);
        Entity copy = ReflectionUtils.createInstanceWithArgs(entityClass, entity);
        copy.setId(null);
        copy.setParentId(stakeholderId);
        if(childService != null)
            entity.getChildrenFields()
                    .forEach(field -> ReflectionUtils.setField(copy, field,
                            entity.getChildren(field)
                                    .stream()
                                    .map(child -> childService.copy(stakeholderId, (String) child))
                                    .toList()
                    ));
        return save(copy).getId();
    }

    /**
     * For an existing entity, puts back the unmodifiable fields from the stored version as this
     * stakeholder sees it, so values sent for those fields are discarded; an entity with a null id
     * passes unchanged.
     */
    public Entity secure(Stakeholder stakeholder, Entity entity) {
        if(entity.getId() != null) {
            Entity old = find(entity.getId());
            old.override(stakeholder);
            GenericAccessor.getUnmodifiableFields(entityClass)
                    .forEach(field -> ReflectionUtils.setField(entity, field, ReflectionUtils.getField(old, field)));
        }
        return entity;
    }

    public Entity save(@NotNull Entity entity) {
        return repository.save(entity);
    }

    /**
     * An existing entity is secured, then saved as a document if the stakeholder owns it or as its
     * override otherwise. A new entity gets the stakeholder as parentId, is inserted to obtain an
     * id, and is linked at index into parent.childrenField; addChild returns the stakeholder with
     * any changed overrides, which the final getFull then uses.
     */
    public EntityFull save(Stakeholder stakeholder, @NotNull Entity entity, Parent parent, String childrenField, Integer index) {
        if(entity.getId() != null) {
            if(hasEditAuthority(stakeholder)) {
                entity = secure(stakeholder, entity);
                if (entity.isOwnedBy(stakeholder))
                    entity = save(entity);
                else
                    repository.save(stakeholder, entity);
            }
            else
                unauthorized("You are not authorized to update " + entityClass.getName()
                        + " with id: " + entity.getId());
        } else {
            if(hasCreateAuthority(stakeholder)) {
                entity.setParentId(stakeholder.getId());
                entity = save(entity);
                stakeholder = repository.addChild(stakeholder, entity.getId(), parent, childrenField, index);
            }
            else
                unauthorized("You are not authorized to create a " + entityClass.getName()
                        + " in stakeholder with id: " + stakeholder.getId());
        }
        return getFull(stakeholder, entity.getId());
    }

    public EntityFull saveFull(Stakeholder stakeholder, Common entityFull, Parent parent, String childrenField) {
        return saveFull(stakeholder, entityFull, parent, childrenField, null);
    }

    /**
     * Saves a whole tree sent as EntityFull: for an existing entity, stored children missing from
     * the incoming lists are deleted first; then the entity is saved, each child is saved
     * recursively with its list position as index, the children fields are set to the returned ids
     * in that order, and the entity is saved again.
     */
    public EntityFull saveFull(Stakeholder stakeholder, Common entityFull, Parent parent, String childrenField, Integer index) {
        if(!entityFull.getClass().equals(this.entityFullClass))
            throw new BadRequestException("Unsupported entity class: " + entityFull.getClass().getName());

        // The incoming children lists, kept as received for the deletion check and the child saves
        // below.
        Map<String, List<?>> children = new HashMap<>();
        entityFull.getChildrenFields().forEach(field ->
                children.put(field, new ArrayList<>(entityFull.getChildren(field)))
        );
        if(entityFull.getId() != null) {
            //Find children that no longer exist in entityFull and delete them
            EntityFull currentFull = getFull(stakeholder, entityFull.getId());
            currentFull.getChildrenFields().forEach(field -> currentFull.getChildren(field)
                    .forEach(child -> {
                        // Children are matched by their id field, so an incoming child with a null
                        // id matches no stored one. The stakeholder is reloaded for each delete
                        // because earlier deletes can change its overrides.
                        if(children.get(field).stream().noneMatch(c ->
                                Objects.equals(
                                        ReflectionUtils.getField(child, "id"),
                                        ReflectionUtils.getField(c, "id"))
                                ))
                            childService.delete(repository.getStakeholder(stakeholder.getId()),
                                (String) ReflectionUtils.getField(child, "id")
                            );
                    })
            );
        }
        EntityFull savedFull = save(stakeholder,
                ReflectionUtils.createInstanceWithArgs(entityClass, entityFull),parent, childrenField, index
        );
        Entity entity = ReflectionUtils.createInstanceWithArgs(entityClass, savedFull);
        //Save children entities
        GenericAccessor.getChildrenFields(entityClass).forEach(field -> {
                List<?> childrenByField = children.get(field);
                // The stakeholder is reloaded for each child because a child's save can link it
                // into override lists; the index i keeps the sent order.
                ReflectionUtils.setField(entity, field, IntStream.range(0, childrenByField.size())
                                .mapToObj(i -> childService.saveFull(
                                        repository.getStakeholder(stakeholder.getId()),
                                        (Common) childrenByField.get(i),
                                        ReflectionUtils.createInstanceWithArgs(entityClass, savedFull),
                                        field,
                                        i
                                ).getId())
                                .collect(Collectors.toList()));
        });
        // Reloaded once more so the ownership check and the override write use the stakeholder as
        // the child saves left it.
        Stakeholder current = repository.getStakeholder(stakeholder.getId());
        Entity saved;
        //Save entity with updated children ids
        if(entity.isOwnedBy(current))
            saved = save(entity);
        else
            saved = repository.save(current, entity);
        return getFull(repository.getStakeholder(stakeholder.getId()), saved);
    }

    /**
     * Each id must load through find, which throws NotFoundException otherwise. Example: stored
     * [a, b, c] accepts [c, a, b]; [a, b] fails on size, and [a, a, b] fails because its set {a,
     * b} differs from {a, b, c}.
     */
    public Stakeholder reorder(Stakeholder stakeholder, Parent parent, String children, List<String> ids) {
        if(parent instanceof Common p) {
            if(hasEditAuthority(stakeholder)) {
                ids.forEach(id -> find(stakeholder, id));
                List<String> saved = (List<String>) p.getChildren(children);
                // The new order must use the same ids as the stored list, each once: same size and
                // the same ids.
                if(saved == null || saved.size() != ids.size() || !(new HashSet<>(saved).equals(new HashSet<>(ids))))
                    throw new NotFoundException("Some " + children + " dont exist in the "
                            + parentClass.getName() + " with id " + p.getId());
                return repository.reorder(stakeholder, parent, children, ids);
            }
            else
                unauthorized("You are not authorized to update " + parentClass.getName()
                        + " with id: " + p.getId());
        } else
            throw new BadRequestException("Cannot perform a reorder if parent doesn't exist");
        return null;
    }

    /**
     * Moves target from one entity's children list to another's, both of which must be listed
     * under parent. Both changed entities are written through repository.save with the
     * stakeholder, which stores them as its overrides, and childService.reorder then sets each
     * list to the order the client sent, from first. The client's lists must therefore hold the
     * same ids as the new lists, or reorder throws NotFoundException.
     */
    public Stakeholder move(Stakeholder stakeholder, Parent parent, MoveEntity moveEntity, String children) {
        if(parent instanceof Common p && this.childService != null) {
            if(hasEditAuthority(stakeholder)) {
                Entity from = findByPath(stakeholder, parent, moveEntity.getFrom().getId());
                Entity to = findByPath(stakeholder, parent, moveEntity.getTo().getId());
                from.removeChild(children, moveEntity.getTarget());
                to.addChild(children, moveEntity.getTarget());
                stakeholder = childService.reorder(stakeholder, repository.save(stakeholder, from),
                        children, moveEntity.getFrom().getChildren());
                stakeholder = childService.reorder(stakeholder, repository.save(stakeholder, to),
                        children, moveEntity.getTo().getChildren());
            } else
                unauthorized("You are not authorized to update " + parentClass.getName()
                        + " with id: " + p.getId());
            return stakeholder;
        }
        throw new BadRequestException("Cannot perform a reorder if parent doesn't exist");
    }

    /**
     * Children are deleted depth-first before this entity goes to repository.delete.
     */
    protected void delete(Stakeholder stakeholder, Entity entity){
        if(hasDeleteAuthority(stakeholder)) {
            //Cascade deletion to children
            if(this.childService != null)
                entity.getChildrenFields()
                        .forEach(field -> entity.getChildren(field).forEach(id -> childService.delete(stakeholder, (String) id)));
            repository.delete(stakeholder, entity);
        }
        else
            unauthorized("Delete "+ entityClass.getName() + " You are not authorized to delete "
                    + entityClass.getName() + " with id: " + entity.getId());
    }

    public void delete(Stakeholder stakeholder, String id) {
        Entity entity = find(stakeholder, id);
        delete(stakeholder, entity);
    }

    /**
     * Sets visibility on the passed object, on every child first when propagate is true, then
     * saves through save with a null parent; that only suits an entity with an id, which takes
     * save's update branch.
     */
    public EntityFull changeVisibility(Stakeholder stakeholder, Common entity, String visibility, Boolean propagate) {
        if(hasEditAuthority(stakeholder)) {
            entity.setVisibility(visibility);
            if(propagate && this.childService != null)
                entity.getChildrenFields()
                    .forEach(field -> entity.getChildren(field).forEach(
                            id -> childService.changeVisibility(stakeholder,
                                    childService.find(stakeholder, (String) id), visibility, true)));
            return save(stakeholder, (Entity) entity, null, null, null);
        }
        unauthorized("Change " + entityClass.getName() + "'s  visibility: You are not authorized to update "
                    + entityClass.getName() + " with id: " + entity.getId());
        return null;
    }

    /**
     * When the full view is restorable, deletes the children listed in restorable children fields
     * and then drops this stakeholder's override through deleteOverride. The full view is rebuilt
     * from a reloaded stakeholder so the restored values show.
     */
    public EntityFull restoreDefault(Stakeholder stakeholder, Entity entity) {
        EntityFull entityFull = getFull(stakeholder, entity.getId());
        if(hasEditAuthority(stakeholder)) {
            if (entityFull.isRestorable()) {
                //Cascade deletion to children of restorable fields
                if (this.childService != null) {
                    List<String> restorableFields = GenericAccessor.getRestorableFields(entityClass);
                    entity.getChildrenFields()
                            .stream()
                            .filter(restorableFields::contains)
                            .forEach(field -> entity.getChildren(field)
                                    .forEach(id -> childService.delete(stakeholder, (String) id)));
                }
                repository.deleteOverride(stakeholder, entity);
            }
        } else
             unauthorized("Change " + entityClass.getName() + " to default: You are not authorized to update "
                    + entityClass.getName() + " with id: " + entity.getId());
        return getFull(repository.getStakeholder(stakeholder.getId()), entity.getId());
    }
}
