/*
 * Wraps one OkHttp call per instance. Callers fill headers, form params, body or file path, then
 * call a get, post, download or upload method; all of these funnel into execute with a method code
 * (0 GET, 1 POST, 2 HEAD) and a response type (0 text, 1 bytes, 2 file, 3 for HEAD). execute
 * checks the network type and url, builds the Request, takes a client from HttpUtils for the
 * shared params object, and either runs the call synchronously or enqueues it; both paths end in
 * handleResponse. handleResponse turns the result into numbered listener events and calls
 * HttpUtils.finishRequest in its finally block. Failures go to errorHandler first, then to
 * logError, which deletes filePath unless keepFile is set and sends event 0.
 */
package zalverel.http2;

import android.text.TextUtils;

import com.torbedor.net.HttpUtils;

import zalverel.net.NetCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.internal.http.RealResponseBody;

public abstract class HttpRequest extends ClientServices {

	/**
	 * Size in bytes of the read buffer in writeResponseToFile; setBufferSize ignores values of
	 * zero or below.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 32768;

	/**
	 * Static and shared by every instance; init increments it under the class lock and copies the
	 * new value into params.bytesSent, which is used as the id in log calls.
	 */
	public static long requestCounter = 0L;
	/**
	 * Content type that buildRequestBody uses for a raw body when no Content-Type header was put.
	 */
	public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");
	
	public String url;
	public Call call;
	/** Set by cancel(); until the call is made, a request is not canceled. */
	private boolean cancelRequested;
	/**
	 * When non-null, buildRequestBody sends these bytes as the whole body, ahead of any form
	 * params or file.
	 */
	public byte[] body;
	public String filePath;
	/**
	 * Receives onHttpEvent(request, code, payload): 0 error text, 5 text body, 6 byte body, 7 file
	 * finished, 8 file progress, 9 not modified, 10 response headers.
	 */
	public HttpEventCallback listener;
	/**
	 * Passed as the OkHttp request tag and to HttpUtils.getClient and finishRequest, so
	 * per-request settings such as maxRetries and flags travel with the call.
	 */
	public HttpRequest2 params;
	/**
	 * When true, fresh downloads and error paths leave the file at filePath in place.
	 */
	public boolean keepFile;
	/** 0 GET, 1 POST, 2 HEAD */
	public int requestMethod = 0;
	/** 0 文本, 1 字节, 2 文件 */
	public int responseType = 0;
	public Object tag;
	public ErrorHandler errorHandler;
	public boolean ifModifiedSince;
	public String lastModified;
	public String host;
	public String path;
	/**
	 * Set from the body's contentLength cast to int, so an unknown length (-1 from OkHttp) stays
	 * -1.
	 */
	public int contentLength;
	/**
	 * Accumulated chunk by chunk in writeResponseToFile and sent as ConnInfo.level with events 8
	 * and 7.
	 */
	public int downloadedBytes = 0;
	/**
	 * Copied into params by execute; setMaxRetries clamps to at least 1, but assigning the field
	 * directly skips that clamp.
	 */
	public int maxRetries = 3;
	public int bufferSize = DEFAULT_BUFFER_SIZE;
	public boolean multipart = false;
	/**
	 * Insertion order is kept, so buildHeaders adds headers in the order they were put.
	 */
	public Map<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * Keys are lowercased by putResponseHeaders; a repeated header name keeps only its last value.
	 */
	public Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
	/**
	 * postForm, postFormAsync and uploadFileWithParams replace this map with the caller's own map.
	 */
	public Map<String, String> formParams = new HashMap<String, String>();
	public int statusCode;
	
	@Deprecated
	public void onProgress(long totalSize, long downloaded) {}
	
	@Deprecated
	public void onFinish() {}

