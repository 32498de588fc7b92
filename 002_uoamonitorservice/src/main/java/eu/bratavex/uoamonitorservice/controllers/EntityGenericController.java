/*
 * Runs generic REST actions on schema-configured entities whose type and place come from the
 * request path, not from fixed routes. Every handler follows the same sequence. It resolves the
 * URI into a ParsedPath and wraps it, with the resolver and EntityRegistry, in a new
 * ActionHandler. It then passes handle a lambda that reads the service, profile, parent and
 * configs through that handler. Request bodies are bound through the shared ObjectMapper to the
 * classes the registry maps to the parsed entity name, and bad JSON gives 400. Every write action
 * requires an authenticated caller; get has no PreAuthorize.
 */
package eu.bratavex.uoamonitorservice.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import eu.bratavex.uoamonitorservice.annotations.Filterable;
import eu.bratavex.uoamonitorservice.annotations.Resolvable;
import eu.bratavex.uoamonitorservice.annotations.Translatable;
import eu.bratavex.uoamonitorservice.dto.MoveEntity;
import eu.bratavex.uoamonitorservice.generics.EntityGeneric;
import eu.bratavex.uoamonitorservice.utils.ActionHandler;
import eu.bratavex.uoamonitorservice.utils.EntityRegistry;
import eu.bratavex.uoamonitorservice.utils.PathResolver;
import eu.bratavex.uoamonitorservice.utils.ReflectionUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EntityGenericController {

    private final Logger log = LogManager.getLogger(getClass());

    private final PathResolver pathResolver;
    private final EntityRegistry entityRegistry;
    private final ObjectMapper objectMapper;

    @Autowired
    public EntityGenericController(PathResolver pathResolver, EntityRegistry entityRegistry, ObjectMapper objectMapper) {
        this.pathResolver = pathResolver;
        this.entityRegistry = entityRegistry;
        this.objectMapper = objectMapper;
    }

    @Resolvable
    @Translatable
    @Filterable
    @GetMapping("/**/get")
    public ResponseEntity<?> get(HttpServletRequest request) {
        // getRequestURI includes the context path, so both are handed to the resolver.
        PathResolver.ParsedPath parsed = pathResolver.resolve(request.getRequestURI(), request.getContextPath());
        // A fresh ActionHandler per request holds the resolved state that the lambda reads through
        // h.
        ActionHandler handler = new ActionHandler(pathResolver, parsed, entityRegistry);
        // Loads the full form of the entity whose id the path targets, within the resolved
        // profile.
        return handler.handle(h -> ResponseEntity.ok(h.getService().getFull(h.getProfile(), parsed.getTargetEntityId())));
    }

    @PreAuthorize("isAuthenticated()")
    @DeleteMapping("/**/delete")
    public ResponseEntity<?> delete(HttpServletRequest request) {
        PathResolver.ParsedPath parsed = pathResolver.resolve(request.getRequestURI(), request.getContextPath());
        ActionHandler handler = new ActionHandler(pathResolver, parsed, entityRegistry);
        return handler.handle(h -> {
            h.getService().delete(h.getProfile(), parsed.getTargetEntityId());
            return ResponseEntity.ok(true);
        });
    }

    @PreAuthorize("isAuthenticated()")
    @PostMapping("/**/save/**")
    public ResponseEntity<?> save(HttpServletRequest request, @RequestBody JsonNode body) {
        PathResolver.ParsedPath parsed = pathResolver.resolve(request.getRequestURI(), request.getContextPath());
        ActionHandler handler = new ActionHandler(pathResolver, parsed, entityRegistry);
        return handler.handle(h -> {
            try {
                // The body is bound to the "full" class registered for the entity name, so the
                // class is chosen by the URL at runtime.
                EntityGeneric entityFull = (EntityGeneric) objectMapper.treeToValue(body, entityRegistry.getEntityFullClass(parsed.getEntityName()));
                // With the "save-full" endpoint enabled the whole tree is saved. Otherwise
                // ReflectionUtils copies the full object into the plain entity class first. Both
                // branches pass the parent, the parent's children field name and the parsed index
                // so the service can place the entity under its parent.
                if (h.getEntityConfig().isEndpointEnabled("save-full")) {
                    return ResponseEntity.ok(h.getService().saveFull(h.getProfile(), entityFull, h.getParent(), h.getParentConfig().getChildrenFieldName(), parsed.getIndex()));
                } else {
                    EntityGeneric entity = ReflectionUtils.createInstanceFromFull(entityRegistry.getEntityClass(parsed.getEntityName()), entityFull);
                    return ResponseEntity.ok(h.getService().save(h.getProfile(), entity, h.getParent(), h.getParentConfig().getChildrenFieldName(), parsed.getIndex()));
                }
            } catch (JsonProcessingException e) {
                log.error(e);
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }
        });
    }

    @PreAuthorize("isAuthenticated()")
    @PostMapping("/**/save-bulk")
    public ResponseEntity<?> saveBulk(HttpServletRequest request, @RequestBody JsonNode body) {
        PathResolver.ParsedPath parsed = pathResolver.resolve(request.getRequestURI(), request.getContextPath());
        ActionHandler handler = new ActionHandler(pathResolver, parsed, entityRegistry);
        return handler.handle(h -> {
            try {
                // The element class is known only from the path, so List<fullClass> is built at
                // runtime.
                CollectionType listType = objectMapper.getTypeFactory().constructCollectionType(List.class, entityRegistry.getEntityFullClass(parsed.getEntityName()));
                // Reading from body.traverse() can throw IOException, hence the broader catch
                // below.
                List<EntityGeneric> entities = objectMapper.readValue(body.traverse(), listType);
                // The saveBulk result goes to the profile service's getFull, so the response is a
                // full profile rather than the saved list.
                return ResponseEntity.ok(h.getProfileService().getFull(h.getService().saveBulk(h.getProfile(), h.getParent(), entities, h.getParentConfig().getChildrenFieldName())));
            } catch (IOException e) {
                log.error(e);
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }
        });
    }

    @PreAuthorize("isAuthenticated()")
    @PostMapping("/**/reorder")
    public ResponseEntity<?> reorder(HttpServletRequest request, @RequestBody List<String> ids) {
        PathResolver.ParsedPath parsed = pathResolver.resolve(request.getRequestURI(), request.getContextPath());
        ActionHandler handler = new ActionHandler(pathResolver, parsed, entityRegistry);
        // After reordering the ids under the parent's children field, the parent is reloaded in
        // full by its id. Only the children list under that same field is returned.
        return handler.handle(h -> ResponseEntity.ok(h.getParentService().getFull(h.getService().reorder(h.getProfile(), h.getParent(), h.getParentConfig().getChildrenFieldName(), ids), h.getParent().getId()).getChildren(h.getParentConfig().getChildrenFieldName())));
    }

    @PreAuthorize("isAuthenticated()")
    @PostMapping("/**/move")
    public ResponseEntity<?> move(HttpServletRequest request, @RequestBody MoveEntity moveEntity) {
        PathResolver.ParsedPath parsed = pathResolver.resolve(request.getRequestURI(), request.getContextPath());
        ActionHandler handler = new ActionHandler(pathResolver, parsed, entityRegistry);
        // Here the children field name comes from the entity's own config, not the parent's, and
        // the response is the full reloaded parent.
        return handler.handle(h -> ResponseEntity.ok(h.getParentService().getFull(h.getService().move(h.getProfile(), h.getParent(), moveEntity, h.getEntityConfig().getChildrenFieldName()), h.getParent().getId())));
    }

    @PreAuthorize("isAuthenticated()")
    @PostMapping("/**/change-visibility")
    public ResponseEntity<?> changeVisibility(HttpServletRequest request, @RequestParam String visibility, @RequestParam(defaultValue = "false") Boolean propagate) {
        PathResolver.ParsedPath parsed = pathResolver.resolve(request.getRequestURI(), request.getContextPath());
        ActionHandler handler = new ActionHandler(pathResolver, parsed, entityRegistry);
        return handler.handle(h -> {
            // Answers 404 when the handler resolved no entity rather than calling the service.
            if (h.getEntity() == null) {
                return ResponseEntity.notFound().build();
            }
            return ResponseEntity.ok(h.getService().changeVisibility(h.getProfile(), h.getEntity(), visibility, propagate));
        });
    }

    @PreAuthorize("isAuthenticated()")
    @PostMapping("/**/reset")
    public ResponseEntity<?> reset(HttpServletRequest request) {
        PathResolver.ParsedPath parsed = pathResolver.resolve(request.getRequestURI(), request.getContextPath());
        ActionHandler handler = new ActionHandler(pathResolver, parsed, entityRegistry);
        // Restores the handler's entity to its default state within the resolved profile and
        // returns the service's result.
        return handler.handle(h -> ResponseEntity.ok(h.getService().restoreDefault(h.getProfile(), h.getEntity())));
    }

    @PreAuthorize("isAuthenticated()")
    @PostMapping("/**/copy")
    public ResponseEntity<?> copy(HttpServletRequest request, @RequestParam String target) {
        PathResolver.ParsedPath parsed = pathResolver.resolve(request.getRequestURI(), request.getContextPath());
        ActionHandler handler = new ActionHandler(pathResolver, parsed, entityRegistry);
        // The value copy returns is used as the id to load in full within the current profile.
        return handler.handle(h -> ResponseEntity.ok(h.getService().getFull(h.getProfile(), h.getService().copy(target, h.getEntity().getId()))));
    }
}
