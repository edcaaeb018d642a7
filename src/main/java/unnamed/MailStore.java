package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The "mail" manager (MailManager) behind MailScreen: folders, identities,
 * message lists, messages, image attachments; send, move and mark.
 *
 * Reads answer from the cache (setting flag 1 on the request) or queue a
 * request (flag 2) and answer null; the screen rebuilds when it completes.
 *
 * Wire format: the direct path of BaseManager (like WeatherProvider), one
 * document per request. Tags on page 60 (M:n = 15360+n), attributes on page 12
 * (A:n = 3072+n):
 * <pre>
 * request  &lt;M:0 A:1=seq A:5=version A:0=#op&gt; body &lt;/M:0&gt;
 *   op 0 folders  (no body)
 *   op 1 list     &lt;M:3 A:6=folder A:7=start A:8=count/&gt;
 *   op 2 message  &lt;M:4 A:2=id A:6=folder A:17=limit [A:18="1" full]/&gt;
 *   op 3 send     &lt;M:4&gt; M:5 subject, M:6 from, M:7 to*, M:8 cc*, M:9 bcc*, M:10 body,
 *                 [&lt;M:15 A:4=forward|reply A:2=id A:6=folder/&gt;], [&lt;M:13 A:2=id A:15=token&gt;answer&lt;/M:13&gt;] &lt;/M:4&gt;
 *   op 4 mark     &lt;M:14 A:6=folder A:19="1"|"0"&gt; &lt;M:4 A:2=id/&gt;* &lt;/M:14&gt;   (19 = read)
 *   op 5 move     &lt;M:14 A:6=folder A:20=target&gt; &lt;M:4 A:2=id/&gt;* &lt;/M:14&gt;
 *   op 6 image    &lt;M:12 A:14=url A:15=token A:21=width A:22=height/&gt;
 *   addresses (M:6..9): A:3=name A:16=address
 * reply    &lt;M:0&gt; ... &lt;/M:0&gt;
 *   op 0  &lt;M:1 A:2=id A:3=name [A:4=inbox|sent|trash|bulk|draft]/&gt;*
 *         &lt;M:2 A:16=address A:3=name [A:4=default]/&gt;*          (identities)
 *   op 1  &lt;M:3 A:6=folder A:7=start A:9=total A:10=unread&gt; message* &lt;/M:3&gt;
 *   op 2  message
 *   op 3  nothing, or &lt;M:13 A:2=id A:14=url A:15=token/&gt; when a captcha must be answered
 *   op 6  &lt;M:12&gt;OPAQUE(image)&lt;/M:12&gt;
 *   message  &lt;M:4 A:2=id A:6=folder A:11=date(s) A:12=flags [A:13="1" more text]&gt;
 *            M:5 subject, M:6 from, M:7 to*, M:8 cc*, M:10 body,
 *            &lt;M:11 A:2=id A:3=name A:23=type A:14=url A:15=token/&gt;* &lt;/M:4&gt;
 *   flags: 1 unread, 4 replied, 8 forwarded, 16 attachment
 * Page 0 &lt;1 a7&gt; (alerts) and &lt;6&gt; (error) are handled as in every reply.
 * </pre>
 */
public final class MailStore extends BaseManager
{
  private static final int TAG_MAIL = 15360;
  private static final int TAG_FOLDER = 15361;
  private static final int TAG_IDENTITY = 15362;
  private static final int TAG_LIST = 15363;
  private static final int TAG_MESSAGE = 15364;
  private static final int TAG_SUBJECT = 15365;
  private static final int TAG_FROM = 15366;
  private static final int TAG_TO = 15367;
  private static final int TAG_CC = 15368;
  private static final int TAG_BCC = 15369;
  private static final int TAG_BODY = 15370;
  private static final int TAG_ATTACHMENT = 15371;
  private static final int TAG_IMAGE = 15372;
  private static final int TAG_CAPTCHA = 15373;
  private static final int TAG_SELECTION = 15374;
  private static final int TAG_ORIGINAL = 15375;

