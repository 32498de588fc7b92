/*
 * Stores and edits entities kept in MongoDB that belong to a profile and may be listed in a parent
 * document's children fields. A profile that cannot change a shared document records its changes
 * in its own "overrides" map, keyed by entity or parent id, instead of editing the shared
 * document. save, addChild and reorder each choose between writing the shared document and writing
 * the profile's override copy. When the shared document changes, profiles whose defaultId points
 * at the owner are updated too. delete removes the id from parents and overrides before removing
 * the entity document, and only if the profile owns it.
 */
package eu.bratavex.uoamonitorservice.dao;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.http.NotFoundException;
import eu.bratavex.uoamonitorservice.common.Void;
import eu.bratavex.uoamonitorservice.generics.EntityGeneric;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;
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

import static org.springframework.data.mongodb.core.query.Criteria.where;

public class EntityRepository<Profile extends ProfileGeneric<String>, Entity extends EntityGeneric, Parent extends Void> {

	/**
	 * Set once by either constructor and used as the Mongo mapping class for profile, entity and
	 * parent queries respectively.
	 */
	protected final Class<Profile> profileClass;
	protected final Class<Entity> entityClass;
	protected final Class<Parent> parentClass;
	protected final MongoTemplate mongoTemplate;
	/**
	 * Names of the entity's indexed fields, kept in the order GenericAccessor returns them,
	 * because findByIndexedField tries them in that order.
	 */
	protected final List<String> indexedFields;


	public EntityRepository(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;

		// Reads the type arguments that a subclass fixes in its extends clause; the second
		// constructor exists for callers that pass the classes explicitly instead.
		ResolvableType type = ResolvableType.forClass(getClass()).as(EntityRepository.class);
		this.profileClass = (Class<Profile>) type.getGeneric(0).resolve();
		this.entityClass = (Class<Entity>) type.getGeneric(1).resolve();
		this.parentClass = (Class<Parent>) type.getGeneric(2).resolve();

		this.indexedFields = GenericAccessor.getIndexedFields(this.entityClass).stream().map(Field::getName).toList();
	}

	public EntityRepository(MongoTemplate mongoTemplate, Class<Profile> profileClass, Class<Entity> entityClass, Class<Parent> parentClass) {
		this.mongoTemplate = mongoTemplate;

		this.profileClass = profileClass;
		this.entityClass = entityClass;
		this.parentClass = parentClass;

		this.indexedFields = GenericAccessor.getIndexedFields(this.entityClass).stream().map(Field::getName).toList();
	}

	public Profile getProfile(String id) {
		return mongoTemplate.findById(id, profileClass);
	}

	/**
	 * Tries each indexed field in turn, and the first field with exactly one match wins. With
	 * several matches, only entities that are ProfileGeneric and not default are kept, so other
	 * entity types drop out and the search moves to the next field. Example: alias "x" matches a
	 * default profile and one copy, so the copy is returned; two copies give BadRequestException.
	 * When there are no indexed fields, NotFoundException is thrown whatever throwException says.
	 */
	public Entity findByIndexedField(@NotNull String value, Boolean throwException) {
		if (this.indexedFields.isEmpty())
			throw new NotFoundException(entityClass.getName() + " has no indexed fields");

		for (String field : this.indexedFields) {
			Query query = new Query(Criteria.where(field).is(value));
			List<Entity> entities = mongoTemplate.find(query, entityClass);
			if (entities.size() == 1)
				return entities.get(0);
			else if (entities.size() > 1) {
				// If more than one entity is found, prioritise not default entities
				entities = entities.stream()
						.filter(entity -> {
							if (entity instanceof ProfileGeneric<?> profileEntity) {
								return !profileEntity.isDefault();
							} else
								return false;
						})
						.toList();

				if (entities.size() > 1) {
					throw new BadRequestException("Multiple entities found for indexed field: " + field + " with value: " + value);
				} else if (entities.size() == 1)
					return entities.get(0);
			}
		}

		if (throwException)
			throw new NotFoundException(entityClass.getName() + " with indexedField: " + value + " not found");
		else
			return null;
	}

	public Entity findByIndexedField(@NotNull String value) {
		return findByIndexedField(value, true);
	}

	/**
	 * Unlike findByIndexedField, looks up by primary id only and always throws when nothing is
	 * found.
	 */
	public Parent findParent(String id) {
		Parent parent = mongoTemplate.findById(id, parentClass);
		if (parent == null)
			throw new NotFoundException(parentClass.getName() + " with id: " + id + " not found");
		else
			return parent;
	}

	/**
	 * With a profile, the stored entity is looked up by the new entity's id through the indexed
	 * fields, and NotFoundException is thrown if it is absent. The override computed from it and
	 * the profile's current override keys is then stored in the profile, and the saved profile is
	 * applied back onto the argument. That argument, not a re-read copy, is returned. Without a
	 * profile, the entity document itself is saved and Mongo's saved instance is returned.
	 */
	public Entity save(Profile profile, Entity entity) {
		if (entity == null)
			throw new BadRequestException(entityClass.getName() + " cannot be null");

		if (profile != null) {
			Entity existingEntity = findByIndexedField(entity.getId());

			// Set the fields to override in profile
			profile.setOverride(entity.getId(), entity.override(existingEntity, profile.getOverride(entity.getId()).keySet()), entityClass);
			entity.override(mongoTemplate.save(profile));
		} else {
			entity = mongoTemplate.save(entity);
		}
		return entity;
	}

