/*
 * Stand-ins for the two servers the code asks, over TLS on 127.0.0.1:443 (stubs/hosts points both
 * names at this machine; the key is the build's target/standin.p12, which the test JVM trusts):
 * - the plug-in server https://init.plugins-host.example/mobile/plugins.php, answering
 *   {"version":..,"url":..} as its caller set;
 * - the 360 user lookup https://openapi.360.cn/user/me.json, answering {"id":..,"name":..} for an
 *   access token its caller signed in, and 401 for any other.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class Servers {
	private static HttpsServer server;
	private static volatile String plugins;
	private static final Map<String, String> accounts = new ConcurrentHashMap<String, String>();

	/** The plug-in server serves this newest plug-in version and download URL from now on. */
	public static void plugins(int version, String url) throws Exception {
		plugins = new JSONObject().put("version", version).put("url", url).toString();
		start();
	}

	/** The user lookup answers this id and name for the access token from now on. */
	public static void account(String token, String id, String name) throws Exception {
		accounts.put(token, new JSONObject().put("id", id).put("name", name).toString());
		start();
	}

	private static synchronized void start() throws IOException, GeneralSecurityException {
		if (server != null)
			return;
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/mobile/plugins.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, plugins);
			}
		});
		server.createContext("/user/me.json", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getQuery();
				answer(exchange, accounts.get(query.replaceAll("^access_token=([^&]*).*$", "$1")));
			}
		});
		server.start();
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] body = json == null ? new byte[0] : json.getBytes("UTF-8");
		exchange.sendResponseHeaders(json == null ? 401 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
