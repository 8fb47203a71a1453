package com.torbedor.iReader.adThird;

/**
 * What an element shown to the user is, for its exposure event: where it is shown, what kind of
 * item it is and its style.
 */
public class BookEvent {

    private String showLocation;
    private String itemType;
    private String resStyle;

    public String getShowLocation() {
        return showLocation;
    }

    public void setShowLocation(String showLocation) {
        this.showLocation = showLocation;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getResStyle() {
        return resStyle;
    }

    public void setResStyle(String resStyle) {
        this.resStyle = resStyle;
    }
}
