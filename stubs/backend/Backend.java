/*
 * Stand-in for the app's backend at https://fastalk-backend.example, which can't be had here: an
 * HTTPS server on 127.0.0.1:443 (runs point the name at this machine with a hosts file and trust
 * the certificate made at build time, keystore in -Dbackend.keystore). It keeps registered phones
 * with their GCM registration ids, the last code sent to each phone (its SMS inbox), and uploaded
 * audio by blob key, and pushes each upload to its receiver through GCM.
 */
package backend;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tornelor.fastalk.DataTransfer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    public static final String URL = "https://fastalk-backend.example";
    /** phone -> GCM registration id */
    public static final Map<String, String> registered = new ConcurrentHashMap<String, String>();
    /** phone -> the last code sent to it by SMS */
    public static final Map<String, String> sms = new ConcurrentHashMap<String, String>();
    /** blob key -> audio */
    public static final Map<String, byte[]> blobs = new ConcurrentHashMap<String, byte[]>();
    private static final AtomicInteger sNextBlob = new AtomicInteger(1);
    private static HttpsServer sServer;

    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer;
                try {
                    answer = answer(exchange);
                } catch (Exception e) {
                    answer = ("Error: " + e).getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
                if (answer != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(answer);
                    }
                }
                exchange.close();
            }
        });
        server.start();
        sServer = server;
    }

    private static byte[] answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (path.equals("/upload")) {
            return upload(multipart(body, type.substring(type.indexOf("boundary=") + 9))).getBytes(StandardCharsets.UTF_8);
        }
        Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
        String text;
        switch (path) {
            case "/sendsms":
                sms.put(form.get("Phone"), form.get("Code"));
                text = "OK";
                break;
            case "/register":
                String phone = form.get("RegistrationPhoneNumber");
                boolean known = registered.containsKey(phone);
                registered.put(phone, form.get("RegistrationID"));
                text = known ? "Already Registered" : "Thank You For Registration";
                break;
            case "/getcontacts":
                JSONArray contacts;
                try {
                    contacts = new JSONArray(form.get("Contacts"));
                } catch (Exception e) {
                    return "Error: Contacts is no JSON array".getBytes(StandardCharsets.UTF_8);
                }
                JSONArray found = new JSONArray();
                for (int i = 0; i < contacts.length(); i++) {
                    if (registered.containsKey(contacts.getJSONObject(i).optString("ContactPhone"))) {
                        found.put(contacts.getJSONObject(i));
                    }
                }
                text = found.toString();
                break;
            case "/getuploadurl":
                text = URL + "/upload";
                break;
            case "/getmessage":
                return blobs.get(form.get("blob-key"));
            case "/deletemessage":
                text = blobs.remove(form.get("blob-key")) != null ? "Deleted" : "Not Found";
                break;
            default:
                return null;
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String upload(Map<String, byte[]> parts) throws JSONException {
        String receiver = text(parts, "RegistrationPhoneNumber");
        String sender = text(parts, "UserPhoneNumber");
        String ticks = text(parts, "Ticks");
        String senderId = sender == null ? null : registered.get(sender);
        JSONObject answer = new JSONObject();
        answer.put("Success", false);
        String hash = senderId == null ? null
                : DataTransfer.GetMD5Hash(DataTransfer.GetHash(DataTransfer.GetMD5Hash(sender + receiver + ticks + senderId), "SHA-256"));
        if (hash == null || !hash.equals(text(parts, "Hash"))) {
            return answer.put("IsHashMatch", false).toString();
        }
        answer.put("IsHashMatch", true);
        String receiverId = registered.get(receiver);
        if (receiverId == null) {
            return answer.put("NotRegistered", true).toString();
        }
        String blobKey = "blob" + sNextBlob.getAndIncrement();
        blobs.put(blobKey, parts.get("AudioMessage"));
        Map<String, String> push = new HashMap<String, String>();
        push.put("ContactPhone", sender);
        push.put("Message", blobKey);
        push.put("MessageType", text(parts, "Type"));
        push.put("MessageTimeStamp", ticks);
        GoogleCloudMessaging.push(receiverId, push);
        return answer.put("Success", true).toString();
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** Splits a multipart/form-data body into its parts' bodies by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = latin.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int headersEnd = latin.indexOf("\r\n\r\n", headersStart);
            int next = latin.indexOf("\r\n" + delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = latin.substring(headersStart, headersEnd);
            int name = headers.indexOf("name=\"") + 6;
            parts.put(headers.substring(name, headers.indexOf('"', name)),
                    latin.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            start = next + 2;
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
