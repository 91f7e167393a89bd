/*
 * Builds the local proxy's HTTP responses to the player and writes them out. A fixed response
 * (playlist text, error text) carries a body stream and goes through send, which adds chunked and
 * gzip framing as set. A segment response is made from its url, playlist key and segment number;
 * checkDrmAndRun resolves the requested range, opens the first source that has the segment (disk
 * copy, memory download, P2P, CDN, backup CDN) and pumps it out. When a source fails mid-way, the
 * next one takes over at the same byte. With DRM, whole packages are decrypted before the range is
 * cut out, and a segment sent whole can also feed the clip cache.
 */
package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;

import com.calbetra.drm.ali.AliDrm;
import com.calbetra.drm.base.DrmBase;
import com.calbetra.drm.base.DrmJni;
import com.calbetra.drm.irdeto.DrmWrapper;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheMgr;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.videoclip.ProxyClipManager;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.ottsdkwrapper.VideoClipParamWrapper;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * 本地代理的HTTP响应：m3u8 与错误信息为固定内容；TS 响应在 checkDrmAndRun 中依次从预加载/历史文件、内存流、
 * P2P、CDN(及备份源)读取分片，按 Range 输出，需要时经 DRM 解密
 */
public class ClientSocketHttpResponse implements Closeable {

    private static final String TAG = "ClientSocketHttpResponse";

