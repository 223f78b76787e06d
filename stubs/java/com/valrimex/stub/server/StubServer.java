package com.valrimex.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valrimex.xql.vo.Clock;
import com.valrimex.xql.vo.Comment;
import com.valrimex.xql.vo.Dongtai;
import com.valrimex.xql.vo.Image;
import com.valrimex.xql.vo.MemorialDay;
import com.valrimex.xql.vo.PositionRecord;
import com.valrimex.xql.vo.Token;
import com.valrimex.xql.vo.Users;
import com.valrimex.xql.vo.UsersPhoto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the app's backend server, which can't be had: a small in-memory HTTP server (JDK
 * com.sun.net.httpserver + Gson) doing the real work of every call the app makes, optionally seeded
 * from a JSON file (see {@link StubData}). Routes:
 * <ul>
 * <li>{@code POST api/<method>} (form fields) - the app's backend (com.valrimex.xql.util.DataService);
 * the body of the answer is the result as JSON.</li>
 * <li>{@code POST pay/<method>} - the pay backend (com.valrimex.payapi.util.DataService): config with an
 * RSA key made at start, order numbers. It is billing: nothing is ever marked paid.</li>
 * <li>{@code im/connect}, {@code im/send}, {@code im/poll} - the relay behind the RongIM stand-in.</li>
 * <li>{@code GET weather?city=} - live weather of a city from the seed data.</li>
 * <li>any other path - the object store that the OSS SDK talks to (PUT / GET / DELETE of the key).</li>
 * </ul>
 */
public class StubServer {

    private static final int DEFAULT_PORT = 18080;
    /** Calls that also answer for a phone the server doesn't know. */
    private static final List<String> ANONYMOUS = Arrays.asList("active", "getUsers", "getpositionlist", "listnear",
            "getShopList", "getProdList", "fankui");

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").disableHtmlEscaping().create();
    private final Random random = new Random();
    /** The in-memory store; tests may read it or change it between requests. */
    public final StubData data;
    /** Object store: key -> content. */
    public final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> inbox = new HashMap<>();
    private final String rsaPrivateKey;
    private HttpServer server;
    private String base;
    private long nextId = 1000;

