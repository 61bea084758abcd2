// Server replacement: site API (/api/), web page (/web/), stats API (/stats/), Facebook Graph (/graph/) and pictures (/pics/) on one local port.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts from stubs/server/seed.json (relative to the working directory; -Dstubserver.seed=PATH
 * names another) and the picture files in the pics/ folder beside it. Requests are served one at a
 * time. main() runs it on the port given as first argument or 8765; tests use start/reset/stop.
 */
public final class Server {
	public static final int PORT = 8765;
	private static volatile String requiredVersion;

	private final HttpServer http;
	private Site site;

	private Server(int port) throws Exception {
		site = load();
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public static Server start(int port) throws Exception {
		return new Server(port);
	}

	public void stop() {
		http.stop(0);
	}

	/** Back to the seed: every account, session, message and upload made since is dropped. */
	public synchronized void reset() throws Exception {
		requiredVersion = null;
		site = load();
	}

	/** The app version the stats API requires (null: the seed's). */
	public static void setRequiredVersion(String version) {
		requiredVersion = version;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("stub server on http://localhost:" + port + "/");
	}

	@SuppressWarnings("unchecked")
	private static Site load() throws Exception {
		Path seed = Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
		String text = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8);
		return new Site((Map<String, Object>) Json.parse(text), seed.toAbsolutePath().getParent().resolve("pics"));
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) return m;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return m;
	}

	private void serve(HttpExchange ex) throws IOException {
		int code = 200;
		Object body;
		String type = "application/json; charset=utf-8";
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
			List<String> path = new ArrayList<>();
			for (String s : ex.getRequestURI().getRawPath().split("/"))
				if (!s.isEmpty()) path.add(URLDecoder.decode(s, "UTF-8"));
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			Map<String, String> f = form(new String(buf.toByteArray(), StandardCharsets.UTF_8));
			String host = ex.getRequestHeaders().getFirst("Host");
			String method = ex.getRequestMethod(), area = path.isEmpty() ? "" : path.remove(0);
			synchronized (this) {
				site.base = "http://" + (host != null ? host : "localhost:" + http.getAddress().getPort());
				try {
					switch (area) {
						case "api": body = site.handle(method, path, q, f); break;
						case "stats": body = stats(method, String.join("/", path), f); break;
						case "web": body = web(String.join("/", path), q); break;
						case "graph": body = graph(String.join("/", path), q); break;
						case "pics": body = site.files.get(String.join("/", path)); break;
						default: body = null;
					}
					if (body == null) throw new Site.Fail(404, "no such path");
				} catch (Site.Fail e) {
					code = e.code;
					body = e.body;
				} catch (RuntimeException e) {
					code = 400;
					body = Site.map("message", e.toString());
				}
			}
		} catch (Exception e) {
			code = 500;
			body = Site.map("message", e.toString());
		}
		byte[] out;
		if (body instanceof byte[]) {
			out = (byte[]) body;
			type = out.length > 1 && out[1] == 'P' ? "image/png" : "image/jpeg";
		} else {
			out = Json.write(body).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Object stats(String method, String path, Map<String, String> f) {
		String[] p = path.split("/");
		switch (method + " " + path) {
			case "GET android/get/version":
				return Site.map("version", requiredVersion != null ? requiredVersion : site.version);
			case "POST process/set": site.processes.add(f); return Site.map();
			case "POST feedback": site.feedback.add(f); return Site.map();
		}
		if (method.equals("PUT") && p.length == 7 && path.startsWith("hardware/set/android/")) {
			site.devices.put(p[3], Site.map("type", p[4], "os", p[5], "app", p[6]));
			return Site.map();
		}
		if (method.equals("PUT") && p.length == 5 && path.startsWith("user/set/")) {
			site.statsUsers.put(p[2], Site.map("gender", p[3], "birth_year", p[4]));
			return Site.map();
		}
		throw new Site.Fail(400, "no such route: " + method + " " + path);
	}

	/** Town names containing the query (those starting with it first), in the country if one is given. */
	private Object web(String path, Map<String, String> q) {
		if (!path.equals("rest/geo/suggestions.json")) return null;
		String query = String.valueOf(q.get("query")).toLowerCase();
		List<String> starts = new ArrayList<>(), contains = new ArrayList<>();
		for (Map<String, Object> town : site.towns) {
			String name = (String) town.get("name");
			if (q.containsKey("country") && !q.get("country").equals(town.get("country"))) continue;
			if (name.toLowerCase().startsWith(query)) starts.add(name);
			else if (name.toLowerCase().contains(query)) contains.add(name);
		}
		starts.addAll(contains);
		return Site.map("object", Site.map("content", starts));
	}

	/** Graph answers for the account whose access token is sent: me, me/picture, me/albums, ALBUM/photos. */
	@SuppressWarnings("unchecked")
	private Object graph(String path, Map<String, String> q) {
		Map<String, Object> fb = site.facebookByToken(q.get("access_token"));
		if (fb == null) throw graphError(190, "Invalid OAuth access token.");
		List<Map<String, Object>> albums = (List<Map<String, Object>>) fb.get("albums");
		List<Object> data = new ArrayList<>();
		switch (path) {
			case "me":
				return fields(Site.map("id", fb.get("id"), "name", fb.get("name"), "gender", fb.get("gender"),
						"birthday", fb.get("birthday"), "email", fb.get("email"),
						"hometown", Site.map("name", fb.get("hometown")), "bio", fb.get("bio")), q.get("fields"));
			case "me/picture":
				byte[] file = site.files.get((String) fb.get("picture"));
				// Unless redirect=false is sent, the picture bytes are returned directly with
				// status 200, whereas the Graph API answers this request with a redirect to the
				// image URL.
				if (!"false".equals(q.get("redirect"))) return file;
				return Site.map("data", Site.map("url", site.base + "/pics/" + fb.get("picture"), "is_silhouette", false));
			case "me/albums":
				for (Map<String, Object> album : albums) {
					Map<String, Object> cover = photo(((List<Map<String, Object>>) album.get("photos")).get(0));
					data.add(fields(Site.map("id", album.get("id"), "name", album.get("name"), "cover_photo", cover),
							q.get("fields")));
				}
				return Site.map("data", data);
		}
		for (Map<String, Object> album : albums) {
			if (!path.equals(album.get("id") + "/photos")) continue;
			for (Map<String, Object> photo : (List<Map<String, Object>>) album.get("photos"))
				data.add(fields(photo(photo), q.get("fields")));
			return Site.map("data", data);
		}
		throw graphError(100, "Unsupported get request.");
	}

	private Map<String, Object> photo(Map<String, Object> photo) {
		String url = site.base + "/pics/" + photo.get("file");
		return Site.map("id", photo.get("id"), "picture", url, "source", url);
	}

	private static Site.Fail graphError(int code, String message) {
		return new Site.Fail(400, Site.map("error", Site.map("message", message, "type", "OAuthException", "code", code)));
	}

	/** Keeps id and the top-level fields named in a Graph "fields" list such as "id,name,cover_photo.fields(a,b)". */
	private static Map<String, Object> fields(Map<String, Object> obj, String fields) {
		if (fields == null) return obj;
		List<String> names = new ArrayList<>(Arrays.asList("id"));
		// Nested field lists in parentheses or braces are stripped and only top-level names are
		// kept, so unlike the Graph API a selection such as cover_photo.fields(a,b) leaves the
		// nested object whole.
		for (String part : fields.replaceAll("\\([^)]*\\)|\\{[^}]*\\}", "").split(","))
			names.add(part.split("\\.")[0].trim());
		obj.keySet().retainAll(names);
		return obj;
	}
}
