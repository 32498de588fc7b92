/*
 * Runs one level of a profile's tree of entities. Each entity lists its child ids in named
 * children fields, and an optional childService handles the level below. Reads go through find,
 * which applies the profile's overrides when the profile is a reference, and through getFull,
 * which builds the Full form recursively from the entity and one list of child Full objects per
 * field. Writes such as saveFull, copy, delete, move and changeVisibility recurse into
 * childService, and most first check the profile's create, edit or delete authority. childService
 * must be wired with setChildService before any recursive call; getFull, copy and delete treat the
 * entity as a leaf when it is null.
 */
package eu.bratavex.uoamonitorservice.service;

import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.http.NotFoundException;
import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;
import eu.bratavex.uoamonitorservice.common.BaseService;
import eu.bratavex.uoamonitorservice.dao.EntityRepository;
import eu.bratavex.uoamonitorservice.dto.MoveEntity;
import eu.bratavex.uoamonitorservice.generics.EntityGeneric;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;
import eu.bratavex.uoamonitorservice.handlers.BadRequestException;
import eu.bratavex.uoamonitorservice.handlers.PathNotValidException;
import eu.bratavex.uoamonitorservice.primitives.Visibility;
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

public class EntityService<Profile extends ProfileGeneric<String>, Entity extends EntityGeneric, EntityFull extends EntityGeneric, Parent extends eu.bratavex.uoamonitorservice.common.Void> extends BaseService<Entity> {

    /**
     * Stores this level's entities and also reads profiles and records child links, reorders and
     * per-profile writes for them.
     */
    protected final EntityRepository<Profile, Entity, Parent> repository;

    /**
     * Type arguments resolved at runtime, needed for reflective construction, for class checks and
     * for error messages.
     */
    protected final Class<Profile> profileClass;
    protected final Class<Entity> entityClass;
    protected final Class<EntityFull> entityFullClass;
    protected final Class<Parent> parentClass;

    /**
     * Service for the next level down, whose Parent type is this Entity; it stays null for a leaf
     * level.
     */
    protected EntityService<Profile, ? extends EntityGeneric, ? extends EntityGeneric, Entity> childService;

    /**
     * For subclasses that fix all four type arguments: Spring's ResolvableType reads them in
     * declaration order from the subclass's EntityService supertype.
     */
    @SuppressWarnings("unchecked")
    protected EntityService(AuthorizationService authorizationService, EntityRepository<Profile, Entity, Parent> repository) {
        super(authorizationService);
        this.repository = repository;
        final ResolvableType type = ResolvableType.forClass(getClass()).as(EntityService.class);
        this.profileClass = (Class<Profile>) type.getGeneric(0).resolve();
        this.entityClass = (Class<Entity>) type.getGeneric(1).resolve();
        this.entityFullClass = (Class<EntityFull>) type.getGeneric(2).resolve();
        this.parentClass = (Class<Parent>) type.getGeneric(3).resolve();
    }

    /**
     * Takes the types explicitly and casts them unchecked, so the caller must pass classes that
     * match the repository's generics.
     */
    @SuppressWarnings("unchecked")
    public EntityService(AuthorizationService authorizationService, EntityRepository<?, ?, ?> repository, Class<?> profileClass, Class<?> entityClass, Class<?> entityFullClass,
            Class<?> parentClass) {
        super(authorizationService);
        this.repository = (EntityRepository<Profile, Entity, Parent>) repository;
        this.profileClass = (Class<Profile>) profileClass;
        this.entityClass = (Class<Entity>) entityClass;
        this.entityFullClass = (Class<EntityFull>) entityFullClass;
        this.parentClass = (Class<Parent>) parentClass;
    }

    public EntityService<Profile, ? extends EntityGeneric, ? extends EntityGeneric, Entity> getChildService() {
        return childService;
    }

    public void setChildService(EntityService<Profile, ? extends EntityGeneric, ? extends EntityGeneric, Entity> childService) {
        this.childService = childService;
    }

    /**
     * For a reference profile, changes the entity in place and returns it; for any other profile
     * the entity is returned untouched. When the entity is itself of the profile class, its
     * children fields are first copied from the default profile loaded by getDefaultId, and the
     * entity's own override(profile) runs after that copy.
     */
    public Entity override(@NotNull Profile profile, Entity entity) {
        if (profile.isReference()) {
            if (profileClass.isAssignableFrom(entity.getClass())) {
                profile.getChildrenFields().forEach(field -> ReflectionUtils.setField(entity, field, ReflectionUtils.getField(find(profile.getDefaultId()), field)));
            }
            entity.override(profile);
        }
        return entity;
    }

