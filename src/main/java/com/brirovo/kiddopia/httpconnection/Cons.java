/*
 * Both addresses are fixed when the class loads, so the property must be set before Cons is first
 * used.
 */
package com.brirovo.kiddopia.httpconnection;

public class Cons {

    // The school server's base address; the system property "school.server" points it elsewhere.
    public static final String BASE_URL = System.getProperty("school.server", "http://127.0.0.1:8080");

    public static final String POST_DIARY_ATTACHMENT = BASE_URL + "/diary/";
}
