/*
 * Sends one HttpsURLConnection request per execute(url, method) call and returns the body of a 200
 * response as text. The request content comes from fields that persist between calls: raw bytes,
 * multipart parts, or a params map that becomes a query string for GET or a form body for POST.
 * Raw bytes win over multipart, and multipart wins over plain params. Cookies from Set-Cookie
 * headers of successful responses are kept and sent on later requests. The live connection sits in
 * a field guarded by mLock, so abortConnection can disconnect it from another thread while execute
 * is blocked in I/O.
 */
package com.norrodor.adverdriver.datalayer.http;

import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Отвечает за получения web файлов
 */
public class HttpClient {

    public static final String POST = "POST";
    public static final String GET = "GET";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";
    public final static String NETWORK_IS_UNREACHABLE = "Network is unreachable";
    public static final String ERROR_MESSAGE =
            "При подключении к интернету произошла ошибка. Проверьте подключение к интернету.";
    public static final String RE_CONNECT_MESSAGE = "Связь с сервером восстановлена!";

    /**
     * Both timeouts are in milliseconds: up to 60 s to read and 4 s to connect.
     */
    protected int readTimeout = 60000;
    protected int connectTimeout = 4000;
    protected boolean useCaches = false;
    /**
     * The same value is used to URL-encode parameters and is sent as the Accept-Encoding header.
     */
    protected String encoding = "UTF-8";
    protected String contentType = "text/html; charset=utf-8";
    protected String userAgent = null;
    protected String acceptType = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
    protected String acceptLanguage = "ru-RU";
    protected String method = GET;
    protected HashMap<String, String> params = null;
    protected MultipartEntity multipartEntity = null;
    AndroidMultiPartEntity.ProgressListener progressListener = null;
    /**
     * While true, acceptLanguage is ignored and the device locale is sent instead.
     */
    protected boolean isDefaultLocale = true;
    /**
     * When set, this is the whole request body and params and multipart parts are ignored; it
     * stays set for later calls until it is cleared.
     */
    byte[] rawData = null;

    /**
     * Stored as full Set-Cookie values; only the part before the first ';' is sent back.
     */
    private List<String> cookies;
    private final Object mLock = new Object();
    /**
     * Shared with abortConnection, which may disconnect and null it from another thread.
     */
    HttpsURLConnection httpURLConnection = null;
    BufferedOutputStream dataOutputStream = null;
    BufferedReader bufferedReader = null;

    /**
     * The listener must be set before the first addFile, because the entity type is chosen when
     * the first part is added.
     */
    public void setProgressUploadFileListener(AndroidMultiPartEntity.ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * The text is URL-encoded before it is turned into bytes, so in UTF-8 "a b&c" becomes
     * "a+b%26c".
     */
    public void setRawData(String rawData) throws UnsupportedEncodingException {
        if (rawData != null) {
            String s = URLEncoder.encode(rawData, getEncoding());
            setRawData(s.getBytes(getEncoding()));
        } else {
            this.rawData = null;
        }
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public void clearRawData() {
        this.rawData = null;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void addParam(String key, String val) {
        if (params == null)
            params = new HashMap<>();
        params.put(key, val);
    }

    /**
     * The extension is taken from the last '.', so "/x/photo.jpg" gives ".jpg"; a path without '.'
     * makes substring throw. An unknown extension falls back to application/octet-stream.
     */
    public void addFile(String name, String path) {
        String extention = path.substring(path.lastIndexOf("."));
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(extention);
        String mimeTypeName = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        ContentBody cbFile = new FileBody(new File(path), mimeTypeName != null ? mimeTypeName : "application/octet-stream");
        addFile(name, cbFile);
    }

    public void addFile(String name, ContentBody contentBody) {
        if (multipartEntity == null) {
            if (progressListener != null) {
                multipartEntity = new AndroidMultiPartEntity(progressListener);
            } else {
                multipartEntity = new MultipartEntity();
            }
        }

        multipartEntity.addPart(name, contentBody);
    }

    public long getMultipartContentLength() {
        return multipartEntity != null ? multipartEntity.getContentLength() : 0;
    }

    /**
     * Sets the process-wide default Authenticator, so the credentials apply to every connection in
     * the app, not only this client's.
     */
    public void setHttpDefaultAuthenticator(final String login, final String password) {
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(login, password.toCharArray());
            }
        });
    }

    /**
     * Закрыть соединение
     */
    public boolean close() {
        return abortConnection();
    }

