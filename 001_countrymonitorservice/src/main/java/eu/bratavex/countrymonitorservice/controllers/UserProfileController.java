/*
 * Lets an authenticated user save and read their own profile, keyed by the identifier that
 * RolesUtils reports for the current caller. Saving upserts: when a profile for that identifier
 * exists, its id is copied onto the incoming object so the repository save overwrites it. Reading
 * throws NotFoundException when nothing has been saved yet.
 */
package eu.bratavex.countrymonitorservice.controllers;

import eu.bratavex.countrymonitorservice.dao.UserProfileDAO;
import eu.bratavex.countrymonitorservice.entities.UserProfile;
import eu.bratavex.uoaadmintoolslibrary.utils.RolesUtils;
import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.http.NotFoundException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/user")
@PreAuthorize("isAuthenticated()")
public class UserProfileController {

    private final Logger log = LogManager.getLogger(this.getClass());
    private final RolesUtils rolesUtils;
    private final UserProfileDAO dao;

    @Autowired
    public UserProfileController(RolesUtils rolesUtils, UserProfileDAO dao) {
        this.rolesUtils = rolesUtils;
        this.dao = dao;
    }

    @PostMapping("/save")
    public ResponseEntity<UserProfile> saveUserProfile(@RequestBody UserProfile userProfile) {
        // Whatever aaiId the request body carries is replaced, so a caller can only write the
        // profile bound to their own identifier.
        userProfile.setAaiId(rolesUtils.getAaiId());
        // Reuse the stored id so an existing profile is updated instead of duplicated
        if (dao.findByAaiId(userProfile.getAaiId()).isPresent()) {
            // The lookup runs a second time here. The id is copied while every other field comes
            // from the body, so fields left out of the body are stored as whatever the
            // deserialized object holds, not as the earlier values.
            userProfile.setId(dao.findByAaiId(userProfile.getAaiId()).get().getId());
        }
        final UserProfile profile = dao.save(userProfile);
        return ResponseEntity.ok(profile);
    }

    @GetMapping("")
    public ResponseEntity<UserProfile> getUserProfile() {
        return ResponseEntity.ok(dao.findByAaiId(rolesUtils.getAaiId()).orElseThrow(() -> new NotFoundException("No user profile found for: " + rolesUtils.getAaiId())));
    }

}
