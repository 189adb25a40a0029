/*
 * Sends one HTTP request with HttpURLConnection and returns the reply as bytes in memory, as a
 * file, or unpacked from a ZIP archive into a directory. execute chooses the Authorization header,
 * wraps the request in a ProgressForwarder and calls performRequest. performRequest opens the
 * connection, retries once with a bundled certificate after a TLS handshake failure, maps status
 * codes to NetworkSession errors and streams the body while reporting percent progress. The cancel
 * flag is polled between reads, and any failed or cancelled run deletes the target file or
 * directory. Request settings live in public fields that subclasses set before execute.
 */
package com.welvizo.MR.network.request.base;

import android.content.Context;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.callback.ResultCallback;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

//进行基本的http查询

public class HttpRequest extends BaseRequest {
    private static final String TAG = HttpRequest.class.getSimpleName();

    /**
     * Replaced by a new connection when the handshake retry runs.
     */
    private HttpURLConnection connection;
    
    /**
     * When true, execute sends the session token, and a 401 reply marks the session
     * unauthenticated.
     */
    public boolean requiresAuth = false;
    public String httpMethod = "GET";
    public String contentType = null;
    public String body = null;
    /**
     * Sent as the Authorization header only when requiresAuth is false.
     */
    protected String authorization = null;
    /**
     * Output file, or output directory when unpackArchive is true; it is deleted after a failure
     * or a cancel.
     */
    public File targetFile = null;
    public boolean unpackArchive = false;
    public String url = null;
    /**
     * Static, so a handshake failure on one request makes every later request to apiHost use the
     * bundled certificate.
     */
    public static boolean useCustomCert = false;

    private HttpRequest(ProgressCallback progressListener, ResultCallback callback) {
        this.progressListener = progressListener;
        this.callback = callback;
        requiresAuth = false;
    }

    private HttpRequest(ProgressCallback progressListener, ResultCallback callback, boolean requiresAuth) {
        this(progressListener, callback);
        this.requiresAuth = requiresAuth;
    }

    /**
     * A null method, content type or body keeps the field default, but url is always taken, even
     * when null.
     */
    private HttpRequest(ProgressCallback progressListener, ResultCallback callback, boolean requiresAuth, String url, String method, String contentType, String body) {
        this(progressListener, callback, requiresAuth);
        if (method != null) {
            httpMethod = method;
        }
        if (contentType != null) {
            this.contentType = contentType;
        }
        if (body != null) {
            this.body = body;
        }
        this.url = url;
    }

    /**
     * The body is always null here; callers that send one set the body field after construction.
     */
    private HttpRequest(ProgressCallback progressListener, ResultCallback callback, boolean requiresAuth, String url, String method, String contentType, String unused, File targetFile) {
        this(progressListener, callback, requiresAuth, url, method, contentType, null);
        this.targetFile = targetFile;
    }

    public HttpRequest(ProgressCallback progressListener, ResultCallback callback, boolean requiresAuth, String url, String method, String contentType, File targetFile, boolean unpackArchive) {
        this(progressListener, callback, requiresAuth, url, method, contentType, null, targetFile);
        this.unpackArchive = unpackArchive;
    }

    /**
     * A GET with no callbacks, no file and a fixed Authorization value; the null method leaves
     * httpMethod at GET.
     */
    public HttpRequest(String url, String auth) {
        this(null, null, false, url, null, null, null, false);
        authorization = auth;
    }

