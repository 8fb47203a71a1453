/*
 * Plain data holder for one bullet comment; fastjson maps each public field to and from the JSON
 * key named in its JSONField annotation, so renaming a field keeps the wire name. The constants
 * define four type codes, 0 to 3, and a bracketed author label.
 */
package zalverel.danmu2;

import com.alibaba.fastjson.annotation.JSONField;

public class BulletComment {
    @JSONField(name = "avatar")
    public String avatar;
    @JSONField(name = "bookId")
    public String bookId;
    @JSONField(name = "bookPage")
    public String bookPage;
    @JSONField(name = "bulletId")
    public String bulletId;
    @JSONField(name = "chapterId")
    public String chapterId;
    @JSONField(name = "userNick")
    public String userNick;
    @JSONField(name = "content")
    public String content;
    @JSONField(name = "type")// 弹幕类型，取值见 TYPE_* 常量
    public int type;
    @JSONField(name = "arc")
    public int arc;


    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_AUTHOR = 1;
    public static final int TYPE_OFFICAL = 2;
    public static final int TYPE_MINE = 3;
    public static final String AUTHOR = "「作者」";

}
