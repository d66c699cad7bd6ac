// Stand-in for the provider's VPN HTTP API (the server ApiClient talks to), used by the tests and
// the README's start: a small HTTP server on 127.0.0.1 with in-memory accounts, devices, invites,
// invoices, access keys and card payments. It holds no access key, no paid invoice and no admin
// device of its own; only a test's own call to the public methods below adds or grants them.
package app.vpn.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request runs through the synchronized handle, which first spends any failure armed by
 * failNext, then parses the JSON body and dispatches on the "METHOD path" string in route; a
 * Failure becomes its status with an {"error":{"code":...}} body, a JSON or argument error becomes
 * 400 request_invalid, and a null result becomes 204. Handlers and the synchronized test controls
 * share the in-memory maps under the instance lock. An account's first listed device counts as its
 * owner, and list order decides which devices fit the limit of 5, or 10 while a device pack runs.
 * start must precede baseUrl and stop.
 */
public final class ApiStandIn {
    private static final String BASE = "/vpn-api";
    private static final String PAIRING_ALPHABET = "23456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final String AUTO_SERVER = "nl-ams";
    // id, name, location, country code
    private static final String[][] SERVERS = {
            {"nl-ams", "Amsterdam", "Netherlands, Amsterdam", "NL"},
            {"de-fra", "Frankfurt", "Germany, Frankfurt", "DE"},
            {"fi-hel", "Helsinki", "Finland, Helsinki", "FI"},
    };
    private static final String[] OFFER_CODES = {"month", "quarter", "year"};
    // days, price in roubles, discount percent, in the order of OFFER_CODES
    private static final int[][] OFFER_TERMS = {{30, 299, 0}, {90, 799, 10}, {365, 2690, 25}};
    private static final long DAY = 86400L;

    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Set<String> revokedTokens = new HashSet<>();
    private final Map<String, Invite> invites = new HashMap<>();
    private final Map<String, Invoice> invoices = new HashMap<>();
    private final Map<String, AccessKey> accessKeys = new HashMap<>();
    private final Map<String, CardPayment> cardPayments = new LinkedHashMap<>();
    private final Map<String, String> realityKeys = new HashMap<>();
    private final List<String> diagnostics = new ArrayList<>();
    private HttpServer server;
    private int failStatus;
    private String failCode;

    static final class Account {
        final String id;
        final List<Device> devices = new ArrayList<>();
        long subscriptionUntil, extraDevicesUntil, observedAt;
        String lastConfigRequestIp;

        Account(String id) {
            this.id = id;
        }
    }

    static final class Device {
        String ref, token, recoveryCode, installId, name, userId, password;
        Account account;
        boolean admin, peerConfigured;
        long createdAt, lastActiveAt;
    }

    static final class Invite {
        Account account;
        long expiresAt;
    }

    static final class Invoice {
        String id, status, offerCode;
        Account account;
        long expiresAt, subscriptionUntil, extraDevicesUntil;
    }

    static final class AccessKey {
        boolean admin, redeemed;
        int days;
    }

    static final class CardPayment {
        String id, offerCode, receiptData, status = "pending";
        Account account;
        long createdAt, processedAt;
    }

    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    public synchronized void start() throws IOException {
        for (String[] s : SERVERS) {
            realityKeys.put(s[0], token(32));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BASE + "/", this::handle);
        server.start();
    }

    /** Takes the network down: later requests fail to connect. */
    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    // --- test controls (no endpoint reaches these) ---

    /** The next request, whatever it is, is answered with this status and error code. */
    public synchronized void failNext(int status, String code) {
        failStatus = status;
        failCode = code;
    }

    public synchronized void addPromotionKey(String key, int days) {
        AccessKey accessKey = new AccessKey();
        accessKey.days = days;
        accessKeys.put(key, accessKey);
    }

    public synchronized void addAdminKey(String key) {
        AccessKey accessKey = new AccessKey();
        accessKey.admin = true;
        accessKeys.put(key, accessKey);
    }

    public synchronized void grantSubscription(String token, long untilEpochSeconds) {
        deviceOf(token).account.subscriptionUntil = untilEpochSeconds;
    }

