package com.torbedor.iReader.message.data;

import java.io.Serializable;
import java.util.List;

/**
 * One message of the message centre: text, icon, link, source, read state, time, type and the
 * style that shows it (e.g. "msg_group", "subscribe", "division"), with its extra data and the
 * title and content made ready for display.
 */
public class MsgItemData extends BaseHolderBean implements Serializable {

    /**
     * Extra data of a message (the book, the people, pictures).
     */
    public static class MsgExt implements Serializable {
        public String bookName;
        public String bookId;
        public List<String> avatarList;
        public String avatar;
        public String picUrl;
        public String suffix;
        public String prefix;
        public String source;
        public String nick;
        public String authorName;
        public String bannerUrl;
        public boolean isAuthor;
    }

    private String id;
    private String title;
    private String content;
    private String icon;
    private String url;
    private String source;
    /**
     * 1 read, 0 not.
     */
    private int isRead;
    private String publishTime;
    private String type;
    private String style;
    private MsgExt ext;
    // Display forms of title and content; not kept in the saved state (the plain text shows then).
    private transient CharSequence titleFormat;
    private transient CharSequence contentFormat;
    private boolean selected;

    @Override
    public String getStyleName() {
        return style;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public MsgExt getExt() {
        return ext;
    }

    public void setExt(MsgExt ext) {
        this.ext = ext;
    }

    public CharSequence getTitleFormat() {
        return titleFormat;
    }

    public void setTitleFormat(CharSequence titleFormat) {
        this.titleFormat = titleFormat;
    }

    public CharSequence getContentFormat() {
        return contentFormat;
    }

    public void setContentFormat(CharSequence contentFormat) {
        this.contentFormat = contentFormat;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
