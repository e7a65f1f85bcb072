// Stands in for the game's online score server (http://www.pufferbyte.example/backend/), which
// can't be had here. It keeps what is submitted in memory and lists it back. Run it with
// "java stubs/scoreserver/ScoreServer.java PORT" and start the emulator with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    // Submitted name and score pairs by game and series
    private static final Map<String, List<String[]>> tables = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/backend/scoresubmission.asp", ScoreServer::submission);
        server.createContext("/backend/globalhighscore.asp", ScoreServer::highScores);
        server.start();
    }

    // Records the name and score under their game and series
    private static synchronized void submission(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        table(query).add(new String[]{query.get("name"), query.get("score")});
        reply(exchange, "OK");
    }

    // The top lowest scores of the game and series, ascending, as name~~score~~name~~score
    private static synchronized void highScores(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        List<String[]> entries = new ArrayList<>(table(query));
        entries.sort((a, b) -> Integer.parseInt(a[1]) - Integer.parseInt(b[1]));
        StringBuilder body = new StringBuilder();
        int top = Math.min(Integer.parseInt(query.get("top")), entries.size());
        for (int i = 0; i < top; i++) {
            if (i > 0) body.append("~~");
            body.append(entries.get(i)[0]).append("~~").append(entries.get(i)[1]);
        }
        reply(exchange, body.toString());
    }

    private static List<String[]> table(Map<String, String> query) {
        return tables.computeIfAbsent(query.get("game") + "/" + query.get("series"),
                                      key -> new ArrayList<>());
    }

    private static Map<String, String> query(HttpExchange exchange)
            throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
