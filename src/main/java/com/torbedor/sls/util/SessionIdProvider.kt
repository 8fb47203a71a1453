/*
 * Supplies the current ad session id as a String-returning function.
 */
package com.torbedor.sls.util

import com.torbedor.iReader.adThird.AdSession

internal object SessionIdProvider : () -> String {

    override fun invoke(): String {
        // Each call reads the id again rather than caching it.
        return AdSession.getSessionId()
    }

}