    public synchronized void setAdmin(String token, boolean admin) {
        deviceOf(token).admin = admin;
    }

    /**
     * A pending invoice of the token's account for "month", "quarter", "year" or "device_pack_5"
     * (a device pack needs an account with a subscription, as the client checks).
     */
    public synchronized String createInvoice(String token, String offerCode) {
        Invoice invoice = new Invoice();
        invoice.id = hex(16);
        invoice.status = "active";
        invoice.offerCode = offerCode;
        invoice.account = deviceOf(token).account;
        invoice.expiresAt = now() + 3600L;
        invoices.put(invoice.id, invoice);
        return invoice.id;
    }

    /** Marks the invoice paid and extends the account's subscription or device pack. */
    public synchronized void markInvoicePaid(String invoiceId) {
        Invoice invoice = invoices.get(invoiceId);
        Account account = invoice.account;
        if ("device_pack_5".equals(invoice.offerCode)) {
            account.extraDevicesUntil = Math.max(now(), account.extraDevicesUntil) + 30 * DAY;
            invoice.extraDevicesUntil = account.extraDevicesUntil;
        } else {
            account.subscriptionUntil = Math.max(now(), account.subscriptionUntil) + offer(invoice.offerCode)[0] * DAY;
            invoice.subscriptionUntil = account.subscriptionUntil;
        }
        invoice.status = "paid";
    }

    public synchronized void markInvoiceExpired(String invoiceId) {
        invoices.get(invoiceId).status = "expired";
    }

    /** A pending card payment of the token's account for an offer, for the admin list. */
    public synchronized String addCardPayment(String token, String offerCode, String receiptData) {
        CardPayment payment = new CardPayment();
        payment.id = hex(16);
        payment.offerCode = offerCode;
        payment.receiptData = receiptData;
        payment.account = deviceOf(token).account;
        payment.createdAt = now();
        cardPayments.put(payment.id, payment);
        return payment.id;
    }

    /** The startup diagnostics that devices have sent. */
    public synchronized List<String> diagnostics() {
        return new ArrayList<>(diagnostics);
    }

    // --- HTTP ---

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            if (failStatus != 0) {
                Failure failure = new Failure(failStatus, failCode);
                failStatus = 0;
                throw failure;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject in = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath().substring(BASE.length());
            if ("GET /v1/diagnostics/download".equals(exchange.getRequestMethod() + " " + path)) {
                auth(exchange);
                byte[] payload = new byte[256 * 1024];
                random.nextBytes(payload);
                exchange.sendResponseHeaders(200, payload.length);
                try (OutputStream stream = exchange.getResponseBody()) {
                    stream.write(payload);
                }
                return;
            }
            out = route(exchange, exchange.getRequestMethod() + " " + path, path, in);
        } catch (Failure failure) {
            status = failure.status;
            out = error(failure.getMessage());
        } catch (JSONException | IllegalArgumentException error) {
            status = 400;
            out = error("request_invalid");
        }
        if (out == null) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    private JSONObject route(HttpExchange exchange, String route, String path, JSONObject in) throws JSONException {
        switch (route) {
            case "POST /v1/devices":
                return register(in);
            case "POST /v1/devices/recover":
                return recover(in);
            case "GET /v1/devices":
                return listDevices(owner(exchange));
            case "GET /v1/session":
                return session(exchange, auth(exchange));
            case "POST /v1/device-invites":
                return createInvite(owner(exchange));
            case "POST /v1/device-invites/redeem":
                return redeemInvite(auth(exchange), in.getString("pairingCode"));
            case "GET /v1/servers":
                return servers();
            case "POST /v1/config":
                return config(exchange, auth(exchange), in);
            case "GET /v1/diagnostics/ping":
                auth(exchange);
                return null;
            case "POST /v1/diagnostics/xray-startup":
                auth(exchange);
                String diagnostic = in.getString("diagnostic");
                if (!diagnostic.matches("[A-Za-z0-9 .,:;_()\\[\\]{}=\\-]{1,240}")) {
                    throw new Failure(400, "diagnostic_invalid");
                }
                diagnostics.add(diagnostic);
                return null;
            case "POST /v1/checkout/sessions":
                auth(exchange);
                String plan = in.getString("planCode");
                if (!plan.matches("month|quarter|year|extra_devices_5")) {
                    throw new Failure(400, "request_invalid");
                }
                return new JSONObject().put("checkoutUrl", "https://portal.example/renew?plan=" + plan + "#checkout=" + token(32));
            case "POST /v1/access-keys/redeem":
                return redeemKey(auth(exchange), in);
            case "GET /v1/admin/status":
                admin(exchange);
                return new JSONObject().put("adminEnabled", true);
            case "GET /v1/admin/metrics":
                admin(exchange);
                return metrics();
            case "GET /v1/admin/card-payments":
                admin(exchange);
                return cardPayments();
            case "GET /v1/admin/users":
                admin(exchange);
                return users(query(exchange));
            default:
                break;
        }
        if (route.startsWith("DELETE /v1/devices/")) {
            return deleteDevice(owner(exchange), path.substring("/v1/devices/".length()));
        }
        if (route.startsWith("GET /v1/invoices/")) {
            return invoice(auth(exchange), path.substring("/v1/invoices/".length()));
        }
        if (route.matches("POST /v1/admin/card-payments/[^/]+/action")) {
            admin(exchange);
            return cardPaymentAction(path.split("/")[4], in.getString("action"));
        }
        throw new Failure(404, "not_found");
    }

