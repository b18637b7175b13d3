/*
 * Receives the WeChat SDK callback intent, hands it to the WeChat auth provider registered under
 * that key if one is present, and closes itself at once.
 */
package com.xiaomi.passport.ui.sns

import android.app.Activity
import android.os.Bundle
import com.xiaomi.passport.ui.internal.PassportUI
import com.xiaomi.passport.ui.internal.WeChatAuthProvider

/**
 * 微信回调处理Activity
 */
class WXEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (PassportUI.getProvider("WECHAT_AUTH_PROVIDER") as? WeChatAuthProvider)
            ?.handleWxIntent(this, intent)
        finish()
    }
}
