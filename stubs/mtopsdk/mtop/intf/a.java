// Stand-in for the API gateway client's call: sends the request object's API name, version and
// data params as an HTTP POST to the gateway of this machine, set by the system property
// proxy.gateway.url, and answers on a background thread through the c.b listeners.
package mtopsdk.mtop.intf;

import mtopsdk.mtop.common.c;
import mtopsdk.mtop.common.e;
import mtopsdk.mtop.domain.MtopResponse;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class a {
    private static final String GATEWAY_URL_PROPERTY = "proxy.gateway.url";
    private static final int TIMEOUT = 10000;

    private final mtopsdk.mtop.domain.a request;
    private final List<c.b> listeners = new CopyOnWriteArrayList<c.b>();

    a(mtopsdk.mtop.domain.a request) {
        this.request = request;
    }

    public a b(c.b listener) {
        listeners.add(listener);
        return this;
    }

    public a d(String domain) {
        // A gateway domain named by the code is not called: every request goes to the gateway set
        // by proxy.gateway.url.
        return this;
    }

    public void d() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                e event = new e(send());
                for (c.b listener : listeners) {
                    listener.onFinished(event, null);
                }
            }
        }, "gateway-call");
        thread.setDaemon(true);
        thread.start();
    }

    private MtopResponse send() {
        String api = "";
        HttpURLConnection conn = null;
        try {
            String version = "";
            JSONObject data = new JSONObject();
            for (Field field : request.getClass().getFields()) {
                field.setAccessible(true);
                Object value = field.get(request);
                String name = field.getName();
                if ("API_NAME".equals(name)) {
                    api = String.valueOf(value);
                } else if ("VERSION".equals(name)) {
                    version = String.valueOf(value);
                } else if (!name.startsWith("NEED_")) {
                    data.put(name, value);
                }
            }
            String base = System.getProperty(GATEWAY_URL_PROPERTY, "");
            if (base.isEmpty()) {
                return new MtopResponse(api, -1, null);
            }
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            conn = (HttpURLConnection) new URL(base + "/" + api + "/" + version + "/").openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            return new MtopResponse(api, code, body.toByteArray());
        } catch (Exception ex) {
            return new MtopResponse(api, -1, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
