/*
 * Forwards lookup, resolve, register and release calls up a chain of parent links, with Config
 * flags deciding whether forwarding, level checks and resource verification happen. Exception
 * messages come from a small encrypted string table. The static initializer decrypts
 * length-prefixed chunks into cipherTexts with a key derived from the class-wide key. decrypt then
 * decrypts one entry a second time with a per-call key and caches the text in decryptedCache. DES
 * objects used by decrypt are kept per thread in threadCiphers, keyed by thread id.
 */
package app.chain;

import com.app.cipher.tables.SortedNode;

/**
 * A link in a chain of delegates. Each call is forwarded to the parent link
 * when there is one.
 */
public abstract class ChainLink {
    protected final int level;
    protected ChainLink parent;

    /**
     * Class-wide value; every salt in this class and the table key are made by XOR-ing it with a
     * constant.
     */
    private static final long key = SortedNode
            .create(4830202633072029730L, -6079586445932852911L, null)
            .advance(96514785883458L);

    /** Partly decrypted string table, filled by the static initializer. */
    private static final String cipherTexts[];

    /** Decrypted string cache. */
    private static final String decryptedCache[];

    /** DES decryption ciphers, one set per thread. */
    private static final java.util.Map threadCiphers = new java.util.HashMap(13);

    /** Initialize the string table. */
    static {
        // Any failure here, checked or not, leaves through rethrow, so the class fails to
        // initialize.
        try {
            long cipherKey = key ^ 0x77514ae2da66L;

            final javax.crypto.Cipher cipher = javax.crypto.Cipher
                    .getInstance("DES/CBC/PKCS5Padding");
            final javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory
                    .getInstance("DES");

            final byte keyBytes[] = new byte[8];
            keyBytes[0] = (byte) (cipherKey >>> 56);
            // Fills keyBytes with the long's bytes, most significant first: shifting left by i*8
            // and then unsigned right by 56 isolates byte i. For example, 0x0102030405060708L
            // gives bytes 01 through 08.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (cipherKey << (i * 8) >>> 56);
            }
            final javax.crypto.spec.DESKeySpec dks = new javax.crypto.spec.DESKeySpec(
                    keyBytes);

            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(dks),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));

            // Decode entries. Chunks are length-prefixed; the first length is fixed.

            final String strings[] = new String[2];
            int count = 0;
            final String packed = "";
            final int length = "".length();
            // A char used as a number, so the first chunk is 56 characters long. Each later length
            // is the char that follows a chunk.
            char chunkLength = '8';
            int si = -1;

            // si starts at -1 and is incremented to the start of a chunk. After decryption it
            // moves past the chunk onto the next length char, and the next pass's increment skips
            // that char.
            while (si + 1 < length) {
                si++;

                // Decrypt and store.

                final byte buf[] = cipher.doFinal(packed
                        .substring(si, si + chunkLength)
                        .getBytes("ISO-8859-1"));
                // strings has two slots, so the packed data must hold at most two chunks.
                strings[count++] = decodeBytes(buf).intern();

                if ((si += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(si);
            }

            cipherTexts = strings;
            decryptedCache = new String[2];
        }
        catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Builds a root link with no parent.
     */
    public ChainLink(final int level) throws Throwable {
        this(level, null);
    }

    public ChainLink(final int level, final ChainLink parent) throws Throwable {
        final long salt = key ^ 0x40306869f304L;
        // With a zero flag, any level is accepted and only 589824 triggers verification. With a
        // non-zero flag, the level must be one of the seven listed values, and only 17432576 is
        // verified.
        final int flag = Config.validationFlag();

        // Only the known level values are accepted; the last one also gets verified.
        int expected;
        if (flag == 0) {
            expected = 589824;
        }
        else if (level == 589824 || level == 524288 || level == 458752
                || level == 393216 || level == 327680 || level == 262144
                || level == 17432576) {
            expected = 17432576;
        }
        else {
            // The message is a decrypted table entry with the rejected level appended.
            throw new IllegalArgumentException(decrypt(25443,
                    0x63c24d935f84a16eL ^ salt) + level);
        }

        if (level == expected) {
            // Runs before level and parent are assigned, so verifyResource sees this object with
            // those fields still unset.
            StringTable.verifyResource(this);
        }

        this.level = level;
        this.parent = parent;
    }

    public Match lookup(final String name, final boolean simple) throws Throwable {
        // Returns null when the flag is zero and there is no parent. Otherwise the parent answers.
        final int flag = Config.forwardFlag();
        final ChainLink up = parent;
        if (flag != 0 || up != null) {
            return up.lookup(name, simple);
        }
        return null;
    }

    public Match resolve(final int kind, final CodeSequence code,
            final String name, final boolean ignore) throws Throwable {
        final long salt = key ^ 0x421aac88120dL;
        final int flag = Config.validationFlag();

        ChainLink up = this;

        // With a non-zero flag, levels below 327680 are refused. Other levels skip this link and
        // ask the parent, and null is returned at the root.
        if (flag != 0) {
            if (up.level < 327680) {
                throw new UnsupportedOperationException(decrypt(6590,
                        0x34bec8b87ecbbabbL ^ salt));
            }
            up = parent;
            if (up == null) {
                return null;
            }
        }

        return up.resolve(kind, code, name, ignore);
    }

    public void register(final Listener listener) {
        // Passes the listener to the parent. With a zero flag at the root it does nothing.
        final int flag = Config.forwardFlag();
        final ChainLink up = parent;
        if (flag != 0 || up != null) {
            up.register(listener);
        }
    }

    /**
     * Release is passed on to the parent link in the same way as register.
     */
    public void release() {
        final int flag = Config.forwardFlag();
        final ChainLink up = parent;
        if (flag != 0 || up != null) {
            up.release();
        }
    }

    /** Convert an array of UTF-8 bytes to a string. */
    private static String decodeBytes(final byte bytes[]) {

        // One char per byte is enough, because every decoded char consumes at least one byte. p
        // counts the chars actually written.
        final char chars[] = new char[bytes.length];

        // UTF-8 decode.

        int ch;
        int p = 0;

        for (int i = 0, is = bytes.length; i < is; i++) {
            ch = bytes[i] & 0xff;

            // Lead bytes below 0xc0, including stray continuation bytes, are taken as one char
            // each.
            if (ch < 0xc0) {
                chars[p++] = (char) ch;
            }
            else if (ch < 0xe0) {
                // Two-byte form: 5 bits from the lead byte and 6 from the next. For example, C3 A9
                // gives (0x03<<6)|0x29 = 0xE9.
                ch = (ch & 0x1f) << 6;
                ch |= bytes[++i] & 0x3f;
                chars[p++] = (char) ch;
            }
            else {
                // Three-byte form needs two more bytes. If fewer remain, the lead byte is dropped.
                if (i < bytes.length - 2) {
                    ch = (ch & 0xf) << 12;
                    ch |= (bytes[++i] & 0x3f) << 6;
                    ch |= bytes[++i] & 0x3f;
                    chars[p++] = (char) ch;
                }
            }
        }
        return new String(chars, 0, p);
    }

    /** Get a string entry. */
    private static String decrypt(final int id, final long stringKey)
            throws javax.crypto.BadPaddingException,
            javax.crypto.IllegalBlockSizeException,
            java.security.InvalidKeyException,
            java.security.spec.InvalidKeySpecException,
            java.io.UnsupportedEncodingException,
            java.security.InvalidAlgorithmParameterException {

        // Maps the id to an index into both tables using the low 15 bits of the string key. The
        // result must be 0 or 1.
        int i = id ^ (int) (stringKey & 0x7fff) ^ 0x1946;

        // Valid key?

        if (decryptedCache[i] == null) {

            javax.crypto.Cipher cipher = null;
            javax.crypto.SecretKeyFactory keyFactory = null;
            javax.crypto.spec.IvParameterSpec parms = null;

            // Get ciphers.

            try {
                final Long thrId = Long.valueOf(Thread.currentThread().getId());
                // The cipher objects are created once per thread and reused, because each
                // decryption re-initializes the cipher with its own key.
                Object cipherable[] = (Object[]) threadCiphers.get(thrId);
                if (cipherable == null) {
                    cipherable = new Object[]
                    {
                            javax.crypto.Cipher
                                    .getInstance("DES/CBC/PKCS5Padding"),
                            javax.crypto.SecretKeyFactory.getInstance("DES"),
                            new javax.crypto.spec.IvParameterSpec(new byte[8])
                    };
                    threadCiphers.put(thrId, cipherable);
                }
                cipher = (javax.crypto.Cipher) cipherable[0];
                keyFactory = (javax.crypto.SecretKeyFactory) cipherable[1];
                parms = (javax.crypto.spec.IvParameterSpec) cipherable[2];
            }
            catch (final Exception e) {
                throw new RuntimeException("", e);
            }

            // Create decode key.

            final byte keyBytes[] = new byte[8];
            // The key bytes are taken in the same order as in the static initializer.
            keyBytes[0] = (byte) (stringKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (stringKey << (j * 8) >>> 56);
            }
            final javax.crypto.spec.DESKeySpec dks = new javax.crypto.spec.DESKeySpec(
                    keyBytes);
            final javax.crypto.SecretKey desKey = keyFactory.generateSecret(dks);

            // Decrypt.

            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, desKey, parms);

            // The entry is re-encoded as ISO-8859-1 so each char becomes exactly one byte again
            // before decryption.
            final byte buf[] = cipher.doFinal(cipherTexts[i]
                    .getBytes("ISO-8859-1"));

            decryptedCache[i] = decodeBytes(buf);
        }

        return decryptedCache[i];
    }

    /** Throws any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
