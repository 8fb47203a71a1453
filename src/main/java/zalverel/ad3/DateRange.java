/*
 * Parses a start and an end day string into millisecond bounds and checks whether the device's
 * current time lies between them, inclusive at both ends.
 */
package zalverel.ad3;

import app.device.DeviceUtils;

import org.json.JSONObject;

public class DateRange {

	public static final String START_DAY_KEY = "sday";
	public static final String END_DAY_KEY = "eday";
	
	public long startTime;
	public long endTime;

	public static DateRange fromJson(JSONObject obj) {
		if (obj == null)
			return null;

		try {

			String sday = obj.getString(START_DAY_KEY);
			String eday = obj.getString(END_DAY_KEY);

			long sTime = DeviceUtils.parseTimeMillis(sday);
			long eTime = DeviceUtils.parseTimeMillis(eday);
			
			// A parse result of 0 counts as failure, and a start that is not strictly before the
			// end is rejected, so two equal days give null.
			if (sTime != 0 && eTime != 0 && sTime < eTime) {
				DateRange dR = new DateRange();
				dR.startTime = sTime;
				dR.endTime = eTime;
				return dR;
			}

		} catch (Throwable e) {
			// missing or unparsable dates yield no range
		}

		return null;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public boolean isActive() {
		long currTime = DeviceUtils.currentTimeMillis();
		return currTime >= startTime && currTime <= endTime;
	}

}
