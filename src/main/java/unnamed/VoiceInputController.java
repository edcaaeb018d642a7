/*
 * Drives one shared voice-search flow. startRecognition creates an AudioRecorder that reports back
 * through onStateChange, and the recorded bytes are sent as a foreground request. onLoaded then
 * turns the response either into a search through handleResult or into an error prompt.
 * showVoicePrompt and showListeningDialog build the dialogs, and accepts routes their button
 * presses by comparing numbers with the ACTION_ ids. The recorder, the pending requests, the
 * active dialog and its screen handle are shared fields that dismissDialog, releaseRecognizer and
 * closeSessionHandle reset in finally blocks, and dialog swaps are guarded by lock.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public final class VoiceInputController implements LoadListener, Handler
{
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public static VoiceInputController instance = null;

    /**
     * Null means no recorder is active; startRecognition returns early while it is set, so
     * releaseRecognizer must clear it before a new session can start.
     */
    private volatile AudioRecorder recognizer;
    /**
     * Voice-data request built in onStateChange; stopVoiceInput and stopAndRelease cancel it, and
     * onLoaded clears it when its load finishes or fails.
     */
    private TreeNode pendingDataRequest;
    public TreeNode requestHandle;

    public boolean hasMicPermission;
    public boolean stopRequested;
    public Object lock = new Object();

    /**
     * Dialog currently on screen; dismissDialog resets it to null and dialogHandle to -1.
     */
    public ScrollContainer activeDialog;
    public int dialogHandle;
    /**
     * Separate screen handle; closeSessionHandle removes it only when it is above 0, then resets
     * it to 0.
     */
    public int sessionHandle;

    /**
     * These ids serve as dialog numbers and button numbers; accepts compares them with the pressed
     * item or its parent, and DIALOG_LISTENING_ID marks the dialog from showListeningDialog, which
     * showVoicePrompt will not replace.
     */
    private static int ACTION_CONFIRM_ID = 2000;
    private static int ACTION_SEARCH_ID = 2001;
    private static int ACTION_HELP_ID = 2002;
    private static int ACTION_CANCEL_ID = 2003;
    private static int DIALOG_LISTENING_ID = 2004;
    private static int ACTION_WARNING_ID = 2005;
    private static int ACTION_EXIT_ID = 2006;
    private static int ACTION_ALLOW_MIC_ID = 2007;

    /**
     * Persisted under the storage key voiceRecPermDialog and set once the allow button is pressed.
     */
    public boolean micPermissionGranted;
    /**
     * While set, onStateChange stops recording on state 1 without closing the dialog.
     */
    public volatile boolean awaitingPermission;
    /**
     * Task returned for the start request; endSpeechSession acknowledges it, and it is cleared
     * whenever recognition stops or fails.
     */
    public AsyncTask voiceSession;

    private VoiceInputController()
    {
        // A missing stored value leaves the permission flag false.
        Object stored = Storage.get("voiceRecPermDialog");
        if (stored != null)
            micPermissionGranted = ((Boolean)stored).booleanValue();
    }

    public static VoiceInputController getInstance()
    {
        if (instance == null)
            instance = new VoiceInputController();
        return instance;
    }

    /**
     * Builds and shows a status or result dialog. With errorLevel 0, type selects the title token,
     * the animation prefix, the button label and the action id. A non-zero errorLevel replaces the
     * title and plays the warning sound. promo is attached to the buttons and the dialog so that a
     * later press can rerun the search.
     */
    public final void showVoicePrompt(int type, String keyword, Object promo, int errorLevel)
    {
        if (!CommonUtils.isAccountActive())
            return;

        RichText titleText;
        RichText promptText;
        UiComponent actionButton;
        boolean showErrorDetail1 = false;

        int actionId = ACTION_CONFIRM_ID;
        int dismissId = 43;
        int alertLevel = 0;

        String errorMessage = null;
        String titleLabel = " ";
        String animPrefix = "listening_";

        // Example: errorLevel 2 with a promo gives errorMessage token 1494 and showErrorDetail1
        // false, so a retry button carrying the promo is added. With promo null, the large warning
        // and the detail text are shown instead. Levels outside 1 to 3 leave errorMessage null and
        // change only the title and the sound.
        if (errorLevel != 0)
        {
            alertLevel = 2;
            titleLabel = TokenTable.tokenTable[1501];
            animPrefix = "searching_";

            switch (errorLevel)
            {
                case 1: errorMessage = TokenTable.tokenTable[1496]; break;
                case 2: errorMessage = TokenTable.tokenTable[1494]; break;
                case 3: errorMessage = TokenTable.tokenTable[1495]; break;
            }
            showErrorDetail1 = (errorMessage != null && promo == null);
            if (showErrorDetail1)
                dismissId = 51;
        }
        else
        {
            // Types outside 1 to 4 keep the blank title, the listening frames, the confirm action
            // and button token 43.
            switch (type)
            {
                case 1:
                    titleLabel = TokenTable.tokenTable[1489];
                    if (!AppConfig.UseCallKeySpecialFeatures)
                    {
                        // Without call-key support the button becomes a cancel, which accepts acts
                        // on only after markStopRequested has been called.
                        actionId = ACTION_CANCEL_ID;
                        dismissId = 1502;
                    }
                    break;
                case 2:
                    titleLabel = TokenTable.tokenTable[1490];
                    animPrefix = "thinking_";
                    break;
                case 3:
                    titleLabel = TokenTable.tokenTable[1491];
                    animPrefix = "searching_";
                    actionId = ACTION_SEARCH_ID;
                    break;
                case 4:
                    titleLabel = TokenTable.tokenTable[1492];
                    dismissId = 51;
                    actionId = ACTION_HELP_ID;
                    break;
            }
        }

        titleText = new RichText(titleLabel, null, 4, -1, 512);
        titleText.setHorizontalAlign(3);
        promptText = null;

        GridCell leftAlt = null;
        UiComponent dismissAction = null;

        // With call-key support, the record prompt has no selectable button. Instead the hint
        // text, with the key image inlined at {I:0}, is the last child. A missing skin image is
        // replaced by an empty cell so the placeholder still has an object.
        if (type == 1 && AppConfig.UseCallKeySpecialFeatures)
        {
            Object hintImage = GameCanvas.loadSkinImage("green_key_1.png");
            if (hintImage == null) hintImage = new GridCell("");
            promptText = new RichText(CommonUtils.formatString(TokenTable.tokenTable[1493], new Object[] {"{I:0}"}), new Object[] {hintImage},
                                      4, -1, 768);
            promptText.setHorizontalAlign(3);
            actionButton = promptText;
        }
        else
        {
            // Error with a promo: the first item is the retry button, numbered ACTION_WARNING_ID
            // and kept in dismissAction. actionButton is then reassigned to the regular button, so
            // both buttons end up in the dialog.
            if (errorLevel != 0 && !showErrorDetail1)
            {
                dismissAction = actionButton = new SelectionItem(TokenTable.tokenTable[51], 456);
                actionButton.setNumber(ACTION_WARNING_ID);
                actionButton.setData(promo);
            }
            actionButton = new SelectionItem(TokenTable.tokenTable[dismissId], 456);
            actionButton.setNumber(actionId);
            actionButton.setData(promo);
        }

        GridCell iconImage;
        // The large warning icon goes with the full error text. The small one is built for the
        // retry case, whose cycle item is not added below. Otherwise the animation frame is
        // overlaid on a speech bubble.
        if (showErrorDetail1)
        {
            iconImage = IconLoader.load("yicon://misc/warning", ResourceConfig.widthRisq, ResourceConfig.heightRisq);
        }
        else if (dismissAction != null)
        {
            iconImage = IconLoader.load("yicon://misc/warning", ResourceConfig.widthSisq, ResourceConfig.heightSisq);
        }
        else
        {
            leftAlt = new GridCell(GameCanvas.loadImage(animPrefix + "0.png"));
            GridCell bgImage = new GridCell(GameCanvas.loadImage("bubble.png"));
            bgImage.addOverlay(leftAlt, 4);
            iconImage = bgImage;
        }

        CycleItem leftCycleItem = new CycleItem(iconImage, 1);

        // Frame loading is requested only when the bubble icon is used, and not for type 4.
        if (!showErrorDetail1 && type != 4 && dismissAction == null)
            AsyncTask.newImageLoad(null, new Object[] {leftCycleItem, animPrefix, leftAlt});

        StringBuffer text = new StringBuffer();
        if (showErrorDetail1)
        {
            text.append(errorMessage);
            text.append('\n');
            text.append(TokenTable.tokenTable[1497]);
        }
        else if (keyword != null && keyword.length() != 0)
        {
            text.append('\'');
            text.append(keyword);
            text.append('\'');
        }
        else
        {
            text.append(' ');
        }

        RichText dialogTitle = new RichText(text.toString(), null, 4, -1, 768);
        dialogTitle.setHorizontalAlign(3);

        // Half the line height of style 4; for example, 18 pixels gives 9. It sizes the two
        // invisible spacers around the text.
        int separatorHeight = TextRenderer.getLineHeight(TextRenderer.getColorStyle(4)) >> 1;
        SeparatorWidget topSeparator = new SeparatorWidget(separatorHeight);
        topSeparator.setVisible(false);

        ScrollContainer container = new ScrollContainer();
        container.containerListener = this;
        container.layoutFlags = 1;

        container.addChild(titleText);
        container.addChild(new SeparatorWidget());
        container.addChild(topSeparator);

        RichText altResultLabel;

        // This branch is reached only in the retry case (an error message plus a promo), so the
        // message is followed by token 1498 above the retry button.
        if (!showErrorDetail1 && errorMessage != null)
        {
            altResultLabel = new RichText((dismissAction == null ? (new StringBuffer(errorMessage)) :
                                          (new StringBuffer(errorMessage))).append('\n').append(TokenTable.tokenTable[1498]).toString(),
                                          null, 4, -1, 768);
            altResultLabel.setHorizontalAlign(3);
            container.addChild(altResultLabel);
        }

        if (dismissAction == null)
            container.addChild(leftCycleItem);

        container.addChild(dialogTitle);
        container.addChild((new SeparatorWidget(separatorHeight)).setVisible(false));
        container.addChild(new SeparatorWidget());

        if (dismissAction != null)
            container.addChild(dismissAction);

        container.addChild(actionButton);

        // Under lock, a dialog from showListeningDialog is left in place and this prompt is
        // dropped. Any other dialog and the session screen are removed first, so only one prompt
        // is on screen. The container's number becomes actionId, which accepts later reads through
        // the pressed button's parent.
        synchronized (lock)
        {
            if (activeDialog == null || activeDialog.getNumber() != DIALOG_LISTENING_ID)
            {
                closeSessionHandle();
                dismissDialog();

                activeDialog = container;
                activeDialog.setNumber(actionId);
                activeDialog.userObject = promo;

                dialogHandle = YGo.addScreen(activeDialog);
                playAlert(alertLevel);
            }
        }
    }

    /**
     * The finally block clears the field even if destroy throws, so startRecognition is not
     * blocked by a recorder whose destroy failed.
     */
    private void releaseRecognizer()
    {
        try {
            if (recognizer != null) recognizer.destroy();
        } finally {
            recognizer = null;
        }
    }

    /**
     * Cancels the recorder before destroying it, then cancels both outstanding requests. Passing
     * closeDialog false keeps the current dialog, as onStateChange does while permission is
     * pending.
     */
    public final void stopVoiceInput(boolean closeDialog)
    {
        if (closeDialog) dismissDialog();
        if (recognizer != null)
        {
            recognizer.cancel();
            releaseRecognizer();
        }
        RequestWorker.cancelRequest(requestHandle);
        RequestWorker.cancelRequest(pendingDataRequest);
    }

    /**
     * Ends the flow: removes the dialog, returns to the default view when hasMicPermission is set,
     * and cancels both requests without touching the recorder.
     */
    public final void stopAndRelease()
    {
        dismissDialog();
        if (hasMicPermission) YGo.instance.openDefault();
        RequestWorker.cancelRequest(requestHandle);
        RequestWorker.cancelRequest(pendingDataRequest);
    }

    public final void closeSessionHandle()
    {
        if (sessionHandle > 0)
        {
            try {
                YGo.removeScreen(sessionHandle);
            } finally {
                sessionHandle = 0;
            }
        }
    }

    /**
     * CacheConfig.release and the screen removal run before the CycleItem children are stopped.
     * The finally block resets the handle and the dialog even if one of these throws, so later
     * calls see no dialog.
     */
    public final void dismissDialog()
    {
        if (activeDialog != null)
        {
            try
            {
                CacheConfig.release();
                YGo.removeScreen(dialogHandle);

                for (int i = 0; i < activeDialog.childCount; i++)
                {
                    UiComponent child = activeDialog.children[i];
                    if (child instanceof CycleItem)
                        ((CycleItem)child).stopCycle();
                }
            }
            finally
            {
                dialogHandle = -1;
                activeDialog = null;
            }
        }
    }

    public final void markStopRequested()
    {
        stopRequested = true;
    }

    /**
     * Posts request code 2 and clears stopRequested before stopping the recorder. A failing stop
     * is only printed, and the recorder stays set until releaseRecognizer runs.
     */
    public final void stopRecognition()
    {
        voiceSession = null;
        AsyncTask.newRequest(null, new Object[] {new Integer(2), Boolean.FALSE});
        if (recognizer != null)
        {
            try {
                stopRequested = false;
                recognizer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns without acting when the account is inactive, when call-key mode is on but the soft
     * key was not pressed, or when a recorder already exists. voiceSession is set only if
     * startRecording returns true. Any exception posts request code 4, the same code onStateChange
     * posts for state 2.
     */
    public final void startRecognition()
    {
        if (!CommonUtils.isAccountActive()) return;
        if (!GameCanvas.getInstance().softKeyPressed && AppConfig.UseCallKeySpecialFeatures) return;
        if (recognizer != null) return;

        try
        {
            recognizer = new AudioRecorder();
            recognizer.listener = this;

            if (recognizer.startRecording())
                voiceSession = AsyncTask.newRequest(null, new Object[] {new Integer(1), Boolean.FALSE});
        }
        catch (Exception e)
        {
            e.printStackTrace();
            voiceSession = null;
            AsyncTask.newRequest(null, new Object[] {new Integer(4), Boolean.FALSE});
        }
    }

    public final void endSpeechSession()
    {
        // Does nothing when no start request is held.
        if (voiceSession != null)
            voiceSession.markAcknowledged();
    }

    public final boolean isListeningDialogShown()
    {
        return (activeDialog != null && activeDialog.getNumber() == DIALOG_LISTENING_ID);
    }

    /**
     * Replaces any other dialog with the microphone permission dialog, and returns early if that
     * dialog is already shown. It is pushed with GameCanvas.pushToStack, yet dismissDialog still
     * removes it through YGo.removeScreen using the stored handle.
     */
    public final void showListeningDialog()
    {
        closeSessionHandle();

        if (isListeningDialogShown()) return;

        dismissDialog();

        ScrollContainer view = new ScrollContainer();
        view.containerListener = this;
        view.layoutFlags = 1;

        RichText titleText = new RichText(TokenTable.tokenTable[1503], null, 4, -1, 512);
        titleText.setHorizontalAlign(3);
        RichText bodyText = new RichText(TokenTable.tokenTable[1499], null, 4, -1, 768);
        bodyText.setHorizontalAlign(3);

        Object keyImage = GameCanvas.loadSkinImage("green_key_1.png");
        if (keyImage == null) keyImage = new GridCell("");
        RichText hintText = new RichText(CommonUtils.formatString(TokenTable.tokenTable[1500], new Object[] {"{I:0}"}),
                                         new Object[] {keyImage}, 4, -1, 768);
        hintText.setHorizontalAlign(3);

        SelectionItem allowButton = new SelectionItem(TokenTable.tokenTable[1505], 256);
        allowButton.setNumber(ACTION_ALLOW_MIC_ID);

        view.addChild(titleText);
        view.addChild(new SeparatorWidget());
        view.addChild(bodyText);
        view.addChild(allowButton);
        view.addChild(new SeparatorWidget());
        view.addChild(hintText);

        synchronized (lock)
        {
            activeDialog = view;
            activeDialog.setNumber(DIALOG_LISTENING_ID);
            dialogHandle = GameCanvas.pushToStack(activeDialog);
            activeDialog.setCommands(BaseScreen.commandsForCodes(new int[] {43}));
            activeDialog.containerListener = this;
        }
    }

    /**
     * Dispatches a button press. Retry and allow-mic are matched on the item's own number; the
     * other ids are matched on its parent's number, which showVoicePrompt set to actionId. Always
     * returns false.
     */
    public final boolean accepts(ScrollContainer container, UiComponent action)
    {
        if (action != null)
        {
            if (action.getNumber() == ACTION_WARNING_ID)
            {
                Object[] promo = (Object[])action.getData();
                handleResult(promo);
            }
            else if (action.getNumber() == ACTION_ALLOW_MIC_ID)
            {
                micPermissionGranted = true;
                awaitingPermission = false;
                // Stores the grant with flag 2 so the constructor restores it on the next
                // creation.
                Storage.put("voiceRecPermDialog", Boolean.TRUE, 2);
                stopAndRelease();
            }
            else if (action.getNumber() == ACTION_EXIT_ID)
            {
                dismissDialog();
                closeSessionHandle();
                YGo.instance.restoreFocus();
                awaitingPermission = false;
                YGo.openFeedback();
            }
            else if (action.getParent().getNumber() == ACTION_CONFIRM_ID)
            {
                stopVoiceInput(true);
                SessionManager.clearCache();
                stopAndRelease();
            }
            else if (action.getParent().getNumber() == ACTION_SEARCH_ID)
            {
                stopAndRelease();
            }
            else if (action.getParent().getNumber() == ACTION_HELP_ID)
            {
                stopAndRelease();
                YGo.updateContent();
            }
            else if (action.getParent().getNumber() == ACTION_CANCEL_ID && stopRequested)
            {
                stopRecognition();
            }
        }
        return false;
    }

    /**
     * pageName only decides whether a page is pushed; the pushed page is always the ygo-frontpage
     * frame.
     */
    private void openFrontPage(String pageName)
    {
        dismissDialog();
        if (pageName != null)
            BaseScreen.pushPage(BaseScreen.makeFrame("ygo-frontpage", 0, 0), -1);
    }

    /**
     * Turns a promo into a keyword, saves it through VoiceTextField.saveWord and dispatches the
     * search. Result 0 stores the keyword on requestHandle and shows the type 3 prompt, result 2
     * shows the help prompt, and any other result shows nothing. A null title becomes an empty
     * string, so the search still runs.
     */
    private void handleResult(Object[] promo)
    {
        String keyword = SessionManager.formatTitle(promo);
        if (keyword == null) keyword = "";

        VoiceTextField.saveWord(keyword, 1);

        int result = YGo.instance.dispatchSearch(keyword);
        if (result == 0) requestHandle.payload = keyword;

        if (result == 0)
            showVoicePrompt(3, keyword, promo, 0);
        else if (result == 2)
            showVoicePrompt(4, null, null, 0);
    }

    /**
     * State 2 reports a failure and posts code 4, and state 1 ends recording and runs the
     * permission flow. Otherwise event 1 carries either the recorded bytes or a SecurityException.
     */
    public final void onStateChange(int event, Object data, int state)
    {
        if (state == 2)
        {
            voiceSession = null;
            AsyncTask.newRequest(null, new Object[] {new Integer(4), Boolean.FALSE});
        }
        else if (state == 1)
        {
            stopRequested = false;
            // The recorder's listener is cleared before stopVoiceInput cancels and destroys the
            // recorder.
            if (recognizer != null) recognizer.listener = null;

            if (awaitingPermission)
            {
                stopVoiceInput(false);
                return;
            }

            stopVoiceInput(true);

            // Once permission has been granted, the flow simply ends. The first time through,
            // awaitingPermission is set so that the next state 1 only stops input, and a stop task
            // is queued.
            if (micPermissionGranted)
            {
                stopAndRelease();
            }
            else
            {
                awaitingPermission = true;
                AsyncTask.newStopTask();
            }
            return;
        }

        switch (event)
        {
            case 1:
            {
                if (data instanceof byte[])
                {
                    // A non-null result from FileConnPaths.getEmptyData replaces the recorded
                    // bytes.
                    byte[] voiceData = FileConnPaths.getEmptyData();
                    if (voiceData != null) data = voiceData;

                    // Created with 32, the id that onLoaded handles for voice data. Bit 0x400 is
                    // cleared, and the bytes go into the first attribute slot.
                    pendingDataRequest = TreeNode.createNode(32, 0, this);
                    pendingDataRequest.flags &= ~0x400;
                    pendingDataRequest.mode = 101;
                    pendingDataRequest.attributes = new Object[] {data, null};
                    pendingDataRequest.style = SessionManager.getInstance(true);
                    pendingDataRequest.setCallback(this);

                    RequestWorker.submitForeground(pendingDataRequest);
                    // Releasing the recorder right after submitting lets a new recording start
                    // while the request runs.
                    releaseRecognizer();
                }
                else if (data instanceof SecurityException)
                {
                    stopVoiceInput(true);
                    stopRequested = false;
                }
                break;
            }
        }
    }

    public final void onUpdate(ScrollContainer container, UiComponent action) {}
    public final void onFlagChanged(ScrollContainer container, boolean on) {}

    /**
     * Level 1 plays the info sound, level 2 the warning sound, and any other level is silent;
     * showVoicePrompt passes 0 for normal prompts and 2 for errors.
     */
    public static final void playAlert(int level)
    {
        switch (level)
        {
            case 1:
                AlertType.INFO.playSound(YGo.display);
                break;
            case 2:
                AlertType.WARNING.playSound(YGo.display);
                break;
        }
    }

    public final void onLoaded(TreeNode node, int status, String message)
    {
        // Status 0 takes the success branch and any other status takes the error branch; only ids
        // 32 and 33 are handled.
        int id = TreeNode.getId(node);

        if (status == 0)
        {
            switch (id)
            {
                case 33:
                {
                    requestHandle = null;
                    // The front page opens only when the node carries a payload string.
                    openFrontPage((String)node.payload);
                    break;
                }
                case 32:
                {
                    // Ignored when the account is inactive. An unlocked node clears the dialog and
                    // the recorder, then reads the cached promo: a non-zero amplitude error shows
                    // the type 3 prompt with that error level, otherwise handleResult runs the
                    // search. A locked node returns to the default view only when hasMicPermission
                    // is set.
                    if (CommonUtils.isAccountActive())
                    {
                        if (!node.isLocked())
                        {
                            dismissDialog();
                            releaseRecognizer();
                            pendingDataRequest = null;

                            Object[] promo = SessionManager.getCachedPromo();
                            String keyword = SessionManager.formatTitle(promo);
                            if (keyword == null) keyword = "";

                            if (SessionManager.getAmplitudeError() != 0)
                                showVoicePrompt(3, keyword, promo, SessionManager.getAmplitudeError());
                            else
                                handleResult(promo);
                        }
                        else if (hasMicPermission)
                        {
                            YGo.instance.openDefault();
                        }
                    }
                    break;
                }
            }
        }
        else
        {
            switch (id)
            {
                case 33:
                {
                    if (!node.isLocked())
                        showVoicePrompt(4, null, null, 0);
                    else if (hasMicPermission)
                        YGo.instance.openDefault();
                    break;
                }
                case 32:
                {
                    // Clearing pendingDataRequest first keeps later cancels from targeting the
                    // finished request. Example: amplitude error 1 with no promo shows the large
                    // warning with token 1496 and the detail text, while 0 shows the plain help
                    // prompt.
                    pendingDataRequest = null;
                    if (!node.isLocked())
                        showVoicePrompt(4, null, null, SessionManager.getAmplitudeError());
                    else if (hasMicPermission)
                        YGo.instance.openDefault();
                    break;
                }
            }
        }
    }
}
