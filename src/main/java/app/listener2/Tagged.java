/*
 * Empty interface with no methods; Placeholder implements it.
 */
package app.listener2;

public interface Tagged {
}
