/*
 * Runs every server operation off the caller's thread by handing it to one shared pool, and
 * reports each outcome through the listener passed in rather than a return value. A form post
 * turns a string map into a UTF-8 URL-encoded body and gives the raw response to the handler. A
 * download streams a GET response into a timestamped file under external storage, unzipping gzip
 * bodies and reporting percent progress, then hands the file's bytes to the listener and deletes
 * the file. The two PUT uploads share one lazily built client stored on the instance and report
 * the server's body only on HTTP 200. The token-based upload first runs a token task on the pool
 * and uploads only if that task reports success.
 */
package com.dalsalix.messenger.utils.serverLoader;

import android.content.Context;
import android.net.SSLSessionCache;
import android.os.Environment;

import com.dalsalix.messenger.utils.FileTypeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import unnamed.ApiUrls;
import unnamed.ClientSession;
import unnamed.FileUtils2;
import unnamed.MediaUploader;
import unnamed.UploadTokenTask;

/**
 * 服务器链接实例类
 */
public class ServerConnectImp implements ServerInterface {
    //数据接收超时时间
    private static final int DATA_TIMEOUT = 40000;
    //链接服务器超时时间
    private static final int CONNECT_TIMEOUT = 30000;
    /**
     * Static, so every instance shares these ten threads; extra tasks queue until a thread frees
     * up. Threads come from LowPriorityThreadFactory, so all work here runs at background
     * priority.
     */
    public static final Executor EXECUTOR = Executors.newFixedThreadPool(10, new LowPriorityThreadFactory());
    /**
     * Read only by createHttpClient, which passes it to SSLSessionCache.
     */
    private Context mContext;
    /**
     * Built on the first uploadFile or uploadImage call and reused by later uploads on this
     * instance. postHttpToAddress and downloadFile build and shut down their own clients instead.
     */
    private HttpClient httpClient;

    public ServerConnectImp(Context context) {
        mContext = context;
    }

