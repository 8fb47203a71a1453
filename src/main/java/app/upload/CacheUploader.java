/*
 * Uploads locally cached files in size-limited batches, each zipped into one archive at cachePath
 * and posted with topic to url. execute fills files through loadFiles, deletes expired files, then
 * starts the batch loop. On HTTP 200 uploadFile sleeps and calls uploadBatch again, so batches
 * repeat until no batch can be formed or a post fails.
 */
package app.upload;

import android.text.format.DateFormat;

import com.torbedor.iReader.tools.LOG;

import app.file2.FileUtil2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class CacheUploader {
	public String url;// 上传的URL地址
	public long expiryTime;
	public int sleepMillis; // 上传每请求一批文件后等待的时间
	public long maxBatchBytes; // 每批次上传的最大字节数
	public String cachePath; // 待上传日志保存路径
	public int retentionDays; // 本地缓存保留的天数
	public String topic;

	/**
	 * Files still waiting; execute fills it, and deleteExpired and uploadBatch shrink it as they
	 * work.
	 */
	public List<File> files;


	/**
	 * The digits run from year to day, so comparing two keys as ints orders them by calendar day.
	 */
	private int toDateKey(long ms) {
		return Integer.parseInt(DateFormat.format("yyyyMMdd", new Date(ms))
				.toString());
	}

	private void uploadFile(String zipFile) {
		File file = new File(zipFile);
		if (file.exists()) {
			// 文件存在则先上传
			BufferedInputStream bis = null;
			ByteArrayOutputStream baos = null;
			try {
                baos = new ByteArrayOutputStream();
                bis = new BufferedInputStream(new FileInputStream(file));
                byte[] buffer = new byte[4096];
                int count;
                while ((count = bis.read(buffer, 0, 4096)) > 0) {
                    baos.write(buffer, 0, count);
                }
                // Any status other than 200 ends the loop and leaves the remaining files in the
                // list unsent.
                if (baos.size() > 0 && !FileUtil2.isEmpty(url)) {
                    LogUploader http = new LogUploader();
                    int result = http.postForCode(topic, url, baos.toByteArray());
                    if (result == HttpURLConnection.HTTP_OK) {
                        if (file.exists() || file.length() <= 0) {
                            file.delete();
                        }

                        if (files == null || files.isEmpty()) {
                            return;
                        } else {
                            // Each round has already removed its files from the list, so this
                            // recursion ends once the list is empty or a post fails.
                            Thread.sleep(sleepMillis);
                            uploadBatch(zipFile);
                        }
                    }
                }
			} catch (Exception e) {
				LOG.e(e);
			} finally {
				try {
					if (baos != null) {
						baos.close();
					}
					if (bis != null) {
						bis.close();
					}
				} catch (IOException e) {
					LOG.E("log", e.getMessage());
				}
			}

		}
	}

	private void deleteExpired() {
		int len = 0;
		if (files != null) {
			len = files.size();
		}
		if (retentionDays > 0 && len != 0) {
			ArrayList<File> temp = new ArrayList<File>();
			// 获取当前日期
			int todayKey = todayKey();
			for (int i = 0; i < len; i++) {
				File file = files.get(i);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(file.lastModified());
				// A file modified three days ago with retentionDays 3 gives today's key and is
				// deleted; one modified two days ago is kept.
				cal.add(Calendar.DAY_OF_MONTH, retentionDays);
				int fileKey = toDateKey(cal.getTimeInMillis());
				// 如果最后修改日期+保存天数<=今天则删除
				if (fileKey <= todayKey) {
					if (file.exists()) {
						file.delete();
						temp.add(file);
					}
				}
			}
			int delLen = temp.size();
			for (int i = 0; i < delLen; i++) {
				File file = temp.get(i);
				files.remove(file);
			}
		}
	}

	private int todayKey() {
		int dateKey = 0;
		String date = DateFormat.format("yyyyMMdd", new Date()).toString();
		dateKey = Integer.parseInt(date);
		return dateKey;
	}

	private void uploadBatch(String zipFile) {
		try {
			int len = 0;
			if (files != null) {
				len = files.size();
			}
			if (len == 0) {
				return;
			}
			List<File> requests = new ArrayList<File>();
			List<File> hasList = new ArrayList<File>();
			long length = 0;
			// With a limit of 100 and sizes 40, 50, 30, the total reaches 120 on the third file,
			// so only the first two go into this batch.
			for (int i = 0; i < len; i++) {
				File file = files.get(i);
				length += file.length();
				if (length > maxBatchBytes) {
					break;
				}
				requests.add(file);
				hasList.add(file);
			}
			int hasLen = hasList.size();
			for (int i = 0; i < hasLen; i++) {
				files.remove(hasList.get(i));
			}
			// If the first file alone exceeds the limit, nothing is taken and the list stays as it
			// was.
			if (requests.size() == 0) {
				return;
			}
			// 先把文件保存到zip
			File zip = new File(zipFile);
			// Every batch reuses the same path, so the previous archive is removed before zipping.
			if (zip.exists()) {
				zip.delete();
			}
			FileUtil2.zipFiles(requests, zipFile);
			// 获取zip文件并上传
			zip = new File(zipFile);
			if (zip.exists() && zip.length() > 0) {
				uploadFile(zipFile);
			}

		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public abstract List<File> loadFiles();

	public void execute() {
		try {
			files = loadFiles();
			deleteExpired();
			uploadBatch(cachePath);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public void init(String topic, String url, long expiryTime, int sleepMillis,
			String cachePath, int retentionDays) {
		this.url = url;
		this.expiryTime = expiryTime;
		this.sleepMillis = sleepMillis;
		this.maxBatchBytes = 0;
		this.cachePath = cachePath;
		this.retentionDays = retentionDays;
		this.topic = topic;
	}

}