    /**
     * Settings arrive as parameters rather than fields, so the error branch below can change
     * targetFile and unpackArchive for this run only, while the fields keep their values for
     * deleteTargetFile.
     */
    private TaskResult performRequest(String urlString, ProgressCallback progressListener, String auth, String method, String contentType, String body, File targetFile, boolean unpackArchive) throws IOException {
        URL url = new URL(urlString);
        connection = (HttpURLConnection)url.openConnection();

        // indexOf returning 0 means the lowercased URL starts with apiHost; other hosts keep the
        // default trust. The cast assumes an HTTPS connection.
        if (useCustomCert && urlString.toLowerCase().indexOf(NetworkSession.apiHost) == 0) {
            SSLSocketFactory socketFactory = createSslSocketFactory(BaseApplication.getAppContext());
            ((HttpsURLConnection)connection).setSSLSocketFactory(socketFactory);
        }
        // The read timeout is 1,000,000 ms, about 16.7 minutes; connecting gives up after 15
        // seconds.
        connection.setReadTimeout(1000000);
        connection.setConnectTimeout(15000);
        connection.setDoInput(true);
        if (auth != null) {
            connection.setRequestProperty("Authorization", auth);
        }
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (method != null) {
            connection.setRequestMethod(method);
        }

        connection.setRequestProperty("Accept-Charset", "UTF-8");

        int responseCode;
        try {
            // Writing the body and asking for the response code is what sends the request, so a
            // handshake failure surfaces here.
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes("UTF-8"));
            }
            responseCode = connection.getResponseCode();
        } catch (SSLHandshakeException e) {
            // 握手失败时改用自带证书重新连接
            useCustomCert = true;

            // A failed connection cannot be reused, so a new one is opened and every header and
            // the body are set again.
            SSLSocketFactory socketFactory = createSslSocketFactory(BaseApplication.getAppContext());
            connection = (HttpURLConnection)url.openConnection();
            ((HttpsURLConnection)connection).setSSLSocketFactory(socketFactory);

            connection.setReadTimeout(1000000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            if (auth != null) {
                connection.setRequestProperty("Authorization", auth);
            }
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (method != null) {
                connection.setRequestMethod(method);
            }
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes("UTF-8"));
            }
            responseCode = connection.getResponseCode();
        }

        Error responseError = null;
        // 200 and 201 count as success; 401 maps to loginError, 404 to notFoundError, 422 to
        // unprocessableError and any other code to webContentError.
        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
            responseError = NetworkSession.webContentError;
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                responseError = NetworkSession.loginError;

                if (requiresAuth) {
                    NetworkSession.getInstance().setAuthenticated(false);
                }
            }
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                responseError = NetworkSession.notFoundError;
            }
            if (responseCode == 422) {
                responseError = NetworkSession.unprocessableError;
            }
            // These assign the parameters, so the error body is read into memory while the
            // targetFile field stays set and is later deleted by execute.
            unpackArchive = false;//出错时只读取返回内容，不解压也不写文件
            targetFile = null;
        }
        
        // Checked before the body is read, so a request cancelled while connecting writes nothing.
        if (isCancelled()) {
            deleteTargetFile();
            return new TaskResult(NetworkSession.cancelledError);
        }

        InputStream is;
        // Error replies read the error stream so that their body can become the result value.
        if (responseError != null) {
            is = connection.getErrorStream();
            // An error reply without a body has no error stream.
            if (is == null) {
                return new TaskResult(responseError);
            }
        } else {
            is = connection.getInputStream();//返回的信息
        }

        // getContentLength gives -1 when the length is unknown, which turns off the percent
        // reports below.
        int totalSize = connection.getContentLength();
        int downloadedSize = 0;
        int percent = 0, percentPrev = 0;
        int count = 0;
        
        byte data[] = new byte[1000];

        if (!unpackArchive) { // load large file directly to file or save to byte array
            OutputStream fos = null;
            if (targetFile != null) {
                fos = new BufferedOutputStream(new FileOutputStream(targetFile));
            } else {
                fos = new ByteArrayOutputStream();
            }
            // Example: a totalSize of 4000 and 1000 bytes read give f 0.25 and percent 25; a
            // report is made only when the percent changes.
            while ((count = is.read(data)) > 0) {
                downloadedSize += count;
                fos.write(data, 0, count);//写入文件
                float f = (float)downloadedSize / (float)totalSize;
                percent = (totalSize > 0) ? ((int)(f * 100)) : 0;
                if (totalSize > 0 && percent != percentPrev) {
                	progressListener.onProgress(percent, null);
                }
                percentPrev = percent;

                // Checked after each chunk; the partial file is closed and deleted before
                // cancelledError is returned.
                if (isCancelled()) {
                    is.close();
                    fos.close();
                    deleteTargetFile();
                    return new TaskResult(NetworkSession.cancelledError);
                }
            }

            is.close();
            fos.close();
            
            // responseError is passed through, so an error reply returns its body bytes together
            // with the error.
            if (targetFile != null) {
                return new TaskResult(responseError, targetFile);
            } else {
                return new TaskResult(responseError, ((ByteArrayOutputStream)fos).toByteArray());
            }
        } else { // unpack archive
            // Here targetFile is the directory that receives the archive's entries.
            BufferedInputStream buffis = new BufferedInputStream(is);
            ZipInputStream zis = new ZipInputStream(buffis);
            ZipEntry ze;

            String basePath = targetFile.getAbsolutePath();
            String canonicalBase = new File(basePath).getCanonicalPath();
            while ((ze = zis.getNextEntry()) != null) {
                if (isCancelled()) {
                    zis.close();
                    deleteTargetFile();
                    return new TaskResult(NetworkSession.cancelledError);
                }
                // Progress counts each entry's compressed size against the content length; 600 of
                // 2000 bytes so far gives percent 30.
                downloadedSize += ze.getCompressedSize();
                float f = (float)downloadedSize / (float)totalSize;
                percent = (int)(f * 100);
                // The first path segment is dropped: entry 'pkg/img/a.png' becomes basePath +
                // '/img/a.png', and a name without '/' is kept whole because indexOf returns -1.
                String dirFileName = basePath + "/" + ze.getName().substring(ze.getName().indexOf('/') + 1); // cut zip folder from entries
                // 跳过会写到目标目录之外的条目
                String canonicalEntry = new File(dirFileName).getCanonicalPath();
                // An entry may resolve to the base itself or to a path under it; anything else,
                // such as a name whose '..' segments lead out, is skipped without counting as an
                // error.
                if (!canonicalEntry.equals(canonicalBase) && !canonicalEntry.startsWith(canonicalBase + File.separator)) {
                    continue;
                }
                if (!ze.isDirectory()) {
                    long fullSize = 0;
                    long size = ze.getSize();

                    // Parent folders are created here because an archive can hold files without
                    // separate directory entries.
                    FileUtils.createParentDirs(dirFileName); 
                    FileOutputStream fileOut = new FileOutputStream(dirFileName);
                    byte fileBuffer[] = new byte[8192]; // 8 * 1024
                    int len;
                    // Per-file reports start from the last reported percent, so they never go
                    // backwards within one file.
                    int percentPrevFile = percentPrev;
                    //遍历读取返回的文件信息
                    while ((len = zis.read(fileBuffer)) != -1) {
                        // Cancel is polled per 8 KB chunk; the open file is closed before the
                        // whole target directory is deleted.
                        if (isCancelled()) {
                            fileOut.close();
                            zis.close();
                            deleteTargetFile();
                            return new TaskResult(NetworkSession.cancelledError);
                        }
                        fullSize += len;
                        if (totalSize > 0) {
                            // 在上一次进度与本条目进度之间按文件已写入的比例插值
                            float ff = (float)fullSize / (float)size;
                            // Example: percentPrev 20, percent 30 and half the entry written give
                            // 0.5 * 10 + 20 = 25.
                            int percentFile = (int)(ff * (percent - percentPrev) + percentPrev);
                            if (percentFile > percentPrevFile) {
                            	progressListener.onProgress(percentFile, null);//以百分比方式
                                percentPrevFile = percentFile;
                            }
                        }
                        fileOut.write(fileBuffer, 0, len);                          
                    } 
                    fileOut.close();
                    zis.closeEntry();
                    // The next entry interpolates from the last percent reported for this one.
                    percentPrev = percentPrevFile;
                } else { // create dir if empty file or folder
                    // Directory entries only create the folder.
                    FileUtils.createDirs(dirFileName);
                }
                // Reports the entry's full percent when the per-file reports did not reach it, as
                // happens for directory entries.
                if (totalSize > 0 && percent > percentPrev) {
                    progressListener.onProgress(percent, null);
                }
            }
            zis.close();
            // The result value is the directory, not a list of the unpacked files.
            return new TaskResult(responseError, targetFile);
        }
    }

    //创建只信任自带证书的SSL套接字工厂
    private static SSLSocketFactory createSslSocketFactory(Context context) {
        // Builds a TLS socket factory whose trust store holds only the certificate in R.raw.cert;
        // if any step throws, the stack trace is printed and null is returned.
        SSLSocketFactory res = null;

        // loading CAs from an InputStream
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(context.getResources().openRawResource(R.raw.cert));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // creating a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) creates an empty store before the single entry is added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // creating a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // creating an SSLSocketFactory that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            res = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    // cleanup
    private void deleteTargetFile() {
        // Directories from an unpacked archive are removed recursively; the field is then cleared
        // so a second call does nothing.
        if (targetFile != null) {
            if (targetFile.exists()) {
                if (targetFile.isDirectory()) {
                    FileUtils.deleteRecursively(targetFile);
                } else {
                    targetFile.delete();
                }
            }
            targetFile = null;
        }
    }

    //获取返回值
    @Override
    public TaskResult execute() {
        // The header is the session token in 'Token token="..."' form when requiresAuth is set,
        // else the fixed authorization value, else none.
        TaskResult result = null;

        try {
            String auth = null;
            if (requiresAuth) {
                auth = "Token token=\"" + NetworkSession.getInstance().token + "\"";
            } else {
                if (authorization != null) {
                    auth = authorization;
                }
            }
            // The forwarder is passed instead of progressListener, so performRequest can call it
            // without a null check, and a listener cleared by cancel stops receiving reports.
            result = performRequest(url, new ProgressForwarder(this), auth, httpMethod, contentType, body, targetFile, unpackArchive);
        } catch (IOException e) {
            // Any IOException, including a refused connection or a failed retry, becomes
            // webContentError with no value.
            result = new TaskResult(NetworkSession.webContentError, null);
        }

        // Every error, cancel included, deletes whatever the targetFile field points at, even when
        // this run wrote nothing there.
        if (!(result.error == null)) {
            deleteTargetFile();
        }

        return result;
    }
}
