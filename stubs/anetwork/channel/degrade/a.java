// Stand-in for the network SDK's synchronous client: sends the request over HttpURLConnection.
package anetwork.channel.degrade;

import android.content.Context;

import anetwork.channel.entity.e;
import anetwork.channel.entity.f;
import anetwork.channel.h;
import anetwork.channel.i;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class a {

    public a(Context context) {
    }

    /**
     * A GET of the request's URL, sent again up to its retry count on an I/O error. Never throws:
     * when every try fails, the response has status -1 and the error as its description.
     */
    public i syncSend(h request, Object requestContext) {
        e req = (e) request;
        IOException error = null;
        for (int n = 0; n <= req.retryTime; n++) {
            try {
                return send(req);
            } catch (IOException ex) {
                error = ex;
            }
        }
        return new i(-1, String.valueOf(error), new LinkedHashMap<String, List<String>>(), new byte[0],
                new i.StatisticData());
    }

    private static i send(e req) throws IOException {
        long start = System.currentTimeMillis();
        URL url = new URL(req.url);
        i.StatisticData stat = new i.StatisticData();
        stat.host = url.getHost();
        stat.ip_port = InetAddress.getByName(url.getHost()).getHostAddress();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setInstanceFollowRedirects(req.followRedirects);
            conn.setConnectTimeout(req.connectTimeout);
            conn.setReadTimeout(req.readTimeout);
            for (f header : req.headers) {
                if (header.name != null && header.value != null) {
                    conn.setRequestProperty(header.name, header.value);
                }
            }
            int code = conn.getResponseCode();
            // Copied into mutable lists; the status line (null name) is left out.
            Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    headers.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
                }
            }
            byte[] body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            stat.totalTime = System.currentTimeMillis() - start;
            stat.recDataSize = body.length;
            return new i(code, conn.getResponseMessage(), headers, body, stat);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
            }
        }
        return out.toByteArray();
    }
}
