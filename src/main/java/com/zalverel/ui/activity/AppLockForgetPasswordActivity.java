/*
 * Runs a recovery quiz shown when the app-lock password is forgotten. The user must pick a book
 * from their own shelf out of a 3-column grid of nine titles; the rest are random decoys. onCreate
 * fixes the order: size constants first, then the shelf names, then the first title list, then the
 * views. Each wrong pick changes the target, rebuilds the list and shows the next reminder, and
 * every third wrong pick locks the screen for a countdown. A right pick disables further taps and
 * opens AppLockActivity with an exit flag; when the close_app_lock extra was set, it also turns
 * the lock off and clears the password first.
 */
package com.zalverel.ui.activity;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import database.BookDb;

/**
 * 忘记密码页面
 */
public class AppLockForgetPasswordActivity extends AppLockActivityBase implements View.OnClickListener
{
    /**
     * Opened once in loadUserBooks and used only to read the shelf's book names.
     */
    public BookDb bookDb;
    public TextView countdownText;
    public View passwordLayout;
    public GridView gridView;
    /**
     * Created in initView but attached to the grid only after a 300 ms delay, so refreshShownBooks
     * checks it for null before notifying.
     */
    public BookAdapter bookAdapter;

    /**
     * Caches the title and cover views of one grid cell so getView does not repeat findViewById on
     * recycled cells.
     */
    public static class ViewHolder
    {
        public TextView  titleView;
        public ImageView iconView;
    }

    /**
     * Read from the close_app_lock intent extra; chooses between turning the lock off and only
     * leaving the lock screen on a correct pick.
     */
    public boolean closeAppLock;
    /**
     * The layout sizes below are in pixels, scaled from a 718-pixel-wide design by initConstants,
     * and are cast to int when applied.
     */
    public float       horizontalSpacing;
    public float       verticalSpacing;
    public float       gridMargin;
    public float       itemWidth;
    public float       itemHeight;

    public TextView                remindText;   //提醒语
    public ArrayList<String>       remindMessages = new ArrayList<String>();
    /**
     * Grows by one on each wrong pick; taken modulo remindMessages.size() so the reminders cycle.
     */
    public int                     displayIndex = 0;
    public ArrayList<String>       shownBooks = new ArrayList<String>();  // 显示的书名
    public String                  targetBook = "书架book"; //目标书名，即不带"《》"的书名，设置缺省值
    /**
     * Shelf names after conversion by PATH.getBookNameNoQuotation; the target is always taken from
     * here unless the list is empty.
     */
    public List<String>            userBooks = new ArrayList<String>();
    public int                     bookIndex = 0;//依次选条目
    /**
     * Counts every wrong pick since the page opened and is never reset, so the lockout fires on
     * the 3rd, 6th, 9th and later multiples of three.
     */
    public int                     wrongCount = 0;
    /**
     * Seconds left on the lockout panel; startCountdown resets it to 5 each time.
     */
    public int                     countdown = 5;