    /**
     * Raw lookup by indexed id, with no profile override applied.
     */
    public Entity find(String id) {
        return repository.findByIndexedField(id);
    }

    /**
     * A null profile skips override and returns the stored entity as is.
     */
    public Entity find(Profile profile, String id) {
        if (profile != null) {
            return override(profile, find(id));
        }
        return find(id);
    }

    /**
     * Rejects an id that is not listed in any children field of parent, so a request cannot reach
     * an entity through the wrong path. A parent that is not an EntityGeneric skips the check.
     */
    public Entity findByPath(Profile profile, Parent parent, String id) {
        if (parent instanceof EntityGeneric entity) {
            if (entity.getChildrenFields().stream().noneMatch(field -> entity.getChildren(field).contains(id))) {
                throw new PathNotValidException(entityClass.getName() + " with id: " + id + " not found in " + entity.getClass().getName() + ": " + entity.getId());
            }
        }
        return find(profile, id);
    }

    /**
     * Returns null when the profile lacks visibility authority, except at the profile level itself
     * (entityClass equals profileClass), and the parent's nonNull filter then drops that child.
     * For example, an entity with two children fields becomes the constructor arguments (entity,
     * fullsOfField1, fullsOfField2), so entityFullClass needs a constructor in that order.
     */
    @SuppressWarnings("unchecked")
    protected EntityFull getFull(Profile profile, Entity entity) {
        entity = override(profile, entity);
        if (!hasVisibilityAuthority(profile, entity) && !entityClass.equals(profileClass)) {
            return null;
        }
        // One list per children field, in getChildrenFields order, with children kept in id order;
        // a leaf level passes only the entity.
        Object[] childArgs = childService != null
            ? entity.getChildrenFields().stream().map(entity::getChildren)
                .map(ids -> ids.stream().map(id -> childService.getFull(profile, (String) id)).filter(Objects::nonNull).collect(Collectors.toList())).toArray()
            : new Object[] {};
        // Puts the entity first so the arguments line up with the Full constructor's parameters.
        Object[] constructorArgs = new Object[childArgs.length + 1];
        constructorArgs[0] = entity;
        System.arraycopy(childArgs, 0, constructorArgs, 1, childArgs.length);
        return (EntityFull) ReflectionUtils.createInstanceWithArgs(entityFullClass, constructorArgs);
    }

    public EntityFull getFull(Profile profile, String id) {
        Entity entity = find(profile, id);
        return getFull(profile, entity);
    }

    /**
     * Deep copy for another profile. The copy constructor clones the entity, the cleared id makes
     * save create a new record, and each child id is replaced by the new id of a recursive copy.
     * The copy is not linked under any parent here, and only its id is returned.
     */
    @SuppressWarnings("unchecked")
    public String copy(String profileId, String id) {
        Entity entity = find(id);
        Entity copy = (Entity) ReflectionUtils.createInstanceWithArgs(entityClass, entity);
        copy.setId(null);
        copy.setParentId(profileId);
        if (childService != null) {
            entity.getChildrenFields()
                .forEach(field -> ReflectionUtils.setField(copy, field, entity.getChildren(field).stream().map(child -> childService.copy(profileId, (String) child)).toList()));
        }
        return save(copy).getId();
    }

    /**
     * For an existing entity, puts back the unmodifiable fields from the stored version after the
     * profile's override is applied to it, so an update cannot change them. A new entity, with a
     * null id, passes through unchanged.
     */
    public Entity secure(Profile profile, Entity entity) {
        if (entity.getId() != null) {
            Entity old = find(entity.getId());
            old.override(profile);
            GenericAccessor.getUnmodifiableFields(entityClass).forEach(field -> ReflectionUtils.setField(entity, field, ReflectionUtils.getField(old, field)));
        }
        return entity;
    }

    /**
     * Plain persistence with no authority check; the profile-aware overload below is the checked
     * path.
     */
    public Entity save(@NotNull Entity entity) {
        return repository.save(entity);
    }

    /**
     * A set id means update and a null id means create. An update writes the entity directly when
     * the profile owns it, and otherwise goes through repository.save(profile, entity). A create
     * sets the parent id to the profile's id, saves, then adds the new id to parent's
     * childrenField at index, keeping the returned profile. Both paths end by reloading the Full
     * form with overrides applied.
     */
    public EntityFull save(Profile profile, @NotNull Entity entity, Parent parent, String childrenField, Integer index) {
        if (entity.getId() != null) {
            if (hasEditAuthority(profile)) {
                entity = secure(profile, entity);
                if (entity.isOwnedBy(profile)) {
                    entity = save(entity);
                } else {
                    repository.save(profile, entity);
                }
            } else {
                unauthorized("You are not authorized to update " + entityClass.getName() + " with id: " + entity.getId());
            }
        } else {
            if (hasCreateAuthority(profile)) {
                entity.setParentId(profile.getId());
                entity = save(entity);
                profile = repository.addChild(profile, entity.getId(), parent, childrenField, index);
            } else {
                unauthorized("You are not authorized to create a " + entityClass.getName() + " in " + parentClass.getName() + " with id: " + profile.getId());
            }
        }
        return getFull(profile, entity.getId());
    }

