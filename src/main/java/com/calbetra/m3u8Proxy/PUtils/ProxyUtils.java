package com.calbetra.m3u8Proxy.PUtils;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.TsMemoryUtil;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.Closeable;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helpers shared by the proxy: url parameters, md5 names, cache file names, headers, numbers.
 */
public class ProxyUtils {
    private static final String TAG = "ProxyUtils";
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

    /**
     * The text after key up to end (or to the end of src), "" when key is missing. With
     * wholeName the key must start a parameter: "type=" is not found inside "stream_type=".
     */
    public static String findParam(String src, String key, String end, boolean wholeName) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(key)) {
            return "";
        }
        int start = src.indexOf(key);
        while (start > 0 && wholeName && isNameChar(src.charAt(start - 1))) {
            start = src.indexOf(key, start + 1);
        }
        if (start < 0) {
            return "";
        }
        start += key.length();
        int stop = TextUtils.isEmpty(end) ? -1 : src.indexOf(end, start);
        return stop < 0 ? src.substring(start) : src.substring(start, stop);
    }

    public static String findParam(String src, String key, String end) {
        return findParam(src, key, end, false);
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
    }

    // url resolved against baseUrl when it is relative; an absolute or empty url comes back as it is
    public static String checkRelativeUrl(String baseUrl, String url) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(baseUrl) || SCHEME.matcher(url).find()) {
            return url;
        }
        try {
            return new URL(new URL(baseUrl), url).toString();
        } catch (Throwable e) {
            PLg.e(TAG, "checkRelativeUrl base=" + baseUrl + "; url=" + url, e);
            return url;
        }
    }

    public static int strToInt(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    public static long strToLong(String value, long def) {
        try {
            return Long.parseLong(value.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    // lower-case hex md5 of the UTF-8 text, "" for null
    public static String getMd5Value(String text) {
        if (text == null) {
            return "";
        }
        try {
            return IOUtils.byteArray2HexString(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            PLg.e(TAG, "md5 failed", e);
            return "";
        }
    }

    // the key of a playlist's DRM session
    public static String getMd5ValueFromM3U8Url(String url) {
        return getMd5Value(url);
    }

    // the name of a clip's cache file
    public static String getMd5ValueFromVid(String vid) {
        return getMd5Value(vid);
    }

    /**
     * The preload file of a playlist: vid=V|type=Q|ups_ts=T|md5.m3u8, with the url's vid, type
     * and ups_ts parameters, so that a later url of the same video and quality finds it.
     */
    public static String getDownloadM3U8FileName(String url) {
        return TextUtils.isEmpty(url) ? "" : paramsName(url) + getMd5Value(url) + ".m3u8";
    }

    // the preload or history file of segment segNo: vid=V|type=Q|ups_ts=T|pk_ts_index=N|md5.ts
    public static String getDownloadTsFileName(String url, int segNo) {
        return TextUtils.isEmpty(url) ? "" : paramsName(url) + "pk_ts_index=" + segNo + "|" + getMd5Value(url) + ".ts";
    }

    private static String paramsName(String url) {
        return "vid=" + findParam(url, "vid=", "&", true) + "|type=" + StreamTypeUtils.getQualityByUrl(url)
                + "|ups_ts=" + findParam(url, "ups_ts=", "&", true) + "|";
    }

    public static String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    // the ttid the host set, else the one kept in the default preferences
    public static String getTTID(Context context) {
        if (!TextUtils.isEmpty(ProxyConfig.TTID)) {
            return ProxyConfig.TTID;
        }
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("ttid", "");
        } catch (Throwable e) {
            return "";
        }
    }

    // the proxy's name in its answers, and its User-Agent when the player sent none
    public static String getProxyUA() {
        return "m3u8Proxy/2.0.4.6 (Linux; Android " + Build.VERSION.RELEASE + ")";
    }

    // the player's User-Agent, passed on upstream
    public static String getRequestUA(Map<String, String> requestHeaders) {
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                if ("User-Agent".equalsIgnoreCase(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    return entry.getValue();
                }
            }
        }
        return getProxyUA();
    }

    /**
     * One line a header into out, several values joined by ","; the status line's null name
     * becomes "null". With lowerCaseName the names are put in lower case.
     */
    public static void convertHeaderInfo(Map<String, String> out, Map<?, ?> headers, boolean lowerCaseName) {
        if (out == null || headers == null) {
            return;
        }
        for (Map.Entry<?, ?> entry : headers.entrySet()) {
            String name = String.valueOf(entry.getKey());
            out.put(lowerCaseName ? name.toLowerCase(Locale.US) : name, joinValues(entry.getValue()));
        }
    }

    // the headers as "name:value;" text for the reports
    public static String convertHeaderInfoToStr(Map<?, ?> headers) {
        StringBuilder sb = new StringBuilder();
        if (headers != null) {
            for (Map.Entry<?, ?> entry : headers.entrySet()) {
                sb.append(entry.getKey()).append(':').append(joinValues(entry.getValue())).append(';');
            }
        }
        return sb.toString();
    }

    private static String joinValues(Object value) {
        if (!(value instanceof List)) {
            return String.valueOf(value);
        }
        StringBuilder sb = new StringBuilder();
        for (Object v : (List<?>) value) {
            sb.append(sb.length() > 0 ? "," : "").append(v);
        }
        return sb.toString();
    }

    // the text of a url parameter, %-decoded
    public static String getTextDecoder(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    public static String dateFormatMSToData(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    // a playlist's length as h:mm:ss.SSS
    public static String getM3U8DurationUSFormatStr(long durationUs) {
        long ms = durationUs / 1000;
        return String.format(Locale.US, "%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    // the line of className where t passed, -1 when it did not
    public static String getExceptionLine(Throwable t, String className) {
        return t == null ? "" : String.valueOf(TsMemoryUtil.findLineNumber(t, className));
    }

    public static String getExceptionClz(Throwable t) {
        return t == null ? "" : t.getClass().getSimpleName();
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            PLg.e(TAG, "could not delete " + file);
        }
    }

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "close failed: " + e);
                }
            }
        }
    }
}