    /**
     * Pool of decoy titles. refreshShownBooks draws from it at random and skips any title already
     * shown or equal to the target.
     */
    public String[] decoyBooks = { "爱我，请转身离开", "心中的天使", "蕙质兰心", "重生大明星", "贫女也疯狂", "重生之再爱一次", "冷血总裁", "重生之悠哉人生", "重生之洛菲", "重生空间种田",
            "闲妻不在家", "俏傲群英", "重生狗血剧", "重生之赌神圣女", "粉红猪和腹黑狼", "逃离花心总裁", "高调设计", "重生之小麦加油", "职场新兵训练班", "闲时看云卷云舒", "枫叶游戏冒险岛",
            "九命猫妖操纵师", "书媚", "魂归大漠", "穿越全新生活", "异界行路难", "且绣江山", "小菱奇遇记", "王府夜宴", "凤倾大唐","国色倾城","重生到异世去逍遥", "骆樱缤纷", "异界之绝对女王", "乐裳", "驭凤",
            "长安长安", "风月俏冰人", "云初", "穿越之花月弄影", "郡主有毒","笑傲幼儿园","随遇而安之宅门旧梦","霰雪纷其无垠兮", "穿穿不息", "半劫缘","金牌红娘","仙侠奇缘之花千骨","家有仙园","凡女仙葫","化身蛇颜",
            "末世之丧尸会种田", "吸血鬼王：永恒恋人", "末日之无限城", "末世之行大运", "末世之带球跑", "重生空间宝物", "蜜糖狐妻", "全职业米虫", "鲜榨爱情原味", "再见校草",
            "阎殿恋上拽拽女", "沦陷冷酷黑道", "青春和我一样孤独郑非凡著", "泪水青春", "邻家女孩要毕业", "你知道我爱你么", "撞上腹黑公子", "许朗，你别跑", "草样年华·肆—盛开的青春",
            "上帝是女孩", "非凡校女", "终极学院", "亲亲亲吻鱼2", "春暖花开之时说我爱你", "呐喊吧！少女1", "娃娃咒", "天黑请闭眼2", "九瓣莲", "悬疑世界罗生门",
            "天机第四季（末日审判）","天机第三季（空城之夜）","灵异奇闻","易经密码，1.古玉尸衣","狙魔手记.2","怒江之战大结局","与鬼同行读书堂著","悬疑世界·恶少女[精品]",
            "惊人巧合全档案", "悬疑推理全档案", "韩熙载夜宴", "背叛的青春", "悬疑世界·怪叔叔[精品]", "一网打尽读书堂著", "悬疑世界·母亲劫", "完美改变", "美丽心世界Gean著","散落在旧时光里的爱人",
            "夏末、夏初", "机动风暴", "机甲步兵", "机械之翼", "极品风水收藏家", "极品高手", "极品空间", "极品蓝颜", "极品老哥", "极品神相", "极品司机",
            "极品邪少", "极品学生张君宝著", "极品阴阳师", "极限恐惧", "贾似道的古玩人生", "间客", "九项全能", "蓝魔", "乐活农庄", "烈空",
            "灵木瞳", "龙神花都", "冒牌大英雄", "梦幻系统", "妙医圣手", "命运监护者", "魔语世界", "末日超级变种系统", "末日猎杀者", "末日呐喊",
            "末日蟑螂", "极品格调", "台湾单车环岛笔记[精品]", "病理学基础", "宁夏旅游中文公示语英译指南", "果蔬汁健康法", "我最想要的美容书", "顺产是件美丽的事：顺产经",
            "怀孕是件美好的事[精品]", "和MISS J一起疯", "开学三十日", "最初的心 永远的事", "再见，小马虎", "小胖墩减肥记", "同桌反恐冤家", "拼命不上补习班",
            "考第一名的中等生", "好人缘是这样练出来的", "让女儿幸福一生的恋爱课", "巴西世界杯最贵的巨星（二）","二战史·铁胆勇士", "巴西世界杯面面观",
            "带你走进巴西足球", "本届世界杯观赛攻略", "二十四节气来历和相关知识", "暮霞走笔",  "诗词丛谈", "爱犊居吟草", "鸿飞集", "国学新声（第三辑）",
            "时代先锋", "狂飙“怪杰”高长虹", "职业生涯规划指南", "现代嫉妒心理学", "影响他人的45种方法", "一个女人的世界", "借梯登天袁建财著", "下一个老板就是你",
            "宇宙爆炸前是一颗豌豆吗？", "圆咕隆冬的家伙叫地球", "UFO——外星人的星际列车", "天文学发现之旅", "笑话一箩筐", "你鸭梨大吗", "陪我长大的经典笑话书",
            "这个时代的爱与痛", "我只是一只小白兔", "2012春节祝福短信", "近思录", "高适集", "岑参集", "小伤口", "情欢", "惊骇", "我厮守的终结",
            "中国同学", "为她准备的好躯壳", "证据游戏", "致命裁决", "粉红战争", "西施", "缉拿死神", "极速狙击", "假面鸳鸯", "倦",
            "昆仑秘史1：时间地轴", "乱世孤星：虎台太子传奇","二战史·大漠厮杀", "谜语的左边", "藏地情人[精品]", "名人名言郁丹著", "玛格丽特 且行且珍惜[精品]", "2013语录",
            "幽默笑话短信", "男女情话短信", "我和这个世界不熟", "新笑死你不偿命1", "老茶客经典闲话[精品]", "码农（第十一期）[精品]", "名人名言录", "暴牙小鬼讲冷笑话", "2005年中国歌词精选",
            "谚语解析大全", "短信体微型小诗78则", "短信小诗30篇", "智趣短信1300条", "金融产品销售实务", "优秀中层要懂得的心理学", "职场女人花", "老年保健产业市场营销金典", "幻觉[精品]",
            "中国式领导智慧", "中国式领导艺术", "世界强企业顶尖留人之道", "突破学习", "召唤内心的巨人·火华著", "落实", "合同英语", "北大财商课", "钱途",
            "别跟我说你懂办公室政治" };

