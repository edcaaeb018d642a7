/*
 * Represents a menu entry with sub-entries and a flag word that Storage keeps under a key built
 * from itemKey. visibleItems builds the list to show from subItems, based on the sign-in state and
 * the BBMenuStyle setting. toArray returns the same list as an array.
 */
package unnamed;

import com.yahoo.go.app.YGo;

import java.util.Vector;

public final class MenuItem {

  public String title;
  public String subtitle;
  public String itemKey; 
  public int flags;
  /**
   * Each element is an Object[] whose index 1 holds an Integer of flag bits; visibleItems reads
   * bit 0 of it.
   */
  public Object[] subItems;
  public String iconName;
  public int itemCount;

  public MenuItem(String title, String subtitle, String itemKey, 
                  Object[] subItems, String iconName, int itemCount, int flags) {
    this.title     = title;
    this.subtitle  = subtitle;
    this.itemKey   = itemKey;
    this.flags     = flags;
    this.subItems  = subItems;
    this.iconName  = iconName;
    this.itemCount = itemCount;
  }

  public final boolean hasFlag(int flag) {
    if ((this.flags & flag) != 0) {
      return true;
    }
    return false;
  }

  public final void setFlag(int flag) {
    this.flags |= flag;
    // Written back under the per-item key after every change, as clearFlag also does.
    Storage.put("WD.widgetFlags" + this.itemKey, new Integer(this.flags), 0);
  }

  public final void clearFlag(int flag) {
    // flag ^ 0xFFFFFFFF is the bitwise complement: flags 6 with flag 2 leaves 4.
    this.flags &= (flag ^ 0xFFFFFFFF);
    Storage.put("WD.widgetFlags" + this.itemKey, new Integer(this.flags), 0);
  }

  public final Vector visibleItems() {
    // One spare slot for the optional entry appended at the end; subItems must be non-null here.
    Vector items = new Vector(this.subItems.length + 1);
    int i = 0;
    // When signed out and this item has bit 0 set, a single built entry replaces all sub-items.
    if ((!YGo.isSignedIn()) && ((this.flags & 0x1) != 0)) {
      Object[] entry = new Object[4];
      entry[0] = TokenTable.tokenTable[60];
      entry[1] = new Integer(1);
      entry[2] = BaseScreen.makeFrame("ygo-yahoo", 220, 0);
      entry[3] = null;
      items.addElement(entry);
    } else if (YGo.isSignedIn()) {
      // signed in: hide entries flagged with bit 0
      while (i < this.subItems.length) {
        Object[] entry = (Object[])this.subItems[i];
        int k = ((Integer)entry[1]).intValue();
        if ((k & 0x1) == 0) {
          items.addElement(entry);
        }
        i++;
      }
    } else {
      // Signed out without bit 0: every sub-item is shown.
      for (i = 0; i < this.subItems.length; i++) {
        items.addElement(this.subItems[i]);
      }
    }
    // Appended after whichever branch ran whenever the setting is on.
    if (AppConfig.BBMenuStyle) {
      Object[] entry = new Object[4];
      entry[0] = TokenTable.tokenTable[47];
      entry[1] = new Integer(4);
      entry[2] = BaseScreen.makeFrame("ygo-yahoo", 1, 0);
      entry[3] = null;
      items.addElement(entry);
    }
    return items;
  }

  public final Object[] toArray() {
    Vector items = visibleItems();
    Object[] itemArray = new Object[items.size()];
    items.copyInto(itemArray);
    return itemArray;
  }
}
