// Stand-in for the passport SDK's AgreementAndPrivacyHelper: where the account's own user
// agreement and privacy policy are published.
package com.xiaomi.passport.ui.license;

public class AgreementAndPrivacyHelper {
    public static String getUserAgreementUrl() {
        return "https://docs.example/account/user-agreement.html";
    }

    public static String getUserPrivacyUrl() {
        return "https://docs.example/account/privacy-policy.html";
    }
}
