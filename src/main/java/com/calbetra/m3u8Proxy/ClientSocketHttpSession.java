/*
 * Serves one HTTP request from a local client socket for an HLS proxy. execute reads the request
 * head into an 8192-byte buffer, separates it from any body bytes, and parses the method, URI,
 * query parameters and headers; it then calls serve, which routes by URI content. URIs with a
 * playlist key go to serveM3u8: it waits for or starts a playlist download, then rewrites the
 * playlist so every segment points back to 127.0.0.1. URIs with tpk go to serveTs, which builds a
 * streaming response for the original segment URL, and anything else gets a 404. Request state
 * lives in instance fields, so execute must run before serve, parseBody or the getters. Failures
 * are reported both as error responses and as numbered LocalServerHelp status callbacks.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMasterPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.upstream.Format;
import com.calbetra.ottsdkwrapper.PLg;
import com.yunos.tv.player.ut.vpm.PlayStageTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * Instance fields hold the state of the request being processed: head offsets, headers,
 * parameters, URI and method. execute overwrites them on each call, and its finally block clears
 * mTempFileManager, so body temp files never outlive the request.
 */
public class ClientSocketHttpSession {

    private static final String TAG = "ClientSocketHttpSession";

    /**
     * Shared by all sessions and created lazily by getRootFileDir from LocalServerHelp.rootDir.
     * Once set it is not refreshed, so a later change to rootDir is not seen here.
     */
    private static File mRootFileDir;

    /**
     * Used only by executeParseBackup. It captures everything between "GET /" and " HTTP", so the
     * leading slash is dropped: "GET /a?&psn=3&tpk=7 HTTP/1.1" yields "a?&psn=3&tpk=7". Request
     * lines with other verbs do not match.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("GET /(.*) HTTP");

    /**
     * A ConcurrentHashMap, so null keys or values would throw. Keys keep the client's spelling, so
     * lookups such as "Content-Length" or "Connection" are case sensitive.
     */
    private Map<String, String> mHeaders;
    /**
     * Built from mHeaders after parsing and given the response through unloadQueue before it is
     * sent.
     */
    private ClientSocketCookieHandler mCookies;
    private String mUri;
    /**
     * Defaults to GET. execute also falls back to GET when the request verb is not recognised.
     */
    private HttpMethod mMethod = HttpMethod.GET;
    /**
     * Holds the decoded query-string and form parameters. It is created fresh only on the buffered
     * parse path, so it can still be null when only executeParseBackup ran; the debug dump in
     * serve catches whatever that throws.
     */
    private Map<String, String> mParams;

    /**
     * Rooted at LocalServerHelp.rootDir as read at construction. It supplies the files for body
     * buffering and uploads and is cleared at the end of every execute.
     */
    private final TempFileManagerFactory.TempFileManager mTempFileManager = TempFileManagerFactory.create(LocalServerHelp.rootDir);
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    /**
     * Index of the first body byte in the head buffer, just past the blank line that ends the
     * head; 0 when no blank line was found.
     */
    private int mSplitbyte;
    /**
     * Number of head bytes held in the buffer. parseBody later reuses it as the length of its last
     * read.
     */
    private int mReadLen;
    public static final String MIME_PLAINTEXT = "text/plain";
    /**
     * Size both of the BufferedInputStream wrapper and of the largest request head execute can
     * split out.
     */
    private static final int BUFSIZE = 8192;
    private String mProtocolVersion;
    /**
     * Key under which decodeParms stores the raw, undecoded query string alongside the decoded
     * pairs.
     */
    private static final String QUERY_STRING_PARAMETER = "YoukuHTTPD.QUERY_STRING";
    /**
     * Set only by the three-argument constructor. It is copied into the headers as remote-addr and
     * http-client-ip after parsing.
     */
    private String mRemoteIp;

    /**
     * Uses the streams unbuffered and leaves mRemoteIp null, so execute adds no address headers
     * for this session.
     */
    public ClientSocketHttpSession(InputStream inputStream, OutputStream outputStream) {
        this.mInputStream = inputStream;
        this.mOutputStream = outputStream;
        this.mHeaders = new ConcurrentHashMap<String, String>();
    }

    public ClientSocketHttpSession(InputStream inputStream, OutputStream outputStream, InetAddress inetAddress) {
        this.mInputStream = new BufferedInputStream(inputStream, BUFSIZE);
        this.mOutputStream = outputStream;
        this.mRemoteIp = inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress() ? "127.0.0.1" : inetAddress.getHostAddress();
        this.mHeaders = new ConcurrentHashMap<String, String>();
    }

    /**
     * Fallback parser, used when the buffered read fails or yields nothing, or when buffered
     * parsing throws something other than a ResponseException. It reads UTF-8 lines until end of
     * stream or the first empty line, stores any line containing a colon as a header, and returns
     * the GET URI without its leading slash, or "". Exceptions are logged and rethrown so execute
     * can close both streams and report 99007.
     */
    private String executeParseBackup() throws Exception{
        try {
            if (PLg.isEnable())
                PLg.d(TAG, "executeParseBackup enter : ");
            BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"));
            StringBuilder stringRequest = new StringBuilder();
            String text = "";
            // Stops at end of stream (null) or at the empty line that ends an HTTP head.
            while ((text = reader.readLine()) != null && !TextUtils.isEmpty(text)) {
                stringRequest.append(text).append('\n');

                int p = text.indexOf(':');
                if (p >= 0) {
                    mHeaders.put(text.substring(0, p).trim(), text.substring(p + 1).trim());
                }
            }

            if (PLg.isEnable())
                PLg.d(TAG, "executeParseBackup stringRequest : " + stringRequest.toString() +"\nheader :::" + mHeaders);
            // The regex runs over all collected lines joined by newlines, and find takes the first
            // match.
            Matcher matchUrl = URL_PATTERN.matcher(stringRequest.toString());
            if (matchUrl.find()) {
                return matchUrl.group(1);
            } else {
                return "";
            }
        } catch (Exception e) {
            PLg.e(TAG, "executeParseBackup exception", e);
            throw e;
        }
    }

