// Stand-in for the satellite receiver's web server, which these machines lack. It listens on
// 127.0.0.1 and takes a form post of position=<1..MAX_POSITIONS>&line=<"C: server port user
// password" or "N: server port user password deskey">: a valid line is set at its position of the
// server list kept in a file, the list is printed and the answer is 200; anything else gets 400.
// Start it with: java stubs/Receiver.java [port] [list file]

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Receiver {

    static final int MAX_POSITIONS = 5; // the app's Constants.NUM_MAX_CCCAM_TO_SEND

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080; // Constants.QVIART_UNIC_DEFAULT_PORT
        Path list = Path.of(args.length > 1 ? args[1] : "servers.cfg");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) {
                    form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
            }
            exchange.sendResponseHeaders(set(list, form.get("position"), form.get("line")) ? 200 : 400, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Receiver listening on 127.0.0.1:" + port + ", server list in " + list);
    }

    static synchronized boolean set(Path list, String position, String line) throws IOException {
        int index;
        try {
            index = Integer.parseInt(position) - 1;
        } catch (NumberFormatException e) {
            return false;
        }
        String[] fields = line == null ? new String[0] : line.trim().split(" +");
        boolean valid = fields.length == 5 && fields[0].equals("C:") || fields.length == 6 && fields[0].equals("N:");
        if (!valid || index < 0 || index >= MAX_POSITIONS) {
            return false;
        }
        List<String> lines = new ArrayList<>(Files.exists(list) ? Files.readAllLines(list) : List.of());
        while (lines.size() < MAX_POSITIONS) {
            lines.add("");
        }
        lines.set(index, String.join(" ", fields));
        Files.write(list, lines);
        for (int i = 0; i < MAX_POSITIONS; i++) {
            System.out.println((i + 1) + ": " + lines.get(i));
        }
        return true;
    }
}
