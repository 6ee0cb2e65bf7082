package testsupport;

import android.content.Context;
import android.os.Looper;

import app.bus.ForumClient;
import app.bus.LoginForm;
import app.bus.ResultCallback;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import keystore.AndroidKeyStoreProvider;

import org.junit.function.ThrowingRunnable;
import org.robolectric.Shadows;

/**
 * Starts the forum site replacement (stubs/server) once per test JVM, unless one already listens
 * at the address stubs/hosts gives, and stops it at exit; waits for the app's async callbacks.
 */
public final class ForumStub {
    private static Process server;

    public static synchronized void start() throws Exception {
        AndroidKeyStoreProvider.install();
        ForumClient.instance = null;
        ForumClient.cookiePrefix = "";
        String ip = Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file"))).stream()
                .filter(l -> l.contains("www.forum-site.example")).findFirst().get().trim().split("\\s+")[0];
        if (listening(ip)) return;
        File log = new File(System.getProperty("forum.stub.classes"), "../forum-stub.log");
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("forum.stub.classes"), "forumserver.ForumServer", ip, "443",
                System.getProperty("forum.stub.keystore"), "changeit", System.getProperty("forum.stub.data"))
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 200 && !listening(ip); i++) Thread.sleep(50);
        if (!listening(ip)) throw new IllegalStateException("forum stub did not start, see " + log);
    }

    private static boolean listening(String ip) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, 443), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs body with a fresh ForumClient whose every request fails to connect: a proxy nobody listens on. */
    public static void offline(ThrowingRunnable body) throws Throwable {
        ProxySelector saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))); }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
        });
        try {
            ForumClient.instance = null;
            body.run();
        } finally {
            ProxySelector.setDefault(saved);
        }
    }

    /** Runs call and waits (running the main looper) for its callback; a failure throws. */
    public static <T> T await(Consumer<ResultCallback<T>> call) {
        AtomicReference<Object[]> done = wait(call);
        if (done.get()[0] != null) throw new AssertionError("onFailure: " + done.get()[0]);
        @SuppressWarnings("unchecked") T result = (T) done.get()[1];
        return result;
    }

    /** Runs call and returns the message it fails with; a success throws. */
    public static <T> String awaitFailure(Consumer<ResultCallback<T>> call) {
        AtomicReference<Object[]> done = wait(call);
        if (done.get()[0] == null) throw new AssertionError("expected a failure, got " + done.get()[1]);
        return (String) done.get()[0];
    }

    private static <T> AtomicReference<Object[]> wait(Consumer<ResultCallback<T>> call) {
        AtomicReference<Object[]> done = new AtomicReference<>();
        call.accept(new ResultCallback<T>() {
            @Override public void onSuccess(T result) { done.set(new Object[] {null, result}); }
            @Override public void onFailure(String message) { done.set(new Object[] {message, null}); }
        });
        long end = System.currentTimeMillis() + 30_000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        if (done.get() == null) throw new AssertionError("no callback within 30 s");
        return done;
    }

    /** Runs the main looper (and lets worker threads run) until condition holds; throws after 30 s. */
    public static void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 30 s");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Runs the main looper until the pool has no request running or waiting (replies then are posted). */
    public static void untilIdle(ExecutorService executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** The tids of a thread list, in order. */
    public static java.util.List<String> tids(java.util.List<com.pelnevo.forum.model.ThreadItem> threads) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (com.pelnevo.forum.model.ThreadItem t : threads) out.add(t.tid);
        return out;
    }

    /** Logs in through the app's own mobile login (login page form, then the login post). */
    public static void login(Context ctx, String username, String password) {
        ForumClient client = ForumClient.getInstance(ctx);
        LoginForm form = await(cb -> client.fetchLoginFormAsync(cb));
        await(cb -> client.loginMobileAsync(username, password, form, "", cb));
    }
}
