/*
 * Provides profile operations on top of EntityService: lookup by path, listings filtered by access
 * or visibility, validated saves, unique alias generation, building profiles from a request or
 * template, deletion with cleanup, and editing each profile's umbrella of typed child ids. Most
 * operations resolve a profile with findByPath, check an edit, create, delete or access authority,
 * and call unauthorized when the check fails. Every umbrella edit follows one pattern: load the
 * profile, require its umbrella, change it, save, and return the umbrella from getFull with child
 * ids converted through this service.
 */
package eu.bratavex.uoamonitorservice.service;

import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.http.NotFoundException;
import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;
import eu.bratavex.uoamonitorservice.dao.ProfileRepository;
import eu.bratavex.uoamonitorservice.dto.BuildProfile;
import eu.bratavex.uoamonitorservice.dto.ManageProfiles;
import eu.bratavex.uoamonitorservice.dto.ProfileOptions;
import eu.bratavex.uoamonitorservice.dto.UpdateUmbrella;
import eu.bratavex.uoamonitorservice.generics.EntityGeneric;
import eu.bratavex.uoamonitorservice.generics.ProfileGeneric;
import eu.bratavex.uoamonitorservice.handlers.BadRequestException;
import eu.bratavex.uoamonitorservice.primitives.Action;
import eu.bratavex.uoamonitorservice.primitives.ProfileType;
import eu.bratavex.uoamonitorservice.primitives.Umbrella;
import eu.bratavex.uoamonitorservice.primitives.Visibility;
import eu.bratavex.uoamonitorservice.utils.GenericAccessor;
import eu.bratavex.uoamonitorservice.utils.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ProfileService<Profile extends ProfileGeneric<String>, ProfileFull extends ProfileGeneric<Profile>>
        extends EntityService<Profile, Profile, ProfileFull, eu.bratavex.uoamonitorservice.common.Void> {

    /**
     * Kept with the ProfileRepository type so that profile-specific queries such as allProfiles,
     * umbrellaProfiles and findByDefaultId can be called here.
     */
    ProfileRepository<Profile> repository;

    /**
     * Passes no class objects to the base constructor, unlike the public constructor, only the
     * authorization service and repository.
     */
    protected ProfileService(AuthorizationService authorizationService, ProfileRepository<Profile> repository) {
        super(authorizationService, repository);
        this.repository = repository;
    }

    @SuppressWarnings("unchecked")
    public ProfileService(AuthorizationService authorizationService,
                          ProfileRepository<?> repository,
                          Class<?> profileClass,
                          Class<?> profileFullClass) {
        // profileClass fills two slots because the first two type arguments of the base are both
        // Profile, and Void fills the last slot.
        super(authorizationService,
                repository,
                profileClass,
                profileClass,
                profileFullClass,
                eu.bratavex.uoamonitorservice.common.Void.class);
        // The unchecked cast relies on the caller passing a repository for the same profile class
        // as profileClass.
        this.repository = (ProfileRepository<Profile>) repository;
    }

    /**
     * Resolves id with find before the base lookup, and that loaded profile is what the base
     * overload receives as its first argument.
     */
    public Profile findByPath(String id) {
        Profile profile = find(id);
        return super.findByPath(profile, eu.bratavex.uoamonitorservice.common.Void.getInstance(), id);
    }

    public Profile secure(Profile profile) {
        return super.secure(profile, profile);
    }

    public List<Profile> getAll(String type) {
        return repository.allProfiles(type);
    }

    public List<String> getAllAliases(String type) {
        // Aliases come back in repository order; duplicates and nulls are kept.
        return getAll(type).stream().map(EntityGeneric::getAlias).collect(Collectors.toList());
    }

    public List<Profile> getAccessProfiles(List<Profile> profiles) {
        // Keeps only the profiles the caller has access authority for, in their original order; an
        // empty input gives an empty list.
        return profiles.stream().filter(this::hasAccessAuthority).collect(Collectors.toList());
    }

    public ManageProfiles<Profile> getManageProfiles() {
        return getManageProfiles(null);
    }

    /**
     * Builds the four groups from separate repository queries, each cut down to profiles the
     * caller can access. A profile returned by more than one query appears in each of those
     * groups.
     */
    public ManageProfiles<Profile> getManageProfiles(String type) {
        ManageProfiles<Profile> manageProfiles = new ManageProfiles<>();
        manageProfiles.setTemplates(getAccessProfiles(repository.defaultProfiles(type)));
        manageProfiles.setStandalone(getAccessProfiles(repository.standaloneProfiles(type)));
        manageProfiles.setDependent(getAccessProfiles(repository.dependentProfiles(type)));
        manageProfiles.setUmbrella(getAccessProfiles(repository.umbrellaProfiles(type)));
        return manageProfiles;
    }

    public List<Profile> getVisibleProfiles(String type, String defaultId) {
        // Public and restricted profiles are always listed; a profile with any other visibility is
        // listed only if the caller has access authority for it.
        return repository.browseProfiles(type, defaultId).stream().filter(profile ->
                profile.getVisibility().equals(Visibility.PUBLIC) ||
                        profile.getVisibility().equals(Visibility.RESTRICTED) ||
                        hasAccessAuthority(profile)
        ).collect(Collectors.toList());
    }

    @Override
    public Profile save(Profile profile) {
        // The edit check runs on the unvalidated profile, and the base save receives whatever
        // validate returns.
        if (!hasEditAuthority(profile)) {
            unauthorized("You are not authorized to save " + this.entityClass.getName() + " with alias: " + profile.getAlias());
        }
        return super.save(profile.validate());
    }

    public ProfileFull getFull(Profile profile, boolean umbrella) {
        // A null full view is treated as an access failure and reported through unauthorized.
        ProfileFull full = super.getFull(profile, profile.getId());
        if (full == null) {
            unauthorized("Get " + this.entityClass.getName() +
                    " You are not authorized to access " + this.entityClass.getName() +
                    " with alias: " +
                    "You are not authorized to access " + this.entityClass.getName() +
                    " with alias: " + profile.getAlias());
        } else {
            // Parents are copied from the plain profile, so getFullWithParents can set them on the
            // profile just before this call.
            full.setParent(profile.getParent());
            full.setOtherParents(profile.getOtherParents());
            // Converting the umbrella resolves its child ids through this service.
            // getFullWithParents passes false to skip that step.
            if (umbrella) full.setUmbrella(Umbrella.convert(profile.getUmbrella(), this));
        }
        return full;
    }

    public ProfileFull getFull(Profile profile) {
        return getFull(profile, true);
    }

    public ProfileFull getFullWithParents(Profile profile, String type, String parent) {
        // Both parent lookups take the parent id, the type parsed from its label, and this
        // profile's id. The results are set on the profile only for the full view and are not
        // saved here.
        profile.setParent(repository.getActiveParent(parent, ProfileType.fromLabel(type), profile.getId()));
        profile.setOtherParents(repository.getOtherParents(parent, ProfileType.fromLabel(type), profile.getId()));
        return getFull(profile, false);
    }

    public Profile generateAlias(Profile profile) {
        return generateAlias(profile, null);
    }

    /**
     * With no field, the current alias is the base. With a field, the field's value is turned into
     * a slug. For example, "Open Data Lab!" becomes "open data lab!", then "open-data-lab-"
     * (hyphens already single), then "open-data-lab".
     */
    public Profile generateAlias(Profile profile, String field) {
        String alias = profile.getAlias();
        if (field != null) {
            try {
                //get value of the specific field from the profile
                alias = Objects.requireNonNull(GenericAccessor.getField(profile, field)).toString().toLowerCase();
                //replace invalid characters with a hyphen
                alias = Objects.requireNonNull(alias).replaceAll("[^a-z0-9-]", "-");
                //ensure only one hyphen at a time
                alias = Objects.requireNonNull(alias).replaceAll("-+", "-");
                //remove hyphens from start and end of the string
                alias = alias.replaceAll("^-+|-+$", "");
            } catch (NullPointerException e) {
                // A null field value or a null field result ends up here and becomes a bad request
                // that names the field.
                throw new BadRequestException("Cannot generate alias with field " + field + " for " + this.entityClass.getName() + ": " + profile.getName());
            }
        }

        // Only reachable when no field was given and the profile has no alias of its own.
        if (alias == null) {
            throw new BadRequestException("Cannot generate alias for " + this.entityClass.getName() + ": " + profile.getName());
        }

        //check if the alias already exists
        String baseAlias = alias;
        // Suffixes start at 1 and each try costs one repository query. If "lab" and "lab1" already
        // exist, the alias becomes "lab2". The base alias is kept so suffixes never stack up as
        // "lab12".
        int duplicates = 1;
        while (repository.findByIndexedField(alias, false) != null) {
            alias = baseAlias + duplicates;
            duplicates += 1;
        }
        profile.setAlias(alias);
        return profile;
    }

    /**
     * Returns the saved profiles. When a parent is given and the umbrella flag is not true, it
     * also registers them in the parent's umbrella.
     */
    public List<Profile> buildProfiles(BuildProfile<Profile> buildProfile) {

        // Replaces the request's profile with a new profileClass instance built from it. This
        // instance is the one checked for authority and used as the template below.
        buildProfile.setProfile(ReflectionUtils.createInstanceWithArgs(this.profileClass, buildProfile.getProfile()));

        if (!hasCreateAuthority(buildProfile.getProfile())) {
            unauthorized("You are not authorized to build a " + this.entityClass.getName());
        }

        List<Profile> profiles = new ArrayList<>();

        // A multi build makes one profile per entry of index fields, each built from the template.
        // Otherwise the template itself is the only profile.
        if (buildProfile.isMultiBuild()) {
            profiles = buildProfile.getIndexFields().stream().map(fields -> {
                Profile profile = ReflectionUtils.createInstanceWithArgs(this.profileClass, buildProfile.getProfile());
                // The template's index values act as keys into each fields map. If the template's
                // index_name is "title" and the map holds title -> "Lab", both index_name and name
                // become "Lab".
                profile.setIndex_id(fields.get(profile.getIndex_id()));
                profile.setIndex_name(fields.get(profile.getIndex_name()));
                profile.setIndex_shortName(fields.get(profile.getIndex_shortName()));
                profile.setName(profile.getIndex_name());

                // In the same way, the template's alias names the field whose value is turned into
                // the new alias.
                profile = generateAlias(profile, profile.getAlias());
                return profile;
            }).toList();
        } else {
            profiles.add(buildProfile.getProfile());
        }

        // The request also carries the profile options: each profile gets them applied, is built
        // with the request's copy id, and is saved.
        List<Profile> saved = profiles.stream().map(profile -> buildProfile(setProfileOptions(profile, buildProfile), buildProfile.getCopyId())).toList();

        // The parent's umbrella first gets the template's type added. Then each saved profile is
        // added as a child of its own type. The parent is loaded again for every update, so each
        // one starts from the last saved umbrella.
        if (buildProfile.getParent() != null && !Boolean.TRUE.equals(buildProfile.isUmbrella())) {
            updateUmbrella(findByPath(buildProfile.getParent()), new UpdateUmbrella(buildProfile.getProfile().getType(), Action.ADD, null));
            saved.forEach(profile -> updateUmbrella(findByPath(buildProfile.getParent()),
                    new UpdateUmbrella(profile.getType(), Action.ADD, profile.getId())));
        }

        return saved;
    }

    /**
     * The profile's children fields are set up differently depending on defaultId and copyId. The
     * result is always saved once more at the end.
     */
    public Profile buildProfile(Profile profile, String copyId) {
        Profile s;

        if (profile.getDefaultId() == null) {
            // Copying saves first, then reads the profile's id to put the copies under it. Each
            // child id of the source is copied by childService, and the new ids replace that
            // field's list.
            if (copyId != null) {
                Profile copyFrom = findByPath(copyId);
                s = save(profile);
                String profileId = profile.getId();
                profile.getChildrenFields().forEach(field ->
                        s.setChildren(field, copyFrom.getChildren(field).stream().map(id ->
                                childService.copy(profileId, (String) id)
                        ).collect(Collectors.toList())));
            } else {
                // A new profile with nothing to copy starts with an empty list for every children
                // field.
                s = profile;
                profile.getChildrenFields().forEach(field -> s.setChildren(field, new ArrayList<>()));
            }
        } else {
            // A profile with a defaultId keeps its current alias as the base and only gains a
            // numeric suffix when that alias is taken; its children start empty.
            s = generateAlias(profile);
            profile.getChildrenFields().forEach(field -> s.setChildren(field, new ArrayList<>()));
        }

        return save(s);
    }

    /**
     * Options that are null leave the profile unchanged.
     */
    public Profile setProfileOptions(Profile profile, ProfileOptions options) {
        if (options.isStandalone() != null) {
            profile.setStandalone(options.isStandalone());
        }
        if (options.isUmbrella() != null) {
            // For an existing profile, an umbrella is created only when missing and removed only
            // when present, so an umbrella that already exists keeps its contents when the option
            // is true.
            if (profile.getId() != null) {
                if (profile.getUmbrellaOptional().isEmpty() && options.isUmbrella()) {
                    profile.setUmbrella(new Umbrella<>());
                } else if (profile.getUmbrellaOptional().isPresent() && !options.isUmbrella()) {
                    profile.setUmbrella(null);
                }
            } else {
                // A new profile gets an empty umbrella only when asked; false has no effect
                // because it has none yet.
                if (options.isUmbrella()) {
                    profile.setUmbrella(new Umbrella<>());
                }
            }
        }

        return profile;
    }

    /**
     * The profile is cleaned up in order: removed from every umbrella listing it, then its derived
     * profiles are deleted, then the profile itself. Returns its alias.
     */
    public String delete(String id) {
        Profile profile = findByPath(id);
        if (hasDeleteAuthority(profile)) {
            // Only umbrellas that list this id under its own type are changed, so the type check
            // in removeChild passes.
            this.repository.umbrellaProfiles(null).forEach(umbrella -> {
                List<String> ids = umbrella.getUmbrella().getChildren().get(profile.getType());
                if (ids != null) {
                    if (ids.contains(profile.getId())) {
                        removeChild(umbrella.getId(), profile.getType(), profile.getId());
                    }
                }
            });
            // Recursion deletes every profile whose defaultId is this id, and in turn their
            // derived profiles, before the base delete runs.
            this.repository.findByDefaultId(profile.getId()).forEach(child -> delete(child.getId()));
            super.delete(profile, profile);
            return profile.getAlias();
        } else {
            unauthorized("Delete " + this.entityClass.getName() +
                    " You are not authorized to delete " + this.entityClass.getName() +
                    " with id: " + profile.getId());
        }
        return null;
    }

    public ProfileFull changeVisibility(Profile profile, String visibility, Boolean propagate) {
        return super.changeVisibility(profile, profile, visibility, propagate);
    }

    /**
     * ADD and REMOVE work on a single child when a child id is given and on a whole type
     * otherwise. UPDATE replaces the children of one type when a type is given and the list of
     * types otherwise. Any other action returns null.
     */
    public Umbrella<Profile> updateUmbrella(Profile profile, UpdateUmbrella update) {
        if (hasEditAuthority(profile)) {
            if (update.getAction().equals(Action.ADD)) {
                if (update.getChild() != null) {
                    return addChild(profile.getId(), update.getType(), update.getChild());
                } else {
                    return addType(profile.getId(), update.getType());
                }
            } else if (update.getAction().equals(Action.REMOVE)) {
                if (update.getChild() != null) {
                    return removeChild(profile.getId(), update.getType(), update.getChild());
                } else {
                    return removeType(profile.getId(), update.getType());
                }
            } else if (update.getAction().equals(Action.UPDATE)) {
                if (update.getType() != null) {
                    return updateChildren(profile.getId(), update.getType(), update.getChildren());
                } else {
                    return updateTypes(profile.getId(), update.getTypes());
                }
            }
        } else {
            unauthorized("You are not authorized to update umbrella in " + this.entityClass.getName() + " with id: " + profile.getId());
        }
        return null;
    }

    /**
     * A profile without an umbrella causes not found. A false result from the umbrella means the
     * change was refused; that becomes a bad request and nothing is saved.
     */
    public Umbrella<Profile> addType(String id, ProfileType type) {
        Profile profile = findByPath(id);

        Umbrella<String> umbrella = profile.getUmbrellaOptional()
                .orElseThrow(() -> new NotFoundException("Umbrella not found in the " + this.entityClass.getName() + " with id " + id));

        // The updated umbrella is set back on the profile before saving, and the returned umbrella
        // comes from a full view of the saved profile.
        if (umbrella.addType(type)) {
            profile.setUmbrella(umbrella);
            return getFull(save(profile)).getUmbrella();
        } else
            throw new BadRequestException("Cannot add type: " + type + " to " + this.entityClass.getName() + " with id " + id);
    }

    public Umbrella<Profile> removeType(String id, ProfileType type) {
        Profile profile = findByPath(id);

        Umbrella<String> umbrella = profile.getUmbrellaOptional()
                .orElseThrow(() -> new NotFoundException("Umbrella not found in the " + this.entityClass.getName() + " with id " + id));

        if (umbrella.removeType(type)) {
            profile.setUmbrella(umbrella);
            return getFull(save(profile)).getUmbrella();
        } else
            throw new BadRequestException("Cannot remove type: " + type + " to " + this.entityClass.getName() + " with id " + id);
    }

    /**
     * The child is loaded by path as well, so an unknown child id fails before the umbrella is
     * touched.
     */
    public Umbrella<Profile> addChild(String id, ProfileType type, String childId) {
        Profile profile = findByPath(id);

        Umbrella<String> umbrella = profile.getUmbrellaOptional()
                .orElseThrow(() -> new NotFoundException("Umbrella not found in the " + this.entityClass.getName() + " with id " + id));

        Profile child = findByPath(childId);

        // The child's type must match the type slot it goes into. With a mismatch, the umbrella's
        // addChild is never called and a bad request is thrown.
        if (child.getType().equals(type) && umbrella.addChild(type, childId)) {
            profile.setUmbrella(umbrella);
            return getFull(save(profile)).getUmbrella();
        } else
            throw new BadRequestException("Cannot add child: " + childId + " to " + this.entityClass.getName() + " with id " + id);
    }

    public Umbrella<Profile> removeChild(String id, ProfileType type, String childId) {
        Profile profile = findByPath(id);

        Umbrella<String> umbrella = profile.getUmbrellaOptional()
                .orElseThrow(() -> new NotFoundException("Umbrella not found in the " + this.entityClass.getName() + " with id " + id));

        Profile child = findByPath(childId);

        // The same type match is required when removing, so a child listed under another type
        // cannot be removed through this slot.
        if (child.getType().equals(type) && umbrella.removeChild(type, childId)) {
            profile.setUmbrella(umbrella);
            return getFull(save(profile)).getUmbrella();
        } else
            throw new BadRequestException("Cannot remove child: " + childId + " to " + this.entityClass.getName() + " with id " + id);
    }

    /**
     * Both update methods pass the whole new list to the umbrella, which decides whether to accept
     * it. A refusal becomes a bad request and nothing is saved.
     */
    public Umbrella<Profile> updateTypes(String id, List<ProfileType> types) {
        Profile profile = findByPath(id);

        Umbrella<String> umbrella = profile.getUmbrellaOptional()
                .orElseThrow(() -> new NotFoundException("Umbrella not found in the " + this.entityClass.getName() + " with id " + id));

        if (umbrella.update(types)) {
            profile.setUmbrella(umbrella);
            return getFull(save(profile)).getUmbrella();
        } else
            throw new BadRequestException("Cannot update types in umbrella of " + this.entityClass.getName() + " with id " + id);
    }

    public Umbrella<Profile> updateChildren(String id, ProfileType type, List<String> children) {
        Profile profile = findByPath(id);

        Umbrella<String> umbrella = profile.getUmbrellaOptional()
                .orElseThrow(() -> new NotFoundException("Umbrella not found in the " + this.entityClass.getName() + " with id " + id));

        if (umbrella.update(type, children)) {
            profile.setUmbrella(umbrella);
            return getFull(save(profile)).getUmbrella();
        } else
            throw new BadRequestException("Cannot update children of " + type + " in umbrella of " + this.entityClass.getName() + " with id " + id);
    }
}
