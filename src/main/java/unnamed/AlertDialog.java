/*
 * Builds and shows alert dialogs: plain, formatted, titled, choice, progress and timed variants.
 * Each static show method builds a dialog, pushes it with YGo.addScreenWithTimeout and keeps the
 * returned id so the dialog can remove its own screen later. Buttons come either from a bit mask
 * (first private constructor) or from a Command array (buildButtons), and the answers are reported
 * as shared static SelectionItems and Commands, which stay null until initItems runs. Input
 * arrives through accepts, commandAction or onPress; each removes the screen under an input lock
 * and then tells the listener which item was chosen. Dialogs built with a positive delay get no
 * buttons and end through run and finish.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as its own Handler: the non-delayed constructors set containerListener to this, so
 * selections inside the dialog come back to accepts.
 */
public final class AlertDialog extends ScrollContainer implements Handler, Runnable {
    /**
     * Standard answer items; each is a single instance shared by every dialog, so a listener tells
     * answers apart by reference.
     */
    public static SelectionItem okItem;
    public static SelectionItem backItem;
    public static SelectionItem retryItem;
    public static SelectionItem dismissItem;
    public static SelectionItem helpItem;
    public static SelectionItem detailItem;
    /**
     * Stands for any answer that is not a standard item; its data is overwritten with the chosen
     * Command (or the selected item's data) on every reply.
     */
    public static SelectionItem replyItem;
    /**
     * Created lazily, only in the in-content button path for flag 512.
     */
    public static SelectionItem logoItem;

    private static Command okCommand;
    public static Command okAltCommand;
    public static Command backCommand;

    public static Command retryCommand;
    public static Command dismissCommand;
    private static Command helpCommand;
    private static Command doneCommand;

    /**
     * Bit mask from the caller: 1 OK, 2 back, 4 retry, 8 dismiss, 16 separator, 32 help, 64
     * alternate OK, 128 warning icon, 256 scrollable, 512 extra command, 1024 link handling.
     */
    private int flags = 1;
    private Handler listener;
    /**
     * Guards finish so the screen is removed and the listener notified at most once, even if the
     * timer and the back command both fire.
     */
    private boolean finished = false;

    /**
     * Stores the delay, records the container later passed to the listener by finish, and
     * registers this Runnable with the Scheduler for that many milliseconds.
     */
    private void scheduleShow(int delay, ScrollContainer newListener) {
        this.delay = delay;
        previous = newListener;
        Scheduler.schedule(this, this.delay, null);
    }

    /**
     * Posts this to the UI thread so finish runs there rather than on the calling thread.
     */
    public final void restoreState(Object[] saved) {
        YGo.postToUi(this);
    }

    public final void run() {
        finish();
    }

    private AlertDialog() {
    }


    /**
     * Must run before dialogs are built: constructors, buildButtons and the input handlers compare
     * against these shared instances by reference.
     */
    public static final void initItems() {
        okItem = new SelectionItem(TokenTable.tokenTable[51], 200);
        backItem = new SelectionItem(TokenTable.tokenTable[43], 200);
        retryItem = new SelectionItem(TokenTable.tokenTable[55], 200);
        dismissItem = new SelectionItem(TokenTable.tokenTable[50], 200);
        helpItem = new SelectionItem(TokenTable.tokenTable[48], 200);
        detailItem = new SelectionItem(TokenTable.tokenTable[48], 200);
        replyItem = new SelectionItem("", 200);

        // Command types follow the MIDP constants: okCommand and retryCommand are ITEM (8),
        // okAltCommand, helpCommand and doneCommand are OK (4), backCommand and dismissCommand are
        // CANCEL (3).
        okCommand = new Command(TokenTable.tokenTable[51], 8, 0);
        okAltCommand = new Command(TokenTable.tokenTable[51], 4, 0);
        backCommand = new Command(TokenTable.tokenTable[43], 3, 0);
        retryCommand = new Command(TokenTable.tokenTable[55], 8, 0);
        dismissCommand = new Command(TokenTable.tokenTable[50], 3, 0);
        helpCommand = new Command(TokenTable.tokenTable[48], 4, 0);
        doneCommand = new Command(TokenTable.tokenTable[CommonUtils.getScreenCode()], 4, 0);
    }

