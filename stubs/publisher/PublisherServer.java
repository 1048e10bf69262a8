package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the publisher's web servers, which can't be reached here. It listens on
 * 127.0.0.1 as an HTTP proxy would, so the app's own HttpURLConnection calls reach it through
 * the JVM's http.proxyHost and http.proxyPort, and serves the file site/HOST/PATH (with
 * "?QUERY" where the address has one) from its folder. A PATH.zip that is not there as a file
 * is zipped from the folder PATH. Anything else is 404.
 */
public class PublisherServer {
	private static HttpServer server;

	/** Starts serving the folder on the port, once; a port already serving is left to that server. */
	public static synchronized void start(int port, final File site) throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException alreadyServing) {
			return;
		}
		server.createContext("/", exchange -> serve(exchange, site));
		server.start();
	}

	private static void serve(HttpExchange exchange, File site) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String name = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		File file = new File(new File(site, host), name);
		File folder = new File(file.getPath().replaceAll("\\.zip$", ""));
		byte[] body = null;
		if (file.getCanonicalPath().startsWith(site.getCanonicalPath() + File.separator)) {
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else if (file.getName().endsWith(".zip") && folder.isDirectory()) {
				body = zip(folder.toPath());
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path path : files) {
				zip.putNextEntry(new ZipEntry(folder.relativize(path).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(path));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
