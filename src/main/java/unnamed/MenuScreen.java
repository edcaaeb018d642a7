package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Popup, key and long-press state are static, so at most one popup exists at a time across all
 * instances.
 */
public final class MenuScreen extends UiComponent implements Handler, EventListener {

    // Key code constants (CSK = center soft key, LSK = left soft key, RSK = right soft key)
    public static final int softKeyLeftCode = AppConfig.Softkey_1; // left softkey
    public static final int softKeyRightCode = AppConfig.Softkey_2; // right softkey
    public static final int fireKeyCode = AppConfig.Softkey_Center; // central softkey
    public static final int keyCodeA = AppConfig.Delkey;  // delete
    public static final int keyCodeB = AppConfig.Callkey; // call

    // Static popup menu overlay
    private static ScrollContainer menu = null;

    // Original current screen saved before popup was shown
    private static UiComponent origcur = null;

    // Soft key state
    public static int leftKeyCode;
    public static int rightKeyCode;
    public static int activeSoftKey = 0; // softKeys slot driven by the left key
    /**
     * Slot 0 is the left label, 1 the center and 2 the right.
     */
    public static Command[] softKeys = new Command[3];

    // Menu command (opens sub-menu)
    private Command menuCommand;

    // All commands for popup display
    private Vector subCommands = null;

    // Long press state tracking
    private static boolean longPressPending = false;
    private static long pressStartTime = -1;
    private static boolean longPressFired = false;

    // Computed popup width (set by computeMenuWidth)
    private static int menuWidth = 0;

    // Submenu indicator image
    private static Image submenuArrow = null;

    // Alert icon for flagged popup items
    public static Image alertIcon = null;

    // Current screen reference
    private ScreenListener currentScreen;

    public MenuScreen() {
        initMenuCommand();
        computeMenuWidth();

        // Init long press state
        longPressFired = false;

        // Default key mapping
        leftKeyCode = softKeyLeftCode;
        rightKeyCode = softKeyRightCode;
        // The key mapping is static, so building a MenuScreen resets it for every instance.
        activeSoftKey = 0;

        // Load alert icon for flagged popup items
        if (alertIcon == null) {
            alertIcon = GameCanvas.loadImage("nalert_car.png");
        }

        // Load submenu arrow indicator
        if (submenuArrow == null) {
            submenuArrow = GameCanvas.loadImage("submenu_arrow.png");
        }

        MessageStackScreen.addListener(this);
    }

    /**
     * Initialize the menu command.
     */
    public final void initMenuCommand() {
        // menuCommand is matched by identity in onPress and setCommands. Calling this again makes
        // a new instance that slots still holding the old one no longer match.
        menuCommand = new Command(TokenTable.tokenTable[53], Command.STOP, 0);
    }

    /**
     * Compute the max popup menu width from the display width minus the frame border.
     */
    public static void computeMenuWidth() {
        int displayWidth;
        if (ResourceConfig.isDataReady()) {
            displayWidth = ResourceConfig.displayWidth;
        } else {
            displayWidth = GameCanvas.getInstance().getWidth();
        }
        // Recomputed on each construction, e.g. 240 - 6 - 3 = 231 with a 6 pixel frame extra.
        menuWidth = displayWidth
                - GameCanvas.getFrameExtra(1008)
                - 3;
    }

    /**
     * Map a long softkey label to its shorter replacement. Every other label
     * passes through unchanged.
     */
    private static String mapLabel(String label) {
        // A null label is returned as null.
        if (label != null) {
            if (label.equals(TokenTable.tokenTable[43])) {
                return TokenTable.tokenTable[120];
            }
            if (label.equals(TokenTable.tokenTable[53])) {
                return TokenTable.tokenTable[121];
            }
        }
        return label;
    }

    /**
     * Draw one soft-key label at its left (0), center (1) or right (2)
     * position, vertically centered in the bar.
     */
    private void drawSoftKeyLabel(Graphics g, String label, int anchor, int colorValue) {
        // Side labels use style 0 and the center label style 7. Any anchor other than 0, 1 or 2
        // draws nothing. Example: bar height 30 with line height 18 gives y = 6.
        int fontCenter = TextRenderer.getColorStyle(0);
        int sh = TextRenderer.getLineHeight(fontCenter);
        if (anchor == 0) {
            TextRenderer.drawText(label, fontCenter, colorValue,
                    ResourceConfig.horizontalMargin, (height - sh) / 2, g);
        } else if (anchor == 2) {
            TextRenderer.drawText(label, fontCenter, colorValue,
                    width - ResourceConfig.horizontalMargin
                            - TextRenderer.measureText(label, fontCenter),
                    (height - sh) / 2, g);
        } else if (anchor == 1) {
            int fontShort = TextRenderer.getColorStyle(7);
            int sh2 = TextRenderer.getLineHeight(fontShort);
            TextRenderer.drawText(label, fontShort, colorValue,
                    width / 2 - TextRenderer.measureText(label, fontShort) / 2,
                    (height - sh2) / 2, g);
        }
    }

