package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The ygo-yahoo pages: welcome (144), sign-in (112), session expired (220),
 * feedback (208), settings (207, 142) and the contact picker (110).
 * Sign-in goes through SessionManager (mode 2); once signed in the user
 * status is refreshed (YGo.dispatchStatus), and YGo closes this page when
 * that refresh ends (finish/close) or fails (fail). Page 220 of a user who
 * is still signed in runs that refresh at once with the stored token.
 */
public final class SessionState extends BaseScreen implements LoadListener {
    /** A sign-in, session-expired or welcome page is (or will be) shown. */
    public static boolean loginScreenActive = false;
    /** The stored session is no longer valid: page 220 says so. */
    public static boolean sessionExpired = false;

    /** The progress dialog shown while signing in, or null. */
    public UiComponent screen;
    /** The stack id of {@link #screen}. */
    public int screenId = -1;

    private TextInputField userField;
    private TextInputField passwordField;
    private TextInputField addressField;
    private SelectionItem submitItem;
    private SelectionItem pushItem;
    private SelectionItem vibrateItem;
    private SelectionItem soundItem;
    private SelectionItem unitsItem;
    private SelectionItem syncItem;
    private SelectionItem signOutItem;
    private SelectionItem intervalItem;
    private SelectionItem clearItem;
    /** the refresh intervals the settings page offers, in minutes; -1 = never */
    private static final int[] intervals = { 15, 30, 60, 120, -1 };
    private TreeNode pending;
    /** Back of the ad landing page (250), whose browser pages bring commands of their own. */
    private final GlyphCommand landingBack = new GlyphCommand(TokenTable.tokenTable[43], Command.BACK, 0, -1);
    /** Page 220 of a user still signed in: the stored session is checked without asking again. */
    private boolean resume;
    /** The stored session was checked once this run. */
    private boolean resumed;

    public String getKey() { return "ygo-yahoo"; }

    public String getPath() { return null; }

    public String getState() { return null; }

    public String getHeader() { return null; }

    public String getSubtitle() { return null; }

    public String getTitle() {
        switch (this.frameId) {
            case 207:
            case 142:
                return TokenTable.tokenTable[110];
            case 208:
                return TokenTable.tokenTable[61];
            case 42:
                return TokenTable.tokenTable[48];
            default:
                return YGo.appTitle;
        }
    }

    public UiComponent create(Object[] frame, Object arg) {
        ScrollContainer container = new ScrollContainer();
        container.setPadding(ResourceConfig.horizontalMargin);
        // Reset so that a submit item of an earlier page never matches. Pages 42 and the default
        // page have none.
        this.submitItem = null;
        switch (frameIdOf(frame)) {
            case 144:
                container.addChild(new RichText("Welcome to " + YGo.appTitle + ". Sign in with your Yahoo! ID to get started.", null, 0, -1, 0));
                this.submitItem = new SelectionItem(TokenTable.tokenTable[60], 200);
                container.addChild(this.submitItem);
                break;
            case 112:
            case 220:
            case 221:
            case 2:
            case 143:
            case 202:
                // Compared by identity: only the Boolean.TRUE constant marks an expired session,
                // not another Boolean holding true.
                if (sessionExpired || arg == Boolean.TRUE) {
                    container.addChild(new RichText("Your session has expired. Please sign in again.", null, 0, -1, 0));
                } else if (!this.resume) {
                    container.addChild(new RichText(TokenTable.tokenTable[69], null, 0, -1, 0));
                }
                this.userField = new TextInputField(64, "Yahoo! ID", DgwClient.login == null ? "" : DgwClient.login, 0);
                container.addChild(this.userField);
                this.passwordField = new TextInputField(64, "Password", "", TextInputField.passwordFlag);
                container.addChild(this.passwordField);
                this.submitItem = new SelectionItem(TokenTable.tokenTable[60], 200);
                container.addChild(this.submitItem);
                break;
            case 42:
                // help on the home screen and the app menu keys
                container.addChild(new RichText("Left and Right move between your widgets, Up and Down choose an entry, and the center key opens it. Home (#) returns to the home screen, Add Widgets (*) lists all your widgets, Search (0) searches and Widget Home (5) shows the first page of a widget.", null, 0, -1, 0));
                break;
            case 110:
                // the field of the composer that the picker fills: its mode in the mail page under this one
                int field = frameIndexOf(getParentFrame());
                // The field of the composer is read from the mail page under this one and chooses
                // the label of the address field.
                this.addressField = new TextInputField(512, TokenTable.tokenTable[field == 4 ? 982 : field == 8 ? 978 : 1337], formatAddresses(arg), 0);
                container.addChild(this.addressField);
                // and the contacts kept from earlier picks, to check
                Contact[] contacts = Contacts.getInstance().toArray();
                for (int i = 0; i < contacts.length; i++) {
                    addOption(container, contacts[i].format(true), false).setData(contacts[i]);
                }
                this.submitItem = new SelectionItem(TokenTable.tokenTable[51], 200);
                container.addChild(this.submitItem);
                break;
            case 207:
            case 142:
                this.pushItem = addOption(container, "Push notifications", YGo.instance.pushEnabled);
                this.syncItem = addOption(container, "Automatic updates", YGo.instance.autoSync);
                this.vibrateItem = addOption(container, "Vibrate", YGo.instance.vibrateEnabled);
                this.soundItem = addOption(container, "Sound", YGo.instance.soundEnabled);
                this.unitsItem = addOption(container, "Metric units", YGo.instance.tabsEnabled);
                this.intervalItem = new SelectionItem(intervalText(), 200);
                container.addChild(this.intervalItem);
                this.clearItem = new SelectionItem("Clear all data", 200);
                container.addChild(this.clearItem);
                if (YGo.isSignedIn()) {
                    this.signOutItem = new SelectionItem("Sign out", 200);
                } else {
                    this.signOutItem = new SelectionItem(TokenTable.tokenTable[60], 200);
                }
                container.addChild(this.signOutItem);
                break;
            default:
                container.addChild(new RichText(TokenTable.tokenTable[69] != null ? TokenTable.tokenTable[69] : "", null, 0, -1, 0));
                break;
        }
        // Every page gets the same Back command; commandAction decides per page what it does.
        container.setCommands(new Command[] { BaseScreen.commandForCode(43) });
        ((UiComponent) container).commandListener = this;
        container.containerListener = this;
        return container;
    }

