/*
 * Callback through which addAccount reports login success, or a failure code and message.
 */
package com.xiaomi.rn.passportsdk;

interface OnAddAccount {
    void success();
    void fail(int code, String message);
}
