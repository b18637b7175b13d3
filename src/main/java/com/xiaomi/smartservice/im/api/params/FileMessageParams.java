/*
 * Holds the file path, recipient, message uuid and extension for a file-type send.
 */
package com.xiaomi.smartservice.im.api.params;

public class FileMessageParams {
    private String filePath;
    private String toUid;
    /**
     * The extension is stored as given; nothing here derives it from filePath.
     */
    private String extension ;
    private String msgUuid;

    /**
     * Argument order is path, toUid, msgUuid, extension, unlike the field order. All four are
     * Strings, so swapping msgUuid and extension compiles silently.
     */
    public FileMessageParams(String filePath,String toUid,String msgUuid,String extension){
        this.filePath = filePath;
        this.toUid = toUid;
        this.msgUuid = msgUuid;
        this.extension = extension;
    }

    public String getMsgUuid() {
        return msgUuid;
    }

    public void setMsgUuid(String msgUuid) {
        this.msgUuid = msgUuid;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getToUid() {
        return toUid;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
