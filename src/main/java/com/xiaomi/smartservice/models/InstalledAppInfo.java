/*
 * Plain mutable record of an installed app: its display name, package name and version code, with
 * a getter and setter for each. The version code is kept as a String rather than a number.
 */
package com.xiaomi.smartservice.models;

/**
 * 已安装应用信息
 */
public class InstalledAppInfo {
    private String appName;
    private String pkgName;
    private String versionCode;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }
}
