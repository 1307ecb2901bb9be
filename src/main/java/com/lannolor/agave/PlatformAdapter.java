package com.lannolor.agave;

/**
 * Platform services: resources, record stores and sound.
 */
public class PlatformAdapter {
    private final ResourceLoader loader = new ResourceLoader();

    public ResourceLoader getResourceLoader() {
        return loader;
    }

    public RecordStorage openRecordStore(String name) {
        return new RecordStorage(name);
    }

    /** A player of the given music files (resource paths without the leading slash). */
    public SoundPlayer createSoundPlayer(int type, String[] files, ResourceLoader loader, int flags)
            throws ClassNotFoundException {
        Class.forName("javax.microedition.media.Manager");
        return new SoundPlayer(files, loader);
    }
}
