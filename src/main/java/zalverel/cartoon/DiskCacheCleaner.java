/*
 * Background thread that caps the cartoon cache directory: each task taken from the queue triggers
 * a trim that keeps only the 2000 most recently modified entries. Callers enqueue tasks and must
 * start the thread themselves. shutdown sets the stopped flag and queues an exit task, which ends
 * the loop when it is taken.
 */
package zalverel.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 漫画磁盘缓存清理器
 *
 */
public class DiskCacheCleaner extends Thread {

    public final PriorityBlockingQueue<CleanTask> tasks;
    public boolean stopped;

    public DiskCacheCleaner(){
        super("---Cartoon DiskCache Thread---");
        tasks = new PriorityBlockingQueue<CleanTask>();
    }

    /**
     * 只保留最近修改的 walLimit 个文件，其余删除
     */
    private void trimCache() {
        // Entries are sorted newest first by lastModified and everything from index 2000 on is
        // deleted; with 2005 entries, indices 2000 to 2004, the five oldest, are removed. Any
        // exception is swallowed.
        try {
            final int walLimit = 2000;
            File file = new File(PATH.getCartoonCacheDir());
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > walLimit) {
                    // The list writes through to the files array, so sorting it in place is
                    // enough.
                    List<File> sortFiles = Arrays.asList(files);
                    Collections.sort(sortFiles, new Comparator<File>() {
                        @Override public int compare(File file1, File file2) {
                            long time1 = file1.lastModified();
                            long time2 = file2.lastModified();
                            return time1 > time2 ? -1 : (time1 < time2 ? 1 : 0);
                        }
                    });
                    for (int i = walLimit, size = sortFiles.size(); i < size; i++) {
                        File item = sortFiles.get(i);
                        FILE.deleteFileSafe(item);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void shutdown(){
        stopped = true;
        CleanTask task = new CleanTask();
        task.isExitSignal = true;
        enqueue(task);
    }

    public void enqueue(CleanTask task){
        tasks.add(task);
    }

    @Override
    public void run() {
        for(;;){
            try {
                // take blocks until a task arrives; an interrupt ends the loop only once shutdown
                // has set stopped, otherwise waiting resumes.
                CleanTask task = tasks.take();
                if(task == null){
                    continue;
                }
                if(task.isExitSignal){
                    break;
                }
                trimCache();
            } catch (InterruptedException e){
                if(stopped){
                    break;
                }
            }
        }
    }

    public static class CleanTask implements Comparable<CleanTask> {
        public long createdAt = System.currentTimeMillis();
        public boolean isExitSignal;

        @Override public int compareTo(CleanTask one) {
            // Returns 1 when the other task was created later and 0 otherwise; it never returns a
            // negative value.
            return one.createdAt > createdAt ? 1 : 0;
        }
    }
}
