/*
 * Keeps a magazine's table of contents as an XML file on disk, loads it in the background, and
 * refreshes it from the server. startLoad parses the local file on a new thread and hands the
 * entries to callback. fetchToc downloads a fresh copy into a temp file beside the target. When
 * the download completes, it parses both files, keeps or drops the stored entries depending on the
 * server version, writes the result over the target and reports to versionCallback. TocXmlHandler
 * is the SAX reader for both paths. The cancelled flag, the two paths and tocId are shared state
 * that fetchToc resets before each download.
 */
package zalverel.bookupdate;

import android.util.Xml;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

public class MagazineTocLoader {
	/**
	 * Channel of the running download; fetchToc replaces it, and cancel() stops it and sets it to
	 * null.
	 */
	public HttpChannel httpChannel;
	/**
	 * Set by cancel(). While it is true, parseToc, the notify methods and writeToc return early.
	 * fetchToc clears it right after cancelling the previous download.
	 */
	public boolean cancelled;
	/**
	 * File of the current tocId, resolved through getTocPath by startLoad, loadToc and fetchToc.
	 */
	public String targetPath;
	/**
	 * targetPath plus tempSuffix; only fetchToc assigns it, so writeToc and the cleanup in
	 * parseToc act on the path of the last fetchToc call.
	 */
	public String tempPath;
	/**
	 * Lets only one startLoad worker run at a time; the worker resets it through setLoading after
	 * notifying.
	 */
	public volatile boolean loading = false;
	/**
	 * Receives startLoad results and every error reported through notifyError.
	 */
	public IssueListCallback callback;
	public int tocId;
	/**
	 * Receives fetchToc results, with a final flag telling whether the download replaced the
	 * stored copy.
	 */
	public IssueListCallback versionCallback;
	public static final String tempSuffix = ".ifix";

	/**
	 * Fills resultCode, serverVersion, version, newestItem and items. It tracks the open elements
	 * by OR-ing a flag into state on each start tag and masking it out on the matching end tag.
	 */
	public static class TocXmlHandler extends DefaultHandler2 {
		public static final int FLAG_CODE = 1;
		public static final int FLAG_NEWEST = 3;
		public static final int FLAG_VS = 5;
		public static final int FLAG_DATA = 2;
		public static final int FLAG_BK = 16;
		public static final int FLAG_BID = 256;
		public static final int FLAG_VID = 512;
		public static final int FLAG_DT = 1024;
		public static final int FLAG_NAME = 768;
		public static final int FLAG_PIC = 1280;
		public static final int FLAG_VER = 4;
		public static final int FLAG_DISPLAY_NAME = 1536;

		// Combined flags of a tag nested in <newest> or in <data><bk>
		public static final int STATE_NEWEST_DT = 1027;
		/**
		 * For example, <bid> inside <bk> inside <data> gives 2 | 16 | 256 = 274, and <vid> inside
		 * <newest> gives 3 | 512 = 515.
		 */
		public static final int STATE_NEWEST_VID = 515;
		public static final int STATE_BK_BID = 274;
		public static final int STATE_BK_DT = 1042;
		public static final int STATE_BK_NAME = 786;
		public static final int STATE_BK_VID = 530;
		public static final int STATE_BK_PIC = 1298;
		public static final int STATE_BK_DISPLAY_NAME = 1554;

		public static final String TAG_RESULT = "result";
		public static final String TAG_CODE = "code";
		public static final String TAG_MSG = "msg";
		public static final String TAG_VS = "vs";
		public static final String TAG_VER = "ver";
		public static final String TAG_NEWEST = "newest";
		public static final String TAG_DATA = "data";
		public static final String TAG_BK = "bk";
		public static final String TAG_BID = "bid";
		public static final String TAG_NAME = "name";
		public static final String TAG_DISPLAY_NAME = "displayName";
		public static final String TAG_VID = "vid";
		public static final String TAG_DT = "dt";
		public static final String TAG_PIC = "pic";
		public static final String TAG_BODY = "body";

