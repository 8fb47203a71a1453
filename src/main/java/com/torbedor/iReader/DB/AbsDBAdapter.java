package com.torbedor.iReader.DB;

public abstract class AbsDBAdapter {
}
