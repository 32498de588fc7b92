/*
 * Stand-in for the authorization library, which no registry serves (see README): an exception
 * that is answered with the given HTTP status.
 */
package eu.bratavex.uoaauthorizationlibrary.authorization.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class HttpException extends ResponseStatusException {

    public HttpException(String message, HttpStatus status) {
        super(status, message);
    }
}