		/**
		 * endElement compares this against the FLAG_ and STATE_ values while the closing tag's
		 * flag is still set.
		 */
		public int state;
		/**
		 * Cleared at each start tag and after its text is stored, so it holds only text received
		 * since the last start tag.
		 */
		public StringBuilder textBuffer;
		public ArrayList<ChapterEntry> items;
		/**
		 * Created at <newest>; it stays null when the document has no such element.
		 */
		public ChapterEntry newestItem;
		/**
		 * Created at each <bk> and appended to items when that element closes.
		 */
		public ChapterEntry currentItem;
		public String resultCode;
		/**
		 * Value of <vs>; 0 when the tag is missing or not a number.
		 */
		public int serverVersion;
		public String version;

		/**
		 * Missing tags leave these empty or zero defaults instead of null, so callers can read
		 * them without a null check.
		 */
		public TocXmlHandler() {
			version = "";
			items = new ArrayList<ChapterEntry>();
			resultCode = "";
			serverVersion = 0;
			textBuffer = new StringBuilder();
		}

		/**
		 * Throws NullPointerException on a null handler; the completion branch in fetchToc relies
		 * on its catch block for that case.
		 */
		public static int getServerVersion(TocXmlHandler handler) {
			return handler.serverVersion;
		}

		public static ChapterEntry getNewestItem(TocXmlHandler handler) {
			return handler.newestItem;
		}

		public static String getVersion(TocXmlHandler handler) {
			return handler.version;
		}

		/**
		 * Stores the buffered text in the field that state selects, before the closing tag's flag
		 * is removed. <code> matches only when its flag is the sole one set (state 1), and <vs> is
		 * matched by tag name instead. Closing <bk> then appends currentItem, so items keep
		 * document order.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			if (textBuffer.length() > 0) {
				String text = textBuffer.toString();
				if (state == FLAG_CODE) {
					resultCode = text;
				} else if (localName.compareTo(TAG_VS) == 0) {
					try {
						// A non-numeric value becomes 0 rather than aborting the parse.
						serverVersion = Integer.parseInt(text);
					} catch (Exception e) {
						serverVersion = 0;
					}
				} else if (state == STATE_NEWEST_DT) {
					newestItem.dt = text;
				} else if (state == STATE_NEWEST_VID) {
					newestItem.vid = text;
				} else if (state == STATE_BK_BID) {
					currentItem.bookId = text;
				} else if (state == STATE_BK_DT) {
					currentItem.dt = text;
				} else if (state == STATE_BK_NAME) {
					currentItem.name = text;
				} else if (state == STATE_BK_VID) {
					currentItem.vid = text;
				} else if (state == STATE_BK_PIC) {
					currentItem.pic = text;
				} else if (state == FLAG_VER) {
					version = text;
				} else if (state == STATE_BK_DISPLAY_NAME) {
					currentItem.displayName = text;
				}
				// Clearing here keeps a parent's end tag from seeing this child's text again.
				textBuffer.setLength(0);
			}

			if (localName.compareTo(TAG_VER) == 0) {
				state &= (~FLAG_VER);
			} else if (localName.compareTo(TAG_CODE) == 0) {
				state &= (~FLAG_CODE);
			} else if (localName.compareTo(TAG_VS) == 0) {
				state &= (~FLAG_VS);
			} else if (localName.compareTo(TAG_NEWEST) == 0) {
				state &= (~FLAG_NEWEST);
			} else if (localName.compareTo(TAG_DATA) == 0) {
				state &= (~FLAG_DATA);
			} else if (localName.compareTo(TAG_BK) == 0) {
				state &= (~FLAG_BK);
				// The entry is added even when none of its fields were filled.
				items.add(currentItem);
			} else if (localName.compareTo(TAG_BID) == 0) {
				state &= (~FLAG_BID);
			} else if (localName.compareTo(TAG_NAME) == 0) {
				state &= (~FLAG_NAME);
			} else if (localName.compareTo(TAG_VID) == 0) {
				state &= (~FLAG_VID);
			} else if (localName.compareTo(TAG_DT) == 0) {
				state &= (~FLAG_DT);
			} else if (localName.compareTo(TAG_PIC) == 0) {
				state &= (~FLAG_PIC);
			} else if (localName.compareTo(TAG_DISPLAY_NAME) == 0) {
				state &= (~FLAG_DISPLAY_NAME);
			}
		}

		/**
		 * SAX may deliver one element's text in several chunks, so each chunk is appended rather
		 * than assigned.
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			textBuffer.append(ch, start, length);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// Discards whitespace gathered between elements so it is not attributed to this one.
			textBuffer.setLength(0);
			if (localName.compareTo(TAG_CODE) == 0) {
				state |= FLAG_CODE;
			} else if (localName.compareTo(TAG_VS) == 0) {
				state |= FLAG_VS;
			} else if (localName.compareTo(TAG_NEWEST) == 0) {
				// A fresh entry for each element, so fields from an earlier <newest> or <bk> do
				// not carry over.
				newestItem = new ChapterEntry();
				state |= FLAG_NEWEST;
			} else if (localName.compareTo(TAG_DATA) == 0) {
				state |= FLAG_DATA;
			} else if (localName.compareTo(TAG_BK) == 0) {
				currentItem = new ChapterEntry();
				state |= FLAG_BK;
			} else if (localName.compareTo(TAG_BID) == 0) {
				state |= FLAG_BID;
			} else if (localName.compareTo(TAG_NAME) == 0) {
				state |= FLAG_NAME;
			} else if (localName.compareTo(TAG_VID) == 0) {
				state |= FLAG_VID;
			} else if (localName.compareTo(TAG_DT) == 0) {
				state |= FLAG_DT;
			} else if (localName.compareTo(TAG_PIC) == 0) {
				state |= FLAG_PIC;
			} else if (localName.compareTo(TAG_VER) == 0) {
				state |= FLAG_VER;
			} else if (localName.compareTo(TAG_DISPLAY_NAME) == 0) {
				state |= FLAG_DISPLAY_NAME;
			}
		}
	}

	public synchronized void setVersionCallback(IssueListCallback callback) {
		versionCallback = callback;
	}

	public synchronized void setCallback(IssueListCallback callback) {
		this.callback = callback;
	}

	/**
	 * The flag stays set until the next fetchToc, so any startLoad in between parses nothing and
	 * reports nothing.
	 */
	public synchronized void cancel() {
		cancelled = true;
		if (httpChannel != null) {
			httpChannel.cancel();
		}
		httpChannel = null;
	}

