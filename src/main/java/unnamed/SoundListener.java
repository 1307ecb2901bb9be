package unnamed;

/**
 * Receives the sound player's events: 1 the track ended, 2 and 3 the sound was taken away.
 */
public interface SoundListener {
    void onSoundEvent(int event);
}
