/*
 * Serves generated silent media over HTTP for trying the player against. main binds the port and
 * sends every path to answer. answer either streams /radio until the client leaves, redirects /go,
 * or builds the whole body in memory from wav, playlist or adts and serves it. Of a Range header
 * it honours only the start. Bodies are rebuilt on every request and nothing is kept between
 * requests.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The local server the player examples play from, its media made on the fly (silence):
 * java examples/PlayerServer.java [port, 8080]
 *   /film.wav     a 5 s WAV film (Range answered with 206)
 *   /go           a redirect to /film.wav
 *   /hls          an HLS playlist of three 1 s ADTS segments, named without .m3u8
 *   /live.m3u8    a live HLS playlist that slides on each second
 *   /radio        an endless ADTS stream, one second a second
 *   /film.vtt     subtitles for the film
 */
public class PlayerServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PlayerServer::answer);
        server.start();
        System.out.println("serving on http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst("Range"));
        if (path.equals("/radio")) {
            ex.getResponseHeaders().add("Content-Type", "audio/aac");
            // A length of 0 sends a chunked body with no end announced. Each pass writes one
            // second of frames and sleeps a second, until a write fails because the client left or
            // the thread is interrupted.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                while (true) {
                    out.write(adts());
                    out.flush();
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException gone) {
                return;
            }
        }
        byte[] all;
        if (path.equals("/film.wav")) all = wav();
        else if (path.equals("/hls")) all = playlist(0, true);
        else if (path.equals("/live.m3u8")) all = playlist(System.currentTimeMillis() / 1000, false);
        else if (path.endsWith(".aac")) all = adts();
        else if (path.equals("/film.vtt")) all = "WEBVTT\n\n00:00.000 --> 00:04.000\nSilence\n".getBytes();
        else all = new byte[0];
        // Checked after the body choice, which leaves all empty for /go; -1 sends the 302 with no
        // body.
        if (path.equals("/go")) {
            ex.getResponseHeaders().add("Location", "/film.wav");
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            // Only the N of bytes=N- is used, and the body always runs to its end; N past the end
            // is clamped to the length. For the film's 80044 bytes, bytes=1000- gives 206, bytes
            // 1000-80043/80044 and 79044 bytes.
            from = Math.min(Integer.parseInt(range.substring(6, range.indexOf('-'))), all.length);
        }
        int code = all.length == 0 ? 404 : from > 0 ? 206 : 200;
        if (from > 0) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
        ex.getResponseHeaders().add("Content-Type", path.endsWith(".wav") ? "audio/wav" : path.endsWith(".aac") ? "audio/aac" : "text/plain");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || code == 404 ? -1 : all.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head && code != 404) out.write(all, from, all.length - from);
        }
    }

    /** 5 s of 8 kHz mono 16-bit silence. */
    private static byte[] wav() {
        // 80000 bytes is 5 s of 8000 samples a second, 2 bytes each; 36 + n is the RIFF size,
        // everything after its first 8 bytes.
        int n = 80000;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RIFF".getBytes());
        le(o, 36 + n, 4);
        o.writeBytes("WAVEfmt ".getBytes());
        le(o, 16, 4); le(o, 1, 2); le(o, 1, 2); le(o, 8000, 4); le(o, 16000, 4); le(o, 2, 2); le(o, 16, 2);
        o.writeBytes("data".getBytes());
        le(o, n, 4);
        o.writeBytes(new byte[n]);
        return o.toByteArray();
    }

    private static void le(ByteArrayOutputStream o, int v, int bytes) {
        // Little-endian: the lowest byte goes first and write keeps only the low 8 bits, so 8000
        // in 4 bytes gives 0x40, 0x1F, 0, 0.
        for (int i = 0; i < bytes; i++) o.write(v >> (8 * i));
    }

    private static byte[] playlist(long seq, boolean end) {
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        // Three one-second entries from seq on, named s<n>.aac, which answer serves by suffix;
        // with seq 0 they are s0, s1 and s2.
        for (long i = seq; i < seq + 3; i++) s.append("#EXTINF:1.0,\ns").append(i).append(".aac\n");
        if (end) s.append("#EXT-X-ENDLIST\n");
        return s.toString().getBytes();
    }

    /** 1 s of AAC-LC ADTS frames (16 kHz mono) with empty payloads. */
    private static byte[] adts() {
        int[] f = {0xFF, 0xF1, 0x60, 0x40, 0x01, 0x3F, 0xFC, 0, 0};
        byte[] b = new byte[9 * 16];
        // The 9-byte frame is repeated 16 times, i % 9 choosing its byte, for 144 bytes.
        for (int i = 0; i < b.length; i++) b[i] = (byte) f[i % 9];
        return b;
    }
}
