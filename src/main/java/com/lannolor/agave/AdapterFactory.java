package com.lannolor.agave;

/**
 * Gives the platform adapter of the MIDP device.
 */
public final class AdapterFactory {
    private static PlatformAdapter adapter;

    private AdapterFactory() {
    }

    public static PlatformAdapter getAdapter() {
        if (adapter == null) {
            adapter = new PlatformAdapter();
        }
        return adapter;
    }
}
