/*
 * Fetches the chapter ad entries for one book from the server, or from an encrypted per-book cache
 * file when there is no network or the request fails. Each entry's image is downloaded and the raw
 * template is filled with the image path and link. The result is written as a page file, then
 * inserted into each listed chapter of the shared LayoutCore, and the page is reloaded. bookId and
 * layoutCore are the state every step reads, and loadChapterAds is the entry point that starts
 * this chain.
 */
package app.lannoria;

import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.task.TaskExecutor;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.AesCipher;
import app.util2.NetworkUtil2;
import app.util2.TemplateRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class LannoRiaLoader {
	public int bookId;
	public LayoutCore layoutCore;
	
	public LannoRiaLoader(LayoutCore layoutCore, int bookId) {
		this.layoutCore = layoutCore;
		this.bookId = bookId;
	}

	/**
	 * The network check and the request run on a TaskExecutor thread, not on the caller's thread.
	 */
	public void loadChapterAds() {
		LOG.D("chapad2", "loadChapterAdv start---------");
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				boolean hasNetwork = NetworkUtil2.isNetworkAvailable();
				LOG.D("chapad2", "loadChapterAdv hasNetwork: " + hasNetwork);
				if (hasNetwork) {
					requestChapterAds(bookId);
				} else {
					loadCachedAds();
				}

			}
		});
	}
	
	/**
	 * The URL is the base address plus "?bookID=<id>", and appendURLParam adds further parameters;
	 * the reply is handled by listener.
	 */
	private void requestChapterAds(int bookId) {
		StringBuilder builder = new StringBuilder();
		builder.append(URL.URL_CHAP_PAGE_ADVERTISE);
		builder.append("?").append("bookID").append("=").append(bookId);
		
		HttpChannel httpChannel = new HttpChannel();
		httpChannel.setListener(listener);
		
		String url = URL.appendURLParam(builder.toString());
		LOG.D("chapad2", "requestChapterAdv url: " + url);
		httpChannel.get(url);
	}
	
	/**
	 * A failed request falls back to the cache. A good reply is first encrypted and saved as the
	 * new cache, then processed, so later offline loads replay the same list.
	 */
	public HttpEventCallback listener = new HttpEventCallback() {
		@Override
		public void onHttpEvent(HttpRequest httpRequest, int eventType, Object obj) {
			switch (eventType) {
			case PluginRely.HTTP_EVENT_ON_ERROR: // request failed
				LOG.D("chapad2", "onHttpEvent request error data: " + obj);
				loadCachedAds();
				break;
				
			case PluginRely.HTTP_EVENT_ON_FINISH_STRING: // response received
				LOG.D("chapad2", "onHttpEvent request ok data: " + obj);
				// An empty reply or a non-zero code returns without touching the cache, so the
				// previously saved ads stay available.
				if (obj == null || TextUtils.isEmpty(obj.toString())) {
					return;
				}
				
				ApiResponse response = ApiResponse.parse(obj.toString());
				if (response == null || !response.isSuccess()) {
					return;
				}
				
				final LannoRiaList lannoRiaList = LannoRiaList.fromJsonArray(response.body);
				if (lannoRiaList != null) {
					// body is non-null here, because fromJsonArray returns null for a null array.
					String bodyStr = response.body.toString();
					String adKey = getAdKey();
					// If encryption or saving fails, the ads are still processed; only the cache
					// update is lost.
					try {
						String encryptedStr = AesCipher.encrypt(bodyStr, adKey);
						saveAdConf(encryptedStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					processAdList(lannoRiaList);
				}
				break;
			} // end switch
		}
	};
	
	/**
	 * synchronized on the loader, so the network path and the cache path never walk two lists at
	 * the same time.
	 */
	private synchronized void processAdList(final LannoRiaList lannoRiaList) {
		if (lannoRiaList == null || lannoRiaList.ads == null || lannoRiaList.ads.size() <= 0) {
			return;
		}
		
		for (int i = 0; i < lannoRiaList.ads.size(); i++) {
			final LannoRiaList.LannoRia ad = lannoRiaList.ads.get(i);
			final String imageName = ad.imageName;
			if (TextUtils.isEmpty(imageName)) {
				continue;
			}
			// Images are stored per book and image name. An image that already exists is used at
			// once, with onlyTemplate true, so an existing page file is kept.
			final String imagePath = PATH.getChapPageAdvImagePath(bookId, imageName);
			boolean isExists = FILE.isExist(imagePath);
			LOG.D("chapad2", "processChapAdv isExist: " + isExists);
			if (isExists) {
				generateChapterPageOf(LannoRiaLoader.this, ad.adId, ad.jumpUrl, imagePath, ad.chapters, true);
			} else {
				// The image is downloaded to a ".tmp" file and renamed once done, so imagePath
				// only ever holds a finished image; on error the partial file is deleted.
				final String tmpPath = imagePath + ".tmp";
				HttpChannel httpChannel = new HttpChannel();
				httpChannel.setListener(new HttpEventCallback() {
					@Override
					public void onHttpEvent(HttpRequest httpRequest, int eventType, Object obj) {
						switch (eventType) {
						case PluginRely.HTTP_EVENT_ON_ERROR: // download failed
							LOG.D("chapad2", "processChapAdv onHttpEvent load file error, jsonObj: " + obj);
							FILE.delete(tmpPath);
							break;
	
						case 7: // file saved
							LOG.D("chapad2", "processChapAdv onHttpEvent load file done");
							FILE.rename(tmpPath, imagePath);
							// onlyTemplate false forces the page file to be rewritten for the
							// newly saved image.
							generateChapterPageOf(LannoRiaLoader.this, ad.adId, ad.jumpUrl, imagePath, ad.chapters, false);
							break;
						} // end switch
					}
				});
				
				// If the ".tmp" file already exists, no download starts, and this entry gets no
				// page on this pass.
				if (!FILE.isExist(tmpPath)) {
					httpChannel.downloadFile(imageName, tmpPath);
				}
			}
		}
	}
	
	/**
	 * 根据imagePath产生内容页
	 */
	private void generateChapterPage(final int adId, String href, final String imagePath, final int[] chapters, boolean onlyTemplate) {
		LOG.D("chapad2", "updateChapterPageAdv chaps: " + chapters);
		// Entries without chapters produce no page at all.
		if (chapters == null) {
			return;
		}
		
		String template = null;
		InputStream in = null;
		try {
			Resources res = APP.getAppContext().getResources();
			in = res.openRawResource(R.raw.chap_page_adv_template);
			template = Util.readString(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(in);
		}
		
		// If the template resource cannot be read or is empty, nothing is written or inserted.
		if (TextUtils.isEmpty(template)) {
			return;
		}
		
		Map<String, String> templateParams = buildTemplateParams(adId, href, imagePath);
		final String path = PATH.getChapPageAdvTemplatePath(bookId, adId);
		// The params are null only when imagePath is empty. Then nothing is written, but a page
		// file already on disk is still inserted below.
		if (templateParams != null) {
			String content = TemplateRenderer.render(template, templateParams);
			LOG.D("chapad2", "updateChapterPageAdv path: " + path);
			try {
				// With onlyTemplate true, the file is written only when missing; with false, it is
				// always rewritten.
				if (!FILE.isExist(path) || !onlyTemplate) {
					byte[] data = content.getBytes("utf-8");
					FILE.writeFile(data, path);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		LOG.D("chapad2", "updateChapterPageAdv size: " + chapters.length);
		// Insertion and reload are posted to the handler from APP.getCurrHandler, which runs them
		// as one task.
		if (FILE.isExist(path)) {
			Handler handler = APP.getCurrHandler();
			handler.post(new Runnable() {
				@Override
				public void run() {
				for (int i = 0; i < chapters.length; i++) {
					// Each page index combines the ad and its position. For example, adId 12 with
					// i = 2 gives 120002, so ads stay distinct while each lists fewer than 10000
					// chapters.
					int pageIndex = adId * 10000 + i;
					insertAdOf(LannoRiaLoader.this, path, chapters[i], pageIndex);
				}
				
				// reloadPage runs once, after every chapter has been given the page.
				if (getLayoutCore(LannoRiaLoader.this) != null) {
					getLayoutCore(LannoRiaLoader.this).reloadPage();
				}
				}
			});
			
		}
	}
	
	/**
	 * Does nothing when no LayoutCore was supplied.
	 */
	private void insertLannoRia(String path, int chapterId, int pageIndex) {
		LOG.D("chapad2", "insertChapterPageAdv chapterId: " + chapterId + " adId: " + pageIndex);
		if (layoutCore != null) {
			layoutCore.insertRecomend(path, chapterId, pageIndex);
		}
	}
	
	/**
	 * "adId", "href" and "material-1" are the placeholders that TemplateRenderer fills in the
	 * template.
	 */
	private Map<String, String> buildTemplateParams(final int adId, String href, final String imagePath) {
		if (TextUtils.isEmpty(imagePath)) {
			return null;
		}
		Map<String, String> tplParams = new HashMap<String, String>();
		tplParams.put("adId", "" + adId);
		tplParams.put("href", href);
		tplParams.put("material-1", imagePath);
		return tplParams;
	}

	/**
	 * Overwrites the book's cache file with the encrypted body array text, which loadCachedAds
	 * later reads back through LannoRiaList.parse.
	 */
	private void saveAdConf(final String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return;
		}
		String path = PATH.getChapPageAdvConfPath(bookId);
		try {
			LOG.D("chapad2", "saveAdConf confPath: " + path);
			FILE.writeFile(jsonStr.getBytes("utf-8"), path);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing, empty or undecryptable cache file leaves nothing to process, so no ads are shown.
	 */
	private void loadCachedAds() {
		String adConfPath = PATH.getChapPageAdvConfPath(bookId);
		String sourceStr = FILE.read(adConfPath);
		LOG.D("chapad2", "loadChapterCacheAdv adConfPath: " + adConfPath);
		LOG.D("chapad2", "loadChapterCacheAdv sourceStr: " + sourceStr);
		String decyptStr = null;
		if (!TextUtils.isEmpty(sourceStr)) {
			try {
				String key = getAdKey();
				decyptStr = AesCipher.decrypt(sourceStr, key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		LOG.D("chapad2", "loadChapterCacheAdv decyptStr: " + decyptStr);
		if (!TextUtils.isEmpty(decyptStr)) {
			processAdList(LannoRiaList.parse(decyptStr));
		}
	}

	/**
	 * The same derived key serves both encryption and decryption, so changing it makes existing
	 * cache files unreadable.
	 */
	private String getAdKey() {
		return AesCipher.deriveKey("dddddddd");
	}

	/**
	 * Static forwarders that call the private members on a given loader; the inner callbacks reach
	 * generateChapterPage, insertLannoRia and layoutCore through them.
	 */
	public static void loadCachedAdsOf(LannoRiaLoader loader) {
		loader.loadCachedAds();
	}

	public static LayoutCore getLayoutCore(LannoRiaLoader loader) {
		return loader.layoutCore;
	}

	public static void insertAdOf(LannoRiaLoader loader, String path, int chapterId, int pageIndex) {
		loader.insertLannoRia(path, chapterId, pageIndex);
	}

	public static void processAdListOf(LannoRiaLoader loader, LannoRiaList lannoRiaList) {
		loader.processAdList(lannoRiaList);
	}

	public static int getBookId(LannoRiaLoader loader) {
		return loader.bookId;
	}

	public static void generateChapterPageOf(LannoRiaLoader loader, int adId, String href, String imagePath, int[] chapters, boolean onlyTemplate) {
		loader.generateChapterPage(adId, href, imagePath, chapters, onlyTemplate);
	}

	public static void requestChapterAdsOf(LannoRiaLoader loader, int bookId) {
		loader.requestChapterAds(bookId);
	}

	public static String getAdKeyOf(LannoRiaLoader loader) {
		return loader.getAdKey();
	}

	public static void saveAdConfOf(LannoRiaLoader loader, String jsonStr) {
		loader.saveAdConf(jsonStr);
	}
}
