// Stand-in for the passport SDK's LoginAgreementAndPrivacy: the agreement text the sign-in screen
// shows, handed to it as a Parcelable option.
package com.xiaomi.passport.ui.license;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the agreement type, text and underline flag, set through Builder (underline true by
 * default) and parceled as type name, text, then 0 or 1, which CREATOR reads back in that order.
 */
public class LoginAgreementAndPrivacy implements Parcelable {
    public enum Type { APP_CUSTOM }

    public final Type type;
    public final String tripartiteAppCustomLicense;
    public final boolean isShowClinkLineUnderLine;

    private LoginAgreementAndPrivacy(Type type, String license, boolean underLine) {
        this.type = type;
        this.tripartiteAppCustomLicense = license;
        this.isShowClinkLineUnderLine = underLine;
    }

    public static class Builder {
        private final Type type;
        private String license;
        private boolean underLine = true;

        public Builder(Type type) {
            this.type = type;
        }

        public Builder setTripartiteAppCustomLicense(String license) {
            this.license = license;
            return this;
        }

        public Builder setIsShowClinkLineUnderLine(boolean underLine) {
            this.underLine = underLine;
            return this;
        }

        public LoginAgreementAndPrivacy build() {
            return new LoginAgreementAndPrivacy(type, license, underLine);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(tripartiteAppCustomLicense);
        dest.writeInt(isShowClinkLineUnderLine ? 1 : 0);
    }

    public static final Creator<LoginAgreementAndPrivacy> CREATOR = new Creator<LoginAgreementAndPrivacy>() {
        @Override
        public LoginAgreementAndPrivacy createFromParcel(Parcel in) {
            return new LoginAgreementAndPrivacy(Type.valueOf(in.readString()), in.readString(), in.readInt() != 0);
        }

        @Override
        public LoginAgreementAndPrivacy[] newArray(int size) {
            return new LoginAgreementAndPrivacy[size];
        }
    };
}