  private static final int ATTR_OP = 3072;
  private static final int ATTR_SEQ = 3073;
  private static final int ATTR_ID = 3074;
  private static final int ATTR_NAME = 3075;
  private static final int ATTR_KIND = 3076;
  private static final int ATTR_VERSION = 3077;
  private static final int ATTR_FOLDER = 3078;
  private static final int ATTR_START = 3079;
  private static final int ATTR_COUNT = 3080;
  private static final int ATTR_TOTAL = 3081;
  private static final int ATTR_UNREAD = 3082;
  private static final int ATTR_DATE = 3083;
  private static final int ATTR_FLAGS = 3084;
  private static final int ATTR_MORE = 3085;
  private static final int ATTR_URL = 3086;
  private static final int ATTR_TOKEN = 3087;
  private static final int ATTR_ADDRESS = 3088;
  private static final int ATTR_LIMIT = 3089;
  private static final int ATTR_FULL = 3090;
  private static final int ATTR_READ = 3091;
  private static final int ATTR_TARGET = 3092;
  private static final int ATTR_WIDTH = 3093;
  private static final int ATTR_HEIGHT = 3094;
  private static final int ATTR_TYPE = 3095;

  private static final int OP_FOLDERS = 0;
  private static final int OP_LIST = 1;
  private static final int OP_MESSAGE = 2;
  private static final int OP_SEND = 3;
  private static final int OP_MARK = 4;
  private static final int OP_MOVE = 5;
  private static final int OP_IMAGE = 6;

  private static MailStore instance;

  /** Folder id of the inbox, known once the folders are loaded. */
  public String inbox;
  /** The folders and identities are loaded. */
  public boolean connected;
  /** A new-mail check of the inbox is running. */
  public boolean syncing;
  /** Folder id to folder name. */
  public Hashtable folders;
  /** The user's sending identities (Contact). */
  public Vector identities;
  public Contact defaultIdentity;
  /** Captcha the server asks for before it sends: {url, token, id, null, answer}. */
  public Object[] captcha;
  public boolean foldersDirty;
  public boolean identitiesDirty;

  private Object lock = new Object();
  private Hashtable kinds = new Hashtable();
  private Hashtable lists = new Hashtable();
  private Hashtable messages = new Hashtable();
  private Hashtable images = new Hashtable();
  /** Messages moved here and not yet on the server: "id/folder" to target. */
  private Hashtable moving = new Hashtable();
  /** Messages marked here and not yet on the server: "id/folder" to Boolean read. */
  private Hashtable marking = new Hashtable();

  private MailStore()
  {
    super("mail", "1.0.0");
    // the standard folders under their usual ids until the server lists them
    String[] standard = { "inbox", "Inbox", "sent", "Sent", "trash", "Trash", "bulk", "Bulk", "draft", "Draft" };
    for (int index = 0; index < standard.length; index += 2)
      this.kinds.put(standard[index], standard[index + 1]);
    this.inbox = "Inbox";
  }

  public static synchronized MailStore getInstance()
  {
    if (instance == null)
      instance = new MailStore();
    return instance;
  }

  // ---- reads and requests of MailScreen ----

  /** Loads the folders and identities. */
  public final void refresh(TreeNode request)
  {
    post(this, request, OP_FOLDERS, null);
  }

  public final void syncFolders(TreeNode request)
  {
    this.foldersDirty = true;
    post(this, request, OP_FOLDERS, null);
  }

  /**
   * Checks the first page of the inbox for new mail. Unless forced, nothing
   * is sent while a check runs. Returns true when a check was sent.
   */
  public final boolean sync(TreeNode request, boolean force)
  {
    if (!this.connected || this.inbox == null || (this.syncing && !force))
      return false;
    this.syncing = true;
    post(this, request, OP_LIST, new Object[] { this.inbox, new Integer(0), new Integer(50) });
    return true;
  }

  /** A poll asked for by the server: checks the inbox now. */
  public final void poll()
  {
    if (sync(TreeNode.createNode(17), false))
      YGo.instance.pollRequested = false;
  }

  /** Reloads the folders or identities the server reported as changed. */
  public final void prepare()
  {
    if (this.foldersDirty || this.identitiesDirty)
      post(this, TreeNode.createNode(11), OP_FOLDERS, null);
  }