    /**
     * Flag-driven constructor used by showMessage, showFormatted, showProgress and showTimed.
     */
    private AlertDialog(Handler listener, String txt, Object arg, int flags, int delay) {
        padding = ResourceConfig.layoutStandardMargin;
        scrollable = (flags & 256) == 256;
        alertMode = true;

        // create the text body
        if ((flags & 128) == 128) {
            // Flag 128 prefixes the text with an {I:0} marker and passes the loaded warning icon
            // as the only element of the array that follows, aligned with verticalAlign 3.
            GridCell ic;
            ic = IconLoader.load("yicon://misc/warning", ResourceConfig.iconWidth, ResourceConfig.iconHeight);
            ic.sizeMode = 0;
            ic.maxWidth = -1;
            ic.maxHeight = -1;
            this.body = new RichText(new StringBuffer().append("{I:0}").append(txt).toString(), new GridCell[] {ic}, 4, -1, 1792);
            this.body.verticalAlign = 3;
        } else {
            // Without the icon flag, a non-null arg gets the same {I:0} prefix with arg as the
            // only element.
            if (arg != null) {
                this.body = new RichText(new StringBuffer().append("{I:0}").append(txt).toString(), new Object[]{arg}, 4, -1, 768);
                this.body.verticalAlign = 3;
            } else {
                // Flag 1024 uses style 128 instead of 512, the same choice the cancel constructor
                // makes.
                this.body = new RichText(txt, null, 4, -1, (flags & 1024) != 0 ? 128 : 512);
            }
        }
        this.flags = flags;
        this.listener = listener;

        // Invisible separators pad the body above and below.
        addChild(new SeparatorWidget().setVisible(false));
        addChild(this.body);
        addChild(new SeparatorWidget().setVisible(false));

        // Timed dialogs get no buttons; under BB menu style a back GlyphCommand whose payload is
        // this lets commandAction end the dialog early.
        if (delay > 0) {
            if (AppConfig.BBMenuStyle) {
                GlyphCommand cmd;

                cmd = new GlyphCommand(TokenTable.tokenTable[43], 3, 0,
                        -1);
                cmd.payload = this;
                setCommands(new Command[]{cmd});
            }

            scheduleShow(delay, this);
        } else {
            // Everything from here on applies only to dialogs that wait for user input.
            layoutFlags = 1;
            Command[] btns;
            if ((flags & 16) != 0) {
                addChild(new SeparatorWidget());
            }

            // The carousel frame forces the in-content button layout, the same as
            // DialogButtonsToTI.
            boolean carousel = BaseScreen.getCurrentFrame()[0].equals("ygo-carousel");

            if (!AppConfig.DialogButtonsToTI && !carousel) {
                // Counts the set button bits to size the soft-command array.
                int n = 0;

                if ((this.flags & 1) != 0) {
                    n++;
                }

                if ((this.flags & 4) != 0) {
                    n++;
                }

                if ((this.flags & 2) != 0) {
                    n++;
                }

                if ((this.flags & 8) != 0) {
                    n++;
                }

                if ((this.flags & 32) != 0) {
                    n++;
                }

                if ((this.flags & 64) != 0) {
                    n++;
                }

                if ((this.flags & 512) != 0) {
                    n++;
                }

                // Fills from the end backwards, so the final order is 512, okAlt, OK, retry, back,
                // dismiss, help; for flags 1|2, n is 2, back goes to index 1 and OK to index 0.
                if (n > 0) {
                    btns = new Command[n];

                    if ((this.flags & 32) != 0) {
                        n--;
                        btns[n] = helpCommand;
                    }

                    if ((this.flags & 8) != 0) {
                        n--;
                        btns[n] = dismissCommand;
                    }

                    if ((this.flags & 2) != 0) {
                        n--;
                        btns[n] = backCommand;
                    }

                    if ((this.flags & 4) != 0) {
                        n--;
                        btns[n] = retryCommand;
                    }

                    if ((this.flags & 1) != 0) {
                        n--;
                        btns[n] = okCommand;
                    }

                    if ((this.flags & 64) != 0) {
                        n--;
                        btns[n] = okAltCommand;
                    }

                    if ((this.flags & 512) != 0) {
                        n--;
                        btns[n] = BaseScreen.commandForCode(67108864);
                    }

                    setCommands(btns);
                }
            } else {
                // In-content layout: buttons become child items, and the soft keys carry only an
                // optional back/dismiss toggle plus the done command.
                boolean display = ((this.flags & 2) != 0)
                        || ((this.flags & 512) != 0)
                        || ((this.flags & 8) != 0);
                // Back beats dismiss, and the 512 command overrides both.
                Command toggle = ((this.flags & 2) != 0) ? backCommand
                        : dismissCommand;

                if ((this.flags & 512) != 0) {
                    toggle = BaseScreen.commandForCode(67108864);
                }

                btns = new Command[display ? 2 : 1];

                if ((this.flags & 32) != 0) {
                    // Each shared item is unhighlighted before it is added, because it keeps the
                    // highlight state from whichever dialog last showed it.
                    AlertDialog.helpItem.unhighlight();
                    addChild(AlertDialog.helpItem);
                }

                if ((this.flags & 8) != 0) {
                    AlertDialog.dismissItem.unhighlight();
                    addChild(AlertDialog.dismissItem);
                }

                if ((this.flags & 2) != 0) {
                    AlertDialog.backItem.unhighlight();
                    addChild(AlertDialog.backItem);
                }

                if ((this.flags & 4) != 0) {
                    AlertDialog.retryItem.unhighlight();
                    addChild(AlertDialog.retryItem);
                }

                // Both the OK and alternate-OK bits show the same okItem.
                if (((this.flags & 1) != 0) || ((this.flags & 64) != 0)) {
                    AlertDialog.okItem.unhighlight();
                    addChild(AlertDialog.okItem);
                }

                if ((this.flags & 512) != 0) {
                    if (AlertDialog.logoItem == null) {
                        AlertDialog.logoItem = new SelectionItem(
                                YGo.appTitle, 200);
                    }
                    AlertDialog.logoItem.unhighlight();
                    addChild(AlertDialog.logoItem);
                }

                if (display) {
                    btns[0] = toggle;
                }
                // done always takes the last slot: index 1 when a toggle exists, otherwise index
                // 0.
                btns[btns.length - 1] = AlertDialog.doneCommand;
                this.setCommands(btns);

                alertMode = false;
            }

            // Appends the link command (code 65624) to the dialog's current commands and hands the
            // result to the body; it is empty when getCommands2 returns an empty array, leaving
            // just the link command.
            if ((flags & 1024) != 0) {
                Command[] b2 = getCommands2();
                Command[] n2 = new Command[b2.length + 1];

                System.arraycopy(b2, 0, n2, 0, b2.length);
                n2[b2.length] = BaseScreen.commandForCode(65624);

                this.body.commands4 = n2;
            }

            this.containerListener = this;
        }
    }

