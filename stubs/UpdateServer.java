// Stand-in for the app's update server at app.demo-vendor.example, which can't be had here: it answers the
// proxy's CONNECT, then one request in the tunnel over TLS. Run it as the README's Start shows.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Arrays;
import javax.net.ssl.*;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        String version = args[1];
        Path apk = Path.of(args[2]);
        String apkPath = "/" + apk.getFileName();
        SSLSocketFactory tls = SSLContext.getDefault().getSocketFactory();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("update server on 127.0.0.1:" + args[0] + ", newest version " + version);
        while (true) {
            try (Socket raw = server.accept()) {
                readHead(raw);
                raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket socket = tls.createSocket(raw, null, true);
                URI uri = URI.create(readHead(socket).split(" ")[1]);
                byte[] body = null;
                if (uri.getQuery() != null && Arrays.asList(uri.getQuery().split("&")).contains("Method=AppVersion")) {
                    body = ("{\"VersionCode\": \"" + version + "\", \"DownPath\": \"https://app.demo-vendor.example" + apkPath + "\"}")
                            .getBytes(StandardCharsets.UTF_8);
                } else if (uri.getPath().equals(apkPath)) {
                    body = Files.readAllBytes(apk);
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK") + "\r\nContent-Length: "
                        + (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                if (body != null) {
                    out.write(body);
                }
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Reads a request's head and returns its first line.
    private static String readHead(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String first = in.readLine();
        String line = first;
        while (line != null && !line.isEmpty()) {
            line = in.readLine();
        }
        return first;
    }
}
