/*
 * Tracks, for each sending device, the file names still expected over Wi-Fi and imports each
 * received file to the shelf. One receiver handles three actions: a file list replaces a device's
 * pending names, each received file is imported and its name dropped, and a client exit forgets
 * the device. A device whose list becomes empty is removed from the map, and isEmpty reports
 * whether anything is still pending. onCreate registers the receiver and onDestroy removes it.
 */
package app.maintab.recommend;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import zalverel.file.BookImporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WifiSendPresenter extends BasePresenter<WifiSendActivity> {

	public WifiSendPresenter(WifiSendActivity view) {
		super(view);
	}

	/**
	 * Maps a device to its pending file names; removeFile and putDeviceFiles drop entries whose
	 * list is empty.
	 */
	public HashMap<String, ArrayList<String>> deviceFiles = new HashMap<String, ArrayList<String>>();
	
	/**
	 * For example, with device A pending ["a","b"], receiving "a" leaves ["b"], and receiving "b"
	 * removes A from the map.
	 */
	private void removeFile(String device, String file) {

		ArrayList<String> list = deviceFiles.get(device);
		
		if (list != null) {
			
			list.remove(file);
			
			if (list.size() == 0) {
				deviceFiles.remove(device);
			}
		}
	}
	
	private void putDeviceFiles(String device, ArrayList<String> files) {

		if (files == null || files.isEmpty()) {
			
			deviceFiles.remove(device);
		} else {
			
			// Stores the list passed in, not a copy, so later removals change that list.
			deviceFiles.put(device, files);	
		}
	}

	public ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts that arrive with no view attached are ignored, so they neither change the
			// pending lists nor import files.
			if (getView() == null) {
				return;
			}

			String action = intent.getAction();
			if (action.equals("ACTION_WIFI_RECEIVE_FILE")) {

				// 添加到书架
				BookImporter op = new BookImporter();
				String file = intent.getStringExtra("file");

				File f = new File(file);
				FileItem fileItem = new FileItem(f);
				fileItem.mSelected = true;
				// The file is imported to the shelf before it is dropped from the device's pending
				// list.
				op.addToShelf(fileItem, true, false);

				Message msg = new Message();
				msg.what = 213;
				msg.obj = fileItem.mFileName;
				APP.sendMessage(msg);

				String device = intent.getStringExtra("device");
				// The pending name is removed by the sender's file name (clientFileName), while
				// the view is shown the fileName extra.
				removeFile(device, intent.getStringExtra("clientFileName"));

				getView().displayReceivedFile(intent.getStringExtra("fileName"));
				
			} else if (action.equals("ACTION_WIFI_RECEIVE_FILELIST")) {
				
				String device = intent.getStringExtra("device");
				ArrayList<String> list = intent.getStringArrayListExtra("list");
				
				putDeviceFiles(device, list);
				
			} else if (action.equals("ACTION_WIFI_CLIENT_EXIT")) {
				
				String device = intent.getStringExtra("device");
				deviceFiles.remove(device);
			}
		}

	};
	
	/**
	 * Adds up the list sizes across devices; it returns true for an empty map and when no names
	 * remain.
	 */
	public boolean isEmpty() {
		int count = 0;
		
		Iterator<ArrayList<String>> iter = deviceFiles.values().iterator();
		while (iter.hasNext()) {
			count += iter.next().size();
		}
		
		return count == 0;
	}
	
	public void onCreate(Bundle savedInstanceState) {

		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_WIFI_RECEIVE_FILE");
		filter.addAction("ACTION_WIFI_RECEIVE_FILELIST");
		filter.addAction("ACTION_WIFI_CLIENT_EXIT");
		
		ActionManager.registerBroadcastReceiver(actionReceiver, filter);
	}

	public void onDestroy() {
		
		ActionManager.unregisterBroadcastReceiver(actionReceiver);
	}

}
