package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A stand-in replacement for the hosts the app talks to that can't be had here: the reader API,
 * the podcast API (popular searches and search), the thumbnail service and the feeds' web hosts.
 * One HTTP server on the loopback address at an ephemeral port, started in-process by the start
 * and the tests. It holds the RSS feeds, audio and images of {@code stubs/data} (read relative to
 * the working directory, the project directory) and answers only what the app calls, computed
 * from those feeds or from a subscribed feed fetched over HTTP from its URL.
 *
 * <p>The host points the app at it with these JVM system properties, set before the app's classes
 * load (Reader and PopularListActivity read them once):
 * <pre>
 *   listen.reader.url    = url() + "reader/"
 *   listen.api.url       = url() + "api/"
 *   listen.thumbnail.url = url() + "thumbnails/img?url="
 * </pre>
 * Paths: {@code reader/api/0/} token, subscription/list, subscription/edit, unread-count,
 * stream/contents/&lt;stream&gt;, edit-tag and mark-all-as-read, per user (the key in
 * "Authorization: GoogleLogin auth=&lt;key&gt;"; none gives 401; a POST needs T, the user's token,
 * or gets 400); {@code api/popular}; {@code api/search?q=…&start=N}; {@code thumbnails/img?url=};
 * {@code feeds/<file>} (ETag, Range and If-Range).
 */
public class ReplacementServer {
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    private static final String READ = "/state/com.google/read";
    private static final String TEXT = "text/plain; charset=UTF-8";
    private static final int PAGE = 10;
    private static final Comparator<Item> NEWEST_FIRST = (a, b) -> Long.compare(b.time, a.time);

    private final File data = new File("stubs/data");
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ReplacementServer");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpServer server;
    private volatile boolean reachable = true;

    /** One reader user: its token, subscriptions (by feed id) and read item ids. */
    private static class User {
        final String id;
        final String token = (UUID.randomUUID() + "" + UUID.randomUUID()).replace("-", "")
                .substring(0, 57);
        final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
        final Set<String> read = new HashSet<>();
        int sortids;

        User(String key) {
            id = Long.toString(key.hashCode() & 0xffffffffL);
        }
    }

    private static class Subscription {
        String title, sortid;
        long firstItemMsec;
        final Set<String> labels = new LinkedHashSet<>();
    }

    private static class Feed {
        String url, title, author, image;
        final List<String> categories = new ArrayList<>();
        final List<Item> items = new ArrayList<>();
    }

    private static class Item {
        Feed feed;
        String id, title, description, author, keywords, href, type;
        long length, time;
        int duration;
    }

