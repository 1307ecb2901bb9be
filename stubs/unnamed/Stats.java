package unnamed;

import java.util.Hashtable;

import com.lannolor.agave.AdapterFactory;
import com.lannolor.agave.RecordStorage;

/**
 * Stand-in for the online portal client. The real client talks to a server that cannot be had;
 * this one runs on this machine alone and dials nothing. It drives the online hub (state 26)
 * through the {@link ObserverView} callbacks of its listener, from data it keeps here: its own
 * menu of hub entries, a local leaderboard of the scores submitted to it and the phone number it
 * is given, all in the record store "RMS_STATS". Every purchase of crystals for money is answered
 * as not paid; a submitted score goes on the local leaderboard and is answered as done.
 * Options: 101 OK, 102 cancel, 103 back, 104 next, 105 previous, 106 confirm, 107 send.
 */
public final class Stats {
    private static final int OK = 101;
    private static final int CANCEL = 102;
    private static final int BACK = 103;
    private static final int NEXT = 104;
    private static final int PREVIOUS = 105;
    private static final int SEND = 107;

    /** Hub screens. */
    private static final int GRID = 0;
    private static final int PAGE = 1;
    private static final int BOARDS = 2;
    private static final int RANKING = 3;
    private static final int PROFILE = 4;
    private static final int SHOP = 5;

    /**
     * Labels of the hub entries in grid order; entry i shows GameView's portal icon i: play, news,
     * leaderboards, recommend, profile, update, more games, home, billing, help, facebook, twitter.
     */
    private static final String[] ENTRIES = {"Play", "News", "Leaderboards", "Recommend", "Profile", "Update",
            "More games", "Home", "Billing", "Help", "Facebook", "Twitter"};
    private static final int[] ICONS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static final String[] OPTION_LABELS = {"OK", "Cancel", "Back", "Next", "Previous", "Confirm", "Send"};
    /** Leaderboard 1 is the campaign, 2 survival. */
    private static final String[] BOARD_NAMES = {"Campaign", "Survival"};
    /** Prices of the four crystal packs. */
    private static final String[] PRICES = {"0.99", "1.99", "2.99", "4.99"};
    private static final String PHONE_KEY = "phone";
    /** Entries kept per leaderboard. */
    private static final int MAX_ROWS = 10;

    private static Stats instance;
    private static RecordStorage store;

    private ObserverView view;
    private SoundListener soundListener;
    private int language = 1;
    private int screen = GRID;
    private boolean boxShown;
    private String pageTitle;
    private String pageText;
    private int board = 1;
    /** Row of the last submitted score, by board. */
    private final int[] lastRow = new int[3];
    private final ItemInfo[] items;

    private Stats() {
        // Pack i (cheapest first) is named PRICES.length - 1 - i. GameView sorts the items by
        // name, largest first, which keeps this order; the battle screen takes the price of pack i
        // from the item at index i and buys the item that name indexes.
        items = new ItemInfo[PRICES.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ItemInfo(String.valueOf(PRICES.length - 1 - i), PRICES[i]);
        }
    }

    /**
     * Gives the one client. The two values choose the real client's service; here they change
     * nothing.
     */
    public static Stats create(int service, int mode) {
        if (instance == null) {
            instance = new Stats();
        }
        return instance;
    }

    /**
     * Drops the client. Its data stays in the record store.
     */
    public static void shutdown() {
        instance = null;
    }

    /**
     * Keeps a usage value (key 2: the crystal pack chosen last) on this machine.
     */
    public static void setValue(int key, int value) {
        storage().writeInt(value, 70 + key);
    }

    /**
     * Keeps a value in a stats slot (mode * 3 + difficulty: the stage started last) on this
     * machine.
     */
    public static void setSlot(int slot, int value) {
        storage().writeInt(value, 80 + slot);
    }

    /**
     * The listener gets the status events; when it is also an {@link ObserverView} it shows the
     * hub screens and gets the answers.
     */
    public void setStatsListener(StatsListener listener) {
        if (listener instanceof ObserverView) {
            view = (ObserverView) listener;
        }
    }

