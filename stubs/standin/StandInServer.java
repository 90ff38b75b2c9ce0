/*
 * Stand-in for the two servers the app talks to and that can't be had here, run in-process on
 * 127.0.0.1 on a free port by the tests and the start:
 * - Nuri's app server: POST /servlet/Nuri/smartapp/plus_swipe_version.jsp with MainActivity's euc-kr
 *   form; it answers the latest app version and the shop's Wi-Fi policy (Y or N, E without shop_id)
 *   as euc-kr XML.
 * - The card reader's licence server: POST /auth; it always refuses, by default with
 *   "key cannot be confirmed" ([Q[W[0]Q]W]), Base64 as MRReader.decodeAuthResponse reads it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {
    private static final Charset EUC_KR = Charset.forName("euc-kr");

    public String version;
    public String wifiUseYn;
    /* the refusal code the licence server answers with */
    public String refusal = "0";
    private final HttpServer server;

    public StandInServer(String version, String wifiUseYn) throws IOException {
        this.version = version;
        this.wifiUseYn = wifiUseYn;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/servlet/Nuri/smartapp/plus_swipe_version.jsp", this::version);
        server.createContext("/auth", this::auth);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void version(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), EUC_KR).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], EUC_KR), URLDecoder.decode(kv[1], EUC_KR));
        }
        String shopId = form.get("shop_id");
        String policy = shopId == null || shopId.isEmpty() ? "E" : wifiUseYn;
        answer(exchange, ("<?xml version=\"1.0\" encoding=\"euc-kr\"?>\n<result><app_version>" + version
                + "</app_version><wifi_use_yn>" + policy + "</wifi_use_yn></result>").getBytes(EUC_KR));
    }

    private void auth(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        answer(exchange, Base64.getEncoder().encode(("[Q[W[" + refusal + "]Q]W]").getBytes(EUC_KR)));
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
