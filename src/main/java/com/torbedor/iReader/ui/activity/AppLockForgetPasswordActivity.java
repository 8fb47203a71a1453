/*
 * Runs a recovery screen for the app lock. Instead of entering the password, the user must tap the
 * name of a book, read from a ShelfBookQuery cursor, in a grid of nine cells. onCreate sizes the
 * layout from the screen width, loads the names, builds the first round of choices and wires the
 * grid, in that order, because each step reads fields the one before fills. A correct tap starts
 * AppLockActivity with an exit flag, and first switches the lock off and clears the password when
 * the intent asked for that. A wrong tap shows the next reminder and rebuilds the choices, and
 * every third wrong tap blocks the screen behind a five-second countdown.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import zalverel.bookshelf.ShelfBookQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码界面
 */
public class AppLockForgetPasswordActivity extends AppLockActivityBase implements View.OnClickListener {


    /**
     * View holder cached as each grid cell's tag, so recycled cells skip the findViewById lookups.
     */
    public static class GridItemHolder {
        public TextView titleText;
        public ImageView iconView;
    }
 
    /**
     * Cycles through remindMessages, one step per wrong tap.
     */
    public int remindIndex = 0;
    /**
     * Advanced once per refreshChoices, so successive rounds ask for different shelf books.
     */
    public int bookIndex = 0;
    /**
     * Only its multiples of three matter: they trigger startCountdown.
     */
    public int wrongCount = 0;
    // 首次进入，默认倒计时时间
    public int countdown = 5;

    /**
     * Set in initSizes from the screen width; initView and the adapter read them afterwards.
     */
    public float itemHeight, itemWidth;
    public float horizontalSpacing, verticalSpacing;
    public float sideMargin;//两侧外边距

    public View forgetPasswordLayout;
    public TextView forgetPasswordText;
    public TextView remindText;
    public GridView gridView;
    public ForgetPasswordAdapter mForgetPasswordAdapter;
    /**
     * Correct answer for the current round; the first refreshChoices replaces this initial value
     * before any cell is shown.
     */
    public String currentBookName = "书架book";

    /**
     * Read from the "close_app_lock" extra; it picks which exit flag is sent and whether the lock
     * is switched off.
     */
    public boolean closeAppLock;