    /**
     * Same as the overload below with a null index.
     */
    public EntityFull saveFull(Profile profile, EntityGeneric entityFull, Parent parent, String childrenField) {
        return saveFull(profile, entityFull, parent, childrenField, null);
    }

    /**
     * Saves an entity and its nested children from a Full object. Only objects of exactly
     * entityFullClass are accepted; any other class, subclasses included, gets a
     * BadRequestException.
     */
    @SuppressWarnings("unchecked")
    public EntityFull saveFull(Profile profile, EntityGeneric entityFull, Parent parent, String childrenField, Integer index) {
        if (entityFull.getClass().equals(entityFullClass)) {
            // Snapshot of the incoming child objects per field, taken before any save changes
            // them.
            Map<String, List<?>> children = new HashMap<>();
            entityFull.getChildrenFields().forEach(field -> children.put(field, new ArrayList<>(entityFull.getChildren(field))));
            if (entityFull.getId() != null) { // if is not a new record
                // Stored children whose id is absent from the incoming list are deleted; for
                // example, stored [a,b,c] against incoming [a,c] deletes b.
                EntityFull currentFull = getFull(profile, entityFull.getId());
                if (childService != null) {
                    currentFull.getChildrenFields().forEach(field -> currentFull.getChildren(field).forEach(child -> {
                        if (children.get(field).stream().noneMatch(c -> Objects.equals(ReflectionUtils.getField(child, "id"), ReflectionUtils.getField(c, "id")))) {
                            childService.delete(repository.getProfile(profile.getId()), (String) ReflectionUtils.getField(child, "id"));
                        }
                    }));
                }
            }
            // Saves this entity's own fields first through the checked save, which for a new
            // record also links it under parent, so its id exists before any child is saved.
            EntityFull savedFull = save(profile, (Entity) ReflectionUtils.createInstanceWithArgs(entityClass, entityFull), parent, childrenField, index);
            Entity entity = (Entity) ReflectionUtils.createInstanceWithArgs(entityClass, savedFull);
            // Each child is saved recursively with the just-saved entity as parent and its
            // position i as index. The field is rebuilt from the returned ids in incoming order;
            // for example, [x, newChild] becomes [x, idOfNewChild].
            GenericAccessor.getChildrenFields(entityClass).forEach(field -> {
                List<?> childrenByField = children.get(field);
                ReflectionUtils.setField(entity, field,
                    IntStream.range(0, childrenByField.size())
                        .mapToObj(i -> childService.saveFull(repository.getProfile(profile.getId()), (EntityGeneric) childrenByField.get(i), ReflectionUtils.createInstanceWithArgs(entityClass, savedFull), field, i).getId())
                        .collect(Collectors.toList()));
            });
            // The profile is reloaded because the child saves may have changed it, and ownership
            // then chooses a direct save or the profile-aware repository save, as in save.
            Profile currentProfile = repository.getProfile(profile.getId());
            Entity saved = entity.isOwnedBy(currentProfile) ? save(entity) : repository.save(currentProfile, entity);
            return getFull(repository.getProfile(profile.getId()), saved);
        }
        throw new BadRequestException("Unsupported entity class: " + entityFull.getClass().getName());
    }

    /**
     * Saves the entities in list order under the same parent field and returns the reloaded
     * profile; an empty list just reloads it.
     */
    public Profile saveBulk(Profile profile, Parent parent, List<EntityFull> entities, String childrenField) {
        entities.forEach(entity -> saveFull(profile, entity, parent, childrenField));
        return repository.getProfile(profile.getId());
    }