    /**
     * Command-array constructors for choice dialogs; they never enable link handling.
     */
    public AlertDialog(Handler listener, String text,
            Command[] btns, int delay) {
        this(listener, null, text, btns, delay, false);
    }

    public AlertDialog(Handler listener, String title, String text,
            Command[] btns, int delay) {
        this(listener, title, text, btns, delay, false);
    }

    /**
     * cancel picks body style 128 and, for non-delayed dialogs, turns on flag 1024 with the link
     * command.
     */
    private AlertDialog(Handler listener, String title, String text,
            Command[] btns, int delay, boolean cancel) {
        padding = ResourceConfig.layoutStandardMargin;

        alertMode = true;

        // create the text body
        if (title != null) {
            // A title row and a visible separator go above the body.
            posY = 0;
            addChild(new RichText(title, null, 5, -1, 512));
            addChild(new SeparatorWidget());
        }

        this.body = new RichText(text, null, 4, -1, cancel ? 128 : 512);
        // Clears the flag mask so flag-based button logic is skipped; plainMode makes onPress
        // report the soft key as replyItem.
        this.flags = 0;
        plainMode = true;

        this.listener = listener;

        addChild(new SeparatorWidget().setVisible(false));
        addChild(this.body);
        addChild(new SeparatorWidget().setVisible(false));

        if (delay > 0) {
            if (AppConfig.BBMenuStyle) {
                GlyphCommand cmd;

                cmd = new GlyphCommand(TokenTable.tokenTable[43], 3, 0,
                        -1);
                cmd.payload = this;
                setCommands(new Command[]{cmd});
            }

            scheduleShow(delay, this);
        } else {
            layoutFlags = 1;
            buildButtons(btns);
            if (cancel) {
                this.flags |= 1024;
                this.body.commands4 = new Command[]{BaseScreen.commandForCode(65624)};
            }
            this.containerListener = this;
        }
    }