    /**
     * Keeps the listener of sound events. The stand-in plays nothing, so it sends none.
     */
    public void setSoundListener(SoundListener listener) {
        soundListener = listener;
    }

    /**
     * Keeps the service's language number (1 is English). The stand-in's texts are English.
     */
    public void setLanguage(int language) {
        this.language = language;
    }

    /**
     * Opens the hub on its grid of entries.
     */
    public void start() {
        boxShown = false;
        show(GRID);
    }

    /**
     * Back or cancel goes up one screen (from the grid back to the game); OK and confirm close a
     * message box; next and previous switch the leaderboard.
     */
    public void sendAction(int option) {
        if (boxShown) {
            boxShown = false;
            show(screen);
        } else if (option == BACK || option == CANCEL) {
            if (screen == GRID) {
                view.onDataLoaded();
            } else {
                show(screen == RANKING ? BOARDS : GRID);
            }
        } else if (screen == RANKING && (option == NEXT || option == PREVIOUS)) {
            board = 3 - board;
            show(RANKING);
        } else {
            show(screen);
        }
    }

    /**
     * The player chose a row of the grid or of a list.
     */
    public void sendSelection(int option, boolean[] selections) {
        int chosen = 0;
        while (chosen < selections.length - 1 && !selections[chosen]) {
            chosen++;
        }
        if (screen == BOARDS) {
            board = chosen + 1;
            show(RANKING);
            return;
        }
        if (screen == SHOP) {
            // The wait banner stays up under the answer's message box.
            view.showProgress("Crystal pack " + (chosen + 1) + ": " + items[chosen].getPrice() + " " + getCurrency(),
                    null);
            formatCost(items[chosen].getName(), getSelectedSlot());
            box("The payment was not made: this phone has no billing service.");
            return;
        }
        switch (chosen) {
            case 0:
            case 7:
                // Play and home hand over to the game.
                view.onDataLoaded();
                break;
            case 1:
                page(ENTRIES[1], "No news. The hub runs on this phone alone and reaches no server.");
                break;
            case 2:
                show(BOARDS);
                break;
            case 4:
                show(PROFILE);
                break;
            case 8:
                show(SHOP);
                break;
            case 9:
                page(ENTRIES[9], "Choose an entry with the arrow keys and select it. Leaderboards list the"
                        + " scores submitted on this phone, Profile keeps your phone number, Play and Home go"
                        + " back to the game.");
                break;
            default:
                page(ENTRIES[chosen], "This service needs the online server and is not available here.");
                break;
        }
    }

    /**
     * A form was sent: on the profile screen it holds the phone number to keep.
     */
    public void sendForm(int option, Hashtable values) {
        String number = (String) values.get(PHONE_KEY);
        if (screen != PROFILE) {
            show(screen);
        } else if (number != null && number.length() > 0) {
            setNumber(number);
            show(PROFILE);
            box("Phone number saved.");
        } else {
            box("Type a number first.");
        }
    }

    /**
     * The phone number given to the hub, "" when there is none.
     */
    public String getNumber() {
        String number = storage().readString(0);
        return number == null ? "" : number;
    }

    public void setNumber(String number) {
        storage().writeString(number, 0);
    }

    /**
     * The crystal packs on offer, cheapest first, named "3" down to "0".
     */
    public ItemInfo[] getItems() {
        return items;
    }

