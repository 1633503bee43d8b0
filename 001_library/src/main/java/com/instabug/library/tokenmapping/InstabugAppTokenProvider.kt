/*
 * Supplies request authorisation with the SDK's current app token, read again on every call.
 */
package com.instabug.library.tokenmapping

import com.instabug.library.Instabug
import com.instabug.library.networkv2.request.AppTokenProvider

class InstabugAppTokenProvider : AppTokenProvider {
    override fun getAppToken(): String? {
        return Instabug.getAppToken()
    }
}
