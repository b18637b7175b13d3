/*
 * Uploads a local file in two steps. First ImApiService.getPreSign returns a target URL, form
 * credentials and an access URL. Then OkHttp posts the file to that URL as a multipart form. The
 * listener receives progress while bytes are written, and then success or an error for a missing
 * file, an empty or failed pre-sign reply, a network failure or a bad status.
 */
package com.xiaomi.smartservice.im.utils;

import android.text.TextUtils;

import com.xiaomi.smartservice.im.api.http.ImApiService;
import com.xiaomi.smartservice.im.model.PreSignReq;
import com.xiaomi.smartservice.im.model.PreSignRes;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileUploader {
    private final ImApiService mImApiService;
    private final OkHttpClient mOkHttpClient;

    public FileUploader(ImApiService apiService, OkHttpClient httpClient) {
        this.mImApiService = apiService;
        this.mOkHttpClient = httpClient;
    }

    public interface FileUploadListener {
        void onProgress(float progress);

        void onSuccess(String fileAccessUrl, String filePath);

        void onError(Exception exception);
    }

    /**
     * Returns before the upload finishes; results reach the caller only through the listener.
     */
    public void uploadFile(String filePath, final FileUploadListener listener) {
        File file = new File(filePath);
        // A missing file is reported synchronously on the caller's thread, before any network
        // request.
        if (!file.exists()) {
            listener.onError(new Exception("file not exists: " + filePath));
            return;
        }
        final String fileName = file.getName();
        PreSignReq preSignReq = new PreSignReq();
        preSignReq.setFileName(fileName);
        // The pre-sign call runs on the io scheduler and its result is delivered on the main
        // thread, so the form building below runs there.
        mImApiService.getPreSign(preSignReq)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(preSignRes -> {
                            LogUtil.i("getPreSign return: " + preSignRes);
                            // A null reply, or one without data, becomes onError with the reply's
                            // toString in the message.
                            if (preSignRes != null
                                    && preSignRes.getData() != null) {
                                PreSignRes preSignData = preSignRes.getData();
                                // The file part is added first under the name file; key,
                                // AWSAccessKeyId, policy and signature are copied from the
                                // pre-sign data.
                                MultipartBody.Builder builder = new MultipartBody.Builder()
                                        .setType(MultipartBody.FORM)
                                        .addFormDataPart("file", fileName,
                                                RequestBody.create(MediaType.parse("multipart/form-data"), file))
                                        .addFormDataPart("key", preSignData.getFileName())
                                        .addFormDataPart("AWSAccessKeyId", preSignData.getAccessKeyId())
                                        .addFormDataPart("policy", preSignData.getPolicy())
                                        .addFormDataPart("signature", preSignData.getSignature());
                                // content-type is sent only when the pre-sign data names one; a
                                // null or empty value leaves the part out.
                                if (!TextUtils.isEmpty(preSignData.getContentType())) {
                                    builder.addFormDataPart("content-type", preSignData.getContentType());
                                }
                                String url = preSignData.getPreSignUri();
                                final String fileAccessUrl = preSignData.getAccessUrl();
                                MultipartBody requestBody = builder.build();
                                // Progress is bytesWritten divided by contentLength as a float, so
                                // 512 of 2048 bytes reports 0.25; the done flag is not passed on.
                                Request request = new Request.Builder()
                                        .url(url)
                                        .post(new UploadProgressRequestBody(requestBody,
                                                (bytesWritten, contentLength, done) ->
                                                        listener.onProgress(bytesWritten * 1f / contentLength)))
                                        .build();
                                // enqueue sends the request asynchronously, so onFailure and
                                // onResponse run on an OkHttp thread, not the main thread.
                                mOkHttpClient.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        LogUtil.e("file upload error: " + e.getMessage());
                                        listener.onError(e);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // The response body is read fully here just to log it.
                                        // onSuccess returns the access URL from the pre-sign step,
                                        // not data from this response; an error status is reported
                                        // as an error.
                                        LogUtil.i("file upload response: " + response.body().string());
                                        // isSuccessful is true only for codes 200 to 299, so a 204
                                        // leads to onSuccess and a 403 to onError.
                                        if (!response.isSuccessful()) {
                                            listener.onError(new Exception("上传文件失败：" + response));
                                            return;
                                        }
                                        listener.onSuccess(fileAccessUrl, filePath);

                                    }
                                });
                            } else {
                                listener.onError(new Exception("上传文件失败：" + preSignRes));
                            }
                        }, throwable -> {
                            // Errors from the pre-sign call are wrapped in a plain Exception, so
                            // the listener sees the original error only as its cause.
                            throwable.printStackTrace();
                            listener.onError(new Exception(throwable));
                            LogUtil.e("upload file error: " + throwable.getLocalizedMessage());
                        }
                );
    }
}