    private static String intervalText() {
        // A negative interval means no automatic updates; the settings list uses -1 for that.
        int minutes = YGo.instance.refreshInterval;
        return minutes < 0 ? "Update: never" : "Update every " + minutes + " min";
    }

    private static SelectionItem addOption(ScrollContainer container, String text, boolean checked) {
        SelectionItem item = new SelectionItem(text, 2);
        item.setChecked(checked);
        container.addChild(item);
        return item;
    }

    /**
     * A null argument or one that is not a Vector gives an empty field.
     */
    private static String formatAddresses(Object recipients) {
        if (!(recipients instanceof Vector)) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Vector list = (Vector) recipients;
        for (int i = 0; i < list.size(); i++) {
            String address = Contacts.addressOf(list.elementAt(i));
            if (address != null) {
                // Recipients without an address are skipped without leaving an empty entry.
                // Example: ["a@x", null, "b@y"] gives "a@x, b@y".
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(address);
            }
        }
        return sb.toString();
    }

    public void enter(Object[] toState, Object arg, Object[] fromState, int msgCount,
            Object result, int direction, int flags) {
        if (this.frameId == 1) {
            // the Exit entry of the widget cards (MenuItem.visibleItems, BBMenuStyle)
            YGo.leaveAppAsync();
            return;
        }
        if (this.frameId == 250) {
            // the landing page of a clicked ad, in the inline browser
            if (arg instanceof Object[]) {
                openDialogHost();
                this.pageState.navigate(AdService.getClickUrl((Object[]) arg), false, false, getTitle(), true);
            }
            return;
        }
        if (this.frameId == 208) {
            // the feedback form is served by the gateway browser, given the page context
            openDialogHost();
            StringBuffer url = new StringBuffer(DgwClient.buildBrowserUrl(false));
            // The page context is added as one more query parameter; an empty or non-string
            // argument adds nothing.
            if (arg instanceof String && ((String) arg).length() > 0) {
                url.append('&').append((String) arg);
            }
            this.pageState.navigate(url.toString(), false, false, getTitle(), true);
        } else {
            closeDialogHost();
            // resumed keeps the stored-token check to once for this screen object. Page 220 after
            // that, an expired session, or no token shows the plain sign-in form.
            if (!this.resumed && this.frameId == 220 && !sessionExpired && arg != Boolean.TRUE
                    && YGo.isSignedIn() && DgwClient.token != null) {
                // the user is still signed in: refresh the user status with the stored token
                this.resumed = true;
                this.resume = true;
                this.screen = AlertDialog.showProgress(this, TokenTable.tokenTable[64]);
                this.screenId = ((AlertDialog) this.screen).screenId;
                YGo.dispatchStatus(true, this, false);
            }
        }
    }

