package com.torbedor.iReader.read.ui;

/**
 * Splits a view into tap areas. Nine is a grid of three by three equal cells, numbered one to nine
 * row by row from the top left; Nine_Five is the middle one.
 */
public class GestureArea {

    public enum AreaType {
        Nine
    }

    public enum Area {
        Nine_One, Nine_Two, Nine_Three, Nine_Four, Nine_Five, Nine_Six, Nine_Seven, Nine_Eight, Nine_Nine
    }

    /** The cell of (x, y) in a view of width by height; points on or past an edge fall in the edge cells. */
    public static Area getArea(AreaType type, int width, int height, int x, int y) {
        int column = width <= 0 ? 0 : Math.max(0, Math.min(2, x * 3 / width));
        int row = height <= 0 ? 0 : Math.max(0, Math.min(2, y * 3 / height));
        return Area.values()[row * 3 + column];
    }
}
