/*
 * Exception holding a message and the HTTP 400 status; ProfileGeneric.validate throws it when an
 * index field is missing.
 */
package eu.bratavex.uoamonitorservice.handlers;

import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.HttpException;

import org.springframework.http.HttpStatus;

public class BadRequestException extends HttpException {

    public BadRequestException(String message) {
        super(message, HttpStatus.BAD_REQUEST);
    }
}