    /**
     * Price of the item with this name, "" for an unknown name.
     */
    public String getPrice(String name) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].getName().equals(name)) {
                return items[i].getPrice();
            }
        }
        return "";
    }

    public String getCurrency() {
        return "EUR";
    }

    /**
     * Price of a score submission: the local leaderboard is free.
     */
    public String getScorePrice() {
        return "0";
    }

    /**
     * Payment channel for purchases and submissions; the stand-in has one.
     */
    public int getSelectedSlot() {
        return 0;
    }

    /**
     * Starts the purchase of an item for money. There is no billing here, so it is answered at
     * once as not paid (any result but 1).
     */
    public void formatCost(String name, int slot) {
        view.onRequestResult(0);
    }

    /**
     * Puts a score on leaderboard 1 (campaign) or 2 (survival), which keeps the best ten, and
     * answers the submission as done (1).
     */
    public void submitScore(int score, int board, int slot) {
        int base = board * 30 - 20;
        int count = storage().readInt(base);
        // The new score's row: start below the last row and move up past every lower score, which
        // moves down one row. On a full board the last row falls off.
        int row = count < MAX_ROWS ? count : MAX_ROWS;
        for (; row > 0 && storage().readInt(base + 2 * row - 1) < score; row--) {
            if (row < MAX_ROWS) {
                storage().writeInt(storage().readInt(base + 2 * row - 1), base + 2 * row + 1);
                storage().writeString(storage().readString(base + 2 * row), base + 2 * row + 2);
            }
        }
        lastRow[board] = 0;
        if (row < MAX_ROWS) {
            storage().writeInt(score, base + 2 * row + 1);
            storage().writeString(getNumber().length() > 0 ? getNumber() : "You", base + 2 * row + 2);
            storage().writeInt(count < MAX_ROWS ? count + 1 : MAX_ROWS, base);
            lastRow[board] = row;
        }
        view.onRequestResult(1);
    }

    private void show(int next) {
        screen = next;
        switch (next) {
            case PAGE:
                view.showMessage(pageTitle, pageText, null, options(new int[] {BACK}));
                break;
            case BOARDS:
                view.showListChoice(ENTRIES[2], BOARD_NAMES, null, 0, options(new int[] {OK, BACK}));
                break;
            case RANKING: {
                int base = board * 30 - 20;
                int count = storage().readInt(base);
                if (count == 0) {
                    view.showMessage(BOARD_NAMES[board - 1], "No scores yet. Scores submitted after a battle are"
                            + " listed here.", null, options(new int[] {PREVIOUS, NEXT, BACK}));
                    break;
                }
                String[] ranks = new String[count];
                String[] names = new String[count];
                String[] scores = new String[count];
                for (int i = 0; i < count; i++) {
                    ranks[i] = String.valueOf(i + 1);
                    names[i] = storage().readString(base + 2 * i + 2);
                    scores[i] = String.valueOf(storage().readInt(base + 2 * i + 1));
                }
                view.showRanking(BOARD_NAMES[board - 1], lastRow[board] < count ? lastRow[board] : 0, ranks, names,
                        scores, options(new int[] {PREVIOUS, NEXT, BACK}));
                break;
            }
            case PROFILE:
                view.showPhoneInput(ENTRIES[4], "Phone number: " + (getNumber().length() > 0 ? getNumber() : "none")
                        + ". Select to type a new one, then send it with the left soft key.",
                        options(new int[] {SEND, BACK}), PHONE_KEY);
                break;
            case SHOP: {
                String[] rows = new String[items.length];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = "Crystal pack " + (i + 1) + ": " + items[i].getPrice() + " " + getCurrency();
                }
                view.showListChoice(ENTRIES[8], rows, null, 0, options(new int[] {OK, BACK}));
                break;
            }
            default:
                screen = GRID;
                view.showIconChoice("Online", ENTRIES, ICONS, new boolean[ICONS.length], options(new int[] {OK}));
                break;
        }
    }

    private void page(String title, String text) {
        pageTitle = title;
        pageText = text;
        show(PAGE);
    }

    private void box(String message) {
        boxShown = true;
        view.showMessageBox(message, options(new int[] {OK}));
    }

    private static StageOption[] options(int[] types) {
        StageOption[] options = new StageOption[types.length];
        for (int i = 0; i < types.length; i++) {
            options[i] = new StageOption(types[i], OPTION_LABELS[types[i] - OK]);
        }
        return options;
    }

    /**
     * The hub's record store. Slot 0 holds the phone number; leaderboard b its row count at
     * b * 30 - 20 and row i's score and name right after it (2 slots a row); usage values 70 and
     * up, stats slots 80 and up.
     */
    private static RecordStorage storage() {
        if (store == null) {
            store = AdapterFactory.getAdapter().openRecordStore("RMS_STATS");
        }
        return store;
    }
}