    /**
     * Paint the menu bar.
     */
    public final void paint(Graphics g) {
        // When all three slots are empty nothing is drawn, not even an open popup.
        if (softKeys[0] == null && softKeys[2] == null && softKeys[1] == null) {
            return;
        }
        // If a popup is showing, paint it at its own position, then translate
        // back to this bar's origin for the labels below.
        if (menu != null) {
            // Subtracting the current translation makes the origin exactly the popup's position,
            // whatever translation the caller left. The translate below resets it to the bar's
            // origin the same way.
            g.translate(-g.getTranslateX() + menu.posX,
                    -g.getTranslateY() + menu.posY);
            // Paint background
            g.setColor(ResourceConfig.graphicsBackground);
            int be = GameCanvas.getFrameExtra(1008);
            // The frame starts be pixels above the popup so its border sits outside the content.
            GameCanvas.drawSkinFrame(g, 0, -be,
                    menu.width + be - ResourceConfig.optionsFrameCorrection,
                    menu.height + be, 1008);
            menu.paint(g);
            g.translate(posX - g.getTranslateX(), posY - g.getTranslateY());
        }
        if (!AppConfig.BBMenuStyle && !ResourceConfig.invisibleCommandBar) {
            // This mode draws only the slot 0 label, in a 60 pixel strip at the right edge,
            // ellipsized when wider than 60. The return skips the three-label layout, and while a
            // popup is open only the popup is drawn.
            if (AppConfig.LandscapeCMDBar_SK_Mode && ResourceConfig.displayLandscape) {
                if (menu == null && softKeys[0] != null) {
                    /*Draw the right softkey in landscape*/
                    g.setColor(ResourceConfig.carouselRightLowerBackgroundColor);
                    g.fillRect(ResourceConfig.displayWidth - 60, 1, 60, height - 1);
                    String text = softKeys[0].getLabel();
                    int textwidth = TextRenderer.measureText(text, TextRenderer.getColorStyle(0));
                    if (textwidth > 60) {
                        // doesn't fit: truncate
                        text = TextRenderer.ellipsize(text, 60, TextRenderer.getColorStyle(0));
                    }
                    drawSoftKeyLabel(g, text, 2, ResourceConfig.carouselRightFontColor);
                }
                return;
            }

            /*Left menu*/
            String textLeft = null; // left
            /*Right menu*/
            String textRight = null; // right

            // While a popup is showing, the screen name replaces either the
            // left or the center label, depending on the skin.
            if (menu == null) {
                // Left display
                if (softKeys[0] != null) {
                    textLeft = softKeys[0].getLabel();
                }
            } else if (ResourceConfig.skinMenuBarHideCsk) {
                // With a popup open, the screen name takes the left label on skins that hide the
                // center key, and the center label on others.
                textLeft = TokenTable.tokenTable[CommonUtils.getScreenCode()];
            }

            // Right display
            if (menu == null && softKeys[2] != null) {
                textRight = softKeys[2].getLabel();
            } else {
                // Whenever a popup is open or no right command exists, the right label shows this
                // token.
                textRight = TokenTable.tokenTable[42];
            }

            /*Center menu*/
            String textCenter = null;
            if (menu == null) {
                if (softKeys[1] != null) {
                    textCenter = softKeys[1].getLabel();
                }
            } else if (!ResourceConfig.skinMenuBarHideCsk) {
                textCenter = TokenTable.tokenTable[CommonUtils.getScreenCode()];
            }
            // Calculate all Text Length
            int halfwidth = width / 2 - ResourceConfig.horizontalMargin;
            // The center label is measured with the small font, the side labels with the standard one
            int textCenterWidth = 0;
            if (textCenter != null) {
                textCenterWidth = TextRenderer.measureText(textCenter, TextRenderer.getColorStyle(7));
            }
            // Rounds up, e.g. a 25 pixel center label gives 13.
            int centerHalf = (textCenterWidth / 2) + textCenterWidth % 2;
            int h = centerHalf + (textLeft == null ? 0 : TextRenderer.measureText(textLeft, TextRenderer.getColorStyle(0)));
            // Example: width 240 with margin 4 gives halfwidth 116. A 13 pixel center half plus a
            // 105 pixel left label is 118, so the left label is shortened. Only the two labels in
            // mapLabel have short forms.
            if (h >= halfwidth) {
                //short text
                textLeft = mapLabel(textLeft);
            }
            int finaltext = centerHalf + (textRight == null ? 0 : TextRenderer.measureText(textRight, TextRenderer.getColorStyle(0)));
            if (finaltext >= halfwidth) {
                //short text
                textRight = mapLabel(textRight);
            }
            // Paint the text in White
            int colorValue = 0xFFFFFF; //White
            // Paint center menu text
            if (textCenter != null) {
                drawSoftKeyLabel(g, textCenter, 1, colorValue);
            }

            // Paint left menu text
            if (textLeft != null) {
                drawSoftKeyLabel(g, textLeft, 0, colorValue);
            }

            // Paint right menu text
            if (textRight == null) {
                return;
            }
            // The right label is gray when there is no right command
            if (menu != null) {
                colorValue = 0xFFFFFF;
            } else {
                // Gray marks the fallback label shown when there is no right command.
                if (softKeys[2] == null) {
                    // Gray color
                    colorValue = 0x719AB5;
                } else {
                    colorValue = 0xFFFFFF;
                }
            }
            drawSoftKeyLabel(g, textRight, 2, colorValue);
        }
    }

