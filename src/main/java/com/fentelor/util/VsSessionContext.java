package com.fentelor.util;

import java.util.HashMap;

/**
 * HashMap of session objects, plus the application id fixed at construction.
 */
public class VsSessionContext extends HashMap {

    /**
     * The application ID for this context.
     */

    private String appId;

    public VsSessionContext(String theAppId) {

        this.appId = theAppId;

    }

    /**
     * Adds an object to the session context.
     * 
     * @param key
     *            the HashMap key.
     * @param obj
     *            the object being added to the session context.
     */
    public void addObj(String key, Object obj) {

        // Replaces any object already stored under the key.
        put(key, obj);

    }

    /**
     * Returns an object from the session context.
     * 
     * @param key
     *            the HashMap key.
     * @return the object stored under the key.
     */
    public Object getObj(String key) {

        return get(key);

    }

    public String getAppId() {

        return appId;

    }

}
