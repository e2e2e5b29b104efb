/*
 * A checked exception that carries only a message text.
 */
package com.brilavio.captaintortue.exceptions;

public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
