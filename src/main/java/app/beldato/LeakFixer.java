/*
 * Reflection helpers for platform internals. clearTextLineCache empties the static TextLine cache
 * array so it stops holding references to its entries. findField searches a class hierarchy for a
 * declared field by name.
 */
package app.beldato;

import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class LeakFixer {

	public static final String LOG_TAG = "FixHwLeak";
	
	/**
	 * Reads the static array field sCached from android.text.TextLine and sets every slot to null.
	 * Any failure, such as a missing class or field or denied access, is printed and then ignored.
	 */
	public static void clearTextLineCache()
	{
		try {

			Class<?> textLineClass = Class.forName("android.text.TextLine");
			Field field = textLineClass.getDeclaredField("sCached");
			field.setAccessible(true);

			if (field != null) {
				Object textLineCache = field.get(null);
				if (textLineCache != null) {
					int length = Array.getLength(textLineCache);
					for (int i = 0; i < length; i++) {
						Array.set(textLineCache, i, null);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks from the instance's runtime class up through its superclasses, stopping before Object,
	 * and returns the first declared field with that name. Each class that lacks it is logged.
	 * Returns null if no class declares it; a null instance throws at getClass.
	 */
	public static Field findField(Object instance,String name)
	{
		Class<?> originalClazz = instance.getClass();
		Class<?> clazz = originalClazz;

		while (clazz != Object.class && clazz != null) {
			try {
				return clazz.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				LOG.E(LOG_TAG, e.getMessage());

			}
			clazz = clazz.getSuperclass();
		}

		return null;
	}

}
