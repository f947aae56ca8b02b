package za.co.lannelor.epub.server;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import fi.iki.elonen.NanoHTTPD;

import za.co.lannelor.util.LogUtils;

/**
 * Serves the files of one book over HTTP on the loopback interface. Each request is answered with
 * what the resolver returns; HTML goes through the preprocessor first. Anything the resolver does
 * not know is answered with 404.
 */
public class EpubFileServer extends NanoHTTPD {
    private static final String TAG = LogUtils.makeLogTag(EpubFileServer.class);
    private static final String HOST = "127.0.0.1";

    private final EpubFileResolver resolver;
    private final EpubHtmlPreprocessor preprocessor;
    private final int port;

    public EpubFileServer(Context context, EpubFileResolver resolver,
                          EpubHtmlPreprocessor preprocessor) {
        // The port is chosen here, so the base URI is known before start().
        this(resolver, preprocessor, findFreePort());
    }

    private EpubFileServer(EpubFileResolver resolver, EpubHtmlPreprocessor preprocessor, int port) {
        super(HOST, port);
        this.resolver = resolver;
        this.preprocessor = preprocessor;
        this.port = port;
    }

    private static int findFreePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException("No free port for the book server", e);
        }
    }

    /**
     * @return the server address without a trailing slash, e.g. "http://127.0.0.1:41234"
     */
    public String getBaseUri() {
        return "http://" + HOST + ":" + port;
    }

    @Override
    public Response serve(IHTTPSession session) {
        EpubFileDescriptor file = resolver.handle(session);
        if (file == null || file.getInputStream() == null) {
            Log.v(TAG, "Not found [uri=" + session.getUri() + "]");
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        String mimeType = file.getMimeType() != null ? file.getMimeType() : "application/octet-stream";
        if (mimeType.contains("html") && preprocessor != null) {
            return newChunkedResponse(Response.Status.OK, mimeType,
                    preprocessor.handle(file, getBaseUri() + "/"));
        }
        if (file.getSize() < 0) {
            return newChunkedResponse(Response.Status.OK, mimeType, file.getInputStream());
        }
        return newFixedLengthResponse(Response.Status.OK, mimeType, file.getInputStream(), file.getSize());
    }

    /**
     * Maps a request to a file of the book, or null when there is none.
     */
    public interface EpubFileResolver {
        EpubFileDescriptor handle(IHTTPSession session);
    }

    /**
     * Gives the stream to serve for an HTML file; rootURL is the server's root, ending in '/'.
     */
    public interface EpubHtmlPreprocessor {
        InputStream handle(EpubFileDescriptor fileDescriptor, String rootURL);
    }

    /**
     * One file to serve: its content, path in the book, MIME type and size in bytes (-1 if unknown).
     */
    public static class EpubFileDescriptor {
        private final InputStream inputStream;
        private final String href;
        private final String mimeType;
        private final long size;

        public EpubFileDescriptor(InputStream inputStream, String href, String mimeType, long size) {
            this.inputStream = inputStream;
            this.href = href;
            this.mimeType = mimeType;
            this.size = size;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public String getMimeType() {
            return mimeType;
        }

        public long getSize() {
            return size;
        }
    }
}