	/**
	 * Records id and its path even when a load is running, then returns in that case. Otherwise it
	 * parses on a new thread and calls callback on that thread, not the caller's.
	 */
	public synchronized void startLoad(int id) {
		tocId = id;
		targetPath = getTocPath(id);
		if (loading) {
			// 同时只能进行一个加载
			return;
		}
		loading = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// tocId is read when the thread runs, so a later startLoad made before then
				// changes which id is loaded.
				notifyResult(MagazineTocLoader.this, loadToc(getTocId(MagazineTocLoader.this)));
				// Reset only after the callback returns, so startLoad calls made during the
				// callback are ignored.
				setLoading(MagazineTocLoader.this, false);
			}
		});
		thread.start();
	}

	/**
	 * Static forwarders to the instance members; the anonymous Runnable and HTTP listener in this
	 * class call these.
	 */
	public static TocXmlHandler parseFile(MagazineTocLoader loader, String path) {
		return loader.parseToc(path);
	}

	public static boolean setLoading(MagazineTocLoader loader, boolean loading) {
		loader.loading = loading;
		return loading;
	}

	public static void notifyResult(MagazineTocLoader loader, TocXmlHandler ch) {
		loader.notifyResult(ch);
	}

	public static void notifyNewer(MagazineTocLoader loader, TocXmlHandler newCh, TocXmlHandler oldCh) {
		loader.notifyNewer(newCh, oldCh);
	}

	public static void notifyError(MagazineTocLoader loader, String resultCode) {
		loader.notifyError(resultCode);
	}

	public static int getTocId(MagazineTocLoader loader) {
		return loader.tocId;
	}

	public static String getTempPath(MagazineTocLoader loader) {
		return loader.tempPath;
	}

	public static String getTargetPath(MagazineTocLoader loader) {
		return loader.targetPath;
	}

	public static void saveToc(MagazineTocLoader loader, TocXmlHandler newCh, TocXmlHandler oldCh) {
		loader.writeToc(newCh, oldCh);
	}

	/**
	 * Returns a filled handler, or null when cancelled, when the file is missing, or when reading
	 * or parsing fails. A failure is also reported through notifyError.
	 */
	private TocXmlHandler parseToc(String path) {
		if (cancelled) {
			return null;
		}
		TocXmlHandler handler = null;
		if (FILE.isExist(path)) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			FileInputStream in = null;
			try {
				SAXParser parser = spf.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				handler = new TocXmlHandler();
				in = new FileInputStream(path);
				xmlReader.setContentHandler(handler);
				xmlReader.parse(new InputSource(in));
			} catch (IOException e) {
				LOG.e(e);
				notifyError("--ParserConfigurationException--");
				handler = null;
			} catch (ParserConfigurationException e) {
				LOG.e(e);
				notifyError("--ParserConfigurationException--");
				handler = null;
			} catch (SAXException e) {
				LOG.e(e);
				notifyError("--SAXException--");
				handler = null;
			} finally {
				FILE.close(in);
			}
			// Both this failure case and the missing-file case delete tempPath, whichever path was
			// asked for.
			if (handler == null) {
				FILE.delete(tempPath);
			}
		} else {
			FILE.delete(tempPath);
		}
		return handler;
	}

	/**
	 * Sends an empty code, no entries and both flags false; nothing is sent once cancelled.
	 */
	private void notifyError(String resultCode) {
		boolean compare = false;
		if (cancelled) {
			return;
		}
		if (callback != null) {
			callback.onIssuesLoaded("", tocId, null, null, compare, resultCode, compare);
		}
	}

	/**
	 * A null handler becomes an error with an empty message; otherwise callback gets the parsed
	 * code, newest entry and items.
	 */
	private void notifyResult(TocXmlHandler ch) {
		boolean compare = false;
		if (ch == null) {
			notifyError("");
			return;
		}
		if (callback != null) {
			if (cancelled) {
				return;
			}
			ChapterEntry newestItem = TocXmlHandler.getNewestItem(ch);
			callback.onIssuesLoaded(ch.resultCode, tocId, newestItem, ch.items, compare, "", compare);
		}
	}

	/**
	 * A null new handler is reported through notifyError, so it reaches callback, not
	 * versionCallback. The last argument is true when there is no old handler or the new vs is
	 * higher: new 6 against old 4 gives true, and equal values give false.
	 */
	private void notifyNewer(TocXmlHandler ch, TocXmlHandler anotherCh) {
		boolean compare = false;
		if (ch == null) {
			notifyError("");
			return;
		}
		if (versionCallback != null) {
			if (cancelled) {
				return;
			}
			ChapterEntry newestItem = TocXmlHandler.getNewestItem(ch);
			versionCallback.onIssuesLoaded(ch.resultCode, tocId, newestItem, ch.items, compare, "",
					anotherCh == null || TocXmlHandler.getServerVersion(ch) > TocXmlHandler.getServerVersion(anotherCh));
		}
	}

	/**
	 * Parses synchronously on the caller's thread and, as a side effect, updates tocId and
	 * targetPath.
	 */
	public TocXmlHandler loadToc(int id) {
		tocId = id;
		targetPath = getTocPath(id);
		return parseToc(targetPath);
	}

	/**
	 * Saves only when ch has at least one entry. Stored entries are kept, ahead of the new ones,
	 * only when both documents carry the same <ver> text; otherwise the file holds the new entries
	 * alone.
	 */
	private void writeToc(TocXmlHandler ch, TocXmlHandler oldCh) {
		if (ch == null) {
			return;
		}
		if (cancelled) {
			return;
		}
		if (ch.items != null && ch.items.size() == 0) {
			return;
		}
		ChapterEntry newestItem = TocXmlHandler.getNewestItem(ch);
		ChapterEntry entry;
		ArrayList<ChapterEntry> allList = new ArrayList<ChapterEntry>();
		if (oldCh != null && oldCh.items != null && !oldCh.items.isEmpty()) {
			if (TocXmlHandler.getVersion(ch).equals(TocXmlHandler.getVersion(oldCh))) {
				allList.addAll(oldCh.items);
			}
		}
		if (ch.items != null && !ch.items.isEmpty()) {
			allList.addAll(ch.items);
		}
		// When the download has no <newest>, the stored copy's newest entry is written instead.
		if (newestItem == null && oldCh != null) {
			newestItem = TocXmlHandler.getNewestItem(oldCh);
		}

		int count = allList.size();
		if (count == 0) {
			return;
		}
		FileOutputStream out = null;
		try {
			// Written to tempPath first; the rename over targetPath below runs only after the
			// stream is closed, and not at all if the loader was cancelled meanwhile.
			File toc = new File(tempPath);
			toc.createNewFile();
			out = new FileOutputStream(toc);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", Boolean.valueOf(false));
			// The layout matches what TocXmlHandler reads back: code, msg, vs, ver, newest with
			// vid and dt, then one bk per entry under data.
			serializer.startTag(null, TocXmlHandler.TAG_RESULT);
			{
				serializer.startTag(null, TocXmlHandler.TAG_CODE);
				serializer.text(ch.resultCode);
				serializer.endTag(null, TocXmlHandler.TAG_CODE);

				serializer.startTag(null, TocXmlHandler.TAG_MSG);
				serializer.text("");
				serializer.endTag(null, TocXmlHandler.TAG_MSG);

				serializer.startTag(null, TocXmlHandler.TAG_VS);
				serializer.text(String.valueOf(TocXmlHandler.getServerVersion(ch)));
				serializer.endTag(null, TocXmlHandler.TAG_VS);

				serializer.startTag(null, TocXmlHandler.TAG_VER);
				serializer.text(TocXmlHandler.getVersion(ch));
				serializer.endTag(null, TocXmlHandler.TAG_VER);

				serializer.startTag(null, TocXmlHandler.TAG_NEWEST);
				if (newestItem != null) {
					serializer.startTag(null, TocXmlHandler.TAG_VID);
					serializer.text(newestItem.vid);
					serializer.endTag(null, TocXmlHandler.TAG_VID);

					serializer.startTag(null, TocXmlHandler.TAG_DT);
					serializer.text(newestItem.dt);
					serializer.endTag(null, TocXmlHandler.TAG_DT);
				}
				serializer.endTag(null, TocXmlHandler.TAG_NEWEST);

				serializer.startTag(null, TocXmlHandler.TAG_DATA);
				{
					for (int i = 0; i < count; i++) {
						entry = allList.get(i);

						serializer.startTag(null, TocXmlHandler.TAG_BK);
						{
							serializer.startTag(null, TocXmlHandler.TAG_BID);
							// Values that StringUtils.isNullString flags are written as empty
							// text.
							serializer.text(StringUtils.isNullString(entry.bookId) ? "" : entry.bookId);
							serializer.endTag(null, TocXmlHandler.TAG_BID);

							serializer.startTag(null, TocXmlHandler.TAG_NAME);
							serializer.text(StringUtils.isNullString(entry.name) ? "" : entry.name);
							serializer.endTag(null, TocXmlHandler.TAG_NAME);

							serializer.startTag(null, TocXmlHandler.TAG_DISPLAY_NAME);
							serializer.text(StringUtils.isNullString(entry.displayName) ? "" : entry.displayName);
							serializer.endTag(null, TocXmlHandler.TAG_DISPLAY_NAME);

							serializer.startTag(null, TocXmlHandler.TAG_VID);
							serializer.text(StringUtils.isNullString(entry.vid) ? "" : entry.vid);
							serializer.endTag(null, TocXmlHandler.TAG_VID);

							serializer.startTag(null, TocXmlHandler.TAG_DT);
							serializer.text(StringUtils.isNullString(entry.dt) ? "" : entry.dt);
							serializer.endTag(null, TocXmlHandler.TAG_DT);

							serializer.startTag(null, TocXmlHandler.TAG_PIC);
							serializer.text(StringUtils.isNullString(entry.pic) ? "" : entry.pic);
							serializer.endTag(null, TocXmlHandler.TAG_PIC);
						}
						serializer.endTag(null, TocXmlHandler.TAG_BK);
					}
				}
				serializer.endTag(null, TocXmlHandler.TAG_DATA);

			}
			serializer.endTag(null, TocXmlHandler.TAG_RESULT);
			serializer.endDocument();

		} catch (IOException e) {
			LOG.e(e);
		} finally {
			FILE.close(out);
		}

		if (cancelled) {
			return;
		}
		FILE.rename(tempPath, targetPath);
		FILE.delete(tempPath);
	}

	/**
	 * Does nothing without a network. When no local file exists, version is sent as 0, and the
	 * stored file's vs is sent alongside it. Completion and errors arrive through the listener
	 * registered below.
	 */
	public void fetchToc(final int id, int version) {
		if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
			return;
		}
		tocId = id;
		targetPath = getTocPath(id);
		if (!FILE.isExist(targetPath)) {
			version = 0;
		}
		tempPath = targetPath + tempSuffix;
		// Removes a leftover temp file so the completion branch parses only this download.
		FILE.delete(tempPath);
		// cancel() stops the previous channel but leaves cancelled true, so the flag must be
		// cleared next or every later step would return early.
		cancel();
		cancelled = false;
		httpChannel = new HttpChannel();
		httpChannel.setOnHttpEventListener(new HttpEventCallback() {
			@Override
			public void onHttpEvent(HttpRequest sender, int eventType, Object data) {
				switch (eventType) {
				case PluginRely.HTTP_EVENT_ON_ERROR:
					// The error is posted to the application's handler instead of being reported
					// on the listener's thread.
					IreaderApplication.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							notifyError(MagazineTocLoader.this, "HTTP.EVENT_ON_ERROR");
						}
					});
					break;
				// Event type 7 parses the download and the stored copy, decides whether the stored
				// entries survive, saves, then reports.
				case 7:
					TocXmlHandler newCh = parseFile(MagazineTocLoader.this, getTempPath(MagazineTocLoader.this));
					TocXmlHandler oldCh = parseFile(MagazineTocLoader.this, getTargetPath(MagazineTocLoader.this));
					int newVer = 0;
					int oldVer = 0;
					// A null handler from either parse throws here and is swallowed. A failed
					// download parse leaves oldCh unchanged, and a missing stored file leaves it
					// null. For example, new vs 5 against old vs 3 deletes the stored file and
					// drops oldCh, so only the new entries are written and notifyNewer passes
					// true.
					try {
						newVer = TocXmlHandler.getServerVersion(newCh);
						oldVer = TocXmlHandler.getServerVersion(oldCh);
						if (newVer > oldVer) {
							FILE.delete(getTargetPath(MagazineTocLoader.this));
							oldCh = null;
						}
					} catch (Throwable e) {
					}
					// Saving happens before notifying, so the target file has already been
					// rewritten when versionCallback runs.
					saveToc(MagazineTocLoader.this, newCh, oldCh);
					notifyNewer(MagazineTocLoader.this, newCh, oldCh);
					break;
				}
			}
		});
		// Reads the stored copy's vs for the request; a missing or unreadable file sends 0.
		TocXmlHandler ch = parseToc(targetPath);
		int serverVersion = ch != null ? TocXmlHandler.getServerVersion(ch) : 0;
		// A cancel() from another thread during the parse above sets httpChannel to null.
		if (httpChannel != null) {
			httpChannel.downloadFile(buildUrl(id, version, serverVersion), tempPath);
		}
	}

	/**
	 * Starts from BookUpdateChecker's update address, or the built-in default when that is empty,
	 * and adds '?' only when the address has none. It then appends the query and passes the result
	 * through URL.appendURLParam. With id 12, version 0 and serverVersion 3, the query is
	 * ?dt=xml&m_id=12&v_id=0&vs=3.
	 */
	private String buildUrl(int id, int version, int serverVersion) {
		StringBuilder sb = new StringBuilder();
		String url = BookUpdateChecker.getMagicUpdateUrl();
		if (StringUtils.isNullString(url)) {
			url = "https://cps.example/cps/v1/getMagazineByVersion";
		}
		sb.append(url);
		if (!url.contains("?")) {
			sb.append("?");
		}
		sb.append("dt=xml");
		sb.append("&m_id=").append(id);
		sb.append("&v_id=").append(version);
		sb.append("&vs=").append(serverVersion);
		url = sb.toString();
		url = URL.appendURLParam(url);
		return url;
	}

	/**
	 * Every path field in this class derives from this mapping of an id to its file through PATH.
	 */
	private String getTocPath(int id) {
		return PATH.getChapListPathName_New(id);
	}
}
