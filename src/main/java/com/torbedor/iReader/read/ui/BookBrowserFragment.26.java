package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowIdea;
import app.magazine.PageAdListener;
import app.chm.reader.BaseBookReader;
import zalverel.c7JatnSX4O.ColorUtils2;
import zalverel.idea.IdeaManager;
import zalverel.idea2.IdeaItem;
import app.maintab.recommend.BookBrowserFeePresenter;
import zalverel.reader.ReaderPanel;
import zalverel.reader.ReaderPanelController;
import app.util2.CartoonConfig;
import app.util2.ListHeightCalc;
import java.math.BigDecimal;
import java.util.ArrayList;

// Part of the reading fragment that shows the idea (note) popup over the reading page: it builds
// the list, the bottom bar and the window, then logs the entry event.
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public boolean needsReload;
    public boolean hasChapterMark;
    public AbsWindow activeWindow;
    public LayoutCore layoutCore;
    public boolean chapterLoaded;
    public boolean isPageIdeaWindow;
    public BookView bookView;
    public ReaderPanel readerPanel;
    public IdeaManager ideaManager;
    public TWSManager twsManager;
    public boolean isIdeaListLoading;
    public BaseBookReader bookController;
    public ReaderPanelController panelController;
    public int ideaRequestPage = 1;

    /**
     * Builds and shows the idea popup anchored to the paragraph rect. It reads the ideas for a
     * paragraph (note mode) or for the visible page range. With a zero count it returns before
     * creating any view, window or event.
     */
    private final void showIdeaDialog(Rect paragraph, boolean isNoteMode, int groupId, int chapterIndex, int type) {
        int ideaCount = 0;
        ArrayList<IdeaItem> ideas = null;
        // On a patch page no popup is built at all; the tap only turns the page.
        if (layoutCore != null && layoutCore.isPatchPageCur()) {
            nextPage();
            return;
        }
        // The first fetch below must start at page 1 every time the popup opens, because earlier
        // popups may have advanced the counter.
        ideaRequestPage = 1;
        if (isNoteMode) {//段落想法
            //点击高亮标记
            if (type == 1) {

                BookHighLight bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(groupId);
                // -1 when no highlight row matches groupId; the idea manager still gets the
                // highlight (null) alongside it.
                double paraGroupID = bookHighLight == null ? -1 : bookHighLight.getGroupId();

                ideaCount = ideaManager.getParagraphIdeaCount(chapterIndex, paraGroupID, bookHighLight);

                ideas = ideaManager.getParagraphIdeas(chapterIndex, paraGroupID, bookHighLight);

            } else if (type == -3) {//点击想法标记
                //已有想法则不弹出
                if (!ideaManager.hasIdea(chapterIndex, groupId)) {
                    ideaCount = ideaManager.getParagraphIdeaCount(chapterIndex, groupId, null);

                    ideas = ideaManager.getParagraphIdeas(chapterIndex, groupId, null);
                }
            }
        } else {//全章想法
            // A null ideaManager leaves ideaCount at 0, which ends the method below.
            if (ideaManager != null) {
                int anchor = layoutCore.getPageMinChapterIndex();
                // The manager is queried with chapter indexes shifted by one, e.g. a page starting
                // in chapter index 4 queries chapter 5.
                int min = anchor + 1;
                int max = layoutCore.getPageMaxChapterIndex() + 1;
                float minPercent = layoutCore.getPageMinPercentInChapter();
                float maxPercent = layoutCore.getPageMaxPercentInChapter();
                //判断是否跨章
                if (max != min) {
                    maxPercent = 1F;
                }
                // The count is only computed with the bottom info bar on or for a fine book.
                // Otherwise ideaCount stays 0 and the popup never shows, even if ideas exist.
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar || bookController.isFineBook()) {
                    ideaCount = ideaManager.countPercentIdeas(min, minPercent, maxPercent);
                }
                ideas = ideaManager.getPercentIdeas(min, minPercent, maxPercent);
            }
        }

        // Checked before private ideas are subtracted, so a count made up only of the user's
        // private ideas still opens the popup.
        if (ideaCount == 0) { //无想法不显示弹窗
            return;
        }
        // ideas may be null; size 0 selects the empty layout: fixed nullHeight list, loading tip
        // and the five-argument-plus-flag window.
        int size = ideas == null ? 0 : ideas.size();
        int paragraphHeight = bookView.getMeasuredHeight();
        // This sum is the window's left offset and is subtracted on both sides for the width.
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_15) + CartoonConfig.getPaddings()[0];
        int padding10 = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // padding << 1 is twice the padding, e.g. 1080 - 2 * 60 = 960.
        int parentWidth = bookView.getMeasuredWidth() - (padding << 1);
        int nullHeight = Util.dipToPixel(getActivity(), 54);
        int bottomHeight = Util.dipToPixel(getActivity(), 50);//列表底部点击高度
        int offsetY = Util.dipToPixel(getActivity(), 24);
        boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        IdeaListView listView = new IdeaListView(getActivity());
        View footLoadMore = View.inflate(getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);
        listView.setId(R.id.idea_dialog_listView);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The footer is added before setAdapter, which older ListView versions require for footers
        // to appear.
        listView.addFooterView(footLoadMore);
        //adapter
        final ArrayList<IdeaItem> finalIdeas = ideas;
        ChapterListAdapter adapter = new ChapterListAdapter(finalIdeas, isNight, isNoteMode);
        listView.setAdapter(adapter);
        if (size > 0) {
            updateFooterLoading(listView, footLoadMore);
        }
        Bitmap b1 = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_on);// 向上三角形的位图
        Bitmap b2 = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_down);// 向下三角形的位图
        StringBuilder uniqueBuilder = new StringBuilder();
        // Derived from the up-arrow bitmap with integer division, e.g. a 46px arrow gives 46 * 10
        // / 23 = 20 here and 46 * 3 / 23 = 6 for listTopGap.
        int controlHeight = b1.getHeight() * 10 / 23;
        for (int i = 0; i < size; i++) {// 去掉自己的私密想法，收集自己公开想法的 unique
            IdeaItem item = ideas.get(i);
            if (!item.isOrthersIdea()) {
                if (item.isPrivate()) {
                    // ideaCount can drop to 0 or below here; that only hides the count entry
                    // further down, not the popup.
                    --ideaCount;
                } else {
                    uniqueBuilder.append(item.getUnique());
                    uniqueBuilder.append(",");
                }
            }
        }
        // Drops the trailing comma, e.g. "a,b," becomes "a,b"; with no public ideas of the user's
        // own the string stays empty.
        if (uniqueBuilder.length() > 0) {
            uniqueBuilder.deleteCharAt(uniqueBuilder.length() - 1);
        }
        // Measured from the adapter at the popup width only when there are rows; an empty list
        // reserves 54dp.
        int listHeight = size > 0 ? ListHeightCalc.calculate(listView, adapter, 3, parentWidth) : nullHeight;

        int listTopGap = b1.getHeight() * 3 / 23;
        int listAreaHeight = listHeight + padding10;
        // Largest height an upward popup needs: list area, down arrow, top gap and bottom bar.
        // Space above is clamped to it.
        int maxPop2TopHeigth = listAreaHeight + b2.getHeight() + listTopGap + bottomHeight;
        int arrow_width = b2.getWidth();
        // 列表中间的提示文字
        final TextView bottomText = new TextView(getActivity());
        bottomText.setGravity(Gravity.CENTER);
        bottomText.setTextSize(13.5f);
        if (isNight) {
            bottomText.setTextColor(APP.getResources().getColor(R.color.color_dark_text_primary));
        } else {
            bottomText.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }
        //底层背景
        RelativeLayout baseLayout = new RelativeLayout(getActivity());
        // 按钮弹层容器
        RelativeLayout relabtnBgLayout = new RelativeLayout(getActivity());
        relabtnBgLayout.setId(R.id.idea_dialog_bg_context_view);
        // 箭头icon
        ImageView arrowIcon = new ImageView(getActivity());
        arrowIcon.setId(R.id.idea_dialog_arrow_icon);
        // 底部
        RelativeLayout bottomLayout = new RelativeLayout(getActivity());
        //分割线
        View lineView = new View(getActivity());
        lineView.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
        RelativeLayout.LayoutParams lineViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        bottomLayout.addView(lineView, lineViewParams);
        // 底部写想法入口
        TextView bottomTipText = new TextView(getActivity());
        bottomTipText.setTextSize(14.0F);
        bottomTipText.setSingleLine();
        bottomTipText.setGravity(Gravity.CENTER_VERTICAL);
        final String bottomInitialText = getResources().getString(R.string.idea_list_bottom_tip);
        bottomTipText.setText(bottomInitialText);
        // 字体颜色
        int bottomTextColor = APP.getResources().getColor(isNight ? R.color.bookshelf_idea_night_click_color : R.color.color_common_text_tertiary);
        bottomTipText.setTextColor(bottomTextColor);
        RelativeLayout.LayoutParams bottomTxtParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight);
        bottomTxtParam.addRule(RelativeLayout.CENTER_VERTICAL);
        bottomTxtParam.leftMargin = Util.dipToPixel(getActivity(), 12);
        bottomTxtParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int drawableSize = Util.dipToPixel(getContext(), 20);
        Drawable drawable = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
        drawable.setBounds(0, 0, drawableSize, drawableSize);
        bottomTipText.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
        bottomTipText.setCompoundDrawables(drawable, null, null, null);
        bottomLayout.addView(bottomTipText, bottomTxtParam);
        // Captured once; every later fetch from this popup passes the same list, even after more
        // rows load.
        final String unique = uniqueBuilder.toString();
        bottomTipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captures the initial lists and flags, not anything loaded later.
                BookBrowserFragment.showBookList(BookBrowserFragment.this, finalIdeas, isNoteMode, bottomInitialText, groupId, type);
            }
        });
        //想法条数入口
        if (ideaCount > 0 && isNoteMode) {
            LinearLayout ideaCountLayout = new LinearLayout(getActivity());
            ideaCountLayout.setPadding(Util.dipToPixel2(getActivity(), 15), 0, Util.dipToPixel2(getActivity(), 15), 0);
            ideaCountLayout.setId(R.id.idea_dialog_bottom_all_idea);
            ideaCountLayout.setGravity(Gravity.CENTER);
            ImageView ivIcon = new ImageView(getActivity());
            ivIcon.setImageResource(R.drawable.icon_for_all_idea);
            ivIcon.setPadding(0, Util.dipToPixel2(getActivity(), 1), 0, 0);
            ideaCountLayout.addView(ivIcon);
            //条数
            TextView ideaCountBottomText = new TextView(getActivity());
            ideaCountBottomText.setTextSize(14.0F);
            ideaCountBottomText.setSingleLine();
            ideaCountBottomText.setGravity(Gravity.CENTER_VERTICAL);
            ideaCountBottomText.setPadding(Util.dipToPixel(getActivity(), 6), 0, 0, 0);
            ideaCountBottomText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            // Counts up to 15 show the generic "all" text; larger counts show the formatted
            // number.
            if (ideaCount <= 15) {
                ideaCountBottomText.setText(getResources().getString(R.string.idea_list_bottom_all_text));
            } else {
                String ideaCountText = String.format(getResources().getString(R.string.idea_list_bottom_text), Util.getFormatNum(ideaCount));
                ideaCountBottomText.setText(ideaCountText);
            }

            ideaCountLayout.addView(ideaCountBottomText);
            RelativeLayout.LayoutParams ideaCountLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, bottomHeight);
            ideaCountLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bottomLayout.addView(ideaCountLayout, ideaCountLayoutParams);
            ideaCountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeated taps inside the quick-click window are dropped before any page is
                    // opened or event logged.
                    if (Util.inQuickClick()) return;
                    String segmentId = "";
                    if (isNoteMode) {//段落想法
                        if (type == 1) {//高亮标记 直接查询DB
                            BookHighLight bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(groupId);
                            if (bookHighLight != null) {
                                // BigDecimal prints whole doubles without exponent notation, e.g.
                                // 1.0E10 becomes "10000000000". Fractional values print their
                                // exact binary expansion.
                                segmentId = String.valueOf(new BigDecimal(bookHighLight.getGroupId()));
                            } else if (finalIdeas != null && finalIdeas.size() > 0) {
                                segmentId = String.valueOf(new BigDecimal(finalIdeas.get(0).getGroupId()));
                            }
                        } else if (type == -3) {//点击想法标记
                            // For the idea mark the tapped groupId itself is the segment.
                            segmentId = String.valueOf(new BigDecimal(groupId));
                        }
                    }
                    // With an empty segment no page opens. The popup is still dismissed and the
                    // click is still logged.
                    if (!TextUtils.isEmpty(segmentId)) {
                        Intent i = new Intent(getActivity(), ActivityOnline.class);
                        String url = String.format(URL.URL_IDEA_NOTE_LIST, bookController.getBookItem().mBookID, chapterIndex, segmentId);
                        i.putExtra("url", URL.appendURLParam(url));
                        startActivityForResult(i, 4099);
                        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    }
                    mControl.dissmiss(900000002);
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("page_type", "reading");
                    params.put("page_name", "书籍阅读页");
                    params.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
                    params.put("cli_res_type", "total_note");
                    params.put("cli_res_name", "全部想法");
                    params.put("block_name", "想法弹窗");
                    params.put("block_type", "window");
                    BEvent.clickEvent(params, true, null);
                }
            });

            //条数入口左侧的竖分割线
            View lineViewBottom = new View(getActivity());
            final int lineColor = ColorUtils2.alphaColor(getResources().getColor(R.color.colorPrimaryDark), 0.15f);
            lineViewBottom.setBackgroundColor(lineColor);
            // The divider is 1dp wide but never more than 2px, e.g. 3px on a 3x screen becomes
            // 2px.
            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(Math.min(2, Util.dipToPixel(getActivity(), 1)), ViewGroup.LayoutParams.MATCH_PARENT);
            viewParams.bottomMargin = viewParams.topMargin = Util.dipToPixel(getActivity(), 8);
            viewParams.addRule(RelativeLayout.LEFT_OF, ideaCountLayout.getId());
            bottomLayout.addView(lineViewBottom, viewParams);
        }

        // Free space above and below the paragraph, each less padding10. The popup goes to the
        // larger side, and a tie goes up.
        int maxTopHeight = paragraph.top - padding10;
        int showDialogHeight = paragraphHeight - paragraph.bottom - padding10;
        int showDialogTop;
        boolean arrowOnTop;
        float pivotY;
        RelativeLayout.LayoutParams arrowParams;
        // 控制popupwindow向上还是向下
        if (maxTopHeight < showDialogHeight) {// 向下
            int maxPop2BottomHeigth = listAreaHeight + b1.getHeight() + controlHeight + bottomHeight;
            arrow_width = b1.getWidth();
            // The downward popup starts right at the paragraph's bottom edge.
            showDialogTop = paragraph.bottom - 0;
            // Never taller than the content needs: list area, arrow, controlHeight and bottom bar.
            if (showDialogHeight > maxPop2BottomHeigth) {
                showDialogHeight = maxPop2BottomHeigth;
            }
            if (isNight) {
                arrowIcon.setImageResource(R.drawable.idea_triangle_night_on);
            } else {
                arrowIcon.setImageResource(R.drawable.idea_triangle_on);
            }
            //箭头布局
            arrowParams = new RelativeLayout.LayoutParams(b1.getWidth(), b1.getHeight());
            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Centres the arrow on the paragraph, measured from the window's left edge (padding).
            // It is then kept 4dp inside both ends. For example, a paragraph at 100..500 with a
            // 30px arrow and 60px padding gives 300 - 15 - 60 = 225.
            int leftMargin = paragraph.left + (paragraph.right - paragraph.left) / 2 - arrow_width / 2 - padding;//靠左边距
            int leftMargin2 = Math.max(Util.dipToPixel(getActivity(), 4), leftMargin);
            arrowParams.leftMargin = Math.min(leftMargin2, parentWidth - arrow_width - Util.dipToPixel(getActivity(), 4));
            arrowParams.topMargin = 0;

            relabtnBgLayout.addView(arrowIcon, arrowParams);
            int contentHeight = showDialogHeight - padding10;
            int listBottom = contentHeight - bottomHeight;
            // The list fills what is left after the bottom bar, the control strip and the arrow at
            // the top.
            RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listBottom - controlHeight - b1.getHeight());
            listParams.setMargins(0, b1.getHeight() + 0 + 0, 0, 0);
            relabtnBgLayout.addView(listView, listParams);

            //底部区域
            RelativeLayout listBottomParentLayout = new RelativeLayout(getActivity());
            listBottomParentLayout.setId(R.id.idea_dialog_bottom_click_layout_up);
            RelativeLayout.LayoutParams buttomLlpssss = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight);
            buttomLlpssss.leftMargin = Util.dipToPixel(getActivity(), 3);
            buttomLlpssss.rightMargin = Util.dipToPixel(getActivity(), 3);
            buttomLlpssss.bottomMargin = controlHeight + 0;
            buttomLlpssss.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            listBottomParentLayout.addView(bottomLayout, buttomLlpssss);

            //底部粘性部分
            RelativeLayout.LayoutParams listBottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + bottomHeight + 0);
            listBottomParams.topMargin = showDialogHeight - bottomHeight - getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) - padding10 + 0;
            listBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);// 粘性底部布局
            relabtnBgLayout.addView(listBottomParentLayout, listBottomParams);

            //上方粘性顶部渐变色
            View topLayer = new View(getActivity());
            int iconTop = isNight ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer;
            topLayer.setBackgroundResource(iconTop);
            RelativeLayout.LayoutParams topLayerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
            topLayerParams.topMargin = b1.getHeight() + 0 + 0;
            int leftRightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            topLayerParams.leftMargin = leftRightMargin;
            topLayerParams.rightMargin = leftRightMargin;
            relabtnBgLayout.addView(topLayer, topLayerParams);

            RelativeLayout.LayoutParams bottomTextParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, offsetY);
            // Centres the tip text in the band between the arrow's midpoint and the bottom bar.
            bottomTextParam.topMargin = b1.getHeight() / 2 + (listBottom - 0) / 2 - bottomTextParam.height / 2;
            bottomTextParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relabtnBgLayout.addView(bottomText, bottomTextParam);
            int openImage = isNight ? R.drawable.idea_content_night_on : R.drawable.idea_content_on;
            relabtnBgLayout.setBackgroundResource(openImage);

            RelativeLayout.LayoutParams showDialogLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight + 0);
            showDialogLayoutParams.bottomMargin = padding10;
            baseLayout.addView(relabtnBgLayout, showDialogLayoutParams);
            //这里没有数据的按钮背景
            if (size == 0) {
                int dialogBg = isNight ? R.drawable.shape_bookshelf_idealist_bottom_bg_night : R.drawable.shape_bookshelf_idealist_bottom_bg;
                bottomLayout.setBackgroundResource(dialogBg);
            }
            arrowOnTop = true;
            pivotY = 0.0F;
        } else {
            if (maxTopHeight > maxPop2TopHeigth) {
                maxTopHeight = maxPop2TopHeigth;
            }
            // The upward popup's bottom sits at the paragraph's top edge.
            showDialogTop = paragraph.top - maxTopHeight;
            //列表容器
            RelativeLayout listRelativeLayout = new RelativeLayout(getActivity());
            listRelativeLayout.setId(R.id.idea_dialog_out_list_control);
            int contentHeight = maxTopHeight - padding10;
            int listBottom = contentHeight - bottomHeight;
            RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listBottom - b2.getHeight() + 0);
            listParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            int listTopMargin = listParams.topMargin = listTopGap + 0;
            listRelativeLayout.addView(listView, listParams);
            // The top fade below aligns to the list through this id, so the id set on the list
            // earlier must stay.
            final int FLTopViewID = R.id.idea_dialog_listView; // listView控件的id

            RelativeLayout.LayoutParams listRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listBottom - b2.getHeight());
            relabtnBgLayout.addView(listRelativeLayout, listRelativeLayoutParams);
            //底部区域
            RelativeLayout listBottomParams = new RelativeLayout(getActivity());
            listBottomParams.setId(R.id.idea_dialog_bottom_click_layout_down);
            RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight);
            lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp4.bottomMargin = b2.getHeight() - 0;
            lp4.leftMargin = Util.dipToPixel(getActivity(), 3);
            int rightMargin = isNight ? Util.dipToPixel(getActivity(), 3) - 0 : Util.dipToPixel(getActivity(), 3);
            lp4.rightMargin = rightMargin;
            listBottomParams.addView(bottomLayout, lp4);

            //底部箭头
            int upP2DowmId = isNight ? R.drawable.idea_triangle_night_down : R.drawable.idea_triangle_down; // "小三角形"图片资源id
            arrowIcon.setImageResource(upP2DowmId);

            arrowParams = new RelativeLayout.LayoutParams(b2.getWidth(), b2.getHeight());
            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            int leftMargin = paragraph.left + (paragraph.right - paragraph.left) / 2 - arrow_width / 2 - padding;//靠左边距
            int leftMargin2 = Math.max(Util.dipToPixel(getActivity(), 4), leftMargin);
            arrowParams.leftMargin = Math.min(leftMargin2, parentWidth - arrow_width - Util.dipToPixel(getActivity(), 4));
            listBottomParams.addView(arrowIcon, arrowParams);

            //添加底部区域
            RelativeLayout.LayoutParams bottomArrowParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + bottomHeight + b2.getHeight() + 0);
            // Places the bottom bar and arrow block at the foot of the clamped upward height.
            bottomArrowParam.topMargin = maxTopHeight - bottomArrowParam.height - padding10;
            bottomArrowParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            relabtnBgLayout.addView(listBottomParams, bottomArrowParam);
            //顶部渐变色
            View topLayer = new View(getActivity());
            int iconTop = isNight ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer;
            topLayer.setBackgroundResource(iconTop);
            RelativeLayout.LayoutParams topLayerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
            topLayerParams.addRule(RelativeLayout.ALIGN_TOP, FLTopViewID);
            topLayerParams.topMargin = listTopMargin;
            int leftRightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            topLayerParams.leftMargin = leftRightMargin;
            topLayerParams.rightMargin = leftRightMargin;
            relabtnBgLayout.addView(topLayer, topLayerParams);

            //中间文案
            RelativeLayout.LayoutParams bottomTextParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, offsetY);
            // Centres the tip text within the list area above the arrow.
            bottomTextParam.topMargin = (listBottom - b2.getHeight()) / 2 - bottomTextParam.height / 2 + 0;
            bottomTextParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relabtnBgLayout.addView(bottomText, bottomTextParam);
            int openId = isNight ? R.drawable.idea_content_night_down : R.drawable.idea_content_down;
            relabtnBgLayout.setBackgroundResource(openId);
            RelativeLayout.LayoutParams showDialogLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight);
            showDialogLayoutParams.topMargin = padding10;
            baseLayout.addView(relabtnBgLayout, showDialogLayoutParams);
            // The window is sized to the clamped upward height rather than the downward value
            // computed earlier.
            showDialogHeight = maxTopHeight;
            arrowOnTop = false;
            pivotY = 1.0F;
        }

        // Arrow direction is captured for the listeners, since arrowOnTop is not effectively
        // final.
        final boolean showClick = arrowOnTop;

        bottomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the tip restarts from page 1. While loading, the text is cleared if
                // rows are shown and shows the loading tip if not.
                BookBrowserFragment.setPageCount(BookBrowserFragment.this, 1); //重新request 设置页码
                bottomText.setEnabled(false);
                if (listView.getAdapter().getCount() > 0) {
                    bottomText.setText("");
                } else {
                    bottomText.setText(getResources().getString(R.string.idea_loading_tip));
                }

                showIdeaList(listView, bottomText, isNoteMode, groupId, chapterIndex, type, unique, showClick, footLoadMore);
            }
        });


        // Starts disabled before the first fetch; only an empty list gets the loading tip.
        bottomText.setEnabled(false);
        if (size == 0) {
            bottomText.setText(getResources().getString(R.string.idea_loading_tip));
        }

        // The first fetch runs before the window exists, using the same arguments the retry and
        // scroll paths pass.
        showIdeaList(listView, bottomText, isNoteMode, groupId, chapterIndex, type, unique, arrowOnTop, footLoadMore);

        AbsWindow window = null;
        if (size == 0) {
            window = new WindowIdea(getActivity().getApplicationContext(),
                    padding,
                    showDialogTop,
                    parentWidth, showDialogHeight, false);
        } else {
            //popup窗口
            window = new WindowIdea(getActivity().getApplicationContext(),
                    padding,
                    showDialogTop,
                    parentWidth, showDialogHeight);
        }
        // activeWindow holds this popup; onClosed passes null to setCurrentWindow2.
        activeWindow = window;
        WindowIdea popupWin = (WindowIdea) window;
        // True only for the whole-page popup.
        isPageIdeaWindow = !isNoteMode;
        popupWin.noPaddingTop = true;
        // Pivot is the arrow centre as a fraction of the width, e.g. (225 + 15) / 960 = 0.25.
        // pivotY is 0 for a downward popup and 1 for an upward one, so it grows from the arrow.
        float pivotX = (arrowParams.leftMargin + arrow_width / 2) * 1.0f / parentWidth;
        popupWin.setWindowPivotY(pivotY, pivotX);
        popupWin.setBodyView(baseLayout);
        final boolean noteMode = isNoteMode;
        popupWin.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowID) {
            }

            @Override
            public void onClosed(int windowID) {
                if (BookBrowserFragment.getIdeaManager(BookBrowserFragment.this) != null) {
                    // 恢复当前想法模式
                    BookBrowserFragment.getIdeaManager(BookBrowserFragment.this).switchIdeaMode(!noteMode);
                }
                BookBrowserFragment.setCurrentWindow2(BookBrowserFragment.this, null);
                BookBrowserFragment.setPendingFlag(BookBrowserFragment.this, false);
            }
        });
        mControl.show(900000002, popupWin);
        // onScroll fires on every scroll frame, so the footer's visibility is the only gate
        // against repeated fetches.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // 滑到距底部3项以内且footer可见时加载下一页
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // No paging while isDrmLocked is true.
                if (BookBrowserFragment.isDrmLocked(BookBrowserFragment.this)) {
                    return;
                }
                int lastVisible = firstVisibleItem + visibleItemCount;
                //footer也算了一个item
                boolean needLoadFooter = lastVisible >= totalItemCount - 3;
                if (needLoadFooter
                        && listView.getFooterViewsCount() > 0
                        && footLoadMore.findViewById(R.id.root_view).getVisibility() == View.VISIBLE
                ) {
                    showIdeaList(listView, bottomText, noteMode, groupId, chapterIndex, type, unique, showClick, footLoadMore);
                }
            }
        });


        // The entry event is logged once per shown popup, with note_type "number" for paragraph
        // mode and "bottom" for page mode.
        if (isNoteMode) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("page_type", "reading");
            params.put("page_name", "书籍阅读页");
            params.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
            params.put("cli_res_type", "entre_note");
            params.put("cli_res_name", "想法入口");
            params.put("note_type", "number");
            BEvent.clickEvent(params, true, null);
            BEvent.event("visitCtt_d");
        } else {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("page_type", "reading");
            params.put("page_name", "书籍阅读页");
            params.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
            params.put("cli_res_type", "entre_note");
            params.put("cli_res_name", "想法入口");
            params.put("note_type", "bottom");
            BEvent.clickEvent(params, true, null);
            BEvent.event("visitCtt_b");
        }
    }
}