  /** The service was turned off: forget the account's data. */
  public final void setReady(boolean reset)
  {
    if (reset)
    {
      this.connected = false;
      this.syncing = false;
      this.folders = null;
      this.identities = null;
      this.defaultIdentity = null;
      this.captcha = null;
      Contacts.getInstance().clear();
      close();
    }
  }

  public final void close()
  {
    synchronized (this.lock)
    {
      this.lists.clear();
      this.messages.clear();
      this.images.clear();
    }
  }

  public final boolean isBusy()
  {
    return this.syncing;
  }

  public final String folderId(String kind)
  {
    return (String)this.kinds.get(kind);
  }

  public final String folderName(String folder)
  {
    if (folder == null || this.folders == null)
      return null;
    return (String)this.folders.get(folder);
  }

  /** {rows, total, unread} of a folder page; rows are {subject, address, name, date, flags, id, folder}. */
  public final Object[] list(TreeNode request, String folder, int start, int count)
  {
    synchronized (this.lock)
    {
      Object[] result = (Object[])this.lists.get(listKey(folder, start, count));
      if (result != null)
      {
        request.flags |= 1;
        return result;
      }
    }
    if ((request.flags & 2) == 0)
      post(this, request, OP_LIST, new Object[] { folder, new Integer(start), new Integer(count) });
    return null;
  }

  /**
   * A message with at most limit characters of text: {id, folder, name,
   * address, date, subject, flags, identity, to, cc, null, body, more,
   * attachments}; to/cc hold {name, address}, attachments {id, name, type, url, token}.
   */
  public final Object[] fetchMessage(TreeNode request, String id, String folder, int limit, boolean full)
  {
    synchronized (this.lock)
    {
      Object[] cached = (Object[])this.messages.get(id + '/' + folder);
      if (cached != null && (((Integer)cached[0]).intValue() >= limit || !((Boolean)((Object[])cached[1])[12]).booleanValue()))
      {
        request.flags |= 1;
        return (Object[])cached[1];
      }
    }
    if ((request.flags & 2) == 0)
      post(this, request, OP_MESSAGE, new Object[] { id, folder, new Integer(limit), full ? Boolean.TRUE : Boolean.FALSE });
    return null;
  }

  public final byte[] fetchImage(TreeNode request, String url, String token, int width, int height)
  {
    byte[] bytes = (byte[])this.images.get(url);
    if (bytes != null)
    {
      request.flags |= 1;
      return bytes;
    }
    if ((request.flags & 2) == 0)
      post(this, request, OP_IMAGE, new Object[] { url, token, new Integer(width), new Integer(height) });
    return null;
  }

  public final void send(TreeNode request, String subject, Contact from, Vector to, Vector cc, Vector bcc, String body,
      String forwardId, String forwardFolder, String replyId, String replyFolder, Object[] answer)
  {
    post(this, request, OP_SEND, new Object[] { subject, from, to, cc, bcc, body, forwardId, forwardFolder, replyId, replyFolder, answer });
  }

  public final void markRead(String id, String folder, boolean read)
  {
    Vector ids = new Vector();
    ids.addElement(id);
    markRead(ids, folder, read);
  }

  /** Marks messages read or unread, here at once and then on the server. */
  public final void markRead(Vector ids, String folder, boolean read)
  {
    synchronized (this.lock)
    {
      for (Enumeration entries = this.lists.elements(); entries.hasMoreElements();)
      {
        Object[] result = (Object[])entries.nextElement();
        Vector rows = (Vector)result[0];
        for (int index = 0; index < rows.size(); index++)
        {
          Object[] row = (Object[])rows.elementAt(index);
          if (!ids.contains(row[5]) || !row[6].equals(folder))
            continue;
          int flags = ((Integer)row[4]).intValue();
          int unread = ((Integer)result[2]).intValue();
          if (read && (flags & 1) != 0)
            unread--;
          else if (!read && (flags & 1) == 0)
            unread++;
          row[4] = new Integer(read ? flags & ~1 : flags | 1);
          result[2] = new Integer(Math.max(unread, 0));
        }
      }
      for (int index = 0; index < ids.size(); index++)
      {
        this.marking.put(ids.elementAt(index) + "/" + folder, read ? Boolean.TRUE : Boolean.FALSE);
        Object[] cached = (Object[])this.messages.get(ids.elementAt(index) + "/" + folder);
        if (cached != null)
        {
          Object[] message = (Object[])cached[1];
          int flags = ((Integer)message[6]).intValue();
          message[6] = new Integer(read ? flags & ~1 : flags | 1);
        }
      }
    }
    post(this, TreeNode.createNode(12), OP_MARK, new Object[] { ids, folder, read ? Boolean.TRUE : Boolean.FALSE });
  }

