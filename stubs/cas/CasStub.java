/*
 * Stand-in for the CAS single sign-on server the portal logs in through when ssoAuth=true
 * (servlets/ContextListener registers the CAS client filters). It serves, under /cas:
 *   /cas/login           log-in form (accounts from users.txt); on success a ticket-granting cookie
 *                        CASTGC and a redirect to service?locale=<chosen>&ticket=ST-...; with the
 *                        cookie it issues the ticket at once. The form shows the "system" title
 *                        the portal sends ("<ssoLocale>:<title>|..." or a system key).
 *   /cas/serviceValidate CAS 2.0 ticket validation (XML), tickets are single-use; the success
 *                        answer names the user and releases id_ghr, email, name and name_en as
 *                        attributes
 *   /cas/logout          ends the SSO session, then goes to ?service= if given
 *   /cas/modifyPwd       change-password form for an account (kept while the server runs)
 * Listens on localhost only.
 *
 * Start (from the project folder): java stubs/cas/CasStub.java [port, default 18380] [users file]
 * Portal settings: ssoUrl=http://localhost:<port>/cas, ssoLoginUri=/login,
 * ssoLogoutUri=/logout?service=, modifyPwdUri=/modifyPwd
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CasStub {

	/** SSO locales offered on the log-in form and handed back to the service as locale= */
	private static final String[] LOCALES = { "en", "zh_TW" };

	/** login id -> [password, id_ghr, email, name, name_en] */
	private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>();
	/** CASTGC cookie value -> login id */
	private final Map<String, String> tgts = new ConcurrentHashMap<String, String>();
	/** service ticket -> [login id, service] */
	private final Map<String, String[]> tickets = new ConcurrentHashMap<String, String[]>();
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18380;
		File file = new File(args.length > 1 ? args[1] : "stubs/cas/users.txt");
		CasStub cas = new CasStub(file);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/cas/", cas.new Handler());
		server.start();
		System.out.println("CAS stand-in listening on http://localhost:" + port + "/cas (users " + file + ")");
	}

	CasStub(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			users.put(f[0], new String[] { f[1], f[2], f[3], f[4], f[5] });
		}
	}

	class Handler implements HttpHandler {
		public void handle(HttpExchange ex) throws IOException {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			if (path.equals("/cas/login")) {
				login(ex, p);
			} else if (path.equals("/cas/serviceValidate")) {
				validate(ex, p);
			} else if (path.equals("/cas/logout")) {
				String tgc = cookie(ex, "CASTGC");
				if (tgc != null)
					tgts.remove(tgc);
				// Only the cookie and its map entry are dropped; a CAS server would also send
				// single-logout requests to the services that were issued tickets, which this stub
				// does not do.
				ex.getResponseHeaders().add("Set-Cookie", "CASTGC=; Path=/cas; Max-Age=0");
				if (p.get("service") != null)
					redirect(ex, p.get("service"));
				else
					page(ex, 200, "Logged out", "<p>You have been logged out.</p>");
			} else if (path.equals("/cas/modifyPwd")) {
				modifyPwd(ex, p);
			} else {
				page(ex, 404, "Not found", "<p>Not found: " + esc(path) + "</p>");
			}
		}
	}

	private void login(HttpExchange ex, Map<String, String> p) throws IOException {
		String service = p.get("service");
		String tgc = cookie(ex, "CASTGC");
		String user = tgc == null ? null : tgts.get(tgc);
		String msg = "";
		if ("POST".equals(ex.getRequestMethod())) {
			String[] u = users.get(String.valueOf(p.get("username")));
			if (u != null && u[0].equals(p.get("password"))) {
				user = p.get("username");
				tgc = "TGT-" + token();
				tgts.put(tgc, user);
				ex.getResponseHeaders().add("Set-Cookie", "CASTGC=" + tgc + "; Path=/cas; HttpOnly");
			} else {
				msg = "<p style='color:red'>The user name or password is wrong.</p>";
			}
		}
		String locale = p.get("locale") != null ? p.get("locale") : LOCALES[0];
		if (user != null && service != null) {
			// CAS redirects to the service with only ticket= added; this stub also appends locale=
			// and ignores the renew and gateway parameters.
			String back = service + (service.contains("?") ? "&" : "?") + "locale=" + locale;
			String st = "ST-" + token();
			// Tickets stay stored until they are validated, whereas CAS service tickets expire
			// after a short time.
			tickets.put(st, new String[] { user, back });
			redirect(ex, back + "&ticket=" + st);
			return;
		}
		if (user != null) {
			page(ex, 200, "Logged in", "<p>Logged in as " + esc(user) + ".</p>");
			return;
		}
		StringBuilder options = new StringBuilder();
		for (String l : LOCALES)
			options.append("<option").append(l.equals(locale) ? " selected" : "").append('>').append(l).append("</option>");
		page(ex, 200, "Log in", "<h2>" + esc(title(p.get("system") != null ? p.get("system") : p.get("systemKey"), locale))
				+ "</h2>" + msg + "<form method='post' action='/cas/login'>"
				+ hidden("service", service) + hidden("system", p.get("system")) + hidden("systemKey", p.get("systemKey"))
				+ "<p>User name <input id='username' name='username' autofocus></p>"
				+ "<p>Password <input id='password' name='password' type='password'></p>"
				+ "<p>Language <select id='locale' name='locale'>" + options + "</select></p>"
				+ "<p><input id='submit' type='submit' value='Log in'></p></form>");
	}

	/** the title for the locale out of "<ssoLocale>:<title>|...", else the first, else the text as it is */
	private static String title(String system, String locale) {
		if (system == null)
			return "Single sign-on";
		String first = null;
		for (String pair : system.split("\\|")) {
			int i = pair.indexOf(':');
			if (i < 0)
				return system;
			if (first == null)
				first = pair.substring(i + 1);
			if (pair.substring(0, i).equals(locale))
				return pair.substring(i + 1);
		}
		return first;
	}

	private void validate(HttpExchange ex, Map<String, String> p) throws IOException {
		String ticket = p.get("ticket");
		String[] t = ticket == null ? null : tickets.remove(ticket);
		StringBuilder sb = new StringBuilder("<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n");
		// A ticket issued for another service, or a request with no ticket at all, gets
		// INVALID_TICKET here; the CAS protocol answers these INVALID_SERVICE and INVALID_REQUEST.
		if (t == null || !t[1].equals(p.get("service"))) {
			sb.append("<cas:authenticationFailure code='INVALID_TICKET'>Ticket ").append(esc(ticket))
					.append(t == null ? " not recognized" : " was not issued for this service").append("</cas:authenticationFailure>\n");
		} else {
			String[] u = users.get(t[0]);
			sb.append("<cas:authenticationSuccess>\n<cas:user>").append(esc(t[0])).append("</cas:user>\n<cas:attributes>\n");
			String[] names = { "id_ghr", "email", "name", "name_en" };
			for (int i = 0; i < names.length; i++)
				sb.append("<cas:").append(names[i]).append('>').append(esc(u[i + 1])).append("</cas:").append(names[i]).append(">\n");
			sb.append("</cas:attributes>\n</cas:authenticationSuccess>\n");
		}
		send(ex, 200, "text/xml", sb.append("</cas:serviceResponse>\n").toString());
	}

	private void modifyPwd(HttpExchange ex, Map<String, String> p) throws IOException {
		String msg = "";
		if ("POST".equals(ex.getRequestMethod())) {
			String[] u = users.get(String.valueOf(p.get("username")));
			String pwd = p.get("newPassword");
			if (u == null || !u[0].equals(p.get("password")))
				msg = "<p style='color:red'>The user name or password is wrong.</p>";
			else if (pwd == null || pwd.isEmpty())
				msg = "<p style='color:red'>The new password is empty.</p>";
			else {
				u[0] = pwd;
				msg = "<p>The password has been changed.</p>";
			}
		}
		page(ex, 200, "Change password", msg + "<form method='post' action='/cas/modifyPwd'>"
				+ "<p>User name <input name='username'></p><p>Password <input name='password' type='password'></p>"
				+ "<p>New password <input name='newPassword' type='password'></p><p><input type='submit' value='Change'></p></form>");
	}

	private String token() {
		return Long.toString(Math.abs(random.nextLong()), 36) + Long.toString(System.currentTimeMillis(), 36);
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), m);
		if ("POST".equals(ex.getRequestMethod())) {
			InputStream is = ex.getRequestBody();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0;)
				bos.write(buf, 0, n);
			parse(new String(bos.toByteArray(), StandardCharsets.UTF_8), m);
		}
		return m;
	}

	private static void parse(String query, Map<String, String> m) throws UnsupportedEncodingException {
		if (query == null)
			return;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	private static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header == null)
			return null;
		for (String c : header.split(";\\s*"))
			if (c.startsWith(name + "=") && c.length() > name.length() + 1)
				return c.substring(name.length() + 1);
		return null;
	}

	private static String hidden(String name, String value) {
		return value == null ? "" : "<input type='hidden' name='" + name + "' value='" + esc(value) + "'>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static void page(HttpExchange ex, int status, String title, String body) throws IOException {
		send(ex, status, "text/html", "<!DOCTYPE html><html><head><meta charset='UTF-8'><title>" + esc(title)
				+ " - CAS stand-in</title></head><body>" + body + "</body></html>");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
