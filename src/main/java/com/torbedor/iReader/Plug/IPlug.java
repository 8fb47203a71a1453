package com.torbedor.iReader.Plug;

/**
 * The main class of a plugin, which the program hands its platform.
 */
public interface IPlug {

    void setPlatform(IPlatform platform);
}
