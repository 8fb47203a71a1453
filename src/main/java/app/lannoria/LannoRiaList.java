/*
 * Converts a JSON array of ad entries into a list of records holding an id, an image name, a jump
 * URL and chapter numbers. parse accepts raw text and hands the array to fromJsonArray. Empty or
 * malformed text gives null, and so does a null array.
 */
package app.lannoria;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LannoRiaList {
	public List<LannoRia> ads;
	
	public static class LannoRia {
		public int adId;
		public String imageName;
		public String jumpUrl;
		public int[] chapters;
	}
	
	public static LannoRiaList parse(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return null;
		}
		
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(jsonStr);
		} catch (Exception e) {
			return null;
		}
		
		return fromJsonArray(jsonArray);
	}
	
	/**
	 * Any exception while reading entries ends the loop, but the list built so far is still
	 * returned. For example, if element 2 is not an object, optJSONObject gives null, optInt
	 * throws, and the list keeps entries 0 and 1.
	 */
	public static LannoRiaList fromJsonArray(JSONArray jsonArray) {
		if (jsonArray == null) {
			return null;
		}
		
		LannoRiaList lannoRiaList = new LannoRiaList();
		try {
			lannoRiaList.ads = new ArrayList<LannoRiaList.LannoRia>();
						
			for (int i = 0; i < jsonArray.length(); i++) {
				LannoRia lannoRia = new LannoRia();
				
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				lannoRia.adId = jsonObject.optInt("id");
				lannoRia.imageName = jsonObject.optString("img");
				lannoRia.jumpUrl = jsonObject.optString("andUrl");
				JSONArray chaps = jsonObject.optJSONArray("chaps");
				// chapters stays null when "chaps" is missing or empty; generateChapterPage skips
				// such entries.
				if (chaps != null && chaps.length() > 0) {
					lannoRia.chapters = new int[chaps.length()];
					for (int j = 0; j < chaps.length(); j++) {
						lannoRia.chapters[j] = chaps.optInt(j);
					}
				}
				
				lannoRiaList.ads.add(lannoRia);
			}
		} catch (Exception e) {
			// do nothing
		}

		return lannoRiaList;
	}
}
