package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Token string table, filled from token resources.
 */
public final class TokenTable {

    public static boolean loaded;

    public static String[] tokenTable;

    // when set, later extension loads only overwrite non-empty entries
    private static boolean cumulative;

    /**
     * Table layout: tab-separated tokens from slot 0, the 92 base tokens at 30 to 121, and the
     * 1386 extension tokens at 122 to 1507, hence 1508 slots. Tokens past the end make arraycopy
     * throw.
     */
    private static final void copyInto(String[] tokens, int startIndex) {
        if (tokenTable == null) {
            tokenTable = new String[1508];
        }
        System.arraycopy(tokens, 0, tokenTable, startIndex, tokens.length);
    }

    /**
     * Read token strings from an XML stream into tokens.
     *
     * @return number of tokens read, or -1 on error
     */
    private static int readTokens(InputStream in, String[] tokens) {
        // Reading stops when tokens is full, at the end of the list element (tag 47), or at the
        // end of the document. Each tag 3 element becomes one entry, with its text events joined.
        // Other elements are skipped along with their content.
        if (in == null) {
            return -1;
        }

        String empty = new String();
        int i = 0;
        boolean gotit = false;
        String s = null;

        try {
            PayloadReader xmlReader = new PayloadReader();
            xmlReader.setInput(in, "UTF-8");

            while (i < tokens.length && !gotit) {
                switch (xmlReader.next()) {
                    case 2: // START_TAG
                        switch (xmlReader.getTagCode()) {
                            case 3:
                                s = null;
                                break;

                            case 47:
                                break;

                            default: // other
                                xmlReader.skipElement();
                                break;
                        }
                        break;

                    case 3: // END_TAG
                        switch (xmlReader.getTagCode()) {
                            case 3:
                                if (s == null) {
                                    // empty element gives an empty string
                                    s = empty;
                                }
                                tokens[i++] = s;
                                break;

                            case 47:
                                // end of the token list
                                gotit = true;
                                break;

                            default: // other
                                break;
                        }
                        break;

                    case 4: // TEXT
                        String t = xmlReader.text;
                        if (s == null) {
                            s = t;
                        } else {
                            s = s + t;
                        }
                        break;

                    case 1: // END_DOCUMENT
                        gotit = true;
                        break;
                }
            }
        } catch (IOException e) {
            return -1;
        }

        return i;
    }

    /**
     * Load the base token table.
     *
     * @param in
     * @return true if the tokens were read and the version matched
     */
    public static boolean loadBase(InputStream in) {
        final int NUM_BASE_TOKENS = 92;
        final long expectedVersion = 416669528L;

        String[] tokens = new String[NUM_BASE_TOKENS];
        int count = readTokens(in, tokens);
        // The base load needs exactly 92 tokens and the expected version in tokens[0]; a
        // non-numeric first token makes parseLong throw NumberFormatException out of this method.
        if (count != NUM_BASE_TOKENS || Long.parseLong(tokens[0]) != expectedVersion) {
            return false;
        }

        copyInto(tokens, 30);
        return true;
    }

    /**
     * Load the extension token table.
     */
    public static boolean loadExtension(InputStream in, boolean permanent) {
        final int NUM_EXT_TOKENS = 1386;

        String[] tokens = new String[NUM_EXT_TOKENS];
        int count = readTokens(in, tokens);
        // Unlike the base load, a partial read is accepted, and unread entries stay null.
        if (count <= 0) {
            return false;
        }

        // check version
        if (Long.parseLong(tokens[0]) != 1685008161L) {
            return false;
        }

        if (cumulative) {
            // tokenTable exists here, because cumulative is only set after a load that has run
            // copyInto.
            int i = tokens.length;
            while (0 < i--) {
                if (tokens[i] != null && tokens[i].length() != 0) {
                    tokenTable[122 + i] = tokens[i];
                }
            }
        } else {
            // A plain copy writes all 1386 entries, including null ones left by a short read.
            copyInto(tokens, 122);
        }

        // Only a permanent load makes later extension loads merge instead of replace.
        if (permanent) {
            cumulative = true;
        }
        loaded = true;

        return true;
    }

    /**
     * Load tokens from a tab-separated string.
     *
     * @param data
     * tab ('\t') separated tokens
     * @return true if the string could be split
     */
    public static boolean loadTabSeparated(String data) {
        String[] tokens = CommonUtils.splitString(data, '\t');
        // A null result from splitString leaves the table untouched. More than 30 tokens run into
        // the base slots.
        if (tokens != null) {
            // put tokens at beginning of table
            copyInto(tokens, 0);
            return true;
        }
        return false;
    }
}
