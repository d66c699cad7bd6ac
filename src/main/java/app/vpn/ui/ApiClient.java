/*
 * Client for a JSON-over-HTTPS backend covering sessions, device registration and pairing, server
 * lists, tunnel configs, invoices, checkout, admin views and speed tests. Most public calls build
 * an optional JSON body and pass it to sendRequest. sendRequest appends the path to baseUrl, sets
 * headers and the bearer token, caps the reply at 1 MiB and maps failures to ApiException codes.
 * Each reply is then checked field by field with the static require/optional helpers before a
 * result object is built. A field that breaks a rule rejects the whole reply with response_invalid
 * instead of yielding partial data. Speed tests bypass sendRequest and time raw GETs through
 * measureDownload.
 */
package app.vpn.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {

    /**
     * Prefix that every request path is appended to; paths begin with "/", so a trailing slash
     * here would produce a double slash.
     */
    public final String baseUrl;
    /**
     * Sent as the User-Agent header on every request from sendRequest and measureDownload.
     */
    public final String userAgent;

    public ApiClient() {
        // The user agent must be non-empty, at most 128 characters and free of CR or LF, because
        // it goes straight into an HTTP header line.
        if ("ExampleVPN/1.3.56 (76)".isEmpty() ||
                "ExampleVPN/1.3.56 (76)".length() > 128 ||
                "ExampleVPN/1.3.56 (76)".indexOf('\r') >= 0 ||
                "ExampleVPN/1.3.56 (76)".indexOf('\n') >= 0) {
            throw new IllegalArgumentException("invalid_user_agent");
        }
        // The base URL can be overridden by a system property; otherwise the built-in HTTPS
        // endpoint is used.
        baseUrl = System.getProperty("welnenix.api.base", "https://vpn.example/vpn-api");
        userAgent = "ExampleVPN/1.3.56 (76)";
    }

    // Also serves as a plain pair of strings, see registerDevice.
    public ApiClient(String baseUrl, String userAgent) {
        this.baseUrl = baseUrl;
        this.userAgent = userAgent;
    }

    /**
     * Returns the service's resource percentages and device count, plus the round-trip time this
     * client measured for the call.
     */
    public Metrics getMetrics(String token, String installId) throws ApiException {
        long startTime = System.currentTimeMillis();
        JSONObject response = sendRequest("GET", "/v1/admin/metrics", token, null, normalizeInstallId(installId));
        // Wall-clock time can step backwards between the two readings, so a negative difference is
        // clamped to 0.
        long latencyMs = Math.max(0L, System.currentTimeMillis() - startTime);

        JSONArray loadAvg = response.optJSONArray("loadAverage");
        List<Double> cpuPercentList = new ArrayList<>();
        if (loadAvg != null) {
            for (int i = 0; i < loadAvg.length(); i++) {
                cpuPercentList.add(loadAvg.optDouble(i, 0.0));
            }
        }

        // Missing or non-numeric fields fall back to 0 instead of failing, unlike the strict
        // helpers used elsewhere.
        double cpu = response.optDouble("cpuPercent", 0.0);
        double mem = response.optDouble("memoryPercent", 0.0);
        double disk = response.optDouble("diskPercent", 0.0);
        int activeDevices = response.optInt("activeDevices60s", 0);
        Collections.unmodifiableList(cpuPercentList);
        response.optLong("timestamp", 0L);

        return new Metrics(
                cpu,
                mem,
                disk,
                activeDevices,
                latencyMs
        );
    }

    /**
     * Admin list of card payments; a reply without the payments array yields an empty list rather
     * than an error.
     */
    public List<AdminCardPayment> listCardPayments(String token, String installId) throws ApiException {
        JSONObject response = sendRequest("GET", "/v1/admin/card-payments", token, null, normalizeInstallId(installId));
        JSONArray entries = response.optJSONArray("payments");
        if (entries == null) {
            return Collections.emptyList();
        }
        List<AdminCardPayment> result = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.optJSONObject(i);
            // Entries that are not JSON objects are skipped, whereas the other list parsers in
            // this class reject the whole reply for them.
            if (item != null) {
                String paymentId = requireString(item, "paymentId");
                // accountId and productCode are not stored, but each must still be a non-blank
                // string or the reply is rejected.
                requireString(item, "accountId");
                requireString(item, "productCode");
                String productTitle = requireString(item, "productTitle");
                // A missing or non-numeric amount becomes 0.
                int amountRub = item.optInt("amountRub", 0);
                String receiptData = requireString(item, "receiptData");
                String status = requireString(item, "status");
                long createdAt = requireNonNegativeLong(item, "createdAt");
                if (!item.isNull("processedAt")) {
                    item.optLong("processedAt");
                }
                result.add(new AdminCardPayment(
                        paymentId,
                        productTitle,
                        amountRub,
                        receiptData,
                        status,
                        createdAt
                ));
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Sends an admin action for one payment and reports the service's ok flag, which defaults to
     * false if absent.
     */
    public boolean actionCardPayment(String token, String installId, String paymentId, String action) throws ApiException {
        // The id must be exactly 32 lowercase hex digits, which also keeps the id from injecting
        // extra path segments into the URL built next. A null paymentId is not checked before this
        // call.
        if (!paymentId.matches("[0-9a-f]{32}")) {
            throw new ApiException("request_invalid", 0);
        }
        String path = "/v1/admin/card-payments/" + paymentId + "/action";
        JSONObject body = new JSONObject();
        try {
            body.put("action", action);
        } catch (JSONException error) {
            throw new ApiException(0, "request_invalid", error);
        }
        JSONObject response = sendRequest("POST", path, token, body, normalizeInstallId(installId));
        return response.optBoolean("ok", false);
    }

    /**
     * Fetches one page of at most 50 users starting at offset, which must lie between 0 and 10000.
     */
    public ProfileListPage fetchUserProfiles(String token, int offset, String installId) throws ApiException {
        if (offset < 0 || offset > 10000) {
            throw new ApiException("request_invalid", 0);
        }
        JSONObject response = sendRequest("GET", "/v1/admin/users?limit=50&offset=" + offset, token, null,
                normalizeInstallId(installId));
        JSONArray entries = response.optJSONArray("users");
        // A page larger than the requested limit of 50 is treated as malformed.
        if (entries == null || entries.length() > 50) {
            throw new ApiException("response_invalid", 0);
        }
        long total = requireNonNegativeLong(response, "total");
        // total is later narrowed to int, so it must fit in an int and cannot be smaller than the
        // number of entries already returned.
        if (total > Integer.MAX_VALUE || total < entries.length()) {
            throw new ApiException("response_invalid", 0);
        }
        List<AdminUser> result = new ArrayList<>();
        Set<String> refs = new HashSet<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.optJSONObject(i);
            if (item == null) {
                throw new ApiException("response_invalid", 0);
            }
            String userRef = requireString(item, "userRef");
            // The reference must be "usr_" followed by 4 to 76 characters from the given set.
            // refs.add returns false on a repeat, so two users with the same reference reject the
            // page.
            if (!userRef.matches("usr_[A-Za-z0-9_-]{4,76}") || !refs.add(userRef)) {
                throw new ApiException("response_invalid", 0);
            }
            String deviceName = requireString(item, "deviceName");
            validateDeviceName(deviceName);
            String ip = null;
            // A missing key and an explicit null both leave ip as null.
            if (item.has("lastConfigRequestIp") && !item.isNull("lastConfigRequestIp")) {
                Object rawIp = item.opt("lastConfigRequestIp");
                if (!(rawIp instanceof String)) {
                    throw new ApiException("response_invalid", 0);
                }
                ip = ((String) rawIp).trim();
                // 45 characters is the longest textual form of an IPv6 address, including an
                // embedded IPv4 tail.
                if (ip.length() > 45 || ip.isEmpty()) {
                    throw new ApiException("response_invalid", 0);
                }
                if (ip.indexOf(':') >= 0) {
                    // IPv6 literal: parsed without a name lookup
                    if (!ip.matches("[0-9A-Fa-f:.]+")) {
                        throw new ApiException("response_invalid", 0);
                    }
                    try {
                        // A string that parses as an address but not as IPv6 is rejected.
                        if (!(InetAddress.getByName(ip) instanceof Inet6Address)) {
                            throw new ApiException("response_invalid", 0);
                        }
                    } catch (UnknownHostException error) {
                        throw new ApiException(0, "response_invalid", error);
                    }
                } else {
                    // The limit of -1 keeps trailing empty parts, so "1.2.3.4." splits into 5
                    // parts and fails the count check.
                    String[] parts = ip.split("\\.", -1);
                    if (parts.length != 4) {
                        throw new ApiException("response_invalid", 0);
                    }
                    for (String part : parts) {
                        // Each octet must be 0 or a number without leading zeros no greater than
                        // 255. For example, "01" and "256" are both rejected, and an empty part
                        // from "1..2.3" fails the regex.
                        if (!part.matches("(?:0|[1-9][0-9]{0,2})") || Integer.parseInt(part) > 255) {
                            throw new ApiException("response_invalid", 0);
                        }
                    }
                }
            }
            Long observedAt = optionalLong(item, "observedAt");
            // The address and its observation time come together or not at all.
            if ((ip == null) != (observedAt == null)) {
                throw new ApiException("response_invalid", 0);
            }
            // An active subscription must carry a nonzero end time; an inactive one may have 0.
            boolean active = requireBoolean(item, "subscriptionActive");
            long until = requireNonNegativeLong(item, "subscriptionUntil");
            if (active && until == 0L) {
                throw new ApiException("response_invalid", 0);
            }
            result.add(new AdminUser(
                    userRef,
                    deviceName,
                    ip,
                    observedAt,
                    active,
                    until
            ));
        }
        // The cast is safe because total was bounded by Integer.MAX_VALUE above.
        return new ProfileListPage(Collections.unmodifiableList(result), (int) total);
    }

    /**
     * Performs one HTTP exchange and returns the parsed JSON object for a 2xx status. Network
     * failures become network_unavailable. Any other status becomes an ApiException carrying the
     * service's error.code, or service_unavailable when that code is absent.
     */
    public JSONObject sendRequest(String method, String path, String token, JSONObject body, String installId) throws ApiException {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(baseUrl + path);
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(22000);
            // Redirects are not followed, so a 3xx reply reaches the non-2xx branch below instead
            // of silently going to another host.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("User-Agent", userAgent);
            // A null token or installId omits the header entirely, which is how the
            // unauthenticated calls are made.
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (installId != null) {
                connection.setRequestProperty("X-Welnenix-Install-Id", installId);
            }

            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Fixed-length streaming sends the exact UTF-8 byte count as Content-Length
                // instead of buffering the body or using chunked encoding.
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(bytes);
                }
            }

            int status = connection.getResponseCode();
            // For status 400 and above the body comes from the error stream, which may be null;
            // readLimited turns null into an empty array.
            byte[] responseBytes = readLimited(status >= 400 ? connection.getErrorStream() : connection.getInputStream());

            JSONObject json;
            try {
                json = parseJson(responseBytes);
            } catch (JSONException cause) {
                // An unparsable body counts as a malformed reply only on success. On any other
                // status it is reported as the service being unavailable, still with the HTTP
                // status attached.
                throw new ApiException(
                        status,
                        status >= 200 && status < 300 ? "response_invalid" : "service_unavailable",
                        cause
                );
            }

            if (status < 200 || status >= 300) {
                JSONObject error = json.optJSONObject("error");
                // With no error object, or one without a code, the generic service_unavailable
                // code is used.
                String code = error == null ? "service_unavailable" : error.optString("code", "service_unavailable");
                throw new ApiException(code, status);
            }
            return json;
        } catch (ApiException error) {
            throw error;
        } catch (IOException error) {
            throw new ApiException(0, "network_unavailable", error);
        } finally {
            // disconnect runs on every path, including after an exception, releasing the
            // connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Requests a tunnel configuration for one server, or for "auto", and returns the three links
     * the reply must carry.
     */
    public XrayConfig getXrayConfig(String token, String serverId) throws ApiException {
        // Accepts "auto" or 1 to 32 lowercase letters, digits and hyphens with no hyphen at either
        // end. For example, "de-1" passes, while "-de" and "De1" fail.
        if (serverId == null || !serverId.matches("(?:auto|[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?)")) {
            throw new ApiException("server_unavailable", 0);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("transport", "xray");
            body.put("serverId", serverId);
        } catch (JSONException e) {
            throw new ApiException(0, "request_invalid", e);
        }
        JSONObject response = sendRequest("POST", "/v1/config", token, body, null);
        // The reply must echo the transport that was requested.
        if (!"xray".equals(response.optString("transport", ""))) {
            throw new ApiException("response_invalid", 0);
        }
        String primary = requireString(response, "websocketLink");
        String secondary = requireString(response, "vlessLink");
        String tertiary = requireString(response, "trojanLink");
        // The first two links must use the vless scheme and the third the trojan scheme; any other
        // scheme rejects the whole reply.
        if (!primary.startsWith("vless://") ||
                !secondary.startsWith("vless://") ||
                !tertiary.startsWith("trojan://")) {
            throw new ApiException("response_invalid", 0);
        }
        response.optLong("subscriptionUntil", 0L);
        return new XrayConfig(primary, secondary, tertiary, 2);
    }

    /**
     * Posts a short startup diagnostic together with the client version.
     */
    public void sendDiagnostic(String token, String diagnostic) throws ApiException {
        // The diagnostic must be 1 to 240 characters drawn from letters, digits, space and a small
        // set of punctuation, so it cannot carry newlines or quotes.
        if (!"1.3.56".matches("[A-Za-z0-9._-]{1,32}") ||
                diagnostic == null ||
                !diagnostic.matches("[A-Za-z0-9 .,:;_()\\[\\]{}=\\-]{1,240}")) {
            throw new ApiException("diagnostic_invalid", 0);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("clientVersion", "1.3.56");
            body.put("diagnostic", diagnostic);
        } catch (JSONException error) {
            throw new ApiException(0, "request_invalid", error);
        }
        sendRequest("POST", "/v1/diagnostics/xray-startup", token, body, null);
    }

    /**
     * Redeems an access key and reports which kind it turned out to be, with 1 for a promotion and
     * 2 for admin access.
     */
    public IdStamp redeemAccessKey(String token, String installId, String key) throws ApiException {
        // A null key becomes empty and is then rejected by XrayProfiles.isValidToken.
        String normalizedKey = key == null ? "" : key.trim();
        if (!XrayProfiles.isValidToken(normalizedKey)) {
            throw new ApiException("access_key_invalid", 0);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("key", normalizedKey);
            body.put("installId", normalizeInstallId(installId));
        } catch (JSONException error) {
            throw new ApiException(0, "request_invalid", error);
        }
        JSONObject response = sendRequest("POST", "/v1/access-keys/redeem", token, body, null);
        String kind = requireString(response, "kind");
        // A promotion reply must confirm activation with a nonzero subscription end, which becomes
        // the returned stamp.
        if ("promotion".equals(kind)) {
            boolean activated = requireBoolean(response, "activated");
            long subscriptionUntil = requireNonNegativeLong(response, "subscriptionUntil");
            if (!activated || subscriptionUntil == 0L) {
                throw new ApiException("response_invalid", 0);
            }
            return new IdStamp(1, subscriptionUntil);
        }
        // adminEnabled is read only when kind is admin. A false flag, or any other kind, falls
        // through to response_invalid.
        if ("admin".equals(kind) && requireBoolean(response, "adminEnabled")) {
            return new IdStamp(2, 0L);
        }
        throw new ApiException("response_invalid", 0);
    }

    /**
     * Fetches the public server list without a token or install id.
     */
    public ServerCatalog getServers() throws ApiException {
        JSONObject response = sendRequest("GET", "/v1/servers", null, null, null);
        String automaticServerId = requireString(response, "automaticServerId");
        JSONArray entries = response.optJSONArray("servers");
        // The list must hold between 1 and 64 servers.
        if (entries == null || entries.length() == 0 || entries.length() > 64) {
            throw new ApiException("response_invalid", 0);
        }
        List<Server> servers = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject item = entries.optJSONObject(index);
            if (item == null) {
                throw new ApiException("response_invalid", 0);
            }
            String serverId = requireString(item, "id");
            String name = requireString(item, "name");
            String location = requireString(item, "location");
            // Server ids follow the same pattern getXrayConfig accepts, apart from "auto". Names
            // are limited to 48 characters and locations to 64.
            if (!serverId.matches("[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?") ||
                    name.length() > 48 ||
                    location.length() > 64) {
                throw new ApiException("response_invalid", 0);
            }
            String baseUrl = item.optString("diagnosticsUrl", "").trim();
            // A non-empty diagnostics URL must pass normalizeBaseUrl or the whole catalogue is
            // rejected. The trimmed value is stored, not the result with its trailing slash
            // removed.
            if (!baseUrl.isEmpty()) {
                normalizeBaseUrl(baseUrl);
            }
            // The country code is upper-cased before the check, so "de" is stored as "DE". An
            // empty code is allowed.
            String countryCode = item.optString("countryCode", "").trim().toUpperCase(Locale.ROOT);
            if (!countryCode.isEmpty() && !countryCode.matches("[A-Z]{2}")) {
                throw new ApiException("response_invalid", 0);
            }
            item.optBoolean("recommended", false);
            Server entry = new Server(serverId, name, location, countryCode, baseUrl);
            // A repeated id rejects the catalogue, so ids stay unique.
            if (!ids.add(serverId)) {
                throw new ApiException("response_invalid", 0);
            }
            servers.add(entry);
        }
        // The automatic choice must name one of the listed servers.
        if (!ids.contains(automaticServerId)) {
            throw new ApiException("response_invalid", 0);
        }
        return new ServerCatalog(automaticServerId, 6, Collections.unmodifiableList(servers));
    }

    /**
     * Asks the service for a new pairing code and its expiry.
     */
    public BitTree createInvite(String token) throws ApiException {
        JSONObject response = sendRequest("POST", "/v1/device-invites", token, new JSONObject(), null);
        String code = requireString(response, "pairingCode");
        long expiresAt = readPositiveLong(response, "expiresAt");
        // The code must be five groups of four characters, joined by hyphens, from digits 2 to 9
        // and capital letters except I, L, O and U.
        if (!code.matches("[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}(?:-[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}){4}")) {
            throw new ApiException("response_invalid", 0);
        }
        return new BitTree(code, expiresAt, 0);
    }

    /**
     * Joins the account behind an invite code. It succeeds without a return value only if the
     * reply confirms the join and carries a valid device plan.
     */
    public void redeemInvite(String token, String inviteCode) throws ApiException {
        // The input is reformatted by XrayProfiles.formatKeyGroups first; a null result is
        // reported as an invalid pairing code.
        String code = XrayProfiles.formatKeyGroups(inviteCode);
        if (code == null || !code.matches("[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}(?:-[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}){4}")) {
            throw new ApiException("pairing_code_invalid", 0);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("pairingCode", code);
        } catch (JSONException e) {
            throw new ApiException(0, "request_invalid", e);
        }
        JSONObject response = sendRequest("POST", "/v1/device-invites/redeem", token, body, null);
        if (!requireBoolean(response, "joined")) {
            throw new ApiException("response_invalid", 0);
        }
        // The returned expiry and device plan are validated but not kept; a bad value still
        // rejects the call.
        readPositiveLong(response, "subscriptionUntil");
        JSONObject plan = response.optJSONObject("devicePlan");
        if (plan == null) {
            throw new ApiException("response_invalid", 0);
        }
        parseDevicePlan(plan, requireBoolean(plan, "currentDeviceOwner"), requireAccessState(plan, "currentDeviceAccess"));
    }

    /**
     * Lists the account's devices, at most 10, together with the device plan, and checks that the
     * list and the plan agree.
     */
    public ServerCatalog getDevices(String token) throws ApiException {
        JSONObject response = sendRequest("GET", "/v1/devices", token, null, null);
        JSONArray entries = response.optJSONArray("devices");
        if (entries == null || entries.length() > 10) {
            throw new ApiException("response_invalid", 0);
        }
        List<DeviceEntry> devices = new ArrayList<>();
        Set<String> identifiers = new HashSet<>();
        int current = 0;
        int owners = 0;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject item = entries.optJSONObject(index);
            if (item == null) {
                throw new ApiException("response_invalid", 0);
            }
            String ref = requireString(item, "deviceRef");
            // A device reference is "dev_" followed by exactly 20 lowercase hex digits, and each
            // reference must be unique.
            if (!ref.matches("dev_[0-9a-f]{20}") || !identifiers.add(ref)) {
                throw new ApiException("response_invalid", 0);
            }
            boolean currentDevice = requireBoolean(item, "current");
            boolean deviceOwner = requireBoolean(item, "owner");
            if (currentDevice) current++;
            if (deviceOwner) owners++;
            String name = requireString(item, "deviceName");
            validateDeviceName(name);
            String access = requireAccessState(item, "access");
            readPositiveLong(item, "createdAt");
            Long lastActiveAt = optionalLong(item, "lastActiveAt");
            devices.add(new DeviceEntry(ref, name, currentDevice, deviceOwner, access, lastActiveAt));
        }
        // Exactly one device must be marked current and exactly one owner. For example, two
        // owners, or a list with no current device, are rejected.
        if (current != 1 || owners != 1) {
            throw new ApiException("response_invalid", 0);
        }
        DeviceEntry currentDevice = null;
        for (DeviceEntry device : devices) {
            if (device.current) {
                currentDevice = device;
                break;
            }
        }
        // The current device must also be the owner, so this call only succeeds when made from the
        // owning device.
        if (currentDevice == null || !currentDevice.owner) {
            throw new ApiException("response_invalid", 0);
        }
        // The plan fields sit at the top level of this reply, and the access state comes from the
        // current device's entry.
        DevicePlan devicePlan = parseDevicePlan(response, true, currentDevice.state);
        // The plan's used count must equal the number of listed devices. For example, 3 devices
        // with used = 2 are rejected.
        if (devicePlan.used != entries.length()) {
            throw new ApiException("response_invalid", 0);
        }
        return new ServerCatalog(Collections.unmodifiableList(devices), 5, devicePlan);
    }

    /**
     * Starts a checkout for a plan code and returns the payment page URL once
     * XrayProfiles.validateCheckoutUrl accepts it for that plan.
     */
    public String createCheckoutSession(String token, String planCode) throws ApiException {
        // A plan code that XrayProfiles.renewUrl maps to the generic renewal page is refused
        // before any request is sent.
        if ("https://portal.example/renew".equals(XrayProfiles.renewUrl(planCode))) {
            throw new ApiException("request_invalid", 0);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("planCode", planCode);
        } catch (JSONException e) {
            throw new ApiException(0, "request_invalid", e);
        }
        JSONObject response = sendRequest("POST", "/v1/checkout/sessions", token, body, null);
        String checkoutUrl = requireString(response, "checkoutUrl");
        try {
            XrayProfiles.validateCheckoutUrl(checkoutUrl, planCode);
        } catch (IllegalArgumentException error) {
            throw new ApiException(0, "response_invalid", error);
        }
        return checkoutUrl;
    }

    /**
     * Reads the current session: subscription state, tier, payment providers, network address,
     * offers and device plan.
     */
    public SubscriptionPlan getSession(String token) throws ApiException {
        JSONObject response = sendRequest("GET", "/v1/session", token, null, null);
        boolean active = requireBoolean(response, "subscriptionActive");
        long until = requireNonNegativeLong(response, "subscriptionUntil");
        if (active && until == 0L) {
            throw new ApiException("response_invalid", 0);
        }
        JSONObject plan = response.optJSONObject("plan");
        // Without a plan object, the tier is derived from the subscription: plus when active, free
        // otherwise. With a plan object, its tier must itself be free, trial or plus.
        String tier = plan == null
                ? (active ? "plus" : "free")
                : plan.optString("tier", "");
        if (!"free".equals(tier) && !"trial".equals(tier) && !"plus".equals(tier)) {
            throw new ApiException("response_invalid", 0);
        }
        PaymentOptions payment;
        // A missing key falls back to the default provider list marked as not listed. A present
        // key must be an array of at most 8 distinct non-blank strings.
        if (!response.has("paymentProviders")) {
            payment = new PaymentOptions(ProviderKinds.cryptoProviders, false);
        } else {
            Object rawProviders = response.opt("paymentProviders");
            if (!(rawProviders instanceof JSONArray)) {
                throw new ApiException("response_invalid", 0);
            }
            JSONArray items = (JSONArray) rawProviders;
            if (items.length() > 8) {
                throw new ApiException("response_invalid", 0);
            }
            ArrayList<String> providers = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            for (int index = 0; index < items.length(); index++) {
                Object rawCode = items.opt(index);
                if (!(rawCode instanceof String)) {
                    throw new ApiException("response_invalid", 0);
                }
                String code = ((String) rawCode).trim();
                if (code.isEmpty() || !seen.add(code)) {
                    throw new ApiException("response_invalid", 0);
                }
                // Codes that ProviderKinds does not recognise are dropped silently rather than
                // rejecting the reply.
                if (ProviderKinds.isKnownProvider(code)) {
                    providers.add(code);
                }
            }
            boolean hasYooKassa = false;
            boolean hasCryptoBot = false;
            for (String code : providers) {
                if ("yookassa".equals(code)) {
                    hasYooKassa = true;
                } else if ("crypto_bot".equals(code)) {
                    hasCryptoBot = true;
                }
            }
            // The result keeps only the two codes this class checks for, always in the same fixed
            // order regardless of their order in the reply. A code known to ProviderKinds but
            // matching neither string is left out.
            ArrayList<String> orderedProviders = new ArrayList<>(2);
            if (hasYooKassa) {
                orderedProviders.add("yookassa");
            }
            if (hasCryptoBot) {
                orderedProviders.add("crypto_bot");
            }
            payment = new PaymentOptions(Collections.unmodifiableList(orderedProviders), true);
        }
        boolean peerConfigured = requireBoolean(response, "peerConfigured");
        String rawNetworkAddress = response.optString("networkAddress", "");
        String networkAddress = rawNetworkAddress == null ? "" : rawNetworkAddress.trim();
        // A missing address or the literal "unknown" becomes an empty string. Anything else must
        // be at most 45 characters of hex digits, colons and dots.
        if (networkAddress.isEmpty() || "unknown".equals(networkAddress)) {
            networkAddress = "";
        } else if (networkAddress.length() > 45 ||
                !networkAddress.matches("[0-9A-Fa-f:.]+")) {
            throw new ApiException("response_invalid", 0);
        }
        List<PlanEntry> offers;
        JSONArray items = response.optJSONArray("offers");
        // A missing offers array means no offers. A present array must hold 1 to 3 entries.
        if (items == null) {
            offers = Collections.emptyList();
        } else {
            if (items.length() < 1 || items.length() > 3) {
                throw new ApiException("response_invalid", 0);
            }
            ArrayList<PlanEntry> parsed = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) {
                    throw new ApiException("response_invalid", 0);
                }
                String code = requireString(item, "code");
                String amount = requireString(item, "amountRub");
                int durationDays = item.optInt("durationDays", 0);
                int discountPercent = item.optInt("discountPercent", -1);
                // Each offer needs a distinct code from month, quarter or year, and a price with
                // no leading zero and exactly two decimals. It also needs a duration of 1 to 366
                // days and a discount of 0 to 90. For example, "199.00" passes and "0.99" fails,
                // and a missing discount becomes -1 and fails.
                if (!code.matches("month|quarter|year") ||
                        !amount.matches("[1-9][0-9]{0,5}\\.[0-9]{2}") ||
                        durationDays < 1 ||
                        durationDays > 366 ||
                        discountPercent < 0 ||
                        discountPercent > 90 ||
                        !seen.add(code)) {
                    throw new ApiException("response_invalid", 0);
                }
                parsed.add(new PlanEntry(code, amount));
            }
            offers = Collections.unmodifiableList(parsed);
        }
        JSONObject devicePlanObject = response.optJSONObject("devicePlan");
        // Without a devicePlan object, a default single-owner plan is used, marked active, with a
        // limit of 5 and 1 device used.
        DevicePlan devicePlan = devicePlanObject == null
                ? new DevicePlan(5, 1, 0, 0L, true, "active", false)
                : parseDevicePlan(
                devicePlanObject,
                requireBoolean(devicePlanObject, "currentDeviceOwner"),
                requireAccessState(devicePlanObject, "currentDeviceAccess")
        );
        return new SubscriptionPlan(active, until, peerConfigured, networkAddress, tier, offers,
                payment.providers, payment.listed, devicePlan);
    }

    /**
     * Polls an invoice by id and returns its status once the whole reply passes a set of
     * consistency rules.
     */
    public InvoiceStatus getInvoice(String token, String invoiceId) throws ApiException {
        // The id must be 32 lowercase hex digits, which keeps it to a single path segment;
        // anything else is reported as not found.
        if (invoiceId == null || !invoiceId.matches("[0-9a-f]{32}")) {
            throw new ApiException("invoice_not_found", 0);
        }
        JSONObject response = sendRequest(
                "GET",
                "/v1/invoices/" + invoiceId,
                token,
                null,
                null
        );
        String paymentId = requireString(response, "paymentId");
        String status = requireString(response, "status");
        String amountRub = requireString(response, "amountRub");
        // Missing fields take defaults. The product defaults to subscription, the offer to month
        // for subscriptions and empty otherwise, the duration to 30 days and the provider to
        // crypto_bot.
        String productCode = response.optString("productCode", "subscription");
        String offerCode = response.optString(
                "offerCode",
                "subscription".equals(productCode)
                        ? "month"
                        : ""
        );
        int durationDays = response.optInt("durationDays", 30);
        String providerCode = response.has("providerCode")
                ? requireString(response, "providerCode")
                : "crypto_bot";
        String payUrl = null;
        if (!response.isNull("payUrl")) {
            Object rawPayUrl = response.opt("payUrl");
            if (!(rawPayUrl instanceof String) || ((String) rawPayUrl).trim().isEmpty()) {
                throw new ApiException("response_invalid", 0);
            }
            payUrl = (String) rawPayUrl;
        }
        long expiresAt = response.optLong("expiresAt", 0L);
        long subscriptionUntil = response.optLong("subscriptionUntil", 0L);
        long extraDevicesUntil = response.optLong("extraDevicesUntil", 0L);
        // Every rule must hold. An active invoice needs a future expiry and a payment URL that is
        // trimmed, at most 2048 characters and accepted by isTrustedPaymentUrl for its provider.
        // Any other status must have no payment URL. The device pack must cost exactly "100.00"
        // for 30 days and come with a nonzero subscription end. A paid invoice must carry a
        // nonzero end date: subscriptionUntil for subscriptions, extraDevicesUntil for the device
        // pack.
        boolean knownProduct = "subscription".equals(productCode) ||
                "device_pack_5".equals(productCode);
        boolean valid = paymentId.matches("[0-9a-f]{32}") &&
                ("active".equals(status) ||
                        "paid".equals(status) ||
                        "expired".equals(status)) &&
                amountRub.matches("[1-9][0-9]{0,5}\\.[0-9]{2}") &&
                knownProduct &&
                (!"subscription".equals(productCode) ||
                        offerCode.matches("month|quarter|year")) &&
                (!"device_pack_5".equals(productCode) ||
                        "device_pack_5".equals(offerCode)) &&
                durationDays >= 1 &&
                durationDays <= 366 &&
                (!"device_pack_5".equals(productCode) ||
                        durationDays == 30 &&
                                "100.00".equals(amountRub)) &&
                ProviderKinds.isKnownProvider(providerCode) &&
                (!"active".equals(status) || (
                        expiresAt > 0L &&
                                ProviderKinds.isKnownProvider(providerCode) &&
                                payUrl != null &&
                                !payUrl.isEmpty() &&
                                payUrl.length() <= 2048 &&
                                payUrl.equals(payUrl.trim()) &&
                                isTrustedPaymentUrl(payUrl, providerCode)
                )) &&
                ("active".equals(status) || payUrl == null) &&
                subscriptionUntil >= 0L &&
                extraDevicesUntil >= 0L &&
                (!"device_pack_5".equals(productCode) ||
                        subscriptionUntil > 0L) &&
                (!"paid".equals(status) ||
                        ("subscription".equals(productCode)
                                ? subscriptionUntil > 0L
                                : extraDevicesUntil > 0L));
        if (!valid) {
            throw new ApiException("response_invalid", 0);
        }
        return new InvoiceStatus(paymentId, status, subscriptionUntil, productCode);
    }

    /**
     * Restores access for this install using a recovery code and returns the new access token; no
     * bearer token is sent.
     */
    public String recoverDeviceAccess(
            String recoveryCode,
            String installId,
            String deviceName
    ) throws ApiException {
        // The code is upper-cased first, so lowercase input is accepted. It must then be four
        // groups of six hex digits joined by hyphens.
        String code = recoveryCode.trim().toUpperCase(Locale.ROOT);
        if (!code.matches("[0-9A-F]{6}(?:-[0-9A-F]{6}){3}")) {
            throw new ApiException("recovery_code_invalid", 0);
        }
        String name = deviceName == null ? "" : deviceName.trim();
        if (name.isEmpty() || name.length() > 80) {
            throw new ApiException("request_invalid", 0);
        }
        // validateDeviceName reports response_invalid, which is remapped here because the bad
        // value came from the caller, not the service.
        try {
            validateDeviceName(name);
        } catch (ApiException error) {
            throw new ApiException(0, "request_invalid", error);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("recoveryCode", code);
            body.put("installId", normalizeInstallId(installId));
            body.put("deviceName", name);
        } catch (JSONException error) {
            throw new ApiException(0, "request_invalid", error);
        }
        JSONObject response = sendRequest("POST", "/v1/devices/recover", null, body, null);
        return requireString(response, "accessToken");
    }

    // The returned instance holds the access token and the recovery code in its two fields.
    public ApiClient registerDevice(String installId, String deviceName)
            throws ApiException {
        // installId and deviceName go into the body as given, without the normalisation other
        // calls apply.
        JSONObject body = new JSONObject();
        try {
            body.put("installId", installId);
            body.put("deviceName", deviceName);
        } catch (JSONException error) {
            throw new ApiException(0, "request_invalid", error);
        }
        JSONObject response = sendRequest("POST", "/v1/devices", null, body, null);
        return new ApiClient(
                requireString(response, "accessToken"),
                requireString(response, "recoveryCode")
        );
    }

    /**
     * Measures latency as the rounded mean of three pings and download speed from one capped
     * download, both against the given server or the default base URL.
     */
    public TimedSample runSpeedTest(String token, String serverBase) throws ApiException {
        if (token == null || token.trim().isEmpty()) {
            throw new ApiException("unauthorized", 0);
        }
        String base;
        // A blank server base falls back to this client's baseUrl; otherwise the value must pass
        // normalizeBaseUrl, which also strips one trailing slash.
        if (serverBase == null || serverBase.trim().isEmpty()) {
            base = baseUrl;
        } else {
            base = normalizeBaseUrl(serverBase.trim());
        }
        final long latency;
        {
            IdStamp ping1 = measureDownload(base, "/v1/diagnostics/ping", token, false);
            IdStamp ping2 = measureDownload(base, "/v1/diagnostics/ping", token, false);
            IdStamp ping3 = measureDownload(base, "/v1/diagnostics/ping", token, false);
            // Pings run one after another, so the sample is their average. For example, 10, 11 and
            // 13 ms give 34 / 3 = 11.33, rounded to 11 ms. The minimum is 1.
            latency = Math.max(
                    1L,
                    Math.round((ping1.stamp + ping2.stamp + ping3.stamp) / 3.0)
            );
        }
        IdStamp result = measureDownload(base, "/v1/diagnostics/download", token, true);
        final double downloadMbps;
        {
            if (result.stamp == 0L) {
                downloadMbps = 0.0;
            } else {
                // Bytes times 8 gives bits, and bits per millisecond divided by 1000 gives
                // megabits per second. For example, 1,048,576 bytes in 1000 ms give 8,388,608 /
                // 1,000,000 ≈ 8.39 Mbps.
                downloadMbps = result.index * 8.0 / (result.stamp * 1_000.0);
            }
        }
        return new TimedSample(latency, downloadMbps);
    }

    /**
     * Times one GET from before the connection opens until the body has been read, or until the
     * status arrives when readBody is false. It returns the elapsed milliseconds in stamp and the
     * byte count in index.
     */
    public IdStamp measureDownload(String serverBase, String path, String token, boolean readBody) throws ApiException {
        long startedAt = System.nanoTime();
        HttpURLConnection connection = null;
        try {
            URL target = new URL(serverBase + path);
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("User-Agent", userAgent);

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // Any non-2xx status fails the measurement and keeps that status in the exception.
                throw new ApiException("service_unavailable", status);
            }
            int bytes = 0;
            if (readBody) {
                try (InputStream is = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        bytes += read;
                        // Counting stops at 1 MiB so a large reply cannot be read without end.
                        if (bytes > 1_048_576) throw new IOException("response_too_large");
                    }
                }
                // An empty download gives no usable speed and is treated as a network failure.
                if (bytes == 0) throw new IOException("diagnostic_payload_empty");
            }
            // The elapsed time is floored at 1 ms, so callers never divide by zero. With readBody
            // false, bytes stays 0.
            long elapsed = Math.max(1L, (System.nanoTime() - startedAt) / 1_000_000L);
            IdStamp result = new IdStamp();
            result.stamp = elapsed;
            result.index = bytes;
            return result;
        } catch (ApiException error) {
            throw error;
        } catch (IOException error) {
            throw new ApiException(0, "network_unavailable", error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Checks a device plan object and builds a DevicePlan from it and the caller-supplied owner
     * flag and access state.
     */
    public static DevicePlan parseDevicePlan(JSONObject item, boolean ownerFlag, String access) throws ApiException {
        int baseLimit = requireInt(item, "baseLimit", 1, 10);
        int limit = requireInt(item, "limit", baseLimit, 10);
        int used = requireInt(item, "used", 1, 10);
        int extra = requireInt(item, "extraDevices", 0, 5);
        long extraUntil = requireNonNegativeLong(item, "extraDevicesUntil");
        // The only accepted shapes are base 5 with no extra, limit 5, or base 5 with 5 extra,
        // limit 10. In the second shape, extraDevicesUntil must be nonzero. For example, base 5,
        // extra 5 and limit 9 is rejected.
        if (baseLimit != 5 ||
                (extra != 0 && extra != 5) ||
                limit != baseLimit + extra ||
                (extra == 5 && extraUntil == 0L)) {
            throw new ApiException("response_invalid", 0);
        }
        return new DevicePlan(limit, used, extra, extraUntil, ownerFlag, access, true);
    }

    /**
     * Reads a whole JSON number within [min, max]. Comparing doubleValue with longValue rejects
     * fractions: 2.5 becomes long 2 but double 2.5. A string such as "3" is not a Number and is
     * also rejected.
     */
    public static int requireInt(JSONObject item, String key, int min, int max) throws ApiException {
        Object raw = item.opt(key);
        if (!(raw instanceof Number)) {
            throw new ApiException("response_invalid", 0);
        }
        Number number = (Number) raw;
        long value = number.longValue();
        if (number.doubleValue() != value || value < min || value > max) {
            throw new ApiException("response_invalid", 0);
        }
        return (int) value;
    }

    /**
     * Accepts any JSON number that is 0 or more; fractional values are truncated by longValue, so
     * 3.9 yields 3.
     */
    public static long requireNonNegativeLong(JSONObject item, String key) throws ApiException {
        Object raw = item.opt(key);
        if (!(raw instanceof Number)) {
            throw new ApiException("response_invalid", 0);
        }
        long value = ((Number) raw).longValue();
        if (value < 0L) {
            throw new ApiException("response_invalid", 0);
        }
        return value;
    }

    public static long readPositiveLong(JSONObject item, String key) throws ApiException {
        long value = requireNonNegativeLong(item, key);
        // The upper bound is Long.MAX_VALUE divided by 1000, so an accepted value can be
        // multiplied by 1000 without overflowing a long.
        if (value == 0L || value > 9_223_372_036_854_775L) {
            throw new ApiException("response_invalid", 0);
        }
        return value;
    }

    /**
     * Returns null when the key is missing or null. Otherwise the value must be a whole number
     * from 1 up to the same bound readPositiveLong uses.
     */
    public static Long optionalLong(JSONObject item, String key) throws ApiException {
        if (!item.has(key) || item.isNull(key)) {
            return null;
        }
        Object raw = item.opt(key);
        if (!(raw instanceof Number)) {
            throw new ApiException("response_invalid", 0);
        }
        Number number = (Number) raw;
        long value = number.longValue();
        if (value <= 0L || value > 9_223_372_036_854_775L ||
                number.doubleValue() != value) {
            throw new ApiException("response_invalid", 0);
        }
        return value;
    }

    /**
     * Only the three access states listed below are accepted; any other string rejects the reply.
     */
    public static String requireAccessState(JSONObject item, String key) throws ApiException {
        String value = requireString(item, key);
        if (!"active".equals(value) &&
                !"device_revoked".equals(value) &&
                !"device_slot_inactive".equals(value)) {
            throw new ApiException("response_invalid", 0);
        }
        return value;
    }

    /**
     * Only a real JSON boolean passes; the string "true" or the number 1 is rejected.
     */
    public static boolean requireBoolean(JSONObject item, String key) throws ApiException {
        Object value = item.opt(key);
        if (!(value instanceof Boolean)) {
            throw new ApiException("response_invalid", 0);
        }
        return (Boolean) value;
    }

    /**
     * Returns the trimmed value. A missing or whitespace-only value rejects the reply.
     */
    public static String requireString(JSONObject item, String key) throws ApiException {
        String value = item.optString(key, "").trim();
        if (value.isEmpty()) {
            throw new ApiException("response_invalid", 0);
        }
        return value;
    }

    /**
     * Accepts only hierarchical https URLs with a host, no user info, the default port or 443, and
     * a path starting with "/". The host must then belong to the set allowed for the provider
     * code.
     */
    private static boolean isTrustedPaymentUrl(String rawUrl, String providerCode) {
        try {
            URI uri = new URI(rawUrl);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) ||
                    uri.isOpaque() ||
                    host == null ||
                    uri.getUserInfo() != null ||
                    uri.getPort() != -1 &&
                            uri.getPort() != 443 ||
                    uri.getRawPath() == null ||
                    !uri.getRawPath().startsWith("/")) {
                return false;
            }
            // One provider code is tied to a single host; every other code shares a list of three
            // hosts.
            if ("yookassa".equals(providerCode)) {
                return "yoomoney.ru".equalsIgnoreCase(host);
            }
            return "t.me".equalsIgnoreCase(host) ||
                    "telegram.me".equalsIgnoreCase(host) ||
                    "pay.crypt.bot".equalsIgnoreCase(host);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * An empty body becomes an empty object. A 2xx reply with no content then parses, and an error
     * reply with no content maps to service_unavailable.
     */
    public static JSONObject parseJson(byte[] bytes) throws JSONException {
        if (bytes.length == 0) {
            return new JSONObject();
        }
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole stream into memory but fails once more than 1 MiB has arrived. The stream is
     * closed on every path by try-with-resources.
     */
    public static byte[] readLimited(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return new byte[0];
        }
        // The source is bound in the try header so it is closed along with the buffer.
        try (InputStream source = inputStream; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int total = 0;
            int read;
            while ((read = source.read(chunk)) != -1) {
                total += read;
                if (total > 1048576) {
                    throw new IOException("response_too_large");
                }
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Rejects names longer than 80 characters or containing control characters or Unicode
     * bidirectional formatting marks. Such marks could make a name display differently from its
     * stored text.
     */
    public static void validateDeviceName(String name) throws ApiException {
        if (name.length() > 80) {
            throw new ApiException("response_invalid", 0);
        }
        for (int index = 0; index < name.length(); index++) {
            char value = name.charAt(index);
            if (Character.isISOControl(value) ||
                    value == 0x061c ||
                    value == 0x200e ||
                    value == 0x200f ||
                    value >= 0x202a && value <= 0x202e ||
                    value >= 0x2066 && value <= 0x2069) {
                throw new ApiException("response_invalid", 0);
            }
        }
    }

    /**
     * Returns the lowercase canonical UUID form of the install id, or request_invalid.
     */
    public static String normalizeInstallId(String installId) throws ApiException {
        try {
            String trimmed = installId == null ? "" : installId.trim();
            // UUID.fromString accepts short groups, so the round trip below is what enforces the
            // full form. For example, "1-2-3-4-5" becomes "00000001-0002-0003-0004-000000000005",
            // which differs from the input and is rejected. Uppercase input passes and is returned
            // lowercased.
            String canonical = UUID.fromString(trimmed).toString();
            if (!canonical.equals(trimmed.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("non_canonical_install_id");
            }
            return canonical;
        } catch (IllegalArgumentException error) {
            throw new ApiException(0, "request_invalid", error);
        }
    }

    public static String normalizeBaseUrl(String value) throws ApiException {
        try {
            URL url = new URL(value);
            if (!"https".equalsIgnoreCase(url.getProtocol()) ||
                    url.getHost() == null ||
                    url.getHost().isEmpty() ||
                    url.getUserInfo() != null ||
                    url.getQuery() != null ||
                    url.getRef() != null) {
                throw new ApiException("response_invalid", 0);
            }
            return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
        } catch (MalformedURLException error) {
            throw new ApiException(0, "response_invalid", error);
        }
    }
}
