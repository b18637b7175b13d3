/*
 * Request holding only a file name, set through its one setter.
 */
package com.xiaomi.smartservice.im.model;

public class PreSignReq {
    private String fileName;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
