package zalverel.cartoon;

/**
 * Drives the reading of one comic; ActivityCartoon keeps one for its book.
 */
public class CartoonReadController {
}
