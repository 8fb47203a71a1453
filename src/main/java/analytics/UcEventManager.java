/*
 * Manages a second event channel that stores events under its own directory and sends them under
 * the readingPartyPlay topic with scene 4. The constructor resolves and creates the directory,
 * then builds the config and queue and registers them with BEvent. addEvent queues an event, and
 * postEvent sends one map directly as an EventPostTask. uploadCacheFile reads the cached file,
 * joins its lines into a JSON-style array and posts it once if anything was found. When an upload
 * succeeds, the whole log directory is deleted.
 */
package analytics;

import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.upload.LogTopics;
import zalverel.upload.DecryptInputStream;
import zalverel.upload.EventPostTask;
import zalverel.upload.EventQueue;
import zalverel.upload.TopicEvent;
import zalverel.upload.UploadConfig;
import zalverel.upload.UploadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public class UcEventManager {

    public String logPath;
    public EventQueue eventQueue;
    public EventConfig config;


    public UcEventManager() {
        String dirName = ".mob_analysis_uc_event";
        // The same two-step directory choice as the repair manager is used: external files
        // directory first, cache directory as the fallback.
        try {
            logPath = BEvent.getAppContext().getExternalFilesDir(".analysis") + File.separator
                    + dirName;


        } catch (Throwable e) {
            LOG.e("getExternalCacheDir fail", e);
            try {
                logPath = BEvent.getAppContext().getCacheDir() + File.separator +dirName;

            } catch (Exception fail) {
                LOG.e("getCacheDir fail", e);
                // On this early return, config and eventQueue stay null, so the later methods that
                // read them need a fully constructed instance.
                return;
            }
        }
        FILE.createDir(logPath);
        initEventConfig();
    }

    public static String getLogPath(UcEventManager manager) {
        return manager.logPath;
    }

    //组装config
    private void initEventConfig() {
        config = new EventConfig.Builder()
                .setLogPath(logPath)
                .setCacheSize(0) // size
                .setDelayTime(0) // delay
                .setScene(4)
                .setTopic(LogTopics.readingPartyPlay)
                .setUploadListener(new UploadListener() {
                    @Override
                    public boolean onSuccess() {
                        // After a successful upload, the entire log directory and everything in it
                        // is removed, including the cache file that readCacheFile looks for.
                        FILE.deleteDirectory(new File(logPath));
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        return false;
                    }
                })
                .build();
        eventQueue = new EventQueue(config);
        FILE.createDir(logPath);
        BEvent.addEventQueue(config, eventQueue);
    }


    /**
     * The event is queued on this manager's EventQueue, and uploading is left to the queue or to
     * triggerUpload.
     */
    public void addEvent(TopicEvent event) {
        eventQueue.post(event);
    }

    public void triggerUpload() {
        BEvent.trigUploadTimer(0, 1, config);
    }

    /**
     * 直接调用该方法上报
     * @param map 数据
     */
    public void postEvent(Map<String, String> map) {
        // This skips the queue and the cache file. The map is wrapped as a readingPartyPlay event
        // and handed to BEvent as a task.
        TopicEvent event = new TopicEvent(LogTopics.readingPartyPlay, map);
        EventPostTask task = new EventPostTask(event, config);
        BEvent.post(task);
    }

    /**
     * 检测是否有缓存，如果有就进行上报
     */
    public void uploadCacheFile(){
        // The cached lines are wrapped in brackets. An empty read gives exactly "[]", which the
        // check below treats as nothing to send.
        StringBuilder contents = new StringBuilder();
        contents.append("[");
        contents.append(readCacheFile());
        contents.append("]");
        if (!"[]".equals(contents.toString())){
            EventPostTask task = new EventPostTask(contents.toString(), config);
            BEvent.post(task);
        }
    }

    /**
     * 从文件中读取数据
     * @return contents 返回文件中的数据
     */
    private String readCacheFile() {
        // The file is looked up inside the directory returned by config.getLogPath(). If it is
        // absent, the method returns "".
        String dir = config.getLogPath() + File.separator + "mob_analysis.sjbd";
        File file =new File(dir);
        StringBuilder contents = new StringBuilder();
        if (file.exists()){
            FileInputStream inputStream = null;
            InputStreamReader is = null;
            BufferedReader br = null;
            DecryptInputStream decry = null;
            try{
                inputStream = new FileInputStream(file);
                // When UploadConfig.uploadEnabled is true, the bytes are read as they are.
                // Otherwise they pass through DecryptInputStream first.
                if(UploadConfig.uploadEnabled){
                    is = new InputStreamReader(inputStream);
                }else{
                    decry = new DecryptInputStream(inputStream);
                    is = new InputStreamReader(decry);
                }
                br =new BufferedReader(is);
                String content;
                // Each line gets a trailing comma: lines "a" and "b" build "a,b,".
                while ((content = br.readLine()) != null){
                    contents.append(content).append(",");
                }
            }catch (FileNotFoundException e){
                LOG.E("UserCenter","readCacheFile::: 找不到指定文件");
            }catch (IOException e){
                // A read error discards everything gathered so far, so partial content is never
                // uploaded.
                contents.setLength(0);
                LOG.E("UserCenter","readCacheFile::: 读取文件失败");
            }finally {
                // The readers are closed from outermost to innermost, and each is null-checked
                // because construction may have stopped partway.
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (decry != null){
                        decry.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    LOG.E("UserCenter", "readCacheFile::: 关闭IO流时IOException");
                }
            }

        }
        //去掉最后面无意义的","
        String pwf = contents.toString();
        // This cuts off the trailing comma: "a,b," becomes "a,b". A file holding one empty line
        // builds ",", which becomes "", so uploadCacheFile sends nothing.
        if (!TextUtils.isEmpty(pwf)){
            pwf = pwf.substring(0,pwf.lastIndexOf(","));
        }
        return pwf;
    }



    public EventConfig getConfig() {
        return config;
    }
}
