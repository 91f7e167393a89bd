package com.calbetra.m3u8Proxy;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * An HLS origin on this machine for the tests: serves what is put into it, 404 for the rest. A
 * test class holds it as a class rule: it serves from before the class's tests until after them.
 */
public class OriginServer extends ExternalResource {
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** The paths answered so far. */
    public final Set<String> served = ConcurrentHashMap.newKeySet();
    /** How often each path was asked for, answered or not. */
    public final Map<String, Integer> asked = new ConcurrentHashMap<String, Integer>();
    /** How long each TS answer is held back, in ms. */
    public volatile long tsDelay;
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            if (exchange.getRequestURI().getPath().endsWith(".ts")) LockSupport.parkNanos(tsDelay * 1000000);
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                served.add(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The playlist as the player addresses it: by host name, since 127.0.0.1 URLs go unproxied. */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** A VOD playlist of {@code count} TS segments under {@code dir}, each a run of TS packets. */
    public String addVod(String dir, int count) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < count; i++) {
            m3u8.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
            files.put(dir + "/seg" + i + ".ts", segment(i));
        }
        m3u8.append("#EXT-X-ENDLIST\n");
        files.put(dir + "/index.m3u8", m3u8.toString().getBytes());
        return url(dir + "/index.m3u8");
    }

    public static byte[] segment(int i) {
        byte[] ts = new byte[188 * (40 + i)];
        for (int p = 0; p < ts.length; p++) {
            ts[p] = p % 188 == 0 ? 0x47 : (byte) (p * 31 + i);
        }
        return ts;
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    public static byte[] get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setReadTimeout(20000);
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /** The segment lines of the playlist that url serves. */
    public static List<String> segments(String url) throws IOException {
        List<String> segments = new ArrayList<String>();
        for (String line : new String(get(url)).split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) segments.add(line.trim());
        }
        return segments;
    }

    public static int status(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setReadTimeout(20000);
        try {
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }
}
