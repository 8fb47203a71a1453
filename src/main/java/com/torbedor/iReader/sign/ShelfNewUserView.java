/*
 * A bookshelf card shows the current new-user activity task, a countdown for the new-user free
 * period, and one progress-bar button whose label and click action follow the task's type and
 * state. refresh() reads the model from the ShelfNewUserRepository singleton and then runs in a
 * fixed order: it picks the day task (currentDayTask), updates the countdown tag, and starts a
 * once-a-minute RefreshHandler loop. That loop keeps the countdown current for as long as the
 * combo end time is in the future. Each button action is a Runnable installed through
 * setButtonAction. The nested task runnables hold the view through a WeakReference, so a collected
 * view turns them into no-ops.
 */
package com.torbedor.iReader.sign;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import action.RoundedTagSpan;
import action.ShelfNewUserRepository;
import app.util2.StringUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShelfNewUserView extends FrameLayout {
    /**
     * Shows either the combo countdown or, once that has expired, the remaining gift-card count;
     * it is hidden when the built text is empty.
     */
    @NonNull
    public TextView       tagView;
    /**
     * Shows the task name with its numbers enlarged; it is hidden when the name is null or empty.
     */
    @NonNull
    public TextView       descView;
    /**
     * Acts as the card's only button; each update rewrites its state, its text and usually its
     * click listener.
     */
    @NonNull
    public NewUserReadTimeProgressBar progressBar;
    /**
     * Secondary progress line under the button; only handleBrowseTask makes it visible.
     */
    @NonNull
    public TextView       buttonDescView;
    /**
     * Made visible only when the button ends an update in the ENABLE state.
     */
    @NonNull
    public View           shadowView;
    /**
     * Source of the model that every refresh and countdown tick re-reads, and the target of
     * drawGift and reportLogin calls.
     */
    public ShelfNewUserRepository newUserManager = ShelfNewUserRepository.getInstance();
    /**
     * First day task of the chosen activity, or null when none could be chosen; updateCountdown
     * reads it in its gift-card branch, so it must be set first.
     */
    @Nullable
    public ShelfNewUserModel.ActInfoBean.DayTaskBean currentDayTask;
    /**
     * Stays null when the context is not an Activity, which turns login, doAfterLogin and URL
     * opening into silent no-ops.
     */
    @Nullable
    public Activity                               activity;
    /**
     * Reused builder; updateCountdown clears it before each rebuild, so old spans do not pile up.
     */
    public SpannableStringBuilder                 countdownText;
    /**
     * Pads to at least two digits, e.g. 3 becomes "03"; larger values keep all their digits, e.g.
     * 120 stays "120".
     */
    public DecimalFormat                          twoDigitFormat;
    /**
     * Reused builder for the task description, cleared at the start of each updateDescText call.
     */
    public SpannableStringBuilder                 descText;
    /**
     * Matches positive integers without a leading zero; these are the spans enlarged in the
     * description.
     */
    public Pattern                                numberPattern;
    /**
     * The only message code the refresh handler acts on; it is also the key for removing pending
     * ticks.
     */
    public static final int        REFRESH_WHAT    = 1;
    /**
     * Millisecond unit sizes used to split the remaining combo time into days, hours and minutes.
     */
    public static       long       dayMillis       = TimeUnit.DAYS.toMillis(1);
    public static       long       hourMillis      = TimeUnit.HOURS.toMillis(1);
    public static       long       minuteMillis    = TimeUnit.MINUTES.toMillis(1);

    public ShelfNewUserView(@NonNull Context context) {
        super(context);
        // Inflating with this view as the root attaches the layout's children directly, so the
        // findViewById calls below resolve inside this card.
        View.inflate(getContext(), R.layout.shelf_new_user, this);
        tagView = findViewById(R.id.tvTag);
        descView = findViewById(R.id.tvDesc);
        progressBar = findViewById(R.id.progressButton);
        progressBar.setBackground(Util.getItemBackground());
        buttonDescView = findViewById(R.id.buttonDescText);
        shadowView = findViewById(R.id.buttonShadow);
        // A wrapped context that is not itself an Activity leaves activity null.
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        }
        countdownText = new SpannableStringBuilder();
        twoDigitFormat = new DecimalFormat("00");
        descText = new SpannableStringBuilder();
        // "[1-9]\d*" skips a lone "0" and leading zeros, so in "05" only "5" is matched.
        numberPattern = Pattern.compile("([1-9]\\d*)");
    }

    /**
     * Created by a field initializer before the constructor body runs; with no Looper given, it
     * binds to the Looper of the thread that builds the view.
     */
    public Handler refreshHandler = new RefreshHandler(this);

    /**
     * Does the same setup as the one-argument constructor; the attributes only reach the
     * FrameLayout superclass.
     */
    public ShelfNewUserView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        View.inflate(getContext(), R.layout.shelf_new_user, this);
        tagView = findViewById(R.id.tvTag);
        descView = findViewById(R.id.tvDesc);
        progressBar = findViewById(R.id.progressButton);
        progressBar.setBackground(Util.getItemBackground());
        buttonDescView = findViewById(R.id.buttonDescText);
        shadowView = findViewById(R.id.buttonShadow);
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        }
        countdownText = new SpannableStringBuilder();
        twoDigitFormat = new DecimalFormat("00");
        descText = new SpannableStringBuilder();
        numberPattern = Pattern.compile("([1-9]\\d*)");
    }

    /**
     * Does the same setup again, passing the style attribute to FrameLayout.
     */
    public ShelfNewUserView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(getContext(), R.layout.shelf_new_user, this);
        tagView = findViewById(R.id.tvTag);
        descView = findViewById(R.id.tvDesc);
        progressBar = findViewById(R.id.progressButton);
        progressBar.setBackground(Util.getItemBackground());
        buttonDescView = findViewById(R.id.buttonDescText);
        shadowView = findViewById(R.id.buttonShadow);
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        }
        countdownText = new SpannableStringBuilder();
        twoDigitFormat = new DecimalFormat("00");
        descText = new SpannableStringBuilder();
        numberPattern = Pattern.compile("([1-9]\\d*)");
    }

    @NonNull
    public HashSet<Integer> exposedIndexes = new HashSet<>();

    private void scheduleRefresh() {
        // The message is obtained before pending ticks are removed, and that removal cannot touch
        // it because it is not yet queued; the result is a single tick chain running at a time.
        Message msg = refreshHandler.obtainMessage(REFRESH_WHAT);
        refreshHandler.removeMessages(REFRESH_WHAT);
        // Sent with no delay, so the first tick redraws the countdown right away and then queues
        // the next one a minute later.
        refreshHandler.sendMessage(msg);
    }

    /**
     * Holds the view weakly, so queued ticks do not keep a detached card alive.
     */
    public static class RefreshHandler extends Handler {
        public final WeakReference<ShelfNewUserView> viewRef;

        public RefreshHandler(ShelfNewUserView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ShelfNewUserView view = viewRef.get();
            // Once the view has been collected, the chain ends because no further message is sent.
            if (view == null) {
                return;
            }
            // If the combo has already ended, the tick neither redraws nor reschedules, and the
            // loop stops until the next refresh().
            if (msg.what == REFRESH_WHAT && view.isComboActive()) {
                view.updateCountdown();
                // A one-minute period matches the countdown's minute resolution, since seconds are
                // dropped.
                sendMessageDelayed(obtainMessage(REFRESH_WHAT), minuteMillis);
            }
        }
    }

    private void cancelRefresh() {
        // Called on detach so that no ticks keep running for a card that is off screen.
        refreshHandler.removeMessages(REFRESH_WHAT);
    }

    /**
     * <p>要展示的任务更新
     * <p>倒计时更新
     */
    public void refresh() {
        // With no model yet, the whole update is skipped and the views keep whatever they last
        // showed.
        ShelfNewUserModel model = newUserManager.getState();
        if (model == null) {
            return;
        }
        // Must come before updateCountdown, which reads the currentDayTask chosen here.
        updateCurrentTask(model);
        updateCountdown();
        scheduleRefresh();
    }

    /**
     * Example: for "Read 30 min, get 3 days", "30" at 5..7 and then "3" at 21..22 each get a 24dp
     * AbsoluteSizeSpan over the unchanged text.
     */
    private void updateDescText(@Nullable String desc) {
        descText.clear();
        if (!StringUtils.isNullString(desc)) {
            descText.append(desc);
            Matcher matcher = numberPattern.matcher(desc);
            int searched = 0;
            while (matcher.find()) {
                String digits = matcher.group(1);
                if (digits != null) {
                    // Each match is searched for again from the end of the last match, so a
                    // repeated number maps to the next occurrence and not to the first one.
                    int found = desc.indexOf(digits, searched);
                    searched = digits.length() + found;
                    if (found > -1) {
                        // The size is given in dp because the second argument is true; exclusive
                        // bounds stop the span from growing if text is added at its edges.
                        descText.setSpan(new AbsoluteSizeSpan(24, true), found, searched,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        // Null, empty or otherwise blank-to-StringUtils input leaves the builder empty, which
        // hides the description view.
        if (descText.length() == 0) {
            descView.setVisibility(GONE);
        } else {
            descView.setVisibility(VISIBLE);
            descView.setText(descText);
        }
    }

    private void updateCountdown() {
        // With no model or no combo info, the tag is hidden and no text is built.
        if (newUserManager.getState() == null || newUserManager.getState().comboInfo == null) {
            tagView.setVisibility(GONE);
            return;
        }
        ShelfNewUserModel.ComboInfoBean info = newUserManager.getState().comboInfo;
        countdownText.clear();
        // endTime is treated as seconds since the epoch and scaled to milliseconds for the
        // comparison with the server-or-phone clock.
        long end = info.endTime * 1000L;
        if (end > Util.getServerTimeOrPhoneTime()) {
            countdownText.append("新人限免还剩");
            long diff = end - Util.getServerTimeOrPhoneTime();
            long days, hours, minutes;
            // Example: 98,740,000 ms left gives days=1, remainder 12,340,000 gives hours=3,
            // remainder 1,540,000 gives minutes=25, shown as "01天03时25分"; the 40 leftover seconds
            // are dropped.
            days = diff / dayMillis;
            diff %= dayMillis;
            hours = diff / hourMillis;
            diff %= hourMillis;
            minutes = diff / minuteMillis;
            String daySpan = twoDigitFormat.format(days);
            countdownText.append(daySpan);
            // The day span uses the formatted length because days can exceed two digits, e.g.
            // "120".
            countdownText.setSpan(createCountdownSpan(), countdownText.length() - daySpan.length(), countdownText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            countdownText.append("天");

            countdownText.append(twoDigitFormat.format(hours));
            // Hours are below 24 after the modulo, so they always format to exactly two characters
            // and a fixed offset of 2 is enough.
            countdownText.setSpan(createCountdownSpan(), countdownText.length() - 2, countdownText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            countdownText.append("时");

            countdownText.append(twoDigitFormat.format(minutes));
            countdownText.setSpan(createCountdownSpan(), countdownText.length() - 2, countdownText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            countdownText.append("分");
        } else if (currentDayTask != null && currentDayTask.gift != null && currentDayTask.gift.canDraw) {
            // A remainNum of -1 or less adds nothing, so the tag ends up hidden.
            if (currentDayTask.gift.remainNum > -1) {
                countdownText.append(getContext().getString(R.string.new_user_gift_remain_card, currentDayTask.gift.remainNum));
            }
        }
        // An empty builder covers three cases: the combo has expired with no drawable gift, there
        // is no current task, or remainNum is negative.
        if (countdownText.length() == 0) {
            tagView.setVisibility(GONE);
        } else {
            tagView.setVisibility(VISIBLE);
            tagView.setText(countdownText);
        }
    }

    private RoundedTagSpan createCountdownSpan() {
        // A fresh span is built for each digit group because setting one span object a second time
        // on a Spannable would move it rather than add a copy.
        RoundedTagSpan roundedTagSpan = new RoundedTagSpan();
        roundedTagSpan.textColor = getResources().getColor(R.color.item_h2_text_color);
        roundedTagSpan.backgroundColor = Color.parseColor("#FDFDFD");
        roundedTagSpan.typeface = Util.getNumberTypeFace();
        return roundedTagSpan;
    }

    private void updateCurrentTask(ShelfNewUserModel model) {
        // Cleared first so that every early return below leaves no stale task for updateCountdown.
        currentDayTask = null;
        List<ShelfNewUserModel.ActInfoBean> actList = model.actList;
        if (actList == null || actList.isEmpty()) {
            return;
        }
        // indexOf gives -1 when no activity is found as shown or when it is not in actList; either
        // case falls back to the day-based search.
        ShelfNewUserModel.ActInfoBean shownActivity = ShelfNewUserRepository.findShownActivity(model);
        int showingIndex = shownActivity != null ? model.actList.indexOf(shownActivity) : -1;
        int dayIndex;
        if (showingIndex != -1) {
            // Example: with 7 activities and index 2 completed and rewarded, dayIndex becomes 3;
            // if index 6 is completed, min(7, 6) keeps it at 6.
            if (isCompletedAndRewarded(shownActivity)) {
                dayIndex = Math.min(showingIndex + 1, model.actList.size() - 1);
            } else {
                dayIndex = showingIndex;
            }
        } else {
            // With no shown activity, showingIndex stays -1, so any index found here makes the
            // button show as not yet claimable.
            dayIndex = findActIndexByDay(model);
        }
        // No match leaves currentDayTask null and returns before any view is touched.
        if (dayIndex <= -1) {
            return;
        }
        ShelfNewUserModel.ActInfoBean actInfoBean = model.actList.get(dayIndex);
        if (actInfoBean.dayTaskList == null || actInfoBean.dayTaskList.isEmpty()) {
            return;
        }
        // Only the first day task of an activity is ever shown.
        currentDayTask = actInfoBean.dayTaskList.get(0);
        if (currentDayTask.task != null) {
            updateDescText(currentDayTask.task.name);
            // The exposure is keyed by configDay, so each configured day is reported at most once
            // per view even over many refreshes.
            reportExposeEvent(currentDayTask.task, actInfoBean.configDay);
        }
        // The button is live only when the chosen index is the shown activity itself; an advanced
        // or day-based index puts it in the disabled "not yet" state.
        updateButtonState(showingIndex == dayIndex, actInfoBean, currentDayTask);
    }

    /**
     * @return 是否完成且领取了
     */
    private boolean isCompletedAndRewarded(@NonNull ShelfNewUserModel.ActInfoBean actInfo) {
        // A null or empty list, or a first day task without both a task and a gift, counts as not
        // done.
        if (actInfo.dayTaskList == null || actInfo.dayTaskList.isEmpty()) {
            return false;
        }
        ShelfNewUserModel.ActInfoBean.DayTaskBean firstDayTask = actInfo.dayTaskList.get(0);
        if (firstDayTask.task == null || firstDayTask.gift == null) {
            return false;
        }
        // All three must hold; a gift that is rewarded but can still be drawn is not yet treated
        // as complete.
        return firstDayTask.task.isFinished && firstDayTask.gift.isRewarded && !firstDayTask.gift.canDraw;
    }

    /**
     * 找出配置天数不小于当前天数的那一个
     * @return 没找到返回-1
     */
    private int findActIndexByDay(ShelfNewUserModel model) {
        // A negative actDay or a null list means no match; the scan assumes that configDay rises
        // along the list.
        if (model.actList != null && model.actDay > -1) {
            for (int i = 0; i < model.actList.size(); i++) {
                // Example: with configDays [1, 3, 7] and actDay 2, index 1 is returned; with
                // actDay 8, -1 is returned.
                if (model.actList.get(i).configDay >= model.actDay) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @param showingAct 是否为当前进行中的活动，否则未到领取时间
     */
    private void updateButtonState(boolean showingAct, @NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean
            currentDayTask) {
        // Without both task and gift, there is nothing to label or act on, so the button and its
        // desc line are hidden.
        if (currentDayTask.task == null || currentDayTask.gift == null) {
            progressBar.setVisibility(GONE);
            buttonDescView.setVisibility(GONE);
            return;
        }
        buttonDescView.setVisibility(GONE);
        // Non-current days keep the gift's label but are greyed out, and a tap only shows a toast.
        if (!showingAct) {
            progressBar.setState(NewUserReadTimeProgressBar.ProgressState.DISABLE);
            progressBar.setText(currentDayTask.gift.buttonText);
            setButtonAction(new Runnable() {
                @Override
                public void run() {
                    APP.showToast("未到领取时间");
                }
            });
            buttonDescView.setVisibility(GONE);
        } else if ("vip".equals(currentDayTask.task.cardType)) {
            handleVipTask(actInfo, currentDayTask.task, currentDayTask.gift);
        } else if ("graduation".equals(currentDayTask.task.cardType)) {
            handleGraduationTask(actInfo, currentDayTask.task, currentDayTask.gift);
        } else if ("welfare".equals(currentDayTask.task.cardType)) {
            handleWelfareTask(actInfo, currentDayTask.task, currentDayTask.gift);
        } else if ("task".equals(currentDayTask.task.cardType)) {
            if ("read".equals(currentDayTask.task.taskType)) {
                handleReadTask(actInfo, currentDayTask.task, currentDayTask.gift);
            } else if ("login".equals(currentDayTask.task.taskType)) {
                handleLoginTask(actInfo, currentDayTask.task, currentDayTask.gift);
            } else if ("editUserInfo".equals(currentDayTask.task.taskType)) {
                handleEditUserInfoTask(actInfo, currentDayTask.task, currentDayTask.gift);
            } else if ("browseDetails".equals(currentDayTask.task.taskType) || "addBookshelf".equals(currentDayTask.task.taskType) || "browse".equals(currentDayTask
                    .task.taskType)) {
                handleBrowseTask(actInfo, currentDayTask.task, currentDayTask.gift);
            } else {
                handleUnsupportedTask(actInfo, currentDayTask.task, currentDayTask.gift);
            }
        } else {
            handleUnsupportedTask(actInfo, currentDayTask.task, currentDayTask.gift);
        }
        // The shadow follows the state the chosen handler left behind.
        if (progressBar.getState() == NewUserReadTimeProgressBar.ProgressState.ENABLE) {
            shadowView.setVisibility(VISIBLE);
        } else {
            shadowView.setVisibility(GONE);
        }
    }

    private void handleVipTask(@NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task,
                               @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift) {
        progressBar.setState(NewUserReadTimeProgressBar.ProgressState.ENABLE);
        // A vipStatus of 0 means not yet subscribed; any other value clears the listener so the
        // button does nothing.
        if (task.vipStatus == 0) {
            progressBar.setText("去开通");
            setButtonAction(new VipTaskRunnable(this, task));
        } else {
            progressBar.setText("已开通");
            progressBar.setOnClickListener(null);
        }
    }

    private void handleGraduationTask(@NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task,
                                      @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift) {
        progressBar.setState(NewUserReadTimeProgressBar.ProgressState.ENABLE);
        // Always enabled; the tap is handled by ShowGiftRunnable, with no login or draw step here.
        progressBar.setText(gift.buttonText);
        setButtonAction(new ShowGiftRunnable(this, task, gift));
    }

    private void handleWelfareTask(@NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task,
                                   @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift) {
        progressBar.setState(NewUserReadTimeProgressBar.ProgressState.ENABLE);
        // The label depends on canDraw, but both labels lead to the same drawGift tap action.
        if (gift.canDraw) {
            progressBar.setText("立即领取");
        } else {
            progressBar.setText("去使用");
        }
        setButtonAction(new GiftTaskRunnable(this, gift, actInfo, task));
    }

    private void handleEditUserInfoTask(@NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task,
                                        @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift) {
        // EditInfoTaskRunnable runs only when the gift is neither drawable nor finished.
        bindGiftButton(actInfo, task, gift, new EditInfoTaskRunnable(this, gift, task));
    }

    private void handleReadTask(@NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task,
                                @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift) {
        // Runs synchronously inside bindGiftButton when the task is still in progress, turning the
        // button into a reading-time progress bar.
        bindGiftButton(actInfo, task, gift, new Runnable() {
            @Override
            public void run() {
                progressBar.setState(NewUserReadTimeProgressBar.ProgressState.PROGRESS);
                // A max of 0 or less leaves the bar's previous progress values untouched.
                if (task.max > 0) {
                    progressBar.progress = task.progress;
                    progressBar.maxProgress = task.max;
                }
                // Example: with max 30 and progress 12, the label asks for 18 more minutes.
                if (task.progress == 0) {
                    progressBar.setText("读" + task.max + "分钟可领");
                } else {
                    progressBar.setText("再读" + (task.max - task.progress) + "分钟可领");
                }
                // Tapping while progress is above 0 does nothing.
                setButtonAction(new Runnable() {
                    @Override
                    public void run() {
                        if (task.progress == 0) {
                            APP.showToast("开始免费阅读吧");
                        }
                    }
                });
            }
        });
    }

    private void handleBrowseTask(@NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task,
                                  @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift) {
        // Example: addBookshelf with progress 1 and max 3 shows the "1/3" style resource text;
        // "browse" tasks never show this line.
        if (task.max > 0 && !"browse".equals(task.taskType)) {
            buttonDescView.setVisibility(VISIBLE);
            buttonDescView.setText(getContext().getString(R.string.new_user_gift_task_desc_progress, task.progress, task.max));
        } else {
            buttonDescView.setVisibility(GONE);
        }
        bindGiftButton(actInfo, task, gift, new EnableTaskRunnable(this, gift, task));
    }

    private void handleLoginTask(@NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task,
                                 @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift) {
        bindGiftButton(actInfo, task, gift, new LoginTaskRunnable(this, gift, task));
    }

    private void handleUnsupportedTask(@NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task,
                                       @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift) {
        // Unknown task kinds still show the gift label, but a tap only produces a toast.
        bindGiftButton(actInfo, task, gift, new Runnable() {
            @Override
            public void run() {
                progressBar.setState(NewUserReadTimeProgressBar.ProgressState.ENABLE);
                progressBar.setText(gift.buttonText);
                setButtonAction(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast("不支持的任务");
                    }
                });
            }
        });
    }

    /**
     * <p>领取状态：开放按钮
     * <p>完成状态：按钮变灰
     * <p>都不是，调用otherwise
     */
    private void bindGiftButton(@NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task,
                                @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift, @Nullable Runnable otherwise) {
        // A drawable gift takes priority over every task-specific state.
        if (gift.canDraw) {
            progressBar.setState(NewUserReadTimeProgressBar.ProgressState.ENABLE);
            progressBar.setText(gift.buttonText);
            setButtonAction(new Runnable() {
                @Override
                public void run() {
                    // Gifts other than "combo" need a logged-in user; when the user is logged out,
                    // the tap starts login instead of drawing.
                    if (!"combo".equals(gift.giftType) && !PluginRely.isLoginSuccess()) {
                        loginUser();
                    } else {
                        newUserManager.drawGift(actInfo, task, gift);
                    }
                    // The click is reported whether the tap led to drawing or to login.
                    reportClickEvent(task);
                }
            });
        } else if (task.isFinished) {
            // A finished task whose gift is no longer drawable is greyed out with the gift label.
            progressBar.setState(NewUserReadTimeProgressBar.ProgressState.DISABLE);
            progressBar.setText(gift.buttonText);
        } else if (otherwise != null) {
            otherwise.run();
        }
    }

    private boolean isComboActive() {
        // Applies the same end-time test as updateCountdown, and decides whether the refresh loop
        // continues.
        return newUserManager.getState() != null && newUserManager
                .getState().comboInfo != null &&
                newUserManager.getState().comboInfo.endTime * 1000L > Util.getServerTimeOrPhoneTime();
    }

    private void setButtonAction(@NonNull final Runnable action) {
        progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that Util.inQuickClick flags as too close together are dropped before the
                // action runs.
                if (Util.inQuickClick()) {
                    return;
                }
                action.run();
            }
        });
    }

    private void doAfterLogin(Runnable onSuccess) {
        // Does nothing without an Activity, so the callback is never run in that case.
        if (activity != null) {
            PluginRely.doAfterLogin(activity, onSuccess);
        }
    }

    private void loginUser() {
        // Login is started only when there is an Activity to launch from.
        if (activity != null) {
            PluginRely.login(activity);
        }
    }

    private void openUrl(@Nullable String url) {
        // Skips when there is no Activity or the URL is null or empty; otherwise query parameters
        // are appended before opening.
        if (activity == null) {
            return;
        }
        if (!StringUtils.isNullString(url)) {
            PluginRely.startActivityOrFragment(activity, PluginRely.appendURLParam(url), null);
        }
    }

    public void refreshData() {
        // Public entry point that runs the full refresh pass and restarts the tick loop.
        refresh();
    }

    // ---- for the task runnables, which live outside this class ----

    public static NewUserReadTimeProgressBar getProgressBar(ShelfNewUserView view) {
        // These static forwarders reach the view's fields and private helpers; they do no checks
        // of their own.
        return view.progressBar;
    }

    public static ShelfNewUserRepository getManager(ShelfNewUserView view) {
        return view.newUserManager;
    }

    public static Activity getActivity(ShelfNewUserView view) {
        return view.activity;
    }

    public static void invokeLogin(ShelfNewUserView view) {
        view.loginUser();
    }

    public static void invokeDoAfterLogin(ShelfNewUserView view, Runnable onSuccess) {
        view.doAfterLogin(onSuccess);
    }

    public static void invokeSetButtonAction(ShelfNewUserView view, Runnable action) {
        view.setButtonAction(action);
    }

    public static void invokeOpenUrl(ShelfNewUserView view, String url) {
        view.openUrl(url);
    }

    public void reportExposeEvent(@Nullable ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task, int index) {
        // A null task is ignored; a configDay already in the set suppresses duplicate exposure
        // events.
        if (task == null || exposedIndexes.contains(index)) {
            return;
        }
        try{
            EventMapData map = new EventMapData();
            map.page_type = "bookshelf";
            map.page_name = "书架页";
            map.cli_res_type = "expose";
            map.block_type = "new_task";
            map.block_id = StringUtils.trimNullToEmpty(task.id);
            map.block_name = StringUtils.trimNullToEmpty(task.name);
            Util.showEvent(map, true);
            // Recorded only after showEvent returns, so a thrown event call leaves the day
            // eligible to be reported again.
            exposedIndexes.add(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportClickEvent(@Nullable ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task) {
        if (task == null) {
            return;
        }
        // Failures while building or sending the click event are caught and printed, so they never
        // break the tap action.
        try{
            EventMapData map = new EventMapData();
            map.page_type = "bookshelf";
            map.page_name = "书架页";
            map.cli_res_type = "draw";
            map.cli_res_id = StringUtils.trimNullToEmpty(task.id);
            map.cli_res_name = StringUtils.trimNullToEmpty(task.name);
            Map<String, Object> ext = new HashMap<>();
            ext.put("activity", "new_task");
            map.ext = ext;
            Util.clickEvent(map, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the minute tick; a later refresh() starts it again.
        cancelRefresh();
    }

    /*-------------------传给内部Runnale的-------------------*/

    private static class VipTaskRunnable implements Runnable {
        /**
         * Opens the task's jumpUrl through openUrl, so a missing Activity or an empty URL makes
         * the tap do nothing.
         */
        WeakReference<ShelfNewUserView> selfRef;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task;

        VipTaskRunnable(ShelfNewUserView view, ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task) {
            selfRef = new WeakReference<>(view);
            this.task = task;
        }

        @Override
        public void run() {
            ShelfNewUserView self = selfRef.get();
            if (self == null) {
                return;
            }
            self.openUrl(task.jumpUrl);
        }
    }

    private static class ShowGiftRunnable implements Runnable {
        WeakReference<ShelfNewUserView> selfRef;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task;

        ShowGiftRunnable(ShelfNewUserView view, ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task, ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean
                gift) {
            selfRef = new WeakReference<>(view);
            this.gift = gift;
            this.task = task;
        }

        @Override
        public void run() {
            ShelfNewUserView self = selfRef.get();
            if (self == null) {
                return;
            }
            boolean handle;
            // NewUserGetSuccessUtil gets the first try at handling the gift; its boolean result
            // says whether it did.
            handle = NewUserGetSuccessUtil.handle(self.getContext(), gift, task.cardType, gift.name, gift.giftType);
            // The fallback opens the gift's jumpUrl, and needs an Activity to do so.
            if (!handle && self.activity != null) {
                PluginRely.startActivityOrFragment(self.activity, PluginRely.appendURLParam(gift.jumpUrl), null);
            }
        }
    }

    private static class GiftTaskRunnable implements Runnable {
        WeakReference<ShelfNewUserView> selfRef;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift;
        ShelfNewUserModel.ActInfoBean actInfo;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task;

        GiftTaskRunnable(ShelfNewUserView view, ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift,
                         ShelfNewUserModel.ActInfoBean actInfo, ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task) {
            selfRef = new WeakReference<>(view);
            this.gift = gift;
            this.actInfo = actInfo;
            this.task = task;
        }

        @Override
        public void run() {
            ShelfNewUserView self = selfRef.get();
            if (self == null) {
                return;
            }
            // Draws the gift straight from the tap, with no login check in this path.
            self.newUserManager.drawGift(actInfo, task, gift);
        }
    }

    private static class EnableTaskRunnable implements Runnable {
        WeakReference<ShelfNewUserView> selfRef;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task;

        EnableTaskRunnable(ShelfNewUserView view, final ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift,
                           final ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task) {
            selfRef = new WeakReference<>(view);
            this.gift = gift;
            this.task = task;
        }

        @Override
        public void run() {
            final ShelfNewUserView self = selfRef.get();
            if (self == null) {
                return;
            }
            // Runs as bindGiftButton's otherwise case for browse-type tasks, enabling the button
            // with the gift label.
            self.progressBar.setState(NewUserReadTimeProgressBar.ProgressState.ENABLE);
            self.progressBar.setText(gift.buttonText);
            self.setButtonAction(new Runnable() {
                @Override
                public void run() {
                    // The tap opens the task's jumpUrl when an Activity is present.
                    if (self.activity != null) {
                        PluginRely.startActivityOrFragment(self.activity, PluginRely.appendURLParam(task.jumpUrl), null);
                    }
                }
            });
        }
    }

    private static class EditInfoTaskRunnable implements Runnable {
        WeakReference<ShelfNewUserView> selfRef;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task;

        EditInfoTaskRunnable(ShelfNewUserView view, final ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift,
                             final ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task) {
            selfRef = new WeakReference<>(view);
            this.gift = gift;
            this.task = task;
        }

        @Override
        public void run() {
            final ShelfNewUserView self = selfRef.get();
            if (self == null) {
                return;
            }
            self.progressBar.setState(NewUserReadTimeProgressBar.ProgressState.ENABLE);
            self.progressBar.setText(gift.buttonText);
            self.setButtonAction(new Runnable() {
                @Override
                public void run() {
                    // isFinished is read from the captured task at tap time, not at bind time.
                    if (self.activity == null) {
                        return;
                    }
                    // An unfinished task opens its jumpUrl; a finished one only shows a toast.
                    if (!task.isFinished) {
                        PluginRely.startActivityOrFragment(self.activity, PluginRely.appendURLParam(task.jumpUrl), null);
                    } else {
                        APP.showToast("今日已完成");
                    }
                }
            });
        }
    }

    private static class LoginTaskRunnable implements Runnable {
        WeakReference<ShelfNewUserView> selfRef;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task;

        LoginTaskRunnable(ShelfNewUserView view, ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift,
                          ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task) {
            selfRef = new WeakReference<>(view);
            this.gift = gift;
            this.task = task;
        }

        @Override
        public void run() {
            final ShelfNewUserView self = selfRef.get();
            if (self == null) {
                return;
            }
            self.progressBar.setState(NewUserReadTimeProgressBar.ProgressState.ENABLE);
            self.progressBar.setText(gift.buttonText);
            self.setButtonAction(new Runnable() {
                @Override
                public void run() {
                    // An unfinished login task reports accedTime through the repository once login
                    // has succeeded; doAfterLogin does nothing without an Activity.
                    if (!task.isFinished) {
                        self.doAfterLogin(new Runnable() {
                            @Override
                            public void run() {
                                // The callback keeps a strong reference to the view, captured in
                                // self, until it runs.
                                self.newUserManager.reportLogin(task.accedTime);
                            }
                        });
                    } else {
                        APP.showToast("今日已完成");
                    }
                }
            });
        }
    }

}
