/*
 * Manages daily-repeating reminder events in the device calendar through the Android calendar
 * content provider, keyed by event title. Callers go through requestReminder, which checks or
 * requests the calendar permissions, then applyReminder, which parses the JSON request and either
 * deletes the matching events or inserts an event plus an alert reminder. Inserting uses the first
 * calendar the provider returns, creating a local calendar owned by the configured account when
 * none exists. getReminderStatus reports on or off by looking up a non-deleted event with the
 * title, and results leave as fastjson-serialized ReminderStatus objects.
 */
package app.util2;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import zalverel.permission.PermissionUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * @brief 提供日历相关的便捷函数，包括日程的增删查等
 */
public class CalendarReminderHelper {

    public static final String LOG_TAG = "CalendarReminderUtils";

    public static final String WRITE_CALENDAR_PERMISSION = "android.permission.WRITE_CALENDAR";
    public static final String READ_CALENDAR_PERMISSION = "android.permission.READ_CALENDAR";

    public static final String[] CALENDAR_PERMISSIONS = {
            WRITE_CALENDAR_PERMISSION,
            READ_CALENDAR_PERMISSION,
    };

    /**
     * Shared instance created lazily by getInstance; the configuration fields below are read
     * through it.
     */
    public static CalendarReminderHelper instance;

    /**
     * Calendar name, account name and type, and display name are used by createLocalCalendar when
     * it inserts a new calendar; the account name also becomes the owner account.
     */
    public String calendarName = "sukanCalendar";
    public String accountName = "calendar@reader.example";
    public String accountType = "com.example.reader";
    public String calendarDisplayName = "郁书坊签到";
    /**
     * When true, insertReminder skips the lookup for an existing event with the same title and
     * inserts again even if one exists.
     */
    public boolean skipExisting = false;

    /**
     * Provider URIs for calendars, events and reminders; every query, insert and delete in this
     * class parses one of these strings.
     */
    public String calendarsUri = "content://com.android.calendar/calendars";
    public String eventsUri = "content://com.android.calendar/events";
    public String remindersUri = "content://com.android.calendar/reminders";

    public static CalendarReminderHelper getInstance() {
        if (instance == null) {
            instance = new CalendarReminderHelper();
        }
        return instance;
    }

