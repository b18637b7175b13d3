/*
 * Getter-only response with no setters or constructor, so every field stays null unless filled
 * from outside this class.
 */
package com.xiaomi.smartservice.im.model;

/**
 * Form data for the direct upload to preSignUri; the file is then served at accessUrl.
 */
public class PreSignRes {
    private String fileName;
    /**
     * accessKeyId, policy, signature and contentType are each returned as given, with no check in
     * this class.
     */
    private String accessKeyId;
    private String policy;
    private String signature;
    private String contentType;
    private String preSignUri;
    private String accessUrl;

    public String getFileName() {
        return fileName;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getPolicy() {
        return policy;
    }

    public String getSignature() {
        return signature;
    }

    public String getContentType() {
        return contentType;
    }

    public String getPreSignUri() {
        return preSignUri;
    }

    public String getAccessUrl() {
        return accessUrl;
    }
}
