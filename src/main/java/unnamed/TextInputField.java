/*
 * Single-line text editor drawn on the game canvas. It keeps the text in a StringBuffer with a
 * caret and turns key presses into characters by multi-tap cycling, direct character codes,
 * digit-only rules or a grouped template. The static key tables come from setKeyTable,
 * setAltKeyChars and setKeySymbols, and initialize builds the shared commands and the template
 * layout the first time an instance is created. onPress sends events 1 and 6 to focus navigation
 * and everything else to processKey, or to a platform TextBox when nativeEdit is set. A pending
 * multi-tap character sits at caretPos until commitPendingChar, the timed check in
 * updateCycleState or the next key moves the caret past it. paint draws the framed box and
 * getCommands2 builds the soft keys that commandAction handles.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// The purpose of this class is to act as both a view of text and a user interface for editing it!
public final class TextInputField extends UiComponent {
    /**
     * Shared by every instance and created by initCommands. initialize calls it only while
     * editCommand is still null, so these are built once per run.
     */
    private static Command backCommand = null;

    /**
     * Null when AppConfig.HasDedicatedBackspace holds. getCommands2 and commandAction both allow
     * for that null.
     */
    private static Command clearCommand = null;

    /**
     * Its type is CANCEL when a dedicated backspace exists and ITEM otherwise. commandAction uses
     * it to wipe the whole text.
     */
    private static Command cancelCommand = null;

    private static Command optionsCommand = null;

    private static Command editCommand = null;

    /**
     * Template for input mode 32. Each run of identical characters forms one group, and paintText
     * draws the template characters over positions not yet typed.
     */
    private static String charGroups;

    /**
     * One row per run in charGroups: {start index, end index (exclusive), x offset, frame width},
     * built by initCharGroups.
     */
    private static int[][] groupRanges;

    /**
     * When true, key presses open a platform TextBox instead of editing in place. initialize sets
     * it when special glyphs are active and input flag bit 512 is clear.
     */
    public boolean nativeEdit = false;

    /**
     * True while a VoiceTextField is attached through attachCompletion. It switches on the
     * updateCompletion calls from paintText and from the cancel command.
     */
    private boolean autoCompleteActive = false;

    /**
     * startCompletion clears it, and updateCompletion sets it again when it reports a new word
     * with acceptFocus. While it is false, a moved word is not repositioned on the completer.
     */
    private boolean autoCompleteFocus = true;

    /**
     * Caret position seen at the previous completion update. updateCompletion compares it with
     * caretPos to detect caret moves.
     */
    private int lastCursor = -1;

    /**
     * Screen x last computed for the word under the caret, -1 when no word is tracked.
     */
    private int completionX = -1;

    private VoiceTextField completer = null;

    /**
     * Word last seen by updateCompletion. Comparing against it avoids sending the same word to the
     * completer twice.
     */
    private String completionText = null;

    /**
     * Holds bit 2048 (search icon area and fill) and bit 4096 (key hint label), copied from the
     * input flags. setKeyHint toggles 4096.
     */
    public int styleFlags;

    public static int lettersFlag = 14;

    public static int passwordFlag = 15;

    /**
     * Number of rows in keyTable. It is 12 by default, matching keyToSlot, and setKeyTable raises
     * it to 16 under BBPortraitInput, because keyToIndex returns slots up to 15.
     */
    private static int slotCount = 12;

    /**
     * Hold time after which a held key rewrites the pending character (updateCycleState) or
     * upper-cases the last typed one (updateAutoRepeat).
     */
    private static final long repeatDelay = AppConfig.SwitchToNumberDelay;

    /**
     * Optional label above the box. Only the constructor that takes a header creates it.
     */
    private RichText headerLabel = null;

    /**
     * Wrapped into wrappedLines by setBounds, and only when the width differs from the last
     * layout.
     */
    private String hintText = null;

    /**
     * Hint text split into lines that fit the component width minus 10 pixels.
     */
    private String[] wrappedLines = null;

    /**
     * Added to the x anchor that updateCompletion passes to the completer.
     */
    private int textOffsetX = 0;

    /**
     * Number of wrapped lines times (line height plus glyph gap).
     */
    private int wrappedHeight = 0;

    /**
     * Y offset of the edit box inside the component: header height plus wrapped hint height plus
     * one glyph gap. paint and getPreferredHeight both recompute it.
     */
    private int preferredHeight = 0;

    /**
     * Height of the edit box: one text line plus padding above and below plus extraTop and
     * extraBottom, set by setBounds.
     */
    private int lineHeight;

    /**
     * Width of the edit frame: component width minus paddingLeft and paddingTop, and minus the
     * search icon area when style bit 2048 is set.
     */
    public int textWidth;

    /**
     * Width used by the last full layout. setBounds returns early when it is unchanged.
     */
    private int lastWidth = 0;

    /**
     * When true, onPress consumes every key without acting on it.
     */
    private boolean inputLocked = false;

    private int extraTop = 0;

    private int extraBottom = 0;

    /**
     * Inner padding of the edit frame, taken from GameCanvas.getFrameExtra(1007). It is static, so
     * each initialize call overwrites it for all instances.
     */
    private static int padding = 3;

    /**
     * Soft-key commands set by setCommands. A non-null value makes the field selectable and is the
     * base list for getCommands2.
     */
    public Command[] commands3 = null;

    /**
     * -1 while caret blinking is stopped. onChildAdded sets a time, and acceptEvent toggles the
     * caret only when this is not -1.
     */
    public long lastTouchTime;

    /**
     * Blink phase of the caret, flipped by acceptEvent. paintText draws the caret only in the
     * visible phase.
     */
    public boolean cursorVisible;

    /**
     * Width of the mode indicator text. paintText keeps this much space free at the right end of
     * the box.
     */
    public static int cursorWidth;

    private static Image searchIcon = null;

    /**
     * Drawn in the hint color when the text is empty and the field has no focus.
     */
    public String placeholder;

    /**
     * Receives text changes through showMessage, and is offered navigation events, commands and
     * focus changes before the default handling.
     */
    public CommandHost inputListener;

    /**
     * Key code that deletes before the caret, set by setKeyTable.
     */
    private static int deleteKeyCode;

    /**
     * Key code that steps through input modes, set by setKeyTable. It is ignored on devices with
     * an ASCII keyboard.
     */
    private static int modeKeyCode;

    /**
     * Set from input flag bit 1, or when every bit of passwordFlag is present. It makes paintText
     * draw '*' and openTextBox use password constraints.
     */
    private boolean maskEnabled;

    /**
     * Per key slot: {characters as given, the same characters upper-cased}. lookupKeyChars picks
     * one of the two by input mode.
     */
    private static String[][] keyTable;

    /**
     * Alternative character lists used for scroll-wheel cycling. prepareKeyChars indexes them by
     * alphabet position on ASCII keyboards and by key slot otherwise.
     */
    private static String[] altKeyChars;
    /**
     * symbolForKey uses entry 0 as the digit row, where a character's position is the digit, and
     * entries 1 to 3 as the characters that yield '#', '*' and '+'.
     */
    private static String[] keySymbols;

    /**
     * Raw flags from the constructor. They limit which modes nextInputMode may pick and gate some
     * filtering in getCommands2.
     */
    private int inputFlags;

    /**
     * Key whose character is pending, or -1 when none is pending.
     */
    private int lastKey;

    /**
     * Characters the pending key cycles through, from lookupKeyChars. It is null when the key has
     * none.
     */
    private String cycleChars;

    /**
     * Alternative characters that updateCycleChar writes over the character at the caret as
     * pressCount changes.
     */
    private String pendingChars;

    /**
     * Holds the full text, including a pending multi-tap character at caretPos.
     */
    private StringBuffer textBuffer;

    /**
     * 2, 4 and 8 are multi-tap modes that differ in letter case, 16 accepts digits, and 32 fills
     * the grouped template.
     */
    private int inputMode;

    /**
     * Capacity given to the constructor, replaced by 8 when input flag 32 is set.
     */
    private int maxLength;

    /**
     * Insertion index from 0 to length. While pendingInsert holds, the pending character sits at
     * this index and the caret passes it only on commit.
     */
    public int caretPos;

    /**
     * Position within cycleChars of the pending character.
     */
    private int cycleIndex;

    /**
     * Index into pendingChars that scroll-wheel steps move. updateCycleChar wraps it at both ends.
     */
    private int pressCount;

    /**
     * Time of the last key handled. The 1000 ms multi-tap window and repeatDelay are both measured
     * from it.
     */
    private long lastKeyTime;

    /**
     * True from processKey until onRelease. The hold-based rewrites in updateCycleState and
     * updateAutoRepeat depend on it.
     */
    private boolean keyHeld;

    /**
     * True while the character at caretPos is still cycling and not yet committed.
     */
    private boolean pendingInsert;

    private boolean focusable = true;

    /**
     * Weak reference to a ScrollContainer parent. onPress uses it to move focus to the
     * neighbouring item.
     */
    private WeakValue weakOwner = null;

    /**
     * Raw code of the most recent key given to processKey. Scroll-wheel stepping and the
     * auto-repeat checks read it.
     */
    private int lastKeyCode = -1;

    /**
     * True during scroll-wheel cycling. paintText then shows the character at the caret unmasked,
     * and onRelease ends it.
     */
    private boolean editingActive = false;

    /**
     * Delay before the first caret-blink timer event scheduled in onChildAdded.
     */
    private long multiTapTimeout = 800;

    /**
     * When true and commands3 is set, getCommands2 returns commands3 unfiltered.
     */
    public boolean forceCommands = false;

    /**
     * When false, multi-tap presses do not report each change through showMessage.
     */
    public boolean notifyOnEdit = true;

    /**
     * Reference time. handleKeyChar stores its millisecond timestamps relative to it so they fit
     * in an int array slot.
     */
    public static final long startTime = System.currentTimeMillis();

    /**
     * Time of the first '0' press in number mode when SupportsHoldInNumberMode holds. 0 means no
     * press is being tracked.
     */
    private long zeroTapTime = 0L;

    /**
     * Builds the shared commands. With a dedicated backspace there is only a CANCEL-type cancel
     * command and no clear command. Otherwise clear takes the CANCEL slot and cancel becomes an
     * ITEM. commandAction compares commands by identity, so these objects must be in place before
     * any field's commands are shown.
     */
    public static void initCommands() {
        backCommand = new Command(TokenTable.tokenTable[46], Command.ITEM, 1);
        editCommand = new Command(TokenTable.tokenTable[86], Command.ITEM, 0);
        optionsCommand = new Command(TokenTable.tokenTable[756], Command.ITEM, 4);

        if (AppConfig.ensureInitialized() && AppConfig.HasDedicatedBackspace) {
            cancelCommand = new Command(TokenTable.tokenTable[45], Command.CANCEL, 2);
            clearCommand = null;
        } else {
            clearCommand = new Command(TokenTable.tokenTable[755], Command.CANCEL, 2);
            cancelCommand = new Command(TokenTable.tokenTable[754], Command.ITEM, 3);
        }
    }

    public static Command getCancelCommand() {
        return cancelCommand;
    }

    /**
     * Scans the template twice: the first pass counts runs of identical characters to size
     * groupRanges, and the second records each run. With a unit width of 10 and runs of 2, 2 and 4
     * characters, the rows are {0,2,0,30}, {2,4,35,30} and {4,8,70,50}. Each frame is one
     * character wider than its run, and the next one starts at (run+2)*unit minus half a unit. An
     * empty template gives zero groups.
     */
    private static void initCharGroups() {
        charGroups = TokenTable.tokenTable[85];
        int index = 0;
        int groupCount = 0;
        int start = 0;
        int end = 0;
        for (; start < charGroups.length(); start = end) {
            char ch = charGroups.charAt(start);
            end = start;
            do
                end++;
            while (end < charGroups.length() && ch == charGroups.charAt(end));
            groupCount++;
        }
        groupRanges = new int[groupCount][];
        // Width of "w" in style 2 is the unit for every group offset and frame width.
        int charWidth = TextRenderer.measureText("w", 2);
        index = 0;
        int xOffset = 0;
        start = 0;
        for (; start < charGroups.length(); start = end) {
            char ch = charGroups.charAt(start);
            end = start;
            do
                end++;
            while (end < charGroups.length() && ch == charGroups.charAt(end));
            groupRanges[index++] = new int[]{ start, end, xOffset, (end - start + 1) * charWidth };
            xOffset = (int) (xOffset + ((end - start + 2) * charWidth - 0.5 * charWidth));
        }
    }

    /**
     * Fills keyTable with each key's characters in given and upper case. Null entries become ""
     * and are also written back into the caller's array. Keys beyond slotCount are ignored, and
     * slots past keys.length stay null, so lookupKeyChars returns null for them. The delete and
     * mode key codes are stored here too.
     */
    public static void setKeyTable(String[] keys, int delKeyCode, int chModKeyCode) {
        if (AppConfig.BBPortraitInput) {
            slotCount = 16;
        }
        keyTable = new String[slotCount][];
        int maxSlots = Math.min(slotCount, keys.length);
        for (int index = 0; index < maxSlots; index++) {
            if (keys[index] == null) {
                keys[index] = "";
            }
            keyTable[index] = new String[]{ keys[index], keys[index].toUpperCase() };
        }
        deleteKeyCode = delKeyCode;
        modeKeyCode = chModKeyCode;
    }

    /**
     * Copies the alternative character lists. A null entry becomes "", both in the copy and in the
     * caller's array.
     */
    public static void setAltKeyChars(String[] chars) {
        altKeyChars = new String[chars.length];
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == null) {
                chars[i] = "";
            }
            altKeyChars[i] = new String(chars[i]);
        }
    }

    /**
     * Copies the symbol lists in the same way. symbolForKey can read entries up to index 3, so
     * those entries must be present.
     */
    public static void setKeySymbols(String[] chars) {
        keySymbols = new String[chars.length];
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == null) {
                chars[i] = "";
            }
            keySymbols[i] = new String(chars[i]);
        }
    }

    /**
     * Resets all editing state for a new value, and builds the shared commands and template layout
     * when they are missing. The length check runs before flag 32 caps maxLength at 8, so under
     * flag 32 a value up to capacity is accepted.
     */
    private void initialize(int capacity, String value, int inputFlags) {
        paddingLeft = ResourceConfig.horizontalMargin;
        paddingTop = ResourceConfig.horizontalMargin;
        // nativeEdit is chosen once here, and onPress, paintText and getCommands2 all branch on
        // it.
        nativeEdit = TextRenderer.isSpecialGlyphsActive() && (inputFlags & 512) == 0;
        if (editCommand == null) {
            initCommands();
        }
        if (charGroups == null) {
            initCharGroups();
        }
        lastTouchTime = -1L;
        cursorVisible = false;
        // cursorWidth is static, so each new field recomputes it for all fields.
        cursorWidth = TextRenderer.measureText(TokenTable.tokenTable[13], 2);
        padding = GameCanvas.getFrameExtra(1007);
        if (value.length() > capacity) {
            throw new IllegalArgumentException("initText length > maxLength");
        }
        textBuffer = new StringBuffer(value);
        caretPos = textBuffer.length();
        maxLength = capacity;

        if ((inputFlags & 32) != 0) {
            maxLength = 8;
        }
        pendingInsert = false;
        lastKey = -1;
        cycleChars = null;
        keyHeld = false;
        maskEnabled = false;
        this.inputFlags = inputFlags;
        if ((inputFlags & 1) != 0 || (inputFlags & passwordFlag) == passwordFlag) {
            maskEnabled = true;
        }
        // Mode precedence: 32 first, then 4, 8, 2 and 16, and 4 when no mode bit is set. For
        // example, flags 8|2 start in mode 8.
        if ((inputFlags & 32) != 0) {
            inputMode = 32;
        } else {
            if ((inputFlags & 4) == 0) {
                if ((inputFlags & 8) != 0) {
                    inputMode = 8;
                } else {
                    if ((inputFlags & 2) != 0) {
                        inputMode = 2;
                    } else {
                        if ((inputFlags & 16) != 0) {
                            inputMode = 16;
                        } else {
                            inputMode = 4;
                        }
                    }
                }
            } else {
                inputMode = 4;
            }
        }
        styleFlags = 0;
        if ((inputFlags & 2048) != 0) {
            styleFlags |= 2048;
        }
        if ((inputFlags & 4096) == 4096) {
            styleFlags |= 4096;
        }
    }

    public TextInputField(int capacity, String initialValue, int inputFlags) {
        initialize(capacity, initialValue, inputFlags);
    }

    /**
     * Alignment for the header is 2 by default, 0 with flag bit 1024, and 4 when bit 2048 is set.
     * Bit 2048 also turns on the search icon area through initialize.
     */
    public TextInputField(int maxLength, String header, String value, int flags) {
        int alignment = 2;
        if ((flags & 1024) > 0) {
            alignment = 0;
        }
        if (header != null) {
            if ((flags & 2048) != 0) {
                alignment = 4;
            }
            headerLabel = new RichText(header, null, alignment, -1, 0);
        }
        initialize(maxLength, value, flags);
    }

    /**
     * Takes effect on the next setBounds with a new width, since that is where the hint is
     * wrapped.
     */
    public final TextInputField setHintText(String text) {
        hintText = text;
        return this;
    }

    /**
     * The listener goes to the inherited commandListener. When it is set, commandAction passes
     * unknown commands to the superclass.
     */
    public final TextInputField setCommands(Command[] commands, ScreenListener listener) {
        commandListener = listener;
        this.commands3 = commands;
        return this;
    }

    /**
     * Y offset of the edit box: header height plus, when hint lines exist, their height and one
     * glyph gap. getPreferredHeight adds the same parts.
     */
    private int measureHeight() {
        int totalHeight = 0;
        if (headerLabel != null) {
            totalHeight = headerLabel.getPreferredHeight();
        }
        if (wrappedLines != null) {
            totalHeight = totalHeight + wrappedHeight + TextRenderer.getGlyphGap(0);
        }
        return totalHeight;
    }

    /**
     * Draws the frames of the edit box with its top at y. Style bit 2048 first fills the whole
     * component with the switcher color. Focus or highlight selects frame skin 1006 instead of
     * 1007.
     */
    private void paintBackground(Graphics g, int y) {
        if ((styleFlags & 2048) != 0) {
            g.setColor(ResourceConfig.switcherFillColor);
            g.fillRect(0, 0, width, height + 1);
        }
        boolean highLight = (highlighted) || (hasFocus);
        int defaultSkin = highLight ? 1006 : 1007;

        // In mode 32 each group gets its own frame at its x offset, so the gaps between groups
        // stay unframed.
        if (inputMode == 32) {
            for (int i = 0; i < groupRanges.length; i++) {
                int[] group = groupRanges[i];
                if ((i + 1 == groupRanges.length) && (group[3] < textWidth)) {
                    // The last group stretches to the end of the text area.
                    GameCanvas.drawSkinFrame(g, group[2] + paddingLeft, y, textWidth - group[2], lineHeight, defaultSkin);
                } else {
                    GameCanvas.drawSkinFrame(g, group[2] + paddingLeft, y, group[3], lineHeight, defaultSkin);
                }
            }
        } else {
            GameCanvas.drawSkinFrame(g, paddingLeft, y, textWidth, lineHeight, defaultSkin);
        }

        // The search area sits right of the text frame, with the icon centred in it. The icon is
        // loaded in setBounds, so setBounds must run before paint when style bit 2048 is set.
        if ((styleFlags & 2048) != 0) {
            GameCanvas.drawSkinFrame(g, paddingLeft + textWidth, y, width - textWidth, lineHeight, 1012);
            g.drawImage(searchIcon, textWidth + (width - textWidth) / 2, lineHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws the box contents with the box top at paddedTop. The steps are: the mode indicator,
     * masking, clipping the text to the box around the caret, drawing it (with the pending
     * character highlighted or the template groups), and finally the caret.
     */
    private void paintText(Graphics g, int padding, int paddedTop) {
        int skin;
        String text = getText();
        String displayText = text;
        int drawY = paddedTop + padding + extraTop;
        // The mode indicator appears only while focused and editing in place, right-aligned inside
        // the space kept by cursorWidth.
        if (hasFocus && !nativeEdit) {
            String indicator = "";
            skin = TextRenderer.getColorStyle(2);
            switch (inputMode) {
                case 2:
                    indicator = TokenTable.tokenTable[14];
                    break;
                case 4:
                    indicator = TokenTable.tokenTable[12];
                    break;
                case 8:
                    indicator = TokenTable.tokenTable[13];
                    break;
                case 16:
                    indicator = TokenTable.tokenTable[15];
                    break;
            }

            // Drawn unless HideABCIndicator is set, though a field whose flags are exactly 16
            // still shows it. It is hidden while the key-hint style is on and the field is empty.
            if ((!AppConfig.HideABCIndicator || (inputFlags == 16))
                    && ((styleFlags & 4096) == 0 || (textBuffer.length() > 0))) {
                TextRenderer.drawText(indicator, skin, ResourceConfig.abcIndicatorColor, textWidth - cursorWidth
                        - 1, drawY, g);
            }
        }

        // Mask the text, showing only the character being entered
        if (maskEnabled && text.length() > 0) {
            // While a character is pending or being wheel-cycled, the character at caretPos stays
            // readable. For example, "abc" with caret 2 shows "**c".
            displayText = "";
            if ((pendingInsert || editingActive) && hasFocus) {
                for (int i = 0; i < text.length(); i++) {
                    if (i == caretPos) {
                        displayText = displayText + text.charAt(i);
                    } else {
                        displayText = displayText + "*";
                    }
                }
            } else {
                for (int i = 0; i < text.length(); i++) {
                    displayText += "*";
                }
            }
        }

        // Text starts one space width right of the frame edge.
        int renderWidth = 0;
        renderWidth = TextRenderer.measureText(" ", TextRenderer.getColorStyle(0));
        int renderX = renderWidth + paddingLeft;
        // Pixel width available for text: the frame width minus the leading space, 4 pixels and
        // the indicator width. The placeholder gets the indicator width back because no indicator
        // is drawn without focus.
        int maxOverflow = textWidth - renderX - (4 + cursorWidth);
        if ((text.length() == 0) && (!hasFocus) && placeholder != null) {
            displayText = placeholder;
            maxOverflow += cursorWidth;
        }
        if (maxOverflow > 0) {
            skin = TextRenderer.getColorStyle(0);
            String clippedText = displayText;
            int localCaret = caretPos;
            int localLen = displayText.length();
            int processedPrefix = 0;
            // Keeps room for one wide glyph so the highlighted pending character after the caret
            // stays inside the box.
            int multiTapBufferWidth = ((pendingInsert) ? (TextRenderer.measureText("W", skin) + TextRenderer.getGlyphTracking(skin)) : 0);
            if (hasFocus) {
                if (localCaret > localLen) {
                    localCaret = localLen;
                }
                // Drops leading characters one at a time until the text before the caret, plus
                // that reserve, fits. With 10-pixel glyphs, 50 pixels of room and the caret at 8,
                // three characters are dropped: processedPrefix becomes 3 and localCaret 5.
                // processedPrefix later serves as the x reference for completion.
                while ((TextRenderer.measureText(clippedText.substring(0, localCaret), skin) + multiTapBufferWidth > maxOverflow)
                        && (processedPrefix < localLen)) {
                    clippedText = displayText.substring(++processedPrefix, localLen);
                    --localCaret;
                }
            }
            // After scrolling for the caret, characters past the right edge are trimmed.
            while (TextRenderer.measureText(clippedText, skin) > maxOverflow) {
                clippedText = clippedText.substring(0, clippedText.length() - 1);
            }
            // Draws the whole line, then a filled box behind the character at the caret, then that
            // character again in the multi-tap color. Native font mode uses the plain branch.
            if (!TextRenderer.isNativeFontMode() && (pendingInsert) && hasFocus && clippedText.length() > 0) {
                String beforeChar = clippedText.substring(0, localCaret);
                String atChar = clippedText.substring(localCaret, localCaret + 1);
                TextRenderer.drawText(clippedText, skin, ResourceConfig.multiTapLetterColor, renderX, drawY, g);
                int x = TextRenderer.measureText(beforeChar, skin);
                int w = TextRenderer.measureText(atChar, skin) - TextRenderer.getGlyphTracking(skin);
                g.setColor(ResourceConfig.multiTapLetterBgColor);
                g.fillRect(renderX + x - 1, drawY, w + 2, TextRenderer.getLineHeight(skin) + 1);
                TextRenderer.drawText(atChar, skin, ResourceConfig.multiTapStringColor, renderX + x, drawY, g);
            } else {
                int color = TextRenderer.getColor(0);
                if (placeholder != null && placeholder.length() != 0 && text.length() == 0) {
                    color = TextRenderer.getColor(3);
                }
                // Mode 32 draws group by group. Typed characters use the text color and the rest
                // of the template uses the hint color. With groups {0,2}, {2,4}, {4,8} and three
                // characters typed, group one is all typed, group two shows index 2 typed and
                // index 3 from the template, and group three is all template.
                if (inputMode == 32) {
                    int textLength = clippedText.length();
                    int hintColor = TextRenderer.getColor(3);
                    for (int i = 0; i < groupRanges.length; i++) {
                        int[] group = groupRanges[i];
                        if (textLength < group[0]) {
                            // render hint text
                            TextRenderer.drawText(charGroups.substring(group[0], group[1]), skin, hintColor,
                                    renderX + group[2], drawY, g);
                        } else if (textLength < group[1]) {
                            // render text, render hint over
                            TextRenderer.drawText(clippedText.substring(group[0], Math.min(group[1], textLength)),
                                    skin, color, renderX + group[2], drawY, g);
                            TextRenderer.drawText(charGroups.substring(textLength, group[1]), skin, hintColor,
                                    renderX + group[2]
                                    + TextRenderer.measureText(clippedText.substring(group[0], textLength), skin),
                                    drawY, g);
                        } else {
                            // render text
                            TextRenderer.drawText(clippedText.substring(group[0], group[1]), skin, color, renderX
                                    + group[2], drawY, g);
                        }
                    }
                } else {
                    TextRenderer.drawText(clippedText, skin, color, renderX, drawY, g);
                }
            }
            // The caret is hidden while a character is pending, since the highlight marks the
            // position instead.
            if (!pendingInsert && hasFocus && cursorVisible) {
                int caretOffsetX = TextRenderer.measureText(clippedText.substring(0, localCaret), skin);
                g.setColor(ResourceConfig.blinkingCursorColor);
                int virtualX = renderX + caretOffsetX;
                // Groups are separated by gaps, so in mode 32 the caret x is measured from the
                // start of the group that contains it.
                if (inputMode == 32) {
                    for (int i = 0; i < groupRanges.length; i++) {
                        int[] group = groupRanges[i];
                        if (localCaret <= group[1]) {
                            virtualX = renderX + group[2]
                                    + TextRenderer.measureText(clippedText.substring(group[0], localCaret), skin);
                            break;
                        }
                    }
                }
                if (autoCompleteActive) {
                    updateCompletion(processedPrefix, true);
                }
                // Running the timed commit here lets blink-timer repaints commit a pending
                // character once its time has passed.
                updateCycleState();
                g.setColor(0);
                g.fillRect(virtualX, drawY, 2, TextRenderer.getLineHeight(skin));
            }
        }
    }

    /**
     * Paint order: box offset, background frames at that offset, header, wrapped hint lines ending
     * at the box top, the key-hint label below the box, then the text and caret. Graphics
     * translation is put back to posX and posY after each translated drawing.
     */
    public final void paint(Graphics g) {
        preferredHeight = measureHeight();
        paintBackground(g, preferredHeight);

        RichText label;
        int hintColor;
        if (headerLabel != null) {
            // The header's y follows the field's own position through its offset from baseY, so it
            // scrolls with the field.
            headerLabel.posY = posY + headerLabel.baseY - baseY;
            g.translate(headerLabel.posX - posX, headerLabel.posY - g.getTranslateY());
            headerLabel.paint(g);
            g.translate(posX - g.getTranslateX(), posY - g.getTranslateY());
        }

        if (wrappedLines != null) {
            int lineHeight = TextRenderer.getLineHeight(hintColor = TextRenderer.getColorStyle(0));
            int lineGap = TextRenderer.getGlyphGap(hintColor);

            int lineStep = lineHeight + lineGap;
            // Hint lines are placed so that the last one ends where the edit box begins.
            int textY = preferredHeight - wrappedHeight;
            hintColor = TextRenderer.getColorStyle(3);
            for (int i = 0; i < wrappedLines.length; i++) {
                TextRenderer.drawText(wrappedLines[i], hintColor, TextRenderer.getColor(3), 9, textY + i * lineStep, g);
            }
        }
        // Shown only when the key-hint style is on, the field is focused and it is empty. With
        // call-key features the message embeds the skin image through the {I:0} slot, or an empty
        // GridCell when the image is missing.
        if ((styleFlags & 4096) == 4096 && hasFocus && getText().length() == 0) {
            if (AppConfig.UseCallKeySpecialFeatures) {
                Image icon = GameCanvas.loadSkinImage("green_key_1.png");
                Object iconObject = icon == null ? new GridCell("") : icon;
                label = new RichText(CommonUtils.formatString(TokenTable.tokenTable[1506], new Object[]{ "{I:0}" }),
                        new Object[]{ iconObject }, -1, -1, 2816);
            } else {
                label = new RichText(TokenTable.tokenTable[1507], null, -1, -1, 2816);
            }
            // The label goes below the box: posY plus paddingRight, the box offset and the frame
            // padding. getPreferredHeight uses the same paddingRight as a vertical term.
            int virtualHeight = posY + paddingRight + preferredHeight + padding;
            label.setPadding(-1, 0, 0, 0);
            label.setBounds(posX + paddingLeft, virtualHeight, textWidth, 5000);
            int translateYStart = g.getTranslateY();
            g.translate(0, virtualHeight - translateYStart);
            label.paint(g);
            g.translate(posX - g.getTranslateX(), translateYStart - g.getTranslateY());
            if (hasFocus && cursorVisible) {
                g.setColor(ResourceConfig.blinkingCursorColor);
            }
        }
        paintText(g, padding, preferredHeight);
    }

    /**
     * In mode 32 the clip area is cleared first so pixels between the group frames are repainted.
     * The timed commit runs before drawing so the shown text is current.
     */
    public final boolean processKey(int keyCode, Graphics g) {
        if (inputMode == 32) {
            g.setColor(ResourceConfig.graphicsBackground);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        updateCycleState();
        paint(g);
        return true;
    }

    /**
     * Scroll-wheel step, active only in BBMenuStyle. A change of 0 moves to the next alternative
     * and 1 to the previous one, and both rewrite the character through updateCycleChar. onPress
     * maps event 1 to 1 and event 6 to 0.
     */
    private void stepPressCount(int change) {
        if (!isExtendedMode()) {
            return;
        }
        if (0 == change) {
            editingActive = true;
            pressCount = pressCount + 1;
            updateCycleChar(lastKeyCode);
        } else {
            if (1 == change) {
                editingActive = true;
                pressCount = pressCount - 1;
                updateCycleChar(lastKeyCode);
            }
        }
    }

    /**
     * Canvas input stays locked while the event is handled and is unlocked in finally, even if
     * handling throws. Events 1 and 6 cycle alternatives while a key is held with the scroll wheel
     * enabled. Otherwise they go to inputListener first, then step focus: with a ScrollContainer
     * owner, focus is released when a neighbouring focusable item exists, and if none exists the
     * owner handles the event. Any other event edits the text.
     */
    public final boolean onPress(int keyCode, int repeatCount) {
        if (inputLocked) {
            return true;
        }
        GameCanvas.getInstance().lockInput();
        try {
            if (repeatCount == 1 || repeatCount == 6) {
                int cmdType = repeatCount == 1 ? 1 : 0;
                int change = repeatCount == 1 ? -1 : 1;
                if (AppConfig.EnableScrollWheelInput && keyHeld) {
                    stepPressCount(cmdType);
                } else {
                    if (inputListener == null || !inputListener.onPointerPressed(keyCode, repeatCount)) {
                        ScrollContainer parent = null;
                        if (weakOwner != null) {
                            parent = (ScrollContainer) weakOwner.get();
                        }
                        if (parent == null) {
                            UiComponent scroll = getParent();
                            if (scroll != null) {
                                scroll.onPress(keyCode, repeatCount);
                            } else {
                                releaseFocus();
                            }
                        } else {
                            // Event 1 looks backward and event 6 forward from the owner's current
                            // focus index.
                            int newIndex = parent.focusIndex + change;

                            int adjusted = (repeatCount == 1 ? parent.prevFocusable(newIndex) : parent
                                    .nextFocusable(newIndex));
                            if (adjusted != -1) {
                                releaseFocus();
                            } else {
                                parent.onPress(keyCode, repeatCount);
                            }
                        }
                    }
                }
            } else if (nativeEdit) {
                openTextBox();
            } else {
                processKey(keyCode, repeatCount);
                // Short texts and mode 32 also mark the menu dirty, because getCommands2 output
                // changes with empty text and template validity. Longer texts repaint only this
                // field, or the whole canvas at once with Moto_Input.
                if (textBuffer != null && textBuffer.length() > 1 && (inputMode & 32) == 0) {
                    if (AppConfig.Moto_Input) {
                        GameCanvas.getInstance().repaintNow();
                    } else {
                        GameCanvas.getInstance().requestPaint(this);
                    }
                } else {
                    GameCanvas.getInstance().markMenuDirty();
                    GameCanvas.getInstance().requestPaint(this);
                }
            }
        } finally {
            GameCanvas.getInstance().unlockInput();
        }
        return true;
    }

    /**
     * Releases of events 1 and 6 during wheel cycling are ignored, so the held key keeps its state
     * across wheel steps. Any other release ends wheel editing, reports the text, resets
     * pressCount and clears keyHeld.
     */
    public final boolean onRelease(int relevantKey, int eventType) {
        zeroTapTime = 0L;
        if (!editingActive || relevantKey != 1 && relevantKey != 6) {

            if (editingActive) {
                if (inputListener != null) {
                    inputListener.showMessage(textBuffer.toString());
                }
                editingActive = false;
                pressCount = 0;
            }
            keyHeld = false;
        }
        return true;
    }

    /**
     * Repeats only caret-move events 2 and 5, the delete key, and, with SupportsHoldInNumberMode,
     * a held '0' after its first press. That last case lets processKey turn the digit into '+'
     * after 800 ms. Every other repeat is consumed with no effect.
     */
    public final boolean onDrag(int keyCode, int repeatCount) {
        if (repeatCount != 2 && repeatCount != 5 && keyCode != deleteKeyCode
                && (!AppConfig.SupportsHoldInNumberMode || keyCode != 48 || zeroTapTime == 0L)) {
            return true;
        }
        return onPress(keyCode, repeatCount);
    }

    /**
     * Starts caret blinking: timer 0 fires after multiTapTimeout, and lastTouchTime becomes
     * non-negative so acceptEvent toggles the caret. The caret starts hidden.
     */
    public final void onChildAdded(UiComponent child) {
        GameCanvas.getInstance().requestPaint(this);
        GameCanvas.getInstance().scheduleTimer(0, this, multiTapTimeout);
        lastTouchTime = System.currentTimeMillis();
        cursorVisible = false;
    }

    /**
     * Clears the highlight and stops blinking through onChildRemoved.
     */
    public final void unhighlight() {
        highlighted = false;
        onChildRemoved((UiComponent) null);
    }

    /**
     * Cancels timer 0 and sets lastTouchTime to -1, so later timer events no longer toggle the
     * caret.
     */
    public final void onChildRemoved(UiComponent child) {
        GameCanvas.getInstance().cancelTimer(0, this);
        GameCanvas.getInstance().requestPaint(this);
        lastTouchTime = -1L;
    }

    /**
     * Box offset (as in measureHeight) plus the box height, paddingRight and paddingBottom. With
     * call-key features and the key-hint style, the result is at least the icon height. lineHeight
     * is set by setBounds, so before that the box adds nothing.
     */
    public final int getPreferredHeight() {
        preferredHeight = 0;
        if (headerLabel != null) {
            preferredHeight = headerLabel.getPreferredHeight();
        }
        if (wrappedLines != null) {
            preferredHeight += wrappedHeight + TextRenderer.getGlyphGap(0);
        }
        int value = lineHeight + preferredHeight + paddingRight + paddingBottom;
        Image icon;
        if (AppConfig.UseCallKeySpecialFeatures && (styleFlags & 4096) == 4096
                && (icon = GameCanvas.loadSkinImage("green_key_1.png")) != null) {
            value = Math.max(value, icon.getHeight());
        }
        return value;
    }

    /**
     * Own commands come first, then the listener's. Commands of type OK (4) are dropped on empty
     * text unless they are GlyphCommand, and in mode 32 while the text fails isValidDate, unless
     * flag 128 is set. With text present, BACK (2) stays only in native mode and EXIT (7) is
     * dropped. Order: edit, clear and cancel, filtered commands, options, then the command
     * matching token 802.
     */
    public final Command[] getCommands2() {
        Command[] baseCmds = commands3;
        Command[] globalCmds = null;
        if (inputListener != null) {
            globalCmds = inputListener.getCommands();
        }
        if (baseCmds != null && forceCommands) {
            return baseCmds;
        }
        if (globalCmds != null) {
            if (baseCmds == null) {
                baseCmds = globalCmds;
            } else {
                Command[] mergedCmds = new Command[globalCmds.length + baseCmds.length];
                System.arraycopy(baseCmds, 0, mergedCmds, 0, baseCmds.length);
                System.arraycopy(globalCmds, 0, mergedCmds, baseCmds.length, globalCmds.length);
                baseCmds = mergedCmds;
            }
        }
        if (baseCmds != null) {
            Vector cmds = new Vector(5, 5);
            boolean noText = getText().length() == 0;
            Command advCmd = null;
            if (nativeEdit) {
                cmds.addElement(editCommand);
            }
            if (!noText && !nativeEdit) {
                if (clearCommand != null) {
                    cmds.addElement(clearCommand);
                }
                cmds.addElement(cancelCommand);
            }
            for (int i = 0; i < baseCmds.length; i++) {
                if ((inputFlags & 128) == 0
                        && ((noText && baseCmds[i].getCommandType() == 4 && !(baseCmds[i] instanceof GlyphCommand))
                        || (inputMode == 32 && baseCmds[i].getCommandType() == 4 && !CommonUtils
                        .isValidDate(getText(), charGroups)))) {
                    continue;
                }
                // The command matching token 802 is held back and added last. Under BBMenuStyle a
                // priority below 5 is replaced by a new ITEM command with priority 5.
                if (BaseScreen.matchesCommand(baseCmds[i], 802)) {
                    advCmd = baseCmds[i];
                } else {
                    if (!noText) {
                        switch (baseCmds[i].getCommandType()) {
                            case 2:
                                if (nativeEdit) {
                                    break;
                                }
                                continue;
                            case 7:
                                continue;
                        }
                    }
                    cmds.addElement(baseCmds[i]);
                }
            }
            if (!AppConfig.HideInsertSpecInEditControl && !nativeEdit) {
                cmds.addElement(optionsCommand);
            }
            if (advCmd != null && !nativeEdit) {
                if (AppConfig.BBMenuStyle && advCmd.getPriority() < 5) {
                    advCmd = new Command(TokenTable.tokenTable[802], Command.ITEM, 5);
                }
                cmds.addElement(advCmd);
            }
            baseCmds = new Command[cmds.size()];
            cmds.copyInto(baseCmds);
            return baseCmds;
        }
        // Without own or listener commands, a fixed set is returned according to which shared
        // commands exist.
        Command[] cmds;
        if (backCommand != null) {
            if (clearCommand != null) {
                cmds = new Command[]{ clearCommand, backCommand, optionsCommand, cancelCommand };
            } else {
                cmds = new Command[]{ cancelCommand, backCommand, optionsCommand };
            }
        } else if (clearCommand != null) {
            cmds = new Command[]{ clearCommand, optionsCommand, cancelCommand };
        } else {
            cmds = new Command[]{ cancelCommand, optionsCommand };
        }
        return cmds;
    }

    /**
     * Opens a platform TextBox on the current text. Capacity is maxLength, or 1024 when that is 0
     * or less, and masked fields get password constraints. This field is its command listener, so
     * commandAction receives the box's commands and switches the display back to the canvas.
     */
    private void openTextBox() {
        int _maxLength = maxLength > 0 ? maxLength : 1024;
        TextBox tb = new TextBox("", getText(), _maxLength, maskEnabled
                ? (TextField.PASSWORD | TextField.SENSITIVE | TextField.NON_PREDICTIVE) : TextField.ANY);
        tb.setCommandListener(this);
        tb.addCommand(YGo.homeCommand);
        tb.addCommand(new Command(TokenTable.tokenTable[46], Command.ITEM, 0));
        if (AppConfig.BBMenuStyle) {
            tb.addCommand(new Command(TokenTable.tokenTable[47], Command.EXIT, 0));
        }
        YGo.display.setCurrent(tb);
    }

    /**
     * Commands are matched by identity against the shared objects. A long press of clear wipes the
     * text, and a short one is replayed as key keyCodeA. Cancel wipes the text and sends null to a
     * VoiceTextField parent while completion is active. The check for a displayed TextBox comes
     * before options and listener dispatch, so any TextBox command returns to the canvas, and only
     * the one matching token 46 copies the text back.
     */
    public final void commandAction(Command cmd, Displayable from) {
        if (cmd == clearCommand) {
            if (MenuScreen.wasLongPressFired()) {
                setText("");
                if (inputListener != null) {
                    inputListener.showMessage("");
                }
                GameCanvas.getInstance().markMenuDirty();
                GameCanvas.getInstance().requestPaint(this);
            } else {
                onPress(MenuScreen.keyCodeA, -1);
            }
        } else if (cmd == cancelCommand) {
            setText("");
            if (inputListener != null) {
                inputListener.showMessage("");
            }
            UiComponent parentField;
            if (autoCompleteActive && (parentField = getParent()) instanceof VoiceTextField) {
                ((VoiceTextField) parentField).onVoiceResult((Object[]) null);
            }
            GameCanvas.getInstance().markMenuDirty();
            GameCanvas.getInstance().requestPaint(this);
        } else if (cmd == editCommand) {
            openTextBox();
        } else if (YGo.display.getCurrent() != GameCanvas.getInstance()) {
            if (BaseScreen.matchesCommand(cmd, 46)) {
                String text = ((TextBox) from).getString();
                setText(text);
                if (inputListener != null) {
                    inputListener.showMessage(text);
                }
            }
            YGo.display.setCurrent(GameCanvas.getInstance());
            GameCanvas.getInstance().markMenuDirty();
            GameCanvas.getInstance().requestPaint(this);
        } else if (cmd == optionsCommand) {
            openTextBox();
        } else if (commandListener != null) {
            super.commandAction(cmd, from);
        } else if (inputListener == null || !inputListener.onCommand(cmd, from)) {
            if (cmd == backCommand) {
                releaseFocus();
            }
        }
    }

    /**
     * Lays out the header with a provisional height of 100, then with the preferred height it
     * reports for that width. Everything else is recomputed only when the width changes, so hint
     * or style changes at the same width are not laid out again.
     */
    public final void setBounds(int _posX, int _posY, int width, int height) {
        super.setBounds(_posX, _posY, width, height);
        if (width < 0) {
            return;
        }
        int availableHeight = 100;
        if (headerLabel != null) {
            headerLabel.setBounds(_posX, _posY, width, availableHeight);
            headerLabel.setBounds(_posX, _posY, width, headerLabel.getPreferredHeight());
        }
        if (width == lastWidth) {
            return;
        }
        lastWidth = width;
        textWidth = width - paddingLeft - paddingTop;
        if ((styleFlags & 2048) != 0) {
            if (searchIcon == null) {
                searchIcon = GameCanvas.loadImage("icon_search.png");
            }
            // The search area takes the icon width plus the frame extra of skin 1012 on both
            // sides.
            textWidth -= searchIcon.getWidth() + 2 * GameCanvas.getFrameExtra(1012);
        }
        int lineHeight = TextRenderer.getLineHeight(0);
        int stepHeight = lineHeight + TextRenderer.getGlyphGap(0);
        if (hintText != null) {
            wrappedLines = TextRenderer.wrapText(hintText, width - 10, 0);
            wrappedHeight = wrappedLines.length * stepHeight;
        }
        // Box height: text line plus padding above and below plus extraTop and extraBottom.
        this.lineHeight = padding + (padding + lineHeight) + extraBottom + extraTop;
    }

    /**
     * Used only with the BB input flags. A key held past repeatDelay upper-cases the character
     * just entered: the pending one at the caret, or the one before it. Delete keys are excluded.
     * For example, holding a key that typed 'a' turns it into 'A'. Otherwise a pending character
     * is committed after 1000 ms without a held key, and the text is reported.
     */
    private void updateAutoRepeat() {
        if ((!AppConfig.BBLandscapeInput) && (!AppConfig.BBPortraitInput)) {
            return;
        }
        if ((System.currentTimeMillis() - lastKeyTime > repeatDelay) && keyHeld) {
            int target = (pendingInsert) ? caretPos : caretPos - 1;
            if ((lastKeyCode != deleteKeyCode) && (lastKeyCode != AppConfig.DelkeyNotBackspace) && textBuffer.length() > target && target >= 0) {
                String keyString = String.valueOf(textBuffer.charAt(target)).toUpperCase();
                textBuffer.setCharAt(target, keyString.charAt(0));
            }
        } else {
            if (pendingInsert && System.currentTimeMillis() - lastKeyTime > 1000 && (!keyHeld)) {
                ++caretPos;
                cycleIndex = 0;
                lastKey = -1;
                cycleChars = null;
                pendingInsert = false;
                if (inputListener != null) {
                    inputListener.showMessage(textBuffer.toString());
                }
            }
        }
    }

    /**
     * Without the BB input flags: while a digit key is held past repeatDelay with a character
     * pending, a token for that digit is parsed into cycleIndex, stepped back by one, and used to
     * pick the character written at the caret. A parsed 3 writes cycleChars[2], and -1 writes the
     * last character. Keys other than '0' to '9' return unchanged. A pending character idle for
     * 1000 ms without a held key is committed.
     */
    private void updateCycleState() {
        if ((!AppConfig.BBLandscapeInput) && (!AppConfig.BBPortraitInput)) {
            if (pendingInsert && (System.currentTimeMillis() - lastKeyTime > repeatDelay) && keyHeld) {
                String keyName = null;
                switch (lastKey) {
                    case '0':
                        keyName = TokenTable.tokenTable[16];
                        break;

                    case '1':
                        keyName = TokenTable.tokenTable[17];
                        break;

                    case '2':
                        keyName = TokenTable.tokenTable[18];
                        break;

                    case '3':
                        keyName = TokenTable.tokenTable[19];
                        break;

                    case '4':
                        keyName = TokenTable.tokenTable[20];
                        break;

                    case '5':
                        keyName = TokenTable.tokenTable[21];
                        break;

                    case '6':
                        keyName = TokenTable.tokenTable[22];
                        break;

                    case '7':
                        keyName = TokenTable.tokenTable[23];
                        break;

                    case '8':
                        keyName = TokenTable.tokenTable[24];
                        break;

                    case '9':
                        keyName = TokenTable.tokenTable[25];
                        break;
                }
                try {
                    if (keyName == null) {
                        return;
                    }
                    // A token that fails to parse leaves cycleIndex as it was, and the step below
                    // still applies.
                    cycleIndex = Integer.parseInt(keyName);
                } catch (Exception e) {
                }
                if (cycleIndex == -1) {
                    cycleIndex = cycleChars.length() - 1;
                } else {
                    cycleIndex--;
                }
                textBuffer.setCharAt(caretPos, cycleChars.charAt(cycleIndex));
            } else if (pendingInsert && System.currentTimeMillis() - lastKeyTime > 1000 && !keyHeld) {
                ++caretPos;
                cycleIndex = 0;
                lastKey = -1;
                cycleChars = null;
                pendingInsert = false;
                if (inputListener != null) {
                    inputListener.showMessage(textBuffer.toString());
                }
            }
        } else {
            updateAutoRepeat();
        }
    }

    /**
     * Extended handling means scroll-wheel cycling, enabled only in BBMenuStyle.
     */
    private static boolean isExtendedMode() {
        if (AppConfig.BBMenuStyle) {
            return true;
        }
        return false;
    }

    /**
     * Writes pendingChars[pressCount] over the character being cycled, but only when the key is
     * still lastKey. On ASCII keyboards that is the character before the caret, because direct
     * keys already moved the caret. pressCount wraps: with three alternatives, -1 becomes 2 and 3
     * becomes 0.
     */
    private void updateCycleChar(int keyCode) {
        if (!isExtendedMode()) {
            return;
        }
        if (pendingChars != null) {
            if (keyCode == lastKey) {
                if (pressCount >= pendingChars.length()) {
                    pressCount = 0;
                }
                if (pressCount < 0) {
                    pressCount = pendingChars.length() - 1;
                }
                if (AppConfig.DeviceHasAsciiKeyboard) {
                    textBuffer.setCharAt(caretPos - 1, pendingChars.charAt(pressCount));
                } else {
                    textBuffer.setCharAt(caretPos, pendingChars.charAt(pressCount));
                }
            }
            lastKeyTime = System.currentTimeMillis();
        }
    }

    /**
     * Steps 4 → 8 → 2 → 16 → 4 and returns the first mode whose bit is in inputFlags. For example,
     * flags 2|16 starting from mode 4 skip 8 and return 2. After four tries without a match the
     * current mode is kept, and mode 32 is never picked.
     */
    private int nextInputMode() {
        int next = 0;
        int steps = 0;
        int mode = inputMode;
        do {
            if (mode == 4) {
                next = 8;
            } else if (mode == 8) {
                next = 2;
            } else if (mode == 2) {
                next = 16;
            } else {
                next = 4;
            }
            if ((next & inputFlags) != 0) {
                return next;
            }
            mode = next;
        } while (next != inputMode && ++steps < 4);

        return inputMode;
    }

    /**
     * Under BBPortraitInput, maps 137 to '#' and 128 (or 130 with BBPortrait7130) to '*'. Other
     * codes pass through unchanged.
     */
    private static int remapSoftKey(int key) {
        if (AppConfig.BBPortraitInput) {
            if (key == 137) {
                return 35;
            } else if (key == (AppConfig.BBPortrait7130 ? 130 : 128)) {
                return 42;
            }
        }
        return key;
    }

    /**
     * Maps a code found in the table to '0' plus its position, so 69 gives '1'. Codes not in the
     * table are returned unchanged.
     */
    private static int asciiToDigit(int key) {
        int[] phoneKeys = new int[]{ 32, 69, 84, 85, 68, 71, 74, 67, 66, 77 };
        for (int i = 0; i < phoneKeys.length; i++) {
            if (phoneKeys[i] == key) {
                return '0' + i;
            }
        }
        return key;
    }

    /**
     * The same six codes that keyToIndex maps to slots 10 to 14.
     */
    private static boolean isAlphaKey(int keyCode) {
        switch (keyCode) {
            case 97:
            case 108:
            case 111:
            case 113:
            case 121:
            case 122:
                return true;

            default:
                return false;
        }
    }

    /**
     * Portrait slot layout: digits give 0 to 9, 113 gives 10, 111 gives 11, 97 gives 12, 108 gives
     * 13, 121 and 122 give 14, and '*' gives 15 except with BBPortrait7130. Any other code gives
     * -1.
     */
    private static int keyToIndex(int keyCode) {
        int index = -1;

        switch (keyCode) {
            case 42:
                if (!AppConfig.BBPortrait7130) {
                    index = 15;
                }
                break;

            case 97:
                index = 12;
                break;

            case 108:
                index = 13;
                break;

            case 111:
                index = 11;
                break;

            case 113:
                index = 10;
                break;

            case 121:
            case 122:
                index = 14;
                break;

            default:
                if (keyCode >= 48 && keyCode <= 57) {
                    index = keyCode - 48;
                }
                break;
        }
        return index;
    }

    /**
     * Default slot layout: digits give 0 to 9, '*' gives 10 and '#' gives 11, fitting the default
     * 12 rows. Other codes give -1.
     */
    private static int keyToSlot(int key) {
        if (AppConfig.BBPortraitInput) {
            return keyToIndex(key);
        }
        switch (key) {
            case 42:
                return 10;
            case 35:
                return 11;
        }
        return (key >= 48 && key <= 57) ? key - 48 : -1;
    }

    /**
     * Mode 2 takes the upper-case set at a word boundary and the given set elsewhere, mode 4 the
     * given set, and mode 8 the upper-case set. Other modes, unknown keys, and rows that are
     * missing or not yet loaded give null.
     */
    private static String lookupKeyChars(int mode, int keyCode, boolean wordBoundary) {
        String[] base = null;
        String result = null;
        int slot = keyToSlot(keyCode);
        if (slot == -1) {
            return result;
        }
        if (keyTable != null) {
            base = keyTable[slot];
        }
        if (base != null) {
            switch (mode) {
                case 2:
                    result = wordBoundary ? base[1] : base[0];
                    break;

                case 4:
                    result = base[0];
                    break;

                case 8:
                    result = base[1];
                    break;
            }
        }
        return result;
    }

    /**
     * Decides which keys go through multi-tap. In portrait layout: digits, the alpha keys, and '*'
     * and '#' unless BBPortrait7130. On ASCII keyboards: only '*' and '#', and none in landscape.
     * Otherwise: digits, '*' and '#'.
     */
    private static boolean isCycleKey(int keyCode) {
        boolean isDigit = keyCode >= 48 && keyCode <= 57;
        boolean isSymbol = keyCode == 42 || keyCode == 35;
        if (AppConfig.BBPortraitInput) {
            if (isSymbol && !AppConfig.BBPortrait7130 || isDigit || isAlphaKey(keyCode)) {
                return true;
            }
            return false;
        }
        if (AppConfig.DeviceHasAsciiKeyboard) {
            if (AppConfig.BBLandscapeInput) {
                return false;
            }
            return isSymbol;
        }
        if (isSymbol || isDigit) {
            return true;
        }
        return false;
    }

    /**
     * A key's position in keySymbols[0] gives a digit, so a match at index 3 returns '3'. The
     * upper-cased list is tried next, with 121 and 122 and their capitals 89 and 90 treated as
     * interchangeable. Membership in entries 1, 2 or 3, or the literal codes 35, 42 and 43, gives
     * '#', '*' or '+'. Otherwise '\0' is returned.
     */
    private static char symbolForKey(int keyCode) {
        if (keySymbols == null) {
            return '\0';
        }
        int pos = keySymbols[0].indexOf(keyCode);
        if (pos < 0) {
            if (keyCode == 121) {
                pos = keySymbols[0].indexOf(122);
            } else if (keyCode == 122) {
                pos = keySymbols[0].indexOf(121);
            }
        }
        if (pos >= 0) {
            return (char) ('0' + pos);
        }
        pos = keySymbols[0].toUpperCase().indexOf(keyCode);
        if (pos < 0) {
            if (keyCode == 89) {
                pos = keySymbols[0].indexOf(122);
            } else if (keyCode == 90) {
                pos = keySymbols[0].indexOf(121);
            }
        }
        if (pos >= 0) {
            return (char) ('0' + pos);
        }
        if (keyCode == 35 || keySymbols[1].indexOf(keyCode) >= 0 || keySymbols[1].toUpperCase().indexOf(keyCode) >= 0) {
            return '#';
        }
        if (keyCode == 42 || keySymbols[2].indexOf(keyCode) >= 0 || keySymbols[2].toUpperCase().indexOf(keyCode) >= 0) {
            return '*';
        }
        if (keyCode == 43 || keySymbols[3].indexOf(keyCode) >= 0 || keySymbols[3].toUpperCase().indexOf(keyCode) >= 0) {
            return '+';
        }
        return '\0';
    }

    // multitap holds: [0] cycle index, [1] input mode, [2] time of last key, [3] last key code
    public static char handleKeyChar(int keyCode, int[] multitap, boolean wordBoundary) {
        // Stateless variant for callers that keep their own state. Mode 16 passes digits through,
        // with symbol mapping in landscape. A cycle key restarts at its first character unless it
        // repeats the last key within 1000 ms of the previous press. With "abc", presses at 0, 400
        // and 900 ms give 'a', 'b' and 'c', and a fourth quick press wraps to 'a'. Other keys are
        // returned as characters when isHighCode accepts them.
        char key;
        key = '\0';
        if (multitap[1] == 16) {
            if (keyCode >= 48 && keyCode <= 57) {
                multitap[0] = -1;
                key = (char) keyCode;
            } else if (AppConfig.BBLandscapeInput) {
                key = symbolForKey(keyCode);
            }
        } else {
            if (isCycleKey(keyCode)) {
                String keyChars = lookupKeyChars(multitap[1], keyCode, wordBoundary);
                if (keyCode != multitap[3] || System.currentTimeMillis() - startTime - multitap[2] >= 1000) {
                    multitap[0] = -1;
                }
                if (keyChars != null && keyChars.length() > 0) {
                    if (++multitap[0] >= keyChars.length()) {
                        multitap[0] = 0;
                    }
                    key = keyChars.charAt(multitap[0]);
                } else {
                    multitap[0] = -1;
                }
            } else {
                int mappedCode = keyCode;
                if (AppConfig.BBPortraitInput) {
                    mappedCode = remapSoftKey(mappedCode);
                }
                if (GameCanvas.isHighCode(mappedCode)) {
                    if (AppConfig.BBPortraitInput) {
                        mappedCode = asciiToDigit(mappedCode);
                    }
                    key = (char) mappedCode;
                }
            }
        }
        multitap[3] = keyCode;
        multitap[2] = (int) (System.currentTimeMillis() - startTime);
        return key;
    }

    /**
     * Main edit step. It records the key and marks it held, then handles, in order: the landscape
     * key that opens the TextBox, delete before the caret, delete at the caret, the mode key,
     * digit and template modes, multi-tap keys, and direct character codes. Events 2 and 5 that
     * nothing consumed move the caret. lastKeyTime is always updated last.
     */
    private void processKey(int keyCode, int eventType) {
        boolean consumed = false;
        lastKeyCode = keyCode;
        // The timed commit is skipped for caret-move events, so a pending character is committed
        // by the caret handling at the end and is not also passed by the caret.
        if (eventType != 2 && eventType != 5) {
            updateCycleState();
        }
        keyHeld = true;
        if (AppConfig.BBLandscapeInput && keyCode == 128) {
            openTextBox();
            consumed = true;
        } else {
            if (keyCode == deleteKeyCode) {
                // Committing first makes the pending character count as typed, so it is the one
                // removed. For "ab" with 'c' pending at index 2, the caret moves to 3, index 2 is
                // deleted, and "ab" remains.
                commitPendingChar();
                if (caretPos > 0) {
                    textBuffer.deleteCharAt(--caretPos);
                    if (inputListener != null) {
                        inputListener.showMessage(textBuffer.toString());
                    }
                }
                pendingInsert = false;
                consumed = true;
            } else {
                if (AppConfig.DelkeyNotBackspace != 0 && AppConfig.DelkeyNotBackspace == keyCode) {
                    commitPendingChar();
                    if (caretPos < textBuffer.length()) {
                        textBuffer.deleteCharAt(caretPos);
                        if (inputListener != null) {
                            inputListener.showMessage(textBuffer.toString());
                        }
                    }
                    pendingInsert = false;
                    consumed = true;
                } else {
                    if (keyCode == modeKeyCode && !AppConfig.DeviceHasAsciiKeyboard) {
                        setInputMode(nextInputMode());
                        consumed = true;
                    } else {
                        // Digits, '*' and '+' are handled here in mode 16, and in mode 32 while
                        // the text is shorter than maxLength.
                        if (inputMode == 16 || (inputMode == 32 && textBuffer.length() < maxLength)) {
                            char inputKey;
                            if (AppConfig.BBLandscapeInput && (inputKey = symbolForKey(keyCode)) != '\0') {
                                keyCode = inputKey;
                            }
                            // A zero tap in progress blocks digit insertion, so repeated '0'
                            // events from a hold do not add more zeros.
                            if (keyCode >= 48 && keyCode <= 57 && zeroTapTime == 0L) {
                                if (textBuffer.length() < maxLength) {
                                    // insert with an int adds its decimal text, so key 55 inserts
                                    // "7".
                                    textBuffer.insert(caretPos, keyCode - 48);
                                    ++caretPos;
                                    pendingInsert = false;
                                    if (inputListener != null) {
                                        inputListener.showMessage(textBuffer.toString());
                                    }
                                }
                                consumed = true;
                            } else if (keyCode == 42 || (AppConfig.DeviceHasAsciiKeyboard && keyCode == 43)) {
                                textBuffer.insert(caretPos, "+");
                                ++caretPos;
                                pendingInsert = false;
                                consumed = true;
                            }
                            if (AppConfig.SupportsHoldInNumberMode) {
                                // The first '0' records the time. A repeat more than 800 ms later
                                // turns the last character into '+', so holding '0' changes "0" to
                                // "+".
                                if (keyCode == 48) {
                                    if (zeroTapTime == 0L) {
                                        zeroTapTime = System.currentTimeMillis();
                                    } else if (System.currentTimeMillis() - zeroTapTime > 800L) {
                                        textBuffer.setCharAt(textBuffer.length() - 1, '+');
                                        zeroTapTime = 0L;
                                    }
                                }
                            }
                        } else {
                            if (isCycleKey(keyCode)) {
                                // A new key commits any previous pending character and puts the
                                // first character of the new key's list at the caret as pending.
                                // For "abc", key presses give 'a', then 'b' and 'c' within 1000 ms
                                // each, and a fourth quick press wraps to 'a'.
                                if (keyCode != lastKey) {
                                    commitPendingChar();
                                    lastKey = keyCode;
                                    prepareKeyChars(lastKey);
                                    if (cycleChars != null && cycleChars.length() > 0 && textBuffer.length() < maxLength) {
                                        textBuffer.insert(caretPos, cycleChars.charAt(cycleIndex));
                                        pendingInsert = true;
                                        if (notifyOnEdit && inputListener != null) {
                                            inputListener.showMessage(textBuffer.toString());
                                        }
                                    }
                                } else if (System.currentTimeMillis() - lastKeyTime < 1000) {
                                    if (cycleChars != null && cycleChars.length() > 0) {
                                        if (++cycleIndex >= cycleChars.length()) {
                                            cycleIndex = 0;
                                        }
                                        if (textBuffer.length() < maxLength) {
                                            textBuffer.setCharAt(caretPos, cycleChars.charAt(cycleIndex));
                                            if (notifyOnEdit && inputListener != null) {
                                                inputListener.showMessage(textBuffer.toString());
                                            }
                                            pendingInsert = true;
                                        }
                                    } else {
                                        cycleIndex = 0;
                                    }
                                } else if (cycleChars != null && cycleChars.length() > 0 && textBuffer.length() < maxLength) {
                                    textBuffer.insert(caretPos, cycleChars.charAt(cycleIndex));
                                    pendingInsert = true;
                                }
                                lastKeyTime = System.currentTimeMillis();
                                consumed = true;
                            } else {
                                // Direct character codes above highCodeStart, up to 255 or exactly
                                // 0x20AC and excluding 127, are inserted and passed at once with
                                // no pending state. On ASCII keyboards with the scroll wheel,
                                // their alternatives are loaded so the wheel can replace them.
                                int key = keyCode;
                                if (AppConfig.BBPortraitInput) {
                                    key = remapSoftKey(keyCode);
                                }
                                if (key != 127 && key > GameCanvas.highCodeStart && (key <= 255 || key == 0x20ac)) {
                                    pressCount = 0;
                                    int letter = key;
                                    if (AppConfig.BBPortraitInput) {
                                        letter = asciiToDigit(key);
                                    }
                                    if (textBuffer.length() < maxLength) {
                                        textBuffer.insert(caretPos, (char) letter);
                                        if (inputListener != null) {
                                            inputListener.showMessage(textBuffer.toString());
                                        }
                                        pendingInsert = false;
                                        if (AppConfig.DeviceHasAsciiKeyboard && AppConfig.EnableScrollWheelInput) {
                                            prepareKeyChars(key);
                                        }
                                        ++caretPos;
                                    }
                                    lastKeyTime = System.currentTimeMillis();
                                    consumed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Event 2 commits and moves left. Event 5 commits a pending character, which leaves the
        // caret after it, or otherwise moves right.
        if (!consumed && eventType != 0) {
            if (eventType == 2) {
                commitPendingChar();
                if (caretPos > 0) {
                    --caretPos;
                }
            } else if (eventType == 5) {
                if (pendingInsert) {
                    commitPendingChar();
                } else {
                    if (caretPos < textBuffer.length()) {
                        ++caretPos;
                    }
                }
            }
        }
        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Commits any pending character, cuts the text to maxLength and puts the caret at the end.
     * With maxLength 8, "123456789" becomes "12345678".
     */
    public final void setText(String text) {
        commitPendingChar();
        if (text.length() > maxLength) {
            textBuffer = new StringBuffer(text.substring(0, maxLength));
        } else {
            textBuffer = new StringBuffer(text);
        }
        caretPos = textBuffer.length();
    }

    public final String getText() {
        return textBuffer.toString();
    }

    /**
     * While a character is pending, returns the buffer without its final character, except that a
     * one-character buffer is returned whole. Otherwise returns the full text.
     */
    public final String getCommittedText() {
        if (pendingInsert) {
            if (textBuffer.length() == 1) {
                return textBuffer.toString();
            } else {
                if (textBuffer.length() >= 2) {
                    return textBuffer.toString().substring(0, textBuffer.length() - 1);
                }
                return "";
            }
        }
        return textBuffer.toString();
    }

    /**
     * The multi-tap modes keep the pending character and reload the character list of lastKey for
     * the new case. Modes 16 and 32 commit first. Other values are ignored.
     */
    public final void setInputMode(int mode) {
        switch (mode) {
            case 8:
            case 4:
            case 2:
                inputMode = mode;
                prepareKeyChars(lastKey);
                return;

            case 32:
            case 16:
                commitPendingChar();
                inputMode = mode;
                return;
        }
    }

    /**
     * Moves the caret past the pending character and clears all cycle state. It does nothing when
     * no character is pending.
     */
    private void commitPendingChar() {
        if (pendingInsert) {
            ++caretPos;
            cycleIndex = 0;
            pendingInsert = false;
            cycleChars = null;
            lastKey = -1;
        }
    }

    /**
     * True at the start of the text or after a space, newline, '.' or tab. For "hi. " with the
     * caret at 4 it returns true, so mode 2 picks upper case.
     */
    private boolean isWordBoundary() {
        if (caretPos == 0) {
            return true;
        }
        if (caretPos - 1 < textBuffer.length()) {
            switch (textBuffer.charAt(caretPos - 1)) {
                case ' ':
                case '\n':
                case '.':
                case '\t':
                    return true;
            }
        }
        return false;
    }

    /**
     * Loads the lists for a key. With the scroll wheel on an ASCII keyboard, letters pick
     * altKeyChars by alphabet position (a or A is 0) and become lastKey, and cycleChars is left as
     * it was. Otherwise the slot picks pendingChars when wheel support is on, and cycleChars
     * follows mode and word boundary. Keys without a slot clear cycleChars unless that ASCII wheel
     * setup applies.
     */
    private void prepareKeyChars(int keyCode) {
        int slot = keyToSlot(keyCode);
        if (slot == -1 && (!AppConfig.EnableScrollWheelInput || !AppConfig.DeviceHasAsciiKeyboard)) {
            cycleChars = null;
            return;
        }
        if (AppConfig.EnableScrollWheelInput) {
            if (AppConfig.DeviceHasAsciiKeyboard) {
                int index = -1;
                if (keyCode > 96 && keyCode < 123) {
                    index = keyCode - 97;
                } else if (keyCode > 64 && keyCode < 91) {
                    index = keyCode - 65;
                }
                if (index > -1 && altKeyChars != null && index < altKeyChars.length) {
                    lastKey = keyCode;
                    pendingChars = altKeyChars[index];
                }
                return;
            }
            if (altKeyChars != null) {
                if (slot < altKeyChars.length) {
                    pendingChars = altKeyChars[slot];
                }
            }
        }
        cycleChars = lookupKeyChars(inputMode, keyCode, isWordBoundary());
    }

    public final boolean isFocusable() {
        return focusable;
    }

    /**
     * Only ScrollContainer parents are remembered. Setting another parent type keeps any earlier
     * weakOwner.
     */
    public final void setParent(UiComponent parent) {
        super.setParent(parent);
        if (parent instanceof ScrollContainer) {
            weakOwner = new WeakValue(parent);
        }
    }

    /**
     * Forwards the change only when inputListener is a ScreenListener, and otherwise reports
     * false.
     */
    public final boolean onFocusChanged(boolean focusGained) {
        if (inputListener instanceof ScreenListener) {
            return ((ScreenListener) inputListener).onFocusChanged(focusGained);
        }
        return false;
    }

    public final void onDeleteKey() {
    }

    /**
     * Selectable only with commands set and input flag bit 256 clear.
     */
    public final boolean isSelectable() {
        return commands3 != null && (inputFlags & 256) == 0;
    }

    /**
     * Index 0 gives the field bounds {x, y, width, height}. Any other index gives all -1.
     */
    public final int[] getOffsets(int index) {
        if (index == 0) {
            return new int[]{ posX, posY, width, height };
        }
        return new int[]{ -1, -1, -1, -1 };
    }

    /**
     * Timer 0 toggles the caret when focused, with blinking started, and elapsed time over 750 ms
     * or -1. Every event returns true.
     */
    public final boolean acceptEvent(int id, long elapsed) {
        if (id == 0 && hasFocus && lastTouchTime != -1 && (elapsed > 750 || elapsed == -1)) {
            cursorVisible = !cursorVisible;
            return true;
        }
        return true;
    }

    /**
     * The count includes a pending multi-tap character.
     */
    public final int getLength() {
        return textBuffer.length();
    }

    /**
     * A tap in the search area, right of the box at the box's vertical offset, takes focus and
     * simulates a fire key press and release. Other taps use the default handling.
     */
    public final boolean onDoubleTap(int _posX, int _posY) {
        if ((styleFlags & 2048) != 0
                && CommonUtils
                .containsPoint(_posX - posX, _posY - posY, paddingLeft + textWidth, preferredHeight, width - textWidth, lineHeight)) {
            requestFocus(UiComponent.focused);
            GameCanvas.getInstance().keyPressed(MenuScreen.fireKeyCode);
            GameCanvas.getInstance().keyReleased(MenuScreen.fireKeyCode);
            return true;
        }
        return super.onDoubleTap(_posX, _posY);
    }

    /**
     * -4097 clears only bit 4096 and keeps every other style bit.
     */
    public final void setKeyHint(boolean on) {
        if (on) {
            styleFlags |= 4096;
        } else {
            styleFlags &= -4097;
        }
    }

    /**
     * A null field switches completion off. The cached word and x are reset so the next update
     * reports afresh, and comText, when given, replaces the text through setText.
     */
    public final void attachCompletion(VoiceTextField field, String comText) {
        autoCompleteActive = field != null;
        completer = field;
        completionText = null;
        completionX = -1;
        if (comText != null) {
            setText(comText);
        }
    }

    /**
     * Records the caret so the first update does not treat it as moved. It then computes the
     * current word without notifying the completer and clears autoCompleteFocus.
     */
    public final void startCompletion() {
        if (autoCompleteActive) {
            autoCompleteFocus = false;
            lastCursor = caretPos;
            updateCompletion(0, false);
        }
    }

    /**
     * Finds the word around the caret and tells the completer when the word or its x changes. A
     * trailing space is left out of the limit. Empty text sends null when acceptFocus is true.
     * Leaving either end of the text clears the list, and arriving at an end rebuilds it. Only a
     * caret strictly inside the text reaches the word search.
     */
    private void updateCompletion(int textX, boolean acceptFocus) {
        if (completer == null) {
            return;
        }
        int limit = textBuffer.length();
        if (limit < 0) {
            limit = 0;
        }
        if (limit > 0) {
            if (textBuffer.charAt(textBuffer.length() - 1) == ' ') {
                limit = textBuffer.length() - 1;
            }
        }
        if (limit == 0) {
            if (acceptFocus) {
                completer.onVoiceText(null);
            }
            return;
        }
        if (lastCursor != caretPos) {
            if (lastCursor == 0 || lastCursor == limit) {
                completer.clearVoiceList();
            }
            lastCursor = caretPos;
            if (caretPos == 0 || caretPos == limit) {
                completionX = -1;
                completionText = null;
                completer.rebuildFromVoice();
            }
        }
        if (caretPos <= 0 || caretPos >= limit) {
            return;
        }
        // Find the bounds of the word around the caret
        int min = caretPos - 1;
        int max = caretPos;
        while (max < limit) {
            char ch = textBuffer.charAt(max);
            if (ch <= '/' || ch >= ':') {
                if (ch <= 'A') {
                    break;
                }
            }
            ++max;
        }
        while (min > 0) {
            char ch = textBuffer.charAt(min);
            if (ch <= '/' || ch >= ':') {
                if (ch <= 'A') {
                    break;
                }
            }
            --min;
        }
        // min stops on the separator and is stepped past it. When the scan reached index 0 that
        // character is kept.
        if (min < max && min != 0) {
            ++min;
        }
        String snapshot = textBuffer.toString();
        String word = snapshot.substring(min, max);
        // textX is the first visible character index from paintText. The anchor moves right by the
        // width of the hidden text between textX and the word start, or left when the word starts
        // before textX.
        int anchor = posX + paddingLeft + textOffsetX;
        if (textX > min) {
            int fontStyle = TextRenderer.getColorStyle(0);
            anchor -= TextRenderer.measureText(snapshot.substring(min, textX), fontStyle);
        } else if (textX < min) {
            int fontStyle = TextRenderer.getColorStyle(0);
            anchor += TextRenderer.measureText(snapshot.substring(textX, min), fontStyle);
        }
        // A new word is stored and, with acceptFocus, sent with its x. An unchanged word only
        // moves the suggestions, and only while autoCompleteFocus holds.
        if (!word.equals(completionText)) {
            completionX = anchor;
            completionText = word;
            if (acceptFocus) {
                autoCompleteFocus = true;
                completer.onVoiceText(completionText);
                completer.resetSuggestions(completionX);
            }
        } else {
            if (completionText.length() > 0) {
                if (completionX != anchor) {
                    completionX = anchor;
                    if (acceptFocus && autoCompleteFocus) {
                        completer.resetSuggestions(completionX);
                    }
                }
            }
        }
    }

    /**
     * Positions outside 0 to length are ignored. A pending character is not committed.
     */
    public final void setCaret(int location) {
        if (location >= 0 && location <= textBuffer.length()) {
            caretPos = location;
        }
    }
}
