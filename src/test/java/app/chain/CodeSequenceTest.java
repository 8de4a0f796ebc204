/*
 * Checks how a code sequence is shown as text and what it writes to a Visitor, from a given offset
 * or for null.
 */
package app.chain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CodeSequenceTest {

    @Test
    public void eachKindIsShownAsItsText() {
        assertEquals("[.*7;", new CodeSequence(new byte[] {4, 0, 0, 1, 0, 2, 0, 3, 7}, 0).toString());
        // An unknown kind makes toString fail an assertion instead of printing.
        assertThrows(AssertionError.class, () -> new CodeSequence(new byte[] {1, 4, 0}, 0).toString());
    }

    @Test
    public void visitWritesTheCountAndItsPairsFromTheOffset() {
        final Visitor visitor = new Visitor();
        // Count 2 at offset 2 means 1 + 2 × 2 = 5 bytes are written; the 9s before and after are
        // left out.
        CodeSequence.visit(new CodeSequence(new byte[] {9, 9, 2, 3, 5, 1, 0, 9}, 2), visitor);
        assertArrayEquals(new byte[] {2, 3, 5, 1, 0}, visitor.bytes);
    }

    @Test
    public void visitWritesASingleZeroForNoSequence() {
        final Visitor visitor = new Visitor();
        CodeSequence.visit(null, visitor);
        assertArrayEquals(new byte[] {0}, visitor.bytes);
    }
}
