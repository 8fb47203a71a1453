/*
 * Abstract base for locally stored idea items that exposes its public fields through the IdeaItem
 * and UiItem getters; subclasses decide privacy and the chapter id. Author data is not stored per
 * item but read from the current Account on each call, so every instance reports the signed-in
 * user as its author.
 */
package com.torbedor.iReader.idea.bean;

import android.text.Spanned;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;

import zalverel.idea2.JsonConvertible;
import zalverel.idea2.IdeaItem;
import zalverel.idea2.UiItem;

import java.io.Serializable;

public abstract class LocalIdeaBean extends IdeaItem implements JsonConvertible, UiItem, Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible field changes; change it
     * only when old serialized data must be rejected.
     */
    public static final long serialVersionUID = -9112877215493961620L;

    public String             remark;

    public Spanned            remarkFormat;
    public String             remarkSimpleFormat;
    public String             positionS;
    public String             positionE;
    public String             unique;
    public int                floor;

    public long               style;
    public boolean            mIsRemarkSpread;
    public boolean            mIsSummarySpread;

    public long               id;
    public long               bookId;
    public String             summary;
    public String             chapterName;

    public LocalIdeaBean() {

    }

    @Override
    public abstract boolean isPrivate();

    @Override
    public String getUserAvatarUrl() {
        return null;
    }

    @Override
    public String getId() {
        // The numeric id as a decimal string, for example 42 becomes "42".
        return String.valueOf(id);
    }

    @Override
    public Spanned getRemarkFormat() {
        return remarkFormat;
    }

    @Override
    public String getRemark() {
        return this.remark;
    }

    @Override
    public String getSummary() {
        return this.summary;
    }

    public abstract int getChapterId();

    @Override
    public String getNickName() {
        // Falls back to the account user name when the nickname is null or empty.
        return TextUtils.isEmpty(Account.getInstance().getNickName()) ? Account.getInstance().getUserName() : Account
                .getInstance().getNickName();
    }

    @Override
    public String getUserId() {
        return Account.getInstance().getUserName();
    }

    @Override
    public long getIdeaTime() {
        // Reports the style field as the idea time.
        return style;
    }

    @Override
    public int getFloor() {
        return floor;
    }

    @Override
    public boolean isOrthersIdea() {
        return false;
    }

    @Override
    public String getUserIcon() {
        return null;
    }

    @Override
    public String getUnique() {
        return unique;
    }
}