    /**
     * Decoy titles that fill every cell not holding the correct answer or the fixed last cell.
     */
    public String[] sampleTitles = new String[]{
            "爱我，请转身离开",
            "心中的天使",
            "蕙质兰心",
            "重生大明星",
            "贫女也疯狂",
            "重生之再爱一次",
            "冷血总裁",
            "重生之悠哉人生",
            "重生之洛菲",
            "重生空间种田",
            "闲妻不在家",
            "俏傲群英",
            "重生狗血剧",
            "重生之赌神圣女",
            "粉红猪和腹黑狼",
            "逃离花心总裁",
            "高调设计",
            "重生之小麦加油",
            "职场新兵训练班",
            "闲时看云卷云舒",
            "枫叶游戏冒险岛",
            "九命猫妖操纵师",
            "书媚",
            "魂归大漠",
            "穿越全新生活",
            "异界行路难",
            "且绣江山",
            "小菱奇遇记",
            "王府夜宴",
            "凤倾大唐",
            "国色倾城",
            "重生到异世去逍遥",
            "骆樱缤纷",
            "异界之绝对女王",
            "乐裳",
            "驭凤",
            "长安长安",
            "风月俏冰人",
            "云初",
            "穿越之花月弄影",
            "郡主有毒",
            "笑傲幼儿园",
            "随遇而安之宅门旧梦",
            "霰雪纷其无垠兮",
            "穿穿不息",
            "半劫缘",
            "金牌红娘",
            "仙侠奇缘之花千骨",
            "家有仙园",
            "凡女仙葫",
            "化身蛇颜",
            "末世之丧尸会种田",
            "吸血鬼王：永恒恋人",
            "末日之无限城",
            "末世之行大运",
            "末世之带球跑",
            "重生空间宝物",
            "蜜糖狐妻",
            "全职业米虫",
            "鲜榨爱情原味",
            "再见校草",
            "阎殿恋上拽拽女",
            "沦陷冷酷黑道",
            "青春和我一样孤独郑非凡著",
            "泪水青春",
            "邻家女孩要毕业",
            "你知道我爱你么",
            "撞上腹黑公子",
            "许朗，你别跑",
            "草样年华·肆—盛开的青春",
            "上帝是女孩",
            "非凡校女",
            "终极学院",
            "亲亲亲吻鱼2",
            "春暖花开之时说我爱你",
            "呐喊吧！少女1",
            "娃娃咒",
            "天黑请闭眼2",
            "九瓣莲",
            "悬疑世界罗生门",
            "天机第四季（末日审判）",
            "天机第三季（空城之夜）",
            "灵异奇闻",
            "易经密码，1.古玉尸衣",
            "狙魔手记.2",
            "怒江之战大结局",
            "与鬼同行读书堂著",
            "悬疑世界·恶少女[精品]",
            "惊人巧合全档案",
            "悬疑推理全档案",
            "韩熙载夜宴",
            "背叛的青春",
            "悬疑世界·怪叔叔[精品]",
            "一网打尽读书堂著",
            "悬疑世界·母亲劫",
            "完美改变",
            "美丽心世界Gean著",
            "散落在旧时光里的爱人",
            "夏末、夏初",
            "机动风暴",
            "机甲步兵",
            "机械之翼",
            "极品风水收藏家",
            "极品高手",
            "极品空间",
            "极品蓝颜",
            "极品老哥",
            "极品神相",
            "极品司机",
            "极品邪少",
            "极品学生张君宝著",
            "极品阴阳师",
            "极限恐惧",
            "贾似道的古玩人生",
            "间客",
            "九项全能",
            "蓝魔",
            "乐活农庄",
            "烈空",
            "灵木瞳",
            "龙神花都",
            "冒牌大英雄",
            "梦幻系统",
            "妙医圣手",
            "命运监护者",
            "魔语世界",
            "末日超级变种系统",
            "末日猎杀者",
            "末日呐喊",
            "末日蟑螂",
            "极品格调",
            "台湾单车环岛笔记[精品]",
            "病理学基础",
            "宁夏旅游中文公示语英译指南",
            "果蔬汁健康法",
            "我最想要的美容书",
            "顺产是件美丽的事：顺产经",
            "怀孕是件美好的事[精品]",
            "和MISS J一起疯",
            "开学三十日",
            "最初的心 永远的事",
            "再见，小马虎",
            "小胖墩减肥记",
            "同桌反恐冤家",
            "拼命不上补习班",
            "考第一名的中等生",
            "好人缘是这样练出来的",
            "让女儿幸福一生的恋爱课",
            "巴西世界杯最贵的巨星（二）",
            "二战史·铁胆勇士",
            "巴西世界杯面面观",
            "带你走进巴西足球",
            "本届世界杯观赛攻略",
            "二十四节气来历和相关知识",
            "暮霞走笔",
            "诗词丛谈",
            "爱犊居吟草",
            "鸿飞集",
            "国学新声（第三辑）",
            "时代先锋",
            "狂飙“怪杰”高长虹",
            "职业生涯规划指南",
            "现代嫉妒心理学",
            "影响他人的45种方法",
            "一个女人的世界",
            "借梯登天袁建财著",
            "下一个老板就是你",
            "宇宙爆炸前是一颗豌豆吗？",
            "圆咕隆冬的家伙叫地球",
            "UFO——外星人的星际列车",
            "天文学发现之旅",
            "笑话一箩筐",
            "你鸭梨大吗",
            "陪我长大的经典笑话书",
            "这个时代的爱与痛",
            "我只是一只小白兔",
            "2012春节祝福短信",
            "近思录",
            "高适集",
            "岑参集",
            "小伤口",
            "情欢",
            "惊骇",
            "我厮守的终结",
            "中国同学",
            "为她准备的好躯壳",
            "证据游戏",
            "致命裁决",
            "粉红战争",
            "西施",
            "缉拿死神",
            "极速狙击",
            "假面鸳鸯",
            "倦",
            "昆仑秘史1：时间地轴",
            "乱世孤星：虎台太子传奇",
            "二战史·大漠厮杀",
            "谜语的左边",
            "藏地情人[精品]",
            "名人名言郁丹著",
            "玛格丽特 且行且珍惜[精品]",
            "2013语录",
            "幽默笑话短信",
            "男女情话短信",
            "我和这个世界不熟",
            "新笑死你不偿命1",
            "老茶客经典闲话[精品]",
            "码农（第十一期）[精品]",
            "名人名言录",
            "暴牙小鬼讲冷笑话",
            "2005年中国歌词精选",
            "谚语解析大全",
            "短信体微型小说78则",
            "短信小说30篇",
            "智趣短信1300条",
            "金融产品销售实务",
            "优秀中层要懂得的心理学",
            "职场女人花",
            "老年保健产业市场营销金典",
            "幻觉[精品]",
            "中国式领导智慧",
            "中国式领导艺术",
            "世界强企业顶尖留人之道",
            "突破学习",
            "召唤内心的巨人·火华著",
            "落实",
            "合同英语",
            "北大财商课",
            "钱途",
            "别跟我说你懂办公室政治"
    };

