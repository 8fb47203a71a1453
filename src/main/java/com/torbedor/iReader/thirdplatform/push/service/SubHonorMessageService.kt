/*
 * Receives Honor push SDK callbacks. Only a token refresh is acted on: the token is logged,
 * wrapped in PushToken and passed to PushManager.updateToken.
 */
package com.torbedor.iReader.thirdplatform.push.service

import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg
import com.torbedor.iReader.thirdplatform.push.PushManager
import com.torbedor.iReader.thirdplatform.push.PushToken
import com.torbedor.iReader.tools.LOG

class SubHonorMessageService() : HonorMessageService() {

    companion object {
        const val TAG = "subHonorMessageService"
    }

    override fun onMessageReceived(msg: HonorPushDataMsg?) {

    }

    override fun onNewToken(pushToken: String?) {
        super.onNewToken(pushToken)
        LOG.I(TAG, "应用使用过程中，push通道切换为荣耀【$pushToken")
        // A null token is only logged, and nothing is forwarded.
        if (pushToken != null) {
            val extraMap = PushToken(pushToken)
            PushManager.getInstance().updateToken(extraMap)
        }
    }

}
