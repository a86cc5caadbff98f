// Stand-in for the FurimaAlert app's backend server, written from the app's calls (FurimaAlert.http*,
// the models in model/ and the fragments that read the answers). It is not the real server: state is
// kept in memory, listings come from data/catalogue.tsv (read again on every call, so an appended line
// is a new arrival), texts from data/strings.tsv, news and PR entries from data/site.tsv.
// Run alone from /work/main:  java stubs/server/backend/FurimaBackend.java [port] [dataDir]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class FurimaBackend {
    /** The markets the app's market settings offer: Mercari 1, Fril 2, Paypay 4, Otamart 16, Yafuoku 64, Mobaoku 128. */
    static final int[] MARKETS = {1, 2, 4, 16, 64, 128};
    static final int ALL_MARKETS = 1 | 2 | 4 | 16 | 64 | 128; // 215
    /** Priority ranks run from 1 (new users) to TOP_RANK; the app shows drawable rank_<n>. */
    static final int FIRST_RANK = 1, TOP_RANK = 5;
    static final int SERVER_ID = 1;
    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final Pattern THUMB = Pattern.compile("/img/thumb/([^/]+)\\.png");
    static final Pattern PR_IMAGE = Pattern.compile("/img/pr/([^/]+)@2x\\.png");

    private final HttpServer server;
    private final ExecutorService pool;
    private final Path dataDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, User> users = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int watchSeq = 0;

    // ---------------------------------------------------------------- state

    static final class User {
        String id, migrateCode, deviceModel = "", pushToken = "", platform = "";
        int furimaType = ALL_MARKETS;
        int sleepEnable = 0, pushPriceEnable = 0, pushImageEnable = 1, watchListSwitch = 1;
        String sleepStart = "", sleepEnd = "";
        int rank = FIRST_RANK;
        String rewardId = "";              // the reward id handed out and not yet used ("" = none)
        Map<String, String> lastAdBlock = Map.of();
        final List<Watch> watches = new ArrayList<>();
    }

    /** Search conditions, shared by searchitems_v2 and watches. */
    static class Cond {
        String keyword = "", excludeWord = "";
        int priceMin, priceMax, shippingPayer, conditionType, conditionDir, saleStatus = -1;

        boolean matches(Item it) {
            String name = norm(it.name());
            for (String w : words(keyword)) if (!name.contains(w)) return false;
            for (String w : words(excludeWord)) if (name.contains(w)) return false;
            if (priceMin > 0 && it.price() < priceMin) return false;
            if (priceMax > 0 && it.price() > priceMax) return false;
            if (shippingPayer != 0 && it.shippingPayer() != shippingPayer) return false;
            if (conditionType != 0) {
                // ConditionType codes 1..6 run from best (LEVEL_A, new/unused) to worst (LEVEL_F, poor),
                // in the enum's order, so "better" is a smaller code. OVER (0, 以上) = that condition or
                // better, UNDER (1, 以下) = that condition or worse. Items without a known condition
                // (0 or -1) never match a condition filter.
                int c = it.conditionType();
                if (c < 1 || c > 6) return false;
                if (conditionDir == 0 ? c > conditionType : c < conditionType) return false;
            }
            return saleStatus == -1 || it.saleStatus() == saleStatus;
        }
    }

    static final class Watch extends Cond {
        String id, name, sellerId = "", excludeSeller = "";
        int enable = 1, targetFurima, watchDiv;
        Set<String> delivered = new HashSet<>(); // Item.key() of matches already answered

        Map<String, Object> json() {
            return obj("watch_id", id, "name", name, "keyword", keyword, "excludeword", excludeWord,
                    "price_min", priceMin, "price_max", priceMax, "enable", enable,
                    "shipping_payer", shippingPayer, "condition_type", conditionType, "condition_dir", conditionDir,
                    "target_furima", targetFurima, "watch_div", watchDiv, "exclude_seller", excludeSeller,
                    "seller_id", sellerId);
        }
    }

    record Item(String id, int furima, String name, int price, int saleStatus, int shippingPayer,
                int conditionType, String sellerId, String sellerName, String pageUrl) {
        String key() { return furima + ":" + id; }
    }

    /** Bad input: answered as {"result":"ng","msg":...}. */
    static final class Bad extends Exception {
        private static final long serialVersionUID = 1L;

        Bad(String msg) { super(msg); }
    }

    // ---------------------------------------------------------------- life cycle

    private FurimaBackend(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "furima-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a backend on 127.0.0.1:port (0 = any free port) serving the data files in dataDir. */
    public static FurimaBackend start(int port, Path dataDir) {
        try {
            FurimaBackend b = new FurimaBackend(port, dataDir);
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Every request received, in order, as "path?rawquery" (just "path" when there is no query). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        FurimaBackend b = start(port, data);
        System.out.println("FurimaBackend listening on " + b.baseUrl() + " (data: " + data.toAbsolutePath() + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            requests.add(raw == null ? path : path + "?" + raw);
            Matcher m;
            if ((m = THUMB.matcher(path)).matches()) {
                send(ex, 200, "image/png", thumbnail(m.group(1)));
                return;
            }
            if ((m = PR_IMAGE.matcher(path)).matches()) {
                send(ex, 200, "image/png", png(160, 160, colourOf(m.group(1)), 0, 0));
                return;
            }
            Map<String, String> q = parseQuery(raw);
            Object answer;
            try {
                synchronized (this) {
                    answer = api(path, q);
                }
            } catch (Bad bad) {
                answer = ng(bad.getMessage());
            }
            if (answer == null) {
                send(ex, 404, JSON_TYPE, json(ng("not found: " + path)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, JSON_TYPE, json(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, JSON_TYPE, json(ng("internal error")).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Query string to a map; a repeated key (the app sends price_max twice) keeps its first value. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            q.putIfAbsent(k, v);
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // e.g. a stray '%' in an unencoded push token
        }
    }

    // ---------------------------------------------------------------- API

    private Object api(String path, Map<String, String> q) throws Bad {
        switch (path) {
            case "/getserver.php": return ok("server_id", SERVER_ID);
            case "/inituser.php": return initUser(q);
            case "/pushtoken.php": {
                User u = user(q);
                u.pushToken = str(q, "token");
                u.platform = str(q, "platform");
                return ok();
            }
            case "/updateuser.php": {
                User u = user(q);
                int mask = num(q, "furima_type", -1);
                if (mask <= 0 || (mask & ~ALL_MARKETS) != 0) throw new Bad("フリマの指定が正しくありません。");
                u.furimaType = mask;
                return ok("furima_type", u.furimaType);
            }
            case "/registwatch.php": return registWatch(q);
            case "/deletewatch.php": {
                User u = user(q);
                Watch w = watch(u, q);
                u.watches.remove(w);
                return ok("watch_id", w.id);
            }
            case "/watch_onoff.php": {
                User u = user(q);
                Watch w = watch(u, q);
                int enable = code(q, "enable", -1, 0, 1);
                if (enable == 1 && w.enable == 0) markDelivered(w, matches(u, w)); // only later arrivals count
                w.enable = enable;
                return ok("watch_id", w.id, "enable", w.enable);
            }
            case "/getwatchitems.php": {
                User u = user(q);
                Watch w = watch(u, q);
                List<Item> fresh = w.enable == 1 ? undelivered(u, w) : List.of();
                markDelivered(w, fresh);
                return ok("watch_id", w.id, "item", itemsJson(fresh));
            }
            case "/newitemcount.php": {
                User u = user(q);
                List<Object> counts = new ArrayList<>();
                for (Watch w : u.watches)
                    counts.add(obj("watch_id", w.id, "item_count", w.enable == 1 ? undelivered(u, w).size() : 0));
                return ok("watch", counts, "priority_rank", u.rank);
            }
            case "/searchitems_v2.php": return search(q);
            case "/migrate_user.php": return migrate(q);
            case "/push_setting.php": {
                User u = user(q);
                int sleep = code(q, "sleep_enable", u.sleepEnable, 0, 1);
                int price = code(q, "push_price_enable", u.pushPriceEnable, 0, 1);
                int image = code(q, "push_image_enable", u.pushImageEnable, 0, 1);
                u.sleepEnable = sleep;
                u.pushPriceEnable = price;
                u.pushImageEnable = image;
                if (q.containsKey("sleep_starttime")) u.sleepStart = q.get("sleep_starttime");
                if (q.containsKey("sleep_endtime")) u.sleepEnd = q.get("sleep_endtime");
                return withPushSetting(ok(), u);
            }
            case "/watch_block_seller.php": return blockSeller(q);
            case "/get_reward_id.php": {
                User u = user(q);
                if (u.rank >= TOP_RANK) {
                    // No rank-up left: WatchPriorityRankFragment shows msg as its notice.
                    Map<String, Object> top = ng("優先度はすでに最高ランクです。");
                    top.putAll(obj("reward_id", "", "priority_rank", u.rank));
                    return top;
                }
                if (u.rewardId.isEmpty()) u.rewardId = "rw" + hex(12);
                return ok("reward_id", u.rewardId, "priority_rank", u.rank);
            }
            case "/watch_priority_up.php": {
                // A non-ok answer carries no priority_rank: WatchPriorityRankFragment reads that key
                // whatever the result, and would show its "rank up complete" dialog if it were there.
                User u = user(q);
                String id = str(q, "reward_id");
                if (id.isEmpty() || !id.equals(u.rewardId)) throw new Bad("この特典は無効です。もう一度お試しください。");
                if (u.rank >= TOP_RANK) throw new Bad("優先度はすでに最高ランクです。");
                u.rewardId = "";
                u.rank++;
                return ok("priority_rank", u.rank);
            }
            case "/ad_block.php": {
                User u = user(q);
                Map<String, String> copy = new LinkedHashMap<>(q);
                copy.remove("user_id");
                u.lastAdBlock = copy;
                return ok();
            }
            default: return null;
        }
    }

    /**
     * An empty user_id makes a new user. A known id answers that user's stored state. An unknown
     * non-empty id (a device whose server lost its state) is created under that id, since the app
     * ends in its fatal dialog on any non-ok inituser.
     */
    private Object initUser(Map<String, String> q) throws Bad {
        String id = str(q, "user_id");
        User u = id.isEmpty() ? null : users.get(id);
        boolean created = u == null;
        if (created) {
            u = new User();
            u.id = id.isEmpty() ? newUserId() : id;
            u.migrateCode = newMigrateCode();
            users.put(u.id, u);
        }
        u.deviceModel = str(q, "device_model");
        List<Object> watches = new ArrayList<>();
        for (Watch w : u.watches) watches.add(w.json());
        Map<String, Object> news = null;
        List<Object> prs = new ArrayList<>();
        for (String[] row : tsv(dataDir.resolve("site.tsv"))) {
            if (row[0].equals("news") && row.length >= 4) news = obj("news_id", toInt(row[1]), "title", row[2], "description", row[3]);
            if (row[0].equals("pr") && row.length >= 4) prs.add(obj("name", row[1], "title", row[2], "url", row[3]));
        }
        Map<String, Object> a = ok("user_id", u.id, "furima_type", u.furimaType, "furima_enabled", ALL_MARKETS,
                "migrate_code", u.migrateCode, "watch", watches, "news", news, "pr", prs);
        withPushSetting(a, u);
        // Only a new user gets watch_list_switch: the app keeps its own UISetting choice when the key
        // is absent, and no call ever sends that switch to the server, so echoing it to a known user
        // would undo the user's local setting on every start.
        if (created) a.put("watch_list_switch", u.watchListSwitch);
        List<Object> strings = new ArrayList<>();
        for (String[] row : tsv(dataDir.resolve("strings.tsv")))
            if (row.length >= 2) strings.add(obj("key", row[0], "str", row[1]));
        a.put("strings", strings);
        return a;
    }

    private static Map<String, Object> withPushSetting(Map<String, Object> a, User u) {
        a.put("sleep_enable", u.sleepEnable);
        a.put("sleep_starttime", u.sleepStart);
        a.put("sleep_endtime", u.sleepEnd);
        a.put("push_price_enable", u.pushPriceEnable);
        a.put("push_image_enable", u.pushImageEnable);
        return a;
    }

    /** An empty watch_id creates a watch; an existing one is updated (keeping its excluded sellers). */
    private Object registWatch(Map<String, String> q) throws Bad {
        User u = user(q);
        String wid = str(q, "watch_id");
        Watch old = wid.isEmpty() ? null : watch(u, q);
        Watch w = new Watch();
        readCond(w, q);
        w.name = str(q, "name").trim();
        w.enable = code(q, "enable", 1, 0, 1);
        w.watchDiv = code(q, "watch_div", 0, 0, 1);
        w.sellerId = str(q, "seller_id").trim();
        w.targetFurima = num(q, "target_furima", 0);
        if (w.name.isEmpty()) throw new Bad("ウォッチ名を入力してください。");
        if (w.targetFurima < 0 || (w.targetFurima & ~ALL_MARKETS) != 0) throw new Bad("対象のフリマが正しくありません。");
        if (w.watchDiv == 1) {
            if (w.sellerId.isEmpty()) throw new Bad("出品者が指定されていません。");
            if (Arrays.stream(MARKETS).noneMatch(f -> f == w.targetFurima)) throw new Bad("出品者のフリマが正しくありません。");
        } else if (words(w.keyword).isEmpty()) {
            throw new Bad("キーワードを入力してください。");
        }
        if (old == null) {
            w.id = "w" + (++watchSeq);
            u.watches.add(w);
        } else {
            w.id = old.id;
            w.excludeSeller = old.excludeSeller;
            w.delivered = old.delivered;
            u.watches.set(u.watches.indexOf(old), w);
        }
        List<Item> found = matches(u, w);
        markDelivered(w, found);
        return ok("watch", w.json(), "item", itemsJson(found));
    }

    private Object search(Map<String, String> q) throws Bad {
        User u = user(q);
        Cond c = new Cond();
        readCond(c, q);
        c.saleStatus = code(q, "sale_status", -1, -1, 0, 1);
        int sort = code(q, "sort", 0, 0, 2, 3); // OrderDiv: 0 newest, 2 cheapest, 3 dearest
        List<Item> all = newestFirst();
        if (sort == 2) all.sort(Comparator.comparingInt(Item::price));  // stable: newest first among equal prices
        if (sort == 3) all.sort(Comparator.comparingInt(Item::price).reversed());
        List<Object> furima = new ArrayList<>();
        for (int f : MARKETS) {
            if ((u.furimaType & f) == 0) continue;
            List<Item> hits = new ArrayList<>();
            for (Item it : all) if (it.furima() == f && c.matches(it)) hits.add(it);
            furima.add(obj("furima_id", f, "item", itemsJson(hits)));
        }
        return ok("furima", furima);
    }

    private Object migrate(Map<String, String> q) throws Bad {
        User caller = user(q);
        String codeIn = str(q, "migrate_code").trim().toUpperCase(Locale.ROOT);
        User src = null;
        for (User u : users.values()) if (!codeIn.isEmpty() && u.migrateCode.equals(codeIn)) src = u;
        if (src == null) throw new Bad("引き継ぎコードが見つかりません。コードをご確認ください。");
        if (src == caller) throw new Bad("この端末の引き継ぎコードです。引き継ぎ元の端末のコードを入力してください。");
        // The account that owns the code moves onto the caller's user id (the caller's own account is
        // dropped); it gets a fresh code, so the code just used is spent. The old id is freed.
        users.remove(src.id);
        src.id = caller.id;
        src.migrateCode = newMigrateCode();
        users.put(src.id, src);
        return ok();
    }

    private Object blockSeller(Map<String, String> q) throws Bad {
        User u = user(q);
        Watch w = watch(u, q);
        int furima = num(q, "furima_id", -1);
        String seller = str(q, "seller_id").trim();
        int block = code(q, "block", -1, 0, 1);
        if (Arrays.stream(MARKETS).noneMatch(f -> f == furima)) throw new Bad("フリマの指定が正しくありません。");
        if (seller.isEmpty() || seller.contains(",") || seller.contains("&")) throw new Bad("出品者IDが正しくありません。");
        List<String> entries = new ArrayList<>();
        for (String e : w.excludeSeller.split(",")) if (!e.isEmpty()) entries.add(e);
        String entry = furima + "&" + seller;
        entries.remove(entry);
        if (block == 1) entries.add(entry);
        w.excludeSeller = String.join(",", entries);
        return ok("watch_id", w.id, "exclude_seller", w.excludeSeller);
    }

    // ---------------------------------------------------------------- matching

    private static void readCond(Cond c, Map<String, String> q) throws Bad {
        c.keyword = str(q, "keyword");
        c.excludeWord = str(q, "excludeword");
        c.priceMin = num(q, "price_min", 0);
        c.priceMax = num(q, "price_max", 0);
        if (c.priceMin < 0 || c.priceMax < 0 || (c.priceMax > 0 && c.priceMin > c.priceMax))
            throw new Bad("価格の範囲が正しくありません。");
        c.shippingPayer = code(q, "shipping_payer", 0, 0, 1, 2);
        c.conditionType = code(q, "condition_type", 0, 0, 1, 2, 3, 4, 5, 6);
        c.conditionDir = code(q, "condition_dir", 0, 0, 1);
    }

    /**
     * A watch's current matches, newest first: on-sale items only (a watch has no sale status), in
     * its target markets (0 = the user's markets), from its seller for a seller watch, and not from
     * one of its excluded sellers.
     */
    private List<Item> matches(User u, Watch w) {
        int markets = w.targetFurima == 0 ? u.furimaType : w.targetFurima;
        Set<String> excluded = new HashSet<>(Arrays.asList(w.excludeSeller.split(",")));
        List<Item> out = new ArrayList<>();
        for (Item it : newestFirst()) {
            if ((markets & it.furima()) == 0 || it.saleStatus() != 0 || !w.matches(it)) continue;
            if (w.watchDiv == 1 && !it.sellerId().equals(w.sellerId)) continue;
            if (excluded.contains(it.furima() + "&" + it.sellerId())) continue;
            out.add(it);
        }
        return out;
    }

    private List<Item> undelivered(User u, Watch w) {
        List<Item> out = new ArrayList<>();
        for (Item it : matches(u, w)) if (!w.delivered.contains(it.key())) out.add(it);
        return out;
    }

    private static void markDelivered(Watch w, List<Item> items) {
        for (Item it : items) w.delivered.add(it.key());
    }

    /** NFKC (full-width letters and spaces to half width) and lower case, for case-insensitive matching. */
    static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
    }

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : norm(s).trim().split("\\s+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    // ---------------------------------------------------------------- catalogue

    /**
     * catalogue.tsv, newest first (the file lists the oldest first). Columns are found by the header
     * line: item_id furima_id name price sale_status shipping_payer condition_type seller_id
     * seller_name page_url. A line that does not parse is skipped with a note on stderr.
     */
    private List<Item> newestFirst() {
        List<String[]> rows = tsv(dataDir.resolve("catalogue.tsv"));
        List<Item> items = new ArrayList<>();
        if (rows.isEmpty()) return items;
        List<String> head = Arrays.asList(rows.get(0));
        for (String[] r : rows.subList(1, rows.size())) {
            try {
                items.add(new Item(col(r, head, "item_id"), toInt(col(r, head, "furima_id")), col(r, head, "name"),
                        toInt(col(r, head, "price")), toInt(col(r, head, "sale_status")),
                        toInt(col(r, head, "shipping_payer")), toInt(col(r, head, "condition_type")),
                        col(r, head, "seller_id"), col(r, head, "seller_name"), col(r, head, "page_url")));
            } catch (RuntimeException e) {
                System.err.println("catalogue.tsv: skipped line " + String.join("\t", r) + " (" + e.getMessage() + ")");
            }
        }
        Collections.reverse(items);
        return items;
    }

    private static String col(String[] row, List<String> head, String name) {
        int i = head.indexOf(name);
        if (i < 0 || i >= row.length) throw new IllegalArgumentException("no column " + name);
        return row[i].trim();
    }

    /** Lines of a tab-separated UTF-8 file, without blank lines and '#' comment lines; none if it is missing. */
    static List<String[]> tsv(Path file) {
        List<String[]> rows = new ArrayList<>();
        if (!Files.exists(file)) return rows;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
                if (line.isBlank() || line.startsWith("#")) continue;
                rows.add(line.split("\t", -1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    private List<Object> itemsJson(List<Item> items) {
        List<Object> out = new ArrayList<>();
        for (Item it : items) {
            out.add(obj("item_id", it.id(), "name", it.name(), "price", it.price(),
                    "thumbnail_url", baseUrl() + "img/thumb/" + URLEncoder.encode(it.id(), StandardCharsets.UTF_8) + ".png",
                    "page_url", it.pageUrl(), "sale_status", it.saleStatus(), "furima_id", it.furima(),
                    "shipping_payer", it.shippingPayer(), "condition_type", it.conditionType(),
                    "seller_id", it.sellerId(), "seller_name", it.sellerName()));
        }
        return out;
    }

    // ---------------------------------------------------------------- parameters

    private User user(Map<String, String> q) throws Bad {
        User u = users.get(str(q, "user_id"));
        if (u == null) throw new Bad("ユーザーが見つかりません。アプリを再起動してください。");
        return u;
    }

    private static Watch watch(User u, Map<String, String> q) throws Bad {
        String id = str(q, "watch_id");
        for (Watch w : u.watches) if (w.id.equals(id)) return w;
        throw new Bad("ウォッチが見つかりません。");
    }

    static String str(Map<String, String> q, String name) {
        return q.getOrDefault(name, "");
    }

    /** An integer parameter; missing or empty gives def. */
    static int num(Map<String, String> q, String name, int def) throws Bad {
        String s = str(q, name).trim();
        if (s.isEmpty()) return def;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Bad("パラメータが正しくありません: " + name);
        }
    }

    /** An integer parameter that must be one of the allowed codes (missing or empty gives def). */
    static int code(Map<String, String> q, String name, int def, int... allowed) throws Bad {
        int v = num(q, name, def);
        for (int a : allowed) if (a == v) return v;
        throw new Bad("パラメータが正しくありません: " + name);
    }

    static int toInt(String s) { return Integer.parseInt(s.trim()); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String newUserId() {
        String id;
        do id = "u" + hex(8); while (users.containsKey(id));
        return id;
    }

    private String newMigrateCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
            String code = sb.toString();
            if (users.values().stream().noneMatch(u -> u.migrateCode.equals(code))) return code;
        }
    }

    // ---------------------------------------------------------------- JSON

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("result", "ok");
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> ng(String msg) {
        return obj("result", "ng", "msg", msg);
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object x : c) {
                sb.append(sep);
                write(sb, x);
                sep = ",";
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            quote(sb, o.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ---------------------------------------------------------------- PNG

    /** A thumbnail: a colour from the item id, with a band in its market's colour when the item is listed. */
    private byte[] thumbnail(String itemId) {
        int band = 0;
        for (Item it : newestFirst()) {
            if (it.id().equals(itemId)) {
                band = switch (it.furima()) {
                    case 1 -> 0xE53935; case 2 -> 0xC2185B; case 4 -> 0xFF5252;
                    case 16 -> 0x7E57C2; case 64 -> 0xFFB300; case 128 -> 0x1E88E5;
                    default -> 0x808080;
                };
                break;
            }
        }
        return png(120, 120, colourOf(itemId), band, band == 0 ? 0 : 16);
    }

    static int colourOf(String name) {
        int h = name.hashCode() * 0x9E3779B1;
        h ^= h >>> 13;
        return 0x404040 | (h & 0xBFBFBF);
    }

    /** A w x h RGB PNG of one colour, its first bandRows rows in bandColour. */
    static byte[] png(int w, int h, int colour, int bandColour, int bandRows) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < h; y++) {
                    int c = y < bandRows ? bandColour : colour;
                    z.write(0); // filter: none
                    for (int x = 0; x < w; x++) {
                        z.write(c >> 16);
                        z.write(c >> 8);
                        z.write(c);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                    .put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
