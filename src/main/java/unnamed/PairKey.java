/*
 * Key over two strings whose equals and hashCode use only first and second, treating null as an
 * ordinary value, so keys that differ only in third are equal.
 */
package unnamed;

/**
 * Key made of two strings. The optional third string takes no part in
 * equality or hashing.
 */
public final class PairKey {
    public String first;
    public String second;
    public String third;

    public PairKey(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public PairKey(String first, String second, String third) {
        this(first, second);
        this.third = third;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PairKey)) {
            return false;
        } else {
            PairKey other;
            if (CommonUtils.equalObjects((other = (PairKey)obj).first, first) && 
                CommonUtils.equalObjects(other.second, second)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public final String toString() {
        return "[" + first + "," + second + "]";
    }

    /**
     * Computes 37 * (17 + h(first)) + h(second) with null hashing to 0; two nulls give 629. The
     * fields are public, so changing first or second while the key sits in a hash table makes it
     * unfindable.
     */
    public final int hashCode() {
        int result = 17;
        int hash  =  37 * (result + (first== null ? 0 : first.hashCode()));
        return (hash + (second== null ? 0 : second.hashCode()));
    }
}
