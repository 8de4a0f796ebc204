/*
 * Holds a small table of DES-encrypted strings that are decrypted on demand, and uses them to
 * check the class file behind an object's class. The static initializer derives a key from
 * KEY_SEED, splits each encoded block into length-prefixed chunks and decrypts them into the
 * table. decryptString later decrypts one entry with a caller-supplied key and caches the text.
 * verifyResource asks isExcludedClass whether the class is exempt; if it is not, it opens the
 * class's resource through its class loader and passes it to verifyClassHeader, which demands one
 * particular minor version.
 */
package app.chain;

import com.app.cipher.tables.SortedNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class StringTable {

    /**
     * Encrypted entries, one per chunk, stored as ISO-8859-1 strings so each char maps back to
     * exactly one byte.
     */
    private static final String[] encryptedStrings;
    /**
     * Shares indexes with encryptedStrings; an entry stays null until decryptString fills it.
     */
    private static final String[] decryptedCache;

    /**
     * Base value that each method XORs with its own constant to get its working key.
     */
    private static final long KEY_SEED;

    static {
        KEY_SEED = SortedNode.create(3133793303800841526L,
                4437107951390686652L, null).advance(15100756991004L);
        try {
            final long key = KEY_SEED ^ 0x45789f9122ebL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            // Spreads the long over the eight key bytes, most significant first:
            // 0x0102030405060708 becomes bytes 01 through 08.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // The same fixed IV is used for every chunk, so each chunk decrypts on its own without
            // depending on the one before.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] strings = new String[11];
            int count = 0;
            // each chunk after the first is preceded by a char holding its length
            final String firstBlock = "";
            final int firstLength = "".length();
            char chunkLength = '\u0010';
            int position = -1;
            while (true) {
                // Steps past the length char; before the first chunk this moves position from -1
                // to 0, since that chunk's length comes from the initial value.
                position++;
                strings[count++] = decodeModifiedUtf8(cipher.doFinal(firstBlock.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
                // Stops once the next read would start at or past the end of the block; otherwise
                // the char at position gives the next chunk's length.
                if ((position += chunkLength) >= firstLength) {
                    break;
                }
                chunkLength = firstBlock.charAt(position);
            }
            final String secondBlock = "";
            final int secondLength = "".length();
            char secondChunkLength = '\u0018';
            int secondPosition = -1;
            while (true) {
                secondPosition++;
                strings[count++] = decodeModifiedUtf8(cipher.doFinal(secondBlock.substring(secondPosition, secondPosition + secondChunkLength).getBytes("ISO-8859-1"))).intern();
                if ((secondPosition += secondChunkLength) >= secondLength) {
                    break;
                }
                secondChunkLength = secondBlock.charAt(secondPosition);
            }
            encryptedStrings = strings;
            decryptedCache = new String[11];
        }
        catch (Throwable t) {
            // Any failure, checked or not, escapes the initializer, so the class fails to
            // initialize and its table is never set.
            throw rethrow(t);
        }
    }

    /**
     * Static initializers run in textual order, so this map is assigned only after the block
     * above, which therefore must not reach decryptString. It maps a thread id to that thread's
     * cipher, key factory and IV.
     */
    private static final Map threadCiphers = new HashMap(13);

    static void verifyResource(final Object o) throws Throwable {
        long key = KEY_SEED ^ 0x1E20DB6BA48BL;
        // Turns a binary name such as a.b.C into the slash-separated resource form a/b/C used by
        // class loaders.
        final String internalName = o.getClass().getName().replace('.', '/');
        try {
            if (!isExcludedClass(internalName)) {
                // The key is chained, building on the first XOR, so both constants must change
                // together to keep the same result.
                key = 0xCE3CC3FDBCD3951L ^ key;
                // The resource name is the internal name plus a decrypted suffix;
                // verifyClassHeader rejects a resource that is not found.
                verifyClassHeader(o.getClass().getClassLoader().getResourceAsStream(internalName + decryptString(31587, key)));
            }
        }
        catch (IllegalStateException cause) {
            throw propagate(cause);
        }
    }

    static boolean isExcludedClass(final String internalName) throws Throwable {
        long key = KEY_SEED ^ 0x295CABFE2FFEL;
        final int flag = Config.primaryFlag();
        boolean matched;
        try {
            // with the flag clear the class name itself is used inside the patterns
            String fragment = internalName;
            if (flag != 0) {
                // With the flag set, names outside a decrypted prefix are never exempt.
                if (!internalName.startsWith(decryptString(6408, 0x4802DBF96F9D04DL ^ key))) {
                    return false;
                }
                fragment = decryptString(15963, 0x3DE87C9E4CBC7716L ^ key);
            }
            matched = internalName.contains(decryptString(31155, 0xFE5C3134FE1B0F5L ^ key));
            if (flag == 0) {
                return matched;
            }
            if (matched) {
                return true;
            }
            // Each pattern wraps fragment between a decrypted prefix and suffix and must match the
            // whole name, as Pattern.matches requires.
            matched = Pattern.matches(decryptString(8203, 0x32F282CC74CA6944L ^ key) + fragment + decryptString(5270, 0x914FBD49F01DDD5L ^ key), internalName);
            if (flag == 0) {
                return matched;
            }
            if (matched) {
                return true;
            }
            matched = Pattern.matches(decryptString(20847, 0x43E9E004CA92182FL ^ key) + fragment + decryptString(5837, 0x642150A93062DF83L ^ key), internalName);
            if (flag == 0) {
                return matched;
            }
            return matched;
        }
        catch (IllegalStateException cause) {
            throw propagate(cause);
        }
    }

    static void verifyClassHeader(final InputStream inputStream) throws Throwable {
        long key = KEY_SEED ^ 0x27D7DCA5789CL;
        final int flag = Config.primaryFlag();
        try {
            if (inputStream == null) {
                throw new IllegalStateException(decryptString(14425, 0x737764954A23A67FL ^ key));
            }
        }
        catch (Throwable cause) {
            throw propagate(cause);
        }
        int minorVersion;
        try {
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            try {
                // Skips the four-byte magic number; in a class file, the unsigned short that
                // follows is the minor version.
                dataInputStream.readInt();
                minorVersion = dataInputStream.readUnsignedShort();
            }
            catch (Throwable t) {
                try {
                    dataInputStream.close();
                }
                catch (Throwable closeError) {
                    // a second close is only attempted when the flag is clear
                    if (flag == 0) {
                        dataInputStream.close();
                    }
                }
                // The first failure is rethrown after closing, so a close error does not replace
                // it; an IOException then becomes an IllegalStateException below.
                throw t;
            }
            dataInputStream.close();
        }
        catch (IOException cause) {
            throw new IllegalStateException(decryptString(32121, 0x7EBF9B2EA26CE35AL ^ key), cause);
        }
        try {
            // readUnsignedShort yields 0 to 65535, so only the largest possible value passes.
            if (minorVersion != 65535) {
                throw new IllegalStateException(decryptString(23930, 0x59FFEB0DAF15435AL ^ key));
            }
        }
        catch (Throwable cause) {
            throw propagate(cause);
        }
    }

    /**
     * Returns its argument unchanged, so callers can write throw propagate(e) and keep the
     * original exception type.
     */
    private static Throwable propagate(final Throwable t) {
        return t;
    }

    private static String decodeModifiedUtf8(final byte[] bytes) {
        final char[] chars = new char[bytes.length];
        final int length = bytes.length;
        int i = 0;
        int count = 0;
        while (i < length) {
            // Masking with 0xFF turns the signed byte into the range 0 to 255 before the range
            // checks.
            final int value = bytes[i] & 0xFF;
            // Bytes below 192, including stray continuation bytes 128 to 191, are copied as single
            // chars.
            if (value < 192) {
                chars[count++] = (char)value;
            }
            else if (value < 224) {
                ++i;
                // Two-byte form: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                chars[count++] = (char)((value & 0x1F) << 6 | bytes[i] & 0x3F);
            }
            else if (i < length - 2) {
                ++i;
                final int high = (value & 0xF) << 12 | (bytes[i] & 0x3F) << 6;
                ++i;
                chars[count++] = (char)(high | bytes[i] & 0x3F);
            }
            ++i;
        }
        // count can fall below bytes.length, because each multi-byte sequence yields one char.
        return new String(chars, 0, count);
    }

    private static String decryptString(final int id, final long key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key's low 15 bits and a fixed mask scramble the id into a table index, so each id
        // must be passed with its matching key; a mismatched pair lands on another entry or
        // outside the table.
        final int index = id ^ (int)(key & 0x7FFFL) ^ 0x3A31;
        if (StringTable.decryptedCache[index] == null) {
            Object[] state;
            try {
                // cipher objects are kept per thread
                final Long threadId = Thread.currentThread().getId();
                state = (Object[])StringTable.threadCiphers.get(threadId);
                if (state == null) {
                    state = new Object[3];
                    state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    state[1] = SecretKeyFactory.getInstance("DES");
                    state[2] = new IvParameterSpec(new byte[8]);
                    StringTable.threadCiphers.put(threadId, state);
                }
            }
            catch (Exception cause) {
                throw new RuntimeException("", cause);
            }
            final byte[] keyBytes = new byte[8];
            // Same most-significant-first byte spread as in the static initializer.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            final DESKeySpec keySpec = new DESKeySpec(keyBytes);
            final SecretKey secret = ((SecretKeyFactory)state[1]).generateSecret(keySpec);
            ((Cipher)state[0]).init(Cipher.DECRYPT_MODE, secret, (IvParameterSpec)state[2]);
            final byte[] bytes = StringTable.encryptedStrings[index].getBytes("ISO-8859-1");
            StringTable.decryptedCache[index] = decodeModifiedUtf8(((Cipher)state[0]).doFinal(bytes));
        }
        // Later calls for the same index return the cached text without touching the cipher.
        return StringTable.decryptedCache[index];
    }

    /**
     * The generic cast lets a checked Throwable be thrown without being declared, and because the
     * cast is erased the original object is thrown unchanged. The RuntimeException return type
     * only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
