package unnamed;

/**
 * The screens and answers of the online hub, as the online portal client {@link Stats} (a
 * stand-in that runs only on this machine) drives them. Options are {@link StageOption}s; the
 * player's choice goes back through {@link Stats#sendAction}, {@link Stats#sendSelection} and
 * {@link Stats#sendForm}.
 */
public interface ObserverView {
    /** A grid of icons (ids index GameView's portal icons) with one label each. */
    void showIconChoice(String headerText, String[] options, int[] iconIds, boolean[] markers,
            StageOption[] stageOptions);

    /** A list of rows, one to choose. */
    void showListChoice(String headerText, String[] options, String[] levels, int currentLevel,
            StageOption[] stageOptions);

    /** A text page with an optional base64 image. */
    void showMessage(String headerText, String message, String imageData, StageOption[] stageOptions);

    /** A leaderboard; position is the row of the player's own entry. */
    void showRanking(String headerText, int position, String[] ranks, String[] names, String[] scores,
            StageOption[] stageOptions);

    /** A phone number entry whose value is sent under key. */
    void showPhoneInput(String headerText, String message, StageOption[] stageOptions, String key);

    /** A native form of up to four fields whose values are sent under entityKeys. */
    void showForm(String headerText, String[] labels, String[] values, int[] fields, StageOption[] stageOptions,
            String[] entityKeys);

    /** A wait banner. */
    void showProgress(String headerText, StageOption[] stageOptions);

    void setProgress(int value);

    /** A message box over the bottom of the current screen. */
    void showMessageBox(String message, StageOption[] stageOptions);

    boolean openUrl(String url);

    /** The hub is done: the game takes over again. */
    void onDataLoaded();

    /** Answer to a purchase or a score submission: 1 done, anything else not done. */
    void onRequestResult(int result);

    ItemInfo[] getItemInfos();

    int getSavedCount();

    void resetSavedCount();

    void incrementSavedCount();

    void exitGame();

    String getPhoneValue();
}