  public final void move(String id, String folder, String target)
  {
    Vector ids = new Vector();
    ids.addElement(id);
    move(ids, folder, target);
  }

  /** Moves messages to another folder, here at once and then on the server. */
  public final void move(Vector ids, String folder, String target)
  {
    synchronized (this.lock)
    {
      Vector stale = new Vector();
      for (Enumeration keys = this.lists.keys(); keys.hasMoreElements();)
      {
        String key = (String)keys.nextElement();
        Object[] result = (Object[])this.lists.get(key);
        Vector rows = (Vector)result[0];
        // pages of the target folder are out of date, and so are the pages of
        // this folder that do not start at its top: their messages shift up
        if (key.startsWith(target + '/') || (key.startsWith(folder + '/') && !key.startsWith(folder + "/0/"))
            || key.equals(folder + "/0/1"))
        {
          stale.addElement(key);
          continue;
        }
        for (int index = rows.size(); index-- > 0;)
        {
          Object[] row = (Object[])rows.elementAt(index);
          if (!ids.contains(row[5]) || !row[6].equals(folder))
            continue;
          rows.removeElementAt(index);
          result[1] = new Integer(((Integer)result[1]).intValue() - 1);
          if ((((Integer)row[4]).intValue() & 1) != 0)
            result[2] = new Integer(Math.max(((Integer)result[2]).intValue() - 1, 0));
        }
      }
      for (int index = 0; index < stale.size(); index++)
        this.lists.remove(stale.elementAt(index));
      for (int index = 0; index < ids.size(); index++)
      {
        this.messages.remove(ids.elementAt(index) + "/" + folder);
        this.moving.put(ids.elementAt(index) + "/" + folder, target);
      }
    }
    post(this, TreeNode.createNode(12), OP_MOVE, new Object[] { ids, folder, target });
  }

  // ---- BaseManager ----

  /** Start-up refresh asked by WidgetManager. */
  public final void onTaskDone(TreeNode request, int session)
  {
    refresh(request);
  }

  public final void execute(TreeNode request, DgwClient connection, WbxmlWriter writer, PayloadReader reader, int op, Object[] args) throws Exception
  {
    InputStream input = null;
    connection.lastUrl = this.appName;
    try
    {
      ByteArrayOutputStream output = buildDefaultRequest(writer);
      writeRequest(writer, op, args);
      writer.endTag();
      writer.flushOutput();
      input = fetch(connection, output);
      parseBody(request, input);
    }
    finally
    {
      if (input != null)
        input.close();
      if (op == OP_LIST && this.inbox != null && this.inbox.equals(args[0]))
        this.syncing = false;
      if (op == OP_MOVE || op == OP_MARK)
        for (int index = 0; index < ((Vector)args[0]).size(); index++)
          (op == OP_MOVE ? this.moving : this.marking).remove(((Vector)args[0]).elementAt(index) + "/" + args[1]);
    }
  }

  public final byte[] buildPayload(TreeNode request) throws IOException
  {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    WbxmlWriter writer = new WbxmlWriter();
    writer.start(output, "UTF-8");
    writeRequest(writer, request.mode, request.attributes);
    writer.flushOutput();
    return output.toByteArray();
  }

  public final void parseBody(TreeNode request, InputStream input) throws IOException, ErrorCodeException
  {
    PayloadReader reader = new PayloadReader();
    reader.setInput(input, "UTF-8");
    failTask(request, readReply(reader, request.mode, request.attributes), null);
  }

