/*
 * Looks up colors, strings, integers, booleans, drawables, dimensions and color state lists in an
 * optional theme Resources by mapping an app resource id to the same "type/entry" name under
 * THEME_PACKAGE, and falls back to the app's own Resources when no theme is set, theming is
 * disabled, or the name is missing. A registry of ThemeEntry records keyed by resource id caches
 * one color per registered resource, filled by refreshColors through getThemeColor. The XML
 * parsing methods walk color state list and drawable files and store ColorState records in
 * colorStates, flagging each color reference whose entry name matches a registered entry. So
 * registerEntries should run before parsing, and setThemeResources before any theme lookup can
 * succeed.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.IOException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeResources {

    /**
     * Bit flags stored in ColorState.flags and combined with OR; FLAG_SOLID and FLAG_STROKE are
     * set by shape parsing, FLAG_THEME by color state list parsing.
     */
    public static final int FLAG_NONE = 0x0;
    public static final int FLAG_SOLID = 0x1;
    public static final int FLAG_STROKE = 0x2;
    public static final int FLAG_THEME = 0x4;
    public static final String THEME_PACKAGE = "com.torbedor.theme";

    /**
     * Source of the app's own resources, used for every fallback lookup and for entry names.
     */
    public Context context;
    /**
     * Theme package resources; while null, every getter reads from context instead.
     */
    public Resources resources;
    /**
     * When true, getters ignore resources even if it is set.
     */
    public boolean disabled = false;
    // Parsed color references per resource id, keyed by item index
    public SparseArray<SparseArray<ColorState>> colorStates = new SparseArray<SparseArray<ColorState>>();

    /**
     * Registered entries keyed by resource id, so registering the same id twice replaces the first
     * entry.
     */
    public SparseArray<ThemeEntry> entries = new SparseArray<ThemeEntry>();

    public ThemeResources(Context context) {
        this.context = context;
    }

    /**
     * Overwrites every cached entry color with one value; a later refreshColors replaces these
     * with real lookups.
     */
    public void setAllEntryColors(int i) {
        for (int index = 0; index < entries.size(); index++) {
            entries.valueAt(index).color = i;
        }
    }

    // Resolves the resource with the same name inside the theme package
    private int getThemeResourceId(int resId) {
        // Callers catch NotFoundException and fall back to the app resources, so a zero id never
        // reaches the theme.
        if (resId == 0) {
            throw new Resources.NotFoundException("resource id is 0");
        }
        Resources res = IreaderApplication.getInstance().getApplicationContext().getResources();
        String nameSpace = res.getResourceName(resId);
        try {
            // getResourceName returns "package:type/entry"; keeping the text from the colon onward
            // swaps the package, e.g. "x:color/bg" becomes THEME_PACKAGE + ":color/bg". Without a
            // colon, substring(-1) throws and the name stays unchanged.
            nameSpace = THEME_PACKAGE + nameSpace.substring(nameSpace.indexOf(":"));
        } catch (Exception e) {
        }
        int identifier = 0;
        try {
            // With null type and package, getIdentifier needs the fully qualified name built
            // above; a missing name or any thrown error leaves 0, which callers treat as "use the
            // app resource".
            identifier = resources.getIdentifier(nameSpace, null, null);
        } catch (Throwable e) {
        }
        return identifier;
    }

    public String getResourceEntryName(int resId) {
        if (resId == 0) {
            return null;
        }
        String name;
        try {
            // App resources are tried first; the theme resources answer only for ids the app does
            // not know.
            name = context.getResources().getResourceEntryName(resId);
        } catch (Exception e) {
            name = resources.getResourceEntryName(resId);
        }
        return name;
    }

    /**
     * Searches the app's own package first and the theme package only if that yields 0; returns 0
     * when neither defines the name.
     */
    public int getThemeIdentifier(String name, String defType) {
        int id = 0;
        try {
            id = context.getResources().getIdentifier(name, defType, context.getPackageName());
        } catch (Exception e) {
        }
        if (id == 0) {
            try {
                id = resources.getIdentifier(name, defType, THEME_PACKAGE);
            } catch (Exception e) {
            }
        }
        return id;
    }

    /**
     * Static form of the name mapping for an arbitrary Resources; returns 0 for a zero id or null
     * resources, and unlike getThemeResourceId lets getIdentifier exceptions reach the caller.
     */
    public static int findThemeIdentifier(Resources resources, int resId) {
        if (resId == 0 || resources == null) {
            return 0;
        }
        Resources res = IreaderApplication.getInstance().getApplicationContext().getResources();
        String nameSpace = res.getResourceName(resId);
        try {
            nameSpace = THEME_PACKAGE + nameSpace.substring(nameSpace.indexOf(":"));
        } catch (Exception e) {
        }
        return resources.getIdentifier(nameSpace, null, null);
    }

    public void refreshColors() {
        for (int i = 0; i < entries.size(); i++) {
            ThemeEntry entry = entries.valueAt(i);
            // Clearing first means an exception from the lookup leaves this entry at 0 rather than
            // its old color, and stops the loop for later entries.
            entry.color = 0;
            entry.color = getThemeColor(entry.resourceId);
        }
    }

    /**
     * Each id's entry name comes from the app resources; isThemeEntry later matches parsed color
     * references against these names.
     */
    public void registerEntries(int... colorAttrs) {
        for (int i = 0; i < colorAttrs.length; i++) {
            ThemeEntry entry = new ThemeEntry();
            entry.resourceId = colorAttrs[i];
            if (context.getResources() != null) {
                entry.name = context.getResources().getResourceEntryName(colorAttrs[i]);
            }
            entries.put(entry.resourceId, entry);
        }
    }

    public int getThemeColor(int resId) {
        int color = 0;
        try {
            // Three paths: theme unset or disabled, theme lacks the name (id 0), or theme has it.
            // A NotFoundException from the zero-id check or from the theme lookup also falls back
            // to the app color.
            if (resources == null || disabled) {
                color = context.getResources().getColor(resId);
            } else {
                int nameToId = getThemeResourceId(resId);
                if (nameToId == 0) {
                    color = context.getResources().getColor(resId);
                } else {
                    color = resources.getColor(nameToId);
                }
            }
        } catch (NotFoundException e) {
            color = context.getResources().getColor(resId);
        }
        return color;
    }

    /**
     * Same resolution order as getThemeColor: app value when there is no theme or it is disabled,
     * theme value when the mapped name exists, app value when the theme lookup throws
     * NotFoundException.
     */
    public String getThemeString(int resId) {
        String text = null;
        int identifier = 0;
        if (resources == null || disabled) {
            text = context.getResources().getString(resId);
        } else {
            try {
                identifier = getThemeResourceId(resId);
                if (identifier == 0) {
                    text = context.getResources().getString(resId);
                } else {
                    text = resources.getString(identifier);
                }
            } catch (NotFoundException e) {
                text = context.getResources().getString(resId);
            }
        }
        return text;
    }

    /**
     * Follows the getThemeString pattern; a NotFoundException from the fallback inside the catch
     * is not caught again.
     */
    public int getThemeInteger(int resId) {
        int integer = 0;
        int identifier = 0;
        if (resources == null || disabled) {
            integer = context.getResources().getInteger(resId);
        } else {
            try {
                identifier = getThemeResourceId(resId);
                if (identifier == 0) {
                    integer = context.getResources().getInteger(resId);
                } else {
                    integer = resources.getInteger(identifier);
                }
            } catch (NotFoundException e) {
                integer = context.getResources().getInteger(resId);
            }
        }
        return integer;
    }

    /**
     * Follows the getThemeString pattern for boolean resources.
     */
    public boolean getThemeBoolean(int resId) {
        boolean z = false;
        int identifier = 0;
        if (resources == null || disabled) {
            z = context.getResources().getBoolean(resId);
        } else {
            try {
                identifier = getThemeResourceId(resId);
                if (identifier == 0) {
                    z = context.getResources().getBoolean(resId);
                } else {
                    z = resources.getBoolean(identifier);
                }
            } catch (NotFoundException e) {
                z = context.getResources().getBoolean(resId);
            }
        }
        return z;
    }

    // The boolean argument is not used
    public Drawable getThemeDrawable(int resId, boolean namespace) {
        Drawable drawable = null;
        int identifier = 0;
        if (resources == null || disabled) {
            // Drawables follow the same theme-then-app resolution as the other getters.
            drawable = context.getResources().getDrawable(resId);
        } else {
            try {
                identifier = getThemeResourceId(resId);
                if (identifier == 0) {
                    drawable = context.getResources().getDrawable(resId);
                } else {
                    drawable = resources.getDrawable(identifier);
                }
            } catch (NotFoundException e) {
                drawable = context.getResources().getDrawable(resId);
            }
        }
        return drawable;
    }

    /**
     * Returns the pixel size from whichever Resources supplies the value, using the same fallback
     * rules as the other getters.
     */
    public int getThemeDimensionPixelSize(int resId) {
        int dimensionPixelOffset = 0;
        int identifier = 0;
        if (resources == null || disabled) {
            dimensionPixelOffset = context.getResources().getDimensionPixelSize(resId);
        } else {
            try {
                identifier = getThemeResourceId(resId);
                if (identifier == 0) {
                    dimensionPixelOffset = context.getResources().getDimensionPixelSize(resId);
                } else {
                    dimensionPixelOffset = resources.getDimensionPixelSize(identifier);
                }
            } catch (NotFoundException e) {
                dimensionPixelOffset = context.getResources().getDimensionPixelSize(resId);
            }
        }
        return dimensionPixelOffset;
    }

    public void setThemeResources(Resources resources) {
        this.resources = resources;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public ColorStateList getThemeColorStateList(int resId) {
        ColorStateList stateList = null;
        if (resources != null && !disabled) {
            // Called outside the try, so a zero id lets NotFoundException escape this method
            // rather than reaching the fallback below.
            int themeResourceId = getThemeResourceId(resId);
            try {
                if (themeResourceId == 0) {
                    stateList = context.getResources().getColorStateList(resId);
                } else {
                    stateList = resources.getColorStateList(themeResourceId);
                }
            } catch (NotFoundException e) {
            }
        } else {
            try {
                stateList = context.getResources().getColorStateList(resId);
            } catch (NotFoundException e) {
            }
        }
        // Null here means both lookups failed or threw NotFoundException, which is swallowed
        // above.
        if (stateList == null) {
            // Fall back to a single-state list holding the plain color
            stateList = new ColorStateList(new int[1][1], new int[] {
                getThemeColor(resId)
            });
        }
        return stateList;
    }

    /**
     * Records the color references behind one color resource in colorStates under resId.
     */
    private void loadColorStateList(Resources themeRes, int resId) {
        TypedValue value = new TypedValue();
        // Resolving references makes value.resourceId the id the chain ends at, and value.string
        // the file path when the value is a file.
        themeRes.getValue(resId, value, true);
        // No file path means a plain color value, stored as one ColorState at index 0.
        if (TextUtils.isEmpty(value.string)) {
            SparseArray<ColorState> states = new SparseArray<ColorState>(1);
            ColorState state = new ColorState();
            state.flags = isThemeEntry(getResourceEntryName(value.resourceId)) ? FLAG_THEME : 0;
            state.solidId = value.resourceId;
            states.put(0, state);
            colorStates.put(resId, states);
            return;
        }
        if (value.string.toString().endsWith(".xml")) {
            try {
                // loadXmlResourceParser is reached by reflection because Resources does not expose
                // it publicly; it opens the compiled XML at the resolved path.
                Method method = Util.getMethod(themeRes.getClass(), "loadXmlResourceParser", String.class, int.class, int.class, String.class);
                XmlResourceParser parser = (XmlResourceParser) method.invoke(themeRes, value.string.toString(), resId, value.assetCookie, "colorstatelist");
                AttributeSet attrs = Xml.asAttributeSet(parser);
                int type;
                // Skips to the root element so parseColorStateItems starts with the parser on the
                // root tag.
                do {
                    type = parser.next();
                } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
                if (type != XmlPullParser.START_TAG) {
                    throw new XmlPullParserException("No start tag found");
                }
                parseColorStateItems(themeRes, parser, attrs, resId);
                parser.close();
                return;
            } catch (Exception e) {
            }
        }
    }

    private void parseColorStateItems(Resources res, XmlPullParser parser, AttributeSet attributeSet, int resId)
            throws XmlPullParserException, IOException {
        int index = 0;
        // Direct children of the root sit one level deeper than the root; an END_TAG above that
        // depth is the root's own closing tag and ends the loop.
        int depthLimit = parser.getDepth() + 1;
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                return;
            }
            int depth = parser.getDepth();
            if (depth < depthLimit && type == XmlPullParser.END_TAG) {
                return;
            }
            if (type == XmlPullParser.START_TAG && depth <= depthLimit) {
                if (parser.getName().equals("item")) {
                    // The AttributeSet is a live view of the parser, so this reads the attributes
                    // of the current item tag.
                    TypedArray a = res.obtainAttributes(attributeSet, new int[] {
                        android.R.attr.color
                    });
                    // An item without a color reference yields 0, getResourceEntryName returns
                    // null, and the item is stored unflagged.
                    int colorId = a.getResourceId(0, 0);
                    a.recycle();
                    int flags = isThemeEntry(getResourceEntryName(colorId)) ? FLAG_THEME : 0;
                    SparseArray<ColorState> states = colorStates.get(resId);
                    if (states == null) {
                        states = new SparseArray<ColorState>(1);
                        colorStates.put(resId, states);
                    }
                    ColorState state = new ColorState();
                    state.flags = flags;
                    state.solidId = colorId;
                    // Items are numbered in document order, so the n-th item is stored at index n
                    // for this resId.
                    states.put(index++, state);
                }
            }
        }
    }

    /**
     * Loads the drawable file for themeRes when nonzero, otherwise for resId, but stores results
     * under resId at themeIndex; all work uses the app resources and failures are only logged.
     */
    private void loadDrawableXml(int resId, int themeRes, int themeIndex) {
        try {
            TypedValue value = new TypedValue();
            int inResId = resId;
            if (themeRes != 0) {
                inResId = themeRes;
            }
            context.getResources().getValue(inResId, value, true);
            if (value.string.toString().endsWith(".xml")) {
                Method method = Util.getMethod(context.getResources().getClass(), "loadXmlResourceParser", String.class, int.class, int.class, String.class);
                XmlResourceParser parser = (XmlResourceParser) method.invoke(context.getResources(), value.string.toString(), inResId, value.assetCookie, "drawable");
                parseDrawable(context.getResources(), parser, resId, themeIndex);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Advances to the root element and hands it to parseDrawableElement; a document with no
     * element raises XmlPullParserException.
     */
    public void parseDrawable(Resources themeRes, XmlPullParser parser, int resId, int themeIndex) throws XmlPullParserException,
            IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG || type == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        parseDrawableElement(themeRes, parser, attrs, resId, themeIndex);
    }

    /**
     * Walks the direct item children of a selector; index counts every item, including ones that
     * record nothing, so indexes follow document order.
     */
    public void parseSelector(Resources res, XmlPullParser parser, AttributeSet attributeSet, int resId)
            throws XmlPullParserException, IOException {
        int index = 0;
        int depthLimit = parser.getDepth() + 1;
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                return;
            }
            int depth = parser.getDepth();
            if (depth < depthLimit && type == XmlPullParser.END_TAG) {
                return;
            }
            if (type == XmlPullParser.START_TAG && depth <= depthLimit && parser.getName().equals("item")) {
                TypedArray a = res.obtainAttributes(attributeSet, new int[] {
                    android.R.attr.drawable
                });
                // The drawable is inflated only to check whether the item has a drawable
                // attribute; an item without one must hold the drawable as a child tag instead.
                Drawable stateDrawable = a.getDrawable(0);
                int drawableId = a.getResourceId(0, 0);
                a.recycle();
                if (stateDrawable == null) {
                    do {
                        type = parser.next();
                    } while (type == 4);
                    if (type != XmlPullParser.START_TAG) {
                        throw new XmlPullParserException(parser.getPositionDescription() + ": <item> tag requires a 'drawable' attribute or "
                                + "child tag defining a drawable");
                    }
                    // The inline child is parsed in place, so a shape child is stored under resId
                    // at this item's index.
                    parseDrawableElement(res, parser, attributeSet, resId, index);
                } else if (drawableId != 0) {
                    // A referenced drawable file is loaded and parsed separately, storing its
                    // results at this item's index.
                    loadDrawableXml(resId, drawableId, index);
                }
                index++;
            }
        }
    }

    public void parseDrawableElement(Resources res, XmlPullParser parser, AttributeSet attributeSet, int resId, int index)
            throws XmlPullParserException, IOException {
        String name = parser.getName();
        // Only selector and shape roots are handled; any other root tag records nothing.
        switch (name) {
            case "selector":
                parseSelector(res, parser, attributeSet, resId);
                break;
            case "shape":
                parseShape(res, parser, attributeSet, resId, index);
                break;
        }
    }

    /**
     * Linear scan of registered entry names; a null name, as for a zero id, never matches.
     */
    private boolean isThemeEntry(String entryName) {
        for (int i = 0, count = entries.size(); i < count; i++) {
            ThemeEntry entry = entries.valueAt(i);
            if (entry.name.equals(entryName)) {
                return true;
            }
        }
        return false;
    }

    private void parseShape(Resources res, XmlPullParser parser, AttributeSet attributeSet, int resId, int index)
            throws XmlPullParserException, IOException {
        int depthLimit = parser.getDepth() + 1;
        // One ColorState collects both solid and stroke of this shape; flags are ORed, so a shape
        // whose solid and stroke colors are both registered gets 0x1 | 0x2 = 0x3.
        ColorState colorState = new ColorState();
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
            int depth = parser.getDepth();
            if (depth < depthLimit && type == XmlPullParser.END_TAG) {
                break;
            }
            if (type == XmlPullParser.START_TAG && depth <= depthLimit) {
                String name = parser.getName();
                // Only direct children of the shape are read, so solid or stroke tags nested
                // deeper are skipped.
                if (name.equals("solid")) {
                    TypedArray a = res.obtainAttributes(attributeSet, new int[] {
                        android.R.attr.color
                    });
                    colorState.solidId = a.getResourceId(0, 0);
                    if (isThemeEntry(getResourceEntryName(colorState.solidId))) {
                        colorState.flags |= FLAG_SOLID;
                    }
                    a.recycle();
                } else if (name.equals("stroke")) {
                    TypedArray a2 = res.obtainAttributes(attributeSet, new int[] {
                        android.R.attr.color
                    });
                    colorState.strokeId = a2.getResourceId(0, 0);
                    if (isThemeEntry(getResourceEntryName(colorState.strokeId))) {
                        colorState.flags |= FLAG_STROKE;
                    }
                    a2.recycle();
                }
            }
        }
        // The state is stored even when no flag is set, replacing any earlier state at this index.
        SparseArray<ColorState> states = colorStates.get(resId);
        if (states == null) {
            states = new SparseArray<ColorState>(1);
            colorStates.put(resId, states);
        }
        states.put(index, colorState);
    }

    /**
     * Color references found in one selector item or shape; solidId and strokeId are resource ids,
     * 0 when the attribute held no reference.
     */
    public static class ColorState {
        public int strokeId;
        public int flags;
        public int solidId;

        public ColorState() {
        }
    }

    /**
     * One registered color resource: color caches its resolved value, name is the entry name
     * matched by isThemeEntry, and resourceId is the registry key.
     */
    public static class ThemeEntry {
        public int color;
        public String name;
        public int resourceId;

        public ThemeEntry() {
        }
    }
}
