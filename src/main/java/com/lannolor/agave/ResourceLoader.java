package com.lannolor.agave;

import java.io.InputStream;

/**
 * Opens resources from the class path.
 */
public class ResourceLoader {

    /** The stream of a resource path, or null when there is none. */
    public InputStream open(String path) {
        return getClass().getResourceAsStream(path.startsWith("/") ? path : "/" + path);
    }
}
