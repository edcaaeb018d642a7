/*
 * Drives the mail pages from one screen object: a paged folder list with a multi-select mode, a
 * message reader, an image attachment viewer, a composer with a captcha step, and a few option
 * lists, chosen by frameId when create builds the page. Each page keeps its working data in
 * numbered slots of the Object[] from currentArg. Handlers write those slots and then call
 * YGo.updateContent so the page is rebuilt from them. Item activations reach accepts, keyed by
 * item number, and menu commands reach commandAction, keyed by command code. MailStore requests
 * carry a TreeNode whose callback id comes back to onLoaded together with a status. Actions that
 * need confirmation first switch to a dialog mode and park their target in dialog2, and a later
 * answer in accepts finishes the work.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Implements the widget, loader and pause callback interfaces, so list widgets built here and
 * MailStore requests all call back into this one instance; most callbacks branch first on frameId.
 */
public final class MailScreen
extends BaseScreen
implements Handler, LoadListener, IntPairPredicate, Pausable
{
  private MailStore mailStore;
  public static final Object[] sendRequest = makeFrame("ygo-mail", 6, 0);
  public static final Object[] saveRequest = makeFrame("ygo-mail", 7, 0);
  /**
   * True from a send or captcha submit until onLoaded sees its answer; while set, a second send is
   * ignored and buildComposer shows an error page instead of the form.
   */
  private boolean sending = false;
  /**
   * The alert currently shown by this screen; its number (31 to 34) and data tell accepts what a
   * later answer applies to, and most answer paths set it back to null.
   */
  private UiComponent dialog2;
  /**
   * Folder picker screen added with YGo.addScreen; non-null while it is shown, which back handling
   * and onDeleteKey check first.
   */
  private UiComponent pickerPage;
  /**
   * Id returned by YGo.addScreen, kept so the same picker can be removed with YGo.removeScreen.
   */
  private int pickerId;
  /**
   * Page last built by create; handlers read its focus and children, and save its scroll state
   * into the page arguments before navigating away.
   */
  private ScrollContainer itemList;
  /**
   * Loader row of the header-only reader page; showBody replaces its content when a callback of
   * type 15 delivers the body.
   */
  private RichText lastItem;
  /**
   * Time in milliseconds of the last automatic sync, persisted under "mail.updatets" and compared
   * against the refresh interval and the 24-hour limit in checkForUpdate.
   */
  private long updateTime = 0L;
  public static final String MAIL_TITLE = TokenTable.tokenTable[1405];
  private static final int MAIL_ALERT = 1;
  /**
   * Transient status text set by setStatus; getTitle prefers it, and onLoaded clears it on the
   * first callback that arrives.
   */
  private String title = null;
  /**
   * Focus row to restore in the folder list; -1 means no remembered row, and 2147483647 is clamped
   * by buildFolder to the last message row after paging back.
   */
  private int selectedIndex = -1;
  /**
   * Number of checked rows in select mode, kept between 0 and totalCount by toggleChecked and set
   * to either bound by checkAll; updateSelectCommands builds the menu from it.
   */
  private int checkedCount = 0;
  private int totalCount = 0;
  /**
   * Child indices of composer rows, set while buildComposer adds them; focusMissingField uses
   * them, and command 787 focuses attachIndex, where the Cc header appears once shown.
   */
  private int recipientsIndex = 0;
  private int attachIndex = 0;
  private int subjectIndex = 0;
  private int bodyIndex = 0;
  /**
   * Title made of a folder heading or mail title, a tab and a range text; getTitle returns it when
   * no status title is set.
   */
  private String listSummary;
  /**
   * Composer arguments saved by create before a stored draft replaced them; command 635 restores
   * them and command 665 drops them.
   */
  private Object savedState;
  /**
   * Set by enter and consumed by onEnter, so widget preferences are recorded only once per entry.
   */
  private boolean rendering = false;
  /**
   * Lazily built check and uncheck icons, shared by every row in select mode.
   */
  private GridCell checkIcon;
  private GridCell uncheckIcon;
  /**
   * Holds the shared instance for getInstance; a new screen is built whenever it yields null.
   */
  private static WeakValue instanceRef;

  /**
   * Built only through getInstance. Registers with the store and starts a refresh whose callback
   * id 16 makes onLoaded refresh again while the store is still not connected and close the dialog
   * on the list page.
   */
  private MailScreen()
  {
    this.mailStore = MailStore.getInstance();
    this.mailStore.initHandler(this);

    TreeNode request = TreeNode.createNodeWithCallback(16, this);
    this.mailStore.refresh(request);
    // The status text shows only when setStatus sees the 0x2 bit set on the request.
    setStatus(request, TokenTable.tokenTable[1409]);

    YGo.addListener(this);

    // Restores the last sync time; with none stored, the time rules in checkForUpdate start
    // counting from now.
    Long stamp = (Long)Storage.get("mail.updatets");
    if (stamp == null)
      this.updateTime = System.currentTimeMillis();
    else
      this.updateTime = stamp.longValue();
  }

  /**
   * Returns the instance held by instanceRef while its get gives a non-null screen, otherwise
   * builds a new one and stores it there.
   */
  public static MailScreen getInstance()
  {
    MailScreen screen = null;

    if (instanceRef != null)
      screen = (MailScreen)instanceRef.get();

    if (screen == null)
    {
      screen = new MailScreen();
      instanceRef = new WeakValue(screen);
    }

    return screen;
  }

  /**
   * Tears the screen down: starts a final sync, unregisters from YGo and the page cache, then
   * closes the store.
   */
  public final void notifyDestroyed()
  {
    TreeNode request = TreeNode.createNode(10);
    // The status text depends on whether sync returned true; like every setStatus call, it shows
    // only when the request carries bit 0x2.
    setStatus(request, this.mailStore.sync(request, true) ? TokenTable.tokenTable[1414] : TokenTable.tokenTable[1409]);

    YGo.removeListener(this);
    BaseScreen.evictCached(this);
    // Any Throwable from close is swallowed, so teardown finishes after the screen has already
    // unregistered.
    try
    {
      this.mailStore.close();
    }
    catch (Throwable ignored)
    {
    }
  }

  /**
   * Opens the contact picker for one recipient field. The composer first moves to mode 3, 4 or 8
   * and then pushes page 110 of the ygo-yahoo key with that field's vector. For example,
   * showPage(4, 1) passes state[1], the Cc list, and enter later reads the picked contacts back
   * while in mode 4.
   */
  private void showPage(int mode, int field)
  {
    Object[] state = (Object[])currentArg();
    // Saves the list scroll state into slot 11 so the rebuilt composer returns to the same row.
    if (this.itemList != null)
      state[11] = this.itemList.saveState2();

    // The mode must be set before the picker is pushed, because enter decides which vector to
    // replace by the mode of the returning key.
    forwardToFlags(makeFrame("ygo-mail", this.frameId, mode), -1, currentArg(), 0);
    pushPageFlags(makeFrame("ygo-yahoo", 110, 0), -1, state[field], 257);
  }

  /**
   * Handles activation of a list item. The base class gets the first chance; then a switch on the
   * item number performs the action, and a second switch on frameId handles answers to dialogs. It
   * returns true whenever it reaches the end.
   */
  public final boolean accepts(ScrollContainer list, UiComponent item)
  {
    if (super.accepts(list, item))
      return true;

    // An alert reply item carries a Command as its data; it is replayed through commandAction once
    // the alert is closed.
    if (item == AlertDialog.replyItem)
    {
      AlertDialog.closeCurrent();
      commandAction((Command)item.getData(), null);
      return true;
    }

    // Item numbers are set by the builders below: 0 message rows, 5 the load-more row, 6 and 27
    // attachments, 8 and 16 paging rows, and 9, 11, 13, 15 and 35 composer headers.
    switch (item.getNumber())
    {
    case 0:
      // Remembers the focused row before anything rebuilds the list.
      saveSelection();
      if (this.frameId == 0)
      {
        // In select mode (mode 5) activation toggles the check mark instead of opening the
        // message.
        if (frameIndexOf(getCurrentFrame()) == 5)
        {
          toggleChecked(list, (RichText)item);
          GameCanvas.getInstance().markMenuDirty();
          GameCanvas.getInstance().requestPaint(item);
          break;
        }
        Object[] state = (Object[])currentArg();
        // List arguments are {folder, start, total, unread}; the total is passed on so the reader
        // can show position x of total and stop paging at the end.
        int total = ((Integer)state[2]).intValue();
        openMessage((Object[])item.getData(), total);
      }
      break;
    case 5:
      // Row 5 exists only when the message was truncated; loadMore raises the fetch limit by 3000
      // and rebuilds.
      loadMore();
      break;
    case 6:
    {
      Object[] state = (Object[])currentArg();
      // Slot 4 of the reader state holds the scroll state that buildMessage restores when the
      // image page is popped.
      state[4] = this.itemList.saveState2();
      viewImage(item.getData());
      break;
    }
    case 8:
      // Row 8 follows the last message on a full page and row 16 precedes the first; both go
      // through page, which refuses moves past either end.
      page(true);
      break;
    case 9:
    {
      Object[] state = (Object[])currentArg();
      // Composer scroll state goes into slot 11 so the composer comes back to the same row after
      // the text box.
      if (this.itemList != null)
        state[11] = this.itemList.saveState2();
      editBody((String)state[4]);
      break;
    }
    case 11:
      showPage(3, 0);
      break;
    case 12:
    {
      // Asks before removing a To recipient. The dialog data {0, index} is read back by the retry
      // branch for dialog number 31 further down; fields 1 and 2 mean Cc and Bcc.
      if (this.itemList != null)
      {
        Object[] state = (Object[])currentArg();
        state[11] = this.itemList.saveState2();
      }
      Integer index = (Integer)item.getData();
      this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[594], 12);
      this.dialog2.setData(new Object[] { new Integer(0), index });
      this.dialog2.setNumber(31);
      break;
    }
    case 13:
    {
      Object[] state = (Object[])currentArg();
      if (this.itemList != null)
        state[11] = this.itemList.saveState2();
      editSubject((String)state[3]);
      break;
    }
    case 14:
    {
      if (this.itemList != null)
      {
        Object[] state = (Object[])currentArg();
        state[11] = this.itemList.saveState2();
      }
      Integer index = (Integer)item.getData();
      this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[594], 12);
      this.dialog2.setData(new Object[] { new Integer(1), index });
      this.dialog2.setNumber(31);
      break;
    }
    case 15:
      showPage(4, 1);
      break;
    case 16:
      page(false);
      break;
    case 17:
      // While showMenuIcons is set, composing is blocked with a notice; otherwise a blank draft
      // opens in frame 4.
      if (YGo.instance.showMenuIcons)
      {
        showDialog(1, TokenTable.tokenTable[599], new int[] { 0 });
        break;
      }
      show(4, newDraft());
      return true;
    case 20:
      openSettings();
      break;
    case 21:
      refreshFolders();
      break;
    // Folder picker rows (number 22) remove the picker before switching folders, so the new list
    // is not covered.
    case 22:
    {
      String folder = (String)item.getData();
      YGo.removeScreen(this.pickerId);
      this.pickerPage = null;
      openFolder(folder);
      break;
    }
    // Move picker rows for one message (number 23). In the reader the message is slot 0 of the
    // page state; in the list it is the focused row's data.
    case 23:
    {
      String folder = (String)item.getData();
      YGo.removeScreen(this.pickerId);
      this.pickerPage = null;
      if (this.frameId == 2)
      {
        Object[] state = (Object[])currentArg();
        Object[] message = (Object[])state[0];
        moveMessage(folder, (String)message[0], (String)message[1]);
      }
      else if (this.frameId == 0)
      {
        Object[] message = selectedMessage();
        moveMessage(folder, (String)message[0], (String)message[1]);
      }
      return true;
    }
    // Move picker rows for checked messages (number 24); nothing happens when no row is checked.
    case 24:
    {
      String folder = (String)item.getData();
      YGo.removeScreen(this.pickerId);
      this.pickerPage = null;
      int count;
      if ((count = countChecked(this.itemList)) > 0)
        moveChecked(count, folder);
      return true;
    }
    // Identity chooser in the composer. The chosen Contact goes into slot 2, and slot 14 records
    // that the user picked it, so addFromField keeps it over the default identity.
    case 25:
    {
      VoiceTextField choice = (VoiceTextField)item;
      RichText selected = (RichText)choice.selectedItem;
      Object[] state = (Object[])currentArg();
      state[2] = selected.getData();
      state[14] = Boolean.TRUE;

      // The chooser text is rebuilt in the same {M} label {m} value form as addFromField uses.
      StringBuffer buffer = new StringBuffer();
      buffer.append("{M}");
      buffer.append(TokenTable.tokenTable[1333]);
      buffer.append("{m}");
      buffer.append(" ");
      buffer.append(selected.text);

      choice.setText(buffer.toString());
      break;
    }
    case 26:
      // Row 26 is the message body; openLink acts on its selected link.
      openLink(item);
      break;
    case 27:
    {
      // Non-image attachments open embedded as attachments: slot 3 is the URL and slot 4 the
      // token, with slot 1, the name, as the title.
      Object[] state = (Object[])currentArg();
      state[4] = this.itemList.saveState2();
      Object[] attachment = (Object[])item.getData();
      openUrl((String)attachment[1], (String)attachment[3], (String)attachment[4], true, true);
      break;
    }
    case 30:
      // The attachments link (row 30) stores the first attachment row as its data, so activating
      // it moves focus there.
      if ((this.itemList != null) && (item.getData() != null) && (item.getData() instanceof UiComponent))
        this.itemList.focusOn((UiComponent)item.getData());
      break;
    case 35:
      // Bcc header: the picker works on state[13], and enter handles its result in mode 8.
      showPage(8, 13);
      break;
    case 36:
    {
      if (this.itemList != null)
      {
        Object[] state = (Object[])currentArg();
        state[11] = this.itemList.saveState2();
      }
      Integer index = (Integer)item.getData();
      this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[594], 12);
      this.dialog2.setData(new Object[] { new Integer(2), index });
      this.dialog2.setNumber(31);
      break;
    }
    // Option rows from buildSettings: 39 opens frame 22, 44 opens 23 and 47 opens 24, each with
    // the current arguments and flags 257.
    case 39:
      show(22, currentArg(), 257);
      break;
    // Radio items of the option lists: when the activated item is already checked, setCheckedItems
    // is called with its number and false, then the canvas repaints.
    case 40:
    case 42:
    case 43:
    case 45:
    case 46:
    case 48:
    case 49:
      if (((SelectionItem)item).checked)
      {
        YGo.setCheckedItems(this.itemList, item.getNumber(), !((SelectionItem)item).checked);
        GameCanvas.getInstance().repaintNow();
      }
      break;
    case 41:
    {
      if (((SelectionItem)item).checked)
      {
        YGo.setCheckedItems(this.itemList, item.getNumber(), !((SelectionItem)item).checked);
        GameCanvas.getInstance().repaintNow();
      }
      // Item 41 does the same and also shows an alert.
      AlertDialog.showMessage(this, TokenTable.tokenTable[331], 64);
      break;
    }
    case 44:
      show(23, currentArg(), 257);
      break;
    case 47:
      show(24, currentArg(), 257);
      break;
    default:
      break;
    }

    // The second switch reads the dialog answer for the current page. Its list and reader branches
    // return at once, so an activation there never goes on to the last return.
    switch (this.frameId)
    {
    case 0:
    case 2:
    {
      int mode = frameIndexOf(getCurrentFrame());
      Object[] message = null;
      // The reader keeps its message in slot 0; the list takes the focused row; with neither there
      // is nothing to confirm.
      if (this.frameId == 2)
      {
        Object[] state = (Object[])currentArg();
        message = (Object[])state[0];
      }
      else if (this.frameId == 0)
        message = selectedMessage();

      if (message == null)
        break;
      switch (mode)
      {
      // Mode 2 is the single-message confirmation set up by moveMessage, deleteMessage or
      // markSpam, whose dialog data is the target folder id.
      case 2:
        AlertDialog.closeCurrent();
        if (item == AlertDialog.retryItem)
        {
          String folder = (String)this.dialog2.getData();
          this.mailStore.move((String)message[0], (String)message[1], folder);
          afterMove();
        }
        else if ((item == AlertDialog.dismissItem) || (item == AlertDialog.okItem))
          forwardToWith(makeFrame("ygo-mail", this.frameId, 0), -1, currentArg());
        this.dialog2 = null;
        return true;
      // Mode 7 is the confirmation for checked rows; dismissing it returns to select mode 5 with
      // the checks kept.
      case 7:
        AlertDialog.closeCurrent();
        if (item == AlertDialog.retryItem)
        {
          String folder = (String)this.dialog2.getData();
          applyToChecked(this.itemList, 24, folder);
        }
        else if (item == AlertDialog.dismissItem)
          forwardToWith(makeFrame("ygo-mail", 0, 5), -1, currentArg());
        this.dialog2 = null;
        return true;
      default:
        return true;
      }
    }
    // Image page: retry repeats the save with overwrite after reportSave asked about an existing
    // file; the other answers only rebuild the page.
    case 3:
      AlertDialog.closeCurrent();
      this.dialog2 = null;
      if (item == AlertDialog.retryItem)
      {
        saveImage(true);
        break;
      }
      if (item == AlertDialog.dismissItem)
      {
        YGo.updateContent();
        break;
      }
      if (item == AlertDialog.detailItem)
        YGo.updateContent();
      break;
    // Composer and captcha pages: dialog number 31 removes a recipient, 32 comes from going back
    // from the composer and 33 from leaving for the inbox.
    case 4:
    case 5:
    case 7:
      if (item == AlertDialog.retryItem)
      {
        Object[] state = (Object[])currentArg();
        switch (this.dialog2.getNumber())
        {
        case 31:
        {
          Vector to = (Vector)state[0];
          Vector cc = (Vector)state[1];
          Vector bcc = (Vector)state[13];
          Object[] target = (Object[])this.dialog2.getData();
          int field = ((Integer)target[0]).intValue();
          int index = ((Integer)target[1]).intValue();
          // Field 0 is To (slot 0), 1 is Cc (slot 1) and 2 is Bcc (slot 13), matching the data set
          // when the remove dialog opened.
          if (field == 0)
            to.removeElementAt(index);
          else if (field == 1)
            cc.removeElementAt(index);
          else if (field == 2)
            bcc.removeElementAt(index);
          // The saved focus row moves up by one because the list loses a row; for example, focus
          // on row 6 becomes row 5.
          if (state[11] instanceof Object[])
          {
            Object[] view = (Object[])state[11];
            view[1] = new Integer(((Integer)view[1]).intValue() - 1);
          }
          YGo.updateContent();
          break;
        }
        case 32:
          // Saving and closing is skipped while a send is running, so its answer still finds the
          // composer.
          if (!this.sending)
          {
            saveDraft();
            closeComposer(true);
          }
          break;
        case 33:
          saveDraft();
          showInbox();
          break;
        default:
          break;
        }
        AlertDialog.closeCurrent();
        this.dialog2 = null;
        break;
      }
      // Dismissing 32 or 33 drops the stored draft, so create will not offer it again.
      if (item == AlertDialog.dismissItem)
      {
        switch (this.dialog2.getNumber())
        {
        case 31:
          YGo.updateContent();
          break;
        case 32:
          Storage.remove("compma");
          closeComposer(false);
          break;
        case 33:
          Storage.remove("compma");
          showInbox();
          break;
        default:
          break;
        }
        AlertDialog.closeCurrent();
        this.dialog2 = null;
        break;
      }
      if (item == AlertDialog.backItem)
      {
        AlertDialog.closeCurrent();
        this.dialog2 = null;
        popAll();
        return true;
      }
      // okItem clears the send flag and the stored draft before closing the composer.
      if (item == AlertDialog.okItem)
      {
        AlertDialog.closeCurrent();
        this.dialog2 = null;
        this.sending = false;
        Storage.remove("compma");
        closeComposer(true);
        break;
      }
      // Item 37 is the captcha submit row built by buildCaptcha.
      if (item.getNumber() == 37)
      {
        if (YGo.instance.showMenuIcons)
        {
          showDialog(1, TokenTable.tokenTable[599], new int[] { 0 });
          return true;
        }
        // the composer stays until the server answers: a wrong answer brings the captcha back
        submitCaptcha();
      }
      break;
    case 251:
      // Settings page 251 returns early while a page is still active.
      if (hasActivePage())
        return true;
      break;
    default:
      break;
    }

    return true;
  }

  /**
   * Handles menu and soft-key commands. Commands 802 and 59 work on any page; all others are
   * routed by frameId and then, for the folder list and composer, by the mode of the current
   * frame.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    super.commandAction(command, displayable);
    if (matchesCommand(command, 802))
    {
      // Outside the composer, or with an empty draft, the inbox opens at once; otherwise dialog 33
      // asks whether to keep the draft first.
      if (this.frameId != 4 && this.frameId != 7 || !hasDraftContent())
      {
        showInbox();
        return;
      }
      this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[595], 12);
      this.dialog2.setNumber(33);
      return;
    }
    if (matchesCommand(command, 59))
    {
      // Command 59 reopens the mail screen at the current frame.
      YGo.instance.openScreenAt("mail", this.frameId);
      return;
    }
    // The dispatch label lets deep branches leave the whole switch; a plain break inside a nested
    // switch only leaves that switch.
    dispatch: switch (this.frameId)
    {
    case 0:
    {
      saveSelection();
      // While showMenuIcons is set these commands only show the unavailable notice.
      if (!matchesCommand(command, 59) && !matchesCommand(command, 755) && !matchesCommand(command, 699) && !matchesCommand(command, 773) && !matchesCommand(command, 775)
          && !matchesCommand(command, 782) && !matchesCommand(command, 783) && !matchesCommand(command, 769) && !matchesCommand(command, 781)
          && !matchesCommand(command, 768) && !matchesCommand(command, 767) && !matchesCommand(command, 635) && !matchesCommand(command, 665)
          && !matchesCommand(command, 43) && !matchesCommand(command, 774) && !matchesCommand(command, 772) && !matchesCommand(command, 776)
          && !matchesCommand(command, 778) || !YGo.instance.showMenuIcons)
      {
        if (this.itemList != null)
        {
          // List arguments: slot 0 folder, 1 start row, 2 total.
          Object[] state = (Object[])currentArg();
          int start = ((Integer)state[1]).intValue();
          String folder = (String)state[0];
          int total = ((Integer)state[2]).intValue();
          // Mode 0 and 4 are the plain list, 5 is select mode and 7 is the confirmation for
          // checked rows.
          switch (frameIndexOf(getCurrentFrame()))
          {
          case 0:
          case 4:
          {
            if (command != YGo.backCommand && !matchesCommand(command, 43))
            {
              // 774 marks the focused message unread and 772 marks it read; the callback id 12
              // request is only used for the status text.
              if (matchesCommand(command, 774))
              {
                Object[] message;
                if ((message = selectedMessage()) != null)
                {
                  TreeNode request = TreeNode.createNodeWithCallback(12, this);
                  this.mailStore.markRead((String)message[0], (String)message[1], false);
                  setStatus(request, TokenTable.tokenTable[1411]);
                  YGo.updateContent();
                  break dispatch;
                }
                break;
              }
              if (matchesCommand(command, 772))
              {
                Object[] message;
                if ((message = selectedMessage()) != null)
                {
                  TreeNode request = TreeNode.createNodeWithCallback(12, this);
                  this.mailStore.markRead((String)message[0], (String)message[1], true);
                  setStatus(request, TokenTable.tokenTable[1411]);
                  YGo.updateContent();
                  break dispatch;
                }
                break;
              }
              if (matchesCommand(command, 768))
              {
                this.pickerPage = buildFolderPicker(folder);
                this.pickerId = YGo.addScreen(this.pickerPage);
                break dispatch;
              }
              if (matchesCommand(command, 767))
              {
                show(4, newDraft());
                break dispatch;
              }
              // 665 accepts the offered stored draft and opens it in the composer.
              if (matchesCommand(command, 665))
              {
                AlertDialog.closeCurrent();
                this.dialog2 = null;
                show(4, loadDraft(false));
                break dispatch;
              }
              if (matchesCommand(command, 780))
              {
                openMessage(selectedMessage(), total);
                break dispatch;
              }
              if (matchesCommand(command, 775))
              {
                // 775 enters select mode with focus kept on the remembered row.
                enterSelectMode(this.selectedIndex);
                break dispatch;
              }
              if (matchesCommand(command, 755))
              {
                deleteMessage();
                break dispatch;
              }
              if (matchesCommand(command, 699))
              {
                Object[] message;
                if ((message = selectedMessage()) != null)
                {
                  this.pickerPage = buildMovePicker(false, (String)message[1]);
                  this.pickerId = YGo.addScreen(this.pickerPage);
                  break dispatch;
                }
                break;
              }
              if (matchesCommand(command, 773))
              {
                markSpam();
                break dispatch;
              }
              if (matchesCommand(command, 781))
              {
                reload();
                break dispatch;
              }
              if (matchesCommand(command, 782))
              {
                respond(null, 0);
                break dispatch;
              }
              if (matchesCommand(command, 783))
              {
                respond(null, 1);
                break dispatch;
              }
              if (matchesCommand(command, 769))
              {
                respond(null, 2);
                break dispatch;
              }
              if (matchesCommand(command, 776))
              {
                page(true);
                break dispatch;
              }
              if (matchesCommand(command, 778))
              {
                page(false);
                break dispatch;
              }
              break;
            }
            // Back is handled in order: close a dialog, close the picker, go to the previous 50
            // rows, return to the inbox, and only then sync and leave the mail pages.
            if (this.dialog2 != null)
            {
              AlertDialog.closeCurrent();
              this.dialog2 = null;
              break dispatch;
            }
            if (this.pickerPage != null)
            {
              YGo.removeScreen(this.pickerId);
              GameCanvas.getInstance().repaintNow();
              this.pickerPage = null;
              break dispatch;
            }
            if (start > 0)
            {
              this.itemList.scrollToEnd();
              page(false);
              break dispatch;
            }
            // Leaving another folder returns to the inbox, provided the store is connected.
            if (this.mailStore.connected && (folder == null || !folder.equals(this.mailStore.inbox)))
            {
              openFolder(this.mailStore.inbox);
              break dispatch;
            }
            // Clears the remembered row so the next entry starts at the top.
            this.selectedIndex = -1;
            TreeNode request = TreeNode.createNode(10);
            setStatus(request, this.mailStore.sync(request, true) ? TokenTable.tokenTable[1414] : TokenTable.tokenTable[1409]);
            closeDialogHost();
            closePage(this.page, this);
            popAll();
            break dispatch;
          }
          case 5:
            // Select-mode commands act only when at least one row is checked; countChecked also
            // stores the current focus as selectedIndex.
            if (matchesCommand(command, 755))
            {
              int count;
              if ((count = countChecked(this.itemList)) > 0)
              {
                moveToTrash(count);
                break dispatch;
              }
              break;
            }
            if (matchesCommand(command, 773))
            {
              int count;
              if ((count = countChecked(this.itemList)) > 0)
              {
                moveToBulk(count);
                break dispatch;
              }
              break;
            }
            if (matchesCommand(command, 774))
            {
              int count;
              if ((count = countChecked(this.itemList)) > 0)
              {
                markCheckedUnread();
                break dispatch;
              }
              break;
            }
            if (matchesCommand(command, 772))
            {
              int count;
              if ((count = countChecked(this.itemList)) > 0)
              {
                markCheckedRead();
                break dispatch;
              }
              break;
            }
            if (matchesCommand(command, 699))
            {
              int count;
              if ((count = countChecked(this.itemList)) > 0)
              {
                this.pickerPage = buildMovePicker(true, folder);
                this.pickerId = YGo.addScreen(this.pickerPage);
                break dispatch;
              }
              break;
            }
            // 786 clears all checks and 771 checks all; the menu is marked dirty and the top page
            // refreshed so the new command set shows.
            if (matchesCommand(command, 786))
            {
              checkAll(this.itemList, false);
              GameCanvas.getInstance().markMenuDirty();
              YGo.navigationStack.refreshTop();
              break dispatch;
            }
            if (matchesCommand(command, 771))
            {
              checkAll(this.itemList, true);
              GameCanvas.getInstance().markMenuDirty();
              YGo.navigationStack.refreshTop();
              break dispatch;
            }
            // Any command other than back ends here; back first closes the picker, then clears
            // every check and returns to mode 0.
            if (command != YGo.backCommand && !matchesCommand(command, 43))
              break;
            if (this.pickerPage != null)
            {
              YGo.removeScreen(this.pickerId);
              this.pickerPage = null;
              break dispatch;
            }
            checkAll(this.itemList, false);
            forwardToWith(makeFrame("ygo-mail", 0, 0), -1, currentArg());
            break dispatch;
          // In the checked-rows confirmation, 43 returns to select mode.
          case 7:
            if (matchesCommand(command, 43))
              forwardToWith(makeFrame("ygo-mail", 0, 5), -1, currentArg());
            break;
          default:
            break;
          }
          return;
        }
        break;
      }
      // Reached only while showMenuIcons is set and the command is one of those listed.
      showDialog(1, TokenTable.tokenTable[599], new int[] { 0 });
      return;
    }
    case 2:
    case 6:
    {
      // Reader frames 2 and 6 get the same treatment: while showMenuIcons is set, the listed
      // commands only raise a notice.
      if (!matchesCommand(command, 755) && !matchesCommand(command, 699) && !matchesCommand(command, 773) && !matchesCommand(command, 782) && !matchesCommand(command, 783)
          && !matchesCommand(command, 769) && !matchesCommand(command, 59) && !matchesCommand(command, 635) && !matchesCommand(command, 665) || !YGo.instance.showMenuIcons)
      {
        if (command != YGo.backCommand && !matchesCommand(command, 43))
        {
          if (matchesCommand(command, 755))
          {
            deleteMessage();
            return;
          }
          if (matchesCommand(command, 699))
          {
            Object[] state = (Object[])currentArg();
            this.pickerPage = buildMovePicker(false, (String)((Object[])state[0])[1]);
            this.pickerId = YGo.addScreen(this.pickerPage);
            return;
          }
          if (matchesCommand(command, 773))
          {
            markSpam();
            return;
          }
          // 635 discards the stored draft and then runs the reply, reply-all or forward command
          // held in dialog2's data on the full message in slot 1.
          if (matchesCommand(command, 635))
          {
            AlertDialog.closeCurrent();
            Storage.remove("compma");
            Command pending;
            // Slot 1 of the reader state is the full message fetched by buildMessage; it stays
            // null until a fetch succeeds.
            if (matchesCommand(pending = (Command)this.dialog2.getData(), 782))
            {
              Object[] state = (Object[])currentArg();
              Object[] message;
              if ((message = (Object[])state[1]) != null)
                reply(message, false);
            }
            else if (matchesCommand(pending, 783))
            {
              Object[] state = (Object[])currentArg();
              Object[] message;
              if ((message = (Object[])state[1]) != null)
                reply(message, true);
            }
            else
            {
              Object[] state;
              Object[] message;
              if (matchesCommand(pending, 769) && (message = (Object[])(state = (Object[])currentArg())[1]) != null)
                forward(message);
            }
            this.dialog2 = null;
            return;
          }
          if (matchesCommand(command, 665))
          {
            AlertDialog.closeCurrent();
            this.dialog2 = null;
            show(4, loadDraft(false));
            return;
          }
          // 777 moves to the next message. The reader drops header mode and scroll state, and
          // rebuilds slot 0 with a null id so buildMessage looks the message up by position. For
          // example, index 4 of count 5 stays at 4.
          if (matchesCommand(command, 777))
          {
            Object[] state = (Object[])currentArg();
            state[3] = Boolean.FALSE;
            state[4] = null;
            int count = ((Integer)state[5]).intValue();
            Object[] message = (Object[])state[0];
            int index;
            if ((index = ((Integer)message[2]).intValue()) < count - 1)
              index++;
            else
              index = count - 1;
            state[0] = new Object[] { null, message[1], new Integer(index), null };
            YGo.updateContent();
            return;
          }
          // 779 moves to the previous message, clamped at 0.
          if (matchesCommand(command, 779))
          {
            Object[] state = (Object[])currentArg();
            state[3] = Boolean.FALSE;
            state[4] = null;
            int count = ((Integer)state[5]).intValue();
            Object[] message = (Object[])state[0];
            int index;
            if ((index = ((Integer)message[2]).intValue()) > 0)
              index--;
            else
              index = 0;
            state[0] = new Object[] { null, message[1], new Integer(index), null };
            YGo.updateContent();
            return;
          }
          if (matchesCommand(command, 782))
          {
            respond((Object[])((Object[])currentArg())[1], 0);
            return;
          }
          if (matchesCommand(command, 783))
          {
            respond((Object[])((Object[])currentArg())[1], 1);
            return;
          }
          if (matchesCommand(command, 769))
          {
            respond((Object[])((Object[])currentArg())[1], 2);
            return;
          }
          // 785 and 770 switch slot 3, the full-header flag, which buildMessage passes to the add
          // methods and to setMessageCommands.
          if (matchesCommand(command, 785))
          {
            Object[] state = (Object[])currentArg();
            state[3] = Boolean.TRUE;
            YGo.updateContent();
            return;
          }
          if (matchesCommand(command, 770))
          {
            Object[] state = (Object[])currentArg();
            state[3] = Boolean.FALSE;
            YGo.updateContent();
            return;
          }
          if (matchesCommand(command, 768))
          {
            Object[] state = (Object[])currentArg();
            this.pickerPage = buildFolderPicker((String)((Object[])state[0])[1]);
            this.pickerId = YGo.addScreen(this.pickerPage);
            return;
          }
          if (matchesCommand(command, 767))
          {
            show(4, newDraft());
            return;
          }
          Object[] state;
          Object[] message;
          // 774 marks the open message unread and leaves the reader.
          if (matchesCommand(command, 774) && (message = (Object[])(state = (Object[])currentArg())[0]) != null)
          {
            TreeNode request = TreeNode.createNodeWithCallback(12, this);
            this.mailStore.markRead((String)message[0], (String)message[1], false);
            setStatus(request, TokenTable.tokenTable[1411]);
            popAll();
            return;
          }
          break;
        }
        // Back in the reader closes the picker, then a dialog, and only then pops the page.
        if (this.pickerPage != null)
        {
          YGo.removeScreen(this.pickerId);
          this.pickerPage = null;
          return;
        }
        if (this.dialog2 != null)
        {
          AlertDialog.closeCurrent();
          this.dialog2 = null;
          return;
        }
        if (this.frameId == 6)
        {
          popAll();
          return;
        }
        popAll();
        return;
      }
      showDialog(1, TokenTable.tokenTable[599], new int[] { 0 });
      return;
    }
    // The image page answers only 766, save without overwrite, and back.
    case 3:
      if (command != YGo.backCommand && !matchesCommand(command, 43))
      {
        if (matchesCommand(command, 766))
        {
          TraceLog.recordIndexed(9, 2, null);
          saveImage(false);
          return;
        }
        break;
      }
      popAll();
      return;
    case 4:
    case 7:
      // Composer frames 4 and 7 route by mode: 0 and 7 show the form, 1 and 2 come back from the
      // subject and body text boxes.
      switch (frameIndexOf(getCurrentFrame()))
      {
      case 0:
      case 7:
      {
        if (command != YGo.backCommand && !matchesCommand(command, 43))
        {
          if (matchesCommand(command, 784))
          {
            // Returns the display to the canvas first, in case a text box was showing.
            YGo.display.setCurrent(GameCanvas.getInstance());
            if (YGo.instance.showMenuIcons)
            {
              showDialog(1, TokenTable.tokenTable[599], new int[] { 0 });
              return;
            }
            if (!this.sending)
            {
              Object[] state = (Object[])currentArg();
              Vector to = (Vector)state[0];
              Vector cc = (Vector)state[1];
              Vector bcc = (Vector)state[13];
              // A send with no recipient in To, Cc or Bcc shows an alert and keeps the composer
              // open.
              if (CommonUtils.isEmptyVector(to) && CommonUtils.isEmptyVector(cc) && CommonUtils.isEmptyVector(bcc))
              {
                AlertDialog.showProgress(this, TokenTable.tokenTable[140]);
                return;
              }
              // Every recipient in all three lists must pass validAddresses; one bad address
              // blocks the whole send.
              if (validAddresses(to) && validAddresses(cc) && validAddresses(bcc))
              {
                this.sending = true;
                TreeNode request = TreeNode.createNodeWithCallback(3, this);
                // Send arguments come from the draft slots: 3 subject, 2 identity, the three
                // recipient lists, 4 body, 7 and 6 forwarded id and folder, 9 and 8 replied id and
                // folder, and no captcha.
                this.mailStore.send(request, (String)state[3], (Contact)state[2], to, cc, bcc,
                    (String)state[4], (String)state[7], (String)state[6], (String)state[9],
                    (String)state[8], null);
                setStatus(request, TokenTable.tokenTable[1412]);
                // The progress dialog gets number 34.
                this.dialog2 = AlertDialog.showChoices(this, TokenTable.tokenTable[1412], commandsForCodes(new int[] { 42 }));
                this.dialog2.setNumber(34);
                break dispatch;
              }
              AlertDialog.showProgress(this, TokenTable.tokenTable[327]);
              return;
            }
            break;
          }
          // 789 only saves the scroll state.
          if (matchesCommand(command, 789))
          {
            Object[] state = (Object[])currentArg();
            if (this.itemList != null)
            {
              state[11] = this.itemList.saveState2();
              break dispatch;
            }
            break;
          }
          // 787 shows the Cc and Bcc fields: slot 12 is set, and the saved focus row is moved to
          // attachIndex, where the Cc header will be after the rebuild.
          if (matchesCommand(command, 787))
          {
            Object[] state = (Object[])currentArg();
            if (this.itemList != null)
              state[11] = this.itemList.saveState2();
            if (state[11] instanceof Object[])
            {
              Object[] view = (Object[])state[11];
              view[1] = new Integer(this.attachIndex);
              YGo.updateContent();
            }
            state[12] = Boolean.TRUE;
            // Switches to mode 4 with flags 1, the mode enter uses for Cc results.
            forwardToFlags(makeFrame("ygo-mail", this.frameId, 4), -1, currentArg(), 1);
            break dispatch;
          }
          if (matchesCommand(command, 788))
          {
            Object[] state = (Object[])currentArg();
            if (this.itemList != null)
              state[11] = this.itemList.saveState2();
            editSubject((String)state[3]);
            break dispatch;
          }
          if (matchesCommand(command, 562))
          {
            Object[] state = (Object[])currentArg();
            if (this.itemList != null)
              state[11] = this.itemList.saveState2();
            editBody((String)state[4]);
            break dispatch;
          }
          if (matchesCommand(command, 665))
          {
            AlertDialog.closeCurrent();
            this.dialog2 = null;
            this.savedState = null;
            YGo.updateContent();
            break dispatch;
          }
          if (matchesCommand(command, 635))
          {
            AlertDialog.closeCurrent();
            this.dialog2 = null;
            setCurrentArg(this.savedState);
            YGo.updateContent();
            break dispatch;
          }
          break;
        }
        // Back with content asks (dialog 32) whether to save; with an empty draft the stored draft
        // is dropped and the page pops.
        if (hasDraftContent())
        {
          YGo.display.setCurrent(GameCanvas.getInstance());
          this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[595], 12);
          this.dialog2.setNumber(32);
          break dispatch;
        }
        Storage.remove("compma");
        popAll();
        return;
      }
      case 1:
        // Text box results come back here because editSubject and editBody set mode 1 or 2 before
        // showing the box; only command 46 copies its text in.
        if (matchesCommand(command, 46))
        {
          Object[] state = (Object[])currentArg();
          // A subject is one line, so newlines become spaces; the body in mode 2 keeps them.
          state[3] = ((TextBox)displayable).getString().replace('\n', ' ');
        }
        YGo.display.setCurrent(GameCanvas.getInstance());
        // Both text box paths return to mode 7, the normal composer form.
        forwardToWith(makeFrame("ygo-mail", this.frameId, 7), -1, currentArg());
        break dispatch;
      case 2:
        if (matchesCommand(command, 46))
        {
          Object[] state = (Object[])currentArg();
          state[4] = ((TextBox)displayable).getString();
        }
        YGo.display.setCurrent(GameCanvas.getInstance());
        forwardToWith(makeFrame("ygo-mail", this.frameId, 7), -1, currentArg());
        break;
      default:
        break;
      }
      return;
    case 5:
      // Back from the captcha page asks the same save question as the composer.
      if (matchesCommand(command, 43))
      {
        this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[595], 12);
        this.dialog2.setNumber(32);
        return;
      }
      break;
    case 22:
      // Option frames apply on command 56. Mail is disabled when item 42 is unchecked, auto sync
      // is on when item 45 is unchecked, and confirmations are on when item 48 is checked,
      // matching how the builders set those items.
      if (matchesCommand(command, 43))
      {
        closeOptions();
        return;
      }
      if (matchesCommand(command, 56))
      {
        boolean checked = YGo.hasCheckedItem(this.itemList, 42);
        YGo.instance.setMailDisabled(!checked);
        // isProfileItem returning true stops here before closing and confirming.
        if (YGo.isProfileItem(this))
          return;
        closeOptions();
        AlertDialog.showProgress(this, TokenTable.tokenTable[330]);
        return;
      }
      break;
    case 23:
      if (matchesCommand(command, 43))
      {
        closeOptions();
        return;
      }
      if (matchesCommand(command, 56))
      {
        boolean checked = YGo.hasCheckedItem(this.itemList, 45);
        AlertDialog.showProgress(this, TokenTable.tokenTable[339]);
        YGo.instance.setAutoSync(!checked);
        closeOptions();
        return;
      }
      break;
    case 24:
      if (matchesCommand(command, 43))
      {
        closeOptions();
        return;
      }
      if (matchesCommand(command, 56))
      {
        boolean checked = YGo.hasCheckedItem(this.itemList, 48);
        YGo.instance.setConfirmActions(checked);
        AlertDialog.showProgress(this, TokenTable.tokenTable[339]);
        closeOptions();
        return;
      }
      break;
    case 251:
      if (matchesCommand(command, 42))
      {
        closeOptions();
        return;
      }
      break;
    default:
      // On the error page that create numbers 255, back returns to the root page.
      if (matchesCommand(command, 43) && this.itemList != null && this.itemList.getNumber() == 255)
        popToRoot();
      break;
    }
  }

  /**
   * Action code 29 makes applyToChecked call markRead with false, and 28 with true.
   */
  private void markCheckedUnread()
  {
    applyToChecked(this.itemList, 29, null);
  }

  private void markCheckedRead()
  {
    applyToChecked(this.itemList, 28, null);
  }

  /**
   * Pops the option page unless isProfileItem returns true.
   */
  private void closeOptions()
  {
    if (YGo.isProfileItem(this))
      return;
    popAll();
  }

  /**
   * Sends the draft again with the captcha answer. It returns true only when the answer is
   * non-blank and a captcha is stored in slot 10.
   */
  private boolean submitCaptcha()
  {
    boolean submitted = false;
    String text = null;

    // The answer field is child 3 because buildCaptcha adds a label, the image and a second label
    // before it.
    if ((this.itemList.getChild(3) instanceof TextInputField))
    {
      TextInputField input = (TextInputField)this.itemList.getChild(3);
      text = input.getText();
    }

    if (CommonUtils.isBlank(text))
    {
      AlertDialog.showProgress(this, TokenTable.tokenTable[135]);
    }
    else
    {
      Object[] state = (Object[])currentArg();
      Object[] captcha = (Object[])state[10];
      if (captcha != null)
      {
        // The answer goes into slot 4 of the captcha array, and slot 10 is cleared so a rebuild
        // does not reuse an answered captcha.
        captcha[4] = text;
        state[10] = null;

        TreeNode request = TreeNode.createNodeWithCallback(3, this);
        this.mailStore.send(request, (String)state[3], (Contact)state[2], (Vector)state[0], (Vector)state[1], (Vector)state[13], (String)state[4], (String)state[7], (String)state[6], (String)state[9], (String)state[8], captcha);

        this.sending = true;

        setStatus(request, TokenTable.tokenTable[1412]);

        this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[1412], 2);
        this.dialog2.setNumber(34);
        submitted = true;
      }
    }
    return submitted;
  }

  /**
   * Kind 0 is reply, 1 reply-all and 2 forward. Without a message, the focused list row is used
   * and its full text is fetched by respondToSelected; a given message is answered directly.
   */
  private void respond(Object[] message, int kind)
  {
    if (message == null)
    {
      Object[] selected = null;
      if (this.frameId == 0)
        selected = selectedMessage();
      if (selected != null)
      {
        respondToSelected(kind);
        return;
      }
    }
    else
    {
      if (kind == 2)
      {
        forward(message);
        return;
      }
      reply(message, kind == 1);
    }
  }

  // "compma" holds an unsent draft; offer to continue it.
  private boolean offerDraft(Command pending)
  {
    if (Storage.get("compma") != null)
    {
      this.dialog2 = AlertDialog.showWithTitle(this, null, TokenTable.tokenTable[575], commandsForCodes(new int[] { 665, 66171, 67108864 }), false);
      // The pending command is kept as dialog data so the 635 branch in commandAction can run it
      // after the stored draft is discarded.
      if (pending != null)
        this.dialog2.setData(pending);
      return true;
    }
    return false;
  }

  /**
   * Returns true for a null or empty vector. Otherwise each contact needs an address that
   * validateEmail accepts (returns null for); scanning stops at the first null element, and one
   * failure makes the result false.
   */
  private static boolean validAddresses(Vector contacts)
  {
    int invalid = 0;
    if (!CommonUtils.isEmptyVector(contacts))
    {
      // Elements after a null entry are not checked.
      for (int index = 0; index < contacts.size() && contacts.elementAt(index) != null; index++)
      {
        String address;
        if ((address = Contacts.addressOf(contacts.elementAt(index))) == null)
        {
          invalid = 1;
          break;
        }
        if (CommonUtils.validateEmail(address) != null)
        {
          invalid = 1;
          break;
        }
      }
    }
    if (invalid == 0)
      return true;
    return false;
  }

  /**
   * Shows a message while the folder list is synced; the callback id 11 request makes onLoaded
   * close the dialog when the list frame is current.
   */
  private void refreshFolders()
  {
    AlertDialog.showMessage(this, TokenTable.tokenTable[136], 2);
    TreeNode request = TreeNode.createNodeWithCallback(11, this);
    YGo.setBusy(true);
    this.mailStore.syncFolders(request);
    YGo.setBusy(false);
  }

  /**
   * Opens the link selected in a body text item: tel: links go to the platform, mailto: starts a
   * draft, http and https open embedded when the link has a parameter, and any other scheme raises
   * an error dialog.
   */
  private void openLink(UiComponent item)
  {
    if ((item instanceof RichText))
    {
      RichText textItem = (RichText)item;
      // A scroll position of 0 means there is no link selection to act on.
      if (textItem.getScrollPos() == 0)
        return;
      String link = textItem.getSelectedLinkTarget();
      if (link.startsWith("tel:"))
      {
        YGo.instance.openUrl(link, false, null);
        return;
      }

      if (link.startsWith("mailto:"))
      {
        show(4, draftFromMailto(new Object[] { new String[] { null, link.substring(7) }, null, null, null }));
        return;
      }
      if ((link.startsWith("http://")) || (link.startsWith("https://")))
      {
        String linkText = textItem.getSelectedLinkParam();
        // A blank link parameter makes openUrl hand the link to the platform browser instead of
        // the embedded one.
        boolean embedded = true;
        if (CommonUtils.isBlank(linkText))
          embedded = false;

        openUrl(null, link, linkText, embedded, false);
        return;
      }
      showDialog(1, TokenTable.tokenTable[326], new int[] { -1 });
    }
  }

  /**
   * Moves the checked rows to trash. With confirmations on, it switches to mode 7 and parks the
   * trash folder id in dialog2; the retry answer in accepts then calls applyToChecked. A count of
   * 1 uses the singular message text.
   */
  private void moveToTrash(int count)
  {
    if (count <= 0)
      return;

    if (YGo.instance.confirmActions)
    {
      forwardToWith(makeFrame("ygo-mail", 0, 7), -1, currentArg());

      this.dialog2 = AlertDialog.showMessage(this, count > 1 ? TokenTable.tokenTable[592] : TokenTable.tokenTable[576], 12);

      this.dialog2.setData(this.mailStore.folderId("trash"));
    }
    else
    {
      applyToChecked(this.itemList, 24, this.mailStore.folderId("trash"));
    }
  }

  /**
   * Same flow as moveToTrash, targeting the bulk folder.
   */
  private void moveToBulk(int count)
  {
    if (count <= 0)
      return;

    if (YGo.instance.confirmActions)
    {
      forwardToWith(makeFrame("ygo-mail", 0, 7), -1, currentArg());

      this.dialog2 = AlertDialog.showMessage(this, count > 1 ? TokenTable.tokenTable[600] : TokenTable.tokenTable[589], 12);

      this.dialog2.setData(this.mailStore.folderId("bulk"));
    }
    else
    {
      applyToChecked(this.itemList, 24, this.mailStore.folderId("bulk"));
    }
  }

  /**
   * Same flow for a folder chosen in the move picker.
   */
  private void moveChecked(int count, String folder)
  {
    if (count <= 0)
      return;

    if (YGo.instance.confirmActions)
    {
      forwardToWith(makeFrame("ygo-mail", 0, 7), -1, currentArg());

      this.dialog2 = AlertDialog.showMessage(this, count > 1 ? TokenTable.tokenTable[593] : TokenTable.tokenTable[590], 12);

      this.dialog2.setData(folder);
    }
    else
      applyToChecked(this.itemList, 24, folder);
  }

  /**
   * Sets mode 1 before showing the text box, so the command from the box is routed to the subject
   * branch of commandAction; the subject is limited to 1024 characters.
   */
  private void editSubject(String subject)
  {
    forwardToFlags(makeFrame("ygo-mail", this.frameId, 1), -1, currentArg(), 0);
    TextBox box = createTextBox(TokenTable.tokenTable[1336], subject, 1024, 0);
    YGo.display.setCurrent(box);
  }

  /**
   * Mode 2 routes the box's command to the body branch; the body is limited to 4096 characters.
   */
  private void editBody(String body)
  {
    forwardToFlags(makeFrame("ygo-mail", this.frameId, 2), -1, currentArg(), 0);
    TextBox box = createTextBox(TokenTable.tokenTable[1334], body, 4096, 0);
    YGo.display.setCurrent(box);
  }

  /**
   * Image page state is {attachment, saved}; the false flag keeps the save command in the menu.
   */
  private void viewImage(Object attachment)
  {
    show(3, new Object[] { attachment, Boolean.FALSE });
  }

  /**
   * Moves one message, or with confirmations on switches to mode 2 and stores the folder for the
   * retry branch in accepts.
   */
  private void moveMessage(String folder, String messageId, String messageFolder)
  {
    if (YGo.instance.confirmActions)
    {
      forwardToWith(makeFrame("ygo-mail", this.frameId, 2), -1, currentArg());

      this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[590], 12);

      this.dialog2.setData(folder);
    }
    else
    {
      this.mailStore.move(messageId, messageFolder, folder);

      afterMove();
    }
  }

  /**
   * Deletes by moving to the trash folder; the message comes from slot 0 in the reader or the
   * focused row in the list.
   */
  private void deleteMessage()
  {
    if (YGo.instance.confirmActions)
    {
      forwardToWith(makeFrame("ygo-mail", this.frameId, 2), -1, currentArg());

      this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[576], 12);

      this.dialog2.setData(this.mailStore.folderId("trash"));
    }
    else
    {
      Object[] message = null;
      if (this.frameId == 2)
      {
        Object[] state = (Object[])currentArg();
        message = (Object[])state[0];
      }
      else if (this.frameId == 0) {
        message = selectedMessage();
      }

      if (message != null)
      {
        this.mailStore.move((String)message[0], (String)message[1], this.mailStore.folderId("trash"));

        afterMove();
      }
    }
  }

  /**
   * Same as deleteMessage with the bulk folder as target.
   */
  private void markSpam()
  {
    if (YGo.instance.confirmActions)
    {
      forwardToWith(makeFrame("ygo-mail", this.frameId, 2), -1, currentArg());

      this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[589], 12);

      this.dialog2.setData(this.mailStore.folderId("bulk"));
    }
    else
    {
      Object[] message = null;
      if (this.frameId == 2)
      {
        Object[] state = (Object[])currentArg();
        message = (Object[])state[0];
      }
      else if (this.frameId == 0) {
        message = selectedMessage();
      }

      if (message != null)
      {
        this.mailStore.move((String)message[0], (String)message[1], this.mailStore.folderId("bulk"));

        afterMove();
      }
    }
  }

  /**
   * Refreshes the page after messages moved: the list returns to mode 0, the reader shows the
   * message now at the same position, and other frames push the list.
   */
  private void afterMove()
  {
    switch (this.frameId)
    {
    case 0:
      if (frameIndexOf(getCurrentFrame()) != 0)
      {
        forwardToWith(makeFrame("ygo-mail", 0, 0), -1, currentArg());
        return;
      }
      YGo.updateContent();
      return;
    case 2:
    {
      Object[] state = (Object[])currentArg();
      // The count in slot 5 is the folder total captured when the reader opened.
      int count = ((Integer)state[5]).intValue();
      Object[] message = (Object[])state[0];
      int index = ((Integer)message[2]).intValue();

      // After moving the last message the reader steps back one. For example, count 5 at index 4
      // shows index 3, while index 2 stays 2 because the next message takes its place.
      if (index == count - 1)
        index--;

      // With count 1 the index becomes -1, and the reader is left for the list.
      if (index < 0) {
        popAll();
        return;
      }

      state[0] = new Object[] { null, message[1], new Integer(index), null };
      if (frameIndexOf(getCurrentFrame()) != 0)
      {
        forwardToWith(makeFrame("ygo-mail", 2, 0), -1, currentArg());
        return;
      }
      YGo.updateContent();
      return;
    }
    default:
      pushSingle(makeFrame("ygo-mail", 0, 0), -1);
      return;
    }
  }

  /**
   * Records the status text only when the request has bit 0x2 set, and shows it at once if this
   * screen is current.
   */
  private void setStatus(TreeNode request, String text)
  {
    if ((request == null) || (text == null))
      return;

    if ((request.flags & 0x2) == 2)
    {
      this.title = text;

      if (isCurrent())
        YGo.setCurrentMessage(this.title);
    }
  }

  /**
   * Closes the current page and builds an error page of the given type, with args when given.
   */
  private ScrollContainer errorPage(int type, String[] args)
  {
    closePage(this.page, this);

    if (args != null) {
      return createPage(type, args, false, this, this);
    }

    return createPage(type, null, false, this, this);
  }

  /**
   * Picks the row icon by priority: replied (0x4), then forwarded (0x8), then unread (0x1), then
   * read, each with an attachment variant when 0x10 is set.
   */
  private GridCell mailIcon(int flags)
  {
    GridCell icon = null;
    boolean hasAttachment = (flags & 0x10) != 0;
    boolean replied = (flags & 0x4) != 0;
    boolean forwarded = (flags & 0x8) != 0;
    boolean unread = (flags & 0x1) != 0;

    if (replied)
    {
      if (hasAttachment) {
        icon = replyAttachIcon();
      }
      else
        icon = replyIcon();
    }
    else if (forwarded)
    {
      if (hasAttachment) {
        icon = forwardAttachIcon();
      }
      else
        icon = forwardIcon();
    }
    else if (unread)
    {
      if (hasAttachment) {
        icon = unreadAttachIcon();
      }
      else {
        icon = unreadIcon();
      }

    }
    else if (hasAttachment) {
      icon = readAttachIcon();
    }
    else {
      icon = readIcon();
    }

    return icon;
  }

  /**
   * Uses the display name in slot 2 and falls back to the address in slot 1 when the name is
   * blank.
   */
  private static String senderName(Object[] row)
  {
    String name = (String)row[2];
    if (CommonUtils.isBlank(name))
      name = (String)row[1];

    return name;
  }

  /**
   * Moves the list window by 50 rows. Forward needs start+50 < total and back needs start ≥ 50;
   * otherwise nothing changes. For example, start 50 with total 120 moves forward to 100, while
   * start 100 forward stays.
   */
  private void page(boolean forward)
  {
    if (this.frameId == 0)
    {
      Object[] state = (Object[])currentArg();
      int start = ((Integer)state[1]).intValue();

      if (((start + 50 >= ((Integer)state[2]).intValue()) || (!forward)) && ((start - 50 < 0) || (forward)))
      {
        return;
      }

      int step = forward ? 50 : -50;
      state[1] = new Integer(start + step);

      // -1 lets buildFolder focus the first message; 2147483647 is clamped to the last row, so
      // paging back lands on the row next to where the user left.
      this.selectedIndex = (forward ? -1 : 2147483647);

      YGo.updateContent();
    }
  }

  /**
   * Opens page 207 of the ygo-yahoo key.
   */
  private static void openSettings()
  {
    Object[] key = makeFrame("ygo-yahoo", 207, 0);
    pushPage(key, -1);
  }

  /**
   * Counts message rows whose data has bit 0x2 set. A null list gives 0, and a row whose data
   * cannot be read is skipped.
   */
  private int countChecked(ScrollContainer list)
  {
    if (list == null) {
      return 0;
    }

    int count = 0;
    int size = list.size();
    // Side effect: the current focus is remembered so later rebuilds can restore it.
    this.selectedIndex = list.focusIndex;

    for (int index = 0; index < size; index++) {
      try
      {
        UiComponent item = list.getChild(index);
        if (item.getNumber() == 0)
        {
          Object[] data = (Object[])item.getData();

          int flags = ((Integer)data[4]).intValue();
          if ((flags & 0x2) != 0)
          {
            count++;
          }
        }
      } catch (Exception ignored) {
      }
    }
    return count;
  }

  /**
   * Applies a move (24), mark-read (28) or mark-unread (29) to every checked row in one store
   * call, using the folder of the first checked row for all. It then returns the list to mode 0 or
   * refreshes the current mode.
   */
  private void applyToChecked(ScrollContainer list, int action, String folder)
  {
    if (list != null)
    {
      int messages = 0;
      int size = list.size();
      Vector ids = new Vector();
      Vector folders = new Vector();

      for (int index = 0; index < size; index++)
      {
        UiComponent item = list.getChild(index);
        if (item.getNumber() == 0)
        {
          messages++;
          Object[] data = (Object[])item.getData();
          int flags = ((Integer)data[4]).intValue();
          if ((flags & 0x2) == 2)
          {
            String id = (String)data[5];
            String messageFolder = (String)data[6];
            ids.addElement(id);
            folders.addElement(messageFolder);
          }
        }
      }

      // With nothing checked, only the refresh after the block runs.
      if ((folders.size() > 0) && (ids.size() > 0))
      {
        if (action == 24)
          this.mailStore.move(ids, (String)folders.elementAt(0), folder);
        else if (action == 28)
          this.mailStore.markRead(ids, (String)folders.elementAt(0), true);
        else if (action == 29) {
          this.mailStore.markRead(ids, (String)folders.elementAt(0), false);
        }
        // When every message row was checked, the page may now be empty, so the list goes back one
        // page and returns to mode 0.
        if ((folders.size() == messages) || (ids.size() == messages))
        {
          page(false);
          if ((this.frameId == 0) && (frameIndexOf(getCurrentFrame()) != 0))
          {
            forwardToWith(makeFrame("ygo-mail", 0, 0), -1, currentArg());
            return;
          }
          pushAll(new Object[][] { makeFrame("ygo-mail", 0, 0) }, -1, currentArg());
          return;
        }
      }
    }

    // Otherwise the list stays where it was: modes 0 and 5 rebuild in place and mode 7 returns to
    // select mode.
    if (this.frameId == 0)
    {
      switch (frameIndexOf(getCurrentFrame()))
      {
      case 0:
      case 5:
        YGo.updateContent();
        return;
      case 7:
        forwardToWith(makeFrame("ygo-mail", 0, 5), -1, currentArg());
        break;
      default:
        break;
      }
    }
  }

  /**
   * Sets or clears the check on every message row, updating its icon, command and bit 0x2 in the
   * row data, then rebuilds the select menu.
   */
  private void checkAll(ScrollContainer list, boolean checked)
  {
    if (list == null)
      return;

    int size = list.size();
    for (int index = 0; index < size; index++)
    {
      UiComponent item = list.getChild(index);
      RichText entry;
      if ((!(item instanceof RichText)) || (item.getNumber() != 0))
        continue;
      entry = (RichText)item;

      Object[] data = (Object[])entry.getData();
      int flags = ((Integer)data[4]).intValue();
      if (checked)
      {
        entry.setResources(new Object[] { getCheckIcon() });
        entry.setCommand(commandForCode(66154));

        // Bit 0x2 marks a checked row; the mask 0xFFFFFFFD clears only that bit, so flags 3 become
        // 1 and the unread bit stays.
        data[4] = new Integer(flags | 0x2);
      }
      else
      {
        entry.setResources(new Object[] { getUncheckIcon() });
        entry.setCommand(commandForCode(CommonUtils.getScreenCode() | 0x10000));

        data[4] = new Integer(flags & 0xFFFFFFFD);
      }
    }

    // The count jumps to either bound rather than being recounted.
    if (checked)
      this.checkedCount = this.totalCount;
    else {
      this.checkedCount = 0;
    }
    if (list != null)
      updateSelectCommands(list);
  }

  /**
   * Flips the check on one row and adjusts checkedCount, clamped to 0..totalCount, before the menu
   * is rebuilt.
   */
  private void toggleChecked(ScrollContainer list, RichText entry)
  {
    int flags = 0;

    Object[] data = (Object[])entry.getData();
    flags = ((Integer)data[4]).intValue();

    if ((flags & 0x2) != 0)
    {
      data[4] = new Integer(flags & 0xFFFFFFFD);

      entry.setResources(new Object[] { getUncheckIcon() });
      entry.setCommand(commandForCode(CommonUtils.getScreenCode() | 0x10000));

      if (this.checkedCount > 0) {
        this.checkedCount -= 1;
      }
    }
    else {
      data[4] = new Integer(flags | 0x2);

      entry.setResources(new Object[] { getCheckIcon() });
      entry.setCommand(commandForCode(66154));

      if (this.checkedCount < this.totalCount) {
        this.checkedCount += 1;
      }
    }

    if (list != null)
      updateSelectCommands(list);
  }

  /**
   * Rebuilds the select-mode menu. With nothing checked it offers only 771 (check all in
   * commandAction) and 67108864; with checks it adds clear, delete, move and a submenu, and offers
   * 771 only while some rows remain unchecked.
   */
  private void updateSelectCommands(ScrollContainer list)
  {
    Vector menu = new Vector();
    boolean bulk = inBulkFolder();

    Command[] moreCommands = null;

    if (this.checkedCount == 0)
    {
      menu.addElement(commandForCode(771));
      menu.addElement(commandForCode(67108864));
    }
    else
    {
      // Code 773 moves to the bulk folder, so it is left out when the list already shows that
      // folder.
      if (bulk)
        moreCommands = new Command[] { commandForCode(772), commandForCode(774) };
      else
      {
        moreCommands = new Command[] { commandForCode(772), commandForCode(774), commandForCode(773) };
      }

      if (this.checkedCount != this.totalCount) {
        menu.addElement(commandForCode(771));
      }
      menu.addElement(commandForCode(786));
      menu.addElement(commandForCode(755));
      menu.addElement(commandForCode(699));
      menu.addElement(new GlyphCommand(TokenTable.tokenTable[622], moreCommands, 8, 0, -1));
      menu.addElement(commandForCode(67108864));
    }
    menu.addElement(YGo.homeCommand);
    menu.addElement(YGo.exitCommand);

    Command[] commandArray = new Command[menu.size()];
    menu.copyInto(commandArray);
    list.setCommands(commandArray);
  }

  /**
   * Builds one page of a folder list. It loads 50 rows from the start offset, adds paging rows
   * around them, restores focus to the message focused before, and writes {folder, start, total,
   * unread} back as the page arguments.
   */
  private ScrollContainer buildFolder(Object[] args, boolean restore)
  {
    this.listSummary = null;
    String folder;
    int start;
    int total;
    if (args == null)
    {
      // Without arguments the inbox is shown from row 0, and a fresh argument array is filled at
      // the end.
      folder = this.mailStore.inbox;
      start = 0;
      total = 0;

      args = new Object[4];
    }
    else
    {
      folder = (String)args[0];
      start = ((Integer)args[1]).intValue();
      total = ((Integer)args[2]).intValue();
      ((Integer)args[3]).intValue();
    }

    // The focused message of the screen on top is remembered, so after a rebuild focus can return
    // to the same message even if it moved.
    String previousId = null;
    String previousFolder = null;
    int previousIndex = -1;

    int mode = frameIndexOf(getCurrentFrame());
    Object[] viewState = null;
    UiComponent top = YGo.navigationStack.peekScreen();

    if ((top instanceof ScrollContainer))
    {
      ScrollContainer topList = (ScrollContainer)top;
      UiComponent selected = topList.getFocusedChild();

      if ((selected instanceof RichText)) {
        RichText selectedText = (RichText)selected;
        Object data = selectedText.getData();

        if ((selectedText.getNumber() == 0) && (data != null))
        {
          viewState = topList.saveState2();
          Object[] row = (Object[])data;
          previousId = (String)row[0];
          previousFolder = (String)row[1];
        }
      }
    }
    ScrollContainer list = new ScrollContainer();
    int bannerIndex = -1;

    // When ads are on, the banner is the first child and its index is handed to getFrameForPage.
    if (AppConfig.ShowDisplayAds)
    {
      bannerIndex = list.addChild(AdService.getInstance().getAd(getKey()));
    }

    list.containerListener = this;
    ((UiComponent)list).commandListener = this;
    list.scrollStyle = 2;
    list.wrapAround = true;

    // checkForUpdate may start a sync before the list request; its result decides below whether
    // the queued new-mail message is removed.
    boolean updated = checkForUpdate();

    TreeNode request = TreeNode.createNodeWithCallback(2, this);
    Object[] result = null;
    if (folder != null)
    {
      YGo.setBusy(true);
      // The busy flag covers the synchronous list call only; with a null folder no request is
      // made.
      result = this.mailStore.list(request, folder, start, 50);

      YGo.setBusy(false);
    }

    // Bit 0x2 on the request leads to the error page naming the folder.
    if ((request.flags & 0x2) == 2)
    {
      setStatus(request, TokenTable.tokenTable[1409]);

      String name = null;
      if (folder != null) {
        name = this.mailStore.folderName(folder);
      }
      return errorPage(19, new String[] { name });
    }

    int unread;
    // Bit 0x1 with a result means the totals are valid; otherwise the page shows an error or falls
    // through with unread 0.
    if ((result != null) && ((request.flags & 0x1) == 1))
    {
      total = ((Integer)result[1]).intValue();
      unread = ((Integer)result[2]).intValue();

      // Viewing the inbox without starting a new sync removes the queued MAIL_TITLE message.
      if ((!updated) && (CommonUtils.equalObjects(folder, this.mailStore.inbox)))
      {
        MessageStackScreen.removeById(MAIL_TITLE);
      }
    }
    else
    {
      if (YGo.instance.showMenuIcons)
      {
        showError(list, TokenTable.tokenTable[599]);
        return list;
      }
      if ((request.flags & 0x4) == 4) {
        showError(list, TokenTable.tokenTable[297]);
        return list;
      }
      unread = 0;
    }

    if (result != null)
    {
      String name = this.mailStore.folderName(folder);
      if (name != null)
      {
        int shown = unread >= 0 ? unread : 0;

        String heading = CommonUtils.formatString(TokenTable.tokenTable[1413], new Object[] { name, Integer.toString(shown) });

        // Range of rows shown, clamped to the total. For example, start 50 with total 73 gives 51
        // to 73, and an empty folder gives 0 to 0.
        int first = start + 1;
        int last = start + 50;
        if (first > total) {
          first = total;
        }
        if (last > total) {
          last = total;
        }
        String range = CommonUtils.formatRecord(null, Integer.toString(total), first, last, total, true);

        // A tab separates the heading from the range text.
        this.listSummary = new StringBuffer(heading).append('\t').append(range).toString().toString();
      }

      Vector rows = (Vector)result[0];

      if (rows.size() > 0)
      {
        // More rows exist after this page when start+50 < total, and before it when start > 0;
        // select mode shows neither paging row.
        boolean hasMore = start + 50 < total;
        boolean hasPrevious = start > 0;
        boolean missing = true;

        if ((hasPrevious) && (mode < 5))
        {
          StringBuffer buffer = new StringBuffer();

          buffer.append('\u001b').append("I:0").append('\u001b');
          RichText back = new RichText(buffer.toString(), new Object[] { leftArrowIcon() }, 2, -1, 1025);

          back.setNumber(16);
          back.setCommand(commandForCode(CommonUtils.getScreenCode() | 0x10000));
          list.addChild(back);
          list.addChild(new SeparatorWidget());
        }

        for (int index = 0; index < rows.size(); index++)
        {
          Object[] row = (Object[])rows.elementAt(index);

          int flags = ((Integer)row[4]).intValue();

          // Checks from an earlier select session are cleared as rows load, so select mode starts
          // with nothing checked.
          if ((flags & 0x2) == 2) {
            int cleared = flags & 0xFFFFFFFD;
            row[4] = new Integer(cleared);
            flags = cleared;
          }

          String rowFolder = (String)row[6];
          String rowId = (String)row[5];

          // missing stays true unless the previously focused message is on this page; restore then
          // falls back to selectedIndex.
          if ((missing) && (previousId != null) && (previousId.equals(rowId)))
          {
            missing = false;
          }

          GridCell icon;
          // Select mode shows check boxes instead of status icons.
          if (mode >= 5)
          {
            if ((flags & 0x2) != 0)
              icon = getCheckIcon();
            else {
              icon = getUncheckIcon();
            }
          }
          else icon = mailIcon(flags);

          String subject = (String)row[0];
          if (CommonUtils.isBlank(subject))
          {
            subject = TokenTable.tokenTable[141];
          }

          String sender = senderName(row);
          String[] texts = rowTexts(subject, sender);

          StringBuffer buffer = formatRow(flags, subject, sender);

          // Unread rows use text style 2, and userObject records the read state for onUpdate,
          // which picks mark-read or mark-unread from it.
          RichText entry = new RichText(buffer.toString(), new Object[] { icon }, (flags & 0x1) != 0 ? 2 : 0, -1, 1025);

          entry.setNumber(0);
          if ((flags & 0x1) != 0)
            entry.userObject = Boolean.FALSE;
          else {
            entry.userObject = Boolean.TRUE;
          }
          if (mode >= 5)
          {
            // Select mode keeps the full row as data, so slot 4 can be flagged; the normal list
            // stores {id, folder, absolute index, texts}, the four-slot form openMessage requires.
            entry.setData(row);
            entry.setCommand(commandForCode(CommonUtils.getScreenCode() | 0x10000));
          }
          else
          {
            entry.setData(new Object[] { rowId, rowFolder, new Integer(index + start), texts });

            entry.setCommand(commandForCode(65588));
          }
          if (index > 0)
            list.addChild(new SeparatorWidget());
          list.addChild(entry);
          // previousIndex is the child index of the matching row, including separators and any
          // back row.
          if ((previousId != null) && (previousId.equals(rowId)) && (previousFolder != null) && (previousFolder.equals(rowFolder)))
            previousIndex = list.size() - 1;
        }
        // The load-more row, number 8, goes after the last message, between separators.
        if ((hasMore) && (mode < 5))
        {
          RichText more = new RichText(TokenTable.tokenTable[638], null, 2, -1, 1);

          more.setNumber(8);
          more.setCommand(commandForCode(CommonUtils.getScreenCode() | 0x10000));
          list.addChild(new SeparatorWidget());
          list.addChild(more);
          list.addChild(new SeparatorWidget());
        }
        // Focus is clamped to the message rows. With a back row, focus below 2 moves to the first
        // message; with a more row, the two trailing widgets are skipped.
        int focus = this.selectedIndex;
        int lastIndex = list.prevFocusable(list.size() - 1);

        if (mode < 5)
        {
          if ((hasPrevious) && (focus < 2))
            focus = list.nextFocusable(2);
          if (hasMore) {
            lastIndex -= 2;
            lastIndex = list.prevFocusable(lastIndex);
          }
        }

        if (focus > lastIndex)
          focus = lastIndex;
        if (focus < 0) {
          focus = 0;
        }
        if (mode < 5) {
          this.selectedIndex = focus;
        }
        // Restore puts the focus into the list's view state: the saved state pointed at the same
        // message when it is still on this page, otherwise a fresh state pointing at
        // selectedIndex.
        if (restore) {
          if (viewState != null) {
            if (missing)
            {
              // Slot 2 of the view state is cleared, so only the focus index is restored.
              viewState[2] = null;
              viewState[1] = new Integer(this.selectedIndex);
            }
            else
            {
              viewState[1] = new Integer(previousIndex);
            }

            list.extraData = viewState;
          }
          else
          {
            Object[] fresh = new Object[3];
            fresh[0] = new Integer(-1);
            fresh[2] = null;
            fresh[1] = new Integer(this.selectedIndex);
            list.extraData = fresh;
          }
        }
      }

      // Select mode records the number of rows, which bounds checkedCount.
      if (mode >= 5)
      {
        this.totalCount = rows.size();
        updateSelectCommands(list);
      }
    }

    // An empty page shows an error while showMenuIcons is set or bit 0x4 is set, and otherwise an
    // empty-folder notice with commands for the current mode.
    if (list.size() == 0) {
      if (YGo.instance.showMenuIcons) {
        showError(list, TokenTable.tokenTable[599]);
      }
      else if ((request != null) && ((request.flags & 0x4) == 4)) {
        showError(list, TokenTable.tokenTable[297]);
      }
      else {
        list.addChild(new RichText(TokenTable.tokenTable[139], null, 0, -1, 512));

        if (mode < 5)
          setFolderCommands(list);
        else {
          list.setCommands(commandsForCodes(new int[] { 59, 67108864 }));
        }
      }
    }

    // The arguments are rewritten with the server total and unread count, so recordRecent and
    // paging use fresh numbers.
    args[0] = folder;
    args[1] = new Integer(start);
    args[2] = new Integer(total);
    args[3] = new Integer(unread);

    setCurrentArg((Object)args);

    getFrameForPage(bannerIndex, list);

    return list;
  }

  /**
   * Builds the settings page. Opened from the ygo-carousel page it gets a styled header; otherwise
   * a plain label. While showMenuIcons is clear it lists three option rows showing the current
   * values.
   */
  private ScrollContainer buildSettings()
  {
    ScrollContainer list = new ScrollContainer();
    list.containerListener = this;
    ((UiComponent)list).commandListener = this;
    list.setCommands(commandsForCodes(new int[] { 42 }));

    Object[] referrer = getParentFrame();

    if ((referrer != null) && (CommonUtils.equalObjects(frameKey(referrer), "ygo-carousel")))
    {
      StringBuffer buffer = new StringBuffer("{S:1}");
      buffer.append(TokenTable.tokenTable[1301]);
      buffer.append("{S0}");
      list.addChild(new RichText(buffer.toString(), null, 12, ResourceConfig.allHeaderBackgroundColor, 768));

      list.addChild(new RichText(TokenTable.tokenTable[552], null, -1, ResourceConfig.landingPagesLightBackgroundColor, 512));
    }
    else
    {
      list.addLabel(TokenTable.tokenTable[552]);
    }

    if (!YGo.instance.showMenuIcons)
    {
      list.addChild(new SeparatorWidget());
      String mailText = CommonUtils.formatString(TokenTable.tokenTable[1284], new Object[] { YGo.instance.mailDisabled ? TokenTable.tokenTable[723] : TokenTable.tokenTable[724] });

      RichText mailOption = new RichText(mailText, null, 0, -1, 1);

      mailOption.setCommands(commandsForCodes(new int[] { CommonUtils.getScreenCode() | 0x10000, 42 }));

      // Row numbers 39, 47 and 44 make accepts open option frames 22, 24 and 23.
      mailOption.setNumber(39);
      list.addChild(mailOption);
      list.addChild(new SeparatorWidget());

      String confirmText = CommonUtils.formatString(TokenTable.tokenTable[1286], new Object[] { YGo.instance.confirmActions ? TokenTable.tokenTable[724] : TokenTable.tokenTable[723] });

      RichText confirmOption = new RichText(confirmText, null, 0, -1, 1);

      confirmOption.setCommands(commandsForCodes(new int[] { CommonUtils.getScreenCode() | 0x10000, 42 }));

      confirmOption.setNumber(47);
      list.addChild(confirmOption);
      list.addChild(new SeparatorWidget());

      String updateText = CommonUtils.formatString(TokenTable.tokenTable[1325], new Object[] { !YGo.instance.autoSync ? TokenTable.tokenTable[724] : TokenTable.tokenTable[723] });

      RichText updateOption = new RichText(updateText, null, 0, -1, 1);

      updateOption.setCommands(commandsForCodes(new int[] { CommonUtils.getScreenCode() | 0x10000, 42 }));

      updateOption.setNumber(44);
      list.addChild(updateOption);
    }
    if (referrer != null)
      CommonUtils.equalObjects(frameKey(referrer), "ygo-carousel");
    return list;
  }

  /**
   * Builds the option list for disabling mail: item 42 is checked when mail is enabled and item 43
   * when it is disabled.
   */
  private ScrollContainer buildMailOptions()
  {
    ScrollContainer list = new ScrollContainer();
    list.containerListener = this;
    ((UiComponent)list).commandListener = this;
    list.setCommands(commandsForCodes(new int[] { 56, 43 }));
    list.addLabel(TokenTable.tokenTable[358]);

    SelectionItem option = new SelectionItem(TokenTable.tokenTable[55], 4);
    option.setNumber(42);
    option.setChecked(!YGo.instance.mailDisabled);
    option.setCommands(commandsForCodes(new int[] { 56, CommonUtils.getScreenCode() | 0x10000, 43 }));
    list.addChild(option);

    option = new SelectionItem(TokenTable.tokenTable[50], 4);
    option.setNumber(43);
    option.setChecked(YGo.instance.mailDisabled);
    option.setCommands(commandsForCodes(new int[] { 56, CommonUtils.getScreenCode() | 0x10000, 43 }));
    list.addChild(option);

    return list;
  }

  /**
   * Builds the option list for auto sync: item 45 is checked when autoSync is off and item 46 when
   * it is on; commandAction applies autoSync as the opposite of item 45.
   */
  private ScrollContainer buildSortOptions()
  {
    ScrollContainer list = new ScrollContainer();
    list.containerListener = this;
    ((UiComponent)list).commandListener = this;
    list.setCommands(commandsForCodes(new int[] { 56, 43 }));
    list.addLabel(TokenTable.tokenTable[553]);

    SelectionItem option = new SelectionItem(TokenTable.tokenTable[55], 4);
    option.setNumber(45);
    option.setChecked(!YGo.instance.autoSync);
    option.setCommands(commandsForCodes(new int[] { 56, CommonUtils.getScreenCode() | 0x10000, 43 }));
    list.addChild(option);

    option = new SelectionItem(TokenTable.tokenTable[50], 4);
    option.setNumber(46);
    option.setChecked(YGo.instance.autoSync);
    option.setCommands(commandsForCodes(new int[] { 56, CommonUtils.getScreenCode() | 0x10000, 43 }));
    list.addChild(option);

    return list;
  }

  /**
   * Builds the option list for confirmations: item 48 is checked when confirmations are on and
   * item 49 when they are off.
   */
  private ScrollContainer buildViewOptions()
  {
    ScrollContainer list = new ScrollContainer();
    list.containerListener = this;
    ((UiComponent)list).commandListener = this;
    list.setCommands(commandsForCodes(new int[] { 56, 43 }));
    list.addLabel(TokenTable.tokenTable[551]);

    SelectionItem option = new SelectionItem(TokenTable.tokenTable[55], 4);
    option.setNumber(48);
    option.setChecked(YGo.instance.confirmActions);
    option.setCommands(commandsForCodes(new int[] { 56, CommonUtils.getScreenCode() | 0x10000, 43 }));
    list.addChild(option);

    option = new SelectionItem(TokenTable.tokenTable[50], 4);
    option.setNumber(49);
    option.setChecked(!YGo.instance.confirmActions);
    option.setCommands(commandsForCodes(new int[] { 56, CommonUtils.getScreenCode() | 0x10000, 43 }));
    list.addChild(option);

    return list;
  }

  /**
   * Starts a background sync when one is due. It stores the new time and clears the request flags,
   * returning true when a sync started.
   */
  private boolean checkForUpdate()
  {
    boolean due = false;

    long interval = YGo.instance.refreshInterval;

    // The interval is in minutes, and -1 turns the interval rule off. For example, an interval of
    // 15 makes a sync due once more than 900000 ms have passed.
    if ((YGo.instance.autoSync) && (interval != -1L) && (this.updateTime + interval * 60L * 1000L < System.currentTimeMillis()))
      due = true;
    // A pending setup or update request, or more than 86400000 ms (24 hours) since the last sync,
    // forces a sync even with auto sync off.
    if ((due) || (YGo.instance.setupRequested) || (YGo.instance.updateRequested) || (this.updateTime + 86400000L < System.currentTimeMillis()))
    {
      startSync(TreeNode.createNodeWithCallback(13, this));

      this.updateTime = System.currentTimeMillis();
      Storage.put("mail.updatets", new Long(this.updateTime), 1);

      YGo.instance.pollRequested = false;
      YGo.instance.updateRequested = false;
      YGo.instance.setupRequested = false;
      return true;
    }
    return false;
  }

  /**
   * Stores the list focus, or -1 when no list is built.
   */
  private void saveSelection()
  {
    if (this.itemList != null)
      this.selectedIndex = this.itemList.focusIndex;
    else
      this.selectedIndex = -1;
  }

  /**
   * Fallback reader page built from the list row when the full message could not be fetched. It
   * shows subject, sender and date, an attachment note when flag 0x10 is set, and a loader row
   * that showBody fills later.
   */
  private ScrollContainer buildHeaderOnly(Object[] row, int index)
  {
    ScrollContainer list = new ScrollContainer();
    list.layoutFlags = 2;

    String subject = (String)row[0];
    if (CommonUtils.isBlank(subject)) {
      subject = TokenTable.tokenTable[141];
    }

    StringBuffer buffer = new StringBuffer();
    buffer.append('\u001b').append("S:2").append('\u001b').append(subject).append('\u001b').append("S0").append('\u001b');

    list.addChild(new RichText(buffer.toString(), null, 2, ResourceConfig.landingPagesLightBackgroundColor, 512));

    String address = (String)row[1];
    String name = (String)row[2];
    String from;
    if (CommonUtils.isBlank(name))
      from = address;
    else {
      from = CommonUtils.formatString(TokenTable.tokenTable[1381], new Object[] { name, address });
    }

    buffer = new StringBuffer();
    buffer.append('\u001b').append("S:2").append('\u001b').append('\u001b').append("F:").append(2).append('\u001b');

    buffer.append(TokenTable.tokenTable[1333]).append(" ").append('\u001b').append("F:0").append('\u001b');

    buffer.append(from).append('\u001b').append("S0").append('\u001b');

    list.addChild(new RichText(buffer.toString(), null, 0, ResourceConfig.landingPagesLightBackgroundColor, 512));

    // The list row's date in slot 3 is in seconds, so it is multiplied by 1000 for Date.
    String date = CommonUtils.formatDate(new Date(Long.parseLong((String)row[3]) * 1000L), true);

    buffer = new StringBuffer();
    buffer.append('\u001b').append("S:2").append('\u001b').append('\u001b').append("F:").append(2).append('\u001b');

    buffer.append(TokenTable.tokenTable[1332]).append(" ").append('\u001b').append("F:0").append('\u001b');

    buffer.append(date).append('\u001b').append("S0").append('\u001b');

    list.addChild(new RichText(buffer.toString(), null, 0, ResourceConfig.landingPagesLightBackgroundColor, 512));

    boolean hasAttachment = (((Integer)row[4]).intValue() & 0x10) > 0;
    if (hasAttachment)
    {
      list.addChild(new RichText(TokenTable.tokenTable[991], null, 2, ResourceConfig.landingPagesLightBackgroundColor, 512));
    }

    RichText loading = RichText.createLoader(TokenTable.tokenTable[1408]);
    list.addChild(loading);
    this.lastItem = loading;

    // The very tall height bound is set before the menu is attached.
    list.setBounds(0, 0, ResourceConfig.displayWidth, 1000000);

    Object[] state = (Object[])currentArg();
    setMessageCommands(list, this.frameId == 6, ((Boolean)state[3]).booleanValue());

    ((UiComponent)list).commandListener = this;

    return list;
  }

  /**
   * Returns {subject, sender} for the row, or null when the sender is null. A sender over 30
   * characters keeps its first 27 plus "...", so it stays 30 long.
   */
  private static String[] rowTexts(String subject, String sender)
  {
    String[] texts = null;

    if (CommonUtils.isBlank(subject))
      subject = TokenTable.tokenTable[141];

    if (sender != null)
    {
      if (sender.length() > 30) {
        sender = new StringBuffer().append(sender.substring(0, 27)).append("...").toString();
      }

      texts = new String[] { subject, sender };
    }

    return texts;
  }

  /**
   * Builds the captcha page: a prompt, the captcha image scaled to the display width less the
   * margins, a letters-only input of 10 characters, and a submit row numbered 37.
   */
  private ScrollContainer buildCaptcha()
  {
    ScrollContainer list = new ScrollContainer();
    ((UiComponent)list).commandListener = this;
    list.containerListener = this;

    Object[] state = (Object[])currentArg();
    // a rebuild of the page keeps the captcha it took
    Object[] captcha = this.mailStore.captcha != null ? this.mailStore.captcha : (Object[])state[10];
    state[10] = captcha;
    // The store's captcha is taken once and cleared, so later requests start without it.
    this.mailStore.captcha = null;

    list.addChild(new RichText(TokenTable.tokenTable[134], null, 0, -1, 512));

    GridCell image = IconLoader.load((String)captcha[0], (String)captcha[1], null, ResourceConfig.displayWidth - 2 * ResourceConfig.imageMargin - 2 * ResourceConfig.layoutStandardMargin, ResourceConfig.displayHeight, false, false);

    image.sizeMode = 1;

    list.addChild(new CycleItem(image, 1));

    list.addChild(new RichText(TokenTable.tokenTable[135], null, 0, -1, 512));

    // This must be the fourth child: submitCaptcha reads the answer from index 3.
    TextInputField input = new TextInputField(10, "", TextInputField.lettersFlag);
    input.setCommands(commandsForCodes(new int[] { 43 }), this);

    list.addChild(input);

    StringBuffer buffer = new StringBuffer(32);

    buffer.append("{I:0}");
    buffer.append("{S:1}");
    buffer.append(TokenTable.tokenTable[627]);
    buffer.append("{S:0}");

    RichText submit = new RichText(buffer.toString(), new Object[] { getGoHereIcon() }, 0, -1, 1281);

    submit.setHorizontalAlign(3);
    submit.setCommands(commandsForCodes(new int[] { 66320, 43 }));
    submit.setNumber(37);
    list.addChild(submit);

    return list;
  }

  /**
   * Builds the image attachment page from state {attachment, saved}. It fetches the image bytes
   * synchronously at display size and offers the save command only when file access is allowed and
   * nothing was saved yet.
   */
  private ScrollContainer buildImage()
  {
    ScrollContainer list = new ScrollContainer();
    list.containerListener = this;
    ((UiComponent)list).commandListener = this;

    Object[] state = (Object[])currentArg();
    Object[] attachment = (Object[])state[0];
    Boolean saved = (Boolean)state[1];
    String name = (String)attachment[1];
    String url = (String)attachment[3];
    String token = (String)attachment[4];

    Vector menu = new Vector();

    if ((YGo.instance.isFileAccessAllowed()) && (!saved.booleanValue())) {
      menu.addElement(commandForCode(766));
    }
    menu.addElement(commandForCode(67108864));

    Command[] commandArray = new Command[menu.size()];
    menu.copyInto(commandArray);
    list.setCommands(commandArray);

    TreeNode request = TreeNode.createNodeWithCallback(5, this);

    YGo.setBusy(true);
    byte[] bytes = this.mailStore.fetchImage(request, url, token, ResourceConfig.displayWidth - 2 * ResourceConfig.imageMargin - 2 * ResourceConfig.layoutStandardMargin, ResourceConfig.displayHeight);

    YGo.setBusy(false);
    setStatus(request, TokenTable.tokenTable[1410]);

    // null bytes give an error page naming the file, an empty array gives one message, and bytes
    // that do not decode give another.
    if (bytes != null)
    {
      if (bytes.length > 0)
      {
        CycleItem image = new CycleItem(new GridCell(bytes, true), 1);

        if (image.item.isLoaded()) {
          list.addChild(image);

          RichText caption = new RichText(name, null, 0, -1, 512);

          caption.setHorizontalAlign(3);
          list.addChild(caption);
        }
        else {
          showError(list, TokenTable.tokenTable[126]);
        }
      }
      else {
        showError(list, TokenTable.tokenTable[397]);
      }
    }
    else
    {
      list = errorPage(18, new String[] { name });
    }

    return list;
  }

  /**
   * Writes bytes to the first photo folder that accepts them, trying the folders from last to
   * first. It returns 0 when saved, 1 when the file exists and overwrite is false, -1 for a bad
   * name or no success, and -2 on a SecurityException.
   */
  private static int saveFile(byte[] bytes, String name, boolean overwrite)
  {
    int saved = 0;
    FileConnection connection = null;
    // Only the base name is used, so a path in the attachment name cannot point outside the photo
    // folder.
    name = baseName(name);
    if (name == null)
      return -1;
    String[] roots = YGo.getPhotoFolders();

    if ((roots != null) && (roots.length > 0))
    {
      try
      {
        for (int index = roots.length - 1; index >= 0; index--)
        {
          String url = new StringBuffer().append(roots[index]).append(name).toString();
          try
          {
            // Mode 3 is Connector.READ_WRITE, needed for exists, delete, create and writing.
            if ((connection = (FileConnection)Connector.open(url, 3)).exists())
            {
              if (!overwrite)
                return 1;
              connection.delete();
            }
            connection.create();

            OutputStream stream = connection.openOutputStream();
            stream.write(bytes, 0, bytes.length);
            stream.close();

            saved = 1;
          }
          catch (SecurityException e)
          {
            e.printStackTrace();
            return -2;
          }
          catch (Exception e)
          {
            e.printStackTrace();
            continue;
          }
          finally
          {
            if (connection != null)
              connection.close();
          }
          // The first successful write ends the loop.
          break;
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    if (saved != 0)
    {
      return 0;
    }

    return -1;
  }

  /**
   * Returns the part after the last slash or backslash, or null when that part is empty, "." or
   * "..". For example, "a/b\\c.jpg" gives "c.jpg", and "dir/" gives null.
   */
  private static String baseName(String name)
  {
    if (name == null)
      return null;
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    String base = name.substring(slash + 1);
    if ((base.length() == 0) || (base.equals(".")) || (base.equals("..")))
      return null;
    return base;
  }

  /**
   * Menu for the folder list when no message row is focused; unlike setListCommands it has no
   * delete or reply entries.
   */
  private static void setFolderCommands(ScrollContainer list)
  {
    Command[] moreCommands = { new GlyphCommand(TokenTable.tokenTable[768], 8, 0, -1).setKeyCode(50), commandForCode(775) };

    Vector menu = new Vector(4);
    menu.addElement(commandForCode(781));
    menu.addElement(new GlyphCommand(TokenTable.tokenTable[767], 8, 0, -1).setKeyCode(52));

    menu.addElement(new GlyphCommand(TokenTable.tokenTable[622], moreCommands, 8, 0, -1));

    menu.addElement(commandForCode(67108864));
    menu.addElement(YGo.exitCommand);
    menu.addElement(YGo.homeCommand);
    menu.addElement(new GlyphCommand(TokenTable.tokenTable[778], 8, 0, -1).setKeyCode(49).setAnchor(1));

    menu.addElement(new GlyphCommand(TokenTable.tokenTable[776], 8, 0, -1).setKeyCode(51).setAnchor(1));

    Command[] commandArray = new Command[menu.size()];
    menu.copyInto(commandArray);
    list.setCommands(commandArray);
  }

  /**
   * Moves the composer's initial focus to the first empty part: recipients, then subject, then
   * body.
   */
  private void focusMissingField(ScrollContainer list)
  {
    Object[] state = (Object[])currentArg();
    Vector to = (Vector)state[0];

    Vector cc = (Vector)state[1];
    Vector bcc = (Vector)state[13];

    String subject = (String)state[3];
    String body = (String)state[4];
    Object[] view = (Object[])state[11];

    int foundIndex = -1;

    if ((CommonUtils.isEmptyVector(to)) && (CommonUtils.isEmptyVector(cc)) && (CommonUtils.isEmptyVector(bcc)))
      foundIndex = this.recipientsIndex;
    else if (CommonUtils.isBlank(subject))
      foundIndex = this.subjectIndex;
    else if (CommonUtils.isBlank(body)) {
      foundIndex = this.bodyIndex;
    }
    // Index 0 is never a target, so a field built as the first child gets no focus change.
    if (foundIndex > 0)
    {
      if (view == null)
      {
        view = new Object[3];
        view[0] = new Integer(-1);
        view[2] = null;
      }

      view[1] = new Integer(foundIndex);

      list.extraData = view;
    }
  }

  private void show(int target, Object data)
  {
    show(target, data, -1);
  }

  /**
   * Showing the frame that is already current only rebuilds it; otherwise the frame is pushed in
   * mode 0, with flags when they are not -1.
   */
  private void show(int target, Object data, int flags)
  {
    if (this.frameId == target) {
      YGo.updateContent();
      return;
    }

    if (flags == -1)
    {
      pushPageWith(makeFrame("ygo-mail", target, 0), -1, data);
    }
    else
    {
      pushPageFlags(makeFrame("ygo-mail", target, 0), -1, data, flags);
    }
  }

  /**
   * Fetches the image again and saves it, on a new thread when
   * AppConfig.BBStartAttachmentSaveInThread is set, otherwise on the calling thread. The result
   * goes to reportSave.
   */
  private void saveImage(final boolean overwrite)
  {
    Object[] state = (Object[])currentArg();
    Object[] attachment = (Object[])state[0];
    final String name = (String)attachment[1];
    String url = (String)attachment[3];
    String token = (String)attachment[4];

    TreeNode request = TreeNode.createNodeWithCallback(5, this);

    YGo.setBusy(true);
    final byte[] bytes = this.mailStore.fetchImage(request, url, token, ResourceConfig.displayWidth - 2 * ResourceConfig.imageMargin - 2 * ResourceConfig.layoutStandardMargin, ResourceConfig.displayHeight);

    YGo.setBusy(false);
    setStatus(request, TokenTable.tokenTable[985]);

    AlertDialog.showMessage(this, TokenTable.tokenTable[596], 0);
    // Repaints at once so the progress message is visible before a save that may block.
    GameCanvas.getInstance().repaintNow();

    if (!AppConfig.BBStartAttachmentSaveInThread)
      saveAndReport(bytes, name, overwrite);
    else
      new Thread(new Runnable() {
        public void run()
        {
          saveAndReport(bytes, name, overwrite);
        }
      }).start();
  }

  /**
   * Replaces the progress message with the outcome of saveFile.
   */
  private void reportSave(int result)
  {
    AlertDialog.closeCurrent();

    switch (result) {
    case -2:
      AlertDialog.showProgress(this, TokenTable.tokenTable[398]);
      break;
    case 0:
      AlertDialog.showProgress(this, TokenTable.tokenTable[588]);

      Object[] state = (Object[])currentArg();
      // A successful save sets the saved flag in slot 1, so the rebuilt image page drops the save
      // command.
      state[1] = Boolean.TRUE;

      YGo.updateContent();
      break;
    case 1:
      // An existing file asks with a dialog whose retry in accepts repeats the save with
      // overwrite.
      AlertDialog.showMessage(this, TokenTable.tokenTable[142], 12);
      break;
    default:
      AlertDialog.showProgress(this, TokenTable.tokenTable[587]);
    }
  }

  private void saveAndReport(byte[] bytes, String name, boolean overwrite)
  {
    reportSave(saveFile(bytes, name, overwrite));
  }

  /**
   * Rebuilds a composer draft from the stored "compma" array, or returns a blank draft when fresh
   * is set or nothing is stored. The stored copy is removed in both cases.
   */
  private static Object[] loadDraft(boolean fresh)
  {
    Object[] stored = (Object[])Storage.get("compma");
    Object[] draft = null;

    if ((fresh) || (stored == null))
    {
      draft = newDraft();
    }
    else {
      // Storage slots map back as saveDraft wrote them: 2, 3 and 11 are the recipient lists, 10
      // the identity, 0 the subject, 1 the body, 8 the quoted text, 5 and 4 the forwarded folder
      // and id, 7 and 6 the replied ones.
      draft = new Object[15];
      draft[0] = stored[2];
      draft[1] = stored[3];

      draft[13] = stored[11];

      draft[2] = stored[10];
      draft[3] = stored[0];
      draft[4] = stored[1];
      draft[5] = stored[8];
      draft[6] = stored[5];
      draft[7] = stored[4];
      draft[8] = stored[7];
      draft[9] = stored[6];

      draft[10] = null;
      draft[11] = null;

      draft[14] = Boolean.FALSE;

      Vector cc = (Vector)draft[1];
      Vector bcc = (Vector)draft[13];

      // Cc and Bcc stay visible when either list has entries.
      if ((CommonUtils.isEmptyVector(cc)) && (CommonUtils.isEmptyVector(bcc)))
        draft[12] = Boolean.FALSE;
      else {
        draft[12] = Boolean.TRUE;
      }
    }
    Storage.remove("compma");

    return draft;
  }

  // Draft slots: 0 To, 1 Cc, 13 Bcc, 2 sender identity, 3 subject, 4 body, 5 quoted text,
  // 6/7 forwarded folder/id, 8/9 replied folder/id, 10 captcha, 11 view state,
  // 12 show Cc/Bcc, 14 identity chosen by the user.
  public static Object[] newDraft()
  {
    Object[] draft = new Object[15];
    draft[0] = new Vector();
    draft[1] = new Vector();

    draft[13] = new Vector();

    draft[2] = null;
    draft[3] = "";
    draft[4] = "";
    draft[5] = "";

    draft[6] = null;
    draft[7] = null;
    draft[8] = null;
    draft[9] = null;
    draft[10] = null;
    draft[11] = null;

    draft[12] = Boolean.FALSE;

    draft[14] = Boolean.FALSE;

    return draft;
  }

  /**
   * Stores the composer draft under "compma" when a composer or captcha frame is current. The
   * 12-slot layout is the one loadDraft reads back; captcha and view state are not stored.
   */
  private void saveDraft()
  {
    switch (this.frameId)
    {
    case 4:
    case 5:
    case 7:
    {
      TraceLog.recordIndexed(9, 1, null);

      Object[] stored = new Object[12];
      Object[] state = (Object[])currentArg();

      stored[0] = state[3];
      stored[1] = state[4];
      stored[8] = state[5];
      stored[2] = state[0];
      stored[3] = state[1];
      stored[11] = state[13];

      stored[4] = state[7];
      stored[5] = state[6];

      stored[6] = state[9];
      stored[7] = state[8];

      stored[10] = state[2];

      Storage.put("compma", stored, 16);
      break;
    }
    default:
      break;
    }
  }

  /**
   * Returns to the root page after starting a sync and closing any browser dialog and the current
   * page.
   */
  private void showInbox()
  {
    this.selectedIndex = -1;

    TreeNode request = TreeNode.createNode(10);
    setStatus(request, this.mailStore.sync(request, true) ? TokenTable.tokenTable[1414] : TokenTable.tokenTable[1409]);

    closeDialogHost();

    closePage(this.page, this);

    popToRoot();
  }

  private void openUrl(String title, String url, String token, boolean embedded, boolean attachment)
  {
    if (embedded)
    {
      if (url != null)
      {
        openDialogHost();

        StringBuffer buffer = new StringBuffer();

        if (attachment) {
          buffer.append("ygo://b?TYPE=MA&URL=");
        } else {
          buffer.append("ygo://b?TYPE=ML&URL=");
        }

        buffer.append(BrowserScreen.urlEncode(url));

        if (token != null)
        {
          // The token kind is A for attachments and W for links, sent as TC next to the token in
          // YZ.
          if (attachment) {
            buffer.append("&TC=A");
          } else {
            buffer.append("&TC=W");
          }

          buffer.append("&YZ=");
          buffer.append(token);
        }

        if (title != null)
        {
          buffer.append(new StringBuffer().append("&TITLE=").append(BrowserScreen.urlEncode(title)).toString());
        }

        // The browser title is the formatted title when one is given, or a truncated form of the
        // URL.
        this.pageState.navigate(buffer.toString(), false, false, title != null ? CommonUtils.formatString(TokenTable.tokenTable[985], new Object[] { title }) : BrowserScreen.truncateForDisplay(url), true);
      }
    }
    else if (url != null)
    {
      TraceLog.recordIndexed(9, 4, null);

      YGo.instance.openUrl(url, false, null);
    }
  }

  /**
   * Called when a page of this screen is entered with a result. Frame 250 is ignored. In the
   * composer, modes 3, 4 and 8 receive the contact picker result and replace the To, Cc or Bcc
   * list with the picked contacts.
   */
  public final void enter(Object[] key, Object source, Object[] previousKey, int index, Object result, int flags, int extra)
  {
    if (this.frameId == 250) {
      return;
    }
    // Lets onEnter record widget preferences once for this entry.
    this.rendering = true;
    switch (this.frameId)
    {
    case 0:
    {
      frameIndexOf(key);
      return;
    }
    case 4:
    case 7:
    {
      int mode;
      switch (mode = frameIndexOf(key))
      {
      case 3:
      case 4:
      case 8:
        if (result instanceof Hashtable)
        {
          Object[] state = (Object[])currentArg();
          Vector to = (Vector)state[0];
          Vector cc = (Vector)state[1];
          Vector bcc = (Vector)state[13];
          // The selected field's list is replaced, not extended: the picker starts from the
          // current list, so its result holds the whole selection.
          switch (mode)
          {
          case 3:
            to = new Vector();
            break;
          case 4:
            cc = new Vector();
            break;
          case 8:
            bcc = new Vector();
            break;
          default:
            break;
          }
          Hashtable picked = (Hashtable)result;
          Contacts contacts = Contacts.getInstance();
          // the picker keys the contacts by their order
          for (int order = 0; order < picked.size(); order++)
          {
            // For example, a result {0: A, 1: B} in mode 4 makes Cc [A, B]; each contact is also
            // added to the shared Contacts list when one exists.
            Contact contact = (Contact)picked.get(new Integer(order));
            if (contacts != null)
              contacts.add(contact);
            switch (mode)
            {
            case 3:
              to.addElement(contact);
              continue;
            case 4:
              cc.addElement(contact);
              continue;
            case 8:
              bcc.addElement(contact);
              continue;
            default:
              continue;
            }
          }
          // The vectors are written back because the replaced one is a new object.
          state[0] = to;
          state[1] = cc;
          state[13] = bcc;
        }
        return;
      default:
        return;
      }
    }
    default:
      break;
    }
  }

  /**
   * Builds the page for the current frame and mode. Argument data that is not an Object[] gives an
   * error page numbered 255, which back in commandAction leaves for the root.
   */
  public final UiComponent create(Object[] key, Object data)
  {
    closePage(this.page, this);

    if ((data != null) && (!(data instanceof Object[])))
    {
      ScrollContainer list = new ScrollContainer();
      ((UiComponent)list).commandListener = this;
      showError(list, CommonUtils.formatString(TokenTable.tokenTable[326], new Object[] { "(SH)" }));
      list.setNumber(255);
      return list;
    }

    switch (this.frameId)
    {
    case 0:
      // List modes 0, 2 and 5 rebuild with focus restore; mode 4 rebuilds without restore and
      // removes the queued message; other modes keep the existing list.
      switch (frameIndexOf(getCurrentFrame()))
      {
      case 0:
      case 2:
        break;
      case 4:
        MessageStackScreen.removeById(MAIL_TITLE);

        this.itemList = buildFolder((Object[])data, false);
        recordRecent(data);
        GameCanvas.getInstance().currentScreen = this;
        return this.itemList;
      case 5:
        // Entering select mode resets the counts before the rows are built.
        this.checkedCount = 0;
        this.totalCount = 0;
        break;
      default:
        recordRecent(data);
        GameCanvas.getInstance().currentScreen = this;
        return this.itemList;
      }
      this.itemList = buildFolder((Object[])data, true);
      break;
    case 2:
    case 6:
      this.itemList = buildMessage((Object[])data);
      break;
    case 3:
      this.itemList = buildImage();
      break;
    case 4:
    case 7:
      // A new composer offers the stored draft: the current arguments are kept in savedState and
      // the stored draft is shown, so 635 can restore and 665 can keep it.
      if ((frameIndexOf(getCurrentFrame()) == 0) && (offerDraft((Command)null)))
      {
        this.savedState = currentArg();

        forwardToFlags(makeFrame("ygo-mail", this.frameId, 7), -1, loadDraft(false), 0);
      }
      else
      {
        // Otherwise the composer moves to mode 7 with its arguments, and a non-empty draft is
        // stored at once.
        forwardToFlags(makeFrame("ygo-mail", this.frameId, 7), -1, currentArg(), 0);

        if (hasDraftContent())
          saveDraft();
      }
      this.itemList = buildComposer();

      // Runs after the page is built, because it needs the row indices buildComposer records.
      focusMissingField(this.itemList);
      break;
    case 5:
      this.itemList = buildCaptcha();
      break;
    case 22:
      this.itemList = buildMailOptions();
      break;
    case 23:
      this.itemList = buildSortOptions();
      break;
    case 24:
      this.itemList = buildViewOptions();
      break;
    case 251:
      this.itemList = buildSettings();
      break;
    default:
      // Unknown frames get an error page numbered 255.
      this.itemList = new ScrollContainer();
      this.itemList.setNumber(255);

      showError(this.itemList, CommonUtils.formatString(TokenTable.tokenTable[326], new Object[] { "(SH)" }));
      return this.itemList;
    }
    recordRecent(data);
    GameCanvas.getInstance().currentScreen = this;
    return this.itemList;
  }

  /**
   * Saves a summary of the current page to the widget preferences. The list records folder name
   * and unread count (or a signed-out entry), the reader records sender, subject and start of
   * body, and the composer records first recipient, subject and body when all three exist.
   */
  private void recordRecent(Object data)
  {
    Object[] args = (Object[])data;
    switch (this.frameId)
    {
    case 0:
    {
      Object[] entry = null;
      // When signed in but the folder has no name, the entry stays null.
      if (YGo.isSignedIn())
      {
        String name = null;
        String folder;
        Integer unread;
        if (args == null) {
          folder = this.mailStore.inbox;
          unread = new Integer(0);
        } else {
          folder = (String)args[0];
          unread = (Integer)args[3];
        }

        if (folder != null)
          name = this.mailStore.folderName(folder);

        if (name != null)
        {
          StringBuffer buffer = new StringBuffer();
          buffer.append(CommonUtils.formatString(TokenTable.tokenTable[980], new Object[] { unread }));

          entry = new Object[6];
          entry[1] = IconLoader.loadBytes("yicon://mail/mail", true, null, ResourceConfig.widgetIconSizeSml, ResourceConfig.widgetIconSizeSml, false);
          entry[4] = name;
          entry[5] = buffer.toString();
        }
      }
      else {
        entry = new Object[8];
        entry[3] = TokenTable.tokenTable[981];
      }

      WidgetManager.getInstance().saveWidgetPrefs("ygo-mail", getCurrentFrame(), args, entry);
      return;
    }
    case 2:
    case 6:
    {
      WidgetManager.getInstance().saveWidgetPrefs("ygo-mail", getCurrentFrame(), args, null);

      Object[] message;
      if ((args != null) && ((message = (Object[])args[1]) != null))
      {
        // Full message slots: 2 name, 3 address, 5 subject, 11 body.
        String subject = (String)message[5];
        String address = (String)message[3];
        String name = (String)message[2];
        String body = (String)message[11];
        if (CommonUtils.isBlank(subject))
          subject = TokenTable.tokenTable[141];
        String from;
        if (CommonUtils.isBlank(name))
          from = address;
        else {
          from = CommonUtils.formatString(TokenTable.tokenTable[1381], new Object[] { name, address });
        }

        if (body != null)
        {
          // Body previews are cut to 100 characters and newlines become spaces, so the preview
          // fits one line.
          if (body.length() > 100) {
            body = body.substring(0, 100);
          }

          body = body.replace('\n', ' ');
        }

        Object[] entry = new Object[8];
        entry[3] = from;
        entry[1] = new Integer(1);
        entry[4] = subject;
        entry[7] = body;

        WidgetManager.getInstance().saveWidgetPrefs("ygo-mail", getCurrentFrame(), args, entry);
        return;
      }
      break;
    }
    case 4:
    case 7:
    {
      Vector to = (Vector)args[0];
      Vector cc = (Vector)args[1];
      Vector bcc = (Vector)args[13];
      String subject = (String)args[3];
      String body = (String)args[4];

      if (body != null)
      {
        if (body.length() > 100) {
          body = body.substring(0, 100);
        }

        body = body.replace('\n', ' ');
      }

      Contact recipient = null;
      // The first recipient found in To, then Cc, then Bcc is shown.
      if (!CommonUtils.isEmptyVector(to))
        recipient = (Contact)to.elementAt(0);
      else if (!CommonUtils.isEmptyVector(cc))
        recipient = (Contact)cc.elementAt(0);
      else if (!CommonUtils.isEmptyVector(bcc)) {
        recipient = (Contact)bcc.elementAt(0);
      }

      Object[] entry;
      if ((!CommonUtils.isBlank(subject)) && (!CommonUtils.isBlank(body)) && (recipient != null))
      {
        entry = new Object[8];
        entry[2] = IconLoader.loadBytes("yicon://mail/mail", true, null, ResourceConfig.widgetIconSizeSml, ResourceConfig.widgetIconSizeSml, false);
        entry[3] = recipient.format(true);
        entry[4] = subject;
        entry[7] = body;
      }
      else
      {
        entry = new Object[6];
        entry[1] = IconLoader.loadBytes("yicon://mail/mail", true, null, ResourceConfig.widgetIconSizeSml, ResourceConfig.widgetIconSizeSml, false);
        entry[4] = TokenTable.tokenTable[979];
      }

      WidgetManager.getInstance().saveWidgetPrefs("ygo-mail", getCurrentFrame(), args, entry);
      break;
    }
    default:
      break;
    }
  }

  /**
   * Records widget preferences once after enter, for list, reader and composer frames, and clears
   * the canvas's current screen.
   */
  public final void onEnter(Object[] key)
  {
    if (this.rendering)
    {
      this.rendering = false;

      Object data = findStateFor(key);

      switch (frameIdOf(key))
      {
      case 0:
      case 2:
      case 4:
      case 6:
      case 7:
        if (data != null)
        {
          recordRecent(data);
        }
        break;
      default:
        break;
      }
    }
    GameCanvas.getInstance().currentScreen = null;
  }

  /**
   * Restores a saved page key. A list key is pushed directly. A reader or composer key first
   * pushes a list under it, so back returns to a folder: the message's folder for the reader, and
   * the replied, forwarded or inbox folder for the composer.
   */
  public final boolean matchesPage(Object[] key, Object data, boolean flag)
  {
    if (equalFrames(key, makeFrame("ygo-mail", 0, 0)))
    {
      pushPageWith(key, -1, data);
      return true;
    }
    if (!equalFrames(key, makeFrame("ygo-mail", 2, 0)) && !equalFrames(key, makeFrame("ygo-mail", 6, 0)))
    {
      if ((equalFrames(key, makeFrame("ygo-mail", 4, 0)) || equalFrames(key, makeFrame("ygo-mail", 4, 7))) && (data != null))
      {
        // Draft slot 8 is the folder of a replied message and slot 6 that of a forwarded one.
        String replyFolder = (String)((Object[])data)[8];
        String forwardFolder = (String)((Object[])data)[6];
        String folder = this.mailStore.inbox;

        if (replyFolder != null)
          folder = replyFolder;
        else if (forwardFolder != null) {
          folder = forwardFolder;
        }
        Object[] args = new Object[4];
        args[0] = folder;
        args[1] = new Integer(0);
        args[2] = new Integer(0);
        args[3] = new Integer(0);

        pushPageFlags(makeFrame("ygo-mail", 0, 0), -1, args, 0);
        pushPageWith(makeFrame("ygo-mail", 4, 7), -1, data);
        return true;
      }
    }
    else
    {
      Object[] message;
      // The reader needs slot 0 with both id and folder; otherwise the key is not handled and
      // false is returned.
      if ((data != null) && ((message = (Object[])((Object[])data)[0]) != null))
      {
        String id = (String)message[0];
        String folder;
        if (((folder = (String)message[1]) != null) && (id != null))
        {
          Object[] args = new Object[4];
          args[0] = folder;
          args[1] = new Integer(0);
          args[2] = new Integer(0);
          args[3] = new Integer(0);

          pushPageFlags(makeFrame("ygo-mail", 0, 0), -1, args, 0);
          pushPageWith(makeFrame("ygo-mail", 2, 0), -1, data);
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns {id, name} pairs for every known folder except the current one, with the inbox moved
   * ahead and the rest ordered by name ignoring case. Returns null when folders are not loaded.
   */
  private Vector otherFolders(String current)
  {
    Hashtable folders = this.mailStore.folders;

    if (folders == null)
      return null;

    Vector result = new Vector(5, 5);

    Enumeration keys = folders.keys();
    while (keys.hasMoreElements())
    {
      String id = (String)keys.nextElement();

      String name = (String)folders.get(id);

      if (!id.equals(current))
        result.addElement(new String[] { id, name });
    }

    // Bubble sort by name, with the inbox moved ahead.
    int sorted = 1;

    for (int pass = 0; pass < result.size(); pass++)
    {
      for (int index = 0; index < result.size() - 1; index++) {
        String[] entry = (String[])result.elementAt(index);
        String[] next = (String[])result.elementAt(index + 1);
        // A pair followed by the inbox is swapped, so the inbox moves up one place per pass.
        if (next[0].equals(this.mailStore.inbox))
        {
          result.setElementAt(next, index);
          result.setElementAt(entry, index + 1);

          sorted = 0;
        }
        else if (entry[1].toLowerCase().compareTo(next[1].toLowerCase()) > 0)
        {
          result.setElementAt(next, index);
          result.setElementAt(entry, index + 1);

          sorted = 0;
        }
      }
      if (sorted != 0)
        break;
    }

    return result;
  }

  /**
   * Builds the composer from the page arguments, falling back to a blank draft. While a send is
   * running it shows an error page instead, since the form must not change before the answer
   * arrives.
   */
  private ScrollContainer buildComposer()
  {
    ScrollContainer list = new ScrollContainer();
    ((UiComponent)list).commandListener = this;
    list.containerListener = this;

    Object[] state = (Object[])currentArg();
    if (state == null) {
      state = newDraft();
    }

    if (!this.sending)
    {
      addFromField(list, state);

      addToField(list, state);

      addCcFields(list, state);

      addSubjectField(list, state);

      addBodyField(list, state);

      setComposerCommands(list, state);
    }
    else {
      list = errorPage(7, null);
    }

    // Saved scroll state in slot 11 is restored on every rebuild.
    if ((state[11] instanceof Object[]))
    {
      list.extraData = ((Object[])state[11]);
    }

    return list;
  }

  /**
   * Adds the From chooser only when the account has more than one identity; it selects one
   * identity and writes it into slot 2.
   */
  private void addFromField(ScrollContainer list, Object[] state)
  {
    int selectedIdentity = -1;
    if ((!CommonUtils.isEmptyVector(this.mailStore.identities)) && (this.mailStore.identities.size() > 1))
    {
      int size = this.mailStore.identities.size();

      UiComponent[] options = new UiComponent[size];

      Contact current = (Contact)state[2];

      Boolean chosen = (Boolean)state[14];
      if (chosen == null) {
        chosen = Boolean.FALSE;
      }

      for (int index = 0; index < size; index++) {
        Contact identity = (Contact)this.mailStore.identities.elementAt(index);

        StringBuffer buffer = new StringBuffer();
        buffer.append("{S:1}");
        buffer.append(Contacts.addressOf(identity));
        buffer.append("{S0}");

        RichText option = new RichText(buffer.toString(), null, 0, -1, 257);

        option.setData(identity);

        options[index] = option;

        // A user choice (slot 14) keeps the current identity; otherwise the default identity wins,
        // and failing that one matching the current identity.
        if ((current != null) && (chosen.booleanValue()))
        {
          if ((identity != null) && (identity.address != null) && (identity.address.equals(current.address)))
            selectedIdentity = index;
        } else if ((identity != null) && (identity.address != null))
        {
          if (identity.address.equals(this.mailStore.defaultIdentity.address))
            selectedIdentity = index;
          else if ((selectedIdentity == -1) && (current != null) && (current.address != null) && (current.address.equals(identity.address)))
          {
            selectedIdentity = index;
          }
        }
      }

      // When nothing matched, the first identity is used.
      if (selectedIdentity == -1) {
        selectedIdentity = 0;
      }
      state[2] = ((Contact)this.mailStore.identities.elementAt(selectedIdentity));

      StringBuffer buffer = new StringBuffer();
      buffer.append("{S:1}");
      buffer.append("{M}");
      buffer.append(TokenTable.tokenTable[1333]);
      buffer.append("{m}");
      buffer.append(" ");
      buffer.append(Contacts.addressOf(this.mailStore.identities.elementAt(selectedIdentity)));
      buffer.append("{S0}");

      RichText label = new RichText(buffer.toString(), null, VoiceTextField.textType, -1, 2305);

      VoiceTextField choice = new VoiceTextField(label, options);

      // Row number 25 makes accepts store the chosen identity and mark it as a user choice.
      choice.selectSuggestion(selectedIdentity);

      choice.setNumber(25);

      list.addChild(choice);

      list.addChild(new SeparatorWidget());
    }
  }

  /**
   * Adds the To header and one row per To recipient, recording the header index and where a Cc
   * header would go.
   */
  private void addToField(ScrollContainer list, Object[] state)
  {
    Vector to = (Vector)state[0];

    int count = 0;
    if (!CommonUtils.isEmptyVector(to)) {
      count = to.size();
    }
    StringBuffer buffer = new StringBuffer();
    buffer.append("{S:1}");
    buffer.append("{M}");
    buffer.append(TokenTable.tokenTable[1337]);
    buffer.append("{m}");
    buffer.append("{S0}");

    RichText entry = new RichText(buffer.toString(), null, 2, -1, 257);
    entry.setNumber(11);

    this.recipientsIndex = list.addChild(entry);
    // attachIndex is the index just after the separator, where the Cc header appears once shown;
    // after the recipient rows it moves past their closing separator.
    this.attachIndex = (list.addChild(new SeparatorWidget()) + 1);
    if (count > 0)
    {
      for (int index = 0; index < count; index++) {
        String address = ((Contact)to.elementAt(index)).format(true);

        buffer = new StringBuffer();
        buffer.append("{S:1}");
        buffer.append(address);
        buffer.append("{S0}");

        entry = new RichText(buffer.toString(), null, 0, -1, 257);
        entry.setCommand(commandForCode(66172));

        // Recipient rows carry their index in the To list, which the remove dialog passes back.
        entry.setNumber(12);
        entry.setData(new Integer(index));

        list.addChild(entry);
      }

      this.attachIndex = (list.addChild(new SeparatorWidget()) + 1);
    }
  }

  /**
   * Adds the Cc and Bcc sections when they have entries or slot 12 asks to show them. Headers are
   * numbered 15 and 35, rows 14 and 36 with their list index as data.
   */
  private void addCcFields(ScrollContainer list, Object[] state)
  {
    RichText header = null;

    int ccCount = 0;

    int bccCount = 0;

    Boolean showCc = (Boolean)state[12];

    Vector cc = (Vector)state[1];

    Vector bcc = (Vector)state[13];

    if ((!CommonUtils.isEmptyVector(cc)) || ((showCc != null) && (showCc.booleanValue())))
    {
      if (!CommonUtils.isEmptyVector(cc)) {
        ccCount = cc.size();
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append("{M}");
      buffer.append(TokenTable.tokenTable[982]);
      buffer.append("{m}");

      header = new RichText(buffer.toString(), null, 2, -1, 257);
      header.setNumber(15);

      // The Cc header index becomes the focus target used by command 787.
      this.attachIndex = list.addChild(header);

      list.addChild(new SeparatorWidget());

      if (ccCount > 0)
      {
        for (int index = 0; index < ccCount; index++) {
          String address = ((Contact)cc.elementAt(index)).format(true);

          buffer = new StringBuffer();
          buffer.append("{S:1}");
          buffer.append(address);
          buffer.append("{S0}");

          RichText entry = new RichText(buffer.toString(), null, 0, -1, 257);
          entry.setCommand(commandForCode(66172));

          entry.setNumber(14);
          entry.setData(new Integer(index));

          list.addChild(entry);
        }

        list.addChild(new SeparatorWidget());
      }

    }

    if ((!CommonUtils.isEmptyVector(bcc)) || ((showCc != null) && (showCc.booleanValue())))
    {
      if (!CommonUtils.isEmptyVector(bcc)) {
        bccCount = bcc.size();
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append("{M}");
      buffer.append(TokenTable.tokenTable[978]);
      buffer.append("{m}");

      header = new RichText(buffer.toString(), null, 2, -1, 257);
      header.setNumber(35);

      list.addChild(header);

      list.addChild(new SeparatorWidget());

      if (bccCount > 0) {
        for (int index = 0; index < bccCount; index++) {
          String address = ((Contact)bcc.elementAt(index)).format(true);

          buffer = new StringBuffer();
          buffer.append("{S:1}");
          buffer.append(address);
          buffer.append("{S0}");

          RichText entry = new RichText(buffer.toString(), null, 0, -1, 257);
          entry.setCommand(commandForCode(66172));

          entry.setNumber(36);
          entry.setData(new Integer(index));

          list.addChild(entry);
        }

        list.addChild(new SeparatorWidget());
      }
    }
  }

  /**
   * Adds the subject row, number 13, showing the subject after the label when it is not empty;
   * subjectIndex records its position.
   */
  private void addSubjectField(ScrollContainer list, Object[] state)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("{M}");
    buffer.append(TokenTable.tokenTable[1336]);
    buffer.append("{m}");

    String subject = (String)state[3];
    if ((subject != null) && (subject.length() > 0)) {
      buffer.append(" ");
      buffer.append(subject);
    }

    RichText entry = new RichText(buffer.toString(), null, 0, -1, 257);

    entry.setCommand(commandForCode(66201));

    entry.setNumber(13);

    this.subjectIndex = list.addChild(entry);

    list.addChild(new SeparatorWidget());
  }

  /**
   * Adds the body header, number 9, then the body text, then the quoted text of a reply or forward
   * after a hidden 5-pixel gap when slot 5 is not null.
   */
  private void addBodyField(ScrollContainer list, Object[] state)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("{M}");
    buffer.append(TokenTable.tokenTable[1334]);
    buffer.append("{m}");

    RichText header = new RichText(buffer.toString(), null, 2, -1, 257);
    header.setCommand(commandForCode(66201));
    header.setNumber(9);
    this.bodyIndex = list.addChild(header);

    list.addChild(new SeparatorWidget());
    RichText bodyItem;
    String body = (String)state[4];
    if ((body != null) && (body.length() > 0))
      bodyItem = new RichText(body, null, 0, -1, 512);
    else {
      bodyItem = new RichText(null, null, 0, -1, 512);
    }
    list.addChild(bodyItem);

    String quoted = (String)state[5];
    if ((quoted != null) && (quoted.trim().length() >= 0))
    {
      SeparatorWidget gap = new SeparatorWidget();
      gap.setVisible(false);
      gap.setHeight(5);
      list.addChild(gap);

      list.addChild(new RichText(quoted, null, 0, -1, 512));
    }
  }

  /**
   * Builds the composer menu from the draft: send (784) only with a recipient, show Cc/Bcc (787)
   * only while they are hidden and empty, then either the edit commands or a single back command,
   * depending on AppConfig.AddAllCommandsToMenu.
   */
  private static void setComposerCommands(ScrollContainer list, Object[] state)
  {
    Vector to = (Vector)state[0];
    Vector cc = (Vector)state[1];
    Vector bcc = (Vector)state[13];

    Boolean showCc = (Boolean)state[12];

    Vector ids = new Vector();
    if (showCc == null) {
      showCc = Boolean.FALSE;
    }
    if ((!CommonUtils.isEmptyVector(to)) || (!CommonUtils.isEmptyVector(cc)) || (!CommonUtils.isEmptyVector(bcc)))
    {
      ids.addElement(new Integer(784));
    }
    if ((!showCc.booleanValue()) && (CommonUtils.isEmptyVector(cc)) && (CommonUtils.isEmptyVector(bcc)))
    {
      ids.addElement(new Integer(787));
    }

    if (AppConfig.AddAllCommandsToMenu)
    {
      ids.addElement(new Integer(788));
      ids.addElement(new Integer(562));
      ids.addElement(new Integer(67108864));
    }
    else
    {
      ids.addElement(new Integer(43));
    }

    int size = ids.size();
    int[] idArray = new int[size];

    for (int index = 0; index < size; index++) {
      idArray[index] = ((Integer)ids.elementAt(index)).intValue();
    }

    list.setCommands(commandsForCodes(idArray));
  }

  /**
   * Menu for a focused message row: reply submenu, delete, a more submenu and paging keys. The
   * read flag picks whether mark-unread (774) or mark-read (772) is offered.
   */
  private void setListCommands(ScrollContainer list, boolean read)
  {
    boolean bulk = inBulkFolder();

    Command[] replyCommands = { new GlyphCommand(TokenTable.tokenTable[782], 8, 0, -1).setKeyCode(54), commandForCode(783), commandForCode(769) };

    Command[] moreCommands = null;

    // In the bulk folder the move-to-bulk command 773 is left out.
    if (bulk) {
      moreCommands = new Command[] { new GlyphCommand(TokenTable.tokenTable[768], 8, 0, -1).setKeyCode(50), new GlyphCommand(TokenTable.tokenTable[read ? 774 : 772], 8, 0, -1).setKeyCode(56), commandForCode(775) };
    }
    else
      moreCommands = new Command[] { new GlyphCommand(TokenTable.tokenTable[768], 8, 0, -1).setKeyCode(50), commandForCode(773), new GlyphCommand(TokenTable.tokenTable[read ? 774 : 772], 8, 0, -1).setKeyCode(56), commandForCode(775) };

    Vector menu = new Vector();
    menu.addElement(commandForCode(781));
    menu.addElement(commandForCode(755));
    menu.addElement(new GlyphCommand(TokenTable.tokenTable[620], replyCommands, 8, 0, -1));

    menu.addElement(new GlyphCommand(TokenTable.tokenTable[767], 8, 0, -1).setKeyCode(52));

    menu.addElement(new GlyphCommand(TokenTable.tokenTable[622], moreCommands, 8, 0, -1));

    menu.addElement(commandForCode(67108864));
    menu.addElement(YGo.exitCommand);
    menu.addElement(YGo.homeCommand);
    menu.addElement(new GlyphCommand(TokenTable.tokenTable[778], 8, 0, -1).setKeyCode(49).setAnchor(1));

    menu.addElement(new GlyphCommand(TokenTable.tokenTable[776], 8, 0, -1).setKeyCode(51).setAnchor(1));

    Command[] commandArray = new Command[menu.size()];
    menu.copyInto(commandArray);
    list.setCommands(commandArray);
  }

  /**
   * Builds the folder picker; each row, numbered 22, holds a folder id, and accepts opens that
   * folder.
   */
  private ScrollContainer buildFolderPicker(String current)
  {
    ScrollContainer list = new ScrollContainer();
    list.scrollStyle = 1;

    RichText entry = new RichText(TokenTable.tokenTable[989], null, 5, -1, 0);
    entry.setHorizontalAlign(3);
    list.addChild(entry);
    Vector folders = otherFolders(current);
    if (!CommonUtils.isEmptyVector(folders)) {
      Enumeration entries = folders.elements();

      while (entries.hasMoreElements()) {
        String[] folder = (String[])entries.nextElement();

        String id = folder[0];
        String name = folder[1];

        entry = new RichText(name, null, 6, -1, 131073);
        entry.setData(id);

        entry.setNumber(22);

        entry.setCommand(commandForCode(65588));

        list.addChild(entry);
      }

    }

    list.setCommands(commandsForCodes(new int[] { 43 }));
    ((UiComponent)list).commandListener = this;
    list.containerListener = this;

    return list;
  }

  /**
   * Builds the move picker; rows are numbered 24 when moving checked rows and 23 for one message,
   * which decides the branch in accepts.
   */
  private ScrollContainer buildMovePicker(boolean checkedOnly, String current)
  {
    ScrollContainer list = new ScrollContainer();
    list.scrollStyle = 1;

    RichText entry = new RichText(TokenTable.tokenTable[986], null, 5, -1, 0);
    entry.setHorizontalAlign(3);
    list.addChild(entry);
    Vector folders = otherFolders(current);
    if (!CommonUtils.isEmptyVector(folders)) {
      Enumeration entries = folders.elements();

      while (entries.hasMoreElements()) {
        String[] folder = (String[])entries.nextElement();

        String id = folder[0];
        String name = folder[1];

        entry = new RichText(name, null, 6, -1, 131073);
        entry.setData(id);

        entry.setNumber(checkedOnly ? 24 : 23);

        entry.setCommand(commandForCode(66235));

        list.addChild(entry);
      }

    }

    list.setCommands(commandsForCodes(new int[] { 43 }));
    ((UiComponent)list).commandListener = this;
    list.containerListener = this;

    return list;
  }

  /**
   * Handles the result of the embedded browser dialog opened by openUrl. "NNS" reopens the mail
   * screen at the current frame and "CSL" returns to the inbox. Any other result closes the dialog
   * host and refreshes, unless another dialog is open.
   */
  public final void onDialogResult(BrowserScreen source, String result, String[] values)
  {
    if (source == this.pageState)
    {
      boolean handled = false;

      if (result != null)
      {
        if ("NNS".equals(result))
        {
          handled = true;
          closeDialogHost();
          YGo.updateContent();

          YGo.instance.openScreenAt("mail", this.frameId);
        }
        else if (result.equals("CSL"))
        {
          closeDialogHost();
          showInbox();
          handled = true;
        }
      }
      if ((!handled) && (!hasDialog()))
      {
        closeDialogHost();
        YGo.updateContent();
      }
    }
  }

  /**
   * Called when list focus changes. In list modes 0 and 4 it shows the message menu for a message
   * row and the folder menu otherwise, unless the picker is open, and then stores the new focus
   * index.
   */
  public final void onUpdate(ScrollContainer list, UiComponent item) {
    switch (this.frameId) {
    case 0:
      switch (frameIndexOf(getCurrentFrame()))
      {
      case 0:
      case 4:
        if ((item instanceof RichText) && (item.getNumber() == 0))
        {
          // Rows without a Boolean userObject count as read.
          Boolean read = Boolean.TRUE;
          if ((item.userObject != null) && (item.userObject instanceof Boolean))
            read = (Boolean)item.userObject;
          setListCommands(list, read.booleanValue());
        }
        else if (this.pickerPage == null)
        {
          setFolderCommands(list);
        }
        GameCanvas.getInstance().markMenuDirty();
        break;
      case 5:
        break;
      default:
        return;
      }

      if (this.itemList != null)
        this.selectedIndex = this.itemList.focusIndex;
      break;
    default:
      break;
    }
  }

  public final void onShow()
  {
  }

  public final void onHide()
  {
  }

  /**
   * Each time the screen is shown, a disconnected store is refreshed; a connected one is prepared
   * and synced with callback id 14.
   */
  public final void onShow2()
  {
    TraceLog.recordIndexed(9, 3, null);
    if (!this.mailStore.connected)
    {
      TreeNode request = TreeNode.createNodeWithCallback(10, this);
      this.mailStore.refresh(request);

      setStatus(request, TokenTable.tokenTable[1409]);
      return;
    }

    this.mailStore.prepare();

    startSync(TreeNode.createNodeWithCallback(14, this));
  }

  public final boolean isBusy()
  {
    return false;
  }

  /**
   * Manual reload uses callback id 13, which onLoaded only follows with a rebuild on the list
   * frame.
   */
  private void reload()
  {
    startSync(TreeNode.createNodeWithCallback(13, this));
  }

  /**
   * Starts a non-blocking sync, shows its status and repaints at once.
   */
  private void startSync(TreeNode request)
  {
    this.mailStore.sync(request, false);
    setStatus(request, TokenTable.tokenTable[1406]);

    GameCanvas.getInstance().repaintNow();
  }

  /**
   * Option frames have fixed titles; other pages prefer the status title, then the list or reader
   * summary, then the mail title.
   */
  public final String getTitle()
  {
    switch (this.frameId) {
    case 22:
      return TokenTable.tokenTable[1285];
    case 23:
      return TokenTable.tokenTable[1291];
    case 24:
      return TokenTable.tokenTable[1286];
    case 251:
      return TokenTable.tokenTable[1250];
    }
    if ((this.title != null) && (this.title.length() > 0))
      return this.title;

    if (this.listSummary != null) {
      return this.listSummary;
    }

    return TokenTable.tokenTable[1405];
  }

  /**
   * Reader, composer and captcha frames have no subtitle.
   */
  public final String getSubtitle()
  {
    switch (this.frameId)
    {
    case 2:
    case 4:
    case 5:
    case 6:
    case 7:
      return null;
    }

    return "mail";
  }

  public final String getPath()
  {
    return TraceLog.startCode(9);
  }

  public final String getState()
  {
    return TraceLog.endCode(9);
  }

  public final String getKey()
  {
    return "ygo-mail";
  }

  /**
   * The delete key acts as command 755 unless the picker is open.
   */
  public final void onDeleteKey()
  {
    if (this.pickerPage == null) {
      commandAction(commandForCode(755), GameCanvas.getInstance());
    }
  }

  /**
   * Returns true while the store is busy; otherwise it polls the store when a poll was requested
   * and returns false.
   */
  public final boolean isEnabled()
  {
    boolean busy = false;

    busy = this.mailStore.isBusy();
    if (busy)
      return true;
    if (YGo.instance.pollRequested)
      this.mailStore.poll();
    return false;
  }

  public final boolean isModal()
  {
    return false;
  }

  /**
   * Handles left and right keys in the reader frame 2 to step through messages, in the same way as
   * commands 777 and 779. Returns false in every case, so other handlers still see the key.
   */
  public final boolean matchesPrimary(int keyCode, int gameAction)
  {
    // Keys are left alone while a popup menu shows or another screen is current.
    if ((GameCanvas.getInstance().hud instanceof MenuScreen) &&
      (MenuScreen.isPopupShowing())) {
      return false;
    }

    if (YGo.getCurrentScreen() != null) {
      return false;
    }

    if (this.frameId == 2)
    {
      int direction = CommonUtils.decodeKeyIndex(keyCode);
      // decodeKeyIndex direction 0 goes to the previous message and 2 to the next; both reset
      // header mode and scroll state.
      if ((direction == 0) || (direction == 2))
      {
        Object[] state = (Object[])currentArg();
        state[3] = Boolean.FALSE;
        state[4] = null;

        int count = ((Integer)state[5]).intValue();
        Object[] message = (Object[])state[0];
        int index = ((Integer)message[2]).intValue();

        if ((direction == 0) && (index > 0))
        {
          if (index > 0)
            index--;
          else {
            index = 0;
          }
          state[0] = new Object[] { null, message[1], new Integer(index), null };

          YGo.updateContent();
        } else if ((direction == 2) && (index < count - 1))
        {
          if (index < count - 1)
            index++;
          else {
            index = count - 1;
          }
          state[0] = new Object[] { null, message[1], new Integer(index), null };
          YGo.updateContent();
        }
      }
    }

    return false;
  }

  public final boolean matchesSecondary(int keyCode, int gameAction) {
    return false;
  }

  /**
   * Flag changes scroll lists to the start or end, except in the reader and composer frames.
   */
  public final void onFlagChanged(ScrollContainer list, boolean flag) {
    switch (this.frameId)
    {
    case 2:
    case 4:
    case 6:
    case 7:
      return;
    }

    if (!flag)
      list.scrollToStart();
    else
      list.scrollToEnd();
  }

  /**
   * In the reader frames, opens the link of the focused child and returns true; other frames
   * return false.
   */
  public final boolean onFocusChanged(boolean focused)
  {
    if ((this.frameId != 2) && (this.frameId != 6))
    {
      return false;
    }
    ScrollContainer list = (ScrollContainer)YGo.navigationStack.peekScreen();

    if (list.getFocusedChild() == null) {
      return true;
    }

    openLink(list.getFocusedChild());

    return true;
  }

  /**
   * A key press closes the dialog and the page and, when this screen is current, runs the back
   * handling.
   */
  public final void onKeyPressed(int keyCode)
  {
    dismissDialog();

    closePage(this.page, this);
    if (isCurrent()) {
      handleBack();
    }
  }

  /**
   * Back key handling per frame. The list pages back first and leaves a non-inbox folder next,
   * select mode clears its checks, and the composer asks to save a non-empty draft.
   */
  private void handleBack()
  {
    switch (this.frameId)
    {
    case 0:
      if (this.itemList != null)
      {
        switch (frameIndexOf(getCurrentFrame()))
        {
        case 0:
        {
          Object[] state = (Object[])currentArg();

          int start = ((Integer)state[1]).intValue();
          String folder = (String)state[0];

          if (start > 0)
          {
            this.itemList.scrollToEnd();
            page(false);
            return;
          }
          if ((folder != null) && (folder.equals(this.mailStore.inbox)))
          {
            showInbox();
            return;
          }
          openFolder(this.mailStore.inbox);
          return;
        }
        case 5:
          checkAll(this.itemList, false);
          forwardToWith(makeFrame("ygo-mail", 0, 0), -1, currentArg());
          return;
        case 7:
          forwardToWith(makeFrame("ygo-mail", 0, 5), -1, currentArg());
          break;
        default:
          break;
        }
        return;
      }
      break;
    case 2:
      popAll();
      return;
    case 3:
      popAll();
      return;
    case 4:
    case 7:
      if (hasDraftContent()) {
        YGo.display.setCurrent(GameCanvas.getInstance());

        this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[595], 12);

        this.dialog2.setNumber(32);
        return;
      }
      popAll();
      return;
    case 5:
      this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[595], 12);

      this.dialog2.setNumber(32);
      break;
    case 6:
      popAll();
      return;
    default:
      break;
    }
  }

  /**
   * Queues a new-mail message that opens the inbox list in mode 4, unless mail is disabled.
   * setupRequested is set in both cases, so the next list build syncs.
   */
  public final void openSupport()
  {
    if (!YGo.instance.mailDisabled)
    {
      RichText label = new RichText(TokenTable.tokenTable[591], null, 0, -1, 512);
      label.setMargins(0, 0, -1, 0);
      int[] keys = { 55, 262194 };

      Object[] targets = { makeFrame("ygo-mail", 0, 4), null };
      Object[] actions = { makeFrame("ygo-mail", 0, 4), makeFrame("ygo-mail", 0, 4) };


      Object[] args = new Object[4];
      args[0] = this.mailStore.inbox;
      args[1] = new Integer(0);
      args[2] = new Integer(0);
      args[3] = new Integer(0);

      YGo.navigationStack.enqueueMessage("ygo-mail", TokenTable.tokenTable[968], label, MAIL_TITLE, MAIL_ALERT, args, keys, targets, actions, true, false, true);
    }

    YGo.instance.setupRequested = true;
  }

  /**
   * Sets the poll flag, which isEnabled also honours, and polls at once when connected.
   */
  public final void requestPoll()
  {
    YGo.instance.pollRequested = true;
    if (this.mailStore.connected)
      this.mailStore.poll();
  }

  /**
   * The next buildFolder will sync.
   */
  public static void requestUpdate()
  {
    YGo.instance.updateRequested = true;
  }

  /**
   * Callback for every MailStore request of this screen. The type is the request's callback id and
   * the status its outcome. Errors open a dialog, send results close or clear the composer, reply
   * fetches re-run respondToSelected, and finished requests usually rebuild the current page.
   */
  public final void onLoaded(TreeNode request, int status, String message)
  {
    int type = TreeNode.getId(request);
    // Any callback ends the status shown by setStatus.
    if (this.title != null)
    {
      this.title = null;
      if (isCurrent())
        YGo.setCurrentMessage(null);
      GameCanvas.getInstance().repaintNow();
    }

    // Callback id 255 is ignored except with status 14.
    if ((type == 255) && (status != 14))
    {
      return;
    }
    int errorId = -1;

    // Statuses map to error text ids; 2 only repaints, 6 after a send opens the captcha page, 14
    // marks the store ready and opens the inbox, and 16 runs back handling when current.
    switch (status)
    {
    case 0:
      break;
    case 1:
    case 12:
    case 13:
      errorId = 326;
      break;
    case 2:
      GameCanvas.getInstance().repaintNow();
      return;
    case 3:
    case 4:
    case 8:
    case 9:
    case 10:
    case 11:
      errorId = 80;
      break;
    case 6:
      AlertDialog.closeCurrent();
      this.dialog2 = null;

      // Status 6 during a send shows the captcha page with the same draft, so the user can answer
      // and resend.
      if (this.sending)
      {
        this.sending = false;
        show(5, currentArg());
      }
      return;
    case 7:
      errorId = 560;
      break;
    case 14:
      this.mailStore.setReady(true);

      showInbox();
      return;
    case 16:
      if (isCurrent())
        handleBack();
      return;
    case 17:
      errorId = 82;
      break;
    case 18:
      errorId = 81;
      break;
    default:
      return;
    }
    if (errorId != -1)
    {
      // A failed send keeps the draft in storage and shows an alert; a failure arriving when no
      // send is pending is ignored.
      if (type == 3)
      {
        if (!this.sending) {
          return;
        }
        this.sending = false;

        saveDraft();

        AlertDialog.closeCurrent();
        this.dialog2 = AlertDialog.showMessage(this, TokenTable.tokenTable[597], 64);
      }

      // The error dialog is shown only when this screen is current and no other screen covers it.
      if ((YGo.getCurrentScreen() == null) && (isCurrent()))
      {
        showDialogWithArg(1, TokenTable.tokenTable[errorId], message, new int[] { 0 });
      }

      return;
    }

    // Request flags 0x2000 or 0x1000 start a fresh refresh when signed in and not already syncing,
    // reloading the stored sync time first.
    if ((((request.flags & 0x2000) == 8192) || ((request.flags & 0x1000) == 4096)) && (YGo.isSignedIn()) && (!this.mailStore.syncing))
    {
      Long stamp = (Long)Storage.get("mail.updatets");
      if (stamp == null)
        this.updateTime = System.currentTimeMillis();
      else {
        this.updateTime = stamp.longValue();
      }
      request = TreeNode.createNodeWithCallback(10, this);
      this.mailStore.refresh(request);
      setStatus(request, TokenTable.tokenTable[1409]);
    }
    switch (type)
    {
    case 3:
      // A finished send drops the stored draft.
      Storage.remove("compma");

      if (this.sending)
      {
        this.sending = false;

        if (this.frameId == 5)
        {
          AlertDialog.closeCurrent();
          this.dialog2 = null;
          // the composer is emptied, as closeComposer does; going back and "Message sent." follow below
          System.arraycopy(newDraft(), 0, (Object[])currentArg(), 0, 15);
          break;
        }
        closeComposer(false);
      }
      break;
    case 4:
      return;
    case 6:
      // Callback ids 6, 7 and 9 come from respondToSelected; running it again with the same kind
      // opens the reply or forward now that the fetch has answered.
      respondToSelected(0);
      break;
    case 7:
      respondToSelected(1);
      break;
    case 9:
      respondToSelected(2);
      break;
    case 16:
      if (!this.mailStore.connected)
      {
        // While the store is still not connected, the same request is sent again.
        this.mailStore.refresh(request);
      }
      // falls through
    case 11:
      if (this.frameId == 0) {
        AlertDialog.closeCurrent();
        this.dialog2 = null;
      }
      break;
    default:
      break;
    }

    if (isCurrent())
    {
      if (type == 3)
      {
        // After a send, the list rebuilds or, from the captcha page, the list is pushed; then a
        // confirmation shows.
        if (this.frameId == 0)
          YGo.updateContent();
        else if (this.frameId == 5) {
          pushSingle(makeFrame("ygo-mail", 0, 0), -1);
        }
        AlertDialog.showProgress(this, TokenTable.tokenTable[598]);
        return;
      }

      if (type == 15)
      {
        // Callback 15 carries the body text for the header-only page.
        showBody(message);
        return;
      }

      if (type == 17)
      {
        Object[] state;
        // Callback 17 rebuilds only the inbox's first page on the list frame; 10 and 13 rebuild
        // only the list frame.
        if ((this.frameId != 0) || ((state = (Object[])currentArg()) == null)) return;

        int start = ((Integer)state[1]).intValue();
        String folder = (String)state[0];
        if ((start != 0) || (folder == null) || (!folder.equals(this.mailStore.inbox))) {
          return;
        }
      } else if (((type == 10) || (type == 13)) && (this.frameId != 0))
      {
        return;
      }
      YGo.updateContent();
    }
  }

  /**
   * Fetches the full text of the message in the reader or the focused list row, up to 3000
   * characters, then replies or forwards. Callback ids 6, 7 and 9 match kinds 0, 1 and 2, so
   * onLoaded can retry once the fetch answers.
   */
  private void respondToSelected(int kind)
  {
    Object[] message = null;

    if (this.frameId == 2)
    {
      Object[] state = (Object[])currentArg();
      message = (Object[])state[0];
    }
    else if (this.frameId == 0) {
      message = selectedMessage();
    }

    if (message == null) {
      return;
    }

    String id = (String)message[0];
    String folder = (String)message[1];

    int type = 0;
    switch (kind)
    {
    case 0:
      type = 6;
      break;
    case 1:
      type = 7;
      break;
    case 2:
      type = 9;
      break;
    default:
      break;
    }

    TreeNode request = TreeNode.createNodeWithCallback(type, this);

    YGo.setBusy(true);
    Object[] full = this.mailStore.fetchMessage(request, id, folder, 3000, true);

    YGo.setBusy(false);
    setStatus(request, TokenTable.tokenTable[1408]);

    // A null result means nothing opens now; the callback path repeats the attempt.
    if (full != null)
    {
      if (kind == 2)
        forward(full);
      else
        reply(full, kind == 1);
    }
  }

  /**
   * Compares case-insensitively against every identity; null identities or a null address give
   * false.
   */
  private boolean isOwnAddress(String address)
  {
    Vector identities = this.mailStore.identities;

    if ((identities == null) || (address == null))
    {
      return false;
    }
    int size = identities.size();
    for (int index = 0; index < size; index++)
    {
      if (address.equalsIgnoreCase(((Contact)identities.elementAt(index)).address))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Builds a reply draft and opens the composer. The sender goes to To; with all set, the original
   * Cc (slot 9) and To (slot 8) recipients also go to Cc, except the user's own addresses.
   */
  private void reply(Object[] message, boolean all)
  {
    Vector to = new Vector();
    Vector cc = new Vector();
    if (all)
    {
      if ((message[9] != null) && (message[9] instanceof Vector))
      {
        Vector recipients = (Vector)message[9];

        for (int index = 0; index < recipients.size(); index++) {
          // Recipient entries are {name, address}; only the address is copied.
          String address = (String)((Object[])recipients.elementAt(index))[1];

          if ((address == null) || (isOwnAddress(address)))
            continue;
          cc.addElement(Contacts.create(null, null, null, null, address));
        }
      }

      if ((message[8] != null) && (message[8] instanceof Vector))
      {
        Vector recipients = (Vector)message[8];

        for (int index = 0; index < recipients.size(); index++) {
          String address = (String)((Object[])recipients.elementAt(index))[1];

          if (isOwnAddress(address))
          {
            continue;
          }
          cc.addElement(Contacts.create(null, null, null, null, address));
        }
      }

    }

    if ((message[3] instanceof String))
    {
      to.addElement(Contacts.create(null, null, (String)message[2], null, (String)message[3]));
    }

    Object[] draft = new Object[15];

    draft[0] = to;

    draft[1] = cc;

    draft[13] = new Vector();

    // The reply uses the identity in slot 7 of the message.
    draft[2] = message[7];

    // The subject gets a reply prefix; a non-String subject becomes empty.
    draft[3] = new StringBuffer().append(TokenTable.tokenTable[987]).append(" ").append(message[5] instanceof String ? message[5] : "").toString();

    draft[4] = "";

    // The original body becomes the quoted text in slot 5, shown below the new body.
    draft[5] = (message[11] instanceof String ? message[11] : "");

    draft[6] = null;
    draft[7] = null;
    // Slots 8 and 9 tie the reply to the original folder and id for the send call and for
    // matchesPage.
    draft[8] = message[1];
    draft[9] = message[0];

    draft[10] = null;
    draft[11] = null;
    draft[14] = Boolean.FALSE;
    // A non-empty Cc shows the Cc and Bcc sections at once.
    if (!CommonUtils.isEmptyVector(cc))
      draft[12] = Boolean.TRUE;
    else {
      draft[12] = Boolean.FALSE;
    }
    show(4, draft);

    // After the composer is shown, focus moves to the body header, number 9.
    if (this.itemList != null)
      for (int index = 0; index < this.itemList.size(); index++)
      {
        UiComponent item = this.itemList.getChild(index);
        if ((item != null) && (item.getNumber() == 9))
        {
          this.itemList.setFocusIndex(index);
          return;
        }
      }
  }

  /**
   * Builds a forward draft with empty recipients, a prefixed subject, the original body quoted,
   * and the original folder and id in slots 6 and 7, then opens the composer.
   */
  private void forward(Object[] message)
  {
    if (message == null)
    {
      return;
    }

    Object[] draft = new Object[15];

    draft[0] = new Vector();

    draft[1] = new Vector();

    draft[13] = new Vector();

    draft[2] = message[7];

    draft[3] = new StringBuffer().append(TokenTable.tokenTable[984]).append(" ").append(message[5] instanceof String ? message[5] : "").toString();

    draft[4] = "";

    draft[5] = (message[11] instanceof String ? message[11] : "");

    draft[6] = message[1];
    draft[7] = message[0];
    draft[8] = null;
    draft[9] = null;

    draft[10] = null;
    draft[11] = null;

    draft[12] = Boolean.FALSE;

    draft[14] = Boolean.FALSE;

    show(4, draft);
  }

  /**
   * Returns the data of the focused row only when it is a message row with array data; in the list
   * that is {id, folder, index, texts}.
   */
  private Object[] selectedMessage()
  {
    UiComponent item = null;

    if (this.itemList != null)
      item = this.itemList.getFocusedChild();

    if ((item != null) && (item.getNumber() == 0) && ((item.getData() instanceof Object[])))
    {
      return (Object[])item.getData();
    }

    return null;
  }

  public final void pause()
  {
  }

  /**
   * Closes the composer. When the arguments are a 15-slot draft, its recipients, subject, body and
   * view slots are cleared in place and the widget summary is updated before the page pops.
   */
  private void closeComposer(boolean clearSelection)
  {
    AlertDialog.closeCurrent();

    this.dialog2 = null;

    if (clearSelection)
      this.selectedIndex = -1;

    Object[] state = (Object[])currentArg();
    // Arguments of other lengths are left untouched.
    if ((state != null) && (state.length == 15))
    {
      state[0] = null;
      state[1] = null;
      state[13] = null;
      state[3] = null;
      state[4] = null;

      state[11] = null;
      state[12] = null;

      recordRecent(state);
    }
    popAll();
  }

  /**
   * Adds an optional message row and a single back command.
   */
  private void showError(ScrollContainer list, String message)
  {
    if (list != null)
    {
      if (message != null)
        list.addChild(new RichText(message, null, 0, -1, 512));
      ((UiComponent)list).commandListener = this;
      list.setCommands(new Command[] { commandForCode(43) });
    }
  }

  /**
   * Formats a list row as sender on the first line and subject on the second; the colour marker CT
   * is 2 on the sender line of unread rows and 0 elsewhere.
   */
  private static StringBuffer formatRow(int flags, String subject, String sender)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append('\u001b').append("i:0").append('\u001b').append('\u001b').append("CT:")
        .append((flags & 1) != 0 ? 2 : 0).append('\u001b').append('\u001b').append("S:1").append('\u001b')
        .append(sender).append('\u001b').append("S0").append('\u001b').append("\n").append('\u001b').append("CT:")
        .append(0).append('\u001b').append('\u001b').append("S:1").append('\u001b').append(subject).append('\u001b')
        .append("S0").append('\u001b');
    return buffer;
  }

  /**
   * On the list frame the folder changes in place from row 0; elsewhere the list frame is pushed.
   */
  private void openFolder(String folder)
  {
    this.selectedIndex = -1;
    if (this.frameId == 0)
    {
      Object[] state = (Object[])currentArg();
      state[1] = new Integer(0);
      state[0] = folder;
      YGo.updateContent();
      return;
    }
    pushSingle(makeFrame("ygo-mail", 0, 0), -1);
  }

  /**
   * Switches to select mode 5; a negative index leaves focus unchanged.
   */
  private void enterSelectMode(int index)
  {
    forwardToWith(makeFrame("ygo-mail", 0, 5), -1, currentArg());
    if (index >= 0)
      this.itemList.setFocusIndex(index);
  }

  /**
   * Opens the reader for a list row. The row must be the four-slot form built by buildFolder.
   * Reader state is {position, full message, fetch limit 3000, full headers, scroll state, folder
   * total}.
   */
  private static void openMessage(Object[] message, int total)
  {
    if ((message != null) && (message.length == 4))
    {
      Object[] state = new Object[6];
      state[0] = message;
      state[1] = null;
      state[2] = new Integer(3000);
      state[3] = Boolean.FALSE;
      state[4] = null;
      state[5] = new Integer(total);
      pushPageWith(makeFrame("ygo-mail", 2, 0), -1, state);
    }
  }

  /**
   * Raises the fetch limit by 3000 so the rebuilt reader loads more of a truncated body, keeping
   * the scroll position.
   */
  private void loadMore()
  {
    Object[] state = (Object[])currentArg();
    int limit = ((Integer)state[2]).intValue();
    state[2] = new Integer(limit + 3000);
    if (this.itemList != null)
      state[4] = this.itemList.saveState2();
    YGo.updateContent();
  }

  /**
   * Marks store data for reload; the store decides when to fetch it again.
   */
  public final void markFoldersDirty()
  {
    this.mailStore.foldersDirty = true;
  }

  public final void markIdentitiesDirty()
  {
    this.mailStore.identitiesDirty = true;
  }

  /**
   * Fills the loader row of the header-only page and refreshes the top page; nothing happens when
   * no such row exists.
   */
  private void showBody(String body)
  {
    if (this.lastItem != null)
    {
      this.lastItem.setContentWithFlags(body, null, 0, -1, 128);

      YGo.navigationStack.refreshTop();
    }
  }

  /**
   * Builds a draft from mailto arguments {String[] {name, address}, subject, body, Object[] of Cc
   * pairs}. Anything but a four-slot array gives a blank draft, and missing parts become empty.
   */
  private static Object[] draftFromMailto(Object[] args)
  {
    if ((args == null) || (args.length != 4))
    {
      return newDraft();
    }

    Vector to = new Vector();

    if ((args[0] instanceof String[]))
    {
      String[] recipient = (String[])args[0];
      to.addElement(Contacts.create(null, null, recipient[0], null, recipient[1]));
    }

    String subject = args[1] instanceof String ? (String)args[1] : "";

    String body = args[2] instanceof String ? (String)args[2] : "";

    Vector cc = new Vector();

    if ((args[3] instanceof Object[]))
    {
      Object[] copies = (Object[])args[3];

      for (int index = 0; index < copies.length; index++) {
        String[] recipient = (String[])copies[index];
        cc.addElement(Contacts.create(null, null, recipient[0], null, recipient[1]));
      }

    }

    Object[] draft = new Object[15];

    draft[0] = to;

    draft[1] = cc;

    draft[13] = new Vector();

    draft[2] = null;
    draft[3] = subject;
    draft[4] = body;
    draft[5] = "";

    draft[6] = null;
    draft[7] = null;
    draft[8] = null;
    draft[9] = null;

    draft[10] = null;
    draft[11] = null;
    draft[12] = Boolean.FALSE;

    draft[14] = Boolean.FALSE;

    return draft;
  }

  /**
   * True when the list arguments name the folder id that the store gives for "bulk".
   */
  private boolean inBulkFolder()
  {
    Object[] state = null;
    String folder = null;
    boolean bulk = false;

    if ((null != (state = (Object[])currentArg())) && (null != (folder = (String)state[0])) && (CommonUtils.equalObjects(folder, this.mailStore.folderId("bulk"))))
    {
      bulk = true;
    }

    return bulk;
  }

  /**
   * True in composer and captcha frames when any recipient list has entries or the subject or body
   * has non-space text; whitespace-only text counts as empty.
   */
  private boolean hasDraftContent()
  {
    Object[] state = null;
    boolean content = false;

    if (((this.frameId == 7) || (this.frameId == 4) || (this.frameId == 5)) &&
      (null != (state = (Object[])currentArg())))
    {
      String subject = (String)state[3];
      String body = (String)state[4];
      Vector to = (Vector)state[0];

      Vector cc = (Vector)state[1];

      Vector bcc = (Vector)state[13];

      if ((!CommonUtils.isEmptyVector(to)) || (!CommonUtils.isEmptyVector(cc)) || (!CommonUtils.isEmptyVector(bcc)) || ((subject != null) && (subject.trim().length() > 0)) || ((body != null) && (body.trim().length() > 0)))
      {
        content = true;
      }
    }
    return content;
  }

  /**
   * True for a 14-slot full message whose flags (slot 6) have 0x10 set and whose attachment vector
   * (slot 13) is not empty.
   */
  private static boolean hasAttachments(Object[] message)
  {
    boolean found = false;
    int flags = 0;
    if ((message != null) && (message.length == 14))
    {
      flags = ((Integer)message[6]).intValue();
      if ((flags & 0x10) > 0)
      {
        if (!CommonUtils.isEmptyVector((Vector)message[13]))
        {
          found = true;
        }
      }
    }
    return found;
  }

  /**
   * Adds the From line of a full message; compact mode, used with full headers, leaves out the S:2
   * and S0 markers around it.
   */
  private static void addFrom(ScrollContainer list, Object[] message, boolean compact)
  {
    if ((message == null) || (message.length != 14)) {
      return;
    }

    String address = (String)message[3];
    String from = null;
    String name;
    if (CommonUtils.isBlank(name = (String)message[2]))
      from = address;
    else {
      from = CommonUtils.formatString(TokenTable.tokenTable[1381], new Object[] { name, address });
    }
    StringBuffer buffer = new StringBuffer();
    if (!compact)
    {
      buffer.append('\u001b');
      buffer.append("S:2");
      buffer.append('\u001b');
    }

    buffer.append('\u001b');
    buffer.append("F:");
    buffer.append(2);
    buffer.append('\u001b');
    buffer.append(TokenTable.tokenTable[1333]);
    buffer.append(" ");
    buffer.append('\u001b');
    buffer.append("F:0");
    buffer.append('\u001b');
    buffer.append(from);
    if (!compact)
    {
      buffer.append('\u001b');
      buffer.append("S0");
      buffer.append('\u001b');
    }

    list.addChild(new RichText(buffer.toString(), null, 0, ResourceConfig.landingPagesLightBackgroundColor, 512));
  }

  /**
   * Adds one line listing the recipients as name-and-address or address, separated by ", ";
   * nothing is added for an empty list.
   */
  private static void addRecipients(ScrollContainer list, String label, Vector recipients)
  {
    if (!CommonUtils.isEmptyVector(recipients))
    {
      StringBuffer names = new StringBuffer();
      String address = null;
      String name = null;
      for (int index = 0; index < recipients.size(); index++) {
        address = (String)((Object[])recipients.elementAt(index))[1];
        if (CommonUtils.isBlank(name = (String)((Object[])recipients.elementAt(index))[0]))
          name = address;
        else {
          name = CommonUtils.formatString(TokenTable.tokenTable[1381], new Object[] { name, address });
        }
        if (index > 0) {
          names.append(", ");
        }
        names.append(name);
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append('\u001b');
      buffer.append("S:10");
      buffer.append('\u001b');
      buffer.append('\u001b');
      buffer.append("F:");
      buffer.append(2);
      buffer.append('\u001b');
      buffer.append(label);
      buffer.append(" ");
      buffer.append('\u001b');
      buffer.append("F:0");
      buffer.append('\u001b');
      buffer.append(names.toString());
      buffer.append('\u001b');
      buffer.append("S0").append('\u001b');

      list.addChild(new RichText(buffer.toString(), null, 0, ResourceConfig.landingPagesLightBackgroundColor, 512));
    }
  }

  /**
   * Adds the subject row, using the no-subject text when the subject is blank.
   */
  private static void addSubject(ScrollContainer list, Object[] message, boolean compact)
  {
    if ((message == null) || (message.length != 14)) {
      return;
    }

    String subject = (String)message[5];
    if (CommonUtils.isBlank(subject))
      subject = TokenTable.tokenTable[141];
    StringBuffer buffer = new StringBuffer();
    if (!compact)
    {
      buffer.append('\u001b');
      buffer.append("S:2");
      buffer.append('\u001b');
    }

    buffer.append(subject);

    if (!compact)
    {
      buffer.append('\u001b');
      buffer.append("S0");
      buffer.append('\u001b');
    }

    list.addChild(new RichText(buffer.toString(), null, 2, ResourceConfig.landingPagesLightBackgroundColor, 512));
  }

  /**
   * Lists the attachments of a full message with a type icon each. Images use their own URL and
   * token as the icon source. Image rows (number 6) open the image page, and others (number 27)
   * open embedded.
   */
  private static void addAttachments(ScrollContainer list, Object[] message, RichText link)
  {
    int image = 0;
    Vector attachments;
    if (message != null && message.length == 14 && (attachments = (Vector)message[13]).size() > 0)
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append('\u001b');
      buffer.append("S:2");
      buffer.append('\u001b');
      buffer.append(TokenTable.tokenTable[977]);
      buffer.append('\u001b');
      buffer.append("S0");
      buffer.append('\u001b');
      list.addChild(new RichText(buffer.toString(), null, 2, ResourceConfig.landingPagesLightBackgroundColor, 512));
      for (int index = 0; index < attachments.size(); index++)
      {
        image = 0;
        Object[] attachment = (Object[])attachments.elementAt(index);
        String name = (String)attachment[1];
        String type = (String)attachment[2];
        String token = (String)attachment[4];
        String iconUrl;
        // Several spreadsheet MIME types share one icon; the checks run in order, so text/html is
        // tested before the general text/ prefix.
        if (type.equals("application/vnd.ms-powerpoint")) {
          iconUrl = "yicon://mail/attachment_ppt";
        } else if (!type.equals("application/vnd.ms-excel") && !type.equals("application/excel")
            && !type.equals("application/x-excel")) {
          if (type.equals("application/pdf")) {
            iconUrl = "yicon://mail/attachment_pdf";
          } else if (type.equals("application/msword")) {
            iconUrl = "yicon://mail/attachment_word";
          } else if (type.equals("text/html")) {
            iconUrl = "yicon://mail/attachment_html";
          } else if (type.startsWith("text/")) {
            iconUrl = "yicon://mail/attachment_text";
          } else if (type.startsWith("image/")) {
            image = 1;
            iconUrl = (String)attachment[3];
          } else if (type.startsWith("message/")) {
            iconUrl = "yicon://mail/attachment_mail";
          } else {
            iconUrl = "yicon://mail/attachment";
          }
        } else {
          iconUrl = "yicon://mail/attachment_excel";
        }
        GridCell icon;
        if (image == 0) {
          icon = IconLoader.load(iconUrl, ResourceConfig.widthSisq, ResourceConfig.heightSisq);
        } else {
          icon = IconLoader.load(iconUrl, token, null, ResourceConfig.widthSisq, ResourceConfig.heightSisq, false, true);
        }
        StringBuffer row = new StringBuffer();
        row.append('\u001b');
        row.append("F:");
        row.append(2);
        row.append('\u001b');
        row.append('\u001b');
        row.append("I:0");
        row.append('\u001b');
        row.append('\u001b');
        row.append("S:1");
        row.append('\u001b');
        if (name != null) {
          row.append(name);
        }
        row.append('\u001b');
        row.append("S0");
        row.append('\u001b');
        RichText entry = new RichText(row.toString(), new Object[] { icon }, 0, -1, 1);
        entry.setHorizontalAlign(3);
        // The attachments link in the header keeps the first attachment row, so accepts can focus
        // it.
        if (link != null && index == 0) {
          link.setData((Object)entry);
        }
        if (type != null && type.startsWith("image/")) {
          entry.setNumber(6);
        } else {
          entry.setNumber(27);
        }
        entry.setData(attachment);
        entry.setCommand(commandForCode(65588));
        list.addChild(entry);
        list.addChild(new SeparatorWidget());
      }
    }
  }

  /**
   * Adds the date row; message slot 4 holds the time in seconds.
   */
  private static void addDate(ScrollContainer list, Object[] message)
  {
    if ((message == null) || (message.length != 14)) {
      return;
    }

    String date = CommonUtils.formatDate(new Date(Long.parseLong((String)message[4]) * 1000L), true);

    StringBuffer buffer = new StringBuffer();

    buffer.append('\u001b');
    buffer.append("S:2");
    buffer.append('\u001b');

    buffer.append('\u001b');
    buffer.append("F:");
    buffer.append(2);
    buffer.append('\u001b');
    buffer.append(TokenTable.tokenTable[1332]);
    buffer.append(" ").append('\u001b');
    buffer.append("F:0");
    buffer.append('\u001b');
    buffer.append(date);

    buffer.append('\u001b');
    buffer.append("S0");
    buffer.append('\u001b');

    list.addChild(new RichText(buffer.toString(), null, 0, ResourceConfig.landingPagesLightBackgroundColor, 512));
  }

  /**
   * Builds the reader menu. Read-only frame 6 leaves out delete, move and move-to-bulk. The header
   * toggle shows 770 when full headers are on and 785 when off.
   */
  private static void setMessageCommands(ScrollContainer list, boolean readOnly, boolean fullHeaders)
  {
    Vector menu = new Vector(5);

    Command[] replyCommands = { new GlyphCommand(TokenTable.tokenTable[782], 8, 0, -1).setKeyCode(54), commandForCode(783), commandForCode(769) };

    Command[] moreCommands;
    if (readOnly) {
      moreCommands = new Command[] { commandForCode(774) };
    }
    else {
      moreCommands = new Command[] { commandForCode(773), commandForCode(774) };
    }

    if (!readOnly)
    {
      menu.addElement(commandForCode(755));
    }

    menu.addElement(new GlyphCommand(TokenTable.tokenTable[620], replyCommands, 8, 0, -1));

    if (!readOnly)
    {
      menu.addElement(commandForCode(699));
    }

    menu.addElement(commandForCode(fullHeaders ? 770 : 785));
    menu.addElement(new GlyphCommand(TokenTable.tokenTable[622], moreCommands, 8, 0, -1));

    menu.addElement(commandForCode(67108864));
    menu.addElement(YGo.exitCommand);
    menu.addElement(YGo.homeCommand);
    menu.addElement(new GlyphCommand(TokenTable.tokenTable[777], 8, 0, -1).setKeyCode(51).setAnchor(1));

    menu.addElement(new GlyphCommand(TokenTable.tokenTable[779], 8, 0, -1).setKeyCode(49).setAnchor(1));

    menu.addElement(new GlyphCommand(TokenTable.tokenTable[768], 8, 0, -1).setKeyCode(50).setAnchor(1));

    menu.addElement(new GlyphCommand(TokenTable.tokenTable[767], 8, 0, -1).setKeyCode(52).setAnchor(1));

    menu.addElement(new GlyphCommand(TokenTable.tokenTable[782], 8, 0, -1).setKeyCode(54).setAnchor(1));

    menu.addElement(new GlyphCommand(TokenTable.tokenTable[774], 8, 0, -1).setKeyCode(56).setAnchor(1));

    Command[] commandArray = new Command[menu.size()];
    menu.copyInto(commandArray);
    list.setCommands(commandArray);
  }

  /**
   * Builds the reader page from its state. It finds the message id by position when needed,
   * fetches the full message with the current limit, marks it read, and adds headers, body, a
   * load-more or loader row and attachments. When the fetch fails it falls back to a header-only
   * page or an error.
   */
  private ScrollContainer buildMessage(Object[] state)
  {
    int index = 0;
    String id = null;
    String folder = null;
    Object[] message = null;
    Object[] header = null;
    TreeNode request = null;
    RichText attachmentsLink = null;
    int sentFolder = 0;
    int partial = 0;

    ScrollContainer list = new ScrollContainer();
    ((UiComponent)list).commandListener = this;
    list.containerListener = this;

    boolean readOnly = this.frameId == 6;
    Object[] position = (Object[])state[0];
    int count = ((Integer)state[5]).intValue();
    boolean fullHeaders = ((Boolean)state[3]).booleanValue();
    int limit = ((Integer)state[2]).intValue();
    // Slot 1 is cleared so a failed fetch leaves no stale full message for reply or forward.
    state[1] = null;

    if ((position != null) && (position.length >= 4))
    {
      id = (String)position[0];
      folder = (String)position[1];

      if (position[2] != null) {
        index = ((Integer)position[2]).intValue();
      }
      // The title shows this message's position. For example, index 2 of 10 becomes position 3 of
      // 10.
      String range = CommonUtils.formatRecord(null, Integer.toString(count), index + 1, index + 1, count, true);

      StringBuffer buffer = new StringBuffer(TokenTable.tokenTable[1405]);

      buffer.append('\t');
      buffer.append(range);
      this.listSummary = buffer.toString();
    }

    YGo.setBusy(true);
    // Frame 2 reads the list row at the index so there is a header for the fallback page; without
    // an id, it also takes the id and folder from that row and writes them into the position.
    if (this.frameId == 2)
    {
      if (id != null)
      {
        request = TreeNode.createNodeWithCallback(2, this);
        Object[] result = this.mailStore.list(request, folder, index, 1);

        setStatus(request, TokenTable.tokenTable[1408]);

        Vector rows;
        if ((result != null) && ((rows = (Vector)result[0]).size() > 0)) {
          header = (Object[])rows.elementAt(0);
        }
      }
      else
      {
        // Without a folder the inbox is used.
        if (folder == null) {
          folder = this.mailStore.inbox;
        }

        request = TreeNode.createNodeWithCallback(2, this);
        Object[] result = this.mailStore.list(request, folder, index, 1);

        setStatus(request, TokenTable.tokenTable[1408]);

        Vector rows;
        if ((result != null) && ((rows = (Vector)result[0]).size() > 0))
        {
          header = (Object[])rows.elementAt(0);

          id = (String)header[5];
          folder = (String)header[6];

          if ((position != null) && (position.length >= 2))
          {
            position[0] = id;
            position[1] = folder;
          }
        }
      }
    }

    if (id != null)
    {
      request = TreeNode.createNodeWithCallback(1, this);

      message = this.mailStore.fetchMessage(request, id, folder, limit, true);

      setStatus(request, TokenTable.tokenTable[1408]);

      // When a larger fetch fails, the previous limit is tried; success then shows a loader row
      // instead of the load-more row.
      if ((message == null) && (limit > 3000))
      {
        partial = (message = this.mailStore.fetchMessage(request, id, folder, limit - 3000, true)) != null ? 1 : 0;
      }

      // Bit 0x1 in the message flags marks it unread; opening it marks it read.
      if ((message != null) && (((Integer)message[6]).intValue() & 0x1) != 0)
      {
        request = TreeNode.createNodeWithCallback(4, this);

        this.mailStore.markRead(id, folder, true);
        setStatus(request, TokenTable.tokenTable[1411]);
      }
    }
    YGo.setBusy(false);

    if ((message != null) && (message.length != 0))
    {
      if (message != null)
      {
        if ((folder != null) && (folder.equals(this.mailStore.folderId("sent"))))
        {
          sentFolder = 1;
        }

        state[1] = message;

        list.layoutFlags = 2;

        addSubject(list, message, fullHeaders);

        // The Sent folder shows recipients instead of the sender unless full headers are on, which
        // shows both.
        if ((sentFolder == 0) || (fullHeaders))
        {
          addFrom(list, message, fullHeaders);
        }

        if ((sentFolder != 0) || (fullHeaders))
        {
          addRecipients(list, TokenTable.tokenTable[1337], (Vector)message[8]);

          addRecipients(list, TokenTable.tokenTable[982], (Vector)message[9]);
        }

        addDate(list, message);

        if (hasAttachments(message))
        {
          attachmentsLink = new RichText(TokenTable.tokenTable[991], null, 2, -1, 1);

          attachmentsLink.setNumber(30);
          list.addChild(attachmentsLink);

          list.addChild(new SeparatorWidget());
        }
        String body = (String)message[11];

        RichText bodyItem = new RichText(body, null, 0, -1, 128);

        bodyItem.setNumber(26);

        list.addChild(bodyItem);

        // Message slot 12 is true when more body text remains to load.
        if (((Boolean)message[12]).booleanValue())
        {
          list.addChild(new SeparatorWidget());
          if (partial != 0)
          {
            list.addChild(RichText.createLoader(TokenTable.tokenTable[1408]));
          }
          else
          {
            RichText more = new RichText(TokenTable.tokenTable[1335], null, 0, -1, 1);

            more.setNumber(5);
            list.addChild(more);
          }
        }

        if (message[13] != null)
        {
          addAttachments(list, message, attachmentsLink);
        }

        setMessageCommands(list, readOnly, fullHeaders);

        // Slot 4 restores the scroll position saved before an image or attachment opened.
        if ((state[4] instanceof Object[]))
        {
          list.extraData = ((Object[])state[4]);
        }
      }
    }
    else if (YGo.instance.showMenuIcons)
    {
      showError(list, TokenTable.tokenTable[599]);
    }
    else if (request != null)
    {
      // With the request's 0x2 bit set and a list row available, the header-only page is shown;
      // otherwise an error page.
      if (((request.flags & 0x2) == 2) && (header != null)) {
        list = buildHeaderOnly(header, index);
      } else {
        list = errorPage(7, null);
      }
    }
    else if ((request != null) && ((request.flags & 0x4) == 4))
    {
      showError(list, TokenTable.tokenTable[297]);
    }

    return list;
  }

  /**
   * The title doubles as the text form of the screen.
   */
  public final String toString()
  {
    return getTitle();
  }

  public final String getHeader()
  {
    return "yicon://mail/mail";
  }

  /**
   * Status icons are loaded at the configured icon size each time they are asked for.
   */
  private static GridCell readIcon()
  {
    return IconLoader.load("yicon://mail/read", ResourceConfig.iconWidth, ResourceConfig.iconHeight);
  }

  private static GridCell readAttachIcon()
  {
    return IconLoader.load("yicon://mail/read_attachment", ResourceConfig.iconWidth, ResourceConfig.iconHeight);
  }

  private static GridCell unreadIcon()
  {
    return IconLoader.load("yicon://mail/unread", ResourceConfig.iconWidth, ResourceConfig.iconHeight);
  }

  private static GridCell unreadAttachIcon()
  {
    return IconLoader.load("yicon://mail/unread_attachment", ResourceConfig.iconWidth, ResourceConfig.iconHeight);
  }

  private static GridCell replyIcon()
  {
    return IconLoader.load("yicon://mail/reply", ResourceConfig.iconWidth, ResourceConfig.iconHeight);
  }

  private static GridCell replyAttachIcon()
  {
    return IconLoader.load("yicon://mail/reply_attachment", ResourceConfig.iconWidth, ResourceConfig.iconHeight);
  }

  private static GridCell forwardIcon()
  {
    return IconLoader.load("yicon://mail/forward", ResourceConfig.iconWidth, ResourceConfig.iconHeight);
  }

  private static GridCell forwardAttachIcon()
  {
    return IconLoader.load("yicon://mail/forward_attachment", ResourceConfig.iconWidth, ResourceConfig.iconHeight);
  }

  /**
   * The check and uncheck icons are built once and then shared by every row.
   */
  private GridCell getCheckIcon()
  {
    if (this.checkIcon == null) {
      this.checkIcon = new GridCell("check.png");
    }

    return this.checkIcon;
  }

  private GridCell getUncheckIcon()
  {
    if (this.uncheckIcon == null) {
      this.uncheckIcon = new GridCell("uncheck.png");
    }
    return this.uncheckIcon;
  }

  private static GridCell leftArrowIcon()
  {
    return IconLoader.load("yicon://symbols/left_triangle", ResourceConfig.symbolSize, ResourceConfig.symbolSize);
  }

  private static GridCell getGoHereIcon()
  {
    return IconLoader.load("yicon://action/go_here", ResourceConfig.widthSisq, ResourceConfig.heightSisq);
  }
}
