/*
 * Stand-in for the cloud configuration server that RestClient asks, which can't be had here: a
 * small working replacement on the JDK's built-in HTTP server, listening on loopback.
 * GET /api/il/projects/{project}/maps/{map}/config?apikey=KEY answers with the JSON settings of
 * that map, read from the file {folder}/{project}/{map}.json; 401 without a key, 404 for a map it
 * doesn't hold.
 * Start: java -cp stubs/target/classes stubs.ConfigServer PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigServer {

	private static final Pattern CONFIG_PATH =
			Pattern.compile("/api/il/projects/([\\w-]+)/maps/([\\w-]+)/config");
	private static final Pattern API_KEY = Pattern.compile("(^|&)apikey=[^&]+");

	private final HttpServer server;

	/**
	 * Starts serving the settings under folder on the given loopback port; 0 picks a free one.
	 */
	public ConfigServer(int port, final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		Matcher path = CONFIG_PATH.matcher(exchange.getRequestURI().getPath());
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = new byte[0];
		int status = 404;
		if ("GET".equals(exchange.getRequestMethod()) && path.matches()) {
			File settings = new File(new File(folder, path.group(1)), path.group(2) + ".json");
			if (query == null || !API_KEY.matcher(query).find()) {
				status = 401;
			} else if (settings.isFile()) {
				status = 200;
				body = Files.readAllBytes(settings.toPath());
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: ConfigServer PORT FOLDER");
			System.exit(2);
		}
		ConfigServer server = new ConfigServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Config server on 127.0.0.1:" + server.getPort() + ", serving " + args[1]);
	}
}
