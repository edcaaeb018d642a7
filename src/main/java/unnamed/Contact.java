package unnamed;

/**
 * One address-book entry: a mail recipient, or one of the user's own sending
 * identities. Built by {@link Contacts#create}.
 */
public final class Contact
{
  public String id;
  public String nickname;
  public String name;
  public String phone;
  public String address;

  Contact(String id, String nickname, String name, String phone, String address)
  {
    this.id = id;
    this.nickname = nickname;
    this.name = name;
    this.phone = phone;
    this.address = address;
  }

  /**
   * The text shown for this contact: "name (address)" when full is set and a
   * name is known, else the bare address (or the name when there is none).
   */
  public final String format(boolean full)
  {
    String shown = this.name;
    if (CommonUtils.isBlank(shown))
      shown = this.nickname;

    if (CommonUtils.isBlank(this.address))
      return shown;
    if (!full || CommonUtils.isBlank(shown))
      return this.address;

    return CommonUtils.formatString(TokenTable.tokenTable[1381], new Object[] { shown, this.address });
  }

  public final String toString()
  {
    return format(true);
  }
}
