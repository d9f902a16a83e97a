/*
 * Provides one shared HTTP(S) client that sends GET and POST requests through HttpURLConnection
 * and returns the response body as a UTF-8 string. postJson, post and get all funnel into request.
 * request opens a configured connection with openConnection, writes any body, checks the status,
 * and reads the optionally gzip-decoded body with readAll. HTTPS connections share one lazily
 * built socket factory whose trust manager checks server chains against the platform's default
 * trust store while validateCerts is true. The timeout and retry count are mutable settings on the
 * shared instance and affect every later request.
 */
package co.mellevel.lib.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    public static final String TAG = HttpClient.class.getName();

    private static HttpClient instance;

    private SSLSocketFactory sslSocketFactory;
    /**
     * Milliseconds, applied both as connect timeout and read timeout on each connection.
     */
    private int timeout = 10000;
    /**
     * Total number of attempts, not extra retries; 2 means at most two tries, and any value below
     * 1 still gives one try because request loops with do-while.
     */
    private int retryCount = 2;

    private boolean debug = false;

    /**
     * When false, checkServerTrusted returns without checking anything.
     */
    private boolean validateCerts = true;

    private HttpClient() {
        setRetryCount(retryCount);
        setTimeout(timeout);
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public String postJson(String url, JSONObject data) throws URISyntaxException, JSONException, IOException, UnauthorizedException {
        return postJson(url, null, data);
    }

    public String postJson(String url, Map<String, String> requestHeaders, JSONObject data) throws URISyntaxException, JSONException, IOException, UnauthorizedException {
        // A null body is sent as the JSON text {}.
        if (data == null) data = new JSONObject();

        if (debug) {
            Log.d(TAG, "POSTING to:" + url);
            Log.v(TAG, data.toString());
        }

        String response = post(url, requestHeaders, data.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
        if (debug) Log.d(TAG, "RESPONSE:" + response);

        return response;
    }

    public String post(String url, Map<String, String> requestHeaders, byte[] data, String mimeType) throws URISyntaxException, IOException, UnauthorizedException {
        return request(url, requestHeaders, data, mimeType);
    }

    public String get(String url, Map<String, String> requestHeaders) throws URISyntaxException, IOException, UnauthorizedException {
        if (debug) Log.d(TAG, "GETTING:" + url);
        String response = request(url, requestHeaders, null, null);
        if (debug) Log.d(TAG, "RESPONSE:" + response);

        return response;
    }

    /**
     * With retryCount 2, a timeout on the first try stores the IOException and loops; a second
     * failure ends the loop and rethrows that last exception. A status such as 500 stops after one
     * try. A 200 response returns the decoded body at once.
     */
    private String request(String url, Map<String, String> requestHeaders, byte[] data, String mimeType) throws URISyntaxException, IOException, UnauthorizedException {
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        IOException exception = null;

        // I/O failures are retried; a non-200 status ends at once, other failures are rethrown as IOException
        int i = 0;
        do {
            exception = null;
            outputStream = null;
            inputStream = null;

            try {
                HttpURLConnection httpConn = openConnection(url, requestHeaders);

                // Without data, no method is set, so the connection keeps its default GET.
                if (data != null) {
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);

                    httpConn.setUseCaches(false);

                    httpConn.setInstanceFollowRedirects(true);
                    httpConn.setRequestMethod("POST");

                    // A null mimeType falls back to form encoding; postJson always passes a JSON
                    // type.
                    httpConn.setRequestProperty("Content-Type", mimeType != null ? mimeType : "application/x-www-form-urlencoded");

                    outputStream = new DataOutputStream(httpConn.getOutputStream());
                    outputStream.write(data);
                    outputStream.flush();
                }

                int status = httpConn.getResponseCode();

                if (debug) Log.d(TAG, "Request response Code: " + status);

                if (status == 401) {
                    throw new UnauthorizedException("unauthorized");
                } else if (status != HttpURLConnection.HTTP_OK) {
                    exception = new IOException("Request response code:" + status);
                    break;
                }

                inputStream = new BufferedInputStream(httpConn.getInputStream());

                // The body is unzipped only when the server labels it gzip in Content-Encoding.
                if ("gzip".equalsIgnoreCase(httpConn.getContentEncoding())) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                String result = new String(readAll(inputStream), "UTF-8");

                return result;
            } catch (IOException e) {
                exception = e;
            } catch (Throwable e) {
                if (debug) Log.w(TAG, "Request " + url + " exception:\r\n" + e.getMessage());
                throw new IOException(e.getMessage());
            } finally {
                // The finally block runs on return and on throw alike, so the streams of every
                // attempt are closed before the next one or before leaving.
                if (inputStream != null) closeQuietly(inputStream);
                if (outputStream != null) closeQuietly(outputStream);
            }
        } while (++i < retryCount);

        if (exception != null) throw exception;

        return null;
    }

    /**
     * Neither setter validates its value; both return this so calls can be chained.
     */
    public HttpClient setRetryCount(int retryCount) {
        this.retryCount = retryCount;

        return this;
    }

    public HttpClient setTimeout(int timeout) {
        this.timeout = timeout;

        return this;
    }

    /**
     * The socket factory is created on the first call and reused for every later HTTPS connection.
     */
    private HttpURLConnection openConnection(String url, Map<String, String> requestHeaders) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, IOException {
        if (sslSocketFactory == null) {
            sslSocketFactory = createSslSocketFactory();
        }

        HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();
        if (httpConn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) httpConn).setSSLSocketFactory(sslSocketFactory);
        }
        httpConn.setReadTimeout(timeout);
        httpConn.setConnectTimeout(timeout);
        // The fixed User-Agent is set before caller headers, so a caller-supplied User-Agent
        // replaces it.
        httpConn.setRequestProperty("User-Agent", "All-Connected");

        if (requestHeaders != null) {
            for (String key : requestHeaders.keySet()) {
                httpConn.setRequestProperty(key, requestHeaders.get(key));
            }
        }

        return httpConn;
    }

    /**
     * Reads until end of stream into an array that grows when full to twice its size plus 1024: 0
     * to 1024, then 3072, then 7168. A partial read only asks for the space still free.
     */
    public static byte[] readAll(InputStream input) throws IOException {
        byte[] bytes = new byte[0];
        for (int i = 0;
             i < Integer.MAX_VALUE;
             ) {

            int want;
            if (i < bytes.length) {
                want = bytes.length - i;
            } else {
                want = Math.min(Integer.MAX_VALUE - i, bytes.length + 1024);
                if (bytes.length < i + want) {
                    bytes = Arrays.copyOf(bytes, i + want);
                }
            }
            int read = input.read(bytes, i, want);
            // At end of stream the array is trimmed to the bytes actually read, so an empty stream
            // yields a zero-length array.
            if (read < 0) {
                if (bytes.length != i) {
                    bytes = Arrays.copyOf(bytes, i);
                }
                break;
            }
            i += read;
        }

        return bytes;
    }

    /**
     * Close errors are printed, not thrown, so cleanup inside request's finally never replaces the
     * result or the exception already in flight.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        trustManagerFactory.init((KeyStore) null);
        // The first manager from that factory is used as the system trust manager that the custom
        // manager delegates to.
        final X509TrustManager systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                        if (validateCerts && debug) {
                            Log.w(TAG, "Client certificate checking:" + s);
                        }
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                        // The leaf certificate's validity dates are checked first, then the whole
                        // chain against the system store. Any failure in either check, including
                        // an empty chain, is reported as a single CertificateException.
                        if (validateCerts) {
                            try {
                                x509Certificates[0].checkValidity();
                                systemTrustManager.checkServerTrusted(x509Certificates, s);
                            } catch (Exception e) {
                                throw new CertificateException("Server certificate not valid or trusted.");
                            }
                        }

                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                }
        }, new SecureRandom());

        return sc.getSocketFactory();
    }

}
