/*
 * Builds a two-link chain, a near link at 327680 over a caller's FarLink, and prints whether
 * lookup and resolve came back with the far link's own match, while register and release print
 * from the far end. It then shows a refused level, a code sequence's text, and the bytes visit
 * writes for it and for null.
 */
package app.chain;

import java.util.Arrays;

/** Runs each job once and prints what it returned. */
public class Example {

    /** A caller's own link at the far end of the chain. */
    static class FarLink extends ChainLink {
        /**
         * Compared by identity in main to show the near link passed the call on.
         */
        final Match match = new Match();

        FarLink() throws Throwable {
            super(393216);
        }

        @Override
        public Match lookup(final String name, final boolean simple) {
            return match;
        }

        @Override
        public Match resolve(final int kind, final CodeSequence code, final String name, final boolean ignore) {
            return match;
        }

        @Override
        public void register(final Listener listener) {
            System.out.println("far link registered " + listener);
        }

        @Override
        public void release() {
            System.out.println("far link released");
        }
    }

    public static void main(final String[] args) throws Throwable {
        final FarLink far = new FarLink();
        final ChainLink near = new ChainLink(327680, far) {
        };
        System.out.println("lookup returned the far link's match: " + (near.lookup("a.B", true) == far.match));
        System.out.println("resolve returned the far link's match: " + (near.resolve(1, null, "a.B", false) == far.match));
        near.register(new Listener());
        near.release();
        try {
            // 12345 is not a level the constructor takes, so it throws and the catch prints the
            // exception.
            new ChainLink(12345) {
            };
        }
        catch (final RuntimeException refused) {
            System.out.println("level 12345 refused: " + refused);
        }

        final CodeSequence code = new CodeSequence(new byte[] {3, 0, 0, 1, 0, 3, 7}, 0);
        System.out.println("code sequence text: " + code);
        final Visitor visitor = new Visitor();
        // Count 3 gives the count byte plus three pairs, all seven bytes of the array.
        CodeSequence.visit(code, visitor);
        System.out.println("visit wrote: " + Arrays.toString(visitor.bytes));
        final Visitor empty = new Visitor();
        // No sequence at all is written as a single 0.
        CodeSequence.visit(null, empty);
        System.out.println("visit(null) wrote: " + Arrays.toString(empty.bytes));
    }
}
