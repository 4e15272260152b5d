/*
 * Counters that each /stream handler updates under the instance lock feed the status line. stop()
 * ends open streams by interrupting the pool threads, which the sleep and the interrupt check in
 * the stream loop observe. main starts the server on 8765 unless a port is given.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in, on localhost, for the web host of the app's remote track and for a SHOUTcast v1
 * server. GET /files/remote_tone.wav serves a one-second tone, GET /stream a live tone for as
 * long as the client stays, and GET /7.html the SHOUTcast v1 status line
 * current,status,peak,max,unique,bitrate,title built from the open streams.
 * Run it with: java stubs/StandInServer.java [port] (8765 by default).
 */
public class StandInServer {
    private static final int SAMPLE_RATE = 8000;
    public int maxListeners = 32;
    /** 8000 samples of 16 bits a second make 128 kbit/s. */
    public int bitrate = 128;
    public String title = "Stand-in tone";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> clients = new HashSet<>();
    private int current;
    private int peak;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/remote_tone.wav", ex -> send(ex, "audio/wav", wav(SAMPLE_RATE, 660, SAMPLE_RATE)));
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", ex -> send(ex, "text/html", status().getBytes(StandardCharsets.UTF_8)));
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on port, or on any free port for 0. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private synchronized String status() {
        return "<html><body>" + current + ",1," + peak + "," + maxListeners + "," + clients.size()
                + "," + bitrate + "," + title + "</body></html>";
    }

    private void stream(HttpExchange ex) throws IOException {
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            // The header claims a very long data chunk; a quarter second of tone follows at a time.
            out.write(wav(Integer.MAX_VALUE / 2 - 64, 440, 0));
            byte[] chunk = wav(SAMPLE_RATE / 4, 440, SAMPLE_RATE / 4);
            while (!Thread.currentThread().isInterrupted()) {
                out.write(chunk, 44, chunk.length - 44);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away or the server stops.
        } finally {
            synchronized (this) {
                current--;
            }
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** A mono 16-bit PCM WAV whose header declares declared samples, holding written samples of a tone. */
    private static byte[] wav(int declared, int frequency, int written) {
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * written).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * declared).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(2 * SAMPLE_RATE)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * declared);
        for (int i = 0; i < written; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
        }
        return b.array();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in server on http://localhost:" + s.getPort() + "/");
    }
}
