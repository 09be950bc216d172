package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio / file server that the sample playlists point at (a Shoutcast-style
 * station with a web folder). Serves, on localhost only:
 * <ul>
 * <li>{@code /<name>}: the files of its folder (audio files, m3u and pls playlists, whose entries are
 * relative to their own URL, so they hold on any port);</li>
 * <li>{@code /stream}: a live stream that sends the audio of {@code stream.mp3} in a loop, at its
 * bitrate, to each client until the client disconnects;</li>
 * <li>{@code /7.html}: the stream's Shoutcast status line "current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title", computed from its own state.</li>
 * </ul>
 * Run: {@code java -cp <classes> mediaserver.MediaServer [port] [folder]} (default 8765 and
 * stubs/mediaserver/files); tests use {@code new MediaServer(port, folder).start()} and {@code stop()}.
 */
public class MediaServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_FOLDER = "stubs/mediaserver/files";

    private final int port;
    private final File folder;
    // Stream connections past this number are turned away; the status page reports it.
    private final int maxListeners = 32;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    private int currentListeners;
    private int peakListeners;
    /** Open stream connections by client address: its size is the unique listener count. */
    private final Map<String, Integer> listenerAddresses = new HashMap<>();

    public MediaServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : DEFAULT_FOLDER);
        MediaServer server = new MediaServer(port, folder);
        server.start();
        System.out.println("Media server on " + server.getBaseUrl() + "/ serving " + folder.getAbsolutePath());
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A thread a connection, since every stream listener keeps its own for as long as it listens
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public File getStreamFile() {
        return new File(folder, "stream.mp3");
    }

    /** The status line of a Shoutcast v1 server's 7.html, from this server's current state. */
    public synchronized String getStatusLine() throws IOException {
        File file = getStreamFile();
        boolean online = file.isFile();
        return currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                + listenerAddresses.size() + "," + (online ? Mp3Info.bitrate(file) : 0) + ","
                + (online ? Mp3Info.songTitle(file) : "");
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found: /" + name);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name.toLowerCase()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        send(exchange, 200, "text/html", "<html><body>" + getStatusLine() + "</body></html>");
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        File file = getStreamFile();
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (!file.isFile() || currentListeners >= maxListeners) {
                send(exchange, 503, "text/plain", file.isFile() ? "Server full" : "Stream offline");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.merge(address, 1, Integer::sum);
        }
        try {
            byte[] audio = Files.readAllBytes(file.toPath());
            int bitrate = Mp3Info.bitrate(file);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.getResponseHeaders().set("icy-name", Mp3Info.songTitle(file));
            // Length 0: chunked, with no end, like a radio station
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A quarter second of audio at a time, sent at the pace it plays
            int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
            int offset = 0;
            while (running) {
                int length = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, length);
                out.flush();
                offset = (offset + length) % audio.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
                listenerAddresses.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
            }
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        }
        return "application/octet-stream";
    }

    /** Reads the bitrate from an MP3's first frame header and the title from its ID3v2 tag. */
    static final class Mp3Info {
        private static final int[] MPEG1_LAYER3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] MPEG2_LAYER3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

        /** Bitrate in kbps, 0 when no frame header is found. */
        static int bitrate(File file) throws IOException {
            byte[] data = Files.readAllBytes(file.toPath());
            for (int i = id3Size(data); i + 3 < data.length; i++) {
                int b1 = data[i + 1] & 0xff;
                // Frame sync (11 bits), layer III
                if ((data[i] & 0xff) == 0xff && (b1 & 0xe0) == 0xe0 && (b1 & 0x06) == 0x02) {
                    int index = (data[i + 2] & 0xf0) >> 4;
                    if (index == 0 || index == 15) {
                        continue;
                    }
                    return ((b1 & 0x18) == 0x18 ? MPEG1_LAYER3 : MPEG2_LAYER3)[index];
                }
            }
            return 0;
        }

        /** "Artist - Title" from the ID3v2 tag (TPE1, TIT2), else the file name without extension. */
        static String songTitle(File file) throws IOException {
            byte[] data = Files.readAllBytes(file.toPath());
            String title = textFrame(data, "TIT2");
            String artist = textFrame(data, "TPE1");
            if (title == null) {
                String name = file.getName();
                return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
            }
            return artist != null ? artist + " - " + title : title;
        }

        /** Size of the ID3v2 tag at the start, header included, or 0. */
        private static int id3Size(byte[] data) {
            if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
                return 0;
            }
            return 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | data[9] & 0x7f);
        }

        /** A text frame of an ID3v2.3/2.4 tag (ISO-8859-1, UTF-16 or UTF-8 text). */
        private static String textFrame(byte[] data, String id) {
            int end = id3Size(data);
            boolean syncsafe = end > 0 && data[3] == 4;
            for (int i = 10; i + 10 < end; ) {
                String frameId = new String(data, i, 4, StandardCharsets.ISO_8859_1);
                int size = syncsafe
                        ? (data[i + 4] & 0x7f) << 21 | (data[i + 5] & 0x7f) << 14 | (data[i + 6] & 0x7f) << 7 | data[i + 7] & 0x7f
                        : (data[i + 4] & 0xff) << 24 | (data[i + 5] & 0xff) << 16 | (data[i + 6] & 0xff) << 8 | data[i + 7] & 0xff;
                if (frameId.charAt(0) == 0 || size <= 0) {
                    break;
                }
                if (frameId.equals(id)) {
                    int encoding = data[i + 10];
                    String text = new String(data, i + 11, size - 1, encoding == 1 ? StandardCharsets.UTF_16
                            : encoding == 2 ? StandardCharsets.UTF_16BE
                            : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
                    return text.replace("\0", "").trim();
                }
                i += 10 + size;
            }
            return null;
        }
    }
}
