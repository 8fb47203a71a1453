/*
 * Contract for launching a document in an external viewer: callers set launch options through the
 * setters, then call openFile, which reports whether the launch went ahead.
 */
package app.docopen;

/**
 * 打开文档，支持WPS
 */

public interface DocOpener {

    /**
     * Open modes accepted by setOpenMode.
     */
    int modeNormal = 0;
    int modeReadOnly = 1;
    int modeReadMode = 2;
    int modeSaveOnly = 3;

    void setSendCloseBroad(boolean b);

    void setZoom(int i);

    boolean openFile(String filePath);

    void setClearTrace(boolean open);

    void setThirdPackage(String thirdPackage);

    void setOffsetY(int mOffsetY);

    void setClearBuffer(boolean clearBuffer);

    void setClearFile(boolean clearFile);

    void setSendSaveBroad(boolean send);

    void setOpenMode(int openMode);

    void setAutoJump(boolean autoJump);

    void setOffsetX(int mOffsetX);

    void setReadPercent(float readPercent);

    void setSavePath(String savePath);
}