    /**
     * Create a single menu item component (used by popup menu).
     *
     * @param label Text label
     * @param icon  Optional icon shown at the item's right side.
     * @return UiComponent with the item text and optional right-aligned icon.
     */
    private static UiComponent createMenuItem(String label, Image icon) {
        // With an icon, the item is a two-cell row and the left/right margin moves to the row's
        // right side.
        final RichText text = new RichText(label, null, 6, -1, 133385);
        text.setPadding(ResourceConfig.ftiStandardMarginLr, 0, ResourceConfig.ftiStandardMarginTb, ResourceConfig.ftiStandardMarginTb);
        text.verticalAlign = 3;
        if (icon != null) {
            TableLayout row = new TableLayout(2, -1, 0, 17);
            row.setCell(0, text, 264, -1);
            row.setCell(1, new CycleItem(new GridCell(icon), 0), 272, -2);
            row.setPadding(0, ResourceConfig.ftiStandardMarginLr, ResourceConfig.ftiStandardMarginTb, ResourceConfig.ftiStandardMarginTb);
            return row;
        } else {
            return text;
        }
    }

    /**
     * Build the menu UI structure (main menu and subcommands).
     *
     * @param mainCmd A menu command, or null for the main menu
     */
    private ScrollContainer buildPopupMenu(GlyphCommand mainCmd) {
        // Build New UI Structure
        ScrollContainer popupMenu = new ScrollContainer();
        // The popup has no commands of its own. Its selections reach this object's accepts.
        popupMenu.setCommands((Command[]) null);
        popupMenu.containerListener = this;
        popupMenu.setPadding(0);
        popupMenu.setItemSpacing(ResourceConfig.menuItemSpacing);
        Command[] cmds = null;
        if (mainCmd != null) {
            cmds = mainCmd.subCommands;
            // Number 1 marks a popup built for a submenu. showPopupMenu keeps the full menuWidth
            // only for number 1 and gives every other popup 3/4 of it.
            popupMenu.setNumber(1); // +label
            // Add a label as the first item
            final RichText text = new RichText(mainCmd.getLabel(), null, 5, -1, 2568);
            text.setPadding(ResourceConfig.ftiStandardMarginLr, 0, 0, 0);
            text.verticalAlign = 3;
            popupMenu.addChild(text);
            // Add separator
            popupMenu.addChild(new SeparatorWidget(2, -1));
        } else {
            // Add all commands
            cmds = new Command[subCommands.size()];
            // subCommands is non-null only after setCommands, so the main menu can only be built
            // after that call.
            subCommands.copyInto(cmds);
            // Outside AddAllCommandsToMenu the center command is kept out of subCommands, so this
            // top item is its only entry in the popup.
            if (softKeys[1] != null && isSingleSoftKeyMode() && !AppConfig.AddAllCommandsToMenu) {
                // Center soft key command as its own top-of-menu item
                UiComponent centerItem = createMenuItem(softKeys[1].getLabel(), null);
                centerItem.userObject = softKeys[1];
                popupMenu.addChild(centerItem);
            }
        }
        // Add each command
        if (cmds != null) {
            for (int i = 0; i < cmds.length; i++) {
                UiComponent item = null;
                if (cmds[i] instanceof GlyphCommand) {
                    final GlyphCommand cmd = (GlyphCommand) cmds[i];
                    // Hidden commands are skipped
                    if ((cmd.anchor & 1) == 1) {
                        continue;
                    }
                    // Add separator before special commands
                    if ((cmd.anchor & 2) == 2) {
                        popupMenu.addChild(new SeparatorWidget(2, -1));
                    }
                    // Submenus get a visible indicator
                    if (cmd.subCommands != null) {
                        // Use cached arrow image if available, else fallback to text ">"
                        if (submenuArrow == null) {
                            // Used when the arrow image failed to load. It copies the
                            // createMenuItem row layout with a ">" text cell in place of the icon.
                            RichText t = new RichText(cmd.getLabel(), null, 6, -1, 133385);
                            t.setPadding(ResourceConfig.ftiStandardMarginLr, 0, ResourceConfig.ftiStandardMarginTb, ResourceConfig.ftiStandardMarginTb);
                            t.verticalAlign = 3;
                            RichText arrow = new RichText(">", null, 6, -1, 133385);
                            arrow.setPadding(0, 0, ResourceConfig.ftiStandardMarginTb, ResourceConfig.ftiStandardMarginTb);
                            arrow.verticalAlign = 3;
                            TableLayout row = new TableLayout(2, -1, 0, 17);
                            row.setCell(0, t, 264, -1);
                            row.setCell(1, arrow, 272, -2);
                            row.setPadding(0, ResourceConfig.ftiStandardMarginLr, ResourceConfig.ftiStandardMarginTb, ResourceConfig.ftiStandardMarginTb);
                            item = row;
                        } else {
                            item = createMenuItem(cmd.getLabel(), submenuArrow);
                        }
                    } else if (cmd.keyCode != -99999) {
                        // Show the shortcut key icon
                        item = createMenuItem(cmd.getLabel(), GlyphCommand.getKeyIcon(cmd.keyCode));
                    } else {
                        // Show the alert icon if flag 4 is set
                        Image icon = ((cmd.anchor & 4) == 4) ? alertIcon : null;
                        item = createMenuItem(cmd.getLabel(), icon);
                    }
                    if (item != null) {
                        // accepts reads userObject to find the selected command.
                        item.userObject = cmd;
                    }
                } else {
                    // Generic command
                    if (cmds[i] != null) {
                        item = createMenuItem(cmds[i].getLabel(), null);
                        item.userObject = cmds[i];
                    }
                }
                if (item != null) {
                    popupMenu.addChild(item);
                }
            }
        }
        return popupMenu;
    }

