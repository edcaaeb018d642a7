/*
 * Stores a bounded set of key-value pairs in one array of alternating key and value slots, kept in
 * recency order with the newest pair at index 0. put moves an updated or new pair to the front
 * and, when the array is full, drops the last pair. promote does the same for an existing key,
 * while get and containsKey leave the order alone. Every method except isEmpty is synchronized.
 * Keys are matched by calling equals on the stored key, so a stored null key would throw when a
 * scan reaches it.
 */
package unnamed;

public final class SmallMap {
  /**
   * The key last reported absent by get, containsKey or promote; put compares it by identity to
   * skip its search.
   */
  private Object lastMissedKey;
  private int size;
  private Object[] entries;

  /**
   * Capacity is i pairs: SmallMap(3) holds three entries in six slots.
   */
  public SmallMap(int i) {
    this.entries = new Object[i * 2];
  }

  public final synchronized void clear() {
    // Only the used slots are nulled.
    for (int i = this.size * 2; i > 0; ) {
      this.entries[(--i)] = null;
    }
    this.size = 0;
    this.lastMissedKey = null;
  }

  public final synchronized Object put(Object key, Object value) {
    int stride = this.size * 2;
    if (stride == 0) {
      this.size = 1;
    } else {
      // A key that was just looked up and missed is taken as absent, which saves a scan before
      // inserting.
      if (key != this.lastMissedKey) {
        int idx = 0;
        do {
          Object existingKey = this.entries[idx];
          if (existingKey.equals(key)) {
            Object prevValue = this.entries[(idx + 1)];
            if (idx > 0) {
              // Shifts the pairs ahead of the match back by one pair, overwriting it: updating B
              // in [A,a,B,b] gives [B,b',A,a].
              System.arraycopy(this.entries, 0, this.entries, 2, idx);
            }
            this.entries[0] = key;
            this.entries[1] = value;
            return prevValue;
          }
          idx += 2;
        } while (idx < stride);
      }

      // When full, the shift drops the last pair and size stays the same: with capacity 2, adding
      // C to [A,a,B,b] gives [C,c,A,a].
      if (stride >= this.entries.length) {
        System.arraycopy(this.entries, 0, this.entries, 2, stride - 2);
      } else {
        System.arraycopy(this.entries, 0, this.entries, 2, stride);
        this.size += 1;
      }
    }

    this.entries[0] = key;
    this.entries[1] = value;
    // Cleared because the key is now present.
    this.lastMissedKey = null;
    return null;
  }

  public final synchronized Object get(Object key) {
    int stride = this.size * 2;
    for (int i = 0; i < stride; i += 2) {
      Object existingKey = this.entries[i];
      if (existingKey.equals(key)) {
        return this.entries[(i + 1)];
      }
    }
    this.lastMissedKey = key;
    return null;
  }

  private synchronized Object moveToFront(Object key) {
    int stride = this.size * 2;
    for (int i = 0; i < stride; i += 2) {
      Object existingKey = this.entries[i];
      if (existingKey.equals(key)) {
        Object value = this.entries[(i + 1)];
        if (i > 0) {
          System.arraycopy(this.entries, 0, this.entries, 2, i);
          this.entries[0] = key;
          this.entries[1] = value;
        }
        return value;
      }
    }
    this.lastMissedKey = key;
    return null;
  }

  public final synchronized Object remove(Object key) {
    int stride = this.size * 2;
    for (int i = 0; i < stride; i += 2) {
      Object existingKey = this.entries[i];
      if (existingKey.equals(key)) {
        Object value = this.entries[(i + 1)];
        this.size -= 1;

        int limit = this.size * 2;
        // Closes the gap: removing A from size 3 [A,a,B,b,C,c] shifts to [B,b,C,c] and nulls slots
        // 4 and 5.
        System.arraycopy(this.entries, i + 2, this.entries, i, limit - i);

        this.entries[limit] = null;
        limit++;
        this.entries[limit] = null;
        return value;
      }
    }
    return null;
  }

  public final synchronized boolean containsKey(Object key) {
    int stride = this.size * 2;
    for (int i = 0; i < stride; i += 2) {
      Object existingKey = this.entries[i];
      if (existingKey.equals(key)) {
        return true;
      }
    }
    this.lastMissedKey = key;
    return false;
  }

  public final synchronized void promote(Object key) {
    moveToFront(key);
  }

  /**
   * Returns the keys in recency order, newest first.
   */
  public final synchronized Object[] keys() {
    Object[] keyArray = new Object[this.size];
    int i = keyArray.length;
    while (i > 0) {
      i--;
      keyArray[i] = this.entries[(i * 2)];
    }
    return keyArray;
  }

  /**
   * Drops pairs from the end, so the pairs least recently put or promoted go first.
   */
  public final synchronized void trimTo(int maxSize) {
    while (this.size > maxSize) {
      int i = this.size * 2;
      this.entries[(--i)] = null;
      this.entries[(i - 1)] = null;
      this.size -= 1;
    }
  }

  public final boolean isEmpty() {
    if (this.size == 0) {
      return true;
    }
    return false;
  }
}
