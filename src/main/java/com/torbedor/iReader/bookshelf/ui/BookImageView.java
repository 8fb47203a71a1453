/*
 * Draws one cell of the bookshelf grid: either a single book cover, or a folder showing up to four
 * smaller covers in a two-by-two grid, with title and reading-position text underneath in the
 * default theme. Layout sizes are static and computed once by onMeasure from the first positive
 * width, so every cell shares them. Callers fill bookHolders, call setCover per slot to build a
 * BookCoverDrawable and fill its bitmap from cache or an async load, and set flags such as
 * isFolderFlag and imageStatus. onDraw paints from those fields, while the Animation subclasses
 * write interpolated positions, scales, background rectangle and colour into them.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.bookshelf.BookCoverDrawable;
import zalverel.bookshelf.FolderDrawable;
import zalverel.bookshelf.NumberBadgeDrawable;
import zalverel.drawable.StatusIconDrawable;
import zalverel.listener.OnExposeListener;
import zalverel.listener.BgAnimationListener;
import zalverel.listener.TransAnimationListener;
import zalverel.listener.ViewVisibleListener;
import app.reader.model.BookHolder;
import app.reader.model.DownloadStatus2;
import analytics.EventReporter;
import app.bookshelf.links.BookShelfCache;
import app.bookshelf.links.BookShelfManager;
import app.bookshelf.links.BookshelfSyncManager;
import app.util2.BitmapUtils;
import app.util2.StringUtils;

import java.util.ArrayList;

/**
 * 书或者文件夹
 */
