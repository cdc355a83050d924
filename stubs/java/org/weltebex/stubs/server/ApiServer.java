/*
 * Stand-in for the app's web API, which can't be had: a small HTTP server (JDK
 * com.sun.net.httpserver + gson) that answers the app's calls from an in-memory State.
 *
 * Prefixes: API_ENDPOINT -> /api/, LIBRARY_API_ENDPOINT -> /library/, CONTENT_MEDIA_ENDPOINT ->
 * /media/, PROFILE_IMAGE_ENDPOINT -> /api/profile_image/. Repeated slashes in a path are
 * collapsed and a trailing slash is dropped before routing.
 *
 * Areas register their routes with on(method, pattern, route); a pattern segment "{name}" matches
 * any one path segment and is read back with Request.var(name); when several routes match, the
 * one with the most literal segments wins. Calls run one at a time.
 */
package org.weltebex.stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ApiServer {

    public static final String API = "/api/";
    public static final String LIBRARY = "/library/";
    public static final String MEDIA = "/media/";

    /** One handler: answers a call, or throws Reply.Fail. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    private static final class Entry {
        final String method;
        final String[] segments;
        final Route route;

        Entry(String method, String pattern, Route route) {
            this.method = method;
            this.segments = split(pattern);
            this.route = route;
        }
    }

    public final State state;
    private final List<Entry> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public ApiServer(State state) {
        this.state = state;
    }

    /** Starts on port (0 = any free port) with the data file named by -Dweltebex.data. */
    public static ApiServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("weltebex.data", "stubs/data/state.json")));
    }

    public static ApiServer start(int port, Path dataFile) throws IOException {
        ApiServer s = new ApiServer(State.load(dataFile));
        new AccountApi(s.state).register(s);
        new CoursesApi(s.state).register(s);
        new AttendanceApi(s.state, dataFile.resolveSibling("courses.json")).register(s);
        new ResourceApi(s.state).register(s);
        new LibraryApi(s.state, dataFile.resolveSibling("library")).register(s);
        new MaterialsApi(s.state, dataFile.resolveSibling("materials.json")).register(s);
        new FeedApi(s.state, dataFile.resolveSibling("feed.json")).register(s);
        s.listen(port);
        return s;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("weltebex.port", "8765"));
        ApiServer s = start(port);
        System.out.println("Weltebex stand-in API on http://127.0.0.1:" + s.port() + API);
        Thread.currentThread().join();
    }

    /** Adds a route; pattern is a full path such as "/api/course/{id}/students". */
    public ApiServer on(String method, String pattern, Route route) {
        routes.add(new Entry(method.toUpperCase(), pattern, route));
        return this;
    }

    public void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    static String[] split(String path) {
        String p = path.replaceAll("/{2,}", "/");
        if (p.startsWith("/")) p = p.substring(1);
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            // The raw target, not getRawPath(): URI reads "//api//x" as host "api", path "//x".
            String target = ex.getRequestURI().toString();
            int scheme = target.indexOf("://");
            if (scheme >= 0 && scheme < target.indexOf('/')) {
                int slash = target.indexOf('/', scheme + 3);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            String query = q < 0 ? null : target.substring(q + 1);
            String[] segs = split(q < 0 ? target : target.substring(0, q));
            for (int i = 0; i < segs.length; i++) segs[i] = Request.decode(segs[i].replace("+", "%2B"));
            Request req = new Request(ex, "/" + String.join("/", segs), query, body, state);
            synchronized (state) {
                reply = dispatch(req, segs);
            }
        } catch (Reply.Fail f) {
            reply = Reply.error(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "Server failure: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Among the routes matching the path, the one with the most literal segments wins. */
    private Reply dispatch(Request req, String[] segs) throws Exception {
        boolean pathKnown = false;
        Entry best = null;
        int bestScore = -1;
        for (Entry e : routes) {
            int score = score(e, segs);
            if (score < 0) continue;
            pathKnown = true;
            if (e.method.equals(req.method) && score > bestScore) {
                best = e;
                bestScore = score;
            }
        }
        if (best == null) {
            if (pathKnown) return Reply.error(405, req.method + " is not supported on " + req.path);
            return Reply.error(404, "No such path: " + req.path);
        }
        for (int i = 0; i < segs.length; i++) {
            String p = best.segments[i];
            if (p.startsWith("{") && p.endsWith("}")) req.vars.put(p.substring(1, p.length() - 1), segs[i]);
        }
        return best.route.handle(req);
    }

    /** -1 if the route does not match the path, else its number of literal segments. */
    private static int score(Entry e, String[] segs) {
        if (e.segments.length != segs.length) return -1;
        int literal = 0;
        for (int i = 0; i < segs.length; i++) {
            String p = e.segments[i];
            if (p.startsWith("{") && p.endsWith("}")) continue;
            if (!p.equals(segs[i])) return -1;
            literal++;
        }
        return literal;
    }
}
