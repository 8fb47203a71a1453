package zalverel.extra;

/**
 * Extra features a reader screen carries beside its book; the comic reader keeps one field of it.
 */
public class ReaderExtension {
}
