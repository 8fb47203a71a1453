package com.torbedor.iReader.message.data;

/**
 * An item of a module list; its style name picks the view that shows it.
 */
public abstract class BaseHolderBean {

    public abstract String getStyleName();
}
