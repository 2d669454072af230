/*
 * Unchecked exception whose message carries the unrecognized client type id.
 */
package com.veltalix.automator.util.exception;

public class InvalidClientType  extends RuntimeException {
    public InvalidClientType(int clientTypeId) {
        super("Unknown Client Type Id: " + clientTypeId);
    }
}