    /**
     * Must run before initView, which applies gridMargin to the grid's layout params.
     */
    private void initConstants()
    {
        remindMessages.add(APP.getString(R.string.app_lock_forget_password_remind1));
        remindMessages.add(APP.getString(R.string.app_lock_forget_password_remind2));
        remindMessages.add(APP.getString(R.string.app_lock_forget_password_remind3));
        remindMessages.add(APP.getString(R.string.app_lock_forget_password_remind4));
        remindMessages.add(APP.getString(R.string.app_lock_forget_password_remind5));
        remindMessages.add(APP.getString(R.string.app_lock_forget_password_remind6));
        // Example: on a screen 1080 px wide, scale is about 1.504, so itemWidth is about 240.7 and
        // becomes 240 px when cast in getView.
        float scale = getWindowManager().getDefaultDisplay().getWidth() / 718f;
        itemWidth = 160*scale;
        itemHeight = 213*scale;
        horizontalSpacing = 55*scale;
        verticalSpacing = 60*scale;
        gridMargin = 64*scale;
    }
    
    /**
     * Reads the name column of every row from BookDb.queryBooks and skips null values.
     */
    private void loadUserBooks()
    {
        bookDb = new BookDb();
        Cursor cursor = bookDb.queryBooks();
        // Duplicate names are kept, so the same title can be picked as target more than once in a
        // round.
        while (cursor.moveToNext()) {
            String localPath = cursor.getString(cursor.getColumnIndex("name"));           
            if (localPath != null) {
                userBooks.add(PATH.getBookNameNoQuotation(localPath));
            }           
        }       
    }
    
    /**
     * Steps through the shelf in order, wrapping around. With three books, bookIndex 0, 1, 2, 3
     * gives books 0, 1, 2, 0. An empty shelf makes the target the sentinel title itself, and the
     * matching grid tile is then the sentinel tile.
     */
    private void pickTargetBook()
    {        
        if(userBooks.size()==0)
        {
            targetBook="书架为空";
        }
        else
        {
            targetBook=userBooks.get(bookIndex%userBooks.size());
        }
        
        // Advances even for an empty shelf, so the order stays consistent if books were present.
        bookIndex++;
    }

    @Override
    public boolean isAppLockPage()
    {
        return true;
    }

    @Override
    public void onClick(View v)
    {
    }

