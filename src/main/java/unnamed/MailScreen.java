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

public final class MailScreen
extends BaseScreen
implements Handler, LoadListener, IntPairPredicate, Pausable
{
  private MailStore mailStore;
  public static final Object[] sendRequest = pageKey("ygo-mail", 6, 0);
  public static final Object[] saveRequest = pageKey("ygo-mail", 7, 0);
  private boolean sending = false;
  private UiComponent dialog2;
  private UiComponent pickerPage;
  private int pickerId;
  private ScrollContainer itemList;
  private RichText lastItem;
  private long updateTime = 0L;
  public static final String MAIL_TITLE = TokenTable.table[1405];
  private String title = null;
  private int selectedIndex = -1;
  private int checkedCount = 0;
  private int totalCount = 0;
  private int recipientsIndex = 0;
  private int attachIndex = 0;
  private int subjectIndex = 0;
  private int bodyIndex = 0;
  private String listSummary;
  private Object savedState;
  private boolean rendering = false;
  private GridCell checkIcon;
  private GridCell uncheckIcon;
  private static WeakValue instanceRef;

  private MailScreen()
  {
    this.mailStore = MailStore.getInstance();
    this.mailStore.setListener(this);

    TreeNode request = TreeNode.create(16, this);
    this.mailStore.refresh(request);
    setStatus(request, TokenTable.table[1409]);

    YGo.addListener(this);
    Screens.register(this, 4);

    Long stamp = (Long)Storage.get("mail.updatets");
    if (stamp == null)
      this.updateTime = System.currentTimeMillis();
    else
      this.updateTime = stamp.longValue();
  }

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

  public final void notifyDestroyed()
  {
    TreeNode request = TreeNode.create(10);
    setStatus(request, this.mailStore.sync(request, true) ? TokenTable.table[1414] : TokenTable.table[1409]);

    YGo.removeListener(this);
    Screens.unregister(this);
    try
    {
      this.mailStore.close();
    }
    catch (Throwable ignored)
    {
    }
  }

  private void showPage(int mode, int field)
  {
    Object[] state = (Object[])getState();
    if (this.itemList != null)
      state[11] = this.itemList.saveState();

    replace(pageKey("ygo-mail", this.screen, mode), -1, getState(), 0);
    open(pageKey("ygo-yahoo", 110, 0), -1, state[field], 257);
  }

  public final boolean accepts(ScrollContainer list, UiComponent item)
  {
    if (super.accepts(list, item))
      return true;

    if (item == AlertDialog.commandItem)
    {
      AlertDialog.close();
      commandAction((Command)item.getData(), null);
      return true;
    }

    switch (item.getId())
    {
    case 0:
      saveSelection();
      if (this.screen == 0)
      {
        if (getPageMode(getPageKey()) == 5)
        {
          toggleChecked(list, (RichText)item);
          GameCanvas.getInstance().redrawItems();
          GameCanvas.getInstance().redrawItem(item);
          break;
        }
        Object[] state = (Object[])getState();
        int total = ((Integer)state[2]).intValue();
        openMessage((Object[])item.getData(), total);
      }
      break;
    case 5:
      loadMore();
      break;
    case 6:
    {
      Object[] state = (Object[])getState();
      state[4] = this.itemList.saveState();
      viewImage(item.getData());
      break;
    }
    case 8:
      page(true);
      break;
    case 9:
    {
      Object[] state = (Object[])getState();
      if (this.itemList != null)
        state[11] = this.itemList.saveState();
      editBody((String)state[4]);
      break;
    }
    case 11:
      showPage(3, 0);
      break;
    case 12:
    {
      if (this.itemList != null)
      {
        Object[] state = (Object[])getState();
        state[11] = this.itemList.saveState();
      }
      Integer index = (Integer)item.getData();
      this.dialog2 = AlertDialog.confirm(this, TokenTable.table[594], 12);
      this.dialog2.setData(new Object[] { new Integer(0), index });
      this.dialog2.setId(31);
      break;
    }
    case 13:
    {
      Object[] state = (Object[])getState();
      if (this.itemList != null)
        state[11] = this.itemList.saveState();
      editSubject((String)state[3]);
      break;
    }
    case 14:
    {
      if (this.itemList != null)
      {
        Object[] state = (Object[])getState();
        state[11] = this.itemList.saveState();
      }
      Integer index = (Integer)item.getData();
      this.dialog2 = AlertDialog.confirm(this, TokenTable.table[594], 12);
      this.dialog2.setData(new Object[] { new Integer(1), index });
      this.dialog2.setId(31);
      break;
    }
    case 15:
      showPage(4, 1);
      break;
    case 16:
      page(false);
      break;
    case 17:
      if (YGo.instance.showMenuIcons)
      {
        alert(1, TokenTable.table[599], new int[] { 0 });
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
    case 22:
    {
      String folder = (String)item.getData();
      YGo.closePopup(this.pickerId);
      this.pickerPage = null;
      openFolder(folder);
      break;
    }
    case 23:
    {
      String folder = (String)item.getData();
      YGo.closePopup(this.pickerId);
      this.pickerPage = null;
      if (this.screen == 2)
      {
        Object[] state = (Object[])getState();
        Object[] message = (Object[])state[0];
        moveMessage(folder, (String)message[0], (String)message[1]);
      }
      else if (this.screen == 0)
      {
        Object[] message = selectedMessage();
        moveMessage(folder, (String)message[0], (String)message[1]);
      }
      return true;
    }
    case 24:
    {
      String folder = (String)item.getData();
      YGo.closePopup(this.pickerId);
      this.pickerPage = null;
      int count;
      if ((count = countChecked(this.itemList)) > 0)
        moveChecked(count, folder);
      return true;
    }
    case 25:
    {
      VoiceTextField choice = (VoiceTextField)item;
      RichText selected = (RichText)choice.options.getSelected();
      Object[] state = (Object[])getState();
      state[2] = selected.getData();
      state[14] = Boolean.TRUE;

      StringBuffer buffer = new StringBuffer();
      buffer.append("{M}");
      buffer.append(TokenTable.table[1333]);
      buffer.append("{m}");
      buffer.append(" ");
      buffer.append(selected.text);

      choice.label.setText(buffer.toString());
      break;
    }
    case 26:
      openLink(item);
      break;
    case 27:
    {
      Object[] state = (Object[])getState();
      state[4] = this.itemList.saveState();
      Object[] attachment = (Object[])item.getData();
      openUrl((String)attachment[1], (String)attachment[3], (String)attachment[4], true, true);
      break;
    }
    case 30:
      if ((this.itemList != null) && (item.getData() != null) && (item.getData() instanceof UiComponent))
        this.itemList.scrollTo((UiComponent)item.getData());
      break;
    case 35:
      showPage(8, 13);
      break;
    case 36:
    {
      if (this.itemList != null)
      {
        Object[] state = (Object[])getState();
        state[11] = this.itemList.saveState();
      }
      Integer index = (Integer)item.getData();
      this.dialog2 = AlertDialog.confirm(this, TokenTable.table[594], 12);
      this.dialog2.setData(new Object[] { new Integer(2), index });
      this.dialog2.setId(31);
      break;
    }
    case 39:
      show(22, getState(), 257);
      break;
    case 40:
    case 42:
    case 43:
    case 45:
    case 46:
    case 48:
    case 49:
      if (((SelectionItem)item).checked)
      {
        YGo.setChecked(this.itemList, item.getId(), !((SelectionItem)item).checked);
        GameCanvas.getInstance().redraw();
      }
      break;
    case 41:
    {
      if (((SelectionItem)item).checked)
      {
        YGo.setChecked(this.itemList, item.getId(), !((SelectionItem)item).checked);
        GameCanvas.getInstance().redraw();
      }
      AlertDialog.message(this, TokenTable.table[331], 64);
      break;
    }
    case 44:
      show(23, getState(), 257);
      break;
    case 47:
      show(24, getState(), 257);
      break;
    default:
      break;
    }

    switch (this.screen)
    {
    case 0:
    case 2:
    {
      int mode = getPageMode(getPageKey());
      Object[] message = null;
      if (this.screen == 2)
      {
        Object[] state = (Object[])getState();
        message = (Object[])state[0];
      }
      else if (this.screen == 0)
        message = selectedMessage();

      if (message == null)
        break;
      switch (mode)
      {
      case 2:
        AlertDialog.close();
        if (item == AlertDialog.okItem)
        {
          String folder = (String)this.dialog2.getData();
          this.mailStore.move((String)message[0], (String)message[1], folder);
          afterMove();
        }
        else if ((item == AlertDialog.cancelItem) || (item == AlertDialog.closeItem))
          replace(pageKey("ygo-mail", this.screen, 0), -1, getState());
        this.dialog2 = null;
        return true;
      case 7:
        AlertDialog.close();
        if (item == AlertDialog.okItem)
        {
          String folder = (String)this.dialog2.getData();
          applyToChecked(this.itemList, 24, folder);
        }
        else if (item == AlertDialog.cancelItem)
          replace(pageKey("ygo-mail", 0, 5), -1, getState());
        this.dialog2 = null;
        return true;
      default:
        return true;
      }
    }
    case 3:
      AlertDialog.close();
      this.dialog2 = null;
      if (item == AlertDialog.okItem)
      {
        saveImage(true);
        break;
      }
      if (item == AlertDialog.cancelItem)
      {
        YGo.refresh();
        break;
      }
      if (item == AlertDialog.dismissItem)
        YGo.refresh();
      break;
    case 4:
    case 5:
    case 7:
      if (item == AlertDialog.okItem)
      {
        Object[] state = (Object[])getState();
        switch (this.dialog2.getId())
        {
        case 31:
        {
          Vector to = (Vector)state[0];
          Vector cc = (Vector)state[1];
          Vector bcc = (Vector)state[13];
          Object[] target = (Object[])this.dialog2.getData();
          int field = ((Integer)target[0]).intValue();
          int index = ((Integer)target[1]).intValue();
          if (field == 0)
            to.removeElementAt(index);
          else if (field == 1)
            cc.removeElementAt(index);
          else if (field == 2)
            bcc.removeElementAt(index);
          if (state[11] instanceof Object[])
          {
            Object[] view = (Object[])state[11];
            view[1] = new Integer(((Integer)view[1]).intValue() - 1);
          }
          YGo.refresh();
          break;
        }
        case 32:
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
        AlertDialog.close();
        this.dialog2 = null;
        break;
      }
      if (item == AlertDialog.cancelItem)
      {
        switch (this.dialog2.getId())
        {
        case 31:
          YGo.refresh();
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
        AlertDialog.close();
        this.dialog2 = null;
        break;
      }
      if (item == AlertDialog.backItem)
      {
        AlertDialog.close();
        this.dialog2 = null;
        close();
        return true;
      }
      if (item == AlertDialog.closeItem)
      {
        AlertDialog.close();
        this.dialog2 = null;
        this.sending = false;
        Storage.remove("compma");
        closeComposer(true);
        break;
      }
      if (item.getId() == 37)
      {
        if (YGo.instance.showMenuIcons)
        {
          alert(1, TokenTable.table[599], new int[] { 0 });
          return true;
        }
        if (submitCaptcha())
          closeComposer(false);
      }
      break;
    case 251:
      if (OptionsPage.isActive())
        return true;
      break;
    default:
      break;
    }

    return true;
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    super.commandAction(command, displayable);
    if (isCommand(command, 802))
    {
      if (this.screen != 4 && this.screen != 7 || !hasDraftContent())
      {
        showInbox();
        return;
      }
      this.dialog2 = AlertDialog.message(this, TokenTable.table[595], 12);
      this.dialog2.setId(33);
      return;
    }
    if (isCommand(command, 59))
    {
      YGo.instance.showHelp("mail", this.screen);
      return;
    }
    dispatch: switch (this.screen)
    {
    case 0:
    {
      saveSelection();
      // While showMenuIcons is set these commands only show the unavailable notice.
      if (!isCommand(command, 59) && !isCommand(command, 755) && !isCommand(command, 699) && !isCommand(command, 773) && !isCommand(command, 775)
          && !isCommand(command, 782) && !isCommand(command, 783) && !isCommand(command, 769) && !isCommand(command, 781)
          && !isCommand(command, 768) && !isCommand(command, 767) && !isCommand(command, 635) && !isCommand(command, 665)
          && !isCommand(command, 43) && !isCommand(command, 774) && !isCommand(command, 772) && !isCommand(command, 776)
          && !isCommand(command, 778) || !YGo.instance.showMenuIcons)
      {
        if (this.itemList != null)
        {
          Object[] state = (Object[])getState();
          int start = ((Integer)state[1]).intValue();
          String folder = (String)state[0];
          int total = ((Integer)state[2]).intValue();
          switch (getPageMode(getPageKey()))
          {
          case 0:
          case 4:
          {
            if (command != YGo.backCommand && !isCommand(command, 43))
            {
              if (isCommand(command, 774))
              {
                Object[] message;
                if ((message = selectedMessage()) != null)
                {
                  TreeNode request = TreeNode.create(12, this);
                  this.mailStore.markRead((String)message[0], (String)message[1], false);
                  setStatus(request, TokenTable.table[1411]);
                  YGo.refresh();
                  break dispatch;
                }
                break;
              }
              if (isCommand(command, 772))
              {
                Object[] message;
                if ((message = selectedMessage()) != null)
                {
                  TreeNode request = TreeNode.create(12, this);
                  this.mailStore.markRead((String)message[0], (String)message[1], true);
                  setStatus(request, TokenTable.table[1411]);
                  YGo.refresh();
                  break dispatch;
                }
                break;
              }
              if (isCommand(command, 768))
              {
                this.pickerPage = buildFolderPicker(folder);
                this.pickerId = YGo.showPopup(this.pickerPage);
                break dispatch;
              }
              if (isCommand(command, 767))
              {
                show(4, newDraft());
                break dispatch;
              }
              if (isCommand(command, 665))
              {
                AlertDialog.close();
                this.dialog2 = null;
                show(4, loadDraft(false));
                break dispatch;
              }
              if (isCommand(command, 780))
              {
                openMessage(selectedMessage(), total);
                break dispatch;
              }
              if (isCommand(command, 775))
              {
                enterSelectMode(this.selectedIndex);
                break dispatch;
              }
              if (isCommand(command, 755))
              {
                deleteMessage();
                break dispatch;
              }
              if (isCommand(command, 699))
              {
                Object[] message;
                if ((message = selectedMessage()) != null)
                {
                  this.pickerPage = buildMovePicker(false, (String)message[1]);
                  this.pickerId = YGo.showPopup(this.pickerPage);
                  break dispatch;
                }
                break;
              }
              if (isCommand(command, 773))
              {
                markSpam();
                break dispatch;
              }
              if (isCommand(command, 781))
              {
                reload();
                break dispatch;
              }
              if (isCommand(command, 782))
              {
                respond(null, 0);
                break dispatch;
              }
              if (isCommand(command, 783))
              {
                respond(null, 1);
                break dispatch;
              }
              if (isCommand(command, 769))
              {
                respond(null, 2);
                break dispatch;
              }
              if (isCommand(command, 776))
              {
                page(true);
                break dispatch;
              }
              if (isCommand(command, 778))
              {
                page(false);
                break dispatch;
              }
              break;
            }
            if (this.dialog2 != null)
            {
              AlertDialog.close();
              this.dialog2 = null;
              break dispatch;
            }
            if (this.pickerPage != null)
            {
              YGo.closePopup(this.pickerId);
              GameCanvas.getInstance().redraw();
              this.pickerPage = null;
              break dispatch;
            }
            if (start > 0)
            {
              this.itemList.reset();
              page(false);
              break dispatch;
            }
            if (this.mailStore.connected && (folder == null || !folder.equals(this.mailStore.inbox)))
            {
              openFolder(this.mailStore.inbox);
              break dispatch;
            }
            this.selectedIndex = -1;
            TreeNode request = TreeNode.create(10);
            setStatus(request, this.mailStore.sync(request, true) ? TokenTable.table[1414] : TokenTable.table[1409]);
            closeBrowser();
            bind(this.screenId, this);
            close();
            break dispatch;
          }
          case 5:
            if (isCommand(command, 755))
            {
              int count;
              if ((count = countChecked(this.itemList)) > 0)
              {
                moveToTrash(count);
                break dispatch;
              }
              break;
            }
            if (isCommand(command, 773))
            {
              int count;
              if ((count = countChecked(this.itemList)) > 0)
              {
                moveToBulk(count);
                break dispatch;
              }
              break;
            }
            if (isCommand(command, 774))
            {
              int count;
              if ((count = countChecked(this.itemList)) > 0)
              {
                markCheckedUnread();
                break dispatch;
              }
              break;
            }
            if (isCommand(command, 772))
            {
              int count;
              if ((count = countChecked(this.itemList)) > 0)
              {
                markCheckedRead();
                break dispatch;
              }
              break;
            }
            if (isCommand(command, 699))
            {
              int count;
              if ((count = countChecked(this.itemList)) > 0)
              {
                this.pickerPage = buildMovePicker(true, folder);
                this.pickerId = YGo.showPopup(this.pickerPage);
                break dispatch;
              }
              break;
            }
            if (isCommand(command, 786))
            {
              checkAll(this.itemList, false);
              GameCanvas.getInstance().redrawItems();
              YGo.navigationStack.redraw();
              break dispatch;
            }
            if (isCommand(command, 771))
            {
              checkAll(this.itemList, true);
              GameCanvas.getInstance().redrawItems();
              YGo.navigationStack.redraw();
              break dispatch;
            }
            if (command != YGo.backCommand && !isCommand(command, 43))
              break;
            if (this.pickerPage != null)
            {
              YGo.closePopup(this.pickerId);
              this.pickerPage = null;
              break dispatch;
            }
            checkAll(this.itemList, false);
            replace(pageKey("ygo-mail", 0, 0), -1, getState());
            break dispatch;
          case 7:
            if (isCommand(command, 43))
              replace(pageKey("ygo-mail", 0, 5), -1, getState());
            break;
          default:
            break;
          }
          return;
        }
        break;
      }
      alert(1, TokenTable.table[599], new int[] { 0 });
      return;
    }
    case 2:
    case 6:
    {
      if (!isCommand(command, 755) && !isCommand(command, 699) && !isCommand(command, 773) && !isCommand(command, 782) && !isCommand(command, 783)
          && !isCommand(command, 769) && !isCommand(command, 59) && !isCommand(command, 635) && !isCommand(command, 665) || !YGo.instance.showMenuIcons)
      {
        if (command != YGo.backCommand && !isCommand(command, 43))
        {
          if (isCommand(command, 755))
          {
            deleteMessage();
            return;
          }
          if (isCommand(command, 699))
          {
            Object[] state = (Object[])getState();
            this.pickerPage = buildMovePicker(false, (String)((Object[])state[0])[1]);
            this.pickerId = YGo.showPopup(this.pickerPage);
            return;
          }
          if (isCommand(command, 773))
          {
            markSpam();
            return;
          }
          if (isCommand(command, 635))
          {
            AlertDialog.close();
            Storage.remove("compma");
            Command pending;
            if (isCommand(pending = (Command)this.dialog2.getData(), 782))
            {
              Object[] state = (Object[])getState();
              Object[] message;
              if ((message = (Object[])state[1]) != null)
                reply(message, false);
            }
            else if (isCommand(pending, 783))
            {
              Object[] state = (Object[])getState();
              Object[] message;
              if ((message = (Object[])state[1]) != null)
                reply(message, true);
            }
            else
            {
              Object[] state;
              Object[] message;
              if (isCommand(pending, 769) && (message = (Object[])(state = (Object[])getState())[1]) != null)
                forward(message);
            }
            this.dialog2 = null;
            return;
          }
          if (isCommand(command, 665))
          {
            AlertDialog.close();
            this.dialog2 = null;
            show(4, loadDraft(false));
            return;
          }
          if (isCommand(command, 777))
          {
            Object[] state = (Object[])getState();
            state[3] = Boolean.FALSE;
            state[4] = null;
            int count = ((Integer)state[5]).intValue();
            Object[] message = (Object[])state[0];
            int index;
            if ((index = ((Integer)message[2]).intValue()) < count - 1)
              index++;
            else
              index = count - 1;
            state[0] = new Object[] { null, null, new Integer(index), null };
            YGo.refresh();
            return;
          }
          if (isCommand(command, 779))
          {
            Object[] state = (Object[])getState();
            state[3] = Boolean.FALSE;
            state[4] = null;
            int count = ((Integer)state[5]).intValue();
            Object[] message = (Object[])state[0];
            int index;
            if ((index = ((Integer)message[2]).intValue()) < count - 1 && index > 0)
              index--;
            else
              index = 0;
            state[0] = new Object[] { null, null, new Integer(index), null };
            YGo.refresh();
            return;
          }
          if (isCommand(command, 782))
          {
            respond((Object[])((Object[])getState())[1], 0);
            return;
          }
          if (isCommand(command, 783))
          {
            respond((Object[])((Object[])getState())[1], 1);
            return;
          }
          if (isCommand(command, 769))
          {
            respond((Object[])((Object[])getState())[1], 2);
            return;
          }
          if (isCommand(command, 785))
          {
            Object[] state = (Object[])getState();
            state[3] = Boolean.TRUE;
            YGo.refresh();
            return;
          }
          if (isCommand(command, 770))
          {
            Object[] state = (Object[])getState();
            state[3] = Boolean.FALSE;
            YGo.refresh();
            return;
          }
          if (isCommand(command, 768))
          {
            Object[] state = (Object[])getState();
            this.pickerPage = buildFolderPicker((String)((Object[])state[0])[1]);
            this.pickerId = YGo.showPopup(this.pickerPage);
            return;
          }
          if (isCommand(command, 767))
          {
            show(4, newDraft());
            return;
          }
          Object[] state;
          Object[] message;
          if (isCommand(command, 774) && (message = (Object[])(state = (Object[])getState())[0]) != null)
          {
            TreeNode request = TreeNode.create(12, this);
            this.mailStore.markRead((String)message[0], (String)message[1], false);
            setStatus(request, TokenTable.table[1411]);
            close();
            return;
          }
          break;
        }
        if (this.pickerPage != null)
        {
          YGo.closePopup(this.pickerId);
          this.pickerPage = null;
          return;
        }
        if (this.dialog2 != null)
        {
          AlertDialog.close();
          this.dialog2 = null;
          return;
        }
        if (this.screen == 6)
        {
          close();
          return;
        }
        close();
        return;
      }
      alert(1, TokenTable.table[599], new int[] { 0 });
      return;
    }
    case 3:
      if (command != YGo.backCommand && !isCommand(command, 43))
      {
        if (isCommand(command, 766))
        {
          TraceLog.log(9, 2, null);
          saveImage(false);
          return;
        }
        break;
      }
      close();
      return;
    case 4:
    case 7:
      switch (getPageMode(getPageKey()))
      {
      case 0:
      case 7:
      {
        if (command != YGo.backCommand && !isCommand(command, 43))
        {
          if (isCommand(command, 784))
          {
            YGo.display.setCurrent(GameCanvas.getInstance());
            if (YGo.instance.showMenuIcons)
            {
              alert(1, TokenTable.table[599], new int[] { 0 });
              return;
            }
            if (!this.sending)
            {
              Object[] state = (Object[])getState();
              Vector to = (Vector)state[0];
              Vector cc = (Vector)state[1];
              Vector bcc = (Vector)state[13];
              if (CommonUtils.isEmpty(to) && CommonUtils.isEmpty(cc) && CommonUtils.isEmpty(bcc))
              {
                AlertDialog.show(this, TokenTable.table[140]);
                return;
              }
              if (validAddresses(to) && validAddresses(cc) && validAddresses(bcc))
              {
                this.sending = true;
                TreeNode request = TreeNode.create(3, this);
                this.mailStore.send(request, (String)state[3], (Contact)state[2], to, cc, bcc,
                    (String)state[4], (String)state[7], (String)state[6], (String)state[9],
                    (String)state[8], null);
                setStatus(request, TokenTable.table[1412]);
                this.dialog2 = AlertDialog.progress(this, TokenTable.table[1412], commands(new int[] { 42 }));
                this.dialog2.setId(34);
                break dispatch;
              }
              AlertDialog.show(this, TokenTable.table[327]);
              return;
            }
            break;
          }
          if (isCommand(command, 789))
          {
            Object[] state = (Object[])getState();
            if (this.itemList != null)
            {
              state[11] = this.itemList.saveState();
              break dispatch;
            }
            break;
          }
          if (isCommand(command, 787))
          {
            Object[] state = (Object[])getState();
            if (this.itemList != null)
              state[11] = this.itemList.saveState();
            if (state[11] instanceof Object[])
            {
              Object[] view = (Object[])state[11];
              view[1] = new Integer(this.attachIndex);
              YGo.refresh();
            }
            state[12] = Boolean.TRUE;
            replace(pageKey("ygo-mail", this.screen, 4), -1, getState(), 1);
            break dispatch;
          }
          if (isCommand(command, 788))
          {
            Object[] state = (Object[])getState();
            if (this.itemList != null)
              state[11] = this.itemList.saveState();
            editSubject((String)state[3]);
            break dispatch;
          }
          if (isCommand(command, 562))
          {
            Object[] state = (Object[])getState();
            if (this.itemList != null)
              state[11] = this.itemList.saveState();
            editBody((String)state[4]);
            break dispatch;
          }
          if (isCommand(command, 665))
          {
            AlertDialog.close();
            this.dialog2 = null;
            this.savedState = null;
            YGo.refresh();
            break dispatch;
          }
          if (isCommand(command, 635))
          {
            AlertDialog.close();
            this.dialog2 = null;
            setState(this.savedState);
            YGo.refresh();
            break dispatch;
          }
          break;
        }
        if (hasDraftContent())
        {
          YGo.display.setCurrent(GameCanvas.getInstance());
          this.dialog2 = AlertDialog.message(this, TokenTable.table[595], 12);
          this.dialog2.setId(32);
          break dispatch;
        }
        Storage.remove("compma");
        close();
        return;
      }
      case 1:
        if (isCommand(command, 46))
        {
          Object[] state = (Object[])getState();
          state[3] = ((TextBox)displayable).getString().replace('\n', ' ');
        }
        YGo.display.setCurrent(GameCanvas.getInstance());
        replace(pageKey("ygo-mail", this.screen, 7), -1, getState());
        break dispatch;
      case 2:
        if (isCommand(command, 46))
        {
          Object[] state = (Object[])getState();
          state[4] = ((TextBox)displayable).getString();
        }
        YGo.display.setCurrent(GameCanvas.getInstance());
        replace(pageKey("ygo-mail", this.screen, 7), -1, getState());
        break;
      default:
        break;
      }
      return;
    case 5:
      if (isCommand(command, 43))
      {
        this.dialog2 = AlertDialog.message(this, TokenTable.table[595], 12);
        this.dialog2.setId(32);
        return;
      }
      break;
    case 22:
      if (isCommand(command, 43))
      {
        closeOptions();
        return;
      }
      if (isCommand(command, 56))
      {
        boolean checked = YGo.isChecked(this.itemList, 42);
        YGo.instance.setMailDisabled(!checked);
        if (YGo.returnToCaller(this))
          return;
        closeOptions();
        AlertDialog.show(this, TokenTable.table[330]);
        return;
      }
      break;
    case 23:
      if (isCommand(command, 43))
      {
        closeOptions();
        return;
      }
      if (isCommand(command, 56))
      {
        boolean checked = YGo.isChecked(this.itemList, 45);
        AlertDialog.show(this, TokenTable.table[339]);
        YGo.instance.setManualUpdate(checked);
        closeOptions();
        return;
      }
      break;
    case 24:
      if (isCommand(command, 43))
      {
        closeOptions();
        return;
      }
      if (isCommand(command, 56))
      {
        boolean checked = YGo.isChecked(this.itemList, 48);
        YGo.instance.setConfirmActions(checked);
        AlertDialog.show(this, TokenTable.table[339]);
        closeOptions();
        return;
      }
      break;
    case 251:
      if (isCommand(command, 42))
      {
        closeOptions();
        return;
      }
      break;
    default:
      if (isCommand(command, 43) && this.itemList != null && this.itemList.getId() == 255)
        exit();
      break;
    }
  }

  private void markCheckedUnread()
  {
    applyToChecked(this.itemList, 29, null);
  }

  private void markCheckedRead()
  {
    applyToChecked(this.itemList, 28, null);
  }

  private void closeOptions()
  {
    if (YGo.returnToCaller(this))
      return;
    close();
  }

  private boolean submitCaptcha()
  {
    boolean submitted = false;
    String text = null;

    if ((this.itemList.get(3) instanceof TextInputField))
    {
      TextInputField input = (TextInputField)this.itemList.get(3);
      text = input.getText();
    }

    if (CommonUtils.isBlank(text))
    {
      AlertDialog.show(this, TokenTable.table[135]);
    }
    else
    {
      Object[] state = (Object[])getState();
      Object[] captcha = (Object[])state[10];
      if (captcha != null)
      {
        captcha[4] = text;
        state[10] = null;

        TreeNode request = TreeNode.create(3, this);
        this.mailStore.send(request, (String)state[3], (Contact)state[2], (Vector)state[0], (Vector)state[1], (Vector)state[13], (String)state[4], (String)state[7], (String)state[6], (String)state[9], (String)state[8], captcha);

        this.sending = true;

        setStatus(request, TokenTable.table[1412]);

        this.dialog2 = AlertDialog.message(this, TokenTable.table[1412], 2);
        this.dialog2.setId(34);
        submitted = true;
      }
    }
    return submitted;
  }

  private void respond(Object[] message, int kind)
  {
    if (message == null)
    {
      Object[] selected = null;
      if (this.screen == 0)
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
      this.dialog2 = AlertDialog.ask(this, null, TokenTable.table[575], commands(new int[] { 665, 66171, 67108864 }), false);
      if (pending != null)
        this.dialog2.setData(pending);
      return true;
    }
    return false;
  }

  private static boolean validAddresses(Vector contacts)
  {
    int invalid = 0;
    if (!CommonUtils.isEmpty(contacts))
    {
      for (int index = 0; index < contacts.size() && contacts.elementAt(index) != null; index++)
      {
        String address;
        if ((address = Contacts.addressOf(contacts.elementAt(index))) == null)
        {
          invalid = 1;
          break;
        }
        if (CommonUtils.checkAddress(address) != null)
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

  private void refreshFolders()
  {
    AlertDialog.message(this, TokenTable.table[136], 2);
    TreeNode request = TreeNode.create(11, this);
    Activity.begin();
    this.mailStore.syncFolders(request);
    Activity.end();
  }

  private void openLink(UiComponent item)
  {
    if ((item instanceof RichText))
    {
      RichText textItem = (RichText)item;
      if (textItem.getLinkCount() == 0)
        return;
      String link = textItem.getLink();
      if (link.startsWith("tel:"))
      {
        YGo.instance.launch(link, false, null);
        return;
      }

      if (link.startsWith("mailto:"))
      {
        show(4, draftFromMailto(new Object[] { new String[] { null, link.substring(7) }, null, null, null }));
        return;
      }
      if ((link.startsWith("http://")) || (link.startsWith("https://")))
      {
        String linkText = textItem.getLinkText();
        boolean embedded = true;
        if (CommonUtils.isBlank(linkText))
          embedded = false;

        openUrl(null, link, linkText, embedded, false);
        return;
      }
      alert(1, TokenTable.table[326], new int[] { -1 });
    }
  }

  private void moveToTrash(int count)
  {
    if (count <= 0)
      return;

    if (YGo.instance.confirmActions)
    {
      replace(pageKey("ygo-mail", 0, 7), -1, getState());

      this.dialog2 = AlertDialog.message(this, count > 1 ? TokenTable.table[592] : TokenTable.table[576], 12);

      this.dialog2.setData(this.mailStore.folderId("trash"));
    }
    else
    {
      applyToChecked(this.itemList, 24, this.mailStore.folderId("trash"));
    }
  }

  private void moveToBulk(int count)
  {
    if (count <= 0)
      return;

    if (YGo.instance.confirmActions)
    {
      replace(pageKey("ygo-mail", 0, 7), -1, getState());

      this.dialog2 = AlertDialog.message(this, count > 1 ? TokenTable.table[600] : TokenTable.table[589], 12);

      this.dialog2.setData(this.mailStore.folderId("bulk"));
    }
    else
    {
      applyToChecked(this.itemList, 24, this.mailStore.folderId("bulk"));
    }
  }

  private void moveChecked(int count, String folder)
  {
    if (count <= 0)
      return;

    if (YGo.instance.confirmActions)
    {
      replace(pageKey("ygo-mail", 0, 7), -1, getState());

      this.dialog2 = AlertDialog.message(this, count > 1 ? TokenTable.table[593] : TokenTable.table[590], 12);

      this.dialog2.setData(folder);
    }
    else
      applyToChecked(this.itemList, 24, folder);
  }

  private void editSubject(String subject)
  {
    replace(pageKey("ygo-mail", this.screen, 1), -1, getState(), 0);
    TextBox box = textBox(TokenTable.table[1336], subject, 1024, 0);
    YGo.display.setCurrent(box);
  }

  private void editBody(String body)
  {
    replace(pageKey("ygo-mail", this.screen, 2), -1, getState(), 0);
    TextBox box = textBox(TokenTable.table[1334], body, 4096, 0);
    YGo.display.setCurrent(box);
  }

  private void viewImage(Object attachment)
  {
    show(3, new Object[] { attachment, Boolean.FALSE });
  }

  private void moveMessage(String folder, String messageId, String messageFolder)
  {
    if (YGo.instance.confirmActions)
    {
      replace(pageKey("ygo-mail", this.screen, 2), -1, getState());

      this.dialog2 = AlertDialog.message(this, TokenTable.table[590], 12);

      this.dialog2.setData(folder);
    }
    else
    {
      this.mailStore.move(messageId, messageFolder, folder);

      afterMove();
    }
  }

  private void deleteMessage()
  {
    if (YGo.instance.confirmActions)
    {
      replace(pageKey("ygo-mail", this.screen, 2), -1, getState());

      this.dialog2 = AlertDialog.message(this, TokenTable.table[576], 12);

      this.dialog2.setData(this.mailStore.folderId("trash"));
    }
    else
    {
      Object[] message = null;
      if (this.screen == 2)
      {
        Object[] state = (Object[])getState();
        message = (Object[])state[0];
      }
      else if (this.screen == 0) {
        message = selectedMessage();
      }

      if (message != null)
      {
        this.mailStore.move((String)message[0], (String)message[1], this.mailStore.folderId("trash"));

        afterMove();
      }
    }
  }

  private void markSpam()
  {
    if (YGo.instance.confirmActions)
    {
      replace(pageKey("ygo-mail", this.screen, 2), -1, getState());

      this.dialog2 = AlertDialog.message(this, TokenTable.table[589], 12);

      this.dialog2.setData(this.mailStore.folderId("bulk"));
    }
    else
    {
      Object[] message = null;
      if (this.screen == 2)
      {
        Object[] state = (Object[])getState();
        message = (Object[])state[0];
      }
      else if (this.screen == 0) {
        message = selectedMessage();
      }

      if (message != null)
      {
        this.mailStore.move((String)message[0], (String)message[1], this.mailStore.folderId("bulk"));

        afterMove();
      }
    }
  }

  private void afterMove()
  {
    switch (this.screen)
    {
    case 0:
      if (getPageMode(getPageKey()) != 0)
      {
        replace(pageKey("ygo-mail", 0, 0), -1, getState());
        return;
      }
      YGo.refresh();
      return;
    case 2:
    {
      Object[] state = (Object[])getState();
      int count = ((Integer)state[5]).intValue();
      Object[] message = (Object[])state[0];
      int index = ((Integer)message[2]).intValue();

      if (index == count - 1)
        index--;

      if (index < 0) {
        close();
        return;
      }

      state[0] = new Object[] { null, null, new Integer(index), null };
      if (getPageMode(getPageKey()) != 0)
      {
        replace(pageKey("ygo-mail", 2, 0), -1, getState());
        return;
      }
      YGo.refresh();
      return;
    }
    default:
      goTo(pageKey("ygo-mail", 0, 0), -1);
      return;
    }
  }

  private void setStatus(TreeNode request, String text)
  {
    if ((request == null) || (text == null))
      return;

    if ((request.flags & 0x2) == 2)
    {
      this.title = text;

      if (isCurrent())
        YGo.setTitle(this.title);
    }
  }

  private ScrollContainer errorPage(int type, String[] args)
  {
    bind(this.screenId, this);

    if (args != null) {
      return errorList(type, args, false, this, this);
    }

    return errorList(type, null, false, this, this);
  }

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

  private static String senderName(Object[] row)
  {
    String name = (String)row[2];
    if (CommonUtils.isBlank(name))
      name = (String)row[1];

    return name;
  }

  private void page(boolean forward)
  {
    if (this.screen == 0)
    {
      Object[] state = (Object[])getState();
      int start = ((Integer)state[1]).intValue();

      if (((start + 50 >= ((Integer)state[2]).intValue()) || (!forward)) && ((start - 50 < 0) || (forward)))
      {
        return;
      }

      int step = forward ? 50 : -50;
      state[1] = new Integer(start + step);

      this.selectedIndex = (forward ? -1 : 2147483647);

      YGo.refresh();
    }
  }

  private static void openSettings()
  {
    Object[] key = pageKey("ygo-yahoo", 207, 0);
    open(key, -1);
  }

  private int countChecked(ScrollContainer list)
  {
    if (list == null) {
      return 0;
    }

    int count = 0;
    int size = list.size();
    this.selectedIndex = list.focusIndex;

    for (int index = 0; index < size; index++) {
      try
      {
        UiComponent item = list.get(index);
        if (item.getId() == 0)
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
        UiComponent item = list.get(index);
        if (item.getId() == 0)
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

      if ((folders.size() > 0) && (ids.size() > 0))
      {
        if (action == 24)
          this.mailStore.move(ids, (String)folders.elementAt(0), folder);
        else if (action == 28)
          this.mailStore.markRead(ids, (String)folders.elementAt(0), true);
        else if (action == 29) {
          this.mailStore.markRead(ids, (String)folders.elementAt(0), false);
        }
        if ((folders.size() == messages) || (ids.size() == messages))
        {
          page(false);
          if ((this.screen == 0) && (getPageMode(getPageKey()) != 0))
          {
            replace(pageKey("ygo-mail", 0, 0), -1, getState());
            return;
          }
          openAll(new Object[][] { pageKey("ygo-mail", 0, 0) }, -1, getState());
          return;
        }
      }
    }

    if (this.screen == 0)
    {
      switch (getPageMode(getPageKey()))
      {
      case 0:
      case 5:
        YGo.refresh();
        return;
      case 7:
        replace(pageKey("ygo-mail", 0, 5), -1, getState());
        break;
      default:
        break;
      }
    }
  }

  private void checkAll(ScrollContainer list, boolean checked)
  {
    if (list == null)
      return;

    int size = list.size();
    for (int index = 0; index < size; index++)
    {
      UiComponent item = list.get(index);
      RichText entry;
      if ((!(item instanceof RichText)) || (item.getId() != 0))
        continue;
      entry = (RichText)item;

      Object[] data = (Object[])entry.getData();
      int flags = ((Integer)data[4]).intValue();
      if (checked)
      {
        entry.setIcons(new Object[] { getCheckIcon() });
        entry.setCommand(command(66154));

        data[4] = new Integer(flags | 0x2);
      }
      else
      {
        entry.setIcons(new Object[] { getUncheckIcon() });
        entry.setCommand(command(CommonUtils.selectCommandId() | 0x10000));

        data[4] = new Integer(flags & 0xFFFFFFFD);
      }
    }

    if (checked)
      this.checkedCount = this.totalCount;
    else {
      this.checkedCount = 0;
    }
    if (list != null)
      updateSelectCommands(list);
  }

  private void toggleChecked(ScrollContainer list, RichText entry)
  {
    int flags = 0;

    Object[] data = (Object[])entry.getData();
    flags = ((Integer)data[4]).intValue();

    if ((flags & 0x2) != 0)
    {
      data[4] = new Integer(flags & 0xFFFFFFFD);

      entry.setIcons(new Object[] { getUncheckIcon() });
      entry.setCommand(command(CommonUtils.selectCommandId() | 0x10000));

      if (this.checkedCount > 0) {
        this.checkedCount -= 1;
      }
    }
    else {
      data[4] = new Integer(flags | 0x2);

      entry.setIcons(new Object[] { getCheckIcon() });
      entry.setCommand(command(66154));

      if (this.checkedCount < this.totalCount) {
        this.checkedCount += 1;
      }
    }

    if (list != null)
      updateSelectCommands(list);
  }

  private void updateSelectCommands(ScrollContainer list)
  {
    Vector menu = new Vector();
    boolean bulk = inBulkFolder();

    Command[] moreCommands = null;

    if (this.checkedCount == 0)
    {
      menu.addElement(command(771));
      menu.addElement(command(67108864));
    }
    else
    {
      if (bulk)
        moreCommands = new Command[] { command(772), command(774) };
      else
      {
        moreCommands = new Command[] { command(772), command(774), command(773) };
      }

      if (this.checkedCount != this.totalCount) {
        menu.addElement(command(771));
      }
      menu.addElement(command(786));
      menu.addElement(command(755));
      menu.addElement(command(699));
      menu.addElement(new GlyphCommand(TokenTable.table[622], moreCommands, 8, 0, -1));
      menu.addElement(command(67108864));
    }
    menu.addElement(BaseScreen.homeCommand);
    menu.addElement(BaseScreen.exitCommand);

    Command[] commandArray = new Command[menu.size()];
    menu.copyInto(commandArray);
    list.setCommands(commandArray);
  }

  private ScrollContainer buildFolder(Object[] args, boolean restore)
  {
    this.listSummary = null;
    String folder;
    int start;
    int total;
    if (args == null)
    {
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

    String previousId = null;
    String previousFolder = null;
    int previousIndex = -1;

    int mode = getPageMode(getPageKey());
    Object[] viewState = null;
    UiComponent top = YGo.navigationStack.top();

    if ((top instanceof ScrollContainer))
    {
      ScrollContainer topList = (ScrollContainer)top;
      UiComponent selected = topList.getSelected();

      if ((selected instanceof RichText)) {
        RichText selectedText = (RichText)selected;
        Object data = selectedText.getData();

        if ((selectedText.getId() == 0) && (data != null))
        {
          viewState = topList.saveState();
          Object[] row = (Object[])data;
          previousId = (String)row[0];
          previousFolder = (String)row[1];
        }
      }
    }
    ScrollContainer list = new ScrollContainer();
    int bannerIndex = -1;

    if (AppConfig.showBanners)
    {
      bannerIndex = list.add(AdService.getInstance().create(getAppId()));
    }

    list.handler = this;
    ((UiComponent)list).listener = this;
    list.style = 2;
    list.wrapAround = true;

    boolean updated = checkForUpdate();

    TreeNode request = TreeNode.create(2, this);
    Object[] result = null;
    if (folder != null)
    {
      Activity.begin();
      result = this.mailStore.list(request, folder, start, 50);

      Activity.end();
    }

    if ((request.flags & 0x2) == 2)
    {
      setStatus(request, TokenTable.table[1409]);

      String name = null;
      if (folder != null) {
        name = this.mailStore.folderName(folder);
      }
      return errorPage(19, new String[] { name });
    }

    int unread;
    if ((result != null) && ((request.flags & 0x1) == 1))
    {
      total = ((Integer)result[1]).intValue();
      unread = ((Integer)result[2]).intValue();

      if ((!updated) && (CommonUtils.same(folder, this.mailStore.inbox)))
      {
        Notifier.clear(MAIL_TITLE);
      }
    }
    else
    {
      if (YGo.instance.showMenuIcons)
      {
        showError(list, TokenTable.table[599]);
        return list;
      }
      if ((request.flags & 0x4) == 4) {
        showError(list, TokenTable.table[297]);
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

        String heading = CommonUtils.format(TokenTable.table[1413], new Object[] { name, Integer.toString(shown) });

        int first = start + 1;
        int last = start + 50;
        if (first > total) {
          first = total;
        }
        if (last > total) {
          last = total;
        }
        String range = CommonUtils.formatRange(null, Integer.toString(total), first, last, total, true);

        this.listSummary = new StringBuffer(heading).append('\t').append(range).toString().toString();
      }

      Vector rows = (Vector)result[0];

      if (rows.size() > 0)
      {
        boolean hasMore = start + 50 < total;
        boolean hasPrevious = start > 0;
        boolean missing = true;

        if ((hasPrevious) && (mode < 5))
        {
          StringBuffer buffer = new StringBuffer();

          buffer.append('\u001b').append("I:0").append('\u001b');
          RichText back = new RichText(buffer.toString(), new Object[] { leftArrowIcon() }, 2, -1, 1025);

          back.setId(16);
          back.setCommand(command(CommonUtils.selectCommandId() | 0x10000));
          list.add(back);
          list.add(new SeparatorWidget());
        }

        for (int index = 0; index < rows.size(); index++)
        {
          Object[] row = (Object[])rows.elementAt(index);

          int flags = ((Integer)row[4]).intValue();

          if ((flags & 0x2) == 2) {
            int cleared = flags & 0xFFFFFFFD;
            row[4] = new Integer(cleared);
            flags = cleared;
          }

          String rowFolder = (String)row[6];
          String rowId = (String)row[5];

          if ((missing) && (previousId != null) && (previousId.equals(rowId)))
          {
            missing = false;
          }

          GridCell icon;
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
            subject = TokenTable.table[141];
          }

          String sender = senderName(row);
          String[] texts = rowTexts(subject, sender);

          StringBuffer buffer = formatRow(flags, subject, sender);

          RichText entry = new RichText(buffer.toString(), new Object[] { icon }, (flags & 0x1) != 0 ? 2 : 0, -1, 1025);

          entry.setId(0);
          if ((flags & 0x1) != 0)
            entry.tag = Boolean.FALSE;
          else {
            entry.tag = Boolean.TRUE;
          }
          if (mode >= 5)
          {
            entry.setData(row);
            entry.setCommand(command(CommonUtils.selectCommandId() | 0x10000));
          }
          else
          {
            entry.setData(new Object[] { rowId, rowFolder, new Integer(index + start), texts });

            entry.setCommand(command(65588));
          }
          if (index > 0)
            list.add(new SeparatorWidget());
          list.add(entry);
          if ((previousId != null) && (previousId.equals(rowId)) && (previousFolder != null) && (previousFolder.equals(rowFolder)))
            previousIndex = list.size() - 1;
        }
        if ((hasMore) && (mode < 5))
        {
          RichText more = new RichText(TokenTable.table[638], null, 2, -1, 1);

          more.setId(8);
          more.setCommand(command(CommonUtils.selectCommandId() | 0x10000));
          list.add(new SeparatorWidget());
          list.add(more);
          list.add(new SeparatorWidget());
        }
        int focus = this.selectedIndex;
        int lastIndex = list.previousSelectable(list.size() - 1);

        if (mode < 5)
        {
          if ((hasPrevious) && (focus < 2))
            focus = list.nextSelectable(2);
          if (hasMore) {
            lastIndex -= 2;
            lastIndex = list.previousSelectable(lastIndex);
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
        if (restore) {
          if (viewState != null) {
            if (missing)
            {
              viewState[2] = null;
              viewState[1] = new Integer(this.selectedIndex);
            }
            else
            {
              viewState[1] = new Integer(previousIndex);
            }

            list.restoreState = viewState;
          }
          else
          {
            Object[] fresh = new Object[3];
            fresh[0] = new Integer(-1);
            fresh[2] = null;
            fresh[1] = new Integer(this.selectedIndex);
            list.restoreState = fresh;
          }
        }
      }

      if (mode >= 5)
      {
        this.totalCount = rows.size();
        updateSelectCommands(list);
      }
    }

    if (list.size() == 0) {
      if (YGo.instance.showMenuIcons) {
        showError(list, TokenTable.table[599]);
      }
      else if ((request != null) && ((request.flags & 0x4) == 4)) {
        showError(list, TokenTable.table[297]);
      }
      else {
        list.add(new RichText(TokenTable.table[139], null, 0, -1, 512));

        if (mode < 5)
          setFolderCommands(list);
        else {
          list.setCommands(commands(new int[] { 59, 67108864 }));
        }
      }
    }

    args[0] = folder;
    args[1] = new Integer(start);
    args[2] = new Integer(total);
    args[3] = new Integer(unread);

    setState((Object)args);

    setBannerIndex(bannerIndex, list);

    return list;
  }

  private ScrollContainer buildSettings()
  {
    ScrollContainer list = new ScrollContainer();
    list.handler = this;
    ((UiComponent)list).listener = this;
    list.setCommands(commands(new int[] { 42 }));

    Object[] referrer = getReferrer();

    if ((referrer != null) && (CommonUtils.same(getAppName(referrer), "ygo-carousel")))
    {
      StringBuffer buffer = new StringBuffer("{S:1}");
      buffer.append(TokenTable.table[1301]);
      buffer.append("{S0}");
      list.add(new RichText(buffer.toString(), null, 12, ResourceConfig.headerColor, 768));

      list.add(new RichText(TokenTable.table[552], null, -1, ResourceConfig.textColor, 512));
    }
    else
    {
      list.addHeading(TokenTable.table[552]);
    }

    if (!YGo.instance.showMenuIcons)
    {
      list.add(new SeparatorWidget());
      String mailText = CommonUtils.format(TokenTable.table[1284], new Object[] { YGo.instance.mailDisabled ? TokenTable.table[723] : TokenTable.table[724] });

      RichText mailOption = new RichText(mailText, null, 0, -1, 1);

      mailOption.setCommands(commands(new int[] { CommonUtils.selectCommandId() | 0x10000, 42 }));

      mailOption.setId(39);
      list.add(mailOption);
      list.add(new SeparatorWidget());

      String confirmText = CommonUtils.format(TokenTable.table[1286], new Object[] { YGo.instance.confirmActions ? TokenTable.table[724] : TokenTable.table[723] });

      RichText confirmOption = new RichText(confirmText, null, 0, -1, 1);

      confirmOption.setCommands(commands(new int[] { CommonUtils.selectCommandId() | 0x10000, 42 }));

      confirmOption.setId(47);
      list.add(confirmOption);
      list.add(new SeparatorWidget());

      String updateText = CommonUtils.format(TokenTable.table[1325], new Object[] { YGo.instance.manualUpdate ? TokenTable.table[724] : TokenTable.table[723] });

      RichText updateOption = new RichText(updateText, null, 0, -1, 1);

      updateOption.setCommands(commands(new int[] { CommonUtils.selectCommandId() | 0x10000, 42 }));

      updateOption.setId(44);
      list.add(updateOption);
    }
    if (referrer != null)
      CommonUtils.same(getAppName(referrer), "ygo-carousel");
    return list;
  }

  private ScrollContainer buildMailOptions()
  {
    ScrollContainer list = new ScrollContainer();
    list.handler = this;
    ((UiComponent)list).listener = this;
    list.setCommands(commands(new int[] { 56, 43 }));
    list.addHeading(TokenTable.table[358]);

    SelectionItem option = new SelectionItem(TokenTable.table[55], 4);
    option.setId(42);
    option.setChecked(!YGo.instance.mailDisabled);
    option.setCommands(commands(new int[] { 56, CommonUtils.selectCommandId() | 0x10000, 43 }));
    list.add(option);

    option = new SelectionItem(TokenTable.table[50], 4);
    option.setId(43);
    option.setChecked(YGo.instance.mailDisabled);
    option.setCommands(commands(new int[] { 56, CommonUtils.selectCommandId() | 0x10000, 43 }));
    list.add(option);

    return list;
  }

  private ScrollContainer buildSortOptions()
  {
    ScrollContainer list = new ScrollContainer();
    list.handler = this;
    ((UiComponent)list).listener = this;
    list.setCommands(commands(new int[] { 56, 43 }));
    list.addHeading(TokenTable.table[553]);

    SelectionItem option = new SelectionItem(TokenTable.table[55], 4);
    option.setId(45);
    option.setChecked(YGo.instance.manualUpdate);
    option.setCommands(commands(new int[] { 56, CommonUtils.selectCommandId() | 0x10000, 43 }));
    list.add(option);

    option = new SelectionItem(TokenTable.table[50], 4);
    option.setId(46);
    option.setChecked(!YGo.instance.manualUpdate);
    option.setCommands(commands(new int[] { 56, CommonUtils.selectCommandId() | 0x10000, 43 }));
    list.add(option);

    return list;
  }

  private ScrollContainer buildViewOptions()
  {
    ScrollContainer list = new ScrollContainer();
    list.handler = this;
    ((UiComponent)list).listener = this;
    list.setCommands(commands(new int[] { 56, 43 }));
    list.addHeading(TokenTable.table[551]);

    SelectionItem option = new SelectionItem(TokenTable.table[55], 4);
    option.setId(48);
    option.setChecked(YGo.instance.confirmActions);
    option.setCommands(commands(new int[] { 56, CommonUtils.selectCommandId() | 0x10000, 43 }));
    list.add(option);

    option = new SelectionItem(TokenTable.table[50], 4);
    option.setId(49);
    option.setChecked(!YGo.instance.confirmActions);
    option.setCommands(commands(new int[] { 56, CommonUtils.selectCommandId() | 0x10000, 43 }));
    list.add(option);

    return list;
  }

  private boolean checkForUpdate()
  {
    boolean due = false;

    long interval = YGo.instance.updateInterval;

    if ((!YGo.instance.manualUpdate) && (interval != -1L) && (this.updateTime + interval * 60L * 1000L < System.currentTimeMillis()))
      due = true;
    if ((due) || (YGo.instance.setupRequested) || (YGo.instance.updateRequested) || (this.updateTime + 86400000L < System.currentTimeMillis()))
    {
      startSync(TreeNode.create(13, this));

      this.updateTime = System.currentTimeMillis();
      this.mailStore.save("mail.updatets", new Long(this.updateTime), 1);

      YGo.instance.pollRequested = false;
      YGo.instance.updateRequested = false;
      YGo.instance.setupRequested = false;
      return true;
    }
    return false;
  }

  private void saveSelection()
  {
    if (this.itemList != null)
      this.selectedIndex = this.itemList.focusIndex;
    else
      this.selectedIndex = -1;
  }

  private ScrollContainer buildHeaderOnly(Object[] row, int index)
  {
    ScrollContainer list = new ScrollContainer();
    list.setReadingMode();

    String subject = (String)row[0];
    if (CommonUtils.isBlank(subject)) {
      subject = TokenTable.table[141];
    }

    StringBuffer buffer = new StringBuffer();
    buffer.append('\u001b').append("S:2").append('\u001b').append(subject).append('\u001b').append("S0").append('\u001b');

    list.add(new RichText(buffer.toString(), null, 2, ResourceConfig.textColor, 512));

    String address = (String)row[1];
    String name = (String)row[2];
    String from;
    if (CommonUtils.isBlank(name))
      from = address;
    else {
      from = CommonUtils.format(TokenTable.table[1381], new Object[] { name, address });
    }

    buffer = new StringBuffer();
    buffer.append('\u001b').append("S:2").append('\u001b').append('\u001b').append("F:").append(2).append('\u001b');

    buffer.append(TokenTable.table[1333]).append(" ").append('\u001b').append("F:0").append('\u001b');

    buffer.append(from).append('\u001b').append("S0").append('\u001b');

    list.add(new RichText(buffer.toString(), null, 0, ResourceConfig.textColor, 512));

    String date = CommonUtils.formatDate(new Date(Long.parseLong((String)row[3]) * 1000L), true);

    buffer = new StringBuffer();
    buffer.append('\u001b').append("S:2").append('\u001b').append('\u001b').append("F:").append(2).append('\u001b');

    buffer.append(TokenTable.table[1332]).append(" ").append('\u001b').append("F:0").append('\u001b');

    buffer.append(date).append('\u001b').append("S0").append('\u001b');

    list.add(new RichText(buffer.toString(), null, 0, ResourceConfig.textColor, 512));

    boolean hasAttachment = (((Integer)row[4]).intValue() & 0x10) > 0;
    if (hasAttachment)
    {
      list.add(new RichText(TokenTable.table[991], null, 2, ResourceConfig.textColor, 512));
    }

    RichText loading = RichText.loading(TokenTable.table[1408]);
    list.add(loading);
    this.lastItem = loading;

    list.setBounds(0, 0, ResourceConfig.screenWidth, 1000000);

    Object[] state = (Object[])getState();
    setMessageCommands(list, this.screen == 6, ((Boolean)state[3]).booleanValue());

    ((UiComponent)list).listener = this;

    return list;
  }

  private static String[] rowTexts(String subject, String sender)
  {
    String[] texts = null;

    if (CommonUtils.isBlank(subject))
      subject = TokenTable.table[141];

    if (sender != null)
    {
      if (sender.length() > 30) {
        sender = new StringBuffer().append(sender.substring(0, 27)).append("...").toString();
      }

      texts = new String[] { subject, sender };
    }

    return texts;
  }

  private ScrollContainer buildCaptcha()
  {
    ScrollContainer list = new ScrollContainer();
    ((UiComponent)list).listener = this;
    list.handler = this;

    Object[] state = (Object[])getState();
    Object[] captcha = this.mailStore.captcha;
    state[10] = captcha;
    this.mailStore.captcha = null;

    list.add(new RichText(TokenTable.table[134], null, 0, -1, 512));

    GridCell image = IconLoader.load((String)captcha[0], (String)captcha[1], null, ResourceConfig.screenWidth - 2 * ResourceConfig.borderWidth - 2 * ResourceConfig.padding, ResourceConfig.screenHeight, false, false);

    image.margin = 0;
    image.setFit(true);

    list.add(new CycleItem(image, 1));

    list.add(new RichText(TokenTable.table[135], null, 0, -1, 512));

    TextInputField input = new TextInputField(10, "", TextInputField.DEFAULT_MODE);
    input.focus();
    input.setCommands(commands(new int[] { 43 }), this);

    list.add(input);

    StringBuffer buffer = new StringBuffer(32);

    buffer.append("{I:0}");
    buffer.append("{S:1}");
    buffer.append(TokenTable.table[627]);
    buffer.append("{S:0}");

    RichText submit = new RichText(buffer.toString(), new Object[] { getGoHereIcon() }, 0, -1, 1281);

    submit.layout = 3;
    submit.setCommands(commands(new int[] { 66320, 43 }));
    submit.setId(37);
    list.add(submit);

    return list;
  }

  private ScrollContainer buildImage()
  {
    ScrollContainer list = new ScrollContainer();
    list.handler = this;
    ((UiComponent)list).listener = this;

    Object[] state = (Object[])getState();
    Object[] attachment = (Object[])state[0];
    Boolean saved = (Boolean)state[1];
    String name = (String)attachment[1];
    String url = (String)attachment[3];
    String token = (String)attachment[4];

    Vector menu = new Vector();

    if ((YGo.instance.canSaveFiles()) && (!saved.booleanValue())) {
      menu.addElement(command(766));
    }
    menu.addElement(command(67108864));

    Command[] commandArray = new Command[menu.size()];
    menu.copyInto(commandArray);
    list.setCommands(commandArray);

    TreeNode request = TreeNode.create(5, this);

    Activity.begin();
    byte[] bytes = this.mailStore.fetchImage(request, url, token, ResourceConfig.screenWidth - 2 * ResourceConfig.borderWidth - 2 * ResourceConfig.padding, ResourceConfig.screenHeight);

    Activity.end();
    setStatus(request, TokenTable.table[1410]);

    if (bytes != null)
    {
      if (bytes.length > 0)
      {
        CycleItem image = new CycleItem(new GridCell(bytes), 1);

        if (image.isLoaded()) {
          list.add(image);

          RichText caption = new RichText(name, null, 0, -1, 512);

          caption.setLayout(3);
          list.add(caption);
        }
        else {
          showError(list, TokenTable.table[126]);
        }
      }
      else {
        showError(list, TokenTable.table[397]);
      }
    }
    else
    {
      list = errorPage(18, new String[] { name });
    }

    return list;
  }

  private static int saveFile(byte[] bytes, String name, boolean overwrite)
  {
    int saved = 0;
    FileConnection connection = null;
    name = baseName(name);
    if (name == null)
      return -1;
    String[] roots = YGo.getStorageRoots();

    if ((roots != null) && (roots.length > 0))
    {
      try
      {
        for (int index = roots.length - 1; index >= 0; index--)
        {
          String url = new StringBuffer().append(roots[index]).append(name).toString();
          try
          {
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

  private static void setFolderCommands(ScrollContainer list)
  {
    Command[] moreCommands = { new GlyphCommand(TokenTable.table[768], 8, 0, -1).setKey(50), command(775) };

    Vector menu = new Vector(4);
    menu.addElement(command(781));
    menu.addElement(new GlyphCommand(TokenTable.table[767], 8, 0, -1).setKey(52));

    menu.addElement(new GlyphCommand(TokenTable.table[622], moreCommands, 8, 0, -1));

    menu.addElement(command(67108864));
    menu.addElement(BaseScreen.exitCommand);
    menu.addElement(BaseScreen.homeCommand);
    menu.addElement(new GlyphCommand(TokenTable.table[778], 8, 0, -1).setKey(49).setFlags(1));

    menu.addElement(new GlyphCommand(TokenTable.table[776], 8, 0, -1).setKey(51).setFlags(1));

    Command[] commandArray = new Command[menu.size()];
    menu.copyInto(commandArray);
    list.setCommands(commandArray);
  }

  private void focusMissingField(ScrollContainer list)
  {
    Object[] state = (Object[])getState();
    Vector to = (Vector)state[0];

    Vector cc = (Vector)state[1];
    Vector bcc = (Vector)state[13];

    String subject = (String)state[3];
    String body = (String)state[4];
    Object[] view = (Object[])state[11];

    int foundIndex = -1;

    if ((CommonUtils.isEmpty(to)) && (CommonUtils.isEmpty(cc)) && (CommonUtils.isEmpty(bcc)))
      foundIndex = this.recipientsIndex;
    else if (CommonUtils.isBlank(subject))
      foundIndex = this.subjectIndex;
    else if (CommonUtils.isBlank(body)) {
      foundIndex = this.bodyIndex;
    }
    if (foundIndex > 0)
    {
      if (view == null)
      {
        view = new Object[3];
        view[0] = new Integer(-1);
        view[2] = null;
      }

      view[1] = new Integer(foundIndex);

      list.restoreState = view;
    }
  }

  private void show(int target, Object data)
  {
    show(target, data, -1);
  }

  private void show(int target, Object data, int flags)
  {
    if (this.screen == target) {
      YGo.refresh();
      return;
    }

    if (flags == -1)
    {
      open(pageKey("ygo-mail", target, 0), -1, data);
    }
    else
    {
      open(pageKey("ygo-mail", target, 0), -1, data, flags);
    }
  }

  private void saveImage(boolean overwrite)
  {
    Object[] state = (Object[])getState();
    Object[] attachment = (Object[])state[0];
    String name = (String)attachment[1];
    String url = (String)attachment[3];
    String token = (String)attachment[4];

    TreeNode request = TreeNode.create(5, this);

    Activity.begin();
    byte[] bytes = this.mailStore.fetchImage(request, url, token, ResourceConfig.screenWidth - 2 * ResourceConfig.borderWidth - 2 * ResourceConfig.padding, ResourceConfig.screenHeight);

    Activity.end();
    setStatus(request, TokenTable.table[985]);

    AlertDialog.message(this, TokenTable.table[596], 0);
    GameCanvas.getInstance().redraw();

    if (!AppConfig.noFileSave)
      saveAndReport(bytes, name, overwrite);
  }

  private void reportSave(int result)
  {
    AlertDialog.close();

    switch (result) {
    case -2:
      AlertDialog.show(this, TokenTable.table[398]);
      break;
    case 0:
      AlertDialog.show(this, TokenTable.table[588]);

      Object[] state = (Object[])getState();
      state[1] = Boolean.TRUE;

      YGo.refresh();
      break;
    case 1:
      AlertDialog.message(this, TokenTable.table[142], 12);
      break;
    default:
      AlertDialog.show(this, TokenTable.table[587]);
    }
  }

  private void saveAndReport(byte[] bytes, String name, boolean overwrite)
  {
    reportSave(saveFile(bytes, name, overwrite));
  }

  private static Object[] loadDraft(boolean fresh)
  {
    Object[] stored = (Object[])Storage.get("compma");
    Object[] draft = null;

    if ((fresh) || (stored == null))
    {
      draft = newDraft();
    }
    else {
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

      if ((CommonUtils.isEmpty(cc)) && (CommonUtils.isEmpty(bcc)))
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

  private void saveDraft()
  {
    switch (this.screen)
    {
    case 4:
    case 5:
    case 7:
    {
      TraceLog.log(9, 1, null);

      Object[] stored = new Object[12];
      Object[] state = (Object[])getState();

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

  private void showInbox()
  {
    this.selectedIndex = -1;

    TreeNode request = TreeNode.create(10);
    setStatus(request, this.mailStore.sync(request, true) ? TokenTable.table[1414] : TokenTable.table[1409]);

    closeBrowser();

    bind(this.screenId, this);

    YGo.showHome();
  }

  private void openUrl(String title, String url, String token, boolean embedded, boolean attachment)
  {
    if (embedded)
    {
      if (url != null)
      {
        prepareBrowser();

        StringBuffer buffer = new StringBuffer();

        if (attachment) {
          buffer.append("ygo://b?TYPE=MA&URL=");
        } else {
          buffer.append("ygo://b?TYPE=ML&URL=");
        }

        buffer.append(BrowserScreen.encode(url));

        if (token != null)
        {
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
          buffer.append(new StringBuffer().append("&TITLE=").append(BrowserScreen.encode(title)).toString());
        }

        this.browser.open(buffer.toString(), false, false, title != null ? CommonUtils.format(TokenTable.table[985], new Object[] { title }) : BrowserScreen.shortTitle(url), true);
      }
    }
    else if (url != null)
    {
      TraceLog.log(9, 4, null);

      YGo.instance.launch(url, false, null);
    }
  }

  public final void onPageResult(Object[] key, Object source, Object[] previousKey, int index, Object result, int flags, int extra)
  {
    if (this.screen == 250) {
      return;
    }
    this.rendering = true;
    switch (this.screen)
    {
    case 0:
    {
      getPageMode(key);
      return;
    }
    case 4:
    case 7:
    {
      int mode;
      switch (mode = getPageMode(key))
      {
      case 3:
      case 4:
      case 8:
        if (result instanceof Hashtable)
        {
          Object[] state = (Object[])getState();
          Vector to = (Vector)state[0];
          Vector cc = (Vector)state[1];
          Vector bcc = (Vector)state[13];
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
          Enumeration entries = picked.elements();
          while (entries.hasMoreElements())
          {
            Contact contact = (Contact)entries.nextElement();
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

  public final UiComponent createPage(Object[] key, Object data)
  {
    bind(this.screenId, this);

    if ((data != null) && (!(data instanceof Object[])))
    {
      ScrollContainer list = new ScrollContainer();
      ((UiComponent)list).listener = this;
      showError(list, CommonUtils.format(TokenTable.table[326], new Object[] { "(SH)" }));
      list.setId(255);
      return list;
    }

    switch (this.screen)
    {
    case 0:
      switch (getPageMode(getPageKey()))
      {
      case 0:
      case 2:
        break;
      case 4:
        Notifier.clear(MAIL_TITLE);

        this.itemList = buildFolder((Object[])data, false);
        recordRecent(data);
        GameCanvas.getInstance().activeScreen = this;
        return this.itemList;
      case 5:
        this.checkedCount = 0;
        this.totalCount = 0;
        break;
      default:
        recordRecent(data);
        GameCanvas.getInstance().activeScreen = this;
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
      if ((getPageMode(getPageKey()) == 0) && (offerDraft((Command)null)))
      {
        this.savedState = getState();

        replace(pageKey("ygo-mail", this.screen, 7), -1, loadDraft(false), 0);
      }
      else
      {
        replace(pageKey("ygo-mail", this.screen, 7), -1, getState(), 0);

        if (hasDraftContent())
          saveDraft();
      }
      this.itemList = buildComposer();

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
      this.itemList = new ScrollContainer();
      this.itemList.setId(255);

      showError(this.itemList, CommonUtils.format(TokenTable.table[326], new Object[] { "(SH)" }));
      return this.itemList;
    }
    recordRecent(data);
    GameCanvas.getInstance().activeScreen = this;
    return this.itemList;
  }

  private void recordRecent(Object data)
  {
    Object[] args = (Object[])data;
    switch (this.screen)
    {
    case 0:
    {
      Object[] entry = null;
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
          buffer.append(CommonUtils.format(TokenTable.table[980], new Object[] { unread }));

          entry = new Object[6];
          entry[1] = IconLoader.load("yicon://mail/mail", true, null, ResourceConfig.appIconSize, ResourceConfig.appIconSize, false);
          entry[4] = name;
          entry[5] = buffer.toString();
        }
      }
      else {
        entry = new Object[8];
        entry[3] = TokenTable.table[981];
      }

      RecentItems.getInstance().put("ygo-mail", getPageKey(), args, entry);
      return;
    }
    case 2:
    case 6:
    {
      RecentItems.getInstance().put("ygo-mail", getPageKey(), args, null);

      Object[] message;
      if ((args != null) && ((message = (Object[])args[1]) != null))
      {
        String subject = (String)message[5];
        String address = (String)message[3];
        String name = (String)message[2];
        String body = (String)message[11];
        if (CommonUtils.isBlank(subject))
          subject = TokenTable.table[141];
        String from;
        if (CommonUtils.isBlank(name))
          from = address;
        else {
          from = CommonUtils.format(TokenTable.table[1381], new Object[] { name, address });
        }

        if (body != null)
        {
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

        RecentItems.getInstance().put("ygo-mail", getPageKey(), args, entry);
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
      if (!CommonUtils.isEmpty(to))
        recipient = (Contact)to.elementAt(0);
      else if (!CommonUtils.isEmpty(cc))
        recipient = (Contact)cc.elementAt(0);
      else if (!CommonUtils.isEmpty(bcc)) {
        recipient = (Contact)bcc.elementAt(0);
      }

      Object[] entry;
      if ((!CommonUtils.isBlank(subject)) && (!CommonUtils.isBlank(body)) && (recipient != null))
      {
        entry = new Object[8];
        entry[2] = IconLoader.load("yicon://mail/mail", true, null, ResourceConfig.appIconSize, ResourceConfig.appIconSize, false);
        entry[3] = recipient.format(true);
        entry[4] = subject;
        entry[7] = body;
      }
      else
      {
        entry = new Object[6];
        entry[1] = IconLoader.load("yicon://mail/mail", true, null, ResourceConfig.appIconSize, ResourceConfig.appIconSize, false);
        entry[4] = TokenTable.table[979];
      }

      RecentItems.getInstance().put("ygo-mail", getPageKey(), args, entry);
      break;
    }
    default:
      break;
    }
  }

  public final void onPageClosed(Object[] key)
  {
    if (this.rendering)
    {
      this.rendering = false;

      Object data = getPageData(key);

      switch (getPageScreen(key))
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
    GameCanvas.getInstance().activeScreen = null;
  }

  public final boolean restorePage(Object[] key, Object data, boolean flag)
  {
    if (isPage(key, pageKey("ygo-mail", 0, 0)))
    {
      open(key, -1, data);
      return true;
    }
    if (!isPage(key, pageKey("ygo-mail", 2, 0)) && !isPage(key, pageKey("ygo-mail", 6, 0)))
    {
      if ((isPage(key, pageKey("ygo-mail", 4, 0)) || isPage(key, pageKey("ygo-mail", 4, 7))) && (data != null))
      {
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

        open(pageKey("ygo-mail", 0, 0), -1, args, 0);
        open(pageKey("ygo-mail", 4, 7), -1, data);
        return true;
      }
    }
    else
    {
      Object[] message;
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

          open(pageKey("ygo-mail", 0, 0), -1, args, 0);
          open(pageKey("ygo-mail", 2, 0), -1, data);
          return true;
        }
      }
    }

    return false;
  }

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

  private ScrollContainer buildComposer()
  {
    ScrollContainer list = new ScrollContainer();
    ((UiComponent)list).listener = this;
    list.handler = this;

    Object[] state = (Object[])getState();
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

    if ((state[11] instanceof Object[]))
    {
      list.restoreState = ((Object[])state[11]);
    }

    return list;
  }

  private void addFromField(ScrollContainer list, Object[] state)
  {
    int selectedIdentity = -1;
    if ((!CommonUtils.isEmpty(this.mailStore.identities)) && (this.mailStore.identities.size() > 1))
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

      if (selectedIdentity == -1) {
        selectedIdentity = 0;
      }
      state[2] = ((Contact)this.mailStore.identities.elementAt(selectedIdentity));

      StringBuffer buffer = new StringBuffer();
      buffer.append("{S:1}");
      buffer.append("{M}");
      buffer.append(TokenTable.table[1333]);
      buffer.append("{m}");
      buffer.append(" ");
      buffer.append(Contacts.addressOf(this.mailStore.identities.elementAt(selectedIdentity)));
      buffer.append("{S0}");

      RichText label = new RichText(buffer.toString(), null, VoiceTextField.LABEL_STYLE, -1, 2305);

      VoiceTextField choice = new VoiceTextField(label, options);

      choice.setSelected(selectedIdentity);

      choice.setId(25);

      list.add(choice);

      list.add(new SeparatorWidget());
    }
  }

  private void addToField(ScrollContainer list, Object[] state)
  {
    Vector to = (Vector)state[0];

    int count = 0;
    if (!CommonUtils.isEmpty(to)) {
      count = to.size();
    }
    StringBuffer buffer = new StringBuffer();
    buffer.append("{S:1}");
    buffer.append("{M}");
    buffer.append(TokenTable.table[1337]);
    buffer.append("{m}");
    buffer.append("{S0}");

    RichText entry = new RichText(buffer.toString(), null, 2, -1, 257);
    entry.setId(11);

    this.recipientsIndex = list.add(entry);
    this.attachIndex = (list.add(new SeparatorWidget()) + 1);
    if (count > 0)
    {
      for (int index = 0; index < count; index++) {
        String address = ((Contact)to.elementAt(index)).format(true);

        buffer = new StringBuffer();
        buffer.append("{S:1}");
        buffer.append(address);
        buffer.append("{S0}");

        entry = new RichText(buffer.toString(), null, 0, -1, 257);
        entry.setCommand(command(66172));

        entry.setId(12);
        entry.setData(new Integer(index));

        list.add(entry);
      }

      this.attachIndex = (list.add(new SeparatorWidget()) + 1);
    }
  }

  private void addCcFields(ScrollContainer list, Object[] state)
  {
    RichText header = null;

    int ccCount = 0;

    int bccCount = 0;

    Boolean showCc = (Boolean)state[12];

    Vector cc = (Vector)state[1];

    Vector bcc = (Vector)state[13];

    if ((!CommonUtils.isEmpty(cc)) || ((showCc != null) && (showCc.booleanValue())))
    {
      if (!CommonUtils.isEmpty(cc)) {
        ccCount = cc.size();
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append("{M}");
      buffer.append(TokenTable.table[982]);
      buffer.append("{m}");

      header = new RichText(buffer.toString(), null, 2, -1, 257);
      header.setId(15);

      this.attachIndex = list.add(header);

      list.add(new SeparatorWidget());

      if (ccCount > 0)
      {
        for (int index = 0; index < ccCount; index++) {
          String address = ((Contact)cc.elementAt(index)).format(true);

          buffer = new StringBuffer();
          buffer.append("{S:1}");
          buffer.append(address);
          buffer.append("{S0}");

          RichText entry = new RichText(buffer.toString(), null, 0, -1, 257);
          entry.setCommand(command(66172));

          entry.setId(14);
          entry.setData(new Integer(index));

          list.add(entry);
        }

        list.add(new SeparatorWidget());
      }

    }

    if ((!CommonUtils.isEmpty(bcc)) || ((showCc != null) && (showCc.booleanValue())))
    {
      if (!CommonUtils.isEmpty(bcc)) {
        bccCount = bcc.size();
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append("{M}");
      buffer.append(TokenTable.table[978]);
      buffer.append("{m}");

      header = new RichText(buffer.toString(), null, 2, -1, 257);
      header.setId(35);

      list.add(header);

      list.add(new SeparatorWidget());

      if (bccCount > 0) {
        for (int index = 0; index < bccCount; index++) {
          String address = ((Contact)bcc.elementAt(index)).format(true);

          buffer = new StringBuffer();
          buffer.append("{S:1}");
          buffer.append(address);
          buffer.append("{S0}");

          RichText entry = new RichText(buffer.toString(), null, 0, -1, 257);
          entry.setCommand(command(66172));

          entry.setId(36);
          entry.setData(new Integer(index));

          list.add(entry);
        }

        list.add(new SeparatorWidget());
      }
    }
  }

  private void addSubjectField(ScrollContainer list, Object[] state)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("{M}");
    buffer.append(TokenTable.table[1336]);
    buffer.append("{m}");

    String subject = (String)state[3];
    if ((subject != null) && (subject.length() > 0)) {
      buffer.append(" ");
      buffer.append(subject);
    }

    RichText entry = new RichText(buffer.toString(), null, 0, -1, 257);

    entry.setCommand(command(66201));

    entry.setId(13);

    this.subjectIndex = list.add(entry);

    list.add(new SeparatorWidget());
  }

  private void addBodyField(ScrollContainer list, Object[] state)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("{M}");
    buffer.append(TokenTable.table[1334]);
    buffer.append("{m}");

    RichText header = new RichText(buffer.toString(), null, 2, -1, 257);
    header.setCommand(command(66201));
    header.setId(9);
    this.bodyIndex = list.add(header);

    list.add(new SeparatorWidget());
    RichText bodyItem;
    String body = (String)state[4];
    if ((body != null) && (body.length() > 0))
      bodyItem = new RichText(body, null, 0, -1, 512);
    else {
      bodyItem = new RichText(null, null, 0, -1, 512);
    }
    list.add(bodyItem);

    String quoted = (String)state[5];
    if ((quoted != null) && (quoted.trim().length() >= 0))
    {
      SeparatorWidget gap = new SeparatorWidget();
      gap.setVisible(false);
      gap.setHeight(5);
      list.add(gap);

      list.add(new RichText(quoted, null, 0, -1, 512));
    }
  }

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
    if ((!CommonUtils.isEmpty(to)) || (!CommonUtils.isEmpty(cc)) || (!CommonUtils.isEmpty(bcc)))
    {
      ids.addElement(new Integer(784));
    }
    if ((!showCc.booleanValue()) && (CommonUtils.isEmpty(cc)) && (CommonUtils.isEmpty(bcc)))
    {
      ids.addElement(new Integer(787));
    }

    if (AppConfig.richCompose)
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

    list.setCommands(commands(idArray));
  }

  private void setListCommands(ScrollContainer list, boolean read)
  {
    boolean bulk = inBulkFolder();

    Command[] replyCommands = { new GlyphCommand(TokenTable.table[782], 8, 0, -1).setKey(54), command(783), command(769) };

    Command[] moreCommands = null;

    if (bulk) {
      moreCommands = new Command[] { new GlyphCommand(TokenTable.table[768], 8, 0, -1).setKey(50), new GlyphCommand(TokenTable.table[read ? 774 : 772], 8, 0, -1).setKey(56), command(775) };
    }
    else
      moreCommands = new Command[] { new GlyphCommand(TokenTable.table[768], 8, 0, -1).setKey(50), command(773), new GlyphCommand(TokenTable.table[read ? 774 : 772], 8, 0, -1).setKey(56), command(775) };

    Vector menu = new Vector();
    menu.addElement(command(781));
    menu.addElement(command(755));
    menu.addElement(new GlyphCommand(TokenTable.table[620], replyCommands, 8, 0, -1));

    menu.addElement(new GlyphCommand(TokenTable.table[767], 8, 0, -1).setKey(52));

    menu.addElement(new GlyphCommand(TokenTable.table[622], moreCommands, 8, 0, -1));

    menu.addElement(command(67108864));
    menu.addElement(BaseScreen.exitCommand);
    menu.addElement(BaseScreen.homeCommand);
    menu.addElement(new GlyphCommand(TokenTable.table[778], 8, 0, -1).setKey(49).setFlags(1));

    menu.addElement(new GlyphCommand(TokenTable.table[776], 8, 0, -1).setKey(51).setFlags(1));

    Command[] commandArray = new Command[menu.size()];
    menu.copyInto(commandArray);
    list.setCommands(commandArray);
  }

  private ScrollContainer buildFolderPicker(String current)
  {
    ScrollContainer list = new ScrollContainer();
    list.style = 1;

    RichText entry = new RichText(TokenTable.table[989], null, 5, -1, 0);
    entry.layout = 3;
    list.add(entry);
    Vector folders = otherFolders(current);
    if (!CommonUtils.isEmpty(folders)) {
      Enumeration entries = folders.elements();

      while (entries.hasMoreElements()) {
        String[] folder = (String[])entries.nextElement();

        String id = folder[0];
        String name = folder[1];

        entry = new RichText(name, null, 6, -1, 131073);
        entry.setData(id);

        entry.setId(22);

        entry.setCommand(command(65588));

        list.add(entry);
      }

    }

    list.setCommands(commands(new int[] { 43 }));
    ((UiComponent)list).listener = this;
    list.handler = this;

    return list;
  }

  private ScrollContainer buildMovePicker(boolean checkedOnly, String current)
  {
    ScrollContainer list = new ScrollContainer();
    list.style = 1;

    RichText entry = new RichText(TokenTable.table[986], null, 5, -1, 0);
    entry.layout = 3;
    list.add(entry);
    Vector folders = otherFolders(current);
    if (!CommonUtils.isEmpty(folders)) {
      Enumeration entries = folders.elements();

      while (entries.hasMoreElements()) {
        String[] folder = (String[])entries.nextElement();

        String id = folder[0];
        String name = folder[1];

        entry = new RichText(name, null, 6, -1, 131073);
        entry.setData(id);

        entry.setId(checkedOnly ? 24 : 23);

        entry.setCommand(command(66235));

        list.add(entry);
      }

    }

    list.setCommands(commands(new int[] { 43 }));
    ((UiComponent)list).listener = this;
    list.handler = this;

    return list;
  }

  public final void onDialogResult(BrowserScreen source, String result, String[] values)
  {
    if (source == this.browser)
    {
      boolean handled = false;

      if (result != null)
      {
        if ("NNS".equals(result))
        {
          handled = true;
          closeBrowser();
          YGo.refresh();

          YGo.instance.showHelp("mail", this.screen);
        }
        else if (result.equals("CSL"))
        {
          closeBrowser();
          showInbox();
          handled = true;
        }
      }
      if ((!handled) && (!hasDialog()))
      {
        closeBrowser();
        YGo.refresh();
      }
    }
  }

  public final void onUpdate(ScrollContainer list, UiComponent item) {
    switch (this.screen) {
    case 0:
      switch (getPageMode(getPageKey()))
      {
      case 0:
      case 4:
        if ((item instanceof RichText) && (item.getId() == 0))
        {
          Boolean read = Boolean.TRUE;
          if ((item.tag != null) && (item.tag instanceof Boolean))
            read = (Boolean)item.tag;
          setListCommands(list, read.booleanValue());
        }
        else if (this.pickerPage == null)
        {
          setFolderCommands(list);
        }
        GameCanvas.getInstance().redrawItems();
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

  public final void onShow2()
  {
    TraceLog.log(9, 3, null);
    if (!this.mailStore.connected)
    {
      TreeNode request = TreeNode.create(10, this);
      this.mailStore.refresh(request);

      setStatus(request, TokenTable.table[1409]);
      return;
    }

    this.mailStore.prepare();

    startSync(TreeNode.create(14, this));
  }

  public final boolean isBusy()
  {
    return false;
  }

  private void startSync(TreeNode request)
  {
    this.mailStore.sync(request, false);
    setStatus(request, TokenTable.table[1406]);

    GameCanvas.getInstance().redraw();
  }

  public final String getTitle()
  {
    switch (this.screen) {
    case 22:
      return TokenTable.table[1285];
    case 23:
      return TokenTable.table[1291];
    case 24:
      return TokenTable.table[1286];
    case 251:
      return TokenTable.table[1250];
    }
    if ((this.title != null) && (this.title.length() > 0))
      return this.title;

    if (this.listSummary != null) {
      return this.listSummary;
    }

    return TokenTable.table[1405];
  }

  public final String getSubtitle()
  {
    switch (this.screen)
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

  public final String getTrackingName()
  {
    return TraceLog.name(9);
  }

  public final String getTrackingId()
  {
    return TraceLog.id(9);
  }

  public final String getAppId()
  {
    return "ygo-mail";
  }

  public final void onRefresh()
  {
    if (this.pickerPage == null) {
      commandAction(command(755), GameCanvas.getInstance());
    }
  }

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

  public final boolean matchesPrimary(int keyCode, int gameAction)
  {
    if ((GameCanvas.getInstance().popup instanceof MenuScreen) &&
      (MenuScreen.isShowing())) {
      return false;
    }

    if (YGo.getAlert() != null) {
      return false;
    }

    if (this.screen == 2)
    {
      int direction = CommonUtils.direction(keyCode);
      if ((direction == 0) || (direction == 2))
      {
        Object[] state = (Object[])getState();
        state[3] = Boolean.FALSE;
        state[4] = null;

        int count = ((Integer)state[5]).intValue();
        Object[] message = (Object[])state[0];
        int index = ((Integer)message[2]).intValue();

        if ((direction == 0) && (index > 0))
        {
          if (index < count - 1)
            index--;
          else {
            index = 0;
          }
          state[0] = new Object[] { null, message[1], new Integer(index), null };

          YGo.refresh();
        } else if ((direction == 2) && (index < count - 1))
        {
          if (index < count - 1)
            index++;
          else {
            index = count - 1;
          }
          state[0] = new Object[] { null, message[1], new Integer(index), null };
          YGo.refresh();
        }
      }
    }

    return false;
  }

  public final boolean matchesSecondary(int keyCode, int gameAction) {
    return false;
  }

  public final void onFlagChanged(ScrollContainer list, boolean flag) {
    switch (this.screen)
    {
    case 2:
    case 4:
    case 6:
    case 7:
      return;
    }

    if (!flag)
      list.release();
    else
      list.reset();
  }

  public final boolean onFocusChanged(boolean focused)
  {
    if ((this.screen != 2) && (this.screen != 6))
    {
      return false;
    }
    ScrollContainer list = (ScrollContainer)YGo.navigationStack.top();

    if (list.getSelected() == null) {
      return true;
    }

    openLink(list.getSelected());

    return true;
  }

  public final void onKeyPressed(int keyCode)
  {
    resume();

    bind(this.screenId, this);
    if (isCurrent()) {
      handleBack();
    }
  }

  private void handleBack()
  {
    switch (this.screen)
    {
    case 0:
      if (this.itemList != null)
      {
        switch (getPageMode(getPageKey()))
        {
        case 0:
        {
          Object[] state = (Object[])getState();

          int start = ((Integer)state[1]).intValue();
          String folder = (String)state[0];

          if (start > 0)
          {
            this.itemList.reset();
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
          replace(pageKey("ygo-mail", 0, 0), -1, getState());
          return;
        case 7:
          replace(pageKey("ygo-mail", 0, 5), -1, getState());
          break;
        default:
          break;
        }
        return;
      }
      break;
    case 2:
      close();
      return;
    case 3:
      close();
      return;
    case 4:
    case 7:
      if (hasDraftContent()) {
        YGo.display.setCurrent(GameCanvas.getInstance());

        this.dialog2 = AlertDialog.message(this, TokenTable.table[595], 12);

        this.dialog2.setId(32);
        return;
      }
      close();
      return;
    case 5:
      this.dialog2 = AlertDialog.message(this, TokenTable.table[595], 12);

      this.dialog2.setId(32);
      break;
    case 6:
      close();
      return;
    default:
      break;
    }
  }

  public final void openSupport()
  {
    if (!YGo.instance.mailDisabled)
    {
      RichText label = new RichText(TokenTable.table[591], null, 0, -1, 512);
      label.setInsets(0, 0, -1, 0);
      int[] keys = { 55, 262194 };

      Object[] targets = { pageKey("ygo-mail", 0, 4), null };
      Object[] actions = { pageKey("ygo-mail", 0, 4), pageKey("ygo-mail", 0, 4) };

      YGo.prepareHome(true, true);

      Object[] args = new Object[4];
      args[0] = this.mailStore.inbox;
      args[1] = new Integer(0);
      args[2] = new Integer(0);
      args[3] = new Integer(0);

      YGo.navigationStack.addShortcut("ygo-mail", TokenTable.table[968], label, MAIL_TITLE, Notifier.MAIL, args, keys, targets, actions, true, false, true);
    }

    YGo.instance.setupRequested = true;
  }

  public final void requestPoll()
  {
    YGo.instance.pollRequested = true;
    if (this.mailStore.connected)
      this.mailStore.poll();
  }

  public static void requestUpdate()
  {
    YGo.instance.updateRequested = true;
  }

  public final void onLoaded(TreeNode request, int status, String message)
  {
    int type = TreeNode.getType(request);
    if (this.title != null)
    {
      this.title = null;
      if (isCurrent())
        YGo.setTitle(null);
      GameCanvas.getInstance().redraw();
    }

    if ((type == 255) && (status != 14))
    {
      return;
    }
    int errorId = -1;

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
      GameCanvas.getInstance().redraw();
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
      AlertDialog.close();
      this.dialog2 = null;

      if (this.sending)
      {
        this.sending = false;
        show(5, getState());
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
      if (type == 3)
      {
        if (!this.sending) {
          return;
        }
        this.sending = false;

        saveDraft();

        AlertDialog.close();
        this.dialog2 = AlertDialog.message(this, TokenTable.table[597], 64);
      }

      if ((YGo.getAlert() == null) && (isCurrent()))
      {
        alert(1, TokenTable.table[errorId], message, new int[] { 0 });
      }

      return;
    }

    if ((((request.flags & 0x2000) == 8192) || ((request.flags & 0x1000) == 4096)) && (YGo.isSignedIn()) && (!this.mailStore.syncing))
    {
      Long stamp = (Long)Storage.get("mail.updatets");
      if (stamp == null)
        this.updateTime = System.currentTimeMillis();
      else {
        this.updateTime = stamp.longValue();
      }
      request = TreeNode.create(10, this);
      this.mailStore.refresh(request);
      setStatus(request, TokenTable.table[1409]);
    }
    switch (type)
    {
    case 3:
      Storage.remove("compma");

      if (this.sending)
      {
        this.sending = false;

        if (this.screen == 5)
        {
          AlertDialog.close();
          this.dialog2 = null;
          goTo(pageKey("ygo-mail", 0, 0), -1);
          break;
        }
        closeComposer(false);
      }
      break;
    case 4:
      return;
    case 6:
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
        this.mailStore.refresh(request);
      }
      // falls through
    case 11:
      if (this.screen == 0) {
        AlertDialog.close();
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
        if (this.screen == 0)
          YGo.refresh();
        else if (this.screen == 5) {
          goTo(pageKey("ygo-mail", 0, 0), -1);
        }
        AlertDialog.show(this, TokenTable.table[598]);
        return;
      }

      if (type == 15)
      {
        showBody(message);
        return;
      }

      if (type == 17)
      {
        Object[] state;
        if ((this.screen != 0) || ((state = (Object[])getState()) == null)) return;

        int start = ((Integer)state[1]).intValue();
        String folder = (String)state[0];
        if ((start != 0) || (folder == null) || (!folder.equals(this.mailStore.inbox))) {
          return;
        }
      } else if (((type == 10) || (type == 13)) && (this.screen != 0))
      {
        return;
      }
      YGo.refresh();
    }
  }

  private void respondToSelected(int kind)
  {
    Object[] message = null;

    if (this.screen == 2)
    {
      Object[] state = (Object[])getState();
      message = (Object[])state[0];
    }
    else if (this.screen == 0) {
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

    TreeNode request = TreeNode.create(type, this);

    Activity.begin();
    Object[] full = this.mailStore.fetchMessage(request, id, folder, 3000, true);

    Activity.end();
    setStatus(request, TokenTable.table[1408]);

    if (full != null)
    {
      if (kind == 2)
        forward(full);
      else
        reply(full, kind == 1);
    }
  }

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

    draft[2] = message[7];

    draft[3] = new StringBuffer().append(TokenTable.table[987]).append(" ").append(message[5] instanceof String ? message[5] : "").toString();

    draft[4] = "";

    draft[5] = (message[11] instanceof String ? message[11] : "");

    draft[6] = null;
    draft[7] = null;
    draft[8] = message[1];
    draft[9] = message[0];

    draft[10] = null;
    draft[11] = null;
    draft[14] = Boolean.FALSE;
    if (!CommonUtils.isEmpty(cc))
      draft[12] = Boolean.TRUE;
    else {
      draft[12] = Boolean.FALSE;
    }
    show(4, draft);

    if (this.itemList != null)
      for (int index = 0; index < this.itemList.size(); index++)
      {
        UiComponent item = this.itemList.get(index);
        if ((item != null) && (item.getId() == 9))
        {
          this.itemList.select(index);
          return;
        }
      }
  }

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

    draft[3] = new StringBuffer().append(TokenTable.table[984]).append(" ").append(message[5] instanceof String ? message[5] : "").toString();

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

  private Object[] selectedMessage()
  {
    UiComponent item = null;

    if (this.itemList != null)
      item = this.itemList.getSelected();

    if ((item != null) && (item.getId() == 0) && ((item.getData() instanceof Object[])))
    {
      return (Object[])item.getData();
    }

    return null;
  }

  public final void pause()
  {
  }

  private void closeComposer(boolean clearSelection)
  {
    AlertDialog.close();

    this.dialog2 = null;

    if (clearSelection)
      this.selectedIndex = -1;

    Object[] state = (Object[])getState();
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
    close();
  }

  private void showError(ScrollContainer list, String message)
  {
    if (list != null)
    {
      if (message != null)
        list.add(new RichText(message, null, 0, -1, 512));
      ((UiComponent)list).listener = this;
      list.setCommands(new Command[] { command(43) });
    }
  }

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

  private void openFolder(String folder)
  {
    this.selectedIndex = -1;
    if (this.screen == 0)
    {
      Object[] state = (Object[])getState();
      state[1] = new Integer(0);
      state[0] = folder;
      YGo.refresh();
      return;
    }
    goTo(pageKey("ygo-mail", 0, 0), -1);
  }

  private void enterSelectMode(int index)
  {
    replace(pageKey("ygo-mail", 0, 5), -1, getState());
    if (index >= 0)
      this.itemList.select(index);
  }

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
      open(pageKey("ygo-mail", 2, 0), -1, state);
    }
  }

  private void loadMore()
  {
    Object[] state = (Object[])getState();
    int limit = ((Integer)state[2]).intValue();
    state[2] = new Integer(limit + 3000);
    if (this.itemList != null)
      state[4] = this.itemList.saveState();
    YGo.refresh();
  }

  public final void markFoldersDirty()
  {
    this.mailStore.foldersDirty = true;
  }

  public final void markIdentitiesDirty()
  {
    this.mailStore.identitiesDirty = true;
  }

  private void showBody(String body)
  {
    if (this.lastItem != null)
    {
      this.lastItem.set(body, null, 0, -1, 128);

      YGo.navigationStack.redraw();
    }
  }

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

  private boolean inBulkFolder()
  {
    Object[] state = null;
    String folder = null;
    boolean bulk = false;

    if ((null != (state = (Object[])getState())) && (null != (folder = (String)state[0])) && (CommonUtils.same(folder, this.mailStore.folderPath("bulk"))))
    {
      bulk = true;
    }

    return bulk;
  }

  private boolean hasDraftContent()
  {
    Object[] state = null;
    boolean content = false;

    if (((this.screen == 7) || (this.screen == 4) || (this.screen == 5)) &&
      (null != (state = (Object[])getState())))
    {
      String subject = (String)state[3];
      String body = (String)state[4];
      Vector to = (Vector)state[0];

      Vector cc = (Vector)state[1];

      Vector bcc = (Vector)state[13];

      if ((!CommonUtils.isEmpty(to)) || (!CommonUtils.isEmpty(cc)) || (!CommonUtils.isEmpty(bcc)) || ((subject != null) && (subject.trim().length() > 0)) || ((body != null) && (body.trim().length() > 0)))
      {
        content = true;
      }
    }
    return content;
  }

  private static boolean hasAttachments(Object[] message)
  {
    boolean found = false;
    int flags = 0;
    if ((message != null) && (message.length == 14))
    {
      flags = ((Integer)message[6]).intValue();
      if ((flags & 0x10) > 0)
      {
        if (!CommonUtils.isEmpty((Vector)message[13]))
        {
          found = true;
        }
      }
    }
    return found;
  }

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
      from = CommonUtils.format(TokenTable.table[1381], new Object[] { name, address });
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
    buffer.append(TokenTable.table[1333]);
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

    list.add(new RichText(buffer.toString(), null, 0, ResourceConfig.textColor, 512));
  }

  private static void addRecipients(ScrollContainer list, String label, Vector recipients)
  {
    if (!CommonUtils.isEmpty(recipients))
    {
      StringBuffer names = new StringBuffer();
      String address = null;
      String name = null;
      for (int index = 0; index < recipients.size(); index++) {
        address = (String)((Object[])recipients.elementAt(index))[1];
        if (CommonUtils.isBlank(name = (String)((Object[])recipients.elementAt(index))[0]))
          name = address;
        else {
          name = CommonUtils.format(TokenTable.table[1381], new Object[] { name, address });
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

      list.add(new RichText(buffer.toString(), null, 0, ResourceConfig.textColor, 512));
    }
  }

  private static void addSubject(ScrollContainer list, Object[] message, boolean compact)
  {
    if ((message == null) || (message.length != 14)) {
      return;
    }

    String subject = (String)message[5];
    if (CommonUtils.isBlank(subject))
      subject = TokenTable.table[141];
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

    list.add(new RichText(buffer.toString(), null, 2, ResourceConfig.textColor, 512));
  }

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
      buffer.append(TokenTable.table[977]);
      buffer.append('\u001b');
      buffer.append("S0");
      buffer.append('\u001b');
      list.add(new RichText(buffer.toString(), null, 2, ResourceConfig.textColor, 512));
      for (int index = 0; index < attachments.size(); index++)
      {
        image = 0;
        Object[] attachment = (Object[])attachments.elementAt(index);
        String name = (String)attachment[1];
        String type = (String)attachment[2];
        String token = (String)attachment[4];
        String iconUrl;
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
          icon = IconLoader.load(iconUrl, ResourceConfig.smallIconWidth, ResourceConfig.smallIconHeight);
        } else {
          icon = IconLoader.load(iconUrl, token, null, ResourceConfig.smallIconWidth, ResourceConfig.smallIconHeight, false, true);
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
        entry.layout = 3;
        if (link != null && index == 0) {
          link.setData((Object)entry);
        }
        if (type != null && type.startsWith("image/")) {
          entry.setId(6);
        } else {
          entry.setId(27);
        }
        entry.setData(attachment);
        entry.setCommand(command(65588));
        list.add(entry);
        list.add(new SeparatorWidget());
      }
    }
  }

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
    buffer.append(TokenTable.table[1332]);
    buffer.append(" ").append('\u001b');
    buffer.append("F:0");
    buffer.append('\u001b');
    buffer.append(date);

    buffer.append('\u001b');
    buffer.append("S0");
    buffer.append('\u001b');

    list.add(new RichText(buffer.toString(), null, 0, ResourceConfig.textColor, 512));
  }

  private static void setMessageCommands(ScrollContainer list, boolean readOnly, boolean fullHeaders)
  {
    Vector menu = new Vector(5);

    Command[] replyCommands = { new GlyphCommand(TokenTable.table[782], 8, 0, -1).setKey(54), command(783), command(769) };

    Command[] moreCommands;
    if (readOnly) {
      moreCommands = new Command[] { command(774) };
    }
    else {
      moreCommands = new Command[] { command(773), command(774) };
    }

    if (!readOnly)
    {
      menu.addElement(command(755));
    }

    menu.addElement(new GlyphCommand(TokenTable.table[620], replyCommands, 8, 0, -1));

    if (!readOnly)
    {
      menu.addElement(command(699));
    }

    menu.addElement(command(fullHeaders ? 770 : 785));
    menu.addElement(new GlyphCommand(TokenTable.table[622], moreCommands, 8, 0, -1));

    menu.addElement(command(67108864));
    menu.addElement(BaseScreen.exitCommand);
    menu.addElement(BaseScreen.homeCommand);
    menu.addElement(new GlyphCommand(TokenTable.table[777], 8, 0, -1).setKey(51).setFlags(1));

    menu.addElement(new GlyphCommand(TokenTable.table[779], 8, 0, -1).setKey(49).setFlags(1));

    menu.addElement(new GlyphCommand(TokenTable.table[768], 8, 0, -1).setKey(50).setFlags(1));

    menu.addElement(new GlyphCommand(TokenTable.table[767], 8, 0, -1).setKey(52).setFlags(1));

    menu.addElement(new GlyphCommand(TokenTable.table[782], 8, 0, -1).setKey(54).setFlags(1));

    menu.addElement(new GlyphCommand(TokenTable.table[774], 8, 0, -1).setKey(56).setFlags(1));

    Command[] commandArray = new Command[menu.size()];
    menu.copyInto(commandArray);
    list.setCommands(commandArray);
  }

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
    ((UiComponent)list).listener = this;
    list.handler = this;

    boolean readOnly = this.screen == 6;
    Object[] position = (Object[])state[0];
    int count = ((Integer)state[5]).intValue();
    boolean fullHeaders = ((Boolean)state[3]).booleanValue();
    int limit = ((Integer)state[2]).intValue();
    state[1] = null;

    if ((position != null) && (position.length >= 4))
    {
      id = (String)position[0];
      folder = (String)position[1];

      if (position[2] != null) {
        index = ((Integer)position[2]).intValue();
      }
      String range = CommonUtils.formatRange(null, Integer.toString(count), index + 1, index + 1, count, true);

      StringBuffer buffer = new StringBuffer(TokenTable.table[1405]);

      buffer.append('\t');
      buffer.append(range);
      this.listSummary = buffer.toString();
    }

    Activity.begin();
    if (this.screen == 2)
    {
      if (id != null)
      {
        request = TreeNode.create(2, this);
        Object[] result = this.mailStore.list(request, folder, index, 1);

        setStatus(request, TokenTable.table[1408]);

        Vector rows;
        if ((result != null) && ((rows = (Vector)result[0]).size() > 0)) {
          header = (Object[])rows.elementAt(0);
        }
      }
      else
      {
        if (folder == null) {
          folder = this.mailStore.inbox;
        }

        request = TreeNode.create(2, this);
        Object[] result = this.mailStore.list(request, folder, index, 1);

        setStatus(request, TokenTable.table[1408]);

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
      request = TreeNode.create(1, this);

      message = this.mailStore.fetchMessage(request, id, folder, limit, true);

      setStatus(request, TokenTable.table[1408]);

      if ((message == null) && (limit > 3000))
      {
        partial = (message = this.mailStore.fetchMessage(request, id, folder, limit - 3000, true)) != null ? 1 : 0;
      }

      if ((message != null) && (((Integer)message[6]).intValue() & 0x1) != 0)
      {
        request = TreeNode.create(4, this);

        this.mailStore.markRead(id, folder, true);
        setStatus(request, TokenTable.table[1411]);
      }
    }
    Activity.end();

    if ((message != null) && (message.length != 0))
    {
      if (message != null)
      {
        if ((folder != null) && (folder.equals(this.mailStore.folderId("sent"))))
        {
          sentFolder = 1;
        }

        state[1] = message;

        list.setReadingMode();

        addSubject(list, message, fullHeaders);

        if ((sentFolder == 0) || (fullHeaders))
        {
          addFrom(list, message, fullHeaders);
        }

        if ((sentFolder != 0) || (fullHeaders))
        {
          addRecipients(list, TokenTable.table[1337], (Vector)message[8]);

          addRecipients(list, TokenTable.table[982], (Vector)message[9]);
        }

        addDate(list, message);

        if (hasAttachments(message))
        {
          attachmentsLink = new RichText(TokenTable.table[991], null, 2, -1, 1);

          attachmentsLink.setId(30);
          list.add(attachmentsLink);

          list.add(new SeparatorWidget());
        }
        String body = (String)message[11];

        RichText bodyItem = new RichText(body, null, 0, -1, 128);

        bodyItem.setId(26);

        list.add(bodyItem);

        if (((Boolean)message[12]).booleanValue())
        {
          list.add(new SeparatorWidget());
          if (partial != 0)
          {
            list.add(RichText.loading(TokenTable.table[1408]));
          }
          else
          {
            RichText more = new RichText(TokenTable.table[1335], null, 0, -1, 1);

            more.setId(5);
            list.add(more);
          }
        }

        if (message[13] != null)
        {
          addAttachments(list, message, attachmentsLink);
        }

        setMessageCommands(list, readOnly, fullHeaders);

        if ((state[4] instanceof Object[]))
        {
          list.restoreState = ((Object[])state[4]);
        }
      }
    }
    else if (YGo.instance.showMenuIcons)
    {
      showError(list, TokenTable.table[599]);
    }
    else if (request != null)
    {
      if (((request.flags & 0x2) == 2) && (header != null)) {
        list = buildHeaderOnly(header, index);
      } else {
        list = errorPage(7, null);
      }
    }
    else if ((request != null) && ((request.flags & 0x4) == 4))
    {
      showError(list, TokenTable.table[297]);
    }

    return list;
  }

  public final String toString()
  {
    return getTitle();
  }

  public final String getIconUrl()
  {
    return "yicon://mail/mail";
  }

  private static GridCell readIcon()
  {
    return IconLoader.load("yicon://mail/read", ResourceConfig.listIconWidth, ResourceConfig.listIconHeight);
  }

  private static GridCell readAttachIcon()
  {
    return IconLoader.load("yicon://mail/read_attachment", ResourceConfig.listIconWidth, ResourceConfig.listIconHeight);
  }

  private static GridCell unreadIcon()
  {
    return IconLoader.load("yicon://mail/unread", ResourceConfig.listIconWidth, ResourceConfig.listIconHeight);
  }

  private static GridCell unreadAttachIcon()
  {
    return IconLoader.load("yicon://mail/unread_attachment", ResourceConfig.listIconWidth, ResourceConfig.listIconHeight);
  }

  private static GridCell replyIcon()
  {
    return IconLoader.load("yicon://mail/reply", ResourceConfig.listIconWidth, ResourceConfig.listIconHeight);
  }

  private static GridCell replyAttachIcon()
  {
    return IconLoader.load("yicon://mail/reply_attachment", ResourceConfig.listIconWidth, ResourceConfig.listIconHeight);
  }

  private static GridCell forwardIcon()
  {
    return IconLoader.load("yicon://mail/forward", ResourceConfig.listIconWidth, ResourceConfig.listIconHeight);
  }

  private static GridCell forwardAttachIcon()
  {
    return IconLoader.load("yicon://mail/forward_attachment", ResourceConfig.listIconWidth, ResourceConfig.listIconHeight);
  }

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
    return IconLoader.load("yicon://symbols/left_triangle", ResourceConfig.arrowSize, ResourceConfig.arrowSize);
  }

  private static GridCell getGoHereIcon()
  {
    return IconLoader.load("yicon://action/go_here", ResourceConfig.smallIconWidth, ResourceConfig.smallIconHeight);
  }
}