    /**
     * Show the popup menu overlay.
     */
    private void showPopupMenu() {
        // Save original screen
        stashPopupScreen();

        // This local shadows the bar's own width field. The height used below is still the bar's
        // height.
        int width = menuWidth;

        // Submenus are 3/4 of the main menu width
        if (menu.getNumber() != 1) {
            // Integer math, e.g. 231 * 3 / 4 = 173.
            width = width * 3 / 4;
        }
        // Lay out with a large height to measure the preferred height
        menu.setBounds(0, 0, width, 5000);

        // Cap popup height at the available space
        int reqHeight = menu.getPreferredHeight();
        // Example: display 320, bar 30 and a main view index of 20 leave 270, so a 400 pixel
        // request is cut to 270.
        int maxHeight = ResourceConfig.displayHeight - height - YGo.getMainViewIndex();
        int popupHeight = reqHeight > maxHeight ? maxHeight : reqHeight;

        // X, Y position of the menu popup
        int x = 0;
        int y = 0;
        if (AppConfig.BBMenuStyle) {
            // In BBMenuStyle the popup sits flush with the bottom of the display; otherwise it
            // sits just above the bar, e.g. 320 - 270 - 30 = 20.
            y = ResourceConfig.displayHeight-popupHeight;
        } else {
            y = ResourceConfig.displayHeight-popupHeight-height;
        }
        // Alternative popup position: Top or Right
        int align = (ResourceConfig.displayLandscape ? ResourceConfig.menuAlignmentLandscape : ResourceConfig.menuAlignmentPortrait);
        // Alignment bits override the position: TOP moves the popup to y 0 and RIGHT aligns its
        // right edge with the display.
        if ((align & Graphics.TOP) != 0) {
            y = 0;
        }
        if ((align & Graphics.RIGHT) != 0) {
            x = ResourceConfig.displayWidth - width;
        }
        menu.setBounds(x, y, width, popupHeight);
        menu.onChildAdded(this);

        GameCanvas.getInstance().repaintNow();
    }

    // Consume the right soft key while no long press is pending
    public final boolean onDrag(int key, int value) {
        if (!longPressPending && key == rightKeyCode && softKeys[2] != null) {
            // Long Press has not been fired for this cycle
            longPressFired = false;
            return true;
        }
        return onPress(key, value);
    }

    // Releasing the right soft key during a pending long press fires its command
    public final boolean onRelease(int key, int value) {
        // Releasing before the threshold fires the right command as a short press. After a long
        // press has fired, pending is already false, so the release does not fire it a second
        // time.
        if (longPressPending && key == rightKeyCode && softKeys[2] != null) {
            longPressPending = false;
            longPressFired = false;
            GameCanvas.getInstance().commandAction(softKeys[2], GameCanvas.getInstance());
        }
        return super.onRelease(key, value);
    }


