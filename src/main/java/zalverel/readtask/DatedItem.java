/*
 * Base class for records that carry an optional date, which is rendered as "yyyy-MM-dd" text, or
 * as an empty string when the date is unset.
 */
package zalverel.readtask;

import com.torbedor.iReader.tools.Util;

import java.util.Date;

public class DatedItem {
    public Date date;

    public DatedItem() {

    }

    public DatedItem(Date date) {
        this.date = date;
    }

    public String getDateString() {
        return date == null ? "" : Util.getTimeFormatStr(date, "yyyy-MM-dd");
    }

}
