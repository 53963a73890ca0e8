package fm.synq.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the Synq video API and its S3-style storage, which can't be reached here. Videos
 * live in memory as JSON objects; filters and updates run in Rhino. API calls are form POSTs
 * answered by their last path segment; "/storage" takes the signed multipart upload and
 * "/files/{key}" serves what was stored. Start it alone with: SynqStub PORT API_KEY.
 */
public class SynqStub implements HttpHandler {

  public final Map<String, JsonObject> videos = new LinkedHashMap<String, JsonObject>();
  public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
  public final HttpServer server;
  private final String apiKey;
  private final byte[] secret = UUID.randomUUID().toString().getBytes(UTF_8);
  private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

  public SynqStub(int port, String apiKey) throws IOException {
    this.apiKey = apiKey;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this);
    // One thread a request, so that an upload that stops halfway holds up no other call.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public static void main(String[] args) throws IOException {
    SynqStub stub = new SynqStub(Integer.parseInt(args[0]), args[1]);
    System.out.println("Synq stand-in listening on " + stub.base() + "/v1/");
  }

  public String base() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    byte[] body = ex.getRequestBody().readAllBytes();
    boolean search = path.endsWith("/search");
    try {
      if (path.startsWith("/files/")) {
        byte[] file = files.get(path.substring(7));
        send(ex, file == null ? 404 : 200, file == null ? new byte[0] : file);
      } else if (path.equals("/storage")) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        store(multipart(new String(body, ISO_8859_1), type.substring(type.indexOf("boundary=") + 9)));
        send(ex, 204, new byte[0]);
      } else {
        send(ex, 200, api(path.substring(path.lastIndexOf('/') + 1), form(new String(body, UTF_8))).getBytes(UTF_8));
      }
    } catch (Exception e) {
      JsonObject message = new JsonObject();
      message.addProperty("message", String.valueOf(e.getMessage()));
      JsonArray list = new JsonArray();
      list.add(message);
      // Storage failures come back as status 400 with the bare message text, whereas S3 answers a
      // rejected POST upload with an XML error document, and with 403 when the signature does not
      // match.
      String text = path.equals("/storage") ? e.getMessage() : (search ? list : message).toString();
      send(ex, search || e instanceof SecurityException ? 403 : 400, text.getBytes(UTF_8));
    }
  }

  private synchronized String api(String call, Map<String, String> p) throws Exception {
    if (!apiKey.equals(p.get("api_key"))) { throw new SecurityException("Invalid API key"); }
    String id = p.get("video_id");
    if (call.equals("create")) {
      JsonObject video = new JsonObject();
      id = UUID.randomUUID().toString().replace("-", "");
      video.addProperty("video_id", id);
      video.addProperty("state", "created");
      if (p.containsKey("userdata")) { video.add("userdata", object(p.get("userdata"))); }
      videos.put(id, video);
      return video.toString();
    } else if (call.equals("upload")) {
      video(id);
      JsonObject policy = new JsonObject();
      policy.addProperty("video_id", id);
      policy.addProperty("key", storageKey(id));
      String encoded = Base64.getEncoder().encodeToString(policy.toString().getBytes(UTF_8));
      JsonObject cfg = new JsonObject();
      cfg.addProperty("action", base() + "/storage");
      cfg.addProperty("AWSAccessKeyId", "stand-in");
      cfg.addProperty("Content-Type", "video/mp4");
      cfg.addProperty("Policy", encoded);
      cfg.addProperty("Signature", sign(encoded));
      cfg.addProperty("acl", "public-read");
      cfg.addProperty("key", storageKey(id));
      return cfg.toString();
    } else if (call.equals("details")) {
      return video(id).toString();
    } else if (call.equals("search")) {
      JsonArray found = new JsonArray();
      for (JsonObject video : videos.values()) {
        String r = js("var r = (function(video){" + p.get("filter") + "\n})(JSON.parse(input));"
            + " r == null ? null : JSON.stringify(r)", video);
        if (r != null) { found.add(new JsonParser().parse(r)); }
      }
      return found.toString();
    } else if (call.equals("update")) {
      JsonObject changed = object(js("var video = JSON.parse(input); (function(){" + p.get("source")
          + "\n})(); JSON.stringify(video)", video(id)));
      changed.addProperty("video_id", id);
      videos.put(id, changed);
      return changed.toString();
    } else if (call.equals("stream")) {
      video(id);
      if (!files.containsKey(storageKey(id))) { throw new Exception("Video " + id + " has no file yet"); }
      JsonObject stream = new JsonObject();
      stream.addProperty("url", base() + "/files/" + storageKey(id));
      return stream.toString();
    }
    throw new Exception("Unknown call " + call);
  }

  /** Checks the signature and the policy's key, then keeps the file part and marks the video. */
  private synchronized void store(Map<String, String> p) throws Exception {
    String policy = p.get("Policy");
    if (policy == null || !sign(policy).equals(p.get("Signature"))) {
      throw new Exception("Signature does not match the policy");
    }
    JsonObject signed = object(new String(Base64.getDecoder().decode(policy), UTF_8));
    String key = signed.get("key").getAsString();
    if (!key.equals(p.get("key")) || p.get("file") == null) { throw new Exception("Key or file does not match the policy"); }
    files.put(key, p.get("file").getBytes(ISO_8859_1));
    video(signed.get("video_id").getAsString()).addProperty("state", "uploaded");
  }

  /** Where storage keeps the file of video id; the policy names it and stream serves it. */
  private static String storageKey(String id) {
    return "videos/" + id;
  }

  private JsonObject video(String id) throws Exception {
    JsonObject video = videos.get(id);
    if (video == null) { throw new Exception("Unknown video_id " + id); }
    return video;
  }

  private static JsonObject object(String json) throws Exception {
    JsonElement e = new JsonParser().parse(json);
    if (!e.isJsonObject()) { throw new Exception("Not a JSON object: " + json); }
    return e.getAsJsonObject();
  }

  /** Runs code with the video's JSON text as input; a string result is returned, else null. */
  private static String js(String code, JsonObject video) {
    Context cx = Context.enter();
    try {
      Scriptable scope = cx.initStandardObjects();
      ScriptableObject.putProperty(scope, "input", video.toString());
      Object r = cx.evaluateString(scope, code, "filter", 1, null);
      return r instanceof CharSequence ? r.toString() : null;
    } finally {
      Context.exit();
    }
  }

  private String sign(String policy) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(secret, "HmacSHA1"));
    return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(UTF_8)));
  }

  private static Map<String, String> form(String body) {
    Map<String, String> p = new HashMap<String, String>();
    for (String pair : body.split("&")) {
      int i = pair.indexOf('=');
      if (i > 0) { p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8)); }
    }
    return p;
  }

  /** Parts by name, each as ISO-8859-1 text so that a file's bytes come back unchanged. */
  private static Map<String, String> multipart(String body, String boundary) {
    Map<String, String> p = new HashMap<String, String>();
    for (String part : body.split(Pattern.quote("--" + boundary))) {
      int head = part.indexOf("\r\n\r\n");
      Matcher name = NAME.matcher(head < 0 ? "" : part.substring(0, head));
      if (name.find()) { p.put(name.group(1), part.substring(head + 4, part.length() - 2)); }
    }
    return p;
  }

  private static void send(HttpExchange ex, int code, byte[] out) throws IOException {
    ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }
}
