/*
 * Serializable holder for one book list's detail page: two lists of AbsBeanDetail entries, the
 * creator's profile, tag, dates, four counters, a type, string flags and a nested BeanUpdate.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;
import java.util.ArrayList;

public class BeanDetail implements Serializable {
    public ArrayList<AbsBeanDetail> mDetailBookList;
    public ArrayList<AbsBeanDetail> mReplenishBookList;

    public String mAvatarUrl;// 头像地址
    public String mUserName;// 用户名
    public String mUserNick;// 用户昵称
    public int mUserLevel;

    public String mTag;// 标签

    public String mCreateTime;// 创建日期
    public String mUpdateTime;// 更新日期

    public int mLikeNum;// 点赞数
    public int mFavNum;// 收藏数
    public int mCommentNum;// 评论数
    public int mShareNum;// 分享数

    public int mType;// 书单类型
    public String mStatus;// 书单状态
    public String mLikeAble;// 是否点赞
    public String mFavAble;// 是否收藏

    /**
     * Built at construction, so a new instance never has a null BeanUpdate.
     */
    public BeanUpdate mBeanUpdate = new BeanUpdate();

}
