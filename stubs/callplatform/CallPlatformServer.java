package callplatform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;

/**
 * STAND-IN for the call platform server, which can't be had here. It serves every path that
 * HttpManager requests and the push socket, on 127.0.0.1, from in-memory state seeded from
 * data.json beside it: RSA login, sessions checked on every /action/ and /api/call/ path, agents'
 * call configs, display numbers, number groups, blacklisted and risky numbers. A second login of
 * an account kicks the earlier session over its push socket.
 *
 * Run: java callplatform.CallPlatformServer [port] [data file]; port 0 or none takes a free one.
 */
public final class CallPlatformServer {

    private final JsonObject data;
    private final KeyPair keyPair;
    private final HttpServer http;
    private final PushServer push;
    private final Map<String, Session> sessions = new HashMap<>();
    private int callCount;

    private static final class Session {
        final JsonObject account;
        final String loginToken = UUID.randomUUID().toString();
        final String sessionId = UUID.randomUUID().toString();
        String wsToken;
        WebSocket socket;

        Session(JsonObject account) {
            this.account = account;
        }
    }

    private CallPlatformServer(int port, Path dataFile) throws Exception {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        push = new PushServer();
        push.start();
        push.started.await();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static CallPlatformServer start(int port, Path dataFile) throws Exception {
        return new CallPlatformServer(port, dataFile);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/callplatform/data.json");
        System.out.println("call platform stand-in at " + start(port, dataFile).url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        push.stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            URI uri = exchange.getRequestURI();
            JsonObject body = "POST".equals(exchange.getRequestMethod())
                    ? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            answer = route(uri.getPath(), query(uri.getRawQuery()), body,
                    exchange.getRequestHeaders().getFirst("logintoken"), exchange.getRequestHeaders().getFirst("sessionid"));
        } catch (Exception e) {
            answer = fail("500", "服务器错误: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.has("status") ? answer.remove("status").getAsInt() : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject route(String path, Map<String, String> query, JsonObject body, String loginToken, String sessionId)
            throws Exception {
        switch (path) {
            case "/api/platform/public/cloudConfig":
                JsonObject cloud = new JsonObject();
                cloud.addProperty("server", url());
                return ok(cloud);
            case "/api/platform/public/loginPre":
                JsonObject pk = new JsonObject();
                pk.addProperty("pk", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
                return ok(pk);
            case "/api/platform/public/login":
                return login(body);
            default:
                break;
        }
        Session session = sessions.get(loginToken);
        if (session == null || !session.sessionId.equals(sessionId)) {
            return fail("401", "登录已失效，请重新登录");
        }
        JsonObject account = session.account;
        switch (path) {
            case "/api/platform/action/loginInfo":
                return ok(loginInfo(session));
            case "/api/platform/action/refreshWsToken/":
                session.wsToken = UUID.randomUUID().toString();
                JsonObject token = new JsonObject();
                token.addProperty("wsToken", session.wsToken);
                token.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
                return ok(token);
            case "/api/platform/action/agent/getFullAgent":
                return account.get("agentId").getAsString().equals(query.get("agentId"))
                        ? ok(agent(account)) : fail("404", "坐席不存在");
            case "/api/platform/action/agent/update":
                if (!account.get("agentId").getAsString().equals(body.get("_id").getAsString())) {
                    return fail("404", "坐席不存在");
                }
                JsonObject config = account.getAsJsonObject("agentCallConfig");
                for (Map.Entry<String, JsonElement> field : body.getAsJsonObject("agentCallConfig").entrySet()) {
                    config.add(field.getKey(), field.getValue());
                }
                return ok(agent(account));
            case "/api/platform/action/apppush/remove":
                return ok(new JsonObject());
            case "/api/call/web/config/number/display/cache":
                return ok(data.getAsJsonArray("displayNumbers"));
            case "/api/call/web/call/action/config/number/group/v1/query":
                return ok(numberGroups(body.get("page").getAsInt(), body.get("pageSize").getAsInt()));
            case "/api/call/web/blackNum/list":
                return ok(blackNumbers(body.get("number").getAsString()));
            case "/api/call/api/risk/query":
                JsonElement risk = data.getAsJsonObject("riskyNumbers").get(body.get("number").getAsString());
                JsonObject riskAnswer = ok(new JsonObject());
                riskAnswer.addProperty("code", risk == null ? "200" : "403");
                riskAnswer.addProperty("message", risk == null ? "ok" : risk.getAsString());
                return riskAnswer;
            case "/api/call/api/sip/webrtc/config/query/":
                JsonObject sip = account.getAsJsonObject("sip").deepCopy();
                sip.addProperty("addr", "127.0.0.1");
                sip.addProperty("port", 5060);
                JsonObject webRtc = new JsonObject();
                webRtc.addProperty("registerUrl", "sip:127.0.0.1:5060");
                webRtc.add("sip", sip);
                return ok(webRtc);
            case "/api/call/api/call/call/out":
                JsonObject call = new JsonObject();
                call.addProperty("callId", "pstn-" + (++callCount));
                return ok(call);
            default:
                JsonObject notFound = fail("404", "没有这个接口: " + path);
                notFound.addProperty("status", 404);
                return notFound;
        }
    }

    private JsonObject login(JsonObject body) throws Exception {
        String loginName = body.get("loginName").getAsString();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) keyPair.getPrivate());
        String password;
        try {
            password = new String(cipher.doFinal(Base64.getDecoder().decode(body.get("password").getAsString())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return fail("10002", "密码解密失败");
        }
        JsonObject account = null;
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            if (element.getAsJsonObject().get("loginName").getAsString().equals(loginName)) {
                account = element.getAsJsonObject();
            }
        }
        if (account == null || !account.get("password").getAsString().equals(password)) {
            return fail("10001", "账号或密码错误");
        }
        for (Session earlier : new ArrayList<>(sessions.values())) {
            if (earlier.account == account) {
                sessions.remove(earlier.loginToken);
                if (earlier.socket != null && earlier.socket.isOpen()) {
                    try {
                        earlier.socket.send("{\"type\":\"kick\",\"message\":\"账号已在别处登录\"}");
                        earlier.socket.close(4000, "kicked");
                    } catch (WebsocketNotConnectedException closedMeanwhile) {
                        // the earlier session had already gone
                    }
                }
            }
        }
        Session session = new Session(account);
        sessions.put(session.loginToken, session);
        JsonObject answer = new JsonObject();
        answer.addProperty("accountId", account.get("accountId").getAsString());
        answer.addProperty("sessionId", session.sessionId);
        answer.addProperty("loginToken", session.loginToken);
        answer.addProperty("clientType", body.has("clientType") ? body.get("clientType").getAsInt() : 2);
        return ok(answer);
    }

    private JsonObject loginInfo(Session session) {
        JsonObject account = session.account;
        JsonObject agent = new JsonObject();
        agent.addProperty("_id", account.get("agentId").getAsString());
        agent.addProperty("mobile", account.get("mobile").getAsString());
        agent.addProperty("agentNumber", account.get("agentNumber").getAsString());
        JsonObject accountBean = new JsonObject();
        accountBean.addProperty("_id", account.get("accountId").getAsString());
        JsonObject pushServer = new JsonObject();
        pushServer.addProperty("url", "ws://127.0.0.1:" + push.getPort() + "/push");
        JsonArray pushServers = new JsonArray();
        pushServers.add(pushServer);
        JsonObject info = new JsonObject();
        info.addProperty("loginToken", session.loginToken);
        info.add("agent", agent);
        info.add("account", accountBean);
        info.addProperty("timestamp", System.currentTimeMillis());
        info.addProperty("clientType", 2);
        info.add("pushServer", pushServers);
        return info;
    }

    private static JsonObject agent(JsonObject account) {
        JsonObject agent = new JsonObject();
        agent.addProperty("_id", account.get("agentId").getAsString());
        agent.add("agentCallConfig", account.getAsJsonObject("agentCallConfig").deepCopy());
        return agent;
    }

    /** page -1 answers every group. */
    private JsonObject numberGroups(int page, int pageSize) {
        JsonArray all = data.getAsJsonArray("numberGroups");
        int from = page < 1 ? 0 : Math.min(all.size(), (page - 1) * pageSize);
        int to = page < 1 ? all.size() : Math.min(all.size(), from + pageSize);
        JsonArray list = new JsonArray();
        for (int i = from; i < to; i++) {
            list.add(all.get(i));
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("pageSize", pageSize);
        pageInfo.addProperty("pageNumber", page);
        pageInfo.addProperty("totalPage", pageSize > 0 ? (all.size() + pageSize - 1) / pageSize : 1);
        pageInfo.addProperty("total", all.size());
        JsonObject answer = new JsonObject();
        answer.add("list", list);
        answer.add("page", pageInfo);
        return answer;
    }

    private JsonObject blackNumbers(String number) {
        JsonArray list = new JsonArray();
        for (JsonElement black : data.getAsJsonArray("blackNumbers")) {
            if (black.getAsString().equals(number)) {
                JsonObject item = new JsonObject();
                item.addProperty("number", number);
                item.addProperty("type", "outBlackNum");
                list.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("list", list);
        return answer;
    }

    private static JsonObject ok(JsonElement payload) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("code", "200");
        answer.addProperty("message", "ok");
        answer.add("data", payload);
        return answer;
    }

    private static JsonObject fail(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** The push socket: a client connects with ?wsToken= from refreshWsToken. */
    private final class PushServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        PushServer() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String wsToken = query(URI.create(handshake.getResourceDescriptor()).getRawQuery()).get("wsToken");
            synchronized (CallPlatformServer.this) {
                for (Session session : sessions.values()) {
                    if (session.wsToken != null && session.wsToken.equals(wsToken)) {
                        session.socket = conn;
                        return;
                    }
                }
            }
            conn.close(4001, "invalid wsToken");
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

        @Override
        public void onMessage(WebSocket conn, String message) {}

        @Override
        public void onError(WebSocket conn, Exception ex) {}
    }
}
