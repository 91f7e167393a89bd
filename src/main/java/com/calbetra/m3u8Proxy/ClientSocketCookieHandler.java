/*
 * Parses the request's Cookie header into a name-to-value map when constructed, and separately
 * queues outgoing cookies. unloadQueue then writes the queued cookies as Set-Cookie headers on a
 * response. read() sees only the request's cookies, so set() and delete() never change what read()
 * or iteration return.
 */
package com.calbetra.m3u8Proxy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class ClientSocketCookieHandler implements Iterable<String> {
    private final Map<String, String> cookies = new ConcurrentHashMap<>();
    /**
     * A plain ArrayList, unlike the concurrent map above, and it is never cleared.
     */
    private final ArrayList<ClientSocketCookieHandler.Cookie> queue;

    public ClientSocketCookieHandler(Map<String, String> httpheaders) {
        this.queue = new ArrayList<>();
        String raw = httpheaders.get("Cookie");
        if(raw != null) {
            String[] cookielist = raw.split(";");
            String[] items = cookielist;
            int count = cookielist.length;

            for(int index = 0; index < count; ++index) {
                String cookie = items[index];
                // Each pair is split on every '=' and kept only when exactly two parts result. So
                // "a=b=c" and a bare "flag" are dropped, and a repeated name keeps its last value.
                // Only the whole pair is trimmed, so spaces around '=' remain.
                String[] cookiepair = cookie.trim().split("=");
                if(cookiepair.length == 2) {
                    this.cookies.put(cookiepair[0], cookiepair[1]);
                }
            }
        }

    }

    public void delete(String name) {
        // Deletion queues a replacement cookie whose expiry is 30 days in the past.
        this.set(name, "-delete-", -30);
    }

    @Override
    public Iterator<String> iterator() {
        return this.cookies.keySet().iterator();
    }

    public String read(String name) {
        return this.cookies.get(name);
    }

    public void set(ClientSocketCookieHandler.Cookie cookie) {
        this.queue.add(cookie);
    }

    public void set(String name, String value, int expires) {
        this.queue.add(new ClientSocketCookieHandler.Cookie(name, value, ClientSocketCookieHandler.Cookie.getHTTPTime(expires)));
    }

    public void unloadQueue(ClientSocketHttpResponse response) {
        Iterator<ClientSocketCookieHandler.Cookie> iterator = this.queue.iterator();

        while(iterator.hasNext()) {
            ClientSocketCookieHandler.Cookie cookie = iterator.next();
            // Adds one header per queued cookie, duplicates included. Because the queue is kept, a
            // second call adds the same headers again.
            response.addHeader("Set-Cookie", cookie.getHTTPHeader());
        }

    }

    public static class Cookie {
        private final String name;
        private final String value;
        private final String expires;

        /**
         * Days are added to the current time, and negative values
         * give a past date. Locale.US keeps English day and month names, and the time is formatted
         * in GMT.
         */
        public static String getHTTPTime(int days) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            calendar.add(Calendar.DATE, days);
            return dateFormat.format(calendar.getTime());
        }

        public Cookie(String name, String value) {
            // Defaults to an expiry 30 days from now.
            this(name, value, 30);
        }

        public Cookie(String name, String value, int numDaysValid) {
            this.name = name;
            this.value = value;
            this.expires = getHTTPTime(numDaysValid);
        }

        public Cookie(String name, String value, String expires) {
            this.name = name;
            this.value = value;
            this.expires = expires;
        }

        public String getHTTPHeader() {
            // Produces "name=value; expires=date" with no path or domain attributes.
            return String.format("%s=%s; expires=%s", this.name, this.value, this.expires);
        }
    }
}