    /**
     * Turns each Command into a child item and builds the soft-command array: [primary, done] when
     * a back-like command exists, otherwise [done].
     */
    private void buildButtons(Command[] btns) {
        boolean buttons = false;
        Command primary = null;
        for (int i = 0; i < btns.length; ++i) {
            if (btns[i] == helpCommand) {
                helpItem.unhighlight();
                addChild(helpItem);
            } else if (btns[i] == dismissCommand) {
                dismissItem.unhighlight();
                addChild(dismissItem);
                buttons = true;
                // Dismiss becomes primary only if nothing earlier claimed the slot.
                if (primary == null) {
                    primary = dismissCommand;
                }
            } else if (btns[i] == backCommand) {
                backItem.unhighlight();
                addChild(backItem);
                buttons = true;
                // Back always takes the primary slot, even over an earlier dismiss.
                primary = backCommand;
            } else if (btns[i] == retryCommand) {
                retryItem.unhighlight();
                addChild(retryItem);
            } else if (btns[i] == okCommand || btns[i] == okAltCommand) {
                okItem.unhighlight();
                addChild(okItem);
            } else {
                // A custom command gets its own item carrying the Command as data; accepts later
                // copies that data into replyItem.
                SelectionItem item = new SelectionItem(btns[i].getLabel(), 200);
                item.setData(btns[i]);
                addChild(item);
                int commandType = btns[i].getCommandType();
                // Custom BACK or CANCEL commands take the primary slot, overriding any earlier
                // one.
                if ((commandType == Command.BACK) || (commandType == Command.CANCEL)) {
                    buttons = true;
                    primary = btns[i];
                }
            }
        }

        Command[] array = new Command[buttons ? 2 : 1];
        if (buttons) {
            array[0] = primary;
        }
        array[array.length - 1] = AlertDialog.doneCommand;
        this.setCommands(array);

        alertMode = false;
    }

    /**
     * Each show method keeps the returned screen id, which every close path passes to
     * YGo.removeScreen.
     */
    public static AlertDialog showMessage(Handler listener, String text, int flags) {
        AlertDialog alert = new AlertDialog(listener, text, (Object) null, flags, 0);

        alert.screenId = YGo.addScreenWithTimeout(alert, 1);

        return alert;
    }

    public static UiComponent showFormatted(Handler listener, String text,
            Object arg, int flags) {
        AlertDialog alert = new AlertDialog(listener, text, (Object) arg, flags, 0);

        alert.screenId = YGo.addScreenWithTimeout(alert, 1);

        return alert;
    }

    public static UiComponent showWithCommands(Handler listener, String text,
            Command[] btns, boolean cancelable) {
        return showWithTitle(listener, null, text, btns, cancelable);
    }

    public static UiComponent showWithTitle(Handler listener, String title, String text,
            Command[] btns, boolean cancelable) {
        AlertDialog alert = new AlertDialog(listener, title, text, btns, 0, cancelable);

        alert.screenId = YGo.addScreenWithTimeout(alert, 1);

        return alert;
    }

