/*
 * Checks a chain link through anonymous subclasses: which levels its constructor takes, and that
 * lookup, resolve, register and release reach a parent that records them. Parent keeps every call
 * that reaches it, in order, so each test compares that list and the returned match against what
 * the near link should have passed on.
 */
package app.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChainLinkTest {

    /** A caller's own parent link that records what reaches it. */
    static class Parent extends ChainLink {
        /**
         * One shared instance, so assertSame can prove the near link returned exactly the parent's
         * match and not one of its own.
         */
        final Match match = new Match();
        /**
         * Holds names from lookup, kinds from resolve, listeners and a release marker, in arrival
         * order, for comparison with List.of.
         */
        final List<Object> calls = new ArrayList<>();

        Parent() throws Throwable {
            super(262144);
        }

        @Override
        public Match lookup(final String name, final boolean simple) {
            calls.add(name);
            return match;
        }

        @Override
        public Match resolve(final int kind, final CodeSequence code, final String name, final boolean ignore) {
            calls.add(kind);
            return match;
        }

        @Override
        public void register(final Listener listener) {
            calls.add(listener);
        }

        @Override
        public void release() {
            calls.add("release");
        }
    }

    /**
     * Builds a link through an empty anonymous subclass so each test picks its own level and
     * parent.
     */
    private static ChainLink link(final int level, final ChainLink parent) throws Throwable {
        return new ChainLink(level, parent) {
        };
    }

    @Test
    public void knownLevelsAreTakenAndAnUnknownOneIsRefused() throws Throwable {
        for (final int level : new int[] {262144, 327680, 393216, 458752, 524288, 589824}) {
            assertEquals(level, link(level, null).level);
        }
        // A level outside those six, such as 12345, must make construction throw.
        assertThrows(RuntimeException.class, () -> link(12345, null));
    }

    @Test
    public void lookupIsHandedToTheParentAndEndsInNull() throws Throwable {
        final Parent parent = new Parent();
        assertSame(parent.match, link(262144, parent).lookup("a.B", true));
        assertEquals(List.of("a.B"), parent.calls);
        // With no parent the chain ends here, so lookup gives null instead of failing.
        assertNull(link(262144, null).lookup("a.B", true));
    }

    @Test
    public void resolveIsHandedOnFromLevel327680AndRefusedBelow() throws Throwable {
        final Parent parent = new Parent();
        assertSame(parent.match, link(327680, parent).resolve(2, null, "a.B", false));
        assertEquals(List.of(2), parent.calls);
        // A link at 589824 with no parent also gives null.
        assertNull(link(589824, null).resolve(2, null, "a.B", false));
        // At 262144 resolve throws before it reaches the parent, which the size of one below
        // confirms.
        assertThrows(RuntimeException.class, () -> link(262144, parent).resolve(2, null, "a.B", false));
        assertEquals(1, parent.calls.size());
    }

    @Test
    public void registerAndReleaseReachTheParent() throws Throwable {
        final Parent parent = new Parent();
        final ChainLink near = link(458752, parent);
        final Listener listener = new Listener();
        near.register(listener);
        near.release();
        assertEquals(List.of(listener, "release"), parent.calls);
        // Release with no parent must simply return without throwing.
        link(458752, null).release();
    }
}
