/*
 * Marked deprecated and adds nothing to the activity it extends.
 */
package com.torbedor.iReader.online.ui;

@Deprecated
public class ActivityDictOnline extends ActivityOnline {
}