    private JSONObject register(JSONObject in) throws JSONException {
        Account account = new Account(hex(12));
        accounts.add(account);
        Device device = newDevice(account, canonicalInstallId(in.getString("installId")), deviceName(in));
        return new JSONObject().put("accessToken", device.token).put("recoveryCode", device.recoveryCode);
    }

    private JSONObject recover(JSONObject in) throws JSONException {
        String code = in.getString("recoveryCode");
        String installId = canonicalInstallId(in.getString("installId"));
        String name = deviceName(in);
        for (Device device : devices.values()) {
            if (device.recoveryCode.equals(code)) {
                // The new install takes the device over; the old token stops working.
                devices.remove(device.token);
                device.token = token(32);
                device.installId = installId;
                device.name = name;
                devices.put(device.token, device);
                return new JSONObject().put("accessToken", device.token);
            }
        }
        throw new Failure(404, "recovery_code_invalid");
    }

    private JSONObject listDevices(Device current) throws JSONException {
        Account account = current.account;
        JSONArray list = new JSONArray();
        for (Device device : account.devices) {
            JSONObject item = new JSONObject()
                    .put("deviceRef", device.ref)
                    .put("current", device == current)
                    .put("owner", device == account.devices.get(0))
                    .put("deviceName", device.name)
                    .put("access", access(device))
                    .put("createdAt", device.createdAt);
            if (device.lastActiveAt > 0) item.put("lastActiveAt", device.lastActiveAt);
            list.put(item);
        }
        return plan(account, new JSONObject().put("devices", list));
    }

    private JSONObject deleteDevice(Device owner, String ref) throws JSONException {
        for (Device device : owner.account.devices) {
            if (device.ref.equals(ref)) {
                if (device == owner) throw new Failure(400, "request_invalid");
                owner.account.devices.remove(device);
                devices.remove(device.token);
                revokedTokens.add(device.token);
                return null;
            }
        }
        throw new Failure(404, "device_not_found");
    }

    private JSONObject session(HttpExchange exchange, Device device) throws JSONException {
        Account account = device.account;
        boolean active = active(account);
        JSONArray offers = new JSONArray();
        for (String code : OFFER_CODES) {
            int[] terms = offer(code);
            offers.put(new JSONObject()
                    .put("code", code)
                    .put("amountRub", terms[1] + ".00")
                    .put("durationDays", terms[0])
                    .put("discountPercent", terms[2]));
        }
        return new JSONObject()
                .put("subscriptionActive", active)
                .put("subscriptionUntil", account.subscriptionUntil)
                .put("plan", new JSONObject().put("tier", active ? "plus" : "free"))
                .put("paymentProviders", new JSONArray().put("yookassa").put("crypto_bot"))
                .put("peerConfigured", device.peerConfigured)
                .put("networkAddress", exchange.getRemoteAddress().getAddress().getHostAddress())
                .put("offers", offers)
                .put("devicePlan", devicePlan(device));
    }

