/*
 * Holds one notebook in memory: a header with the ordered page list and paths, per-page background
 * images, and resource reference counts keyed by md5. Most methods read or change header directly,
 * so header must be set before they are called, and its pages list must exist before any page
 * method runs. background and resources are created lazily on the first write, and the readers of
 * those two fields treat null as empty.
 */
package app.note.json;

import android.graphics.Color;
import android.text.TextUtils;

import zalverel.pagemark.PageMarkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对应一个笔记本
 */
public class NoteDocument {
  public PageMarkInfo info;
  public NoteHeader header;
  public PageBackground background;
  public Map<String, ResourceRef> resources;
  public String basePath;//笔记根路径

  public String getId() {
    return header.id;
  }

  public static class NoteHeader {
    public int version;
    public String id;
    public String noteName;
    public String author;
    public long creTime;
    public long lmTime;
    public String creator;
    public String resPath;//笔记res路径
    public String bgPath;
    public String theme;
    public List<String> pages;
  }

  /**
   * 页背景
   */
  public static class PageBackground {
    public int bgColor = Color.WHITE;
    public Map<String, String> images;

    /**
     * An empty path is ignored, and an empty name removes the entry for path instead of storing
     * it; e.g. putImage("p1", "") after putImage("p1", "r7") leaves p1 with no image.
     */
    public void putImage(String path, String name) {
      if (TextUtils.isEmpty(path)) {
        return;
      }

      if (images == null) images = new HashMap<String, String>();

      if (TextUtils.isEmpty(name)) {
        images.remove(path);
      } else {
        images.put(path, name);
      }
    }

    /**
     * 清除背景
     */
    public void clear() {
      if (images != null) images.clear();
    }

    public String getImage(String page) {
      if (null == images) {
        return null;
      }
      return images.get(page);
    }
  }

  public static class ResourceRef {
    public String md5;//资源的md5
    public String name;//资源名
    public int refCount;
  }

  /**
   * 插入一页
   *
   * @param insertPage page目录相对路径
   * @param pageNo     页码
   */
  public boolean insertPage(int pageNo, String insertPage) {
    // pageNo is 1-based and may be one past the last page in order to append. With 3 pages, pageNo
    // 4 adds at index 3, while pageNo 5 or 0 returns false.
    int index = pageNo - 1;
    if (index < 0 || index > header.pages.size()) {
      return false;
    }
    header.pages.add(index, insertPage);
    return true;
  }

  /**
   * 移除一页，这里只是从页列表中移除
   */
  public boolean removePage(String insertPage) {
    // List.remove(Object) drops only the first equal entry and returns false when nothing matches.
    return header.pages.remove(insertPage);
  }

  /**
   * @param page 页文件路径
   */
  public int indexOfPage(String page) {
    return header.pages.indexOf(page);
  }

  public String getNoteName() {
    return header.noteName;
  }

  public String getTheme() {
    return header.theme;
  }

  public String setTheme(String newTheme) {
    return header.theme = newTheme;
  }

  /**
   * @param pageNo 页码
   */
  public String getPage(int pageNo) {
    // Uses the same 1-based numbering as insertPage, but pageNo must not exceed the page count;
    // e.g. with 3 pages, pageNo 4 gives null.
    int index = pageNo - 1;
    if (index < 0 || index >= header.pages.size()) {
      return null;
    }
    return header.pages.get(index);
  }

  public int getPageCount() {
    return header.pages.size();
  }

  public String getResPath() {
    return header.resPath;
  }

  public void setResPath(String resPath) {
    header.resPath = resPath;
  }

  public void setBgPath(String d) {
    header.bgPath = d;
  }

  public String getBgPath() {
    return header.bgPath;
  }

  public int getBgColor(String resId) {
    return background == null ? Color.WHITE : background.bgColor;
  }

  public void setBgImage(String path, String resourceId) {
    if (background == null) {
      background = new PageBackground();
    }
    background.putImage(path, resourceId);
  }

  /**
   * @see PageBackground#getImage(String)
   */
  public String getBgImage(String page) {
    return background == null ? null: background.getImage(page);
  }


  /**
   * noteName.hwn
   */
  public String getFileName() {
    return header.noteName + ".hwn";
  }

  /**
   * 获取页下标
   */
  public int getPageIndex(String str) {
    return header.pages.indexOf(str);
  }

  /**
   * 更新修改日期
   */
  public void updateModifyTime() {
    header.lmTime = System.currentTimeMillis();
  }

  /**
   * 添加一次引用
   */
  public void addResource(String md5, String name) {
    if (resources == null) {
      resources = new HashMap<String, ResourceRef>();
    }
    // The first call for an md5 stores a ref with count 1 and this name. Later calls only
    // increment the count, so the name they pass is ignored.
    ResourceRef rf = resources.get(md5);
    if (rf == null) {
      rf = new ResourceRef();
      rf.refCount = 1;
      rf.md5 = md5;
      rf.name = name;
      resources.put(md5, rf);
    } else {
      rf.refCount++;
    }
  }

  public ResourceRef getResource(String md5) {
    return resources == null ? null: resources.get(md5);
  }

  /**
   * 释放一次引用
   */
  public boolean releaseResource(String md5) {
    if (resources != null) {
      ResourceRef rf = resources.get(md5);
      // The count is decremented first, and the entry is removed and true returned only when it
      // reaches zero or less. E.g. a count of 2 becomes 1 and returns false, and the next call
      // removes the entry and returns true; an unknown md5 returns false.
      if (rf != null && --rf.refCount <= 0) {
        resources.remove(md5);
        return true;
      }
    }
    return false;
  }

  public void upgradeVersion() {
    header.version = 2;
  }

  /**
   * 和笔记本{@link #basePath}拼接路径
   */
  public String resolvePath(String refPath) {
    // Joins with a single slash, e.g. basePath "/n" and refPath "p1" give "/n/p1".
    return basePath + "/" + refPath;
  }

  public NoteHeader getHeader() {
    return header;
  }

  public void setHeader(NoteHeader header) {
    this.header = header;
  }
}
