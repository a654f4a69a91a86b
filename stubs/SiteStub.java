// A stand-in for the site news-portal.example, which cannot be reached from here: a small HTTPS server
// for the two calls that the app makes to wp-admin/admin-ajax.php. action=login_user checks the POST
// body's login and pass against the accounts given when started and answers "1" with a new session
// cookie, else "0"; action=is_userlogin answers "1" for a request that carries a live session cookie.
// Run: java stubs/SiteStub.java KEYSTORE PASSWORD LOGIN:PASS... (listens on 127.0.0.1:443)
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;

public class SiteStub {
    private static final Map<String, String> accounts = new HashMap<>();
    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        for (int i = 2; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account[1]);
        }
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    @SuppressWarnings("deprecation") // readLine: the request line and headers are ASCII
    private static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String target = in.readLine().split(" ")[1];
            int length = 0;
            String cookies = "";
            for (String header = in.readLine(); !header.isEmpty(); header = in.readLine()) {
                String[] field = header.split(":", 2);
                if (field[0].equalsIgnoreCase("Content-Length")) length = Integer.parseInt(field[1].trim());
                if (field[0].equalsIgnoreCase("Cookie")) cookies = field[1];
            }
            Map<String, String> form = params(new String(in.readNBytes(length), StandardCharsets.UTF_8));
            String action = params(target.substring(target.indexOf('?') + 1)).get("action");
            String answer = "0";
            String setCookie = "";
            if ("login_user".equals(action)) {
                String pass = accounts.get(form.get("login"));
                if (pass != null && pass.equals(form.get("pass"))) {
                    String session = UUID.randomUUID().toString();
                    sessions.add(session);
                    answer = "1";
                    // Written by hand: the app looks the header up as "Set-Cookie" exactly
                    setCookie = "Set-Cookie: site_session=" + session + "; Path=/\r\n";
                }
            } else if ("is_userlogin".equals(action)) {
                String cookieLine = cookies;
                answer = sessions.stream().anyMatch(s -> cookieLine.contains("site_session=" + s)) ? "1" : "0";
            }
            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 1\r\n"
                    + setCookie + "Connection: close\r\n\r\n" + answer).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }
}
