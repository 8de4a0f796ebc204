/*
 * Stand-in for the string-cipher runtime, which is outside code and not to be had.
 * It derives a key from its arguments and decodes nothing.
 */
package com.app.cipher.tables;

public final class SortedNode {
    private final long seed;

    private SortedNode(final long seed) {
        this.seed = seed;
    }

    public static SortedNode create(final long first, final long second, final Object context) {
        return new SortedNode(first ^ Long.rotateLeft(second, 17) ^ java.util.Objects.hashCode(context));
    }

    public long advance(final long step) {
        return seed ^ step;
    }
}
