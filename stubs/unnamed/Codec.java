package unnamed;

/**
 * Base64, as the online service sends binary data (images) inside text. It serves only the online
 * portal client {@link Stats} and lies in stubs/ with it.
 */
public class Codec {

    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Decodes Base64 text to bytes. Characters outside the alphabet (line breaks, spaces) are
     * skipped and '=' ends the data; a last group of 2 or 3 characters gives 1 or 2 bytes.
     * For example "TWFu" gives the three bytes of "Man".
     */
    public static byte[] decode(String text) {
        byte[] out = new byte[text.length() * 3 / 4 + 3];
        int size = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=') {
                break;
            }
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                continue;
            }
            bits = (bits << 6) | value;
            count++;
            if (count == 4) {
                out[size++] = (byte) (bits >> 16);
                out[size++] = (byte) (bits >> 8);
                out[size++] = (byte) bits;
                bits = 0;
                count = 0;
            }
        }
        if (count == 2) {
            out[size++] = (byte) (bits >> 4);
        } else if (count == 3) {
            out[size++] = (byte) (bits >> 10);
            out[size++] = (byte) (bits >> 2);
        }
        byte[] result = new byte[size];
        System.arraycopy(out, 0, result, 0, size);
        return result;
    }
}
