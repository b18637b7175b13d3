package com.xiaomi.smartservice.im.model;

import java.util.List;

/**
 * Looks up several users at once; the answer keys each one as "uid:appId".
 */
public class UInfoGetReq {
    private List<UInfoParam> uids;

    public UInfoGetReq(List<UInfoParam> uids) {
        this.uids = uids;
    }

    public static class UInfoParam {
        private String uid;
        private short appId;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public short getAppId() {
            return appId;
        }

        public void setAppId(short appId) {
            this.appId = appId;
        }
    }
}
