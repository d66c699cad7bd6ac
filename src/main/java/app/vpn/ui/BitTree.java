/*
 * Growable bit list stored 64 bits per node, where a position past 63 is passed down the child
 * chain with 64 subtracted. insertBit and removeBit shift bits across node boundaries so positions
 * stay contiguous: the top bit is carried into the child's bit 0, or the child's bit 0 is pulled
 * back into bit 63. isSet, setBit, insertBit and removeBit past the current end create empty nodes
 * on demand through ensureChild, while clearBit and countBefore stop at the last node.
 */
package app.vpn.ui;

/**
 * Bit sequence of any length stored as a chain of 64-bit words. Index i is in this word when i <
 * 64, otherwise at i - 64 in child. kind 2 marks a chain node. Other kinds are a plain pair of
 * child and bits: kind 0 a pairing invite (code, expiry in epoch seconds), kind 1 a cached app list
 * (list, expiry in elapsed realtime).
 */
public final class BitTree {
    public final int kind;
    public long bits;
    public Object child;

    public BitTree(Object child, long bits, int kind) {
        this.kind = kind;
        this.child = child;
        this.bits = bits;
    }

    public void clearBit(int i) {
        if (i < 64) {
            this.bits &= ~(1L << i);
            return;
        }
        BitTree next = (BitTree) this.child;
        if (next != null) {
            next.clearBit(i - 64);
        }
    }

    /**
     * Counts the set bits at positions below i, adding whole words while i is 64 or more; for
     * example, bits 0b1011 with i = 2 use mask 0b11 and give 2.
     */
    public int countBefore(int i) {
        BitTree next = (BitTree) this.child;
        if (next != null) {
            if (i >= 64) {
                return (Long.bitCount(this.bits) + next.countBefore(i - 64));
            }
            long mask = (1L << i) - 1;
            return Long.bitCount(this.bits & mask);
        }
        if (i < 64) {
            long mask = (1L << i) - 1;
            return Long.bitCount(this.bits & mask);
        }
        // With no further node, an index at or past 64 counts the whole word.
        return Long.bitCount(this.bits);
    }

    public void ensureChild() {
        if (this.child == null) {
            this.child = new BitTree();
        }
    }

    /**
     * Reading past the end allocates empty nodes down to the index, so a read can lengthen the
     * chain, and a bit that was never set reads as false.
     */
    public boolean isSet(int i) {
        if (i < 64) {
            return (this.bits & (1L << i)) != 0;
        }
        ensureChild();
        return ((BitTree) this.child).isSet(i - 64);
    }

    public BitTree() {
        this.kind = 2;
        this.bits = 0L;
    }

    public void insertBit(int i, boolean value) {
        if (i < 64) {
            // Bit 63 is about to be shifted out, so it is saved for insertion at the child's
            // position 0.
            boolean carry = (this.bits & Long.MIN_VALUE) != 0;
            long lowMask = (1L << i) - 1;
            // Bits at i and above move up one place and bits below i stay put; with bits 0b101 and
            // i = 1 the high part 0b100 becomes 0b1000, the low part 0b1 is kept, and the result
            // 0b1001 leaves bit 1 free for the value.
            this.bits = ((this.bits & (~lowMask)) << 1) | (this.bits & lowMask);
            if (value) {
                setBit(i);
            } else {
                clearBit(i);
            }
            // An existing child must shift as well even when the carry is false, so that every
            // later position moves up by one.
            if (carry || this.child != null) {
                ensureChild();
                ((BitTree) this.child).insertBit(0, carry);
                return;
            }
            return;
        }
        ensureChild();
        ((BitTree) this.child).insertBit(i - 64, value);
    }

    public boolean removeBit(int i) {
        boolean removed;
        if (i < 64) {
            long bit = 1L << i;
            removed = (this.bits & bit) != 0;
            // The removed bit is cleared before the rotation, so the empty slot wraps to bit 63;
            // for bits 0b1101 and i = 2, cleared is 0b1001, the high part 0b1000 rotates to 0b100,
            // and the result is 0b101.
            long cleared = this.bits & ~bit;
            long lowMask = bit - 1;
            this.bits = (cleared & lowMask) | Long.rotateRight(~lowMask & cleared, 1);
            BitTree next = (BitTree) this.child;
            if (next != null) {
                // The child's first bit fills the vacated bit 63 and is then removed from the
                // child, so the whole tail shifts down by one.
                if (next.isSet(0)) {
                    setBit(63);
                }
                next.removeBit(0);
            }
        } else {
            ensureChild();
            removed = ((BitTree) this.child).removeBit(i - 64);
        }
        return removed;
    }

    public void clearAll() {
        this.bits = 0L;
        BitTree next = (BitTree) this.child;
        if (next != null) {
            next.clearAll();
        }
    }

    public void setBit(int i) {
        if (i < 64) {
            this.bits |= 1L << i;
        } else {
            ensureChild();
            ((BitTree) this.child).setBit(i - 64);
        }
    }

    /**
     * Chain nodes print the deeper words first, joined by "xx"; Long.toBinaryString drops leading
     * zeros, so the printed word widths vary.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 2:
                if (this.child == null) {
                    return Long.toBinaryString(this.bits);
                }
                String prefix = this.child.toString();
                return prefix + "xx" + Long.toBinaryString(this.bits);
            default:
                return super.toString();
        }
    }
}