    /**
     * Picks a display time of 2000 ms, or 5000 ms when the text is longer than 40 characters (a
     * 41-character text stays up 5000 ms); null text keeps 2000.
     */
    public static UiComponent showProgress(Handler listener, String text) {
        int duration = 2000;

        if (text != null) {
            if (text.length() > 40) {
                duration = 5000;
            }
        }

        AlertDialog alert = new AlertDialog(listener, text, (Object) null, 0, duration);

        alert.screenId = YGo.addScreenWithTimeout(alert, 1);

        return alert;
    }

    public static UiComponent showTimed(Handler listener, String text, int timeout) {
        AlertDialog alert = new AlertDialog(listener, text, (Object) null, 0, timeout);

        alert.screenId = YGo.addScreenWithTimeout(alert, 1);

        return alert;
    }

    /**
     * Uses the command-array constructor without a title and with no delay, so the dialog waits
     * for a choice.
     */
    public static UiComponent showChoices(Handler listener, String text,
            Command[] choices) {
        AlertDialog alert = new AlertDialog(listener, text, choices, 0);

        alert.screenId = YGo.addScreenWithTimeout(alert, 1);

        return alert;
    }

    /**
     * Closes the top screen only if it is an AlertDialog that is not already closing; any other
     * screen is left alone.
     */
    public static void closeCurrent() {
        UiComponent current = YGo.getCurrentScreen();

        if ((current instanceof AlertDialog) &&
                !((AlertDialog) current).closing) {
            YGo.removeScreen(((AlertDialog) current).screenId);
        }
    }

    /**
     * Ends a timed dialog: removes its screen and tells the listener, passing the stored previous
     * container and detailItem as the timeout answer.
     */
    private void finish() {
        if (!finished) {
            finished = true;
            GameCanvas.getInstance().lockInput();
            try {
                YGo.removeScreen(screenId);
                if (listener != null) {
                    listener.accepts(previous, AlertDialog.detailItem);
                }
            } finally {
                GameCanvas.getInstance().unlockInput();
            }
        }
    }

    /**
     * Handles selections inside the dialog; always returns true.
     */
    public final boolean accepts(ScrollContainer container, UiComponent sel) {
        GameCanvas.getInstance().lockInput();

        try {
            if (this.closing) {
                YGo.navigationStack.removeSubScreen(this);
            } else {
                // process the link if necessary
                String d;

                // With flag 1024, picking a link in the text opens it and returns without closing
                // the dialog; the finally block still unlocks input.
                if (((flags & 1024) != 0) && (sel instanceof RichText) &&
                        ((d = ((RichText) sel).getSelectedLinkTarget()) != null)) {
                    YGo.instance.openUrl(d, false, null);
                    return true;
                }

                YGo.removeScreen(screenId);
            }

            if (listener != null) {
                // Standard items are forwarded as-is; anything else, including custom-command
                // items and logoItem, is reported as replyItem carrying the selection's data.
                if ((sel == AlertDialog.dismissItem) ||
                        (sel == AlertDialog.helpItem) ||
                        (sel == AlertDialog.retryItem) ||
                        (sel == AlertDialog.backItem) ||
                        (sel == AlertDialog.okItem)) {
                    listener.accepts(this, sel);
                } else {
                    AlertDialog.replyItem.setData(sel.getData());
                    listener.accepts(this, AlertDialog.replyItem);
                }
            }
        } finally {
            GameCanvas.getInstance().unlockInput();
        }
        
        return true;
    }

    /**
     * Consumes every key press, returning true even when nothing was done, so keys do not reach
     * screens below.
     */
    public final boolean onPress(int repeat, int time) {
        // let the super class get first dibs on the key press
        if (super.onPress(repeat, time)) {
            return true;
        }

        Command cmd;
        // Only when soft keys are not moved into the content, and only when soft key 1 holds a
        // command, is that command reported.
        if (!AppConfig.DialogButtonsToTI && time == 8 && listener != null &&
                (cmd = MenuScreen.softKeys[1]) != null) {
            GameCanvas.getInstance().lockInput();
            try {
                YGo.removeScreen(screenId);
                // Plain dialogs report it as replyItem; flag dialogs report it through helpItem's
                // data.
                if (plainMode) {
                    AlertDialog.replyItem.setData(cmd);
                    listener.accepts(this, AlertDialog.replyItem);
                } else {
                    AlertDialog.helpItem.setData(cmd);
                    listener.accepts(this, AlertDialog.helpItem);
                }
            } finally {
                GameCanvas.getInstance().unlockInput();
            }
        }
        
        return true;
    }

