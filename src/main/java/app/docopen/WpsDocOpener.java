/*
 * Builds and starts an explicit view intent to an external office viewer. Each setter only stores
 * a field. openFile reads all the fields at call time, packs them into a Bundle under the WpsKeys
 * names and launches the viewer's start activity with the file's URI. The helper keeps one shared
 * instance, so values that a caller does not reset, such as savePath or clearFile, carry over to
 * later opens.
 */
package app.docopen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

/**
 * 通过WPS打开文档
 */

public class WpsDocOpener implements DocOpener {

    public final Context context;

    /**
     * Scale factor sent as the view scale; setZoom stores a percentage divided by 100.
     */
    public float zoom = 1.0f;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Overwritten by each openFile call with the path being opened.
     */
    public String filePath = "";

    public WpsDocOpener(Context context) {
        this.context = context;
    }

    public int openMode = DocOpener.modeNormal;
    public boolean sendSaveBroad = false;
    public boolean sendCloseBroad = false;
    public String thirdPackage = "";
    public boolean clearBuffer = false;
    public boolean clearTrace = false;
    public boolean clearFile = false;
    public float readPercent = 0;
    public boolean autoJump = false;
    public String savePath = "";

    @Override
    public void setSendCloseBroad(boolean sendCloseBroad) {
        this.sendCloseBroad = sendCloseBroad;
    }

    /**
     * Takes a percentage: 150 becomes 1.5f, and 100 gives the default 1.0f.
     */
    public void setZoom(int i) {
        this.zoom = i / (float) 100;
    }

    @Override
    public boolean openFile(String filePath) {
        this.filePath = filePath;
        File file = new File(this.filePath);
        // A file that does not exist fails here, before any intent is built, so no launch is
        // attempted.
        if (!file.exists()) {
            return false;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The mode is sent as its name from modeName, not as its number.
        bundle.putString(WpsKeys.openMode, modeName(openMode));
        bundle.putBoolean(WpsKeys.sendSaveBroad, sendSaveBroad);
        bundle.putBoolean(WpsKeys.sendCloseBroad, sendCloseBroad);
        bundle.putString(WpsKeys.thirdPackage, thirdPackage);
        bundle.putBoolean(WpsKeys.clearBuffer, clearBuffer);
        bundle.putBoolean(WpsKeys.clearTrace, clearTrace);
        bundle.putBoolean(WpsKeys.clearFile, clearFile);
        bundle.putBoolean(WpsKeys.autoJump, autoJump);
        // The stored progress is the fraction OfficeCloseReceiver made of the viewer's percentage,
        // so it goes back as that percentage; the scale and offsets go as they came.
        bundle.putFloat(WpsKeys.viewProgress, readPercent * 100);
        bundle.putFloat(WpsKeys.viewScale, zoom);
        bundle.putInt(WpsKeys.viewScrollX, offsetX);
        bundle.putInt(WpsKeys.viewScrollY, offsetY);

        // The save path is sent only when set, so the default empty string leaves the key out.
        if (!TextUtils.isEmpty(savePath)) {
            bundle.putString(WpsKeys.savePath, savePath);
        }

        // NEW_TASK is needed for the fallback below that starts from the stored context, which may
        // not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName(WpsKeys.getWpsPackage(), WpsKeys.preStartActivity);

        // From Android N on, file URIs cannot be passed to other apps, so the file is sent as a
        // FileProvider content URI with a read grant. getUriForFile throws
        // IllegalArgumentException when the file lies outside the provider's configured paths, and
        // that aborts the open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = null;
            try {
                uri = FileProvider.getUriForFile(context, "com.vellelor.cata.bkyd.provider", file);
                intent.setData(uri);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
                return false;
            }
        } else {
            intent.setData(Uri.fromFile(file));
        }
        intent.putExtras(bundle);
        try {
            // With a current activity, the viewer is started for a result so the result comes back
            // to that activity; otherwise the stored context starts it.
            if (APP.getCurrActivity() != null) {
                APP.getCurrActivity().startActivityForResult(intent, 8464);
            } else {
                context.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            LOG.e(e);
            return false;
        }
    }

    @Override
    public void setClearTrace(boolean open) {
        this.clearTrace = open;
    }

    @Override
    public void setThirdPackage(String thirdPackage) {
        this.thirdPackage = thirdPackage;
    }

    @Override
    public void setOffsetY(int mOffsetY) {
        this.offsetY = mOffsetY;
    }

    @Override
    public void setClearBuffer(boolean clearBuffer) {
        this.clearBuffer = clearBuffer;
    }

    @Override
    public void setClearFile(boolean clearFile) {
        this.clearFile = clearFile;
    }

    @Override
    public void setSendSaveBroad(boolean send) {
        this.sendSaveBroad = send;
    }

    /**
     * 打开模式：modeNormal、modeReadOnly、modeReadMode、modeSaveOnly
     */
    public void setOpenMode(int openMode) {
        this.openMode = openMode;
    }

    @Override
    public void setAutoJump(boolean autoJump) {
        this.autoJump = autoJump;
    }

    public void setOffsetX(int mOffsetX) {
        this.offsetX = mOffsetX;
    }

    @Override
    public void setReadPercent(float readPercent) {
        this.readPercent = readPercent;
    }

    @Override
    public void setSavePath(String savePath) {
        this.savePath = savePath;

    }


    /**
     * Maps an open-mode constant to its name; any value other than 1 to 3, including modeNormal,
     * yields "Normal".
     */
    private String modeName(int openMode) {
        String name = "Normal";
        switch (openMode) {
            case DocOpener.modeReadOnly:
                name = "ReadOnly";
                break;
            case DocOpener.modeReadMode:
                name = "ReadMode";
                break;
            case DocOpener.modeSaveOnly:
                name = "SaveOnly";
                break;
            default:
                break;
        }
        return name;
    }
}
