/*
 * Lays out and paints a block of styled text mixed with images and links, shown inside a scrolling
 * container. parseMarkup splits the text at tag markers into a layout Vector of style arrays, text
 * runs, image items and tab items. layoutAll then wraps the text runs into positioned line parts,
 * places inline and floating images and records where each link sits. alignLines finally shifts
 * items for horizontal and vertical alignment. relayout runs these three steps in that order
 * whenever setBounds sees a new width or the dirty flag, and paint walks the finished layout,
 * switching the current style at each style array.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichText extends UiComponent implements LoadListener {
    /**
     * Base style, ten ints, the same shape as every style item in layout: 0 font, 1 decoration
     * bits (1 underline, 2 link underline), 2 nonzero inside a link, 3 and 4 background and text
     * colour of a highlighted link, 5 background colour or -1, 6 text colour, 7 and 8 background
     * and text colour of a link that is not highlighted, 9 line limit from an S tag.
     */
    public int[] style = null;
    /**
     * Skin frame id that paint draws behind the content; -1 draws none.
     */
    public int backgroundId = -1;
    /**
     * Space kept around floating images; placeFloat adds it to their width and to the height they
     * take up.
     */
    public int marginTop, marginLeft, marginRight, marginBottom;

    /**
     * Total laid-out height from layoutAll, including floats that reach below the text; -1 means
     * no layout has run since the content or width last changed.
     */
    public int contentHeight = -1;
    /**
     * Parent cached by setParent when it is a ScrollContainer; used for repaint, link visibility
     * and command routing.
     */
    private ScrollContainer page = null;
    /**
     * Left indent reserved for the header; every line starts after paddingLeft plus this value.
     */
    private int labelWidth = 0;
    private int minHeight = 0;
    private String header = null;
    private String title;
    /**
     * Width used by the last layout; setBounds skips relayout while the width is unchanged and
     * dirty is false.
     */
    private int lastWidth = 0;
    /**
     * 1 leaves lines where layout put them, 2 moves each line to the right, 3 centres it; 2 and 3
     * act only when lineBounds exists.
     */
    private int horizontalAlign = 1;
    /**
     * 1 leaves items in place, 3 centres the text block in the component height, 2 moves items
     * down by contentHeight minus baseline.
     */
    public int verticalAlign = 1;
    /**
     * When 0, A tags neither set nor clear the link underline bit.
     */
    private int linkUnderline = -1;
    /**
     * When 0, a highlighted link part gets no rule drawn under it.
     */
    private int focusMode = -1;
    /**
     * Behaviour bits tested across the class, e.g. 0x100 brace markup, 0x800 one-line limit,
     * 0x1000 gradient background, 0x10 every image inline, 0x200 never focusable, 0x80 HTML
     * conversion when given at construction.
     */
    public int flags = 0;

    public Object[] resources = null;
    /**
     * One {content width, left start} entry per finished line; newLine fills it only when
     * non-null, which setHorizontalAlign arranges, and alignLines reads it by line index.
     */
    public Vector lineBounds = null;
    public int backgroundColor = 0;

    /**
     * After layout it holds 10-int style arrays, text parts {116, x, y, start, end, width, line
     * index, truncated}, images {type, x, y, resource index, line index} and tabs {type, value}.
     */
    public Vector layout = null;
    /**
     * Image items waiting to float at the left edge; placeFloat takes them first in, first out.
     */
    private Vector floats = null;
    /**
     * Width the current floating image takes up, margins included; text lines start to the right
     * of it.
     */
    private int floatWidth = 0;
    /**
     * Y at which the current float ends; 10000000 means no float is active, and layoutAll sets it
     * to 0 so that the next placeFloat places a queued float at once.
     */
    public int floatBottom = 10000000;
    /**
     * One Object[9] per link tag, in tag order: 0 link text, 1 target, 2 and 3 start x and y, 4
     * bottom y, 5 end x, 6 parameter, 7 first laid-out part, 8 last laid-out item.
     */
    public Vector links = null;

    /**
     * Index into links of the chosen link, or -1 for none.
     */
    public int selectedLink = -1;
    public String text = null;
    /**
     * Height of the text block used by alignLines: one line height when there is a single line,
     * otherwise the y where the lines end.
     */
    private int baseline = -1;
    /**
     * Forces the next setBounds to relayout even when the width is unchanged.
     */
    private boolean dirty = false, highlighted2, showTitle;
    /**
     * First two values passed to GameCanvas.fillGradientRect when flag 0x1000 is set;
     * setTileOffset replaces them.
     */
    private int tileX = ResourceConfig.gradientLineTopColor, tileY = ResourceConfig.gradientLineBottomColor;
    /**
     * Template copied into each new base style: font 0, no decoration, not a link, no backgrounds,
     * font 0's colour in every text-colour slot, no line limit.
     */
    public static int[] defaultItem = {0, 0, 0, -1, TextRenderer.getColor(0), -1, TextRenderer.getColor(0), -1, TextRenderer.getColor(0), 0};
    public static Command[] defaultCommands = null;
    /**
     * Commands offered by getCommands2; setCommand replaces them with a single command or with
     * null.
     */
    public Command[] commands4 = defaultCommands;

    /**
     * True when flag 0x1000 asks paint for the gradient background.
     */
    public final boolean hasTileBackground() {
        if ((flags & 0x1000) != 0) {
            return true;
        }
        return false;
    }

    public final void setTileOffset(int ox, int oy) {
        tileX = ox;
        tileY = oy;
    }

    public final String getText() {
        return text;
    }

    /**
     * Each argument of -1 leaves its style slot unchanged; focusMode and linkUnderline are
     * replaced in every case. Only the base style changes, so style items that were already parsed
     * keep their own copies until the next relayout.
     */
    public final void setStyleColors(int selectedFont, int defaultFont, int selectedBg, int defaultBg, int linkUnderline, int focusMode2) {
        if (selectedFont != -1) {
            style[8] = selectedFont;
        }
        if (defaultFont != -1) {
            style[7] = defaultFont;
        }
        if (defaultBg != -1) {
            style[3] = defaultBg;
        }
        if (selectedBg != -1) {
            style[4] = selectedBg;
        }
        focusMode = focusMode2;
        this.linkUnderline = linkUnderline;
    }

    /**
     * Writes the base font directly; parsed style items hold copies, so the change shows after the
     * next relayout.
     */
    public final void setFont(int font) {
        style[0] = font;
    }

    public final void setTextColor(int color) {
        style[6] = color;
    }

    /**
     * setBounds with the current bounds relayouts only when the width differs from lastWidth or
     * dirty is set.
     */
    public final void setContent(String text, Object[] resources) {
        applyContent(text, resources);
        setBounds(posX, posY, width, height);
    }

    /**
     * Resets contentHeight so getPreferredHeight reflects the pending layout; lineBounds is
     * replaced only when it is already in use, so alignment stays enabled.
     */
    private void applyContent(String text, Object[] resources) {
        this.text = text;
        setResources(resources);
        contentHeight = -1;

        if (lineBounds != null) {
            lineBounds = new Vector(5, 5);
        }

        invalidate();
    }

    /**
     * A new floats queue sized to the resource count is created whenever resources are given; with
     * null the previous queue stays.
     */
    public final void setResources(Object[] resources) {
        this.resources = resources;

        if (this.resources != null) {
            floats = new Vector(resources.length);
        }
    }

    /**
     * Only marks the layout dirty; the work happens in the next setBounds call that has a positive
     * size.
     */
    public final void layout() {
        dirty = true;
    }

    /**
     * A negative argument keeps the current margin, so -1 means unchanged.
     */
    public final void setMargins(int left, int right, int top, int bottom) {
        if (left >= 0) {
            marginLeft = left;
        }

        if (right >= 0) {
            marginRight = right;
        }

        if (top >= 0) {
            marginTop = top;
        }

        if (bottom >= 0) {
            marginBottom = bottom;
        }
    }

    /**
     * Creating lineBounds makes newLine record line bounds; the new alignment applies at the next
     * relayout.
     */
    public final void setHorizontalAlign(int align) {
        horizontalAlign = align;
        lineBounds = new Vector(5, 5);
    }

    /**
     * A width of -1 measures the header in the base font and adds a 3-pixel gap.
     */
    public final void setHeader(String header, int width) {
        this.header = header;

        if (width == -1) {
            labelWidth = TextRenderer.measureText(header, style[0]) + 3;
        } else {
            labelWidth = width;
        }
    }

    public final Object[] getExtras() {
        return resources;
    }

    /**
     * Target stored by the A: tag in slot 1 of the selected links entry.
     */
    public final String getSelectedLinkTarget() {
        if (selectedLink == -1) {
            return null;
        }

        return ((Object[]) links.elementAt(selectedLink))[1].toString();
    }

    /**
     * Optional second word of the A: tag, or null when none was given.
     */
    public final String getSelectedLinkParam() {
        if (selectedLink == -1) {
            return null;
        }

        Object param = ((Object[]) links.elementAt(selectedLink))[6];
        return param == null ? null : param.toString();
    }

    public final int getSelection() {
        return selectedLink;
    }

    /**
     * Repaints through the canvas using the cached container, which stays null until setParent
     * receives a ScrollContainer.
     */
    public final void onSelect(int link) {
        selectedLink = link;
        GameCanvas.getInstance().requestPaint(page);
    }

    /**
     * Returns the number of links, or 0 before parsing has created any.
     */
    public final int getScrollPos() {
        if (links == null) {
            return 0;
        } else {
            return links.size();
        }
    }

    /**
     * Draws one wrapped text part in the given style and returns early when the part lies wholly
     * outside the clip. Background precedence is the highlighted link colour in slot 3, then the
     * link colour in slot 7, then the plain background in slot 5; a highlighted part outside a
     * link gets no fill. A rule is drawn under the text when the underline or link-underline bit
     * is set, or for a highlighted link part unless focusMode is 0.
     */
    private void paintLine(Graphics g, int x, int y, int width, int start, int end, int[] textInfo, boolean highlighted, boolean underline) {
        int h = TextRenderer.getLineHeight(textInfo[0]);

        if (y + h < g.getClipY()) {
            return;
        }

        if (y > g.getClipY() + g.getClipHeight()) {
            return;
        }

        boolean e = (textInfo[1] & 1) > 0;

        if ((textInfo[1] & 2) > 0) {
            e = true;
        }

        int fg = textInfo[6];

        // Inside a link (slot 2 equal to 1) the text colour switches between slot 4 when
        // highlighted and slot 8 otherwise.
        if (textInfo[2] == 1) {
            fg = highlighted ? textInfo[4] : textInfo[8];
        }

        if (highlighted && textInfo[2] > 0 && focusMode != 0) {
            e = true;
        }

        if (highlighted) {
            if (textInfo[2] > 0 && textInfo[3] != -1) {
                g.setColor(textInfo[3]);
                g.fillRect(x, y, width, h);
            }
        } else {
            if (textInfo[2] > 0 && textInfo[7] != -1) {
                g.setColor(textInfo[7]);
                g.fillRect(x, y, width, h);
            } else if (textInfo[5] != -1) {
                g.setColor(textInfo[5]);
                g.fillRect(x, y, width, h);
            }
        }

        // The last argument is the part's right edge when the part was truncated by a line limit,
        // and 0 otherwise.
        TextRenderer.drawTextRange(text, start, end, textInfo[0], fg, x, y, g, underline ? x + width : 0);

        if (e) {
            g.setColor(fg);
            // The rule's y is the line height minus the ascent, plus one; with line height 14 and
            // ascent 11 it is drawn at y + 4.
            g.fillRect(x, y + TextRenderer.getLineHeight(textInfo[0]) - TextRenderer.getAscent(textInfo[0]) + 1, width, 1);
        }
    }

    /**
     * Returns the exclusive end of the next unbreakable unit that starts at start, limited by to.
     * A space or newline is a one-character unit, a run of characters below U+00FF lasts until a
     * wide character, space or newline, and a wide character forms its own unit. For example, in
     * "ab cd" a call from 0 returns 2.
     */
    private int findBreak(int start, int to) {
        int end = start;
        char breaker;

        if ((breaker = text.charAt(end)) != ' ' && breaker != '\n') {
            // An opening bracket followed by a wide character is treated as wide so that it binds
            // to that character instead of starting a run.
            boolean isRun = breaker < '\u00ff';

            if (end < to - 1) {
                switch (breaker) {
                    case '(':
                    case '[':
                    case '{':
                        if (text.charAt(end + 1) > '\u00ff') {
                            isRun = false;
                        }

                        break;
                    default:
                        break;
                }
            }

            // A wide character breaks right after itself, subject to the punctuation rules that
            // follow.
            if (!isRun) {
                if (end < to - 1) {
                    char prebreak = text.charAt(end + 1);

                    switch (breaker) {
                        // Opening punctuation stays with the character after it.
                        case '(':
                        case '[':
                        case '{':
                        case '\u00a3':
                        case '\u00a5':
                        case '\u2018':
                        case '\u201c':
                        case '\u2035':
                        case '\u3008':
                        case '\u300a':
                        case '\u300c':
                        case '\u300e':
                        case '\u3010':
                        case '\u3014':
                        case '\u301d':
                        case '\ufe35':
                        case '\ufe37':
                        case '\ufe39':
                        case '\ufe3b':
                        case '\ufe3d':
                        case '\ufe3f':
                        case '\ufe41':
                        case '\ufe43':
                        case '\ufe59':
                        case '\ufe5b':
                        case '\ufe5d':
                        case '\uff08':
                        case '\uff5b':
                            // Recursing from the next index makes the returned unit cover this
                            // mark plus the whole unit after it.
                            return findBreak(start + 1, to);
                        default:
                            // Closing punctuation stays with the character before it.
                            switch (prebreak) {
                                case '!':
                                case ')':
                                case ',':
                                case '.':
                                case ';':
                                case '?':
                                case ']':
                                case '}':
                                case '\u00a2':
                                case '\u00b7':
                                case '\u2013':
                                case '\u2014':
                                case '\u2019':
                                case '\u201d':
                                case '\u2022':
                                case '\u2025':
                                case '\u2026':
                                case '\u2027':
                                case '\u2032':
                                case '\u2574':
                                case '\u3001':
                                case '\u3002':
                                case '\u3009':
                                case '\u300b':
                                case '\u300d':
                                case '\u300f':
                                case '\u3011':
                                case '\u3015':
                                case '\u301e':
                                case '\ufe30':
                                case '\ufe31':
                                case '\ufe33':
                                case '\ufe34':
                                case '\ufe36':
                                case '\ufe38':
                                case '\ufe3a':
                                case '\ufe3c':
                                case '\ufe3e':
                                case '\ufe40':
                                case '\ufe42':
                                case '\ufe44':
                                case '\ufe4f':
                                case '\ufe50':
                                case '\ufe51':
                                case '\ufe52':
                                case '\ufe54':
                                case '\ufe55':
                                case '\ufe56':
                                case '\ufe57':
                                case '\ufe5a':
                                case '\ufe5c':
                                case '\ufe5e':
                                case '\uff01':
                                case '\uff09':
                                case '\uff0c':
                                case '\uff0e':
                                case '\uff1a':
                                case '\uff1b':
                                case '\uff1f':
                                case '\uff5d':
                                case '\uff61':
                                case '\uff64':
                                    // The closing mark is included, so the unit spans two
                                    // characters.
                                    return end + 2;
                                default:
                                    return end + 1;
                            }
                    }
                }

                // A wide character at the end of the range is a unit by itself.
                return end + 1;
            }

            // The scan stops at the first wide character, space or newline and leaves it for the
            // next call; when it reaches the range end it returns to.
            for (; end < to; end++) {
                char c;

                if ((c = text.charAt(end)) >= '\u00ff') {
                    return end;
                }

                if (c == ' ') {
                    return end;
                }

                if (c == '\n') {
                    return end;
                }
            }

            return end;
        }

        return end + 1;
    }

    /**
     * Breaks the text item's range into line parts built from findBreak units, advancing the
     * shared line cursor and returning the parts in order. A unit that does not fit ends the line
     * and is tried again on the next one; a unit wider than a whole line is cut by character.
     * Returns null when a line limit is active and already used up, so the caller drops the item.
     */
    private Vector wrapLines(int[] item, int[] realStyle, int[] line, Object[] link) {
        if (realStyle[9] != 0 && line[5] <= 0) {
            return null;
        }

        int f = realStyle[0];
        int width = line[0];
        boolean swap = false;
        // New part: x, y and line index taken from the cursor, start at the item start, width
        // accumulated in slot 5, and slot 7 set when the text is truncated.
        int[] linePart = new int[]{116, width, line[1], item[3], 1, 0, line[2], 0};
        Vector vec = new Vector(2);
        int split = item[3];

        // Each text item laid out inside a link overwrites the link's start position and its first
        // part.
        if (link != null) {
            link[2] = new Integer(line[0]);
            link[3] = new Integer(line[1]);
            link[7] = linePart;
        }

        while (split < item[4]) {
            // On the last line a limit allows, splitLine may shorten the item end to what fits; a
            // negative limit value is used as the right margin in place of paddingTop.
            if (realStyle[9] != 0 && line[5] == 1) {
                if (realStyle[9] > 0) {
                    splitLine(item, realStyle, line, width, linePart, split, 0);
                } else {
                    splitLine(item, realStyle, line, width, linePart, split, -realStyle[9]);
                }

                if (split >= item[4]) {
                    break;
                }

                // When the item was cut, the width of "..." is added to the cursor.
                if (linePart[7] == 1) {
                    width += TextRenderer.measureText("...", f);
                }
            }

            // Once flushLine has taken the count below zero, the rest of the text is not laid out.
            if (realStyle[9] != 0 && line[5] < 0) {
                return vec;
            }

            int w = 0;
            int breakTo = 0;
            int r = findBreak(split, item[4]);
            boolean newline;

            // A newline unit is one character long; stepping r back keeps the newline out of the
            // part, and split later skips it.
            if (newline = text.charAt(split) == '\n') {
                r--;
            }

            if (!newline) {
                if (r == -1 || r >= item[4]) {
                    r = item[4];
                }

                w = TextRenderer.measureTextRange(text, split, r, f);

                // In this class this.width - paddingTop is the right limit of a line.
                if (width + w > this.width - paddingTop) {
                    // The unit fits on an empty line, so the current line is ended and the same
                    // unit is tried again; a single leading space at the start of the new line is
                    // skipped.
                    if (w <= this.width - paddingTop - getTextLeft()) {
                        width = flushLine(realStyle, line, width, swap, linePart, vec);

                        if (split < item[4] && text.charAt(split) == ' ') {
                            split++;
                        }

                        linePart = new int[]{116, width, line[1], split, -1, 0, line[2], 0};
                        swap = false;
                        continue;
                    }

                    // The unit is wider than any line: characters are added one at a time until
                    // the width reaches the limit, then the last one is dropped so the part fits,
                    // and a break is forced after it.
                    r = split;

                    do {
                        r++;
                        breakTo = 1;
                        w = TextRenderer.measureTextRange(text, split, r, f);
                    } while (width + w < this.width - paddingTop);

                    r--;

                    // Not even one character fits, so the rest of the item is left out.
                    if (split == r) {
                        return vec;
                    }
                }
            }

            split = r + (newline ? 1 : 0);
            swap = true;
            linePart[4] = r;
            linePart[5] += w;
            line[4] = Math.max(line[4], TextRenderer.getLineHeight(f));
            width += w;

            // Without a newline or a forced break, the cursor stays on this line for the next
            // unit.
            if (!newline && breakTo == 0) {
                continue;
            }

            width = flushLine(realStyle, line, width, true, linePart, vec);

            if (split < item[4] && text.charAt(split) == ' ') {
                split++;
            }

            linePart = new int[]{116, width, line[1], split, -1, 0, line[2], 0};
            swap = false;
        }

        // The cursor x is written back so the next item continues on the same line, and an open
        // part that holds text is kept.
        line[0] = width;

        if (swap) {
            vec.addElement(linePart);
        }

        return vec;
    }

    /**
     * Used on the last line a limit allows. When the rest of the item fits and no newline follows,
     * nothing changes; otherwise it ends the limit (line[5] = 0), cuts item[4] to the last index
     * that fits the available width or to an earlier newline, and marks the part truncated when
     * text was cut. Example: width 200, paddingTop 8 and cursor 40 leave 152 pixels for
     * fitTextEnd.
     */
    private void splitLine(int[] item, int[] realStyle, int[] line, int width, int[] linePart, int split, int margin) {
        int available = this.width - paddingTop - width;

        if (margin != 0) {
            available = this.width - margin - width;
        }

        int newline = text.indexOf('\n', split);

        if (TextRenderer.measureTextRange(text, split, item[4], realStyle[0]) < available && newline == -1) {
            return;
        }

        line[5] = 0;
        int r = TextRenderer.fitTextEnd(text, split, item[4], available, realStyle[0]);

        if (newline != -1 && newline < r) {
            r = newline;
        }

        linePart[7] = r < item[4] ? 1 : 0;
        item[4] = r;
    }

    /**
     * Ends the current line: stores the cursor x, keeps the part when it holds text, moves the
     * cursor to the next line and counts one line against an active limit. Returns the start x of
     * the new line.
     */
    private int flushLine(int[] realStyle, int[] line, int width, boolean swap, int[] linePart, Vector vec) {
        line[0] = width;

        if (swap) {
            vec.addElement(linePart);
        }

        newLine(line, realStyle);
        width = line[0];

        if (realStyle[9] != 0) {
            line[5]--;
        }

        return width;
    }

    /**
     * Places an inline Image or GridCell at the cursor, moving to a new line first when it would
     * pass the right limit. An image shorter than the font's line height is centred in it; line
     * height 16 and image height 10 give an offset of 3. The line then grows to the image height
     * and x advances by the image width.
     */
    private void layoutImage(int[] item, int[] line, int[] realStyle, Object[] link) {
        Object resource = resources[item[3]];
        GridCell ad = null;
        Image image = null;
        int width = 0;
        int height = 0;

        if (resource instanceof Image) {
            image = (Image) resource;
            width = image.getWidth();
            height = image.getHeight();
        } else if (resource instanceof GridCell) {
            ad = (GridCell) resource;
            width = ad.getWidth();
            height = ad.getHeight();
        }

        if (line[0] + width > this.width - paddingTop) {
            newLine(line, realStyle);
        }

        int top = line[1];
        int f = realStyle[0];
        line[4] = Math.max(line[4], TextRenderer.getLineHeight(f));

        int v = TextRenderer.getLineHeight(f);

        if (v > height) {
            top += (v - height) / 2;
        }

        item[1] = line[0];
        item[2] = top;
        // Slot 4 records the line index so that alignLines can look up this line's bounds.
        item[4] = line[2];

        if (link != null) {
            link[2] = new Integer(line[0]);
            link[3] = new Integer(top);
            link[7] = item;
        }

        if (height > line[4]) {
            line[4] = height;
        }

        line[0] += width;
    }

    /**
     * Closes the current line and moves the cursor to the start of the next. The recorded bound is
     * the content width past the line's left start; cursor 150 with left start 30 gives 120. When
     * a line limit has run out (line[5] < 0), y does not advance, so nothing after that point adds
     * height.
     */
    private void newLine(int[] line, int[] realStyle) {
        int w = line[0] - paddingLeft - labelWidth - line[3];

        if (lineBounds != null) {
            lineBounds.addElement(new int[]{w, paddingLeft + labelWidth + line[3]});
        }

        if (line[5] >= 0) {
            line[2]++;
            line[1] += line[4];
        }

        // placeFloat may start or end a float here, and the next line's start x depends on the
        // float width it leaves.
        line[0] = paddingLeft + labelWidth + floatWidth;
        placeFloat(line, realStyle);
        line[0] = getTextLeft();
        line[3] = floatWidth;
        line[4] = 0;
    }

    private int getTextLeft() {
        return paddingLeft + labelWidth + floatWidth;
    }

    /**
     * Paints the backgrounds, the focus highlight and the header, then each layout item in order.
     * The current style changes at each style array exactly as it does in layoutAll, so the link
     * numbering matches.
     */
    public final void paint(Graphics g) {
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
        }

        UiComponent parent = getParent();

        // The gradient is left out while this item or its parent is highlighted, so the highlight
        // shows instead.
        if (!highlighted && (flags & 0x1000) != 0 && (parent == null || !parent.highlighted)) {
            GameCanvas.fillGradientRect(g, tileX, tileY, -1, -1, 0, 0, width, height);
        }

        if (layout == null) {
            return;
        }

        // Skin id 1005 is also left out while the parent is highlighted.
        if (backgroundId != -1 && !highlighted && (backgroundId != 1005 || parent == null || !parent.highlighted)) {
            GameCanvas.drawSkinFrame(g, 0, 0, width, height, backgroundId);
        }

        UiComponent screen = YGo.getCurrentScreen();
        // Counts as focused when the parent ScrollContainer has focus on this child and the
        // current screen is a different component.
        boolean focusedInPage = parent != null && parent instanceof ScrollContainer && ((ScrollContainer) parent).hasFocus && ((ScrollContainer) parent).getFocusedChild() == this && screen != null && screen != parent;

        // The whole-item highlight applies only when there are no links; with links, only the
        // selected link is highlighted.
        if ((highlighted || focusedInPage) && links == null) {
            if ((flags & 3) == 3) {
                g.setColor(ResourceConfig.selectionFillColor);
                g.fillRect(0, 0, width, height);
            } else if ((flags & 0x20000) == 0x20000) {
                g.setColor(ResourceConfig.optionsSelectionColor);
                g.fillRect(0, 0, width, height);
            } else {
                GameCanvas.drawSkinFrame(g, 0, 0, width, height, 1111);
            }
        }

        int link = -1;
        int[] style = this.style;

        if (header != null) {
            // The header uses the base font and colour, never a tag style.
            TextRenderer.drawText(header, style[0], style[6], paddingLeft, paddingRight, g);
        }

        if (showTitle && g != null) {
            int v2 = paddingLeft / 2;

            if (highlighted2 && !highlighted) {
                g.setColor(13556715);
                g.fillRect(v2, paddingRight, labelWidth - v2, height - paddingRight - paddingBottom);
            }

            if (title != null) {
                if (highlighted2 && !highlighted) {
                    g.setColor(11060705);
                    g.fillRect(v2, paddingRight + labelWidth, labelWidth - v2, height - paddingRight - paddingBottom - labelWidth);
                }

                // The title is centred horizontally in labelWidth and vertically in the space
                // below the label square.
                int i = (labelWidth - TextRenderer.measureText(title, 1)) / 2;
                int j = paddingRight + labelWidth + (height - paddingRight - paddingBottom - labelWidth - TextRenderer.getLineHeight(1)) / 2;
                TextRenderer.drawText(title, 1, TextRenderer.getColor(1), i, j, g);
            }
        }

        int q = layout.size();

        for (int i = 0; i < q; i++) {
            int[] item = (int[]) layout.elementAt(i);

            if (item == null) {
                continue;
            }

            // Uses the link counter before this item's own style switch; the value matters only
            // for image and text items, which come after the style item that opened their link.
            boolean highlight = highlighted && selectedLink >= 0 && selectedLink == link && style[2] > 0;

            if (item.length == 10) {
                int[] prevStyle = style;
                style = item;

                // Entering a link (slot 2 turning positive) advances the link counter, mirroring
                // layoutAll.
                if (item[2] > 0 && prevStyle[2] == 0) {
                    link++;
                }
            } else {
                int type = item[0];

                if (type == 'i' || type == 'I') {
                    // Images are drawn at the x and y set by layoutAll, placeFloat or alignLines;
                    // a highlighted link image gets a one-pixel frame in colour slot 3.
                    Object resource = resources[item[3]];
                    GridCell ad = null;
                    Image image = null;
                    int x = item[1];
                    int y = item[2];

                    if (resource == null) {
                        continue;
                    }

                    if (resource instanceof Image) {
                        image = (Image) resource;
                    } else if (resource instanceof GridCell) {
                        ad = (GridCell) resource;
                    }

                    if (image != null) {
                        if (highlight) {
                            g.setColor(style[3]);
                            g.fillRect(x - 1, y - 1, image.getWidth() + 2, image.getHeight() + 2);
                        }

                        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
                    }

                    if (ad != null) {
                        if (highlight) {
                            g.setColor(style[3]);
                            g.fillRect(x - 1, y - 1, ad.getWidth() + 2, ad.getHeight() + 2);
                        }

                        ad.draw(g, x, y, highlighted || highlight);
                    }
                }

                if (type == 116) {
                    paintLine(g, item[1], item[2], item[5], item[3], item[4], style, highlight, item[7] != 0);
                }
            }
        }
    }

    /**
     * Acts only once the cursor y reaches floatBottom. With floats queued, the first is placed at
     * the left after labelWidth and its margin, and floatBottom is set to where it ends; on an
     * empty line the text moves right of it at once, otherwise floatBottom also allows for the
     * current line's height and glyph gap. With none queued, the float area is cleared unless flag
     * 0x400 keeps floatWidth. Example: a 40x30 image with margins 2, 2, 1, 1 at y 10 on an empty
     * line gives floatWidth 44 and floatBottom 42.
     */
    private void placeFloat(int[] line, int[] realStyle) {
        if (floats == null) {
            return;
        }

        if (line[1] >= floatBottom) {
            if (floats.size() > 0) {
                int[] item = (int[]) floats.firstElement();
                Object resource = resources[item[3]];
                GridCell ad = null;
                Image image = null;
                int width = 0;
                int height = 0;

                if (resource instanceof Image) {
                    image = (Image) resource;
                    width = image.getWidth();
                    height = image.getHeight();
                } else if (resource instanceof GridCell) {
                    ad = (GridCell) resource;
                    width = ad.getWidth();
                    height = ad.getHeight();
                }

                if (line[4] == 0) {
                    floatWidth = width + marginLeft + marginRight;
                    floatBottom = line[1] + height + marginTop + marginBottom;
                    line[0] = paddingLeft + labelWidth + floatWidth;
                    item[1] = paddingLeft + labelWidth + marginLeft;
                    item[2] = line[1] + marginTop;
                } else {
                    floatWidth = width + marginLeft + marginRight;
                    int f = realStyle[0];
                    floatBottom = line[1] + TextRenderer.getLineHeight(f) + TextRenderer.getGlyphGap(f) + height + marginTop + marginBottom;
                    item[1] = paddingLeft + labelWidth + marginLeft;
                    item[2] = line[1] + marginTop;
                }

                floats.removeElementAt(0);
            } else {
                floatBottom = 10000000;

                // The cursor is pulled back only when it has not passed the float edge, that is,
                // when the line is still empty.
                if (line[0] <= paddingLeft + labelWidth + floatWidth) {
                    line[0] = paddingLeft + labelWidth;
                }

                if ((flags & 0x400) == 0) {
                    floatWidth = 0;
                }
            }
        }
    }

    /**
     * Applies one style tag to the given copy of the style. m and M choose fonts 0 and 2, CT:n
     * chooses font n, F:n sets the font value directly, FC:hex or FC sets or resets the text
     * colour, U1 and U0 switch underline, BC:hex or BC sets or clears the background, A:target
     * [param] opens a link and A0 closes it, S:n or s:n sets the line limit and any other S tag
     * clears it. Unknown tags leave the style unchanged.
     */
    private void applyTag(String tag, int[] style) {
        int f;

        switch (tag.charAt(0)) {
            case 'm':
                f = 0;
                style[0] = TextRenderer.getColorStyle(f);
                style[6] = TextRenderer.getColor(f);
                break;

            case 'M':
                f = 2;
                style[0] = TextRenderer.getColorStyle(f);
                style[6] = TextRenderer.getColor(f);
                break;

            case 'C':
                if (tag.length() < 4) {
                    break;
                }

                if (tag.charAt(1) == 'T' && tag.charAt(2) == ':') {
                    // A non-numeric value makes parseInt throw NumberFormatException, which
                    // propagates out of parsing.
                    f = Integer.parseInt(tag.substring(3));
                    style[0] = TextRenderer.getColorStyle(f);
                    style[6] = TextRenderer.getColor(f);
                }

                break;

            case 'F':
                if (tag.charAt(1) == ':') {
                    style[0] = Integer.parseInt(tag.substring(2));
                }

                if (tag.charAt(1) == 'C') {
                    if (tag.charAt(2) == ':') {
                        // Colour values are hexadecimal, so FC:ff0000 gives 0xff0000.
                        style[6] = Integer.parseInt(tag.substring(3), 16);
                    } else {
                        style[6] = defaultItem[6];
                    }
                }

                break;

            case 'U':
                if (tag.charAt(1) == '1') {
                    style[1] |= 1;
                }

                if (tag.charAt(1) == '0') {
                    style[1] &= ~1;
                }

                break;

            case 'B':
                if (tag.charAt(1) == 'C') {
                    if (tag.charAt(2) == ':') {
                        style[5] = Integer.parseInt(tag.substring(3), 16);
                    } else {
                        style[5] = -1;
                    }
                }

                break;

            case 'A':
                if (tag.charAt(1) == ':') {
                    if (linkUnderline != 0) {
                        style[1] |= 2;
                    }

                    style[2] = 1;

                    // Links are created while parsing, in tag order; layoutAll and paint count
                    // link-opening style changes to find the matching entry.
                    if (links == null) {
                        links = new Vector();
                    }

                    Object[] link = new Object[9];
                    // The text after A: is split on spaces: the first word is the target and the
                    // second the parameter, and any further words are ignored.
                    String[] values = CommonUtils.splitString(tag.substring(2), ' ');

                    if (values.length >= 1) {
                        link[1] = values[0];
                    }

                    if (values.length >= 2) {
                        link[6] = values[1];
                    }

                    links.addElement(link);
                } else if (tag.charAt(1) == '0') {
                    if (linkUnderline != 0) {
                        // -3 clears bit 2, the link underline.
                        style[1] &= -3;
                    }

                    style[2] = 0;
                }

                break;

            case 'S':
            case 's':
                if (tag.length() > 2 && tag.charAt(1) == ':') {
                    // A positive n limits the following text to n lines, and a negative n gives
                    // one line with -n as its right margin; layoutAll and wrapLines apply the
                    // limit.
                    style[9] = Integer.parseInt(tag.substring(2));
                } else {
                    style[9] = 0;
                }

                break;
        }
    }

    private int[] parseItem(String tag, int[] style) {
        int[] newStyle = new int[10];
        System.arraycopy(style, 0, newStyle, 0, 10);

        switch (tag.charAt(0)) {
            case 'X':
            case 'x': {
                int param = Integer.parseInt(tag.substring(2));
                return new int[]{tag.charAt(0), param};
            }

            case 'I':
            case 'i': {
                // The tag is a letter, one separator and then the number, so I:0 gives index 0.
                int i = Integer.parseInt(tag.substring(2));

                if (i >= resources.length) {
                    return null;
                }

                return new int[]{tag.charAt(0), -1, -1, i, -1};
            }
        }

        applyTag(tag, newStyle);
        return newStyle;
    }

    private int[] parseItemWithDefaults(String tag, int[] style) {
        int[] newStyle = new int[10];
        System.arraycopy(style, 0, newStyle, 0, 10);

        switch (tag.charAt(0)) {
            case 'X':
            case 'x': {
                int param = Integer.parseInt(tag.substring(2));
                return new int[]{tag.charAt(0), param};
            }

            case 'I':
            case 'i': {
                if (tag.length() < 3) {
                    return newStyle;
                }

                int i = Integer.parseInt(tag.substring(2));

                if (i >= resources.length) {
                    return null;
                }

                return new int[]{tag.charAt(0), -1, -1, i, -1};
            }
        }

        applyTag(tag, newStyle);
        return newStyle;
    }

    /**
     * Positions every layout item with a shared line cursor {x, y, line index, float width at line
     * start, line height, lines left under a limit, unused}, starting at the top-left of the
     * content area. Text items are replaced in place by their wrapped parts. At the end it closes
     * the last line, sets baseline, places any floats still queued and sets contentHeight.
     */
    private void layoutAll() {
        int link = -1;
        // y starts at paddingRight, which acts as the top inset in this class.
        int[] line = new int[]{paddingLeft + labelWidth, paddingRight, 0, 0, 0, 0, 0};
        int[] style = this.style;
        floatBottom = 10000000;
        floatWidth = 0;
        line[0] = getTextLeft();
        Object[] link_array = null;
        int[] last_item = null;
        int md = 0;

        for (int i = 0; i < layout.size(); i++) {
            int[] item = (int[]) layout.elementAt(i);

            if (item == null) {
                continue;
            }

            md = 0;
            // Called before every item so that a float ends or starts as soon as y passes
            // floatBottom.
            placeFloat(line, style);

            if (item.length == 10) {
                int[] prevStyle = style;
                style = item;

                // Relies on links holding one entry per link opening, in the same order in which
                // parseMarkup met them.
                if (item[2] > 0 && prevStyle[2] == 0) {
                    link_array = (Object[]) links.elementAt(++link);
                }

                if (style[2] == 0) {
                    // Leaving a link records its bottom as the current y plus a line height, its
                    // end x and its last item.
                    if (prevStyle[2] > 0 && link_array != null) {
                        int f = style[0];
                        link_array[4] = new Integer(line[1] + TextRenderer.getLineHeight(f));
                        link_array[5] = new Integer(line[0]);
                        link_array[8] = last_item;
                    }

                    link_array = null;
                }

                // A limit starts only when the previous style had none; S:n gives n lines, and a
                // negative value gives one line.
                if (style[9] != 0 && prevStyle[9] == 0) {
                    if (style[9] > 0) {
                        line[5] = style[9];
                    } else {
                        line[5] = 1;
                    }
                }
            } else {
                int i1, j1;
                int type = item[0];

                if (type == 'i' || type == 'I') {
                    if (type == 'i') {
                        md = 1;
                    }

                    i1 = style[0];
                    int v1 = TextRenderer.getLineHeight(i1) + TextRenderer.getGlyphGap(i1);
                    int resIndex = item[3];
                    Object resource = resources[resIndex];

                    if (resource == null) {
                        continue;
                    }

                    int imageHeight = 0;
                    if (resource instanceof Image) {
                        imageHeight = ((Image) resource).getHeight();
                    } else {
                        imageHeight = ((GridCell) resource).getHeight();
                    }

                    boolean flags1 = (flags & 0x10) != 0;
                    if (imageHeight <= v1 * 2 && md == 0 || flags1 || style[2] != 0) {
                        last_item = item;
                        layoutImage(item, line, style, link_array);
                    } else {
                        // Setting 0 makes the next placeFloat see y >= floatBottom and place the
                        // float now.
                        if (floatBottom == 10000000) {
                            floatBottom = 0;
                        }

                        floats.addElement(item);
                        placeFloat(line, style);
                    }
                }

                if (type == 116) {
                    last_item = item;
                    Vector v = wrapLines(item, style, line, link_array);
                    // The original item is swapped for its parts; when there are no parts, i steps
                    // back so the element that moved into position i is not skipped.
                    layout.removeElementAt(i);

                    if (v != null && v.size() > 0) {
                        for (int j = 0; j < v.size(); j++) {
                            Object x = v.elementAt(j);
                            layout.insertElementAt(x, i + j);
                        }

                        i += v.size() - 1;
                    } else {
                        i--;
                    }
                }

                if (type == 'X') {
                    j1 = item[1];

                    // A negative X value counts from the right edge, so X:-30 in width 200 puts x
                    // at 170.
                    if (j1 < 0) {
                        j1 = width + j1;
                    }

                    line[0] = j1;
                }

                if (type == 'x') {
                    // x:n moves x to at least n percent of the width, so x:25 in width 200 gives
                    // 50; it never moves x to the left.
                    j1 = width * item[1] / 100;

                    if (line[0] < j1) {
                        line[0] = j1;
                    }
                }
            }
        }

        newLine(line, style);

        // After the closing newLine, line[2] is 1 when there was one line, and the baseline is
        // then that font's line height.
        if (line[2] == 1) {
            baseline = TextRenderer.getLineHeight(style[0]);
        } else {
            baseline = line[1];
        }

        if (floats != null) {
            // Each pass moves y to the current float's end, so each queued float is placed below
            // the one before until the queue is empty.
            while (floats.size() > 0) {
                line[1] = floatBottom;
                placeFloat(line, style);
            }
        }

        contentHeight = line[1];

        // A float reaching below the last text line extends the content height.
        if (floatBottom != 10000000 && floatBottom > contentHeight) {
            contentHeight = floatBottom;
        }
    }

    /**
     * With flag 0x10000 and a backslash present, a backslash before a backslash or a brace is
     * removed so that character stays literal, and each unescaped brace becomes ESC (U+001B) with
     * flag 0x100 cleared, so parseMarkup uses ESC markers. Example: a\{b{U1}c becomes a{b, ESC,
     * U1, ESC, c.
     */
    private String unescapeBraces(String text) {
        if ((flags & 0x10000) != 0 && text != null && text.indexOf('\\') != -1) {
            StringBuffer b = new StringBuffer(text);
            int i;

            for (i = 0; i < b.length() - 1; i++) {
                char c1 = b.charAt(i);
                char c2 = b.charAt(i + 1);

                if (c1 == '\\') {
                    if (c2 == '\\') {
                        // Deleting moves the escaped character to i, and the loop's i++ steps past
                        // it, so it is not treated as markup.
                        b.deleteCharAt(i);
                    } else if (c2 == '{' || c2 == '}') {
                        b.deleteCharAt(i);
                    }
                } else {
                    if (c1 == '{' || c1 == '}') {
                        b.setCharAt(i, '\u001b');
                        flags &= ~0x100;
                    }
                }
            }

            // The last character is checked separately, as it has no follower.
            if (i < b.length()) {
                if (b.charAt(i) == '{' || b.charAt(i) == '}') {
                    b.setCharAt(i, '\u001b');
                    flags &= ~0x100;
                }
            }

            return b.toString();
        }

        return text;
    }

    /**
     * Splits the text at tag markers into layout items. Without flag 0x100 the ESC character both
     * opens and closes a tag; with it, '{' opens and '}' closes. Text between tags becomes a text
     * item, and text inside a link is also stored as that link's text. Flag 0x800 wraps everything
     * in S:1 and S0, which limits the content to one line.
     */
    private void parseMarkup(String text) {
        int start = 0;
        layout = new Vector(5);
        int[] style = this.style;
        boolean bender = (flags & 0x100) == 0x100;
        char wrapper = '\u001b';

        if (bender) {
            wrapper = '{';
        }

        int open = text.indexOf(wrapper);

        if ((flags & 0x800) == 0x800) {
            int[] item = parseItemWithDefaults("S:1", style);
            layout.addElement(item);
        }

        while (open != -1) {
            if (start != open && start < text.length()) {
                // x and y stay -1 until layoutAll wraps the item.
                layout.addElement(new int[]{116, -1, -1, start, open, 0, 0, 0});

                if (style[2] > 0) {
                    ((Object[]) links.lastElement())[0] = text.substring(start, open);
                }
            }

            start = open + 1;

            if (bender) {
                wrapper = '}';
            }

            open = text.indexOf(wrapper, start);

            // An empty tag, or a marker at the very end of the text, adds no item.
            if (start == open || start + 1 > text.length()) {
                continue;
            }

            String value;

            if (open == -1) {
                value = text.substring(start);
            } else {
                value = text.substring(start, open);
            }

            int[] item;

            // Tags starting with P produce no item.
            if (value.startsWith("P")) {
                item = null;
            } else {
                if (!bender) {
                    item = parseItem(value, style);
                } else {
                    item = parseItemWithDefaults(value, style);
                }
            }

            if (item != null) {
                // A style item becomes the current style, so later tags build on it.
                if (item.length == 10) {
                    style = item;
                }

                if (item != null) {
                    layout.addElement(item);
                }
            }

            if (open == -1) {
                break;
            }

            if (bender) {
                wrapper = '{';
            }

            start = open + 1;
            open = text.indexOf(wrapper, start);
        }

        // Text after the last marker becomes the final text item.
        if (start < text.length()) {
            layout.addElement(new int[]{116, -1, -1, start, text.length(), 0, 0, 0});
        }

        if ((flags & 0x800) == 0x800) {
            int[] item = parseItemWithDefaults("S0", style);
            layout.addElement(item);
        }
    }

    /**
     * A height change matters only for vertical centring, so only then is the layout marked dirty.
     * Layout runs only for a positive size, and only when the width changed or dirty is set.
     */
    public final void setBounds(int x, int y, int w, int h) {
        if (height != h && verticalAlign == 3) {
            dirty = true;
        }

        super.setBounds(x, y, w, h);

        if (w <= 0 || h <= 0) {
            return;
        }

        if (lastWidth == w && !dirty) {
            return;
        }

        lastWidth = w;
        contentHeight = -1;
        relayout();
        dirty = false;
    }

    /**
     * Shifts items that are already positioned, and does nothing when both alignments are 1.
     * Vertically, centring adds (height - baseline) / 2, so height 60 and baseline 20 move items
     * down 20, while mode 2 adds contentHeight - baseline. Horizontally, the first part of a line
     * is shifted by the line's free space (all of it for 2, half for 3) and later parts on that
     * line reuse the shift. Link x positions are then moved to match their first part.
     */
    private void alignLines() {
        if (horizontalAlign == 1 && verticalAlign == 1) {
            return;
        }

        int[] laststart = null;
        int moveby = 0;
        int line = 0;
        int lastlink = -1;
        int q = layout.size();

        for (int i = 0; i < q; i++) {
            int[] item = (int[]) layout.elementAt(i);

            if (item == null) {
                continue;
            }

            if (item.length == 10) {
                continue;
            }

            int type = item[0];

            // Floating images keep their positions.
            if (type == 'i') {
                continue;
            }

            if (type == 'I') {
                int l = item[4];

                if (l == -1) {
                    continue;
                }

                if (verticalAlign == 3) {
                    int ndx = item[3];
                    Object resource = resources[ndx];

                    if (resource == null) {
                        continue;
                    }

                    int imageHeight = 0;

                    if (resource instanceof Image) {
                        imageHeight = ((Image) resource).getHeight();
                    } else {
                        imageHeight = ((GridCell) resource).getHeight();
                    }

                    // Only images shorter than two thirds of baseline get the text's vertical
                    // shift.
                    if (imageHeight < baseline * 2 / 3) {
                        int so = (height - baseline) / 2;
                        item[2] += so;
                    }
                }

                if (verticalAlign == 2) {
                    int xy = contentHeight - baseline;
                    item[2] += xy;
                }

                if (horizontalAlign == 2 || horizontalAlign == 3) {
                    if (lineBounds == null) {
                        continue;
                    }

                    lastlink = l;

                    if (laststart != null && (laststart[2] == item[2] || lastlink == line)) {
                        item[1] += moveby;
                    } else {
                        int stx = item[1];
                        int lbs = ((int[]) lineBounds.elementAt(l))[0];
                        int lbw = ((int[]) lineBounds.elementAt(l))[1];
                        // Free space on the line is the component width minus the left start minus
                        // the content width: 200 - 10 - 120 = 70, so right alignment adds 70 and
                        // centring adds 35.
                        int fw = width - lbw - lbs;

                        if (horizontalAlign == 2) {
                            item[1] = stx + fw;
                        }

                        if (horizontalAlign == 3) {
                            item[1] = stx + fw / 2;
                        }

                        moveby = item[1] - stx;
                        laststart = item;
                    }
                }
            }

            if (type == 116) {
                if (verticalAlign == 3) {
                    int so = (height - baseline) / 2;
                    item[2] += so;
                }

                if (verticalAlign == 2) {
                    int xy = contentHeight - baseline;
                    item[2] += xy;
                }

                if ((horizontalAlign == 2 || horizontalAlign == 3) && lineBounds != null) {
                    // A part at the same y as the line's first part reuses moveby, so the line
                    // moves as one block.
                    if (laststart != null && (laststart[2] == item[2] || lastlink == line)) {
                        item[1] += moveby;
                    } else {
                        int l = item[6];
                        int stx = item[1];
                        int lbs = ((int[]) lineBounds.elementAt(l))[0];
                        int lbw = ((int[]) lineBounds.elementAt(l))[1];
                        int fw = width - lbw - lbs;

                        if (horizontalAlign == 2) {
                            item[1] = stx + fw;
                        }

                        if (horizontalAlign == 3) {
                            item[1] = stx + fw / 2;
                        }

                        moveby = item[1] - stx;
                        line++;
                        laststart = item;
                    }
                }
            }
        }

        if (links != null) {
            int count = links.size();

            for (int i = 0; i < count; i++) {
                Object[] link = (Object[]) links.elementAt(i);

                if (horizontalAlign != 2 && horizontalAlign != 3) {
                    continue;
                }

                if (link[7] == null || link[8] == null) {
                    continue;
                }

                if (link[7] instanceof int[] && link[8] instanceof int[]) {
                    int[] linePart = (int[]) link[7];
                    int lp2 = (Integer) link[2];
                    int lp5 = (Integer) link[5];
                    // The start x becomes the first part's aligned x, and the end x moves by the
                    // same amount.
                    int shift = linePart[1] - lp2;
                    link[2] = new Integer(lp2 + shift);
                    link[5] = new Integer(lp5 + shift);
                }
            }
        }
    }

    /**
     * Clears all derived state, then parses, positions and aligns, in that order: layoutAll needs
     * the parsed items and links, and alignLines needs positions, lineBounds and baseline. With
     * null text, layout stays null and paint draws only the backgrounds.
     */
    private void relayout() {
        layout = null;
        links = null;

        if (lineBounds != null) {
            lineBounds.removeAllElements();
        }

        if (floats != null) {
            floats.removeAllElements();
        }

        if (text != null) {
            parseMarkup(text);
            layoutAll();
            alignLines();
        }
    }

    private static int getDefaultPadding() {
        return ResourceConfig.ftiStandardMarginLr;
    }

    /**
     * Adds the vertical insets, paddingBottom and paddingRight, to the laid-out height.
     */
    public final int getPreferredHeight() {
        int ph = contentHeight + paddingBottom + paddingRight;

        if (showTitle) {
            int qh = minHeight;
            if (title != null) {
                qh += TextRenderer.getLineHeight(1);
            }
            return Math.max(qh, ph);
        }

        return ph;
    }

    /**
     * Measures the widest line the content would have without wrapping: text widths are summed
     * across items until a newline, and each image adds its width plus margins. It parses markup
     * when needed but does not lay it out, so a result is available before setBounds; paddingLeft,
     * paddingTop and labelWidth are added.
     */
    public final int getPreferredWidth() {
        int pw = 0;
        pw = paddingLeft + paddingTop + labelWidth;

        if (text != null && layout == null) {
            parseMarkup(text);
        }

        if (layout != null) {
            int line = 0, mline = 0;
            int f = style[0];

            for (int i = 0; i < layout.size(); i++) {
                int[] elm = (int[]) layout.elementAt(i);

                if (elm.length == 10) { // An altered style.
                    f = elm[0];
                    continue;
                }

                int type = elm[0];

                if (type == 116) {
                    // A newline past this item's end belongs to a later item and is ignored here.
                    int newlineStart = text.indexOf('\n', elm[3]);

                    if (newlineStart > elm[4]) {
                        newlineStart = -1;
                    }

                    if (newlineStart == -1) {
                        line += TextRenderer.measureTextRange(text, elm[3], elm[4], f);
                    } else {
                        // The width up to the newline closes one line, and the text after it
                        // starts the next.
                        int lineParent = line + TextRenderer.measureTextRange(text, elm[3], newlineStart, f);

                        if (lineParent > mline) {
                            mline = lineParent;
                        }

                        line = 0;

                        if (newlineStart < elm[4]) {
                            line = TextRenderer.measureTextRange(text, newlineStart + 1, elm[4], f);
                        }
                    }
                }

                if (type == 'i' || type == 'I') {
                    Object resource = resources[elm[3]];

                    if (resource == null) {
                        continue;
                    }

                    int imageWidth = 0;
                    if (resource instanceof Image) {
                        imageWidth = ((Image) resource).getWidth();
                    } else {
                        imageWidth = ((GridCell) resource).getWidth();
                    }

                    line += imageWidth + marginLeft + marginRight;
                }
            }

            if (line > mline) {
                mline = line;
            }

            pw += mline;
        }

        return pw;
    }

    /**
     * Flag 0x200 prevents focus; otherwise focus needs flag bit 1 or at least one link, and links
     * exist only after parsing.
     */
    public final boolean isFocusable() {
        if ((flags & 0x200) > 0) {
            return false;
        }

        if ((flags & 1) == 0 && links == null) {
            return false;
        }

        return true;
    }

    public final boolean isSelectable() {
        return false;
    }

    /**
     * Concatenates the text of the wrapped parts in layout order; characters dropped at breaks,
     * such as newlines and a leading space, are not included. A finished layout is required.
     */
    public final String getPlainText() {
        StringBuffer text = new StringBuffer();
        int q = layout.size();

        for (int i = 0; i < q; i++) {
            int[] item = (int[]) layout.elementAt(i);

            if (item == null) {
                continue;
            }

            int type = item[0];

            if (type == 116) {
                text.append(this.text.substring(item[3], item[4]));
            }
        }

        return text.toString();
    }

    /**
     * Returns one int[] per link that has start and bottom positions, as {top, bottom, left,
     * right, -1, link index, -1}, offset by baseY and posX. Links without positions, such as those
     * past a line limit, are skipped, and two passes size the array exactly. With no links the
     * result is an empty array.
     */
    public final Object[] saveState() {
        Object[] state = null;
        int u = 0, insert = 0;

        if (links == null || links.size() == 0) {
            return new Object[0];
        }

        u = links.size();

        for (int i = 0; i < u; i++) {
            Object[] link = (Object[]) links.elementAt(i);

            if (link[2] == null || link[3] == null || link[4] == null) {
                continue;
            }

            insert++;
        }

        state = new Object[insert];
        insert = 0;

        for (int i = 0; i < u; i++) {
            Object[] link = (Object[]) links.elementAt(i);

            if (link[2] == null || link[3] == null || link[4] == null) {
                continue;
            }

            state[insert] = new int[]{((Integer) link[3]).intValue() + baseY, ((Integer) link[4]).intValue() + baseY, ((Integer) link[2]).intValue() + posX, ((Integer) link[5]).intValue() + posX, -1, i, -1};
            insert++;
        }

        return state;
    }

    /**
     * Builds a one-line item that shows a loading icon before the label, using brace markup (256
     * is flag 0x100), font 2 and vertical centring.
     */
    public static RichText createLoader(String label) {
        GridCell[] resources = new GridCell[1];
        resources[0] = IconLoader.load("yicon://misc/loading", ResourceConfig.iconWidth, ResourceConfig.iconHeight);
        String text = "{I:0}{S:1}" + label + "{S0}";
        RichText e = new RichText(text, resources, 2, 14211288, 256);
        // -1 keeps the current left margin; the right margin becomes 5 and the top and bottom
        // margins 1.
        e.setMargins(-1, 5, 1, 1);
        e.setPadding(-1, -1, 0, 0);
        e.verticalAlign = 3;
        return e;
    }

    /**
     * Null text becomes a single space so that parsing and layout always have text; flag 0x80
     * converts HTML anchors and entities first.
     */
    public RichText(String text, Object[] objects, int font, int backgroundColor1, int flags1) {
        if (text == null) {
            text = " ";
        }

        if ((flags1 & 0x80) > 0) {
            text = convertHtmlLinks(text, false);
        }

        init(text, objects, font, backgroundColor1, TextRenderer.getColor(font), -1, TextRenderer.getColor(font), ResourceConfig.selectionFillColor, flags1);
    }

    /**
     * Same setup as the constructor for new content and flags, except that null text is not
     * replaced and the item then has no layout.
     */
    public final void setContentWithFlags(String text, Object[] objects, int font, int backgroundColor, int flags) {
        if ((flags & 0x80) > 0) {
            text = convertHtmlLinks(text, false);
        }

        init(text, objects, font, backgroundColor, TextRenderer.getColor(font), -1, TextRenderer.getColor(font), ResourceConfig.selectionFillColor, flags);
    }

    /**
     * Order matters: flags must be set before unescapeBraces reads them, and the base style must
     * exist before setStyleColors writes into it.
     */
    private void init(String text, Object[] objects, int font, int backgroundColor1, int clrForeground, int clrBackground, int clrSelectedFG, int clrSelectedBG, int flags1) {
        flags = flags1;
        backgroundColor = backgroundColor1;

        style = new int[10];
        System.arraycopy(defaultItem, 0, style, 0, 10);

        // A font of -1 falls back to font 0.
        if (font != -1) {
            style[0] = TextRenderer.getColorStyle(font);
            style[6] = TextRenderer.getColor(font);
        } else {
            style[0] = TextRenderer.getColorStyle(0);
            style[6] = TextRenderer.getColor(0);
        }

        String text2 = unescapeBraces(text);
        setStyleColors(clrForeground, clrBackground, clrSelectedFG, clrSelectedBG, -1, -1);
        applyContent(text2, objects);

        // Set after applyContent, which does not lay out, so these values are in place for the
        // next setBounds.
        marginTop = ResourceConfig.imageMargin;
        marginBottom = ResourceConfig.imageMargin;
        marginLeft = ResourceConfig.ftiImgMarginLeft;
        marginRight = ResourceConfig.ftiImgMarginRight;
        paddingBottom = ResourceConfig.ftiStandardMarginTb;
        paddingRight = ResourceConfig.ftiStandardMarginTb;
        paddingLeft = getDefaultPadding();
        paddingTop = getDefaultPadding();
    }

    /**
     * Unlike setContent, this relayouts at once regardless of width and keeps the resources and
     * flags.
     */
    public final void setText(String text) {
        this.text = unescapeBraces(text);
        relayout();
        invalidate();
    }

    /**
     * null removes the item's own commands; getCommands2 then offers the default OK command unless
     * flag 0x4000 is set.
     */
    public final void setCommand(Command cmd) {
        if (cmd != null) {
            commands4 = new Command[]{cmd};
        } else {
            commands4 = null;
        }
    }

    /**
     * Merges commands. Non-OK commands from the inherited list are kept, and the item's own
     * commands, wrapped as GlyphCommand with their payload carried over, are put in front in their
     * original order, but only when flag bit 1 is set or the selected link is visible. Example:
     * own commands {A, B} and other commands {C} give {A', B', C}.
     */
    public final Command[] getCommands2() {
        GlyphCommand[] commands5 = null;
        Vector vx = new Vector();
        int p;

        if (commands != null) {
            for (p = 0; p < commands.length; p++) {
                if (commands[p] != null) {
                    if (commands[p].getCommandType() != Command.OK) {
                        vx.addElement(commands[p]);
                    }
                }
            }
        }

        if (commands4 != null) {
            commands5 = new GlyphCommand[commands4.length];

            // Iterating backwards while inserting at index 0 keeps the original order.
            for (p = commands5.length; p-- > 0;) {
                Command cmd = commands4[p];

                if (cmd == null) {
                    continue;
                }

                commands5[p] = new GlyphCommand(cmd, -1);

                if (cmd instanceof GlyphCommand) {
                    commands5[p].payload = ((GlyphCommand) cmd).payload;
                }
            }
        } else {
            if ((flags & 0x4000) == 0) {
                commands5 = new GlyphCommand[]{new GlyphCommand(TokenTable.tokenTable[CommonUtils.getScreenCode()], Command.OK, 0, -1)};
            }
        }

        int linkStart;

        if (commands5 != null) {
            if ((flags & 1) > 0) {
                for (p = commands5.length; p-- > 0;) {
                    if (commands5[p] != null) {
                        vx.insertElementAt(commands5[p], 0);
                    }
                }
            } else if ((linkStart = selectedLink) >= 0 && isLinkVisible(linkStart)) {
                for (p = commands5.length; p-- > 0;) {
                    if (commands5[p] != null) {
                        vx.insertElementAt(commands5[p], 0);
                    }
                }
            }
        }

        Command[] result = new Command[vx.size()];
        vx.copyInto(result);
        return result;
    }

    /**
     * Without a listener of its own, OK reports acceptance to the container's listener and any
     * other command goes to the container's command listener; both paths need a ScrollContainer
     * parent.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (commandListener != null) {
            super.commandAction(cmd, d);
        } else {
            if (cmd.getCommandType() == Command.OK) {
                if (page != null) {
                    if (page.containerListener != null) {
                        page.containerListener.accepts(page, this);
                    }
                }
            } else {
                page.commandListener.commandAction(cmd, d);
            }
        }
    }

    /**
     * A parent that is not a ScrollContainer leaves page at its earlier value.
     */
    public final void setParent(UiComponent item) {
        super.setParent(item);

        if (item instanceof ScrollContainer) {
            page = (ScrollContainer) item;
        }
    }

    /**
     * A link counts as visible when its start y, converted into the container's coordinates, and
     * that y plus a font-0 line height both pass hitTestViewport. A link without a laid-out
     * position is never visible.
     */
    private boolean isLinkVisible(int link) {
        if (links == null || page == null) {
            return false;
        }
        if (link < 0) {
            return false;
        }
        if (links.size() <= link) {
            return false;
        }

        Object[] item = (Object[]) links.elementAt(link);

        if (item == null) {
            return false;
        }

        if (item[3] == null) {
            return false;
        }

        int y1 = ((Integer) item[3]).intValue() + baseY - page.posY;
        int y2 = y1 + TextRenderer.getLineHeight(0);

        if (!page.hitTestViewport(2, y1) || !page.hitTestViewport(2, y2)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the lowest visible link index, or -1.
     */
    public final int findFirstVisibleLink() {
        if (getScrollPos() == 0) {
            return -1;
        }

        int u = getScrollPos();

        for (int i = 0; i < u; i++) {
            if (isLinkVisible(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Scans back from the last link and returns the highest visible index, or -1.
     */
    public final int findLastVisibleLink() {
        if (getScrollPos() == 0) {
            return -1;
        }

        for (int i = getScrollPos() - 1; i >= 0; i--) {
            if (isLinkVisible(i)) {
                return i;
            }
        }

        return -1;
    }

    public final void onDeleteKey() {
    }

    /**
     * Calls reset on each GridCell resource; images and null entries are skipped.
     */
    public final void onShow3() {
        if (resources != null) {
            for (int i = 0; i < resources.length; i++) {
                if (resources[i] instanceof GridCell) {
                    ((GridCell) resources[i]).reset();
                }
            }
        }
    }

    public final boolean onFocusChanged(boolean fwd) {
        return false;
    }

    /**
     * Repaints only when the return code is 0.
     */
    public final void onLoaded(TreeNode source, int returnCode, String fn) {
        if (returnCode == 0) {
            invalidate();
        }
    }

    /**
     * Clears the given bits; bits that affect layout take effect at the next relayout.
     */
    public final void clearFlags(int f) {
        flags &= ~f;
    }

    private static String convertHtmlLinks(String text, boolean fti) {
        if (text == null) {
            return text;
        }

        int shortcuts = 0;
        int last = 0;
        int temp = 0;
        StringBuffer copied = new StringBuffer();
        int a1 = text.indexOf("<a", 0);
        int a2;

        while (a1 != -1 && (a2 = text.indexOf("</a>", a1 + 1)) != -1) {
            copied.append(text.substring(last, a1));
            last = a1;
            int href;
            int hs;
            int h;

            if ((href = text.indexOf("href", a1 + 1)) != -1 && href <= a2
                    && (hs = text.indexOf("\"", href + 1)) != -1 && hs <= a2
                    && (h = text.indexOf("\"", hs + 1)) != -1 && h <= a2) {
                String destination = text.substring(hs + 1, h);
                String sig = null;
                // Later searches start after the href value, so sig is only found when it comes
                // after href.
                a1 = h;
                int sigStart;

                if ((sigStart = text.indexOf("sig=", a1 + 1)) != -1 && sigStart < a2) {
                    int sigOpen = text.indexOf("\"", sigStart + 1);
                    int sigClose = text.indexOf("\"", sigOpen + 1);
                    sig = text.substring(sigOpen + 1, sigClose);
                    a1 = sigClose;
                }

                int tagEnd;

                if ((tagEnd = text.indexOf(">", a1)) != -1 && tagEnd < a2) {
                    String mid = text.substring(tagEnd + 1, a2);
                    boolean convert = false;

                    if (destination.startsWith("http://") || destination.startsWith("mailto:") || destination.startsWith("tel:")) {
                        convert = true;
                    }

                    if (convert) {
                        if (!fti) {
                            copied.append('\u001b').append("A:").append(destination);

                            if (sig != null) {
                                copied.append(" ").append(sig);
                            }

                            copied.append('\u001b').append(mid).append('\u001b').append("A0").append('\u001b');
                        } else {
                            copied.append("{A:").append(destination).append("}").append(mid).append("{A0}");
                        }
                    } else {
                        copied.append(mid);
                    }

                    // Counted so that the rebuilt text replaces the input only when at least one
                    // anchor was handled.
                    shortcuts++;
                    last = a2 + 4;
                    a1 = text.indexOf("<a", a2);
                }
            }

            if (last != a2 + 4) {
                a1 = text.indexOf("<a", last + 1);
            }
        }

        if (shortcuts > 0) {
            if (last < text.length()) {
                copied.append(text.substring(last));
            }

            text = copied.toString();
        }

        copied = new StringBuffer();
        int index = 0;
        shortcuts = 0;
        index = text.indexOf("&");

        while (index != -1 && (last = text.indexOf(";", index + 1)) != -1) {
            shortcuts++;
            copied.append(text.substring(temp, index));

            // &amp; spans four characters up to the semicolon, and &lt; and &gt; span three; only
            // the first letter is checked, and any other entity is copied unchanged. Example: a
            // &lt; b becomes a < b.
            if (last - index == 4 && (text.charAt(index + 1) == 'a')) {
                copied.append("&");
            } else if (last - index == 3) {
                if (text.charAt(index + 1) == 'l') {
                    copied.append("<");
                } else if (text.charAt(index + 1) == 'g') {
                    copied.append(">");
                } else {
                    copied.append(text.substring(index, last + 1));
                }
            } else {
                copied.append(text.substring(index, last + 1));
            }

            temp = last + 1;
            index = text.indexOf("&", temp);
        }

        if (shortcuts > 0) {
            if (temp < text.length()) {
                copied.append(text.substring(temp));
            }

            text = copied.toString();
        }

        return text;
    }

    /**
     * Builds the shared default OK command list; instances created earlier keep whatever
     * defaultCommands held when they were constructed.
     */
    public static void initCommands() {
        RichText.defaultCommands = new Command[]{new Command(TokenTable.tokenTable[CommonUtils.getScreenCode()], Command.OK, 0)};
    }
}
