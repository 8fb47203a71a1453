/*
 * Converts between the notebook model and org.json objects, with one static reader and writer pair
 * for each part: library info, header, resource references, page background, page and picture. A
 * caller assembles a document from their separate results, and pageFromJson reuses picFromJson
 * both for the drawing layer and for each picture. Readers use getX for required keys, so a
 * missing one throws JSONException, and use optX or has() for optional keys. Writers omit optional
 * keys when the value is null or empty, which lets the readers' has() checks hold on a round trip.
 * A null input to any converter except readNoteInfo returns null.
 */
package app.note.json;

import android.text.TextUtils;

import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.FILE;

import zalverel.pagemark.PageMarkInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteJsonConverter {

  /*****************************************
   * 笔记库信息
   *****************************************/

  public static PageMarkInfo readNoteInfo(String infoPath) throws Exception {
    String json = FILE.read(infoPath);

    JSONObject jsonObject = new JSONObject(json);
    PageMarkInfo info = new PageMarkInfo();
    // The JSON keys map onto differently named fields (id to name, name to pageSpec, type to
    // state, changeTheme to hidden, changePage to showPageNumber), and infoToJson applies the same
    // mapping in reverse.
    info.name = jsonObject.getString("id");
    info.label = jsonObject.optString("category");
    info.pageSpec = jsonObject.getString("name");
    info.state = jsonObject.getInt("type");
    // optString yields an empty string for an absent key, and infoToJson writes color only when it
    // is non-empty, so an absent color stays absent after a round trip.
    info.colorText = jsonObject.optString("color");
    info.pageCount = jsonObject.getInt("pageCount");
    info.hidden = jsonObject.getBoolean("changeTheme");
    info.showPageNumber = jsonObject.getBoolean("changePage");
    // background image list
    JSONArray jsonArray = jsonObject.optJSONArray("pageBg");
    // When pageBg is absent or empty, info.items is never assigned and keeps whatever a new
    // PageMarkInfo holds. Within each entry, pageNum is required, but portrait and landscape fall
    // back to empty strings.
    if (jsonArray != null && jsonArray.length() > 0) {
      List<PageMarkInfo.PageMarkItem> items = new ArrayList<PageMarkInfo.PageMarkItem>(jsonArray.length());
      int len = jsonArray.length();
      for (int i = 0; i < len; ++i) {
        JSONObject jsonBgInfo = jsonArray.getJSONObject(i);
        PageMarkInfo.PageMarkItem bgInfo = new PageMarkInfo.PageMarkItem();
        bgInfo.text = jsonBgInfo.optString("portrait");
        bgInfo.key = jsonBgInfo.optString("landscape");
        bgInfo.range = jsonBgInfo.getString("pageNum");

        items.add(bgInfo);
      }
      info.items = items;
    }
    // buildPageIndex runs only after every field, including items, has been filled in.
    info.buildPageIndex();

    return info;
  }

  public static JSONObject infoToJson(PageMarkInfo info) throws JSONException {
    if (info == null) {
      return null;
    }
    JSONObject object = new JSONObject();
    object.put("id", info.name);
    object.put("category", info.label);
    object.put("name", info.pageSpec);
    object.put("type", info.state);
    if (TextUtils.isEmpty(info.colorText) == false) {
      object.put("color", info.colorText);
    }
    object.put("pageCount", info.pageCount);
    object.put("changeTheme", info.hidden);
    object.put("changePage", info.showPageNumber);
    List<PageMarkInfo.PageMarkItem> items = info.items;
    if (items != null && items.isEmpty() == false) {
      JSONArray array = new JSONArray();
      PageMarkInfo.PageMarkItem item;
      int max = items.size();
      JSONObject jsonObject;
      for (int i = 0; i < max; ++i) {
        item = items.get(i);
        jsonObject = new JSONObject();
        jsonObject.put("portrait", item.text);
        jsonObject.put("landscape", item.key);
        jsonObject.put("pageNum", item.range);
        // put(i, ...) writes at position i, so the array keeps the order of info.items.
        array.put(i, jsonObject);
      }
      object.put("pageBg", array);
    }
    return object;
  }

  /*****************************************
   * 页头信息
   *****************************************/

  public static NoteDocument.NoteHeader headerFromJson(JSONObject jsonHeader) throws JSONException {
    if (jsonHeader == null) return null;

    NoteDocument.NoteHeader header = new NoteDocument.NoteHeader();
    header.version = jsonHeader.getInt("version");
    header.id = jsonHeader.getString("id");
    header.author = jsonHeader.getString("author");
    header.creTime = jsonHeader.getLong("creTime");
    header.lmTime = jsonHeader.getLong("lmTime");
    header.creator = jsonHeader.getString("creator");
    // res, bg and theme are optional and guarded by has(), which matches headerToJson writing them
    // only when they are non-null.
    if (jsonHeader.has("res")) {
      header.resPath = jsonHeader.getString("res");
    }
    if (jsonHeader.has("bg")) {
      header.bgPath = jsonHeader.getString("bg");
    }
    if (jsonHeader.has("theme")) {
      header.theme = jsonHeader.getString("theme");
    }
    JSONArray array = jsonHeader.optJSONArray("page");
    // pages stays null when the page array is absent or empty. Because headerToJson omits an empty
    // list, an empty page list reads back as null rather than as an empty list.
    int len = array == null ? 0 : array.length();
    if (len > 0) {
      List<String> pages = new ArrayList<String>();
      for (int i = 0; i < len; ++i) {
        pages.add(array.getString(i));
      }
      header.pages = pages;
    }

    return header;
  }

  public static JSONObject headerToJson(NoteDocument.NoteHeader header) throws JSONException {
    if (header == null) return null;

    JSONObject object = new JSONObject();
    // header
    object.put("version", header.version);
    object.put("id", header.id);
    object.put("author", header.author);
    object.put("creTime", header.creTime);
    object.put("lmTime", header.lmTime);
    object.put("creator", header.creator);
    if (header.resPath != null) {
      object.put("res", header.resPath);
    }
    if (header.bgPath != null) {
      object.put("bg", header.bgPath);
    }
    if (header.theme != null) {
      object.put("theme", header.theme);
    }
    List<String> pages = header.pages;
    if (pages != null && pages.size() > 0) {
      JSONArray pageArray = new JSONArray();
      for (String page : pages) {
        pageArray.put(page);
      }
      object.put("page", pageArray);
    }

    return object;
  }

  /*****************************************
   * 资源引用
   *****************************************/

  public static Map<String, NoteDocument.ResourceRef> resourcesFromJson(JSONArray jsonRefs) throws JSONException {
    // A null array returns null, while an empty array returns an empty map.
    if (jsonRefs == null) return null;

    Map<String, NoteDocument.ResourceRef> refs = new HashMap<String, NoteDocument.ResourceRef>();
    int refLength = jsonRefs.length();
    JSONObject jsonRef;
    NoteDocument.ResourceRef ref;
    for (int i = 0; i < refLength; ++i) {
      jsonRef = jsonRefs.getJSONObject(i);
      ref = new NoteDocument.ResourceRef();
      ref.name = jsonRef.getString("name");
      ref.md5 = jsonRef.getString("md5");
      ref.refCount = jsonRef.getInt("ref");
      // Entries are keyed by md5, so a later entry with the same md5 replaces an earlier one. E.g.
      // two entries for md5 "a" with ref 1 and ref 3 leave a single ref of 3.
      refs.put(ref.md5, ref);
    }

    return refs;
  }

  public static JSONArray resourcesToJson(Map<String, NoteDocument.ResourceRef> resources) throws JSONException {
    if (resources == null) return null;

    // Element order follows the map's iteration order, which is unspecified for a HashMap.
    // resourcesFromJson re-keys by md5, so order does not matter when reading back.
    Collection<NoteDocument.ResourceRef> refs = resources.values();
    JSONArray array = new JSONArray();
    JSONObject object;
    for (NoteDocument.ResourceRef ref : refs) {
      object = new JSONObject();
      object.put("name", ref.name);
      object.put("md5", ref.md5);
      object.put("ref", ref.refCount);
      array.put(object);
    }
    return array;
  }

  /*****************************************
   * 页背景
   *****************************************/

  public static NoteDocument.PageBackground backgroundFromJson(JSONObject jsonPageBg) throws JSONException {
    if (jsonPageBg == null) return null;

    NoteDocument.PageBackground pageBg = new NoteDocument.PageBackground();
    // -1 is the int value of Color.WHITE (0xFFFFFFFF), so a missing bgColor gives the same white
    // that a new PageBackground starts with.
    pageBg.bgColor = jsonPageBg.optInt("bgColor", -1);
    JSONObject jsonImages = jsonPageBg.optJSONObject("bgImg");
    if (jsonImages != null) {
      Iterator<String> iterator = jsonImages.keys();
      if (iterator != null) {
        String key;
        while (iterator.hasNext()) {
          key = iterator.next();
          // Going through putImage means an entry with an empty page key is dropped and one with
          // an empty name is not stored.
          pageBg.putImage(key, jsonImages.getString(key));
        }
      }
    }

    return pageBg;
  }

  public static JSONObject backgroundToJson(NoteDocument.PageBackground background) throws JSONException {
    if (background == null) return null;

    JSONObject object = new JSONObject();
    object.put("bgColor", background.bgColor);
    Map<String, String> images = background.images;
    if (images != null && images.isEmpty() == false) {
      // Images are written as one object whose keys are the page paths and whose values are the
      // names, the shape that backgroundFromJson iterates.
      JSONObject jsonImages = new JSONObject();
      for (Map.Entry<String, String> entry : background.images.entrySet()) {
        jsonImages.put(entry.getKey(), entry.getValue());
      }
      object.put("bgImg", jsonImages);
    }

    return object;
  }

  /*****************************************
   * 页BEAN
   *****************************************/

  public static NotePage pageFromJson(JSONObject jsonPage) throws JSONException {
    if (jsonPage == null) return null;

    NotePage page = new NotePage();
    // wid and hei are required, while creTime is optional and becomes 0 when absent.
    page.setWidth(jsonPage.getInt("wid"));
    page.setHeight(jsonPage.getInt("hei"));
    page.setCreateTime(jsonPage.optLong("creTime"));
    // drawImg uses the same picture format as the entries of pics and becomes the page content.
    if (jsonPage.has("drawImg")) {
      page.setContent(picFromJson(jsonPage.getJSONObject("drawImg")));
    }
    if (jsonPage.has("pics")) {
      // 图片
      JSONArray jsonArray = jsonPage.getJSONArray("pics");
      int count = jsonArray.length();
      JSONObject jsonObject;
      NotePage.PicInfo pic;
      for (int i = 0; i < count; ++i) {
        // Each pics element must be a JSON object or getJSONObject throws, and pictures are added
        // in array order.
        jsonObject = jsonArray.getJSONObject(i);
        pic = picFromJson(jsonObject);
        if (pic != null) {
          page.addPic(pic);
        }
      }
    }

    return page;
  }

  public static JSONObject pageToJson(NotePage page) throws JSONException {
    if (page == null) return null;

    JSONObject object = new JSONObject();
    object.put("wid", page.getWidth());
    object.put("hei", page.getHeight());
    object.put("creTime", page.getCreateTime());
    if (page.getContent() != null) {
      object.put("drawImg", picToJson(page.getContent()));
    }
    // A null element in pics gives a null picToJson result and is skipped by the pic check, so the
    // array holds only real pictures; an empty or null list omits the pics key.
    List<NotePage.PicInfo> pics = page.getPics();
    if (pics != null && pics.size() > 0) {
      JSONArray array = new JSONArray();
      JSONObject jsonObject;
      for (NotePage.PicInfo pic : pics) {
        jsonObject = picToJson(pic);
        if (pic != null) {
          array.put(jsonObject);
        }
      }
      object.put("pics", array);
    }

    return object;
  }

  /*****************************************
   * 图片信息
   *****************************************/

  public static NotePage.PicInfo picFromJson(JSONObject jsonPic) throws JSONException {
    if (jsonPic == null) return null;

    NotePage.PicInfo pic = new NotePage.PicInfo();
    // All nine picture keys are required, so a picture lacking any of them makes the whole page
    // read fail with JSONException.
    pic.id = jsonPic.getInt("id");
    pic.md5 = jsonPic.getString("md5");
    pic.left = jsonPic.getInt("left");
    pic.top = jsonPic.getInt("top");
    pic.right = jsonPic.getInt("right");
    pic.bottom = jsonPic.getInt("bottom");
    pic.resName = jsonPic.getString("name");
    pic.picOri = jsonPic.getInt("picOri");
    pic.coordOri = jsonPic.getInt("coordOri");
    // 文本信息
    if (jsonPic.has("textInfo")) {
      JSONObject jsonTextInfo = jsonPic.getJSONObject("textInfo");
      NotePage.TextInfo textInfo = new NotePage.TextInfo();
      textInfo.text = jsonTextInfo.getString("text");
      textInfo.color = jsonTextInfo.getInt("color");
      // The sizes are stored as JSON numbers and narrowed back to float here.
      textInfo.fontSize = (float) jsonTextInfo.getDouble("textSize");
      textInfo.lineSpacing = (float) jsonTextInfo.getDouble("lineSpe");
      textInfo.lineSpacingExtra = (float) jsonTextInfo.getDouble("lineSpeExtra");
      textInfo.lineHeight = (float) jsonTextInfo.getDouble("lineHei");
      textInfo.gravity = jsonTextInfo.getInt("gravity");
      textInfo.paddingLeft = jsonTextInfo.getInt("pdLeft");
      textInfo.paddingRight = jsonTextInfo.getInt("pdRight");
      textInfo.paddingTop = jsonTextInfo.getInt("pdTop");
      textInfo.paddingBottom = jsonTextInfo.getInt("pdBottom");
      pic.textInfo = textInfo;
    }

    return pic;
  }

  public static JSONObject picToJson(NotePage.PicInfo pic) throws JSONException {
    if (pic == null) return null;

    JSONObject object = new JSONObject();
    object.put("id", pic.id);
    object.put("md5", pic.md5);
    object.put("left", pic.left);
    object.put("top", pic.top);
    object.put("right", pic.right);
    object.put("bottom", pic.bottom);
    object.put("name", pic.resName);
    // 原始信息
    object.put("picOri", pic.picOri);
    object.put("coordOri", pic.coordOri);
    // 文本
    NotePage.TextInfo textInfo = pic.textInfo;
    if (textInfo != null) {
      JSONObject jsonTextInfo = new JSONObject();
      jsonTextInfo.put("text", textInfo.text);
      jsonTextInfo.put("color", textInfo.color);
      // The float values are widened to double when put. E.g. 1.1f is written as
      // 1.100000023841858, and the float cast in picFromJson restores 1.1f.
      jsonTextInfo.put("textSize", textInfo.fontSize);
      jsonTextInfo.put("lineSpe", textInfo.lineSpacing);
      jsonTextInfo.put("lineSpeExtra", textInfo.lineSpacingExtra);
      jsonTextInfo.put("lineHei", textInfo.lineHeight);
      jsonTextInfo.put("gravity", textInfo.gravity);
      jsonTextInfo.put("pdLeft", textInfo.paddingLeft);
      jsonTextInfo.put("pdRight", textInfo.paddingRight);
      jsonTextInfo.put("pdTop", textInfo.paddingTop);
      jsonTextInfo.put("pdBottom", textInfo.paddingBottom);
      // textInfo is nested only when present, matching the has("textInfo") check in picFromJson.
      object.put("textInfo", jsonTextInfo);
    }

    return object;
  }
}