public class BookImageView extends ImageView {
    /**
     * Slot indices for the four sub-covers and the main cover, as taken by getCover,
     * setCoverBitmap and applyCover; MAIN_COVER is 10 so it never collides with a grid position 0
     * to 3.
     */
    public static final int TOP_LEFT_COVER = 0;
    public static final int TYPE_DEFAULT = 0;
    public static final int BOTTOM_LEFT_COVER = 2;
    public static final int TOP_RIGHT_COVER = 1;
    /**
     * Upper bound on bookHolders enforced by addBook and addBookToFront; a folder keeps at most
     * this many books for its cover grid.
     */
    public static int maxCoverCount = 4;
    public static final String EMPTY_TEXT = "";
    public static final String ELLIPSIS = "...";
    public static final int MAIN_COVER = 10;
    public static final int BOTTOM_RIGHT_COVER = 3;
    /**
     * Vertical space above the cover area; onMeasure copies it into topPadding, which onDraw
     * translates by before drawing covers, and it is counted in imageHeight.
     */
    public static int coverTopOffset = Util.dipToPixel2(APP.getAppContext(), 20);
    public static final int SHADER_SIDE_WIDTH = Util.dipToPixel2(APP.getAppContext(), 5);
    public static final int SHADER_TOP_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 5);
    public static final int SHADER_BOTTOM_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 10);
    public static final int COVER_PADDING_LEFT = Util.dipToPixel2(APP.getAppContext(), 10);
    public static final int COVER_PADDING_RIGHT = COVER_PADDING_LEFT;
    public static final int COVER_PADDING_TOP = Util.dipToPixel2(APP.getAppContext(), 10);
    public static final int COVER_PADDING_BOTTOM = COVER_PADDING_TOP;
    // 放大背景时单边的外扩距离
    public static final int BG_ENLARGE_PADDING = Util.dipToPixel2(APP.getAppContext(), 5);
    public static final int FOLDER_PADDING_LEFT = Util.dipToPixel2(APP.getAppContext(), 6);
    public static final int FOLDER_PADDING_RIGHT = FOLDER_PADDING_LEFT;
    /**
     * Top and bottom inset of the sub-cover grid inside a folder; they start equal to the side
     * inset, then onMeasure recomputes them so two rows of sub-covers sit centred in the cover
     * height.
     */
    public static int folderPaddingTop = FOLDER_PADDING_RIGHT;
    public static int folderPaddingBottom = FOLDER_PADDING_RIGHT;
    /** 子封面之间的间隔 */
    public static final int SUB_COVER_GAP_H = Util.dipToPixel2(APP.getAppContext(), 5);
    public static final int SUB_COVER_GAP_V = SUB_COVER_GAP_H;
    /**
     * Extra downward shift applied only to the bottom row in drawCovers; the fold animation
     * positions in setBookInFoldAnimArgs do not include it.
     */
    public static final int BOTTOM_ROW_OFFSET = Util.dipToPixel2(APP.getAppContext(), 2);
    /** 子封面的宽 */
    public static int subCoverWidth = -1;
    /** 子封面的高 */
    public static int subCoverHeight = -1;
    /** 主封面的宽 */
    public static int coverWidth = -1;
    /** 主封面的高 */
    public static int coverHeight = -1;
    /**
     * Layout values below start at -1 and are filled by onMeasure; -1 means not measured yet,
     * which loadCover and updateHolderCover turn into a requested size of 0.
     */
    public static int itemWidth = -1;
    public static int itemViewHeight = -1;
    public static int itemCenterX = -1;
    public static int subCoverCenterX = -1;
    /**
     * Ratio of sub-cover width to cover width; onMeasure replaces this default with subCoverWidth
     * / coverWidth, and setSingleBookAnimArgs uses it as the end scale of the main cover.
     */
    public static float subCoverScale = 0.4022F;
    /**
     * Set only by onMeasure and acts as its once-only guard: while it is -1 the static layout is
     * computed, after that the stored values are reused.
     */
    public static int imageViewHeight = -1;
    public static int coverCenterY = -1;
    public static int extraPosition = -1;
    public static int subCoverCenterY = -1;
    public static int topPadding = -1;
    /**
     * itemViewHeight from the first full measurement, returned by later onMeasure calls so every
     * cell reports the same height.
     */
    public static int cachedItemViewHeight = -1;
    public static int NAME_TEXT_SIZE = Util.spToPixel(APP.getAppContext(), 13); // 书名字体大小
    public static int DESC_TEXT_SIZE = Util.spToPixel(APP.getAppContext(), 10); // 描述字体大小
    public static int TEXT_LINE_SPACING = Util.dipToPixel2(APP.getAppContext(), 5); // 书名和描述的间距
    public static int TEXT_TOP_OFFSET = Util.dipToPixel2(APP.getAppContext(), 0);
    public static int SPACE_2DP = Util.dipToPixel2(APP.getAppContext(), 2);
    public static int SPACE_3DP = Util.dipToPixel2(APP.getAppContext(), 3);
    public static int TEXT_BOTTOM_SPACE = Util.dipToPixel2(APP.getAppContext(), 5);

    /**
     * Cover and row sizes as the shelf grid and other views read them; onMeasure keeps them equal
     * to coverWidth, coverHeight and itemViewHeight.
     */
    public static int COVER_WIDTH = -1;
    public static int COVER_HEIGHT = -1;
    public static int itemHeight = -1;
    /** Space from the cover's bottom to the title, and the title and description line heights. */
    public static int titleMarginTop = COVER_PADDING_BOTTOM + TEXT_TOP_OFFSET;
    public static int titleHeight = lineHeight(NAME_TEXT_SIZE);
    public static int subtitleMarginTop = TEXT_LINE_SPACING;
    public static int subtitleHeight = lineHeight(DESC_TEXT_SIZE);
    /** Corner rounding of the covers, as BookCoverDrawable draws them. */
    public static int coverCornerRadius = Util.dipToPixel2(APP.getAppContext(), 6);

    public static final String HAS_READ_FINISH = APP.getAppContext().getString(R.string.shelf_book_has_read_finish);
    public static final String HAS_READ_NEW = APP.getAppContext().getString(R.string.shelf_book_has_read_new);
    public static final String VOICE_HAS_LISTEN_NEW = APP.getAppContext().getString(R.string.shelf_voice_has_listen_new);
    public static final String HAS_NEVER_READ = APP.getAppContext().getString(R.string.shelf_book_has_never_read);
    //听书文字 未听
    public static final String HAS_NEVER_LISTEN = APP.getAppContext().getString(R.string.shelf_book_has_never_listen);
    //读到
    public static final String HAS_READ_TO = APP.getAppContext().getString(R.string.shelf_book_has_read_to);
    public static final String HAS_READ_TO_CHAPTER = APP.getAppContext().getString(R.string.shelf_book_has_read_to_chapter);
    public static final String VOICE_CHAPTER_NOT_LISTEN = APP.getAppContext().getString(R.string.shelf_voice_chapter_not_listen);
    public static final String VOICE_CHAPTER_HAS_LISTEN = APP.getAppContext().getString(R.string.shelf_voice_chapter_has_listen);
    public static final String CARTOON_CHAPTER_NOT_READ = APP.getAppContext().getString(R.string.shelf_cartoon_chapter_not_read);
    public static final String CARTOON_CHAPTER_HAS_READ = APP.getAppContext().getString(R.string.shelf_cartoon_chapter_has_read);
    public static final String HAS_READ_TO_PAGE = APP.getAppContext().getString(R.string.shelf_book_has_read_to_page);

    /** Reading-state labels the shelf keeps per book, built from the strings above. */
    public static final String UNREAD_TEXT = HAS_NEVER_READ;
    public static final String UNPLAYED_TEXT = HAS_NEVER_LISTEN;
    public static final String READ_FINISHED_TEXT = HAS_READ_FINISH;
    public static final String READ_LATEST_TEXT = HAS_READ_NEW;
    public static final String NO_UPDATE_TEXT = VOICE_HAS_LISTEN_NEW;
    /**
     * Format strings joined from localized pieces; each takes one argument, an integer count for
     * the %d forms and a ready-made string for PERCENT_FORMAT.
     */
    public static final String UNREAD_CHAPTERS_FORMAT = "%d" + VOICE_CHAPTER_NOT_LISTEN;
    public static final String CHAPTER_FORMAT = HAS_READ_TO + "%d" + HAS_READ_TO_CHAPTER;
    public static final String REMAINING_PAGES_FORMAT = "%d" + CARTOON_CHAPTER_NOT_READ;
    public static final String PERCENT_FORMAT = HAS_READ_TO + "%s";

    public Bitmap shaderRight;
    /**
     * Darkening filter applied to the main cover while it is pressed; created lazily by
     * ensureColorFilter and reused.
     */
    public ColorMatrixColorFilter colorFilter;
    public Bitmap folderBgBitmap;
    public OnExposeListener folderSelectAllListener;
    public int bookInFoldCount;        // 文件夹内书籍数量
    public TransAnimationListener transAnimListener;
    public String folderName;
    /**
     * Bottom-right square of badgeSize over the cover, recomputed on every onDraw and hit-tested
     * by isPointInCover; distinct from boundsRect, which getTouchRect returns.
     */
    public Rect touchRect;
    public ViewVisibleListener viewVisibleListener;
    public BookCoverDrawable mainCover;
    /**
     * Chooses how many sub-covers drawByCounts draws; it is set separately from bookHolders, so it
     * can differ from getBookCount.
     */
    public int bookCounts;      // 包含的图书数量
    public StatusIconDrawable downloadDrawable;
    public Bitmap shaderBottom;
    public int badgeSize;
    /**
     * When set, title text, status icons and selection badges are not painted; folder info and
     * status changes go to this listener instead.
     */
    public OnDataListener dataListener;
    public int colorLight;
    public Bitmap shaderLeft;
    public BookCoverDrawable bottomRightCover;
    public Paint bgPaint;
    public String name;
    /**
     * Last progress value, 0 to 1, written by DrawableTimeAnim; startCoverAnim folds it into
     * coverTimes before restarting the animation.
     */
    public float interpolatedTime;
    public int colorDark;
    /**
     * When true, drawBackground paints the animated rectangle in place of the folder background
     * bitmap.
     */
    public boolean showBackground;
    public BookCoverDrawable bottomLeftCover;
    public boolean darkText;
    public boolean hasAnimState;
    public String readPosition;        // 上次阅读的位置
    public BookCoverDrawable topLeftCover;
    public BgAnimationListener bgAnimListener;
    public boolean useDragStyle;//使用拖动样式
    public boolean useStyleFour;//使用四封面样式
    public FolderDrawable classifyDrawable;
    public RectF rectF;
    public BookCoverDrawable topRightCover;
    public Paint redPaint;
    public Rect tempRect;
    /**
     * Passed to each BookCoverDrawable built by applyCover.
     */
    public int itemViewType;
    public Bitmap shaderTop;
    public RectF shadowRectF;
    public Paint textPaint;
    public Bitmap shadowBitmap;
    /**
     * Recomputed in drawNormalCover as 20% of coverWidth before each use.
     */
    public int shadowWidthPx = Util.dipToPixel2(16);

    // 单本书动画的起止位置
    public float singleStartX = 0.0F;
    public float singleStartY = 0.0F;
    public float singleEndX = 0.0F;
    public float singleEndY = 0.0F;

    // 折叠动画中各个子封面的起止位置
    public float topLeftStartX = 0.0F;
    public float topRightStartX = 0.0F;
    public float bottomLeftStartX = 0.0F;
    public float bottomRightStartX = 0.0F;
    public float topLeftStartY = 0.0F;
    public float topRightStartY = 0.0F;
    public float bottomLeftStartY = 0.0F;
    public float bottomRightStartY = 0.0F;
    public float topLeftEndX = 0.0F;
    public float topRightEndX = 0.0F;
    public float bottomLeftEndX = 0.0F;
    public float bottomRightEndX = 0.0F;
    public float topLeftEndY = 0.0F;
    public float topRightEndY = 0.0F;
    public float bottomLeftEndY = 0.0F;
    public float bottomRightEndY = 0.0F;

    // 折叠动画中各个子封面当前的偏移
    public float topLeftAnimX = 0.0F;
    public float topRightAnimX = 0.0F;
    public float bottomLeftAnimX = 0.0F;
    public float bottomRightAnimX = 0.0F;
    public float topLeftAnimY = 0.0F;
    public float topRightAnimY = 0.0F;
    public float bottomLeftAnimY = 0.0F;
    public float bottomRightAnimY = 0.0F;

    // 主封面 x y 轴偏移
    public float mainAnimX = 0.0F;
    public float mainAnimY = 0.0F;

    /**
     * Count shown by the push badge; drawBadgeAnim draws only while it is above zero, and
     * setPushFolderBookCount sets it back to 0 when the badge is removed.
     */
    public int pushBookCount = 0;
    public NumberBadgeDrawable badgeDrawable = null;
    public final int badgeBoxWidth = Util.dipToPixel2(getContext(), 32);
    public final int badgeBoxHeight = Util.dipToPixel2(getContext(), 32);
    /**
     * Cover rectangle in view coordinates, rebuilt by onMeasure; getTouchRect and isTouchInside
     * test against it.
     */
    public Rect boundsRect = null;
    // 拖动主封面时候缩放比例
    public float mainScale = 1.0F;
    public float singleStartScale = 1.0F;       // 缩放动画 初始比例
    public float singleEndScale = 1.0F;         // 缩放动画 结束比例
    public final int badgeOffset = Util.dipToPixel2(getContext(), 5);

    // 背景矩形动画的起止位置
    public float bgStartX = COVER_PADDING_LEFT;
    /**
     * These initial values are evaluated at construction, before onMeasure, so they use the
     * unmeasured cover size; setEnlargeBgAnimArgs and setReduceBgAnimArgs overwrite them with
     * measured values.
     */
    public float bgStartRight = COVER_PADDING_LEFT + coverWidth;
    public float bgStartY = COVER_PADDING_TOP;
    public float bgStartBottom = COVER_PADDING_TOP + coverHeight;
    public float bgEndX = 0.0F;
    public float bgEndRight = COVER_PADDING_LEFT + coverWidth + COVER_PADDING_RIGHT;
    public float bgEndY = 0.0F;
    public float bgEndBottom = COVER_PADDING_TOP + coverHeight + COVER_PADDING_BOTTOM;
    /**
     * Current background rectangle, written by BgAnim, FoldAnim and SingleBookAnim and read by
     * drawBackground; resetState zeroes it.
     */
    public float rectLeft = 0.0F;
    public float rectRight = 0.0F;
    public float rectTop = 0.0F;
    public float rectBottom = 0.0F;
    /**
     * Colours the animations blend between; the set*AnimArgs methods and resetState reassign them
     * from colorLight and colorDark, which initPaints loads.
     */
    public int colorFrom = colorLight;
    public int colorTo = colorDark;
    /** 背景矩形在动画中的过渡颜色 */
    public int currentColor = colorFrom;
    /**
     * Scratch object filled by scaleAnim.getTransformation while drawing badges and icons.
     */
    public Transformation transformation = new Transformation();
    public FoldAnim foldAnim = new FoldAnim();
    public SingleBookAnim singleBookAnim = new SingleBookAnim();
    public BgAnim bgAnim = new BgAnim();
    public boolean isFolderFlag = false;
    /**
     * Per-instance copies of layout values that onMeasure recomputes on every call from the static
     * sizes.
     */
    public int imageHeight = -1;
    public int centerY = -1;
    public int centerOffset = -1;
    public int nameCenterY = -1;
    public Drawable folderBackground = null;
    /**选择的 数量*/
    public int selectedCount = 0;
    public int folderBgAlpha = 64;
    /**
     * Badge and icon scale animation; it is never attached with startAnimation, so it advances
     * only when drawBadgeAnim or drawIcon reads its transformation during a draw.
     */
    public ScaleAnimation scaleAnim = null;
    /**
     * Books this cell represents, in slot order: index 0 is also the main cover's book, and
     * indices 0 to 3 map to the four sub-cover slots.
     */
    public ArrayList<BookHolder> bookHolders = new ArrayList<>();
    public ImageStatus imageStatus = ImageStatus.Normal;
    /**是否被触控*/
    public boolean touchHandled = false;
    public DrawableTimeAnim drawableAnim = new DrawableTimeAnim();
    /**各个封面渐显的时间*/
    public float[] coverTimes = new float[]{-1.0F, -1.0F, -1.0F, -1.0F, -1.0F};

    /**
     * Each constructor runs initPaints, which needs getResources, so paints and bitmaps exist
     * before the first measure or draw.
     */
    public BookImageView(Context context) {
        super(context);
        initPaints(context);
    }

    public BookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public BookImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    /**
     * Refetches any shader bitmap that is still null, so drawFolderShelf always has all four;
     * initPaints fetches them first.
     */
    private void loadShaderBitmaps() {
        if (shaderLeft == null)
            shaderLeft = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_left);
        if (shaderRight == null)
            shaderRight = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_right);
        if (shaderTop == null)
            shaderTop = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_top);
        if (shaderBottom == null)
            shaderBottom = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_bottom);
    }

    /**
     * Calls startVoiceAnimation on every cover drawable that exists; run when the cover fade
     * animation ends.
     */
    private void releaseCovers() {
        if(mainCover != null) {
            mainCover.startVoiceAnimation();
        }
        if(bottomLeftCover != null) {
            bottomLeftCover.startVoiceAnimation();
        }
        if(bottomRightCover != null) {
            bottomRightCover.startVoiceAnimation();
        }
        if(topLeftCover != null) {
            topLeftCover.startVoiceAnimation();
        }
        if(topRightCover != null) {
            topRightCover.startVoiceAnimation();
        }
    }

    /**
     * Returns str unchanged when it is null or empty, when maxWidth is not positive, or when it
     * fits at NAME_TEXT_SIZE; either way textPaint is left at that size.
     */
    private String ellipsizeText(String str, int maxWidth) {
        if (StringUtils.isNullString(str) || maxWidth <= 0) {
            return str;
        }

        textPaint.setTextSize(NAME_TEXT_SIZE);
        final float textWidth = textPaint.measureText(str);

        // Keeps the longest prefix whose summed per-character widths fit in maxWidth minus the
        // ellipsis width. Example: maxWidth 100, ellipsis 12 wide, each character 10 wide, so the
        // budget is 88; after eight characters the sum is 80, the ninth makes 90, the loop stops
        // at i = 8 and the result is eight characters plus "...".
        if (textWidth > maxWidth) {
            float width = (maxWidth - textPaint.measureText(ELLIPSIS));
            int i = 0;
            float w = 0;
            while (i < str.length() && (w += textPaint.measureText(str.substring(i, i + 1))) <= width) {
                i++;
            }
            // 全部字符都放得下时不保留任何字符
            if (i >= str.length()) {
                i = 0;
            }

            return str.substring(0, i) + ELLIPSIS;
        } else {
            return str;
        }
    }

    /**
     * Static hook called from DrawableTimeAnim's end listener.
     */
    public static void onFoldAnimEnd(BookImageView bookImageView) {
        bookImageView.releaseCovers();
    }

    /**
     * 绘制书名或文件夹名以及描述
     */
    private void drawTitle(Canvas canvas) {
        // Folder names are ellipsized here at draw time; book names are stored already ellipsized
        // by setName or measureHeight.
        String name  = this.isFolderFlag ? ellipsizeText(this.folderName, coverWidth) : this.name;
        int top = 0;
        if (!StringUtils.isNullString(name) && dataListener == null) {
            // The canvas was translated to imageHeight by onDraw, so the text sits below the cover
            // area.
            canvas.save();
            canvas.translate(COVER_PADDING_LEFT, TEXT_TOP_OFFSET);

            if (darkText) {
                textPaint.setColor(getResources().getColor(R.color.color_59222222));
            } else {
                textPaint.setColor(getResources().getColor(R.color.color_f2222222));
            }
            textPaint.setTextSize(NAME_TEXT_SIZE);
            Paint.FontMetricsInt fi = textPaint.getFontMetricsInt();
            // 画书名
            top = fi.descent - fi.ascent;
            canvas.drawText(name, 0, -fi.ascent, textPaint);
            canvas.restore();
        }
        // 画描述
        String desc = this.isFolderFlag ? "共" + bookInFoldCount + "本" : this.readPosition;

        // With a listener the text is handed over and nothing is drawn here.
        if (dataListener != null) {
            dataListener.onFolderInfo(folderName, desc);
        } else if (!StringUtils.isNullString(desc)) {
            canvas.save();
            canvas.translate(COVER_PADDING_LEFT, top + TEXT_LINE_SPACING + TEXT_TOP_OFFSET);
            textPaint.setColor(getResources().getColor(R.color.color_59222222));
            textPaint.setTextSize(DESC_TEXT_SIZE);
            Paint.FontMetricsInt fi = textPaint.getFontMetricsInt();
            canvas.drawText(desc, 0, -fi.ascent, textPaint);
            canvas.restore();
        }
    }

    public void setDarkText(boolean darkText) {
        this.darkText = darkText;
    }

    /**
     * 封面设置Bitmap之后，开始渐显动画或者直接完全显示
     * @param flag
     * @param b
     */
    private void animateCover(int flag, boolean b) {
        // Case labels are slot constants, but the index passed to startCoverAnim is the coverTimes
        // index, so TOP_LEFT_COVER (0) uses 1 and MAIN_COVER (10) uses 0. When b is false the
        // cover shows at full alpha at once; a missing cover is skipped.
        switch (flag) {
            case TOP_LEFT_COVER:
                if (topLeftCover != null) {
                    if (b) {
                        startCoverAnim(drawableAnim, 1);
                    } else {
                        topLeftCover.imageAlpha = 1;
                    }
                }
                break;
            case TOP_RIGHT_COVER:
                if (topRightCover != null) {
                    if (b) {
                        startCoverAnim(drawableAnim, 2);
                    } else {
                        topRightCover.imageAlpha = 1;
                    }
                }
                break;
            case BOTTOM_LEFT_COVER:
                if (bottomLeftCover != null) {
                    if (b) {
                        startCoverAnim(drawableAnim, 3);
                    } else {
                        bottomLeftCover.imageAlpha = 1;
                    }
                }
                break;
            case BOTTOM_RIGHT_COVER:
                if (bottomRightCover != null) {
                    if (b) {
                        startCoverAnim(drawableAnim, 4);
                    } else {
                        bottomRightCover.imageAlpha = 1;
                    }
                }
                break;
            case MAIN_COVER:
                if (mainCover != null) {
                    if (b) {
                        startCoverAnim(drawableAnim, 0);
                    } else {
                        mainCover.imageAlpha = 1;
                    }
                }
                break;
        }
    }

    /**
     * Maps a slot constant to its drawable; any other value, or a slot applyCover has not built
     * yet, gives null.
     */
    public BookCoverDrawable getCover(int position) {
        switch (position) {
            case TOP_LEFT_COVER:
                return topLeftCover;
            case TOP_RIGHT_COVER:
                return topRightCover;
            case BOTTOM_LEFT_COVER:
                return bottomLeftCover;
            case BOTTOM_RIGHT_COVER:
                return bottomRightCover;
            case MAIN_COVER:
                return mainCover;
        }

        return null;
    }

    /**
     * Draws the push-count badge centred on the cover while pushBookCount is above zero; it relies
     * on badgeDrawable, which setPushFolderBookCount creates together with the count.
     */
    public void drawBadgeAnim(Canvas canvas) {
        if (isFolderFlag && pushBookCount > 0) {
            canvas.save();
            // 求放大缩小之后的图片位置
            Rect target = new Rect(badgeDrawable.getBounds());
            canvas.translate((coverWidth >> 1) + COVER_PADDING_LEFT, (coverHeight >> 1) + COVER_PADDING_TOP);

            long now = AnimationUtils.currentAnimationTimeMillis();
            // Keeps stepping while scaleAnim exists and has not finished; once it has ended
            // without fillAfter, the badge keeps the bounds from its last frame.
            if (null != scaleAnim && !(scaleAnim.hasEnded() && !scaleAnim.getFillAfter())) {
                // The animation was never started through the view, so its clock begins at the
                // first frame in which it is drawn.
                if (!scaleAnim.hasStarted()) {
                    scaleAnim.setStartTime(now);
                }
                // Mapping (1, 1) through the scale matrix yields the current x and y scale
                // factors. Example: at scale 0.5 a 64 px box becomes 32 px, recentred on the badge
                // bounds, which sit around the origin.
                final float[] transformationPts = {1, 1};
                scaleAnim.getTransformation(now, transformation);
                transformation.getMatrix().mapPoints(transformationPts);

                int w = Math.round(badgeBoxWidth * transformationPts[0]);
                int h = Math.round(badgeBoxHeight * transformationPts[1]);
                LOG.E("BookImageView", "new With : " + w + "newHeight :\u3000" + h);

                int centerX = target.centerX();
                target.set(centerX - w / 2, centerX - h / 2,
                        centerX + w / 2, centerX + h / 2);

                // Requests another frame so the animation keeps advancing; without it the badge
                // would stop after one step.
                invalidate();
            }

            badgeDrawable.setBounds(target);
            badgeDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Paired with decrementSelected, which floors the count at zero; this one has no cap.
     */
    public void incrementSelected() {
        this.selectedCount++;
    }

    /**
     * 设置封面Bitmap，同时需要绘制动画时间比
     *
     * @param index
     * @param mainCoverBitmap
     * @param inAnim
     */
    public void setCoverBitmap(int index, Bitmap mainCoverBitmap, boolean inAnim) {
        // Only a slot whose drawable exists receives the bitmap, but the fade step and redraw run
        // for any index.
        switch (index) {
            case TOP_LEFT_COVER:
                if (topLeftCover != null) {
                    topLeftCover.setCoverBitmap(mainCoverBitmap);
                }
                break;
            case TOP_RIGHT_COVER:
                if (topRightCover != null) {
                    topRightCover.setCoverBitmap(mainCoverBitmap);
                }
                break;
            case BOTTOM_LEFT_COVER:
                if (bottomLeftCover != null) {
                    bottomLeftCover.setCoverBitmap(mainCoverBitmap);
                }
                break;
            case BOTTOM_RIGHT_COVER:
                if (bottomRightCover != null) {
                    bottomRightCover.setCoverBitmap(mainCoverBitmap);
                }
                break;
            case MAIN_COVER:
                if (mainCover != null) {
                    mainCover.setCoverBitmap(mainCoverBitmap);
                }
                break;
        }
        // animateCover starts the fade for this slot or shows it fully; the redraw is posted for
        // the next animation frame.
        animateCover(index, inAnim);
        invalidateCover();
    }

    public boolean addBookToFront(BookHolder shelfFileBook) {
        // When the list is full, a new book drops the last entry and goes to the front, while a
        // book already present leaves the list unchanged and returns false. Below the limit the
        // book is inserted at the front without a presence check. Example with maxCoverCount 4 and
        // [A, B, C, D]: adding E gives [E, A, B, C].
        if (bookHolders.size() == maxCoverCount && !bookHolders.contains(shelfFileBook)) {
            bookHolders.remove(maxCoverCount - 1);
            bookHolders.add(0, shelfFileBook);

            return true;
        } else if (bookHolders.size() < maxCoverCount) {

            bookHolders.add(0, shelfFileBook);
            return true;
        }
        return false;
    }

    /**
     * 设置封面url，如果找到对应的书就返回true
     *
     * @param bookPath
     * @param coverPath
     * @return
     */
    public boolean setCoverPath(String bookPath, String coverPath) {
        // 如果书的路径是空则直接返回false
        if (StringUtils.isNullString(bookPath)) {
            return false;
        }

        // Returns true for the first holder with a matching path even when its drawable is
        // missing. With one book the match updates MAIN_COVER; otherwise the holder index is the
        // slot.
        int size = getBookCount();
        for (int i = 0; i < size; i++) {
            BookHolder info = getBookHolder(i);
            LOG.I("LOF", "holder.mBookPath:" + info.bookPath + " bookPath:" + bookPath);
            int corverIndex = size == 1 ? MAIN_COVER : i;
            // 如果是同一本书
            if (info.bookPath.equals(bookPath)) {
                info.coverPath = coverPath;
                BookCoverDrawable cover = getCover(corverIndex);
                if (cover != null) {
                    // Fetched at cover size and set on the drawable as returned, without the fade
                    // that loadCover uses.
                    Bitmap bitmap = VolleyLoader.getInstance().get(coverPath, coverWidth, coverHeight);
                    cover.setCoverBitmap(bitmap);
                    invalidateCover();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 根据书的数量绘制不同数量的子封面
     *
     * @param canvas
     */
    public void drawByCounts(Canvas canvas) {
        // Each case draws one more slot on top of the previous: 1 top-left, 2 adds top-right, 3
        // adds bottom-left, 4 adds the clipped bottom-right; any other count draws no sub-covers.
        // Positions come from the *AnimX/Y fields that FoldAnim sets, not from fixed slots.
        switch (bookCounts) {
            case 1:
                drawTopLeftCover(canvas);
                break;
            case 2:
                drawTopRightCover(canvas);
                break;
            case 3:
                drawFolderCovers(canvas);
                break;
            case 4:
                drawStyleFour(canvas);
                break;
            default:
                break;
        }
    }

    /**
     * Height of one text line at textSize, as measureHeight counts it.
     */
    private static int lineHeight(int textSize) {
        // A fresh Paint is used because this runs during static initialisation, before any view
        // exists.
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetricsInt fi = paint.getFontMetricsInt();
        return fi.descent - fi.ascent;
    }

    /**
     * Empties the books this view shows, before the adapter binds others.
     */
    public void clearBooks() {
        // Unlike resetState, covers, colours and status are left as they are.
        bookHolders.clear();
    }

    /**
     * Returns the view to a plain state for rebinding: drops holders and the four sub-cover
     * drawables, zeroes the background rectangle, restores the light colour and Normal status.
     * mainCover is kept.
     */
    public void resetState() {
        bookHolders.clear();
        topLeftCover = null;
        topRightCover = null;
        bottomLeftCover = null;
        bottomRightCover = null;
        rectLeft = 0;
        rectRight = 0;
        rectTop = 0;
        rectBottom = 0;
        colorFrom = colorLight;
        currentColor = colorLight;
        colorTo = colorDark;
        hasAnimState = false;
        showBackground = false;
        imageStatus = ImageStatus.Normal;
    }

    /**
     * Hit-tests the cover rectangle from getTouchRect, which is null until the first onMeasure.
     */
    public boolean isTouchInside(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        return getTouchRect().contains(x, y);
    }

    public String getFolderName() {
        return folderName;
    }

    /**
     * Folders only. A listener gets Selected whenever any book is selected, else the current
     * status, and nothing is drawn.
     */
    public void drawSelection(Canvas canvas) {
        if (!isFolderFlag) {
            return;
        }

        canvas.save();

        if (null != dataListener) {
            if (selectedCount > 0) {
                dataListener.onStatusChanged(ImageStatus.Selected);
            } else {
                dataListener.onStatusChanged(imageStatus);
            }
            return;
        }

        if (selectedCount > 0) {
            final int size = StatusIconDrawable.iconWidth;

            NumberBadgeDrawable badge = new NumberBadgeDrawable(getContext(), false);
            badge.setBounds(0, 0, size, size);
            // Example: 7 shows "7", 120 shows "99+".
            String numStr = selectedCount < 100 ? String.valueOf(selectedCount) : "99+";
            badge.setText(numStr);

            // 求图标位置
            final int badgeLeft = (coverWidth - StatusIconDrawable.iconWidth - badgeOffset);
            final int badgeTop = (coverHeight - StatusIconDrawable.iconHeight - badgeOffset);
            // The badge sits at the cover's bottom-right corner, inset by badgeOffset, with the
            // cover padding added because the canvas is at the item origin.
            canvas.translate(badgeLeft + COVER_PADDING_LEFT, badgeTop + COVER_PADDING_TOP);
            badge.draw(canvas);

        } else if (imageStatus == ImageStatus.Edit) {
            drawIcon(canvas, R.drawable.bookshelf_edit_selected);
        }

        canvas.restore();
    }

    /**
     * Returns null for an index at or past the end, which setCover and loadCover rely on when a
     * slot has no book.
     */
    public BookHolder getBookHolder(int index) {
        if (bookHolders.size() <= index) {
            return null;
        }
        return bookHolders.get(index);
    }

    /**
     * 放大缩小动画
     *
     * @param from 水平方向起始比例
     * @param to 水平方向终止比例
     * @param from_y    垂直方向起始比例
     * @param to_y      垂直方向终止比例
     * @param alpha_from    起始透明度
     * @param alpha_to      结束透明度
     * @param onEnd
     */
    public void startScaleAnim(final float from, final float to, final float from_y, final float to_y, final float alpha_from, final float alpha_to,
                               final Runnable onEnd) {
        // Replaces any earlier scale animation; only the scale values are applied, and the
        // animation runs in 200 ms as drawBadgeAnim and drawIcon step it, their getTransformation
        // calls firing this listener.
        scaleAnim = new ScaleAnimation(from, to, from_y, to_y);
        scaleAnim.setDuration(200);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                LOG.E("BookShelf", "animation onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LOG.E("BookShelf", "animation onAnimationEnd");
                // onEnd is posted rather than run inline because the end callback fires from
                // getTransformation during a draw; a chained startScaleAnim therefore begins after
                // that frame.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (onEnd != null) {
                            onEnd.run();
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                LOG.E("BookShelf", "animation Repeat");
            }
        });
        // Triggers the first draw, which starts the animation clock.
        invalidate();
    }

    /**
     * Marks every slot as not fading and zeroes progress, so the next startCoverAnim has no
     * earlier offsets to add.
     */
    public void resetInterpolatedTimes() {
        for (int i = 0; i < coverTimes.length; i++) {
            coverTimes[i] = -1;
        }
        interpolatedTime = 0;
    }

    /**
     * 绘制左上、右上和左下的子封面
     * @param canvas
     */
    public void drawFolderCovers(Canvas canvas) {
        // Builds on drawTopRightCover, adding bottom-left at its animated offset.
        drawTopRightCover(canvas);
        if (bottomLeftCover != null) {
            canvas.save();
            canvas.translate(bottomLeftAnimX, bottomLeftAnimY);
            bottomLeftCover.draw(canvas);
            canvas.restore();
        }
    }

    public ImageStatus getImageStatus() {
        return imageStatus;
    }

    /**
     * Asks VolleyLoader for the cover of bookHolder, by its sync URL and local coverPath, at cover
     * size; the response arrives later and is applied with a fade.
     */
    public void loadCover(BookHolder bookHolder, final int index) {
        VolleyLoader loader = VolleyLoader.getInstance();
        String url = BookshelfSyncManager.getCoverUrl(bookHolder.bookType, bookHolder.bookId);
        String coverPath = bookHolder.coverPath;
        ImageListener listener = new ImageListener() {
            @Override
            public void onResponse(ImageContainer container, boolean isImmediate) {
                if (BitmapUtils.isBitmapInvalid(container.mBitmap)) {
                    return;
                }
                BookHolder holder;
                // The holder is resolved at response time, so it reflects whatever book now fills
                // this slot.
                if (index == MAIN_COVER) {
                    holder = getBookHolder(0);
                } else {
                    holder = getBookHolder(index);
                }
                if (container != null) {
                    String cacheKey = container.mCacheKey;
                    // 只有缓存key仍与书的封面路径一致时才设置封面
                    if (cacheKey != null && holder != null && cacheKey.equals(holder.coverPath)
                            && !BitmapUtils.isBitmapInvalid(container.mBitmap)) {
                        setCoverBitmap(index, container.mBitmap, true);
                    }
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {}
        };
        // Before onMeasure the sizes are -1; 0 is requested instead.
        final int w = coverWidth == -1 ? 0 : coverWidth;
        final int h = coverHeight == -1 ? 0 : coverHeight;
        loader.get(this, url, coverPath, listener, w, h, index);
    }

    /**
     * Schedules the redraw for the next display frame rather than drawing at once.
     */
    public void invalidateCover() {
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * 绘制左上和右上的子封面
     *
     * @param canvas
     */
    public void drawTopRightCover(Canvas canvas) {
        // Builds on drawTopLeftCover, adding top-right at its animated offset.
        drawTopLeftCover(canvas);
        if (topRightCover != null) {
            canvas.save();
            canvas.translate(topRightAnimX, topRightAnimY);
            topRightCover.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Returns the static topPadding, which is -1 until the first onMeasure.
     */
    public float getTopPadding() {
        return topPadding;
    }

    /**
     * 绘制四宫格布局
     * @param canvas
     */
    public void drawStyleFour(Canvas canvas) {
        drawFolderCovers(canvas);
        if (bottomRightCover != null) {
            canvas.save();
            // Clips to the bottom-right quadrant, from just right of the left column and just
            // below the top row to the item's right inset and imageHeight, so the cover sliding
            // out to itemWidth during FoldAnim is cut off at that edge.
            canvas.clipRect(FOLDER_PADDING_LEFT + COVER_PADDING_LEFT + subCoverWidth + SUB_COVER_GAP_H,
                    COVER_PADDING_TOP + folderPaddingTop + subCoverHeight + SUB_COVER_GAP_V,
                    itemWidth - COVER_PADDING_RIGHT - FOLDER_PADDING_RIGHT, imageHeight);
            canvas.translate(bottomRightAnimX, bottomRightAnimY);
            bottomRightCover.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * 绘制拖动的封面
     */
    public void drawDragCover(Canvas canvas) {
        // Draws the main cover at mainAnimX/Y, scaled by mainScale about that translated origin;
        // SingleBookAnim supplies these values.
        if (mainCover != null) {
            canvas.save();
            canvas.translate(mainAnimX, mainAnimY);
            canvas.scale(mainScale, mainScale);
            mainCover.draw(canvas);
            canvas.restore();
        }
    }

    public BookCoverDrawable getMainCover() {
        return mainCover;
    }

    /**
     * 记录各个封面的渐显进度并开始动画
     *
     * @param anim
     * @param index
     */
    public void startCoverAnim(Animation anim, int index) {
        // Folds elapsed progress into each slot already fading, then starts this slot at 0.
        // Example: top-left is fading and the animation is at 0.4 when top-right arrives;
        // coverTimes[1] becomes 0.4 and coverTimes[2] 0, so in the restarted run top-left shows t
        // + 0.4 capped at 1 and top-right shows t.
        for (int i = 0; i < coverTimes.length; i++) {
            if (coverTimes[i] != -1) {
                coverTimes[i] = coverTimes[i] + interpolatedTime;
            }
        }
        coverTimes[index] = 0;

        // A hidden view starts no animation; its slot stays at offset 0 until a later start.
        if (getVisibility() == VISIBLE)
            super.startAnimation(anim);
    }

    /**
     * SingleBookAnim reads the single* and bg* fields, so setSingleBookAnimArgs and a background
     * args setter run first.
     */
    public void startSingleBookAnim(long duration) {
        singleBookAnim.setDuration(duration);
        startAnimation(singleBookAnim);
    }

    /**
     * 绘制左上角的子封面
     */
    public void drawTopLeftCover(Canvas canvas) {
        if (topLeftCover != null) {
            canvas.save();
            canvas.translate(topLeftAnimX, topLeftAnimY);
            topLeftCover.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * BgAnim reads the bg* fields and colours from setEnlargeBgAnimArgs or setReduceBgAnimArgs.
     */
    public void startBgAnim(long duration) {
        bgAnim.setDuration(duration);
        startAnimation(bgAnim);
    }

    /**
     * FoldAnim reads the positions from setBookInFoldAnimArgs as well as the bg* fields.
     */
    public void startFoldAnim(long duration) {
        foldAnim.setDuration(duration);
        startAnimation(foldAnim);
    }

    /**
     * Fills the rectangle last written by an animation, truncated to whole pixels, in
     * currentColor.
     */
    public void drawBackground(Canvas canvas) {
        rectF.set((int) rectLeft, (int) rectTop, (int) rectRight, (int) rectBottom);
        bgPaint.setColor(currentColor);
        canvas.drawRect(rectF, bgPaint);
    }

    /**
     * 绘制未拖动的主封面
     */
    public void drawNormalCover(Canvas canvas) {
        // The main cover is drawn at the cover padding with no animation offset; unless a listener
        // handles status, the cover is told the current image status.
        if (mainCover != null) {
            canvas.save();
            canvas.translate(COVER_PADDING_LEFT, COVER_PADDING_TOP);
            if (dataListener == null) {
                mainCover.setImageStatus(imageStatus);
            }

            if (shadowBitmap != null) {
                // The shadow extends by 20% of the cover width on every side. Example: coverWidth
                // 260 and coverHeight 346 give 52 px and a shadow rect from (-52, -52) to (312,
                // 398).
                shadowWidthPx = (int) (coverWidth * 0.2);
                final int width = coverWidth;
                final int height = coverHeight;
                shadowRectF.set(-shadowWidthPx, -shadowWidthPx,
                        width + shadowWidthPx, height + shadowWidthPx);
                canvas.drawBitmap(shadowBitmap, null, shadowRectF, null);
            }

            // 绘制大封面
            mainCover.draw(canvas);
            canvas.restore();
        }

        // With a listener, status icons are left to it.
        if (dataListener != null) {
            return;
        }

        // Edit shows the selected-edit icon and Selected the unselected one.
        if (imageStatus == ImageStatus.Edit) {
            drawIcon(canvas, R.drawable.bookshelf_edit_selected);
        } else if (imageStatus == ImageStatus.Selected) {
            drawIcon(canvas, R.drawable.bookshelf_edit_unselected);
        }
    }

    /**
     * Draws a status icon at the cover's bottom-right corner, scaled by scaleAnim while it runs;
     * one StatusIconDrawable is created on first use and tinted from the theme on each call.
     */
    public void drawIcon(Canvas canvas, int resId) {
        if (null == downloadDrawable) {
            downloadDrawable = new StatusIconDrawable();
        }

        downloadDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.bookshelf_download_cicle), PorterDuff.Mode.SRC_ATOP);

        final int size = StatusIconDrawable.iconWidth;

        canvas.save();

        // 求图标位置
        final int badgeLeft = (coverWidth - StatusIconDrawable.iconWidth - badgeOffset);
        final int badgeTop = (coverHeight - StatusIconDrawable.iconHeight - badgeOffset);
        canvas.translate(badgeLeft + COVER_PADDING_LEFT, badgeTop + COVER_PADDING_TOP);

        // 求放大缩小之后的图片位置
        Rect target = new Rect(downloadDrawable.getBounds());
        long now = AnimationUtils.currentAnimationTimeMillis();
        if (null != scaleAnim && !(scaleAnim.hasEnded() && !scaleAnim.getFillAfter())) {
            if (!scaleAnim.hasStarted()) {
                scaleAnim.setStartTime(now);
            }
            // Same scale extraction as drawBadgeAnim: (1, 1) mapped through the matrix gives the x
            // and y factors, and the icon is resized about its own centre.
            final float[] transformationPts = {1, 1};
            scaleAnim.getTransformation(now, transformation);
            transformation.getMatrix().mapPoints(transformationPts);

            int w = Math.round(size * transformationPts[0]);
            int h = Math.round(StatusIconDrawable.iconHeight * transformationPts[1]);
            LOG.E("BookImageView", "new With : " + w + "newHeight :\u3000" + h);

            int centerX = target.centerX();
            int centerY = target.centerY();
            target.set(centerX - w / 2, centerY - h / 2,
                    centerX + w / 2, centerY + h / 2);

            invalidate();
        }

        downloadDrawable.setBounds(target);
        downloadDrawable.drawIcon(canvas, resId);

        canvas.restore();
    }

    /**
     * Appends while below maxCoverCount and the book is not already present; returns whether it
     * was added.
     */
    public boolean addBook(BookHolder shelfFileBook) {
        if (bookHolders.size() < maxCoverCount && !bookHolders.contains(shelfFileBook)) {
            bookHolders.add(shelfFileBook);
            return true;
        }

        return false;
    }

    /**
     * 先读取缓存中的封面，没有缓存时再去加载
     * @param bookHolder
     * @param name
     */
    public void updateHolderCover(BookHolder bookHolder, int name) {
        // Without a path, the expected download location of the synced cover is used, so the cache
        // lookup and the loader have a key.
        if (TextUtils.isEmpty(bookHolder.coverPath)) {
            bookHolder.coverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(BookshelfSyncManager.getCoverUrl(bookHolder.bookType, bookHolder.bookId));
        }

        // Book type 13 loads no bitmap here; only a redraw is scheduled.
        if (bookHolder.bookType == 13) {
            invalidateCover();
        } else {
            final int w = coverWidth == -1 ? 0 : coverWidth;
            final int h = coverHeight == -1 ? 0 : coverHeight;
            // A cache hit is shown at once without a fade; a miss falls back to loadCover, which
            // fades the bitmap in when it arrives.
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(bookHolder.coverPath, w, h);
            if (!BitmapUtils.isBitmapInvalid(bitmap)) {
                setCoverBitmap(name, bitmap, false);
            } else {
                loadCover(bookHolder, name);
            }
        }
    }

    /**
     * 清除封面的动画
     */
    public void clearCoverAnims() {
        // Resets the animation state of every cover drawable that exists.
        if (mainCover != null) {
            mainCover.resetAnim();
        }
        if (bottomLeftCover != null) {
            bottomLeftCover.resetAnim();
        }
        if (bottomRightCover != null) {
            bottomRightCover.resetAnim();
        }
        if (topLeftCover != null) {
            topLeftCover.resetAnim();
        }
        if (topRightCover != null) {
            topRightCover.resetAnim();
        }
    }

    /**
     * True only for folders in Edit or Selected status when the point lies in touchRect, the
     * corner square set in onDraw.
     */
    public boolean isPointInCover(int x, int y) {
        return isFolderFlag && touchRect != null && imageStatus != ImageStatus.Normal && touchRect.contains(x, y);
    }

    /**
     * Covers are offset by topPadding, then the title is drawn below imageHeight in the default
     * theme only. Books draw the background and either the drag or the normal cover; folders draw
     * the background or folder image, the sub-covers, then the classify label, selection badge and
     * push badge, overlaying in that order.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (touchRect != null) {
            // Square of badgeSize at the right edge, ending at the cover bottom. Example: measured
            // width 300, right padding 20, badgeSize 80, top offset 40, top padding 20 and cover
            // height 346 give (200, 326, 300, 406).
            touchRect.set(getMeasuredWidth() - COVER_PADDING_RIGHT - badgeSize, coverTopOffset + COVER_PADDING_TOP + coverHeight - badgeSize, getMeasuredWidth(), coverTopOffset + COVER_PADDING_TOP + coverHeight);
        }

        canvas.translate(0, getTopPadding());

        if(!isFolderFlag) {
            if(this.showBackground) {
                drawBackground(canvas);
            }

            //绘制拖动时的 封面
            if (useDragStyle) {
                drawDragCover(canvas);
            } else {
                drawNormalCover(canvas);
            }
        } else {
            if (showBackground) {
                drawBackground(canvas);
            } else {
                drawFolderBg(canvas);
            }

            // useStyleFour draws by bookCounts at animated offsets; otherwise every existing
            // sub-cover is drawn at its fixed grid slot.
            if (useStyleFour) {
                drawByCounts(canvas);
            } else {
                drawCovers(canvas);
            }

            drawClassifyBadge(canvas);
            drawSelection(canvas);
            drawBadgeAnim(canvas);
        }

        // Undoes the cover offset so the title translation below starts from the item top.
        canvas.translate(0, -getTopPadding());

        // 底部标题(name, readpos)
        if(BookshelfSyncManager.getInstance().isDefaultTheme()){
            canvas.save();
            canvas.translate(0, imageHeight);
            drawTitle(canvas);
            canvas.restore();
        }

        if (null != viewVisibleListener) {
            // Reports state 1 after every draw.
            viewVisibleListener.onStateChanged(1);
        }
    }

    /**
     * 计算封面和子封面的尺寸与位置
     * @param widthMeasureSpec
     * @param height
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int height) {
        // The static layout is computed only on the first call with a positive width, because
        // imageViewHeight is static and nothing in this class resets it; later calls from any
        // instance rebuild only per-instance values from those statics.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        if(width > 0 && imageViewHeight == -1) {
            // Cover is 3:4. Example with width 300, cover padding 20, folder padding 12 and gap
            // 10: coverWidth 260, coverHeight 346; subCoverWidth (260 - 12 - 12 - 10) >> 1 = 113,
            // subCoverHeight 150; folderPaddingTop (346 - 300 - 10) >> 1 = 18, centring two rows
            // and the gap.
            coverWidth = width - COVER_PADDING_LEFT - COVER_PADDING_RIGHT;
            coverHeight = coverWidth * 4 / 3;

            subCoverWidth = (coverWidth - FOLDER_PADDING_LEFT - FOLDER_PADDING_RIGHT - SUB_COVER_GAP_H) >> 1;
            subCoverHeight = subCoverWidth * 4 / 3;
            folderPaddingTop = (coverHeight - (subCoverHeight << 1) - SUB_COVER_GAP_V) >> 1;
            folderPaddingBottom = folderPaddingTop;

            topPadding = coverTopOffset;
            centerY = coverTopOffset + COVER_PADDING_TOP + (coverHeight >> 1);
            coverCenterY = centerY;
            itemCenterX = width >> 1;
            // Example: 113 / 260 gives about 0.435, the scale SingleBookAnim shrinks the main
            // cover to.
            subCoverScale = (float) subCoverWidth / coverWidth;
            imageHeight = coverTopOffset + COVER_PADDING_TOP + COVER_PADDING_BOTTOM + coverHeight;
            imageViewHeight = imageHeight;
            itemWidth = width;
            centerOffset = imageHeight - centerY;
            subCoverCenterX = COVER_PADDING_LEFT + FOLDER_PADDING_LEFT + (subCoverWidth >> 1);
            nameCenterY = COVER_PADDING_TOP + folderPaddingTop + coverTopOffset + (subCoverHeight >> 1);
            subCoverCenterY = nameCenterY;
            boundsRect = new Rect(COVER_PADDING_LEFT, coverTopOffset + COVER_PADDING_TOP, itemWidth - COVER_PADDING_RIGHT, imageHeight - COVER_PADDING_BOTTOM);
            itemViewHeight = imageHeight;

            // Only the default theme reserves room for the title and description under the cover.
            if (BookshelfSyncManager.getInstance().isDefaultTheme()) {
                itemViewHeight = measureHeight(imageHeight);
            }
            cachedItemViewHeight = itemViewHeight;

            LOG.D("season", "mItemViewHeight:" + itemViewHeight + " mImageViewHeight:" + imageHeight);
        } else {
            // Reuses the stored static sizes; a call with width 0 before the first measure reaches
            // here with coverWidth still -1.
            centerY = coverTopOffset + COVER_PADDING_TOP + (coverHeight >> 1);
            imageHeight = coverTopOffset + COVER_PADDING_TOP + COVER_PADDING_BOTTOM + coverHeight;
            centerOffset = imageHeight - centerY;
            nameCenterY = COVER_PADDING_TOP + folderPaddingTop + coverTopOffset + (subCoverHeight >> 1);
            boundsRect = new Rect(COVER_PADDING_LEFT, coverTopOffset + COVER_PADDING_TOP, itemWidth - COVER_PADDING_RIGHT, imageHeight - COVER_PADDING_BOTTOM);
            itemViewHeight = cachedItemViewHeight;
        }
        // Drawables built before measurement get real bounds here; the static aliases are then
        // published for other views.
        updateCoverBounds();
        COVER_WIDTH = coverWidth;
        COVER_HEIGHT = coverHeight;
        itemHeight = itemViewHeight;
        // Height is fixed per shelf; the height spec is not consulted.
        setMeasuredDimension(width, itemViewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns the decision made at ACTION_DOWN for every later event, so the view claims the
        // whole gesture only when the press began in the corner square of a folder in Edit or
        // Selected status.
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchHandled = isPointInCover((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Select-all fires when the finger lifts inside that square and the folder has a
                // name.
                if (isPointInCover((int) event.getX(), (int) event.getY()) && folderSelectAllListener != null
                        && !TextUtils.isEmpty(folderName)) {
                    folderSelectAllListener.onSelectAll(folderName);
                }
                break;
        }
        return touchHandled;
    }

    /**
     * 加上书名和描述的高度
     * @param height
     * @return
     */
    public int measureHeight(int height) {
        // Adds, in order, the name line height, TEXT_LINE_SPACING, the description line height and
        // TEXT_BOTTOM_SPACE. It also ellipsizes name to coverWidth, so a name set before
        // measurement is shortened here.
        textPaint.setTextSize(NAME_TEXT_SIZE);
        Paint.FontMetricsInt fi = textPaint.getFontMetricsInt();
        LOG.D("BookImageView", "nameHeight " + (fi.descent - fi.ascent));
        height += (fi.descent - fi.ascent);

        name = ellipsizeText(name, coverWidth);
        height += TEXT_LINE_SPACING;

        textPaint.setTextSize(DESC_TEXT_SIZE);
        fi = textPaint.getFontMetricsInt();
        LOG.D("BookImageView", "descHeight " + (fi.descent - fi.ascent));
        height += (fi.descent - fi.ascent);

        height += TEXT_BOTTOM_SPACE;

        return height;
    }

    /**
     * Non-default themes only. The canvas is already offset by topPadding, and the y works out to
     * COVER_PADDING_TOP + coverHeight - FolderDrawable.marginPx, so the label covers the bottom
     * marginPx of the cover.
     */
    public void drawClassifyBadge(Canvas canvas) {
        if(classifyDrawable != null && !BookshelfSyncManager.getInstance().isDefaultTheme()) {
            canvas.save();
            canvas.translate(COVER_PADDING_LEFT, imageViewHeight - coverTopOffset - COVER_PADDING_BOTTOM - FolderDrawable.marginPx);
            classifyDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * 创建对应位置的封面
     * @param index 封面位置
     * @param name  book name
     * @param author  book author
     */
    public void applyCover(Context context, int index, String name, String author,
            Bitmap coverBitmap, DownloadStatus2 bookStatus, boolean isSample,
            boolean isDownloadShow, byte bookEditType, int bookType, int type,
            int resId, String label, boolean shelfRecommend,
            boolean playingVoice, boolean shelfUpdate, boolean pushRecommend, boolean showRemindTag, int bookOverStatus) {
        // Sub-cover slots get a compact drawable with fixed alphas 35 and 48 and one sub-cover's
        // bounds; the main slot gets a full drawable sized to the cover. Each call replaces the
        // slot's drawable. Sizes are -1 before onMeasure, and updateCoverBounds fixes them later.
        switch (index) {
            case TOP_LEFT_COVER:
                topLeftCover = new BookCoverDrawable(context, name, author, coverBitmap, bookStatus,
                        isSample, isDownloadShow, bookEditType, bookType, type, resId, label,
                        shelfUpdate);
                topLeftCover.bgAlpha = 35;
                topLeftCover.typeAlpha = 48;
                topLeftCover.setCompact(true);
                topLeftCover.setRecommended(shelfRecommend);
                topLeftCover.setItemViewType(itemViewType);
                topLeftCover.setDrawBounds(0, 0, subCoverWidth, subCoverHeight);
                topLeftCover.setVoiceEnabled(playingVoice, this);
                topLeftCover.setFinishedState(bookOverStatus);
                break;
            case TOP_RIGHT_COVER:
                topRightCover = new BookCoverDrawable(context, name, author, coverBitmap, bookStatus,
                        isSample, isDownloadShow, bookEditType, bookType, type, resId, label,
                        shelfUpdate);
                topRightCover.bgAlpha = 35;
                topRightCover.typeAlpha = 48;
                topRightCover.setCompact(true);
                topRightCover.setRecommended(shelfRecommend);
                topRightCover.setItemViewType(itemViewType);
                topRightCover.setDrawBounds(0, 0, subCoverWidth, subCoverHeight);
                topRightCover.setVoiceEnabled(playingVoice, this);
                topRightCover.setFinishedState(bookOverStatus);
                break;
            case BOTTOM_LEFT_COVER:
                bottomLeftCover = new BookCoverDrawable(context, name, author, coverBitmap, bookStatus,
                        isSample, isDownloadShow, bookEditType, bookType, type, resId, label,
                        shelfUpdate);
                bottomLeftCover.bgAlpha = 35;
                bottomLeftCover.typeAlpha = 48;
                bottomLeftCover.setCompact(true);
                bottomLeftCover.setRecommended(shelfRecommend);
                bottomLeftCover.setItemViewType(itemViewType);
                bottomLeftCover.setDrawBounds(0, 0, subCoverWidth, subCoverHeight);
                bottomLeftCover.setVoiceEnabled(playingVoice, this);
                bottomLeftCover.setFinishedState(bookOverStatus);
                break;
            case BOTTOM_RIGHT_COVER:
                bottomRightCover = new BookCoverDrawable(context, name, author, coverBitmap, bookStatus,
                        isSample, isDownloadShow, bookEditType, bookType, type, resId, label,
                        shelfUpdate);
                bottomRightCover.bgAlpha = 35;
                bottomRightCover.typeAlpha = 48;
                bottomRightCover.setCompact(true);
                bottomRightCover.setRecommended(shelfRecommend);
                bottomRightCover.setItemViewType(itemViewType);
                bottomRightCover.setDrawBounds(0, 0, subCoverWidth, subCoverHeight);
                bottomRightCover.setVoiceEnabled(playingVoice, this);
                bottomRightCover.setFinishedState(bookOverStatus);
                break;
            case MAIN_COVER:
                mainCover = new BookCoverDrawable(context, name, author, coverBitmap, bookStatus,
                        isSample, isDownloadShow, bookEditType, bookType, type, resId, label,
                        shelfUpdate);
                mainCover.setCompact(false);
                mainCover.setRecommended(shelfRecommend);
                mainCover.setItemViewType(itemViewType);
                mainCover.setDrawBounds(0, 0, coverWidth, coverHeight);
                mainCover.setVoiceEnabled(playingVoice, this);
                mainCover.setFinishedState(bookOverStatus);
                break;
        }
    }

    /**
     * Stretches folderBgBitmap over the cover rectangle.
     */
    public void drawFolderBg(Canvas canvas) {
        canvas.save();
        canvas.translate(COVER_PADDING_LEFT, COVER_PADDING_TOP);
        rectF.set(0, 0, coverWidth, coverHeight);
        canvas.drawBitmap(folderBgBitmap, null, rectF, null);
        canvas.restore();
    }

    /**
     * Counts bookHolders, unlike bookCounts, which only steers drawByCounts.
     */
    public int getBookCount() {
        return bookHolders.size();
    }

    public void setBookCounts(int counts) {
        this.bookCounts = counts;
    }

    /**
     * Replaces a sub-cover drawable directly; no bounds are set and no redraw is requested.
     */
    public void setBookCoverDrawableBottomLeft(BookCoverDrawable bookCoverDrawable) {
        this.bottomLeftCover = bookCoverDrawable;
    }

    public void setBookCoverDrawableTopLeft(BookCoverDrawable bookCoverDrawable) {
        this.topLeftCover = bookCoverDrawable;
    }

    public void setBookCoverDrawableTopRight(BookCoverDrawable bookCoverDrawable) {
        this.topRightCover = bookCoverDrawable;
    }

    /**
     * Runs after onMeasure, since it reads subCoverWidth, subCoverHeight, folderPaddingTop and
     * itemWidth.
     */
    public void setBookInFoldAnimArgs() {
        // 各个子封面在文件夹中的位置
        topLeftStartX = FOLDER_PADDING_LEFT + COVER_PADDING_LEFT;
        topRightStartX = FOLDER_PADDING_LEFT + COVER_PADDING_LEFT + subCoverWidth + SUB_COVER_GAP_H;
        bottomLeftStartX = FOLDER_PADDING_LEFT + COVER_PADDING_LEFT;
        bottomRightStartX = FOLDER_PADDING_LEFT + COVER_PADDING_LEFT + subCoverWidth + SUB_COVER_GAP_H;
        topLeftStartY = COVER_PADDING_TOP + folderPaddingTop;
        topRightStartY = COVER_PADDING_TOP + folderPaddingTop;
        bottomLeftStartY = COVER_PADDING_TOP + folderPaddingTop + subCoverHeight + SUB_COVER_GAP_V;
        bottomRightStartY = COVER_PADDING_TOP + folderPaddingTop + subCoverHeight + SUB_COVER_GAP_V;

        // 每个子封面移动到下一个位置，右下角的封面移出右边界
        topLeftEndX = topRightStartX;
        topRightEndX = bottomLeftStartX;
        bottomLeftEndX = bottomRightStartX;
        // Example with the onMeasure figures: bottom-right starts at x = 12 + 20 + 113 + 10 = 155
        // and ends at itemWidth 300, beyond the clip in drawStyleFour, staying on its row.
        bottomRightEndX = itemWidth;
        topLeftEndY = topRightStartY;
        topRightEndY = bottomLeftStartY;
        bottomLeftEndY = bottomRightStartY;
        bottomRightEndY = bottomRightStartY;
    }

    public void setBookInFoldCount(int counts) {
        this.bookInFoldCount = counts;
    }

    /**
     * Looks up the book for the slot, with MAIN_COVER using book 0, and returns quietly if there
     * is none.
     */
    public void setCover(Context context, int index, Bitmap pCoverBitmap, String coverPath,
            boolean isSample, boolean isDownloadShow, boolean shelfRecommend, boolean playingVoice) {

        BookHolder bookHolder = null;

        if (index == MAIN_COVER) {
            bookHolder = getBookHolder(0);
        } else {
            bookHolder = getBookHolder(index);
        }

        if (bookHolder == null) {
            return;
        }

        DownloadStatus2 downloadInfo = bookHolder.bookStatus;
        if(downloadInfo!= null) {
            bookHolder.downloadId = downloadInfo.state;
        }
        bookHolder.coverPath = coverPath;

        // A bookId of 0 counts as in neither set.
        boolean isBookInShelf = bookHolder.bookId != 0 && BookShelfCache.getInstance().contains(String.valueOf(bookHolder.bookId));
        boolean isBookInCache = bookHolder.bookId != 0 && BookShelfManager.getInstance().contains(String.valueOf(bookHolder.bookId));

        // Recommendation is cleared for a book known to BookShelfManager but absent from
        // BookShelfCache.
        if(!isBookInShelf && isBookInCache) {
            bookHolder.shelfRecommend = false;
        }

        applyCover(context, index, bookHolder.bookName, bookHolder.bookPath, pCoverBitmap, bookHolder.bookStatus,
                isDownloadShow, shelfRecommend, bookHolder.bookEditType, bookHolder.bookType, bookHolder.resourceType,
                bookHolder.resourceId, bookHolder.resourceName, bookHolder.shelfRecommend, bookHolder.playingVoice,
                bookHolder.bookId == 0, isBookInShelf || isBookInCache, bookHolder.showRemindTag, bookHolder.bookOverStatus);

        // The remind tag is reported every time this cover is set.
        if(bookHolder.showRemindTag) {
            EventReporter.reportRemindTag("" + bookHolder.bookId, bookHolder.bookName);
        }
        // Once the drawable exists, its bitmap is filled from cache or loaded.
        updateHolderCover(bookHolder, index);
        postInvalidate();
    }

    /**
     * Goes through the overridden setPressed, so the same parent checks apply.
     */
    public void setDrawableColorFilter(boolean isPressed) {
        this.setPressed(isPressed);
    }

    /**
     * 在动画重绘时候，逐步修改各个封面的透明度
     */
    public void setDrawableInterpolatedTime() {
        // Each fading slot shows current progress plus its offset, capped at 1; slots at -1 or
        // without a drawable keep their alpha.
        if (coverTimes[0] != -1 && mainCover != null) {
            mainCover.imageAlpha = interpolatedTime + coverTimes[0];
            if (mainCover.imageAlpha > 1) {
                mainCover.imageAlpha = 1;
            }
        }

        if (coverTimes[1] != -1 && topLeftCover != null) {
            topLeftCover.imageAlpha = interpolatedTime + coverTimes[1];
            if (topLeftCover.imageAlpha > 1) {
                topLeftCover.imageAlpha = 1;
            }
        }

        if (coverTimes[2] != -1 && topRightCover != null) {
            topRightCover.imageAlpha = interpolatedTime + coverTimes[2];
            if (topRightCover.imageAlpha > 1) {
                topRightCover.imageAlpha = 1;
            }
        }

        if (coverTimes[3] != -1 && bottomLeftCover != null) {
            bottomLeftCover.imageAlpha = interpolatedTime + coverTimes[3];
            if (bottomLeftCover.imageAlpha > 1) {
                bottomLeftCover.imageAlpha = 1;
            }
        }

        if (coverTimes[4] != -1 && bottomRightCover != null) {
            bottomRightCover.imageAlpha = interpolatedTime + coverTimes[4];
            if (bottomRightCover.imageAlpha > 1) {
                bottomRightCover.imageAlpha = 1;
            }
        }
    }

    /**
     * The background grows from the cover rect to one BG_ENLARGE_PADDING larger on each side while
     * light turns dark. Example with padding 20, coverWidth 260 and enlarge 10: left goes from 20
     * to 10, right from 280 to 290.
     */
    public void setEnlargeBgAnimArgs() {
        bgStartX = COVER_PADDING_LEFT;
        bgStartRight = COVER_PADDING_LEFT + coverWidth;
        bgStartY = COVER_PADDING_TOP;
        bgStartBottom = COVER_PADDING_TOP + coverHeight;

        bgEndX = COVER_PADDING_LEFT - BG_ENLARGE_PADDING;
        bgEndRight = COVER_PADDING_LEFT + coverWidth + BG_ENLARGE_PADDING;
        bgEndY = COVER_PADDING_TOP - BG_ENLARGE_PADDING;
        bgEndBottom = COVER_PADDING_TOP + coverHeight + BG_ENLARGE_PADDING;

        colorFrom = colorLight;
        colorTo = colorDark;
    }

    public void setFolder(boolean bFolder) {
        this.isFolderFlag = bFolder;
    }

    public void setFolderBackground(int resId) {
        folderBackground = IreaderApplication.getInstance().getResources().getDrawable(resId);
    }

    public void setFolderBgAlpha(int alpha) {
        folderBgAlpha = alpha;
    }

    public void setFolderName(String multiIntroTitle) {
        folderName = multiIntroTitle;
    }

    /**
     * Also notifies a listener: Selected when any book is selected, else the current status.
     * Without a listener no redraw is requested.
     */
    public void setFolderSelectedBookCounts(int selectedCount) {
        this.selectedCount = selectedCount;

        if (null != dataListener) {
            if (selectedCount > 0) {
                dataListener.onStatusChanged(ImageStatus.Selected);
            } else {
                dataListener.onStatusChanged(imageStatus);
            }
        }
    }

    public void setIBgAnimationListener(BgAnimationListener l) {
        bgAnimListener = l;
    }

    public void setItemViewType(int itemViewType) {
        this.itemViewType = itemViewType;
    }

    /**
     * Stored as given until the cover width is known; measureHeight ellipsizes it then.
     */
    public void setName(String noteTitle) {
        this.name = noteTitle;
        if (coverWidth > 0) {
            this.name = ellipsizeText(noteTitle, coverWidth);
        }
    }

    public void setOnDataListener(OnDataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setOnFolderSelectAllListener(OnExposeListener folderSelectAllListener) {
        this.folderSelectAllListener = folderSelectAllListener;
    }

    /**
     * Acts only inside an AbsViewGridBookShelf and only when the pressed state actually changes.
     */
    @Override
    public void setPressed(boolean pressed) {
        if(getParent() == null || !(getParent() instanceof AbsViewGridBookShelf)) {
            return;
        }

        AbsViewGridBookShelf parent = (AbsViewGridBookShelf) getParent();

        if(isPressed() == pressed) return;

        super.setPressed(pressed);
        if(mainCover == null) return;

        // While the grid is swipe-selecting, any earlier dark filter is removed instead of
        // applied.
        if(parent.selectionMode){
            mainCover.setColorFilter(null);
            return;
        }

        // Only the child whose adapter position equals the grid's pressedIndex is darkened.
        // Example: first visible position 12 and child index 3 make position 15.
        if (parent.pressedIndex
                != parent.indexOfChild(this) + parent.getFirstVisiblePosition()) {
            return;
        }

        if (pressed) {
            ensureColorFilter();

            mainCover.setColorFilter(colorFilter);
        } else {
            mainCover.setColorFilter(null);
        }

        // The badge flag follows the pressed state.
        mainCover.setHasBadge(pressed);
        invalidateCover();
    }

    /**
     * Builds the filter once and reuses it on later presses.
     */
    public final void ensureColorFilter() {
        if (colorFilter != null) {
            return;
        }
        // 按下时压暗封面的颜色矩阵
        ColorMatrix m = new ColorMatrix();
        // Row-major in ColorMatrix's four-by-five layout, with rows for red, green, blue and
        // alpha.
        m.set(new float[]{0.8f, 0, 0, 0, 0.7f, 0, 0.8f, 0, 0, 0.7f, 0, 0, 0.8f, 0, 0.7f, 0, 0, 0, 1, 0});

        colorFilter = new ColorMatrixColorFilter(m);
    }

    public void decrementSelected() {
        // Decrementing never leaves the count below zero.
        if (--selectedCount < 0) {
            selectedCount = 0;
        }
    }

    /**
     * 显示推入文件夹的书籍数量角标，先放大再缩小，随后移除
     * @param count
     */
    public void setPushFolderBookCount(final int count, final Runnable onRemove) {
        // Badge sequence: grows from 0 to 1.3 over 200 ms, shrinks to 1 over another 200 ms, stays
        // 300 ms, then is cleared and onRemove runs. The count shows as "+N" below 100, otherwise
        // as "99+".
        pushBookCount = count;

        final int boxSize = badgeBoxWidth >> 1;
        badgeDrawable = new NumberBadgeDrawable(getContext(), false,
                R.drawable.bookshelf__folder_grid_view__num_background,
                Util.sp2px(getContext(), 15.0F));

        // Bounds centred on the origin, half the box each way, because drawBadgeAnim translates
        // the canvas to the cover centre.
        badgeDrawable.setBounds(-boxSize, -boxSize, boxSize, boxSize);

        String numStr = count < 100 ? "+" + count : "99+";
        badgeDrawable.setText(numStr);

        startScaleAnim(0f, 1.3f, 0f, 1.3f, 255, 255, new Runnable() {
            @Override
            public void run() {
                startScaleAnim(1.3f, 1, 1.3f, 1, 255, 255, new Runnable() {
                    @Override
                    public void run() {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pushBookCount = 0;
                                badgeDrawable = null;
                                invalidate();
                                if (onRemove != null) onRemove.run();
                            }
                        }, 300);
                    }
                });
            }
        });
    }

    /**
     * @param readPos
     */
    public void setReadPosition(String readPos) {
        this.readPosition = readPos;
    }

    /**
     * Reverse of setEnlargeBgAnimArgs: from the enlarged rect back to the cover rect, dark to
     * light.
     */
    public void setReduceBgAnimArgs() {
        bgStartX = COVER_PADDING_LEFT - BG_ENLARGE_PADDING;
        bgStartRight = COVER_PADDING_LEFT + coverWidth + BG_ENLARGE_PADDING;
        bgStartY = COVER_PADDING_TOP - BG_ENLARGE_PADDING;
        bgStartBottom = COVER_PADDING_TOP + coverHeight + BG_ENLARGE_PADDING;

        bgEndX = COVER_PADDING_LEFT;
        bgEndRight = COVER_PADDING_LEFT + coverWidth;
        bgEndY = COVER_PADDING_TOP;
        bgEndBottom = COVER_PADDING_TOP + coverHeight;

        colorFrom = colorDark;
        colorTo = colorLight;
    }

    /**
     * 设置单本书动画的起止参数
     */
    public void setSingleBookAnimArgs() {
        // The main cover travels from its normal spot to the top-right sub-cover slot and shrinks
        // to subCoverScale; background fields are left to setEnlargeBgAnimArgs or
        // setReduceBgAnimArgs.
        singleStartX = COVER_PADDING_LEFT;
        singleStartY = COVER_PADDING_TOP;
        singleEndX = FOLDER_PADDING_LEFT + COVER_PADDING_LEFT + subCoverWidth + SUB_COVER_GAP_H;
        singleEndY = COVER_PADDING_TOP + folderPaddingTop;
        singleStartScale = 1.0f;
        singleEndScale = subCoverScale;
        colorFrom = colorLight;
        colorTo = colorDark;
    }

    @Override
    public void setVisibility(int visibility) {
        // A real change cancels any running animation. The pressed filter is always cleared; voice
        // animation stops for INVISIBLE and starts for VISIBLE, and GONE changes neither.
        if (getVisibility() != visibility) {
            clearAnimation();
        }
        if (mainCover != null) {
            mainCover.setColorFilter(null);
            if (View.INVISIBLE == visibility) {
                mainCover.stopVoiceAnimation();
            } else if (visibility == VISIBLE) {
                mainCover.startVoiceAnimation();
            }
        }
        super.setVisibility(visibility);
    }

    /**
     * Bounds are cover width by FolderDrawable.marginPx; updateCoverBounds re-applies them after
     * measurement.
     */
    public void setmClassfyNameDrawable(FolderDrawable classifyName) {
        this.classifyDrawable = classifyName;
        classifyName.setBounds(0, 0, coverWidth, FolderDrawable.marginPx);
    }

    public void setmIStartViewVisibleListener(ViewVisibleListener viewVisibleListener) {
        this.viewVisibleListener = viewVisibleListener;
    }

    /**
     * 设置动画监听器
     *
     * @param transAnimListener
     */
    public void setmITransAnimationListener(TransAnimationListener transAnimListener) {
        this.transAnimListener = transAnimListener;
    }

    /**
     * With a listener, the status goes to it instead of a redraw.
     */
    public void setmImageStatus(ImageStatus status) {
        this.imageStatus = status;
        if (null != dataListener) {
            dataListener.onStatusChanged(status);
            return;
        }
        postInvalidate();
    }

    /**
     * Draws shader bitmaps as strips around the cover: left and right strips the cover height, and
     * a top strip spanning the cover plus both sides.
     */
    public void drawFolderShelf(Canvas canvas) {
        loadShaderBitmaps();
        canvas.save();
        canvas.translate(COVER_PADDING_LEFT, COVER_PADDING_TOP);
        tempRect.set(-SHADER_SIDE_WIDTH, 0, 0, coverHeight);
        canvas.drawBitmap(shaderLeft, null, tempRect, null);
        tempRect.set(coverWidth, 0, SHADER_SIDE_WIDTH + coverWidth, coverHeight);
        canvas.drawBitmap(shaderRight, null, tempRect, null);
        tempRect.set(-SHADER_SIDE_WIDTH, -SHADER_TOP_HEIGHT, coverWidth + SHADER_SIDE_WIDTH, 0);
        canvas.drawBitmap(shaderTop, null, tempRect, null);

        // && binds tighter than ||, so the bottom strip is drawn when hasFolderShadow is true, or
        // when the theme is not the default or the bookshelf default theme is on, and the theme is
        // not wood. hasFolderShadow returns false here.
        if (hasFolderShadow() || (!ThemeManager.getInstance().isDefaultTheme()
                || BookshelfSyncManager.getInstance().isDefaultTheme())
                && !ThemeManager.getInstance().getBoolean(R.bool.is_wood)) {
            tempRect.set(-SHADER_SIDE_WIDTH, coverHeight,
                    coverWidth + SHADER_SIDE_WIDTH, SHADER_BOTTOM_HEIGHT + coverHeight);

            canvas.drawBitmap(shaderBottom, null, tempRect, null);
        }
        canvas.restore();
    }

    /**
     * Called from each constructor; colours and bitmaps come from resources and VolleyLoader, and
     * badgeSize, 40 dp, sizes the corner touch square.
     */
    public void initPaints(Context context) {
        colorLight = getResources().getColor(R.color.color_fffcfcfc);
        colorDark = getResources().getColor(R.color.color_fff0f0f0);
        rectF = new RectF();
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(colorLight);
        shaderLeft = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_left);
        shaderRight = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_right);
        shaderTop = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_top);
        shaderBottom = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_bottom);
        folderBgBitmap = VolleyLoader.getInstance().get(context, R.drawable.book_folder_bg);
        shadowBitmap = VolleyLoader.getInstance().get(context, R.drawable.bg_book_shadow);
        tempRect = new Rect();
        touchRect = new Rect();
        badgeSize = Util.dipToPixel(getResources(), 40);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        redPaint = new Paint();
        redPaint.setAntiAlias(true);
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setColor(getResources().getColor(R.color.color_FFE8554D));
        shadowRectF = new RectF();
    }

    /**
     * Returns boundsRect, the cover rectangle, not touchRect.
     */
    public Rect getTouchRect() {
        return boundsRect;
    }

    /**
     * 绘制文件夹中四个位置的子封面
     */
    public void drawCovers(Canvas canvas) {
        // Fixed two-by-two grid: columns at FOLDER_PADDING_LEFT + COVER_PADDING_LEFT and that plus
        // subCoverWidth + SUB_COVER_GAP_H, rows at COVER_PADDING_TOP + folderPaddingTop and that
        // plus subCoverHeight + SUB_COVER_GAP_V, with BOTTOM_ROW_OFFSET on the bottom row. Each
        // cover is given the current status.
        canvas.save();
        if (topLeftCover != null) {
            canvas.save();
            canvas.translate(FOLDER_PADDING_LEFT + COVER_PADDING_LEFT, COVER_PADDING_TOP + folderPaddingTop);
            topLeftCover.setImageStatus(imageStatus);
            topLeftCover.draw(canvas);
            canvas.restore();
        }
        if (topRightCover != null) {
            canvas.save();
            canvas.translate(FOLDER_PADDING_LEFT + COVER_PADDING_LEFT + subCoverWidth + SUB_COVER_GAP_H, COVER_PADDING_TOP + folderPaddingTop);
            topRightCover.setImageStatus(imageStatus);
            topRightCover.draw(canvas);
            canvas.restore();
        }
        if (bottomLeftCover != null) {
            canvas.save();
            canvas.translate(FOLDER_PADDING_LEFT + COVER_PADDING_LEFT,
                    COVER_PADDING_TOP + folderPaddingTop + subCoverHeight + SUB_COVER_GAP_V + BOTTOM_ROW_OFFSET);
            bottomLeftCover.setImageStatus(imageStatus);
            bottomLeftCover.draw(canvas);
            canvas.restore();
        }
        if (bottomRightCover != null) {
            canvas.save();
            canvas.translate(FOLDER_PADDING_LEFT + COVER_PADDING_LEFT + subCoverWidth + SUB_COVER_GAP_H,
                    COVER_PADDING_TOP + folderPaddingTop + subCoverHeight + SUB_COVER_GAP_V + BOTTOM_ROW_OFFSET);
            bottomRightCover.setImageStatus(imageStatus);
            bottomRightCover.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Pushes the measured sizes into every existing drawable, which matters because applyCover may
     * have run before onMeasure with sizes of -1.
     */
    public void updateCoverBounds() {
        if (mainCover != null) {
            mainCover.setDrawBounds(0, 0, coverWidth, coverHeight);
        }
        if (topLeftCover != null) {
            topLeftCover.setDrawBounds(0, 0, subCoverWidth, subCoverHeight);
        }
        if (topRightCover != null) {
            topRightCover.setDrawBounds(0, 0, subCoverWidth, subCoverHeight);
        }
        if (bottomLeftCover != null) {
            bottomLeftCover.setDrawBounds(0, 0, subCoverWidth, subCoverHeight);
        }
        if (bottomRightCover != null) {
            bottomRightCover.setDrawBounds(0, 0, subCoverWidth, subCoverHeight);
        }
        if (classifyDrawable != null) {
            classifyDrawable.setBounds(0, 0, coverWidth, FolderDrawable.marginPx);
        }
    }

    /**
     * Always false here; drawFolderShelf's bottom-strip check reads it.
     */
    public boolean hasFolderShadow() {
        return false;
    }

    /**
     * Receives a folder's title and info text and its status changes when it takes over this
     * view's own drawing of them.
     */
    public interface OnDataListener {
        boolean onFolderInfo(CharSequence title, CharSequence info);

        void onStatusChanged(ImageStatus status);
    }

    /**
     * Fades covers in: each frame stores progress and updates cover alphas, initialize sets 500
     * ms, and on end startVoiceAnimation runs on every cover.
     */
    public class DrawableTimeAnim extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            BookImageView.this.interpolatedTime = interpolatedTime;
            setDrawableInterpolatedTime();
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(500);
            setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    onFoldAnimEnd(BookImageView.this);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
    }

    /**
     * Moves the background rectangle from bgStart* to bgEnd* and blends colorFrom to colorTo with
     * ease-in-out; bgAnimListener gets 1 at start and 2 at end.
     */
    public class BgAnim extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            rectLeft = bgStartX + (bgEndX - bgStartX) * interpolatedTime;
            rectRight = bgStartRight + (bgEndRight - bgStartRight) * interpolatedTime;
            rectTop = bgStartY + (bgEndY - bgStartY) * interpolatedTime;
            rectBottom = bgStartBottom + (bgEndBottom - bgStartBottom) * interpolatedTime;

            currentColor = Util.getColor(interpolatedTime, colorFrom, colorTo);
            invalidateCover();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            setInterpolator(new AccelerateDecelerateInterpolator());
            setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (bgAnimListener != null) {
                        bgAnimListener.onStateChanged(2);
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    if (bgAnimListener != null) {
                        bgAnimListener.onStateChanged(1);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Moves and scales the main cover together with the background rectangle and colour;
     * transAnimListener gets 1 at start and 2 at end.
     */
    public class SingleBookAnim extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Example with the onMeasure figures: x goes from 20 to 155 and scale from 1 to about
            // 0.435; halfway in time the interpolator gives 0.5, so x is 87.5.
            mainAnimX = singleStartX + (singleEndX - singleStartX) * interpolatedTime;
            mainAnimY = singleStartY + (singleEndY - singleStartY) * interpolatedTime;
            mainScale = singleStartScale + (singleEndScale - singleStartScale) * interpolatedTime;

            rectLeft = bgStartX + (bgEndX - bgStartX) * interpolatedTime;
            rectRight = bgStartRight + (bgEndRight - bgStartRight) * interpolatedTime;
            rectTop = bgStartY + (bgEndY - bgStartY) * interpolatedTime;
            rectBottom = bgStartBottom + (bgEndBottom - bgStartBottom) * interpolatedTime;

            currentColor = Util.getColor(interpolatedTime, colorFrom, colorTo);

            invalidateCover();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);

            setInterpolator(new AccelerateDecelerateInterpolator());

            setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (transAnimListener != null) {
                        transAnimListener.onStateChanged(2);//动画结束
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    if (transAnimListener != null) {
                        transAnimListener.onStateChanged(1);//动画开始
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Shifts every sub-cover one slot along and animates the background rectangle and colour;
     * drawByCounts reads the resulting offsets.
     */
    public class FoldAnim extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Example: top-left moves from x 32 to 155, the top-right column, over the run.
            topLeftAnimX = topLeftStartX + (topLeftEndX - topLeftStartX) * interpolatedTime;
            topRightAnimX = topRightStartX + (topRightEndX - topRightStartX) * interpolatedTime;
            bottomLeftAnimX = bottomLeftStartX + (bottomLeftEndX - bottomLeftStartX) * interpolatedTime;
            bottomRightAnimX = bottomRightStartX + (bottomRightEndX - bottomRightStartX) * interpolatedTime;
            topLeftAnimY = topLeftStartY + (topLeftEndY - topLeftStartY) * interpolatedTime;
            topRightAnimY = topRightStartY + (topRightEndY - topRightStartY) * interpolatedTime;
            bottomLeftAnimY = bottomLeftStartY + (bottomLeftEndY - bottomLeftStartY) * interpolatedTime;
            bottomRightAnimY = bottomRightStartY + (bottomRightEndY - bottomRightStartY) * interpolatedTime;

            rectLeft = bgStartX + (bgEndX - bgStartX) * interpolatedTime;
            rectRight = bgStartRight + (bgEndRight - bgStartRight) * interpolatedTime;
            rectTop = bgStartY + (bgEndY - bgStartY) * interpolatedTime;
            rectBottom = bgStartBottom + (bgEndBottom - bgStartBottom) * interpolatedTime;

            currentColor = Util.getColor(interpolatedTime, colorFrom, colorTo);
            invalidateCover();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setInterpolator(new AccelerateDecelerateInterpolator());

            setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (transAnimListener != null) {
                        transAnimListener.onStateChanged(2);
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    if (transAnimListener != null) {
                        transAnimListener.onStateChanged(1);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Normal shows no status icon; Edit and Selected are the editing states in which a folder's
     * corner square takes touches.
     */
    public enum ImageStatus {
        Normal,
        Edit,
        Selected;
    }
}
