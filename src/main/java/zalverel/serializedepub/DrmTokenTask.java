/*
 * Obtains a DRM token for a serialized-epub book or a single chapter, first downloading the
 * chapter file if needed, and reports the outcome through the task callbacks. The DownloadInfo
 * constructor creates a SerializedEpubDownloadTask when the chapter file is absent. execute runs
 * that downloader, whose callback then fetches the token or parses directly; with no downloader,
 * execute fetches at once. fetchDrmToken posts signed parameters over HttpChannel,
 * parseTokenResponse checks the reply, and writeDrmFile stores the token. The static LOCKS map
 * hands out one monitor per book and chapter, so chapter writes in writeDrmFile and reads in
 * getDrmTokenBytes on the same key are serialised.
 */
package zalverel.serializedepub;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.account.BaseLoginTask;
import zalverel.drm.DrmPathHelper;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;
import app.util2.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DrmTokenTask extends SerializedEpubTask{
    
    /**
     * JSON key under which the Base64 token is read from the server body and stored in the DRM
     * file.
     */
    public static final String TOKEN_KEY = "token";
    
    /**
     * Shared by every instance and guarded by synchronizing on the map itself. Entries are only
     * ever removed by clearLocks.
     */
    public static ArrayMap<String,Object> LOCKS = new ArrayMap<String,Object>();

    public final String msgTypeKey = "msgtype";
    public final String vipCodeKey = "vipCode";
    public final String bookIdKey = "book_id";
    public final String chapterIdKey = "chapter_id";
    public final String deviceIdKey = "device_id";
    public final String userIdKey = "user_id";
    public final String typeKey = "type";
    public final String schemeIdKey = "scheme_id";
    public final String channelIdKey = "channel_id";
    public final String versionKey = "version";
    public final String vipCodeParamKey = "vipCode";
  
    /**
     * The value -9527 selects whole-book mode (see isChapterMode).
     */
    public int chapterId;
    public String vipCode;
    public int bookId;
    /**
     * Set from the server code, to -1 on cancel, or to -9527 on an HTTP error. notifyFailure
     * carries it in DrmResultInfo.
     */
    public int errorCode;
    
    /**
     * Read from the stored DRM file by loadDrmMsgType. It is sent as the type parameter only when
     * includeType is true.
     */
    public int drmMsgType;
    public int serverStatus;
    public String errorMessage;
    public String chapFilePath;
    public HttpChannel httpChannel;
    public boolean includeType;//为 true 时 type 参数取本地 msgtype，否则为 0
    /**
     * Only the (bookId, chapterId, includeType) constructor sets this true. When it is false, a
     * chapter-mode fetch reuses an existing chapter DRM file instead of asking the server.
     */
    public boolean forceNetwork;

    /**
     * Non-null only when the DownloadInfo constructor found no chapter file. execute, pause,
     * resume and cancel all forward to it.
     */
    public SerializedEpubDownloadTask downloader;

    @Override
    public void execute() {
        super.execute();
        // A net type of -1 is treated as invalid, and fail is called before any download or
        // request starts.
        if(Device.getNetType() == -1){
            fail("HTTP.NET_TYPE_INVALID");
            return;
        }
        
    	// When a download is pending, the token fetch is deferred to the downloader's callback.
    	if(downloader != null){
    		downloader.execute();
    	}else {
    		fetchDrmToken();//获取token
    	}
    }

    

    @Override
    public int getTaskId() {
        // Tasks are identified by book alone, so all chapters of one book share a task id.
        // getTaskKey adds the chapter.
        return bookId;
    }

    @Override
    public void cancel() {
        super.cancel();
        if(downloader != null){
            downloader.cancel();
        }
        // Only an in-flight request is cancelled and reported. Clearing httpChannel afterwards
        // means a second cancel reports nothing more.
        if (httpChannel != null) {
            httpChannel.cancel();
            this.errorCode = -1;
            this.errorMessage = "取消网络请求";
            notifyFailure();
            httpChannel = null;
        }
    }
    
    @Override
    public void pause() {
        super.pause();
        if(downloader != null){
            downloader.pause();
        }

    }
    
    @Override
    public void notifyFailure() {
        // Unlike fail, which delivers a JSON object, this delivers a DrmResultInfo carrying the
        // code, message, ids, message type and server status.
        cleanup();;
        deliverResult(false, new DrmResultInfo(errorCode, errorMessage, bookId, chapterId, drmMsgType, serverStatus));
    }



    @Override
    public String getTaskKey() {
        // Book 12, chapter 3 gives DrmTokenTask_12_3.
        return "DrmTokenTask_" + bookId + "_" + chapterId;
    }



    @Override
    public void resume() {
        super.resume();
        if(downloader != null){
            downloader.resume();
        }
    }



    /**
     * When the chapter file already exists, downloader stays null and execute goes straight to
     * fetchDrmToken. forceNetwork stays false here, so an existing chapter DRM file may be reused.
     */
    public DrmTokenTask(final DownloadInfo info){
        this.bookId = info.bookId;
        this.chapterId = info.chapterId;
        this.chapFilePath = PATH.getSerializedEpubChapPathName(bookId, chapterId);
        if (!FILE.isExist(this.chapFilePath)) {
            try {
                downloader = new SerializedEpubDownloadTask(this.bookId, info.downloadUrl, this.chapFilePath, true, "epub");
                downloader.setCallback( new DownloadCallback() {
                    
                    @Override
                    public void onResult(ChapterTask task, boolean isSuccess, Object reuslt) {
                        if(isSuccess){
                            // skipDrm lets the downloaded chapter go straight to parseResponse
                            // without requesting a token.
                            if(!info.skipDrm){
                                fetchDrmToken();
                            }else {
                                parseResponse();
                            }
                        }else {
                            // The downloader's failure result becomes the fail reason.
                            fail(reuslt);
                        }
                    }
                });
            } catch (Exception e) {
            }
          
        }
    }


    /**
     * Token-only constructor: there is no download and the server is always asked (forceNetwork).
     * checkRegistration runs before any request is built.
     */
    public DrmTokenTask(int bookId, int chapterId,boolean includeType){
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.includeType = includeType;
        this.forceNetwork = true;
        BaseLoginTask.checkRegistration();
    }
    
    private boolean isChapterMode() {
        return -9527 != chapterId;//chapterId 为 -9527 时按整本书处理
    }
    
	/**
	 * Resets drmMsgType to 0 first, so a missing or unreadable file leaves 0. vipCode is
	 * overwritten only when the file parses.
	 */
	private void loadDrmMsgType() {
		drmMsgType = 0;
		String path;
		if(isChapterMode()){
			path = DrmPathHelper.getChapterDrmPath(bookId, chapterId);
		}else {
			path = DrmPathHelper.getBookDrmPath(bookId);
		}
		if (FILE.isExist(path)) {
			String context = FILE.read(path);
			try {
				// Content that is not a JSON object fails the cast here and is caught below.
				JSONObject jso = (JSONObject) new JSONTokener(context).nextValue();
				drmMsgType = jso.optInt(msgTypeKey);
				vipCode = jso.optString(vipCodeKey);
			} catch (Exception e) {
				LOG.E("DRM", "getDrmMsgTypeAndVipCode");
			}
		}
	}

    
    private void ensureDir(String path){
        // Keeps everything before the last separator, so /a/b/c.drm gives /a/b.
        String dir = path.substring(0, path.lastIndexOf(File.separator));
        FILE.createDir(dir);
    }
    
    /**
     * Returns true only when the checked write reports no error. Chapter mode writes the JSON
     * {token, msgtype, vipCode} under the chapter lock. Book mode writes that JSON to the book DRM
     * path and the Base64-decoded token bytes to the book token path; only the second write's
     * result is checked.
     */
    private boolean writeDrmFile(String token,int msgType,String vipCode) {
        try {
            boolean isChapterMode = isChapterMode();
            String path = "";
            if (!isChapterMode) {
                path = DrmPathHelper.getBookDrmTokenPath(bookId);
            }
            String result = "";
            JSONObject base = new JSONObject();
            base.putOpt(TOKEN_KEY, token);
            base.putOpt(msgTypeKey, msgType);
            base.putOpt(vipCodeKey, vipCode);
            String drmPath;
            if (isChapterMode) {
                drmPath = DrmPathHelper.getChapterDrmPath(bookId, chapterId);
            }else {
                drmPath = DrmPathHelper.getBookDrmPath(bookId);
            }
            if (isChapterMode) {
            	ensureDir(drmPath);
            	Object tokenLock = getLock(bookId, chapterId);
            	// getLock gives null for bookId <= 0 or a negative chapterId.
            	if(tokenLock != null){
            		synchronized (tokenLock) {
            			result = FILE.writeFileReturnError(base.toString().getBytes(), drmPath);
            		}
            	}
            }else {
				FILE.writeFile(base.toString().getBytes(), drmPath);
				result = FILE.writeFileReturnError(BASE64.decode(token), path);
			}
            // writeFileReturnError signals success with a null or empty string.
            if (StringUtils.isNullString(result)) {
				return true;
			} else {
				errorMessage = "writeFileReturnError=" +result;
				return false;
			}
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
            LOG.E("DRM", "writeDrmFile");
			errorMessage = "writeDrmFile=" +e.getMessage();
            return false;
        }

    }
    
    /**
     * Reads a chapter token under the same per-chapter lock that writeDrmFile uses. It tries the
     * Base64 token in the chapter DRM JSON first, then the raw bytes at the chapter byte path if
     * that yields nothing. Returns null when neither exists or the ids get no lock. When sb is
     * given, each step is appended to it as a trace.
     */
    public static byte[] getDrmTokenBytes(final int bookID, final int chapterID , StringBuilder sb) {
		byte[] byteToken = null;
		if (sb != null) {
			sb.append("getDrmToken");
			sb.append(",time=");
			sb.append(Util.getTimeFormatStr(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss SSS"));
            sb.append(",bookId=");
			sb.append(bookID);
			sb.append(",chapterId=");
			sb.append(chapterID);
		}
		Object tokenLock = getLock(bookID, chapterID);
		if(tokenLock != null){
			synchronized (tokenLock) {
        		String drmFile;
    			drmFile = DrmPathHelper.getChapterDrmPath(bookID, chapterID);
    			if (FILE.isExist(drmFile)) {
    				String context = FILE.read(drmFile);
    				try {
    					JSONObject drmToken = (JSONObject) new JSONTokener(context).nextValue();
    					String drmExpandToken = drmToken.optString(TOKEN_KEY);
    					if (sb != null) {
    						sb.append(",drmExpandToken=");
    						sb.append(drmExpandToken);
    					}
    					if (!StringUtils.isNullString(drmExpandToken)) {
    						byteToken = BASE64.decode(drmExpandToken);
    					}
    				} catch (Exception e) {
    					if (sb != null) {
    						sb.append(",Exception=");
    						sb.append(e.getMessage());
    						sb.append(", drm=");
    						// The file content added to the trace is capped at 2000 characters.
    						sb.append(context.length() > 2000 ? context.substring(0, 2000) : context);
    					}
    				}
    			}

    			if (byteToken == null) {
    				if (sb != null) {
    					sb.append(",byteToken == null");
    				}
    				drmFile = DrmPathHelper.getChapterDrmBytePath(bookID, chapterID);
    				if (FILE.isExist(drmFile)) {
    					byteToken = FILE.readToByte(drmFile);
    					if (sb != null) {
    						sb.append(",drmToken=");
    						sb.append(BASE64.encode(byteToken));
    					}
    				}
    			}
        	}
        }
		return byteToken;
    }
    
    /**
     * signParams runs while only book_id, chapter_id, device_id and user_id are present. type,
     * scheme_id, version, channel_id and vipCode are added after signing. loadDrmMsgType runs here
     * so that type and vipCode reflect the current file.
     */
    private final Map<String, String> buildRequestParams() {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put(bookIdKey, String.valueOf(bookId));
        if(isChapterMode()){
            params.put(chapterIdKey, String.valueOf(chapterId));
        }
        params.put(deviceIdKey, Util.urlEncode(DeviceInfor.getDeviceId()));
        params.put(userIdKey, Account.getInstance().getUserName());
        BaseLoginTask.signParams(params);
        loadDrmMsgType();
        // With includeType false the server gets type 0, whatever the file holds.
        params.put(typeKey, String.valueOf(includeType ? drmMsgType : 0));
        params.put(schemeIdKey, String.valueOf(81));
        params.put(versionKey, Device.getVersionName());
        params.put(channelIdKey, Device.getChannel());
        if(!StringUtils.isNullString(vipCode)){
            params.put(vipCodeParamKey, vipCode);
        }
        return params;
    }
    
    private void fetchDrmToken() {
        // Chapter-mode shortcut: an existing chapter DRM file is reused unless forceNetwork is
        // set. Whole-book mode always requests.
        if (isChapterMode() && !forceNetwork && FILE.isExist(DrmPathHelper.getChapterDrmPath(bookId, chapterId))) {
            parseResponse();
            return;
        }
        String url = isChapterMode() ? URL.URL_DRM_CHAP_TOKEN_DOWNLOAD : URL.URL_DRM_TOKEN_DOWNLOAD;

        final Map<String, String> params = buildRequestParams();
        httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int action, Object param) {
                // Action 5 carries the response string in param. Action 0 is reported as a failure
                // with errorCode -9527. Other actions are ignored.
                switch (action) {
                case 5:
                    // Re-checking here lets a DRM file written while the request was in flight be
                    // used instead of the reply.
                    if(isChapterMode() && !forceNetwork){
                        if(FILE.isExist(DrmPathHelper.getChapterDrmPath(bookId, chapterId))){
                            parseResponse();
                            return;
                        }
                    }
                    
                    if(parseTokenResponse((String) param)){
                        parseResponse();
                    }else {
                        notifyFailure();
                    }
                    break;
                case 0:
                    LOG.E("DRM", null == param ? "" : (String) param);
                    errorCode = -9527;
                    errorMessage = null == param ? null : (String) param;
                    notifyFailure();
                    break;
                default:
                    break;
                }

            }
        });
        try {
            // Parameters travel in the body as a sorted parameter string encoded as UTF-8.
            httpChannel.sendRequest(URL.appendURLParamNoSign(url), Util.getSortedParamStr(params).getBytes("UTF-8"), true, true);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }
    
    /**
     * Returns true only when code is 0, the body holds a non-empty token and writeDrmFile
     * succeeds. Otherwise errorMessage, plus serverStatus for non-zero codes, records why.
     * Whole-book replies take type and vipCode from the top level of the reply, not from body.
     * Chapter replies store 0 and an empty vipCode.
     */
    private boolean parseTokenResponse(String json){
        try {
        	int vipCodeType = 0;
        	String vipCode = "";
            JSONObject object = new JSONObject(json);
            errorCode = object.optInt("code");
            if(errorCode == 0){
            	JSONObject body = object.optJSONObject("body");
                String token;
                if(isChapterMode()){
                    token = body.optString(TOKEN_KEY);
                } else {
                	token = body.optString(TOKEN_KEY);
					vipCodeType = object.optInt("type");
					vipCode = object.optString("vipCode");
                }
                if(StringUtils.isNullString(token)){
                    errorMessage = "on parseDRMTokenType:: STR.isEmptyNull(token)=true";
                    return false;
                }else {
                	if (writeDrmFile(token,vipCodeType,vipCode)) {
                		return true;
                	} else {
						errorMessage = "on parseDRMTokenType:: writeDrmFile fail ; " + Util.testWriteFile() + " ; token=" + token
								+ " ; mErrorMessage=" + errorMessage;
                        return false;
                    }
                }
            } else {
                serverStatus = object.optInt("status");
                errorMessage = object.optString("msg");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "on parseDRMTokenType catch::" + e.getMessage() + " ; json=" + json;
            // The exception message together with the raw JSON is cut to 1000 characters.
            if (errorMessage.length() > 1000) {
                errorMessage = errorMessage.substring(0, 1000);
            }
            
        }
        return false;
    }
    
	/**
	 * Drops every monitor. The next getLock for any key creates a new one.
	 */
	public static void clearLocks() {
		synchronized (LOCKS) {
			LOCKS.clear();
		}
	}

	/**
	 * Returns null for bookID <= 0 or chapterID < 0, so the whole-book value -9527 gets no lock.
	 * Otherwise the same key always yields the same Object; book 12, chapter 3 uses key 12_3.
	 */
	public static Object getLock(final int bookID, final int chapterID) {
		if (bookID <= 0 || chapterID < 0) {
			return null;
		}
		String key = bookID + "_" + chapterID;
		Object tokenLock;
		synchronized (LOCKS) {
			tokenLock = LOCKS.get(key);
			if (tokenLock == null) {
				tokenLock = new Object();
				LOCKS.put(key, tokenLock);
			}
		}
		return tokenLock;
	}
}