    /**
     * Runs one request end to end: read and parse the head, build cookies, call serve, then send
     * the response through checkDrmAndRun with the socket. A SocketException is rethrown to the
     * caller. Other IO, response and any other Throwable failures become plain-text error
     * responses written to mOutputStream, which is then closed. The finally block closes the
     * response and clears temp files in every case, including on rethrow.
     */
    public void execute(Socket socket) throws IOException, SSLException {
        ClientSocketHttpResponse response  = null;
        try {
            byte[] buf = new byte[BUFSIZE];
            mSplitbyte = 0;
            mReadLen = 0;
            // Receives method and uri from the request line. It is read again for the error text
            // if serve returns null.
            Map<String, String> pre = new ConcurrentHashMap<String, String>();
            if (PLg.isEnable())
                PLg.d(TAG, "execute start ");

            // Clearing the map keeps headers from an earlier request on a reused session out of
            // this one.
            if (mHeaders == null) {
                mHeaders = new ConcurrentHashMap<String, String>();
            } else {
                mHeaders.clear();
            }
            int read = -1;
            // Read failures are reported (99005 for SSLException, 99006 for other IOExceptions)
            // but not rethrown, so read stays -1 and the flow drops to the line-based fallback.
            // SSLException is an IOException subclass, so it must be caught first to get its own
            // code.
            try {
                read = mInputStream.read(buf, 0, BUFSIZE);
            } catch (SSLException sse) {
                PLg.e(TAG, "execute inputStream.read SSLException", sse);
                Map<String, String> map = new HashMap<String, String>();
                map.put("99005",
                        "ProxyConst.PROXY_EXTRA_RUNNING_INNER_INPUTSTREAM_SSEIOE " + sse.getMessage());
                LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR,
                        "99005", map);
            } catch (IOException ioe) {
                PLg.e(TAG, "execute inputStream.read IOException", ioe);
                Map<String, String> map = new HashMap<String, String>();
                map.put("99006",
                        "ProxyConst.PROXY_EXTRA_RUNNING_INNER_INPUTSTREAM_IOE " + ioe.getMessage());
                LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR,
                        "99006", map);

            }
            // read is also -1 on a plain end of stream. If the fallback throws, the streams are
            // closed and a SocketException tells the caller to drop the connection.
            if (read == -1) {
                // nothing could be read into the buffer, fall back to line-based parsing
                try {
                    mUri = executeParseBackup();
                }
                catch (Exception e) {
                    ProxyUtils.safeClose(mInputStream);
                    ProxyUtils.safeClose(mOutputStream);
                    PLg.e(TAG, "execute read == -1");
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("99007",
                            "ProxyConst.PROXY_EXTRA_RUNNING_INNER_INPUTSTREAM_READ_NO read==-1");
                    LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR,
                            "99007", map);
                    // The outer catch rethrows SocketException untouched, so nothing is written to
                    // the streams just closed.
                    throw new SocketException("ProxyHTTPD Shutdown");
                }
            } else {
                try {
                    // Read the first 8192 bytes.
                    // The full header should fit in here.
                    // Apache's default header limit is 8KB.
                    // Do NOT assume that a single read will get the entire header
                    // at once!
                    while (read > 0) {
                        // findHeaderEnd rescans the whole buffer after every read, so a blank line
                        // split across two reads is still found.
                        mReadLen += read;
                        mSplitbyte = findHeaderEnd(buf, mReadLen);
                        if (mSplitbyte > 0)
                            break;
                        // Each read appends at mReadLen. Once the buffer is full the requested
                        // length is 0, read returns 0 and the loop ends with mSplitbyte still 0,
                        // so a head longer than 8192 bytes is never split.
                        read = mInputStream.read(buf, mReadLen, BUFSIZE - mReadLen);
                    }
                    if (PLg.isEnable())
                        PLg.d(TAG, "execute inputStream.splitbyte " + mSplitbyte + " rlen : " + mReadLen);

                    // Bytes after the head belong to the body and are pushed back in front of the
                    // socket stream, so parseBody reads them first. With mReadLen 300 and
                    // mSplitbyte 250, 50 bytes are replayed. When mSplitbyte is 0, the whole
                    // buffer is replayed.
                    if (mSplitbyte < mReadLen) {
                        InputStream first = new ByteArrayInputStream(buf, mSplitbyte, mReadLen - mSplitbyte);
                        mInputStream = new SequenceInputStream(first, mInputStream);
                    }

                    if (PLg.isEnable())
                        PLg.d(TAG, "execute inputStream.skip");

                    mParams = new ConcurrentHashMap<String, String>();
                    // The head is parsed again from a copy of the buffer using the platform
                    // default charset. decodeHeader stops at the blank line, so body bytes left in
                    // buf are not read as headers.
                    BufferedReader hin = new BufferedReader(new InputStreamReader(
                            new ByteArrayInputStream(buf, 0, mReadLen)));
                    if (PLg.isEnable())
                        PLg.d(TAG, "execute BufferedReader");

                    decodeHeader(hin, pre, mParams, mHeaders);
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "execute receive header : " + mHeaders);
                    }

                    // Added after parsing, so they overwrite any client headers with the same
                    // names.
                    if (!TextUtils.isEmpty(mRemoteIp)) {
                        mHeaders.put("remote-addr", mRemoteIp);
                        mHeaders.put("http-client-ip", mRemoteIp);
                    }
                    // An unrecognised verb is reported as 99002 and then served as GET instead of
                    // being rejected.
                    mMethod = HttpMethod.lookup(pre.get("method"));
                    if (mMethod == null) {
                        PLg.e(TAG, "method = null : ");
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("99002",
                                "ProxyConst.PROXY_EXTRA_RUNNING_INNER_ERROR_HTTPSESSION_NULL ");
                        LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR,
                                "99002", map);
                        mMethod = HttpMethod.GET;
                    }

                    mUri = pre.get("uri");
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e instanceof ClientSocketHttpResponse.ResponseException) {
                        throw (ClientSocketHttpResponse.ResponseException) e;
                    }
                    try {
                        mUri = executeParseBackup();
                    } catch (Exception exception) {
                        // Both streams are nulled after closing, and the SocketException below is
                        // rethrown without an error response being written.
                        ProxyUtils.safeClose(mInputStream);
                        mInputStream = null;
                        ProxyUtils.safeClose(mOutputStream);
                        mOutputStream = null;
                        PLg.e(TAG, "execute read == -1");
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("99007",
                                "ProxyConst.PROXY_EXTRA_RUNNING_INNER_INPUTSTREAM_READ_NO ");
                        LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR,
                                "99007", map);
                        throw new SocketException("ProxyHTTPD Shutdown");
                    }
                }
            }

            // Ok, now do the serve()
            mCookies = new ClientSocketCookieHandler(mHeaders);

            // Keep-alive requires HTTP/1.1 and a Connection header without "close" in any letter
            // case. matches needs the whole string to match, hence the surrounding ".*" so that
            // "Keep-Alive, Close" is caught.
            String connection = mHeaders.get("Connection");
            boolean keepAlive = "HTTP/1.1".equals(mProtocolVersion) && (connection == null || !connection.matches("(?i).*close.*"));

            response = serve();

            // A null response is reported as 99001 and turned into a 500 by the ResponseException,
            // which the catch below sends.
            if (response == null) {
                PLg.e(TAG, "r = null : ");
                Map<String, String> map = new HashMap<String, String>();
                map.put("99001",
                        "ProxyConst.PROXY_EXTRA_RUNNING_INNER_ERROR_HTTPSESSION_METHOND BAD REQUEST: Syntax error. HTTP verb "
                                + pre.get("method") + " unhandled.");
                LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR,
                        "99001", map);
                throw new ClientSocketHttpResponse.ResponseException(ClientSocketHttpResponse.Status.INTERNAL_ERROR,
                        "SERVER INTERNAL ERROR: Serve() returned a null response.");
            } else {
                // Gzip is used only when the response allows it and the client's Accept-Encoding
                // contains "gzip". The header name lookup is case sensitive.
                String acceptEncoding = this.mHeaders.get("Accept-Encoding");
                this.mCookies.unloadQueue(response);
                response.setRequestMethod(this.mMethod);
                response.setGzipEncoding(response.useGzipWhenAccepted()
                        && acceptEncoding != null && acceptEncoding.contains("gzip"));
                response.setKeepAlive(keepAlive);
                // Writes the response to the client; the socket is passed along with the output
                // stream.
                response.checkDrmAndRun(mOutputStream, socket);
            }
        } catch (SocketException e) {
            PLg.e(TAG, "SocketException", e);
            throw e;
        } catch (IOException ioe) {
            PLg.e(TAG, "IOException ioe", ioe);
            // Replies with a 500 carrying the IOException message, then closes the output stream.
            ClientSocketHttpResponse resp = ClientSocketHttpResponse.newFixedLengthResponse(ClientSocketHttpResponse.Status.INTERNAL_ERROR,
                    MIME_PLAINTEXT, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            resp.send(mOutputStream);
            ProxyUtils.safeClose(mOutputStream);
        } catch (ClientSocketHttpResponse.ResponseException re) {
            PLg.e(TAG, "ResponseException", re);
            ClientSocketHttpResponse resp = ClientSocketHttpResponse.newFixedLengthResponse(re.getStatus(),
                    MIME_PLAINTEXT, re.getMessage());
            resp.send(mOutputStream);
            ProxyUtils.safeClose(mOutputStream);
        }  catch (Throwable t) {
            PLg.e(TAG, "t", t);
            ClientSocketHttpResponse resp = ClientSocketHttpResponse.newFixedLengthResponse(ClientSocketHttpResponse.Status.INTERNAL_ERROR,
                    MIME_PLAINTEXT, "SERVER INTERNAL ERROR: IOException: " + t.getMessage());
            resp.send(mOutputStream);
            ProxyUtils.safeClose(mOutputStream);
        } finally {
            // Runs on every exit path, so temp files from parseBody are removed even when the
            // response was never sent.
            ProxyUtils.safeClose(response);
            mTempFileManager.clear();
        }
    }

    /**
     * Parses the body if needed and dispatches the request to the m3u8, ts or file handler.
     */
    private ClientSocketHttpResponse serve() {
        // Receives uploaded content as name-to-temp-path pairs: "content" for PUT, and each
        // multipart file field for POST. Dispatch order matters: a URI matching both the playlist
        // and segment checks goes to serveM3u8.
        final Map<String, String> files = new ConcurrentHashMap<String, String>();
        // Only PUT and POST bodies are read. Their IO and request errors become responses here
        // instead of propagating to execute.
        if (HttpMethod.PUT.equals(mMethod) || HttpMethod.POST.equals(mMethod)) {
            try {
                parseBody(files);
            } catch (IOException ioe) {
                return ClientSocketHttpResponse.newFixedLengthResponse(ClientSocketHttpResponse.Status.INTERNAL_ERROR,
                        MIME_PLAINTEXT, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (ClientSocketHttpResponse.ResponseException re) {
                return ClientSocketHttpResponse.newFixedLengthResponse(re.getStatus(), MIME_PLAINTEXT, re.getMessage());
            }
        }

        if (PLg.isEnable())
            PLg.d(TAG, "serve: " + mUri);

        // The debug dump is wrapped in a catch-all, so a missing parameter map cannot break
        // serving.
        if (ProxyInnerConfig.DEBUG) {
            try {
                if (PLg.isEnable())
                    PLg.d(TAG, "serve method=" + mMethod + ", uri=" + mUri);
                for (String key : mHeaders.keySet()) {
                    if (PLg.isEnable())
                        PLg.d(TAG, "serve  HDR: '" + key + "' = '" + mHeaders.get(key) + "'");
                }
                for (String key : mParams.keySet()) {
                    if (PLg.isEnable())
                        PLg.d(TAG, "serve  PRM: '" + key + "' = '" + mParams.get(key) + "'");
                }
                for (String key : files.keySet()) {
                    if (PLg.isEnable())
                        PLg.d(TAG, "serve  UPLOADED: '" + key + "' = '" + files.get(key) + "'");
                }
            } catch (Throwable t) {
            }
        }

        // Each branch receives the shared root directory, but only serveM3u8 looks at it, and then
        // only to report a non-directory.
        if (isServeM3U8(mUri)) {
            return serveM3u8(mUri, mHeaders, getRootFileDir());
        }
        else if (isServeTs(mUri)) {
            return serveTs(mUri, mHeaders, getRootFileDir());
        }
        else {
            return serveFile(mUri, mHeaders, getRootFileDir());
        }
    }

    /**
     * True if "&m3u8_proxy_key=" appears anywhere or the literal "m3u8?" does. "/x.m3u8?a=1"
     * matches, while "/x.m3u8" without a query does not and falls through to the segment or file
     * checks.
     */
    private static boolean isServeM3U8(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            if (uri.indexOf("&m3u8_proxy_key=")!=-1) {
                return true;
            }
            if(uri.contains("m3u8?")){
                return true;
            }
        }
        return false;
    }

    /**
     * Requires "&tpk=" with its leading ampersand. The rewritten playlists write
     * "/a?&psn=N&tpk=KEY", so the ampersand is present even though psn comes first.
     */
    private static boolean isServeTs(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            if (uri.indexOf("&tpk=")!=-1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body into a temp RandomAccessFile and maps it read-only. For POST it then decodes
     * multipart or url-encoded parameters; for PUT it saves the whole body to a second temp file.
     * Both files belong to mTempFileManager.
     */
    private void parseBody(final Map<String, String> files) throws IOException, ClientSocketHttpResponse.ResponseException {
        RandomAccessFile randomAccessFile = null;
        BufferedReader in = null;
        try {
            randomAccessFile = getTmpBucket();
            // getTmpBucket returns null on failure. The NullPointerException is neither of the
            // exceptions serve catches, so it reaches execute's Throwable handler and becomes a
            // 500.
            if (randomAccessFile == null) {
                throw new NullPointerException();
            }

            // Content-Length falls back to 0 when it cannot be parsed. Without the header, only
            // the bytes already buffered past the head are read: with mReadLen 300 and mSplitbyte
            // 250, size is 50.
            long size = 0;
            if (mHeaders.containsKey("Content-Length")) {
                size = ProxyUtils.strToInt(mHeaders.get("Content-Length"), 0);
            } else if (mSplitbyte < mReadLen) {
                size = mReadLen - mSplitbyte;
            }

            byte[] buf = new byte[512];
            // Stops at end of stream (mReadLen -1) or once size bytes have arrived. Reads are 512
            // bytes at a time and every byte read is written, so size 600 means one full read and
            // then a second of up to 512 bytes.
            while (mReadLen >= 0 && size > 0) {
                mReadLen = mInputStream.read(buf, 0, 512);
                size -= mReadLen;
                if (mReadLen > 0) {
                    randomAccessFile.write(buf, 0, mReadLen);
                }
            }

            // Get the raw body as a byte []
            ByteBuffer fbuf = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, randomAccessFile.length());
            // The FileInputStream below shares this file descriptor and its position, so rewinding
            // here makes it read the body from the start.
            randomAccessFile.seek(0);

            // Create a BufferedReader for easily reading it as string.
            InputStream bin = new FileInputStream(randomAccessFile.getFD());
            in = new BufferedReader(new InputStreamReader(bin));

            // If the method is POST, there may be parameters
            // in data section, too, read it:
            if (HttpMethod.POST.equals(mMethod)) {
                // contentType becomes the first token of Content-Type, split on comma, semicolon
                // and space. Without the header, st stays null but contentType stays "", so the
                // multipart branch that uses st is not entered.
                String contentType = "";
                String contentTypeHeader = mHeaders.get("Content-Type");

                StringTokenizer st = null;
                if (contentTypeHeader != null) {
                    st = new StringTokenizer(contentTypeHeader, ",; ");
                    if (st.hasMoreTokens()) {
                        contentType = st.nextToken();
                    }
                }

                // The comparison ignores case, and a boundary parameter must follow the type token
                // or a 400 is thrown.
                if ("multipart/form-data".equalsIgnoreCase(contentType)) {
                    // Handle multipart/form-data
                    if (!st.hasMoreTokens()) {
                        throw new ClientSocketHttpResponse.ResponseException(ClientSocketHttpResponse.Status.BAD_REQUEST,
                                "BAD REQUEST: Content type is multipart/form-data but boundary missing. Usage: GET /example/file.html");
                    }

                    // The boundary is everything after "boundary=" to the end of the header.
                    // Quotes are stripped only when both ends are quoted: boundary="abc" gives
                    // abc.
                    String boundaryExp = contentTypeHeader.substring(contentTypeHeader.indexOf("boundary=") + "boundary=".length(),
                            contentTypeHeader.length());
                    if (boundaryExp.startsWith("\"") && boundaryExp.endsWith("\"")) {
                        boundaryExp = boundaryExp.substring(1, boundaryExp.length() - 1);
                    }

                    decodeMultipartData(boundaryExp, fbuf, in, mParams, files);
                } else {
                    // Any non-multipart POST body is read in 512-char chunks until the accumulated
                    // text ends with CRLF or the stream ends. The trimmed text is then decoded as
                    // a query string.
                    String postLine = "";
                    char pbuf[] = new char[512];
                    int read = in.read(pbuf);
                    while (read >= 0 && !postLine.endsWith("\r\n")) {
                        postLine += String.valueOf(pbuf, 0, read);
                        read = in.read(pbuf);
                    }

                    postLine = postLine.trim();
                    decodeParms(postLine, mParams);
                }
            }
            else if (HttpMethod.PUT.equals(mMethod)) {
                // An empty PUT body stores "", because saveTmpFile writes nothing for length 0.
                files.put("content", saveTmpFile(fbuf, 0, fbuf.limit()));
            }
        } finally {
            // Closing the reader also closes the FileInputStream opened on the same descriptor.
            ProxyUtils.safeClose(randomAccessFile);
            ProxyUtils.safeClose(in);
        }
    }

    /**
     * Decodes the sent headers and loads the data into Key/value pairs
     */
    private static void decodeHeader(BufferedReader in, Map<String, String> pre, Map<String, String> parms, Map<String, String> headers)
            throws ClientSocketHttpResponse.ResponseException {
        // The request line is split on whitespace into method, URI and an optional version. Header
        // lines are read only when a version token is present. A null first line is reported as
        // 99008 and returns with pre empty, so execute then treats the request as GET with a null
        // URI.
        String inLine = "";
        Map<String, String> errMap = new HashMap<String, String>();
        try {
            if (PLg.isEnable())
                PLg.d(TAG, "decodeHeader");
            inLine = in.readLine();
            if (inLine == null) {
                errMap.put("99008", "PROXY_EXTRA_RUNNING_INNER_HEADER_NULL");
                LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR,
                        "99008", errMap);
                return;
            }

            // Tokens are runs of non-whitespace, so extra spaces between method, URI and version
            // are tolerated.
            StringTokenizer st = new StringTokenizer(inLine);
            if (!st.hasMoreTokens()) {
                errMap.put("99001", "BAD REQUEST: Syntax error. Usage: GET /example/file.html");
                LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR,
                        "99001", errMap);
                throw new ClientSocketHttpResponse.ResponseException(ClientSocketHttpResponse.Status.BAD_REQUEST,
                        "BAD REQUEST: Syntax error. Usage: GET /example/file.html");
            }

            pre.put("method", st.nextToken());

            if (!st.hasMoreTokens()) {
                errMap.put("99003", "BAD REQUEST: Missing URI. Usage: GET /example/file.html");
                LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR,
                        "99003", errMap);
                throw new ClientSocketHttpResponse.ResponseException(ClientSocketHttpResponse.Status.BAD_REQUEST,
                        "BAD REQUEST: Missing URI. Usage: GET /example/file.html");
            }

            String uri = st.nextToken();

            // Decode parameters from the URI
            int qmi = uri.indexOf('?');
            // The query after the first '?' is decoded into parms, but the stored uri keeps its
            // query, which the routing checks in serve rely on.
            if (qmi >= 0) {
                decodeParms(uri.substring(qmi + 1), parms);
            }

            // If there's another token, it's protocol version,
            // followed by HTTP headers.
            if (st.hasMoreTokens()) {
                inLine = in.readLine();
                // Reads header lines until a blank line or the end of the buffered head.
                while (inLine != null && inLine.trim().length() > 0) {
                    int p = inLine.indexOf(':');
                    if (p >= 0) {
                        // Splits at the first colon and trims both sides. A repeated header name
                        // keeps only its last value.
                        headers.put(inLine.substring(0, p).trim(), inLine.substring(p + 1).trim());
                    }
                    inLine = in.readLine();
                }
            }

            // uri is stored only after the headers are read, so an IOException part-way through
            // leaves pre without a uri.
            pre.put("uri", uri);
        } catch (IOException ioe) {
            errMap.put("99004", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR,
                    "99004", errMap);
            PLg.e(TAG, "decodeHeader IOException : " + ioe.getMessage());
            throw new ClientSocketHttpResponse.ResponseException(ClientSocketHttpResponse.Status.INTERNAL_ERROR,
                    "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Decodes the multipart body into parameters and uploaded temporary files.
     */
    private void decodeMultipartData(String boundary, ByteBuffer fbuf, BufferedReader in, Map<String, String> parms,
            Map<String, String> files) throws ClientSocketHttpResponse.ResponseException {
        // Walks the body in two ways at once: text lines from in for part headers and field
        // values, and byte offsets from boundaryIdxs for file contents. boundaryCount starts at 1
        // and becomes 2 after the first boundary line, so boundaryIdxs[boundaryCount - 2] is the
        // boundary opening the current part and boundaryIdxs[boundaryCount - 1] the one closing
        // it.
        try {
            int[] boundaryIdxs = getBoundaryPositions(fbuf, boundary.getBytes());
            int boundaryCount = 1;
            String mpline = in.readLine();
            while (mpline != null) {
                // Each part, starting with the body's first line, must begin with a line
                // containing the boundary; otherwise the request is a 400.
                if (!mpline.contains(boundary)) {
                    throw new ClientSocketHttpResponse.ResponseException(ClientSocketHttpResponse.Status.BAD_REQUEST,
                            "BAD REQUEST: Content type is multipart/form-data but next chunk does not start with boundary. Usage: GET /example/file.html");
                }
                boundaryCount++;
                Map<String, String> item = new ConcurrentHashMap<String, String>();
                mpline = in.readLine();
                // Part header names are lowercased so the content-disposition and content-type
                // lookups below match in any case.
                while (mpline != null && mpline.trim().length() > 0) {
                    int p = mpline.indexOf(':');
                    if (p != -1) {
                        item.put(mpline.substring(0, p).trim().toLowerCase(), mpline.substring(p + 1).trim());
                    }
                    mpline = in.readLine();
                }
                // A null line means the body ended inside the part headers, and that part is
                // dropped.
                if (mpline != null) {
                    String contentDisposition = item.get("content-disposition");
                    if (contentDisposition == null) {
                        throw new ClientSocketHttpResponse.ResponseException(ClientSocketHttpResponse.Status.BAD_REQUEST,
                                "BAD REQUEST: Content type is multipart/form-data but no content-disposition info found. Usage: GET /example/file.html");
                    }
                    // Disposition parameters are split on semicolon and space, and their values
                    // keep their quotes. Removing the first and last characters turns name="file1"
                    // into file1.
                    StringTokenizer st = new StringTokenizer(contentDisposition, "; ");
                    Map<String, String> disposition = new ConcurrentHashMap<String, String>();
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        int p = token.indexOf('=');
                        if (p != -1) {
                            disposition.put(token.substring(0, p).trim().toLowerCase(), token.substring(p + 1).trim());
                        }
                    }
                    String pname = disposition.get("name");
                    pname = pname.substring(1, pname.length() - 1);

                    String value = "";
                    // A part with its own Content-Type is treated as a file upload, and the bytes
                    // are taken from the mapped buffer instead of the text reader.
                    if (item.get("content-type") != null) {
                        if (boundaryCount > boundaryIdxs.length) {
                            throw new ClientSocketHttpResponse.ResponseException(ClientSocketHttpResponse.Status.INTERNAL_ERROR,
                                    "Error processing request");
                        }
                        // The content starts after the blank line following the opening boundary
                        // and ends 4 bytes before the next boundary, dropping the CRLF and "--" of
                        // the delimiter. With the offset at 100 and the next boundary at 180, 76
                        // bytes are saved.
                        int offset = stripMultipartHeaders(fbuf, boundaryIdxs[boundaryCount - 2]);
                        files.put(pname, saveTmpFile(fbuf, offset, boundaryIdxs[boundaryCount - 1] - offset - 4));
                        String fileName = disposition.get("filename");
                        // For a file part the parameter value is the quoted filename without its
                        // quotes, and files holds the temp path.
                        value = fileName.substring(1, fileName.length() - 1);
                        // Skips the file's text lines up to the next boundary so the outer loop
                        // resumes at the next part.
                        do {
                            mpline = in.readLine();
                        } while (mpline != null && !mpline.contains(boundary));
                    } else {
                        // Field value lines are joined without line breaks. On the line holding
                        // the next boundary, only the text up to two characters before it is kept,
                        // dropping the "--": for "--abc", d is 2 and nothing is added.
                        while (mpline != null && !mpline.contains(boundary)) {
                            mpline = in.readLine();
                            if (mpline != null) {
                                int d = mpline.indexOf(boundary);
                                if (d == -1) {
                                    value += mpline;
                                } else {
                                    value += mpline.substring(0, d - 2);
                                }
                            }
                        }
                    }
                    // A repeated field name keeps only its last value.
                    parms.put(pname, value);
                }
            }
        } catch (IOException ioe) {
            // IO errors while reading parts become a 500 ResponseException, which serve turns into
            // a response.
            throw new ClientSocketHttpResponse.ResponseException(ClientSocketHttpResponse.Status.INTERNAL_ERROR,
                    "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Decodes parameters in percent-encoded URI-format ( e.g. "name=Jack%20Daniels&pass=Single%20Malt" ) and adds them to given Map.
     */
    private static void decodeParms(String parms, Map<String, String> p) {
        // A null input stores only an empty raw query. Otherwise tokens are split on '&', and
        // StringTokenizer skips empty tokens. Keys are trimmed but values are not, and a token
        // without '=' maps to "". "a=1&b&c=%20x" gives a:"1", b:"" and c:" x", plus the raw string
        // under QUERY_STRING_PARAMETER.
        if (parms == null) {
            p.put(QUERY_STRING_PARAMETER, "");
            return;
        }

        try {
            p.put(QUERY_STRING_PARAMETER, parms);
            StringTokenizer st = new StringTokenizer(parms, "&");
            while (st.hasMoreTokens()) {
                String e = st.nextToken();
                // A bad token, such as a malformed percent escape that URLDecoder rejects, is
                // skipped without affecting the others.
                try {
                    int sep = e.indexOf('=');
                    if (sep >= 0) {
                        p.put(decodePercent(e.substring(0, sep)).trim(),
                                decodePercent(e.substring(sep + 1)));
                    } else {
                        p.put(decodePercent(e).trim(), "");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Find byte index separating header from body. It must be the last byte of the first two sequential new lines.
     */
    private static int findHeaderEnd(final byte[] buf, int rlen) {
        // Returns the index just past the first CRLF CRLF, or 0 when there is none. For "GET /
        // HTTP/1.1\r\n\r\n" (18 bytes) the pair starts at 14 and 18 is returned. A head ended by
        // bare LF pairs is not recognised.
        int splitbyte = 0;
        while (splitbyte + 3 < rlen) {
            if (buf[splitbyte] == '\r' && buf[splitbyte + 1] == '\n' && buf[splitbyte + 2] == '\r' && buf[splitbyte + 3] == '\n') {
                return splitbyte + 4;
            }
            splitbyte++;
        }
        return 0;
    }

    /**
     * Find the byte positions where multipart boundaries start.
     */
    private static int[] getBoundaryPositions(ByteBuffer b, byte[] boundary) {
        // Naive byte matcher returning the start offsets of non-overlapping boundary matches, in
        // ascending order.
        int matchcount = 0;
        int matchbyte = -1;
        List<Integer> matchbytes = new ArrayList<Integer>();
        for (int i = 0; i < b.limit(); i++) {
            if (b.get(i) == boundary[matchcount]) {
                if (matchcount == 0)
                    matchbyte = i;
                matchcount++;
                if (matchcount == boundary.length) {
                    matchbytes.add(matchbyte);
                    matchcount = 0;
                    matchbyte = -1;
                }
            } else {
                // Stepping back by matchcount, plus the loop's own increment, restarts the scan
                // one byte after where the failed partial match began.
                i -= matchcount;
                matchcount = 0;
                matchbyte = -1;
            }
        }
        int[] ret = new int[matchbytes.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = matchbytes.get(i);
        }
        return ret;
    }

    /**
     * Retrieves the content of a sent file and saves it to a temporary file. The full path to the saved file is returned.
     */
    private String saveTmpFile(ByteBuffer b, int offset, int len) {
        // Writes b[offset, offset + len) to a new temp file and returns its path, or "" when len
        // is not positive or writing fails. Working on a duplicate leaves b's position and limit
        // untouched for later calls on the same buffer.
        String path = "";
        if (len > 0) {
            FileOutputStream fileOutputStream = null;
            try {
                TempFileManagerFactory.TempFile tempFile = mTempFileManager.createTempFile();
                ByteBuffer src = b.duplicate();
                fileOutputStream = new FileOutputStream(tempFile.getName());
                FileChannel dest = fileOutputStream.getChannel();
                ((Buffer) src).position(offset).limit(offset + len);
                dest.write(src.slice());
                path = tempFile.getName();
            } catch (Exception e) { // Catch exception if any
                PLg.e(TAG, "saveTmpFile Error", e);
            }
            finally {
                ProxyUtils.safeClose(fileOutputStream);
            }
        }

        return path;
    }

    /**
     * Returns null on any failure, which parseBody turns into a NullPointerException.
     */
    private RandomAccessFile getTmpBucket() {
        try {
            TempFileManagerFactory.TempFile tempFile = mTempFileManager.createTempFile();
            return new RandomAccessFile(tempFile.getName(), "rw");
        } catch (Exception e) {
            PLg.e(TAG, "getTmpBucket Error", e);
        }
        return null;
    }

    /**
     * Returns the offset of the first byte after the part headers (the blank line) starting at the given offset.
     */
    private static int stripMultipartHeaders(ByteBuffer b, int offset) {
        // The pre-increments move i forward inside the condition, so on a match i points at the
        // final '\n' and i + 1 is the first content byte. With '\r' at 40, 44 is returned.
        int i;
        for (i = offset; i < b.limit(); i++) {
            if (b.get(i) == '\r' && b.get(++i) == '\n' && b.get(++i) == '\r' && b.get(++i) == '\n') {
                break;
            }
        }
        return i + 1;
    }

    /**
     * Decodes a percent-encoded string as UTF-8.
     */
    private static String decodePercent(String str) {
        // "UTF8" is an accepted alias for UTF-8. null is returned only if that charset is
        // unsupported, and callers calling trim on it then throw inside decodeParms' catch.
        String decoded = null;
        try {
            decoded = URLDecoder.decode(str, "UTF8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return decoded;
    }

    /**
     * Get the media root directory for your HTTP server.
     */
    private File getRootFileDir() {
        // Lazily initialised, with no synchronisation, on the shared static field.
        if (mRootFileDir == null) {
            mRootFileDir = new File(LocalServerHelp.rootDir);
        }
        return mRootFileDir;
    }

    /**
     * M3U8文件本地代理
     */
    private static ClientSocketHttpResponse serveM3u8(String uri, Map<String, String> header, File homeDir) {
        // Serves a rewritten playlist for a proxy key. It waits up to RuntimeConfig.M3U8_SYNC_TIME
        // for an in-progress download. It then returns, in order of preference, a still-usable
        // cached media playlist, a cached master playlist, or the result of a synchronous fetch
        // (master first, then media). Each success reports 199306 with "from" set to 0 for cache
        // or 1 for a fresh fetch.
        PlayStageTools.onM3u8Start();

        // A non-directory root is only reported as info; serving continues.
        if (homeDir != null && !homeDir.isDirectory()) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("99102",
                    "ProxyConst.PROXY_EXTRA_RUNNING_M3U8_ERROR_NOT_DIRECTORY " + ClientSocketHttpResponse.Status.INTERNAL_ERROR.getDescription() + MIME_PLAINTEXT
                            + "serveM3u8 " + "INTERNAL ERRROR: serveFile(): given homeDir is not a directory.");
            LocalServerHelp.sendOnNotifyInfo(0, ErrorCode.PROXY_NOTIFY_INFO,
                    "99102", map);
        }

        if (TextUtils.isEmpty(uri)) {
            PLg.e(TAG, "getM3U8RequestUrl uri is null.");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("99104",
                    "ProxyConst.PROXY_EXTRA_RUNNING_M3U8_ERROR_URL_PARSE_EMPTY " + ClientSocketHttpResponse.Status.INTERNAL_ERROR.getDescription()
                            + " , play url is empty ," + "uri : " + uri);
            LocalServerHelp.sendOnM3u8Info(0, ErrorCode.PROXY_M3U8_OK,
                    "99104", map);
            return ClientSocketHttpResponse.newFixedLengthResponse(ClientSocketHttpResponse.Status.NOT_FOUND,
                    MIME_PLAINTEXT, ClientSocketHttpResponse.Status.NOT_FOUND.getDescription());
        }

        // 0 means no key was found. true is passed here and false in serveTs.
        int key = LocalServerHelp.findM3u8KeyFromLocalUri(uri, true);
        if (key == 0 || !M3u8Data.exist(key)) {
            PLg.e(TAG, "can not find m3u8 key=" + key);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("99111",
                    ClientSocketHttpResponse.Status.NOT_FOUND.getDescription() + " , Not Found" + uri);
            map.put("pk_extra", "99111");
            LocalServerHelp.sendOnRunningStatus(key, ErrorCode.PROXY_RUNNING_INNER_ERROR,
                    "99111", map);
            return ClientSocketHttpResponse.newFixedLengthResponse(ClientSocketHttpResponse.Status.NOT_FOUND,
                    MIME_PLAINTEXT, ClientSocketHttpResponse.Status.NOT_FOUND.getDescription());
        }

        M3u8Data.timeLogAddSplit(key, "requireM3u8Content");
        // The debug cleanup runs on the thread pool so it cannot delay the response.
        if (ProxyInnerConfig.DEBUGTS) {
            ThreadPool.execute(new DeleteDebugTsRunnable(key));
        }

        String m3u8RequestUrl = M3u8Data.getOriginalUri(key);
        if (PLg.isEnable())
            PLg.d(TAG, "serveM3u8 uri=" + uri + "\n" + "m3u8RequestUrl=" + m3u8RequestUrl);
        if (TextUtils.isEmpty(m3u8RequestUrl)) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("99103",
                    "ProxyConst.PROXY_EXTRA_RUNNING_M3U8_ERROR_URL_EMPTY " + ClientSocketHttpResponse.Status.INTERNAL_ERROR.getDescription() + " , request realUrl " +
                            "decodeUrl is empty " + uri);
            map.put("pk_extra", "99103");
            LocalServerHelp.sendOnRunningStatus(key, ErrorCode.PROXY_RUNNING_M3U8_ERROR,
                    "99103", map);
            return ClientSocketHttpResponse.newFixedLengthResponse(ClientSocketHttpResponse.Status.NOT_FOUND,
                    MIME_PLAINTEXT, ClientSocketHttpResponse.Status.NOT_FOUND.getDescription());
        }

        Map<String, String> map = new ConcurrentHashMap<String, String>();
        boolean append = true;
        // 播放M3U8开始时间
        long startTime = M3u8Data.getStartTime(key);
        // 发起请求M3U8的时间
        long requestTime = System.currentTimeMillis();
        if (PLg.isEnable()) {
            PLg.d(TAG, "serveM3u8: time from getLocalUrl=" + String.valueOf(requestTime - startTime));
        }
        // Reports how long after the start time recorded for this key the player asked for the
        // playlist.
        map.put("setsource_space_time", String.valueOf(requestTime - startTime));
        // 等待当前 m3u8 文件下载完成
        while (M3u8Data.getM3u8Status(key, false) == M3u8Data.M3U8STATUS.DOWNLOADING) {
            // Waits in 50 ms slices. The loop ends when the status leaves DOWNLOADING or
            // M3U8_SYNC_TIME has passed since requestTime, so it can overrun by up to one slice.
            M3u8Data.waitM3u8Finished(key, false, 50);
            if (System.currentTimeMillis() - requestTime > RuntimeConfig.M3U8_SYNC_TIME) {
                break;
            }
        }
        // 等待当前 m3u8 文件下载完成后的时间
        long time2 = System.currentTimeMillis();
        if (PLg.isEnable()) {
            PLg.d(TAG, "serveM3u8: time of waiting m3u8 available=" + String.valueOf(time2 - requestTime));
        }

        HlsMediaPlaylist hlsPlaylist = M3u8Data.getHlsMediaPlaylist(key);
        long lastUpdate = M3u8Data.getLastUpdate(key);
        boolean usable = false;
        if (hlsPlaylist != null) {
            // A playlist with an end tag is always reusable from cache.
            if (hlsPlaylist.hasEndTag) {
                usable = true;
            } else {
                // a live playlist stays usable for the duration of its leading segment(s) after the last update
                long duration = 0;
                // A live playlist is reusable while lastUpdate plus a summed duration is still
                // ahead of now. With several segments and the old cache logic, only the first
                // segment counts. A first segment with durationUs 6 adds 6000, so the cache stays
                // usable for 6000 ms after lastUpdate; with no segments it is never usable.
                int segCount = hlsPlaylist.segments != null ? hlsPlaylist.segments.size() : 0;
                int countedSegments = segCount > 1 && !RuntimeConfig.USING_NEW_CACHE_MEMORY_LOGIC ? 1 : segCount;
                for (int i = 0; i < countedSegments; i++) {
                    duration = (long) (hlsPlaylist.segments.get(i).durationUs * 1000.0F + duration);
                }
                usable = duration + lastUpdate > System.currentTimeMillis();
            }
        }
        if (usable) { // 当前有最新的直播 m3u8 文件直接播放返回
            byte[] playListData1 = playListToBytes(key, hlsPlaylist);
            ClientSocketHttpResponse response = new ClientSocketHttpResponse(ClientSocketHttpResponse.Status.OK,
                    ClientSocketHttpResponse.MIME_TYPES.get("m3u8"),
                    new ByteArrayInputStream(playListData1),
                    null);
            // Upstream response headers for this key are reused, with the length set to the
            // regenerated body.
            setHeader(response, playListData1 == null ? 0 : playListData1.length, M3u8Data.getHeaderFields(key));
            long time3 = System.currentTimeMillis();
            if (PLg.isEnable()) {
                PLg.d(TAG, "serveM3u8: time of generate m3u8 response from playListData1=" + String.valueOf(time3 - time2));
            }
            map.put("from", "0");
            map.put("Content-Length", String.valueOf(playListData1 == null ? 0 : playListData1.length));
            map.put("downloadCost", String.valueOf(System.currentTimeMillis() - requestTime));
            LocalServerHelp.sendOnM3u8Info(key, ErrorCode.PROXY_M3U8_OK, "199306", map);
            return response;
        } else { // 需要下载 M3U8 文件
            // A master playlist already cached for the key is served before any new download is
            // started.
            HlsMasterPlaylist pl2 = M3u8Data.getMasterPlaylist(key);
            if (pl2 != null) {
                byte[] playListData1 = masterPlaylistToBytes(key, pl2);
                ClientSocketHttpResponse response = new ClientSocketHttpResponse(ClientSocketHttpResponse.Status.OK,
                        ClientSocketHttpResponse.MIME_TYPES.get("m3u8"),
                        new ByteArrayInputStream(playListData1),
                        null);
                setHeader(response, playListData1 == null ? 0 : playListData1.length, M3u8Data.getHeaderFields(key));
                long time3 = System.currentTimeMillis();
                if (PLg.isEnable()) {
                    PLg.d(TAG, "serveM3u8: time of generate master m3u8 response from playListData1=" + String.valueOf(time3 - time2));
                }
                map.put("from", "0");
                map.put("Content-Length", String.valueOf(playListData1 == null ? 0 : playListData1.length));
                map.put("downloadCost", String.valueOf(System.currentTimeMillis() - requestTime));
                LocalServerHelp.sendOnM3u8Info(key, ErrorCode.PROXY_M3U8_OK, "199306", map);
                return response;
            }

            LocalServerHelp.shouldDrop(key);

            if (PLg.isEnable())
                PLg.w(TAG, "serveM3u8: previous download request is not finished. force downloading again");
            // The fetch runs synchronously on this request thread; its time is logged as the
            // download cost.
            M3u8Fetcher fetcher = M3u8Fetcher.create(key, 0, append);
            fetcher.run();
            // 下载 M3U8 文件的时间
            long time3 = System.currentTimeMillis();
            if (PLg.isEnable()) {
                PLg.d(TAG, "serveM3u8: time of downloading=" + String.valueOf(time3 - time2));
            }
            // 1 means a failed fetch whose code is mapped to an HTTP status (NO_CONTENT if
            // unknown), and 2 means an exception (EXPECTATION_FAILED). Any other value continues.
            int isFailed = fetcher.getFailOrException();
            if (isFailed == 1) {
                ClientSocketHttpResponse.Status status = ClientSocketHttpResponse.Status.lookup(fetcher.getFailCode());
                if (status == null) {
                    status = ClientSocketHttpResponse.Status.NO_CONTENT;
                }

                return ClientSocketHttpResponse.newFixedLengthResponse(status, MIME_PLAINTEXT, status.getDescription());
            } else if (isFailed == 2) {
                ClientSocketHttpResponse.Status status = ClientSocketHttpResponse.Status.EXPECTATION_FAILED;
                return ClientSocketHttpResponse.newFixedLengthResponse(status, MIME_PLAINTEXT, status.getDescription());
            }

            // A freshly fetched master playlist takes priority over a media playlist.
            HlsMasterPlaylist pl = M3u8Data.getMasterPlaylist(key);
            if (pl != null) {
                byte[] playListData1 = masterPlaylistToBytes(key, pl);
                ClientSocketHttpResponse response = new ClientSocketHttpResponse(ClientSocketHttpResponse.Status.OK,
                        ClientSocketHttpResponse.MIME_TYPES.get("m3u8"),
                        new ByteArrayInputStream(playListData1),
                        null);
                setHeader(response, playListData1 == null ? 0 : playListData1.length, M3u8Data.getHeaderFields(key));
                map.put("from", "1");
                map.put("Content-Length", String.valueOf(playListData1 == null ? 0 : playListData1.length));
                map.put("downloadCost", String.valueOf(System.currentTimeMillis() - requestTime));
                LocalServerHelp.sendOnM3u8Info(key, ErrorCode.PROXY_M3U8_OK, "199306", map);
                long timex = System.currentTimeMillis();
                if (PLg.isEnable()) {
                    PLg.d(TAG, "serveM3u8: time of generate master m3u8 response from playListData2=" + String.valueOf(timex - time2));
                }
                return response;
            }
            hlsPlaylist = M3u8Data.getHlsMediaPlaylist(key);
            if (hlsPlaylist == null) {
                PLg.e(TAG, "serveM3u8: hlsMediaPlaylist == null");
                ClientSocketHttpResponse.Status status = ClientSocketHttpResponse.Status.EXPECTATION_FAILED;
                return ClientSocketHttpResponse.newFixedLengthResponse(status, MIME_PLAINTEXT, status.getDescription());
            }

            // 尝试启动下载 TS
            int startNo = M3u8Data.getStartSegNo(key);
            // Preload is true when the key is not the one currently playing. The start segment is
            // fetched into memory only for the playing key and a non-negative start number.
            boolean preload = M3u8Data.getPlayingKey() != key;
            if (PLg.isEnable())
                PLg.d(TAG, "serveM3u8: try start downloadTs, startNo=" + startNo + "; preload=" + preload);
            if (startNo >= 0 && !preload) {
                // The third argument tells the memory manager whether a preloaded copy exists for
                // the start segment's original URL.
                TsMemoryManager.getMemoryStream(key, startNo, ProxyPreloadUtil.hasPreloadTs(
                                M3u8Data.getOriginalTsUri(key, startNo), startNo) != null,
                        true);
            }

            byte[] playListData = playListToBytes(key, hlsPlaylist);

            // Only the freshly fetched media playlist response carries the fetcher's request
            // history; every other response passes null.
            ClientSocketHttpResponse response = new ClientSocketHttpResponse(ClientSocketHttpResponse.Status.OK,
                    ClientSocketHttpResponse.MIME_TYPES.get("m3u8"),
                    new ByteArrayInputStream(playListData),
                    fetcher.getHistoryRequest());
            setHeader(response, playListData == null ? 0 : playListData.length, M3u8Data.getHeaderFields(key));

            long time4 = System.currentTimeMillis();
            map.put("from", "1");
            map.put("Content-Length", String.valueOf(playListData == null ? 0 : playListData.length));
            map.put("downloadCost", String.valueOf(System.currentTimeMillis() - requestTime));
            LocalServerHelp.sendOnM3u8Info(key, ErrorCode.PROXY_M3U8_OK, "199306", map);
            if (PLg.isEnable())
                PLg.d(TAG, "serveM3u8: time of generate m3u8 response from playListData2=" + String.valueOf(time4 - time3));
            return response;
        }
    }

    /**
     * Copies upstream headers flattened to single values. It skips null entries, the status-line
     * entry (key containing "null" with a value containing HTTP/1.1), Content-Length and
     * Transfer-Encoding, because the body is regenerated and its real length is set below.
     */
    private static void setHeader(ClientSocketHttpResponse response, int length, Map<String, List<String>> fields) {
        if (response != null) {
            Map<String, String> map = new HashMap<String, String>();
            ProxyUtils.convertHeaderInfo(map, fields, false);
            Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
            while (iterator != null && iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                if (next.getKey() != null && next.getValue() != null && !(next.getKey().contains("null") && next.getValue().contains("HTTP/1.1")) &&
                        !"Content-Length".equalsIgnoreCase(next.getKey()) && !"Transfer-Encoding".equalsIgnoreCase(next.getKey())) {
                    response.addHeader(next.getKey(), next.getValue());
                }
            }

            // Accept-Ranges is set to none when upstream gave none. The lookup is case sensitive.
            String acceptRanges = map.get("Accept-Ranges");
            if (TextUtils.isEmpty(acceptRanges)) {
                response.addHeader("Accept-Ranges", "none");
            }
            response.addHeader("Server", ProxyUtils.getProxyUA());
            long len = length;
            if (PLg.isEnable())
                PLg.d(TAG, "genM3U8ResponseFromStream len : " + len);
            // Every caller in this class passes a length of 0 or more, so chunked transfer is
            // turned off and a Content-Length is always set.
            response.setChunkedTransfer(len < 0);
            if (len >= 0) {
                response.addHeader("Content-Length", String.valueOf(len));// 设置data流大小
                try {
                    if (response.getHeader() != null) {
                        // Both spellings are removed because the header map may hold either.
                        response.getHeader().remove("Transfer-Encoding");
                        response.getHeader().remove("transfer-encoding");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            response.addHeader("Connection", "close");
        }
    }

    private static byte[] playListToBytes(int key, HlsMediaPlaylist hlsPlaylist) {
        StringBuilder builder = new StringBuilder();
        builder.append("#EXTM3U").append("\r\n");
        int segmentSeqNo = 0; // current playlist sequence number
        // The media sequence is written, and added to each psn, only for live playlists with a
        // positive sequence, so VOD segment numbers start at 0.
        if (hlsPlaylist.mediaSequence > 0 && !hlsPlaylist.hasEndTag) { // 直播加上这个字段
            segmentSeqNo = hlsPlaylist.mediaSequence;
            builder.append("#EXT-X-MEDIA-SEQUENCE").append(":").append(hlsPlaylist.mediaSequence).append("\r\n");
        }

        if (hlsPlaylist.targetDurationUs > 0) {
            builder.append("#EXT-X-TARGETDURATION").append(":").append(hlsPlaylist.targetDurationUs).append("\r\n");
        }

        if (hlsPlaylist.version > 0) {
            builder.append("#EXT-X-VERSION").append(":").append(hlsPlaylist.version).append("\r\n");
        }

        if (hlsPlaylist.playlistType == 1) { // VOD
            builder.append("#EXT-X-PLAYLIST-TYPE").append(":").append("VOD").append("\r\n");
        } else if (hlsPlaylist.playlistType == 2) { // EVENT
            builder.append("#EXT-X-PLAYLIST-TYPE").append(":").append("EVENT").append("\r\n");
        }

        if (hlsPlaylist.initializationSegment != null) {
            /*
             * e.g. #EXT-X-MAP:URI="https://priv.example.com/fileSequence1.m4s" #EXT-X-MAP:URI="https://priv.example.com/fileSequence1.m4s",BYTERANGE
             * ="720@0"
             */
            builder.append("#EXT-X-MAP").append(":").append("URI=\"");
            // The initialization segment gets psn Integer.MAX_VALUE. serveTs recognises that value
            // and falls back to M3u8Data.getInitialSegment when no segment URL is stored for it.
            builder.append("http://").append("127.0.0.1").append(":").append(ProxyConfig.PROXY_LOCAL_PORT).append("/a?");
            builder.append("&psn=").append(Integer.MAX_VALUE) // ts序号, EXT-X-MAP 的 psn 是 Integer.MAX_VALUE
                    .append("&tpk=").append(key); // cache key
            if (!hlsPlaylist.hasEndTag) {
                builder.append("&tpl=1");
            }

            builder.append("\"");
            // Written as BYTERANGE="length@offset", with the offset omitted when it is 0 or less.
            if (hlsPlaylist.initializationSegment.byterangeLength >= 0) {
                builder.append(",").append("BYTERANGE=\"").append(hlsPlaylist.initializationSegment.byterangeLength);
                if (hlsPlaylist.initializationSegment.byterangeOffset > 0) {
                    builder.append("@").append(hlsPlaylist.initializationSegment.byterangeOffset);
                }
                builder.append("\"");
            }

            builder.append("\r\n");
        }

        // The decryption flags and fake-play index are read once per call and applied to every
        // segment.
        boolean needDecrypt = M3u8Data.isNeedDecrypt(key);
        boolean isNotDrm = M3u8Data.isNotDrm(key);
        boolean disableDrmDecrypt = M3u8Data.getDisableDrmDecrypt(key);
        int fakePlayTsIndex = M3u8Data.getFakePlayTsIndex(key);

        if (hlsPlaylist.segments != null) {
            int segCount = hlsPlaylist.segments.size();
            String lastEncryptionKey = null;
            for (int i = 0; i < segCount; i++) {
                HlsMediaPlaylist.Segment s = hlsPlaylist.segments.get(i);
                if (s == null) {
                    if (PLg.isEnable())
                        PLg.d(TAG, "m3u8key=" + key + "; segment is null, segNo : " + i);
                    continue;
                }

                // A discontinuity tag is written when the segment is marked, or in fake-play mode
                // before indices 0, 1, fakePlayTsIndex and fakePlayTsIndex + 1. With
                // fakePlayTsIndex 5, tags precede segments 0, 1, 5 and 6.
                if (s.hasRelativeDiscontinuitySequence || (fakePlayTsIndex >= 0 && M3u8Data.getIsFake(key)
                        && (i == 0 || i == 1 || i == fakePlayTsIndex || i == fakePlayTsIndex + 1))) {
                    builder.append("#EXT-X-DISCONTINUITY").append("\r\n");
                }

                // Key lines are copied only when DRM decryption is disabled, or for non-DRM
                // content that needs decryption. A key repeated on consecutive segments is written
                // once.
                if ((disableDrmDecrypt || (isNotDrm && needDecrypt))) {
                    if (s.encryptionKeyAll != null && !s.encryptionKeyAll.equals(lastEncryptionKey)) {
                        builder.append(s.encryptionKeyAll).append("\r\n");
                        lastEncryptionKey = s.encryptionKeyAll;
                    }
                }

                builder.append("#EXTINF").append(":").append(s.durationUs).append(",").append("\r\n");
                builder.append("http://").append("127.0.0.1").append(":").append(ProxyConfig.PROXY_LOCAL_PORT).append("/a?");
                // A null segment is skipped but still uses up its index, so psn always reflects
                // the segment's position in the list.
                builder.append("&psn=").append(i + segmentSeqNo) // ts序号
                        .append("&tpk=").append(key); // cache key

                if (!hlsPlaylist.hasEndTag) { // 是否直播
                    builder.append("&tpl=1");
                }
                builder.append("\r\n");
            }
            if (PLg.isEnable()) {
                PLg.d(TAG, "m3u8key=" + key + "; ts count=" + hlsPlaylist.segments.size());
            }
        }

        // The end tag is written back only for playlists that had one, which keeps live playlists
        // open for the player.
        if (hlsPlaylist.hasEndTag) { // 点播有 end 标识
            builder.append("#EXT-X-ENDLIST").append("\r\n");
        }

        if (ProxyInnerConfig.DEBUG) {
            if (PLg.isEnable())
                PLg.d(TAG, "m3u8 content : " + builder.toString());
        }

        // Encoded with the platform default charset.
        return builder.toString().getBytes();
    }

    /**
     * Rebuilds a master playlist from the parsed tags in a fixed order: muxed audio, audio
     * renditions, subtitles, muxed captions, then a single variant.
     */
    private static byte[] masterPlaylistToBytes(int key, HlsMasterPlaylist pl) {
        StringBuilder builder = new StringBuilder();
        builder.append("#EXTM3U").append("\r\n");

        if (pl.muxedAudioFormat != null) {
            builder.append(pl.muxedAudioFormat.orginalContent).append("\r\n");
        }

        if (pl.audios != null && pl.audios.size() > 0) {
            for (HlsMasterPlaylist.HlsUrl hlsUrl : pl.audios) {
                if (hlsUrl == null || hlsUrl.format == null) {
                    continue;
                }
                // A rendition's URI is its local URL if one is set, or else its URL resolved
                // against the playlist's real URL. When that differs from the original URL, it
                // replaces the URL inside the original tag text.
                String localPath = !TextUtils.isEmpty(hlsUrl.localUrl) ? hlsUrl.localUrl : ProxyUtils.checkRelativeUrl(pl.getRealUrl(), hlsUrl.url);
                if (localPath != null && localPath.equals(hlsUrl.url)) {
                    builder.append(hlsUrl.format.orginalContent).append("\r\n");
                } else {
                    builder.append(hlsUrl.format.orginalContent.replace(hlsUrl.url, localPath)).append("\r\n");
                }
            }
        }

        if (pl.subtitles != null && pl.subtitles.size() > 0) {
            for (HlsMasterPlaylist.HlsUrl hlsUrl : pl.subtitles) {
                if (hlsUrl == null || hlsUrl.format == null) {
                    continue;
                }
                String localPath = !TextUtils.isEmpty(hlsUrl.localUrl) ? hlsUrl.localUrl : ProxyUtils.checkRelativeUrl(pl.getRealUrl(), hlsUrl.url);
                if (localPath != null && localPath.equals(hlsUrl.url)) {
                    builder.append(hlsUrl.format.orginalContent).append("\r\n");
                } else {
                    builder.append(hlsUrl.format.orginalContent.replace(hlsUrl.url, localPath)).append("\r\n");
                }
            }
        }

        if (pl.muxedCaptionFormats != null && pl.muxedCaptionFormats.size() > 0) {
            for (Format f : pl.muxedCaptionFormats) {
                if (f == null) {
                    continue;
                }
                builder.append(f.orginalContent).append("\r\n");
            }
        }

        if (pl.variants != null && pl.variants.size() > 0) {
            // only the last variant is written
            HlsMasterPlaylist.HlsUrl hlsUrl = pl.variants.get(pl.variants.size() - 1);
            if (hlsUrl.format != null) {
                builder.append(hlsUrl.format.orginalContent).append("\r\n");
            }
            // The variant's URI line is its local URL; if there is none, only the tag line is
            // written.
            if (hlsUrl.localUrl != null) {
                builder.append(hlsUrl.localUrl).append("\r\n");
            }
        }

        if (ProxyInnerConfig.DEBUG) {
            if (PLg.isEnable())
                PLg.d(TAG, "master m3u8 content:" + builder.toString());
        }

        return builder.toString().getBytes();
    }

    /**
     * Turns a segment request into a streaming response. It reads psn and the key from the URI,
     * looks up the original segment URL (or the initialization segment's), parses an optional
     * Range header, and builds the response from the URL, key, segment number and live flag.
     */
    private static ClientSocketHttpResponse serveTs(String uri, Map<String, String> header, File homeDir) {
        PlayStageTools.onFirstTsStart();
        ClientSocketHttpResponse ret = null;
        if (TextUtils.isEmpty(uri)) {
            Map<String, String> errMap = new HashMap<String, String>();
            errMap.put("99209", "TS_SERVE 99209 ,ts_serve_uri_empty" + uri);
            errMap.put("pk_extra", "99209");
            LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_TS_REQ_ERROR, "99209", errMap);
            ret = ClientSocketHttpResponse.newFixedLengthResponse(ClientSocketHttpResponse.Status.EXPECTATION_FAILED, MIME_PLAINTEXT,
                    ClientSocketHttpResponse.Status.EXPECTATION_FAILED.getDescription());
            return ret;
        }

        // -1 when psn is missing or not a number, which the check below rejects.
        int segNo = getRequestTsNo(uri);
        int key = LocalServerHelp.findM3u8KeyFromLocalUri(uri, false);

        if (segNo < 0 || key <= 0 || !M3u8Data.exist(key)) {
            Map<String, String> errMap = new HashMap<String, String>();
            errMap.put("99210", "TS_SERVE 99210 ,ts_serve_uri_empty" + uri);
            errMap.put("pk_extra", "99210");
            LocalServerHelp.sendOnRunningStatus(key, ErrorCode.PROXY_TS_REQ_ERROR, "99210", errMap);
            ret = ClientSocketHttpResponse
                    .newFixedLengthResponse(ClientSocketHttpResponse.Status.EXPECTATION_FAILED, MIME_PLAINTEXT,
                            ClientSocketHttpResponse.Status.EXPECTATION_FAILED.getDescription());
            return ret;
        }

        // indexOf must be above 0, so a URI starting with "&tpl=1" does not count as live.
        boolean tplFlag = uri.indexOf("&tpl=1") > 0;
        String url = M3u8Data.getOriginalTsUri(key, segNo);
        // An empty URL for psn Integer.MAX_VALUE means the initialization segment, whose URL is
        // resolved against the media playlist's real URL.
        if (TextUtils.isEmpty(url) && segNo == Integer.MAX_VALUE) { // initialization segment
            HlsMediaPlaylist.Segment seg = M3u8Data.getInitialSegment(key);
            if (seg != null) {
                url = seg.getUrl(M3u8Data.getHlsMediaPlaylist(key).getRealUrl());
            }
        }

        Map<String, String> map1 = new HashMap<String, String>();
        map1.put("pk_ts_curr_url", url);
        // Reported for every request that reaches this point, even when url turns out to be empty.
        LocalServerHelp.sendOnTsInfo(key, ErrorCode.PROXY_TS_REQ_OK, "99410", map1);

        // generate ts range
        int rangeStart = -1; // default is -1 if no Range is supported
        int rangeEnd = -1; // default is -1 if no Range is supported
        // The Range header is honoured only when the runtime config allows it. The first header
        // named Range in any letter case is read, and its value must start with "bytes=".
        // "bytes=100-" gives 100 and -1, "bytes=100-199" gives 100 and 199, and "bytes=-500" gives
        // -1 and 500 because the empty start fails to parse.
        if (RuntimeConfig.LOCALHOST_SUPPORT_RANGE && header != null) {
            Set<Map.Entry<String, String>> set = header.entrySet();
            for (Map.Entry<String, String> item : set) {
                if (!"Range".equalsIgnoreCase(item.getKey())) {
                    continue;
                }
                String value = item.getValue();
                if (value != null) {
                    value = value.toLowerCase();
                    if (!value.startsWith("bytes=")) {
                        break;
                    }
                    String[] range = value.substring(6).split("-");
                    if (range.length > 0) {
                        try {
                            rangeStart = Integer.parseInt(range[0]);
                        } catch (Throwable e) {
                        }
                    }
                    if (range.length > 1) {
                        try {
                            rangeEnd = Integer.parseInt(range[1]);
                        } catch (Throwable e) {
                        }
                    }
                }
                // Only the first Range header is considered.
                break;
            }
        }

        if (!TextUtils.isEmpty(url)) {
            ClientSocketHttpResponse response = new ClientSocketHttpResponse(url, key, segNo, tplFlag);
            response.setRequestRange(rangeStart, rangeEnd);
            response.setRequestHeader(header);
            // Accept-Ranges echoes the client's own Accept-Ranges request header if present,
            // otherwise none.
            response.addHeader("Accept-Ranges", TextUtils.isEmpty(header.get("Accept-Ranges")) ? "none" : header.get("Accept-Ranges"));
            response.addHeader("Server", ProxyUtils.getProxyUA());
            response.addHeader("Connection", "close");
            return response;
        } else {
            map1.put("99209", "TS_SERVE 99209 ,ts_serve_uri_empty" + uri);
            map1.put("pk_extra", "99209");
            LocalServerHelp.sendOnRunningStatus(key, ErrorCode.PROXY_TS_REQ_ERROR, "99209", map1);
            ret = ClientSocketHttpResponse.newFixedLengthResponse(ClientSocketHttpResponse.Status.EXPECTATION_FAILED,
                    MIME_PLAINTEXT, ClientSocketHttpResponse.Status.EXPECTATION_FAILED.getDescription());
        }
        return ret;
    }

    /**
     * Reads the value between "&psn=" and the next "&". "/a?&psn=12&tpk=7" gives 12; a missing or
     * non-numeric value gives -1.
     */
    public static int getRequestTsNo(String requestUrl) {
        int segNo = -1;
        String segno = "";
        try {
            segno = ProxyUtils.findParam(requestUrl, "&psn=", "&");
            segNo = Integer.parseInt(segno);
        } catch (Throwable e) {
        }
        if (PLg.isEnable())
            PLg.d(TAG, "getRequestTsNo segNo string=" + segno + "; value=" + segNo);
        return segNo;
    }

    /**
     * Any URI that is neither a playlist nor a segment request is reported as 99000 and answered
     * with a 404.
     */
    private static ClientSocketHttpResponse serveFile(String uri, Map<String, String> header, File homeDir) {
        PLg.e(TAG, "serveFile : " + uri);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("99000",
                ClientSocketHttpResponse.Status.NOT_FOUND.getDescription() + " , Not Found" + uri);
        map.put("pk_extra", "99000");
        LocalServerHelp.sendOnRunningStatus(0, ErrorCode.PROXY_RUNNING_INNER_ERROR,
                "99000", map);

        return ClientSocketHttpResponse.newFixedLengthResponse(ClientSocketHttpResponse.Status.NOT_FOUND,
                MIME_PLAINTEXT, ClientSocketHttpResponse.Status.NOT_FOUND.getDescription());
    }

    /**
     * null until execute has taken the buffered parse path.
     */
    public final Map<String, String> getParms() {
        return mParams;
    }

    public final Map<String, String> getHeaders() {
        return mHeaders;
    }

    public final String getUri() {
        return mUri;
    }

    public final HttpMethod getMethod() {
        return mMethod;
    }

    /**
     * After execute this can be the SequenceInputStream that replays buffered body bytes, or null
     * if the fallback parser failed.
     */
    public final InputStream getInputStream() {
        return mInputStream;
    }

    /**
     * Debug-only cleanup. When /sdcard/cibn holds at least three entries, it finds the most
     * recently modified one. If that entry is a directory not named after the excluded key, it
     * deletes it; all errors are swallowed.
     */
    private static class DeleteDebugTsRunnable implements Runnable {
        final int mExcludeKey;

        DeleteDebugTsRunnable(int excludeKey) {
            this.mExcludeKey = excludeKey;
        }

        @Override
        public void run() {
            try {
                File[] ary = null;
                File f1 = new File("/sdcard/cibn/");
                ary = f1.listFiles();
                if (ary != null && ary.length >= 3) {
                    long max = 0;
                    File target = null;
                    for (File f : ary) {
                        // The max == 0 test lets the first entry become the candidate even when
                        // its timestamp is 0.
                        if (max < f.lastModified() || max == 0) {
                            max = f.lastModified();
                            target = f;
                        }
                    }
                    if (target != null && target.isDirectory() && !target.getName().equals(String.valueOf(mExcludeKey))) {
                        deleteDir(target);
                    }
                }
            } catch (Throwable t) {
            }
        }

        /**
         * Deletes the direct children and then the directory itself. File.delete leaves a
         * non-empty subdirectory in place, and then the directory remains too.
         */
        private void deleteDir(File f) {
            try {
                File[] subFiles = f.listFiles();
                if (subFiles != null) {
                    for (File subFile : subFiles) {
                        subFile.delete();
                    }
                }
                f.delete();
            } catch (Throwable e) {
            }
        }
    }

}
