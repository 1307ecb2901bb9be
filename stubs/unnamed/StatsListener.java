package unnamed;

/**
 * Receives the status events of the online portal client {@link Stats} (a stand-in that runs
 * only on this machine): progress, messages, errors and updates.
 */
public interface StatsListener {
    void onStatsProgress(int value);

    void onStatsMessage(String title, String message);

    void onStatsError(int code, String message);

    void onStatsUpdate(int value, int total);
}
