/*
 * Serves a folder over HTTPS on loopback with the trust store's key and logs each request; a
 * repeat request for a file gets its .then sibling when one exists.
 */
package app.welrolin.mobile;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Welrolin site and its storage host: one HTTPS server on loopback that serves a
 * folder for every name that -Djdk.net.hosts.file points here, with the certificate that the build
 * makes (-Djavax.net.ssl.trustStore). A missing file is 404. Once a file NAME has been served, a sibling
 * NAME.then is served in its place, as a render on the server moves on; the folder is left as it is.
 */
public class Server {
	/** Each request as "host path Cookie: header", in order. */
	final List<String> requests = new CopyOnWriteArrayList<>();
	final HttpsServer http;
	private final Set<File> served = ConcurrentHashMap.newKeySet();

	Server(File root, int port) throws Exception {
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(tls));
		http.createContext("/", ex -> {
			String line = ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath()
				+ " Cookie: " + ex.getRequestHeaders().get("Cookie");
			requests.add(line);
			System.out.println("server: " + line);
			File f = new File(root, ex.getRequestURI().getPath()), then = new File(f.getPath() + ".then");
			if (!served.add(f) && then.isFile()) f = then;
			if (!f.isFile()) {
				ex.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(f.toPath());
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
			ex.close();
		});
		http.start();
	}

	int port() { return http.getAddress().getPort(); }
}
