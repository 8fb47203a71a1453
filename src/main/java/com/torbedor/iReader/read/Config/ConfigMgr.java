package com.torbedor.iReader.read.Config;

public class ConfigMgr {
    public static ConfigMgr getInstance() { return null; }
}
