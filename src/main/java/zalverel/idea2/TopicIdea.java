/*
 * An idea posted in a topic, built from a JSON string by fromJson. It answers the IdeaItem
 * accessors from its parsed fields and returns fixed values for the rest: never private, never
 * percent, type 0, and always another user's idea. The nested UserInfo mirrors the user-related
 * fields and can be written to and restored from a compact JSON string, in the shape that toJson
 * writes and setAvatarFrame reads.
 */
package zalverel.idea2;

import android.text.Spanned;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicIdea extends IdeaItem {

    public String remark;
    public String userId;
    public String userIcon;
    public String nickName;
    public String unique;
    public int ideaType;
    public int floor;
    public int replyCount;
    public double groupId;
    public Spanned remarkFormat;
    public boolean percentFlag;
    public UserInfo userInfo = new UserInfo();

    /**
     * Missing keys give "" or 0 through the opt calls, so only a malformed string throws. Flags
     * count as true only when they equal 1: "liked":1 sets liked, while "liked":2 leaves it false.
     * groupId, remarkFormat, replyCount and percentFlag are not set here.
     */
    public static TopicIdea fromJson(String jsonStr) throws JSONException {
        JSONObject ideaObject = new JSONObject(jsonStr);
        TopicIdea idea = new TopicIdea();
        idea.topic_id = ideaObject.optString("topic_id");
        idea.remark = ideaObject.optString("content");
        idea.nickName = ideaObject.optString("nick_name");
        idea.userId = ideaObject.optString("user");
        idea.circle_id = ideaObject.optString("circle_id");
        idea.unique = ideaObject.optString("uniq_check");
        idea.userIcon = ideaObject.optString("avatar");
        idea.floor = ideaObject.optInt("floor");
        idea.likeNum = ideaObject.optInt("like_num");
        idea.liked = ideaObject.optInt("liked") == 1;
        idea.isAuthor = ideaObject.optInt("is_author") == 1;
        JSONObject userInfoObject = ideaObject.optJSONObject("avatarFrame");
        if (userInfoObject != null) {
            idea.userInfo.avatarFrameUrl = userInfoObject.optString("icon");
        }
        userInfoObject = ideaObject.optJSONObject("user_info");
        if (userInfoObject != null) {
            idea.is_vip = userInfoObject.optInt("is_vip") == 1;
            idea.level = userInfoObject.optInt("level");
            idea.userVipStatus = userInfoObject.optString("userVipStatus");
        }
        // Copied after both nested blocks are read, so userInfo holds the parsed values. Without
        // user_info, vip and level stay false and 0.
        idea.userInfo.liked = idea.liked;
        idea.userInfo.likeNum = idea.likeNum;
        idea.userInfo.author = idea.isAuthor;
        idea.userInfo.vip = idea.is_vip;
        idea.userInfo.level = idea.level;
        idea.userInfo.vipStatus = idea.userVipStatus;
        return idea;
    }

    @Override
    public String getId() {
        return this.topic_id;
    }

    @Override
    public String getUserId() {
        return this.userId;
    }

    @Override
    public String getUserIcon() {
        return this.userIcon;
    }

    @Override
    public String getNickName() {
        return this.nickName;
    }

    @Override
    public String getRemark() {
        return this.remark;
    }

    @Override
    public Spanned getRemarkFormat() {
        return this.remarkFormat;
    }

    /**
     * Returns true for every TopicIdea.
     */
    @Override
    public boolean isOrthersIdea() {
        return true;
    }

    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public int getIdeaType() {
        return 0;
    }

    @Override
    public String getUnique() {
        return this.unique;
    }

    @Override
    public boolean isPrivate() {
        return false;
    }

    @Override
    public boolean isPercent() {
        return false;
    }

    @Override
    public double getGroupId() {
        return this.groupId;
    }

    @Override
    public long getIdeaTime() {
        return 0;
    }

    @Override
    public int getFloor() {
        return this.floor;
    }

    /**
     * Returns the avatar frame URL held in userInfo, not userIcon, and gives "" when no frame was
     * parsed.
     */
    @Override
    public String getUserAvatarUrl() {
        return this.userInfo.avatarFrameUrl;
    }

    /**
     * An inner class, so its methods can reach the enclosing TopicIdea.
     */
    public class UserInfo {
        public static final String AVATAR_FRAME_URL_KEY = "avatarFrameUrl";
        public String avatarFrameUrl = "";
        public boolean liked;
        public boolean author;
        public boolean vip;
        public int likeNum;
        public int level;
        public String vipStatus;
        public UserInfo() {

        }

        /**
         * Writes through the enclosing TopicIdea's userInfo field, so it only updates itself when
         * it is that object. Empty input resets the URL, liked, author and likeNum but leaves vip,
         * level and vipStatus. It reads flags as booleans, unlike fromJson's integers, and does
         * not read userVipStatus. On a parse error only the URL is reset.
         */
        public void setAvatarFrame(String avatarJson) {

            if (TextUtils.isEmpty(avatarJson)) {
                userInfo.avatarFrameUrl = "";
                userInfo.liked = false;
                userInfo.author = false;
                userInfo.likeNum = 0;
            } else {
                try {
                    JSONObject mExtraObject = new JSONObject(avatarJson);
                    userInfo.avatarFrameUrl = mExtraObject.optString(AVATAR_FRAME_URL_KEY, "");
                    userInfo.liked = mExtraObject.optBoolean("liked");
                    userInfo.author = mExtraObject.optBoolean("is_author");
                    userInfo.likeNum = mExtraObject.optInt("like_num");
                    userInfo.vip = mExtraObject.optBoolean("is_vip");
                    userInfo.level = mExtraObject.optInt("level");

                } catch (JSONException e) {
                    userInfo.avatarFrameUrl = "";
                    LOG.e(e);
                }
            }

        }

        /**
         * Writes the keys that setAvatarFrame reads, plus userVipStatus, so its output can be
         * passed back in. Returns "" if building the object fails.
         */
        public String toJson () {

            try {
                JSONObject tmpObject = new JSONObject();
                tmpObject.put(AVATAR_FRAME_URL_KEY, avatarFrameUrl);
                tmpObject.put("like_num", likeNum);
                tmpObject.put("liked", liked);
                tmpObject.put("is_author", author);
                tmpObject.put("is_vip", vip);
                tmpObject.put("level", level);
                tmpObject.put("userVipStatus", vipStatus);

                return tmpObject.toString();
            } catch (JSONException e) {
                LOG.e(e);
                return "";
            }

        }
    }

}
