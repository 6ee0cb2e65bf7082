// The forum site replacement: stands in for every server the app talks to (the forum's mobile API,
// app-api.php, its plugins and web pages, the bus service, the task/activity/mall pages, the app
// config, push binding and the update download) on one HTTPS port of this machine. The app reaches
// it by name: the JVM that runs the app gets -Djdk.net.hosts.file (stubs/hosts) and a trust store
// holding this server's certificate, which the build makes with keytool.
// Usage: java -cp <classes> forumserver.ForumServer <bind address> <port> <keystore.p12> <password> <data dir>
package forumserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ForumServer {
    /** One part of the site. Returns false when the request is not its own. */
    public interface Handler {
        boolean handle(Call c, Store store) throws Exception;
    }

    /** Tried in this order; the first that takes a request answers it. */
    static List<Handler> handlers() {
        return List.of(new VendorService(), new BusService(), new PageScrapes(), new AppApi(), new SitePlugins(), new ForumSite());
    }

    public static void main(String[] args) throws Exception {
        Store store = new Store(Paths.get(args[4]));
        List<Handler> handlers = handlers();
        char[] pass = args[3].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", ex -> {
            try {
                Call c = new Call(ex);
                synchronized (store) {
                    for (Handler h : handlers) if (h.handle(c, store)) break;
                }
                if (!c.answered) c.send(404, "text/html; charset=utf-8", "<html><body>404 Not Found</body></html>".getBytes("UTF-8"));
            } catch (Throwable t) {
                t.printStackTrace();
                try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
                ex.close();
            }
        });
        server.start();
        System.out.println("forum stub listening on " + args[0] + ":" + args[1]);
    }
}
