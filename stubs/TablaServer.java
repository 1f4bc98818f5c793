// tabla sunucusunun yedeği: yalnız uygulamanın çağırdığı yollar, bu makinede çalışır.
// Çalıştırma: java stubs/TablaServer.java PORT DIR
//   GET  /releases/android/<dosya>  DIR/releases/android/<dosya>
//   POST /kurye/location            konumu DIR/fixes.log dosyasına ekler, DIR/work/<anahtar>.json döner
package tr.com.selnoro.tabla;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Release downloads use only the last path segment under releases/android. A location post needs
 * an X-Terminal-Key header that matches an existing work JSON file. The post is added to fixes.log
 * under a class-wide lock and answered with that JSON file.
 */
public class TablaServer {
    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/releases/android/", ex -> {
            Path file = dir.resolve("releases/android").resolve(Path.of(ex.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(file)) reply(ex, 200, Files.readAllBytes(file));
            else reply(ex, 404, new byte[0]);
        });
        server.createContext("/kurye/location", ex -> {
            String fix = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String key = ex.getRequestHeaders().getFirst("X-Terminal-Key");
            Path work = dir.resolve("work").resolve(key + ".json");
            // Dosyası olmayan anahtar tanınmaz.
            if (key == null || !key.matches("[\\w-]+") || !Files.isRegularFile(work)) {
                reply(ex, 401, new byte[0]);
                return;
            }
            synchronized (TablaServer.class) {
                Files.writeString(dir.resolve("fixes.log"), key + " " + fix + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            reply(ex, 200, Files.readAllBytes(work));
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("tabla yedek sunucusu: http://127.0.0.1:" + args[0]);
    }
}