    /**
     * The back GlyphCommand added to timed dialogs is recognised by its payload and ends the
     * dialog through finish.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if ((cmd instanceof GlyphCommand) &&
                BaseScreen.matchesCommand(cmd, 43) &&
                (((GlyphCommand) cmd).payload == this)) {
            finish();
            return;
        }

        GameCanvas.getInstance().lockInput();

        try {
            if (closing) {
                YGo.navigationStack.removeSubScreen(this);
            } else {
                // process the link if necessary
                String d;

                // With flag 1024, the link command (code 88) opens the body's selected link, if
                // any, and keeps the dialog open.
                if (((flags & 1024) != 0) &&
                        (cmd instanceof GlyphCommand) &&
                        BaseScreen.matchesCommand(cmd, 88)) {
                    if ((d = body.getSelectedLinkTarget()) != null) {
                        YGo.instance.openUrl(d, false, null);
                    }
                    return;
                } else {
                    YGo.removeScreen(screenId);
                }

                // Repaints at once so the removed dialog disappears before the listener runs.
                GameCanvas.getInstance().repaintNow();
            }

            // Maps the standard commands back to their shared items; both OK commands report
            // okItem, and any other command is put into replyItem's data.
            if (listener != null) {
                if (cmd == AlertDialog.dismissCommand) {
                    listener.accepts(this, AlertDialog.dismissItem);
                } else if (cmd == AlertDialog.helpCommand) {
                    listener.accepts(this, AlertDialog.helpItem);
                } else if (cmd == AlertDialog.retryCommand) {
                    listener.accepts(this, AlertDialog.retryItem);
                } else if (cmd == AlertDialog.backCommand) {
                    listener.accepts(this, AlertDialog.backItem);
                } else if (cmd == AlertDialog.okCommand) {
                    listener.accepts(this, AlertDialog.okItem);
                } else if (cmd == AlertDialog.okAltCommand) {
                    listener.accepts(this, AlertDialog.okItem);
                } else {
                    AlertDialog.replyItem.setData(cmd);
                    listener.accepts(this, AlertDialog.replyItem);
                }
            }
        } finally {
            GameCanvas.getInstance().unlockInput();
        }
    }

    /**
     * Handler callbacks the dialog does not need.
     */
    public final void onFlagChanged(ScrollContainer container, boolean
            selected) {
    }

    public final void onUpdate(ScrollContainer container, UiComponent sel) {
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    public final void onDeleteKey() {
    }

    /**
     * Id returned by YGo.addScreenWithTimeout, used to remove this dialog's screen.
     */
    public int screenId;
    private int delay;
    /**
     * Container handed to the listener by finish; both scheduling paths set it to this dialog.
     */
    private ScrollContainer previous;
    private RichText body;

    public boolean plainMode;
    private boolean closing;

    /**
     * Set from flag 256 in the flag-driven constructor.
     */
    public boolean scrollable;

    /**
     * Schedules finish for an absolute time in milliseconds, waiting at least 10 ms; a time 3 ms
     * away, or already past, gives 10.
     */
    public final void scheduleAt(long time) {
        previous = this;
        Scheduler.schedule(this, (int) Math.max(10,
                time - System.currentTimeMillis()), null);
    }

    /**
     * Returns no commands when buttons are moved into the content, BB style is off and a hud
     * exists; otherwise defers to the parent.
     */
    public final Command[] getCommands2() {
        if (AppConfig.DialogButtonsToTI && !AppConfig.BBMenuStyle &&
                GameCanvas.getInstance().hud != null) {
            return new Command[0];
        }

        return super.getCommands2();
    }
}
