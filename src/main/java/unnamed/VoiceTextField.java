/*
 * Text field with a drop-down list of suggestions, where the body is either an editable
 * TextInputField or, in voiceMode, a read-only SelectionItem. Suggestions come from
 * caller-supplied items, from word dictionaries kept in Storage under keys "DIC" plus a flag bit,
 * or from speech results. rebuildSuggestions turns wordItems into a fresh ScrollContainer, and
 * openPopup and closePopup push and pop that container on the navigation stack by id. When the
 * user picks an item, accepts writes it back into the body. Voice results are stored in
 * voiceResult and used by onVoiceText and accepts to swap in a single word or a whole sentence.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class VoiceTextField extends UiComponent implements Handler, CommandHost {

    /**
     * Bit in voiceFlags that makes an OK command on an empty field open the suggestion list
     * instead of passing the command on.
     */
    public static int ignoreMask = 0x80;
    public UiComponent body = null;

    private Vector wordItems = null;

    /**
     * Replaced with a new container by every rebuildSuggestions call, so callers close the popup
     * first or refresh it afterwards.
     */
    public ScrollContainer suggestionList = null; //Popup container
    private int popupId = 0;
    /**
     * Set by openPopup from the field's screen position. onPointerPressed and onFlagChanged use it
     * to tell whether an event came from the list's side.
     */
    private boolean popupBelow = true;
    private Command cmdSelect = null;
    private Command cmdDone = null;
    private Command cmdVoice = null;
    public static int wordType = 0;
    public static int textType = 2;

    public int voiceFlags = 0;
    private boolean splitWords = true;
    public boolean popupShown = false;
    /**
     * 4 draws the body without a frame or padding. 1 and 2 add a skin frame with padding, and 2
     * also lays out the hint below the body.
     */
    public int layoutMode = 4;

    public RichText hintItem;
    private int padding = 0;
    private int preferredHeight = 0;

    public Command[] commands5 = null;
    public boolean voiceMode = false;
    public boolean dismissed = false;

    public UiComponent selectedItem = null;
    public int selectedIndex = -1;
    private CommandHost listener;

    public boolean voiceActive = false;
    public boolean voiceLocked = false;
    /**
     * Index into voiceResult[1] of the word list whose alternatives are currently in wordItems. It
     * is -1 when none is.
     */
    private int activeWordList = -1;
    /**
     * Set by onVoiceResult to a 4-element array. Element 1 holds word lists, each of which is an
     * array of entries. Element 2 holds sentence alternatives. Entry 0 of each list is the choice
     * currently shown in the text.
     */
    public Object[] voiceResult = null;

    public VoiceTextField(String text, UiComponent[] suggestions, int mode, RichText hint,
                          int inputMode) {
        this.cmdSelect = new Command(TokenTable.tokenTable[0x0036], Command.OK, 0);
        this.cmdDone = new Command(TokenTable.tokenTable[0x002B], Command.CANCEL, 42);
        this.cmdVoice = new GlyphCommand(TokenTable.tokenTable[0x0057], Command.ITEM, 0, -1);
        this.layoutMode = mode;
        this.hintItem = hint;
        // A non-positive input mode falls back to letters with 0x10 added.
        if (inputMode <= 0) {
            inputMode = TextInputField.lettersFlag | 0x10;
        }
        this.body = new TextInputField(140, text, inputMode);
        ((TextInputField) this.body).setPadding(0, 0, 0, 0);
        this.body.setParent(this);
        ((TextInputField) this.body).inputListener = this;
        initFields();
        if (suggestions != null) {
            for (int i = 0; i < suggestions.length; i++) {
                this.wordItems.addElement(suggestions[i]);
            }
        }
        // An empty prefix matches every item, so all supplied suggestions are listed at first.
        rebuildSuggestions("", -1);
    }

    public VoiceTextField(RichText text, UiComponent[] suggestions) {
        this.cmdSelect = new Command(TokenTable.tokenTable[0x0036], Command.OK, 0);
        this.cmdDone = new Command(TokenTable.tokenTable[0x002B], Command.CANCEL, 42);
        this.cmdVoice = new GlyphCommand(TokenTable.tokenTable[0x0057], Command.ITEM, 0, -1);
        if (text == null) {
            text = new RichText("", null, textType, -1, 256);
        }
        // Bit 0x800 is forced on by building a copy, so the shown text always carries that flag.
        if ((text.flags & 0x800) == 0) {
            text = new RichText(text.text, text.resources, textType, -1, text.flags
                    | 0x800);
        }
        this.body = new SelectionItem(text, 1);
        this.voiceMode = true;
        initFields();
        if (suggestions != null) {
            for (int i = 0; i < suggestions.length; i++) {
                this.wordItems.addElement(suggestions[i]);
            }
        }
        rebuildSuggestions("", -1);
    }

    public VoiceTextField(String text, int vFlags, int mode, RichText hint, int inputMode) {
        this.cmdSelect = new Command(TokenTable.tokenTable[0x0036], Command.OK, 0);
        this.cmdDone = new Command(TokenTable.tokenTable[0x002B], Command.CANCEL, 42);
        this.cmdVoice = new GlyphCommand(TokenTable.tokenTable[0x0057], Command.ITEM, 0, -1);
        this.voiceFlags = vFlags;
        this.layoutMode = mode;
        this.hintItem = hint;
        if (inputMode <= 0) {
            inputMode = TextInputField.lettersFlag | 0x10;
        }
        this.body = new TextInputField(140, text, inputMode);
        ((TextInputField) this.body).setPadding(0, 0, 0, 0);
        this.body.setParent(this);
        ((TextInputField) this.body).inputListener = this;
        initFields();
        loadDictionaries();
        if (text == null) {
            text = "";
        }
        // Unlike the other constructors, the dictionary list is filtered by the initial text from
        // the start.
        rebuildSuggestions(text, -1);
    }

    /**
     * Shared by every constructor after the body exists. padding is the extra size of the skin
     * frame used by layout modes other than 4.
     */
    private void initFields() {
        this.padding = GameCanvas.getFrameExtra(0x03F1);
        this.wordItems = new Vector();
        this.suggestionList = new ScrollContainer();
        setupMenu(this.suggestionList);
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        this.body.setPadding(left, top, right, bottom);
    }

    /**
     * Each list container gets this object as both its item listener and its command listener,
     * with Select and Done as its commands.
     */
    private void setupMenu(ScrollContainer container) {
        container.wrapAround = true;
        container.containerListener = this;
        container.layoutFlags = 10;
        ((UiComponent) container).commandListener = this;
        Command[] cmds = new Command[2];
        cmds[0] = this.cmdSelect;
        cmds[1] = this.cmdDone;
        container.setCommands(cmds);
    }

    /**
     * The frame is drawn at the full preferred height, then the body is painted inside it, offset
     * by padding.
     */
    public final void paint(Graphics g) {
        if (this.layoutMode != 4) {
            GameCanvas.drawSkinFrame(g, 0, 0, this.width, this.preferredHeight, 0x03F1);
            g.translate(this.padding, this.padding);
        }
        this.body.paint(g);
        if (this.hintItem != null) {
            if (this.layoutMode == 2) {
                this.hintItem.setBounds(0, 0, getPreferredWidth(), 5000);
                // Translating by the difference sets the absolute origin to (posX, posY). The next
                // step centres the hint horizontally and places it two paddings plus the body
                // height down.
                g.translate(this.posX - g.getTranslateX(), this.posY - g.getTranslateY());
                g.translate(this.width / 2 - this.hintItem.getPreferredWidth() / 2, 2 * this.padding + this.body.getPreferredHeight());
                this.hintItem.paint(g);
                // Leaves the origin at (posX + padding, posY) for whatever the caller paints next.
                g.translate(this.posX - g.getTranslateX() + this.padding, this.posY - g.getTranslateY());
            }
        }
    }

    public final int getPreferredHeight() {
        return this.preferredHeight;
    }

    /**
     * The state argument is not read. The popup is closed and reopened so that its position is
     * computed again.
     */
    public final void restoreState(Object[] state) {
        refreshPopup();
    }

    /**
     * Each branch sets the body twice. First it uses a tall height of 1000 so the body can measure
     * its preferred height at this width, then it uses that height. For example, with padding 4
     * and a body height of 20, preferredHeight becomes 28.
     */
    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        if (width < 0) {
            return;
        }
        if (this.layoutMode == 1) {
            this.body.setBounds(this.posX + this.padding, this.posY + this.padding, width - 2 * this.padding, 1000);
            this.body.setBounds(this.posX + this.padding, this.posY + this.padding, width - 2 * this.padding, this.body.getPreferredHeight());
            this.preferredHeight = this.body.getPreferredHeight() + 2 * this.padding;
        } else if (this.layoutMode == 2) {
            if (this.hintItem != null) {
                this.body.setBounds(this.posX + this.padding, this.posY + this.padding, width - 2 * this.padding, 1000);
                this.body.setBounds(this.posX + this.padding, this.posY + this.padding, width - 2 * this.padding, this.body.getPreferredHeight());
                // The hint uses this.width, already set by super.setBounds, and sits directly
                // below the body.
                this.hintItem.setBounds(this.posX + this.padding, this.posY + this.padding + this.body.getPreferredHeight(), this.width - 2 * this.padding, 1000);
                this.hintItem.setBounds(this.posX + this.padding, this.posY + this.padding + this.body.getPreferredHeight(), this.width - 2 * this.padding, this.hintItem.getPreferredHeight());
                this.preferredHeight = this.padding + this.body.getPreferredHeight()
                        + this.padding + this.hintItem.getPreferredHeight();
            } else {
                this.body.setBounds(this.posX + this.padding, this.posY + this.padding, width - 2 * this.padding, 1000);
                this.body.setBounds(this.posX + this.padding, this.posY + this.padding, width - 2 * this.padding, this.body.getPreferredHeight());
                this.preferredHeight = this.body.getPreferredHeight() + 2 * this.padding;
            }
        } else {
            this.body.setBounds(this.posX, this.posY, width, 1000);
            this.body.setBounds(this.posX, this.posY, width, this.body.getPreferredHeight());
            this.preferredHeight = this.body.getPreferredHeight();
        }
    }

    public final String getText() {
        return this.body.getText();
    }

    /**
     * Focus is moved within the list first, then the actual child and index are read back.
     * openPopup uses selectedIndex to restore this focus.
     */
    public final void setSelectedItem(UiComponent item) {
        if (item == null) {
            return;
        }
        this.suggestionList.focusOn(item);
        this.selectedItem = this.suggestionList.getFocusedChild();
        this.selectedIndex = this.suggestionList.focusIndex;
    }

    public final void selectSuggestion(int index) {
        if (index < 0) {
            return;
        }
        this.suggestionList.setFocusIndex(index);
        this.selectedItem = this.suggestionList.getFocusedChild();
        this.selectedIndex = this.suggestionList.focusIndex;
    }

    /**
     * Called when an item is chosen from the list. The voiceMode body embeds the item's text. An
     * active voice result either replaces one recognised word or phrase, or replaces the whole
     * text with a sentence. A plain text field simply takes the item's text. Returns false only
     * when voice is active and the field is highlighted, after closing the list.
     */
    public final boolean accepts(ScrollContainer container, UiComponent item) {
        boolean keepPopup = false;
        if (this.voiceMode) {
            int flags = 0;
            if (item instanceof RichText) {
                flags = ((RichText) item).flags;
            }
            ((SelectionItem) this.body).setEmbeddedItem(new RichText(item.getText(), item.getExtras(), textType, -1,
                    flags | 0x800));
            setSelectedItem(item);
        } else if (this.voiceActive) {
            if (this.highlighted) {
                closePopup();
                return false;
            }
            TextInputField inputField = (TextInputField) this.body;
            int insertPos = inputField.caretPos;
            // The phrase path runs only when the caret is neither at 0 nor at text length minus 1,
            // and a word list is active. Other cases fall to the sentence path.
            if (insertPos != 0 && insertPos != inputField.getText().length() - 1
                    && this.activeWordList > -1) {
                // Phrase-level suggestion completion
                Object[] voiceList = (Object[]) ((Object[]) this.voiceResult[1])[this.activeWordList];
                // word keeps the previous top choice, which is what the text currently contains.
                // The loop then swaps the chosen alternative into position 0 of the list.
                Object[] suggestion = (Object[]) voiceList[0];
                String word = (String) suggestion[0];
                for (int i = 1; i < voiceList.length; i++) {
                    suggestion = (Object[]) voiceList[i];
                    if (suggestion[0].equals(item.getText())) {
                        voiceList[i] = voiceList[0];
                        voiceList[0] = suggestion;
                        break;
                    }
                }
                String currentText = inputField.getText();
                // The last occurrence of the old word at or before the caret is the span to
                // replace.
                int wordStart = currentText.lastIndexOf(word, insertPos);
                if (wordStart > -1) {
                    int wordEnd = wordStart + word.length();
                    StringBuffer newText = new StringBuffer(currentText.substring(0, wordStart));
                    newText.append(suggestion[0]);
                    int caretTarget = newText.length();
                    int wordCount = 0;
                    if (suggestion[3] instanceof Integer) {
                        wordCount = ((Integer) suggestion[3]).intValue();
                    }
                    // An alternative covering several words also swallows the following
                    // space-separated tokens. For example, in "new york city" with old word "new"
                    // (end 3) and an alternative of count 2, indexOf(' ', 4) gives 8. The text
                    // becomes the alternative followed by " city".
                    if (wordCount > 1) {
                        wordCount--;
                        int spaceIdx = 0;
                        int textLen = currentText.length();
                        for (int i = 0; i < wordCount; i++) {
                            spaceIdx = currentText.indexOf(' ', wordEnd + 1);
                            if (spaceIdx > 0) {
                                // A space right after wordEnd, such as a doubled space, advances
                                // one character and repeats the same step without counting a word.
                                if (spaceIdx > wordEnd + 1) {
                                    wordEnd = spaceIdx;
                                } else {
                                    wordEnd++;
                                    i--;
                                }
                                if (wordEnd > textLen) {
                                    wordEnd = textLen;
                                    break;
                                }
                            } else {
                                wordEnd = textLen;
                                break;
                            }
                        }
                    }
                    newText.append(currentText.substring(wordEnd));
                    String result = newText.toString();
                    inputField.setText(result);
                    inputField.setCaret(caretTarget);
                    inputField.startCompletion();
                    closePopup();
                    // When the replacement ends the text, the list is rebuilt from the sentence
                    // alternatives and left open. keepPopup stops the close below.
                    if (result.length() == caretTarget) {
                        rebuildFromVoice();
                        keepPopup = true;
                    }
                }
            } else {
                // Full sentence suggestion
                Object[] sentenceList = (Object[]) this.voiceResult[2];
                for (int i = 0; i < sentenceList.length; i++) {
                    Object[] entry = (Object[]) sentenceList[i];
                    // Sentence items were built with joinWords, so joining the entry the same way,
                    // trailing space included, gives an exact match.
                    String sentence = joinWords(entry);
                    if (sentence.equals(item.getText())) {
                        // The accepted sentence is moved to the front of the list.
                        sentenceList[i] = sentenceList[0];
                        sentenceList[0] = entry;
                        inputField.setText(sentence);
                        inputField.setCaret(sentence.length());
                        inputField.startCompletion();
                        break;
                    }
                }
            }
        } else {
            this.body.setText(item.getText());
        }
        if (!keepPopup) {
            closePopup();
        }
        // Focus goes back to the text body in text mode when there are screens on the stack. The
        // read-only body releases focus instead.
        if (!this.voiceMode) {
            if (YGo.navigationStack.hasScreens()) {
                this.body.requestFocus(this);
            }
        } else {
            releaseFocus();
        }
        if (!MessageStackScreen.canShowAlert()) {
            MessageStackScreen.clearActiveAlert();
        }
        return true;
    }

    /**
     * For the read-only body, text wider than the body width minus 2 is shortened with an
     * ellipsis. Flags 2304 (0x900) include the 0x800 bit that the constructor also forces.
     */
    public final void setText(String text) {
        if (this.body instanceof TextInputField) {
            ((TextInputField) this.body).setText(text);
        } else {
            int availWidth = this.body.width - 2;
            int textWidth = TextRenderer.measureText(text, TextRenderer.getColorStyle(textType));
            if (textWidth > availWidth) {
                text = TextRenderer.ellipsize(text, this.body.width, TextRenderer.getColorStyle(textType));
            }
            ((SelectionItem) this.body).setEmbeddedItem(new RichText(text, null, textType, -1,
                    2304));
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        // The else branch runs for the voice command, or for an OK command when the ignoreMask
        // bits are set and the field is empty. In that case it opens the list, limited to 10
        // items, if the list is not already showing.
        if (cmd != this.cmdVoice
                && ((this.voiceFlags & ignoreMask) != ignoreMask
                || cmd.getCommandType() != Command.OK
                || this.body == null
                || ((TextInputField) this.body).getLength() >= 1)) {
            if (cmd.getCommandType() == Command.OK && this.popupShown) {
                closePopup();
            }
            // Done, matched by its label, or any BACK command marks the field dismissed and closes
            // the list.
            if (cmd.getLabel().equals(TokenTable.tokenTable[0x002B])
                    || cmd.getCommandType() == Command.BACK) {
                this.dismissed = true;
                closePopup();
                if (!this.voiceMode) {
                    if (YGo.navigationStack.hasScreens()) {
                        this.body.requestFocus(this);
                    }
                } else {
                    releaseFocus();
                }
            }
            // Priority 42 is the priority given to cmdDone, so Done stops here and is not passed
            // to the superclass.
            if (cmd.getPriority() == 42) {
                return;
            }
            super.commandAction(cmd, displayable);
            if (!MessageStackScreen.canShowAlert()) {
                MessageStackScreen.clearActiveAlert();
            }
        } else if (!this.popupShown) {
            rebuildSuggestions(null, 10);
            openPopup();
            GameCanvas.getInstance().markMenuDirty();
            GameCanvas.getInstance().repaintNow();
        }
    }

    /**
     * Done from the list's own commands is handled here. Every other command is forwarded to the
     * listener, if one is set.
     */
    public final boolean onCommand(Command cmd, Displayable displayable) {
        if (cmd == this.cmdDone) {
            this.dismissed = true;
            closePopup();
            return true;
        }
        if (this.listener != null) {
            return this.listener.onCommand(cmd, displayable);
        }
        return false;
    }

    /**
     * An empty field that has suggestions offers the voice command while the list is hidden and
     * Done while it is shown. Text in the field defers to the listener's commands.
     */
    public final Command[] getCommands() {
        if (((TextInputField) this.body).getText().length() == 0) {
            if (this.wordItems != null && !this.wordItems.isEmpty()) {
                if (!this.popupShown) {
                    Command[] cmds = new Command[1];
                    cmds[0] = this.cmdVoice;
                    return cmds;
                }
                Command[] cmds = new Command[1];
                cmds[0] = this.cmdDone;
                return cmds;
            }
            return null;
        }
        if (this.listener != null) {
            return this.listener.getCommands();
        }
        return null;
    }

    public final boolean onPointerPressed(int x, int y) {
        // When the list is showing and y equals 6 with the list below, or 1 with it above, focus
        // moves into the list.
        if (this.popupShown && (y == 6 && this.popupBelow
                || y == 1 && !this.popupBelow)) {
            this.suggestionList.requestFocus(this.body);
            return true;
        }
        if (this.listener != null) {
            return this.listener.onPointerPressed(x, y);
        }
        return false;
    }

    /**
     * Used as the edit notification. Empty text closes the list. Otherwise the text field uses its
     * committed text as the prefix, the list is rebuilt and reopened, and the listener gets the
     * same text.
     */
    public final void showMessage(String text) {
        if (text.length() < 1) {
            closePopup();
            if (this.listener != null) {
                this.listener.showMessage(text);
            }
            return;
        }
        if (!this.voiceMode) {
            text = ((TextInputField) this.body).getCommittedText();
        }
        if (text == null) {
            text = "";
        }
        rebuildSuggestions(text, -1);
        refreshPopup();
        if (this.listener != null) {
            this.listener.showMessage(text);
        }
    }

    /**
     * The commands are stored for getCommands2. A text body also receives them with this object as
     * host. Returns this so calls can be chained.
     */
    public final VoiceTextField setCommandListener(Command[] commands, ScreenListener listener) {
        this.commands5 = commands;
        this.commandListener = listener;
        if (!this.voiceMode) {
            ((TextInputField) this.body).setCommands(commands, this);
        }
        return this;
    }

    public final void onUpdate(ScrollContainer container, UiComponent item) {
    }

    /**
     * isSelected matching the list's side hands focus back to the text body.
     */
    public final void onFlagChanged(ScrollContainer container, boolean isSelected) {
        if ((isSelected && this.popupBelow) || (!isSelected && !this.popupBelow)) {
            if (!this.voiceMode) {
                this.body.requestFocus(this);
            }
        }
    }

    public final void unhighlight() {
        this.body.unhighlight();
        this.highlighted = false;
    }

    public final void highlight() {
        this.body.highlight();
        this.highlighted = true;
    }

    public final boolean onFocusChanged(boolean gained) {
        return false;
    }

    public final void onDeleteKey() {
    }

    public final Command[] getCommands2() {
        return this.commands5;
    }

    /**
     * Clears dismissed so the list may open again. Text mode focuses the body, while the read-only
     * body opens the list directly.
     */
    public final void onFocusGained(UiComponent item) {
        this.savedFocus = item;
        this.dismissed = false;
        if (!this.voiceMode) {
            showIfNeeded();
        } else {
            openPopup();
        }
    }

    private void showIfNeeded() {
        if (this.body.isSelectable()) {
            this.body.requestFocus(this);
        }
    }

    /**
     * Only forwards when this field has a parent. hasFocus is set before forwarding.
     */
    public final boolean onPress(int x, int y) {
        if (this.parentRef != null) {
            this.hasFocus = true;
            UiComponent parent = getParent();
            if (parent != null) {
                return parent.onPress(x, y);
            }
        }
        return false;
    }

    public final void onChildFocus(UiComponent item) {
        closePopup();
        releaseFocus();
    }

    public final void onChildRemoved(UiComponent item) {
        closePopup();
    }

    /**
     * Does nothing if the list is already shown or empty. Otherwise the body is aligned to the top
     * of the field, and the list is pushed next to it on whichever side has more room. The
     * returned id is kept for closePopup.
     */
    private void openPopup() {
        if (this.popupShown) {
            return;
        }
        if (this.suggestionList.size() < 1) {
            return;
        }
        this.popupShown = true;
        this.body.posY = this.posY + (this.layoutMode != 4 ? this.padding : 0);
        // Open the list above the field in the lower half of the screen, below it otherwise
        if (this.posY > ResourceConfig.displayHeight / 2) {
            this.popupBelow = false;
            this.popupId = YGo.navigationStack.pushScreen(this.suggestionList, this.body,
                    5, this.voiceMode);
        } else {
            this.popupBelow = true;
            this.popupId = YGo.navigationStack.pushScreen(this.suggestionList, this.body,
                    6, this.voiceMode);
        }
        // Restores the focus from the last setSelectedItem or selectSuggestion call.
        if (this.selectedIndex >= 0) {
            this.suggestionList.setFocusIndex(this.selectedIndex);
        }
        if (this.body.isSelectable() && !this.voiceMode) {
            this.body.requestFocus(this);
        }
    }

    /**
     * Pops by the id saved in openPopup. A second call does nothing.
     */
    public final void closePopup() {
        if (this.popupShown) {
            this.popupShown = false;
            YGo.navigationStack.popScreenById(this.popupId);
        }
    }

    /**
     * The body moves by the same delta, so its padding offset is kept. For example, moving from
     * (0,0) to (10,20) takes a body at (4,4) to (14,24).
     */
    public final void setPosition(int x, int y) {
        if (x == this.posX && y == this.posY) {
            return;
        }
        int dx = x - this.posX;
        int dy = y - this.posY;
        super.setPosition(x, y);
        this.body.setPosition(this.body.posX + dx, this.body.posY + dy);
    }

    private void refreshPopup() {
        closePopup();
        openPopup();
    }

    /**
     * count is taken from the front of wordItems before filtering, so a prefix can yield fewer
     * than maxItems. A negative or oversized maxItems means all items.
     */
    private void rebuildSuggestions(String prefix, int maxItems) {
        ScrollContainer newList = new ScrollContainer();
        setupMenu(newList);
        int count = maxItems;
        if (count < 0 || count > this.wordItems.size()) {
            count = this.wordItems.size();
        }
        // The prefix test ignores case. A null prefix, or voiceMode, lists every counted item.
        if (!this.voiceMode && prefix != null) {
            for (int i = 0; i < count; i++) {
                UiComponent item = (UiComponent) this.wordItems.elementAt(i);
                if (item.getText().toLowerCase().startsWith(prefix.toLowerCase())) {
                    newList.addChild(item);
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                newList.addChild((UiComponent) this.wordItems.elementAt(i));
            }
        }
        this.suggestionList = newList;
    }

    /**
     * Clears the list, then appends each dictionary whose bit is set in voiceFlags, in the order
     * 1, 2, 64, 8.
     */
    public final void loadDictionaries() {
        this.wordItems.removeAllElements();
        if ((this.voiceFlags & 1) == 1) {
            RichText[] words = loadDictionary(1);
            addSuggestions(words);
        }
        if ((this.voiceFlags & 2) == 2) {
            RichText[] words = loadDictionary(2);
            addSuggestions(words);
        }
        if ((this.voiceFlags & 64) == 64) {
            RichText[] words = loadDictionary(64);
            addSuggestions(words);
        }
        if ((this.voiceFlags & 8) == 8) {
            RichText[] words = loadDictionary(8);
            addSuggestions(words);
        }
    }

    /**
     * Returns null when the key is absent. Each stored string is wrapped as a word-style item with
     * flags 2049.
     */
    private static RichText[] loadDictionary(int dictType) {
        Vector words = (Vector) Storage.get("DIC" + dictType);
        if (words == null) {
            return null;
        }
        RichText[] items = new RichText[words.size()];
        if (words != null) {
            for (int i = 0; i < items.length; i++) {
                items[i] = new RichText((String) words.elementAt(i), null, wordType,
                        ResourceConfig.dropdownListBackgroundColor,
                        2049);
            }
        }
        return items;
    }

    /**
     * Each phrase adds its space-separated words and then the whole phrase, skipping duplicates.
     * For example, "new york" adds "new", "york" and "new york". A single word such as "paris" is
     * added once, because the whole phrase then matches.
     */
    private void addSuggestions(RichText[] words) {
        if (words == null) {
            return;
        }
        for (int i = 0; i < words.length; i++) {
            if (this.splitWords) {
                String[] parts = CommonUtils.splitString(words[i].text, ' ');
                for (int j = 0; j < parts.length; j++) {
                    if (!containsSuggestion(parts[j])) {
                        this.wordItems.addElement(new RichText(parts[j], null, wordType,
                                ResourceConfig.dropdownListBackgroundColor,
                                2049));
                    }
                }
            }
            if (!containsSuggestion(words[i].text)) {
                this.wordItems.addElement(words[i]);
            }
        }
    }

    /**
     * Compares trimmed text exactly, including case, by a linear scan. Every element is cast to
     * RichText.
     */
    private boolean containsSuggestion(String text) {
        for (int i = 0; i < this.wordItems.size(); i++) {
            String existing = ((RichText) this.wordItems.elementAt(i)).text;
            if (text.trim().compareTo(existing.trim()) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flags 0 means no dictionary is needed. Each set bit, checked in the order 1, 2, 64, 8,
     * overwrites the result with whether its key exists. For example, flags 9 returns the DIC8
     * check.
     */
    public static boolean isDictionaryAvailable(int flags) {
        if (flags == 0) {
            return true;
        }
        boolean result = true;
        if ((flags & 1) == 1) {
            result = Storage.exists("DIC1");
        }
        if ((flags & 2) == 2) {
            result = Storage.exists("DIC2");
        }
        if ((flags & 64) == 64) {
            result = Storage.exists("DIC64");
        }
        if ((flags & 8) == 8) {
            result = Storage.exists("DIC8");
        }
        return result;
    }

    /**
     * Ignores flags 0 and empty words. Otherwise the word is stored in each dictionary whose bit
     * is set.
     */
    public static void saveWord(String word, int flags) {
        if (flags == 0) {
            return;
        }
        if (word.length() <= 0) {
            return;
        }
        if ((flags & 1) == 1) {
            storeWord(1, word);
        }
        if ((flags & 2) == 2) {
            storeWord(2, word);
        }
        if ((flags & 64) == 64) {
            storeWord(64, word);
        }
        if ((flags & 8) == 8) {
            storeWord(8, word);
        }
    }

    /**
     * Keeps the most recent words first. A new trimmed word goes to index 0, and when the list is
     * full the last, oldest one is dropped. For example, a full DIC8 of 10 stays at 10. A word
     * already present is left where it is and nothing is written.
     */
    private static void storeWord(int dictType, String word) {
        String key = "DIC" + dictType;
        Vector words = (Vector) Storage.get(key);
        if (words == null) {
            words = new Vector();
        }
        if (!words.contains(word.trim())) {
            int maxWords = maxWordsFor(dictType);
            if (words.size() >= maxWords) {
                words.removeElementAt(words.size() - 1);
            }
            words.insertElementAt(word.trim(), 0);
            Storage.put(key, words, 2);
        }
    }

    /**
     * Capacity per dictionary: 80 for type 1, 10 for type 8, and 20 for any other type.
     */
    private static int maxWordsFor(int dictType) {
        switch (dictType) {
            case 1:
                return 80;
            case 8:
                return 10;
            default:
                return 20;
        }
    }

    /**
     * active sets whether the text body notifies on edits. The read-only body ignores it.
     */
    public final void setListener(CommandHost listener, boolean active) {
        this.listener = listener;
        if (this.body instanceof TextInputField) {
            ((TextInputField) this.body).notifyOnEdit = active;
        }
    }

    /**
     * Works only while a voice result is active. A single word list leaves nothing to choose
     * between, so the list is just closed. Otherwise every sentence alternative becomes an item
     * and the full list is reopened.
     */
    public final void rebuildFromVoice() {
        if (this.voiceActive) {
            this.wordItems.removeAllElements();
            Object[] entries = (Object[]) this.voiceResult[1];
            if (entries.length == 1) {
                closePopup();
                GameCanvas.getInstance().markMenuDirty();
                GameCanvas.getInstance().repaint();
            } else {
                Object[] sentences = (Object[]) this.voiceResult[2];
                if (sentences != null && sentences.length != 0) {
                    for (int i = 0; i < sentences.length; i++) {
                        Object[] sentence = (Object[]) sentences[i];
                        // A null or empty sentence empties the list before throwing, so no partial
                        // list is left.
                        if (sentence == null || sentence.length == 0) {
                            this.wordItems.removeAllElements();
                            throw new IllegalArgumentException("Invalid word list");
                        }
                        String text = joinWords(sentence);
                        if (text.length() > 0) {
                            RichText item = new RichText(text, null, wordType, -1, 1);
                            this.wordItems.addElement(item);
                        }
                    }
                    closePopup();
                    rebuildSuggestions(null, -1);
                    openPopup();
                    GameCanvas.getInstance().markMenuDirty();
                    GameCanvas.getInstance().repaint();
                }
            }
        }
    }

    public final void clearVoiceList() {
        if (this.voiceActive) {
            closePopup();
            this.wordItems.removeAllElements();
        }
    }

    public final void setVoiceLocked(boolean locked) {
        if (CommonUtils.isAccountActive() && !this.voiceMode) {
            ((TextInputField) this.body).setKeyHint(locked);
            this.voiceLocked = locked;
        }
    }

    /**
     * Ignored when no account is active. null turns voice off and detaches completion. Anything
     * other than a 4-element array throws. The read-only body leaves voiceActive false and
     * attaches nothing.
     */
    public final void onVoiceResult(Object[] result) {
        if (!CommonUtils.isAccountActive()) {
            return;
        }
        if (result == null) {
            this.voiceActive = false;
            this.voiceResult = null;
            ((TextInputField) this.body).attachCompletion((VoiceTextField) null, (String) null);
            return;
        }
        if (result.length == 4) {
            Object[] entries = (Object[]) result[1];
            if (entries == null || entries.length == 0) {
                throw new IllegalArgumentException("Invalid word lists");
            }
            this.voiceActive = !this.voiceMode;
            if (this.voiceActive) {
                this.voiceResult = result;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < entries.length; i++) {
                    Object[] wordList = (Object[]) entries[i];
                    if (wordList == null || wordList.length == 0) {
                        throw new IllegalArgumentException("Invalid word list");
                    }
                    // The top entry of each list must have four elements. Element 0 is the word,
                    // elements 1 and 2 are Boolean spacing flags, and element 3 is the word count
                    // used by accepts.
                    Object[] wordEntry = (Object[]) wordList[0];
                    if (wordEntry == null || wordEntry.length != 4) {
                        throw new IllegalArgumentException("Invalid word entry");
                    }
                    String word = (String) wordEntry[0];
                    Boolean ignoreSpace = (Boolean) wordEntry[1];
                    Boolean flush = (Boolean) wordEntry[2];
                    char prevChar = 0;
                    if (buffer.length() > 0) {
                        prevChar = buffer.charAt(buffer.length() - 1);
                    }
                    // A space goes before each word after the first, unless ignoreSpace is true,
                    // or flush is true and the previous character is a digit. For example, "3"
                    // then "5" with flush gives "35", while "a" then "b" gives "a b".
                    if (buffer.length() > 0
                            && (ignoreSpace == null || !ignoreSpace.booleanValue())
                            && (flush == null || !flush.booleanValue() || prevChar < '0' || prevChar > '9')) {
                        buffer.append(' ');
                    }
                    buffer.append(word);
                }
                Object[] sentences = (Object[]) this.voiceResult[2];
                // A trailing space is added when there are sentence alternatives and several
                // words, unless the text already ends in one.
                if (sentences != null && sentences.length > 0 && entries.length > 1
                        && buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != ' ') {
                    buffer.append(' ');
                }
                ((TextInputField) this.body).attachCompletion(this, buffer.toString());
            }
        } else {
            throw new IllegalArgumentException("Invalid voice result data");
        }
    }

    /**
     * Finds which word list the given text belongs to by comparing it with each list's top word.
     * null closes the list, and nothing happens before a voice result exists.
     */
    public final void onVoiceText(String text) {
        if (text == null) {
            closePopup();
            return;
        }
        if (this.voiceResult == null) {
            return;
        }
        int bestEnd = -1;
        int fallback = -1;
        String fallbackWord = null;
        Object[] entries = (Object[]) this.voiceResult[1];
        for (int i = 0; i < entries.length; i++) {
            Object[] item = (Object[]) entries[i];
            Object[] itemWord = (Object[]) item[0];
            String word = (String) itemWord[0];
            // Text longer than a matching word may span into the next word, so that index is kept
            // as a fallback.
            if (text.startsWith(word)) {
                if (text.length() == word.length()) {
                    bestEnd = i;
                    break;
                }
                fallback = i;
                fallbackWord = word;
                continue;
            }
            // When the text spans the fallback word and this one, the caret decides. For "new
            // york" at 0 with words "new" and "york", caret 2 is at most 0 + 2 and selects "new",
            // while caret 5 selects "york".
            if (fallbackWord != null && text.endsWith(word)) {
                TextInputField inputField = (TextInputField) this.body;
                int caretPos = inputField.caretPos;
                String currentText = inputField.getText();
                int wordPos = currentText.lastIndexOf(text, caretPos);
                if (caretPos <= wordPos + (fallbackWord.length() - 1)) {
                    bestEnd = fallback;
                    break;
                }
                bestEnd = i;
                break;
            }
            fallback = -1;
            fallbackWord = null;
        }
        if (bestEnd > -1) {
            this.activeWordList = bestEnd;
            fillSuggestions((Object[]) entries[this.activeWordList]);
        } else if (this.activeWordList > -1) {
            this.activeWordList = -1;
            fillSuggestions((Object[]) null);
        }
    }

    /**
     * Closes the list and reopens it with every item unfiltered, then asks for a repaint.
     */
    public final void resetSuggestions(int bandwidth) {
        closePopup();
        rebuildSuggestions(null, -1);
        openPopup();
        GameCanvas.getInstance().markMenuDirty();
        GameCanvas.getInstance().repaint();
    }

    /**
     * Skips entry 0, which is already the word in the text, so only the alternatives are listed.
     * null just empties the list.
     */
    private void fillSuggestions(Object[] wordList) {
        this.wordItems.removeAllElements();
        if (wordList == null) {
            return;
        }
        for (int i = 1; i < wordList.length; i++) {
            Object[] entry = (Object[]) wordList[i];
            RichText item = new RichText(entry[0].toString(), null, wordType, -1, 1);
            this.wordItems.addElement(item);
        }
    }

    /**
     * Every word is followed by a space, the last one included. For example, "hi" and "there" give
     * "hi there ".
     */
    private static String joinWords(Object[] entries) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < entries.length; i++) {
            Object[] entry = (Object[]) entries[i];
            String word = (String) entry[0];
            buffer.append(word);
            buffer.append(' ');
        }
        return buffer.toString();
    }
}
