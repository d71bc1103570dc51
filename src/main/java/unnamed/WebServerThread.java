/*
 * Serves one accepted socket connection as a minimal HTTP/1.0 server. A GET /api/getkey request is
 * answered with a stored key once its MD5 signature checks out. Any other request streams a file
 * from rootDir and honours a single byte Range header. run drives the exchange: read the request
 * line, check method and path, read headers into the per-connection table, write status and
 * headers, then copy file bytes. Error replies go through writeErrorPage, which also closes the
 * output stream, and finally closes every stream and the socket on every path.
 */
package unnamed;

import com.obbeno.primeapp.app.ObbenoPrime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Hashtable;

public class WebServerThread extends Thread {
    private static final String TAG = WebServerThread.class.getSimpleName();
    private static Object lock = new Object();
    private Socket socket;
    private File rootDir;
    /**
     * Request headers keyed by lower-cased name; parseHeaders fills them and run reads "range"
     * from them.
     */
    private Hashtable headers;

    public WebServerThread(Socket socket, File rootDir) {
        this.socket = socket;
        this.rootDir = rootDir;
        headers = new Hashtable();
    }

    private static void writeHeaders(OutputStream out, int responseCode,
                                     String contentType, long contentLength, long lastModified)
            throws IOException {
        // Same as the full overload, with no extra header lines.
        writeHeaders(out, responseCode, contentType, contentLength, lastModified, "");
    }

    private static void writeHeaders(OutputStream out, int responseCode,
                                     String contentType, long contentLength, long lastModified,
                                     String extraHeaders)
            throws IOException {

        // Content-Length is left out when contentLength is -1; extraHeaders must end each of its
        // lines with CRLF, since the blank line follows Last-modified.
        out.write(
                (
                        "HTTP/1.0 " + responseCode + " OK\r\n" +
                                "Date: " + new Date().toString() + "\r\n" +
                                "Server: Streamly Web Server/1.0\r\n" +
                                "Content-Type: " + contentType + "\r\n" +
                                "Expires: Thu, 12 Dec 2014 16:00:00 GMT\r\n" +
                                (contentLength != -1 ? "Content-Length: " + contentLength + "\r\n" : "") +
                                extraHeaders +
                                "Last-modified: " + new Date(lastModified).toString() + "\r\n" +
                                "\r\n"
                ).getBytes());
    }

    private static void writeErrorPage(OutputStream out, int responseCode, String condition)
            throws IOException {
        String ret = (
                condition +
                        "<hr>StreamlyWebServer  http://www.streamly.example/"

        );
        // After the page is written the stream is flushed and closed, so nothing more can be sent
        // on this connection.
        writeHeaders(out, responseCode, "text/html", ret.length(), System.currentTimeMillis());
        out.write(ret.getBytes());
        out.flush();
        out.close();
    }

    /**
     * Reads header lines until a blank line; names are lower-cased and values trimmed. A line
     * without a colon sets headers to null and stops reading.
     */
    private void parseHeaders(BufferedReader in) throws IOException {
        while (true) {
            String line = in.readLine();

            if (line.equals("")) {
                break;
            }

            int pos = line.indexOf(':');

            if (pos < 0) {
                headers = null;
                break;
            }

            headers.put(line.substring(0, pos).toLowerCase(), line.substring(pos + 1).trim());
        }
    }