  private void writeRequest(WbxmlWriter writer, int op, Object[] args) throws IOException
  {
    writer.startTagCode(TAG_MAIL);
    writer.attrNamed(ATTR_SEQ, String.valueOf(this.state++));
    writer.attrNamed(ATTR_VERSION, this.version);
    writer.attrCodePair(ATTR_OP, op);
    switch (op)
    {
    case OP_LIST:
      writer.startTagCode(TAG_LIST);
      writer.attrNamed(ATTR_FOLDER, (String)args[0]);
      writer.attrNamed(ATTR_START, args[1].toString());
      writer.attrNamed(ATTR_COUNT, args[2].toString());
      writer.endTag();
      break;
    case OP_MESSAGE:
      writer.startTagCode(TAG_MESSAGE);
      writer.attrNamed(ATTR_ID, (String)args[0]);
      writer.attrNamed(ATTR_FOLDER, (String)args[1]);
      writer.attrNamed(ATTR_LIMIT, args[2].toString());
      if (Boolean.TRUE.equals(args[3]))
        writer.attrNamed(ATTR_FULL, "1");
      writer.endTag();
      break;
    case OP_SEND:
      writer.startTagCode(TAG_MESSAGE);
      writer.textElement(TAG_SUBJECT, (String)args[0]);
      if (args[1] != null)
        writeAddress(writer, TAG_FROM, args[1]);
      writeAddresses(writer, TAG_TO, (Vector)args[2]);
      writeAddresses(writer, TAG_CC, (Vector)args[3]);
      writeAddresses(writer, TAG_BCC, (Vector)args[4]);
      writer.textElement(TAG_BODY, (String)args[5]);
      if (args[6] != null)
        writeOriginal(writer, "forward", (String)args[6], (String)args[7]);
      else if (args[8] != null)
        writeOriginal(writer, "reply", (String)args[8], (String)args[9]);
      Object[] answer = (Object[])args[10];
      if (answer != null)
      {
        writer.startTagCode(TAG_CAPTCHA);
        if (answer[2] != null)
          writer.attrNamed(ATTR_ID, (String)answer[2]);
        if (answer[1] != null)
          writer.attrNamed(ATTR_TOKEN, (String)answer[1]);
        if (answer[4] != null)
          writer.text((String)answer[4]);
        writer.endTag();
      }
      writer.endTag();
      break;
    case OP_MARK:
    case OP_MOVE:
      writer.startTagCode(TAG_SELECTION);
      writer.attrNamed(ATTR_FOLDER, (String)args[1]);
      if (op == OP_MARK)
        writer.attrNamed(ATTR_READ, Boolean.TRUE.equals(args[2]) ? "1" : "0");
      else
        writer.attrNamed(ATTR_TARGET, (String)args[2]);
      Vector ids = (Vector)args[0];
      for (int index = 0; index < ids.size(); index++)
      {
        writer.startTagCode(TAG_MESSAGE);
        writer.attrNamed(ATTR_ID, (String)ids.elementAt(index));
        writer.endTag();
      }
      writer.endTag();
      break;
    case OP_IMAGE:
      writer.startTagCode(TAG_IMAGE);
      writer.attrNamed(ATTR_URL, (String)args[0]);
      if (args[1] != null)
        writer.attrNamed(ATTR_TOKEN, (String)args[1]);
      writer.attrNamed(ATTR_WIDTH, args[2].toString());
      writer.attrNamed(ATTR_HEIGHT, args[3].toString());
      writer.endTag();
      break;
    default:
      break;
    }
    writer.endTag();
  }

  private static void writeAddresses(WbxmlWriter writer, int tag, Vector contacts) throws IOException
  {
    if (contacts == null)
      return;
    for (int index = 0; index < contacts.size(); index++)
      writeAddress(writer, tag, contacts.elementAt(index));
  }

  private static void writeAddress(WbxmlWriter writer, int tag, Object contact) throws IOException
  {
    String address = Contacts.addressOf(contact);
    if (address == null)
      return;
    writer.startTagCode(tag);
    if (contact instanceof Contact && !CommonUtils.isBlank(((Contact)contact).name))
      writer.attrNamed(ATTR_NAME, ((Contact)contact).name);
    writer.attrNamed(ATTR_ADDRESS, address);
    writer.endTag();
  }

