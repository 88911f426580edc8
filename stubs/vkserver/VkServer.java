// Stand-in for VK's servers, API and photo upload: a loopback HTTP server answering from what it is sent. An
// https handler, set once per JVM, sends every https call here. signIn issues valid tokens.
package vkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.*;

import java.io.IOException;
import java.net.*;
import java.util.*;

public class VkServer {
    private static final Map<Integer, String> ERRORS = Map.of(3, "Unknown method passed.",
            5, "User authorization failed: invalid access_token.");
    private static VkServer instance;
    public final List<Map<String, String>> posts = new ArrayList<>();
    private final Map<String, String> userIds = new HashMap<>();
    private String address;

    public static synchronized VkServer get() throws IOException {
        if (instance == null) {
            instance = new VkServer();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", instance::handle);
            server.start();
            instance.address = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL(instance.address + url.getFile()).openConnection();
                }
            });
        }
        return instance;
    }

    public synchronized String signIn(String userId) {
        String token = UUID.randomUUID().toString();
        userIds.put(token, userId);
        return token;
    }

    public synchronized void revokeTokens() {
        userIds.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
        Map<String, String> params = new TreeMap<>();
        for (String pair : (uri.getRawQuery() + "&" + body).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        byte[] answer;
        try {
            // photos.saveWallPhoto makes the photo's size its id.
            answer = (uri.getPath().equals("/upload") ? new JSONObject().put("server", 1).put("photo", "" + body.length())
                    .put("hash", Integer.toHexString(body.hashCode())) : answer(uri.getPath().replace("/method/", ""), params)).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private JSONObject answer(String method, Map<String, String> params) throws JSONException {
        String userId = userIds.get(params.get("access_token"));
        // Any dotted method name passes as known, whereas VK gives error 3 only for names it
        // lacks.
        int error = !method.contains(".") ? 3 : userId == null ? 5 : 0;
        if (error != 0) {
            return new JSONObject().put("error", new JSONObject().put("error_code", error).put("error_msg", ERRORS.get(error))
                    .put("request_params", new JSONArray()));
        }
        Object response;
        switch (method) {
            case "photos.getWallUploadServer":
                response = new JSONObject().put("upload_url", address + "/upload");
                break;
            case "photos.saveWallPhoto":
                response = new JSONArray().put(new JSONObject().put("id", Long.parseLong(params.get("photo"))).put("owner_id", Long.parseLong(userId)));
                break;
            case "wall.post":
                posts.add(params);
                // post_id counts posts since this server started, not per wall as on VK.
                response = new JSONObject().put("post_id", posts.size());
                break;
            default:
                params.keySet().removeAll(Arrays.asList("access_token", "v", "sig", "lang", "https"));
                // Other methods echo their parameters, minus the token and request settings,
                // instead of returning VK's data for that method.
                response = new JSONObject(params).put("method", method);
        }
        return new JSONObject().put("response", response);
    }
}