	private void init(NetworkTypeProvider provider){
		logger = createLogger();
		HttpUtils.setLogger(logger);
		networkTypeProvider = provider;
		// The lock is on the class because requestCounter is static and shared between threads.
		synchronized (HttpRequest.class) {
			if (params == null) {
				params = new HttpRequest2();
			}
			// Only the first request in the process writes this marker, logged under id 1.
			if (requestCounter == 0L) {
				HttpUtils.log(1L, false, "===ApplicationFirstChannel===");
			}
			requestCounter++;
			params.bytesSent = requestCounter;
		}
	}

	public HttpRequest(){
		init(createNetworkTypeProvider());
	}
	
	/**
	 * Hook that runs before the request is built; the default returns the url unchanged.
	 */
	public String resolveUrl(String url){
		return url;
	}
	
	public HttpRequest(NetworkTypeProvider provider){
		init(provider);
	}

	/**
	 * 异步的文本Get
	 */
	public void getAsync(String url){
		execute(false, url, 0, 0);
	}
	
	/**
	 * 异步的Byte Get
	 */
	public void getRaw(String url){
		execute(false, url, 0, 1);
	}
	
	/**
	 * 异步的Byte Post
	 */
	public void postBytesRaw(String url, byte[] body){
		this.body = body;
		execute(false, url, 1, 1);
	}

	/**
	 * 异步的Byte Get，不压缩
	 */
	@Deprecated
	public void getIdentity(String url){
		headers.put("Accept-Encoding", "identity");
		execute(false, url, 0, 1);
	}
	
	/**
	 * 异步的Byte Post，不压缩
	 */
	@Deprecated
	public void postBytesIdentity(String url, byte[] body) {
		this.body = body;
		headers.put("Accept-Encoding", "identity");
		execute(false, url, 1, 1);
	}
	
	/**
	 * 同步的文本Get
	 */
	public void getSync(String url){
		execute(true, url, 0, 0);
	}

	/**
	 * 同步的文本Post
	 */
	public void postBytesSync(String url, byte[] body){
		this.body = body;
		execute(true, url, 1, 0);
	}
   
    /**
	 * 同步的文本Post
	 */
	public void postForm(String url, Map<String, String> params){
		this.formParams = params;
		execute(true, url, 1, 0);
	}
	
	public void postFormAsync(String url, Map<String, String> params){
		this.formParams = params;
		execute(false, url, 1, 0);
	}
	
	/** 
	 * HEAD
	 */
	public void headRequest(String url){
		// Response type 3 matches no case in handleResponse, so the body there produces no
		// listener event.
		execute(false, url, 2, 3);
	}
	
	/**
	 * 异步的文本Post
	 */
	public void postBytes(String url, byte[] body){
		this.body = body;
		execute(false, url, 1, 0);
	}
	
