package unnamed;

import java.util.Vector;

/**
 * The address book of the mail composer: the contacts picked as recipients,
 * kept for the session so they can be offered again.
 */
public final class Contacts
{
  private static Contacts instance;
  private Vector entries = new Vector();

  private Contacts()
  {
  }

  public static synchronized Contacts getInstance()
  {
    if (instance == null)
      instance = new Contacts();
    return instance;
  }

  public static Contact create(String id, String nickname, String name, String phone, String address)
  {
    return new Contact(id, nickname, name, phone, address);
  }

  /**
   * The mail address of a contact, or of a plain address string; null when
   * there is none.
   */
  public static String addressOf(Object contact)
  {
    String address = null;
    if (contact instanceof Contact)
      address = ((Contact)contact).address;
    else if (contact instanceof String)
      address = (String)contact;

    if (address != null)
      address = address.trim();
    if (CommonUtils.isBlank(address))
      return null;
    return address;
  }

  /** The contacts kept, the latest first. */
  public final synchronized Contact[] toArray()
  {
    Contact[] contacts = new Contact[this.entries.size()];
    this.entries.copyInto(contacts);
    return contacts;
  }

  /**
   * Adds a contact, replacing an earlier entry with the same address.
   */
  public final synchronized void add(Contact contact)
  {
    String address = addressOf(contact);
    if (address == null)
      return;

    for (int index = this.entries.size(); index-- > 0;)
    {
      if (address.equalsIgnoreCase(addressOf(this.entries.elementAt(index))))
        this.entries.removeElementAt(index);
    }
    this.entries.insertElementAt(contact, 0);
  }

  /** Forgets the contacts kept: they belong to the account that signs out. */
  public final synchronized void clear()
  {
    this.entries.removeAllElements();
  }
}