    /**
     * Looks up the countdown panel, grid and reminder text, and attaches the pick handler. It
     * relies on shownBooks already being filled by refreshShownBooks.
     */
    private void initView()
    {
        //倒计时面板关闭
        passwordLayout = findViewById(R.id.ll_forget_password);
        countdownText = (TextView) findViewById(R.id.tv_forget_password);
        // The empty onClick makes the visible panel take taps that land on it.
        passwordLayout.setOnClickListener(this);
        passwordLayout.setVisibility(View.GONE);

        //设置物品列表
        gridView = (GridView) findViewById(R.id.forget_password_gridview);
        // The cast assumes the grid's parent in the layout is a LinearLayout.
        LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        mParams.leftMargin = (int)gridMargin;
        mParams.rightMargin = (int)gridMargin;
        gridView.setLayoutParams(mParams);

        remindText = (TextView) findViewById(R.id.tv_forget_remind);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                TextView bookView = (TextView)view.findViewById(R.id.forget_password_textview);                
                // Compares the tapped cell's displayed title with the current target; position is
                // not used.
                if(targetBook.equals(bookView.getText()))
                {
                    // Removing the listener stops further picks, so the exit below can run only
                    // once.
                    gridView.setOnItemClickListener(null);
                    // Turns the lock switch off and clears the stored password through ConfigMgr.
                    if (closeAppLock)
                    {
                        ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false); //关闭应用锁开关
                        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(null);

                        // Any exception while unregistering, such as the receiver not being
                        // registered, is swallowed so the exit intent below is still sent.
                        try
                        {
                            if (getApplication() != null)
                            {
                                if (APP.receiver != null)
                                    getApplication().unregisterReceiver(APP.receiver);
                            }
                        } catch (Exception e)
                        {

                        }

                        // The is_exit2 extra marks the exit after the lock was turned off; the
                        // else branch sends is_exit, which leaves the lock settings as they are.
                        Intent intent = new Intent(AppLockForgetPasswordActivity.this, AppLockActivity.class);
                        intent.putExtra("is_exit2", true);
                        startActivity(intent);
                    } else
                    {
                        Intent intent = new Intent(AppLockForgetPasswordActivity.this, AppLockActivity.class);
                        intent.putExtra("is_exit", true);
                        startActivity(intent);
                    }
                }
                else
                {
                    wrongCount++;
                    // The modulo check fires on the 3rd, 6th, 9th and later wrong picks.
                    if (0 == wrongCount % 3) //点错3次，显示屏蔽面板
                    {
                        startCountdown();
                    }
                    remindText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    // Six reminders are loaded, so displayIndex 6 shows the first reminder again.
                    remindText.setText(remindMessages.get(displayIndex%remindMessages.size()));
                    displayIndex++;
                    // Every wrong pick moves to the next shelf book as the new target and shuffles
                    // the grid.
                    refreshShownBooks();
                    gridView.startLayoutAnimation();
                }
                                
            }
        });
        bookAdapter = new BookAdapter();
        // Attaches the adapter and spacing after a 300 ms delay, posted through the base class's
        // handler; picks cannot be made before then.
        getHandler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                gridView.setAdapter(bookAdapter);
                gridView.setHorizontalSpacing((int)horizontalSpacing);
                gridView.setVerticalSpacing((int)verticalSpacing);
            }
        }, 300);
    }

    /**
     * 重新生成shownBooks并刷新GridView显示
     */
    public void refreshShownBooks()
    {
        Random rand = new Random();

        // Clears the sentinel tile and the old target first, so only decoys remain for the trim
        // below.
        shownBooks.remove("书架为空");
        shownBooks.remove(targetBook);
        pickTargetBook();

        // 只保留两本旧书
        while (shownBooks.size() > 2)
        {
            // Randomly drops decoys until two are left, so at most two titles carry over to the
            // next grid.
            int randomIndex = rand.nextInt(shownBooks.size());
            shownBooks.remove(randomIndex);
        }

        //用于生成随机位置
        int randomIndex = shownBooks.size() + rand.nextInt(8-shownBooks.size());
        while (shownBooks.size() < 8)
        {
            // When the shelf is empty the target is not added here; the sentinel appended at slot
            // 8 is the correct tile.
            if(shownBooks.size()==randomIndex && !"书架为空".equals(targetBook))
            {
                shownBooks.add(targetBook);
            }
            else
            {
                boolean isOk = true;

                // A rejected draw adds nothing and the loop simply draws again, because the size
                // does not change.
                int randomBookIndex = rand.nextInt(decoyBooks.length);

                for (String  str: shownBooks)
                {
                    // Rejects a decoy that is already listed or equal to the target, so no title
                    // appears twice among decoys.
                    if (decoyBooks[randomBookIndex].equals(str) || decoyBooks[randomBookIndex].equals(targetBook))
                        isOk = false;
                }
                if (isOk)
                    shownBooks.add(decoyBooks[randomBookIndex]);
            }
        }

        // The sentinel is always the ninth entry, at index 8, which matches the fixed count of 9
        // in getCount.
        shownBooks.add("书架为空");

        // Null on the first call from onCreate, before initView creates the adapter.
        if(bookAdapter!=null)
        {
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * item条目
     */
    public class BookAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            // Fixed at nine because refreshShownBooks always leaves exactly eight titles plus the
            // sentinel.
            return 9;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // New cells get the scaled itemWidth and itemHeight; recycled cells keep the size they
            // had and only get new text and cover.
            ViewHolder viewHolder = null;
            if (convertView == null)
            {
                viewHolder = new ViewHolder();

                convertView = View.inflate(AppLockForgetPasswordActivity.this, R.layout.forget_password_item, null);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams((int)itemWidth, (int)itemHeight);
                convertView.setLayoutParams(params);

                viewHolder.titleView = (TextView) convertView.findViewById(R.id.forget_password_textview);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.forget_password_imageview);
                convertView.setTag(viewHolder);
            }
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.titleView.setText(shownBooks.get(position));
            // The sentinel tile gets a separate cover image; every other title uses the normal
            // book icon.
            if("书架为空".equals(shownBooks.get(position)))
            {
                viewHolder.iconView.setImageResource(R.drawable.forget_password_book_icon_null);
            }
            else
            {
                viewHolder.iconView.setImageResource(R.drawable.forget_password_book_icon);
            }
            return convertView;
        }

    }

    /**
     * Shows the blocking panel and turns gestures off for about five seconds. The first timer tick
     * runs at once and shows 5; later ticks come each second.
     */
    public void startCountdown()
    {
        setGuestureEnable(false);
        passwordLayout.setVisibility(View.VISIBLE);
        countdown = 5;
        // The timer runs on a background thread, so each tick posts to the handler before touching
        // views.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // At zero the panel hides, the timer stops and gestures come back. The
                        // text is still updated with 0 and countdown then drops to -1, which does
                        // not matter because startCountdown resets it.
                        if (countdown == 0)
                        {
                            passwordLayout.setVisibility(View.GONE);
                            timer.cancel();
                            setGuestureEnable(true);
                        }
                        // Formats the error reminder string with the remaining seconds through
                        // IMenu.file2ShelfHTML.
                        countdownText.setText(IMenu.file2ShelfHTML(APP.getString(R.string.app_lock_choose_books_error_remind2), countdown));
                        countdown--;
                    }
                });

            }
        }, 0, 1000);
    }

    /**
     * Logs a forget_code event, reads the extra and goes fullscreen before inflating the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        BEvent.event("forget_code");
        // Defaults to false, so without the extra a correct pick only sends is_exit.
        closeAppLock = getIntent().getBooleanExtra("close_app_lock", false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.forget_password);
        initConstants();
        loadUserBooks();
        // Fills shownBooks before initView so the delayed adapter always has nine entries to show.
        refreshShownBooks();
        initView();
    }

    /**
     * The page closes itself, with a toast, when the window enters multi-window mode.
     */
    @Override
    public void onCustomMultiWindowChanged(boolean inMultiWindow)
    {
        super.onCustomMultiWindowChanged(inMultiWindow);
        if (inMultiWindow)
        {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            finish();
        }
    }

    @Override
    public void finish()
    {
        // The slide-right transition is set after super.finish so it replaces the default closing
        // animation.
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is swallowed while the countdown panel is visible, so it cannot be used to leave
        // during the lockout.
        if(keyCode == KeyEvent.KEYCODE_BACK && passwordLayout.getVisibility()==View.VISIBLE)
        {
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
}
