/*
 * Builds a picker view offering up to three ways to read text: TTS, person and AI. Each option is
 * an inflated row that works like a tab. At construction, the AI row appears only when aiMode is
 * 2, and the person row only when personEnabled is true. Tapping a row selects its icon and label
 * and shows only that row's background, which slides into place. The listener receives the type
 * code 200 ms after the slide ends, and the animating flag makes taps do nothing until then.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class ReadTypeDialogView extends LinearLayout implements View.OnClickListener {

    public View ttsLayout;
    public View personLayout;
    public View aiLayout;
    /**
     * Receives the chosen type code; if null, the slide still runs but no selection is reported.
     */
    public OnTypeSelectedListener listener;
    public boolean personEnabled;
    /**
     * Only the value 2 makes the AI row visible; every other value hides it.
     */
    public int aiMode;

    public ImageView ttsImage;
    public ImageView personImage;
    public ImageView aiImage;
    public TextView ttsText;
    public TextView personText;
    public TextView aiText;
    public ImageView ttsBg;
    public ImageView personBg;
    public ImageView aiBg;
    public ImageView aiRecommend;
    /**
     * True from the start of a slide until its end callback; onClick ignores taps while it is set,
     * so only one selection runs at a time.
     */
    public boolean animating = false;

    /**
     * The fields are assigned before initView because initView reads aiMode and personEnabled to
     * decide which rows are visible.
     */
    public ReadTypeDialogView(Context context, OnTypeSelectedListener listener,int aiMode,boolean personEnabled) {
        super(context);
        this.aiMode =  aiMode;
        this.listener = listener;
        this.personEnabled = personEnabled;
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.dialog_read_tts_select, this);

        // Gives the view a white background with corners rounded by 4 dp, converted to pixels for
        // this display.
        setBackgroundDrawable(Util.getShapeRoundBg(0, 0, Util.dipToPixel(context, 4), Color.WHITE));
        ttsLayout = findViewById(R.id.read_by_tts_layout);
        personLayout = findViewById(R.id.read_by_person_layout);
        aiLayout = findViewById(R.id.read_by_ai_layout);

        ttsImage = (ImageView) findViewById(R.id.read_by_tts_image);
        ttsText = (TextView) findViewById(R.id.read_by_tts_text);
        personImage = (ImageView) findViewById(R.id.read_by_person_image);
        personText = (TextView) findViewById(R.id.read_by_person_text);
        aiImage = (ImageView) findViewById(R.id.read_by_ai_image);
        aiText = (TextView) findViewById(R.id.read_by_ai_text);
        ttsBg = (ImageView) findViewById(R.id.read_by_tts_bg);
        personBg = (ImageView) findViewById(R.id.read_by_person_bg);
        aiBg = (ImageView) findViewById(R.id.read_by_ai_bg);
        aiRecommend = (ImageView) findViewById(R.id.read_by_ai_recommend);

        // No row starts highlighted; a background becomes visible only after a tap.
        ttsBg.setVisibility(View.INVISIBLE);
        personBg.setVisibility(View.INVISIBLE);
        aiBg.setVisibility(View.INVISIBLE);

        ttsLayout.setOnClickListener(this);
        personLayout.setOnClickListener(this);
        aiLayout.setOnClickListener(this);

        // Hidden rows use GONE rather than INVISIBLE so they take no space in the layout.
        if(aiMode == 2){
            aiLayout.setVisibility(VISIBLE);
        } else {
            aiLayout.setVisibility(GONE);
        }
        if(personEnabled){
            personLayout.setVisibility(VISIBLE);
        } else {
            personLayout.setVisibility(GONE);
        }

        // The AI recommend badge is shown until it has been seen once by the current user
        boolean showOnce = SPHelperTemp.getInstance().getBoolean("bookRelation_AI_recommend_has_showed_" + Account.getInstance().getUserName(), false);
        if(!showOnce){
            aiRecommend.setVisibility(View.VISIBLE);
        } else {
            aiRecommend.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps a type code to its row background; any code other than the three constants falls back
     * to the TTS background.
     */
    private View getTabBackground(int type){
        if(type == OnTypeSelectedListener.TYPE_TTS) {
            return ttsBg;
        } else if (type == OnTypeSelectedListener.TYPE_PERSON) {
            return personBg;
        } else if (type == OnTypeSelectedListener.TYPE_AI) {
            return aiBg;
        } else {
            return ttsBg;
        }
    }

    private void startSwitchAnimation(final int type) {
        // Slides the tab background from one of its own widths left into its own place; fillAfter
        // keeps it at the end position.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0
        );
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Cleared before the listener check, so taps are accepted again even when no
                // listener is set.
                animating = false;
                if(listener != null){
                    // The 200 ms delay leaves the finished highlight on screen briefly before the
                    // listener acts. For example, a tap on the person row reports TYPE_PERSON
                    // about 500 ms after the tap: 300 ms of slide plus 200 ms of delay.
                    APP.getCurrHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTypeSelected(type);
                        }
                    }, 200);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        getTabBackground(type).startAnimation(animation);
        animating = true;
    }

    @Override
    public void onClick(View view) {
        if(animating){
            return;
        }
        // Each branch starts the slide on the tapped row's background and then makes that
        // background the only visible one, so the animated view is the one left showing.
        if (view == ttsLayout){
            startSwitchAnimation(OnTypeSelectedListener.TYPE_TTS);
            selectTtsTab();
            personBg.setVisibility(View.INVISIBLE);
            ttsBg.setVisibility(View.VISIBLE);
            aiBg.setVisibility(View.INVISIBLE);
        } else if( view == personLayout) {
            startSwitchAnimation(OnTypeSelectedListener.TYPE_PERSON);
            selectPersonTab();
            personBg.setVisibility(View.VISIBLE);
            ttsBg.setVisibility(View.INVISIBLE);
            aiBg.setVisibility(View.INVISIBLE);
        } else if( view == aiLayout) {
            startSwitchAnimation(OnTypeSelectedListener.TYPE_AI);
            selectAiTab();
            aiBg.setVisibility(View.VISIBLE);
            ttsBg.setVisibility(View.INVISIBLE);
            personBg.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Leaves every icon and label unselected but does not touch the backgrounds, so a row
     * background that is already visible stays visible.
     */
    public void clearSelection(){
        ttsImage.setSelected(false);
        ttsText.setSelected(false);
        personImage.setSelected(false);
        personText.setSelected(false);
        aiImage.setSelected(false);
        aiText.setSelected(false);
    }

    /**
     * Each select method sets exactly one row's icon and label selected and clears the other two,
     * so selected-state drawables highlight a single row.
     */
    private void selectTtsTab(){
        ttsImage.setSelected(true);
        ttsText.setSelected(true);
        personImage.setSelected(false);
        personText.setSelected(false);
        aiImage.setSelected(false);
        aiText.setSelected(false);
    }

    private void selectPersonTab(){
        ttsImage.setSelected(false);
        ttsText.setSelected(false);
        personImage.setSelected(true);
        personText.setSelected(true);
        aiImage.setSelected(false);
        aiText.setSelected(false);
    }

    private void selectAiTab(){
        ttsImage.setSelected(false);
        ttsText.setSelected(false);
        personImage.setSelected(false);
        personText.setSelected(false);
        aiImage.setSelected(true);
        aiText.setSelected(true);
    }

    /**
     * Defines the picker's callback; the constants are the codes passed to onTypeSelected and
     * accepted by getTabBackground.
     */
    public interface OnTypeSelectedListener {

        int TYPE_TTS = 1;
        int TYPE_PERSON = 2;
        int TYPE_AI = 3;

        void onTypeSelected(int type);
    }
}
