/*
 * Owns the app-wide slide menu: the parsed slide channels, a banner URL and one callback listener.
 * Building the singleton loads the config from a cached copy, or else from the bundled
 * slide_config.xml asset, and then loads vouchers and the PredCache records. updateSlides reparses
 * pushed XML and notifies the listener. Experience-ranking fetches are throttled by a per-user
 * preference string of ranking and date, which the HTTP callback writes and
 * handleExperienceRanking reads. checkPdfPlugin compares the PDF plugin child's version with a
 * stored one and saves the result as the pdf_update flag.
 */
package zalverel.slide;

import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Slide.SlideParser;
import com.torbedor.iReader.Slide.SlideRow;
import com.torbedor.iReader.Slide.SlideRowChildren;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.account.LoginBundleListener;
import zalverel.account.UserInfoFetcher;
import zalverel.alarm.CachePaths;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.StringUtils;
import zalverel.voucher.VoucherManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class SlideManager {

    public static final String SLIDE_CONFIG_FILE = "slide_config.xml";
    public static final String PDF_UPDATE_KEY = "pdf_update";
    public static final String EXPERIENCE_RANKING_KEY = "experience_ranking";
    public static SlideManager instance;
    public ArrayList<SlideChannel> slides;
    public SlideCallback listener;
    public String bannerUrl;

    public AtomicBoolean ready = new AtomicBoolean(true);
    /**
     * Held only in memory, unlike the persisted pdf_update flag that isPdfUpdate reads.
     */
    public boolean pdfUpdating = false;

    public static SlideManager getInstance() {
        if (instance == null) {
            synchronized (SlideManager.class) {
                if (instance == null) {
                    instance = new SlideManager();
                }
            }
        }
        return instance;
    }

    public SlideManager() {

        // Does file and asset reads and triggers voucher and PredCache loading, so the first
        // getInstance call pays for all of it.
        loadSlideConfig();

    }

    public synchronized ArrayList<SlideChannel> getSlides() {
        // Returns null on any thread other than the main one.
        if (Looper.getMainLooper() == Looper.myLooper())
            return slides;
        else
            return null;
    }

    public void setPdfUpdating(boolean isUpdating) {
        pdfUpdating = isUpdating;
    }

    public boolean isPdfUpdate() {
        return SPHelper.getInstance().getBoolean(PDF_UPDATE_KEY, false);
    }

    public boolean isPdfUpdating() {
        return pdfUpdating;
    }

    /**
     * Ignores blank data. Otherwise parsing runs while holding this instance's lock, the same lock
     * getSlides and setSlides use.
     */
    public void updateSlides(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        //解析slide包
        parseSlideXml(data);
    }

    private void handleExperienceRankingJson(String data) {
        try {

            JSONObject jsonObject = new JSONObject(data);
            String time = jsonObject.optString("time", "0");
            String url = jsonObject.optString("url", "");
            String userName = Account.getInstance().getUserName();

            // requestExperienceRanking writes this value as "<ranking>.<date>", keyed by user
            // name.
            String cacheData = SPHelper.getInstance().getString(EXPERIENCE_RANKING_KEY + "_" + userName, "");
            if (StringUtils.isNullString(cacheData)) {
                requestExperienceRanking(url);
            } else {
                // A cached value without a dot triggers no request.
                if (cacheData.contains(".")) {
                    // Index 1 is the date part. For example, "42.<date>" yields the date.
                    String date = cacheData.split("\\.")[1];
                    if (DATE.compareYMD(DATE.getDateYMD(), date) != 0) {
                        requestExperienceRanking(url);
                    } else {

                        // On the same day, it refetches only when the current hour is greater than
                        // the server's time value. For example, time "9" requests at hour 10 but
                        // not at hour 9. A missing time counts as 0.
                        int timeNew = Integer.decode(DATE.getDateH());
                        int timeOld = Integer.decode(time);
                        if (timeNew > timeOld) {
                            requestExperienceRanking(url);
                        }

                    }
                }
            }


        } catch (Exception e) {
            // Malformed JSON or a non-numeric hour is logged, and no request is made.
            LOG.e(e);
        }

    }


    /**
     * Expects JSON with a "time" hour and the ranking "url". Blank input is ignored.
     */
    public void handleExperienceRanking(String data) {

        if (StringUtils.isNullString(data)) {
            return;
        }
        handleExperienceRankingJson(data);

    }

    private synchronized void parseSlideXml(String content) {


        ByteArrayInputStream is = null;
        try {

            // Treats "ok" as no content and leaves the current slides as they are.
            if (!StringUtils.isNullString(content) && !content.equalsIgnoreCase("ok")) {
                is = new ByteArrayInputStream(content.getBytes("UTF-8"));
                SlideParser parser = new SlideParser();

                // Only a successful parse replaces bannerUrl and slides and notifies the listener.
                // A failed parse keeps the previous state.
                if (parser.onParser(is, false)) {
                    bannerUrl = parser.getBannerURL();
                    slides = parser.getArrayList();

                    if (listener != null) {
                        ArrayList<SlideChannel> sl = parser.getArrayList();
                        listener.onSlidesChanged(sl);
                    }


                }


            }


        } catch (Exception e) {
        } finally {
            // Parse exceptions are swallowed, and the stream is closed either way.
            FILE.close(is);
        }
    }

    public synchronized void setSlides(ArrayList<SlideChannel> arrayList) {
        // Off the main thread, the assignment is skipped without notice.
        if (Looper.getMainLooper() == Looper.myLooper())
            this.slides = arrayList;
    }


    private void loadSlideConfig() {


        InputStream is = null;

        try {
            String data = CachePaths.getInstance().getPath(String.valueOf(8));


            // Empty or "ok" content leaves the stream null. If the parse then returns false, the
            // asset branch runs; if it throws, the catch does.
            if (!StringUtils.isNullString(data) && !data
                    .equalsIgnoreCase("ok")) {


                is = new ByteArrayInputStream(data.getBytes("UTF-8"));
            }


            SlideParser parser = new SlideParser();
            if (parser.onParser(is, false)) {
                bannerUrl = parser.getBannerURL();
                slides = parser.getArrayList();
                bannerUrl = parser.getBannerURL();
            } else {
                // fall back to the bundled config
                is = APP.getAppContext().getAssets().open(SLIDE_CONFIG_FILE);
                if (parser.onParser(is, true)) {
                    bannerUrl = parser.getBannerURL();
                    slides = parser.getArrayList();
                    bannerUrl = parser.getBannerURL();
                }

            }


            // If reading the cached config throws, the catch parses the bundled asset and runs
            // these loads.
            VoucherManager.getInstance().loadVouchers();
            PredCache.getInstance().load();


        } catch (Exception e) {
            // Falls back only when no stream was ever opened. An exception after a stream was
            // opened skips the asset and the voucher and PredCache loads.
            if (is == null) {
                try {
                    is = APP.getAppContext().getAssets().open(SLIDE_CONFIG_FILE);
                    SlideParser assetParser = new SlideParser();
                    if (assetParser.onParser(is, true)) {
                        bannerUrl = assetParser.getBannerURL();
                        slides = assetParser.getArrayList();
                    }
                    VoucherManager.getInstance().loadVouchers();
                    PredCache.getInstance().load();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            FILE.close(is);
        }
    }

    public String getBannerUrl() {
        return this.bannerUrl;
    }


    public void refreshLoginState() {
        // Runs only for a logged-in account that reports needing a check.
        if (Account.getInstance().isLoggedIn() && Account.getInstance().needsUserInfoCheck()) {
            UserInfoFetcher infoFetcher = new UserInfoFetcher();
            infoFetcher.setCallback(new LoginBundleListener() {

                @Override
                public void onStart() {
                }


                @Override
                public void onResult(boolean z, Bundle bd) {
                    try {
                        // Only a failed fetch with errno 6 marks the user info invalid. A null
                        // bundle on failure throws, and the exception is logged.
                        if (z || bd.getInt("errno", -1) != 6)
                            return;
                        Account.getInstance().onUserInfoInvalid();
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            });


            infoFetcher.fetch();
        }
    }

    public SlideRow getPluginRow() {
        // Returns the first row, in channel order and then row order, whose isPlugin is true.
        // Returns null when there are no slides or no such row.
        ArrayList<SlideChannel> slideChannels = slides;
        int i = 0;
        int childCount = slideChannels == null ? 0 : slideChannels.size();
        while (i < childCount) {
            SlideChannel slideChannel = slides.get(i);
            int rowCount = slideChannel == null ? 0 : slideChannel.rows.size();
            for (int j = 0; j < rowCount; j++) {
                SlideRow slideRow = slideChannel.rows.get(j);
                if (slideRow.isPlugin()) {
                    return slideRow;
                }
            }
            i++;
        }
        return null;
    }


    public void requestExperienceRanking(String url) {

        if (StringUtils.isNullString(url)) {
            return;
        }
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setHttpEventListener(new HttpEventCallback() {

            @Override
            public void onHttpEvent(HttpRequest httpRequest, int i, Object data) {

                // Handles only the finished-string event and ignores every other event.
                if (i != PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    return;
                }
                String result = (String) data;
                if (StringUtils.isNullString(result)) {

                } else {

                    try {

                        JSONObject jsonObject = new JSONObject(result);

                        // A missing rankingTW becomes 0, which is still stored and passed on.
                        long ranking = jsonObject.optLong("rankingTW");


                        String userName = Account.getInstance().getUserName();
                        // Stores, for example, "42." plus today's date, the format that
                        // handleExperienceRankingJson splits at the dot.
                        SPHelper.getInstance().setString(EXPERIENCE_RANKING_KEY + "_" + userName, ranking + "." + DATE.getDateYMD());

                        // The listener receives the ranking number as text, not a URL.
                        if (SlideManager.getListener(SlideManager.this) != null)
                            SlideManager.getListener(SlideManager.this).onBannerUrl("" + ranking);

                    } catch (JSONException ex) {
                        LOG.e(ex);
                    }
                }


            }
        });

        httpChannel.getAsync(URL.appendURLParamNoSign(url));


    }


    public synchronized void setListener(SlideCallback callback) {
        listener = callback;
    }

    public static SlideCallback getListener(SlideManager manager) {
        return manager.listener;
    }


    public void savePdfUpdateFlag(boolean isUpdate) {

        SPHelper.getInstance().setBoolean(PDF_UPDATE_KEY, isUpdate);
    }

    public void checkPdfPlugin() {

        try {
            SlideRow slideRow = getInstance().getPluginRow();
            if (slideRow != null && slideRow.mArrayList != null) {

                Iterator<SlideRowChildren> itr = slideRow.mArrayList.iterator();

                while (itr.hasNext()) {
                    SlideRowChildren slideRowChildren = itr.next();

                    // Checks only the first child named pluginwebdiff_pdf, since the method
                    // returns right after it.
                    if ("pluginwebdiff_pdf".equalsIgnoreCase(slideRowChildren.mName)) {

                        float oldVersion = SPHelperTemp.getInstance().getFloat("pdf_new_plug_version", 0.0F);
                        // For example, version "2.1" against a stored 2.0 sets the flag, and an
                        // equal or lower version clears it. With nothing stored, the baseline is
                        // 0.0.
                        if (Float.parseFloat(slideRowChildren.mVersion) > oldVersion) {

                            getInstance().savePdfUpdateFlag(true);

                        } else
                            getInstance().savePdfUpdateFlag(false);

                        return;
                    }


                }


            }
        } catch (Throwable wx) {
            // A non-numeric version throws NumberFormatException, which is logged and leaves the
            // stored flag unchanged.
            LOG.e(wx);
        }


    }


}
