import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's server (not rebuilt): on localhost at the port of the data resource's
 * base URL, it prints each request's query and answers every request with the reward screen (157)
 * and a reward, encoded as NetworkTask reads it: a 4-byte big-endian length, then the body XOR-ed
 * with the key made of base URL chars 7 to 20 and the request's session id.
 *
 * Usage: java -cp target/man09-stubs.jar GameServer [reward, default 100]
 */
public final class GameServer implements HttpHandler {
    static final int PORT = 18090;
    private final int reward;

    private GameServer(int reward) {
        this.reward = reward;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 100);
        System.out.println("game server on http://localhost:" + PORT + "/");
    }

    static HttpServer start(int reward) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", new GameServer(reward));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("request: " + query);
        int session = 0;
        for (String pair : query.split("&")) {
            if (pair.startsWith("session=")) {
                session = Integer.parseInt(pair.substring(8));
            }
        }
        String baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        byte[] body = {(byte) 157, (byte) (reward >> 24), (byte) (reward >> 16), (byte) (reward >> 8), (byte) reward};
        for (int i = 0; i < body.length; i++) {
            int k = i % 14;
            body[i] ^= (byte) (baseUrl.charAt(k + 7) ^ session >> 8 * (k % 4));
        }
        exchange.sendResponseHeaders(200, 4 + body.length);
        DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
        out.writeInt(body.length);
        out.write(body);
        out.close();
    }
}
