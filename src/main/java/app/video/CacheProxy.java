/*
 * Serves a remote video to a local HTTP response by splitting it into 2 MiB chunks kept on disk,
 * each named by the URL's MD5 and its chunk index. writeResource takes the real URL from the
 * "path" query parameter, resolveLength finds the total size, and streamWhole or streamRange
 * copies bytes chunk by chunk. openChunk either reads a finished chunk file or reuses or starts a
 * download task kept in TaskRegistry, then preloadChunks queues downloads for the next
 * preloadCount chunks. Registry checks and inserts run under the CacheProxy class lock, so
 * concurrent requests see one task per chunk path.
 */
package app.video;

import android.net.Uri;
import android.text.TextUtils;

import zalverel.server.HighlightStore;
import zalverel.server.ResourceStreamUtils;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.http2.NetworkTypeProvider;
import zalverel.download.HttpDownloadTask;
import app.download3.VideoStreamSource;
import app.task.TaskEntry;
import app.task.TaskRegistry;
import app.util3.ByteReader;
import app.util3.CacheDirs;
import app.util3.FileUtils;
import app.util3.Logger;
import app.util3.Md5Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class CacheProxy implements HighlightStore {
	public NetworkTypeProvider config;
	/**
	 * Chunk index for byte position p is p / CHUNK_SIZE, where CHUNK_SIZE is 2,097,152.
	 */
	public static final int CHUNK_SIZE = 2 * 1024 * 1024; // 2M
	public static final int TIMEOUT_MS = 20 * 1000; // 20s
	/**
	 * Maps URL to content length; the header callback writes to it from the request's callback
	 * thread.
	 */
	public Map<String, Integer> sizeCache;
	/**
	 * Static, so the value set through setPreloadCount applies to every instance.
	 */
	public static int preloadCount;

	public CacheProxy(NetworkTypeProvider config) {
		this.config = config;
		sizeCache = new HashMap<String, Integer>();
	}

	public void setPreloadCount(int count) {
		preloadCount = count;
	}

	/**
	 * Example: pos 5,000,000 gives index 2, so the file is md5(url) + "_2" in the version
	 * directory; throws IOException if that directory is unavailable.
	 */
	private String chunkPath(String url, int pos) throws IOException {
		File dir = CacheDirs.getVersionDir();
		if (dir == null)
			throw new IOException();
		String path = Md5Utils.md5String(url) + "_" + chunkIndex(pos);
		File cacheFile = new File(dir, path);
		return cacheFile.getAbsolutePath();
	}

	/**
	 * If the file cannot be opened, channel stays null and every read throws IOException.
	 */
	public class ChunkFile implements ByteReader {
		public FileChannel channel;

		public ChunkFile(String path) {
			try {
				channel = new RandomAccessFile(path, "rw").getChannel();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void close() {
			try {
				if (channel != null)
					channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int read(byte[] data, int start, int len) throws IOException {
			if (channel == null)
				throw new IOException();
			channel.position(start);
			ByteBuffer buf = ByteBuffer.wrap(data);
			return channel.read(buf);
		}
	}

	@Override
	public boolean writeResource(OutputStream out, String earl, int hbBegin,
			int hbEnd) throws IOException {
		Uri uri = Uri.parse(earl);
		String url = uri.getQueryParameter("path");
		// A missing or empty path gets an error response and a false result.
		if (url == null || url.equals("")) {
			ResourceStreamUtils.writeError(out, earl);
			return false;
		}
		String path = chunkPath(url, hbBegin);
		return serveFile(url, path, out, hbBegin, hbEnd);
	}

	private int chunkIndex(int pos) {
		return pos / CHUNK_SIZE;
	}

	private boolean serveFile(final String url, String path,
			final OutputStream out, int bind, int end) throws IOException {
		// A begin of -1 means no range was requested, so the whole body is sent with a plain
		// header; otherwise a range response starts at begin.
		boolean isGet = bind == -1;
		int begin = bind == -1 ? 0 : bind;
		final int len = resolveLength(url);
		if (isGet) {
			streamWhole(url, out, len);
		} else {
			streamRange(url, out, len, begin);
		}
		return true;
	}

	private int resolveLength(String url) throws IOException {
		// Lookup order: memory map, then the saved info file, then a live request that waits for
		// response headers.
		if (sizeCache.containsKey(url))
			return sizeCache.get(url);
		int len = readSavedLength(url);
		if (len > 0)
			return len;
		final Object sizeLock = new Object();
		HttpRequest request = new HttpDownloadTask(config);
		request.setListener2(new HttpEventCallback() {
			@Override
			public void onHttpEvent(HttpRequest request, int what, Object data) {
				// Only event 10 is handled; its data is cast to a header map.
				if (what == 10) {
					@SuppressWarnings("unchecked")
					Map<String, String> headers = (HashMap<String, String>) data;
					synchronized (sizeLock) {
						// Redirect responses are skipped without notifying, so the waiter keeps
						// waiting for the final response. A length is stored only when
						// content-type contains "video" and content-length parses as an int.
						if (!request.isRedirect()) {
							String type = headers.get("content-type");
							String value = headers.get("content-length");
							if (!TextUtils.isEmpty(value)
									&& !TextUtils.isEmpty(type)
									&& type.contains("video"))
								try {
									int readLen = Integer.parseInt(value);
									getSizeCache(CacheProxy.this).put(url,
											readLen);
									saveLength(url, readLen);
								} catch (Exception e) {
								}
							sizeLock.notifyAll();
						}
					}
				}
			}
		});
		request.getRaw(url);
		// Wait until the response headers have reported the content length
		synchronized (sizeLock) {
			try {
				sizeLock.wait(TIMEOUT_MS);
			} catch (InterruptedException e) {
			}
		}
		if (!sizeCache.containsKey(url) || sizeCache.get(url) == 0)
			throw new IOException();
		return sizeCache.get(url);
	}

	/**
	 * Writes the length as decimal text into the URL's info file; errors are swallowed.
	 */
	public void saveLength(String url, int len) {
		File infoFile = null;
		BufferedWriter writer = null;
		try {
			infoFile = CacheDirs.getInfoFile(url);
			writer = new BufferedWriter(new FileWriter(infoFile));
			writer.write(String.valueOf(len));
		} catch (Exception e) {
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns 0 when the file is absent or unparsable, which resolveLength treats as unknown.
	 */
	public int readSavedLength(String url) {
		File infoFile = CacheDirs.getInfoFile(url);
		int length = 0;
		if (infoFile == null || !infoFile.exists())
			return length;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(infoFile));
			length = Integer.parseInt(reader.readLine());
		} catch (Exception e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return length;
	}

	private void streamRange(String url, OutputStream out, int len, int begin)
			throws IOException {
		int pos = begin;
		// Example: len 10,000,000 and begin 3,000,000 give a 7,000,000-byte body covering
		// 3,000,000 to 9,999,999.
		ResourceStreamUtils.writeRangeHeader(out, len - pos, "video/mpeg4",
				begin, len - 1, len);
		final int BUF_SIZE = 32 * 1024;
		byte[] buf = new byte[BUF_SIZE];
		ByteReader reader = null;
		int read = 0;
		int lastChunk = -1;
		while (pos < len) {
			try {
				int chunk = chunkIndex(pos);
				// Opens a new reader on entering a new chunk, or again after a read returned -1
				// instead of reusing that reader.
				if (lastChunk != chunk || read == -1) {
					if (reader instanceof ChunkFile)
						reader.close();
					reader = openChunk(url, pos, len);
					lastChunk = chunk;
				}
				// Example: pos 3,000,000 is in chunk 1 at offset 902,848, leaving 1,194,304 bytes
				// in the chunk, so bufLen is 32,768; a read never crosses a chunk boundary.
				int chunkStart = pos % CHUNK_SIZE;
				int chunkLen = CHUNK_SIZE - chunkStart;
				int bufLen = chunkLen > BUF_SIZE ? BUF_SIZE : chunkLen;
				if (reader != null) {
					read = reader.read(buf, chunkStart, bufLen);
					// A read of 0 leaves pos unchanged and the loop tries again.
					if (read > 0) {
						out.write(buf, 0, read);
						pos += read;
					}
				}
			} catch (Exception e) {
				// Any error ends the copy; the stream is still closed below, so the client gets a
				// shortened body.
				if (reader != null)
					reader.close();
				break;
			}
		}
		// On normal completion only ChunkFile readers are closed here; download-task readers are
		// closed only in the error path.
		if (reader instanceof ChunkFile)
			reader.close();
		out.close();
	}

	/**
	 * Same loop as streamRange, but it starts at byte 0 and sends a full-length header.
	 */
	private void streamWhole(String url, OutputStream out, int len)
			throws IOException {
		int pos = 0;
		ResourceStreamUtils.writeHeader(out, len, "video/mpeg4");
		final int BUF_SIZE = 32 * 1024;
		byte[] buf = new byte[BUF_SIZE];
		ByteReader reader = null;
		int read = 0;
		int lastChunk = -1;
		while (pos < len) {
			try {
				int chunk = chunkIndex(pos);
				if (lastChunk != chunk || read == -1) {
					if (reader instanceof ChunkFile)
						reader.close();
					reader = openChunk(url, pos, len);
					lastChunk = chunk;
				}
				int chunkStart = pos % CHUNK_SIZE;
				int chunkLen = CHUNK_SIZE - chunkStart;
				int bufLen = chunkLen > BUF_SIZE ? BUF_SIZE : chunkLen;
				if (reader != null) {
					read = reader.read(buf, chunkStart, bufLen);
					if (read > 0) {
						out.write(buf, 0, read);
						pos += read;
					}
				}

			} catch (Exception e) {
				if (reader != null)
					reader.close();
				break;
			}
		}
		if (reader instanceof ChunkFile)
			reader.close();
		out.close();
	}

	private TaskEntry createDownloadTask(String url, String path, int start) {
		// Aligns to the chunk start. Example: start 5,000,000 gives offset 4,194,304 and an
		// inclusive end of 6,291,455.
		int offset = chunkIndex(start) * CHUNK_SIZE;
		VideoStreamSource task = new VideoStreamSource(config);
		task.configure(url, path, true);
		int end = offset + CHUNK_SIZE - 1;
		task.setProgress(offset, end);
		task.start();
		return new TaskEntry(path, task);
	}

	/**
	 * Here end is the total file length, passed on as the preload limit.
	 */
	private ByteReader openChunk(String url, int sta, int end)
			throws IOException {
		String path = chunkPath(url, sta);
		if (FileUtils.isFile(path)) {
			preloadChunks(url, sta, end);
			return new ChunkFile(path);
		}
		TaskEntry entry = null;
		synchronized (CacheProxy.class) {
			entry = TaskRegistry.getInstance().getTask(path);
			// A new task replaces the entry when none exists or the registered task is no longer
			// running.
			if (entry == null || !entry.getTask().isRunning()) {
				entry = createDownloadTask(url, path, sta);
				TaskRegistry.getInstance().addTask(entry);
			}
		}
		preloadChunks(url, sta, end);
		// The running download task is itself the ByteReader for this chunk.
		return (VideoStreamSource) entry.getTask();
	}

	private void preloadChunks(String url, int sta, int end) throws IOException {
		// Example: preloadCount 2, sta 1,000,000, end 5,000,000 queues position 3,097,152 and then
		// stops at 5,194,304; only a missing registry entry triggers a new task.
		for (int i = 1; i < preloadCount + 1; i++) {
			Logger.logError("LOG", "cache next chip");
			int pos = sta + i * CHUNK_SIZE;
			if (pos >= end)
				break;
			String cp = chunkPath(url, pos);
			if (!FileUtils.isFile(cp)) {
				synchronized (CacheProxy.class) {
					if (TaskRegistry.getInstance().getTask(cp) == null) {
						TaskEntry et = createDownloadTask(url, cp, pos);
						TaskRegistry.getInstance().addTask(et);
					}
				}
			}
		}
	}

	@Override
	public boolean isRangeSupported() {
		return true;
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	/**
	 * Lets the anonymous header callback reach sizeCache; it returns a raw Map.
	 */
	public static Map getSizeCache(CacheProxy cacheProxy) {
		return cacheProxy.sizeCache;
	}
}
