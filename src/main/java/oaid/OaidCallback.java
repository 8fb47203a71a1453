/*
 * Callback interface for an ID lookup's result or its failure.
 */
package oaid;

public interface OaidCallback {
    void onSuccess(String chanel, String oaid);
    void onFailure(Exception e);
}
