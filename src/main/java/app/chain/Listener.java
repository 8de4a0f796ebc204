package app.chain;

/** Handed to a link's register, and on to its parent. */
public class Listener {
}
