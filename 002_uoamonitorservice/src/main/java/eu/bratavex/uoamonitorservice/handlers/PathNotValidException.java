/*
 * NotFoundException subtype that passes only its message to the parent constructor.
 */
package eu.bratavex.uoamonitorservice.handlers;

import eu.bratavex.uoaauthorizationlibrary.authorization.exceptions.http.NotFoundException;

public class PathNotValidException extends NotFoundException{
    public PathNotValidException(String message) {
        super(message);
    }
}
