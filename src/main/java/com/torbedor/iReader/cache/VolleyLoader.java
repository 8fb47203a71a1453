package com.torbedor.iReader.cache;

public class VolleyLoader {
    public static VolleyLoader getInstance() { return null; }
}
