package com.torbedor.iReader.cache.base;

public class ErrorVolley {
}
