package com.torbedor.iReader.cache;

public class ImageContainer {
}
