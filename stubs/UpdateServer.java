// Stand-in for the app's update server at app.demo-vendor.example, which can't be had here.
// The app reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
// Run: java stubs/UpdateServer.java PORT NEWEST_VERSION APK_FILE
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        String version = args[1];
        Path apk = Path.of(args[2]);
        String apkPath = "/" + apk.getFileName();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] body = null;
            if (query != null && Arrays.asList(query.split("&")).contains("Method=AppVersion")) {
                body = ("{\"VersionCode\": \"" + version + "\", \"DownPath\": \"http://app.demo-vendor.example" + apkPath + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (exchange.getRequestURI().getPath().equals(apkPath)) {
                body = Files.readAllBytes(apk);
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("update server on 127.0.0.1:" + args[0] + ", newest version " + version);
    }
}