    /**
     * Maps a file extension to a content type; the segment constructor falls back to the ts type
     * for any extension not listed here.
     */
    public static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("m3u8", "application/vnd.apple.mpegurl");
        MIME_TYPES.put("ts", "video/mp2t");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("m4s", "video/iso.segment");
    }

    /**
     * The statuses the proxy writes; lookup maps a numeric code back to one, as checkDrmAndRun
     * does with a failing CDN code.
     */
    public enum Status {
        OK(200, "OK"),
        NO_CONTENT(204, "No Content"),
        PARTIAL_CONTENT(206, "Partial Content"),
        BAD_REQUEST(400, "Bad Request"),
        UNAUTHORIZED(401, "Unauthorized"),
        FORBIDDEN(403, "Forbidden"),
        NOT_FOUND(404, "Not Found"),
        REQUEST_TIMEOUT(408, "Request Timeout"),
        RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"),
        EXPECTATION_FAILED(417, "Expectation Failed"),
        INTERNAL_ERROR(500, "Internal Server Error"),
        BAD_GATEWAY(502, "Bad Gateway"),
        SERVICE_UNAVAILABLE(503, "Service Unavailable"),
        GATEWAY_TIMEOUT(504, "Gateway Timeout");

        private final int mRequestStatus;
        private final String mDescription;

        Status(int requestStatus, String description) {
            mRequestStatus = requestStatus;
            mDescription = description;
        }

        /** status line text, e.g. "404 Not Found" */
        public String getDescription() {
            return mRequestStatus + " " + mDescription;
        }

        /** null for a status not listed here */
        public static Status lookup(int requestStatus) {
            for (Status status : values()) {
                if (status.mRequestStatus == requestStatus) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Carries the HTTP status to answer with next to the message.
     */
    public static class ResponseException extends Exception {
        private final Status mStatus;

        public ResponseException(Status status, String message) {
            super(message);
            mStatus = status;
        }

        public ResponseException(Status status, String message, IOException e) {
            super(message, e);
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    // sources of a ts segment, tried in this order: a preloaded or history copy on disk is not
    // downloaded again (LocalServerHelp and M3u8Fetcher start the memory download after it)
    private static final int SRC_FILE = 0;
    private static final int SRC_MEMORY = 1;
    private static final int SRC_P2P = 2;
    private static final int SRC_CDN = 3;
    private static final int SRC_BACKUP = 4;
    /**
     * Indexed by the SRC_ constants for logs and reports; their numeric order is also the order
     * openSource tries them in, since a failing source hands over to the index after it.
     */
    private static final String[] SRC_NAMES = {"file", "memory", "p2p", "cdn", "backup"};

    private Status mStatus;
    private String mMimeType;
    private InputStream mData;
    private final HttpNetTool.HttpWrapper mHttpWrapper;
    private final Map<String, String> mHeader = new HashMap<String, String>();
    private HttpMethod mRequestMethod;
    private boolean mChunkedTransfer;
    private boolean mEncodeAsGzip;
    private boolean mKeepAlive;

    // ts request
    private final String mTsUrl;
    private final int mKey;
    private final int mSegNo;
    private final boolean mIsLive;
    /**
     * Requested byte range; -1 means not given, and an end before the start or past the last byte
     * means to the end of the segment.
     */
    private int mRangeStart = -1;
    private int mRangeEnd = -1;
    private Map<String, String> mRequestHeader;

    // ts sending state
    private Socket mSocket;
    /**
     * Index of the source mIn reads from, -1 before one opens; readSource moves on to mSource + 1
     * when it fails.
     */
    private int mSource = -1;
    private InputStream mIn;
    /**
     * Segment size as known from the current source, -1 when unknown; open resets it for each
     * source tried.
     */
    private int mTotal = -1;
    private HttpNetTool.HttpWrapper mCdn;
    /**
     * Last non-200/206 code from a CDN source, kept to pick the error status when no source opens;
     * it stays 0 when no CDN answered.
     */
    private int mCdnCode;
    /**
     * Set once a memory stream was asked for, so the finally block of checkDrmAndRun tells the
     * download manager how the send ended.
     */
    private boolean mMemoryUsed;
    private DrmBase mDrm;
    private String mEcm;
    /**
     * Limits decrypt error reports to one per response.
     */
    private boolean mDrmErrorReported;
    private VideoClipParamWrapper mClip;
    /**
     * Gets the same bytes as the player while a clip part file is being written.
     */
    private OutputStream mClipOut;

    public ClientSocketHttpResponse(Status status, String mimeType, InputStream data, HttpNetTool.HttpWrapper wrapper) {
        mStatus = status;
        mMimeType = mimeType;
        mData = data;
        mHttpWrapper = wrapper;
        mTsUrl = null;
        mKey = 0;
        // A null url and segment -1 mark a fixed response, which checkDrmAndRun hands straight to
        // send.
        mSegNo = -1;
        mIsLive = false;
    }

    /**
     * A ts segment (psn segNo) of the playlist key, served by checkDrmAndRun.
     */
    public ClientSocketHttpResponse(String url, int key, int segNo, boolean isLive) {
        mHttpWrapper = null;
        mTsUrl = url;
        mKey = key;
        mSegNo = segNo;
        mIsLive = isLive;
        // The query is cut off before taking the extension, e.g. a/seg1.TS?x=1 gives ts; a path
        // with no dot yields the whole path, which is no key, so the ts type is used.
        String path = url.indexOf('?') > 0 ? url.substring(0, url.indexOf('?')) : url;
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        mMimeType = MIME_TYPES.containsKey(ext) ? MIME_TYPES.get(ext) : MIME_TYPES.get("ts");
    }

    public static ClientSocketHttpResponse newFixedLengthResponse(Status status, String mimeType, String message) {
        // A null message gives an empty body with Content-Length 0.
        byte[] bytes = message != null ? message.getBytes(Charset.forName("UTF-8")) : new byte[0];
        ClientSocketHttpResponse response = new ClientSocketHttpResponse(status, mimeType,
                new ByteArrayInputStream(bytes), null);
        response.addHeader("Content-Length", String.valueOf(bytes.length));
        return response;
    }

    /**
     * Called before a new playback is set up: the pacing of the memory streams starts anew.
     */
    public static void resetInitParams() {
        // The index is static, so resetting it affects every memory stream of the process.
        TsMemoryStream.LAST_SENT_INDEX = -1;
    }

    /**
     * The ts url of the same segment in the backup playlist; the backup playlist is fetched on
     * first need. null without backup.
     */
    public static String getTsRequestUrlFormBackupM3U8(int key, int tsIndex) {
        int backupKey = M3u8Data.getBackupKey(key);
        // A key of 0 or below, or a backup key with no registered playlist, means there is no
        // backup url.
        if (backupKey <= 0 || !M3u8Data.exist(backupKey)) {
            return null;
        }
        if (M3u8Data.getHlsMediaPlaylist(backupKey) == null) {
            // The backup playlist is fetched on the calling thread, so the first request that
            // needs it waits for the fetch.
            M3u8Fetcher.createBackup(key).run();
        }
        return M3u8Data.getOriginalTsUri(backupKey, tsIndex);
    }

    public void addHeader(String name, String value) {
        mHeader.put(name, value);
    }

    public Map<String, String> getHeader() {
        return mHeader;
    }

    public void setRequestMethod(HttpMethod method) {
        mRequestMethod = method;
    }

    public void setChunkedTransfer(boolean chunked) {
        mChunkedTransfer = chunked;
    }

    public void setGzipEncoding(boolean gzip) {
        mEncodeAsGzip = gzip;
    }

    public void setKeepAlive(boolean keepAlive) {
        mKeepAlive = keepAlive;
    }

    public boolean useGzipWhenAccepted() {
        // Only text types are compressed; the m3u8 type application/vnd.apple.mpegurl and the
        // segment types do not qualify.
        return mMimeType != null && mMimeType.toLowerCase(Locale.US).startsWith("text/");
    }

    public void setRequestRange(int start, int end) {
        mRangeStart = start;
        mRangeEnd = end;
    }

    public void setRequestHeader(Map<String, String> header) {
        mRequestHeader = header;
    }

    private String findHeader(String name) {
        // Names are compared without case, so a header added as content-length still counts as the
        // caller's own.
        for (Map.Entry<String, String> e : mHeader.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Writes the status line and headers. A negative length leaves Content-Length out; gzip and
     * chunked bodies never carry one.
     */
    private void sendHeader(OutputStream out, long length, boolean chunked) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(mStatus.getDescription()).append("\r\n");
        // A Content-Type the caller added takes the place of the mime type.
        if (mMimeType != null && findHeader("Content-Type") == null) {
            sb.append("Content-Type: ").append(mMimeType).append("\r\n");
        }
        if (findHeader("Date") == null) {
            // Dates use the HTTP date form, always in GMT.
            SimpleDateFormat gmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            sb.append("Date: ").append(gmt.format(new Date())).append("\r\n");
        }
        for (Map.Entry<String, String> e : mHeader.entrySet()) {
            // A caller's Content-Length would contradict chunked framing, so it is dropped from a
            // chunked header.
            if (chunked && "Content-Length".equalsIgnoreCase(e.getKey())) {
                continue;
            }
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        if (findHeader("Connection") == null) {
            sb.append("Connection: ").append(mKeepAlive ? "keep-alive" : "close").append("\r\n");
        }
        if (mEncodeAsGzip) {
            sb.append("Content-Encoding: gzip\r\n");
        }
        if (chunked) {
            sb.append("Transfer-Encoding: chunked\r\n");
        } else if (length >= 0 && findHeader("Content-Length") == null) {
            sb.append("Content-Length: ").append(length).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Sends a fixed response (m3u8, error text). Write errors are logged, the player is gone.
     */
    public void send(OutputStream out) {
        if (mStatus == null || out == null) {
            PLg.e(TAG, "send: no status or stream");
            return;
        }
        try {
            String length = findHeader("Content-Length");
            // Gzip output has no length known in advance, so it always goes chunked; otherwise
            // chunked is used when asked for and no Content-Length was set.
            boolean chunked = mEncodeAsGzip || (mChunkedTransfer && length == null);
            // -1 is passed because any known length is already in the header map.
            sendHeader(out, -1, chunked);
            if (!HttpMethod.HEAD.equals(mRequestMethod) && mData != null) {
                ChunkedOutputStream chunkedOut = chunked ? new ChunkedOutputStream(out) : null;
                OutputStream body = chunked ? chunkedOut : out;
                GZIPOutputStream gzip = mEncodeAsGzip ? new GZIPOutputStream(body) : null;
                if (gzip != null) {
                    body = gzip;
                }
                // With a fixed Content-Length exactly that many bytes are copied, e.g. a length of
                // 10 reads at most 10 into the 16 KiB buffer; -1 copies to the end of the stream.
                long left = chunked || length == null ? -1 : ProxyUtils.strToLong(length, -1);
                byte[] buf = new byte[16 * 1024];
                while (left != 0) {
                    int n = mData.read(buf, 0, left < 0 ? buf.length : (int) Math.min(buf.length, left));
                    if (n < 0) {
                        break;
                    }
                    body.write(buf, 0, n);
                    if (left > 0) {
                        left -= n;
                    }
                }
                // The gzip trailer has to be written inside the chunked body, and the last chunk
                // closes that body, so gzip finishes first.
                if (gzip != null) {
                    gzip.finish();
                }
                if (chunkedOut != null) {
                    chunkedOut.finish();
                }
            }
            out.flush();
        } catch (IOException e) {
            PLg.e(TAG, "send error", e);
        }
    }

    /**
     * Sends the response; for a ts request the segment is read from its sources, decrypted when
     * the stream has a DRM engine, and the requested range written out.
     */
    public void checkDrmAndRun(OutputStream out, Socket socket) {
        if (mTsUrl == null) {
            send(out);
            return;
        }
        mSocket = socket;
        boolean succ = false;
        try {
            int pkg = initDrm();
            // A missing range start (-1) counts as byte 0.
            int start = Math.max(mRangeStart, 0);
            // With DRM the read starts at the package boundary at or below start, as only whole
            // packages are decrypted; with a package size of 100, start 250 reads from 200 and
            // pump drops the first 50 bytes.
            int readFrom = pkg > 0 ? start - start % pkg : start;
            if (!openSource(SRC_FILE, readFrom)) {
                Status status = Status.lookup(mCdnCode);
                // The CDN's own error status is passed on when it is a listed non-success status;
                // otherwise, also when no CDN answered, 417 is sent.
                mStatus = status != null && status != Status.OK && status != Status.PARTIAL_CONTENT ? status : Status.EXPECTATION_FAILED;
                report(ErrorCode.PROXY_TS_REQ_RES_NO_OK, String.valueOf(mCdnCode), "no source for ts");
                // Length 0 writes Content-Length: 0, so the error has an empty body.
                sendHeader(out, 0, false);
                out.flush();
                return;
            }
            int total = mTotal;
            // A start at or past the known size gets 416 with the size in Content-Range.
            if (total > 0 && start >= total) {
                mStatus = Status.RANGE_NOT_SATISFIABLE;
                addHeader("Content-Range", "bytes */" + total);
                sendHeader(out, 0, false);
                out.flush();
                return;
            }
            int end = total > 0 ? total - 1 : -1;
            // Only a requested range with a known size becomes 206.
            boolean partial = mRangeStart >= 0 && total > 0;
            // The end is narrowed only to a requested end inside the segment and not before the
            // start; e.g. range 100-50 of 1000 bytes sends 100-999.
            if (partial && mRangeEnd >= start && mRangeEnd < end) {
                end = mRangeEnd;
            }
            // Length is end - start + 1, e.g. 0-999 gives 1000; -1 leaves Content-Length out.
            long length = end >= 0 ? end - start + 1 : -1;
            if (partial) {
                mStatus = Status.PARTIAL_CONTENT;
                addHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
            } else {
                // without a known size the segment is streamed to its end
                mStatus = Status.OK;
            }
            sendHeader(out, length, false);
            if (HttpMethod.HEAD.equals(mRequestMethod)) {
                out.flush();
                succ = true;
                return;
            }
            // Only a response covering the whole segment from byte 0 can feed the clip cache.
            File clipPart = start == 0 && (end < 0 || end == total - 1) ? clipPart() : null;
            mClipOut = clipPart != null ? new FileOutputStream(clipPart) : null;
            long sent = pump(out, readFrom, start, end, pkg);
            // A known length must be sent in full to count as success; with an unknown size any
            // end of the sources counts.
            succ = length < 0 || sent == length;
            if (clipPart != null) {
                clipDone(clipPart, succ);
            }
            if (PLg.isEnable()) {
                PLg.d(TAG, "ts sent, key=" + mKey + "; psn=" + mSegNo + "; from=" + SRC_NAMES[Math.max(mSource, 0)]
                        + "; range=" + start + "-" + end + "/" + total + "; sent=" + sent);
            }
        } catch (IOException e) {
            PLg.e(TAG, "ts send error, key=" + mKey + "; psn=" + mSegNo, e);
        } finally {
            // This runs on every path, error responses and HEAD included, so the source and the
            // clip stream are closed and a memory download learns whether the send succeeded.
            closeSource();
            ProxyUtils.safeClose(mClipOut);
            if (mMemoryUsed) {
                TsMemoryManager.sendStreamResult(mKey, mSegNo, succ);
            }
        }
    }

    // ---------------------------------------------------------------- DRM

    /**
     * Looks up the engine and ECM when the proxy is to decrypt this stream; returns the package
     * size to decrypt in, 0 for none.
     */
    private int initDrm() {
        // Streams with decryption turned off or marked as clear are passed through as they are.
        if (M3u8Data.getDisableDrmDecrypt(mKey) || M3u8Data.isNotDrm(mKey)) {
            return 0;
        }
        String drmType = M3u8Data.getDrmType(mKey);
        DrmBase drm = DrmWrapper.getInstance().getCurrDrm(drmType);
        String ecm;
        // For the AliDrm type the key comes from the DRM params stored under the MD5 of the
        // playlist url; other types take the segment's key line and fall back to the playlist's.
        if (DrmWrapper.DRM_ALI.equals(drmType)) {
            DrmWrapper.DrmParams params = DrmWrapper.getInstance().getTypeKey(
                    ProxyUtils.getMd5ValueFromM3U8Url(M3u8Data.getOriginalUri(mKey)));
            ecm = params != null ? params.drmValue : null;
        } else {
            HlsMediaPlaylist.Segment seg = M3u8Data.getTsInfo(mKey, mSegNo);
            HlsMediaPlaylist pl = M3u8Data.getHlsMediaPlaylist(mKey);
            ecm = seg != null && !TextUtils.isEmpty(seg.encryptionKeyAll) ? seg.encryptionKeyAll
                    : (pl != null ? pl.encryptionKeyAll : null);
        }
        // Without an engine or a key the segment is still sent, undecrypted, after a report.
        if (drm == null || TextUtils.isEmpty(ecm)) {
            report(ErrorCode.PROXY_TS_REQ_ERROR, ProxyInnerConfig.PROXY_EXTRA_TS_DRM_ECMDATA_ERROR,
                    "no drm engine or ecm, type=" + drmType);
            return 0;
        }
        // a key line the session was not made for gets a session of its own
        if (!drm.hasDrmSession(ecm)) {
            drm.createSession(ecm, null);
        } else if (!ecm.equals(drm.getCurrEcmData())) {
            drm.updateDrmSession(ecm);
        }
        mDrm = drm;
        mEcm = ecm;
        // The returned size sets both the read alignment in checkDrmAndRun and the buffer size in
        // pump.
        return DrmWrapper.DRM_ALI.equals(drmType) ? ProxyConfig.TS_ALI_DRM_PACKAGE_SIZE : ProxyConfig.TS_PACKAGE_SIZE;
    }

    private void decrypt(byte[] buf, int len) {
        // pump writes buf to the player as this call leaves it.
        int ret = mDrm.decryptBuffer(mEcm, buf, len, 0);
        // the Ali engine asks to try again while its session is not ready
        for (int i = 0; ret == AliDrm.DRM_TRY && i < RuntimeConfig.ALI_DRM_DECODE_ERROR_RETRY; i++) {
            try {
                // Retries are 20 ms apart and at most ALI_DRM_DECODE_ERROR_RETRY of them; an
                // interrupt ends them with the last result.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
            ret = mDrm.decryptBuffer(mEcm, buf, len, 0);
        }
        // Any result other than DRM_FALSE is reported, only the first time in this response; the
        // bytes are sent whatever the result.
        if (ret != DrmJni.DRM_FALSE && !mDrmErrorReported) {
            mDrmErrorReported = true;
            report(ErrorCode.PROXY_TS_REQ_ERROR, ProxyInnerConfig.PROXY_EXTRA_TS_DRM_DECRYPT_ERROR, "decrypt error=" + ret);
        }
    }

    // ---------------------------------------------------------------- clip cache

    /**
     * The part file for this segment when the stream keeps a clip and its cache waits for this
     * segment or the one before, so the parts come in playlist order; null otherwise.
     */
    private File clipPart() {
        String clipKey = M3u8Data.getClipKey(mKey);
        ProxyClipManager clips = ProxyClipManager.getInstance();
        mClip = TextUtils.isEmpty(clipKey) ? null : clips.getParams(clipKey);
        // With no clip the size is set to -2.
        int size = mClip != null ? clipCacheSize(clips) : -2;
        // The part file is made only when the cache holds this segment's index or the one before,
        // e.g. with 3 parts cached, segment 3 or 4 gets one.
        return size == mSegNo || size == mSegNo - 1 ? clips.createFile(mClip, mSegNo) : null;
    }

    /**
     * A part sent whole joins the clip cache once the one before is in (it may still be on its
     * way from another connection); once every segment of the playlist is in, the parts are
     * merged into the clip file.
     */
    private void clipDone(File part, boolean whole) throws IOException {
        // Closed before the part is added or deleted, so all its bytes are on disk.
        mClipOut.close();
        ProxyClipManager clips = ProxyClipManager.getInstance();
        // Waits up to 500 ms, polling every 10 ms, for the part before this one to arrive from
        // another connection.
        long end = System.currentTimeMillis() + 500;
        while (whole && clipCacheSize(clips) < mSegNo && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (clips) {
            // Under the manager lock the count is checked again; a partial send or a gap in the
            // order drops the part.
            if (!whole || clips.cacheSize(mClip) != mSegNo) {
                part.delete();
                return;
            }
            clips.addCacheFile(mClip, mSegNo, part);
            HlsMediaPlaylist playlist = M3u8Data.getHlsMediaPlaylist(mKey);
            // Merging inside the same lock keeps other connections from adding parts while the
            // clip file is built.
            if (playlist != null && clips.cacheSize(mClip) == playlist.segments.size()) {
                clips.onComplete(clips.mergeCacheFile(mClip, mSegNo + 1));
            }
        }
    }

    private int clipCacheSize(ProxyClipManager clips) {
        // Reads the count under the manager lock, the same lock clipDone adds parts under.
        synchronized (clips) {
            return clips.cacheSize(mClip);
        }
    }

    // ---------------------------------------------------------------- sending

    /**
     * Reads the segment from byte pos on and writes the bytes in [start, end] (end -1: to the end
     * of the segment). With DRM whole packages are read and decrypted first.
     */
    private long pump(OutputStream out, int pos, int start, int end, int pkg) throws IOException {
        // One buffer holds one decrypt package with DRM, else IO_BUFFER_SIZE bytes.
        byte[] buf = new byte[pkg > 0 ? pkg : ProxyConfig.IO_BUFFER_SIZE];
        long sent = 0;
        while (end < 0 || pos <= end) {
            int filled = 0;
            // With DRM the inner loop fills the whole package unless the source ends; without it
            // one read is enough.
            while (filled < buf.length) {
                int n = readSource(buf, filled, buf.length - filled, pos + filled);
                if (n < 0) {
                    break;
                }
                filled += n;
                if (pkg == 0) {
                    break;
                }
            }
            if (filled <= 0) {
                break;
            }
            if (mDrm != null) {
                decrypt(buf, filled);
            }
            // from and to cut the range out of the buffer, which holds bytes pos..pos+filled-1;
            // e.g. pos 200, 100 bytes filled, start 250 and end 279 send buffer bytes 50..79.
            int from = Math.max(0, start - pos);
            int to = end >= 0 ? (int) Math.min(filled, (long) end - pos + 1) : filled;
            if (to > from) {
                out.write(buf, from, to - from);
                sent += to - from;
                if (mClipOut != null) {
                    mClipOut.write(buf, from, to - from);
                }
            }
            // pos counts bytes read, not sent, so the loop stops once it passes end.
            pos += filled;
        }
        out.flush();
        return sent;
    }

    /**
     * Reads from the current source at byte pos; when it fails or ends early the next source
     * takes over at the same byte. -1 at the end of the segment.
     */
    private int readSource(byte[] buf, int off, int len, int pos) throws IOException {
        while (mIn != null) {
            // A known size ends the segment exactly there, even if the source has more bytes.
            if (mTotal > 0 && pos >= mTotal) {
                return -1;
            }
            try {
                int n = mSource == SRC_MEMORY ? readMemory(buf, off, len, pos) : mIn.read(buf, off, len);
                if (n > 0) {
                    return n;
                }
                // End of stream is the end only when the size is unknown or reached; an early end,
                // like a zero read, falls through to the next source.
                if (n < 0 && (mTotal <= 0 || pos >= mTotal)) {
                    return -1;
                }
                PLg.w(TAG, "ts source " + SRC_NAMES[mSource] + " ended at " + pos + "/" + mTotal);
            } catch (IOException e) {
                // An error after the player's socket closed ends the send; any other error
                // switches source.
                if (mSocket != null && mSocket.isClosed()) {
                    throw e;
                }
                PLg.e(TAG, "ts source " + SRC_NAMES[mSource] + " failed at " + pos, e);
            }
            int failed = mSource;
            // The next source opens at the same byte, so the player gets one continuous segment;
            // with none left the send fails.
            if (!openSource(failed + 1, pos)) {
                throw new IOException("no more source for ts, key=" + mKey + "; psn=" + mSegNo);
            }
            report(ErrorCode.PROXY_TS_REQ_ERROR, ProxyInnerConfig.PROXY_EXTRA_TS_SWITCH_SOURCE,
                    SRC_NAMES[failed] + "->" + SRC_NAMES[mSource] + " at " + pos);
        }
        return -1;
    }

    /**
     * TsMemoryStream: -2 once all is sent, -1 while the bytes are not downloaded yet, 0 when
     * throttled. Waits for data as long as the download goes on.
     */
    private int readMemory(byte[] buf, int off, int len, int pos) throws IOException {
        TsMemoryStream ms = (TsMemoryStream) mIn;
        long waitStart = System.currentTimeMillis();
        while (true) {
            // Once the download manager hands the segment back, this error makes readSource go on
            // to the sources after memory.
            if (ms.isContinueCDN()) {
                throw new IOException("memory stream handed back to cdn");
            }
            int n = ms.read(buf, off, len);
            if (n > 0) {
                // A first byte other than 0x47 in a clear, undecrypted ts stream makes the manager
                // use the CDN for this segment, if FORCE_CDN_IF_INVALID_FIRST_BYTE is set.
                if (pos == 0 && buf[off] != 0x47 && RuntimeConfig.FORCE_CDN_IF_INVALID_FIRST_BYTE && mDrm == null
                        && M3u8Data.isNotDrm(mKey) && !M3u8Data.isNeedDecrypt(mKey) && MIME_TYPES.get("ts").equals(mMimeType)) {
                    TsMemoryManager.forceCDNForErrorByte(mKey, mSegNo);
                    throw new IOException("invalid first byte " + buf[off]);
                }
                return n;
            }
            if (n == -2) {
                return -1;
            }
            if (n < 0) {
                // checkException may throw the download's error; otherwise the read waits 20 ms
                // and tries again until PROXY_SOCKET_TIMEOUT has passed since the call began.
                ms.checkException();
                if (mSocket != null && mSocket.isClosed()) {
                    throw new IOException("player socket closed");
                }
                if (System.currentTimeMillis() - waitStart > ProxyConfig.PROXY_SOCKET_TIMEOUT) {
                    report(ErrorCode.PROXY_TS_REQ_ERROR, ProxyInnerConfig.PROXY_EXTRA_TS_TIMEOUT, "memory stream stalled at " + pos);
                    throw new IOException("memory stream stalled");
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
        }
    }

    /**
     * Opens the first source from the given one on that has the segment, positioned at byte from.
     */
    private boolean openSource(int first, int from) {
        // Whatever source was open is dropped first, a CDN request included.
        closeSource();
        for (int src = first; src <= SRC_BACKUP; src++) {
            try {
                if (open(src, from)) {
                    mSource = src;
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "ts key=" + mKey + "; psn=" + mSegNo + " from " + SRC_NAMES[src] + ", offset=" + from + "; size=" + mTotal);
                    }
                    return true;
                }
            } catch (Throwable t) {
                PLg.e(TAG, "open ts source " + SRC_NAMES[src] + " failed", t);
            }
            closeSource();
        }
        return false;
    }

    private boolean open(int src, int from) throws IOException {
        // Reset so a failed source leaves no size behind for the next one.
        mTotal = -1;
        switch (src) {
            case SRC_MEMORY:
                return openMemory(from);
            case SRC_FILE:
                return openFile(from);
            case SRC_P2P:
                return openP2p(from);
            default:
                // CDN and backup share openCdn; the backup url is null without backup, which
                // openCdn turns down.
                String url = src == SRC_CDN ? mTsUrl : getTsRequestUrlFormBackupM3U8(mKey, mSegNo);
                return openCdn(url, from);
        }
    }

    /**
     * Only the playing stream has a download thread; a stream of another key would stop it.
     */
    private boolean openMemory(int from) throws IOException {
        if (mKey != M3u8Data.getPlayingKey() || M3u8Data.isFile(mKey)) {
            return false;
        }
        // The mark and the request come before the checks below, so mMemoryUsed is set and the
        // result is reported even when the stream is empty.
        TsMemoryStream.markSendingStart(mSegNo);
        TsMemoryStream ms = TsMemoryManager.getMemoryStream(mKey, mSegNo, true);
        mMemoryUsed = true;
        if (ms == null) {
            return false;
        }
        mIn = ms;
        int size = ms.available();
        if (size <= 0) {
            return false;
        }
        mTotal = size;
        // Bytes before from are read and dropped, in steps of at most IO_BUFFER_SIZE.
        byte[] skip = new byte[Math.min(Math.max(from, 1), ProxyConfig.IO_BUFFER_SIZE)];
        for (int pos = 0; pos < from; ) {
            int n = readMemory(skip, 0, Math.min(skip.length, from - pos), pos);
            if (n < 0) {
                return false;
            }
            pos += n;
        }
        return true;
    }

    /**
     * A local segment of a file playlist, else a preload or history copy.
     */
    private boolean openFile(int from) throws IOException {
        boolean local = mTsUrl.startsWith("file://");
        File file = local ? new File(Uri.parse(mTsUrl).getPath()) : ProxyPreloadUtil.hasPreloadTs(mTsUrl, mSegNo);
        if (file == null || !file.isFile()) {
            // Only a missing local file is reported; a missing copy just moves on to memory.
            if (local) {
                report(ErrorCode.PROXY_TS_REQ_ERROR, ProxyInnerConfig.PROXY_EXTRA_FILE_TS_REQ_ERROR, "no file " + file);
            }
            return false;
        }
        mIn = new FileInputStream(file);
        // The file's length is the segment size, so ranges are known before reading.
        mTotal = (int) file.length();
        skipFully(mIn, from);
        if (local) {
            report(ErrorCode.PROXY_TS_REQ_OK, ProxyInnerConfig.PROXY_EXTRA_FILE_TS_REQ_OK, file.getPath());
        }
        return true;
    }

    /**
     * The running P2P engine, else for on-demand the local P2P cache.
     */
    private boolean openP2p(int from) {
        IP2p.ITsData data = null;
        // The running engine is asked only when its data is enabled for this kind of stream, live
        // or on-demand.
        if (ProxyP2pUtil.isPp2pStarted()
                && (mIsLive ? ProxyP2pUtil.isPp2pDataEnable() : ProxyP2pUtil.isVodPp2pDataEnable())) {
            data = P2pManager.getInstance().getTsData(mSegNo, mTsUrl);
        }
        // On-demand streams without engine data look in the local P2P cache under an id made of
        // the vid and type parameters of the playlist url, the MD5 of the segment's file id and
        // the segment number.
        if ((data == null || data.getTsSize(0) <= 0) && !mIsLive) {
            String m3u8Url = M3u8Data.getOriginalUri(mKey);
            String vid = ProxyUtils.findParam(m3u8Url, "vid=", "&", true);
            String qua = ProxyUtils.findParam(m3u8Url, "type=", "&", true);
            if (!TextUtils.isEmpty(vid)) {
                String tsId = vid + "_" + qua + "_" + ProxyUtils.getMd5Value(P2PProxyCacheUtils.getFileId(mTsUrl)) + "_" + mSegNo;
                data = P2PCacheMgr.getInstance().getTsDataFromLocal(vid, qua, mSegNo, tsId);
            }
        }
        if (data == null) {
            return false;
        }
        int size = data.getTsSize(0);
        if (size <= 0) {
            return false;
        }
        mTotal = size;
        mIn = new TsMemoryP2pStream(data, from);
        return true;
    }

    private boolean openCdn(String url, int from) throws IOException {
        // Local urls and a missing backup url are left to the other sources.
        if (TextUtils.isEmpty(url) || url.startsWith("file://")) {
            return false;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cache-Control", "no-cache,no-store");
        headers.put("Pragma", "no-cache");
        headers.put("Connection", "close");
        headers.put("User-Agent", ProxyUtils.getRequestUA(mRequestHeader));
        // A later start asks the server for the rest of the segment only; a server that answers
        // 200 instead has the skipped bytes read and dropped below.
        if (from > 0) {
            headers.put("Range", "bytes=" + from + "-");
        }
        HttpNetTool.SRC_TYPE srcType = HttpNetTool.SRC_TYPE.OTHER;
        try {
            if (!TextUtils.isEmpty(RuntimeConfig.getNextM3u8Domain(Uri.parse(M3u8Data.getOriginalUri(mKey)).getHost()))) {
                srcType = HttpNetTool.SRC_TYPE.YOUKU;
            }
        } catch (Throwable t) {
            // not a parsable playlist url
        }
        mCdn = HttpNetTool.sendHttpRequest(url, headers, false, srcType);
        // preload copies pause while playback reads from the network
        ProxyPreload.httpNetworking(true);
        int rc = HttpNetTool.getResponseCode(mCdn);
        if (rc != 200 && rc != 206) {
            // Kept for the status checkDrmAndRun sends when no source opens.
            mCdnCode = rc;
            PLg.e(TAG, "ts cdn response=" + rc + "; url=" + url);
            return false;
        }
        mIn = HttpNetTool.getInputStream(mCdn);
        if (mIn == null) {
            return false;
        }
        int len = HttpNetTool.getLengthFromInputStream(mCdn);
        if (rc == 206) {
            // For 206 the size is the total after the slash in Content-Range, e.g. bytes
            // 500-999/1000 gives 1000; without it, start plus body length.
            mTotal = contentRangeTotal(HttpNetTool.getConnHeadFields(mCdn));
            if (mTotal <= 0 && len > 0) {
                mTotal = from + len;
            }
        } else {
            // A 200 body is the whole segment, so its length is the size.
            mTotal = len > 0 ? len : -1;
            skipFully(mIn, from);
        }
        return true;
    }

    private static int contentRangeTotal(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if ("Content-Range".equalsIgnoreCase(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
                String value = e.getValue().get(0);
                // Takes the text after the last slash as the total.
                return ProxyUtils.strToInt(value.substring(value.lastIndexOf('/') + 1).trim(), -1);
            }
        }
        return -1;
    }

    private static void skipFully(InputStream in, int count) throws IOException {
        byte[] skip = new byte[8192];
        while (count > 0) {
            int n = in.read(skip, 0, Math.min(skip.length, count));
            // A source shorter than the skip fails to open, so openSource tries the next one.
            if (n < 0) {
                throw new IOException("source ended while skipping");
            }
            count -= n;
        }
    }

    private void closeSource() {
        if (mIn != null) {
            ProxyUtils.safeClose(mIn);
            mIn = null;
        }
        if (mCdn != null) {
            // openCdn set httpNetworking(true) after creating this request; clearing it here lets
            // preload copies go on.
            HttpNetTool.cancel(mCdn);
            mCdn = null;
            ProxyPreload.httpNetworking(false);
        }
    }

    private void report(ErrorCode code, String extra, String msg) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(extra, msg);
        // The message is stored under the extra code itself, and the extra code again under
        // pk_extra.
        map.put("pk_extra", extra);
        map.put("pk_ts_curr_url", mTsUrl);
        map.put("psn", String.valueOf(mSegNo));
        LocalServerHelp.sendOnTsInfo(mKey, code, extra, map);
        if (PLg.isEnable()) {
            PLg.d(TAG, "report " + extra + ": " + msg + ", key=" + mKey + "; psn=" + mSegNo);
        }
    }

    @Override
    public void close() throws IOException {
        // Releases the segment source and the body stream, and cancels the request behind the
        // response, if any.
        closeSource();
        if (mData != null) {
            ProxyUtils.safeClose(mData);
            mData = null;
        }
        if (mHttpWrapper != null) {
            HttpNetTool.cancel(mHttpWrapper);
        }
    }

    /**
     * Chunked transfer coding: each write is one chunk, finish() writes the last chunk.
     */
    private static class ChunkedOutputStream extends FilterOutputStream {
        ChunkedOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // An empty write is skipped, as a zero-size chunk would end the body.
            if (len == 0) {
                return;
            }
            // Each chunk is its length in hex, CRLF, the bytes and CRLF; e.g. 300 bytes start with
            // 12c.
            out.write((Integer.toHexString(len) + "\r\n").getBytes(Charset.forName("UTF-8")));
            out.write(b, off, len);
            out.write("\r\n".getBytes(Charset.forName("UTF-8")));
        }

        void finish() throws IOException {
            // The zero-size chunk and the empty trailer end the body.
            out.write("0\r\n\r\n".getBytes(Charset.forName("UTF-8")));
        }
    }
}
