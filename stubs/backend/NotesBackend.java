/*
 * Stand-in for the app's own servers, which can't be had here: the messaging backend (number
 * registration, temporary accounts, jids, note media, profile and group pictures, blocks, push
 * requests, crash reports), the template host (catalogue, sheets, masks, previews, uploads), the
 * vendor pages with the click counter, and the Twitter sign-in and posting the app goes through.
 * Written from what the app sends and parses. It keeps its state in a data folder and creates and
 * deletes the XMPP accounts on the prosody server (Debian's package) that it starts itself.
 *
 * Run: java -cp target/classes backend.NotesBackend <data folder> <tls folder>
 * The tls folder (made by the build) holds cert.pem, key.pem and server.p12 for the placeholder
 * hosts; the JVM settings jdk.net.hosts.file and javax.net.ssl.trustStore point the app at it.
 * Every start begins with an empty data folder.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NotesBackend {
	static final String DOMAIN = "xmpp-server.example";
	static final String PASSWORD = "changeit";

	final File data, tls, config;
	/** user.<phone>=userid, phone.<userid>=phone, image.<userid>=file, dev.<deviceid>=phone:jid:pw,
	 * temp.<deviceid>=phone:jid:pw:code, token.<deviceid>, block.<userid>.<userid>, tw.<token>. */
	final Properties state = new Properties();
	final SecureRandom random = new SecureRandom();
	final long startTime = System.currentTimeMillis() / 1000 * 1000;
	Process prosody;
	/** What a handler answers when it has sent its own response. */
	static final Object SENT = new Object();

	public static void main(String[] args) throws Exception {
		new NotesBackend(new File(args[0]), new File(args[1])).start();
	}

	NotesBackend(File data, File tls) {
		this.data = data.getAbsoluteFile();
		this.tls = tls.getAbsoluteFile();
		this.config = new File(this.data, "prosody.cfg.lua");
	}

	void start() throws Exception {
		deleteTree(data);
		new File(data, "prosody").mkdirs();
		Files.writeString(config.toPath(), "run_as_root = true\ndaemonize = false\n"
				+ "pidfile = \"" + data + "/prosody.pid\"\ndata_path = \"" + data + "/prosody\"\n"
				+ "certificates = \"" + tls + "\"\nlog = { info = \"" + data + "/prosody.log\" }\n"
				+ "modules_enabled = { \"roster\"; \"saslauth\"; \"tls\"; \"disco\"; \"ping\"; \"posix\"; \"admin_shell\" }\n"
				+ "modules_disabled = { \"s2s\" }\nc2s_require_encryption = true\n"
				+ "authentication = \"internal_plain\"\nstorage = \"internal\"\n"
				+ "c2s_ports = { 5222 }\nc2s_interfaces = { \"127.0.0.1\" }\n"
				+ "VirtualHost \"" + DOMAIN + "\"\n\tssl = { certificate = \"" + tls + "/cert.pem\"; key = \"" + tls + "/key.pem\" }\n");
		prosody = new ProcessBuilder("prosody", "--config", config.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(data, "prosody.out")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> prosody.destroy()));

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(tls, "server.p12"))) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		for (HttpServer server : new HttpServer[] {https, http}) {
			server.createContext("/", this::handle);
			server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
			server.start();
		}
		for (int i = 0; i < 100 && !listening(5222); i++)
			Thread.sleep(100);
		System.out.println("backend ready; data in " + data);
	}

	static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Object answer;
			synchronized (state) {
				answer = answer(path, name, query, body, exchange);
			}
			if (answer == SENT) {
				return;
			} else if (answer == null) {
				send(exchange, 404, "not found".getBytes());
			} else if (answer instanceof byte[]) {
				send(exchange, 200, (byte[]) answer);
			} else {
				send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, String.valueOf(e).getBytes());
		}
	}

	Object answer(String path, String name, Map<String, String> q, byte[] body, HttpExchange exchange) throws Exception {
		String text = new String(body, StandardCharsets.UTF_8);
		switch (name) {
		case "get_xmpp_ids.php":
			return getXmppIds(q, lines(text));
		case "create_temp_xmpp_account.php":
			return "delete".equals(q.get("action")) ? deleteTempAccount(q.get("deviceid"), text.trim()) : createTempAccount(q.get("deviceid"), text.trim());
		case "get_my_xmpp_ids.php": {
			// the calling device's own jid (its temporary one while it verifies) first, then the number's other devices
			String phone = text.trim();
			StringBuilder out = new StringBuilder();
			for (String kind : new String[] {"dev.", "temp."})
				if (out.length() == 0 && state.getProperty(kind + q.get("deviceid"), "").startsWith(phone + ":"))
					out.append(state.getProperty(kind + q.get("deviceid")).split(":")[1]).append(':').append(q.get("deviceid")).append('\n');
			for (String[] device : devicesOf(phone))
				if (!device[0].equals(q.get("deviceid")))
					out.append(device[2]).append(':').append(device[0]).append('\n');
			return out.append('\n');
		}
		case "get_just_jids.php": {
			StringBuilder out = new StringBuilder();
			for (String userid : lines(text))
				for (String[] device : devicesOf(state.getProperty("phone." + userid, "")))
					out.append(userid).append(':').append(device[2]).append('\n');
			return out.append('\n');
		}
		case "note_media.php":
			return putOrGet(q, body, "media", q.get("id") + "_" + q.get("mtype"), "ok");
		case "group_images.php":
			return putOrGet(q, body, "groups", "put".equals(q.get("type")) ? q.get("gid") + ".enc" : q.get("fn") + ".enc", "ok");
		case "profile_images.php":
			if ("put".equals(q.get("type"))) {
				String userid = q.get("uid");
				long id = Math.max(System.currentTimeMillis() / 1000, Long.parseLong(state.getProperty("lastImageId", "0")) + 1);
				state.setProperty("lastImageId", String.valueOf(id));
				String file = userid + "_" + id + ".enc";
				putOrGet(q, body, "profiles", file, "");
				state.setProperty("image." + userid, file);
				save();
				return String.valueOf(id);
			}
			return putOrGet(q, body, "profiles", q.get("fn"), "");
		case "block_user.php":
			if (q.containsKey("block"))
				state.setProperty("block." + q.get("blocking_user") + "." + q.get("blocked_user"), "1");
			else
				state.remove("block." + q.get("blocking_user") + "." + q.get("blocked_user"));
			save();
			return "ok";
		case "send_push_notification.php":
			return push(q, text);
		case "crash_report.php":
			return record("crash", System.currentTimeMillis() + ".txt", body, "ok");
		case "index.php":
			return record("uploads", System.currentTimeMillis() + "_sheet" + q.get("sheet") + ".png", body, "ok");
		case "c":
			append("clicks.log", exchange.getRequestURI().getRawQuery() + "\n");
			return "ok";
		case "": // the vendor's website
			return "<html><body><h1>Welcome</h1><p>Write, draw and send notes on decorated sheets.</p></body></html>";
		case "privacy-policy":
			return "<html><body><h1>Privacy policy</h1><p>Notes you send are stored until they are delivered.</p></body></html>";
		case "sign-in-with-twitter.php": {
			String token = hex(8), verifier = hex(8);
			state.setProperty("twreq." + token, verifier);
			exchange.getResponseHeaders().set("Location", "lovenotestwiauth://notes-vendor.example/sign-in-with-twitter.php?oauth_token="
					+ token + "&oauth_verifier=" + verifier);
			send(exchange, 302, new byte[0]);
			return SENT;
		}
		case "access-token.php": {
			String verifier = state.getProperty("twreq." + q.get("oauth_token"));
			if (verifier == null || !verifier.equals(q.get("oauth_verifier")))
				return "denied";
			state.remove("twreq." + q.get("oauth_token"));
			String token = hex(16), secret = hex(16);
			state.setProperty("tw." + token, secret);
			return token + ":" + secret;
		}
		case "post.php": {
			// Facebook signs in through its own stand-in; a Twitter post needs a token issued here
			if ("twitter".equals(q.get("service")) && !state.containsKey("tw." + q.get("token"))) {
				send(exchange, 401, "not signed in".getBytes());
				return SENT;
			}
			if (body.length > 0)
				record("posts", System.currentTimeMillis() + ".png", body, "");
			append("posts.log", q.get("service") + "\t" + q.get("text") + "\t" + body.length + "\n");
			return "posted";
		}
		}
		if (path.startsWith("/templates/"))
			return template(path.substring("/templates/".length()), exchange);
		return null;
	}

	/** Registers the caller's number on this device, then answers for each asked number. */
	String getXmppIds(Map<String, String> q, List<String> lines) throws Exception {
		String deviceId = q.get("deviceid");
		if (q.get("devicetoken") != null && !q.get("devicetoken").isEmpty())
			state.setProperty("token." + deviceId, q.get("devicetoken"));
		StringBuilder out = new StringBuilder();
		String myUserid = "";
		if (!lines.isEmpty()) {
			String first = lines.remove(0);
			if (!first.equals("---")) {
				String[] numbers = first.split(",");
				String phone = numbers[numbers.length - 1];
				if (numbers.length > 1)
					changeNumber(numbers[0], phone);
				myUserid = register(deviceId, phone);
				String[] device = state.getProperty("dev." + deviceId).split(":");
				out.append(phone).append(':').append(device[1]).append(':').append(device[2]).append(':').append(myUserid)
						.append(':').append(state.getProperty("image." + myUserid, "noimage")).append('\n');
			}
		}
		for (String phone : lines) {
			String userid = state.getProperty("user." + phone);
			List<String[]> devices = devicesOf(phone);
			if (userid == null || devices.isEmpty()) {
				out.append(phone).append("not_registered\n");
				continue;
			}
			String blocked = state.containsKey("block." + myUserid + "." + userid) ? "blocked" : "";
			for (String[] device : devices)
				out.append(phone).append(':').append(device[2]).append(':').append(userid).append(":android::")
						.append(blocked).append(':').append(state.getProperty("image." + userid, "")).append('\n');
		}
		save();
		return out.append('\n').toString();
	}

	/** The number's user id (new for a new number) and this device's own account for it. */
	String register(String deviceId, String phone) throws Exception {
		String userid = state.getProperty("user." + phone);
		if (userid == null) {
			userid = hex(16);
			state.setProperty("user." + phone, userid);
			state.setProperty("phone." + userid, phone);
		}
		String device = state.getProperty("dev." + deviceId);
		if (device == null || !device.startsWith(phone + ":")) {
			if (device != null)
				account("delete", device.split(":")[1]);
			String jid = hex(16), password = hex(8);
			account("create", jid, password);
			state.setProperty("dev." + deviceId, phone + ":" + jid + ":" + password);
		}
		String temp = (String) state.remove("temp." + deviceId);
		if (temp != null)
			account("delete", temp.split(":")[1]);
		return userid;
	}

	/** A changed SIM number keeps the user id and the devices of the old one. */
	void changeNumber(String oldPhone, String newPhone) {
		String userid = state.getProperty("user." + oldPhone);
		if (userid == null || state.containsKey("user." + newPhone))
			return;
		state.remove("user." + oldPhone);
		state.setProperty("user." + newPhone, userid);
		state.setProperty("phone." + userid, newPhone);
		for (String key : state.stringPropertyNames())
			if (key.startsWith("dev.") && state.getProperty(key).startsWith(oldPhone + ":"))
				state.setProperty(key, newPhone + state.getProperty(key).substring(oldPhone.length()));
	}

	/** A temporary account and a code for a number to verify: shown by the number's devices, or sent by SMS. */
	String createTempAccount(String deviceId, String request) throws Exception {
		String phone = request.replaceFirst("^create_temp_account", "");
		if (!phone.matches("(00|555)[0-9]{4,}"))
			return "cant_create_temp_account:not_registered\n\n";
		int pending = 0;
		for (String key : state.stringPropertyNames())
			if (key.startsWith("temp.") && state.getProperty(key).startsWith(phone + ":"))
				pending++;
		if (pending >= 3)
			return "cant_create_temp_account\n\n";
		String old = state.getProperty("temp." + deviceId);
		if (old != null)
			account("delete", old.split(":")[1]);
		String jid = hex(16), password = hex(8), code = String.valueOf(1000 + random.nextInt(9000));
		account("create", jid, password);
		state.setProperty("temp." + deviceId, phone + ":" + jid + ":" + password + ":" + code);
		save();
		StringBuilder out = new StringBuilder(phone + ":" + jid + ":" + password + ":" + code + "\n");
		List<String[]> devices = devicesOf(phone);
		if (devices.isEmpty())
			record("sms", phone, code.getBytes(), "");
		for (String[] device : devices)
			out.append(phone).append(':').append(device[2]).append(':').append(state.getProperty("user." + phone)).append(":android\n");
		return out.append('\n').toString();
	}

	/** The temporary account whose jid is named (with or without domain and resource) goes away. */
	String deleteTempAccount(String callerDeviceId, String jid) throws Exception {
		String local = jid.split("@")[0];
		for (String key : state.stringPropertyNames()) {
			if (key.startsWith("temp.") && state.getProperty(key).split(":")[1].equals(local)) {
				state.remove(key);
				account("delete", local);
				save();
				return "deleted";
			}
		}
		return "unknown";
	}

	/** deviceid, phone, jid, password of each device registered for the number. */
	List<String[]> devicesOf(String phone) {
		List<String[]> devices = new ArrayList<>();
		for (String key : state.stringPropertyNames()) {
			String[] device = state.getProperty(key).split(":");
			if (key.startsWith("dev.") && device[0].equals(phone))
				devices.add(new String[] {key.substring(4), device[0], device[1], device[2]});
		}
		return devices;
	}

	/** A push request goes to each device of the receiver that gave a token, unless it blocks the sender. */
	String push(Map<String, String> q, String alert) throws IOException {
		String receiver = q.get("useridreceiver"), sender = q.get("useridsender");
		if (state.containsKey("block." + receiver + "." + sender))
			return "blocked";
		int sent = 0;
		for (String[] device : devicesOf(state.getProperty("phone." + receiver, ""))) {
			String token = state.getProperty("token." + device[0]);
			if (token == null)
				continue;
			append("push.log", token + "\t" + sender + "\t" + q.get("noteid") + "\t" + q.get("selfieCheck") + "\t" + alert + "\n");
			sent++;
		}
		return sent > 0 ? "sent" : "no_device";
	}

	Object putOrGet(Map<String, String> q, byte[] body, String folder, String file, String stored) throws IOException {
		if (file == null || file.contains("/") || file.contains(".."))
			return null;
		if ("put".equals(q.get("type")))
			return record(folder, file, body, stored);
		File f = new File(new File(data, folder), file);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** The catalogue files, and a plain picture for each sheet, mask and preview it lists. */
	Object template(String file, HttpExchange exchange) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(startTime)));
		if (!file.startsWith("images/joomgallery/")) {
			InputStream in = NotesBackend.class.getResourceAsStream("templates/" + file);
			if (in == null || file.contains("/"))
				return null;
			try (in) {
				return in.readAllBytes();
			}
		}
		String[] parts = file.substring("images/joomgallery/".length()).split("/");
		String catalogue = new String(NotesBackend.class.getResourceAsStream("templates/pics.txt").readAllBytes())
				+ new String(NotesBackend.class.getResourceAsStream("templates/cat_lovenotes_prem.txt").readAllBytes());
		if (parts.length != 2 || !catalogue.contains("," + parts[1] + ","))
			return null;
		int scale = parts[0].endsWith("hd") || parts[0].equals("originals") ? 2 : 1;
		boolean mask = parts[0].startsWith("framemasks");
		int width = parts[0].equals("appthumbs") ? 96 : 458 * scale, height = parts[0].equals("appthumbs") ? 96 : 407 * scale;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(mask ? Color.BLACK : Color.getHSBColor((parts[1].hashCode() & 0xff) / 255f, 0.45f, 0.95f));
		g.fillRect(0, 0, width, height);
		if (mask) {
			g.setComposite(java.awt.AlphaComposite.Clear);
			g.fillOval(width / 6, height / 6, width * 2 / 3, height * 2 / 3);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	Object record(String folder, String file, byte[] body, String answer) throws IOException {
		File dir = new File(data, folder);
		dir.mkdirs();
		Files.write(new File(dir, file).toPath(), body);
		return answer;
	}

	void append(String file, String line) throws IOException {
		Files.writeString(new File(data, file).toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** Creates or deletes an XMPP account through the running server, which ends a deleted account's sessions. */
	void account(String action, String user, String... password) throws Exception {
		List<String> command = new ArrayList<>(List.of("prosodyctl", "--config", config.getPath(), "shell", "user", action, user + "@" + DOMAIN));
		command.addAll(List.of(password));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0)
			throw new IOException("prosodyctl user " + action + ": " + output);
	}

	void save() throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(data, "state.properties"))) {
			state.store(out, "backend state");
		}
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	static List<String> lines(String text) {
		List<String> lines = new ArrayList<>();
		for (String line : text.split("\\r?\\n"))
			if (!line.trim().isEmpty())
				lines.add(line.trim());
		return lines;
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		file.delete();
	}
}
