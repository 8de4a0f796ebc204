/*
 * Reads a packed run of byte pairs out of a shared byte array, starting at an offset: the byte at
 * the offset holds the pair count, and pair n sits at offset+2n+1 (kind) and offset+2n+2 (value).
 * toString renders the pairs as text according to a configuration flag. visit copies the whole
 * record, count byte included, to a Visitor.
 */
package app.chain;

public final class CodeSequence {
    private final int offset;
    private final byte[] bytes;

    /**
     * Stores the caller's array itself rather than a copy, so later writes to that array show
     * through here.
     */
    CodeSequence(final byte[] bytes, final int offset) {
        this.bytes = bytes;
        this.offset = offset;
    }

    /**
     * The count byte is read as a signed Java byte, so stored values above 127 come back negative.
     */
    public int count() {
        return bytes[offset];
    }

    /**
     * With offset 4 and n = 1, the kind is read from bytes[7] and the matching value from
     * bytes[8].
     */
    public int getKindAt(int n) {
        return bytes[offset + 2 * n + 1];
    }

    public int getValueAt(int n) {
        return bytes[offset + 2 * n + 2];
    }

    @Override
    public String toString() {
        final int count = this.count();
        final int flag = Config.primaryFlag();
        final StringBuilder sb = new StringBuilder(count * 2);
        int i = 0;
        while (i < count) {
            // with the flag clear every case falls through into the next one
            switch (this.getKindAt(i)) {
                case 0: {
                    sb.append('[');
                    if (flag != 0) {
                        break;
                    }
                }
                case 1: {
                    sb.append('.');
                    if (flag != 0) {
                        break;
                    }
                }
                case 2: {
                    sb.append('*');
                    if (flag != 0) {
                        break;
                    }
                }
                case 3: {
                    // Kind 3 prints the pair's numeric value followed by a semicolon, so a value
                    // of 12 becomes 12;.
                    sb.append(this.getValueAt(i)).append(';');
                    if (flag != 0) {
                        break;
                    }
                }
                default: {
                    throw new AssertionError();
                }
            }
            ++i;
            if (flag == 0) {
                break;
            }
        }
        return sb.toString();
    }

    static void visit(final CodeSequence codeSequence, final Visitor visitor) {
        final int flag = Config.secondaryFlag();
        if (flag == 0 && codeSequence == null) {
            visitor.writeByte(0);
            if (flag == 0) {
                return;
            }
        }
        // One count byte plus two bytes per pair: a count of 3 gives a length of 7.
        final int length = codeSequence.bytes[codeSequence.offset] * 2 + 1;
        visitor.writeBytes(codeSequence.bytes, codeSequence.offset, length);
    }
}
