/*
 * Sends HTTP POST requests, either URL-encoded forms or multipart with files, and hands every
 * outcome to one ResponseHandler. dispatch resolves the address, builds a fresh client per request
 * with 20-second timeouts and fills in the request. executeRequest runs it on the calling thread,
 * which blocks until the response is handled; it registers the client as pending while it runs and
 * closes it afterwards. createCallback supplies a handler that turns the body, or an error text,
 * into a Message for an Android Handler, and cancelAll closes whatever clients are still pending.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientHelper {

    /**
     * Receives both real responses and the synthetic error response built in executeRequest.
     */
    private final ResponseHandler<String> mCallbackHandler;
    /**
     * Clients of requests in flight; every access synchronizes on the list itself, and cancelAll
     * drains it.
     */
    private final ArrayList<CloseableHttpClient> pendingConnections = new ArrayList<CloseableHttpClient>();

    public HttpClientHelper(ResponseHandler<String> callback) {
        mCallbackHandler = callback;
    }

    public static ResponseHandler<String> createCallback(final Handler handler) {
        return new ResponseHandler<String>() {

            @Override
            public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                return readResponse(response);
            }


            // Every path sends exactly one message whose Bundle holds the text under RESPONSE: the
            // body, or "Error - " plus the exception message or the status reason phrase. Returns
            // the body, or null on error.
            public String readResponse(HttpResponse response) {
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                HttpEntity entity = response.getEntity();
                String re = null;
                if (entity != null) {
                    try {
                        re = readString(entity.getContent());
                        b.putString("RESPONSE", re);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    } catch (IOException e) {
                        b.putString("RESPONSE", new StringBuilder().append("Error - ").append(e.getMessage()).toString());
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                    try {
                        // Fully consumes and closes the entity's content stream, even when reading
                        // it failed.
                        EntityUtils.consume(entity);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    b.putString("RESPONSE", new StringBuilder().append("Error - ").append(response.getStatusLine().getReasonPhrase()).toString());
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
                return re;
            }
        };
    }


    /**
     * Reads the stream as lines in the platform default charset and ends each line, the last
     * included, with a newline, so a body "a\r\nb" comes back as "a\nb\n". Closing the reader
     * closes the stream.
     */
    final private static String readString(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public void cancelAll() {
        // The list is copied and cleared under the lock, so a later remove in executeRequest finds
        // nothing and requests started afterwards are not affected.
        final ArrayList<CloseableHttpClient> list = new ArrayList<CloseableHttpClient>();
        synchronized (pendingConnections) {
            list.addAll(pendingConnections);
            pendingConnections.clear();
        }
        // Closing runs on its own thread, so the caller does not wait for the connections to shut
        // down.
        Thread t = new Thread() {
            @Override
            public void run() {
                for (CloseableHttpClient conn : list) {
                    try {
                        if (conn != null) conn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        t.start();
    }

    /**
     * Both public senders use POST (method 1). sendMultipart always uses UTF-8 for text parts and
     * takes the multipart branch only when files is non-null.
     */
    public void sendMultipart(String url, String userName, String userPassword, Map<String, String> values, Map<String, String> formParams, Map<String, File> files) {

        dispatch(url, userName, userPassword, values, formParams, files, 1, "UTF-8");


    }

    public void sendForm(String url, String userName, String userPassword, Map<String, String> values, Map<String, String> formParams, String charset) {

        dispatch(url, userName, userPassword, values, formParams, null, 1, charset);


    }

    private void dispatch(String url, String userName, String userPassword, Map<String, String> values, Map<String, String> formParams, Map<String, File> files, final int method, String charset) {
        url = ServerAddress.url(url);

        // Credentials are used only when both the name and the password are non-null.
        CloseableHttpClient client = HttpClientFactory.createClient(url, ((userName != null && userPassword != null) ? new UsernamePasswordCredentials(userName, userPassword) : null), 20000);

        if (method == 1) {
            final HttpPost request = new HttpPost(url);
            // Entries of values become request headers, not body fields.
            if (values != null) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    request.addHeader(entry.getKey(), entry.getValue());
                }
            }

            if (files == null) {
                java.util.List<NameValuePair> postParameters = null;
                if (formParams != null && formParams.size() > 0) {
                    postParameters = new ArrayList<NameValuePair>();
                    for (String key : formParams.keySet()) {
                        // Keys starting with ##orux lose their first nine characters, the prefix
                        // plus three more, so "##orux001tag" and "##orux002tag" both send a field
                        // named tag.
                        if (key.startsWith("##orux")) {
                            postParameters.add(new BasicNameValuePair(key.substring(9), formParams.get(key)));
                        } else {
                            postParameters.add(new BasicNameValuePair(key, formParams.get(key)));
                        }
                    }
                }
                // With no form parameters, the POST has no body. The form is encoded in UTF-8 only
                // when charset is exactly "UTF-8"; anything else, null included, uses ISO-8859-1.
                if (postParameters != null) {
                    request.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8".equals(charset) ? Consts.UTF_8 : Consts.ISO_8859_1));
                }
            } else {
                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                ContentType cnttype;
                // Text parts use the given charset name, or UTF-8 when it is null.
                if (charset == null) {
                    cnttype = ContentType.create("text/plain", Consts.UTF_8);
                } else {
                    cnttype = ContentType.create("text/plain", charset);
                }
                entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                if (formParams != null && formParams.size() > 0) {
                    for (String key : formParams.keySet()) {
                        if (key.startsWith("##orux")) {
                            entityBuilder.addTextBody(key.substring(9), formParams.get(key), cnttype);
                        } else {
                            entityBuilder.addTextBody(key, formParams.get(key), cnttype);
                        }
                    }
                }

                // Each file becomes an octet-stream part named by its key and carrying the file's
                // own name; if adding one fails, the error is logged and the other files are still
                // sent.
                if (files.size() > 0) {
                    for (String key : files.keySet()) {
                        try {
                            File entry = files.get(key);
                            entityBuilder.addBinaryBody(key, entry, ContentType.APPLICATION_OCTET_STREAM, entry.getName());

                        } catch (Exception e) {
                            Log.e("oruxmaps-->", "error enviando track");
                        }
                    }

                }
                request.setEntity(entityBuilder.build());
            }
            executeRequest(client, request);
        }
        else if (method == 2) {
            HttpGet httpGet = new HttpGet(url);


            if (values != null) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    httpGet.addHeader(entry.getKey(), entry.getValue());

                }
            }


            executeRequest(client, httpGet);

        }

    }

    private void executeRequest(final CloseableHttpClient client, final HttpUriRequest request) {

        // A synthetic 500 response whose reason phrase carries the exception message, so failures
        // reach the same handler as real replies.
        BasicHttpResponse errorResponse = new BasicHttpResponse(new ProtocolVersion("HTTP_ERROR", 1, 1), 500, "ERROR");

        synchronized (pendingConnections) {
            pendingConnections.add(client);
        }
        // The outer catch covers exceptions thrown by the handler while it processes that error
        // response.
        try {
            try {
                // execute blocks until mCallbackHandler has processed the response.
                client.execute(request, mCallbackHandler);
            } catch (Exception e) {
                errorResponse.setReasonPhrase(e.getMessage());
                mCallbackHandler.handleResponse(errorResponse);
            }
        } catch (Exception e) {
            Log.e("oruxmaps", "error http execute");
        } finally {
            // client is null when the https setup failed; the error response was already delivered.
            try {
                if (client != null) client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (pendingConnections) {
                pendingConnections.remove(client);
            }
        }

    }

}
