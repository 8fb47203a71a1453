package zalverel.swfBgxXNac;

import android.view.View;

/**
 * 主题属性基类
 * 部分属性值是基于其他属性的, 如尺寸大小值
 * 需要先执行非尺寸大小属性的更新, 再执行尺寸大小属性的更新.
 *
 */
public abstract class ThemeAttr {

    /** 属性键值类型 */
    public static final String TYPE_COLOR = "color";
    public static final String TYPE_DRAWABLE = "drawable";
    public static final String TYPE_DIMEN = "dimen";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_BOOL = "bool";

    /** 属性名 */
    public String name;
    /** 对应值资源 key 值 */
    public String key;
    /** 对应值对应的资源类型*/
    public String attrType;
    /** 值对应 resource id */
    public int resId;
    /** 与主题模式按位与的掩码 */
    public int modeMask;

    /**
     * 作用于每个属性, 子类覆盖
     *
     * @param view view
     * @param changeTheme 是否是主题包更换
     */
    public abstract void apply(View view, boolean changeTheme);


    /**
     * Size attributes override this to return true, so callers can apply them after the other
     * attributes, whose values they may depend on.
     */
    public boolean isDimension() {
        return false;
    }
}