  private static void writeOriginal(WbxmlWriter writer, String kind, String id, String folder) throws IOException
  {
    writer.startTagCode(TAG_ORIGINAL);
    writer.attrNamed(ATTR_KIND, kind);
    writer.attrNamed(ATTR_ID, id);
    if (folder != null)
      writer.attrNamed(ATTR_FOLDER, folder);
    writer.endTag();
  }

  /** Reads a reply into the caches; returns the status the request completes with. */
  private int readReply(PayloadReader reader, int op, Object[] args) throws IOException, ErrorCodeException
  {
    Hashtable newFolders = null;
    Vector newIdentities = null;
    Contact newDefault = null;
    Object[] result = null;
    int status = 0;
    int event;

    while ((event = reader.next()) != PayloadReader.END_DOCUMENT)
    {
      if (event != PayloadReader.START_TAG)
        continue;
      switch (reader.getTagCode())
      {
      case 1:
        showAlert(reader.getAttribute(7));
        break;
      case 6:
        throwServerError(reader);
        break;
      case TAG_FOLDER:
      {
        if (newFolders == null)
          newFolders = new Hashtable();
        String id = reader.getAttribute(ATTR_ID);
        String name = reader.getAttribute(ATTR_NAME);
        String kind = reader.getAttribute(ATTR_KIND);
        if (id != null)
        {
          newFolders.put(id, name != null ? name : id);
          if (kind != null)
            this.kinds.put(kind, id);
        }
        break;
      }
      case TAG_IDENTITY:
      {
        if (newIdentities == null)
          newIdentities = new Vector();
        String address = reader.getAttribute(ATTR_ADDRESS);
        if (address != null)
        {
          Contact identity = Contacts.create(null, null, reader.getAttribute(ATTR_NAME), null, address);
          newIdentities.addElement(identity);
          if (newDefault == null || "default".equals(reader.getAttribute(ATTR_KIND)))
            newDefault = identity;
        }
        break;
      }
      case TAG_LIST:
        result = new Object[] { new Vector(), new Integer(Math.max(reader.getIntAttribute(ATTR_TOTAL), 0)),
            new Integer(Math.max(reader.getIntAttribute(ATTR_UNREAD), 0)) };
        break;
      case TAG_MESSAGE:
      {
        Object[] message = readMessage(reader);
        if (result != null)
        {
          // a message moved while this page was on its way is no longer in it
          if (this.moving.containsKey(message[0] + "/" + message[1]))
          {
            result[1] = new Integer(((Integer)result[1]).intValue() - 1);
            if ((((Integer)message[6]).intValue() & 1) != 0)
              result[2] = new Integer(Math.max(((Integer)result[2]).intValue() - 1, 0));
          }
          else
          {
            // and one marked read or unread shows as marked
            Boolean read = (Boolean)this.marking.get(message[0] + "/" + message[1]);
            int flags = ((Integer)message[6]).intValue();
            if (read != null && read.booleanValue() == ((flags & 1) != 0))
            {
              message[6] = new Integer(flags ^ 1);
              result[2] = new Integer(Math.max(((Integer)result[2]).intValue() + (read.booleanValue() ? -1 : 1), 0));
            }
            ((Vector)result[0]).addElement(new Object[] { message[5], message[3], message[2], message[4], message[6], message[0], message[1] });
          }
        }
        else if (op == OP_MESSAGE)
        {
          if (message[0] == null)
            message[0] = args[0];
          if (message[1] == null)
            message[1] = args[1];
          synchronized (this.lock)
          {
            this.messages.put(args[0] + "/" + args[1], new Object[] { args[2], message });
          }
        }
        break;
      }
      case TAG_CAPTCHA:
        this.captcha = new Object[] { reader.getAttribute(ATTR_URL), reader.getAttribute(ATTR_TOKEN), reader.getAttribute(ATTR_ID), null, null };
        status = 6;
        break;
      case TAG_IMAGE:
        if (reader.next() == PayloadReader.OPAQUE && op == OP_IMAGE)
          this.images.put(args[0], reader.getBytes());
        break;
      default:
        break;
      }
    }

    if (newFolders != null)
    {
      this.folders = newFolders;
      this.inbox = (String)this.kinds.get("inbox");
      this.foldersDirty = false;
    }
    if (newIdentities != null)
    {
      this.identities = newIdentities;
      this.defaultIdentity = newDefault;
      this.identitiesDirty = false;
    }
    if (op == OP_FOLDERS)
      this.connected = true;
    if (op == OP_LIST)
    {
      // a reply without a list is an empty folder
      if (result == null)
        result = new Object[] { new Vector(), new Integer(0), new Integer(0) };
      synchronized (this.lock)
      {
        this.lists.put(listKey((String)args[0], ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue()), result);
      }
    }
    if ((op == OP_MESSAGE && !this.messages.containsKey(args[0] + "/" + args[1])) || (op == OP_IMAGE && !this.images.containsKey(args[0])))
      status = 11;
    if (op == OP_SEND && status == 0)
    {
      synchronized (this.lock)
      {
        this.lists.clear();
      }
    }
    return status;
  }

