package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PageTagParser extends BaseManager {
    public Object[] mainSection;
    public Object[] pageExtras;
    public Object[] headerSection;
    private SmallMap cache;
    private String keyTypeA;
    private String keyTypeB;
    private String headerSectionKey;
    private Hashtable properties;
    private String baseUrl;
    public static final Integer LIST_START = new Integer(1);
    public static final Integer LIST_END = new Integer(2);

    private static void writeParams(WbxmlWriter out, Vector params) throws IOException {
        boolean hasParams = (params != null) && params.size() != 0;
        if (hasParams) {
            for (final Enumeration e = params.elements(); e.hasMoreElements(); ) {
                final String[] valAr = (String[]) e.nextElement();
                if (("x_invalidate").equals(valAr[0])) {
                    continue;
                }
                out.startTagCode(10261);
                out.attrNamed(2063, valAr[0]);
                if (valAr[1] != null) {
                    out.text(valAr[1]);
                }
                out.endTag();
            }
        }
    }

    private void flushPendingEntries(Vector entries) {
        for(int i = entries.size(); i-- > 0;) {
            Object[] entry = (Object[]) entries.elementAt(i);
            final String wbxml = (String) entry[0];
            final Object[] buffer = (Object[]) entry[5];
            int type = getCount(wbxml);
            if ((type == 2 || type == 1) && buffer != null && buffer.length > 0) {
                splitIntoChunks(entry, null, null, 1L);
            }
        }
    }

    // Splits the entry's items into cached blocks aligned to the chunk size;
    // the leading part is appended to an already cached block when one exists.
    private void splitIntoChunks(Object[] entry, String marker, Vector params, long offset) {
        final String wbxml = (String) entry[0];
        final String segment = (String) entry[1];
        final Object[] buffer = (Object[]) entry[5];
        if (buffer != null && buffer.length > 0) {
            offset--;
            final int bufferLen = buffer.length;
            final int payloadSize = (getCount(wbxml) == 1) ? 9 : CacheConfig.chunkSize;
            final int remainingMarker = (payloadSize - (int) (offset % payloadSize)) % payloadSize;
            final int partialSize = (bufferLen - remainingMarker) % payloadSize;
            long segmentStart = offset - offset % payloadSize + 1;
            Object[] cachedBlock = null;
            if (remainingMarker != 0) {
                final String key = CommonUtils.formatString("%1#%2#%3#%4#%5", new Object[] {wbxml, segment, Long.toString(segmentStart), marker, joinParams(params)});
                final Vector cached = (Vector) cache.get(key);
                if ((cached != null) && (cached.size() == 1)) {
                    cachedBlock = (Object[]) cached.elementAt(0);
                }
            }
            int cursor = bufferLen;
            if (partialSize > 0) {
                cursor -= partialSize;
                final Object[] block = new Object[9];
                System.arraycopy(entry, 0, block, 0, 9);
                Object[] tail = new Object[partialSize];
                block[5] = tail;
                System.arraycopy(buffer, cursor, tail, 0, partialSize);

                Vector list = new Vector();
                list.addElement(block);
                cacheChunk(wbxml, segment, marker, params, segmentStart + cursor, list);
            }
            while ((cursor -= payloadSize) >= remainingMarker) {
                final Object[] block = new Object[9];
                System.arraycopy(entry, 0, block, 0, 9);
                Object[] tail = new Object[payloadSize];
                block[5] = tail;
                System.arraycopy(buffer, cursor, tail, 0, payloadSize);

                Vector list = new Vector();
                list.addElement(block);
                cacheChunk(wbxml, segment, marker, params, segmentStart + cursor, list);
            }
            if (remainingMarker != 0 && cachedBlock != null) {
                final Object[] previous = (Object[]) cachedBlock[5];
                final Object[] merged = new Object[Math.min(remainingMarker, buffer.length) + previous.length];
                System.arraycopy(previous, 0, merged, 0, previous.length);
                System.arraycopy(buffer, 0, merged, previous.length, merged.length - previous.length);
                cachedBlock[5] = merged;

                Vector wrapper = new Vector();
                wrapper.addElement(cachedBlock);
                cacheChunk(wbxml, segment, marker, params, segmentStart, wrapper);
            }
        }
    }

    private void cacheChunk(String wbxml, String segment, String marker, Vector params, long offset, Vector list) {
        list.trimToSize();
        final String key = CommonUtils.formatString("%1#%2#%3#%4#%5", new Object[] {wbxml, segment, Long.toString(offset), marker, joinParams(params)});
        cache.put(key, list);
    }

    private Object[] parseSection(PayloadReader parser) throws IOException {
        final String name = parser.readString(2062);
        baseUrl = name;
        Object[] group = new Object[9];
        group[0] = name;
        group[1] = parser.readString(2075);
        group[8] = parser.readString(2078);
        try {
            group[2] = new Long(Long.parseLong(parser.readString(2055)));
        } catch(NumberFormatException cnv) {
            group[2] = new Long(0);
        }
        final Vector collected = new Vector();
        for(;;) {
            int ev = parser.nextEvent();
            if(ev == 1) {
                throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
            }
            if(ev == 2) {
                switch(parser.currentTag()) {
                case 10249:
                    group[4] = parseResult(parser);
                    break;
                case 10248:
                    if(name.equals(headerSectionKey)) {
                        collected.addElement(parseAddressEntry(parser));
                    } else if (isKnownKey(name)) {
                        collected.addElement(parser.readText());
                    } else {
                        collected.addElement(parseEntry(parser));
                    }
                    break;
                case 10260:
                    group[3] = parseKeyValuePairs(parser);
                    break;
                case 10277:
                    group[7] = parseListBlock(parser, (Object[]) group[4]);
                    break;
                case 10286:
                    group[6] = parseNumericRange(parser);
                    break;
                default:
                    parser.skipCurrent();
                    break;
                }
            } else if(ev == 3) {
                if(parser.currentTag() == 10247) {
                    final Object[] items = new Object[collected.size()];
                    collected.copyInto(items);
                    group[5] = items;
                    if (name == null) {
                        return null;
                    }
                    if (name.equals(headerSectionKey)) {
                        headerSection = group;
                        return null;
                    }
                    if (name.equals(keyTypeA)) {
                        mainSection = group;
                        return null;
                    }
                    if (name.equals(keyTypeB)) {
                        pageExtras = group;
                        return null;
                    }
                    return group;
                }
            }
        }
    }

    private Object[] parseEntry(PayloadReader parser) throws IOException {
        Object[] item = new Object[6];
        item[0] = parser.readString(2062);
        item[1] = parser.readString(2078);
        if (item[0] != null) {
            baseUrl = (String) item[0];
        }
        for(;;) {
            int ev = parser.nextEvent();
            if(ev == 1) {
                throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
            }
            if(ev == 2) {
                switch(parser.currentTag()) {
                case 10250:
                    final Vector pairs = new Vector(10, 10);
                    parseElements(parser, pairs, null, (Object[]) item[4]);
                    pairs.trimToSize();
                    item[5] = pairs;
                    break;
                case 10249:
                    item[4] = parseResult(parser);
                    break;
                case 10260:
                    item[3] = parseKeyValuePairs(parser);
                    break;
                case 10285:
                    item[2] = parseCrossReference(parser, false);
                    break;
                default:
                    parser.skipCurrent();
                    break;
                }
            } else if(ev == 3) {
                if(parser.currentTag() == 10248) {
                    return item;
                }
            }
        }
    }

    private static Object[] parseAddressEntry(PayloadReader parser) throws IOException {
        Object[] item = new Object[17];
        item[0] = new String[] { null, null };
        final int docTag = parser.currentTag();
        for(;;) {
            final int ev = parser.nextEvent();
            if(ev == 1) {
                throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
            }
            if(ev == 2) {
                switch(parser.currentTag()) {
                case 10271:
                    item[3] = parser.readText();
                    break;
                case 10272:
                    item[1] = parser.readText();
                    break;
                case 10273:
                    item[2] = parser.readText();
                    break;
                case 10274:
                    item[4] = parser.readText();
                    break;
                case 10275:
                    ((String[]) item[0])[0] = parser.readText();
                    break;
                case 10276:
                    ((String[]) item[0])[1] = parser.readText();
                    break;
                case 10279:
                    item[6] = parser.readText();
                    break;
                case 10282:
                    item[5] = parser.readText();
                    break;
                case 10523:
                    item[15] = parser.readText();
                    break;
                default:
                    parser.skipCurrent();
                    break;
                }
            } else if(ev == 3) {
                if(parser.currentTag() == docTag) {
                    return item;
                }
            }
        }
    }

    private Object[] parseResult(PayloadReader parser) throws IOException {
        final Object[] item = new Object[8];
        for (;;) {
            final int ev = parser.nextEvent();
            if (ev == 1) {
                throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
            }
            if (ev == 2) {
                switch (parser.currentTag()) {
                case 10281:
                    final String count = parser.readString(2055);
                    final String value = parser.readText();
                    try {
                        item[2] = "-1";
                        item[2] = Double.valueOf(value).toString();
                        item[3] = count;
                    } catch (NumberFormatException cnv) {
                    }
                    break;
                case 10262:
                    int cmd = parser.readInt(2048);
                    if (cmd == 2056) {
                        item[0] = parser.readText();
                    } else if (cmd == 2082) {
                        item[1] = parser.readText();
                    } else if (cmd == 2057) {
                        item[4] = parser.readText();
                    } else {
                        item[5] = parser.readText();
                    }
                    break;
                case 10277:
                    item[7] = parseListBlock(parser, null);
                    break;
                case 10256:
                    item[6] = parseSearchBlock(parser, null, true, !parser.readFlag());
                    break;
                default:
                    parser.skipCurrent();
                    break;
                }
            } else if (ev == 3) {
                if (parser.currentTag() == 10249) {
                    return item;
                }
            }
        }
    }

    private Object[] parseSearchBlock(PayloadReader parser, Object[] parent, boolean external, boolean expand) throws IOException {
        final String wbxml = parser.readString(2049);
        final int times = parser.readInt(2085);
        final int marker = parser.readInt(2067);
        final int segment = parser.readInt(2092);
        final int tailMarker = parser.readInt(2095);
        int totalLength = parser.readInt(2060);
        String layout = parser.readString(2071);
        String flag = parser.readString(2073);
        String name = parser.readString(2056);
        final String total = parser.readString(2110);
        Object[] listItem = null;
        Object payload = null;
        Object items = null;
        if (totalLength != -1) {
            payload = parser.readValueAt(totalLength);
        } else {
            payload = parser.readValue();
        }
        if(parent != null && wbxml != null) {
            final Object[] parentItem = (Object[]) parent[6];
            if(parentItem != null) {
                items = parentItem[4];
                if(payload == null) {
                    payload = parentItem[4];
                    if(layout == null) {
                        layout = (String) parentItem[6];
                    }
                    if(flag == null) {
                        flag = (String) parentItem[7];
                    }
                }
            }
        }
        if(external && properties != null && baseUrl != null) {
            if(wbxml != null && (payload instanceof String)) {
                int width = getLevelA(baseUrl);
                int height = getLevelB(baseUrl);
                Boolean useDollar = Boolean.FALSE;
                if(getKindCode(baseUrl) == 2) {
                    width = ResourceConfig.widthLisq;
                    height = ResourceConfig.heightLisq;
                    useDollar = Boolean.TRUE;
                }
                final Object[] propertyEntry = new Object[10];
                propertyEntry[0] = payload;
                propertyEntry[2] = new Integer(width);
                propertyEntry[3] = new Integer(height);
                propertyEntry[4] = useDollar;
                propertyEntry[5] = Boolean.TRUE;
                properties.put(wbxml, propertyEntry);
            }
        }
        final Vector subTitles = new Vector();
        if(expand && parser.nodeKind != 3) { // not an empty tag
            for(;;) {
                final int ev = parser.nextEvent();
                if(ev == 1) {
                    throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
                }
                if(ev == 2) {
                    switch(parser.currentTag()) {
                    case 10262:
                        flag = parser.readText();
                        break;
                    case 10277:
                        listItem = parseListBlock(parser, parent);
                        break;
                    case 10287:
                        final String subParams = parser.readString(2060);
                        final String subWbxml = parser.readString(2071);
                        final String subLayout = parser.readText();
                        if(subParams != null && subParams.length() != 0 && subLayout != null && subLayout.length() != 0) {
                            subTitles.addElement(new Object[] { subLayout, subParams, subWbxml });
                        }
                        break;
                    case 10508:
                        listItem = readLabelledItem(parser);
                        break;
                    default:
                        parser.skipCurrent();
                        break;
                    }
                } else if(ev == 3) {
                    if(parser.currentTag() == 10256) {
                        break;
                    }
                }
            }
        }
        subTitles.trimToSize();
        final Object[] item = new Object[14];
        item[0] = new Integer(0);
        item[1] = wbxml;
        item[2] = new Integer(times);
        item[3] = new Integer(marker);
        item[4] = payload;
        item[5] = items;
        item[6] = layout;
        item[7] = flag;
        item[8] = name;
        item[9] = subTitles.size() == 0 ? null : subTitles;
        item[10] = null;
        item[12] = listItem;
        item[13] = total;
        Integer modifier = null;
        if(tailMarker == 2106) {
            modifier = LIST_END;
        } else if(segment == 2106) {
            modifier = LIST_START;
        }

        item[11] = modifier;
        return item;
    }

    private Object[] parseListBlock(PayloadReader parser, Object[] parent) throws IOException {
        final String wbxml = parser.readString(2049);
        final int segment = parser.readInt(2085);
        int actionCode = parser.readInt(2065);
        final String layout = parser.readString(2059);
        String style = parser.readString(2048);
        String total = parser.readString(2076);
        String modifier = parser.readString(2078);
        final String url = parser.readString(2105);
        final int label = parser.readInt(2115);
        if (parser.readInt(2048) == 2138) {
            style = "preview";
        }
        if (actionCode < -1) {
            final String ref = parser.readValueAt(actionCode);
            if ("capturetext".equals(ref)) {
                actionCode = 2105;
            } else if ("view_addressbook".equals(ref)) {
                actionCode = 2113;
            } else if ("view_calendar".equals(ref)) {
                actionCode = 2114;
            } else if ("view_dd".equals(ref)) {
                actionCode = 2115;
            } else if ("view_finance".equals(ref)) {
                actionCode = 2116;
            } else if ("view_flickr".equals(ref)) {
                actionCode = 2117;
            } else if ("view_local".equals(ref)) {
                actionCode = 2118;
            } else if ("view_mail".equals(ref)) {
                actionCode = 2119;
            } else if ("view_map".equals(ref)) {
                actionCode = 2120;
            } else if ("view_messenger".equals(ref)) {
                actionCode = 2121;
            } else if ("view_msngr".equals(ref)) {
                actionCode = 2121;
            } else if ("view_news".equals(ref)) {
                actionCode = 2122;
            } else if ("view_sports".equals(ref)) {
                actionCode = 2123;
            } else if ("view_entertainment".equals(ref)) {
                actionCode = 2124;
            } else if ("view_weather".equals(ref)) {
                actionCode = 2125;
            } else if ("view_stocks".equals(ref)) {
                actionCode = 2126;
            } else if ("view_scores".equals(ref)) {
                actionCode = 2127;
            } else if ("flickr_activity".equals(ref)) {
                actionCode = 2128;
            } else if ("flickr_contact_photos".equals(ref)) {
                actionCode = 2129;
            } else if ("getpreferences".equals(ref)) {
                actionCode = 2132;
            } else if ("search_content".equals(ref)) {
                actionCode = 2134;
            } else if ("view_forecast".equals(ref)) {
                actionCode = 2136;
            } else if ("addmidgets".equals(ref)) {
                actionCode = 2137;
            } else if ("flickr_photo".equals(ref)) {
                actionCode = 2139;
            } else if ("widget_subscribe".equals(ref)) {
                actionCode = 2141;
            } else if ("widget_unsubscribe".equals(ref)) {
                actionCode = 2142;
            } else if ("anchor".equals(ref)) {
                actionCode = 2143;
            } else if ("view_home".equals(ref)) {
                actionCode = 2146;
            } else if ("view_signin".equals(ref)) {
                actionCode = 2147;
            } else if ("widget".equals(ref)) {
                actionCode = 2148;
            } else if ("snippet".equals(ref)) {
                actionCode = 2149;
            }
        }
        Object[] link = null;
        Vector items = new Vector();
        final Vector entries = new Vector();
        for(;;) {
            final int ev = parser.nextEvent();
            if(ev == 1) {
                throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
            }
            if(ev == 2) {
                switch(parser.currentTag()) {
                case 10261: {
                    final String buffer = parser.readString(2063);
                    final String title = parser.readText();
                    if(!CommonUtils.isBlank(buffer)) {
                        items.addElement(new String[] { buffer, title });
                    }
                    break;
                }
                case 10256:
                    link = parseSearchBlock(parser, null, false, !parser.readFlag());
                    break;
                case 10277: {
                    final Object[] child = parseListBlock(parser, parent);
                    if(child != null) {
                        entries.addElement(child);
                    }
                    break;
                }
                case 10508: {
                    final Object[] child = readLabelledItem(parser);
                    if(child != null) {
                        entries.addElement(child);
                    }
                    break;
                }
                default:
                    parser.skipCurrent();
                    break;
                }
            } else if(ev == 3) {
                if(parser.currentTag() == 10277) {
                    break;
                }
            }
        }
        // a block without its own action inherits the parent's matching block
        if(actionCode == -1 && parent != null) {
            final Object[] parSection = (Object[]) parent[7];
            if(wbxml != null && parSection != null && wbxml.equals((String) parSection[1])) {
                actionCode = (Integer) parSection[3];
                style = (String) parSection[4];
                total = (String) parSection[7];
                link = (Object[]) parSection[5];
                items = (Vector) parSection[6];
                modifier = (String) parSection[8];
            }
        }
        if(total == null) {
            if (style != null) {
                if(style.equals("simple")) {
                    total = "NLR1";
                } else if(style.equals("simple_bold")) {
                    total = "NLB1";
                } else if(style.equals("more")) {
                    total = "MLG1";
                } else if(style.equals("reference")) {
                    total = "MLG1";
                } else if(style.equals("new")) {
                    total = "MLG1";
                } else if(style.equals("preview")) {
                    total = "AL 1";
                } else {
                    total = "ALB1";
                }
            } else {
                total = "ALB1";
            }
        }
        items.trimToSize();
        entries.trimToSize();
        int customFlag = 0;
        if(label == 2059) {
            customFlag = 1;
        } else if (url != null && CommonUtils.equalObjects(url.toLowerCase(), "https")) {
                customFlag = 1;
        }
        final Object[] item = new Object[13];
        item[0] = new Integer(4);
        item[1] = wbxml;
        item[2] = new Integer(segment);
        item[5] = link;
        item[6] = items;
        item[3] = new Integer(actionCode);
        item[4] = style == null ? "new" : style;
        item[10] = layout;
        item[7] = total;
        item[8] = modifier;
        item[9] = entries;
        item[12] = customFlag != 0 ? Boolean.TRUE : null;
        return item;
    }
   
}
