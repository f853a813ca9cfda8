/*
 * Stand-in for the person's home file server, which can't be had here. It is written from what the
 * app sends and reads, and serves one real folder of this machine on a loopback port, with one
 * account given by settings. It checks the sign-in, lists, sends and stores real files; paths never
 * leave its root. The photo upload that the app's HttpFileUploader sends is
 * POST core/uploadfile?path=FOLDER&filename=NAME with the JPEG as the body.
 *
 *   java stubs/homeserver/HomeFileServer.java --root DIR [--port 8080] [--profile demo]
 *        [--password demo] [--secretq QUESTION --secreta ANSWER] [--version 2.10]
 *        [--webshare webshare|websharepro|none]
 */
package homeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class HomeFileServer {
	public String profile = "demo";
	public String password = "demo";
	public String secretQuestion = "";
	public String secretAnswer = "";
	public String version = "2.10";
	public String webshare = "webshare";

	private final Path root;
	private HttpServer server;
	/** Session cookie value to whether it has fully signed in (false: secret answer still owed). */
	private final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
	private final Set<String> audioTokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Path> shares = new ConcurrentHashMap<>();

	public HomeFileServer(Path root) throws IOException {
		this.root = root.toRealPath();
	}

	/** Starts on the loopback port given (0 takes a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException | IOException e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String op = ex.getRequestURI().getPath();
		// The app encodes query values in UTF-8 and form bodies in ISO-8859-1.
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		if (!op.equals("/core/uploadfile")) {
			q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1));
		}
		String session = sessionOf(ex);

		if (op.equals("/core/loginprofile")) {
			if (!profile.equalsIgnoreCase(q.get("profile")) || !sha1(password).equals(q.get("password"))) {
				xml(ex, "<commands><command><result>0</result><message>Invalid profile name or password</message></command></commands>");
				return;
			}
			String id = UUID.randomUUID().toString();
			sessions.put(id, secretQuestion.isEmpty());
			ex.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/");
			xml(ex, secretQuestion.isEmpty() ? "<commands><command><result>1</result><message>Signed in</message></command></commands>"
					: "<commands><command><result>2</result><message>" + esc(secretQuestion) + "</message></command></commands>");
			return;
		}
		if (op.equals("/core/authenticateprofile")) {
			boolean right = session != null && sha1(password).equals(q.get("password"))
					&& secretQuestion.equals(q.get("secretqn")) && sha1(secretAnswer).equals(q.get("secretans"));
			if (right) sessions.put(session, true);
			xml(ex, "<commands><command><result>" + (right ? 1 : 0) + "</result><message>" + (right ? "Signed in" : "Wrong answer")
					+ "</message></command></commands>");
			return;
		}
		if (op.startsWith("/getaudio/")) {
			if (!audioTokens.contains(String.valueOf(q.get("authtoken")))) {
				send(ex, 403, "text/plain", "Not signed in".getBytes(StandardCharsets.UTF_8));
				return;
			}
			file(ex, resolve(q.get("filepath")));
			return;
		}
		if (op.startsWith("/share/") && shares.containsKey(op.substring(7))) {
			Path shared = shares.get(op.substring(7));
			if (Files.isDirectory(shared)) {
				StringBuilder names = new StringBuilder();
				for (Path p : list(shared)) names.append(p.getFileName()).append('\n');
				send(ex, 200, "text/plain; charset=UTF-8", names.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				file(ex, shared);
			}
			return;
		}
		if (session == null || !sessions.getOrDefault(session, false)) {
			send(ex, 403, "text/plain", "Not signed in".getBytes(StandardCharsets.UTF_8));
			return;
		}
		switch (op) {
		case "/core/getsystemstatus":
			xml(ex, "<systemstatus><status><appversion>" + esc(version) + "</appversion></status></systemstatus>");
			return;
		case "/core/getpluginlaunchlist":
			boolean share = !webshare.equals("none");
			xml(ex, "<plugins><meta><total>" + (share ? 2 : 1) + "</total></meta><plugin><name>explorer</name></plugin>"
					+ (share ? "<plugin><name>" + esc(webshare) + "</name></plugin>" : "") + "</plugins>");
			return;
		case "/core/getfilelist":
			xml(ex, fileList(q.getOrDefault("path", "")));
			return;
		case "/core/downloadfile":
			file(ex, resolve(q.get("filepath")));
			return;
		case "/core/getfsslideimage":
			file(ex, resolve(q.get("name")));
			return;
		case "/core/getfsthumbimage":
			thumbnail(ex, resolve(q.get("name")));
			return;
		case "/core/getauthurl":
			String token = UUID.randomUUID().toString();
			audioTokens.add(token);
			send(ex, 200, "text/plain", ("authtoken=" + token).getBytes(StandardCharsets.UTF_8));
			return;
		case "/core/uploadfile":
			Path folder = resolve(q.get("path"));
			Path target = folder.resolve(new File(q.get("filename")).getName());
			if (!Files.isDirectory(folder) || !target.normalize().startsWith(root)) throw new IOException("Bad upload target");
			Files.write(target, ex.getRequestBody().readAllBytes());
			xml(ex, "<commands><command><result>1</result><message>Uploaded</message></command></commands>");
			return;
		}
		if (op.equals("/app/" + webshare + "/quickshare")) {
			Path shared = resolve(q.get("sharelocation"));
			if (!Files.exists(shared)) throw new IOException("No such file");
			String id = UUID.randomUUID().toString();
			shares.put(id, shared);
			String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/share/" + id;
			xml(ex, "<shares><meta><total>1</total></meta><share><shareurl>" + esc(url) + "</shareurl></share></shares>");
			return;
		}
		send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	/** The path "" lists the shared folders at the top of the root. */
	private String fileList(String path) throws IOException {
		Path folder = resolve(path);
		StringBuilder out = new StringBuilder("<entries>");
		for (Path p : list(folder)) {
			boolean dir = Files.isDirectory(p);
			if (path.isEmpty() && !dir) continue;
			String name = p.getFileName().toString();
			int dot = name.lastIndexOf('.');
			out.append("<entry><name>").append(esc(name)).append("</name><path>")
					.append(esc(root.relativize(p).toString().replace(File.separatorChar, '/'))).append("</path><type>")
					.append(dir ? "dir" : "file").append("</type><ext>").append(dir || dot < 0 ? "" : esc(name.substring(dot + 1)))
					.append("</ext><size>").append(dir ? 0 : Files.size(p)).append("</size><isroot>")
					.append(path.isEmpty() ? 1 : 0).append("</isroot></entry>");
		}
		return out.append("</entries>").toString();
	}

	/** Folders first, then files, each by name. */
	private List<Path> list(Path folder) throws IOException {
		try (Stream<Path> s = Files.list(folder)) {
			List<Path> entries = new ArrayList<>(s.toList());
			entries.sort((a, b) -> Files.isDirectory(a) != Files.isDirectory(b) ? (Files.isDirectory(a) ? -1 : 1)
					: a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString()));
			return entries;
		}
	}

	private Path resolve(String path) throws IOException {
		Path p = root.resolve(path == null ? "" : path.replaceFirst("^[/\\\\]+", "")).normalize();
		if (!p.startsWith(root) || (Files.exists(p) && !p.toRealPath().startsWith(root))) {
			throw new IOException("Path outside the shared folder: " + path);
		}
		return p;
	}

	private void file(HttpExchange ex, Path p) throws IOException {
		if (!Files.isRegularFile(p)) {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(p.getFileName().toString());
		send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(p));
	}

	private void thumbnail(HttpExchange ex, Path p) throws IOException {
		BufferedImage image = Files.isRegularFile(p) ? ImageIO.read(p.toFile()) : null;
		if (image == null) {
			send(ex, 404, "text/plain", "Not an image".getBytes(StandardCharsets.UTF_8));
			return;
		}
		double scale = Math.min(1.0, 120.0 / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		thumb.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		send(ex, 200, "image/jpeg", out.toByteArray());
	}

	private static String sessionOf(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("session")) return kv[1];
			}
		}
		return null;
	}

	private static Map<String, String> parse(String form, java.nio.charset.Charset charset) {
		Map<String, String> map = new HashMap<>();
		if (form == null || form.isEmpty()) return map;
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], charset), kv.length < 2 ? "" : URLDecoder.decode(kv[1], charset));
		}
		return map;
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String sha1(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> opts = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		if (!opts.containsKey("root")) {
			System.err.println("usage: java stubs/homeserver/HomeFileServer.java --root DIR [--port 8080] [--profile NAME]"
					+ " [--password PW] [--secretq Q --secreta A] [--version 2.10] [--webshare webshare|websharepro|none]");
			System.exit(2);
		}
		HomeFileServer s = new HomeFileServer(Path.of(opts.get("root")));
		s.profile = opts.getOrDefault("profile", s.profile);
		s.password = opts.getOrDefault("password", s.password);
		s.secretQuestion = opts.getOrDefault("secretq", s.secretQuestion);
		s.secretAnswer = opts.getOrDefault("secreta", s.secretAnswer);
		s.version = opts.getOrDefault("version", s.version);
		s.webshare = opts.getOrDefault("webshare", s.webshare);
		int port = s.start(Integer.parseInt(opts.getOrDefault("port", "8080")));
		System.out.println("Serving " + s.root + " on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port
				+ "/ for profile " + s.profile);
	}
}
