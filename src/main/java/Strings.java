/*
 * Parses the text file into the indexed table, then fills the menu and text fields from fixed
 * indices, so load must run before those fields are read. get turns a missing entry into an empty
 * string, and the placeholder overload builds on the same substitution helper that load uses for
 * line breaks.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's text table, read from /lang.dat: one entry a line, "index=text", with "\n" standing
 * for a line break inside a text. The menus are built from entries of the table.
 */
public final class Strings {
    public static String[] table = new String[400];

    public static String[] startMenu;
    public static String[] homeMenu;
    public static String[] optionsMenu;
    public static String[] pauseMenu;
    public static String[] highScoreMenu;
    public static String[] levelMenu;
    public static String[] levelNames;
    public static String[] onLabels;
    public static String[] offLabels;

    public static String splashText;
    public static String helpText;
    public static String loadingText;
    public static String ignorePrefixText;

    public static final void load(DataInputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        // Each byte read becomes one char. A line ends at '\n' or at end of stream, so a last line
        // with no trailing newline is still stored, and '\r' is dropped so CRLF files parse the
        // same.
        do {
            c = in.read();
            if (c == '\n' || c == -1) {
                String s = line.toString();
                int eq = s.indexOf('=');
                // Lines with no '=' or with '=' first are skipped. The trimmed text before '='
                // must parse as an int below 400, or load throws.
                if (eq > 0) {
                    // A repeated index overwrites the earlier entry. The two characters backslash
                    // and n in the file become a real line break.
                    table[Integer.parseInt(s.substring(0, eq).trim())] = replace(s.substring(eq + 1), "\\n", "\n");
                }
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        } while (c != -1);

        // Each list keeps its indices' order, and an absent entry becomes an empty item.
        startMenu = list(new int[] { 131, 50, 72, 98, 59, 28, 55 });
        homeMenu = list(new int[] { 2, 3 });
        optionsMenu = list(new int[] { 60, 170, 171 });
        pauseMenu = list(new int[] { 105, 98, 57, 59, 118, 104 });
        highScoreMenu = list(new int[] { 131, 50 });
        levelMenu = list(new int[] { 43, 91 });
        levelNames = list(new int[] { 49, 54, 75, 169, 58, 47, 48, 51 });
        onLabels = list(new int[] { 123, 125, 127 });
        offLabels = list(new int[] { 122, 124, 126 });
        splashText = get(13);
        helpText = get(61);
        loadingText = get(17);
        // This holds the same string as loadingText.
        ignorePrefixText = loadingText;
    }

    private static String[] list(int[] indices) {
        String[] items = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            items[i] = get(indices[i]);
        }
        return items;
    }

    private static String replace(String text, String from, String to) {
        int i;
        // Searches again from the start after each replacement, e.g. replacing "{0}" with "x" in
        // "a{0}b" gives "axb".
        while ((i = text.indexOf(from)) >= 0) {
            text = text.substring(0, i) + to + text.substring(i + from.length());
        }
        return text;
    }

    public static final String get(int index) {
        return table[index] == null ? "" : table[index];
    }

    public static final String getString(int index) {
        return get(index);
    }

    /**
     * The entry with {0}, {1}, ... replaced by the arguments in order.
     */
    public static final String get(int index, String[] args) {
        String text = get(index);
        for (int i = 0; i < args.length; i++) {
            // A placeholder with no matching argument is left as written.
            text = replace(text, "{" + i + "}", args[i]);
        }
        return text;
    }
}