    /**
     * Filled with six strings in initSizes.
     */
    public ArrayList<String> remindMessages = new ArrayList<String>();
    /**
     * After each refreshChoices it holds eight titles plus "书架为空" last, nine entries, matching the
     * adapter's fixed count.
     */
    public ArrayList<String> choices = new ArrayList<String>();
    public ShelfBookQuery shelfBookQuery;
    public List<String> bookNames = new ArrayList<String>();

    /**
     * Reads the "name" column of each row and skips nulls, keeping cursor order. An empty cursor
     * leaves bookNames empty, so every round's answer becomes "书架为空".
     */
    private void loadBookNames() {
        shelfBookQuery = new ShelfBookQuery();
        Cursor cursor = shelfBookQuery.queryUnshelvedBooks();
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if (name != null) {
                bookNames.add(PATH.getBookNameNoQuotation(name));
            }
        }
    }

    /**
     * Picks names round robin. With three names, bookIndex values 0, 1, 2 and 3 pick names 0, 1, 2
     * and then 0 again. An empty list makes "书架为空" the answer, which is always the grid's last
     * cell.
     */
    private void nextBookName() {
        if (bookNames.size() == 0) {
            currentBookName = "书架为空";
        } else {
            currentBookName = bookNames.get(bookIndex % bookNames.size());
        }
        bookIndex++;
    }

    private void initSizes() {
        //提示语
        remindMessages.add(APP.getString(R.string.app_lock_forget_password_remind1));
        remindMessages.add(APP.getString(R.string.app_lock_forget_password_remind2));
        remindMessages.add(APP.getString(R.string.app_lock_forget_password_remind3));
        remindMessages.add(APP.getString(R.string.app_lock_forget_password_remind4));
        remindMessages.add(APP.getString(R.string.app_lock_forget_password_remind5));
        remindMessages.add(APP.getString(R.string.app_lock_forget_password_remind6));

        //GridView尺寸
        int baseW = 718;
        float baseHorizontalSpacing = 55;
        float baseVerticalSpacing = 60;
        float baseSideMargin = 64;
        float baseItemWidth = 213;
        float baseItemHeight = 160;


        //屏宽
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        // All sizes scale from a 718-pixel-wide design. On a 1080-pixel screen the ratio is about
        // 1.504, so the item width becomes about 320, the height about 241 and the side margin
        // about 96.
        float ratio = (float) screenWidth / (float) baseW;
        itemHeight = baseItemHeight * ratio;
        itemWidth = baseItemWidth * ratio;
        horizontalSpacing = baseHorizontalSpacing * ratio;
        verticalSpacing = baseVerticalSpacing * ratio;
        sideMargin = baseSideMargin * ratio;
    }

    public void refreshChoices() {
        Random r = new Random();

        // 移除上一轮的“书架为空”和正确书名
        choices.remove("书架为空");
        choices.remove(currentBookName);

        nextBookName();

        // 去掉多余项
        while (choices.size() > 2) {
            int idx = r.nextInt(choices.size());
            choices.remove(idx);
        }

        // bookPos falls in [size, 7]. On the first call it is 0 + nextInt(8), giving 0..7. Later,
        // with two kept decoys, it is 2 + nextInt(6), giving 2..7. The answer is added when the
        // list reaches that length, so it lands at that index.
        int bookPos = choices.size() + r.nextInt(8 - choices.size());
        while (choices.size() < 8) {
            // When the shelf is empty no slot takes the answer, decoys fill all eight cells, and
            // the correct cell is the final "书架为空".
            if (choices.size() == bookPos && !"书架为空".equals(currentBookName)) {
                choices.add(currentBookName);
                continue;
            }
            // 随机取书名
            int rand = r.nextInt(sampleTitles.length);
            // 是否已经加入列表
            boolean found = false;
            for (String s : choices) {
                // A title already listed or equal to the answer is rejected. The loop then just
                // draws again without growing the list.
                if (sampleTitles[rand].equals(s) || sampleTitles[rand].equals(currentBookName)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                choices.add(sampleTitles[rand]);
            }
        }

        // 最后一本为书架为空
        choices.add("书架为空");
        // On the call from onCreate the adapter does not exist yet; setting it later draws the
        // list.
        if (mForgetPasswordAdapter != null) {
            mForgetPasswordAdapter.notifyDataSetChanged();
        }
    }

    private void initView() {

        forgetPasswordLayout = findViewById(R.id.ll_forget_password);
        forgetPasswordText = (TextView) findViewById(R.id.tv_forget_password);
        forgetPasswordLayout.setOnClickListener(this);
        // Stays hidden until startCountdown shows it, and the countdown hides it again.
        forgetPasswordLayout.setVisibility(View.GONE);

        //忘记密码框
        gridView = (GridView) findViewById(R.id.forget_password_gridview);
        // sideMargin must already be set by initSizes. The cast requires the grid's parent in the
        // layout to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        layoutParams.leftMargin = (int) sideMargin;
        layoutParams.rightMargin = (int) sideMargin;
        gridView.setLayoutParams(layoutParams);
        remindText = (TextView) findViewById(R.id.tv_forget_remind);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                TextView textView = (TextView) view.findViewById(R.id.forget_password_textview);
                //选择正确
                if (currentBookName.equals(textView.getText())) {
                    // Clearing the listener stops further taps from starting a second activity.
                    gridView.setOnItemClickListener(null);
                    if (closeAppLock) {
                        //关闭密码锁
                        ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false);
                        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(null);
                        // Any exception from unregistering is swallowed, so the activity start
                        // below still runs.
                        try {
                            if (getApplication() != null && APP.receiver != null)
                                getApplication().unregisterReceiver(APP.receiver);
                        } catch (Exception e) {
                        }
                        Intent intent = new Intent(AppLockForgetPasswordActivity.this, AppLockActivity.class);
                        intent.putExtra("is_exit2", true);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(AppLockForgetPasswordActivity.this, AppLockActivity.class);
                        intent.putExtra("is_exit", true);
                        startActivity(intent);
                    }

                } else { //选择错误
                    wrongCount++;
                    //每错误3次倒计时
                    if (wrongCount % 3 == 0) {
                        startCountdown();
                    }

                    remindText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    // Six messages cycle, so the seventh wrong tap shows the first one again.
                    remindText.setText(remindMessages.get(remindIndex % remindMessages.size()));
                    remindIndex++;

                    // Rebuilds the choices first, so the layout animation plays over the new
                    // titles.
                    refreshChoices();
                    gridView.startLayoutAnimation();
                }
            }
        });

        mForgetPasswordAdapter = new ForgetPasswordAdapter();
        // 延迟300毫秒再设置适配器和间距
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gridView.setAdapter(mForgetPasswordAdapter);
                gridView.setHorizontalSpacing((int) horizontalSpacing);
                gridView.setVerticalSpacing((int) verticalSpacing);
            }
        }, 300);
    }

    public class ForgetPasswordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed at nine, which relies on refreshChoices having run before the adapter is set.
            return 9;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            GridItemHolder holder;
            if (view == null) {
                holder = new GridItemHolder();
                view = View.inflate(AppLockForgetPasswordActivity.this, R.layout.forget_password_item, null);
                view.setLayoutParams(new AbsListView.LayoutParams((int) itemHeight, (int) itemWidth));
                holder.titleText = ((TextView) view.findViewById(R.id.forget_password_textview));
                holder.iconView = ((ImageView) view.findViewById(R.id.forget_password_imageview));
                view.setTag(holder);
            } else {
                holder = (GridItemHolder) view.getTag();
            }
            holder.titleText.setText(choices.get(position));
            // Only the empty-shelf entry gets the null-book icon; every other title gets the
            // normal book icon.
            if ("书架为空".equals(choices.get(position))) {
                holder.iconView.setImageResource(R.drawable.forget_password_book_icon_null);
            } else {
                holder.iconView.setImageResource(R.drawable.forget_password_book_icon);
            }
            return view;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The custom slide transition is applied right after finishing, on every exit path
        // including the multi-window case.
        super.finish();
        Util.overridePendingTransition(AppLockForgetPasswordActivity.this,
                R.anim.push_right_in, R.anim.push_right_out);
    }

    public void startCountdown() {
        // Gestures stay disabled until the countdown reaches zero.
        setGuestureEnable(false);
        forgetPasswordLayout.setVisibility(View.VISIBLE);
        countdown = 5;
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view updates are posted through
                // getHandler().
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        // At zero the overlay is hidden and the timer cancelled, but the text is
                        // still set and countdown drops to -1. The next startCountdown resets it
                        // to 5.
                        if (countdown == 0) {
                            forgetPasswordLayout.setVisibility(View.GONE);
                            timer.cancel();
                            setGuestureEnable(true);
                        }
                        forgetPasswordText.setText(IMenu.file2ShelfHTML(APP.getString(R.string.app_lock_choose_books_error_remind2), countdown));
                        countdown--;
                    }
                });

            }
        };
        // The first tick runs immediately and then every 1000 ms, so the values 5 down to 0 are
        // shown over about five seconds.
        timer.schedule(task, 0, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BEvent.event("forget_code");
        // Must be read before any grid tap, since the tap handler branches on it.
        closeAppLock = getIntent().getBooleanExtra("close_app_lock", false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.forget_password);
        // Order matters: initView uses sideMargin from initSizes, and the adapter needs the nine
        // choices built from the loaded names.
        initSizes();
        loadBookNames();
        refreshChoices();
        initView();
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isMultiWindow) {
        super.onCustomMultiWindowChanged(isMultiWindow);
        // Entering multi-window mode shows a toast and closes the screen instead of staying on it.
        if (isMultiWindow) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed only while the countdown overlay is visible, so the wait can't
        // be skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK && forgetPasswordLayout.getVisibility() == View.VISIBLE) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isAppLockPage() {
        return true;
    }

    @Override
    public void onClick(View v) {

    }

}