    /**
     * Needs an EntityGeneric parent and edit authority, and looks up each requested id with the
     * profile applied before the permutation check below.
     */
    @SuppressWarnings("unchecked")
    public Profile reorder(Profile profile, Parent parent, String children, List<String> ids) {
        if (parent instanceof EntityGeneric p) {
            if (hasEditAuthority(profile)) {
                ids.forEach(id -> find(profile, id));
                List<String> saved = (List<String>) p.getChildren(children);
                // The ids must be a permutation of the current children: same size and the same
                // ids. For example, current [a,b] with [b,a] passes, but [a,a] or [a,b,c] is
                // rejected.
                if (saved == null || saved.size() != ids.size() || !new HashSet<>(saved).equals(new HashSet<>(ids))) {
                    throw new NotFoundException("Some " + children + " dont exist in the " + parentClass.getName() + " with id " + p.getId());
                }
                return repository.reorder(profile, parent, children, ids);
            } else {
                unauthorized("You are not authorized to update " + parentClass.getName() + " with id: " + p.getId());
            }
            return null;
        }
        throw new BadRequestException("Cannot perform a reorder if parent doesn't exist");
    }

    /**
     * Moves the target id from one of parent's entities (from) to another (to), then saves both
     * through repository.save(profile, ...) and reorders each with the client's final order
     * through childService. For example, from [a,b,c] and to [x] with target b become [a,c] and
     * [x,b], and each given order must be a permutation of those, or reorder throws
     * NotFoundException. It needs a non-null childService.
     */
    public Profile move(Profile profile, Parent parent, MoveEntity moveEntity, String children) {
        if (parent instanceof EntityGeneric p && childService != null) {
            if (hasEditAuthority(profile)) {
                Entity from = findByPath(profile, parent, moveEntity.getFrom().getId());
                Entity to = findByPath(profile, parent, moveEntity.getTo().getId());
                from.removeChild(children, moveEntity.getTarget());
                to.addChild(children, moveEntity.getTarget());
                profile = childService.reorder(profile, repository.save(profile, from), children, moveEntity.getFrom().getChildren());
                profile = childService.reorder(profile, repository.save(profile, to), children, moveEntity.getTo().getChildren());
            } else {
                unauthorized("You are not authorized to update " + parentClass.getName() + " with id: " + p.getId());
            }
            return profile;
        }
        throw new BadRequestException("Cannot perform a reorder if parent doesn't exist");
    }

    /**
     * Deletes the children recursively before the entity, each child checked against delete
     * authority at its own level, and reads the child ids before the entity is removed.
     */
    protected void delete(Profile profile, Entity entity) {
        if (hasDeleteAuthority(profile)) {
            if (childService != null) {
                entity.getChildrenFields().forEach(field -> entity.getChildren(field).forEach(id -> childService.delete(profile, (String) id)));
            }
            repository.delete(profile, entity);
        } else {
            unauthorized("Delete " + entityClass.getName() + " You are not authorized to delete " + entityClass.getName() + " with id: " + entity.getId());
        }
    }

    /**
     * Loads the entity with overrides applied, so the children deleted are the ones this profile
     * sees.
     */
    public void delete(Profile profile, String id) {
        Entity entity = find(profile, id);
        delete(profile, entity);
    }

    /**
     * Sets the new visibility and, when propagate is true, sets it on every descendant through
     * recursive calls that always propagate. Children are saved before this entity, and each level
     * goes through the checked save, which returns the reloaded Full form.
     */
    @SuppressWarnings("unchecked")
    public EntityFull changeVisibility(Profile profile, EntityGeneric entity, String visibility, Boolean propagate) {
        if (hasEditAuthority(profile)) {
            entity.setVisibility(Visibility.fromLabel(visibility));
            if (propagate && childService != null) {
                entity.getChildrenFields().forEach(
                    field -> entity.getChildren(field).forEach(id -> childService.changeVisibility(profile, childService.find(profile, (String) id), visibility, true)));
            }
            return save(profile, (Entity) entity, null, null, null);
        }
        unauthorized("Change " + entityClass.getName() + "'s  visibility: You are not authorized to update " + entityClass.getName() + " with id: " + entity.getId());
        return null;
    }

    /**
     * Removes this profile's override of the entity when its Full form is restorable. Only
     * children in restorable fields are deleted first, and other children fields are kept. The
     * result is rebuilt from a freshly loaded profile.
     */
    public EntityFull restoreDefault(Profile profile, Entity entity) {
        EntityFull entityFull = getFull(profile, entity.getId());
        if (hasEditAuthority(profile)) {
            if (entityFull.isRestorable()) {
                if (childService != null) {
                    List<String> restorableFields = GenericAccessor.getRestorableFields(entityClass);
                    entity.getChildrenFields().stream().filter(restorableFields::contains).forEach(field -> entity.getChildren(field).forEach(id -> childService.delete(profile, (String) id)));
                }
                repository.deleteOverride(profile, entity);
            }
        } else {
            unauthorized("Change " + entityClass.getName() + " to default: You are not authorized to update " + entityClass.getName() + " with id: " + entity.getId());
        }
        return getFull(repository.getProfile(profile.getId()), entity.getId());
    }

}
