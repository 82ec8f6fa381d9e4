/*
 * Reads one level's binary record into static fields that the rest of the game reads through plain
 * field access and the getters. load pulls a fixed sequence of big-endian shorts from the stream
 * opened for levelId, then per-row and per-unit tables, then length-prefixed strings. Every call
 * overwrites the previous level's values. decodeTileType turns one packed code into a type and a
 * variant, either on a Tank or into a row of rowData. The text fields end up as localized strings
 * looked up by level number, not the bytes stored in the file.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class LevelLoader {

    /**
     * Number of rows in tileData and menuItems filled by the last load; rows past it keep stale
     * data in tileData and are null in menuItems.
     */
    public static final int getUnitRowCount() {
        return LevelLoader.unitRowCount;
    }

    public static final String getTitle() {
        return LevelLoader.titleText;
    }

    public static final String getSubtitle() {
        return LevelLoader.subtitleText;
    }

    public static final String getHint() {
        return LevelLoader.hintText;
    }

    public static final String getFooter() {
        return LevelLoader.footerText;
    }

    /**
     * The index is not range checked; the valid rows are 0 to unitRowCount - 1 of the five
     * allocated.
     */
    public static final int[] getTileRow(final short index) {
        return LevelLoader.tileData[index];
    }

    public static final String getMenuItem(final int index) {
        return LevelLoader.menuItems[index];
    }

    /**
     * Codes 6 to 15 give type 5 with variant (code - 6) % 5, so 12 gives variant 1, and codes 6 to
     * 10 also mark a tank elite. Codes below 5 keep their value as type with variant 0; a negative
     * code keeps Java's negative remainder, so -7 gives -2. Code 5 and anything above 15 become
     * type 3.
     */
    public static final void decodeTileType(final Tank tank, final int[] array, final int code) {
        int variant = 0;
        int type;
        if (code >= 6 && code <= 15) {
            type = 5;
            variant = (code - 6) % 5;
        }
        else {
            type = ((code < 5) ? code : 3) % 5;
        }
        // With no tank, the result goes into columns 3 (type) and 4 (variant) of the given row,
        // which is how load fills rowData.
        if (tank != null) {
            tank.variant = variant;
            tank.type = type;
            tank.elite = (code >= 6 && code <= 10);
        }
        else {
            array[4] = variant;
            array[3] = type;
        }
    }

    public static final void load(final int levelId) {
        final DataInputStream dataInputStream;
        // An IOException ends the load silently; fields read before it keep their new values and
        // the rest keep the previous level's.
        try {
            // Fields are read strictly in file order, so adding or removing a read shifts every
            // later value.
            dataInputStream = (DataInputStream)MainMidlet.screenManager.openStream(5, levelId);
            LevelLoader.levelVersion = dataInputStream.readShort();
            LevelLoader.levelWidth = dataInputStream.readShort();
            LevelLoader.unitRowCount = dataInputStream.readShort();
            LevelLoader.rowCount = dataInputStream.readShort();
            LevelLoader.startX = dataInputStream.readShort();
            // Stored times 1024 by the left shift of 10, so a file value of 3 becomes 3072;
            // rowData column 2 uses the same scale.
            LevelLoader.timeFactor = dataInputStream.readShort() << 10;
            LevelLoader.param7 = dataInputStream.readShort();
            LevelLoader.param8 = dataInputStream.readShort();
            LevelLoader.param9 = dataInputStream.readShort();
            LevelLoader.param10 = dataInputStream.readShort();
            LevelLoader.param11 = dataInputStream.readShort();
            LevelLoader.param12 = dataInputStream.readShort();
            LevelLoader.param13 = dataInputStream.readShort();
            LevelLoader.param14 = dataInputStream.readShort();
            LevelLoader.param15 = dataInputStream.readShort();
            LevelLoader.param16 = dataInputStream.readShort();
            // Three header shorts are read only to move past them.
            dataInputStream.readShort();
            dataInputStream.readShort();
            dataInputStream.readShort();
            LevelLoader.param17 = dataInputStream.readShort();
            LevelLoader.param18 = dataInputStream.readShort();
            LevelLoader.param19 = dataInputStream.readShort();
            LevelLoader.param20 = dataInputStream.readShort();
            LevelLoader.param21 = dataInputStream.readShort();
            LevelLoader.param22 = dataInputStream.readShort();
            LevelLoader.param23 = dataInputStream.readShort();
            // param24 defaults to 100; when param23 is positive and levelWidth is 2 or 3 the two
            // swap roles, so param23 = 40 gives param24 = 40 and param23 = 100.
            LevelLoader.param24 = 100;
            if (LevelLoader.param23 > 0 && (LevelLoader.levelWidth == 2 || LevelLoader.levelWidth == 3)) {
                LevelLoader.param24 = LevelLoader.param23;
                LevelLoader.param23 = 100;
            }
            LevelLoader.param25 = dataInputStream.readShort();
            LevelLoader.param26 = dataInputStream.readShort();
            LevelLoader.timeLimit = dataInputStream.readShort();
            LevelLoader.param28 = dataInputStream.readShort();
            LevelLoader.param29 = dataInputStream.readShort();
            // rowCount comes from the file and indexes the 18 allocated rows; columns 3 and 4 come
            // from decodeTileType, column 5 is cleared and column 6 is left as it was.
            for (int i = 0; i < LevelLoader.rowCount; ++i) {
                LevelLoader.rowData[i][0] = dataInputStream.readShort();
                LevelLoader.rowData[i][1] = dataInputStream.readShort();
                LevelLoader.rowData[i][2] = dataInputStream.readShort() << 10;
                final short tankParam = dataInputStream.readShort();
                decodeTileType(null, LevelLoader.rowData[i], tankParam);
                LevelLoader.rowData[i][5] = 0;
            }
            // unitRowCount must be at most 5, the number of rows allocated.
            for (int j = 0; j < LevelLoader.unitRowCount; ++j) {
                LevelLoader.tileData[j][0] = dataInputStream.readShort();
                LevelLoader.tileData[j][1] = dataInputStream.readShort();
                LevelLoader.tileData[j][2] = dataInputStream.readShort();
                LevelLoader.tileData[j][3] = dataInputStream.readShort();
            }
            // The four file strings are read so the stream moves past them, then replaced below.
            LevelLoader.titleText = readString(dataInputStream);
            LevelLoader.subtitleText = readString(dataInputStream);
            LevelLoader.footerText = readString(dataInputStream);
            LevelLoader.hintText = readString(dataInputStream);
            // Language 0 uses four consecutive string ids per level starting at 181 for level 20,
            // so level 22 gets ids 189 to 192; other languages start at 282 for level 43.
            if (GameState.language == 0) {
                LevelLoader.titleText = Strings.getString(181 + 4 * (levelId - 20));
                LevelLoader.subtitleText = Strings.getString(182 + 4 * (levelId - 20));
                LevelLoader.footerText = Strings.getString(183 + 4 * (levelId - 20));
                LevelLoader.hintText = Strings.getString(184 + 4 * (levelId - 20));
            }
            else {
                LevelLoader.titleText = Strings.getString(282 + 4 * (levelId - 43));
                LevelLoader.subtitleText = Strings.getString(283 + 4 * (levelId - 43));
                LevelLoader.footerText = Strings.getString(284 + 4 * (levelId - 43));
                LevelLoader.hintText = Strings.getString(285 + 4 * (levelId - 43));
            }
            // Only the first unitRowCount slots read a string, which holds a decimal number offset
            // into the string table; in language 0, "2" becomes id 275. A zero-length entry stays
            // null, and slots beyond the count are nulled so a shorter level does not keep the
            // previous level's items.
            for (int k = 0; k < 5; ++k) {
                if (k < LevelLoader.unitRowCount) {
                    LevelLoader.menuItems[k] = readString(dataInputStream);
                    if (LevelLoader.menuItems[k] != null) {
                        if (GameState.language == 0) {
                            LevelLoader.menuItems[k] = Strings.getString(273 + Integer.parseInt(LevelLoader.menuItems[k]));
                        }
                        else {
                            LevelLoader.menuItems[k] = Strings.getString(314 + Integer.parseInt(LevelLoader.menuItems[k]));
                        }
                    }
                }
                else {
                    LevelLoader.menuItems[k] = null;
                }
            }
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * A length of 0 returns null.
     */
    public static final String readString(final DataInputStream dataInputStream) {
        // A string is a signed short length followed by that many bytes, decoded as ISO-8859-1 so
        // each byte is one character. An IOException during the read also yields null.
        String text = null;
        try {
            final short length;
            if ((length = dataInputStream.readShort()) != 0) {
                final byte[] bytes = new byte[length];
                dataInputStream.readFully(bytes, 0, length);
                text = new String(bytes, "ISO-8859-1");
            }
        }
        catch (IOException ex) {}
        return text;
    }

    public static int levelVersion;
    public static int levelWidth;
    public static int unitRowCount;
    public static int rowCount;
    public static int startX;
    public static int timeFactor;
    public static int param7;
    public static int param8;
    public static int param9;
    public static int param10;
    public static int param11;
    public static int param12;
    public static int param13;
    public static int param14;
    public static int param15;
    public static int param16;
    public static int param17;
    public static int param18;
    public static int param19;
    public static int param20;
    public static int param21;
    public static int param22;
    public static int param23;
    public static int param24;
    public static int param25;
    public static int param26;
    public static int timeLimit;
    public static int param28;
    public static int param29;
    public static int[][] tileData;
    public static int[][] rowData;
    public static String titleText;
    public static String subtitleText;
    public static String footerText;
    public static String hintText;
    public static String[] menuItems;

    static {
        // tileData holds five unit rows of four shorts, rowData eighteen rows of seven ints, and
        // menuItems five entries; load reuses these arrays for every level.
        LevelLoader.tileData = new int[5][4];
        LevelLoader.rowData = new int[18][7];
        LevelLoader.menuItems = new String[5];
    }
}
