/*
 * Builds the bookshelf header as a vertical layout holding a sign-in button with tip and
 * description texts, a pull-and-release strip that opens a digest list page, and a
 * recommended-book card inside SignContentView. applyStateFlags is the main entry. Bit 0x4 shows
 * the bottom area and binds sign data from BookDigestManager. Bit 0x1, outside free mode, runs the
 * recommended-book flow, which reads the cached book fields from SPHelperTemp, fills the card and
 * fetches missing details asynchronously. The flags requestingRecBook and needRefreshRecDes carry
 * this flow from one call to the next, and clicks and analytics events leave the view through
 * viewClickListener and Util.
 */
package com.torbedor.iReader.sign;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.bookshelf.ui.DampView;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.RoundImageView;

import zalverel.account.AccountSync;
import app.bookshelf.links.BookshelfSyncManager;
import action.BookDigestManager;
import app.adsdk.RewardVideoPreloader;
import app.util2.BitmapUtils;

import java.util.ArrayList;

public class DigestLayout extends LinearLayout implements OnClickListener {
    public static final String freeReadLabel = "免费试读";
    public static final String freeListenLabel = "免费试听";

    public View lineView;
    public ViewGroup signLayout;

    public TextView signButton;
    public TextView rewardNumView;
    public RelativeLayout bottomLayout;
    public OnClickListener viewClickListener;
    public TextView signTipView;
    public TextView signDescView;
    public DampView dampView;
    /**
     * Nullable because the lookup in bindViews finds nothing when the inflated layout lacks that
     * id, so every accessor below checks it before use.
     */
    @Nullable
    public SignContentView signContentView;
    @Nullable
    public BookShelfFragment bookShelfFragment;
    /**
     * Set to true when a detail request fails or returns no extra data, so the next showRecBook
     * call asks again; fetchRecBookDetail clears it before each request.
     */
    public boolean needRefreshRecDes = false;

    public DigestLayout(Context context) {
        super(context);
        initView(context);
    }

