// Stand-in, written for this project, for three outside servers the app talks to:
//  - the account server (wan/AccountAccessManager): user registration and password change
//    (carried out on the local prosody with prosodyctl) and the igrsid lookup;
//  - the update server (common/StackProtocolCheck): GET /VersionQuery?appName=igrs;
//  - the cloud sign-in (lenovo.netdesk.LenAccessCloudManager): a plain stand-in that answers a
//    token for a registered name and password.
// Plain JDK 17, one file, no dependencies: java stubs/server/StubServer.java [options]
//   --http-port N      (env HTTP_PORT, default 8080)      plain HTTP on 127.0.0.1
//   --https-port N     (env HTTPS_PORT, default 8843)     HTTPS on 127.0.0.1, self-signed key made at start
//   --domain D         (env XMPP_DOMAIN, default localhost)
//   --update-info F    (env UPDATE_INFO, no default)      properties hostVersion, fileName, fileSize;
//                                                          no file: VersionQuery answers 404
//   --prosody-data D   (env PROSODY_DATA, default /var/lib/prosody)  prosody's data_path
//   --prosodyctl CMD   (env PROSODYCTL, default prosodyctl)  e.g. "prosodyctl --config /path/cfg.lua"
// Accounts and passwords are prosody's own: <data>/<host>/accounts/<user>.dat, which needs
// authentication = "internal_plain" (stubs/prosody/prosody.cfg.lua).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	static String domain;
	static String updateInfo;
	static Path prosodyData;
	static List<String> prosodyctl;
	static final SecureRandom random = new SecureRandom();

	record Reply(int code, String type, String body) {
	}

	interface Endpoint {
		Reply answer(Map<String, String> params) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> o = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2)
			o.put(args[i], args[i + 1]);
		int httpPort = Integer.parseInt(option(o, "--http-port", "HTTP_PORT", "8080"));
		int httpsPort = Integer.parseInt(option(o, "--https-port", "HTTPS_PORT", "8843"));
		domain = option(o, "--domain", "XMPP_DOMAIN", "localhost");
		updateInfo = option(o, "--update-info", "UPDATE_INFO", null);
		prosodyData = Path.of(option(o, "--prosody-data", "PROSODY_DATA", "/var/lib/prosody"));
		prosodyctl = Arrays.asList(option(o, "--prosodyctl", "PROSODYCTL", "prosodyctl").trim().split("\\s+"));

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/rest/v1/user/register.xml", handler("POST", StubServer::register));
			s.createContext("/rest/v1/user/modify.xml", handler("POST", StubServer::modify));
			s.createContext("/rest/v1/igrsid.xml", handler("GET", StubServer::igrsid));
			s.createContext("/VersionQuery", handler("GET", StubServer::versionQuery));
			s.createContext("/rest/v1/cloud/login.json", handler("POST", StubServer::cloudLogin));
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("stub server ready");
	}

	static String option(Map<String, String> o, String name, String env, String def) {
		if (o.containsKey(name))
			return o.get(name);
		String v = System.getenv(env);
		return v != null && !v.isEmpty() ? v : def;
	}

	// Key pair made with keytool into a temporary keystore, loaded, then deleted.
	static SSLContext selfSignedContext() throws Exception {
		Path dir = Files.createTempDirectory("stubserver");
		Path ks = dir.resolve("key.p12");
		char[] pass = "stubserver".toCharArray();
		try {
			String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", ks.toString(),
					"-storetype", "PKCS12", "-storepass", "stubserver", "-keypass", "stubserver", "-noprompt")
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0)
				throw new IllegalStateException("keytool failed: " + out);
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(ks.toFile())) {
				store.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} finally {
			Files.deleteIfExists(ks);
			Files.deleteIfExists(dir);
		}
	}

	static HttpHandler handler(String method, Endpoint e) {
		return ex -> {
			Reply r;
			try {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (!method.equals(ex.getRequestMethod()))
					r = new Reply(405, null, null);
				else
					r = e.answer(form("POST".equals(method) ? body : ex.getRequestURI().getRawQuery()));
			} catch (Exception x) {
				x.printStackTrace();
				r = new Reply(500, null, null);
			}
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + r.code());
			byte[] out = r.body() == null ? null : r.body().getBytes(StandardCharsets.UTF_8);
			if (r.type() != null)
				ex.getResponseHeaders().set("Content-Type", r.type());
			ex.sendResponseHeaders(r.code(), out == null ? -1 : out.length);
			if (out != null)
				ex.getResponseBody().write(out);
			ex.close();
		};
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	// POST name,password,domain: 200 made, 421 exists, 422 invalid name.
	static synchronized Reply register(Map<String, String> p) throws Exception {
		String name = p.getOrDefault("name", "");
		String password = p.getOrDefault("password", "");
		String host = p.getOrDefault("domain", "");
		if (host.isEmpty())
			host = domain;
		if (name.isEmpty())
			return new Reply(422, null, null);
		if (Files.exists(accountFile(name, host)))
			return new Reply(421, null, null);
		String[] res = prosodyctl("register", name, host, password);
		if (res[0].equals("0"))
			return new Reply(200, null, null);
		return new Reply(res[1].contains("invalid") ? 422 : 500, null, null);
	}

	// POST name,current-password,new-password: 200 changed, 401 wrong password or no account.
	static synchronized Reply modify(Map<String, String> p) throws Exception {
		String name = p.getOrDefault("name", "");
		String current = password(name, domain);
		if (name.isEmpty() || current == null || !current.equals(p.get("current-password")))
			return new Reply(401, null, null);
		// prosodyctl passwd reads from the terminal; register overwrites the password of an
		// existing account.
		String[] res = prosodyctl("register", name, domain, p.getOrDefault("new-password", ""));
		return new Reply(res[0].equals("0") ? 200 : 500, null, null);
	}

	// GET igrsid=<id>: the JID of a registered id, 404 if there is no such account.
	static Reply igrsid(Map<String, String> p) throws Exception {
		String id = p.getOrDefault("igrsid", "").trim();
		if (id.isEmpty() || !Files.exists(accountFile(id, domain)))
			return new Reply(404, null, null);
		return new Reply(200, "application/xml; charset=utf-8",
				"<igrsid><name>" + xml(id + "@" + domain) + "</name></igrsid>");
	}

	// GET appName=igrs: the version info from the properties file, 404 without one.
	static Reply versionQuery(Map<String, String> p) throws Exception {
		if (updateInfo == null || !Files.isRegularFile(Path.of(updateInfo)))
			return new Reply(404, null, null);
		Properties v = new Properties();
		try (InputStream in = new FileInputStream(updateInfo)) {
			v.load(in);
		}
		return new Reply(200, "application/xml; charset=utf-8",
				"<version><hostVersion>" + xml(v.getProperty("hostVersion", "")) + "</hostVersion><fileName>"
						+ xml(v.getProperty("fileName", "")) + "</fileName><fileSize>"
						+ xml(v.getProperty("fileSize", "0")) + "</fileSize></version>");
	}

	// Plain stand-in for the cloud sign-in: POST name,password -> 200 {"token":...} for a
	// registered name and password, 401 otherwise.
	static Reply cloudLogin(Map<String, String> p) throws Exception {
		String name = p.getOrDefault("name", "");
		String current = name.isEmpty() ? null : password(name, domain);
		if (current == null || !current.equals(p.get("password")))
			return new Reply(401, null, null);
		byte[] token = new byte[16];
		random.nextBytes(token);
		return new Reply(200, "application/json; charset=utf-8",
				"{\"token\":\"" + HexFormat.of().formatHex(token) + "\"}");
	}

	// { exit code, output } of the prosodyctl command with the given arguments.
	static String[] prosodyctl(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(prosodyctl);
		cmd.addAll(Arrays.asList(args));
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		proc.getOutputStream().close();
		String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!proc.waitFor(60, TimeUnit.SECONDS)) {
			proc.destroyForcibly();
			return new String[] { "-1", out };
		}
		return new String[] { String.valueOf(proc.exitValue()), out };
	}

	// Prosody's file store: usernames are lower-cased by nodeprep (ASCII here), then every byte that
	// is not an ASCII letter or digit is written as %xx.
	static Path accountFile(String name, String host) {
		return prosodyData.resolve(encode(host.toLowerCase(Locale.ROOT))).resolve("accounts")
				.resolve(encode(name.toLowerCase(Locale.ROOT)) + ".dat");
	}

	static String encode(String s) {
		StringBuilder b = new StringBuilder();
		for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				b.append((char) c);
			else
				b.append(String.format("%%%02x", c & 0xff));
		}
		return b.toString();
	}

	static final Pattern PASSWORD = Pattern.compile("\\[\"password\"\\]\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"",
			Pattern.DOTALL);

	// The plain password stored by prosody (internal_plain), null if there is no account.
	static String password(String name, String host) throws Exception {
		Path f = accountFile(name, host);
		if (!Files.exists(f))
			return null;
		Matcher m = PASSWORD.matcher(Files.readString(f, StandardCharsets.ISO_8859_1));
		if (!m.find())
			return null;
		return unescapeLua(m.group(1));
	}

	// Undoes prosody's serialization escapes (\a \b \f \n \r \t \v \\ \" \' and \ddd) on raw bytes.
	static String unescapeLua(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length()) {
				out.write(c);
				continue;
			}
			c = s.charAt(++i);
			if (Character.isDigit(c)) {
				int end = i;
				while (end < s.length() && end < i + 3 && Character.isDigit(s.charAt(end)))
					end++;
				out.write(Integer.parseInt(s.substring(i, end)));
				i = end - 1;
			} else {
				int k = "abfnrtv".indexOf(c);
				out.write(k >= 0 ? "\007\b\f\n\r\t\013".charAt(k) : c);
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
