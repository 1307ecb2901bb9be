package com.lannolor.agave;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.SoundListener;

/**
 * Plays the music tracks through MMAPI players, one at a time.
 */
public class SoundPlayer implements PlayerListener {

    private final String[] files;
    private final ResourceLoader loader;
    private String mimeType = "audio/midi";
    private SoundListener listener;
    private int volume = 50;
    private boolean enabled;
    /** Keeps the sound setting between runs; sound is on until it is first set. */
    private final RecordStorage settings = new RecordStorage("agave_sound");
    private int currentTrack = -1;
    private Player player;

    public SoundPlayer(String[] files, ResourceLoader loader) {
        this.files = files;
        this.loader = loader;
        enabled = settings.isEmpty() || settings.readInt(0) == 1;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setListener(SoundListener listener) {
        this.listener = listener;
    }

    public void setVolume(int percent) {
        volume = percent;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(percent);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Turning sound off stops the track that plays. The setting is kept for the next run. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        settings.writeInt(enabled ? 1 : 0, 0);
        if (!enabled) {
            stop();
        }
    }

    public int getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Plays a track, loops times in all (-1 for ever); track -1 stops the music. A disabled
     * player only remembers the track.
     */
    public void play(int track, int loops, boolean restart) {
        if (track < 0) {
            stop();
            currentTrack = -1;
            return;
        }
        if (track == currentTrack && player != null && !restart) {
            return;
        }
        stop();
        currentTrack = track;
        if (!enabled || track >= files.length) {
            return;
        }
        try {
            InputStream in = loader.open(files[track]);
            player = Manager.createPlayer(in, mimeType);
            player.addPlayerListener(this);
            player.realize();
            player.setLoopCount(loops == 0 ? 1 : loops);
            setVolume(volume);
            player.start();
        } catch (Exception e) {
            System.out.println("music " + files[track] + ": " + e);
            player = null;
        }
    }

    private void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player = null;
        }
    }

    /** Hands the player's events on: 1 the track ended, 2 the device took the sound, 3 it stopped. */
    public void playerUpdate(Player source, String event, Object data) {
        if (listener == null) {
            return;
        }
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            listener.onSoundEvent(1);
        } else if (PlayerListener.DEVICE_UNAVAILABLE.equals(event)) {
            listener.onSoundEvent(2);
        } else if (PlayerListener.STOPPED.equals(event)) {
            listener.onSoundEvent(3);
        }
    }
}
