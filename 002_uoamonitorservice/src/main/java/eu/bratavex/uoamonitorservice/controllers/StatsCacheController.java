/*
 * Exposes admin-only HTTP endpoints under /stats that read one cached stats value, rebuild the
 * whole cache, or evict it, each passing straight through to the stats cache service. The
 * controller keeps no state of its own, and every endpoint requires the PORTAL_ADMIN authority,
 * checked before the method body runs.
 */
package eu.bratavex.uoamonitorservice.controllers;

import eu.bratavex.uoamonitorservice.service.StatsCacheService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/stats")
@ConditionalOnBean(StatsCacheService.class)
public class StatsCacheController {

    private final StatsCacheService statsCacheService;

    @Autowired
    public StatsCacheController(StatsCacheService statsCacheService) {
        this.statsCacheService = statsCacheService;
    }

    @GetMapping("/{key}")
    @PreAuthorize("hasAuthority(@AuthorizationService.PORTAL_ADMIN)")
    public ResponseEntity<String> getStats(@PathVariable String key) {
        String value = statsCacheService.getStats(key);
        // A null means Redis holds nothing under this key, for example because it was never
        // cached, was evicted, or failed to fetch. That case is answered with 404 rather than an
        // empty 200.
        if (value == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(value);
    }

    @PostMapping("/recalculate")
    @PreAuthorize("hasAuthority(@AuthorizationService.PORTAL_ADMIN)")
    public ResponseEntity<Void> recalculate() {
        // Runs synchronously, so the reply comes only after every configured path has been
        // fetched. Failed fetches are logged and not reported, so a 200 does not mean every entry
        // was cached.
        statsCacheService.recalculate();
        return ResponseEntity.ok().build();
    }

    @DeleteMapping("/cache")
    @PreAuthorize("hasAuthority(@AuthorizationService.PORTAL_ADMIN)")
    public ResponseEntity<Void> clearCache() {
        // Evicts only the keys named in the stats config and leaves any other Redis keys
        // untouched.
        statsCacheService.clearCache();
        return ResponseEntity.ok().build();
    }

}