	public Entity save(Entity entity) {
		return save(null, entity);
	}

	/**
	 * Copies a parent's children list into the profile's overrides, at a path such as
	 * "overrides.<parentId>.<children>", so the profile can edit its own copy. The exists(false)
	 * filter makes the update a no-op once the copy exists, so earlier edits are not overwritten.
	 * The list is re-read from the stored parent, or from the default profile when the parent is a
	 * reference profile. The parent class name is recorded beside it.
	 */
	private void initializeOverrideChildren(Profile profile, Parent parent, String children) {
		if (parent instanceof EntityGeneric entityParent) {
			Criteria existsCriteria = Criteria.where("_id").is(new ObjectId(profile.getId())).and("overrides." + entityParent.getId() + "." + children).exists(false);
			List<?> ids = ((EntityGeneric) findParent(entityParent.getId())).getChildren(children);
			if (entityParent instanceof ProfileGeneric<?> referenceProfile && referenceProfile.isReference())
				ids = ((EntityGeneric) findParent(referenceProfile.getDefaultId())).getChildren(children);

			Update update = new Update().set("overrides." + entityParent.getId() + "." + children, ids);
			update.set("overrides." + entityParent.getId() + ".className", parentClass.getName());

			mongoTemplate.updateFirst(new Query(existsCriteria), update, profileClass);
		}
	}

	/**
	 * Returns null when the repository has no parent type. A null or negative index appends, and a
	 * non-negative index inserts at that position. The owner path returns the profile argument
	 * unchanged, while the override path returns a freshly read profile.
	 */
	public Profile addChild(Profile profile, String id, Parent parent, String children, Integer index) {
		if (parentClass == Void.class)
			return null;
		else if (parent == null)
			throw new BadRequestException(parentClass.getName() + " cannot be null");

		if (parent instanceof EntityGeneric p) {
			if (!p.isChildrenField(children))
				throw new BadRequestException(children + " is not a @Children field in " + parentClass.getName());

			// Mongo only accepts $position together with $each, so the single id is wrapped in a
			// one-element $each list.
			DBObject element = new BasicDBObject("$each", Collections.singletonList(id));
			if (index != null && index >= 0)
				element.put("$position", index);

			// An owner allowed to change children edits the shared parent document. The loop below
			// then applies the same insertion to each profile copying this one that already holds
			// an override list for this parent, keeping those copies in step.
			if (p.isOwnedBy(profile) && p.canModifyChildren()) {
				Update update = new Update().push(children, element);

				Criteria criteria = where("_id").is(new ObjectId(p.getId()));
				mongoTemplate.updateFirst(new Query(criteria), update, mongoTemplate.getCollectionName(parentClass));

				// Update all overrides that include the parent entity
				criteria = where("defaultId").is(profile.getId()).and("overrides." + p.getId() + "." + children).exists(true);
				mongoTemplate.find(new Query(criteria), profileClass)
						.forEach(child -> {
							Criteria childCriteria = where("_id").is(new ObjectId(child.getId()));

							DBObject childElement = new BasicDBObject("$each", Collections.singletonList(id));
							if (index != null && index >= 0)
								childElement.put("$position", index);

							Update childUpdate = new Update().push("overrides." + p.getId() + "." + children, childElement);
							mongoTemplate.updateFirst(new Query(childCriteria), childUpdate, profileClass);
						});
			} else {
				// Seeding first makes the push add to a full copy of the parent's list rather than
				// to a new list holding only this id.
				initializeOverrideChildren(profile, parent, children);

				Update update = new Update().push("overrides." + p.getId() + "." + children, element);

				Criteria criteria = where("_id").is(new ObjectId(profile.getId()));
				mongoTemplate.updateFirst(new Query(criteria), update, profileClass);

				profile = getProfile(profile.getId());
			}

			return profile;
		}

		throw new BadRequestException(id + " cannot be added to parent");
	}

	/**
	 * Replaces the children list wholesale with ids in the given order, either in the shared
	 * parent or in the profile's seeded override copy.
	 */
	public Profile reorder(Profile profile, Parent parent, String children, List<String> ids) {
		if (parent == null)
			throw new BadRequestException(parentClass.getName() + " cannot be null");

		if (parent instanceof EntityGeneric p) {
			if (p.isOwnedBy(profile) && p.canModifyChildren()) {
				Update update = new Update().set(children, ids);

				Criteria criteria = where("_id").is(new ObjectId(p.getId()));
				mongoTemplate.updateFirst(new Query(criteria), update, mongoTemplate.getCollectionName(parentClass));
			} else {
				initializeOverrideChildren(profile, parent, children);

				Update update = new Update().set("overrides." + p.getId() + "." + children, ids);

				Criteria criteria = where("_id").is(new ObjectId(profile.getId()));
				mongoTemplate.updateFirst(new Query(criteria), update, profileClass);

				profile = getProfile(profile.getId());
			}

			return profile;
		}

		throw new BadRequestException(children + " cannot be reordered to this parent");
	}

