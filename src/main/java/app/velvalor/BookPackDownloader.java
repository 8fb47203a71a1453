/*
 * Downloads a book's chapters as a chain of zipped packs. download() asks the server for a pack
 * key over an HttpChannel, handleResponse() checks the JSON reply and starts a PackDownloadTask,
 * and each finished pack is unpacked into per-chapter files before the next pack is requested from
 * the highest chapter reached. pendingTasks marks a path as in progress from download() until
 * cancelPack() or a rejected reply removes it. Progress and completion go to the one registered
 * DownloadProgressListener. httpChannel and packTask hold only the latest request, so cancelPack()
 * stops whichever one is current.
 */
package app.velvalor;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import app.chm.reader.Ebk3VelvaLor;
import app.core.ResourceStrings;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class BookPackDownloader {
	public static BookPackDownloader instance;
	public HttpChannel httpChannel;
	public PackDownloadTask packTask;
	/**
	 * Keyed by the path name passed to download(); an entry blocks a second download() for the
	 * same path and is dropped by cancelPack() or when handleResponse() rejects the reply.
	 */
	public LinkedHashMap<String, DownloadTaskInfo> pendingTasks = new LinkedHashMap<String, DownloadTaskInfo>();
	public DownloadProgressListener listener;
	/**
	 * Gets the path name appended after every unpacked pack, successful or not, so a path can
	 * appear more than once; nothing here removes entries.
	 */
	public ArrayList<String> finishedBooks = new ArrayList<String>();

	public static BookPackDownloader getInstance() {
		if (instance == null) {
			synchronized (BookPackDownloader.class) {
				instance = new BookPackDownloader();
			}
		}
		return instance;
	}

	private void startDownload(DownloadTaskInfo pack) {
		packTask = new PackDownloadTask(pack);
		// A stale pack file left by an earlier run with the same chapter id is deleted so the
		// transfer starts from offset 0 into an empty file.
		String filePathName = PATH.getCacheDir() + pack.chapterId + ".pack";
		FILE.delete(filePathName);
		String url = pack.url;
		// Tells the server where to resume: status is the chapter the previous pack reached, or
		// for the first pack the value createTask stored from its downId argument.
		url += "&startChapID=" + pack.status;
		packTask.init(URL.appendURLParam(url), filePathName, 0, true);
		packTask.start();
	}

	/**
	 * Registers the task in pendingTasks under pathName; status starts equal to downId, the same
	 * value stored as bookId, and is later sent as the starting chapter.
	 */
	private DownloadTaskInfo createTask(int chapId, String pathName, int downId, int total, int progress, String url) {
		DownloadTaskInfo pack = new DownloadTaskInfo();
		pack.chapterId = chapId;
		pack.pathName = pathName;
		pack.progress = progress;
		pack.url = url;
		pack.totalSize = total;
		pack.bookId = downId;
		pack.status = downId;
		pendingTasks.put(pathName, pack);
		return pack;
	}

	public boolean isPending(String pathName) {
		return pendingTasks.containsKey(pathName);
	}

	public boolean isFinished(String pathName) {
		return finishedBooks.contains(pathName);
	}

	/**
	 * Stops the key request and the current pack transfer and forgets the pending entry; onFinish
	 * also calls it as the normal end of a completed chain.
	 */
	public synchronized void cancelPack(String pathName) {
		if (httpChannel != null) {
			httpChannel.cancel();
		}
		if (packTask != null) {
			packTask.cancel();
		}
		pendingTasks.remove(pathName);
		if (packTask != null) {
			packTask.cancel();
		}
	}

	public class PackDownloadTask extends Download {
		public DownloadTaskInfo pack;
		/**
		 * Set by unzip when the archive carries an end marker or a chapter at or beyond totalSize;
		 * once set, no further pack is requested.
		 */
		public boolean end = false;
		/**
		 * Set by cancel() so that onFinish, if it still runs, unpacks what arrived but starts no
		 * further pack.
		 */
		public boolean cancel;

		public PackDownloadTask(DownloadTaskInfo pack) {
			this.pack = pack;
			cancel = false;
		}

		@Override
		public void onFinish() {
			boolean success = false;
			// Unpacking also moves pack.status to the highest chapter in the archive, or cuts
			// totalSize when no higher chapter arrived.
			success = unzip(mDownloadInfo.filePathName, PATH.getChapDir(), pack.chapterId);
			finishedBooks.add(pack.pathName);
			if (!success) {
				FILE.delete(mDownloadInfo.filePathName);
			}
			if (cancel) { // 取消下载
				cancelPack(pack.pathName);
				return;
			}
			// Advances status past chapters that Ebk3VelvaLor reports as not needing download,
			// checking index status - 1 to match the minus-one shift used when files were written,
			// so the next request starts at a missing chapter.
			while (!Ebk3VelvaLor.needChapDownload(pack.pathName, pack.status - 1)) {
				pack.status++;
			}
			// Chains another pack while no end was signalled and chapters remain; the listener
			// gets false for an intermediate pack and true once the chain stops.
			if (!end && pack.status < pack.totalSize) {
				if (getListener(BookPackDownloader.this) != null) {
					getListener(BookPackDownloader.this).onEventProgress(pack, false);
				}
				startTask(BookPackDownloader.this, pack);
			} else {
				cancelPack(pack.pathName);
				if (getListener(BookPackDownloader.this) != null) {
					getListener(BookPackDownloader.this).onEventProgress(pack, true);
				}
			}
		}

		@Override
		public void onError() {
			super.onError();
			// A failed transfer drops the pending entry so the same book can be downloaded again.
			getInstance().cancelPack(pack.pathName);
			APP.showToast(ResourceStrings.DOWNLOAD_FAIL);
		}

		@Override
		public void cancel() {
			cancel = true;
			super.cancel();
		}

		/**
		 * Returns true only if the archive was read to its end and the last handled entry was
		 * written; an archive holding nothing but the end marker returns false because only a
		 * written entry sets the success flag.
		 */
		private boolean unzip(String zipPathName, String folderPath, int startChapId) {
			boolean unzipSucess = false;
			boolean reuslt = false;
			ZipInputStream inZip = null;
			InputStream inStream = null;
			ZipEntry zipEntry = null;
			File file = null;
			byte[] buffer = new byte[4096];
			int startTaskStatus = pack.status;
			int maxChapId = startTaskStatus;
			try {
				file = new File(zipPathName);
				inStream = new FileInputStream(file);
				inZip = new ZipInputStream(inStream);
				while ((zipEntry = inZip.getNextEntry()) != null) {
					String fileName = zipEntry.getName();
					// end标志位, 标记<<<<全部服务端章节下载完毕>>>>>
					if (fileName.equalsIgnoreCase("end")) {
						end = true;
						continue;
					}
					if (!folderPath.endsWith("/")) {
						folderPath += File.separator;
					}
					// Entry names take the form bookId_chapId.cap; a name without an underscore or
					// .cap throws, and the outer catch turns that into a false result.
					String[] p = fileName.split("_");
					int bookId = Integer.parseInt(p[0]);
					int chapId = Integer.parseInt(p[1].substring(0, p[1].indexOf(".cap")));
					if (!end) { // 最后chapId达到了章节总数
						end = chapId >= pack.totalSize;
					}
					// 保存下载到最大的chapId
					if (chapId > maxChapId) {
						maxChapId = chapId;
					}
					// 更新pack的type
					pack.type += 1;
					// zip -1前缀
					--chapId;

					// Chapters are stored one below the id in the archive, so entry 12_5.cap is
					// written to the path for chapter 4 of book 12.
					String chapFilePathName = PATH.getChapPathName(bookId, chapId);
					File childFile = null;
					try {
						childFile = new File(chapFilePathName);
						if (!zipEntry.isDirectory()) {
							if (!childFile.exists()) {
								childFile.getParentFile().mkdirs();
							}
							childFile.createNewFile();
							FileOutputStream fos = new FileOutputStream(childFile);
							int len = 0;
							// ZipInputStream.read returns -1 at the end of the current entry, so
							// this copies only that entry's bytes.
							while ((len = inZip.read(buffer, 0, buffer.length)) != -1) {
								fos.write(buffer, 0, len);
							}
							fos.close();
						} else {
							if (!childFile.exists()) {
								childFile.mkdirs();
							}
						}
						unzipSucess = true;
					} catch (IOException e) {
						LOG.e(e);
						// A partly written chapter file is removed and unpacking stops at the
						// first write failure.
						if (childFile != null && childFile.exists()) {
							childFile.delete();
						}
						unzipSucess = false;
						break;
					}
				}
				inZip.close();
				inStream.close();
				reuslt = true;
			} catch (Exception e) {
				LOG.e(e);
				unzipSucess = false;
			}
			// 更新status
			if (pack.status == maxChapId) {
				pack.totalSize = maxChapId;
			} else {
				pack.status = maxChapId;
			}
			return unzipSucess && reuslt;
		}
	}

	/**
	 * Refuses a path already pending, clears any earlier transfer, then requests the pack key for
	 * chapId behind a progress dialog whose cancel button calls cancelPack; bookId is stored both
	 * as the task's bookId and as its starting status.
	 */
	public synchronized void download(final int chapId, final int bookId, final String filePathName, int price) {
		if (isPending(filePathName)) {
			APP.showToast(ResourceStrings.CHAP_DOWNLOADING);
			return;
		}
		cancelPack(filePathName);
		final DownloadTaskInfo info = createTask(chapId, filePathName, bookId, 0, 0, "");
		httpChannel = new HttpChannel();
		httpChannel.setEventCallback(new HttpEventCallback() {
			@Override
			public void onHttpEvent(HttpRequest channel, int event, Object data) {
				switch (event) {
				case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
					BookPackDownloader.parseResponse(BookPackDownloader.this, (String) data, info);
					break;
				case PluginRely.HTTP_EVENT_ON_ERROR:
					BookPackDownloader.this.cancelPack(info.pathName);
					APP.hideProgressDialog();
					APP.showToast(ResourceStrings.TIP_NET_ERROR);
					break;
				}
			}

		});
		APP.showProgressDialog(ResourceStrings.CHAP_DOWNLOAD_FEE_INFO, new APP.OnDialogCancelListener() {
			@Override
			public void onCancel(Object obj) {
				BookPackDownloader.this.cancelPack(info.pathName);
			}
		}, filePathName);
		String url = URL.URL_EBK3_KEY_DOWNLOAD + info.chapterId;
		url = URL.appendURLParam(url);
		httpChannel.get(url);
	}

	/**
	 * Lets the anonymous HTTP callback reach the private handleResponse of a given downloader.
	 */
	public static void parseResponse(BookPackDownloader toc, String response, DownloadTaskInfo info) {
		toc.handleResponse(response, info);
	}

	/**
	 * A missing field, a null body, a non-zero code, type 0 or a starting id not below maxChapId
	 * all end in the catch block, which frees the path and reports a failed purchase.
	 */
	private void handleResponse(String response, DownloadTaskInfo info) {
		APP.hideProgressDialog();
		try {
			JSONObject json = new JSONObject(response);
			int code = json.getInt("code");
			String msg = json.optString("msg", "");
			JSONObject body = json.optJSONObject("body");
			int maxChapId = body.optInt("maxChapId", 0);
			int type = body.getInt("type");
			String downUrl = body.getString("downUrl");
			String assetInfo = body.getString("assetInfo");
			String fileName = body.getString("fileName");
			int downloadCount = body.optInt("downloadCount", 0);
			// These values are written into the task even when the reply is then rejected.
			info.totalSize = maxChapId;
			info.url = downUrl;
			info.progress = downloadCount;
			if (code == 0 && info.bookId < maxChapId && type != 0) {
				startDownload(info);
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			pendingTasks.remove(info.pathName);
			APP.showToast(ResourceStrings.CHAP_DOWNLOAD_BUY_FAIL);
		}
	}

	public synchronized void setListener(DownloadProgressListener l) {
		listener = l;
	}

	public static DownloadProgressListener getListener(BookPackDownloader toc) {
		return toc.listener;
	}

	public static ArrayList getFinishedBooks(BookPackDownloader toc) {
		return toc.finishedBooks;
	}

	public static void startTask(BookPackDownloader toc, DownloadTaskInfo pack) {
		toc.startDownload(pack);
	}

}
