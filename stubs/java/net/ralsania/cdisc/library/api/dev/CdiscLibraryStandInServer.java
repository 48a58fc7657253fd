// Stands in for the CDISC Library server: answers GET /api/{path} with {data folder}/{path}.json.
package net.ralsania.cdisc.library.api.dev;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CdiscLibraryStandInServer {

    private CdiscLibraryStandInServer() {
    }

    public static HttpServer start(int aPort, Path aDataFolder, String aApiKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
        server.createContext("/api/", exchange -> answer(exchange, aDataFolder, aApiKey));
        server.start();
        return server;
    }

    public static String baseUrl(HttpServer aServer) {
        return "http://localhost:" + aServer.getAddress().getPort() + "/api";
    }

    private static void answer(HttpExchange aExchange, Path aDataFolder, String aApiKey) throws IOException {
        try (aExchange) {
            Path file = aDataFolder.resolve(aExchange.getRequestURI().getPath().substring("/api/".length()) + ".json");
            if (!aApiKey.equals(aExchange.getRequestHeaders().getFirst("api-key"))) {
                aExchange.sendResponseHeaders(401, -1);
            } else if (!Files.isRegularFile(file)) {
                aExchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                aExchange.getResponseHeaders().set("Content-Type", "application/json");
                aExchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = aExchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    public static void main(String[] aArgs) throws IOException {
        HttpServer server = start(Integer.parseInt(aArgs[0]), Path.of(aArgs[1]), aArgs[2]);
        System.out.println(baseUrl(server));
    }
}
