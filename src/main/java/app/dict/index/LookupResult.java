/*
 * data is the shared entry buffer; length is the entry size or a status code.
 */
package app.dict.index;

public final class LookupResult {
    public byte[] data;
    public int length;
}