	private void execute(boolean sync, String targetUrl, int method, int rtype){
		
		try {
		
			if (networkTypeProvider!=null) {
				// A network type of -1 ends the request with event 0 before any call exists, so
				// finishRequest is not called.
				if (networkTypeProvider.getNetworkType()==-1) {
					listener.onHttpEvent(this, 0, "net invalid");
					return;
				}
			}
		
			if (FileUtils.isNullString(targetUrl)) {
				listener.onHttpEvent(this, 0, "url is null");
				return;
			}
			
			this.url = resolveUrl(targetUrl);
			
			this.requestMethod = method;
			this.responseType = rtype;
			
			// Downloads and multipart uploads start from an empty target file unless keepFile is
			// set; a conditional download keeps its cached file until a new body arrives.
			// resumeDownload sets keepFile, so the existing bytes stay and
			// writeResponseToFile appends to them.
			if ((method!=1 || multipart) && rtype==2 && !keepFile && !ifModifiedSince) {
				deleteFile();
			}
			
			// Request.Builder defaults to GET, so a method code outside 0 to 2 still sends a GET.
			Request.Builder builder = new Request.Builder().url(url).tag(params);
			
			params.maxRetries = this.maxRetries;
			params.etag = targetUrl;
			
			if (networkTypeProvider!=null) {
				// Network type 3 sets flag bit 1; bit 2 is set elsewhere to mark a failure.
				if (networkTypeProvider.getNetworkType()==3) {
					params.flags |= 1;
				}
			}
			
			Headers headers = buildHeaders();
			
			if (headers!=null) {
				builder = builder.headers(headers);
			}
			
			switch(requestMethod) {
			case 0:
				builder = builder.get();
				break;
			case 1:
				builder = builder.post(buildRequestBody());
				break;
			case 2:
				builder = builder.head();
				break;
			default:
			}
			
			// Stored in params; on 301, 302 or 303 it reads the location value reflectively from
			// the body's "headers" field and replaces url, then copies the response headers and
			// sends event 10.
			params.cancelHandle = new NetCallback() {

				@Override
				public void onResponse(Response response) {
					if (response!=null) {
						statusCode = response.code();
						if (isRedirect()) {
							if (response.body()!=null) {
								try {
									Headers respHeaders = (Headers) getFieldValue((RealResponseBody) response.body(), "headers");
									String location = respHeaders.get("location");
									if (!TextUtils.isEmpty(location)) {
										url = location;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						if (listener!=null) {
							setResponseHeaders(HttpRequest.this, response.headers());
							// For conditional downloads the Last-Modified value is kept, and
							// emitEvent later sends it as ConnInfo.url.
							if (ifModifiedSince) {
								setLastModified(HttpRequest.this, responseHeadersOf(HttpRequest.this).get("last-modified"));
							}
							listener.onHttpEvent(HttpRequest.this, 10, responseHeadersOf(HttpRequest.this));
						}
					}
				}

				@Override
				public void onRequest(Request request) {
				}
			};
			
			Request request = builder.build();
			
			HttpUrl hu = request.url();
			// Host and path are kept only for the error reports below.
			this.host = hu.host();
			this.path = hu.encodedPath();
			
			OkHttpClient client = HttpUtils.getClient(params);
			
			call = client.newCall(request);
			
			if (sync) {
				// The synchronous path blocks the calling thread; exceptions thrown by
				// call.execute land in the catch blocks below.
				handleResponse(call.execute());
			}else {
				call.enqueue(new Callback() {
					
					@Override
					public void onFailure(Call call, IOException e) {
						// If the errorHandler returns true, handling stops at once, including the
						// finishRequest call.
						if(getErrorHandler(HttpRequest.this) != null && getErrorHandler(HttpRequest.this).onError(HttpRequest.this, e))
							return;
						// A canceled call ends silently here, with no report and no finishRequest.
						if (isRequestCanceled(HttpRequest.this)) {
							return;
						}
						reportError(HttpRequest.this, "call error:" + e);
						HttpUtils.reportError(999, params.statusText, e.toString(), host, path, e);
						// Flag bit 2 marks the request as failed before HttpUtils.finishRequest
						// receives params.
						params.flags |= 2;
						HttpUtils.finishRequest(params);
					}
					
					@Override
					public void onResponse(Call call, Response response) throws IOException {
						onResponseReceived(HttpRequest.this, response);
					}
				});
			}

		} catch(SocketTimeoutException e){
			if(errorHandler != null && errorHandler.onError(this, e))
				return;
			if (isCanceled()) {
				return;
			}
			logError("performRequest error:" + e);
			HttpUtils.reportError(2, host, params.statusText, path, e.getMessage());
			params.flags |= 2;
			HttpUtils.finishRequest(params);
		} catch (Throwable e) {
			if(errorHandler != null && errorHandler.onError(this, e))
				return;
			if (isCanceled()) {
				return;
			}
			logError("performRequest error:" + e);
			HttpUtils.reportError(999, params.statusText, e.toString(), host, path, e);
			params.flags |= 2;
			HttpUtils.finishRequest(params);
		}
	}
	
	/**
	 * If an add throws, for example because OkHttp rejects a header name, logError sends event 0
	 * and the headers added so far are still used.
	 */
	private Headers buildHeaders() {
		Headers.Builder builder = new Headers.Builder();
		try {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				builder = builder.add(entry.getKey(), entry.getValue());
			}
		} catch (Exception e) {
			logError("getHeaders error:" + e);
		}
		return builder.build();
	}
	
	/**
	 * Body choice: a non-null body is sent raw; otherwise a POST with file response and no
	 * multipart flag becomes multipart form data; otherwise url-encoded form. Example: uploadFile
	 * sends its body raw, uploadFileWithParams sends multipart, postForm sends a form.
	 */
	private RequestBody buildRequestBody() {
		
		if (body!=null) {
			String contentType= headers.get("Content-Type");
			if (FileUtils.isNullString(contentType)) {
				return RequestBody.create(FORM_MEDIA_TYPE, body);
			}else {
				return RequestBody.create(MediaType.parse(contentType), body);
			}
		}

		if (!multipart && requestMethod==1 && responseType==2) {
			
			MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
			
			if (formParams!=null && formParams.size()>0) {
				for (Map.Entry<String, String> entry : formParams.entrySet()) {
					builder.addPart(
							Headers.of("Content-Disposition", "form-data; name=\"" + entry.getKey() + "\"")
	                   ,RequestBody.create(null, entry.getValue())
	                   );
				}
			}

			File file = new File(filePath);
			if (file.exists()) {
				RequestBody fileBody = RequestBody.create(MediaType.parse(FileUtils.getMimeType(filePath)), file);
				
				// The file part is added only when the file exists, under field name "pic", with
				// filePath as the filename; otherwise only the text parts are sent.
				builder.addFormDataPart("pic", filePath, fileBody);
				
			}

			return builder.build();
		}else {
			FormBody.Builder builder = new FormBody.Builder();
			try {
				for (Map.Entry<String, String> entry : formParams.entrySet()) {
					// Entries with a null key or value are skipped, not sent as empty fields.
					if (entry!=null && entry.getKey()!=null && entry.getValue()!=null) {
						builder = builder.add(entry.getKey(), entry.getValue());
					}
				}
				return builder.build();
			} catch (Exception e) {
				logError("getRequestBody error:" + e);
				return null;
			}
		}
	}
	
	@SuppressWarnings("resource")
	private boolean writeResponseToFile(Response response) throws IOException{
	    FileOutputStream out = null;
	    InputStream in = null;
	    Response okResponse = null;
	    boolean complete = true;
	    
	    // ProgressResponseBody wraps the original body and gets the listener and this request.
	    okResponse = response.newBuilder()
	    .body(new ProgressResponseBody(response.body(), listener, this))
	    .build();
	    
	    byte[] buf = new byte[bufferSize];
	    try {
	    	in = okResponse.body().byteStream();
	    	contentLength = (int) okResponse.body().contentLength();
	    	
	    	if (!FileUtils.isFileExists(filePath)) {
	    		FileUtils.ensureParentDir(filePath);
			}
	    	
	    	// Opened in append mode so resumeDownload continues the bytes already on disk; a fresh
	    	// download depends on the file having been deleted first.
	    	out = new FileOutputStream(filePath, true);
	    	for (int i; (i = in.read(buf)) != -1;) {
	    		// Cancel is checked before each write, so the chunk read after cancel is dropped.
	    		if(isCanceled()) {
	    			complete = false;
	    			break;
	    		}
	    		downloadedBytes+=i;
	    		out.write(buf, 0, i);
	    		emitEvent(8);
	    	}
	    	out.flush();
	    } finally {
	    	Util.closeQuietly(in);
	    	Util.closeQuietly(out);
		    Util.closeQuietly(okResponse);
	    }
	    return complete;		
	}
	
	/**
	 * Every path, early returns included, goes through the finally block that closes the response
	 * and calls HttpUtils.finishRequest.
	 */
	private void handleResponse(Response response){
		boolean succ;
		try {
			succ = !isCanceled();
			if (!succ) {
				logError("call is canceled");
				return;
			}
			
			statusCode = response.code();
			params.retryCount = statusCode;
			
			// OkHttp counts 200 to 299 as successful, so a 206 reply to a resume Range request
			// also takes this branch.
			if (response.isSuccessful()) {
				switch (responseType) {
				case 0:
				{
	                if (!isCanceled()) {
	                	if (listener!=null) {
	                		// string() reads the whole body into memory before event 5 is sent.
	                		String okStrResp = response.body().string();
		                	if (okStrResp!=null) {
		                		params.timestamp = okStrResp.length();
		                	}
		                	listener.onHttpEvent(this, 5, okStrResp);
	                	}
	                }
					break;
				}
				case 1:
				{
	                if (!isCanceled()) {
	                	if (listener!=null) {
							byte[] okRbResp = response.body().bytes();
							if (okRbResp!=null) {
		                		params.timestamp = okRbResp.length;
		                	}
							listener.onHttpEvent(this, 6, okRbResp);
						}
	                }
					break;
				}
				case 2:
				{
					// A multipart upload built by buildRequestBody expects a text reply, so it is
					// sent as event 5 and no file is written.
					if (!multipart && requestMethod==1 && responseType==2) {
						if (!isCanceled()) {
							if (listener!=null) {
								String okFResp = response.body().string();
								listener.onHttpEvent(this, 5, okFResp);
							}
						}
						return;
					}
					try {
						succ = !isCanceled();
						if (!succ) {
		                     return;
		                }
						
						params.timestamp = response.body().contentLength();
						
						// A conditional download removes its cached file only here, after a 2xx
						// reply, so a 304 leaves the cached copy in place.
						if (ifModifiedSince && !keepFile) {
							deleteFile();
						}
						succ = writeResponseToFile(response);

		                // A write stopped by cancel returns without event 7.
		                if (!succ) {
							return;
						}
		                
		                emitEvent(7);
					} catch (IOException e) {
						// After a write error, a partial file is deleted unless keepFile is set.
						if(!keepFile){
							deleteFile();
						}
						if(errorHandler != null && errorHandler.onError(this, e))
							return;
						if (isCanceled()) {
							return;
						}
						logError("file write error");
						if (!isCanceled()) {
							HttpUtils.reportError(999, params.statusText, e.toString(), host, path, e);
						}
					}
					break;
				}
				default:
					break;
				}
			} else {
				// 304 is not successful for OkHttp, so it arrives here and becomes event 9; other
				// 1xx and 3xx codes produce no event.
				if (statusCode==304) {
					succ = !isCanceled();
					if (succ && listener!=null) {
						listener.onHttpEvent(this, 9, null);
					}
				}
				if (statusCode >= 400) {
					// Status 699 is not passed to HttpUtils.reportError, but logError still sends
					// event 0.
					if (statusCode!=699) {
						HttpUtils.reportError(4, statusCode, path, params.statusText, host);
					}
					logError("status error:" + statusCode);
				}
			}
			
		} catch (Exception e) {
			// Bit 2 is set before the errorHandler runs, so the failure flag stays even when the
			// handler consumes the error.
			params.flags |= 2;
			if(errorHandler != null && errorHandler.onError(this, e))
				return;
			if (isCanceled()) {
				return;
			}
			logError("handleResponse error:" + e);
			if (!isCanceled()) {
				HttpUtils.reportError(999, params.statusText, e.toString(), host, path, e);
			}
		}finally{    
        	Util.closeQuietly(response);
        	HttpUtils.finishRequest(params);
        }
	}
	
	/**
	 * Returns true once the call is canceled, also after cancel() has cleared it, or when the check
	 * itself throws. Post-cancel paths therefore suppress listener events; an error before the call
	 * is made still reaches the listener.
	 */
	private boolean isCanceled(){
		boolean canceled = true;
		try {
			if (call != null ? !call.isCanceled() : !cancelRequested) {
				canceled = false;
			}
		} catch (Throwable e) {
		}
		return canceled;
	}
	
	public void cancel(){
		if (call != null && !isCanceled()) {
			// cancelRequested and the cleared call make every later isCanceled() return true, so
			// further cancel() calls do nothing.
			cancelRequested = true;
			call.cancel();
			// With call cleared, isCanceled falls back to cancelRequested, which is now true.
			call = null;
			HttpUtils.log(params.bytesSent, false, "cancel ");
		}
	}
	
	public void putHeader(String key, String value){
		headers.put(key, value);
	}
	
	public void addHeaders(Map<String, String> srcHeaders){
		if (srcHeaders == null)
			return;
		for (Map.Entry<String, String> entry : srcHeaders.entrySet()) {
			headers.put(entry.getKey(), entry.getValue());
		}
	}
	
	public void addFormParams(HashMap<String, String> params){
		if(params == null)
			return;
		for(Map.Entry<String, String> entry : params.entrySet()){
			formParams.put(entry.getKey(), entry.getValue());
		}
	}
	
	public void addFormParam(String key, String value){
		formParams.put(key, value);
	}
	
	/**
	 * Returns 0 when the header is missing or unparsable, for example a value above the int range.
	 */
	public int getContentLength(){
		int len = 0;
		String clen = responseHeaders.get("content-length");
		try {
			if (!TextUtils.isEmpty(clen)) {
				len = Integer.parseInt(clen);
			}
		} catch (Exception e) {
			HttpUtils.log(params.bytesSent, true, "parse content-length err:" + e.getMessage());
		}
		return len;
	}
	
	/**
	 * 收到响应头以后才有内容，键为小写
	 */
	public Map<String, String> getResponseHeaders(){
		return responseHeaders;
	}
	
	public String getHeader(String key){
		// Lowercases the key to match the keys stored by putResponseHeaders.
		return responseHeaders.get(key.toLowerCase());
	}	
	
	public void downloadFile(String url, String filePath){
		this.filePath = filePath;
		this.keepFile = false;
		execute(false, url, 0, 2);
	}
	
	public void downloadIfModified(String url, String filePath, String lastModified){
		this.filePath = filePath;
		this.keepFile = false;
		this.ifModifiedSince = true;
		// Without a date no condition is sent, but the reply is still handled with the conditional
		// file rules.
		if (lastModified!=null && lastModified.length()>0) {
			putHeader("If-Modified-Since", lastModified);
		}
		execute(false, url, 0, 2);
	}
	
	public boolean isRedirect(){
		// Only 301, 302 and 303 count; 307 and 308 return false.
		switch (statusCode) {
		case 301:
		case 302:
		case 303:
			{
				return true;
			}
		default:
			return false;
		}
	}
	
	/**
	 * 保留已有文件，出错时不删除
	 */
	public void resumeDownload(String url, String filePath){
		this.filePath = filePath;
		this.keepFile = true;
		File existing = new File(filePath);
		// Example: an existing 1000-byte file gives "Range: bytes=1000-", and writeResponseToFile
		// appends the rest to it.
		if (existing.exists() && existing.length() > 0) {
			putHeader("Range", "bytes=" + existing.length() + "-");
		}
		execute(false, url, 0, 2);
	}
	
	public void deleteFile(){
		if (filePath!=null && filePath.length()!=0) {
			FileUtils.deleteFile(filePath);
		}
	}
	
	public String getUrl(){
		return url;
	}
	
	private void logError(String errMsg){
		// Logging and event 0 are skipped once canceled, but deleting the file does not depend on
		// cancel.
		if (!isCanceled()) {
			HttpUtils.log(params.bytesSent, true, errMsg);
		}
		if(!keepFile){
			deleteFile();
		}
		if (!isCanceled()) {
			if (listener!=null) {
				listener.onHttpEvent(this, 0, errMsg);
			}
		}
	}
	
	public void setMaxRetries(int maxRetries){
		// Example: 0 or -5 becomes 1.
		this.maxRetries = Math.max(maxRetries, 1);
	}
	
	public void setBufferSize(int bufferSize){
		if (bufferSize<=0) {
			return;
		}
		this.bufferSize = bufferSize;
	}
	
	public void setErrorHandler(ErrorHandler errorHandler){
		this.errorHandler = errorHandler;
	}
	
	public void uploadFile(String url, byte[] body, String fileUrl){
		this.body = body;
		this.filePath = fileUrl;
		this.keepFile = false;
		this.multipart = true;
		// The body is non-null, so it is posted raw; since multipart is set, handleResponse writes
		// the reply to fileUrl, which execute deletes first.
		execute(false, url, 1, 2);
	}

	public void uploadFileWithParams(String url, Map<String, String> params, String fileUrl, boolean bakup){
		this.formParams = params;
		this.filePath = fileUrl;
		// keepFile is the inverse of bakup, so with bakup true the error paths may delete the file
		// at fileUrl.
		this.keepFile = !bakup;
		execute(false, url, 1, 2);
	}
	
	public boolean isTrustedHost(String host){
		return HttpUtils.isTrustedHost(host);
	}
	
	public void setTag(Object tag){
		this.tag = tag;
	}
	
	public Object getTag(){
		return tag;
	}
	
	public void setListener2(HttpEventCallback listener){
		this.listener = listener;
	}
	
	public void setUserData(Object userData){
		// Creates params if none exists, so the payload has somewhere to go.
		if (params == null) {
			params = new HttpRequest2();
		}
		params.payload = userData;
	}
	
	private void emitEvent(int state){
		if(listener != null){
			// Each event carries filePath, contentLength, downloadedBytes and lastModified as
			// message, code, level and url.
			ConnInfo mess = new ConnInfo();
			mess.message = filePath;
			mess.code = contentLength;
			mess.level = downloadedBytes;
			mess.url = lastModified;
			listener.onHttpEvent(this, state, mess);
		}
	}
	
	/**
	 * Static accessors let code outside the instance, such as the anonymous callbacks, reach
	 * private members.
	 */
	public static boolean isRequestCanceled(HttpRequest req){
		return req.isCanceled();
	}
	
	public static ErrorHandler getErrorHandler(HttpRequest req){
		return req.errorHandler;
	}
	
	public static void reportError(HttpRequest req, String errMsg){
		req.logError(errMsg);
	}

	public static int setStatusCode(HttpRequest req, int statusCode){
		return req.statusCode = statusCode;
	}

	/**
	 * 反射读取对象（含父类）中的字段值
	 */
	public static Object getFieldValue(Object target, String fieldName) {  
        Object result = null;  
		if (target==null) {
			return null;
		}
        Class<?> targetClass = target.getClass();  
        Field field = null;  
        while (field==null && targetClass!=null) {  
	        try {  
	        	field = targetClass.getDeclaredField(fieldName);
	        	if (field!=null) {  
		            field.setAccessible(true);
		        }
	        } catch (Exception e) {  
            }  
	        if (field==null) {
	        	targetClass = targetClass.getSuperclass();
	        }
        }
        
        if (field!=null) {  
	        try {
				result = field.get(target);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
        }
        
        return result;  
    }
	
	public static boolean isIfModifiedSince(HttpRequest req){
		return req.ifModifiedSince;
	}
	
	public static Map<String, String> responseHeadersOf(HttpRequest req){
		return req.responseHeaders;
	}
	
	public static String setLastModified(HttpRequest req, String lastModified){
		return req.lastModified = lastModified;
	}
	
	public static void setResponseHeaders(HttpRequest req, Headers srcHeaders){
		req.putResponseHeaders(srcHeaders);
	}
	
	private void putResponseHeaders(Headers srcHeaders) {
        for (int i=0; i<srcHeaders.size(); i++) {
        	// Names are lowercased so getHeader and the "last-modified" and "content-length"
        	// lookups match regardless of the server's casing.
        	responseHeaders.put(srcHeaders.name(i).toLowerCase(), srcHeaders.value(i));
        }
    }
	
	public static String setUrl(HttpRequest req, String url){
		return req.url = url;
	}
	
	public static void onResponseReceived(HttpRequest req, Response response){
		req.handleResponse(response);
	}
}
