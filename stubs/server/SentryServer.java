// Stand-in for the Sentry server, which can't be had here. It listens on this machine on the port
// given to it, takes the envelopes that the SDK posts to /api/<project>/envelope/ (gzip or not),
// answers 200 and prints each envelope item as it arrives: its header, then the payload of events,
// sessions and other JSON items in full, and of attachments only the size.
// Run: java stubs/server/SentryServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class SentryServer {
    private static final Pattern ENVELOPE_PATH = Pattern.compile("/api/[^/]+/envelope/?");
    private static final Pattern LENGTH = Pattern.compile("\"length\"\\s*:\\s*(\\d+)");
    private static final Pattern ATTACHMENT = Pattern.compile("\"type\"\\s*:\\s*\"attachment\"");

    public static void main(String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                final boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
                final byte[] envelope = (gzip ? new GZIPInputStream(body) : body).readAllBytes();
                if (ENVELOPE_PATH.matcher(exchange.getRequestURI().getPath()).matches()) {
                    printEnvelope(envelope);
                }
                exchange.sendResponseHeaders(200, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Sentry stand-in listening on http://127.0.0.1:" + port);
    }

    private static synchronized void printEnvelope(byte[] envelope) {
        int position = lineEnd(envelope, 0);
        System.out.println("== envelope " + text(envelope, 0, position));
        position++;
        while (position < envelope.length) {
            final int headerEnd = lineEnd(envelope, position);
            final String header = text(envelope, position, headerEnd);
            final Matcher length = LENGTH.matcher(header);
            // An item header without a length has its payload end at the next newline.
            final int payloadEnd = length.find()
                    ? Math.min(envelope.length, headerEnd + 1 + Integer.parseInt(length.group(1)))
                    : lineEnd(envelope, headerEnd + 1);
            if (!header.isBlank()) {
                System.out.println("-- item " + header);
                System.out.println(ATTACHMENT.matcher(header).find()
                        ? "   (" + (payloadEnd - headerEnd - 1) + " bytes)"
                        : text(envelope, headerEnd + 1, payloadEnd));
            }
            position = payloadEnd + 1;
        }
        System.out.flush();
    }

    private static int lineEnd(byte[] bytes, int from) {
        int index = Math.min(from, bytes.length);
        while (index < bytes.length && bytes[index] != '\n') {
            index++;
        }
        return index;
    }

    private static String text(byte[] bytes, int from, int to) {
        return new String(bytes, from, Math.max(0, to - from), StandardCharsets.UTF_8);
    }
}