    /**
     * 查询提醒表中的提醒 id
     */
    private int queryReminderId(Context context, int eventId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(Uri.parse(remindersUri), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.moveToNext()) {
                    cursor.getInt(cursor.getColumnIndex("_id"));
                }
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
            return -1;
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 查询标题为title且未删除的第一个事件的id
     *
     * @param title 事件标题
     * @return 事件id，没有则返回-1
     */
    private int queryEventId(Context context, String title) {
        Cursor cursor = null;
        try {
            // Only rows whose deleted column is not 1 match, so events marked deleted but not yet
            // purged are ignored; among several matches the first row of the cursor wins.
            cursor = context.getContentResolver()
                    .query(Uri.parse(eventsUri), null, "title=? and deleted !=?",
                            new String[]{title, "1"}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
            return -1;
        } catch (Throwable e) {
            // Any exception, such as a SecurityException without READ_CALENDAR, is swallowed and
            // reported as -1.
            e.printStackTrace();
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 用于格式化设置日历表中事件的字段Duration
     *
     * @param duration 持续分钟数
     */
    private String formatDuration(int duration) {
        // Converts minutes to the seconds form, e.g. 30 minutes gives "P1800S"; insertReminder
        // rejects negative durations before this is called.
        return "P" + duration * 60 + "S";
    }


    /**
     * 查询第一个日历账户的id
     *
     * @return 日历id，没有则返回-1
     */
    private int queryCalendarId(Context context){
        Cursor cursor = null;
        try {
            // No selection or sort order is given, so the id is that of whichever calendar the
            // provider returns first, which may belong to any account, not necessarily the one
            // createLocalCalendar made.
            cursor = context.getContentResolver().query(
                    Uri.parse(calendarsUri),
                    null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
            return -1;
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 开始时间已过时，改用当天的hour:minute
     *
     * @param startTime 开始时间(毫秒)
     * @param hour      小时
     * @param minute    分钟
     * @return 小于0，则忽略即可，否则就是有效值
     */
    private long computeStartMillis(long startTime, int hour, int minute) {
        // A start still in the future is used as given, whatever hour and minute say.
        if (startTime > System.currentTimeMillis()) {
            return startTime;
        }
        // A negative hour or minute with a past start yields -1, which insertReminder treats as
        // failure.
        if (hour < 0 || minute < 0) {
            return -1;
        }
        // Keeps today's date and the current seconds and milliseconds, replacing only hour and
        // minute, so the result can already lie in the past; e.g. hour 9, minute 30 called at
        // 14:05:12 gives today 09:30:12.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTime().getTime();
    }



//    status	string	on:日程提醒开启 off:日程提醒关闭
//    title	string	事件标题
//    description	string	描述
//    hour	int	设置日程提醒的小时字段
//    minute	int	设置日程提醒的分字段
//    duration	int	日程提醒持续多长时间(分钟)
//    count	int	每日重复的次数
//    startTime	long	日程开始的时间戳(秒)
//    isTitleRepeated	boolean

    public boolean applyReminder(Context context, JSONObject jsonObject) {
        String status = jsonObject.optString("status");
        String title = jsonObject.optString("title");
        String description = jsonObject.optString("description");
        // Missing hour and minute default to 0, so with a past or missing startTime the event
        // lands at hour 0, minute 0 of the current day.
        int hour = jsonObject.optInt("hour", 0);
        int minute = jsonObject.optInt("minute", 0);
        int duration = jsonObject.optInt("duration", 0);
        int count = jsonObject.optInt("count", 0);
        // startTime arrives in seconds and is scaled to milliseconds; an absent value becomes 0,
        // which is always in the past and so falls back to hour and minute.
        long startTime = jsonObject.optLong("startTime", 0) * 1000;
        boolean isTitleRepeated = jsonObject.optBoolean("isTitleRepeated");
        if (TextUtils.isEmpty(title)) {
            return false;
        }
        // Only the exact value "off" deletes; any other status, including a missing one, inserts.
        if ("off".equals(status)) {
            return deleteReminder(context, title);
        }
        long utcMills = computeStartMillis(startTime, hour, minute);
        // count becomes the number of daily occurrences in the event's recurrence rule.
        return insertReminder(context, title, description, utcMills, duration, count);
    }

    public void requestReminder(Context context, JSONObject jsonObject, ResultCallback cb) {
        String title = jsonObject.optString("title");
        // lacksPermissions returns true when no calendar permission is left ungranted, so this
        // branch writes at once; otherwise the permissions are requested and the work runs in the
        // callback.
        if (lacksPermissions()) {
            boolean on = applyReminder(context, jsonObject);
            if (cb != null) {
                // Status is "on" only if applyReminder returned true; for an off request
                // deleteReminder returns false once the delete completes, so the reported status
                // is "off".
                cb.onResult(JSON.toJSON(new ReminderStatus(title, on ? "on" : "off")).toString());
            }
        } else {
            PermissionUtils.requestPermissionsWithCallback(CALENDAR_PERMISSIONS, 0, new PermissionUtils.PermissionCallback() {
                @Override
                public void onRequested(boolean allGranted) {
                    if (allGranted) {
                        boolean on = applyReminder(context, jsonObject);
                        if (cb != null) {
                            cb.onResult(JSON.toJSON(new ReminderStatus(title, on ? "on" : "off")).toString());
                        }
                    } else {
                        // Denied permissions report "off" without touching the calendar.
                        if (cb != null) {
                            cb.onResult(JSON.toJSON(new ReminderStatus(title, "off")).toString());
                        }
                    }
                }
            });
        }
    }

    public String getReminderStatus(String title) {
        int eventId = -1;
        // Without granted permissions the lookup is skipped and the status is "off"; the query
        // always uses the application context.
        if (lacksPermissions()) {
            eventId = queryEventId(APP.getAppContext(), title);
        }
        // Any found row counts as on; -1 from an empty or failed query means off.
        boolean on = eventId >= 0;
        return JSON.toJSON(new ReminderStatus(title, on ? "on" : "off")).toString();
    }

    /**
     * 插入一个每日重复的事件及其提醒。
     *
     * @param context     上下文
     * @param title       事件标题
     * @param description 事件描述 可以为空
     * @param startTime   事件提醒的开始时间(毫秒时间戳)
     * @param duration    事件提醒的持续分钟
     * @param days        事件每日重复的次数
     * @return true表示添加成功, 否则添加失败
     */
    public boolean insertReminder(Context context, String title, String description, long startTime, int duration, int days) {
        try {
            // 0. 前置判断
            //======================================================================================

            // 事件标题
            if (TextUtils.isEmpty(title) || duration < 0) {
                // A blank title or negative duration fails before any provider access.
                return false;
            }

            // 1.1 查询日历id
            // 1.2 如果没有就先创建账户日历，再重新查询
            int calendarId = queryCalendarId(context);
            // When no calendar exists one is created, then the id is read again through
            // queryCalendarId rather than taken from the insert result, so the same first-row rule
            // applies to the new calendar.
            if (calendarId < 0) {
                long newId = createLocalCalendar(context);
                if (newId >= 0) {
                    calendarId = queryCalendarId(context);
                }
                if (calendarId < 0) {
                    return false;
                }
            }
            // 2. 插入事件
            //======================================================================================


            if (!skipExisting) {
                // 先判断是否存在
                int eventId = queryEventId(context, title);
                // An event counts as existing only for ids above 0; finding one ends in success
                // without changing its time, rule or reminder.
                if (eventId > 0) {
                    return true;
                }
            }

            // Checked after the existing-event lookup, so a title already present succeeds even
            // when the computed start time is -1.
            if (startTime < 0) {
                LOG.I(LOG_TAG, "insert event failed");
                return false;
            }


            // 2.1 插入日历事件
            ContentValues event = new ContentValues();
            event.put("title", title);
            if (!TextUtils.isEmpty(description)) {
                event.put("description", description);
            }
            event.put("calendar_id", calendarId);

            // dtstart is in UTC milliseconds; a recurring event needs a duration instead of an end
            // time, hence formatDuration.
            event.put("dtstart", startTime);
            event.put("duration", formatDuration(duration));
            event.put("hasAlarm", 1);
            // days sets the number of occurrences, e.g. 7 yields "FREQ=DAILY;COUNT=7;" for seven
            // consecutive days.
            event.put("rrule", "FREQ=DAILY;COUNT=" + days + ";");
            // The provider requires an event time zone on insert; the device default is used.
            event.put("eventTimezone", TimeZone.getDefault().getID());
            Uri newEvent = context.getContentResolver().insert(Uri.parse(eventsUri), event);
            if (newEvent == null) {
                LOG.I(LOG_TAG, "insert event failed");
                return false;
            }

            // 2.2 插入日历的提醒事件
            ContentValues reminders = new ContentValues();
            // The new event's id is the last path segment of the returned URI and links the
            // reminder row to it.
            long eventID = ContentUris.parseId(newEvent);
            // Zero minutes fires at the event start.
            reminders.put("minutes", 0);
            reminders.put("event_id", eventID);
            reminders.put("method", CalendarContract.Reminders.METHOD_ALERT);
            // If this insert fails the method reports false while the event row just inserted
            // stays in the calendar.
            Uri newReminder = context.getContentResolver().insert(Uri.parse(remindersUri), reminders);
            if (newReminder == null) {
                LOG.I(LOG_TAG, "insert reminder failed");
                return false;
            }
            return true;
        } catch (Throwable e) {
        }
        // Any exception, including a missing permission, ends as false without logging.
        return false;
    }

    /**
     * 日历权限检查：PermissionUtils.filterUngrantedPermissions 返回为空时为 true，此时可直接读写日历
     */
    public boolean lacksPermissions() {
        String[] perms = PermissionUtils.filterUngrantedPermissions(CALENDAR_PERMISSIONS);
        // A null array is treated the same as an empty one, both meaning every calendar permission
        // is granted.
        return perms == null || perms.length == 0;
    }

    /**
     * 创建一个新的本地账户
     *
     * @param context
     * @return 插入的id，失败返回-1
     */
    public long createLocalCalendar(Context context) {
        TimeZone timeZone = TimeZone.getDefault();
        // 赋予账户日历的名称用于显示
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, calendarName);
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        value.put(
                CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarDisplayName);
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        // 插入账户数据
        try {
            Uri calendarUri = Uri.parse(calendarsUri);
            // Calendars may only be inserted by a sync adapter, so the URI marks the caller as one
            // and names the account the calendar belongs to.
            calendarUri = calendarUri.buildUpon()
                    // 以同步适配器身份插入
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                    .build();
            Uri uri = context.getContentResolver().insert(calendarUri, value);
            // The new calendar id is the URI's last path segment; a null URI or any exception
            // gives -1.
            return uri == null ? -1 : ContentUris.parseId(uri);
        } catch (Throwable e) {
        }
        return -1;
    }

    /**
     * 删除标题为title的事件。
     *
     * @param context 上下文
     * @param title   事件标题
     * @return 删除执行后返回false（提醒已关闭），出现异常时返回true
     */
    public boolean deleteReminder(Context context, String title) {
        try {
            queryEventId(context, title);
            int calendarId = queryCalendarId(context);
            // Deletes every event with the title in the first calendar, not only one match; a
            // completed delete, even of zero rows, returns a count of at least 0 and so reports
            // false.
            int update =
                    context.getContentResolver().delete(Uri.parse(eventsUri), "title =? and calendar_id =?",
                            new String[]{title, String.valueOf(calendarId)});
            if (update >= 0) {
                return false;
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Only an exception reaches true, which requestReminder then reports as "on".
        return true;
    }

    /**
     * Serialized by fastjson into an object with title and status keys, status being "on" or "off"
     * in this class.
     */
    public static class ReminderStatus {
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "status")
        public String status;

        public ReminderStatus(String title, String status) {
            this.title = title;
            this.status = status;
        }
    }

    /**
     * Receives the ReminderStatus JSON text; requestReminder calls it either directly or later
     * from the permission callback.
     */
    public interface ResultCallback {
        void onResult(String result);
    }
}
