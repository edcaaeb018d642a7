package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds cached page records and builds request and display text for them.
 */
public final class PageTagParser extends BaseManager {

    private static GridCell[] defaultCells;
    private static WeakValue cache2;
    private static boolean initDone;
    private static boolean enabled = true;
    private static boolean dirty;
    private static int cacheSeq;
    private Object lock3 = new Object();
    private Object[] pageRecord;
    private String dateCache;
    public String lastResponse;
    private Vector pendingResults;
    public Object[] cachedT;
    public Object[] mainSection;
    public Object[] pageExtras;
    public Object[] headerSection;
    private SmallMap cache;
    private Object[] cachedEntry;
    private Vector history;
    private Vector favorites;
    private long favoritesAt;
    private Vector resultList;
    private String nextToken;
    private Object[] config;
    private String defaultKey;
    private String keyTypeA;
    private String keyTypeB;
    private String keyTypeG;
    private String keyTypeC;
    private String keyTypeS;
    private String pinnedKey;
    private String keyTypeE;
    private String keyTypeD;
    private String lastKey;
    private int lastIndex;

    // ==================== Requests (WBXML) ====================

    private byte[] encodeRequest(TreeNode node) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        final WbxmlWriter ww = new WbxmlWriter();
        ww.start(baos, "");
        final Vector pairs = (Vector) node.binding[0];
        final String tagKey = findPair("", pairs);
        final String count = findPair("", pairs);
        ww.startTagCode(10240);
        ww.attrNamed(2049, "" + (state++));
        ww.attrNamed(2053, version);
        ww.attrNamed(2048, "");
        ww.textElement(10278, tagKey);
        if (!CommonUtils.isBlank(count)) {
            ww.textElement(10518, count);
        }
        ww.endTag();
        ww.flushOutput();
        ww.flush();
        return baos.toByteArray();
    }

    private byte[] encodeQuery(String keySpec, Vector query) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        final WbxmlWriter ww = new WbxmlWriter();
        ww.start(baos, "");
        ww.startTagCode(10240);
        ww.attrNamed(2049, "" + (state++));
        ww.attrNamed(2053, version);
        ww.attrCodePair(2048, 2048);
        ww.startTagCode(10242);
        ww.startTagCode(10243);
        ww.attrNamed(2048, "");
        ww.textElement(10278, keySpec);
        for (final Enumeration e = query.elements(); e.hasMoreElements();) {
            final String[] hf = (String[]) e.nextElement(); // 0: name 1: value
            ww.startTagCode(10261);
            ww.attrNamed(2063, "" + hf[0]);
            ww.text(hf[1]);
            ww.endTag();
        }
        ww.endTag();
        ww.endTag();
        ww.endTag();
        ww.flushOutput();
        ww.flush();
        return baos.toByteArray();
    }

    // ==================== Caches ====================

    /**
     * Discards cached page data at the requested granularity.
     *
     * @param level bit mask selecting which caches to discard
     */
    public final void clearCaches(int level) {
        this.config = null;
        this.lastKey = null;
        if ((level & 1) != 0) {
            synchronized (this.lock3) {
                this.pendingResults = null;
                this.mainSection = null;
                this.pageExtras = null;
                this.headerSection = null;
                this.cachedT = null;
                this.cachedEntry = null;
                if (null != this.cache) this.cache.clear();
                if (null != this.history) this.history.setSize(0);
                this.favorites = null;
                this.favoritesAt = -1L;
                this.resultList = null;
                this.nextToken = null;
            }
        }
        if ((level & 2) != 0) {
            synchronized (this.lock3) {
                if (null != this.cache) this.cache.trimTo(1);
                this.cachedEntry = null;
                if (null != this.history) this.history.setSize(0);
                this.resultList = null;
                this.nextToken = null;
                this.favorites = null;
                this.favoritesAt = -1L;
            }
        }
        if ((level & 4) != 0) {
            synchronized (this.lock3) {
                this.cachedEntry = null;
                if (null != this.history) this.history.setSize(0);
            }
        }
        if ((level & 8) != 0) {
            synchronized (this.lock3) {
                if (null != this.history) {
                    for (int i = this.history.size(); --i >= 0; ) {
                        final Object[] en = (Object[]) this.history.elementAt(i);
                        if ((((Integer) en[1]).intValue() & 0x3) != 0) {
                            this.history.removeElementAt(i);
                        }
                    }
                }
            }
        }
        if ((level & 0x10) != 0) {
            synchronized (this.lock3) {
                if (null != this.cache) this.cache.trimTo(1);
                this.cachedEntry = null;
                if (null != this.history) this.history.setSize(0);
                this.pageRecord = null;
                this.pendingResults = null;
                this.mainSection = null;
                this.pageExtras = null;
                this.headerSection = null;
                this.cachedT = null;
                this.lastResponse = null;
                this.resultList = null;
                this.nextToken = null;
                this.favorites = null;
                this.favoritesAt = -1L;
            }
            return;
        }
    }

    // ==================== Feature gate ====================

    public static final boolean isRestricted() {
        PageTagParser.initStatics();
        return PageTagParser.dirty;
    }

    /**
     * @return {@code true} if enabled or restricted
     */
    public static final boolean isEnabled2() {
        PageTagParser.initStatics();
        return PageTagParser.dirty || PageTagParser.enabled;
    }

    /**
     * Stores the enabled flag; ignored while restricted.
     *
     * @param value {@code true} to enable
     */
    public static final void setEnabled(boolean value) {
        PageTagParser.initStatics();
        if (!PageTagParser.dirty) {
            PageTagParser.enabled = value;
            Storage.putSetting(36, PageTagParser.enabled ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    private static final void initStatics() {
        if (!PageTagParser.initDone) {
            PageTagParser.initDone = true;
            PageTagParser.dirty = true;
            Object[] rec = null;
            final Vector v = new Vector();
            YGo.instance.config.getRecords(1, v);
            if (v.size() == 1) rec = (Object[]) v.elementAt(0);
            if (null != rec && rec.length == 16) {
                final Boolean p = (Boolean) rec[1];
                if (null != p) {
                    PageTagParser.dirty = !p.booleanValue();
                }
            }
            Object oo;
            if ((oo = Storage.getSetting(36)) instanceof Boolean) {
                PageTagParser.enabled = ((Boolean) oo).booleanValue();
            } else {
                PageTagParser.enabled = true;
            }
            if (PageTagParser.dirty) PageTagParser.enabled = true;
            if ((oo = Storage.getValue("src")) instanceof Integer) {
                PageTagParser.cacheSeq = ((Integer) oo).intValue();
            } else {
                PageTagParser.cacheSeq = 0;
            }
        }
    }

    /**
     * Advances the stored sequence number and drops the current results.
     */
    public final void bumpSession() {
        if (++PageTagParser.cacheSeq > 16777215) PageTagParser.cacheSeq = 0;
        Storage.putValue("src", new Integer(PageTagParser.cacheSeq), 2);
        clearCaches(4);
    }

    public static final Integer KEY_TICKER = new Integer(2);

    // ==================== Record accessors ====================

    /**
     * Returns the type code of the record for the given key.
     *
     * @param key key to look up
     * @return type code
     */
    public final int getTypeCode(String key) {
        if (null != this.pinnedKey && this.pinnedKey.equals(key)) {
            return 4;
        }
        if (isTypeS(key)) return 7;
        if (isTypeE(key)) return 4;
        final Object[] rec = lookup(key, false);
        if (null != rec) {
            final Integer code = (Integer) rec[1];
            if (null != code) {
                final int value = code.intValue();
                if (value < 100) return value;
                return value - 100;
            }
        }
        return 4;
    }

    private boolean isKnownKey(String key) {
        if (key.equals(keyTypeA)) return true;
        if (key.equals(keyTypeB)) return true;
        return getBoolean(key, 12);
    }

    /**
     * Reads a boolean field of the record for the given key.
     *
     * @param key   key to look up
     * @param field field index
     * @return field value, {@code false} if missing
     */
    public final boolean getBoolean(String key, int field) {
        final Object[] rec = lookup(key, true);
        if (null == rec) return false;
        final Boolean p = (Boolean) rec[field];
        return (null == p) ? false : p.booleanValue();
    }

    public final boolean isTypeC(String key) {
        return CommonUtils.equalObjects(key, keyTypeC);
    }

    public final boolean isTypeS(String key) {
        return CommonUtils.equalObjects(key, keyTypeS);
    }

    public final boolean isTypeD(String key) {
        return CommonUtils.equalObjects(key, keyTypeD);
    }

    public final boolean isTypeE(String key) {
        return CommonUtils.equalObjects(key, keyTypeE);
    }

    public final boolean isTypeG(String key) {
        return CommonUtils.equalObjects(key, keyTypeG);
    }

    /**
     * Reads the count field of the record for the given key.
     *
     * @param key key to look up
     * @return count, 1 if missing
     */
    public final int getCount(String key) {
        final Object[] rec = lookup(key, true);
        Integer c = null;
        if (null != rec) c = (Integer) rec[11];
        return (null == c) ? 1 : c.intValue();
    }

    /**
     * Returns the first-stage level for the given key.
     *
     * @param key key to inspect
     * @return level
     */
    public final int getFirstLevel(String key) {
        if (null != this.pinnedKey && this.pinnedKey.equals(key)) {
            return 4;
        }
        if (isTypeD(key)) return 5;
        if (isTypeS(key)) return 0;
        if (isTypeE(key)) return 0;
        final Object[] rec = lookup(key, true);
        if (null != rec) {
            final Integer i = (Integer) rec[13];
            if (null != i) {
                if (i.intValue() == 3 && !alwaysTrue()) return 1;
                return i.intValue();
            }
        }
        return 1;
    }

    /**
     * Like {@link #getFirstLevel} but reports the second-stage level.
     *
     * @param key key to inspect
     * @return level
     */
    public final int getSecondLevel(String key) {
        if (null != this.pinnedKey && this.pinnedKey.equals(key)) {
            return 4;
        }
        if (isTypeD(key)) return 5;
        if (isTypeS(key)) return 0;
        if (isTypeE(key)) return 0;
        final Object[] rec = lookup(key, true);
        if (null != rec) {
            final Integer i = (Integer) rec[15];
            if (null != i) {
                if (i.intValue() == 3 && !alwaysTrue()) return 2;
                return i.intValue();
            }
        }
        return 2;
    }

    /**
     * Reads a string field of the record for the given key, without falling back
     * to the default record.
     *
     * @param key   key to look up
     * @param field field index
     * @return field value or {@code null}
     */
    public final String getString(String key, int field) {
        final Object[] rec = lookup(key, false);
        if (null != rec) return (String) rec[field];
        return null;
    }

    /**
     * Returns the entry for the given key; the key {@code keyTypeA} reads it from
     * the configuration record itself.
     *
     * @param key key to look up
     * @return entry or {@code null}
     */
    public final DayForecast findEntry(String key) {
        if (CommonUtils.equalObjects(key, keyTypeA)) {
            loadRecord();
            if (null == this.config) {
                return null;
            }
            if (this.config.length != 16) return null;
            return (DayForecast) this.config[5];
        }
        return getEntry(key, 6);
    }

    /**
     * Reads an entry field of the record for the given key.
     *
     * @param key   key to look up
     * @param field field index
     * @return entry or {@code null}
     */
    public final DayForecast getEntry(String key, int field) {
        final Object[] rec = lookup(key, true);
        if (null != rec) return (DayForecast) rec[field];
        return null;
    }

    // ==================== Formatting ====================

    /**
     * Formats a value with the format string stored in a field of the record.
     *
     * @param key      key to look up
     * @param rawValue value to format
     * @param field    field holding the format string
     * @return formatted text or {@code null}
     */
    public final String formatValue(String key, long rawValue, int field) {
        String sf;
        String ftxt = null;
        final Object[] rec = lookup(key, true);
        if (null != rec) ftxt = (String) rec[field];
        if (null != ftxt) {
            final Object[] args = new Object[2];
            sf = formatLong(rawValue);
            args[0] = sf;
            args[1] = getQuery();
            sf = CommonUtils.formatString(ftxt, args);
        } else {
            sf = null;
        }
        return sf;
    }

    /**
     * Returns the icon width to use for the given key.
     *
     * @param key key to check
     * @return width
     */
    public final int getLevelA(String key) {
        Object[] rec;
        if (null == key || null == (rec = lookup(key, true))) {
            return ResourceConfig.iconWidth;
        }
        String sf;
        int[] dim;
        if (null != (sf = (String) rec[19]) && (dim = resolveSize(sf, -1, -1))[0] != -1) {
            return dim[0];
        }
        Integer iLocal;
        return (null != (iLocal = (Integer) rec[1]) && 100 <= iLocal.intValue()) ? ResourceConfig.iconWidthMiniThumb : ResourceConfig.iconWidth;
    }

    /**
     * Returns the icon height to use for the given key.
     *
     * @param key key to check
     * @return height
     */
    public final int getLevelB(String key) {
        Object[] rec;
        if (null == key || null == (rec = lookup(key, true))) {
            return ResourceConfig.iconHeight;
        }
        String sf;
        int[] dim;
        if (null != (sf = (String) rec[19]) && (dim = resolveSize(sf, -1, -1))[1] != -1) {
            return dim[1];
        }
        Integer iLocal;
        return (null != (iLocal = (Integer) rec[1]) && 100 <= iLocal.intValue()) ? ResourceConfig.iconHeightMiniThumb : ResourceConfig.iconHeight;
    }

    /**
     * Formats a value, switching to millions with one decimal at one million and above.
     *
     * @param value value to format
     * @return formatted value
     */
    public static final String formatLong(long value) {
        if (value >= 1000000L) {
            return CommonUtils.formatString(TokenTable.tokenTable[1358], new Object[]{Long.toString(value / 1000000L), Long.toString(value % 1000000L / 100000L)});
        }
        return Long.toString(value);
    }

    /**
     * Finds the value paired with a name in a vector of {@code {name, value}} arrays.
     *
     * @param key   name to find
     * @param pairs pairs to search
     * @return value or {@code null}
     */
    public static final String findPair(String key, Vector pairs) {
        if (null != key && null != pairs) {
            for (final Enumeration e = pairs.elements(); e.hasMoreElements();) {
                final String[] pair = (String[]) e.nextElement();
                if (key.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    // Finds the record for a key, remembering the last hit; optionally falls back to the default key.
    private Object[] lookup(String key, boolean fallback) {
        if (null != key) {
            loadRecord();
            if (null == this.config || this.config.length != 16) {
                return null;
            }
            final Vector records = (Vector) this.config[13];
            if (null != records && records.size() > 0) {
                if (CommonUtils.equalObjects(key, this.lastKey)) {
                    return (Object[]) records.elementAt(this.lastIndex);
                }
                for (int i = records.size(); --i >= 0; ) {
                    final Object[] rec = (Object[]) records.elementAt(i);
                    if (null != rec && rec.length == 20 && key.equals(rec[0])) {
                        this.lastKey = key;
                        this.lastIndex = i;
                        return rec;
                    }
                }
            }
            if (fallback && !CommonUtils.equalObjects(key, this.defaultKey)) {
                return lookup(this.defaultKey, false);
            }
        }
        return null;
    }

    private void loadRecord() {
        synchronized (this.lock3) {
            if (null == this.config) {
                final Vector v = new Vector();
                YGo.instance.config.getRecords(1, v);
                if (v.size() == 1) {
                    this.config = (Object[]) v.elementAt(0);
                }
            }
        }
    }

    /**
     * @return the fourth element of the page record, or {@code null}
     */
    public final Object[] getRecordTail() {
        if (null == this.pageRecord) return null;
        return (Object[]) this.pageRecord[3];
    }

    /**
     * Returns today's date text, computed once.
     *
     * @return date text
     */
    public final String getDateText() {
        if (null == this.dateCache) {
            this.dateCache = CommonUtils.formatDate(new Date(), false);
        }
        return this.dateCache;
    }

    // ==================== Header / section formatting ====================

    private void writeHeader(  WbxmlWriter writerLocal,   String tagLocal,   String fieldName,   Vector filters) throws IOException {
        writeRecordHeader(2048, writerLocal);
        writerLocal.startTagCode(10242);
        writerLocal.startTagCode(10243);
        writerLocal.attrCodePair(2048, 2080);
        if (null != tagLocal) {
            writerLocal.startTagCode(10259);
            writerLocal.text(tagLocal);
            writerLocal.endTag();
        }
        if (null != fieldName) {
            writerLocal.startTagCode(10259);
            writerLocal.attrCodePair(2075, 2059);
            writerLocal.text(fieldName);
            writerLocal.endTag();
        }
        writeFilters(writerLocal, filters, null, null, false);
        writerLocal.endTag();
        writerLocal.endTag();
        writerLocal.endTag();
    }

    /**
     * Builds display text from a spec of letter pairs after its first character: 'L' picks
     * the large text, 'S' the small text, the second letter selects the style, and an
     * optional digit may follow.
     *
     * @param spec      layout spec
     * @param largeText text for 'L' entries
     * @param smallText text for 'S' entries
     * @param style     style value inserted into the markup
     * @return built text
     */
    public static final StringBuffer buildText(  String spec,   String largeText,    String smallText,   int style) {
        final StringBuffer b = new StringBuffer(50);
        final int length = spec.length();
        int pos = 1;
        boolean firstLine = true;
        while (pos + 1 < length) {
            final char c = Character.toUpperCase(spec.charAt(pos++));
            final char fmode = Character.toUpperCase(spec.charAt(pos++));
            char digit = '\0';
            if (pos < length && Character.isDigit(digit = Character.toUpperCase(spec.charAt(pos)))) {
                ++pos;
            }
            String t;
            if (c == 'L') {
                t = largeText;
            } else if (c == 'S') {
                t = smallText;
            } else continue;
            if (null == t || t.length() == 0) continue;
            if (!firstLine) b.append('\n');
            if (fmode == 'G') {
                b.append("");
            } else if (fmode == 'B') {
                b.append("");
            } else if (fmode == 'X') {
                b.append("");
                final int space = t.indexOf(' ');
                if (-1 != space) {
                    b.append(t.substring(0, space));
                    b.append("").append(style).append("");
                    t = t.substring(space);
                }
            } else {
                b.append("").append(style).append("");
            }
            if (Character.isDigit(digit)) {
                b.append("").append(digit).append("");
            }
            b.append(t);
            if (Character.isDigit(digit)) {
                b.append("");
            }
            firstLine = false;
        }
        if (firstLine) b.append(' ');
        return b;
    }

    /**
     * Builds the display text for a section in one of several layouts.
     *
     * @param layout     layout 0 to 7
     * @param headline   first text (may be null)
     * @param subhead    second text (may be null)
     * @param detail     third text (may be null)
     * @param thirdLine  fourth text (may be null)
     * @param score      score passed to {@link #buildReplyBuffer} in layout 1
     * @param scoreCount count passed to {@link #buildReplyBuffer} in layout 1
     * @param asIcon     compact form flag
     * @return array with exactly two ({@code String, AdScreen[]}) entries
     */
    public static final Object[] formatSection(
             int layout,
             String headline,
             String subhead,
             String detail,
            String thirdLine,
             String score,
            String scoreCount,
            boolean asIcon) {
        final String fc = Integer.toHexString(TextRenderer.getColor(3));
        final boolean hasHeadline = null != headline && headline.length() != 0;
        final boolean hasSubhead = null != subhead && subhead.length() != 0;
        final boolean hasDetail = null != detail && detail.length() != 0;
        final boolean hasThirdLine = null != thirdLine && thirdLine.length() != 0;
        final StringBuffer contents = new StringBuffer(150);
        GridCell[] ai = null;
        switch (layout) {
            case 0:
                if (hasHeadline) {
                    contents.append("");
                    contents.append(headline);
                    contents.append("");
                }
                if (hasSubhead && hasDetail) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("");
                    contents.append("");
                    contents.append(subhead);
                    contents.append("");
                    if (!asIcon) {
                        contents.append('\n');
                        contents.append("").append(fc).append('\u001b');
                        contents.append("");
                        contents.append(detail);
                        contents.append("");
                        contents.append("");
                    }
                } else if (hasSubhead && !hasDetail) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("");
                    if (asIcon) contents.append("");
                    else contents.append("");
                    contents.append(subhead);
                    contents.append("");
                } else if (!hasSubhead && hasDetail) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("").append(fc).append('\u001b');
                    contents.append("");
                    contents.append(detail);
                    contents.append("");
                    contents.append("");
                }
                break;

            case 1:
                final Object[] result = buildReplyBuffer(score, scoreCount, 1, false);
                ai = (GridCell[]) result[1];
                contents.append(result[0]);
                contents.append('\n');
                if (hasHeadline) {
                    contents.append("");
                    contents.append(headline);
                    contents.append("");
                }
                if (!asIcon && hasSubhead) {
                    contents.append('\n');
                    contents.append("");
                    contents.append("");
                    contents.append(subhead);
                    contents.append("");
                }
                break;

            case 2:
                if (hasHeadline) {
                    contents.append("");
                    contents.append("");
                    contents.append(headline);
                    contents.append("");
                }
                break;

            case 3:
                if (hasHeadline) {
                    contents.append("");
                    contents.append(headline);
                    contents.append("");
                }
                if (hasSubhead) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("");
                    contents.append("");
                    contents.append(subhead);
                    contents.append("");
                }
                if (!asIcon && hasDetail) {
                    if (hasHeadline || hasSubhead) contents.append('\n');
                    contents.append("");
                    contents.append(detail);
                    contents.append("");
                }
                break;

            case 4:
                if (hasHeadline) {
                    contents.append("");
                    contents.append(headline);
                    contents.append("");
                }
                if (!asIcon && hasSubhead) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("");
                    contents.append("");
                    contents.append(subhead);
                    contents.append("");
                }
                break;

            case 5:
                if (hasHeadline) {
                    contents.append("");
                    contents.append(headline);
                    contents.append("");
                }
                if (hasSubhead) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("");
                    contents.append("");
                    contents.append(subhead);
                    contents.append("");
                }
                if (hasThirdLine && (!asIcon || !hasSubhead)) {
                    if (hasHeadline || hasSubhead) contents.append('\n');
                    contents.append("").append(fc).append('\u001b');
                    contents.append("");
                    contents.append(thirdLine);
                    contents.append("");
                    contents.append("");
                }
                break;

            case 6:
                if (hasHeadline) {
                    contents.append("");
                    contents.append(headline);
                    contents.append("");
                }
                if (hasThirdLine) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("");
                    if (asIcon) contents.append("");
                    else contents.append("");
                    contents.append(thirdLine);
                    contents.append("");
                }
                break;

            case 7:
                if (hasHeadline) {
                    contents.append("");
                    contents.append(headline);
                    contents.append("");
                }
                if (!asIcon && hasSubhead) {
                    if (hasHeadline) contents.append('\n');
                    contents.append("");
                    contents.append("");
                    contents.append(subhead);
                    contents.append("");
                }
                break;

            default:
                break;
        }
        final int qb = null == ai ? 1 : ai.length + 1;
        final GridCell[] ai2 = new GridCell[qb];
        if (null != ai) System.arraycopy(ai, 0, ai2, 1, ai.length);
        return new Object[]{contents.toString(), ai2};
    }

    /**
     * Builds a row of five icons for a score: full, partial and empty cells, or five
     * unavailable cells when the score does not parse, followed by the count if positive.
     *
     * @param score      score text
     * @param countText  count text (may be null)
     * @param format     base icon index
     * @param mir        use the short markup form
     * @return array with exactly two ({@code String, AdScreen[]}) entries
     */
    public static final Object[] buildReplyBuffer(String score, String countText, int format, boolean mir) {
        if (null == defaultCells) {
            defaultCells = new GridCell[4];
            defaultCells[0] = IconLoader.loadIcon("", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
            defaultCells[1] = IconLoader.loadIcon("", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
            defaultCells[2] = IconLoader.loadIcon("", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
            defaultCells[3] = IconLoader.loadIcon("", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
        }

        double val = -1;
        try {
            val = Double.parseDouble(score);
        } catch (final Exception ex) {
            // not a number
        }
        final StringBuffer contents = new StringBuffer(50);
        if (val < 0) {
            for (int i = 0; i < 5; ++i) {
                if (mir) contents.append("").append(format + 3).append('}');
                else contents.append("").append(format + 3).append('\u001b');
            }
            return new Object[]{contents.toString(), defaultCells};
        }

        int hits = 0;
        while (val >= 1) {
            if (mir) {
                contents.append("").append(format).append('}');
            } else {
                contents.append("").append(format).append('\u001b');
            }
            val -= 1;
            hits += 1;
        }

        if (val > 0) {
            if (mir) {
                contents.append("").append(format + 1).append('}');
            } else {
                contents.append("").append(format + 1).append('\u001b');
            }
            hits += 1;
        }

        for (int i = 5 - hits; i-- > 0; ) {
            if (mir) {
                contents.append("").append(format + 2).append('}');
            } else {
                contents.append("").append(format + 2).append('\u001b');
            }
        }

        if (null != countText) {
            int index = -1;
            try {
                index = Integer.parseInt(countText);
            } catch (final NumberFormatException nfe) {
                // not a number
            }
            if (index > 0) {
                if (mir) {
                    contents.append("").append(index).append(')');
                } else {
                    contents.append("").append(Integer.toHexString(TextRenderer.getColor(3))).append('\u001b');
                    contents.append("");
                    contents.append(index);
                    contents.append("");
                    contents.append("");
                }
            }
        }
        return new Object[]{contents.toString(), defaultCells};
    }
}
