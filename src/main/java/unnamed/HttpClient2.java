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

/**
 * Static helpers around one shared HTTP client; the string helpers return failMessage and the byte
 * and response helpers return null when a request fails or gets a non-success status.
 */
public class HttpClient2 {

    /**
     * One client instance is shared by every call, so its three 15-second timeout settings apply
     * to all requests made here.
     */
    private static bxz client = new bxz.a()
            .a(15, TimeUnit.SECONDS)
            .b(15, TimeUnit.SECONDS)
            .c(15, TimeUnit.SECONDS)
            .b();

    public static String failMessage = "http_client_fail";
    private static ResponseCallback callback;


    /**
     * Runs the request synchronously on the calling thread, so it must not be called on the main
     * thread. The global callback sees every response, successful or not, before the caller does.
     */
    public static bye execute(byc request) throws IOException{
        bye ret = client.a(request).b();
        if(callback != null){
            callback.onResponse(ret);
        }

        return ret;
    }


    /**
     * Returns null on any exception, including a failed request, because the catch swallows
     * everything. Each params entry is added to the request builder as a key and value pair.
     */
    public static bye uploadFile(String url,File f,String fileType,HashMap<String,String> params,ProgressFileEntity.PercentListener delegate) {
        bye ret = null;

        try {
            final byd fileBody = byd.a(bxx.a(fileType), f);

            ProgressRequestBody requestBody = new ProgressRequestBody(fileBody,delegate);

            byc.a builder = new byc.a();

            if(params != null){
                for(String key : params.keySet()){
                    builder.b(key,params.get(key));
                }
            }

            // The progress-wrapped body goes through builder.b, while uploadBytes passes its body
            // through builder.a instead.
            ret = execute(builder.a(url).b(requestBody).b());
        } catch (Exception e) {

        }
        return ret;
    }


    /**
     * Same as uploadFile, but the body is built from an in-memory array; returns null on any
     * exception.
     */
    public static bye uploadBytes(String url,byte[] bytes,String fileType,HashMap<String,String> params,ProgressFileEntity.PercentListener listener){
        bye ret = null;

        try {
            final byd requestBody = byd.a(bxx.a(fileType), bytes);

            ProgressRequestBody body = new ProgressRequestBody(requestBody,listener);
            byc.a builder = new byc.a();

            if(params != null){
                for(String key : params.keySet()){
                    builder.b(key,params.get(key));
                }
            }

            ret = execute(builder.a(url).a(body).b());
        } catch (Exception e) {

        }

        return ret;
    }


    /**
     * Wraps another body and forwards its type and length unchanged, counting the bytes as they
     * are written so upload progress can be reported.
     */
    private static class ProgressRequestBody extends byd {

        private final byd delegate;
        private final ProgressFileEntity.PercentListener listener;


        public ProgressRequestBody(byd requestBody, ProgressFileEntity.PercentListener delegate) {
            this.delegate = requestBody;
            this.listener = delegate;
        }

        @Override
        public bxx a() {
            return delegate.a();
        }

        @Override public long b() throws IOException {
            return delegate.b();
        }

        /**
         * Every write from the wrapped body passes through ProgressSink. The final flush pushes
         * out any bytes still buffered before the request goes on.
         */
        @Override public void a(cap sink) throws IOException {
            cap bufferedSink = cax.a(new ProgressSink(sink));
            delegate.a(bufferedSink);
            bufferedSink.flush();
        }



        protected final class ProgressSink extends cas {
            /**
             * An int counter holds at most about 2 GB; a larger body would overflow it and produce
             * wrong percentages.
             */
            private int bytesWritten = 0;

            public ProgressSink(cbd delegate) {
                super(delegate);
            }

