package com.torbedor.iReader.sign;

import java.util.List;

/**
 * The new-user activity of the bookshelf as the server sends it (parsed with fastjson): one
 * activity per day with its task and gift, the current day, and the combo (vip days) state.
 */
public class ShelfNewUserModel {

    public List<ActInfoBean> actList;
    /**
     * The activity day the user is on, -1 when unknown.
     */
    public int actDay = -1;
    public ComboInfoBean comboInfo;

    public static class ActInfoBean {
        /**
         * The day of the activity this entry is for.
         */
        public int configDay;
        public boolean isShow;
        public List<DayTaskBean> dayTaskList;

        public static class DayTaskBean {
            public TaskBean task;
            public GiftBean gift;

            public static class TaskBean {
                public String id;
                public String name;
                /**
                 * e.g. "read", "login", "edit_user_info", "browse", "add_bookshelf".
                 */
                public String taskType;
                public String cardType;
                public String taskConfig;
                public String jumpUrl;
                /**
                 * Page the task opens.
                 */
                public String url;
                /**
                 * Done so far and needed (e.g. minutes read).
                 */
                public int progress;
                public int max;
                public int vipStatus;
                public long accedTime;
                public boolean isFinished;
                public boolean giftHasDraw;
            }

            public static class GiftBean {
                public String name;
                public String giftType;
                public String buttonText;
                public String jumpUrl;
                public String fetchUrl;
                public int remainNum = -1;
                public int periodCount;
                public boolean canDraw;
                public boolean isRewarded;
            }
        }
    }

    public static class ComboInfoBean {
        /**
         * When the combo ends, in seconds.
         */
        public long endTime;
    }
}
