/*
 * Holds one bullet comment and lazily builds its display text and background. Colors come from
 * resources when the object is constructed. formatContent turns the raw content into a spannable
 * through ZyEditorHelper.fromHtml. For types 1 and 2, getContent prepends a colored nick prefix
 * and places an avatar span on its first character; other types show the formatted content as it
 * is. getBackground caches a rounded shape for types 1 to 3 and returns null for any other type.
 */
package com.torbedor.iReader.cartoon.danmu.model;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.ui.anim.CrossFadeCircleDrawable;
import zalverel.avatar.AvatarSpan;
import zalverel.avatar.CartoonConfig;
import zalverel.danmu2.BulletComment;

public class Danmu extends BulletComment {

    public int mBackgroundColor;
    public int mAuthorColor;
    /**
     * Corner radius in pixels for the rounded background, converted from 33.3dp.
     */
    public static final int sRadius = Util.dipToPixel(APP.getAppContext(), 33.3F);
    public static final int sPhotoMarginRight = Util.dipToPixel(APP.getAppContext(), 5);
    /**
     * Passed as the third argument to fromHtml when the content is formatted.
     */
    public static final int DANMU_MAX_SIZE_EMOT = Util
            .dipToPixel2(APP.getAppContext(), 30);
    public Drawable background;
    public SpannableStringBuilder formatContnt;
    public SpannableStringBuilder finalText;
    public CrossFadeCircleDrawable userDrawable;

    public Danmu() {
        super();
        mBackgroundColor = APP.getResources().getColor(R.color.danmu_bg_color);
        mAuthorColor = APP.getResources().getColor(R.color.danmu_author_color);
    }
    public void formatContent() {
        formatContnt=(SpannableStringBuilder) ZyEditorHelper
                .fromHtml(content, 1,DANMU_MAX_SIZE_EMOT);
    }
    /**
     * The shape is built once and reused while the type stays 1, 2 or 3; any other type drops the
     * cached background.
     */
    public Drawable getBackground() {
        if (type == 1 || type == 2
                || type == 3) {
            if (background == null) {
                background = Util.getShapeRoundBg(0, 0, sRadius, mBackgroundColor);
            }
        }else{
         background = null;   
        }
        return background;
    }
    public CharSequence getContent() {
        // Empty content clears both cached texts, so the code below rebuilds them from the current
        // content.
        if (TextUtils.isEmpty(content)) {
            finalText = null;
            formatContnt = null;
        }
        if(formatContnt==null){
            formatContent();
        }
        if (type == 1 || type == 2) {
            // The prefix is built only while finalText is null or empty, so it is inserted once
            // and not again on later calls.
            if (TextUtils.isEmpty(finalText)) {
                userDrawable = new CrossFadeCircleDrawable();
                userDrawable.setPreviousImage(VolleyLoader
                        .getInstance()
                        .get(APP.getAppContext(), R.drawable.icon_user_photo));
                // The default user icon is shown first and the avatar loaded from the avatar field
                // is crossfaded in over it.
                CartoonConfig.loadAvatar(userDrawable, avatar);
                // finalText is the same object as formatContnt, so the insert below changes
                // formatContnt too.
                finalText=formatContnt;
                // type 1 marks the nick as the author's
                StringBuilder avatarChar = new StringBuilder().append(":")
                        .append(type == 1 ? "「作者」" : "").append(userNick)
                        .append("：");
                finalText.insert(0, avatarChar.toString());
                ForegroundColorSpan span = new ForegroundColorSpan(mAuthorColor);
                // The author color covers the whole prefix. Its end is inclusive, so text inserted
                // right at the end of the prefix takes the same color.
                finalText.setSpan(span, 0, avatarChar.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                AvatarSpan avatarSpan = new AvatarSpan(userDrawable, 0);
                avatarSpan
                        .setMargins(0, type == 1 ? 0 : sPhotoMarginRight);
                finalText.setSpan(avatarSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
          
        }else{
            if(finalText==null){
                finalText=new SpannableStringBuilder();
            }
            finalText=formatContnt;
        }
        return finalText;
    }

    public int getType() {
        return this.type;
    }

    public boolean isShowUserPhoto() {
        return type == 1 || type == 2;
    }

}