    public DigestLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DigestLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    /**
     * Order matters: children must be inflated before bindViews can find them, and bindViews must
     * run before setupListeners, which dereferences signLayout and dampView without null checks.
     */
    private void initView(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.bookshelf_digest_layout_new, this);
        bindViews();
        setupListeners();
    }

    private void bindViews() {
        dampView = (DampView) findViewById(R.id.damp_view);

        signLayout =(ViewGroup) findViewById(R.id.sign_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.sign_bottom_layout_id);
        lineView = findViewById(com.maplehaze.adsdk.R.id.line);
        signButton = (TextView) findViewById(R.id.sign_view);

        rewardNumView = (TextView) findViewById(R.id.reward_num_tv);
        signTipView = (TextView) findViewById(R.id.sign_tip);
        signDescView = (TextView) findViewById(R.id.sign_desc);

        signContentView = (SignContentView) findViewById(R.id.bookshelf_head_content);
        // In lite mode the sign content and divider start hidden and the pull strip is reset;
        // otherwise both are made visible.
        if(!FreeControl.getInstance().isCurrentLiteMode()){
            showSignViews();
        }else{
            hideSignContent();
            dampView.reset();
        }
    }

    private void showSignViews() {
        if (signContentView != null) {
            signContentView.setVisibility(VISIBLE);
        }
        lineView.setVisibility(VISIBLE);
    }

    private void loadSignData(){
        SignData data = BookDigestManager.getInstance().getSignData();
        setSignData(data);
    }

    private void loadCover(final RoundImageView imageView, String url, String cachePath) {
        imageView.setTag(R.id.bitmap_str_key, url);
        VolleyLoader.getInstance().get(url, cachePath, new ImageListener() {
            @Override
            public void onResponse(ImageContainer container, boolean isImmediate) {
                // ignore responses for a url the view no longer shows
                if (!BitmapUtils.isBitmapInvalid(container.mBitmap)
                        && container.getRequestUrl().equals(imageView.getTag(R.id.bitmap_str_key))) {
                    imageView.setImageBitmap(container.mBitmap);
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        });
    }

    /**
     * Sends a click event for a button in the recommendation booth, where every field is fixed
     * except the clicked name and the resource id stays empty.
     */
    public void reportBtnClick(String posName) {
        EventMapData map = new EventMapData();
        map.page_type = "bookshelf";
        map.page_name = "书架";
        map.cli_res_type = "btn";
        map.cli_res_id = "";
        map.cli_res_name = posName;
        map.cli_res_pos = "";
        map.block_type = "booth";
        map.block_name = "每日推荐位";
        map.block_id = "booth_id";
        map.block_pos = "";
        map.station_uid = "S155487983905424";
        Util.clickEvent(map);
    }

    /**
     * Same booth click event as reportBtnClick but typed as a book, with the numeric id sent as a
     * string, e.g. 1024 becomes "1024".
     */
    public void reportRecClick(int bookID, String bookName) {
        EventMapData map = new EventMapData();
        map.page_type = "bookshelf";
        map.page_name = "书架";
        map.cli_res_type = "bk";
        map.cli_res_id = String.valueOf(bookID);
        map.cli_res_name = bookName;
        map.cli_res_pos = "";
        map.block_type = "booth";
        map.block_name = "每日推荐位";
        map.block_id = "booth_id";
        map.block_pos = "";
        map.station_uid = "S155487745496629";
        Util.clickEvent(map);
    }

    /**
     * The sign data is bound: the pulled strip goes back.
     */
    public void stopLoading() {
        if (dampView != null) {
            dampView.reset();
        }
    }

    /**
     * Hides the reward count and empties its text as well, so a later show does not reveal a stale
     * number.
     */
    public void clearRewardNum() {
        rewardNumView.setText("");
        rewardNumView.setVisibility(GONE);
    }

    /**
     * Each accessor from here on returns the named child of signContentView, or null when that
     * view is absent.
     */
    public View getRecContentView() {
        return signContentView != null ? signContentView.getShelfRecBookView() : null;
    }

    public View getRecRewardView() {
        return signContentView != null ? signContentView.getReadView() : null;
    }

    /**
     * Always returns null, whatever the state of the card.
     */
    public View getRecPlaceholder() {
        return null;
    }



    public View getRecTitleView() {
        return signContentView != null ? signContentView.getDigestView() : null;
    }

    public View getRecSubtitleView() {
        return signContentView != null ? signContentView.getSingleBookView() : null;
    }

    public View getRecAuthorView() {
        return signContentView != null ? signContentView.getRecInfoView() : null;
    }

    /**
     * Guards two levels: null comes back if either signContentView or its recommended-book card is
     * missing.
     */
    public View getRecTagView() {
        return signContentView != null && signContentView.getShelfRecBookView() != null ? signContentView.getShelfRecBookView().getContentView() : null;
    }

    public View getRecBookView() {
        return signContentView != null ? signContentView.getRecStreamerView() : null;
    }

    public View getSignContentView() {
        return signContentView;
    }

    public View getRecInfoView() {
        return signContentView != null ? signContentView.getChannelBookView() : null;
    }

    public View getRecCoverView() {
        return signContentView != null && signContentView.getDefaultView() != null ? signContentView.getDefaultView().getContentView() : null;
    }

    public void hideSignContent() {
        if(signContentView != null){
            signContentView.setVisibility(GONE);
        }
        lineView.setVisibility(GONE);
    }

    /**
     * Flattens the header: hides the shadow and head content, resets the pull strip and zeroes
     * several margins. Each step looks its view up again and skips it when the view is missing or
     * its params are not margin params.
     */
    public void adjustLayoutMargins() {
        View shadowView = findViewById(R.id.shadow);
        if(shadowView != null){
            shadowView.setVisibility(View.GONE);
        }

        View digestParent = findViewById(R.id.bookshelf_digest_parent);
        if (digestParent != null && digestParent.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams parentParams = (ViewGroup.MarginLayoutParams) digestParent.getLayoutParams();
            parentParams.leftMargin = 0;
            digestParent.setPadding(0,0,0,0);
            digestParent.setLayoutParams(parentParams);
        }

        // This local shadows the dampView field, and the instanceof test also screens out a null
        // lookup.
        View dampView = findViewById(R.id.damp_view);
        if (dampView instanceof DampView) {
            DampView damp = (DampView) dampView;
            damp.reset();
        }

        View dampContainer = findViewById(R.id.damp_container);
        // The container's margins are changed in place with no setLayoutParams call after them,
        // unlike the other views here.
        if (dampContainer != null && dampContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) dampContainer.getLayoutParams()).leftMargin = 0;
            ((ViewGroup.MarginLayoutParams) dampContainer.getLayoutParams()).rightMargin = 0;
        }

        View headContent = findViewById(R.id.bookshelf_head_content);
        if (headContent != null) {
            headContent.setVisibility(View.GONE);
        }

        if (signLayout != null && signLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams signParams = (ViewGroup.MarginLayoutParams) signLayout.getLayoutParams();
            signParams.rightMargin = 0;
            signLayout.setLayoutParams(signParams);
        }

        if (lineView != null && lineView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lineParams = (ViewGroup.MarginLayoutParams) lineView.getLayoutParams();
            lineParams.topMargin = 0;
            lineView.setLayoutParams(lineParams);
        }
    }

    /**
     * Once set, later showRecBook calls skip rebinding the card; updateRecVisibility clears it
     * whenever showRecBook returns false.
     */
    public boolean requestingRecBook = false;
    /**
     * Returns true only when the cached recommended book is fresh, complete and not already on the
     * shelf. An incomplete or shelved book triggers a bookshelf sync and returns false.
     */
    private boolean showRecBook(SignContentView signHead) {
        if (signHead == null) {
            return false;
        }
        if (!BookDigestManager.getInstance().isRecBookFresh()) {
            return false;
        }
        int reqBookId = SPHelperTemp.getInstance().getInt("sp_rec_book_id", 0);
        String reqBookName = SPHelperTemp.getInstance().getString("sp_rec_book_name", "");
        // An id of 0 or an empty name means nothing usable is cached, e.g. id 0 with name "X"
        // still takes this branch.
        if (reqBookId <= 0 || TextUtils.isEmpty(reqBookName)) {
            AccountSync.syncBookshelf();
            return false;
        }
        int reqBookType = SPHelperTemp.getInstance().getInt("sp_rec_book_type", 0);
        int reqListenBookId = SPHelperTemp.getInstance().getInt("sp_rec_book_listen_book_id", 0);
        // Book types 26 and 27 are checked for shelf membership through PluginRely; any other type
        // goes to the local database.
        boolean isInBookshelf = 26 == reqBookType || 27 == reqBookType ? PluginRely.isExistInBookshelf(reqBookType, reqBookId) : DBAdapter.getInstance().queryBookIDIsExist(reqBookId);
        // For types 26 and 27 the cached listen-book id is forced to 0 and written back, so the
        // cached path below hides the listen marker.
        if (26 == reqBookType || 27 == reqBookType) {
            reqListenBookId = 0;
            SPHelperTemp.getInstance().setInt("sp_rec_book_listen_book_id", reqListenBookId);
        }
        if (isInBookshelf) {
            AccountSync.syncBookshelf();
            return false;
        }
        if (!requestingRecBook) {
            requestingRecBook = true;
            String url = BookshelfSyncManager.getCoverUrl(reqBookType, reqBookId);
            // Type 27 covers get an extra query parameter, e.g. "cover?id=5" becomes
            // "cover?id=5&isSquare=1".
            if (reqBookType == 27) {
                url = url + "&isSquare=1";
            }
            signHead.showShelfRecBook();
            // The card is filled only if it is visible after showShelfRecBook; otherwise false is
            // returned.
            if (signHead.getShelfRecBookView() != null && signHead.getShelfRecBookView().getVisibility() == View.VISIBLE) {
                signHead.getShelfRecBookView().applyLayoutMode(reqBookType);
                signHead.getShelfRecBookView().setTag(R.id.tag_key, reqBookId);
                signHead.getShelfRecBookView().setTag(R.id.tag_book_type, reqBookType);
                signHead.getShelfRecBookView().setTag(R.id.tag_book_name, reqBookName);
                signHead.getShelfRecBookView().setCover(url);
                signHead.getShelfRecBookView().setBookName(reqBookName);
                String recReadEnc = SPHelperTemp.getInstance().getString("sp_rec_book_enc", "");
                String recReadDesc = SPHelperTemp.getInstance().getString("sp_rec_book_desc", "");
                String recReadAuthor = SPHelperTemp.getInstance().getString("sp_rec_book_author", "");
                String recReadTagName = SPHelperTemp.getInstance().getString("sp_rec_book_tag", "");
                // Details are fetched if any cached description, encoding or author is empty. An
                // empty tag also forces a fetch, except for type 27, which may lack a tag.
                if (TextUtils.isEmpty(recReadEnc) || TextUtils.isEmpty(recReadDesc) || TextUtils.isEmpty(recReadAuthor) || (27 != reqBookType && TextUtils.isEmpty(recReadTagName))) {
                    fetchRecBookDetail(reqBookId, reqBookType, signHead.getShelfRecBookView());
                } else {
                    // Passing false skips the write, since these values came from the same cache.
                    saveRecBookInfo(false, recReadDesc, recReadEnc, recReadAuthor, recReadTagName, reqListenBookId);
                    applyRecBookView(recReadDesc, recReadEnc, recReadAuthor, recReadTagName, reqListenBookId, signHead.getShelfRecBookView());
                }
            } else {
                return false;
            }
        }
        // A request that failed earlier is retried here through needRefreshRecDes, even when the
        // card was already bound on an earlier call.
        if (needRefreshRecDes || signHead.getShelfRecBookView().hasNonEmptyText()) {
            fetchRecBookDetail(reqBookId, reqBookType, signHead.getShelfRecBookView());
        }
        // An exposure event is sent on every call that returns true.
        reportRecExpose(reqBookId, reqBookName);
        return true;
    }

    /**
     * The flag is cleared before the request so that only a new failure sets it again.
     */
    private void fetchRecBookDetail(int recBookId, int recBookType, final SignContentView.ShelfRecBookView signRecBookView) {
        setNeedRefreshRecDes(false);
        BookDigestManager.getInstance().requestRecBookDesc(recBookId, recBookType, new BookDigestManager.RecDescCallback() {
            @Override
            public void onRecDescLoaded(String desc, String enc, Task20OtherData otherData) {
                // A null extra-data object counts as a failure because author, category and listen
                // id all come from it.
                if (otherData == null) {
                    setNeedRefreshRecDes(true);
                    return;
                }
                saveRecBookInfo(true, desc, enc, otherData.author, otherData.category, otherData.listenBookId);
                applyRecBookView(desc, enc, otherData.author, otherData.category, otherData.listenBookId, signRecBookView);
            }

            @Override
            public void onFail() {
                setNeedRefreshRecDes(true);
            }
        });
    }

    /**
     * Writes to SPHelperTemp only when flag is true, which is the case for freshly fetched
     * details.
     */
    private void saveRecBookInfo(boolean flag, String recReadDesc, String recReadEnc, String recReadAuthor, String recReadTagName, int recListenBookId) {
        if (flag) {
            SPHelperTemp.getInstance().setString("sp_rec_book_desc", recReadDesc);
            SPHelperTemp.getInstance().setString("sp_rec_book_enc", recReadEnc);
            SPHelperTemp.getInstance().setString("sp_rec_book_author", recReadAuthor);
            SPHelperTemp.getInstance().setString("sp_rec_book_tag", recReadTagName);
            SPHelperTemp.getInstance().setInt("sp_rec_book_listen_book_id",recListenBookId);
        }

    }

    /**
     * While the card is shown, BookDigestManager is paused. Otherwise the guard is cleared so the
     * next attempt rebinds the card, and the manager is unpaused.
     */
    private void updateRecVisibility() {
        if (signContentView == null) {
            return;
        }
        if (showRecBook(signContentView)) {
            signContentView.showShelfRecBook();
            BookDigestManager.getInstance().setPaused(true);
            return;
        }
        requestingRecBook = false;

        BookDigestManager.getInstance().setPaused(false);
        if (BookDigestManager.getInstance().nextDigest() == null) {
        }

    }

    /**
     * The encoding is also stored as a view tag so other code can read it from the card. The
     * listen marker shows only for a positive id, e.g. 0 hides it.
     */
    private void applyRecBookView(String recReadDesc, String recReadEnc, String recReadAuthor, String recReadTagName, int recListenBookId, SignContentView.ShelfRecBookView signRecBookView) {
        if (signRecBookView != null) {
            signRecBookView.setAuthorText(recReadAuthor);
            signRecBookView.setBookTag(recReadTagName);
            signRecBookView.setBookPopularity(recReadDesc);
            signRecBookView.setReadEnc(recReadEnc);
            signRecBookView.setTag(R.id.tag_book_enc, recReadEnc);
            signRecBookView.setBookListen(recListenBookId > 0);
        }
    }

    /**
     * Builds one exposure block with a single book resource, then sends it as a show event rather
     * than a click.
     */
    private void reportRecExpose(int recBookId, String recBookName) {
        EventMapData map = new EventMapData();
        ExposeBlock expose = new ExposeBlock();
        expose.id = "booth";
        expose.name = "每日推荐位";
        expose.type = "booth_id";
        expose.pos = "";
        expose.res = new ArrayList<>();
        BlockRes res = new BlockRes();
        res.id = String.valueOf(recBookId);
        res.name = recBookName;
        res.type = "bk";
        res.pos = "";
        expose.res.add(res);
        map.blocks = new ArrayList<>();
        map.blocks.add(expose);
        map.page_type = "bookshelf";
        map.page_name = "书架";
        map.cli_res_type = "expose";
        map.station_uid = "S15548796681129";
        Util.showEvent(map);
    }

    /**
     * The two bits are handled on their own, e.g. a value of 5 runs both, and the 0x4 part binds
     * sign data before the 0x1 part touches the card.
     */
    public void applyStateFlags(int stateFlags) {
        if (0x4 == (stateFlags & 0x4)) {
            if(!FreeControl.getInstance().isCurrentFreeMode()){
                updateLineVisibility();
            }else{
                updateLineVisibility();
            }
            setBottomVisibility(VISIBLE);
            loadSignData();
        }
        if (0x1 == (stateFlags & 0x1)) {
            // In free mode, bit 0x1 only hides the divider and never reaches the recommended-book
            // flow.
            if(!FreeControl.getInstance().isCurrentFreeMode()){
                updateLineVisibility();
                updateRecVisibility();
            }else{
                lineView.setVisibility(GONE);
            }
        }
    }

    /**
     * The divider follows the sign content: visible only when that view exists and is visible.
     */
    private void updateLineVisibility() {
        if (signContentView != null && signContentView.getVisibility() == VISIBLE) {
            lineView.setVisibility(VISIBLE);
        } else {
            lineView.setVisibility(GONE);
        }
    }


    /**
     * Both the sign layout and the sign content send clicks to this view's onClick, which passes
     * them on to viewClickListener.
     */
    private void setupListeners() {
        signLayout.setOnClickListener(this);
        if (signContentView != null) {
            signContentView.setOnClickListener(this);
        }
        dampView.setListener(new DampView.DampListener() {
            @Override
            public void onDampRelease() {
                // Releasing the strip opens the digest list page for a result, but only when the
                // context is an Activity; otherwise the release does nothing.
                if (getContext() instanceof Activity) {
                    PluginRely.startActivityOrFragmentForResult((Activity) getContext(), PluginRely.appendURLParam("plugin://pluginwebdiff_bookshelfcard/DigestListFragment"), null, 123, false);
                }
            }
        });

    }

    public void setBookShelfFragment(@Nullable BookShelfFragment fragment) {
        bookShelfFragment = fragment;
    }

    /**
     * Outside free mode, the divider copies the requested visibility only while the sign content
     * is visible and is hidden otherwise; in free mode it is left as it is.
     */
    public void setBottomVisibility(int visibility){
        if(bottomLayout!=null){
            bottomLayout.setVisibility(visibility);
        }
        if(lineView != null){
            if (!FreeControl.getInstance().isCurrentFreeMode()) {
                if (signContentView != null && signContentView.getVisibility() == VISIBLE) {
                    lineView.setVisibility(visibility);
                } else {
                    lineView.setVisibility(GONE);
                }
            }
        }
    }

    public void setNeedRefreshRecDes(boolean value) {
        needRefreshRecDes = value;
    }

    /**
     * A null argument leaves the current texts unchanged. The reward count is hidden in both
     * branches, and an empty button text falls back to the string resource for signed or unsigned.
     */
    public void setSignData(SignData data) {
        if(data == null){
            return;
        }
        if (data.is_signed) {
            rewardNumView.setVisibility(GONE);
            signButton.setVisibility(View.VISIBLE);
            String text = TextUtils.isEmpty(data.buttonText)?APP.getString(R.string.sign_signed):data.buttonText;
            signButton.setText(text);
        }else {
            rewardNumView.setVisibility(GONE);
            String text = TextUtils.isEmpty(data.buttonText)?APP.getString(R.string.sign_unsigned):data.buttonText;
            signButton.setText(text);
        }
        signTipView.setText(data.tipText);
        signDescView.setText(data.tipDesc);
        // Empty tip or description texts hide their views, so no blank line is left.
        signTipView.setVisibility(TextUtils.isEmpty(data.tipText)? GONE:VISIBLE);
        signDescView.setVisibility(TextUtils.isEmpty(data.tipDesc)? GONE:VISIBLE);
        SPHelper.getInstance().getBoolean("show_bold",true);
        SPHelper.getInstance().setBoolean("show_bold",false);
        // A reward video for the "video_bookshelf" key is preloaded after every non-null bind.
        RewardVideoPreloader.getInstance().preloadRewardVideo("video_bookshelf");
    }

    public void onSignStateChanged(int continueDay,boolean isSignedToday){
    }

    public void refreshPlaceholder() {
    }

    public void onRecReset() {
    }

    public ViewGroup getSignLayout()
    {
        return signLayout;
    }

    public void setViewClickListener(OnClickListener onClickListener) {
        this.viewClickListener = onClickListener;
    }

    /**
     * Clicks are dropped while no viewClickListener is set.
     */
    @Override
    public void onClick(View v) {
        if(viewClickListener == null){
            return;
        }
        viewClickListener.onClick(v);
    }

    public TextView getSignButton() {
        return signButton;
    }
}
