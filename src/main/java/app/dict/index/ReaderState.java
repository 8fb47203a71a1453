/*
 * Has no fields, and its constructor ignores the reader it receives.
 */
package app.dict.index;

public final class ReaderState {
    public ReaderState(DictFileReader dictFileReader) {
    }
}
