/*
 * Starts the process. It reads command-line arguments and a key=value configuration file into
 * static settings of the crypto, trust-store, transport, token and servlet classes. It then fills
 * in environment-dependent defaults and builds an embedded Jetty server that routes every path to
 * one ConsoleServlet. Parsing must finish first, because the trust-store and signing-core
 * subclasses, the default URLs, the scheduler choice and the connector all read the values the
 * file left behind. stop works only after main has created the server. In normal runs the main
 * thread blocks on the server until it stops, possibly because the parent closed stdin, and then
 * exits the JVM; in "test" mode main returns with the server still running.
 */
package org.evsazo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.xml.security.Init;
import org.evsazo.certs.CertTrustStore;
import org.evsazo.crypto.CryptoCore;
import org.evsazo.crypto.SignCryptoCore;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.evsazo.server.XenolitasToken;
import org.evsazo.transport.DpsScheduler;
import org.evsazo.transport.HttpTransport;
import org.evsazo.transport.HttpsTransport;
import org.evsazo.transport.LitasDpsTransport;
import org.evsazo.transport.NeoLitasDpsTransport;
import org.evsazo.transport.TakoDpsTransport;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.cacheonix.Cacheonix;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.ajax.JSON;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

public class Launcher {
	private static Logger            log            = LoggerFactory.getLogger(Launcher.class);
	/**
	 * Set once by main; stop and the stdin listener both act on this instance.
	 */
	private static Server            embeddedServer = null;
	/**
	 * Base for the default trust-store and cert-store paths; main replaces "." with the canonical
	 * current working directory before deriving them.
	 */
	public static  String            WORK_DIR       = ".";
	
	/**
	 * Chosen by the environment key; selects the built-in identity and DPS URL defaults and which
	 * serial number marks the verification certificate.
	 */
	public enum ENVIRONMENT_TYPES {
		DEV, TEST, PROD,TEST3
	};
	
	/**
	 * Taken from the jar manifest's implementation title and version; both are null without such
	 * entries, which makes the Server header and realm read "null, null".
	 */
	public static          String            PROJ_NAME    = null;
	public static          String            PROJ_VERSION = null;
	/**
	 * Used when the config file has no environment line.
	 */
	public static          ENVIRONMENT_TYPES ENVIRONMENT  = ENVIRONMENT_TYPES.TEST;
	
	/**
	 * Worker pool settings, overridable by threads_max, threads_min and threads_idle_timeout.
	 */
	private static int     maxThreads  = 100;
	private static int     minThreads  = 50;
	private static int     idleTimeout = 600;
	/**
	 * When true, main starts the stdin listener so the server stops once the parent process closes
	 * its end of the pipe.
	 */
	private static boolean heartBeat   = true;
	
	/**
	 * Chosen by sysgroup; picks the DPS scheduler implementation, the certificate rules and the
	 * default DPS URLs.
	 */
	public enum SYSTEM_GROUP_TYPES {
		LITAS, NEOLITAS, TAKO, LBINDIVIDUALS
	};
	
	/**
	 * Used when the config file has no sysgroup line.
	 */
	public static SYSTEM_GROUP_TYPES SYSTEM_GROUP = SYSTEM_GROUP_TYPES.LITAS;
	
	/**
	 * Builds Basic authentication for the whole context. Every path requires role "user", which
	 * only the single account given here holds, checked by an in-memory login service named after
	 * the realm.
	 */
	private static final SecurityHandler basicAuth(String username, String password, String realm) {
		Constraint            constraint            = new Constraint();
		constraint.setName("BASIC");
		constraint.setAuthenticate(true);
		constraint.setRoles(new String[]{"user"});
		ConstraintMapping     mapping               = new ConstraintMapping();
		// OPTIONS is left out of the constraint so CORS preflight requests, which carry no
		// credentials, reach the cross-origin filter instead of receiving 401.
		mapping.setMethodOmissions(new String[]{"OPTIONS"});
		mapping.setPathSpec("/*");
		mapping.setConstraint(constraint);
		ConstraintSecurityHandler security            = new ConstraintSecurityHandler();
		security.setAuthenticator(new BasicAuthenticator());
		security.setRealmName(realm);
		security.setConstraintMappings(new ConstraintMapping[]{mapping});
		UserStore userStore = new UserStore();
		// The store holds exactly one account, whose password is the plain-text config value.
		userStore.addUser(username, new Password(password), new String[]{"user"});
		HashLoginService loginService = new HashLoginService(realm);
		loginService.setUserStore(userStore);
		security.setLoginService(loginService);
		return security;
	}
	
	/**
	 * Stops the server unless it is already stopped or stopping, so the stdin listener and other
	 * callers may call it repeatedly; args is not read. Stopping makes main's join return, after
	 * which main exits the JVM in non-test mode.
	 */
	public static void stop(String[] args) throws Exception {
		if (!embeddedServer.isStopped() && !embeddedServer.isStopping()) {
			LogWrapper.log(log,Level.INFO, "Stopping server");
			embeddedServer.stop();
		}
		else {
			LogWrapper.log(log,Level.INFO, "Server is already stopped or stopping");
		}
	}
	