    /**
     * The disconnect runs on a new thread, so the caller, which may be the main thread, does not
     * wait on it. true only means an abort was scheduled, and the inner check covers execute
     * having already cleared the connection.
     */
    protected boolean abortConnection() {
        boolean isAbort = false;
        synchronized (mLock) {
            if (httpURLConnection != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mLock) {
                            if (httpURLConnection != null) {
                                try {
                                    httpURLConnection.disconnect();
                                } catch (NullPointerException ex) {
                                    ex.printStackTrace();
                                } finally {
                                    httpURLConnection = null;
                                }

                            }
                        }

                    }
                }).start();

                isAbort = true;
            }
        }
        return isAbort;
    }


    /**
     * Выполнение POST-запроса
     *
     * @param url -адрес метода
     * @return ответ сервера строкой
     */
    public String executePost(String url, HashMap<String, String> params) throws IOException {
        setParams(params);
        return execute(url, HttpClient.POST);
    }

    public String executePost(String url) throws IOException {
        return execute(url, HttpClient.POST);
    }

    public String execute(String url, HashMap<String, String> params) throws IOException {
        setParams(params);
        return execute(url, HttpClient.GET);
    }

    public String execute(String url) throws IOException {
        return execute(url, HttpClient.GET);
    }

    /**
     * Synchronized on the instance, so one request runs at a time; cancellation uses mLock
     * instead, which this method holds only briefly.
     */
    public synchronized String execute(String url, String method) throws ProtocolException, UnsupportedEncodingException, MalformedURLException, IOException {

        StringBuilder postData = null;

        if (rawData == null) {

            if (multipartEntity == null) {
                // For example, params {a=1, b=x y} give "a=1&b=x+y", with pairs in HashMap order;
                // for GET this string is appended to the URL after '?'.
                if (getParams() != null && !getParams().isEmpty()) {
                    Set<String> keySet = getParams().keySet();
                    StringBuilder sbPostData = new StringBuilder("");
                    for (Object key : keySet) {
                        sbPostData.append(key.toString())
                                .append("=")
                                .append(URLEncoder
                                        .encode(getParams().get(key.toString()), getEncoding()))
                                .append("&");
                    }
                    // drop the trailing "&"
                    postData = new StringBuilder(sbPostData.substring(0, sbPostData.length() - 1));

                    if (method.equals(HttpClient.GET))
                        url = url + "?" + postData;
                }
            } else {
                // Multipart always goes out as POST, and any params are copied into the entity as
                // text/plain parts.
                method = POST;
                if (getParams() != null) {
                    for (Object key : getParams().keySet()) {
                        StringBody stringBody = new StringBody(getParams().get(key.toString()), "text/plain", Charset.forName(getEncoding()));
                        multipartEntity.addPart(key.toString(), stringBody);
                    }
                }
            }
        }
        Log.d("HTTP_URL", "" + url);
        URL searchUrl = new URL(url);

        // Keep-alive is switched off process-wide on API 8 and older.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

        try {

            synchronized (mLock) {
                // The cast means url must use https; other schemes fail here.
                httpURLConnection = (HttpsURLConnection) searchUrl.openConnection();
            }

            // Output only where a body is written: with it enabled, Android turns GET into POST
            // and refuses DELETE.
            httpURLConnection.setDoOutput(rawData != null || method.equals(HttpClient.POST));
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setReadTimeout(getReadTimeout());
            httpURLConnection.setConnectTimeout(getConnectTimeout());
            httpURLConnection.setUseCaches(this.isUseCaches());
            httpURLConnection.setRequestProperty("Connection", "close");
            httpURLConnection.setRequestProperty("Content-Language", getAcceptLanguage());
            httpURLConnection.setRequestProperty("Accept-Encoding", getEncoding());
            httpURLConnection.setRequestProperty("Accept", getAcceptType());


            // When a debugger is attached, each request carries a fixed debug-session cookie.
            if (Debug.isDebuggerConnected()) {
                httpURLConnection.setRequestProperty("Cookie", "XDEBUG_SESSION=PHPSTORM");
            }

            if (getUserAgent() != null) {
                httpURLConnection.setRequestProperty("User-Agent", getUserAgent());
            }


            if (cookies != null) {
                for (String cookie : cookies) {
                    httpURLConnection.addRequestProperty("Cookie", cookie.split(";", 2)[0]);
                }
            }

            if (rawData == null) {
                if (method.equals(HttpClient.POST)) {

                    if (multipartEntity == null) {

                        // Content-Length is the character count of the form string; a POST with no
                        // params sends length 0 and no body.
                        int lengthP = postData != null ? postData.length() : 0;

                        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(lengthP));
                        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        if (postData != null) {
                            dataOutputStream = new BufferedOutputStream(httpURLConnection.getOutputStream());
                            dataOutputStream.write(postData.toString().getBytes());
                        }

                    } else {

                        // Streams the entity in chunks of the default size, then drops it, so the
                        // next request starts with no parts.
                        httpURLConnection.setChunkedStreamingMode(0);
                        httpURLConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                        httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(multipartEntity.getContentLength()));
                        httpURLConnection.setRequestProperty(multipartEntity.getContentType().getName(), multipartEntity.getContentType().getValue());
                        dataOutputStream = new BufferedOutputStream(httpURLConnection.getOutputStream());
                        multipartEntity.writeTo(dataOutputStream);
                        multipartEntity = null;
                    }
                }
            } else {
                if (getContentType() != null) {
                    httpURLConnection.setRequestProperty("Content-Type", getContentType());
                }
                dataOutputStream = new BufferedOutputStream(httpURLConnection.getOutputStream());

                dataOutputStream.write(rawData);
            }

            // The body has to be flushed and closed before getResponseCode, which completes the
            // request and reads the status line.
            if (dataOutputStream != null) {
                dataOutputStream.flush();
                dataOutputStream.close();
                dataOutputStream = null;
            }

            int responseCode = httpURLConnection.getResponseCode();

            // Only 200 counts as success; any other status, 204 included, throws and goes through
            // the cleanup in the catch below.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStream response = httpURLConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(response));

                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = bufferedReader.readLine()) != null) {
                    // Every line, the last one included, ends with the platform line separator,
                    // whatever line endings the server sent.
                    sb.append(line).append(System.getProperty("line.separator"));
                }

                bufferedReader.close();
                bufferedReader = null;

                // Cookies are taken only from 200 responses, because other statuses throw before
                // reaching this point.
                List<String> cookiesHeader = httpURLConnection.getHeaderFields().get("Set-Cookie");

                if (cookiesHeader != null) {

                    for (String cookie : cookiesHeader) {

                        if (cookies == null) {
                            cookies = new ArrayList<>();
                        }

                        cookies.add(cookie);
                    }
                }

                // Cleared under mLock, so a pending abort thread sees null and skips its own
                // disconnect.
                synchronized (mLock) {
                    httpURLConnection.disconnect();
                    httpURLConnection = null;
                }

                return sb.toString();
            } else {
                throw new IOException("HTTP Response Status Code in non 200");
            }

        } catch (IOException ex) {
            ex.printStackTrace();

            // Cleanup closes the streams and the connection, then rethrows the original exception.
            // The file parts go too, as each start adds its own.
            multipartEntity = null;
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.flush();
                    dataOutputStream.close();
                } catch (IOException e) {
                }
                dataOutputStream = null;
            }

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    bufferedReader = null;
                }
            }

            synchronized (mLock) {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                    httpURLConnection = null;
                }
            }

            // The original exception is rethrown, so callers see the real cause.
            throw ex;
        } catch (NullPointerException e) {
            // An abort from another thread nulls httpURLConnection, so the next use of the field
            // here throws NullPointerException; it is reported as an unreachable network.
            throw new IOException(NETWORK_IS_UNREACHABLE);
        }

    }

    /**
     * @return время ожидания ответа сервера
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * @param readTimeout время ожидания ответа сервера
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * @return время ожидания связи с сервером
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * @param connectTimeout время ожидания связи с сервером
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * @return сохранять или нет файлы в кэш телифона
     */
    public boolean isUseCaches() {
        return useCaches;
    }

    /**
     * @param сохранять или нет файлы в кэш телифона
     */
    public void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    /**
     * @return кодировка передачи данных
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @param encoding кодировка передачи данных
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * @return mime тип контета
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @param contentType mime тип контета
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * For example, ("application/json", "utf-8") gives "application/json;charset=utf-8".
     */
    public void setContentType(String contentType, String charset) {
        setContentType(String.format("%s;charset=%s", contentType, charset));
    }

    /**
     * @return тип клиента httpClient
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * @param userAgent тип клиента httpClient
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * Empties the map in place, so a map passed to setParams is emptied for its owner as well.
     */
    public void clearParams() {
        if (params != null)
            params.clear();
    }

    public String getAcceptType() {
        return acceptType;
    }

    public void setAcceptType(String acceptType) {
        this.acceptType = acceptType;
    }

    /**
     * Sent as the Content-Language header; the device locale is formatted by Locale.toString, for
     * example "ru_RU".
     */
    public String getAcceptLanguage() {
        return isDefaultLocale ? Locale.getDefault().toString() : acceptLanguage;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }

    public boolean isDefaultLocale() {
        return isDefaultLocale;
    }

    public void setDefaultLocale(boolean defaultLocale) {
        isDefaultLocale = defaultLocale;
    }


}