    private JSONObject createInvite(Device owner) throws JSONException {
        checkRoom(owner.account);
        StringBuilder code = new StringBuilder();
        for (int index = 0; index < 20; index++) {
            if (index > 0 && index % 4 == 0) code.append('-');
            code.append(PAIRING_ALPHABET.charAt(random.nextInt(PAIRING_ALPHABET.length())));
        }
        Invite invite = new Invite();
        invite.account = owner.account;
        invite.expiresAt = now() + 600L;
        invites.put(code.toString(), invite);
        return new JSONObject().put("pairingCode", code.toString()).put("expiresAt", invite.expiresAt);
    }

    private JSONObject redeemInvite(Device device, String code) throws JSONException {
        Invite invite = invites.get(code);
        if (invite == null || invite.expiresAt <= now() || invite.account.devices.isEmpty()) {
            throw new Failure(404, "pairing_code_invalid");
        }
        if (invite.account == device.account) throw new Failure(409, "device_already_joined");
        checkRoom(invite.account);
        invites.remove(code);
        // The device leaves its own account (an emptied account goes) and joins the inviter's.
        device.account.devices.remove(device);
        if (device.account.devices.isEmpty()) accounts.remove(device.account);
        device.account = invite.account;
        invite.account.devices.add(device);
        return new JSONObject()
                .put("joined", true)
                .put("subscriptionUntil", invite.account.subscriptionUntil)
                .put("devicePlan", devicePlan(device));
    }