	/**
	 * Silences the JDK's illegal reflective access warnings by writing null into the static logger
	 * field of jdk.internal.module.IllegalAccessLogger through sun.misc.Unsafe. Every failure,
	 * such as a runtime without that class, is swallowed, so startup continues with the warnings
	 * left on.
	 */
	public static void disableAccessWarnings() {
		try {
			// Get the unsafe instance
			Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
			// theUnsafe is the private singleton; setAccessible lets field.get(null) read it as a
			// static field.
			Field    field       = unsafeClass.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			Object unsafe = field.get(null);
			
			// Get the offset of the private field 'logger' in the IllegalAccessLogger class
			Method      putObjectVolatile = unsafeClass.getDeclaredMethod("putObjectVolatile", Object.class, long.class, Object.class);
			// staticFieldOffset yields the offset putObjectVolatile needs, with loggerClass as the
			// base object for a static field.
			Method      staticFieldOffset = unsafeClass.getDeclaredMethod("staticFieldOffset", Field.class);
			Class<?>    loggerClass       = Class.forName("jdk.internal.module.IllegalAccessLogger");
			Field       loggerField       = loggerClass.getDeclaredField("logger");
			Long        offset            = (Long) staticFieldOffset.invoke(unsafe, loggerField);
			// Set the logger field to null
			putObjectVolatile.invoke(unsafe, loggerClass, offset, null);
		}
		catch (Exception e) {
		}
	}
	/**
	 * Stdin listener thread (Soft heart beat)
	 */
	private static class StdinListenerThread extends Thread {
		/**
		 * Soft heartbeat that reads and discards stdin until end of stream. Either EOF or a read
		 * error is taken as the parent process having gone, and the server is stopped. main starts
		 * it as a daemon, so it never keeps the JVM alive by itself.
		 */
		@Override
		public void run() {
			try {
				byte[] buffer = new byte[8192];
				int    bytesRead;
				// Only the stream closing matters, not the bytes. If stdin is already at end when
				// the thread starts, the server stops right after starting; heart_beat=off skips
				// this thread.
				while ((bytesRead = System.in.read(buffer)) != -1) {
				}
				LogWrapper.log(log,Level.ERROR,"Parent process has terminated (stdin EOF). Shutting down...");
				
				// Stop failures are only logged; the thread ends either way.
				try {
					Launcher.stop(new String[0]);
				}
				catch (Exception e) {
					LogWrapper.logException(log,e);
				}
			}
			catch (IOException e) {
				LogWrapper.log(log,Level.ERROR,"Stdin pipe broken \u2013 assuming parent terminated.", e);
				
				try {
					Launcher.stop(new String[0]);
				}
				catch (Exception ex) {
					LogWrapper.logException(log,ex);
				}
			}
		}
	}
	
	/**
	 * args[0] is the mode and is also handed to ConsoleServlet as its API token: "service" enables
	 * service initialization, and "test" leaves the server running and returns. args[1], if
	 * present, is the config file path. args[2], if present, goes through LogWrapper.strToLevel to
	 * set the log level.
	 */
	public static void main(String[] args) throws IOException, InterruptedException, XPathExpressionException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException,
			InstantiationException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, XAdES4jException, ParseException, GeneralSecurityException {
		try {
			disableAccessWarnings();
			
			Package pack = Launcher.class.getPackage();
			PROJ_NAME    = pack.getImplementationTitle();
			PROJ_VERSION = pack.getImplementationVersion();
			// Rewraps stdout and stderr as autoflushing UTF-8 streams, so direct console output
			// does not depend on the platform default charset.
			System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8.toString()));
			System.setErr(new PrintStream(System.err, true, StandardCharsets.UTF_8.toString()));
			
			// Without a mode, startup goes to the outer catch, which logs and exits with -1.
			if(args.length <= 0) {
				throw new IllegalStateException("Unspecified mode of operation");
			}
			ConsoleServlet.setApiToken(args[0]);
			// Only the exact, case-sensitive value "service" sets SERVICE.
			ConsoleServlet.SERVICE = args[0].equals("service");
			
			if (args.length > 2) {
				LogWrapper.setLogLevel(LogWrapper.strToLevel(args[2]));
			}
			