    /**
     * 向服务器传输参数
     *
     * @param url                    url地址
     * @param params                 参数
     * @param asyncHttpResponseHandler 接收结果监听
     */
    @Override
    public void postHttpToAddress(final String url, final Map<String, String> params, final AsyncHttpResponseHandler asyncHttpResponseHandler) {
        // Everything below runs on a pool thread, so handler callbacks arrive there and not on the
        // calling thread.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh client for each post; its connections are shut down once the request is
                // done.
                HttpClient httpClient = new DefaultHttpClient();
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                HttpPost request = null;
                request = new HttpPost(url);

                //请求参数
                Set<String> keysSet = params.keySet();
                Iterator<String> iterator = keysSet.iterator();
                // Each map entry becomes one form pair, in the map's iteration order;
                // {"a":"1","b":"2"} becomes the body a=1&b=2.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = params.get(key);
                    nameValuePairs.add(new BasicNameValuePair(key, value));
                }
                try {
                    // The pairs are encoded as UTF-8 form data; an encoding failure is reported to
                    // the handler as a failure.
                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (asyncHttpResponseHandler != null) {
                        asyncHttpResponseHandler.sendFailureMessage(e, "");
                    }
                }
                HttpResponse response = null;
                try {
                    //设置链接超时
                    HttpConnectionParams.setConnectionTimeout(httpClient
                            .getParams(), CONNECT_TIMEOUT);
                    // 设置请求超时
                    HttpConnectionParams.setSoTimeout(httpClient.getParams(), CONNECT_TIMEOUT);
                    //请求
                    response = httpClient.execute(request);
                    if (asyncHttpResponseHandler != null) {
                        // The handler must read the entity inside this call, because the finally
                        // block consumes the rest of the content right after it returns.
                        asyncHttpResponseHandler.sendResponseMessage(response);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    if (asyncHttpResponseHandler != null) {
                        asyncHttpResponseHandler.sendFailureMessage(e, "");
                    }
                } finally {
                    try {
                        if (response != null) {
                            // Consuming the content frees the connection. If this throws, the
                            // handler gets a failure even though it has already received the
                            // response.
                            response.getEntity().consumeContent();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (asyncHttpResponseHandler != null) {
                            asyncHttpResponseHandler.sendFailureMessage(e, "");
                        }
                    }
                }
                // Outside the finally block, so it runs after both the success path and the
                // caught-exception path.
                httpClient.getConnectionManager().shutdown();
            }
        });
    }

    /**
     * 下载文件
     *
     * @param uri              下载路径
     * @param progressListener 进度监听
     */
    @Override
    public void downloadFile(final String uri, final ProgressListener progressListener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A GET for the full resource; the Range header below is added only when startPos
                // is positive.
                HttpGet httpRequest = new HttpGet(uri);

                //断点续传的起始位置
                long startPos = 0;
                if (startPos > 0) {
                    httpRequest.addHeader("Range", "bytes=" + startPos + "-");
                }
                InputStream inputStream = null;

                //设置链接和响应超时
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, CONNECT_TIMEOUT);
                HttpClient httpclient = new DefaultHttpClient(httpParams);

                FileOutputStream outputStream = null;
                HttpResponse httpResponse = null;
                File file = null;
                long current = 0;
                try {
                    //返回响应结果
                    httpResponse = httpclient.execute(httpRequest);
//                在开始接收时，会对异常的状态码进行判断，如果错误，提前返回。
                    int returnCode = httpResponse.getStatusLine().getStatusCode();
                    // Only 200 and 206 continue. Any other status reports failure and returns, and
                    // the finally block still closes streams and shuts the client down.
                    if (returnCode != HttpStatus.SC_OK && returnCode != HttpStatus.SC_PARTIAL_CONTENT) {
                        if (progressListener != null) {
                            progressListener.failureLoad(new Throwable("网络请求失败"));
                        }
                        return;
                    }

//               确保是全新下载还是断点续传。
//               需要判断服务器的header，查看是否有相关的Accept-Ranges或Accept-Range字段，若有则支持断点续传，否则不支持
                    boolean append = false;
                    // A 206 status sets append, and so does any of the four range headers below,
                    // matched case-insensitively; a 200 response carrying Accept-Ranges also sets
                    // it.
                    if (returnCode == HttpStatus.SC_PARTIAL_CONTENT) {
                        append = true;
                    }
                    Header[] headers = httpResponse.getAllHeaders();
                    if (headers != null) {
                        for (int i = 0; i < headers.length; i++) {
                            String name = headers[i].getName();
                            if ("Accept-Ranges".equalsIgnoreCase(name)
                                    || "Accept-Range".equalsIgnoreCase(name)
                                    || "Content-Ranges".equalsIgnoreCase(name)
                                    || "Content-Range".equalsIgnoreCase(name)) {
                                append = true;
                            }
                        }
                    }
                    // By the HttpEntity contract this is negative when the length is unknown. When
                    // append is set, startPos is added to it.
                    long totalSize = httpResponse.getEntity().getContentLength();
                    //根据响应是否带Content-Range头，我们给totalSize赋值
                    if (append) {
                        totalSize += startPos;
                    }

                    //获取输入流，并根据响应头中Content-Encoding字段判断是否经过压缩，如果是，直接对其解压缩。比如服务器的GZIP
                    inputStream = httpResponse.getEntity().getContent();

                    // Only the first Content-Encoding header is checked. A value of gzip, in any
                    // letter case, wraps the stream so the bytes are decompressed before they are
                    // written.
                    Header header = httpResponse.getFirstHeader("Content-Encoding");
                    if (header != null) {
                        if (header.getValue().equalsIgnoreCase("gzip")) {
                            inputStream = new GZIPInputStream(inputStream);
                        }
                    }

                    // The name uses the current millisecond time, so each download gets a new .jpg
                    // path under an IME folder on external storage.
                    String tempFileName = Environment.getExternalStorageDirectory()
                            + "/IME/" + System.currentTimeMillis() + ".jpg";
                    file = new File(tempFileName);

                    int progress;
                    // Missing parent folders are created through FileUtils2 before the file stream
                    // is opened.
                    if (!file.getParentFile().exists()) {
                        //创建父目录
                        FileUtils2.createParentDirs(tempFileName);
                    }
//                如果本地文件已存在，先把本地文件删除
                    if (file.exists()) {
                        file.delete();
                    }

                    //保存本地，存储输入流到本地文件
                    outputStream = new FileOutputStream(file, append);
                    int readedBytes;
                    //定义缓冲区
                    byte buf[] = new byte[DATA_TIMEOUT];

                    if (progressListener != null) {
                        // Fired once before the first read, so listeners see it before any
                        // progress call.
                        progressListener.startLoading();
                    }
                    do {
                        readedBytes = inputStream.read(buf);
                        if (readedBytes == -1) {
                            break;
                        }
                        outputStream.write(buf, 0, readedBytes);
                        outputStream.flush();
                        current += readedBytes;
                        // The product is computed in long before the cast, so large files don't
                        // overflow int. With 20000 bytes read of 80000, progress is
                        // 20000*100/80000 = 25.
                        progress = (int) (current * 100 / totalSize);
                        if (progressListener != null) {
                            progressListener.onProgressLoading(progress, totalSize);
                        }
                    } while (!Thread.currentThread().isInterrupted());
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressListener != null) {
                        // Any exception while requesting, reading or writing reports its message
                        // as a failure and returns, and the finally block still releases
                        // resources.
                        progressListener.failureLoad(new Throwable(e.getMessage()));
                    }
                    return;
                } finally {
                    // Runs on every exit from the try, including the early return for a bad
                    // status, so the client and both streams are always closed.
                    httpclient.getConnectionManager().shutdown();
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                // Zero bytes read, for example an empty body, counts as a failure even though the
                // status was accepted.
                if (current <= 0) {
                    if (progressListener != null) {
                        progressListener.failureLoad(new Throwable("Download file fail"));
                    }
                    return;
                }

                if (progressListener != null) {
                    // The whole file is loaded into memory through getBytes, then the temporary
                    // file is deleted.
                    progressListener.successLoaded(getBytes(file));
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }

            }
        });

    }

    /**
     * Reads the whole file into one array in chunks of up to 40000 bytes. Returns null if the file
     * is missing or a read fails, so the caller may get null instead of bytes.
     */
    public static byte[] getBytes(File file) {
        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(DATA_TIMEOUT);
            byte[] b = new byte[DATA_TIMEOUT];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * 上传文件
     *
     * @param file                   需要上传的文件
     * @param uploadProgressListener 上传文件监听
     */
    @Override
    public void uploadFile(final File file, final UploadProgressListener uploadProgressListener) {
        EXECUTOR.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        HttpEntity resEntity = null;
                        // A null file gets an immediate failure and no request is sent.
                        if (file != null) {
                            try {
                                //通过URL创建HttpPut
                                HttpPut rquest = new HttpPut(ApiUrls.getInstance().getXsUploadUrl());
                                rquest.addHeader("x-xm-meta-toJid", null);
                                rquest.addHeader("Authorization", "bearer YOUR_ACCESS_TOKEN");
                                // The sender id comes from the current session. Any exception
                                // while building the request lands in the catch block below as a
                                // failure.
                                String jid = ClientSession.rootNode.currentUser.userBuilder.getJid();
                                rquest.addHeader("x-xm-meta-fromJid", jid);

                                // The entity carries the file's own MIME type and passes its
                                // upload progress straight to the listener.
                                ProgressFileEntity mpEntity = new ProgressFileEntity(file, FileTypeUtils.getMIMEType(file));
                                mpEntity.setProgressListener(new ProgressFileEntity.ProgressListener() {
                                    @Override
                                    public void onProgress(int progress) {
                                        if (uploadProgressListener != null) {
                                            uploadProgressListener.onProgressLoading(progress);
                                        }

                                    }

                                });
                                rquest.setEntity(mpEntity);
                                // 添加Connection close
                                rquest.addHeader("Connection", "close");

                                // The first upload creates the shared client; later uploads on
                                // this instance reuse it.
                                if (httpClient == null) {
                                    httpClient = createHttpClient(mContext);
                                }
                                HttpResponse response = httpClient.execute(rquest);
                                int code = response.getStatusLine().getStatusCode();
                                resEntity = response.getEntity();
                                // Only HTTP 200 counts as success, and the body text is passed on.
                                // Any other status reports a failure without the body.
                                if (code == HttpURLConnection.HTTP_OK) {
                                    String result = EntityUtils.toString(resEntity);
                                    if (uploadProgressListener != null) {
                                        uploadProgressListener.successLoaded(result);
                                    }
                                } else {
                                    if (uploadProgressListener != null) {
                                        uploadProgressListener.failureLoad(new Exception("上传文件失败"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (uploadProgressListener != null) {
                                    uploadProgressListener.failureLoad(new Exception(e.getMessage()));
                                }
                            } finally {
                                try {
                                    if (resEntity != null) {
                                        // Runs on every outcome to release the connection; after
                                        // EntityUtils.toString there is nothing left to consume.
                                        resEntity.consumeContent();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if (uploadProgressListener != null) {
                                uploadProgressListener.failureLoad(new Exception("上传文件不能为空！"));
                            }
                        }
                    }
                }
        );

    }


    /**
     * Builds a client with 60-second connect and read timeouts, an 8192-byte socket buffer, no
     * stale-connection check, no redirect following and a null user agent. Only the http scheme on
     * port 80 is registered, so upload URLs must be plain http.
     */
    private HttpClient createHttpClient(Context context) {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
        HttpConnectionParams.setSoTimeout(params, 60 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, false);
        SSLSessionCache sslSessionCache = new SSLSessionCache(context);

        final String userAgent = null;
        HttpProtocolParams.setUserAgent(params, userAgent);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // A thread-safe connection manager, so the single shared client can serve uploads running
        // on several pool threads.
        final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

        DefaultHttpClient mHttpClient = new DefaultHttpClient(manager, params);
        // The longest time a request waits to get a connection from the manager: 180 seconds.
        ConnManagerParams.setTimeout(mHttpClient.getParams(), 180 * 1000);
        return mHttpClient;
    }

    /**
     * 上传图片
     *
     * @param image                  图片文件
     * @param uploadProgressListener 上传进度监听
     */
    @Override
    public void uploadImage(final File image, final UploadProgressListener uploadProgressListener) {
        EXECUTOR.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        HttpEntity resEntity = null;
                        // A null image gets an immediate failure and no request is sent.
                        if (image != null) {
                            try {
                                //通过URL创建HttpPut
                                HttpPut rquest = new HttpPut(ApiUrls.getInstance().getXsUploadUrl());
                                rquest.addHeader("x-xm-meta-toJid", null);
                                rquest.addHeader("Authorization", "bearer YOUR_ACCESS_TOKEN");
                                String jid = ClientSession.rootNode.currentUser.userBuilder.getJid();
                                rquest.addHeader("x-xm-meta-fromJid", jid);
                                rquest.addHeader("Content-Type", FileTypeUtils.getMIMEType(image));

                                ProgressFileEntity mpEntity = new ProgressFileEntity(image, "file/*");
                                // Upload progress from the entity is forwarded unchanged to the
                                // listener.
                                mpEntity.setProgressListener(new ProgressFileEntity.ProgressListener() {
                                    @Override
                                    public void onProgress(int progress) {
                                        if (uploadProgressListener != null) {
                                            uploadProgressListener.onProgressLoading(progress);
                                        }

                                    }
                                });
                                rquest.setEntity(mpEntity);
                                // 添加Connection close
                                rquest.addHeader("Connection", "close");

                                // Shares the lazily built client with uploadFile, so whichever
                                // upload runs first creates it.
                                if (httpClient == null) {
                                    httpClient = createHttpClient(mContext);
                                }
                                HttpResponse response = httpClient.execute(rquest);
                                int code = response.getStatusLine().getStatusCode();
                                resEntity = response.getEntity();
                                // As in uploadFile, only HTTP 200 passes the body to
                                // successLoaded; any other status reports a failure.
                                if (code == HttpURLConnection.HTTP_OK) {
                                    String result = EntityUtils.toString(resEntity);
                                    if (uploadProgressListener != null) {
                                        uploadProgressListener.successLoaded(result);
                                    }
                                } else {
                                    if (uploadProgressListener != null) {
                                        uploadProgressListener.failureLoad(new Exception("上传图片失败"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (uploadProgressListener != null) {
                                    uploadProgressListener.failureLoad(new Exception(e.getMessage()));
                                }
                            } finally {
                                try {
                                    if (resEntity != null) {
                                        // Releases the connection whether the upload succeeded,
                                        // failed or threw.
                                        resEntity.consumeContent();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if (uploadProgressListener != null) {
                                uploadProgressListener.failureLoad(new Exception("上传图片不能为空！"));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Each pool thread runs a wrapper that first lowers its own priority.
     * Process.setThreadPriority acts on the calling thread, so it has to be called inside run and
     * not in newThread.
     */
    private static class LowPriorityThreadFactory implements
            ThreadFactory {

        @Override
        public Thread newThread(final Runnable r) {
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            });
        }

    }


    /**
     * Fetches an upload token on the pool, then uploads with the token, key and revert it returns.
     * If the token request fails, the listener receives a failure.
     */
    @Override
    public void uploadFileToQiniu(final File file, final UploadProgressListener uploadProgressListener) {

        // Invoked by UploadTokenTask with a success flag and the token, key and revert values that
        // the upload call below needs.
        UploadTokenTask.TokenCallback tokenCallback = new UploadTokenTask.TokenCallback() {
            @Override
            public void backToken(boolean success, String token, String key, String revert) {
                if (success) {

                    MediaUploader mMediaUploader = new MediaUploader();

                    MediaUploader.ProgressListener2 progressListener = new MediaUploader.ProgressListener2() {
                        @Override
                        public void progress(double percent) {
                            if (uploadProgressListener != null) {
                                // The percent value is multiplied by 100 and truncated to int, so
                                // 0.375 becomes 37.
                                uploadProgressListener.onProgressLoading((int) (percent * 100));
                            }
                        }
                    };

                    MediaUploader.ResultCallback resultCallback = new MediaUploader.ResultCallback() {
                        @Override
                        public void block(boolean success, byte[] bytes, String key) {
                            if (success) {
                                if (uploadProgressListener != null) {
                                    // On success the listener gets the key from the result
                                    // callback, not the returned bytes.
                                    uploadProgressListener.successLoaded(key);
                                }
                            } else {
                                if (uploadProgressListener != null) {
                                    uploadProgressListener.failureLoad(new Exception("上传图片失败"));
                                }
                            }
                        }
                    };
                    mMediaUploader.uploadFile(file, revert, token, key, progressListener, resultCallback);
                } else if (uploadProgressListener != null) {
                    uploadProgressListener.failureLoad(new Exception("上传图片失败"));
                }
            }
        };
        UploadTokenTask uploadTokenTask = new UploadTokenTask(tokenCallback);
        // Only the token request is put on the pool; the upload starts from the token callback.
        EXECUTOR.execute(uploadTokenTask);
    }
}
