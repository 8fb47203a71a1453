/*
 * Wraps one Download object and forwards each call to it. Some calls are renamed on the way:
 * restart calls reStart, onReceive calls onRecv, and setStatus calls setDownloadStatus.
 * downloadInfo is read from the Download's mDownloadInfo field once, in the constructor. reset and
 * stop do nothing.
 */
package app.backup;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;

import java.util.HashMap;

public class DownloadHelper {
	public DOWNLOAD_INFO downloadInfo;
	public Download download;

	public DownloadHelper(){
		download = new Download();
		downloadInfo = download.mDownloadInfo;
	}

	public void waiting(){
		download.waiting();
	}

	public void reset(){
	}

	public void restart(){
		download.reStart();
	}

	public Object getParam(String key){
		return download.getParamByKey(key);
	}

	//为对象中的downloadInfo设置参数，参数即是（String key, Object value）
	public  void setParams(HashMap<String, Object> params){
		download.setParamsMap(params);
	}

	public void onFinish(){
		download.onFinish();
	}

	public void onReceive(){
		 download.onRecv();
	}

	public void init(String strURL, String savePath, int groupType, boolean isBreakPoint, boolean isBackup){
		download.init(strURL, savePath, groupType, isBreakPoint, isBackup);
	}

	public void cancel(){
		download.cancel();
	}

	public void onError(){
		download.onError();
	}

	public void pause(){
		download.pause();
	}

	public void setStatus(int status){
		download.setDownloadStatus(status);
	}

	public void cancelDownload(){
		download.cancelDownload();
	}

	public void start(){
		download.start();
	}

	/**
	 * downloadInfo is not reassigned here, so it still refers to the object read in the
	 * constructor.
	 */
	public void initWithInfo(DOWNLOAD_INFO info){
		download.init(info);
	}

	public void setUrl(String url){
		download.setURL(url);
	}

	public void stop(){

	}

	/**
	 * Same as init, with isBackup always true.
	 */
	public void initDefault(String strURL, String savePath, int groupType, boolean isBreakPoint){
		download.init(strURL, savePath, groupType, isBreakPoint, true);
	}



}
