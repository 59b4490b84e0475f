// Stand-in for the identity (sign-in) server (identity_url): login by a signed Xchg, refresh, verify and retract of access tokens.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every call needs the Basic credentials user1/pass1. A login verifies the Xchg's signature with
 * the certificate in its KeyInfo; the token's participant is that certificate's UID ("" when it
 * has none). Tokens live in memory until refreshed or retracted.
 */
public class IdentityServer extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("user1:pass1".getBytes());
	private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	private final SecureRandom random = new SecureRandom();
	/** access token -> participant */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** refresh token -> access token */
	private final Map<String, String> refreshes = new ConcurrentHashMap<>();

	public IdentityServer() {
		org.apache.xml.security.Init.init();
	}

	/**
	 * The participant of the request's Bearer token ("" for none), or null for an unknown token.
	 */
	String participantOf(HttpServletRequest req) {
		String auth = req.getHeader("Authorization");
		return null == auth || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7).trim());
	}

	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (!BASIC.equals(req.getHeader("Authorization"))) {
			Stubs.json(resp, 401, Stubs.map("success", false, "error", "Invalid client credentials"));
			return;
		}
		Map<String, Object> in = Stubs.readJson(req);
		String op = String.valueOf(req.getPathInfo());
		String key = "/login".equals(op) ? "xml" : "/refresh".equals(op) ? "refresh" : "token";
		if (null == in || !(in.get(key) instanceof String)) {
			Stubs.json(resp, 400, Stubs.map("success", false, "error", "Missing " + key));
			return;
		}
		String value = (String) in.get(key);
		switch (op) {
		case "/login":
			String participant;
			try {
				participant = verifyLogin(Base64.getDecoder().decode(value));
			} catch (Exception ex) {
				Stubs.json(resp, 401, Stubs.map("success", false, "error", "Login refused: " + ex.getMessage()));
				return;
			}
			issue(resp, participant);
			return;
		case "/refresh":
			String old = refreshes.remove(value);
			if (null != old && tokens.containsKey(old)) {
				issue(resp, tokens.remove(old));
				return;
			}
			break;
		case "/verify":
			if (tokens.containsKey(value)) {
				Stubs.json(resp, 200, Stubs.map("success", true));
				return;
			}
			break;
		case "/retract":
			if (null != tokens.remove(value)) {
				refreshes.values().remove(value);
				Stubs.json(resp, 200, Stubs.map("success", true));
				return;
			}
			break;
		default:
			Stubs.json(resp, 404, Stubs.map("success", false, "error", "Unknown call " + op));
			return;
		}
		Stubs.json(resp, 401, Stubs.map("success", false, "error", "Unknown or expired token"));
	}

	private void issue(HttpServletResponse resp, String participant) throws IOException {
		String token = newToken();
		String refresh = newToken();
		tokens.put(token, participant);
		refreshes.put(refresh, token);
		Stubs.json(resp, 200, Stubs.map("success", true, "token", token, "refresh", refresh));
	}

	private String newToken() {
		byte[] b = new byte[32];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	/**
	 * Checks that xml is an Xchg whose signature verifies with the KeyInfo certificate and returns
	 * that certificate's UID, or "" when it has none.
	 */
	private String verifyLogin(byte[] xml) throws Exception {
		Document doc = Stubs.parseXml(xml);
		if (!"Xchg".equals(doc.getDocumentElement().getLocalName())) {
			throw new IllegalArgumentException("not an Xchg document");
		}
		Element sig = (Element) doc.getElementsByTagNameNS(DSIG_NS, "Signature").item(0);
		Element certEl = Stubs.find(Stubs.find(sig, "KeyInfo"), "X509Certificate");
		if (null == certEl) {
			throw new IllegalArgumentException("no signature with a KeyInfo certificate");
		}
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(Stubs.text(certEl))));
		// same-document references (#KeyInfo, the signed properties) point at Id attributes
		NodeList all = doc.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element el = (Element) all.item(i);
			if (el.hasAttribute("Id")) {
				el.setIdAttribute("Id", true);
			}
		}
		if (!new XMLSignature(sig, "").checkSignatureValue(cert)) {
			throw new IllegalArgumentException("signature does not verify");
		}
		RDN[] uid = new JcaX509CertificateHolder(cert).getSubject().getRDNs(BCStyle.UID);
		return uid.length > 0 ? IETFUtils.valueToString(uid[0].getFirst().getValue()) : "";
	}
}
