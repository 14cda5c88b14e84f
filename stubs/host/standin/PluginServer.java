/*
 * Stand-in for the plug-in server http://init.plugins-host.example/mobile/plugins.php: an HTTP
 * server on 127.0.0.1:80 answering {"version":..,"url":..} as its caller set. stubs/hosts points
 * the name at this machine.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginServer {
	private static HttpServer server;
	private static volatile String answer;

	/** Serves this newest plug-in version and download URL from now on. */
	public static synchronized void serve(int version, String url) throws IOException, JSONException {
		answer = new JSONObject().put("version", version).put("url", url).toString();
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/mobile/plugins.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = answer.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}
}
