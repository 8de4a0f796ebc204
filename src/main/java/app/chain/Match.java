package app.chain;

/** What a link's lookup or resolve found. */
public class Match {
}
