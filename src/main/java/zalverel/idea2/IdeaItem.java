/*
 * Base for idea entries shown in lists. It holds shared user and like fields that subclasses such
 * as TopicIdea fill while parsing, and declares accessors that each subclass answers from its own
 * data.
 */
package zalverel.idea2;

import android.text.Spanned;

public abstract class IdeaItem {
    public int level;
    public boolean is_vip;
    public String userVipStatus;
    public String circle_id;
    public String topic_id;
    public boolean liked;
    public int likeNum;
    public boolean isAuthor;

    public IdeaItem() {
    }

    public abstract String getId();

    public abstract String getUserId();

    public abstract String getUserIcon();

    public abstract String getNickName();

    public abstract String getRemark();

    public abstract Spanned getRemarkFormat();

    public abstract String getSummary();

    public abstract boolean isOrthersIdea();

    public abstract int getIdeaType();

    public abstract String getUnique();

    public abstract boolean isPrivate();

    public abstract boolean isPercent();

    public abstract double getGroupId();

    public abstract long getIdeaTime();

    public abstract int getFloor();

    public abstract String getUserAvatarUrl();

    /**
     * Returns circle_id; there is no separate cycle field.
     */
    public String getCycleId() {
        return this.circle_id;
    }

    public String getTopicId() {
        return this.topic_id;
    }
}