    @Override
    public void run() {
        RandomAccessFile in = null;
        BufferedReader brin = null;
        OutputStream out = null;

        try {
            brin = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = socket.getOutputStream();
            String requestMethodDetail = brin.readLine();

            // The key request is matched before the generic GET check, so it needs no HTTP version
            // suffix.
            if (requestMethodDetail.startsWith("GET /api/getkey")) {
                Hashtable<String, String> query = ObbenoUtils.parseQueryParams(requestMethodDetail);
                String cid = query.get("cid");
                String sig = query.get("sig");
                // Expected signature: the MD5 hex of the login token, cid and API key, joined in
                // that order.
                String str = ObbenoPrime.getInstance().getLoginToken()+cid+ObbenoPrime.getInstance().getApiKey();
                str = ObbenoUtils.md5Hex(str);
                // MessageDigest.isEqual takes the same time wherever the bytes differ; a missing
                // sig is refused with 403.
                if(sig == null || !MessageDigest.isEqual(str.getBytes("UTF-8"), sig.getBytes("UTF-8"))) {
                    writeErrorPage(out, 403, "Not authorized, bad signature");
                    return;
                }
                // The key is stored under "dk." plus cid and sent back as raw bytes after Base64
                // decoding.
                String key = StorageUtil.loadSecure("dk."+cid);
                if(key == null) {
                    writeErrorPage(out, 403, "Not authorized");
                    return;
                }
                byte[] bytes = CryptoUtil.decodeBase64ToBytes(key);
                writeHeaders(out, 200, "application/octet-stream", bytes.length, System.currentTimeMillis());
                out.write(bytes);
                out.flush();
                return;
            }

            // Only GET requests whose line ends with an HTTP/1.0 or HTTP/1.1 version pass;
            // anything else gets 500.
            if (
                    // GET Method
                    (requestMethodDetail == null)
                            || !requestMethodDetail.startsWith("GET ")
                            || (
                            !requestMethodDetail.endsWith(" HTTP/1.0")
                                    && !requestMethodDetail.endsWith("HTTP/1.1")
                    )
                    ) {
                writeErrorPage(out, 500, "Invalid Method.");
                return;
            }

            // Cuts off "GET " and the trailing 9 characters. Example: "GET /a%20b.mp4 HTTP/1.1"
            // gives "/a%20b.mp4", which is decoded to "/a b.mp4".
            String filePath = requestMethodDetail.substring(4, requestMethodDetail.length() - 9);
            // The canonical form resolves ".." and links, so the prefix test below compares real
            // locations.
            File f = new File(rootDir, URLDecoder.decode(filePath, "UTF-8")).getCanonicalFile();

            if (f.isDirectory()) {
                writeErrorPage(out, 500, "Directory read not supported");
                return;
            }

            // Check if the directory has ../../../ in its canonical path
            String rootPath = rootDir.getCanonicalPath();
            // The canonical path must start with rootDir plus a separator, so a sibling such as
            // rootDirX, or a path climbing above rootDir, gets 403.
            if (!f.toString().startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
                writeErrorPage(out, 403, "Permission Denied.");
                return;
            }

            if (!f.exists()) {
                writeErrorPage(out, 404, "File Not Found.");
                return;
            }

            // Headers are read only after the path checks pass; the error replies above go out
            // without reading them.
            parseHeaders(brin);

            in = new RandomAccessFile(f, "r");
            // Unknown extensions fall back to application/octet-stream.
            String contentType = (String) MimeTypes.mimeTypes.get(MimeTypes.getExtension(f));

            if (contentType == null) {
                contentType = "application/octet-stream";
            }

            long startFrom = 0;

            // Check if Range header is used
            String range = (String) headers.get("range");
            long contentLength = f.length();
            boolean partial = false;

            if (range != null) {
                try {
                    // Expects "bytes=START-END", and the 6 skipped characters are "bytes=".
                    // Example: "bytes=100-199" on a 1000-byte file gives start 100 and length
                    // 199-100+1 = 100, sent as Content-Range bytes 100-199/1000.
                    startFrom = Long.parseLong(range.substring(6, range.indexOf("-")));
                    partial = true;
                    contentLength -= startFrom; // what an open-ended "bytes=N-" asks for
                    // For "bytes=100-" this parse throws on the empty end, so the catch keeps
                    // partial true and the length at 1000-100 = 900.
                    contentLength = Long.parseLong(range.substring(range.indexOf("-") + 1)) - startFrom + 1;
                } catch (Exception e) {
                    // If the start cannot be parsed, partial stays false and startFrom stays 0, so
                    // the whole file is sent with 200.
                    DebugLog.logDebugTag(TAG, "range header processing failed:" + range + ":" + e);
                }
            }

            // A parsed range gets 206 with Content-Range, whose end is start + length - 1;
            // otherwise 200.
            writeHeaders(out, partial ? 206 : 200, contentType, contentLength, f.lastModified(),
                    partial ? "Content-Range: bytes " + startFrom + "-" + (startFrom + contentLength - 1)
                            + "/" + f.length() + "\r\n" : "");

            // Start sending content.
            byte[] buffer = new byte[10240];
            int limit, sum = 0;

            if (startFrom > 0) {
                in.seek(startFrom);
            }

            // remaining caps each read, so no bytes past the requested range are sent; the int
            // cast holds for lengths up to Integer.MAX_VALUE.
            int remaining = (int) (contentLength - sum);

            while (sum < contentLength) {
                if (remaining >= buffer.length) {
                    limit = in.read(buffer);
                } else {
                    limit = in.read(buffer, 0, remaining);
                }

                // A read returning -1 at end of file ends the loop.
                if (limit > 0) {
                    sum += limit;
                    out.write(buffer, 0, limit);
                    remaining = (int) (contentLength - sum);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.logWarningTagWithError(TAG, "embedwebthread: " + e.toString(), e);
        } finally {
            // Each close has its own try, so a null or failing stream does not stop the others,
            // for example in, which is never opened on an early return; any exception here is
            // ignored.
            try {
                out.close();
            } catch (Exception e) {
            }

            try {
                brin.close();
            } catch (Exception e) {
            }

            try {
                in.close();
            } catch (Exception e) {
            }

            try {
                socket.close();
                socket = null;
            } catch (Exception e) {
            }
        }
    }
}
