/*
 * Routes taps on Umeng push notifications to PushDispatcher. Both the open-activity hook and the
 * custom-action hook end in dealWithCustomAction. That method pulls the "msg" extra from the
 * message and hands it to handleVendorPushClick. A single shared instance is exposed through
 * INSTANCE and getInstance.
 */
package app.push2;

import android.content.Context;

import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.tools.LOG;

import zalverel.push.PushDispatcher;

import java.util.Map;

public class PushClickHandler extends UmengNotificationClickHandler {

    public static final String  TAG = "UmengPushAgent.PushUmengClickHandler";
    public static PushClickHandler INSTANCE = new PushClickHandler() ;

    public static PushClickHandler getInstance(){
        return INSTANCE ;
    }

    @Override
    public void openActivity(Context context, UMessage msg) {
        LOG.I(TAG, "====== openActivity ======");
    	// Opening an activity is delegated to the same custom-action path instead of being done
    	// here.
    	this.dealWithCustomAction(context, msg);
    }

    @Override
    public void dealWithCustomAction(Context context, UMessage msg) {
        LOG.I(TAG, "====== dealWithCustomAction ======");

        if(msg == null){
            LOG.E(TAG, "uMessage is null");
            return;
        }

        // Stays null when extras are absent or lack a "msg" key, and the dispatcher is still
        // called with that null.
        String pushMessage = null ;
        Map<String, String> extraParams = msg.extra ;
        if (extraParams != null) {
            for(Map.Entry<String, String> e: extraParams.entrySet()){
                String key = e.getKey() ;
                String value = e.getValue() ;
                LOG.I(TAG, "extra -> key= " + key);
                if ("msg".equals(key)){
                    LOG.I(TAG, "pushMessage valid");
                    pushMessage = value ;
                }
            }
        } else {
            LOG.E(TAG, "uMessage extra is null");
        }

        // Exceptions from dispatching are logged here and not passed back to the push SDK.
        try {
            PushDispatcher.handleVendorPushClick(context, pushMessage, "");
        } catch (Exception e) {
            LOG.E(TAG, "处理厂商通道push发生错误：\n" + e.getMessage());
            e.printStackTrace();
        }
    }
}
