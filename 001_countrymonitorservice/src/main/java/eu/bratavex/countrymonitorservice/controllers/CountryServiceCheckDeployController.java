/*
 * Exposes a plain greeting at the root path to show the service is up, plus an endpoint that
 * returns the service's properties as a string map. That endpoint is limited to callers holding
 * the portal-admin authority.
 */
package eu.bratavex.countrymonitorservice.controllers;

import eu.bratavex.countrymonitorservice.services.DeployService;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CountryServiceCheckDeployController {

    private final Logger log = LogManager.getLogger(this.getClass());
    private final DeployService service;

    @Autowired
    public CountryServiceCheckDeployController(DeployService service) {
        this.service = service;
    }

    /**
     * Both the empty path and "/" map here, so either form of the root URL answers.
     */
    @GetMapping(value = {"", "/"})
    public ResponseEntity<String> hello() {
        log.debug("Hello from country-monitor-service!");
        return ResponseEntity.ok("Hello from country-monitor-service!");
    }

    /**
     * The authority name is read from the AuthorizationService bean inside the expression, so it
     * always matches the value the authorities mapper keeps.
     */
    @PreAuthorize("hasAnyAuthority(@AuthorizationService.PORTAL_ADMIN)")
    @GetMapping("/configuration")
    public ResponseEntity<Map<String, String>> checkEverything() {
        return ResponseEntity.ok(service.getProperties());
    }

}
