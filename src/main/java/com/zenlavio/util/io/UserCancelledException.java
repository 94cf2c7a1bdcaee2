/*
 * Reports a user-cancelled operation as an IOException with a fixed message.
 */
package com.zenlavio.util.io;

import java.io.IOException;

public class UserCancelledException extends IOException {
    public UserCancelledException() {
        super("Operation cancelled by user");
    }
}