    public StubServer(File seedJsonOrNull) throws IOException {
        if (seedJsonOrNull == null) {
            data = new StubData();
        } else {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(seedJsonOrNull), "UTF-8")) {
                data = gson.fromJson(reader, StubData.class);
            }
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsaPrivateKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        for (Users user : data.users) {
            prepare(user);
        }
        for (Clock clock : data.clocks) {
            clock.setId(clock.getId() == null ? nextId++ : clock.getId());
        }
        for (MemorialDay day : data.memorialDays) {
            day.setId(day.getId() == null ? nextId++ : day.getId());
        }
        for (UsersPhoto photo : data.photos) {
            photo.setId(photo.getId() == null ? nextId++ : photo.getId());
            photo.setCommentList(photo.getCommentList() == null ? new ArrayList<Comment>() : photo.getCommentList());
        }
        for (Dongtai d : data.dongtai) {
            d.setId(d.getId() == null ? nextId++ : d.getId());
        }
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", new byte[0]);
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Args: [port, default 18080] [seed file, default stubs/data/demo.json]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File seed = new File(args.length > 1 ? args[1] : "stubs/data/demo.json");
        new StubServer(seed.exists() ? seed : null).start(port);
        System.out.println("stub server on port " + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String method = exchange.getRequestMethod();
        byte[] body = read(exchange.getRequestBody());
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(method)) {
            params.putAll(form(new String(body, "UTF-8")));
        }
        if (path.startsWith("api/")) {
            sendJson(exchange, 200, api(path.substring(4), params));
        } else if (path.startsWith("pay/")) {
            sendJson(exchange, 200, pay(path.substring(4), params));
        } else if (path.equals("im/connect")) {
            String imei = data.tokens.get(params.get("token"));
            sendJson(exchange, imei == null ? 404 : 200, Collections.singletonMap("userId", imei));
        } else if (path.equals("im/send")) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("senderUserId", params.get("from"));
            message.put("targetId", params.get("to"));
            message.put("objectName", params.get("objectName"));
            message.put("content", params.get("content"));
            message.put("sentTime", System.currentTimeMillis());
            inbox.computeIfAbsent(params.get("to"), k -> new ArrayList<>()).add(message);
            sendJson(exchange, 200, Collections.singletonMap("code", 0));
        } else if (path.equals("im/poll")) {
            List<Map<String, Object>> messages = inbox.remove(params.get("userId"));
            sendJson(exchange, 200, messages == null ? new ArrayList<>() : messages);
        } else if (path.equals("weather")) {
            Map<String, String> weather = null;
            for (Map<String, String> w : data.weather) {
                weather = w.get("city").equals(params.get("city")) ? w : weather;
            }
            sendJson(exchange, weather == null ? 404 : 200, weather);
        } else if ("PUT".equals(method)) {
            // The body is stored under the path, and the answer is an empty 200 without the ETag
            // header that OSS sends back for a put; request headers such as the content type are
            // not kept.
            objects.put(path, body);
            send(exchange, 200, "text/plain", new byte[0]);
        } else if ("DELETE".equals(method)) {
            // Deleting a key that is not stored answers 404 here, while OSS answers 204 for a
            // missing object just as for one that existed.
            send(exchange, objects.remove(path) == null ? 404 : 204, "text/plain", new byte[0]);
        } else if (objects.containsKey(path)) {
            // The content type is guessed from the key's ending (png, else jpeg), while OSS
            // answers with the content type given when the object was stored.
            send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", objects.get(path));
        } else {
            // A missing key gets an empty 404 here, whereas OSS sends an XML error body with a
            // NoSuchKey code.
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * The app's backend. Param "imei" is the calling phone (for getUsers and getpositionlist the user asked
     * about); ints answer 0 for success, saveClock / saveMemorialDay the id.
     */
    private Object api(String method, Map<String, String> p) {
        String imei = p.get("imei");
        Users me = user(imei);
        if (me != null && !method.equals("getUsers") && !method.equals("getpositionlist")) {
            me.setAlivetime(new Date());
        }
        if (me == null && !ANONYMOUS.contains(method)) {
            return method.equals("gettoken") ? null : method.startsWith("get") ? new ArrayList<>() : 1;
        }
        switch (method) {
            case "active":
                if (imei == null) {
                    return null;
                } else if (me == null) {
                    me = new Users();
                    me.setImei(imei);
                    data.users.add(me);
                    prepare(me);
                }
                return withDistance(me);
            case "getUsers":
                return me == null ? null : withDistance(me);
            case "saveuser":
                Users edited = gson.fromJson(p.get("json"), Users.class);
                me.setName(edited.getName());
                me.setMobile(edited.getMobile());
                me.setSex(edited.getSex());
                me.setBirthday(edited.getBirthday());
                me.setQianming(edited.getQianming());
                return 0;
            case "upHeadSuccess":
                me.setAvatar(base + "head/" + imei + ".jpg");
                return 0;
            case "gettoken":
                Token token = new Token();
                token.setUserId(imei);
                for (Map.Entry<String, String> entry : data.tokens.entrySet()) {
                    token.setToken(entry.getValue().equals(imei) ? entry.getKey() : token.getToken());
                }
                if (token.getToken() == null) {
                    token.setToken(UUID.randomUUID().toString());
                    data.tokens.put(token.getToken(), imei);
                }
                return token;
            case "invite":
                Users friend = null;
                for (Users u : data.users) {
                    friend = u.getCode().equals(p.get("code")) ? u : friend;
                }
                if (friend == null || friend == me || me.getFriendImei() != null || friend.getFriendImei() != null) {
                    return 1;
                }
                Date now = new Date();
                me.setFriendImei(friend.getImei());
                me.setTime(now);
                friend.setFriendImei(imei);
                friend.setTime(now);
                return 0;
            case "clearrelation":
                Users partner = user(me.getFriendImei());
                if (partner == null) {
                    return 1;
                }
                partner.setFriendImei(null);
                partner.setTime(null);
                me.setFriendImei(null);
                me.setTime(null);
                return 0;
            case "changeonline":
                me.setOnline(Long.valueOf(p.get("online")));
                return 0;
            case "listnear":
                return listnear(me, p);
            case "getpositionlist":
                List<PositionRecord> positions = new ArrayList<>(data.positions.getOrDefault(imei, new ArrayList<>()));
                positions.sort(Comparator.comparing(PositionRecord::getTime).reversed());
                return page(positions, p);
            case "getMyClock":
                List<Clock> clocks = new ArrayList<>();
                for (Clock c : data.clocks) {
                    if (ofCouple(me, c.getImei())) {
                        clocks.add(c);
                    }
                }
                return page(clocks, p);
            case "saveClock":
                Clock clock = gson.fromJson(p.get("json"), Clock.class);
                if (clock.getId() != null) {
                    for (Clock c : data.clocks) {
                        if (c.getId().equals(clock.getId()) && c.getImei().equals(imei)) {
                            c.setTime(clock.getTime());
                            c.setBeizhu(clock.getBeizhu());
                            c.setOpen(clock.isOpen());
                            return c.getId();
                        }
                    }
                    return -1;
                }
                clock.setId(nextId++);
                clock.setImei(imei);
                data.clocks.add(clock);
                addDongtai(imei, "0", clock.getBeizhu(), clock.getTime(), null);
                return clock.getId();
            case "deleteClock":
                return data.clocks.removeIf(c -> c.getId().toString().equals(p.get("id")) && c.getImei().equals(imei)) ? 0 : 1;
            case "getMyMemorialDay":
                List<MemorialDay> days = new ArrayList<>();
                for (MemorialDay d : data.memorialDays) {
                    if (ofCouple(me, d.getImei())) {
                        days.add(d);
                    }
                }
                return page(days, p);
            case "saveMemorialDay":
                MemorialDay day = gson.fromJson(p.get("json"), MemorialDay.class);
                day.setId(nextId++);
                day.setImei(imei);
                data.memorialDays.add(day);
                addDongtai(imei, "1", day.getBeizhu(), day.getTime(), null);
                return day.getId();
            case "deleteMemorialDay":
                return data.memorialDays.removeIf(d -> d.getId().toString().equals(p.get("id")) && d.getImei().equals(imei)) ? 0 : 1;
            case "savephoto":
                UsersPhoto photo = new UsersPhoto();
                photo.setId(nextId++);
                photo.setUsers(me);
                photo.setBeizhu(p.get("beizhu"));
                photo.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                photo.setImages(gson.fromJson(p.get("json"), new TypeToken<List<Image>>() {
                }.getType()));
                photo.setCommentList(new ArrayList<Comment>());
                data.photos.add(photo);
                addDongtai(imei, "2", photo.getBeizhu(), photo.getTime(),
                        photo.getImages().isEmpty() ? null : photo.getImages().get(0).getUrl());
                return 0;
            case "getMyPhotos":
                List<UsersPhoto> photos = new ArrayList<>();
                for (UsersPhoto ph : data.photos) {
                    if (ofCouple(me, ph.getUsers().getImei())) {
                        ph.setUsers(user(ph.getUsers().getImei()));
                        photos.add(ph);
                    }
                }
                photos.sort(Comparator.comparing(UsersPhoto::getId).reversed());
                return page(photos, p);
            case "deletePhoto":
                return data.photos.removeIf(ph -> ph.getId().toString().equals(p.get("id")) && ph.getUsers().getImei().equals(imei)) ? 0 : 1;
            case "zan":
            case "comment":
                for (UsersPhoto ph : data.photos) {
                    if (ph.getId().toString().equals(p.get("id"))) {
                        if (method.equals("zan")) {
                            ph.setZan(ph.getZan() == null || ph.getZan().isEmpty() ? me.getName() : ph.getZan() + ";" + me.getName());
                        } else {
                            Comment comment = new Comment();
                            comment.setUsersName(me.getName());
                            comment.setComment(p.get("content"));
                            ph.getCommentList().add(0, comment);
                        }
                        return 0;
                    }
                }
                return 1;
            case "getDongtai":
                List<Dongtai> feed = new ArrayList<>();
                long lastId = p.get("id") == null ? 0 : Long.parseLong(p.get("id"));
                for (Dongtai d : data.dongtai) {
                    if (ofCouple(me, d.getImei()) && d.getId() > lastId) {
                        feed.add(d);
                    }
                }
                feed.sort(Comparator.comparing(Dongtai::getId).reversed());
                return feed;
            case "getShopList":
                return page(data.shops, p);
            case "getProdList":
                return page(data.products.getOrDefault(p.get("id"), new ArrayList<>()), p);
            case "fankui":
                data.feedback.add(imei + ":" + p.get("content"));
                return 0;
            default:
                return 1;
        }
    }

    /** Fills what a user needs: invite code, name, avatar URL, sex, online flag. */
    private void prepare(Users user) {
        while (user.getCode() == null) {
            String code = String.valueOf(100000 + random.nextInt(900000));
            boolean used = false;
            for (Users u : data.users) {
                used |= code.equals(u.getCode());
            }
            user.setCode(used ? null : code);
        }
        user.setName(user.getName() == null ? "用户" + user.getCode() : user.getName());
        user.setAvatar(user.getAvatar() == null ? base + "head/" + user.getImei() + ".jpg" : user.getAvatar());
        user.setSex(user.getSex() == null ? "0" : user.getSex());
        user.setOnline(user.getOnline() == null ? 1L : user.getOnline());
        user.setAlivetime(user.getAlivetime() == null ? new Date() : user.getAlivetime());
    }

    private Users user(String imei) {
        for (Users u : data.users) {
            if (u.getImei().equals(imei)) {
                return u;
            }
        }
        return null;
    }

    private boolean ofCouple(Users me, String imei) {
        return me.getImei().equals(imei) || imei.equals(me.getFriendImei());
    }

    /** The user with its distance to the partner (0 when either position is unknown). */
    private Users withDistance(Users user) {
        Users partner = user(user.getFriendImei());
        user.setDistance(partner == null || partner.getLat() == null || user.getLat() == null ? 0.0
                : km(user.getLat(), user.getLng(), partner.getLat(), partner.getLng()));
        return user;
    }

    /** Other users with a position, nearest to (lat, lng) first, filtered by sex and last activity. */
    private List<Users> listnear(Users me, Map<String, String> p) {
        double lat = p.get("lat") != null ? Double.parseDouble(p.get("lat")) : me.getLat() != null ? me.getLat() : 0;
        double lng = p.get("lng") != null ? Double.parseDouble(p.get("lng")) : me.getLng() != null ? me.getLng() : 0;
        List<Users> near = new ArrayList<>();
        for (Users u : data.users) {
            if (u == me || u.getLat() == null || u.getLng() == null
                    || (p.get("sex") != null && !p.get("sex").equals(u.getSex()))
                    || (p.get("time") != null && System.currentTimeMillis() - u.getAlivetime().getTime() > Long.parseLong(p.get("time")))) {
                continue;
            }
            Users copy = gson.fromJson(gson.toJson(u), Users.class);
            copy.setDistance(km(lat, lng, u.getLat(), u.getLng()));
            near.add(copy);
        }
        near.sort(Comparator.comparing(Users::getDistance));
        return page(near, p);
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void addDongtai(String imei, String type, String content, String time, String url) {
        Dongtai d = new Dongtai();
        d.setId(nextId++);
        d.setImei(imei);
        d.setType(type);
        d.setContent(content);
        d.setTime(time);
        d.setUrl(url);
        data.dongtai.add(d);
    }

    /** Page "page" (from 1) of "size" items. */
    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int size = Integer.parseInt(p.get("size"));
        int from = Math.min(all.size(), (Integer.parseInt(p.get("page")) - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** The pay backend. */
    private Object pay(String method, Map<String, String> p) {
        switch (method) {
            case "getconfig":
                Map<String, String> config = new LinkedHashMap<>();
                config.put("paytype", data.paytype);
                config.put("SERVERPAYURL", base + "pay/notify");
                config.put("PARTNER", "2088000000000000");
                config.put("SELLER", "pay@xql.example");
                config.put("RSA_PRIVATE", rsaPrivateKey);
                config.put("wxappid", "wx0000000000000000");
                return config;
            case "chongzhi":
                Map<String, String> order = new LinkedHashMap<>(p);
                order.put("orderNo", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (nextId++));
                order.put("paid", "false");
                data.orders.add(order);
                return order.get("orderNo");
            default:
                // notifywpay / notify: recorded, never marks anything paid
                data.orders.add(new LinkedHashMap<>(p));
                return 0;
        }
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void sendJson(HttpExchange exchange, int status, Object result) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(result).getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
