package com.xiaomi.smartservice.im.utils;

/**
 * Receives repeated progress updates for one transfer; done marks the final call.
 */
public interface ProgressListener{

    /**
     * 实时更新传输进度
     * @param bytesRead 当前已经传输的字节数
     * @param contentLength 文件总共的字节数
     * @param done      是否传输完成
     */
    void onProgress(long bytesRead, long contentLength, boolean done);

}
