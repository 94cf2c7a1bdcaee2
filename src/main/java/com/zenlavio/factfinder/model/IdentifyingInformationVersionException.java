/*
 * IOException subtype thrown when encoded identifying information carries an unexpected version
 * number.
 */
package com.zenlavio.factfinder.model;

import java.io.IOException;

public class IdentifyingInformationVersionException extends IOException {
    public IdentifyingInformationVersionException(String message) {
        super(message);
    }
}
