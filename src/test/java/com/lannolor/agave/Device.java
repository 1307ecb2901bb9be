package com.lannolor.agave;

import javax.microedition.midlet.MIDlet;

/**
 * Starts MicroEmulator's headless device once, with a 320x240 screen and record stores in memory,
 * so that tests can make canvases, images and record stores.
 */
public final class Device extends MIDlet {

    private static Device midlet;

    public Device() {
        midlet = this;
    }

    public static synchronized MIDlet start() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "320", "240", Device.class.getName()});
        }
        return midlet;
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
