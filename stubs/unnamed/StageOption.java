package unnamed;

/**
 * One option of an online hub screen, drawn as a button and sent back to {@link Stats} when the
 * player takes it. Part of the stand-in for the online portal client (see {@link Stats}).
 */
public final class StageOption {
    /**
     * Option code: 101 OK, 102 cancel, 103 back, 104 next, 105 previous, 106 confirm, 107 send.
     */
    public int type;
    /**
     * Label of the option, used as the command label on native forms.
     */
    public String label;

    public StageOption(int type, String label) {
        this.type = type;
        this.label = label;
    }
}