	/**
	 * Order matters: override lists are seeded, the id is pulled from parents and overrides, the
	 * profile is re-read, and the entity document is removed last, only when the profile owns it.
	 */
	public void delete(Profile profile, Entity entity) {
		if (entity == null)
			throw new BadRequestException(entityClass.getName() + " cannot be null");
		else if (profile == null)
			throw new BadRequestException(profileClass.getName() + " cannot be null");

		// Every @Children field of the parent type is treated as a list that may hold the entity
		// id.
		List<String> childrenFields = GenericAccessor.getChildrenFields(parentClass);
		// If the profile is a reference, its overrides must exist before they are modified
		if (profile.isReference()) {
			// Init all overrides
			Profile p = profile;
			// When parents are profiles themselves, the profile's own children lists are seeded.
			// Otherwise only parents under the default profile (parentId equal to defaultId) whose
			// children field contains this id are seeded.
			if (parentClass == profileClass) {
				childrenFields.forEach(children -> initializeOverrideChildren(p, (Parent) p, children));
			} else {
				childrenFields.forEach(children -> mongoTemplate.find(new Query(Criteria.where("parentId").is(p.getDefaultId()).and(children).is(entity.getId())), parentClass)
						.forEach(parent -> initializeOverrideChildren(p, parent, children)));
			}

			profile = getProfile(profile.getId());
			if (profile == null)
				throw new BadRequestException(profileClass.getName() + " cannot be null");
		}

		// Pull children field from parent objects
		Query query = new Query(new Criteria().orOperator(Criteria.where("parentId").is(profile.getId()), Criteria.where("_id").is(new ObjectId(profile.getId()))));
		// One update pulls the id from every children field. updateMulti applies it to the profile
		// document itself and to every document whose parentId is the profile.
		Update update = new Update();
		for (String field : childrenFields)
			update.pull(field, entity.getId());
		mongoTemplate.updateMulti(query, update, parentClass);

		// Remove all overrides that use the entity
		if (profile.isReference()) {
			// The profile's override of the entity is dropped, and the id is pulled from each
			// override list of every parent named in its overrides.
			query = new Query(Criteria.where("_id").is(new ObjectId(profile.getId())).and("overrides").exists(true));
			update = new Update().unset("overrides." + entity.getId());
			for (String parentId : profile.getEntitiesFromOverrides(parentClass)) {
				for (String field : childrenFields) {
					update.pull("overrides." + parentId + "." + field, entity.getId());
				}
			}
			mongoTemplate.updateFirst(query, update, profileClass);
		} else {
			// An owning profile repeats that cleanup in every profile whose defaultId points at
			// it, one update per copy.
			query = new Query(Criteria.where("defaultId").is(profile.getId()).and("overrides").exists(true));
			mongoTemplate.find(query, profileClass)
					.forEach(override -> {
						Update updateChild = new Update().unset("overrides." + entity.getId());
						for (String parentId : override.getEntitiesFromOverrides(parentClass)) {
							for (String field : childrenFields) {
								updateChild.pull("overrides." + parentId + "." + field, entity.getId());
							}
						}
						mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(new ObjectId(override.getId()))), updateChild, profileClass);
					});
		}

		/* Delete entity object owned by this profile */
		profile = getProfile(profile.getId());
		if (profile == null)
			throw new BadRequestException(profileClass.getName() + " cannot be null");

		// A reference profile removing a shared entity only changes its own lists, so the owner's
		// entity document survives.
		if (entity.isOwnedBy(profile))
			mongoTemplate.remove(entity, mongoTemplate.getCollectionName(entityClass));
	}

	/**
	 * Removes only restorable override fields. Example: override keys {name, description,
	 * className} with restorable [name, description] unsets the whole entry. An extra
	 * non-restorable key such as "children" leaves it, and only name and description are unset.
	 */
	public void deleteOverride(Profile profile, Entity entity) {
		profile = getProfile(profile.getId());

		Query query = new Query(Criteria.where("_id").is(new ObjectId(profile.getId())).and("overrides").exists(true));
		Update update = new Update();
		Map<String, Object> override = profile.getOverride(entity.getId());
		List<String> restorableFields = GenericAccessor.getRestorableFields(entityClass);

		if (new HashSet<>(restorableFields).containsAll(override.keySet().stream().filter(overrideKey -> !overrideKey.equals("className")).toList())) {
			update.unset("overrides." + entity.getId());
		} else {
			for (String key : override.keySet()) {
				if (restorableFields.contains(key))
					update.unset("overrides." + entity.getId() + "." + key);
			}
		}

		// Skips the database call when no key qualified for removal.
		if (!update.getUpdateObject().isEmpty())
			mongoTemplate.updateFirst(query, update, profileClass);
	}

}
