package unnamed;

import com.lannolor.agave.RecordStorage;
import com.lannolor.fantasydefense.GameView;

/**
 * The player's statistics counters. Each one is saved in the record store slot that its name
 * gives: record50 in slot 50 and so on to record56, and record61 in slot 61.
 */
public class Tracker {

    /** The canvas whose record store holds the counters. */
    private GameView view;

    public int record50;
    public int record51;
    public int record52;
    public int record53;
    public int record54;
    public int record55;
    public int record56;
    public int record61;

    public Tracker(GameView view) {
        this.view = view;
    }

    /**
     * Reads every counter from its slot. A slot that was never written reads as 0.
     */
    public void init() {
        RecordStorage store = view.getRecordStore();
        record50 = store.readInt(50);
        record51 = store.readInt(51);
        record52 = store.readInt(52);
        record53 = store.readInt(53);
        record54 = store.readInt(54);
        record55 = store.readInt(55);
        record56 = store.readInt(56);
        record61 = store.readInt(61);
    }

    /**
     * Sets every counter back to 0. The caller writes them to the record store.
     */
    public void reset() {
        record50 = 0;
        record51 = 0;
        record52 = 0;
        record53 = 0;
        record54 = 0;
        record55 = 0;
        record56 = 0;
        record61 = 0;
    }
}
