package app.chain;

import java.util.Arrays;

/** A byte sink: appends what it is given to a growing byte array. */
final class Visitor {
    byte[] bytes = new byte[0];

    void writeByte(final int value) {
        writeBytes(new byte[] {(byte) value}, 0, 1);
    }

    void writeBytes(final byte[] source, final int offset, final int length) {
        final int size = bytes.length;
        // Grows by exactly length on each write, so every append copies all earlier bytes.
        bytes = Arrays.copyOf(bytes, size + length);
        System.arraycopy(source, offset, bytes, size, length);
    }
}
