import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// STAND-IN for the game's own download server (http://games.example/sizzlingcar), which can't be had.
// It answers MenuScreen.requestData from the files under stubs/downloads: /sizzlingcar/Car serves the
// tracks (rq=1 the list, rq=2&id=... one track) and /sizzlingcar/Track the cars, the sizes of the
// sections in the response header "header1" ("n#size#size#...") and the sections in the body.
// Start: java stubs/DownloadServer.java [port] [folder]; the game reaches it through
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port.
public class DownloadServer {

    // the sections of one item of a list, and of a track and a car
    static final String[] LIST = {"name.txt", "description.txt", "preview.png"};
    static final String[] TRACK = {"tileset.png", "map.data", "blocking.data", "tiles.data", "name.txt", "thumbnail.png"};
    static final String[] CAR = {"sprite.png"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/downloads");
        start(port, folder);
        System.out.println("download stand-in on port " + port + ", serving " + folder);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sizzlingcar/Car", exchange -> answer(exchange, new File(folder, "tracks"), TRACK, "#"));
        server.createContext("/sizzlingcar/Track", exchange -> answer(exchange, new File(folder, "cars"), CAR, ""));
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, File kind, String[] sections, String lead) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String rq = parameter(query, "rq");
        String id = parameter(query, "id");
        System.out.println("download stand-in: " + exchange.getRequestURI());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder header = new StringBuilder();
        if ("1".equals(rq)) {
            String[] ids = kind.list();
            Arrays.sort(ids);
            header.append(ids.length);
            for (String item : ids) {
                header.append('#').append(item.length());
                body.write(item.getBytes("ISO-8859-1"));
                for (String section : LIST)
                    append(new File(kind, item + "/" + section), header, body);
            }
        } else if ("2".equals(rq) && id != null && new File(kind, id).isDirectory()) {
            header.append(1);
            body.write(lead.getBytes("ISO-8859-1"));
            for (String section : sections)
                append(new File(kind, id + "/" + section), header, body);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.toByteArray();
        exchange.getResponseHeaders().set("header1", header.toString());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void append(File file, StringBuilder header, ByteArrayOutputStream body) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        header.append('#').append(bytes.length);
        body.write(bytes);
    }

    static String parameter(String query, String name) {
        if (query == null)
            return null;
        for (String pair : query.split("&"))
            if (pair.startsWith(name + "="))
                return pair.substring(name.length() + 1);
        return null;
    }
}
