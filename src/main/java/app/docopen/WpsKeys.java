/*
 * Holds the extra names that WpsDocOpener puts into the launch Bundle, plus the package and
 * activity that the launch intent targets explicitly. The string values are what the viewer reads,
 * so changing one changes what the viewer receives.
 */
package app.docopen;

public class WpsKeys {

    /**
     * 打开模式
     *
     * "ReadOnly"
     * "ReadMode"
     * */
    public static final String openMode = "OpenMode";

    /**
     * 保存路径
     * */
    public static final String savePath = "SavePath";

    /**
     * 退出文档后，发送广播
     * */
    public static final String sendCloseBroad = "SendCloseBroad";

    /**
     * 保存文件后，发送广播
     * */
    public static final String sendSaveBroad = "SendSaveBroad";

    /**
     * 第3方应用包名
     * */
    public static final String thirdPackage = "ThirdPackage";

    /**
     * 清除缓存
     * */
    public static final String clearBuffer = "ClearBuffer";

    /**
     * 清除阅读记录
     * */
    public static final String clearTrace = "ClearTrace";

    /**
     * 清除文档
     * */
    public static final String clearFile = "ClearFile";

    /**
     * 阅读进度
     * */
    public static final String viewProgress = "ViewProgress";

    /**
     * 自动跳转
     * */
    public static final String autoJump = "AutoJump";


    /**
     * 文档缩放值
     * */
    public static final String viewScale = "ViewScale";

    /**
     * 水平滚动偏移
     * */
    public static final String viewScrollX = "ViewScrollX";

    /**
     * 垂直滚动偏移
     * */
    public static final String viewScrollY = "ViewScrollY";

    /**
     * Explicit target of the launch; if this package is not installed, openFile catches
     * ActivityNotFoundException and returns false.
     */
    public static final String wpsPackage = "cn.wps.moffice_eng";
    public static final String preStartActivity = "cn.wps.moffice.documentmanager.PreStartActivity2";

    /**
     * Returns the fixed package constant; openFile reads the package through this method.
     */
    public static String getWpsPackage() {
        return wpsPackage;
    }

    public static final String closeFile = "CloseFile";

}
