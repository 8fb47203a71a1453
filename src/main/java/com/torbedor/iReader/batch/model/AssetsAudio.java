package com.torbedor.iReader.batch.model;

import java.util.List;

/**
 * The chapters of an audio book the user owns, as the server lists them.
 */
public class AssetsAudio {
    public List<Integer> assetList;
}
