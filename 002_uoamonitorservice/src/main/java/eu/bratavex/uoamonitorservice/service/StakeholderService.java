/*
 * Spring service for stakeholders, the top of the hierarchy. Its parent type is Void and its child
 * service is TopicService, which leads on to categories, subcategories, sections and indicators.
 * It covers lookup, listings filtered by the caller's access, alias generation, building
 * stakeholders from a template or a copy, and deletion. Deletion first removes the stakeholder
 * from every umbrella that lists it, then deletes the stakeholders whose defaultId points at it.
 * Umbrella edits go through updateUmbrella. Each edit method reloads the stakeholder, changes its
 * umbrella, saves it and returns the converted umbrella from getFull.
 */
package eu.bratavex.uoamonitorservice.service;

import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.http.NotFoundException;
import eu.bratavex.uoaauthorizationlibrary.authorization.security.AuthorizationService;
import eu.bratavex.uoamonitorservice.common.Common;
import eu.bratavex.uoamonitorservice.common.CommonService;
import eu.bratavex.uoamonitorservice.common.Void;
import eu.bratavex.uoamonitorservice.dao.StakeholderRepository;
import eu.bratavex.uoamonitorservice.dto.BuildStakeholder;
import eu.bratavex.uoamonitorservice.dto.ManageStakeholders;
import eu.bratavex.uoamonitorservice.dto.StakeholderFull;
import eu.bratavex.uoamonitorservice.dto.StakeholderOptions;
import eu.bratavex.uoamonitorservice.dto.UpdateUmbrella;
import eu.bratavex.uoamonitorservice.entities.Stakeholder;
import eu.bratavex.uoamonitorservice.handlers.BadRequestException;
import eu.bratavex.uoamonitorservice.primitives.Action;
import eu.bratavex.uoamonitorservice.primitives.StakeholderType;
import eu.bratavex.uoamonitorservice.primitives.Umbrella;
import eu.bratavex.uoamonitorservice.primitives.Visibility;
import eu.bratavex.uoamonitorservice.utils.GenericAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StakeholderService extends CommonService<Stakeholder, StakeholderFull, Void> {

    /**
     * This holds the same object as the base class's repository but with its concrete type, so
     * that stakeholder-only queries such as allStakeholders and umbrellaStakeholders can be
     * called.
     */
    StakeholderRepository repository;

    @Autowired
    protected StakeholderService(AuthorizationService authorizationService, StakeholderRepository repository, TopicService topicService) {
        super(authorizationService, repository);
        this.repository = repository;
        this.childService = topicService;
    }

    /**
     * The stakeholder is looked up by id. The Void singleton is passed as its parent because a
     * stakeholder has no parent entity.
     */
    public Stakeholder findByPath(String id) {
        Stakeholder stakeholder = find(id);
        return super.findByPath(stakeholder, Void.getInstance(), id);
    }

    /**
     * A stakeholder is its own owner, so it is passed both as the owner and as the entity.
     */
    public Stakeholder secure(Stakeholder stakeholder) {
        return super.secure(stakeholder, stakeholder);
    }

    public List<Stakeholder> getAll(String type) {
        return this.repository.allStakeholders(type);
    }

    public List<String> getAllAliases(String type) {
        return this.getAll(type).stream().map(Common::getAlias).collect(Collectors.toList());
    }

    /**
     * Only stakeholders for which hasAccessAuthority is true are kept, in their original order.
     */
    public List<Stakeholder> getAccessedStakeholders(List<Stakeholder> stakeholders) {
        return stakeholders.stream().filter(this::hasAccessAuthority).collect(Collectors.toList());
    }

    public ManageStakeholders getManageStakeholders() {
        return getManageStakeholders(null);
    }

    /**
     * Each of the four repository lists is filtered separately by the caller's access. The type is
     * passed straight through to the repository queries.
     */
    public ManageStakeholders getManageStakeholders(String type) {
        ManageStakeholders manageStakeholders = new ManageStakeholders();
        manageStakeholders.setTemplates(getAccessedStakeholders(this.repository.defaultStakeholders(type)));
        manageStakeholders.setStandalone(getAccessedStakeholders(this.repository.standaloneStakeholders(type)));
        manageStakeholders.setDependent(getAccessedStakeholders(this.repository.dependentStakeholders(type)));
        manageStakeholders.setUmbrella(getAccessedStakeholders(this.repository.umbrellaStakeholders(type)));
        return manageStakeholders;
    }

    public List<Stakeholder> getVisibleStakeholders(String type, String defaultId) {
        // Public and restricted stakeholders are always listed. Any other visibility is listed
        // only if the caller has access authority, so a private stakeholder is hidden from a
        // caller without it.
        return this.repository.browseStakeholders(type, defaultId).stream()
                .filter(stakeholder -> stakeholder.getVisibility().equals(Visibility.PUBLIC.getLabel()) || stakeholder.getVisibility().equals(Visibility.RESTRICTED.getLabel()) || hasAccessAuthority(stakeholder))
                .collect(Collectors.toList());
    }

    @Override
    public Stakeholder save(Stakeholder stakeholder) {
        // validate runs before the base save, so nothing is saved until validation has returned.
        return super.save(stakeholder.validate());
    }

    public StakeholderFull getFull(Stakeholder stakeholder, boolean umbrella) {
        StakeholderFull full = super.getFull(stakeholder, stakeholder.getId());
        // A null full view from the base getFull is reported through unauthorized instead of being
        // treated as not found.
        if (full == null) {
            unauthorized("Get stakeholder: You are not authorized to access stakeholder with alias: " + stakeholder.getAlias());
        } else {
            // The parent fields are copied from the entity onto the full view, so any values set
            // beforehand, as in getFullWithParents, appear in the result.
            full.setParent(stakeholder.getParent());
            full.setOtherParents(stakeholder.getOtherParents());
            // The umbrella is converted only when asked for; getFullWithParents passes false, so
            // its result has no umbrella set.
            if (umbrella) full.setUmbrella(Umbrella.convert(stakeholder.getUmbrella(), this));
        }
        return full;
    }

    public StakeholderFull getFull(Stakeholder stakeholder) {
        return this.getFull(stakeholder, true);
    }

    public StakeholderFull getFullWithParents(Stakeholder stakeholder, String type, String parent) {
        // The type label is turned into a StakeholderType. The parent fields are set on the entity
        // before getFull, which then copies them onto the view.
        stakeholder.setParent(this.repository.getActiveParent(parent, StakeholderType.fromLabel(type), stakeholder.getId()));
        stakeholder.setOtherParents(this.repository.getOtherParents(parent, StakeholderType.fromLabel(type), stakeholder.getId()));
        return getFull(stakeholder, false);
    }

    public Stakeholder generateAlias(Stakeholder stakeholder) {
        return generateAlias(stakeholder, null);
    }

    /**
     * When a field name is given, the alias comes from that field's value: it is lowercased, each
     * character outside a-z, 0-9 and the hyphen becomes a hyphen, runs of hyphens are collapsed,
     * and leading or trailing hyphens are removed. For example, "My Org!" becomes "my org!", then
     * "my-org-", then "my-org".
     */
    public Stakeholder generateAlias(Stakeholder stakeholder, String field) {
        String alias = stakeholder.getAlias();
        if (field != null) {
            try {
                alias = Objects.requireNonNull(GenericAccessor.getField(stakeholder, field)).toString().toLowerCase();
                alias = Objects.requireNonNull(alias).replaceAll("[^a-z0-9-]", "-");
                alias = Objects.requireNonNull(alias).replaceAll("-+", "-");
                alias = Objects.requireNonNull(alias).replaceAll("^-+|-+$", "");
            } catch (NullPointerException e) {
                throw new BadRequestException("Cannot generate alias with field " + field + " for stakeholder: " + stakeholder.getName());
            }
        }
        // Without a field name, the stakeholder's current alias is used as it is and must not be
        // null.
        if (alias == null) {
            throw new BadRequestException("Cannot generate alias for stakeholder: " + stakeholder.getName());
        }
        // The suffix is appended to the alias built so far, not to the base alias. If "my-org" and
        // "my-org1" are both taken, the next try is "my-org12", not "my-org2".
        int duplicates = 1;
        while (repository.findByIndexedField(alias, false) != null) {
            alias = alias + duplicates;
            duplicates++;
        }
        stakeholder.setAlias(alias);
        return stakeholder;
    }

    public List<Stakeholder> buildStakeholders(BuildStakeholder buildStakeholder) {
        List<Stakeholder> stakeholders = new ArrayList<>();
        if (buildStakeholder.isMultiBuild()) {
            // In a multi-build, the template's index_id, index_name and index_shortName hold keys
            // into each field map. For example, a template index_name of "name" and a map {"name":
            // "X"} give index_name "X", and the name is set to "X" as well.
            stakeholders = buildStakeholder.getIndexFields().stream().map(fields -> {
                Stakeholder st = new Stakeholder(buildStakeholder.getStakeholder());
                st.setIndex_id(fields.get(st.getIndex_id()));
                st.setIndex_name(fields.get(st.getIndex_name()));
                st.setIndex_shortName(fields.get(st.getIndex_shortName()));
                st.setName(st.getIndex_name());
                // The template's alias is used as the name of the field to build the alias from,
                // not as the alias itself.
                st = generateAlias(st, st.getAlias());
                return st;
            }).toList();
        } else {
            stakeholders.add(buildStakeholder.getStakeholder());
        }
        // Options are applied to each stakeholder before it is built, so umbrella and standalone
        // settings are in place when it is first saved.
        List<Stakeholder> saved = stakeholders.stream()
                .map(stakeholder -> buildStakeholder(setStakeholderOptions(stakeholder, buildStakeholder), buildStakeholder.getCopyId()))
                .toList();
        // The parent is fetched again for each update, so each call sees the umbrella saved by the
        // one before. Neither result is checked; a failure surfaces as an exception from addType
        // or addChild.
        if (buildStakeholder.getParent() != null && !Boolean.TRUE.equals(buildStakeholder.isUmbrella())) {
            updateUmbrella(this.findByPath(buildStakeholder.getParent()), new UpdateUmbrella(buildStakeholder.getStakeholder().getType(), Action.ADD, null));
            saved.forEach(stakeholder ->
                    updateUmbrella(this.findByPath(buildStakeholder.getParent()), new UpdateUmbrella(stakeholder.getType(), Action.ADD, stakeholder.getId())));
        }
        return saved;
    }

    public Stakeholder buildStakeholder(Stakeholder stakeholder, String copyId) {
        // Stakeholders without a defaultId start with no topics. With a copyId, they get copies of
        // the source's topics.
        if (stakeholder.getDefaultId() == null) {
            stakeholder.setTopics(new ArrayList<>());
            if (copyId != null) {
                Stakeholder copyFrom = this.findByPath(copyId);
                // The stakeholder is saved before copying because each topic copy needs the new
                // stakeholder's id. It is saved again below with the copied topic list.
                stakeholder = this.save(stakeholder);
                String stakeholderId = stakeholder.getId();
                stakeholder.setTopics(copyFrom.getTopics().stream().map(id -> this.childService.copy(stakeholderId, id)).collect(Collectors.toList()));
            }
        } else {
            // Stakeholders with a defaultId keep their own alias, with a numeric suffix added if
            // it is already taken, and start with no topics.
            stakeholder = generateAlias(stakeholder);
            stakeholder.setTopics(new ArrayList<>());
        }
        return this.save(stakeholder);
    }

    public Stakeholder setStakeholderOptions(Stakeholder stakeholder, StakeholderOptions options) {
        // A null option leaves the matching setting unchanged.
        if (options.isStandalone() != null) stakeholder.setStandalone(options.isStandalone());
        if (options.isUmbrella() != null) {
            // On an existing stakeholder, an umbrella is created only when one is missing and
            // requested, and removed only when one is present and not requested, so an existing
            // umbrella keeps its contents. On a new stakeholder, an umbrella can only be created.
            if (stakeholder.getId() != null) {
                if (stakeholder.getUmbrellaOptional().isEmpty() && options.isUmbrella()) {
                    stakeholder.setUmbrella(new Umbrella<>());
                } else if (stakeholder.getUmbrellaOptional().isPresent() && !options.isUmbrella()) {
                    stakeholder.setUmbrella(null);
                }
            } else {
                if (options.isUmbrella()) stakeholder.setUmbrella(new Umbrella<>());
            }
        }
        return stakeholder;
    }

    public String delete(String id) {
        Stakeholder stakeholder = this.findByPath(id);
        if (hasDeleteAuthority(stakeholder)) {
            // All umbrella stakeholders are scanned, whatever their type. Umbrella references are
            // removed first because removeChild looks up the child by path, which needs this
            // stakeholder to still exist.
            repository.umbrellaStakeholders(null).forEach((umbrella) -> {
                List<String> ids = umbrella.getUmbrella().getChildren().get(stakeholder.getType());
                if (ids != null) if (ids.contains(stakeholder.getId()))
                    removeChild(umbrella.getId(), stakeholder.getType(), stakeholder.getId());
            });
            // Stakeholders whose defaultId is this stakeholder's id are deleted recursively
            // through this same method, so each one gets its own authority check and umbrella
            // cleanup.
            repository.findByDefaultId(stakeholder.getId()).forEach(child -> delete(child.getId()));
            super.delete(stakeholder, stakeholder);
            return stakeholder.getAlias();
        }
        // Without delete authority, nothing is changed and null is returned after unauthorized is
        // called.
        unauthorized("Delete " + this.entityClass.getName() + " You are not authorized to delete " + this.entityClass.getName() + " with id: " + stakeholder.getId());
        return null;
    }

    public StakeholderFull changeVisibility(Stakeholder stakeholder, String visibility, Boolean propagate) {
        return super.changeVisibility(stakeholder, stakeholder, visibility, propagate);
    }

    public Umbrella<Stakeholder> updateUmbrella(Stakeholder stakeholder, UpdateUmbrella update) {
        if (hasEditAuthority(stakeholder)) {
            // The action label picks the operation. ADD and REMOVE act on a single child when one
            // is given and otherwise on the whole type. UPDATE replaces one type's children when a
            // type is given and otherwise the whole list of types. Any other action returns null.
            if (update.getAction().equals(Action.ADD.getLabel())) {
                if (update.getChild() != null) return addChild(stakeholder.getId(), update.getType(), update.getChild());
                else return addType(stakeholder.getId(), update.getType());
            } else if (update.getAction().equals(Action.REMOVE.getLabel())) {
                if (update.getChild() != null) return removeChild(stakeholder.getId(), update.getType(), update.getChild());
                else return removeType(stakeholder.getId(), update.getType());
            } else if (update.getAction().equals(Action.UPDATE.getLabel())) {
                if (update.getType() != null) return updateChildren(stakeholder.getId(), update.getType(), update.getChildren());
                else return updateTypes(stakeholder.getId(), update.getTypes());
            }
        } else {
            unauthorized("You are not authorized to update umbrella in stakeholder with id: " + stakeholder.getId());
        }
        return null;
    }

    public Umbrella<Stakeholder> addType(String id, String type) {
        Stakeholder stakeholder = findByPath(id);
        // This is the shared pattern: a stakeholder without an umbrella gives NotFoundException,
        // and a change the Umbrella rejects gives BadRequestException without saving anything.
        Umbrella<String> umbrella = stakeholder.getUmbrellaOptional().orElseThrow(() -> new NotFoundException("Umbrella not found in the stakeholder with id " + id));
        if (umbrella.addType(type)) {
            stakeholder.setUmbrella(umbrella);
            return getFull(this.save(stakeholder)).getUmbrella();
        } else {
            throw new BadRequestException("Cannot add type: " + type + " to stakeholder with id " + id);
        }
    }

    public Umbrella<Stakeholder> removeType(String id, String type) {
        Stakeholder stakeholder = findByPath(id);
        Umbrella<String> umbrella = stakeholder.getUmbrellaOptional().orElseThrow(() -> new NotFoundException("Umbrella not found in the stakeholder with id " + id));
        if (umbrella.removeType(type)) {
            stakeholder.setUmbrella(umbrella);
            return getFull(this.save(stakeholder)).getUmbrella();
        } else {
            throw new BadRequestException("Cannot remove type: " + type + " to stakeholder with id " + id);
        }
    }

    public Umbrella<Stakeholder> addChild(String id, String type, String childId) {
        Stakeholder stakeholder = findByPath(id);
        Umbrella<String> umbrella = stakeholder.getUmbrellaOptional().orElseThrow(() -> new NotFoundException("Umbrella not found in the stakeholder with id " + id));
        Stakeholder child = findByPath(childId);
        // The child must exist and its own type must match the type slot it is added to. Otherwise
        // the request is rejected before the umbrella is saved.
        if (child.getType().equals(type) && umbrella.addChild(type, childId)) {
            stakeholder.setUmbrella(umbrella);
            return getFull(this.save(stakeholder)).getUmbrella();
        } else {
            throw new BadRequestException("Cannot add child: " + childId + " to stakeholder with id " + id);
        }
    }

    public Umbrella<Stakeholder> removeChild(String id, String type, String childId) {
        Stakeholder stakeholder = findByPath(id);
        Umbrella<String> umbrella = stakeholder.getUmbrellaOptional().orElseThrow(() -> new NotFoundException("Umbrella not found in the stakeholder with id " + id));
        Stakeholder child = findByPath(childId);
        // As in addChild, the child is looked up first and must have the given type. A child
        // missing from the umbrella makes removeChild fail, and a BadRequestException follows.
        if (child.getType().equals(type) && umbrella.removeChild(type, childId)) {
            stakeholder.setUmbrella(umbrella);
            return getFull(this.save(stakeholder)).getUmbrella();
        } else {
            throw new BadRequestException("Cannot remove child: " + childId + " to stakeholder with id " + id);
        }
    }

    public Umbrella<Stakeholder> updateTypes(String id, List<String> types) {
        Stakeholder stakeholder = findByPath(id);
        Umbrella<String> umbrella = stakeholder.getUmbrellaOptional().orElseThrow(() -> new NotFoundException("Umbrella not found in the stakeholder with id " + id));
        if (umbrella.update(types)) {
            stakeholder.setUmbrella(umbrella);
            return getFull(this.save(stakeholder)).getUmbrella();
        } else {
            throw new BadRequestException("Cannot update types in umbrella of stakeholder with id " + id);
        }
    }

    public Umbrella<Stakeholder> updateChildren(String id, String type, List<String> children) {
        Stakeholder stakeholder = findByPath(id);
        Umbrella<String> umbrella = stakeholder.getUmbrellaOptional().orElseThrow(() -> new NotFoundException("Umbrella not found in the stakeholder with id " + id));
        // Umbrella.update replaces the children listed under a single type. Its boolean result
        // decides between saving and rejecting the request.
        if (umbrella.update(type, children)) {
            stakeholder.setUmbrella(umbrella);
            return getFull(this.save(stakeholder)).getUmbrella();
        } else {
            throw new BadRequestException("Cannot update children of " + type + " in umbrella of stakeholder with id " + id);
        }
    }

}
