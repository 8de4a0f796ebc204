package app.chain;

/** Switches read by the chain's links and code sequences. */
final class Config {

    /**
     * Only static switches, each returning a fixed value, so every branch they guard always goes
     * the same way.
     */
    private Config() {
    }

    /** Non-zero: links check their level, and resolve hands on to the parent. */
    static int validationFlag() {
        return 1;
    }

    /** Zero: lookup, register and release are handed on only to a parent that is there. */
    static int forwardFlag() {
        return 0;
    }

    /** Non-zero: each kind of a code sequence is shown on its own. */
    static int primaryFlag() {
        return 1;
    }

    /** Zero: a null code sequence is written as a single 0. */
    static int secondaryFlag() {
        return 0;
    }
}
