package com.torbedor.iReader.dict;

/**
 * Result of a dictionary look-up.
 */
public interface TranslateWordListener {

    void TranslateOk(DictParaphrasisInfo info);

    void TranslateError();
}
