/*
 * Holds custom HTTP header names, such as the requested API version.
 */
package com.zenlavio.web.api.utils;

public final class BlueHttpHeaders {

    public static final String X_VERSION = "X-Version";
}