            @Override public void a_(cao source, long byteCount) throws IOException {
                if (listener == null) {
                    super.a_(source, byteCount);
                } else {
                    // The bytes are written first, so a write that throws is never counted toward
                    // progress.
                    super.a_(source, byteCount);
                    bytesWritten += byteCount;
                    if (listener != null) {
                        // Progress is posted to the main thread so the listener can update the UI.
                        // bytesWritten is read when the Runnable runs, not when it is posted, so a
                        // later post may show a higher value.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                int percent;
                                try {
                                    // For example, 512 of 2048 bytes gives 512*100/2048 = 25. A
                                    // length of 0 would throw ArithmeticException here, and the
                                    // catch does not handle it.
                                    percent = (int) (bytesWritten * 100 / ProgressRequestBody.this.b());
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
     * Returns failMessage without sending anything when sessionId is empty. Despite the name,
     * params become request headers, not query parameters, and sessionId is sent as the xsid
     * value.
     */
    public static String getWithParams(String url, Map<String,String> params,String sessionId) {
        String ret = failMessage;

        if(TextUtils.isEmpty(sessionId)){
            return ret;
        }

        try {
            bxs.a headerBuilder = new bxs.a();
            if(params != null){
                for(String key : params.keySet()){
                    headerBuilder.a(key,params.get(key));
                }
            }

            byc req = new byc.a()
                    .a(url)
                    .b("xsid", sessionId)
                    .a(headerBuilder.a())
                    .b();

            bye response = execute(req);

            // On a non-success status the body is ignored and failMessage is returned.
            if(response.c()){
                ret = response.f().f();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        return ret;
    }

    /**
     * url must already end in "?" or "&", because keys are appended right after it. A null params
     * map throws. Values are URL-encoded but keys are not.
     */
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

        // Removes the trailing "&" left by the loop. For example, url "a?" with x=1 gives
        // "a?x=1&", which becomes "a?x=1".
        if(temp != null && temp.endsWith("&")){
            temp = temp.substring(0,temp.length() - 1);
        }

        return get(temp);
    }


    /**
     * Same query building as getWithParams, but returns the raw body bytes, or null on failure.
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
     * Despite the name, params become request headers and no form body is built here.
     */
    public static String postForm(String url, Map<String,String> params){
        String ret = failMessage;
        try {

            bxs.a headerBuilder = new bxs.a();
            if(params != null){
                for(String key : params.keySet()){
                    headerBuilder.a(key,params.get(key));
                }
            }

            byc req = new byc.a()
                    .a(url)
                    .a(headerBuilder.a())
                    .b();

            bye response = execute(req);

            if(response.c()){
                ret = response.f().f();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;

    }

    /**
     * name and value are passed to builder.b alongside the header map built from params.
     */
    public static String postFormWithField(String url,String name,String value,Map<String,String> params){
        String ret = failMessage;

        try {
            bxs.a headerBuilder = new bxs.a();
            if(params != null){
                for(String key : params.keySet()){
                    headerBuilder.a(key,params.get(key));
                }
            }


            byc req = new byc.a()
                    .a(url)
                    .b(name,value)
                    .a(headerBuilder.a())
                    .b();

            bye response = execute(req);

            if(response.c()){
                ret = response.f().f();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Returns the body as a string only for a success status; otherwise failMessage.
     */
    public static String get(String url){
        String ret = failMessage;
        try {

            byc req = new byc.a()
                    .a(url)
                    .b();

            bye response = execute(req);

            if(response.c()){
                ret = response.f().f();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }


    public static byte[] getBytes(String url){
        byte[] bytes = null;

        try {

            byc req = new byc.a()
                    .a(url)
                    .b();

            bye response = execute(req);

            if(response.c()){
                bytes = response.f().e();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Returns null for a non-success status or an IOException. A returned response is still open
     * and has to be consumed by the caller.
     */
    public static bye getResponse(String url){
        bye response = null;

        try {

            byc req = new byc.a()
                    .a(url)
                    .b();

            response = execute(req);

            if(!response.c()){
                response = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }


    public static void setCallback(ResponseCallback callback) {
        HttpClient2.callback = callback;
    }

    /**
     * Does nothing, and calls no callback, when url is empty. Every failure path calls
     * onFinish(null).
     */
    public static void downloadFile(String url, String localFilePath,DownloadCallback callback){

        try {
            if(!TextUtils.isEmpty(url)){
                int downloadedSize = 0;
                // The file is created or truncated before the request is sent, so a failed request
                // still leaves an empty file behind. The stream is closed only on the success
                // path.
                FileOutputStream fos = new FileOutputStream(localFilePath);


                byc req = new byc.a()
                        .a(url)
                        .b();

                bye response = execute(req);

                if(response.c()){
                    // If the length is unknown (-1 or 0), the percent is meaningless and the
                    // early-finish check below never fires. In that case onFinish is never called.
                    long fileSizeInBytes = response.f().b();

                    InputStream is = response.f().c();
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
                        // Completion is detected by reaching the declared length, not by end of
                        // stream.
                        if(downloadedSize >= fileSizeInBytes){
                            //下载完成
                            if(callback != null){
                                callback.onFinish(new File(localFilePath));
                            }

                            break;
                        }


                    }

                    fos.close();
                    is.close();

                }else{
                    if(callback != null){
                        callback.onFinish(null);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if(callback != null){
                callback.onFinish(null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(callback != null){
                callback.onFinish(null);
            }
        }

    }


    /**
     * Same behaviour as getBytes: the body bytes on success, otherwise null.
     */
    public static byte[] fetchBytes(String url){

        byte[] ret = null;

        try {
            byc req = new byc.a()
                    .a(url)
                    .b();

            bye response = execute(req);

            if(response.c()){
                ret = response.f().e();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Fetches the image with HttpURLConnection, bypassing the shared client, its timeouts and the
     * global callback. Returns null on any failure or if the data cannot be decoded.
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


    /**
     * Adds params as an unencoded query string. With a null or empty map the url comes back
     * unchanged.
     */
    public static String appendParams(String url,Map<String,String> params){
        if(params != null){
            StringBuffer sb = null;

            for(String key : params.keySet()){
                String value = params.get(key);

                if(sb == null){

                    sb = new StringBuffer();

                    // A null url throws here, because endsWith is called after isEmpty. When the
                    // url ends in "?", the first separator written is "&", producing "?&".
                    if(TextUtils.isEmpty(url) || url.endsWith("?")){
                        if(!url.endsWith("&")){
                            sb.append("&");
                        }
                    }else{
                        sb.append("?");
                    }

                }else{
                    sb.append("&");
                }


                sb.append(key);
                sb.append("=");
                sb.append(value);





            }

            if(sb != null){
                url = url + sb.toString();
            }

        }

        return url;
    }



    public static interface ResponseCallback{
        void onResponse(bye response);
    }




}
