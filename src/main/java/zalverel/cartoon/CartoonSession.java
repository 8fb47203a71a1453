package zalverel.cartoon;

/**
 * One opening of a comic in the reader; ActivityCartoon keeps it for the book it shows.
 */
public class CartoonSession {
}
