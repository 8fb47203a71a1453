/*
 * Wraps the client-data map from ClientDataUtil.buildClientData in an upload task under the name
 * "client". After a successful upload it records a freshly computed client signature.
 */
package zalverel.upload;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.tools.LOG;

public class ClientDataEvent extends UploadTask {

    public ClientDataEvent() {
        super("client", ClientDataUtil.buildClientData());
    }

    @Override
    public void onUploadSuccess() {
        LOG.d("ClientData Upload success");
        // The signature is recomputed here at success time rather than taken from the sent map, so
        // it reflects the version, channel and user values current at this moment.
        String sign = ClientDataUtil.getClientSign(BEvent.getAppContext());
        SPHelperTemp.getInstance().setString(UploadConfig.KEY_CLIENT_DATA_SIGN, sign);
    }

    @Override
    public void onUploadFailure() {

    }
}
