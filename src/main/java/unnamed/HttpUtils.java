/*
 * Wraps one shared OkHttp client in static helpers for form posts, GETs with query strings, byte
 * downloads, progress-reporting uploads and file downloads. Every OkHttp request passes through
 * execute, which hands each response to the single static ResponseCallback, if one is set, before
 * the caller sees it. String helpers return failMessage instead of throwing when a request fails
 * or the status is not 2xx, and the byte or Response helpers return null in those cases. Upload
 * progress is counted in a forwarding sink and posted to the main thread, while downloadFile
 * reports through a DownloadCallback on the calling thread. loadBitmap alone uses
 * HttpURLConnection and so skips the client and the callback.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalsalix.base.download.DownloadCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class HttpUtils {

    /**
     * Shared by every OkHttp helper, so the 15-second connect, read and write limits hold for all
     * of them; a stall past the limit surfaces as an IOException in the helper's catch block.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Sentinel returned by the String request helpers on failure, so callers compare against it;
     * because it is a public mutable static, reassigning it changes what all later failures
     * return.
     */
    public static String failMessage = "http_client_fail";
    /**
     * One process-wide hook set by setCallback; each call replaces the previous one, and null
     * turns it off.
     */
    private static ResponseCallback callback;


    /**
     * Runs the call synchronously on the current thread, so on Android it must not be called from
     * the main thread. The callback sees the response before the caller, so it must not read or
     * close the body the caller still needs.
     */
    public static Response execute(Request request) throws IOException{
        Response ret = client.newCall(request).execute();
        if(callback != null){
            callback.onResponse(ret);
        }

        return ret;
    }


    /**
     * Streams file f with fileType as its media type, and adds each params entry as a request
     * header rather than a form field. Any exception, including a failed request, is swallowed and
     * null is returned, so null is the only failure signal.
     */
    public static Response uploadFile(String url,File f,String fileType,Map<String,String> params,ProgressFileEntity.PercentListener delegate) {
        Response ret = null;

        try {
            final RequestBody fileBody = RequestBody.create(MediaType.parse(fileType), f);

            ProgressRequestBody requestBody = new ProgressRequestBody(fileBody,delegate);

            Request.Builder builder = new Request.Builder();

            if(params != null){
                for(String key : params.keySet()){
                    builder.addHeader(key,params.get(key));
                }
            }

            // The progress-wrapped body goes out with PUT, while uploadBytes POSTs its body
            // instead.
            ret = execute(builder.url(url).put(requestBody).build());
        } catch (Exception e) {

        }
        return ret;
    }


    /**
     * Same as uploadFile but for an in-memory byte array; params again become headers, and any
     * exception yields null.
     */
    public static Response uploadBytes(String url,byte[] bytes,String fileType,Map<String,String> params,ProgressFileEntity.PercentListener listener){
        Response ret = null;

        try {
            final RequestBody requestBody = RequestBody.create(MediaType.parse(fileType), bytes);

            ProgressRequestBody body = new ProgressRequestBody(requestBody,listener);
            Request.Builder builder = new Request.Builder();

            if(params != null){
                for(String key : params.keySet()){
                    builder.addHeader(key,params.get(key));
                }
            }

            ret = execute(builder.url(url).post(body).build());
        } catch (Exception e) {

        }

        return ret;
    }


    /**
     * Passes the content type and length through to the wrapped body and only intercepts the
     * write, so progress can be counted while the bytes sent stay the same.
     */
    private static class ProgressRequestBody extends RequestBody {

        private final RequestBody delegate;
        private final ProgressFileEntity.PercentListener listener;


        public ProgressRequestBody(RequestBody requestBody, ProgressFileEntity.PercentListener delegate) {
            this.delegate = requestBody;
            this.listener = delegate;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override public void writeTo(BufferedSink sink) throws IOException {
            // Each writeTo builds a fresh ProgressSink, so the count starts again at zero if
            // OkHttp writes the body a second time.
            BufferedSink bufferedSink = Okio.buffer(new ProgressSink(sink));
            delegate.writeTo(bufferedSink);
            // Flushing pushes out bytes still held in the local buffer; without it, the tail of
            // the body could stay unwritten and uncounted.
            bufferedSink.flush();
        }



        protected final class ProgressSink extends ForwardingSink {
            /**
             * Running total of bytes handed to the real sink during one writeTo call.
             */
            private int bytesWritten = 0;

            public ProgressSink(Sink delegate) {
                super(delegate);
            }

            /**
             * Bytes are written first and counted after, so a progress update always describes
             * data already passed to the underlying sink.
             */
            @Override public void write(Buffer source, long byteCount) throws IOException {
                if (listener == null) {
                    super.write(source, byteCount);
                } else {
                    super.write(source, byteCount);
                    bytesWritten += byteCount;
                    if (listener != null) {
                        // A new Handler on the main looper runs onPercent on the main thread, so
                        // the listener can update views. The runnable reads bytesWritten only when
                        // it runs, so that value may already include later writes.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                int percent;
                                try {
                                    // Widening to long before multiplying keeps bytesWritten * 100
                                    // from overflowing int: with 512 of 2048 bytes written, the
                                    // result is 51200 / 2048 = 25.
                                    percent = (int) ((long) bytesWritten * 100 / ProgressRequestBody.this.contentLength());
                                    listener.onPercent(percent);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }
    }


    /**
     * Returns failMessage without sending anything when sessionId is empty. params are posted as
     * a form, and sessionId is sent as the xsid header.
     */
    public static String postWithSession(String url, Map<String,String> params,String sessionId) {
        String ret = failMessage;

        if(TextUtils.isEmpty(sessionId)){
            return ret;
        }

        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            if(params != null){
                for(String key : params.keySet()){
                    formBuilder.add(key,params.get(key));
                }
            }

            Request req = new Request.Builder()
                    .url(url)
                    .addHeader("xsid", sessionId)
                    .post(formBuilder.build())
                    .build();

            Response response = execute(req);

            // A non-2xx status leaves ret as failMessage and the body is never read; string()
            // reads the whole body into memory and closes it.
            if(response.isSuccessful()){
                ret = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        return ret;
    }

    public static String getWithParams(String url,Map<String,String> params){
        StringBuffer sb = new StringBuffer();

        sb.append(url);

        for(String key:params.keySet()){
            sb.append(key);
            sb.append("=");

            try {
                sb.append(URLEncoder.encode(params.get(key),"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                sb.append(params.get(key));
            }

            sb.append("&");

        }

        String temp = sb.toString();

        // Drops the trailing & the loop adds after the last pair; with an empty map, a & that ends
        // url itself is the one removed.
        if(temp != null && temp.endsWith("&")){
            temp = temp.substring(0,temp.length() - 1);
        }

        return get(temp);
    }


    /**
     * Builds the query the same way as getWithParams, but returns the raw body bytes from
     * getBytes, or null on failure.
     */
    public static byte[] getBytesWithParams(String url,Map<String,String> params){
        StringBuffer sb = new StringBuffer();

        sb.append(url);

        for(String key:params.keySet()){
            sb.append(key);
            sb.append("=");

            try {
                sb.append(URLEncoder.encode(params.get(key),"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                sb.append(params.get(key));
            }

            sb.append("&");

        }

        String temp = sb.toString();

        if(temp != null && temp.endsWith("&")){
            temp = temp.substring(0,temp.length() - 1);
        }

        return getBytes(temp);
    }


    /**
     * params are posted as a form body; a null map posts an empty form.
     */
    public static String postForm(String url, Map<String,String> params){
        String ret = failMessage;
        try {

            FormBody.Builder formBuilder = new FormBody.Builder();
            if(params != null){
                for(String key : params.keySet()){
                    formBuilder.add(key,params.get(key));
                }
            }

            Request req = new Request.Builder()
                    .url(url)
                    .post(formBuilder.build())
                    .build();

            // execute throws IOException on a network failure or timeout; it is caught below, so
            // the caller only ever sees failMessage.
            Response response = execute(req);

            if(response.isSuccessful()){
                ret = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;

    }

    /**
     * name and value are sent as a request header, and params are posted as a form.
     */
    public static String postFormWithField(String url,String name,String value,Map<String,String> params){
        String ret = failMessage;

        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            if(params != null){
                for(String key : params.keySet()){
                    formBuilder.add(key,params.get(key));
                }
            }


            Request req = new Request.Builder()
                    .url(url)
                    .addHeader(name,value)
                    .post(formBuilder.build())
                    .build();

            Response response = execute(req);

            if(response.isSuccessful()){
                ret = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Returns the body as text for a 2xx status; any other status or an IOException yields
     * failMessage.
     */
    public static String get(String url){
        String ret = failMessage;
        try {

            Request req = new Request.Builder()
                    .url(url)
                    .build();

            Response response = execute(req);

            if(response.isSuccessful()){
                ret = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Returns the whole body as a byte array held in memory for a 2xx status, and null otherwise.
     */
    public static byte[] getBytes(String url){
        byte[] bytes = null;

        try {

            Request req = new Request.Builder()
                    .url(url)
                    .build();

            Response response = execute(req);

            if(response.isSuccessful()){
                bytes = response.body().bytes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Returns the live response only for a 2xx status, with its body still unread, so the caller
     * must read or close it. Otherwise the response is dropped and null is returned, as it is on
     * an IOException.
     */
    public static Response getResponse(String url){
        Response response = null;

        try {

            Request req = new Request.Builder()
                    .url(url)
                    .build();

            response = execute(req);

            if(!response.isSuccessful()){
                response = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }


    public static void setCallback(ResponseCallback callback) {
        HttpUtils.callback = callback;
    }

    /**
     * Does nothing, and calls no callback, when url is empty. Every failure path calls
     * onFailed(url).
     */
    public static void downloadFile(String url, String localFilePath,DownloadCallback callback){

        try {
            if(!TextUtils.isEmpty(url)){
                int downloadedSize = 0;
                // The local file is opened, which creates or truncates it, before the request is
                // sent, so a failed request still leaves an empty file at localFilePath.
                FileOutputStream fos = new FileOutputStream(localFilePath);


                Request req = new Request.Builder()
                        .url(url)
                        .build();

                Response response = execute(req);

                if(response.isSuccessful()){
                    // If the length is unknown (-1 or 0), the percent is meaningless and the
                    // early-finish check below never fires. In that case onCompleted is never called.
                    long fileSizeInBytes = response.body().contentLength();

                    InputStream is = response.body().byteStream();
                    // Copies in 1 KB chunks and reports progress once per chunk, before that chunk
                    // is written to the file.
                    byte data[] = new byte[1024];
                    int count;

                    while ((count = is.read(data)) != -1) {
                        downloadedSize += count;
                        // publishing the progress....
                        int percent = (int) ((float)downloadedSize /(float)fileSizeInBytes * 100.0f);
                        if(callback != null){
                            callback.onProgress(url,percent);
                        }
                        // writing data to file
                        fos.write(data, 0, count);
                        // Completion fires only when a known length has been reached, and the
                        // break skips any further reads. If the stream ends first, the loop exits
                        // without calling onCompleted or onFailed.
                        if(fileSizeInBytes > 0 && downloadedSize >= fileSizeInBytes){
                            //下载完成
                            if(callback != null){
                                callback.onCompleted(new File(localFilePath));
                            }

                            break;
                        }


                    }

                    fos.close();
                    is.close();

                }else{
                    if(callback != null){
                        callback.onFailed(url);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if(callback != null){
                callback.onFailed(url);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(callback != null){
                callback.onFailed(url);
            }
        }

    }


    /**
     * Behaves the same as getBytes: body bytes for a 2xx status, null otherwise.
     */
    public static byte[] fetchBytes(String url){

        byte[] ret = null;

        try {
            Request req = new Request.Builder()
                    .url(url)
                    .build();

            Response response = execute(req);

            if(response.isSuccessful()){
                ret = response.body().bytes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Uses HttpURLConnection directly, so the shared client's 15-second limits and the response
     * callback do not apply. Any exception, including a malformed url, returns null, and
     * BitmapFactory also returns null when the data cannot be decoded.
     */
    public static Bitmap loadBitmap(String url) {
        InputStream in = null;

        Bitmap b = null;

        try {
            URL picUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) picUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            in = conn.getInputStream();

            b = BitmapFactory.decodeStream(in);
            in.close();


        } catch (Exception e) {

            e.printStackTrace();
            b = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return b;
    }


    public static String appendParams(String url,Map<String,String> params){
        if(params != null){
            StringBuffer sb = null;

            for(String key : params.keySet()){
                String value = params.get(key);

                if(sb == null){

                    sb = new StringBuffer();

                    if(TextUtils.isEmpty(url) || url.endsWith("?")){
                        if(!url.endsWith("&")){
                            sb.append("&");
                        }
                    }else if(!url.endsWith("&")){
                        sb.append(url.contains("?") ? "&" : "?");
                    }

                }else{
                    sb.append("&");
                }


                sb.append(key);
                sb.append("=");
                sb.append(value);





            }

            // sb stays null for an empty map, which leaves url as passed.
            if(sb != null){
                url = url + sb.toString();
            }

        }

        return url;
    }



    /**
     * Receives every response that execute returns, on the thread that made the request, before
     * the caller handles it.
     */
    public static interface ResponseCallback{
        void onResponse(Response response);
    }




}
