// Stand-in launcher: starts the test PKI, the TSA, the identity server, the DPS and the business systems on one local Jetty server.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ajax.JSON;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Starts all stand-ins on 127.0.0.1 under one port. Relative paths (stubs/process-config.json,
 * cfgFiles/, target/exchange/) are resolved against the working directory, the project root.
 */
public class Stubs {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: stubs.Stubs <dataDir> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
		start(new File(args[0]), port).join();
	}

	/**
	 * Writes the PKI files into dataDir and starts the server; stop() on the result ends it.
	 */
	public static Server start(File dataDir, int port) throws Exception {
		TestPki pki = new TestPki(dataDir);
		IdentityServer identity = new IdentityServer();
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/");
		ctx.addServlet(new ServletHolder(pki), "/pki/*");
		ctx.addServlet(new ServletHolder(new TsaServer(pki)), "/tsa");
		ctx.addServlet(new ServletHolder(identity), "/idsvc/*");
		HttpServlet dps = new DpsServer(identity, new File("stubs/process-config.json"), port);
		ctx.addServlet(new ServletHolder(dps), "/dps-api/*");
		ctx.addServlet(new ServletHolder(dps), "/dps/*");
		ctx.addServlet(new ServletHolder(new BusinessSystem()), "/bis/*");
		server.setHandler(ctx);
		server.start();
		System.out.println("Stubs ready on http://127.0.0.1:" + port + " (PKI files in " + dataDir.getAbsolutePath() + ")");
		return server;
	}

	static byte[] body(HttpServletRequest req) throws IOException {
		return req.getInputStream().readAllBytes();
	}

	/**
	 * The request body as a JSON object, or null when it is not one.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> readJson(HttpServletRequest req) throws IOException {
		try {
			Object o = JSON.parse(new String(body(req), StandardCharsets.UTF_8));
			return o instanceof Map ? (Map<String, Object>) o : null;
		} catch (IllegalStateException ex) {
			return null;
		}
	}

	static void send(HttpServletResponse resp, int status, String contentType, byte[] body) throws IOException {
		resp.setStatus(status);
		resp.setContentType(contentType);
		resp.setContentLength(body.length);
		resp.getOutputStream().write(body);
	}

	static void json(HttpServletResponse resp, int status, Object body) throws IOException {
		send(resp, status, "application/json; charset=UTF-8", JSON.toString(body).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a map from alternating keys and values.
	 */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Document parseXml(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * The first element with this local name at any depth below parent, or null.
	 */
	static Element find(Element parent, String localName) {
		return null == parent ? null : (Element) parent.getElementsByTagNameNS("*", localName).item(0);
	}

	/**
	 * Follows direct children by local name, or null when a step is missing.
	 */
	static Element child(Element parent, String... path) {
		Element cur = parent;
		for (String name : path) {
			Element next = null;
			for (Node n = null == cur ? null : cur.getFirstChild(); null != n && null == next; n = n.getNextSibling()) {
				if (n instanceof Element && name.equals(n.getLocalName())) {
					next = (Element) n;
				}
			}
			cur = next;
		}
		return cur;
	}

	static String text(Element el) {
		return null == el ? "" : el.getTextContent().trim();
	}
}
