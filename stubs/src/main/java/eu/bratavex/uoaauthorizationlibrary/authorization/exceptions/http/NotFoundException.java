/*
 * Stand-in for the authorization library, which no registry serves (see README): answered with 404.
 */
package eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.http;

import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.HttpException;

import org.springframework.http.HttpStatus;

public class NotFoundException extends HttpException {

    public NotFoundException(String message) {
        super(message, HttpStatus.NOT_FOUND);
    }
}
