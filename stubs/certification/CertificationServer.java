/*
 * Stand-in for the certification server (a licence check) that ISori_SplashActivity and
 * ISori_Certification post to. The real one can't be had here. It listens on this machine over
 * HTTPS for POSTs to /api/certification_dev with the form fields phone, serial and dev and always
 * refuses them with {"code": "1001"}. A run points the app's two host names at this machine with
 * -Djdk.net.hosts.file and trusts its certificate with -Djavax.net.ssl.trustStore; the app's
 * URLs stay as they are.
 */
package certification;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CertificationServer {

	/** The form fields of the last request, for a run to see what was sent. */
	public static volatile Map<String, String> lastRequest;

	private HttpsServer mServer;

	/**
	 * keystore: a PKCS12 file (password changeit) whose certificate names the app's hosts.
	 */
	public CertificationServer(String keystore, int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/api/certification_dev", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply;
				int status;
				if ("POST".equals(exchange.getRequestMethod())) {
					lastRequest = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					reply = "{\"code\": \"1001\"}".getBytes(StandardCharsets.UTF_8);
					status = 200;
				} else {
					reply = new byte[0];
					status = 405;
				}
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply);
				}
			}
		});
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new CertificationServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 443).start();
	}
}
