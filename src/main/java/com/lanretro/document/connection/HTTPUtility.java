/*
 * Performs HTTP GET and POST requests with Apache HttpClient, and reads or writes response bodies
 * in the app's private files directory. executeGet returns an HTTPUtility carrying the status
 * code, the body stream and the cookies. persistStream copies such a stream into a file, and
 * loadCacheInfo or loadCacheInfoToInputStream reopen that file later. All three build the path
 * from the context's files directory, the optional localFolder property and the fileName property.
 * executePost sends a form-encoded request and discards the reply; both requests read mainURL,
 * timeout and userAgent from the ConnectionProperties.
 */
package com.lanretro.document.connection;

import android.content.Context;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HTTPUtility {

    /**
     * -1 means no HTTP response was obtained. executeGet sets this from the status line, and
     * loadCacheInfo uses 200 or 204 for a cached file that is found or missing.
     */
    public int statusCode = -1;
    /**
     * Holds the body of the response or of the cached file for the caller to read; closeStream
     * closes it and sets it back to null.
     */
    public InputStream inputStream = null;
    public List<Cookie> cookies;
    public String url;
    /**
     * This is the connect timeout in milliseconds, used when the properties carry no "timeout".
     */
    public static final int CONNECTION_TIMEOUT = 15000;

    /**
     * Sends paramsList as a form-encoded POST to mainURL. The response is never read, and failures
     * are only logged, so the caller gets no result.
     */
    public static void executePost(ConnectionProperties properties, List<NameValuePair> paramsList) {
        LogHandler.log("executePost - begin: url=" + properties.getProperty("mainURL"), 2);
        DefaultHttpClient client;
        HttpPost request;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is
            // established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = CONNECTION_TIMEOUT;
            // A "timeout" property (an Integer in milliseconds) replaces the connect default, and
            // twice its value replaces the socket default. For example, timeout 10000 gives
            // connect 10000 and read 20000; without the property the values are 15000 and 30000.
            if (properties.getProperty("timeout") != null) {
                timeoutConnection = (int) ((Integer) properties.getProperty("timeout")).intValue();
            }
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 30000;

            if (properties.getProperty("timeout") != null) {
                timeoutSocket = (int) ((Integer) properties.getProperty("timeout")).intValue() * 2;
            }
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            // Each call builds its own scheme registry, connection manager and client, so no
            // connection pool is shared between requests.
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schReg.register(new Scheme("https", SSLSocketFactory
                    .getSocketFactory(), 443));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                    httpParameters, schReg);
            client = new DefaultHttpClient(conMgr,
                    httpParameters);

            request = new HttpPost();
            request.setURI(new URI((String) properties.getProperty("mainURL")));
            if (properties.getProperty("userAgent") != null) {
                request.addHeader("User-Agent", (String) properties
                        .getProperty("userAgent"));
            }
        } catch (URISyntaxException e) {
            // A malformed mainURL ends the call here, before the second try and its finally are
            // reached.
            LogHandler.log("HTTPSupport.executePost", 2, e);
            return;
        }
        try {
            request.setEntity(new UrlEncodedFormEntity(paramsList));
            client.execute(request);
        } catch (Throwable e) {
            // Exceptions with no message are dropped without being logged.
            if (e.getMessage() != null) {
                LogHandler.log("HTTPSupport.executePost", 2, e);
            }
            return;
        } finally {
            // Shuts down this call's own connection manager on both success and failure, releasing
            // its sockets.
            client.getConnectionManager().shutdown();
        }
        LogHandler.log("HTTPSupport.executePost - end: url=" + properties.getProperty("mainURL"), 2);
    }

    /**
     * Performs a GET of mainURL and returns an HTTPUtility even after a URL syntax error or a
     * failed request. statusCode stays -1 when no response arrived, and inputStream stays null
     * unless a response entity was returned.
     */
    public static HTTPUtility executeGet(ConnectionProperties properties) {
        HTTPUtility httpSupport = new HTTPUtility();
        LogHandler.log("HTTPSupport.executeGet - begin: url=" + properties.getProperty("mainURL"), 2);

        try {
            httpSupport.url = (String) properties.getProperty("mainURL");
            httpSupport.statusCode = -1;
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is
            // established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = CONNECTION_TIMEOUT;
            if (properties.getProperty("timeout") != null) {
                timeoutConnection = (int) ((Integer) properties
                        .getProperty("timeout")).intValue();
            }
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 30000;

            if (properties.getProperty("timeout") != null) {
                timeoutSocket = (int) ((Integer) properties
                        .getProperty("timeout")).intValue() * 2;
            }
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schReg.register(new Scheme("https", SSLSocketFactory
                    .getSocketFactory(), 443));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                    httpParameters, schReg);
            DefaultHttpClient client = new DefaultHttpClient(conMgr,
                    httpParameters);

            HttpGet request = new HttpGet();
            int indexOfParams = httpSupport.url.indexOf("?");
            if (indexOfParams == -1) {
                request.setURI(new URI(httpSupport.url + "?ts="
                        + System.currentTimeMillis()));
            } else {
                request.setURI(new URI(httpSupport.url + "&ts="
                        + System.currentTimeMillis()));
            }
            if (properties.getProperty("userAgent") != null) {
                request.addHeader("User-Agent", (String) properties
                        .getProperty("userAgent"));
            }
            HttpContext localContext = new BasicHttpContext();
            // Rebuilds the stored cookies into a fresh store and sets that store on both the
            // client and the context. The n-th cookie is read through the cookieName and
            // cookieValue keys, with optional domain, path, secure flag and version.
            if (properties.isCookiesAvailable()) {
                CookieStore cookieStore = new BasicCookieStore();
                for (int n = 0; n < properties.getCookieCount(); n++) {
                    BasicClientCookie bcc = new BasicClientCookie(
                            (String) properties.getCoockiesProperty(n,
                                    "cookieName"), (String) properties
                            .getCoockiesProperty(n, "cookieValue"));
                    String cookieDomain = (String) properties
                            .getCoockiesProperty(n, "cookieDomain");
                    if (cookieDomain != null) {
                        bcc.setDomain(cookieDomain);
                    }
                    String cookiePath = (String) properties
                            .getCoockiesProperty(n, "cookiePath");
                    if (cookiePath != null) {
                        bcc.setPath(cookiePath);
                    }
                    if (properties.getCoockiesProperty(n, "cookieSecure") != null) {
                        bcc.setSecure((Boolean) properties.getCoockiesProperty(n, "cookieSecure"));
                    }
                    if (properties.getCoockiesProperty(n, "cookieVersion") != null) {
                        bcc.setVersion((Integer) properties.getCoockiesProperty(n, "cookieVersion"));
                    }
                    cookieStore.addCookie(bcc);
                }
                client.setCookieStore(cookieStore);
                localContext.setAttribute(ClientContext.COOKIE_STORE,
                        cookieStore);
            }
            // The loop allows up to three attempts, but any response sets statusCode and any
            // exception breaks out, so it ends after the first response or exception.
            int tentativi = 0;
            while (httpSupport.statusCode == -1 && tentativi < 3) {
                tentativi++;
                try {
                    HttpResponse response = client.execute(request);
                    httpSupport.statusCode = response.getStatusLine()
                            .getStatusCode();
                    // A non-200 status that comes with a body still exposes the body and cookies,
                    // so the caller must check statusCode before trusting inputStream.
                    if (httpSupport.statusCode != HttpStatus.SC_OK) {
                        LogHandler.log("HTTPSupport.executeGet - err:"
                                + httpSupport.statusCode, 2);
                        if (response == null || response.getEntity() == null) {
                            httpSupport.closeStream();
                        } else {
                            httpSupport.inputStream = response.getEntity()
                                    .getContent();
                            httpSupport.cookies = client.getCookieStore()
                                    .getCookies();
                            break;
                        }

                    } else {
                        // For a 200 response, a missing entity is logged and leaves inputStream
                        // null.
                        if (response == null || response.getEntity() == null) {
                            LogHandler.log(
                                    "HTTPSupport.executeGet - err:"
                                            + httpSupport.statusCode,
                                    2);
                            httpSupport.closeStream();
                        } else {
                            httpSupport.inputStream = response.getEntity()
                                    .getContent();
                            httpSupport.cookies = client.getCookieStore()
                                    .getCookies();

                        }
                    }
                } catch (Exception e) {
                    // A network error is logged, any stream is closed and the loop stops with
                    // statusCode still -1.
                    LogHandler.log("HTTPSupport.executeGet - exc:",
                            2, e);
                    httpSupport.closeStream();
                    break;
                }
            }
        } catch (URISyntaxException e) {
            // After a malformed URL, statusCode stays -1 and the returned object carries no
            // stream.
            LogHandler.log("HTTPSupport.executeGet", 2, e);
            httpSupport.closeStream();
            return httpSupport;
        }
        LogHandler.log("HTTPSupport.executeGet - end: url=" + httpSupport.url, 2);
        return httpSupport;
    }

    /**
     * Looks for the cached copy of fileName under the files directory, or under its localFolder
     * subfolder when that property is set. It returns statusCode 200 with an open FileInputStream
     * when the file exists, 204 with no stream when it does not, and null if anything throws, for
     * example on a missing context.
     */
    public static HTTPUtility loadCacheInfo(ConnectionProperties properties) {
        LogHandler.log("HTTPSupport.loadCacheInfo - begin: fName=" + properties.getProperty("fileName"), 2);
        try {
            HTTPUtility httpSupport = new HTTPUtility();
            httpSupport.url = (String) properties.getProperty("mainURL");
            Context context = (Context) properties.getProperty("context");
            String fName = null;

            File file = context.getFilesDir();
            String dirPath = file.getAbsolutePath();
            if (((String) properties.getProperty("localFolder")) != null) {
                dirPath += "/" + (String) properties.getProperty("localFolder");
            }
            // Example: with files directory <files>, localFolder "docs" and fileName "a/b.xml",
            // the path is <files>/docs/a/b.xml; without localFolder it is <files>/a/b.xml.
            fName = dirPath + "/" + properties.getProperty("fileName");
            File fileToBeSaved = new File(fName);

            if (fileToBeSaved.exists()) {
                httpSupport.statusCode = 200;
                httpSupport.inputStream = new FileInputStream(fileToBeSaved);
            } else {
                httpSupport.statusCode = 204;
            }
            LogHandler.log("HTTPSupport.persistStream - end", 2);
            return httpSupport;
        } catch (Throwable e) {
            LogHandler.log("HTTPSupport.loadCacheInfo -end: fName= " + properties.getProperty("fileName"), 2, e);

        }
        return null;
    }

    /**
     * Follows the same path rule as loadCacheInfo but returns only the stream, or null when the
     * file is absent or an error is thrown.
     */
    public static InputStream loadCacheInfoToInputStream(ConnectionProperties properties) {
        LogHandler.log("HTTPSupport.loadCacheInfoToInputStream - begin: fName=" + properties.getProperty("fileName"), 2);
        try {
            Context context = (Context) properties.getProperty("context");
            String fName = null;

            File file = context.getFilesDir();
            String dirPath = file.getAbsolutePath();
            if (((String) properties.getProperty("localFolder")) != null) {
                dirPath += "/" + (String) properties.getProperty("localFolder");
            }
            fName = dirPath + "/" + properties.getProperty("fileName");
            File fileToBeSaved = new File(fName);

            if (fileToBeSaved.exists()) {
                return new FileInputStream(fileToBeSaved);
            }
        } catch (Throwable e) {
            LogHandler.log("HTTPSupport.loadCacheInfoToInputStream -end: fName= " + properties.getProperty("fileName"), 2, e);

        }
        return null;
    }

    /**
     * Copies inputStream into the cached file at the same path loadCacheInfo reads, creating
     * missing folders, then sets the file's modification time. Errors are logged and the method
     * returns without telling the caller.
     */
    public void persistStream(ConnectionProperties properties,
                              InputStream inputStream) {
        LogHandler.log("HTTPSupport.persistStream - begin: fName=" + properties.getProperty("fileName"), 2);
        try {
            if (inputStream != null) {
                // The whole body is buffered in memory first, so an empty body is detected before
                // any file is opened.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] buf = new byte[8 * 1024];
                int totLen = 0;
                while (true) {
                    int len = inputStream.read(buf);
                    if (len <= 0) {
                        break;
                    }
                    baos.write(buf, 0, len);
                    totLen = totLen + len;
                }
                inputStream = null;
                // An empty body returns here and leaves any existing cached file untouched.
                if (totLen == 0) {
                    return;
                }
                inputStream = new ByteArrayInputStream(baos.toByteArray());
                baos.close();
                baos = null;

                Context context = (Context) properties.getProperty("context");
                String fName = null;

                File file = context.getFilesDir();
                String dirPath = file.getAbsolutePath();
                if (((String) properties.getProperty("localFolder")) != null) {
                    dirPath += "/"
                            + (String) properties.getProperty("localFolder");
                    File dir = new File(dirPath);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }
                String fileName = (String) properties.getProperty("fileName");
                // Subfolders named inside fileName are created too; for example, "img/x/y.png"
                // creates dirPath/img/x before y.png is written.
                int separator = fileName.lastIndexOf("/");
                if (separator != -1) {
                    String temp = fileName.substring(0, separator);
                    temp = dirPath + "/" + temp;
                    File dir = new File(temp);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }

                fName = dirPath + "/"
                        + (String) properties.getProperty("fileName");
                File fileToBeSaved = new File(fName);
                // FileOutputStream truncates an existing file, so a new download replaces the
                // cached copy.
                FileOutputStream output = new FileOutputStream(fileToBeSaved);
                try {
                    buf = new byte[8 * 1024];
                    int len;
                    totLen = 0;
                    while ((len = inputStream.read(buf)) > 0) {
                        output.write(buf, 0, len);
                        totLen = totLen + len;
                    }
                } finally {
                    output.close();
                }
                // a questo punto ho copiato il file
                inputStream.close();
                inputStream = null;
                // The modification time becomes the "timeStamp" property (a Long in milliseconds)
                // when present, otherwise the current time.
                if (properties.getProperty("timeStamp") != null) {
                    fileToBeSaved.setLastModified((Long) properties
                            .getProperty("timeStamp"));
                } else {
                    fileToBeSaved.setLastModified(System.currentTimeMillis());
                }
                if (totLen == 0) {
                    fileToBeSaved.delete();
                }
            }
        } catch (Throwable e) {
            LogHandler.log("HTTPSupport.persistStream", 2, e);
            return;
        }
        LogHandler.log("HTTPSupport.persistStream - end", 2);
    }

    /**
     * Closes the stream and sets it to null, then yields the thread and requests garbage
     * collection. Errors are only logged, and a second call skips the close because the field is
     * already null.
     */
    public void closeStream() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            Thread.yield();
            System.gc();
        } catch (Throwable e) {
            LogHandler.log("HTTPSupport.closeStream", 2, e);
        }
    }
}
