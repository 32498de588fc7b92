/*
 * Callback that receives a prepared ActionHandler and returns the endpoint's HTTP response.
 */
package eu.bratavex.uoamonitorservice.utils;

import org.springframework.http.ResponseEntity;

@FunctionalInterface
public interface ActionCallback {
    ResponseEntity<?> apply(ActionHandler handler);
}
