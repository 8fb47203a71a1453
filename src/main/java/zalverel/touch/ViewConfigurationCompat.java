/*
 * Returns a touch slop for a ViewConfiguration through one implementation fixed at class load. The
 * ICS implementation stored in IMPL reports the scaled paging touch slop. The base implementation
 * reports the ordinary scaled touch slop but is not the one IMPL holds.
 */
package zalverel.touch;

import android.view.ViewConfiguration;

public class ViewConfigurationCompat {

	public static interface ViewConfigImpl {

	 public int getTouchSlop(ViewConfiguration viewConfig);
		
	}
	
	public static class ViewConfigBaseImpl
			implements ViewConfigImpl {

		@Override
		public int getTouchSlop(ViewConfiguration viewConfig) {
			return viewConfig .getScaledTouchSlop();
		}
		
	}
	
	public static class ViewConfigIcsHelper {
		public static int getPagingTouchSlop(ViewConfiguration viewConiguration) {
			return viewConiguration.getScaledPagingTouchSlop();
		}
	}

	public static class ViewConfigIcsImpl
			implements ViewConfigImpl {

		@Override
		public int getTouchSlop(ViewConfiguration viewConfig) {
			return ViewConfigIcsHelper.getPagingTouchSlop(viewConfig);
		}
	}
	
	public static final ViewConfigImpl IMPL = new ViewConfigIcsImpl();
	
	public static int getTouchSlop(ViewConfiguration viewConfig) {
		return IMPL.getTouchSlop(viewConfig);
	}
}
