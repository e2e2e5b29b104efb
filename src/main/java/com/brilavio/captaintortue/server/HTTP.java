/*
 * Wraps one shared Apache HttpClient for all server calls: GET with query parameters, JSON and
 * multipart POST, and file download. Each public method builds a request and hands it to one of
 * the execute variants. Those variants differ only in how they return the body: as a JSONObject, a
 * JSONArray, a String, or not at all. Every call takes the next number from a shared counter and
 * logs it on the outgoing line and on the response or error line, so concurrent calls can be
 * paired in the log. The POST methods add a "timestamp" entry, in seconds, to the caller's map or
 * JSON object before sending, so the caller's argument is changed by the call.
 */
package com.brilavio.captaintortue.server;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class HTTP {

    /**
     * Created once in the static block; the thread-safe connection manager lets calls from several
     * background threads share it.
     */
    private static final DefaultHttpClient _client;
    /**
     * Request number used only to tag log lines; getAndIncrement gives each call a distinct value,
     * even across threads.
     */
    private static final AtomicInteger _index = new AtomicInteger();
    
    static {
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        params.setParameter(CoreProtocolPNames.USER_AGENT, "Apache-HttpClient/Android");
        // Connect timeout is 15000 ms (15 s); no socket read timeout is set here. The stale check
        // revalidates a pooled connection before it is reused.
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
        params.setParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Plain HTTP on port 80 and TLS on port 443, both using the default socket factories.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        _client = new DefaultHttpClient(cm, params);

        // Define the credentials
        Credentials credentials = new UsernamePasswordCredentials("<USERNAME>", "<PASSWORD>");
        // Define the scope: the M3 server's host and port
        URI m3 = URI.create(UrlHolder.M3_MAIN_URL);
        // If the URL has no explicit port, getPort returns -1, which AuthScope treats as any port
        // on that host. Requests to other hosts find no matching credentials.
        AuthScope scopeM3 = new AuthScope(m3.getHost(), m3.getPort());
        // Set the credentials for the scope that we have defined
        _client.getCredentialsProvider().setCredentials(scopeM3, credentials);
    }

    //region GET
    public static JSONObject GET(String endPoint, Map<String, String> headers, Map<String, Object> parameters) throws Exception {

        // encodedPath takes the endpoint as given, scheme and host included, and
        // appendQueryParameter URL-encodes each key and value; e.g. {q: "a b"} yields ...?q=a%20b.
        // Parameter and header values must be non-null, since each is converted with toString.
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(endPoint);

        if (parameters != null)
            for (String key : parameters.keySet())
                builder.appendQueryParameter(key, parameters.get(key).toString());

        HttpGet request = new HttpGet(builder.build().toString());

        if (headers != null)
            for (String key : headers.keySet())
                request.setHeader(key, headers.get(key).toString());

        // Set after the caller's headers, so these two values override any Content-Type or Accept
        // the caller passed.
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept", "application/json");

        // Logs the parameter map's toString as the request description and returns the parsed JSON
        // object.
        return execute(endPoint, parameters != null ? parameters.toString() : "", request);
    }

    /**
     * Permet d'envoyer un get et de renvoyer une liste JSON
     */
    public static JSONArray GETToArray(String endPoint, Map<String, String> headers, Map<String, Object> parameters) throws Exception {
        // Builds the request exactly as GET does; only the reply is parsed as a JSON array, so a
        // top-level object fails with a JSONException.
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(endPoint);

        if (parameters != null)
            for (String key : parameters.keySet())
                builder.appendQueryParameter(key, parameters.get(key).toString());

        HttpGet request = new HttpGet(builder.build().toString());

        if (headers != null)
            for (String key : headers.keySet())
                request.setHeader(key, headers.get(key).toString());

        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept", "application/json");

        return executeToJSONArray(endPoint, parameters != null ? parameters.toString() : "", request);
    }

    //endregion


    //region POST

    public static JSONObject POST(String endPoint, JSONObject parameters) throws Exception {
        HttpPost request = new HttpPost();
        request.setHeader("Content-Type", "application/json");
        // new URI throws URISyntaxException for an endpoint that is not a valid URI, before
        // anything is sent.
        request.setURI(new URI(endPoint));
        // Adds the timestamp in seconds to the caller's JSONObject; e.g. 1234567 ms becomes 1234,
        // and any existing timestamp key is overwritten.
        parameters.put("timestamp", System.currentTimeMillis() / 1000);
        // The body is sent as UTF-8 JSON text, and the same string, timestamp included, is logged.
        request.setEntity(new StringEntity(parameters.toString(), "UTF-8"));
        return execute(endPoint, parameters.toString(), request);
    }

    /**
     * Permet d'envoyer un POST multipart et de répondre par une liste JSON
     */
    public static JSONArray POSTToArray(String endPoint, Map<String, String> headers, Map<String, Object> parameters) throws Exception
    {
        HttpPost request = new HttpPost(endPoint);

        if (parameters != null) {
            // Changes the caller's map: put overwrites any timestamp already there, and a map that
            // rejects put, such as an unmodifiable one, throws here.
            parameters.put("timestamp", System.currentTimeMillis() / 1000);
            MultipartEntity entity = new MultipartEntity();
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                // Strings become text parts and Files become file parts; anything else, including
                // the Long timestamp, is sent as its toString in UTF-8. A null value throws when
                // toString is called.
                if (value instanceof String)
                    entity.addPart(key, new StringBody((String) value, Charset.forName("UTF-8")));
                else if (value instanceof File)
                    entity.addPart(key, new FileBody((File) value));
                else
                    entity.addPart(key, new StringBody(value.toString(), Charset.forName("UTF-8")));
            }
            request.setEntity(entity);
        }

        // No Content-Type is set here, unlike in GET, which leaves it to the multipart entity.
        if (headers != null)
            for (String key : headers.keySet())
                request.setHeader(key, headers.get(key).toString());

        //Envoi de la requête
        return executeToJSONArray(endPoint, parameters != null ? parameters.toString() : "", request);
    }

    /**
     * Permet d'envoyer un POST multipart et de répondre par une chaine de caractère
     */
    public static String POSTToString(String endPoint, Map<String, String> headers, Map<String, Object> parameters) throws Exception
    {
        // Builds the same multipart request as POSTToArray, but returns the raw response text
        // without any JSON parsing.
        HttpPost request = new HttpPost(endPoint);

        if (parameters != null) {
            parameters.put("timestamp", System.currentTimeMillis() / 1000);
            MultipartEntity entity = new MultipartEntity();
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                if (value instanceof String)
                    entity.addPart(key, new StringBody((String) value, Charset.forName("UTF-8")));
                else if (value instanceof File)
                    entity.addPart(key, new FileBody((File) value));
                else
                    entity.addPart(key, new StringBody(value.toString(), Charset.forName("UTF-8")));
            }
            request.setEntity(entity);
        }

        if (headers != null)
            for (String key : headers.keySet())
                request.setHeader(key, headers.get(key).toString());

        //Envoi de la requête
        return executeToString(endPoint, parameters != null ? parameters.toString() : "", request);
    }

    /**
     * Multipart variant that returns a JSON object; unlike the JSONObject overload, it takes a map
     * and sends form parts rather than a JSON body.
     */
    public static JSONObject POST(String endPoint, Map<String, String> headers, Map<String, Object> parameters) throws Exception {

        HttpPost request = new HttpPost(endPoint);

        if (parameters != null) {

            parameters.put("timestamp", System.currentTimeMillis() / 1000);
            MultipartEntity entity = new MultipartEntity();

            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                if (value instanceof String)
                    entity.addPart(key, new StringBody((String) value, Charset.forName("UTF-8")));
                else if (value instanceof File)
                    entity.addPart(key, new FileBody((File) value));
                else
                    entity.addPart(key, new StringBody(value.toString(), Charset.forName("UTF-8")));
            }

            request.setEntity(entity);
        }

        if (headers != null)
            for (String key : headers.keySet())
                request.setHeader(key, headers.get(key).toString());

        return execute(endPoint, parameters != null ? parameters.toString() : "", request);
    }

    /**
     * Sends the same multipart request but discards the body; transport failures still propagate
     * to the caller.
     */
    public static void POSTAndIgnore(String endPoint, Map<String, String> headers, Map<String, Object> parameters) throws Exception  {

        HttpPost request = new HttpPost(endPoint);

        if (parameters != null) {

            parameters.put("timestamp", System.currentTimeMillis() / 1000);
            MultipartEntity entity = new MultipartEntity();

            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                if (value instanceof String)
                    entity.addPart(key, new StringBody((String) value, Charset.forName("UTF-8")));
                else if (value instanceof File)
                    entity.addPart(key, new FileBody((File) value));
                else
                    entity.addPart(key, new StringBody(value.toString(), Charset.forName("UTF-8")));
            }

            request.setEntity(entity);
        }

        if (headers != null)
            for (String key : headers.keySet())
                request.setHeader(key, headers.get(key).toString());

        executeAndIgnore(endPoint, parameters != null ? parameters.toString() : "", request);
    }

    /**
     * Status code and reason are logged but not checked, so an error response is parsed like any
     * other, and a non-JSON body surfaces as a JSONException. Any failure is logged with the same
     * index and rethrown unchanged.
     */
    private static JSONObject execute(final String service, final String params, final HttpUriRequest request) throws Exception {

        final int index = _index.getAndIncrement();

        Log.d("SERVER", String.format("[%1$d] ==> %2$s\n%3$s", index, service, params));

        try {
            HttpResponse httpResponse = _client.execute(request);
            String response = read(httpResponse);
            Log.d("SERVER", String.format("[%1$d] <== %2$s - %3$s\n%4$s", index, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase(), response));
            return new JSONObject(response);
        } catch (Exception ex) {
            Log.d("SERVER", String.format("[%1$d] <== %2$s:\n%3$s", index, ex.getMessage(), Arrays.toString(ex.getStackTrace())));
            throw ex;
        }
    }

    /**
     * The body is read in full even though it is dropped, which logs it and consumes the entity so
     * the pooled connection can be reused.
     */
    private static void executeAndIgnore(final String service, final String params, final HttpUriRequest request) throws Exception {

        final int index = _index.getAndIncrement();

        Log.d("SERVER", String.format("[%1$d] ==> %2$s\n%3$s", index, service, params));

        try {
            HttpResponse httpResponse = _client.execute(request);
            String response = read(httpResponse);
            Log.d("SERVER", String.format("[%1$d] <== %2$s - %3$s\n%4$s", index, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase(), response));
        } catch (Exception ex) {
            Log.d("SERVER", String.format("[%1$d] <== %2$s:\n%3$s", index, ex.getMessage(), Arrays.toString(ex.getStackTrace())));
            throw ex;
        }
    }

    /**
     * Execute une requete et retourne une liste JSON
     */
    private static JSONArray executeToJSONArray(final String service, final String params, final HttpUriRequest request) throws Exception
    {
        final int index = _index.getAndIncrement();

        Log.d("SERVER", String.format("[%1$d] ==> %2$s\n%3$s", index, service, params));

        try {
            HttpResponse httpResponse = _client.execute(request);
            String response = read(httpResponse);
            Log.d("SERVER", String.format("[%1$d] <== %2$s - %3$s\n%4$s", index, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase(), response));
            return new JSONArray(response);
        } catch (Exception ex) {
            Log.d("SERVER", String.format("[%1$d] <== %2$s:\n%3$s", index, ex.getMessage(), Arrays.toString(ex.getStackTrace())));
            throw ex;
        }
    }

    /**
     * Execute une requete et retourne une chaine de charactères
     */
    private static String executeToString(final String service, final String params, final HttpUriRequest request) throws Exception
    {
        final int index = _index.getAndIncrement();

        Log.d("SERVER", String.format("[%1$d] ==> %2$s\n%3$s", index, service, params));

        try {
            HttpResponse httpResponse = _client.execute(request);
            String response = read(httpResponse);
            Log.d("SERVER", String.format("[%1$d] <== %2$s - %3$s\n%4$s", index, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase(), response));
            return response;
        } catch (Exception ex) {
            Log.d("SERVER", String.format("[%1$d] <== %2$s:\n%3$s", index, ex.getMessage(), Arrays.toString(ex.getStackTrace())));
            throw ex;
        }
    }

    /**
     * Reads the whole entity as text through UnicodeBOMInputStream.skipBOM and joins the lines
     * with no separator, so "a\nb" comes back as "ab". InputStreamReader without a charset uses
     * the platform default. The stream is closed in finally, even when reading fails.
     */
    private static String read(HttpResponse response) throws IOException {
        InputStream in = response.getEntity().getContent();
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new UnicodeBOMInputStream(in).skipBOM()));
            String line = reader.readLine();
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }
            return sb.toString();
        } finally {
            in.close();
        }
    }
    //endregion

    //region DOWNLOAD

    public static void DOWNLOAD(String endpoint, File file) throws Exception {
        // Plain GET with no extra headers; the response body is written to the given file.
        HttpGet request = new HttpGet(endpoint);
        download(endpoint, request, file);
    }

    private static void download(String service, HttpUriRequest request, File file) throws Exception {

        final int index = _index.getAndIncrement();

        // Downloads log only the URL going out; the response line logs the target file and the
        // number of bytes written.
        Log.d("SERVER", String.format("[%1$d] ==> %2$s", index, service));

        try {
            HttpResponse response = _client.execute(request);
            long bytes = store(response, file);
            Log.d("SERVER", String.format("[%1$d] <== %2$s - %3$d", index, file, bytes));
        } catch (Exception ex) {
            Log.d("SERVER", String.format("[%1$d] <== %2$s:\n%3$s", index, ex.getMessage(), Arrays.toString(ex.getStackTrace())));
            throw ex;
        }
    }

    private static long store(HttpResponse response, File file) throws IOException {

        InputStream in = response.getEntity().getContent();
        OutputStream out = null;
        try {
            // Any status other than 200 aborts before the file is opened, leaving an existing file
            // untouched; the exception message is the status line.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw new IOException(response.getStatusLine().toString());

            // Creates missing parent directories; if they cannot be created, the FileOutputStream
            // below throws FileNotFoundException.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);

            long total = 0;
            // Copies in 16 KiB chunks, and since read may return fewer bytes, only the bytes read
            // are written. E.g. a 40000-byte body could arrive as 16384 + 16384 + 7232, giving a
            // total of 40000.
            byte[] buffer = new byte[16 * 1024];

            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
                total += read;
            }

            return total;
        } finally {
            // Input is always closed; output is closed only if it was opened, which it is not when
            // the status check fails.
            in.close();
            if (out != null)
                out.close();
        }
    }
    //endregion
}