    private JSONObject servers() throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] s : SERVERS) {
            list.put(new JSONObject().put("id", s[0]).put("name", s[1]).put("location", s[2]).put("countryCode", s[3]));
        }
        return new JSONObject().put("automaticServerId", AUTO_SERVER).put("servers", list);
    }

    private JSONObject config(HttpExchange exchange, Device device, JSONObject in) throws JSONException {
        String serverId = in.getString("serverId");
        if (!"xray".equals(in.getString("transport"))) throw new Failure(400, "request_invalid");
        if ("auto".equals(serverId)) serverId = AUTO_SERVER;
        if (!realityKeys.containsKey(serverId)) throw new Failure(404, "server_unavailable");
        if (!active(device.account)) throw new Failure(402, "subscription_required");
        if (!"active".equals(access(device))) throw new Failure(403, "device_slot_inactive");
        device.peerConfigured = true;
        device.account.lastConfigRequestIp = exchange.getRemoteAddress().getAddress().getHostAddress();
        device.account.observedAt = now();
        String host = serverId + ".proxy.example";
        return new JSONObject()
                .put("transport", "xray")
                .put("websocketLink", "vless://" + device.userId + "@proxy.example:443?security=tls&type=ws"
                        + "&encryption=none&fp=edge&sni=proxy.example&host=proxy.example&path=/edge-" + serverId)
                .put("vlessLink", "vless://" + device.userId + "@" + host + ":443?security=reality&type=tcp"
                        + "&encryption=none&fp=edge&sni=" + host + "&pbk=" + realityKeys.get(serverId)
                        + "&sid=" + device.ref.substring(4, 12) + "&flow=xtls-rprx-vision")
                .put("trojanLink", "trojan://" + device.password + "@" + host + ":8443?security=tls&type=tcp"
                        + "&fp=edge&sni=" + host)
                .put("subscriptionUntil", device.account.subscriptionUntil);
    }

    private JSONObject redeemKey(Device device, JSONObject in) throws JSONException {
        if (!device.installId.equals(canonicalInstallId(in.getString("installId")))) {
            throw new Failure(400, "request_invalid");
        }
        AccessKey key = accessKeys.get(in.getString("key"));
        if (key == null) throw new Failure(400, "access_key_invalid");
        if (key.admin) {
            device.admin = true;
            return new JSONObject().put("kind", "admin").put("adminEnabled", true);
        }
        if (key.redeemed) throw new Failure(409, "promotion_already_redeemed");
        key.redeemed = true;
        Account account = device.account;
        account.subscriptionUntil = Math.max(now(), account.subscriptionUntil) + key.days * DAY;
        return new JSONObject().put("kind", "promotion").put("activated", true).put("subscriptionUntil", account.subscriptionUntil);
    }

    private JSONObject invoice(Device device, String id) throws JSONException {
        Invoice invoice = invoices.get(id);
        if (invoice == null || invoice.account != device.account) throw new Failure(404, "invoice_not_found");
        if ("active".equals(invoice.status) && invoice.expiresAt <= now()) invoice.status = "expired";
        boolean pack = "device_pack_5".equals(invoice.offerCode);
        JSONObject out = new JSONObject()
                .put("paymentId", invoice.id)
                .put("status", invoice.status)
                .put("amountRub", pack ? "100.00" : offer(invoice.offerCode)[1] + ".00")
                .put("productCode", pack ? "device_pack_5" : "subscription")
                .put("offerCode", invoice.offerCode)
                .put("durationDays", pack ? 30 : offer(invoice.offerCode)[0])
                .put("providerCode", "crypto_bot")
                .put("subscriptionUntil", pack ? invoice.account.subscriptionUntil : invoice.subscriptionUntil)
                .put("extraDevicesUntil", invoice.extraDevicesUntil);
        if ("active".equals(invoice.status)) {
            out.put("payUrl", "https://pay.crypt.bot/invoice/" + invoice.id).put("expiresAt", invoice.expiresAt);
        }
        return out;
    }

    private JSONObject metrics() throws JSONException {
        double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        int processors = Runtime.getRuntime().availableProcessors();
        Runtime runtime = Runtime.getRuntime();
        File root = new File("/");
        long now = now();
        int active = 0;
        for (Device device : devices.values()) {
            if (device.lastActiveAt >= now - 60) active++;
        }
        return new JSONObject()
                .put("cpuPercent", Math.min(100.0, Math.max(0.0, load) * 100.0 / processors))
                .put("memoryPercent", (runtime.totalMemory() - runtime.freeMemory()) * 100.0 / runtime.maxMemory())
                .put("diskPercent", root.getTotalSpace() == 0 ? 0.0 : (root.getTotalSpace() - root.getUsableSpace()) * 100.0 / root.getTotalSpace())
                .put("activeDevices60s", active)
                .put("loadAverage", new JSONArray().put(Math.max(0.0, load)))
                .put("timestamp", now);
    }

    private JSONObject cardPayments() throws JSONException {
        JSONArray list = new JSONArray();
        for (CardPayment payment : cardPayments.values()) {
            int[] terms = offer(payment.offerCode);
            JSONObject item = new JSONObject()
                    .put("paymentId", payment.id)
                    .put("accountId", payment.account.id)
                    .put("productCode", "subscription")
                    .put("productTitle", "Subscription, " + terms[0] + " days")
                    .put("amountRub", terms[1])
                    .put("receiptData", payment.receiptData)
                    .put("status", payment.status)
                    .put("createdAt", payment.createdAt);
            if (payment.processedAt > 0) item.put("processedAt", payment.processedAt);
            list.put(item);
        }
        return new JSONObject().put("payments", list);
    }

    private JSONObject cardPaymentAction(String id, String action) throws JSONException {
        CardPayment payment = cardPayments.get(id);
        if (payment == null) throw new Failure(404, "payment_not_found");
        if (!action.equals("approve") && !action.equals("reject")) throw new Failure(400, "request_invalid");
        if (!"pending".equals(payment.status)) throw new Failure(409, "payment_already_processed");
        if (action.equals("approve")) {
            Account account = payment.account;
            account.subscriptionUntil = Math.max(now(), account.subscriptionUntil) + offer(payment.offerCode)[0] * DAY;
        }
        payment.status = action.equals("approve") ? "approved" : "rejected";
        payment.processedAt = now();
        return new JSONObject().put("ok", true);
    }

    private JSONObject users(Map<String, String> query) throws JSONException {
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        if (limit < 1 || limit > 50 || offset < 0) throw new Failure(400, "request_invalid");
        JSONArray list = new JSONArray();
        for (int index = offset; index < Math.min(accounts.size(), offset + limit); index++) {
            Account account = accounts.get(index);
            JSONObject item = new JSONObject()
                    .put("userRef", "usr_" + account.id)
                    .put("deviceName", account.devices.get(0).name)
                    .put("subscriptionActive", active(account))
                    .put("subscriptionUntil", account.subscriptionUntil);
            if (account.lastConfigRequestIp != null) {
                item.put("lastConfigRequestIp", account.lastConfigRequestIp).put("observedAt", account.observedAt);
            }
            list.put(item);
        }
        return new JSONObject().put("users", list).put("total", accounts.size());
    }

    // --- helpers ---

    private Device auth(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        if (revokedTokens.contains(token)) throw new Failure(401, "device_revoked");
        Device device = devices.get(token);
        if (device == null) throw new Failure(401, "unauthorized");
        device.lastActiveAt = now();
        return device;
    }

    private Device owner(HttpExchange exchange) {
        Device device = auth(exchange);
        if (device != device.account.devices.get(0)) throw new Failure(403, "device_owner_required");
        return device;
    }

    private Device admin(HttpExchange exchange) {
        Device device = auth(exchange);
        if (!device.admin || !device.installId.equalsIgnoreCase(String.valueOf(exchange.getRequestHeaders().getFirst("X-Welnenix-Install-Id")))) {
            throw new Failure(403, "admin_required");
        }
        return device;
    }

    private Device deviceOf(String token) {
        Device device = devices.get(token);
        if (device == null) throw new IllegalArgumentException("unknown token");
        return device;
    }

    private Device newDevice(Account account, String installId, String name) {
        Device device = new Device();
        device.ref = "dev_" + hex(10);
        device.token = token(32);
        device.recoveryCode = (hex(3) + "-" + hex(3) + "-" + hex(3) + "-" + hex(3)).toUpperCase(Locale.ROOT);
        device.installId = installId;
        device.name = name;
        device.userId = UUID.randomUUID().toString();
        device.password = hex(16);
        device.createdAt = now();
        device.account = account;
        account.devices.add(device);
        devices.put(device.token, device);
        return device;
    }

    private static String canonicalInstallId(String value) {
        String canonical = UUID.fromString(value).toString();
        if (!canonical.equalsIgnoreCase(value)) throw new IllegalArgumentException("install id");
        return canonical;
    }

    private static String deviceName(JSONObject in) throws JSONException {
        String name = in.getString("deviceName").trim();
        if (name.isEmpty() || name.length() > 80) throw new IllegalArgumentException("device name");
        return name;
    }

    private JSONObject devicePlan(Device device) throws JSONException {
        return plan(device.account, new JSONObject()
                .put("currentDeviceOwner", device == device.account.devices.get(0))
                .put("currentDeviceAccess", access(device)));
    }

    private JSONObject plan(Account account, JSONObject out) throws JSONException {
        boolean extra = account.extraDevicesUntil > now();
        return out.put("baseLimit", 5)
                .put("extraDevices", extra ? 5 : 0)
                .put("limit", limit(account))
                .put("used", account.devices.size())
                .put("extraDevicesUntil", account.extraDevicesUntil);
    }

    private int limit(Account account) {
        return account.extraDevicesUntil > now() ? 10 : 5;
    }

    /** Devices past the limit (in joining order) have no slot. */
    private String access(Device device) {
        return device.account.devices.indexOf(device) < limit(device.account) ? "active" : "device_slot_inactive";
    }

    private void checkRoom(Account account) {
        if (!active(account)) throw new Failure(402, "subscription_required");
        if (account.devices.size() >= limit(account)) throw new Failure(409, "device_limit_reached");
    }

    private boolean active(Account account) {
        return account.subscriptionUntil > now();
    }

    /** Days, price in roubles and discount of an offer code. */
    private static int[] offer(String code) {
        for (int index = 0; index < OFFER_CODES.length; index++) {
            if (OFFER_CODES[index].equals(code)) return OFFER_TERMS[index];
        }
        throw new IllegalArgumentException("unknown offer " + code);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> out = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                out.put(parts[0], parts.length == 2 ? parts[1] : "");
            }
        }
        return out;
    }

    private static JSONObject error(String code) {
        return new JSONObject(Map.of("error", Map.of("code", code)));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format("%02x", b));
        return out.toString();
    }

    private String token(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