    public void onEnter(Object[] toState) {
    }

    public void onRefresh2() {
        // the shown page of the landing browser gets the Back the other pages have
        if (this.frameId == 250 && this.pageState != null) {
            UiComponent page = this.pageState.getScreen();
            Command[] commands = page.commands;
            for (int i = 0; commands != null && i < commands.length; i++) {
                // A page that brings its own Back or Cancel keeps it. Once landingBack is added it
                // counts as a Back, so later refreshes add nothing more.
                if (commands[i] != null && (commands[i].getCommandType() == Command.BACK || commands[i].getCommandType() == Command.CANCEL)) {
                    return;
                }
            }
            page.setCommands(prependCommand(commands, this.landingBack));
        }
    }

    public boolean handleNavCommand(GlyphCommand c) {
        if (c == this.landingBack) {
            onDialogResult(this.pageState, null, null);
            return true;
        }
        return false;
    }

    public void onDialogResult(BrowserScreen source, String result, String[] values) {
        // a plain exit (Close) leaves the landing and feedback pages, as Back leaves the other pages
        if (source == this.pageState && result == null) {
            closeDialogHost();
            popAll();
        }
    }

    public boolean matchesPage(Object[] frame, Object label, boolean insert) {
        return false;
    }

    public boolean accepts(ScrollContainer container, UiComponent item) {
        if (item == null) {
            return super.accepts(container, item);
        }
        if (item == this.submitItem) {
            switch (this.frameId) {
                case 144:
                    pushPage(makeFrame("ygo-yahoo", 112, 0), -1);
                    return true;
                case 110:
                    pickAddresses(container);
                    return true;
                default:
                    signIn();
                    return true;
            }
        }
        if (item == this.signOutItem) {
            if (YGo.isSignedIn()) {
                // The sign-out starts before the pages are left, and popAll runs without waiting
                // for its result.
                SessionManager.getInstance(true).signOut(TreeNode.createNode(4));
                popAll();
            } else {
                pushPage(makeFrame("ygo-yahoo", 112, 0), -1);
            }
            return true;
        }
        if (item == this.intervalItem) {
            // the next interval of the list
            int next = 0;
            // Only the first four entries can match, so the last interval (-1, never) and any
            // value not in the list both lead back to index 0. Example: 60 sits at index 2 and
            // gives 120; -1 gives 15.
            for (int i = 0; i < intervals.length - 1; i++) {
                if (intervals[i] == YGo.instance.refreshInterval) {
                    next = i + 1;
                }
            }
            YGo.instance.setRefreshInterval(intervals[next]);
            this.intervalItem.setText(intervalText());
            GameCanvas.getInstance().repaintNow();
            return true;
        }
        if (item == this.clearItem) {
            // the stored state goes, and with it this session: the next start is a first start
            YGo.instance.clearState();
            YGo.leaveAppAsync();
            return true;
        }
        // The contact options of page 110 are checkboxes too. They match none of the settings
        // below and only repaint; pickAddresses reads their state when the page is submitted.
        if (item instanceof SelectionItem && ((SelectionItem) item).isCheckbox()) {
            // ScrollContainer has ticked the box already: store what it shows
            boolean checked = ((SelectionItem) item).checked;
            if (item == this.pushItem) {
                YGo.instance.setPushEnabled(checked);
            } else if (item == this.syncItem) {
                YGo.instance.setAutoSync(checked);
            } else if (item == this.vibrateItem) {
                YGo.instance.setVibrateEnabled(checked);
            } else if (item == this.soundItem) {
                YGo.instance.setNotifyEnabled(checked);
            } else if (item == this.unitsItem) {
                YGo.instance.setTabsEnabled(checked, true);
            }
            GameCanvas.getInstance().repaintNow();
            return true;
        }
        return super.accepts(container, item);
    }

    /**
     * Returns the typed addresses, then the checked contacts, to the mail composer as picked contacts, keyed by
     * their order.
     */
    private void pickAddresses(ScrollContainer container) {
        Hashtable picked = new Hashtable();
        Hashtable seen = new Hashtable();
        // Entries without an address according to Contacts.addressOf are dropped.
        String[] parts = CommonUtils.splitString(this.addressField.getText(), ',');
        for (int i = 0; i < parts.length; i++) {
            String address = Contacts.addressOf(parts[i]);
            if (address != null) {
                pick(picked, seen, Contacts.create(null, null, null, null, address));
            }
        }
        for (int i = 0; i < container.size(); i++) {
            UiComponent item = container.getChild(i);
            // Only the contact options carry a Contact as data, and addOption creates them as
            // SelectionItems.
            if (item.getData() instanceof Contact && ((SelectionItem) item).checked) {
                pick(picked, seen, item.getData());
            }
        }
        replaceTop(picked);
    }

