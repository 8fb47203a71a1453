/*
 * Forwards every DocOpener call unchanged to the opener given at construction, adding no state or
 * checks of its own; setOpener stores its opener behind this class.
 */
package app.docopen;

public class DocOpenerWrapper implements DocOpener {

    /**
     * Must be non-null: each method dereferences it, so a null here fails on the first call and
     * not at construction.
     */
    public final DocOpener opener;

    public DocOpenerWrapper(DocOpener opener) {
        this.opener = opener;
    }

    @Override
    public void setSendCloseBroad(boolean sendCloseBroad) {
        opener.setSendCloseBroad(sendCloseBroad);
    }

    @Override
    public void setZoom(int wpsZoom) {
        // Passes the raw integer through, so any scaling happens in the wrapped opener.
        opener.setZoom(wpsZoom);
    }

    @Override
    public boolean openFile(String filePath) {
        // The result is whatever the wrapped opener reports, for example false from WpsDocOpener
        // when the file does not exist.
        return opener.openFile(filePath);
    }

    @Override
    public void setClearTrace(boolean clearTrace) {
        opener.setClearTrace(clearTrace);
    }

    @Override
    public void setThirdPackage(String thirdPackage) {
        opener.setThirdPackage(thirdPackage);
    }

    @Override
    public void setOffsetY(int offsetY) {
        opener.setOffsetY(offsetY);
    }

    @Override
    public void setClearBuffer(boolean clearBuffer) {
        opener.setClearBuffer(clearBuffer);
    }

    @Override
    public void setClearFile(boolean clearFile) {
        opener.setClearFile(clearFile);
    }

    @Override
    public void setSendSaveBroad(boolean sendSaveBroad) {
        opener.setSendSaveBroad(sendSaveBroad);
    }

    @Override
    public void setOpenMode(int openMode) {
        opener.setOpenMode(openMode);
    }

    @Override
    public void setAutoJump(boolean autoJump) {
        opener.setAutoJump(autoJump);
    }

    @Override
    public void setOffsetX(int offsetX) {
        opener.setOffsetX(offsetX);
    }

    @Override
    public void setReadPercent(float readPercent) {
        opener.setReadPercent(readPercent);
    }

    @Override
    public void setSavePath(String savePath) {
        opener.setSavePath(savePath);
    }
}
