/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * the images of a picture gallery in a book page, with their titles.
 */
package com.torbedor.iReader.JNI.engine;

import java.util.ArrayList;

public class JNIGalleryImageInfo {
    public ArrayList<String> galleryImages = new ArrayList<String>();
    public ArrayList<String> galleryMainTitles = new ArrayList<String>();
    public ArrayList<String> gallerySubTitles = new ArrayList<String>();

    public ArrayList<String> getGalleryImages() {
        return galleryImages;
    }

    public ArrayList<String> getGalleryMainTitles() {
        return galleryMainTitles;
    }

    public ArrayList<String> getGallerySubTitles() {
        return gallerySubTitles;
    }
}
