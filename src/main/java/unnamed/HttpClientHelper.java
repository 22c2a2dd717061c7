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

public class HttpClientHelper {

    private final ga<String> mCallbackHandler;
    private final ArrayList<lj> pendingConnections = new ArrayList<lj>();

    public HttpClientHelper(ga<String> callback) {
        mCallbackHandler = callback;
    }

    public static ga<String> createCallback(final Handler handler) {
        return new ga<String>() {

            @Override
            public String a(eg response) throws fs, IOException {
                return readResponse(response);
            }


            public String readResponse(eg response) {
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                dy entity = response.b();
                String re = null;
                if (entity != null) {
                    try {
                        re = readString(entity.f());
                        b.putString("RESPONSE", re);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    } catch (IOException e) {
                        b.putString("RESPONSE", new StringBuilder().append("Error - ").append(e.getMessage()).toString());
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                    try {
                        rh.a(entity);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    b.putString("RESPONSE", new StringBuilder().append("Error - ").append(response.a().c()).toString());
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
                return re;
            }
        };
    }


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
        final ArrayList<lj> list = new ArrayList<lj>();
        synchronized (pendingConnections) {
            list.addAll(pendingConnections);
            pendingConnections.clear();
        }
        Thread t = new Thread() {
            @Override
            public void run() {
                for (lj conn : list) {
                    try {
                        conn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        t.start();
    }

    public void sendMultipart(String url, String userName, String userPassword, Map<String, String> values, Map<String, String> formParams, Map<String, File> files) {

        dispatch(url, userName, userPassword, values, formParams, files, 1, "UTF-8");


    }

    public void sendForm(String url, String userName, String userPassword, Map<String, String> values, Map<String, String> formParams, String charset) {

        dispatch(url, userName, userPassword, values, formParams, null, 1, charset);


    }

    private void dispatch(String url, String userName, String userPassword, Map<String, String> values, Map<String, String> formParams, Map<String, File> files, final int method, String charset) {

        lj client = HttpClientFactory.createClient(url, ((userName != null && userPassword != null) ? new fn(userName, userPassword) : null), 20000);

        if (method == 1) {
            final gr request = new gr(url);
            if (values != null) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    request.b(entry.getKey(), entry.getValue());
                }
            }

            if (files == null) {
                java.util.List<pv> postParameters = null;
                if (formParams != null && formParams.size() > 0) {
                    postParameters = new ArrayList<pv>();
                    for (String key : formParams.keySet()) {
                        if (key.startsWith("##orux")) {
                            postParameters.add(new pv(key.substring(9), formParams.get(key)));
                        } else {
                            postParameters.add(new pv(key, formParams.get(key)));
                        }
                    }
                }
                if (postParameters != null) {
                    request.a(new gj(postParameters, "UTF-8".equals(charset) ? dq.a : dq.c));
                }
            } else {
                kd entityBuilder = kd.a();
                jr cnttype;
                if (charset == null) {
                    cnttype = jr.a("text/plain", dq.a);
                } else {
                    cnttype = jr.a("text/plain", charset);
                }
                entityBuilder.a(jy.BROWSER_COMPATIBLE);

                if (formParams != null && formParams.size() > 0) {
                    for (String key : formParams.keySet()) {
                        if (key.startsWith("##orux")) {
                            entityBuilder.a(key.substring(9), formParams.get(key), cnttype);
                        } else {
                            entityBuilder.a(key, formParams.get(key), cnttype);
                        }
                    }
                }

                if (files.size() > 0) {
                    for (String key : files.keySet()) {
                        try {
                            File entry = files.get(key);
                            entityBuilder.a(key, entry, jr.d, entry.getName());

                        } catch (Exception e) {
                            Log.e("oruxmaps-->", "error enviando track");
                        }
                    }

                }
                request.a(entityBuilder.c());
            }
            executeRequest(client, request);
        }
        else if (method == 2) {
            gp httpGet = new gp(url);


            if (values != null) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    httpGet.b(entry.getKey(), entry.getValue());

                }
            }


            executeRequest(client, httpGet);

        }

    }

    private void executeRequest(final lj client, final gs request) {

        pr errorResponse = new pr(new eq("HTTP_ERROR", 1, 1), 500, "ERROR");

        synchronized (pendingConnections) {
            pendingConnections.add(client);
        }
        try {
            try {
                client.a(request, mCallbackHandler);
            } catch (Exception e) {
                errorResponse.f(e.getMessage());
                mCallbackHandler.a(errorResponse);
            }
        } catch (Exception e) {
            Log.e("oruxmaps", "error http execute");
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (pendingConnections) {
                pendingConnections.remove(client);
            }
        }

    }

}
