/*
 * Uploads local files to a fixed OSS bucket and reports progress and the object's public URL
 * through an UploadCallback. The constructor builds one OSS client with a plain-text key
 * credential provider, 15-second connection and socket timeouts, at most 5 concurrent requests and
 * 2 retries. getInstance keeps that client for the life of the process. upload runs asynchronously
 * and passes the final result to the caller's thread through a Handler, while progress calls go
 * straight to the callback without it.
 */
package com.my.texttomp3.bl.export;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.my.texttomp3.R;
import com.my.util.DateUtils;

public class OssUploader {
    private static OssUploader instance;
    Context context;
    private OSS ossClient;
    /**
     * Holds only the most recent upload's task, so cancelUpload acts on that one.
     */
    private OSSAsyncTask<?> uploadTask;

    public OssUploader(Context context) {
        this.context = context;
        OSSPlainTextAKSKCredentialProvider credentialProvider;
        credentialProvider = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数

        String endpoint = "http://oss-cn-qingdao.aliyuncs.com";
        ossClient = new OSSClient(context, endpoint, credentialProvider, conf);
    }

    /**
     * Builds the client once; later calls only swap the context used to read the error string.
     */
    public static synchronized OssUploader getInstance(Context context) {
        if (instance == null) {
            instance = new OssUploader(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Example key: subPath mp3, fileName abc and extension mp3 give
     * android/mp3/<DateUtils.getDate()>/abc.mp3. The reported URL is the bucket host plus that
     * key, and it is passed to callback even on failure.
     */
    public void upload(String path, String subPath, String fileName, String extension, String mimeType, UploadCallback callback) {
        String objectKey = String.format("android/%s/%s/%s.%s", subPath, DateUtils.getDate(), fileName, extension);
        String ossUrl = "http://text2mp3.oss-cn-qingdao.aliyuncs.com/" + objectKey;

        PutObjectRequest put = new PutObjectRequest("text2mp3", objectKey, path);

        ObjectMetadata metadata = new ObjectMetadata();
        // A null mimeType falls back to the generic binary type.
        if (null == mimeType) mimeType = "application/octet-stream";
        metadata.setContentType(mimeType);
        put.setMetadata(metadata);

        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                // Progress is reported as a fraction of the total, so 512 of 2048 bytes reports
                // 0.25.
                callback.onProgress((float) currentSize / (float) totalSize);
            }
        });

        // Binds to the calling thread's Looper, so upload must be called on a thread that has one;
        // onResult then runs on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        callback.onResult(true, "success", ossUrl);
                        break;
                    case 1:
                        callback.onResult(false, context.getString(R.string.network_error), ossUrl);
                        break;
                    default:
                        break;
                }
            }
        };

        uploadTask = ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");

                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());

                }
                // Every failure, whether client or service, reaches the callback as the same
                // network_error message.
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Cancels only the task started by the latest upload call.
     */
    public void cancelUpload() {
        uploadTask.cancel();
    }
}
