package com.torbedor.iReader.DB;

public class DBAdapter extends AbsDBAdapter {
    public static DBAdapter getInstance() { return null; }
}