    private ReplacementServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ReplacementServer start() {
        try {
            return new ReplacementServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The server's root, e.g. "http://127.0.0.1:PORT/". */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    /** The URL of one of the held feeds, e.g. feedUrl("stars.xml"). */
    public String feedUrl(String fileName) {
        return url() + "feeds/" + fileName;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The subscriptions of the user with this auth key: feed id to label names. */
    public Map<String, Set<String>> subscriptions(String user) {
        User u = user(user);
        Map<String, Set<String>> result = new LinkedHashMap<>();
        synchronized (u) {
            u.subscriptions.forEach((id, s) -> result.put(id, new LinkedHashSet<>(s.labels)));
        }
        return result;
    }

    /** Whether the user with this auth key has the item (its reader id) marked read. */
    public boolean isRead(String user, String itemId) {
        User u = user(user);
        synchronized (u) {
            return u.read.contains(itemId);
        }
    }

    /**
     * Requests so far whose path (without the leading slash) starts with the prefix, e.g.
     * "thumbnails/" or "feeds/stars.mp3". The server's own fetches of its feeds count too.
     */
    public int requests(String pathPrefix) {
        int count = 0;
        for (Map.Entry<String, AtomicInteger> e : requests.entrySet()) {
            count += e.getKey().startsWith(pathPrefix) ? e.getValue().get() : 0;
        }
        return count;
    }

    private User user(String key) {
        return users.computeIfAbsent(key, User::new);
    }

    /** Off, every connection is closed unanswered, as for a phone without network. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!reachable) {
            ex.close();
            return;
        }
        try {
            String path = ex.getRequestURI().getRawPath().substring(1);
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            Map<String, List<String>> p = params(ex);
            String name = path.startsWith("feeds/") ? path.substring(6) : "";
            if (path.startsWith("reader/api/0/")) {
                reader(ex, path.substring(13), p);
            } else if (path.equals("api/popular")) {
                popular(ex);
            } else if (path.equals("api/search")) {
                search(ex, p);
            } else if (path.equals("thumbnails/img")) {
                thumbnail(ex);
            } else if (name.matches("\\w[\\w.-]*") && new File(data, name).isFile()) {
                file(ex, new File(data, name));
            } else {
                send(ex, 404, TEXT, "Not found".getBytes("UTF-8"));
            }
        } catch (Exception e) {
            send(ex, 500, TEXT, e.toString().getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    // Reader API

    private void reader(HttpExchange ex, String call, Map<String, List<String>> p)
            throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("GoogleLogin auth=") || auth.length() == 17) {
            reply(ex, 401, "Unauthorized");
            return;
        }
        User u = user(auth.substring(17));
        boolean post = ex.getRequestMethod().equals("POST");
        if (post && !u.token.equals(one(p, "T"))) {
            reply(ex, 400, "Bad token");
        } else if (call.equals("token")) {
            reply(ex, 200, u.token);
        } else if (call.equals("subscription/list")) {
            subscriptionList(ex, u);
        } else if (call.equals("unread-count")) {
            unreadCount(ex, u);
        } else if (call.startsWith("stream/contents/")) {
            streamContents(ex, u, decode(call.substring(16)), p);
        } else if (post && call.equals("subscription/edit")) {
            editSubscription(ex, u, p);
        } else if (post && call.equals("edit-tag")) {
            // Only the read state is kept: any other tag named in a or r, such as the starred
            // state the reader API also has, is dropped and still answered OK.
            synchronized (u) {
                if (namesRead(p, "a")) {
                    u.read.addAll(all(p, "i"));
                }
                if (namesRead(p, "r")) {
                    u.read.removeAll(all(p, "i"));
                }
            }
            reply(ex, 200, "OK");
        } else if (post && call.equals("mark-all-as-read")) {
            Feed stream = stream(u, one(p, "s"));
            long ts = number(p, "ts", Long.MAX_VALUE);
            synchronized (u) {
                for (Item i : stream.items) {
                    if (i.time * 1000 <= ts) {
                        u.read.add(i.id);
                    }
                }
            }
            reply(ex, 200, "OK");
        } else {
            reply(ex, 404, "Not found");
        }
    }

    private void subscriptionList(HttpExchange ex, User u) throws Exception {
        JSONArray list = new JSONArray();
        synchronized (u) {
            for (Map.Entry<String, Subscription> e : u.subscriptions.entrySet()) {
                JSONArray categories = new JSONArray();
                for (String label : e.getValue().labels) {
                    categories.put(new JSONObject().put("id", "user/" + u.id + "/label/" + label)
                            .put("label", label));
                }
                list.put(new JSONObject().put("id", e.getKey()).put("title", e.getValue().title)
                        .put("categories", categories).put("sortid", e.getValue().sortid)
                        .put("firstitemmsec", Long.toString(e.getValue().firstItemMsec)));
            }
        }
        json(ex, new JSONObject().put("subscriptions", list));
    }

    private void unreadCount(HttpExchange ex, User u) throws Exception {
        List<String> feedIds;
        synchronized (u) {
            feedIds = new ArrayList<>(u.subscriptions.keySet());
        }
        // Only feeds get a count here, while the reader API also reports counts for labels and for
        // the reading list; a feed that fails to load is left out of the answer.
        JSONArray counts = new JSONArray();
        for (String feedId : feedIds) {
            Feed feed;
            try {
                feed = load(feedId.substring(5));
            } catch (Exception e) {
                continue;
            }
            int count = 0;
            synchronized (u) {
                for (Item i : feed.items) {
                    count += u.read.contains(i.id) ? 0 : 1;
                }
            }
            long newest = feed.items.isEmpty() ? 0 : feed.items.get(0).time * 1000;
            counts.put(new JSONObject().put("id", feedId).put("count", count)
                    .put("newestItemTimestampUsec", Long.toString(newest)));
        }
        json(ex, new JSONObject().put("unreadcounts", counts));
    }

    /**
     * Items newest first after ot (seconds, exclusive) and before nt (seconds, exclusive), without
     * read ones when xt names the read state, n of them (default 20) from continuation c.
     */
    private void streamContents(HttpExchange ex, User u, String streamId,
            Map<String, List<String>> p) throws Exception {
        Feed stream;
        try {
            stream = stream(u, streamId);
        } catch (Exception e) {
            reply(ex, 404, "No such stream: " + e);
            return;
        }
        long ot = number(p, "ot", Long.MIN_VALUE);
        long nt = number(p, "nt", Long.MAX_VALUE);
        int n = (int) number(p, "n", 20);
        int c = (int) number(p, "c", 0);
        // xt has effect only when it names the read state, the one state kept. The reader API's r
        // order parameter is not read, so items always come newest first.
        boolean unreadOnly = namesRead(p, "xt");
        List<Item> kept = new ArrayList<>();
        JSONArray items = new JSONArray();
        synchronized (u) {
            for (Item i : stream.items) {
                long seconds = i.time / 1000;
                if (seconds > ot && seconds < nt && !(unreadOnly && u.read.contains(i.id))) {
                    kept.add(i);
                }
            }
            for (Item i : kept.subList(Math.min(c, kept.size()), Math.min(c + n, kept.size()))) {
                JSONArray categories = new JSONArray()
                        .put("user/" + u.id + "/state/com.google/reading-list");
                if (u.read.contains(i.id)) {
                    categories.put("user/" + u.id + READ);
                }
                JSONObject item = new JSONObject().put("id", i.id).put("title", i.title)
                        .put("crawlTimeMsec", Long.toString(i.time)).put("categories", categories)
                        .put("origin", new JSONObject().put("streamId", "feed/" + i.feed.url)
                                .put("title", i.feed.title))
                        .put("summary", new JSONObject().put("content", i.description))
                        .put("author", i.author);
                if (i.href != null) {
                    item.put("enclosure", new JSONArray().put(new JSONObject().put("href", i.href)
                            .put("type", i.type).put("length", Long.toString(i.length))));
                }
                items.put(item);
            }
        }
        JSONObject result = new JSONObject().put("id", streamId).put("title", stream.title)
                .put("updated", stream.items.isEmpty() ? 0 : stream.items.get(0).time / 1000)
                .put("items", items);
        if (c + n < kept.size()) {
            result.put("continuation", Integer.toString(c + n));
        }
        json(ex, result);
    }

    private void editSubscription(HttpExchange ex, User u, Map<String, List<String>> p)
            throws Exception {
        String feedId = Objects.toString(one(p, "s"), "");
        if (!feedId.startsWith("feed/")) {
            reply(ex, 400, "Not a feed: " + feedId);
        } else if ("unsubscribe".equals(one(p, "ac"))) {
            synchronized (u) {
                u.subscriptions.remove(feedId);
            }
            reply(ex, 200, "OK");
        } else if ("subscribe".equals(one(p, "ac"))) {
            Feed feed;
            try {
                feed = load(feedId.substring(5));
            } catch (Exception e) {
                reply(ex, 400, "Feed could not be read: " + e);
                return;
            }
            synchronized (u) {
                Subscription s = u.subscriptions.get(feedId);
                if (s == null) {
                    s = new Subscription();
                    s.title = feed.title;
                    s.sortid = String.format("%08X", ++u.sortids);
                    s.firstItemMsec = feed.items.isEmpty() ? 0
                            : feed.items.get(feed.items.size() - 1).time;
                    u.subscriptions.put(feedId, s);
                }
                s.title = Objects.toString(one(p, "t"), s.title);
                for (String a : all(p, "a")) {
                    if (a.contains("/label/")) {
                        s.labels.add(a.substring(a.indexOf("/label/") + 7));
                    }
                }
            }
            reply(ex, 200, "OK");
        } else {
            reply(ex, 400, "Unknown action");
        }
    }

    /** A feed stream, or a label stream: the items of the user's feeds with that label. */
    private Feed stream(User u, String streamId) throws Exception {
        if (streamId.startsWith("feed/")) {
            return load(streamId.substring(5));
        }
        // Only feed and label streams are served. The reader API's state streams, such as
        // user/-/state/com.google/reading-list, throw here and so get 404 from streamContents.
        if (!streamId.startsWith("user/") || !streamId.contains("/label/")) {
            throw new FileNotFoundException(streamId);
        }
        Feed stream = new Feed();
        stream.title = streamId.substring(streamId.indexOf("/label/") + 7);
        List<String> feedIds = new ArrayList<>();
        synchronized (u) {
            u.subscriptions.forEach((id, s) -> {
                if (s.labels.contains(stream.title)) {
                    feedIds.add(id);
                }
            });
        }
        for (String feedId : feedIds) {
            try {
                stream.items.addAll(load(feedId.substring(5)).items);
            } catch (Exception e) {
                // A feed that can't be read adds nothing.
            }
        }
        stream.items.sort(NEWEST_FIRST);
        return stream;
    }

    // Podcast API and thumbnails

    /** One display/params pair per category of the held feeds. */
    private void popular(HttpExchange ex) throws Exception {
        Set<String> categories = new TreeSet<>();
        for (Feed feed : heldFeeds()) {
            categories.addAll(feed.categories);
        }
        JSONArray display = new JSONArray();
        JSONArray params = new JSONArray();
        for (String category : categories) {
            display.put(category);
            params.put("q=" + URLEncoder.encode(category, "UTF-8"));
        }
        json(ex, new JSONObject().put("display", display).put("params", params));
    }

    /**
     * Episodes of the held feeds whose title, description, feed title or feed categories hold
     * every word of q (case-insensitive), newest first, PAGE of them from start.
     */
    private void search(HttpExchange ex, Map<String, List<String>> p) throws Exception {
        String[] words = Objects.toString(one(p, "q"), "").toLowerCase(Locale.ROOT).trim()
                .split("\\s+");
        int start = (int) number(p, "start", 0);
        List<Item> found = new ArrayList<>();
        for (Feed feed : heldFeeds()) {
            for (Item i : feed.items) {
                String text = (i.title + " " + i.description + " " + feed.title + " "
                        + String.join(" ", feed.categories)).toLowerCase(Locale.ROOT);
                if (i.href != null && Arrays.stream(words).allMatch(text::contains)) {
                    found.add(i);
                }
            }
        }
        found.sort(NEWEST_FIRST);
        JSONArray items = new JSONArray();
        for (Item i : found.subList(Math.min(start, found.size()),
                Math.min(start + PAGE, found.size()))) {
            items.put(new JSONObject().put("feed_url", i.feed.url).put("feed_title", i.feed.title)
                    .put("title", i.title).put("subtitle", i.description)
                    .put("summary", i.description).put("enclosure_href", i.href)
                    .put("enclosure_length", i.length).put("keywords", i.keywords)
                    .put("feed_keywords", String.join(", ", i.feed.categories))
                    .put("timestamp", i.time / 1000).put("author", i.author)
                    .put("image_href", i.feed.image).put("duration", i.duration));
        }
        json(ex, new JSONObject().put("items", items).put("more", start + PAGE < found.size()));
    }

    /** The image named by the feed at url=, fetched from the feed's image link. */
    private void thumbnail(HttpExchange ex) throws Exception {
        String query = Objects.toString(ex.getRequestURI().getRawQuery(), "");
        byte[] image;
        String type;
        try {
            Feed feed = load(decode(query.substring(query.indexOf("url=") + 4)));
            HttpURLConnection connection = open(feed.image);
            try (InputStream in = connection.getInputStream()) {
                image = in.readAllBytes();
            }
            type = connection.getContentType();
        } catch (Exception e) {
            reply(ex, 404, "No image: " + e);
            return;
        }
        send(ex, 200, type, image);
    }

    private List<Feed> heldFeeds() throws Exception {
        String[] names = data.list((dir, name) -> name.endsWith(".xml"));
        Arrays.sort(names);
        List<Feed> feeds = new ArrayList<>();
        for (String name : names) {
            feeds.add(load(feedUrl(name)));
        }
        return feeds;
    }

    // Static files

    private void file(HttpExchange ex, File file) throws Exception {
        byte[] all = Files.readAllBytes(file.toPath());
        String etag = "\"" + all.length + "-" + Long.toHexString(file.lastModified()) + "\"";
        Headers headers = ex.getResponseHeaders();
        headers.set("ETag", etag);
        headers.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        int from = 0;
        int to = all.length - 1;
        int status = 200;
        // A stale If-Range validator gets the whole file, as DownloadJob expects.
        if (range != null && range.startsWith("bytes=")
                && (ifRange == null || ifRange.equals(etag))) {
            // Only one range is read, as bytes=a-b, bytes=a- or bytes=-n, and If-Range is checked
            // only against the ETag. HTTP also allows a list of ranges, which makes parseInt throw
            // and the request get 500, and a date validator, which here never matches, so the
            // whole file is sent.
            String[] bounds = range.substring(6).split("-", 2);
            if (bounds[0].isEmpty()) {
                from = Math.max(0, all.length - Integer.parseInt(bounds[1]));
            } else {
                from = Integer.parseInt(bounds[0]);
                to = bounds[1].isEmpty() ? to : Math.min(to, Integer.parseInt(bounds[1]));
            }
            if (from > to) {
                headers.set("Content-Range", "bytes */" + all.length);
                send(ex, 416, null, new byte[0]);
                return;
            }
            status = 206;
            headers.set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        }
        String name = file.getName();
        String type = name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(ex, status, type, Arrays.copyOfRange(all, from, to + 1));
    }

    // Feeds

    /** Fetches the feed at url over HTTP and parses it as RSS 2.0, links resolved against url. */
    private static Feed load(String url) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element channel;
        try (InputStream in = open(url).getInputStream()) {
            channel = child(factory.newDocumentBuilder().parse(in).getDocumentElement(), null,
                    "channel");
        }
        Feed feed = new Feed();
        feed.url = url;
        feed.title = text(channel, null, "title");
        feed.author = text(channel, ITUNES, "author");
        Element image = child(channel, null, "image");
        Element itunesImage = child(channel, ITUNES, "image");
        feed.image = resolve(url, image != null ? text(image, null, "url")
                : itunesImage != null ? itunesImage.getAttribute("href") : null);
        for (Element category : children(channel, ITUNES, "category")) {
            feed.categories.add(category.getAttribute("text"));
        }
        for (Element e : children(channel, null, "item")) {
            Item i = new Item();
            i.feed = feed;
            i.title = text(e, null, "title");
            i.description = Objects.toString(text(e, null, "description"), "");
            i.author = Objects.toString(text(e, ITUNES, "author"), feed.author);
            i.keywords = Objects.toString(text(e, ITUNES, "keywords"), "");
            String guid = Objects.toString(text(e, null, "guid"), i.title);
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((url + guid).getBytes("UTF-8"));
            i.id = "tag:reader/item/" + String.format("%016x", ByteBuffer.wrap(digest).getLong());
            String date = text(e, null, "pubDate");
            // Dates are read only as RFC 1123. A two-digit year or a zone name such as EST, both
            // of which RSS 2.0 dates may use, makes parse throw, and the whole feed then fails to
            // load.
            i.time = date == null ? 0 : ZonedDateTime.parse(date.trim(),
                    DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            i.duration = -1;
            String duration = text(e, ITUNES, "duration");
            if (duration != null) {
                i.duration = 0;
                for (String part : duration.trim().split(":")) {
                    i.duration = i.duration * 60 + Integer.parseInt(part);
                }
            }
            Element enclosure = child(e, null, "enclosure");
            if (enclosure != null) {
                i.href = resolve(url, enclosure.getAttribute("url"));
                i.type = enclosure.getAttribute("type");
                String length = enclosure.getAttribute("length");
                i.length = length.isEmpty() ? 0 : Long.parseLong(length.trim());
            }
            feed.items.add(i);
        }
        feed.items.sort(NEWEST_FIRST);
        return feed;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() != 200) {
            throw new FileNotFoundException(url + ": " + connection.getResponseCode());
        }
        return connection;
    }

    private static String resolve(String base, String link) throws IOException {
        return link == null || link.trim().isEmpty() ? null
                : new URL(new URL(base), link.trim()).toString();
    }

    private static List<Element> children(Element parent, String ns, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())
                    && Objects.equals(ns, n.getNamespaceURI())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element child(Element parent, String ns, String name) {
        List<Element> found = children(parent, ns, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element parent, String ns, String name) {
        Element e = child(parent, ns, name);
        return e == null ? null : e.getTextContent().trim();
    }

    // Requests and responses

    /** Parameters of the query and of a form body, each name to its values in order. */
    private static Map<String, List<String>> params(HttpExchange ex) throws IOException {
        String query = Objects.toString(ex.getRequestURI().getRawQuery(), "");
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        Map<String, List<String>> params = new HashMap<>();
        for (String pair : (query + "&" + body).split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.computeIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)),
                        k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static String one(Map<String, List<String>> p, String name) {
        return p.containsKey(name) ? p.get(name).get(0) : null;
    }

    private static List<String> all(Map<String, List<String>> p, String name) {
        return p.getOrDefault(name, new ArrayList<>());
    }

    /** Whether a value of the parameter is the read state, e.g. user/-/state/com.google/read. */
    private static boolean namesRead(Map<String, List<String>> p, String name) {
        return all(p, name).stream().anyMatch(v -> v.endsWith(READ));
    }

    private static long number(Map<String, List<String>> p, String name, long fallback) {
        return p.containsKey(name) ? Long.parseLong(one(p, name)) : fallback;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, TEXT, body.getBytes("UTF-8"));
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", body.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body)
            throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