    /**
     * Find a command (or sub-command) matching a key code.
     *
     * @param command  Top-level command to search
     * @param key      Key code
     * @return Matching Command or null
     */
    private Command findCommandByKey(Command command, int key) {
        // Non-GlyphCommands never match, and their children are not searched. The search is depth
        // first, parent before children, and the first match wins.
        if (!(command instanceof GlyphCommand))
            return null;
        GlyphCommand cmdItem = (GlyphCommand) command;
        // Also match the key's alternate character
        int k2 = -1;
        if (AppConfig.BBLandscapeInput) {
            // Recomputed at every recursion level for the same key.
            k2 = TextInputField.handleKeyChar(key, new int[]{-1, 16, 0, 0}, false);
        }
        if (cmdItem.keyCode == key || (AppConfig.BBLandscapeInput && cmdItem.keyCode == k2)) {
            return command;
        }
        if (cmdItem.subCommands != null) {
            for (int j = 0; j < cmdItem.subCommands.length; j++) {
                Command subResult = findCommandByKey(cmdItem.subCommands[j], key);

                if (subResult != null) {
                    return subResult;
                }
            }
        }

        return null;
    }

    /**
     * Handle key press events.
     */
    public final boolean onPress(int fire, int value) {
        // Reset long press if another key pressed
        if (fire != MenuScreen.rightKeyCode) {
            longPressPending = false;
            longPressFired = false;
        }
        // Without a popup menu, directional keys are left to the screen
        if (menu == null
                && (value == Canvas.UP || value == Canvas.DOWN || value == Canvas.LEFT || value == Canvas.RIGHT)) {
            return false;
        }
        // currentScreen and subCommands are both set only in setCommands. Returning here keeps the
        // subCommands loops below from running before it.
        if (currentScreen == null) {
            // Menu uninitalized -- ignore all events
            return false;
        }
        // No menu bar or popup menu
        if ((softKeys[0] == null) && (softKeys[2] == null) && (softKeys[1] == null)) {
            return false;
        }

        // Check menu shortcut (only when not entering text)
        if (!(UiComponent.focused instanceof TextInputField)) {
            // use keyCode below as * and # may not have a value in J2SE
            if (fire == 35 ||
                fire == 42 || fire == 48 || fire == 49 || fire == 50 || fire == 51 || fire == 52 || fire == 53 || fire == 54 || fire == 55 || fire == 56 || fire == 57 ||
                    (fire >= '0' && fire <= 'z')) {
                // Search all commands
                for (int i = 0; i < subCommands.size(); i++) {
                    // Check shortcuts key
                    Command command = (Command) subCommands.elementAt(i);
                    command = findCommandByKey(command, fire);
                    if (command != null) {
                        // If popup menu exists, close it first
                        if (menu != null) {
                            //restore original current screen
                            restorePopupScreen();
                            // Same order as in accepts: restore first, then clear menu, or
                            // pendingScreen would stay on the closed popup.
                            menu = null;
                        }
                        GameCanvas.getInstance().commandAction(command, GameCanvas.getInstance());
                        GameCanvas.getInstance().repaintNow();
                        return true;
                    }
                }
            }
        }

        // Menu opened
        if (menu != null) {
            // In the popup the left soft key selects the focused item, like FIRE.
            if (fire == leftKeyCode) value = Canvas.FIRE;
            if (fire == rightKeyCode || (AppConfig.HasBackKey && fire == AppConfig.BackKeyCode)) {
                //restore original current screen
                restorePopupScreen();
                menu = null;
                GameCanvas.getInstance().repaintNow();
                return true;
            }
            // Wrapping down skips to the first focusable item, which passes over the label and
            // separator that head a submenu.
            if (value == Canvas.DOWN && menu.focusIndex >= menu.size() - 1) {
                // Wrap around to the first focusable item
                menu.setFocusIndex(menu.nextFocusable(0));
                return true;
            }
            // forceFocus is set only for the duration of scrollToEnd.
            if (value == Canvas.UP && (menu.focusIndex <= 0 || menu.focusIndex == menu.nextFocusable(0))) {
                // Wrap around to the end
                menu.forceFocus = true;
                menu.scrollToEnd();
                menu.forceFocus = false;
                return true;
            }
            if (value == Canvas.RIGHT) {
                // Right on an item with a submenu opens it
                final UiComponent w = menu.getFocusedChild();
                if ((w.userObject != null) && (w.userObject instanceof GlyphCommand)) {
                    GlyphCommand cmdItem = (GlyphCommand) w.userObject;
                    if (cmdItem.subCommands != null) {
                        // Expand submenu
                        value = Canvas.FIRE;
                        // fire is cleared so the popup sees only FIRE and not the original key
                        // code.
                        fire = -1;
                    }
                }
            }
            menu.onPress(fire, value);
            return true;
        } else if (GameCanvas.getInstance().hasClip() && fire == rightKeyCode) {
            GameCanvas.getInstance().resetClip();
            return true;
        }

        // Is the active key the left one?
        if (fire == leftKeyCode && softKeys[activeSoftKey] != null) {
            /*sub menu*/
            if (softKeys[activeSoftKey] == menuCommand && !YGo.navigationStack.compact) {
                menu = buildPopupMenu(null);
                //Display the sub menu
                showPopupMenu();
            } else if (softKeys[activeSoftKey] instanceof GlyphCommand && ((GlyphCommand) softKeys[activeSoftKey]).tileInfo != null) { //sub command
                ((GlyphCommand) softKeys[activeSoftKey]).tileInfo.onPress(AppConfig.Softkey_Center, Canvas.FIRE);
            } else {
                /* Select command */
                GameCanvas.getInstance().commandAction(softKeys[activeSoftKey], GameCanvas.getInstance());
            }
            return true;
        } else if ((fire == rightKeyCode) && softKeys[2] != null) {
            // Start timing for long press detection
            if (!longPressPending) {
                pressStartTime = System.currentTimeMillis();
                longPressPending = true;
                longPressFired = false;
            } else if (System.currentTimeMillis() > pressStartTime + 1500L) {
                // Long press: fire the right soft key command immediately
                longPressPending = false;
                longPressFired = true;
                GameCanvas.getInstance().commandAction(softKeys[2], GameCanvas.getInstance());
            }
            return true;
        }
        // -------------------------------------------------------------------
        else if (AppConfig.HasBackKey && fire == AppConfig.BackKeyCode) {
            // If RSK is a back or cancel command, invoke it. Otherwise look for a back command
            if (softKeys[2] != null && softKeys[2] != TextInputField.getCancelCommand()
                    && (softKeys[2].getCommandType() == Command.BACK || softKeys[2].getCommandType() == Command.CANCEL)) {
                GameCanvas.getInstance().commandAction(softKeys[2], GameCanvas.getInstance());
                return true;
            } else {
                for (int i = 0; i < subCommands.size(); i++) {
                    final Command command = (Command) subCommands.elementAt(i);
                    if (command != null) {
                        if ((command.getCommandType() == Command.BACK) || (command.getLabel().equalsIgnoreCase(TokenTable.tokenTable[42]))) {
                            GameCanvas.getInstance().commandAction(command, GameCanvas.getInstance());
                            return true;
                        }
                    }
                }
            }
        }
        // -------------------------------------------------------------------
        else if (value == Canvas.FIRE) {
            // FIRE runs the center command only on text input, rich text or alert-mode containers.
            // Elsewhere it returns false and the screen handles it.
            if (softKeys[1] != null) {
                // Fire invokes the center command on these screens
                if (currentScreen instanceof TextInputField || currentScreen instanceof RichText
                	|| (currentScreen instanceof ScrollContainer && ((ScrollContainer) currentScreen).alertMode)) {
                    GameCanvas.getInstance().commandAction(softKeys[1], GameCanvas.getInstance());
                    return true;
                }
            } else {
                // Voice input
                if (currentScreen instanceof TextInputField) {
                    final CommandHost listener = ((TextInputField) currentScreen).inputListener;
                    if (listener != null && listener instanceof VoiceTextField) {
                        if (((VoiceTextField) listener).popupShown) {
                            // A new OK command is created on every such FIRE.
                            GameCanvas.getInstance().commandAction(new Command(TokenTable.tokenTable[51], Command.OK, 0), GameCanvas.getInstance());
                        }
                    }
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // Menu Bar
    // ------------------------------------------------------------------------
    /**
     * Set the menu bar content.
     *
     * @param newCmds List of new commands
     * @param screen  The screen container
     */
    public final void setCommands(final Vector newCmds, final ScreenListener screen) {
        softKeys[0] = null;
        softKeys[2] = null;
        softKeys[1] = null;
        currentScreen = screen;
        if (AppConfig.AddAllCommandsToMenu) {
            softKeys[0] = menuCommand;
            // Capacity +1 because an OK command is added twice. The last OK in the list takes the
            // center slot and is listed first; the right slot stays empty in this mode.
            subCommands = new Vector(newCmds.size() + 1);
            for (int i = 0; i < newCmds.size(); i++) {
                Command cmd = (Command) newCmds.elementAt(i);
                if (cmd.getCommandType() == Command.OK) {//slot 1
                    softKeys[1] = cmd;
                    subCommands.addElement(cmd);
                }
            }
            for (int i = 0; i < newCmds.size(); i++) {
                Command cmd = (Command) newCmds.elementAt(i);
                if (cmd != softKeys[1]) {
                    subCommands.addElement(cmd);
                }
            }
        } else {
            Command rightCmd = null; // right soft key command
            // Detect and reserve the command for right soft key
            Command cmds[] = new Command[3];
            for (int i = 0; i < newCmds.size(); i++) {
                Command cmd = (Command) newCmds.elementAt(i);
                // Indexed by priority. When several commands share a type, the last one wins its
                // index.
                if (cmd.getCommandType() == Command.CANCEL) {
                    cmds[0] = cmd;
                }
                if (cmd.getCommandType() == Command.BACK) {
                    cmds[1] = cmd;
                }
                if (cmd.getCommandType() == Command.EXIT) {
                    cmds[2] = cmd;
                }
            }
            if (GameCanvas.getInstance().hasClip()) {
                // While a clip exists the right slot gets a new STOP command, and the priority
                // loop below is skipped.
                rightCmd = new Command(TokenTable.tokenTable[58], Command.STOP, 0);
            }
            // Select in the priority of CANCEL > BACK > EXIT; a GlyphCommand qualifies only in slot -1 or 1
            for (int i = 0; i < cmds.length && rightCmd == null; i++) {
                if (cmds[i] == null) {
                    continue;
                }
                rightCmd = cmds[i];
                // GlyphCommand
                if (rightCmd instanceof GlyphCommand) {
                    // Skip customized key mapping
                    final GlyphCommand cmd = (GlyphCommand) rightCmd;
                    // A rejected GlyphCommand leaves rightCmd null, so the loop tries the next
                    // priority.
                    if (cmd.slot != -1 && cmd.slot != 1) {
                        rightCmd = null;
                    }
                }
            }
            // Example: width 240 gives 240 / 3 - 6 = 74 pixels for a direct left label.
            final int menuTextWidthLimit = width / 3 - 3 - 3;
            subCommands = new Vector(newCmds.size());
            for (int i = 0; i < newCmds.size(); i++) {
                Command cmd = (Command) newCmds.elementAt(i);
                // The first OK command takes the center slot
                if (cmd.getCommandType() == Command.OK && softKeys[1] == null) {//slot 1
                    softKeys[1] = cmd;
                } else if (cmd != rightCmd) {
                    subCommands.addElement(cmd);
                    // Hidden commands don't affect the left soft key
                    if (!(cmd instanceof GlyphCommand) || (((GlyphCommand) cmd).anchor & 1) == 0) {
                        // Figure out the softKey assignment
                        if ((softKeys[activeSoftKey] == null) && (menuTextWidthLimit > TextRenderer.measureText(cmd.getLabel(), 0))) {
                            // Use first short item as LSK
                            softKeys[activeSoftKey] = cmd;
                        } else {
                            softKeys[activeSoftKey] = menuCommand;
                        }
                    }
                }
            }
            // Assign RSK
            softKeys[2] = rightCmd;

            // In single soft key mode an occupied left slot becomes menuCommand, and
            // buildPopupMenu then puts the center command at the top of the popup. An empty left
            // slot takes the center command directly.
            if (softKeys[1] != null) {
                if (isSingleSoftKeyMode()) {
                    // swap LSK and CSK
                    if (softKeys[activeSoftKey] != null) {
                        softKeys[activeSoftKey] = menuCommand;
                    } else {
                        softKeys[activeSoftKey] = softKeys[1];
                    }
                }
            }
        }
    }

    /**
     * Landscape single soft key mode
     * @return true in landscape when the landscape carousel alignment is 1
     */
    public static boolean isSingleSoftKeyMode() {
        if (ResourceConfig.displayLandscape && AppConfig.CarouselAlignmentLandscape == 1) {
            return true;
        }
        return false;
    }

    /**
     * Get soft keys
     */
    public static Command getSoftKey(int i) {
        return softKeys[i];
    }

    /**
     * Save the current screen and make the popup menu the current screen.
     */
    private static void stashPopupScreen() {
        if (menu == null) {
            return;
        }
        //save original current screen
        origcur = GameCanvas.getInstance().pendingScreen;
        //run the menu overlay
        GameCanvas.getInstance().pendingScreen = menu;
    }

    /**
     * Restore the saved screen.
     */
    private static void restorePopupScreen() {
        if (menu == null) {
            return;
        }
        //restore original current screen
        GameCanvas.getInstance().pendingScreen = origcur;
        origcur = null;
    }

    /**
     * Close an open popup menu.
     */
    public final void closePopupMenu() {
        if (menu != null) {
            restorePopupScreen();
            menu = null;
            GameCanvas.getInstance().repaintNow();
        }
    }

    public final boolean onFocusChanged(boolean popupShown) {
        return false;
    }

    /* Popup menu overlay item listener */
    public final boolean accepts(final ScrollContainer container, final UiComponent item) {
        Command cmd = null;
        // Must run while menu is still set, because restorePopupScreen does nothing once menu is
        // null. For a submenu this puts the original screen back before showPopupMenu stashes it
        // again, so origcur never holds a popup.
        restorePopupScreen();
        menu = null;
        // The center soft key item forwards to its own component
        if ((softKeys[1] != null) && (isSingleSoftKeyMode() || AppConfig.AddAllCommandsToMenu) && item.getText().equals(softKeys[1].getLabel())) {
            if (softKeys[1] instanceof GlyphCommand && ((GlyphCommand) softKeys[1]).tileInfo != null) {
                final UiComponent w = ((GlyphCommand) softKeys[1]).tileInfo;
                if (w instanceof ScrollContainer && ((ScrollContainer) w).alertMode) {
                    GameCanvas.getInstance().commandAction(softKeys[1], GameCanvas.getInstance());
                } else {
                    w.pressAt(AppConfig.Softkey_Center, Canvas.FIRE);
                }
                return true;
            }
        }
        if (item.userObject != null && item.userObject instanceof Command) {
            cmd = (Command) item.userObject;
            if (cmd != null) {
                // The submenu replaces the current popup, because menu was cleared above. Only one
                // popup level exists at a time.
                if (cmd instanceof GlyphCommand && ((GlyphCommand) cmd).subCommands != null) {
                    menu = buildPopupMenu((GlyphCommand) cmd);
                    showPopupMenu();
                } else {
                    GameCanvas.getInstance().commandAction(cmd, GameCanvas.getInstance());
                    GameCanvas.getInstance().repaintNow();
                }
            }
        }
        // The selection is consumed even when the item carries no command.
        return true;
    }

    public final void onFlagChanged(final ScrollContainer container, final boolean flagState) {
        // No-op
    }

    public final void onUpdate(final ScrollContainer container, final UiComponent w) {
        // No-op
    }

    public final void onDeleteKey() {
        // No-op
    }

    /**
     * Height of the bar: the bottom border image height minus the carousel overlap.
     */
    public final int getPreferredHeight() {
        // Zero while no bottom border image is loaded, e.g. 40 - 8 = 32 otherwise.
        return GameCanvas.bottomBorder == null ? 0 : GameCanvas.bottomBorder.getHeight() - ResourceConfig.carouselOverlap;
    }

    /**
     * Returns {x, y, width, height} of the active popup menu, or null if no
     * popup is showing.
     */
    public static int[] getPopupBounds() {
        // A new array is returned on every call.
        return menu != null
                ? new int[]{menu.posX, menu.posY, menu.width, menu.height}
                : null;
    }

    /** Whether the container is this component's currently-active popup. */
    public static boolean isPopupScreen(UiComponent container) {
        return container == menu;
    }

    /**
     * Taps on the popup go to the popup; taps outside it close the menu.
     */
    public final boolean onHover(int x, int y) {
        if (!AppConfig.HasPointerDevice || !isPopupShowing()) {
            return false;
        }

        // Any y at or below the popup's top counts as inside; only taps above it or beside it
        // close the menu.
        if (x >= menu.posX && x <= menu.posX + menu.width
                && y >= menu.posY) {
            return menu.onHover(x, y);
        }

        restorePopupScreen();
        menu = null;
        GameCanvas.getInstance().repaintNow();
        return true;
    }

    public final boolean onLongPress(int x, int y) {
        if (!AppConfig.HasPointerDevice) {
            return false;
        }
        // A long press is handled exactly like a tap.
        return onHover(x, y);
    }

    public final boolean onDoubleTap(int x, int y) {
        if (!AppConfig.HasPointerDevice || !isPopupShowing()) {
            return false;
        }
        return menu.onDoubleTap(x, y);
    }

    public static boolean isPopupShowing() {
        return menu != null;
    }

    /**
     * @return true if the last key event was a fired long press (not a quick tap).
     */
    public static boolean wasLongPressFired() {
        return longPressFired;
    }

    /**
     * Handle message stack events (text update in cmdBar).
     */
    public final void handleEvent(final Object[] msg) {
        if (YGo.mainView == null) {
            return;
        }
        // Ignored until the main view exists. The text is shown in message slot 1 and the menu is
        // rebuilt.
        final String text = (String) msg[MessageStackScreen.SLOT_TEXT];
        YGo.mainView.showMessage(1, text);
        GameCanvas.getInstance().markMenuDirty();
        GameCanvas.getInstance().rebuildMenu();
    }

    /**
     * Show the next pending message text in cmdBar, or clear it.
     */
    public final void dispose() {
        if (YGo.mainView == null) {
            return;
        }
        // Shows the oldest pending message, or clears slot 1 when none is left.
        final int left = MessageStackScreen.countPending(true);
        if (left > 0) {
            final Object[] msg = MessageStackScreen.getMessage(0, true);
            final String text = (String) msg[MessageStackScreen.SLOT_TEXT];
            YGo.mainView.showMessage(1, text);
        } else {
            YGo.mainView.showMessage(1, null);
        }
        GameCanvas.getInstance().markMenuDirty();
        GameCanvas.getInstance().rebuildMenu();
    }
}
