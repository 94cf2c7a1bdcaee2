/*
 * Declares an empty class with no annotations or members.
 */
package com.zenlavio.web.api.rest;

public class ProcessListResource {

}
