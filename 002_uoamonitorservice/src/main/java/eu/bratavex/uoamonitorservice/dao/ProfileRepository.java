/*
 * Queries profile documents, where each profile is its own entity and has no parent type (Void).
 * Profiles are classified by three fields: a non-null defaultId marks a copy of a default profile,
 * a non-null umbrella marks an umbrella, and standalone=true marks standalone. The public list
 * methods turn a type label into a ProfileType, and a null result means no type filter. The
 * private finders combine the shared criteria below, and all but findAll sort by name ascending.
 */
package eu.bratavex.uoamonitorservice.dao;

import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.http.NotFoundException;
import eu.bratavex.uoamonitorservice.common.Void;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;
import eu.bratavex.uoamonitorservice.primitives.ProfileType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class ProfileRepository<Profile extends ProfileGeneric<String>> extends EntityRepository<Profile, Profile, Void> {

	private static final Criteria NOT_DEFAULT = Criteria.where("defaultId").exists(true).ne(null);
	/**
	 * Missing and null defaultId both count as default, so documents without the field are
	 * included.
	 */
	private static final Criteria DEFAULT = (new Criteria()).orOperator(Criteria.where("defaultId").exists(false), Criteria.where("defaultId").isNull());
	private static final Criteria UMBRELLA = Criteria.where("umbrella").exists(true).ne(null);
	private static final Criteria NOT_UMBRELLA = (new Criteria()).orOperator(Criteria.where("umbrella").exists(false), Criteria.where("umbrella").isNull());
	private static final Criteria STANDALONE = Criteria.where("standalone").is(true);
	/**
	 * Any standalone value other than true, including a missing or null field, counts as not
	 * standalone.
	 */
	private static final Criteria NOT_STANDALONE = (new Criteria()).orOperator(Criteria.where("standalone").exists(false), Criteria.where("standalone").isNull(), Criteria.where("standalone").ne(true));


	public ProfileRepository(MongoTemplate mongoTemplate) {
		super(mongoTemplate);
	}

	public ProfileRepository(MongoTemplate mongoTemplate, Class<Profile> profileClass) {
		super(mongoTemplate, profileClass, profileClass, Void.class);
	}

	public List<Profile> findByDefaultId(String defaultId) {
		return mongoTemplate.find(new Query(Criteria.where("defaultId").is(defaultId)), profileClass);
	}

	/**
	 * The type is written into the field path through its string form. Equality on the children
	 * array matches documents whose array contains the id.
	 */
	public List<Profile> getOtherParents(String parent, ProfileType type, String id) {
		// The umbrellas other than the active parent that list exactly this id among their children.
		return mongoTemplate.find(new Query(Criteria.where("alias").ne(parent).and("umbrella.children." + type).is(id)), profileClass);
	}

	/**
	 * findOne returns one match if several exist. The error names only the alias, even when the
	 * alias exists but does not list the id.
	 */
	public Profile getActiveParent(String parent, ProfileType type, String id) {
		Profile profile = mongoTemplate.findOne(new Query(Criteria.where("alias").is(parent).and("umbrella.children." + type).is(id)), profileClass);
		if (profile == null)
			throw new NotFoundException(profileClass.getName() + " with alias: " + parent + " not found");
		else
			return profile;
	}


	public List<Profile> allProfiles(String type) {
		return findAll(Optional.ofNullable(ProfileType.fromLabel(type)));
	}

	private List<Profile> findAll(Optional<ProfileType> type) {
		Criteria criteria = new Criteria();
		// Criteria.and appends to the same criteria chain, so the returned value can be ignored
		// inside the lambda. An empty criteria matches every profile.
		type.ifPresent(t -> criteria.and("type").is(t));

		Query query = new Query(criteria);

		return mongoTemplate.find(query, profileClass);
	}

	public List<Profile> defaultProfiles(String type) {
		return findDefaultProfiles(Optional.ofNullable(ProfileType.fromLabel(type)));
	}

	private List<Profile> findDefaultProfiles(Optional<ProfileType> type) {
		// Unlike the other finders, this one returns only default profiles, those without a
		// defaultId.
		Criteria criteria = new Criteria().andOperator(DEFAULT);
		type.ifPresent(t -> criteria.and("type").is(t));

		Query query = new Query(criteria)
				.with(Sort.by(Sort.Direction.ASC, "name"));

		return mongoTemplate.find(query, profileClass);
	}

	public List<Profile> standaloneProfiles(String type) {
		return findStandaloneProfiles(Optional.ofNullable(ProfileType.fromLabel(type)));
	}

	private List<Profile> findStandaloneProfiles(Optional<ProfileType> type) {
		// Selects copies that are standalone and not umbrellas.
		Criteria criteria = new Criteria().andOperator(NOT_DEFAULT, NOT_UMBRELLA, STANDALONE);
		type.ifPresent(t -> criteria.and("type").is(t));

		Query query = new Query(criteria)
				.with(Sort.by(Sort.Direction.ASC, "name"));

		return mongoTemplate.find(query, profileClass);
	}

	public List<Profile> umbrellaProfiles(String type) {
		return findUmbrellaProfiles(Optional.ofNullable(ProfileType.fromLabel(type)));
	}

	private List<Profile> findUmbrellaProfiles(Optional<ProfileType> type) {
		// Selects standalone copies that are umbrellas, so no profile appears both here and in
		// findStandaloneProfiles.
		Criteria criteria = new Criteria().andOperator(NOT_DEFAULT, UMBRELLA, STANDALONE);
		type.ifPresent(t -> criteria.and("type").is(t));

		Query query = new Query(criteria)
				.with(Sort.by(Sort.Direction.ASC, "name"));

		return mongoTemplate.find(query, profileClass);
	}

	public List<Profile> dependentProfiles(String type) {
		return findDependentProfiles(Optional.ofNullable(ProfileType.fromLabel(type)));
	}

	private List<Profile> findDependentProfiles(Optional<ProfileType> type) {
		// Selects copies that are neither umbrellas nor standalone.
		Criteria criteria = new Criteria().andOperator(NOT_DEFAULT, NOT_UMBRELLA, NOT_STANDALONE);
		type.ifPresent(t -> criteria.and("type").is(t));

		Query query = new Query(criteria)
				.with(Sort.by(Sort.Direction.ASC, "name"));

		return mongoTemplate.find(query, profileClass);
	}

	public List<Profile> browseProfiles(String type, String defaultId) {
		return findBrowseProfiles(Optional.ofNullable(ProfileType.fromLabel(type)), Optional.ofNullable(defaultId));
	}

	private List<Profile> findBrowseProfiles(Optional<ProfileType> type, Optional<String> defaultId) {
		// Selects standalone copies, umbrella or not. A present defaultId further narrows this to
		// copies of that one default profile.
		Criteria criteria = new Criteria().andOperator(NOT_DEFAULT, STANDALONE);
		type.ifPresent(t -> criteria.and("type").is(t));
		defaultId.ifPresent(dId -> criteria.and("defaultId").is(dId));

		Query query = new Query(criteria)
				.with(Sort.by(Sort.Direction.ASC, "name"));

		return mongoTemplate.find(query, profileClass);
	}
}