			LogWrapper.log(log,Level.INFO,"Setting up default authentificator for proxy operations");
			// Installs a process-wide Authenticator for java.net connections. Proxy challenges are
			// answered from the PROXY_USERNAME and PROXY_PASSWORD environment variables, read at
			// each challenge, with an empty password when the latter is unset. Non-proxy
			// challenges get null, meaning no credentials are offered.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					if (getRequestorType() == RequestorType.PROXY) {
						String proxyUser = System.getenv("PROXY_USERNAME");
						String proxyPass = System.getenv("PROXY_PASSWORD");
						LogWrapper.log(log,Level.DEBUG,"Providing proxy credentials for user: " + proxyUser);
						return new PasswordAuthentication(proxyUser, proxyPass != null ? proxyPass.toCharArray() : new char[0]);
					}
					return null;
				}
			});
			
			String version = System.getProperty("java.version");
			System.out.println("java version: " + version);

			String vendor = System.getProperty("java.vendor");
			System.out.println("java Vendor: " + vendor);
			
			String vm = System.getProperty("java.vm.name");
			System.out.println("java vm name: " + vm);
			
			//##########################################################
			//############## parsing Default configuration #############
			//##########################################################
			LogWrapper.log(log,Level.INFO, "Server starting...");
			if(args.length > 1) {
				// Both slash kinds become the platform separator; without args[1], whatever
				// CryptoCore.SERVER_CONF already holds is used.
				CryptoCore.SERVER_CONF = args[1].replace('\\', File.separatorChar).replace('/', File.separatorChar);
				LogWrapper.log(log,Level.INFO, "Configuration file: " + CryptoCore.SERVER_CONF);
			}
			// Apache XML Security must be initialized before any XML signature work. Bouncy Castle
			// is appended to the end of the provider list, so earlier providers still win for
			// algorithms both offer.
			Init.init();
			Security.addProvider(new BouncyCastleProvider());
			
			LogWrapper.log(log,Level.INFO, "Working Directory: " + System.getProperty("user.dir"));
			
			//#################################################
			//############## initializing key store  ##########
			//#################################################
			WORK_DIR = new File(WORK_DIR).getCanonicalPath().replace('\\', File.separatorChar).replace('/', File.separatorChar);
			// Defaults are set before the config file is read, so ca_keystore and cert_store lines
			// can override them.
			CertTrustStore.TRUSTED_CA_KEY_STORE_PATH = WORK_DIR + "/cfgFiles/litasCertificateChain.truestore";
			CertTrustStore.DEFAULT_CERT_STORE_PATH   = WORK_DIR + "/certStore";
			
			//###################################################################################
			//############################ Reading configs ######################################
			//###################################################################################
			LogWrapper.log(log,Level.INFO, "Received Arguments: " + Arrays.toString(args));
			
			String configloc = CryptoCore.SERVER_CONF;
			
			File configtf = new File(configloc);
			// A missing file aborts startup through the outer catch with exit code -1.
			if (!configtf.exists()) {
				throw new IllegalStateException("Unable to locate configuration file at " + configloc);
			}
			try (FileInputStream fis =  new FileInputStream(configtf);
				 BufferedReader br =  new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))
			) {
				String configLine;
				// Each line is split at its first '=', so "pin=a=b" gives key "pin" and value
				// "a=b". Keys and enumerated values match case-insensitively, but nothing is
				// trimmed: "port = 8080" yields key "port " and only an unknown-key warning. Later
				// lines override earlier ones. Lines without '=', blank lines included, are logged
				// as invalid and skipped.
				while ((configLine = br.readLine()) != null) {
					int separator = configLine.indexOf('=');
					if (separator >= 0) {
						final String left  = configLine.substring(0, separator);
						final String right = configLine.substring(separator + 1);
						
						//provider type
						if (0 == left.compareToIgnoreCase("type")) {
							// Any provider type other than these four aborts startup.
							if (0 == right.compareToIgnoreCase("PKCS11")) {
								CryptoCore.PROVIDER_TYPE = CryptoCore.PROVIDER_TYPES.PKCS11;
							}
							else if ((0 == right.compareToIgnoreCase("DEMO"))) {
								CryptoCore.PROVIDER_TYPE = CryptoCore.PROVIDER_TYPES.DEMO;
							}
							else if (0 == right.compareToIgnoreCase("TEST")) {
								CryptoCore.PROVIDER_TYPE = CryptoCore.PROVIDER_TYPES.TEST;
							}
							else if ((0 == right.compareToIgnoreCase("PKCS12"))) {
								CryptoCore.PROVIDER_TYPE = CryptoCore.PROVIDER_TYPES.PKCS12;
							}
							else {
								throw new IllegalStateException("Invalid provider type: " + right);
							}
						}
						else if (0 == left.compareToIgnoreCase("demo_sn")) {
							// Parsed as hexadecimal: "demo_sn=1F" gives 31, and non-hex text
							// throws NumberFormatException, aborting startup.
							CryptoCore.DEMO_SN = new BigInteger(right, 16);
						}
						else if (0 == left.compareToIgnoreCase("demo_subj")) {
							CryptoCore.DEMO_SUBJ = right;
						}
						else if (0 == left.compareToIgnoreCase("library")) {
							CryptoCore.PKCS11_DLL = right;
						}
						else if (0 == left.compareToIgnoreCase("slot")) {
							if (!right.isEmpty()) {
								// Decimal unsigned parse, so values up to 2^64-1 fit, while "0x1"
								// fails.
								CryptoCore.PKCS11_SLOT = Long.parseUnsignedLong(right);
							}
							else {
								LogWrapper.log(log,Level.INFO, "Slot value is not provided");
							}
						}
						else if (0 == left.compareToIgnoreCase("use_slot_index")) {
							if (!right.isEmpty()) {
								// On/off keys are true only for "on" in any case, so "yes" means
								// false. Here an empty value leaves the previous setting in place
								// instead of setting false.
								CryptoCore.PKCS11_USE_SLOT_INDEX = (0 == right.compareToIgnoreCase("on"));
							}
							else {
								LogWrapper.log(log,Level.INFO, "Slot value is not provided");
							}
						}
						else if (0 == left.compareToIgnoreCase("alias")) {
							if (!right.isEmpty()) {
								CryptoCore.ETOKEN_ALIAS = right;
							}
							else {
								LogWrapper.log(log,Level.INFO, "Alias value is not provided");
							}
						}
						else if (0 == left.compareToIgnoreCase("name")) {
							CryptoCore.ETOKEN = right;
						}
						else if (0 == left.compareToIgnoreCase("pin")) {
							CryptoCore.ETOKEN_PASS = right;
						}
						else if (0 == left.compareToIgnoreCase("signing")) {
							// Unlike use_slot_index, an empty value here sets false.
							CryptoCore.WITH_SIGNING = (0 == right.compareToIgnoreCase("on"));
						}
						else if(0 == left.compareToIgnoreCase("tsa_url")) {
							if(!right.isEmpty()) {
								CryptoCore.TSA_URL = right;
							}
						}
						else if(0 == left.compareToIgnoreCase("signing_cert")) {
							if(!right.isEmpty()) {
								CryptoCore.signCertPath = right;
							}
						}
						else if(0 == left.compareToIgnoreCase("enabled_mechanisms")) {
							if(!right.isEmpty()) {
								CryptoCore.enabledMechanisms = right;
							}
						}
						else if(0 == left.compareToIgnoreCase("pki_url")) {
							if(!right.isEmpty()) {
								CertTrustStore.PKI_DOMAIN = right;
							}
						}
						else if(0 == left.compareToIgnoreCase("exclude_crl_url_list")) {
							if(!right.isEmpty()) {
								// StringUtils.split drops empty tokens, so "a,,b" gives two
								// entries; tokens keep any surrounding spaces.
								CertTrustStore.CRL_EXCLUDE_LIST = Arrays.asList(StringUtils.split(right, ","));
							}
						}
						else if (0 == left.compareToIgnoreCase("ca_keystore")) {
							if (!right.isEmpty()) {
								CertTrustStore.TRUSTED_CA_KEY_STORE_PATH = right;
							}
						}
						else if (0 == left.compareToIgnoreCase("ca_keystore_pass")) {
							if (!right.isEmpty()) {
								CertTrustStore.TRUSTED_CA_KEY_STORE_PASSWORD = right;
							}
						}
						else if (0 == left.compareToIgnoreCase("cert_store")) {
							if (!right.isEmpty()) {
								CertTrustStore.DEFAULT_CERT_STORE_PATH = right;
							}
						}
						else if (0 == left.compareToIgnoreCase("cache_enabled")) {
							// Only "on" enables the cache; an empty value disables it.
							HttpTransport.cache_enabled = !right.isEmpty() && 0 == right.compareToIgnoreCase("on");
						}
						else if (0 == left.compareToIgnoreCase("environment")) {
							if (0 == right.compareToIgnoreCase("DEV")) {
								ENVIRONMENT = ENVIRONMENT_TYPES.DEV;
							}
							else if (0 == right.compareToIgnoreCase("TEST")) {
								ENVIRONMENT = ENVIRONMENT_TYPES.TEST;
							}
							else if (0 == right.compareToIgnoreCase("PROD")) {
								ENVIRONMENT = ENVIRONMENT_TYPES.PROD;
							}
							else if (0 == right.compareToIgnoreCase("TEST3")) {
								ENVIRONMENT = ENVIRONMENT_TYPES.TEST3;
							}
							else {
								throw new IllegalStateException("Invalid enviroment type: " + right);
							}
						}
						else if (0 == left.compareToIgnoreCase("sysgroup")) {
							if (0 == right.compareToIgnoreCase("LITAS")) {
								SYSTEM_GROUP = SYSTEM_GROUP_TYPES.LITAS;
							}
							else if (0 == right.compareToIgnoreCase("NEOLITAS")) {
								SYSTEM_GROUP = SYSTEM_GROUP_TYPES.NEOLITAS;
							}
							else if (0 == right.compareToIgnoreCase("TAKO")) {
								SYSTEM_GROUP = SYSTEM_GROUP_TYPES.TAKO;
							}
							else if (0 == right.compareToIgnoreCase("LBINDIVIDUALS")) {
								SYSTEM_GROUP = SYSTEM_GROUP_TYPES.LBINDIVIDUALS;
							}
							else {
								throw new IllegalStateException("Invalid system group: " + right);
							}
						}
						else if (0 == left.compareToIgnoreCase("dps_url")) {
							DpsScheduler.DPS_BASE_URL = right;
						}
						else if (0 == left.compareToIgnoreCase("dps_config_url")) {
							DpsScheduler.DPS_CONFIG_URL = right;
						}
						else if (0 == left.compareToIgnoreCase("identity_url")) {
							XenolitasToken.IDENTITY_SERVER = right;
						}
						else if (0 == left.compareToIgnoreCase("identity_user")) {
							XenolitasToken.IDENTITY_SERVER_USER = right;
						}
						else if (0 == left.compareToIgnoreCase("identity_pass")) {
							XenolitasToken.IDENTITY_SERVER_PASS = right;
						}
						else if(0 == left.compareToIgnoreCase("bind_address")) {
							ConsoleServlet.BIND_ADDRESS = right;
						}
						else if(0 == left.compareToIgnoreCase("port")){
							// This key and the thread keys abort startup on non-numeric text.
							ConsoleServlet.PORT = Integer.parseInt(right);
						}
						else if(0 == left.compareToIgnoreCase("threads_max")) {
							maxThreads = Integer.parseInt(right);
						}
						else if(0 == left.compareToIgnoreCase("threads_min")) {
							minThreads = Integer.parseInt(right);
						}
						else if(0 == left.compareToIgnoreCase("threads_idle_timeout")) {
							idleTimeout = Integer.parseInt(right);
						}
						else if(0 == left.compareToIgnoreCase("async")) {
							ConsoleServlet.ASYNC = (0 == right.compareToIgnoreCase("on"));
						}
						else if(0 == left.compareToIgnoreCase("security")) {
							ConsoleServlet.SECURITY = (0 == right.compareToIgnoreCase("on"));
						}
						else if(0 == left.compareToIgnoreCase("basic_auth_user")) {
							ConsoleServlet.BASIC_AUTH_USER = right;
						}
						else if(0 == left.compareToIgnoreCase("basic_auth_pass")) {
							ConsoleServlet.BASIC_AUTH_PASS = right;
						}
						else if (0 == left.compareToIgnoreCase("schedule")) {
							ConsoleServlet.SCHEDULE = (0 == right.compareToIgnoreCase("on"));
						}
						else if (0 == left.compareToIgnoreCase("schedule_start")) {
							ConsoleServlet.SCHEDULE_START = (0 == right.compareToIgnoreCase("on"));
						}
						else if (0 == left.compareToIgnoreCase("validate")) {
							ConsoleServlet.VALIDATE = (0 == right.compareToIgnoreCase("on"));
						}
						else if (0 == left.compareToIgnoreCase("secure_validation")) {
							ConsoleServlet.SECURE_VALIDATION = (0 == right.compareToIgnoreCase("on"));
						}
						else if (0 == left.compareToIgnoreCase("heart_beat")) {
							heartBeat = (0 == right.compareToIgnoreCase("on"));
						}
						else if (0 == left.compareToIgnoreCase("show_on_startup")) {
							// accepted but ignored
						}
						else {
							// Unknown keys only warn, so a misspelled key silently keeps its
							// default.
							LogWrapper.log(log,Level.WARN, "Unknown config line: " + configLine);
						}
					}
					else {
						LogWrapper.log(log,Level.ERROR,"Invalid config line: " + configLine);
					}
				}
			}
			
			// With caching on, regular files directly under <cert_store>/cached/ are deleted at
			// each start, except one named cached-storage; subdirectories are left alone. The
			// directory must exist, and the path reflects any cert_store override.
			if(HttpTransport.cache_enabled) {
				LogWrapper.log(log,Level.INFO, "Cleaning cert/crl cache...");
				
				File cachedDir = new File(CertTrustStore.DEFAULT_CERT_STORE_PATH + "/cached/");
				if(!cachedDir.exists()) {
					throw new IllegalStateException("Invalid cached certificate directory");
				}
				for(File file : cachedDir.listFiles()) {
					if(!file.isDirectory() && !file.getName().equals("cached-storage")) {
						Files.delete(file.toPath());
					}
				}
			}
			
			//################################################
			//############### initializing connection ########
			//################################################
			final CertTrustStore trustStore = new CertTrustStore() {
				// For LITAS and NEOLITAS only, each found certificate is matched by its
				// hexadecimal serial number. An environment-specific serial marks the verification
				// certificate, with DEV and TEST sharing one value, and a fixed set of serials
				// marks time-stamping certificates. TAKO and LBINDIVIDUALS get nothing marked
				// here.
				@Override
				protected void loadAndCheckCertificate(X509Certificate foundCert) {
					// BigInteger.toString(16) gives lowercase hex without leading zeros, so the
					// literals must be written that way to match.
					if(SYSTEM_GROUP_TYPES.LITAS == SYSTEM_GROUP || SYSTEM_GROUP_TYPES.NEOLITAS == SYSTEM_GROUP) {
						//litas certificate
						if((ENVIRONMENT_TYPES.DEV == ENVIRONMENT && foundCert.getSerialNumber().toString(16).equals("499b66760000000000f5")) ||
								(ENVIRONMENT_TYPES.TEST == ENVIRONMENT && foundCert.getSerialNumber().toString(16).equals("499b66760000000000f5")) ||
								(ENVIRONMENT_TYPES.PROD == ENVIRONMENT && foundCert.getSerialNumber().toString(16).equals("5011d8dc0000000002b1"))) {
							verifyCert = foundCert;
						}
						// timestamp certificates, matched by serial number
						if(foundCert.getSerialNumber().toString(16).equals("330e4169000000000008") ||
								foundCert.getSerialNumber().toString(16).equals("499bf0a50000000000f6") ||
								foundCert.getSerialNumber().toString(16).equals("67a77925000000000026") ||
								foundCert.getSerialNumber().toString(16).equals("50113c9c0000000002b0") ||
								foundCert.getSerialNumber().toString(16).equals("740000000b701abaf4c31ac53a00000000000b")) {
							timeStampCerts.add(foundCert);
						}
					}
				}
			};
			// A signing certificate or alias is accepted only when ETOKEN_ALIAS is null. Beyond
			// that, either the group is LITAS, NEOLITAS or TAKO and the trusted CA issued the
			// certificate, or the group is LBINDIVIDUALS and the alias starts with "lp-". With
			// ETOKEN_ALIAS set, this returns false for every entry.
			SignCryptoCore core = new SignCryptoCore() {
				@Override
				protected boolean checkSignCertOrAlias(X509Certificate cert, String alias) throws KeyStoreException {
					return ((null == ETOKEN_ALIAS) && Arrays.asList(new SYSTEM_GROUP_TYPES[]{SYSTEM_GROUP_TYPES.LITAS,
							SYSTEM_GROUP_TYPES.NEOLITAS,
							SYSTEM_GROUP_TYPES.TAKO}).contains(SYSTEM_GROUP) && trustStore.certificateIssuedByTrustedCA(cert)) ||
									((null == ETOKEN_ALIAS) && SYSTEM_GROUP_TYPES.LBINDIVIDUALS==SYSTEM_GROUP && alias.startsWith("lp-"));
				}
			};
			// One HTTPS transport is shared by the servlet and by whichever DPS scheduler is built
			// below.
			HttpsTransport httpsTransport = new HttpsTransport(core, trustStore);
			ConsoleServlet.setHttpsTransport(httpsTransport);
			
			// The identity server is filled in only when identity_url was absent, with one
			// built-in address per environment.
			if(null == XenolitasToken.IDENTITY_SERVER) {
				if (ENVIRONMENT_TYPES.DEV == ENVIRONMENT) {
					XenolitasToken.IDENTITY_SERVER = "http://dev.service.example/idsvc";
				}
				else if (ENVIRONMENT_TYPES.TEST == ENVIRONMENT) {
					XenolitasToken.IDENTITY_SERVER = "https://test.service.example/idsvc";
				}
				else if (ENVIRONMENT_TYPES.PROD == ENVIRONMENT) {
					XenolitasToken.IDENTITY_SERVER = "https://prod.service.example/idsvc";
				}
				else if(ENVIRONMENT_TYPES.TEST3 == ENVIRONMENT){
					XenolitasToken.IDENTITY_SERVER = "http://test3.service.example/idsvc";
				}
			}
			
			// Same fallback for the DPS config URL; TAKO uses its own path under each
			// environment's host.
			if(null == DpsScheduler.DPS_CONFIG_URL) {
				if(SYSTEM_GROUP == SYSTEM_GROUP_TYPES.TAKO) {
					if (ENVIRONMENT_TYPES.DEV == ENVIRONMENT) {
						DpsScheduler.DPS_CONFIG_URL = "http://dev.service.example/t2bu";
					}
					else if (ENVIRONMENT_TYPES.TEST == ENVIRONMENT) {
						DpsScheduler.DPS_CONFIG_URL = "https://test.service.example/t2bu";
					}
					else if (ENVIRONMENT_TYPES.PROD == ENVIRONMENT) {
						DpsScheduler.DPS_CONFIG_URL = "https://prod.service.example/t2bu";
					}
					else if (ENVIRONMENT_TYPES.TEST3 == ENVIRONMENT) {
						DpsScheduler.DPS_CONFIG_URL = "http://test3.service.example/t2bu";
					}
				}
				else {
					if (ENVIRONMENT_TYPES.DEV == ENVIRONMENT) {
						DpsScheduler.DPS_CONFIG_URL = "http://dev.service.example";
					}
					else if (ENVIRONMENT_TYPES.TEST == ENVIRONMENT) {
						DpsScheduler.DPS_CONFIG_URL = "https://test.service.example";
					}
					else if (ENVIRONMENT_TYPES.PROD == ENVIRONMENT) {
						DpsScheduler.DPS_CONFIG_URL = "https://prod.service.example";
					}
					else if (ENVIRONMENT_TYPES.TEST3 == ENVIRONMENT) {
						DpsScheduler.DPS_CONFIG_URL = "http://test3.service.example";
					}
				}
			}
			
			// LBINDIVIDUALS gets no default, so its base URL stays null unless dps_url was given.
			if(null == DpsScheduler.DPS_BASE_URL) {
				switch (SYSTEM_GROUP) {
					case LITAS:
					case NEOLITAS: if (ENVIRONMENT_TYPES.DEV == ENVIRONMENT) {
						DpsScheduler.DPS_BASE_URL = "http://dev.service.example";
					}
					else if (ENVIRONMENT_TYPES.TEST == ENVIRONMENT) {
						DpsScheduler.DPS_BASE_URL = "https://test.service.example";
					}
					else if (ENVIRONMENT_TYPES.PROD == ENVIRONMENT) {
						DpsScheduler.DPS_BASE_URL = "https://prod.service.example";
					}
					else if (ENVIRONMENT_TYPES.TEST3 == ENVIRONMENT) {
						DpsScheduler.DPS_BASE_URL = "http://test3.service.example";
					}
						
						break;
					case LBINDIVIDUALS: break;
					case TAKO: if (ENVIRONMENT_TYPES.DEV == ENVIRONMENT) {
						DpsScheduler.DPS_BASE_URL = "http://dev.service.example/t2bu";
					}
					else if (ENVIRONMENT_TYPES.TEST == ENVIRONMENT) {
						DpsScheduler.DPS_BASE_URL = "https://test.service.example/t2bu";
					}
					else if (ENVIRONMENT_TYPES.PROD == ENVIRONMENT) {
						DpsScheduler.DPS_BASE_URL = "https://prod.service.example/t2bu";
					}
					else if (ENVIRONMENT_TYPES.TEST3 == ENVIRONMENT) {
						DpsScheduler.DPS_BASE_URL = "http://test3.service.example/t2bu";
					}
				}
			}
			
			// Example: sysgroup=LBINDIVIDUALS, schedule=on and no dps_url leave the base URL null
			// and abort startup here. With signing off, scheduling is switched off with an error
			// log instead of failing.
			if(ConsoleServlet.SCHEDULE) {
				if(null == DpsScheduler.DPS_BASE_URL) {
					throw new IllegalStateException("Unable to configure Dps scheduler Base Url");
				}
				if(!CryptoCore.WITH_SIGNING) {
					LogWrapper.log(log,Level.ERROR, "Schedule is not possible without signing");
					ConsoleServlet.SCHEDULE = false;
				}
			}
			
			// For LBINDIVIDUALS the servlet receives a null scheduler.
			DpsScheduler dpsScheduler = null;
			switch (SYSTEM_GROUP) {
				case LITAS: dpsScheduler = new LitasDpsTransport(httpsTransport);
					break;
				case NEOLITAS: dpsScheduler = new NeoLitasDpsTransport(httpsTransport);
					break;
				case TAKO: dpsScheduler = new TakoDpsTransport(httpsTransport);
					break;
				case LBINDIVIDUALS: LogWrapper.log(log,Level.WARN,"No Dps Scheduler for LBINDIVIDUALS");
					break;
				default: throw new IllegalStateException("Invalid system group");
			}
			
			ConsoleServlet.setDpsScheduler(dpsScheduler);
			
			// Keeps between minThreads and maxThreads workers; idleTimeout is in milliseconds, so
			// the default 600 removes surplus idle threads after 0.6 s.
			QueuedThreadPool threadPool = new QueuedThreadPool(maxThreads, minThreads, idleTimeout);
			// Every response gets a "name, version" Server header before normal handling; Jetty's
			// own version header is turned off below, so only this one is sent.
			embeddedServer = new Server(threadPool) {
				@Override
				public void handle(HttpChannel connection) throws IOException, ServletException {
					Response response = connection.getResponse();
					response.setHeader("Server", PROJ_NAME + ", " + PROJ_VERSION);
					super.handle(connection);
				}
			};
			
			// createUnresolved does no DNS lookup, so getAddress() is null and the host is set
			// from bind_address exactly as written. The first branch applies only to resolved
			// addresses, and the list holds one address, so one connector is built.
			List<InetSocketAddress> addresses = Arrays.asList(InetSocketAddress.createUnresolved(ConsoleServlet.BIND_ADDRESS,ConsoleServlet.PORT));
			List<Connector> connectors = new ArrayList<>(addresses.size());
			for (InetSocketAddress address : addresses) {
				ServerConnector serverConnector = new ServerConnector(embeddedServer);
				// Lets a restart bind the port while old connections linger in TIME_WAIT.
				serverConnector.setReuseAddress(true);
				
				if (address.getAddress() != null) {
					if (!address.getAddress().isAnyLocalAddress()) {
						LogWrapper.log(log,Level.INFO,"Binding API server address: {}", address.getAddress().getHostAddress());
						serverConnector.setHost(address.getAddress().getHostAddress());
					}
				}
				else if (address.getHostString()!=null) {
					LogWrapper.log(log,Level.INFO,"Binding API server address name: {}", address.getHostString());
					serverConnector.setHost(address.getHostString());
				}
				
				LogWrapper.log(log,Level.INFO,"Binding API server port: {}", address.getPort());
				
				serverConnector.setPort(address.getPort());
				connectors.add(serverConnector);
			}
			
			// Hides Jetty server version on HTTP responses
			for(Connector connector : connectors){
				for(ConnectionFactory factory : connector.getConnectionFactories()){
					if(factory instanceof HttpConnectionFactory){
						((HttpConnectionFactory)factory).getHttpConfiguration().setSendServerVersion(false);
					}
				}
			}
			
			embeddedServer.setConnectors(connectors.toArray(new Connector[connectors.size()]));
			
			// Registers a JVM shutdown hook that stops the server, for example on SIGTERM.
			embeddedServer.setStopAtShutdown(true);
			// Creates a root context with sessions on and security off; a security handler is
			// added below only when security=on.
			ServletContextHandler contextHandler = new ServletContextHandler(null,"/",true,false);
			embeddedServer.setHandler(contextHandler);
			// Every error is logged with client IP, status, message, method and URL. For JSON mime
			// types the body is a JSON object with success false, the code and the message: a 404
			// without a message yields {"success":false,"code":404,"message":"Not Found"}. Other
			// types get Jetty's default page.
			contextHandler.setErrorHandler(new ErrorHandler() {
				@Override
				protected void generateAcceptableResponse(Request baseRequest, HttpServletRequest request, HttpServletResponse response, int code, String message, String mimeType) throws IOException {
					String msg = (null != message ? message : HttpStatus.getMessage(code));
					String      ipAddress = request.getRemoteAddr();
					String      url       = request.getRequestURL().toString();
					
					LogWrapper.log(log,Level.ERROR,ipAddress + " - " + code + " - " + msg + " - " + request.getMethod() + " URL <" + url + ">");
					
					switch (mimeType) {
						case "text/json":
						case "application/json":
							// Marking the request handled keeps Jetty from writing its own page
							// after this body.
							baseRequest.setHandled(true);
							response.setContentType(mimeType);
							response.setStatus(code);
							response.setCharacterEncoding(StandardCharsets.UTF_8.name());

							Map<String,Object> root = new HashMap<>();
							root.put("success", false);
							root.put("code", code);
							root.put("message", msg);

							response.getWriter().print(JSON.toString(root));
							break;
						default:
							super.generateAcceptableResponse(baseRequest, request, response, code, message, mimeType);
							break;
					}
				}
			});
			SessionHandler sessions = new SessionHandler();
			contextHandler.setSessionHandler(sessions);
			if(ConsoleServlet.SECURITY) {
				LogWrapper.log(log,Level.INFO, "This Server is using basic authentication");
				// The realm is the same "name, version" string used in the Server header.
				contextHandler.setSecurityHandler(basicAuth(ConsoleServlet.BASIC_AUTH_USER,ConsoleServlet.BASIC_AUTH_PASS,PROJ_NAME + ", " + PROJ_VERSION));
			}
			// One servlet instance serves every path, and its async support follows the async key.
			ServletHolder asyncHolder = new ServletHolder(new ConsoleServlet());
			asyncHolder.setAsyncSupported(ConsoleServlet.ASYNC);
			contextHandler.addServlet(asyncHolder, "/*");
			FilterHolder corsFilterHolder = contextHandler.addFilter(CrossOriginFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
			corsFilterHolder.setInitParameter("allowedOrigins", "*,file://*");
			corsFilterHolder.setInitParameter("allowedHeaders", "Content-Type,Authorization,X-Requested-With,Content-Length,Accept,Origin");
			corsFilterHolder.setInitParameter("allowedMethods", "GET,PUT,POST,HEAD,DELETE,OPTIONS");
			corsFilterHolder.setInitParameter("allowCredentials", "false");
			
			// Obtained before start so the finally block can shut it down on a normal exit.
			Cacheonix cacheonix = Cacheonix.getInstance();
			
			try {
				//##################################################
				//############## Starting Application Server ########
				//##################################################
				embeddedServer.start();
				LogWrapper.log(log,Level.INFO,"Server is listening on address: " + ConsoleServlet.BIND_ADDRESS + " and port: " + ConsoleServlet.PORT);

				if(heartBeat) {
					LogWrapper.log(log,Level.INFO,"Binding to parent input...");

					StdinListenerThread stdinthread = new StdinListenerThread();
					stdinthread.setDaemon(true);
					stdinthread.start();
				}

				// In "test" mode main returns right after start and leaves the server running for
				// the caller; otherwise it blocks on join until stop.
				if (args.length <= 0 || !args[0].equals("test")) {
					if(args.length > 0 && ConsoleServlet.SERVICE) {
						// Service initialization runs only after the server is already listening.
						ConsoleServlet.initialize();
					}
					// Gives running tasks up to 5 s to finish when the pool stops.
					threadPool.setStopTimeout(5000);
					embeddedServer.join();
					LogWrapper.log(log,Level.INFO, "Server stopped");
				}
				else {
					LogWrapper.log(log,Level.INFO,"Test Environment Server");
				}
			}
			catch (Exception e) {
				// Failures from here on are logged, then the JVM exits with -1 after 5 s.
				// System.exit ends the JVM here, so the finally block and the cache shutdown do
				// not run.
				LogWrapper.logException(log,e);
				LogWrapper.log(log,Level.ERROR,"Stopping Server in 5s");
				Thread.sleep(5000);
				System.exit(-1);
			}
			catch (Throwable e) {
				// Errors are only logged; in non-test mode the finally block then exits with
				// status 0.
				LogWrapper.logException(log,e);
			}
			finally {
				if (args.length <= 0 || !args[0].equals("test")) {
					// Reached after join returns or after an Error. Shuts down the cache and ends
					// the JVM, which also ends the daemon stdin thread.
					cacheonix.shutdown();
					LogWrapper.log(log,Level.INFO, "Server terminated");
					System.exit(0);
				}
			}
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag after logging.
			LogWrapper.log(log,Level.WARN, "Interrupted!", e);
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			// Configuration failures, such as a missing mode, a missing config file or an invalid
			// value, end here with exit code -1.
			LogWrapper.logException(log,e);
			LogWrapper.log(log,Level.INFO, "Server launch failed, terminating...");
			System.exit(-1);
		}
	}
}
