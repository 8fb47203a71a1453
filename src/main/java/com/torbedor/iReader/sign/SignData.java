/*
 * Holds a user's sign-in state for the shelf banner: the sign and task actions, the button texts
 * and the tips the banner shows. tipList and tipShowList are kept index for index, the second
 * holding each tip's display name. addTip and removeTip change both lists together, cap them at
 * five, and use mOldTip to bring back a tip that a full list pushed out. getTipShowList rebuilds
 * the names when the two lists differ in size and inserts a placeholder with an empty id when
 * there are no tips; the next addTip discards it.
 */
package com.torbedor.iReader.sign;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;

import app.util2.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SignData implements Serializable
{
    public boolean is_signed;
    public String userId;
    public SignAction sign;
    public SignAction task;
    public boolean isDefault;
    public String buttonIconUrl;
    public String buttonText;
    public String buttonDesc;
    public String buttonUrl;
    public List<TipInfo> tipList;
    public List<String> tipShowList;//用于显示
    public String tipText;
    public String tipDesc;
    public int totleRewardNum;

    public String formatDate;
    public long current_ts;
    public int cacheTime = 1200;
    /**
     * The tip most recently replaced by addTip on a full list. removeTip puts it back once and
     * then clears it.
     */
    public TipInfo mOldTip;
    public boolean isCache;

    public String tipListStr;
    public String btnListStr;

    /**
     * pos only has to be non-negative; the new tip always goes at the end or into the last slot.
     */
    public void addTip(TipInfo dd, int pos)
    {
        if (pos < 0) return;
        if (tipList == null)
            tipList = new ArrayList<>();
        if (tipShowList == null)
            tipShowList = new ArrayList<>();

        if (tipList.size() > 0)
        {
            boolean isClearList = false;
            for (TipInfo t : tipList)
            {
                // An empty id marks the placeholder made by getTipShowList or removeTip, so such a
                // tip empties both lists before the real tip goes in. Example: [placeholder]
                // followed by addTip(A) leaves [A].
                if (TextUtils.isEmpty(t.id))
                {
                    isClearList = true;
                }
            }
            if (isClearList)
            {
                tipList.clear();
                tipShowList.clear();
            }
        }

        // Example: with [a, b, c, d, e], addTip(f) gives [a, b, c, d, f] and records e in mOldTip
        // unless e and f share an id. A later removeTip(b) leaves four tips and restores e, giving
        // [a, c, d, f, e].
        if (tipList.size() >= 5)
        {//面板最多容纳五项，替换最后一项
            TipInfo t = tipList.set(tipList.size() - 1, dd);
            if (t != null && !TextUtils.equals(t.id, dd.id))
            {//记录被替换掉的项目
                mOldTip = t;
            }
            // Relies on tipShowList being as long as tipList, because the same last index is
            // overwritten in both.
            tipShowList.set(tipShowList.size() - 1, dd.name);
        } else
        {
            tipList.add(dd);
            tipShowList.add(dd.name);
        }
    }

    /**
     * Scans in list order and returns the first tip of type 1001, or null when the list is empty
     * or has no such tip.
     */
    public TipInfo getRewardTip()
    {
        if (tipList == null || tipList.size() == 0) return null;
        for (TipInfo t : tipList)
        {
            if (t.type == 1001)
            {
                return t;
            }
        }
        return null;
    }

    public int getRewardTipIndex(){
        if (tipList == null || tipList.size() == 0) return -2;
        for (int i = 0; i < tipList.size(); i++) {
            if (tipList.get(i).type == 1001)
            {
                return i;
            }
        }
        return -2;
    }

    public List<String> getTipShowList()
    {

        if (tipShowList == null)
            tipShowList = new ArrayList<>();
        if (tipList == null)
            tipList = new ArrayList<>();
        // Equal non-zero sizes are taken to mean the names are current, so the list is returned
        // without checking its contents.
        if (tipShowList.size() == tipList.size() && tipList.size() != 0)
        {
            return tipShowList;
        }
        if (tipList.size() == 0)
        {
            // The placeholder's name and URL depend on is_signed and on the free mode at the time
            // of the call.
            TipInfo dd = new TipInfo("", is_signed ? APP.getString(R.string.sign_tip) : APP.getString(R.string.not_sing_tip)
                    , FreeControl.getInstance().isCurrentFreeMode() ? URL.URL_FREE_MODE_SIGN_JUMP_DEFAULT : URL.URL_SIGN_JUMP_DEFAULT);
            tipList.add(dd);
        }
        tipShowList.clear();
        for (TipInfo tip : tipList)
        {
            // A null tip is skipped, so the two lists then differ in size and every later call
            // rebuilds the names.
            if (tip == null) continue;
            tipShowList.add(StringUtils.isNullString(tip.name) ? is_signed ? APP.getString(R.string.sign_tip) : APP.getString(R.string.not_sing_tip) : tip.name);
        }

        return tipShowList;
    }

    /**
     * Removes only the first type 1001 tip, and only from tipList. tipShowList keeps its entry
     * until getTipShowList sees the sizes differ and rebuilds it.
     */
    public void removeRewardTip()
    {
        if (tipList == null || tipList.size() == 0) return;
        for (int i = 0; i < tipList.size(); i++)
        {
            if (tipList.get(i).type == 1001)
            {
                tipList.remove(i);
                return;
            }
        }
    }

    public void removeTip(TipInfo dd)
    {
        if (dd == null || tipList == null || tipList.size() == 0) return;
        int i = -1;
        // Searches from the end and removes only the last tip whose id matches; TextUtils.equals
        // also matches two null ids.
        for (i = (tipList.size() - 1); i >= 0; i--)
        {
            if (TextUtils.equals(tipList.get(i).id, dd.id))
            {
                tipList.remove(i);
                break;
            }
        }

        // When nothing matched, the loop leaves i at -1 and tipShowList is not changed.
        if (i >= 0 && tipShowList.size() > i)
            tipShowList.remove(i);

        // An empty list gets the placeholder back, so the banner still has one tip.
        if (tipList.size() == 0)
        {
            TipInfo d = new TipInfo("", APP.getString(is_signed ? R.string.sign_tip : R.string.not_sing_tip)
                    , FreeControl.getInstance().isCurrentFreeMode() ? URL.URL_FREE_MODE_SIGN_JUMP_DEFAULT : URL.URL_SIGN_JUMP_DEFAULT);
            tipList.add(d);
            tipShowList.add(d.name);
        } else if (tipList.size() < 5 && mOldTip != null)
        {//还原出来旧的
            // Refills the list below five with the tip that addTip displaced. mOldTip is then
            // cleared so it is restored only once.
            tipList.add(mOldTip);
            tipShowList.add(mOldTip.name);
            mOldTip = null;

        }
    }

    @Override
    public String toString()
    {
        return "SignData{" +
                "is_signed=" + is_signed +
                ", userId='" + userId + '\'' +
                ", isDefault=" + isDefault +
                ", buttonIconUrl='" + buttonIconUrl + '\'' +
                ", buttonText='" + buttonText + '\'' +
                ", buttonUrl='" + buttonUrl + '\'' +
                ", tipList=" + tipList +
                ", tipShowList=" + tipShowList +
                ", tipListStr='" + tipListStr + '\'' +
                ", btnListStr='" + btnListStr + '\'' +
                '}';
    }

    public static class SignAction
    {
        @JSONField(name = "url")
        public String url;
        /** The reward for doing it (the server's "gift"). */
        @JSONField(name = "gift")
        public int rewardNum;

        public SignAction(String url, int rewardNum)
        {
            this.url = url;
            this.rewardNum = rewardNum;
        }
    }

    /**
     * Something shown in the sign-in banner of the bookshelf (the tips below are the ones the
     * server sends); reported by its type when shown or tapped.
     */
    public static class SignEvent
    {
        @JSONField(name = "type")
        public int type;
    }

    public static class TipInfo extends SignEvent
    {
        @JSONField(name = "id")
        public String id;
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "url")
        public String url;
        @JSONField(name = "remainCount")
        public int remainCount;
        public String extra;
        /**
         * Tells apart the reward tips made from one answer (not from the cache).
         */
        public String uuid;

        public TipInfo(String id, String name, String url)
        {
            this.id = id;
            this.name = name;
            this.url = url;
        }

        public TipInfo(String name, String url)
        {
            this.name = name;
            this.url = url;
        }

        @Override
        public boolean equals(@Nullable Object obj)
        {
            if (obj == this) return true;
            if (obj instanceof TipInfo)
            {
                TipInfo tip = (TipInfo) obj;
                // Compares type, remainCount, id, name and url. When a field on the other tip is
                // empty, it matches only an empty string on this one, so null against null is
                // unequal.
                return (tip.type == this.type && tip.remainCount == this.remainCount && (TextUtils.isEmpty(tip.id) ? "".equals(id) : tip.id.equals(id))
                        && (TextUtils.isEmpty(tip.name) ? "".equals(name) : tip.name.equals(name))
                        && (TextUtils.isEmpty(tip.url) ? "".equals(url) : tip.url.equals(url)));
            }

            // Any other object falls back to identity, which the first check has already ruled
            // out, so this returns false.
            return super.equals(obj);
        }
    }
}