    private static void pick(Hashtable picked, Hashtable seen, Object contact) {
        String address = Contacts.addressOf(contact);
        // Addresses are compared case-insensitively. Typed addresses are picked before checked
        // contacts, so a typed address wins over a contact with the same address.
        if (address != null && !seen.containsKey(address.toLowerCase())) {
            seen.put(address.toLowerCase(), contact);
            // Keys are the running count, 0, 1, 2 and so on, so the composer can read the picks
            // back in order.
            picked.put(new Integer(picked.size()), contact);
        }
    }

    /**
     * Signs in with the typed user name and password (SessionManager mode 2).
     */
    private void signIn() {
        // Only one sign-in runs at a time; a second submit while one is pending does nothing.
        if (this.pending != null) {
            return;
        }
        this.pending = TreeNode.createNode(2, 0, this);
        this.screen = AlertDialog.showProgress(this, TokenTable.tokenTable[197]);
        this.screenId = ((AlertDialog) this.screen).screenId;
        SessionManager.getInstance(true).signIn(this.pending, this.userField.getText(), this.passwordField.getText(), null);
    }

    public void onLoaded(TreeNode node, int statusCode, String url) {
        // Results of other requests, or of a sign-in already answered, are ignored.
        if (node != this.pending) {
            return;
        }
        // Cleared before the status refresh, but the progress dialog stays up until finish or fail
        // removes it.
        this.pending = null;
        if (statusCode == 0) {
            // signed in: refresh the user status; YGo closes this page when it ends
            YGo.dispatchStatus(true, this, false);
            return;
        }
        // Every failure removes the progress dialog before its message is shown.
        removeProgress();
        if (statusCode == 12) {
            AlertDialog.showMessage(this, "Please enter your Yahoo! ID and password.", 64);
        } else if (statusCode == 15) {
            AlertDialog.showMessage(this, "Sorry, you must be 13 or older to sign in.", 64);
        } else {
            AlertDialog.showMessage(this, "Sign in failed. Please check your Yahoo! ID and password.", 64);
        }
    }

    private void removeProgress() {
        // Safe to call twice: screen is null afterwards, so the second call removes nothing.
        if (this.screen != null) {
            YGo.removeScreen(this.screenId);
        }
        this.screen = null;
    }

    /**
     * The session is set up: leaves the sign-in pages for the front page.
     */
    public void finish() {
        // close runs first: it clears the expired flag, stores the first-run setting and resumes
        // held requests before the pages are left.
        close();
        loginScreenActive = false;
        removeProgress();
        popToRoot();
    }

    /**
     * The user status could not be fetched after signing in.
     */
    public void fail() {
        // a stored session the gateway refused: YGo.requestLogin already asks to sign in again
        boolean expired = this.resume && sessionExpired;
        this.resume = false;
        removeProgress();
        if (!expired) {
            AlertDialog.showMessage(this, "Sign in failed. Please try again.", 64);
        }
    }

    /**
     * Ends the sign-in: the session is valid again and held requests may run.
     */
    public void close() {
        sessionExpired = false;
        this.pending = null;
        this.resume = false;
        // the first-run sign-in is done: start-up no longer opens it (YGo.processInitialization)
        if (YGo.language == null) {
            YGo.applyPreselectedLocale("us");
        }
        Storage.setSetting(8, Boolean.TRUE);
        if (this.passwordField != null) {
            // The typed password does not stay in the field once the session is set up.
            this.passwordField.setText("");
        }
        Storage.remove("loginRequired");
        // Requests held while the session was invalid run only now, after the flags above are
        // reset.
        RequestWorker.resumeAll();
    }

    public void commandAction(Command c, Displayable d) {
        if (matchesCommand(c, 43)) {
            // On the welcome and sign-in pages Back leaves the app instead of going back a page.
            if (this.frameId == 112 || this.frameId == 144) {
                YGo.leaveAppAsync();
            } else {
                popAll();
            }
            return;
        }
        // YGo handles the app commands first; only what it does not handle goes to the base
        // screen.
        if (!YGo.instance.handleCommand(c)) {
            super.commandAction(c, d);
        }
    }

    public void onDeleteKey() {
    }

    public boolean onFocusChanged(boolean gained) {
        return false;
    }

    public void onFlagChanged(ScrollContainer container, boolean flag) {
    }

    public void onUpdate(ScrollContainer container, UiComponent component) {
    }
}