  private Object[] readMessage(PayloadReader reader) throws IOException
  {
    Object[] message = new Object[14];
    Vector to = new Vector();
    Vector cc = new Vector();
    Vector attachments = new Vector();
    message[0] = reader.getAttribute(ATTR_ID);
    message[1] = reader.getAttribute(ATTR_FOLDER);
    message[4] = reader.getAttribute(ATTR_DATE) != null ? reader.getAttribute(ATTR_DATE) : "0";
    message[6] = new Integer(Math.max(reader.getIntAttribute(ATTR_FLAGS), 0));
    message[12] = "1".equals(reader.getAttribute(ATTR_MORE)) ? Boolean.TRUE : Boolean.FALSE;
    message[5] = "";
    message[11] = "";

    int depth = 0;
    while (true)
    {
      int event = reader.next();
      if (event == PayloadReader.END_DOCUMENT)
        PayloadReader.throwEof();
      if (event == PayloadReader.END_TAG)
      {
        if (depth-- == 0)
          break;
        continue;
      }
      if (event != PayloadReader.START_TAG)
        continue;
      switch (reader.getTagCode())
      {
      case TAG_SUBJECT:
        message[5] = text(reader.readText());
        break;
      case TAG_BODY:
        message[11] = text(reader.readText());
        break;
      case TAG_FROM:
        message[2] = reader.getAttribute(ATTR_NAME);
        message[3] = reader.getAttribute(ATTR_ADDRESS);
        depth++;
        break;
      case TAG_TO:
      case TAG_CC:
        (reader.getTagCode() == TAG_TO ? to : cc).addElement(new Object[] { reader.getAttribute(ATTR_NAME), reader.getAttribute(ATTR_ADDRESS) });
        depth++;
        break;
      case TAG_ATTACHMENT:
        attachments.addElement(new Object[] { reader.getAttribute(ATTR_ID), reader.getAttribute(ATTR_NAME), text(reader.getAttribute(ATTR_TYPE)),
            reader.getAttribute(ATTR_URL), reader.getAttribute(ATTR_TOKEN) });
        depth++;
        break;
      default:
        reader.skipElement();
        break;
      }
    }

    message[7] = identityFor(to, cc);
    message[8] = to;
    message[9] = cc;
    message[13] = attachments;
    return message;
  }

  /** The identity a message was sent to, else the default one. */
  private Contact identityFor(Vector to, Vector cc)
  {
    Vector identities = this.identities;
    if (identities != null)
    {
      for (int index = 0; index < identities.size(); index++)
      {
        Contact identity = (Contact)identities.elementAt(index);
        for (int field = 0; field < 2; field++)
        {
          Vector recipients = field == 0 ? to : cc;
          for (int entry = 0; entry < recipients.size(); entry++)
          {
            String address = (String)((Object[])recipients.elementAt(entry))[1];
            if (address != null && address.equalsIgnoreCase(identity.address))
              return identity;
          }
        }
      }
    }
    return this.defaultIdentity;
  }

  private static String text(String value)
  {
    return value != null ? value : "";
  }

  private static String listKey(String folder, int start, int count)
  {
    return new StringBuffer().append(folder).append('/').append(start).append('/').append(count).toString();
  }
}
