/*
 * Turns a text sequence into the signature string that AdManager adds to request bodies.
 */
package app.ad;

public interface Signer {

    String sign(String seq);

}
