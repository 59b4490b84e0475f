/*
 * Sets up a signing private key, its X.509 certificate and a TLS client socket factory that a
 * subclass uses. The key material comes from a PKCS#11 token, a PKCS#12 file, or an in-memory
 * self-signed certificate, chosen by the public static settings and above all PROVIDER_TYPE.
 * initialize drives the work: for PKCS11 it calls initializeProviderKeyStore again and again, and
 * each call tears down the previous SunPKCS11 provider, lists slots through a raw PKCS11 wrapper
 * and installs a provider for the next matching slot. A key is then found either by checking the
 * token's private keys against a certificate file with a test signature, or by scanning the
 * provider KeyStore aliases, and the first success builds an SSLSocketFactory that presents that
 * pair. The fields prov, provKeyStore, signCert, signPk and signCertAlias, plus the static
 * signSession, carry state between these steps, and cleanupProvider releases the token afterwards.
 */
package org.evsazo.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.evsazo.server.LogWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * The suppressed warnings are the access-restriction ones raised for the sun.security.pkcs11 and
 * sun.security.x509 classes used throughout. The class is abstract so that a subclass can supply
 * checkSignCertOrAlias for KeyStore-based certificate selection.
 */
@SuppressWarnings("restriction")
public abstract class CryptoCore {

    private static final String SUN_PKCS11_KEYSTORE_TYPE = "PKCS11";
    /**
     * The name under which the JDK registers its PKCS11 provider template, looked up both to
     * detect the configure method and to call it on newer runtimes.
     */
    private static final String SUN_PKCS11_PROVIDERNAME = "SunPKCS11";
    /**
     * Loaded by name only in the constructor-based creation path, so that path never links against
     * a constructor directly.
     */
    private static final String SUN_PKCS11_CLASSNAME = "sun.security.pkcs11.SunPKCS11";

    private static Logger log = LoggerFactory.getLogger(CryptoCore.class);

    /**
     * Name of the token, used as prefix of the PKCS11 provider name
     */
    public static String ETOKEN = "smartcard";

    /** Security Token password */
    public static String ETOKEN_PASS = "";

    /** Certificate definition, Serial number */
    public static BigInteger DEMO_SN = new BigInteger("ff00ee00dd00cc00bb00", 16);

    /** Certificate definition, Subject name */
    public static String DEMO_SUBJ = "CN=Demo, L=Vilnius, C=LT";

    /**
     * If Keystore has one or more signing certificates, we can prefer specific
     * container
     */
    public static String ETOKEN_ALIAS = null;

    /**
     * HTTP/HTTPS address for TSA server, in order to get signed Timestamp
     * tokens
     */
    public static String TSA_URL = null;

    /**
     * Full path to PKCS11 Security Provider library or Keystore to use (if
     * PKCS12)
     */
    public static String PKCS11_DLL = "C:\\Windows\\System32\\eTPKCS11.dll";

    /**
     * Optional. Provider Slot. If -1 no slot value in config is expected (will
     * look for token in any slot then). If >=0 automatically generate slot
     * config for the Provider configuration
     */
    public static long PKCS11_SLOT = -1;

    /**
     * Optional. Provider Slot. If true, generate SlotIndex rather than Slot in
     * the Provider Config
     */
    public static boolean PKCS11_USE_SLOT_INDEX = false;

    /**
     * Selects how initialize obtains key material. PKCS11 uses a token through the library at
     * PKCS11_DLL. PKCS12 loads the file named by PKCS11_DLL with ETOKEN_PASS. TEST and DEMO
     * generate a self-signed RSA certificate in memory.
     */
    public enum PROVIDER_TYPES {
        PKCS11, DEMO, TEST, PKCS12
    };

    /** Security Provider type to use */
    public static PROVIDER_TYPES PROVIDER_TYPE = PROVIDER_TYPES.PKCS11;

    /** Server config file path */
    public static String SERVER_CONF = "cfgFiles\\server.conf";

    /** Hardware Security Token provider */
    private Provider prov = null;

    /**
     * The KeyStore of the current provider. It is set by the PKCS12 path, and by the PKCS11 path
     * when no certificate file is configured. locateProviderSigningCertificate scans it, and the
     * KeyStore-based TLS key manager is built from it.
     */
    private KeyStore provKeyStore = null;
    /**
     * Stays null until initialize selects signing material, and is replaced on each successful
     * initialize.
     */
    private SSLSocketFactory sslSocketFactory = null;

    /**
     * Returns null until initialize has completed a selection; the TEST and DEMO types never set a
     * factory at all.
     */
    public SSLSocketFactory getSslFactory() {
        return sslSocketFactory;
    };

    /**
     * The provider currently installed; cleanupPKCS11Provider sets it back to null.
     */
    public Provider getProvider() {
        return prov;
    };

    /**
     * For the token path this is a key object wrapping a token handle. For TEST and DEMO it is a
     * software key generated in memory.
     */
    private PrivateKey signPk = null;

    /**
     * Gives subclasses the same key that getSigningPrivateKey returns.
     */
    protected PrivateKey getSignPk() {
        return signPk;
    };

    /**
     * The key managers built in initialize read this field whenever a TLS handshake asks them, so
     * a later change to it alters what they present.
     */
    private X509Certificate signCert = null;
    /**
     * Set only by locateProviderSigningCertificate, and used by the KeyStore-based
     * chooseClientAlias to match a server's accepted issuers.
     */
    private String signCertAlias = null;

    /** Path to the signing certificate file */
    public static String signCertPath = null;

    /**
     * List of enabled mechanisms, in case if specific token configuration
     * supports only some mechanisms
     */
    public static String enabledMechanisms = null;

    /** PKCS11 session used for signing, -1 if none */
    public static long signSession = -1;

    /** Signing enabled */
    public static boolean WITH_SIGNING = true;

    /**
     * Empty, so no provider or key is prepared here; subclasses must call initialize before any
     * getter returns useful values.
     */
    protected CryptoCore() throws KeyStoreException, NoSuchAlgorithmException, CertStoreException, CertificateException,
            CRLException, IOException {
    };

    /**
     * Null until initialize or setSigningProps runs, and null again after the PKCS11 cleanup.
     */
    public X509Certificate getSignCertificate() {
        return signCert;
    }

    public PrivateKey getSigningPrivateKey() {
        return signPk;
    }

    /**
     * Only the private half of the pair is kept. The public key is expected to be the one inside
     * cert, which the TEST and DEMO paths ensure by building cert from the same pair.
     */
    public void setSigningProps(X509Certificate cert, KeyPair keypair) {
        this.signPk = keypair.getPrivate();
        this.signCert = cert;
    }

    /**
     * Return object handle of the private key with the given CKA_ID
     * 
     * @param pkcs11
     * @param session
     * @param ckaId
     * @return
     * @throws PKCS11Exception
     */
    public static long findPrivateKeyById(PKCS11 pkcs11, long session, byte[] ckaId) throws PKCS11Exception {
        // The template matches objects that are private keys and have exactly this CKA_ID.
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, ckaId) };

        // C_FindObjectsFinal runs before the result is checked. This ends the find operation on
        // the session, because PKCS#11 rejects a new C_FindObjectsInit while one is still active.
        pkcs11.C_FindObjectsInit(session, template);
        // At most one handle is requested, so when several keys share the ID only the first one
        // the token reports is returned.
        long[] objects = pkcs11.C_FindObjects(session, 1);

        pkcs11.C_FindObjectsFinal(session);

        // An unknown ID raises an unchecked exception rather than returning a sentinel handle, so
        // loadPrivateKey, which catches only checked failures, passes it on.
        if (objects.length == 0) {
            throw new RuntimeException("Private key not found: CKA_ID=" + PrivateKeyInfo.bytesToHex(ckaId));
        }
        return objects[0];
    }

    /**
     * Return object handle of the private key with the given label
     * 
     * @param pkcs11
     * @param session
     * @param label
     * @return
     * @throws PKCS11Exception
     */
    public static long findPrivateKeyByLabel(PKCS11 pkcs11, long session, String label) throws PKCS11Exception {
        // The same search as findPrivateKeyById, keyed on CKA_LABEL instead; the label must match
        // exactly, including case.
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label) };

        pkcs11.C_FindObjectsInit(session, template);
        long[] objects = pkcs11.C_FindObjects(session, 1);
        pkcs11.C_FindObjectsFinal(session);

        if (objects.length == 0) {
            throw new RuntimeException("Private key not found: CKA_LABEL=" + label);
        }
        return objects[0];
    }

    /**
     * Builds a JCA PrivateKey around an existing token key handle without going through a
     * KeyStore. The provider's internal token and operation session are fetched reflectively, and
     * then the JDK's internal P11Key factory is invoked with them.
     */
    public static PrivateKey createPrivateKey(Provider provider, PKCS11 pkcs11, long session, long keyHandle)
            throws PKCS11Exception, IllegalArgumentException, InvocationTargetException {

        // Retrieve key type and CKA_ID of the key
        CK_ATTRIBUTE[] pkattrs = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID) };
        pkcs11.C_GetAttributeValue(session, keyHandle, pkattrs);

        Object token = null;
        Object sessionObject = null;

        try {
            // getToken is not public on the provider, so it is made accessible. The token then
            // hands out an operation session that the new key object will use for its signing
            // calls.
            Method getTokenMethod = provider.getClass().getDeclaredMethod("getToken");
            getTokenMethod.setAccessible(true);
            token = getTokenMethod.invoke(provider);

            Method getSessionMethod = token.getClass().getDeclaredMethod("getOpSession");
            getSessionMethod.setAccessible(true);
            sessionObject = getSessionMethod.invoke(token);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new RuntimeException("Failed to create PKCS#11 PrivateKey", e);
        }
        try {
            // Session and P11Key are package-private JDK classes, reachable only by name.
            Class<?> sessionClass = Class.forName("sun.security.pkcs11.Session");
            Class<?> p11KeyClass = Class.forName("sun.security.pkcs11.P11Key");

            // The parameter list must match the JDK's P11Key.privateKey exactly, meaning session,
            // handle, algorithm, key length and attributes. A mismatch shows up as
            // NoSuchMethodException, which is wrapped below.
            Method privateKeyMethod = p11KeyClass.getDeclaredMethod("privateKey", sessionClass, long.class, String.class, int.class,
                    CK_ATTRIBUTE[].class);
            privateKeyMethod.setAccessible(true);

            // With an empty attribute array and the fixed values below, the key object reports
            // algorithm RSA and length 2048 no matter what the token holds for this handle.
            CK_ATTRIBUTE[] npkattrs = new CK_ATTRIBUTE[0];

            int keyLen = 2048;

            try {
                return (PrivateKey) privateKeyMethod.invoke(null,
                        sessionObject,
                        keyHandle,
                        "RSA",
                        keyLen,
                        npkattrs);
            } catch (IllegalArgumentException e) {
                // On an argument type mismatch, the parameter types actually found are printed to
                // standard error before rethrowing, to help diagnose the reflective call.
                System.err.println("Type mismatch - printing method params again:");
                for (Class<?> p : privateKeyMethod.getParameterTypes()) {
                    System.err.println("  -> " + p.getName());
                }
                throw e;
            }

        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to create PKCS#11 PrivateKey via reflection", e);
        }

    }

    /**
     * Reads the label, CKA_ID and key type of one private key into a PrivateKeyInfo so that
     * locatePrivateKeys can log keys and initializePKCS11ProviderKeyStore can load them by ID.
     */
    static PrivateKeyInfo readPrivateKeyInfo(PKCS11 pkcs11, long session, long handle) {
        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID), new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE) };

        try {
            // A failed read is tolerated: attributes the token would not return keep the null
            // value they were created with, and the info object is still built.
            pkcs11.C_GetAttributeValue(session, handle, attrs);
        } catch (PKCS11Exception e) {
            // Ignore exception (e.g. CKR_ATTRIBUTE_TYPE_INVALID or
            // CKR_ATTRIBUTE_SENSITIVE)
        }

        // CKA_LABEL arrives as a char array. Surrounding blanks are trimmed, and a missing label
        // stays null instead of becoming an empty string.
        String label = (attrs[0].pValue != null) ? new String((char[]) attrs[0].pValue).trim() : null;

        byte[] id = (byte[]) attrs[1].pValue;
        long keyType = attrs[2].getLong();
        return new PrivateKeyInfo(handle, label, id, keyType);
    }

    /**
     * Open a session on the slot and log in as user
     * 
     * @param pkcs11
     * @param slot
     * @param pin
     * @return
     */
    public static long openSession(PKCS11 pkcs11, long slot, char[] pin) {

        // Throughout this class, -1 means no session; closeSession and cleanupPKCS11Provider test
        // for it.
        long session = -1;

        try {
            try {
                // PKCS#11 requires CKF_SERIAL_SESSION for every session. A login that reports the
                // user is already logged in still counts as success and keeps the session. Any
                // other error closes the session and returns -1.
                session = pkcs11.C_OpenSession(slot, PKCS11Constants.CKF_RW_SESSION | PKCS11Constants.CKF_SERIAL_SESSION, null, null);
                pkcs11.C_Login(session, PKCS11Constants.CKU_USER, pin);
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() != PKCS11Exception.CKR_USER_ALREADY_LOGGED_IN) {
                    closeSession(pkcs11, session);
                    throw e;
                }
            }
        } catch (PKCS11Exception ex) {
            // The outer catch turns the rethrown error into a logged failure and a -1 result, so
            // callers must check the returned value rather than catch an exception.
            LogWrapper.logException(log, ex);
            session = -1;
        }

        return session;
    }

    /**
     * Close existing session
     * 
     * @param pkcs11
     * @param session
     */
    public static void closeSession(PKCS11 pkcs11, long session) {

        // Returning early on -1 lets openSession call this safely even when C_OpenSession itself
        // failed.
        if (session == -1) {
            return;
        }

        try {
            try {
                // Logout comes first. A not-logged-in error is expected for sessions that never
                // logged in and stays silent. Other logout errors are logged at DEBUG, and the
                // session is closed anyway.
                pkcs11.C_Logout(session);
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() != PKCS11Exception.CKR_USER_NOT_LOGGED_IN) {
                    LogWrapper.log(log, Level.DEBUG, "Logout failed (non-critical): " + e.getMessage());
                }
            }
            pkcs11.C_CloseSession(session);
            LogWrapper.log(log, Level.INFO, "PKCS11 Session " + session + " closed successfully.");
        } catch (PKCS11Exception ex) {
            LogWrapper.logException(log, ex);
        }
    }

    /**
     * Lists every private key visible to the session as PrivateKeyInfo objects and logs each one.
     * The session must already be logged in for private objects to be found.
     */
    public List<PrivateKeyInfo> locatePrivateKeys(PKCS11 pkcs11, long session) {

        try {
            // With only the class attribute in the template, every private key the session can see
            // matches.
            CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY) };

            pkcs11.C_FindObjectsInit(session, template);

            List<PrivateKeyInfo> result = new ArrayList<>();
            while (true) {
                // Handles arrive in batches of up to 50, and the loop stops on the first empty
                // batch. A token with 120 keys therefore yields batches of 50, 50 and 20, then an
                // empty one.
                long[] objects = pkcs11.C_FindObjects(session, 50);

                if (objects.length == 0) {
                    break;
                }

                for (long handle : objects) {
                    PrivateKeyInfo pkinfo = readPrivateKeyInfo(pkcs11, session, handle);
                    result.add(pkinfo);
                    LogWrapper.log(log, Level.INFO, pkinfo.toString());
                }
            }
            pkcs11.C_FindObjectsFinal(session);
            return result;

        } catch (PKCS11Exception ex) {
            LogWrapper.logException(log, ex);
        }
        return null;
    }

    /**
     * A non-null keyLabel wins and ckaId is ignored; otherwise the key is found by CKA_ID. PKCS11
     * and InvocationTargetException failures are logged and give null, but the RuntimeException
     * thrown for a key that is not found passes through to the caller.
     */
    public PrivateKey loadPrivateKey(Provider prov, PKCS11 pkcs11, long session, String keyLabel, byte[] ckaId) {

        try {
            long keyHandle = -1;
            if (null != keyLabel) {
                keyHandle = findPrivateKeyByLabel(pkcs11, session, keyLabel);
            } else {
                keyHandle = findPrivateKeyById(pkcs11, session, ckaId);
            }

            return createPrivateKey(prov, pkcs11, session, keyHandle);

        } catch (InvocationTargetException | PKCS11Exception ex) {
            LogWrapper.logException(log, ex);
            return null;
        }
    }

    /**
     * Get slots that have Tokens inserted OR static slots, which never get
     * removed.
     * 
     * @param libraryPath
     * @return long available slot IDs, width of long size
     * @throws IOException
     */
    public long[] getSlotsWithTokens(String libraryPath) throws IOException {

        // Opens its own PKCS11 wrapper on the library, separate from any provider, to list and log
        // the slots. The returned list is not narrowed by PKCS11_SLOT; that filter only decides
        // which slots get detailed logging.
        long slotList[] = null;
        PKCS11 tmpPKCS11 = null;

        CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();

        String functionList = "C_GetFunctionList";

        // CKF_OS_LOCKING_OK lets the library use native operating-system locking, so it can be
        // called from several threads.
        initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;

        try {
            try {
                // The last argument is the wrapper's omit-initialize switch. false means
                // C_Initialize is called with the locking flag set above.
                tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList, initArgs, false);
            } catch (IOException ex) {
                LogWrapper.logException(log, ex);
                throw ex;
            }

            CK_INFO info = tmpPKCS11.C_GetInfo();

            LogWrapper.log(log, Level.INFO, "library " + System.lineSeparator() + info.toString());

        } catch (PKCS11Exception e) {
            // On a PKCS11 error from initializing or from C_GetInfo, the module is opened again
            // without initializing it (null arguments, omit-initialize true). This covers, for
            // example, a module already initialized in this process.
            try {
                initArgs = null;
                tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList, initArgs, true);
            } catch (IOException | PKCS11Exception ex) {
                // If the retry also fails, tmpPKCS11 keeps whatever the first attempt left. A null
                // there makes the listing below fail, and the catch-all turns that failure into an
                // empty array.
                LogWrapper.logException(log, ex);
            }
        }

        try {
            LogWrapper.log(log, Level.INFO, "Getting slot list");
            // true sets C_GetSlotList's tokenPresent flag, asking only for slots that currently
            // hold a token.
            slotList = tmpPKCS11.C_GetSlotList(true);

            if (-1 != PKCS11_SLOT) {
                LogWrapper.log(log, Level.INFO, "Checking a slot with a fixed slot value from configuration: " + PKCS11_SLOT);
            }

            for (long slot : slotList) {

                // compareUnsigned compares slot IDs as the unsigned values PKCS#11 uses; the -1
                // sentinel for "any slot" is tested first, so it never takes part in the
                // comparison.
                if (-1 == PKCS11_SLOT || 0 == Long.compareUnsigned(slot, PKCS11_SLOT)) {

                    LogWrapper.log(log, Level.INFO, "Found token in slot [" + slot + "]");

                    CK_SLOT_INFO slotInfo = tmpPKCS11.C_GetSlotInfo(slot);

                    LogWrapper.log(log, Level.INFO,
                            "Slot: " + slot + ", manufacturer: " + String.valueOf(slotInfo.manufacturerID).trim() + ", model: "
                                    + String.valueOf(slotInfo.slotDescription).trim());

                    if ((slotInfo.flags & PKCS11Constants.CKF_REMOVABLE_DEVICE) != 0) {
                        LogWrapper.log(log, Level.INFO, "Slot is removable device");
                    } else {
                        LogWrapper.log(log, Level.INFO, "Slot is static device");
                    }

                    CK_TOKEN_INFO tokenInfo = tmpPKCS11.C_GetTokenInfo(slot);
                    LogWrapper.log(log, Level.INFO, "Token manufacturer: " + String.valueOf(tokenInfo.manufacturerID).trim() + ", model: "
                            + String.valueOf(tokenInfo.model).trim());

                    // The presence flag is only logged. The slot stays in the returned list either
                    // way.
                    if ((tokenInfo.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0) {
                        LogWrapper.log(log, Level.INFO, "Token is present");
                    } else {
                        LogWrapper.log(log, Level.INFO, "Missing token");
                    }
                }
            }
            // The unfiltered list is returned, and initializePKCS11ProviderKeyStore applies the
            // PKCS11_SLOT filter again.
            return slotList;

        } catch (Exception ex) {
            // Any failure while querying slots or tokens is logged and yields an empty array,
            // which the caller reports as "no valid security token".
            LogWrapper.logException(log, ex);
        }
        return new long[] {};
    }

    /**
     * Builds a self-signed X.509 v3 certificate in which issuer and subject are both dn, the
     * validity runs from now for the given number of days, and the public key comes from pair.
     * algorithm names the signature, for example SHA256withRSA.
     */
    public static X509Certificate generateCertificate(String dn, KeyPair pair, int days,
            String algorithm, BigInteger sn) throws GeneralSecurityException, IOException {
        PrivateKey privkey = pair.getPrivate();

        X509CertInfo info = new X509CertInfo();

        Date from = new Date();
        // days is multiplied by a long constant, so the product is computed as a long and does not
        // overflow int: 365 days give 31,536,000,000 ms.
        Date to = new Date(from.getTime() + days * 86400000l);

        CertificateValidity interval = new CertificateValidity(from, to);

        // Random SN if none is given
        if (null == sn)
            sn = new BigInteger(64, new SecureRandom());

        X500Name owner = new X500Name(dn);

        info.set(X509CertInfo.VALIDITY, interval);
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(sn));
        info.set(X509CertInfo.SUBJECT, owner);
        info.set(X509CertInfo.ISSUER, owner);
        info.set(X509CertInfo.KEY, new CertificateX509Key(pair.getPublic()));
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));

        // The first pass records the RSA key OID as the algorithm; signing then produces the
        // AlgorithmId that actually matches the algorithm argument.
        AlgorithmId algo = new AlgorithmId(AlgorithmId.RSAEncryption_oid);
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algo));

        X509CertImpl cert = new X509CertImpl(info);
        cert.sign(privkey, algorithm);
        // The AlgorithmId produced by signing is copied into the to-be-signed part, and the
        // certificate is rebuilt and signed again, so that the inner algorithm field equals the
        // outer signature algorithm.
        algo = (AlgorithmId) cert.get(X509CertImpl.SIG_ALG);
        info.set(CertificateAlgorithmId.NAME + "." + CertificateAlgorithmId.ALGORITHM, algo);
        cert = new X509CertImpl(info);
        cert.sign(privkey, algorithm);
        return cert;
    }

    /**
     * Initialize PKCS12 Keystore
     */
    private void initializePKCS12KeyStore()
            throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {
        LogWrapper.log(log, Level.INFO, "Initializing PKCS12 security provider");
        // References to an earlier provider and store are dropped first. The store is then
        // reopened from PKCS11_DLL, which in this mode holds the PKCS12 file path, using
        // ETOKEN_PASS.
        if (null != prov) {
            prov = null;
            provKeyStore = null;
            System.gc();
        }

        provKeyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(PKCS11_DLL)) {
            provKeyStore.load(is, ETOKEN_PASS.toCharArray());
        }
        // The provider reported by the loaded KeyStore becomes prov, so getProvider works the same
        // way for both provider types.
        prov = provKeyStore.getProvider();
    }

    /**
     * Treats a registered SunPKCS11 provider that has a public configure(String) method as Java 9
     * or later; a missing provider counts as the older runtime.
     */
    private boolean isJavaGreaterOrEquals9() {
        LogWrapper.log(log, Level.INFO, "Checking JAVA version for PKCS11 Provider");
        try {
            Provider provider = Security.getProvider(SUN_PKCS11_PROVIDERNAME);

            if (provider == null) {
                return false;
            }

            // getMethod throws when the method is absent, so reaching this return means the method
            // exists.
            Method configureMethod = provider.getClass().getMethod("configure", String.class);
            return configureMethod != null;

        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Sends the config text to the configure-based or the constructor-based creation. Both helpers
     * throw IllegalStateException on failure, and the null check below covers a route that yields
     * nothing.
     */
    protected Provider createPKCS11Provider(final String configString) {

        Provider provider = null;

        LogWrapper.log(log, Level.INFO, "Using PKCS11 Provider config: \n" + configString);

        if (isJavaGreaterOrEquals9()) {
            provider = getProviderJavaGreaterOrEquals9(configString);
        } else {
            provider = getProviderJavaLowerThan9(configString);
        }

        if (provider == null) {
            throw new IllegalStateException("Unable to create PKCS11 provider");
        }

        return provider;
    }

    private Provider getProviderJavaLowerThan9(final String configString) {
        LogWrapper.log(log, Level.INFO, "Creating PKCS11 Provider for JAVA < 9");
        // The config text is handed over as a stream of bytes encoded with the platform default
        // charset.
        try (ByteArrayInputStream providerConfig = new ByteArrayInputStream(configString.getBytes())) {
            Class<?> sunPkcs11ProviderClass = Class.forName(SUN_PKCS11_CLASSNAME);
            // Looked up reflectively; a missing constructor lands in the catch and becomes
            // IllegalStateException.
            Constructor<?> constructor = sunPkcs11ProviderClass.getConstructor(InputStream.class);
            return (Provider) constructor.newInstance(providerConfig);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to instantiate PKCS11 (JDK < 9) ", e);
        }
    }

    private Provider getProviderJavaGreaterOrEquals9(final String configString) {

        LogWrapper.log(log, Level.INFO, "Creating PKCS11 Provider for JAVA >= 9");

        try {
            Provider provider = Security.getProvider(SUN_PKCS11_PROVIDERNAME);
            Method configureMethod = provider.getClass().getMethod("configure", String.class);
            // The leading "--" tells configure that its argument is inline configuration text
            // rather than a file name. configure returns a new provider and leaves the registered
            // template unchanged.
            return (Provider) configureMethod.invoke(provider, "--" + configString);

        } catch (Exception e) {
            throw new IllegalStateException("Unable to instantiate PKCS11 (JDK >= 9)", e);
        }
    }

    /**
     * Releases the current token provider and clears the selected signing state. What is released
     * depends on whether a certificate-file session exists, because that session keeps the token
     * logged in.
     */
    protected void cleanupPKCS11Provider()
            throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {

        if (null != prov) {
            LogWrapper.log(log, Level.INFO, "Releasing existing PKCS11 security provider");
            // prov must be a SunPKCS11 instance here, since the raw wrapper behind it is read from
            // that class's private p11 field.
            Field f = SunPKCS11.class.getDeclaredField("p11");
            f.setAccessible(true);

            PKCS11 pkcs11 = (PKCS11) f.get(prov);

            // Without a signing certificate or session, finalize the module;
            // otherwise only close the signing session
            if (null == signCert && -1 == signSession) {
                try {
                    // moduleMap is a static field, so the instance passed to get is ignored.
                    // Clearing it drops the wrapper's record of loaded modules before C_Finalize
                    // ends this process's use of the module.
                    Field privateStaticField = PKCS11.class.getDeclaredField("moduleMap");
                    privateStaticField.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    Map<?, ?> moduleMap = (Map<?, ?>) privateStaticField.get(pkcs11);
                    moduleMap.clear();
                    LogWrapper.log(log, Level.INFO, "Cleared module map of the provider");

                    pkcs11.C_Finalize(PKCS11Constants.NULL_PTR);
                } catch (PKCS11Exception e) {
                    throw new IllegalStateException("Provider cleanup failed", e);
                }
            } else if (-1 != signSession) {
                closeSession(pkcs11, signSession);
            }

            // The provider's service entries are cleared and its global registration is removed by
            // name, so only the newly created provider is visible afterwards.
            prov.clear();
            if (null != Security.getProvider(prov.getName())) {
                Security.removeProvider(prov.getName());
            }
            try {
                prov = null;
                signCert = null;
                signPk = null;
                signCertAlias = null;
            } catch (Throwable e) {
                throw new IllegalStateException("PKCS11 Provider cleanup failed");
            }
        }
    }

    /**
     * Initialize PKCS11 Keystore Get Security Token, and initialize KeyStore
     * with Provider
     * 
     * @param nextSlotIdx -1 when initializing new KeyStore, otherwise the
     *                    last checked slot index; slots after it are checked
     * @return index of the initialized slot, or -1 if no more slots to check
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     */
    private int initializePKCS11ProviderKeyStore(int nextSlotIdx)
            throws IOException, KeyStoreException, NoSuchFieldException, IllegalAccessException, NoSuchAlgorithmException, CertificateException {

        LogWrapper.log(log, Level.INFO, "Initializing PKCS11 security provider");

        // Every call starts by tearing down the previous provider, so moving on to the next slot
        // never leaves two token providers registered.
        cleanupPKCS11Provider();

        LogWrapper.log(log, Level.INFO, "Getting Slot list with tokens...");

        // Slots come from a separate raw wrapper opened on the same library, independent of any
        // provider.
        long[] occupiedSlots = getSlotsWithTokens(PKCS11_DLL);

        if (null != occupiedSlots) {
            LogWrapper.log(log, Level.INFO, "Slot list with tokens: " + Arrays.toString(occupiedSlots));
        } else {
            LogWrapper.log(log, Level.INFO, "Slot list is empty");
        }

        // An empty list ends initialization with IOException rather than returning -1, so
        // initialize fails instead of looping.
        if (null == occupiedSlots || occupiedSlots.length <= 0) {
            throw new IOException("No valid security token found");
        }

        for (int k = 0; k < occupiedSlots.length; k++) {

            if (-1 != nextSlotIdx && nextSlotIdx < 0) {
                continue;
            }

            // Slots up to and including nextSlotIdx were handled by earlier calls. For example,
            // with four slots and nextSlotIdx 1, only indexes 2 and 3 are examined.
            if (-1 == nextSlotIdx || k > nextSlotIdx) {

                LogWrapper.log(log, Level.INFO, "Evaluating slot index: " + k);

                // With PKCS11_SLOT configured, only the slot whose ID equals it is tried;
                // otherwise every remaining slot is tried in list order.
                if (-1 == PKCS11_SLOT || 0 == Long.compareUnsigned(occupiedSlots[k], PKCS11_SLOT)) {

                    LogWrapper.log(log, Level.INFO, "Checking slot index: " + k);

                    // Provider names get a random UUID suffix, so each new provider is distinct
                    // from earlier ones. The slot is chosen by list index k or by slot ID,
                    // depending on PKCS11_USE_SLOT_INDEX. enabledMechanisms is added as a block
                    // only when it is set, and showInfo is true when LogWrapper's level is DEBUG
                    // or TRACE.
                    final String pkcs11Config = "name=" + ETOKEN + "-" + UUID.randomUUID() + "\n" + "library=" + PKCS11_DLL + "\n"
                            + (PKCS11_USE_SLOT_INDEX ? ("slotListIndex=" + k) : ("slot=" + occupiedSlots[k]))
                            + ((null != enabledMechanisms) ? ("\nenabledMechanisms = {\n" + enabledMechanisms + "\n}") : "")
                            + "\nshowInfo=" + ((LogWrapper.getLogLevel().compareTo(Level.DEBUG) >= 0) ? "true" : "false");

                    LogWrapper.log(log, Level.DEBUG, pkcs11Config);

                    prov = createPKCS11Provider(pkcs11Config);
                    // Registered globally so that KeyStore and Signature lookups can reach it;
                    // cleanupPKCS11Provider removes it again.
                    Security.addProvider(prov);

                    // If we have pre-configured public cert file, use it and
                    // skip Certificate selection
                    if (null != signCertPath) {

                        // Selection state is reset first, so a search that matches nothing leaves
                        // signPk null, which initialize reads as "no match on this slot".
                        signSession = -1;
                        signPk = null;
                        signCert = null;

                        CertificateFactory fact = CertificateFactory.getInstance("X.509");

                        // read public cert from file
                        File file = new File(signCertPath);
                        // The file is read in a single call that must return the full length; a
                        // short read raises IllegalStateException rather than parsing partial
                        // bytes.
                        byte[] bFile = new byte[(int) file.length()];

                        try (FileInputStream fileInputStream = new FileInputStream(file)) {
                            if (fileInputStream.read(bFile) != file.length()) {
                                throw new IllegalStateException("Error reading signing certificate");
                            }
                        }

                        ByteArrayInputStream certis = new ByteArrayInputStream(bFile);
                        // The X.509 factory accepts the certificate as DER or as PEM text.
                        X509Certificate foundcer = (X509Certificate) fact.generateCertificate(certis);
                        if (null != foundcer) {
                            signCert = foundcer;

                            PKCS11 pkcs11 = null;

                            try {
                                // The provider's own wrapper is reused, so the session below is
                                // opened in the same loaded module the provider signs with.
                                Field f = SunPKCS11.class.getDeclaredField("p11");
                                f.setAccessible(true);
                                pkcs11 = (PKCS11) f.get(prov);
                            } catch (NoSuchFieldException | IllegalAccessException e) {
                                throw new RuntimeException("Failed to access PKCS11", e);
                            }

                            // PKCS#11 login applies to all of the application's sessions with the
                            // token, so keeping this session open and recorded in signSession
                            // keeps the provider's sessions logged in. cleanupPKCS11Provider
                            // closes it on the next reinitialization.
                            long session = openSession(pkcs11, occupiedSlots[k], ETOKEN_PASS.toCharArray());
                            signSession = session;

                            final List<PrivateKeyInfo> pkeys = locatePrivateKeys(pkcs11, session);

                            // null: the key search failed (e.g. the login did not succeed), no key is tried
                            for (PrivateKeyInfo pkinfo : null != pkeys ? pkeys : Collections.<PrivateKeyInfo>emptyList()) {
                                // search by CKA ID
                                PrivateKey testPk = loadPrivateKey(prov, pkcs11, session, null, pkinfo.id);
                                // check if private key matches public cert in
                                // file
                                try {
                                    // A fixed sample is signed with each candidate key and
                                    // verified with the certificate's public key. Only the private
                                    // key that matches the certificate passes, and it is taken
                                    // immediately.
                                    byte[] signBytes = "qwerty".getBytes();
                                    byte[] digitalSignature = signData(signBytes, testPk);
                                    if (verifySig(signBytes, signCert.getPublicKey(), digitalSignature)) {
                                        LogWrapper.log(log, Level.INFO, "Selecting CKA_ID:" + PrivateKeyInfo.bytesToHex(pkinfo.id)
                                                + ", CKA_LABEL: " + pkinfo.label + ", Key Algorithm: " + testPk.getAlgorithm()
                                                + ", private key for signing");
                                        signPk = testPk;
                                        LogWrapper.log(log, Level.INFO, signPk.toString());
                                        return k;
                                    }

                                    LogWrapper.log(log, Level.INFO, "Skipping CKA_ID:" + PrivateKeyInfo.bytesToHex(pkinfo.id)
                                            + ", CKA_LABEL: " + pkinfo.label + ", Key Algorithm: " + testPk.getAlgorithm()
                                            + ", because signing certificate doesnt match private key");

                                } catch (Exception ex) {
                                    // Signing or verifying errors, including the one caused by a
                                    // null key from loadPrivateKey, are logged and the next key is
                                    // tried.
                                    LogWrapper.logException(log, ex);
                                }
                            }
                        } else {
                            throw new IllegalStateException("Error loading signing certificate");
                        }

                        // k is returned even when no key matched. signPk then stays null,
                        // initialize moves past this slot, and the next call resumes after k.
                        return k;
                    } else {

                        // Without a certificate file, the token's objects are exposed as a
                        // KeyStore for locateProviderSigningCertificate to scan.
                        provKeyStore = KeyStore.getInstance("PKCS11", prov);

                        AuthProvider authProvider = (AuthProvider) prov;
                        // The handler answers the provider's password prompt with ETOKEN_PASS. A
                        // request that contains no PasswordCallback is refused with
                        // IllegalStateException.
                        authProvider.setCallbackHandler(new CallbackHandler() {
                            @Override
                            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                                for (Callback c : callbacks) {
                                    if (c instanceof PasswordCallback) {
                                        ((PasswordCallback) c).setPassword(ETOKEN_PASS.toCharArray());
                                        return;
                                    }
                                }
                                throw new IllegalStateException("No password callback");
                            }
                        });

                        // Loading with a null stream and a null password makes the provider log in
                        // through the handler set above.
                        provKeyStore.load(null, null);

                        return k;
                    }
                }
            }
        }

        LogWrapper.log(log, Level.INFO, "No more tokens to check in the slot list");
        // -1 tells initialize that no slot after nextSlotIdx matched, which ends its loop.
        return -1;
    }

    /**
     * Initialize KeyStore depending on the Type of Provider to use
     * 
     * @param nextSlotIdx
     * @return index of the initialized slot, or -1 if nothing more to check
     * @throws IOException
     * @throws GeneralSecurityException
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    private int initializeProviderKeyStore(int nextSlotIdx)
            throws IOException, GeneralSecurityException, NoSuchFieldException, IllegalAccessException {

        // PKCS11 walks the slot list across calls. PKCS12 has a single store: it returns index 0
        // on the first call (-1) and -1 afterwards, so initialize tries it exactly once. TEST and
        // DEMO never reach here, and any other type throws.
        if (PROVIDER_TYPE.equals(PROVIDER_TYPES.PKCS11)) {
            return initializePKCS11ProviderKeyStore(nextSlotIdx);
        }

        if (PROVIDER_TYPE.equals(PROVIDER_TYPES.PKCS12)) {
            if (nextSlotIdx == -1) {
                initializePKCS12KeyStore();
                return 0;
            }
            return -1;
        }

        throw new IllegalStateException("Invalid Provider Type");

    }

    /**
     * Selection hook used when ETOKEN_ALIAS is not set; it decides whether an alias's certificate
     * may sign. The base version throws, so KeyStore-based selection needs either a subclass
     * override or ETOKEN_ALIAS.
     */
    protected boolean checkSignCertOrAlias(X509Certificate testCert, String alias)
            throws KeyStoreException, CertificateParsingException {

        throw new UnsupportedOperationException("This method should be implemented in subclasses");
    }

    /**
     * Signs with SHA256withRSA through whichever provider supports the given key, so only RSA keys
     * can pass the match test in initializePKCS11ProviderKeyStore.
     */
    private byte[] signData(final byte[] data, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }

    /**
     * The counterpart of signData, using the same algorithm. It returns false rather than throwing
     * when the signature simply does not match.
     */
    private boolean verifySig(final byte[] data, PublicKey key, final byte[] sig) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initVerify(key);
        signer.update(data);
        return signer.verify(sig);
    }

    /**
     * Get valid Certificates allowed for signing, all key containers
     * 
     * initializeProviderKeyStore() must succeed before this call is executed
     * 
     * @param keyStore
     * @return true if located one or more certificates
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    private boolean locateProviderSigningCertificate(KeyStore keyStore) throws KeyStoreException, UnrecoverableKeyException,
            NoSuchAlgorithmException, CertificateException, IOException {
        LogWrapper.log(log, Level.INFO, "Listing Provider KeyStore certificates");

        // The aliases are copied into a list first so their count can be logged before the loop.
        List<String> aliases = Collections.list(keyStore.aliases());

        // The previous selection is cleared, so the result reflects only this KeyStore.
        this.signCert = null;
        this.signPk = null;
        this.signCertAlias = null;

        if (aliases.isEmpty()) {
            LogWrapper.log(log, Level.ERROR, "No entries available in this keystore");
        } else {
            LogWrapper.log(log, Level.INFO, "Number of KeyStore aliases: " + aliases.size());
        }

        for (String alias : aliases) {

            LogWrapper.log(log, Level.INFO, "Found keystore alias: " + alias);

            // Only PKCS12 entries need a key password (ETOKEN_PASS); token keys come back without
            // one because the KeyStore is already logged in.
            Key testKey = keyStore.getKey(alias, (PROVIDER_TYPE.equals(PROVIDER_TYPES.PKCS12) ? ETOKEN_PASS.toCharArray() : null));
            // Aliases without a private key, such as trusted certificates, are not candidates, but
            // their chain is still logged below.
            if (testKey instanceof PrivateKey) {
                PrivateKey testPk = (PrivateKey) testKey;
                X509Certificate testCert = (X509Certificate) keyStore.getCertificate(alias);

                if (null != testCert) {

                    LogWrapper.log(log, Level.INFO, "<" + alias + "> certificate subject DN: " + testCert.getSubjectX500Principal()
                            + ", serial: " + testCert.getSerialNumber().toString(16));
                    // The key size is logged from the certificate's RSA modulus, so a 2048-bit key
                    // shows key size=2048.
                    RSAPublicKey rsaPk = (RSAPublicKey) testCert.getPublicKey();
                    LogWrapper.log(log, Level.INFO,
                            "<" + alias + "> certificate key pair found. algorithm=" + testPk.getAlgorithm() + ", key size="
                                    + rsaPk.getModulus().bitLength());
                    // if key container name is set, try to select cert by
                    // container name, otherwise user is allowed to select
                    if (null != ETOKEN_ALIAS ? alias.equals(ETOKEN_ALIAS) : checkSignCertOrAlias(testCert, alias)) {
                        // Among accepted aliases, the certificate that expires last wins. A later
                        // alias replaces the current one only if its notAfter is strictly later;
                        // on equal expiry the earlier alias stays.
                        if (null != this.signCert && !this.signCert.getNotAfter().before(testCert.getNotAfter())) {
                            LogWrapper.log(log, Level.INFO,
                                    "Currently selected certificate is newer than this " + alias + " certificate");
                        } else {
                            LogWrapper.log(log, Level.INFO, "Selecting " + alias + " certificate for signing");
                            this.signCert = testCert;
                            this.signPk = testPk;
                            this.signCertAlias = alias;
                        }
                    } else {
                        LogWrapper.log(log, Level.INFO, "Skipping <" + alias + "> container name does not match");
                    }
                }
            }
            // Print certificate chain
            if (null != alias) {
                Certificate[] chain = keyStore.getCertificateChain(alias);
                LogWrapper.log(log, Level.DEBUG,
                        "-------------------------" + System.lineSeparator() + "Certificate chain for alias: " + alias);

                if (null != chain) {
                    for (int i = 0; i < chain.length; i++) {
                        LogWrapper.log(log, Level.DEBUG, chain[i].toString());
                    }
                }
            }
        }

        // Succeeds only when both a certificate and its private key were selected.
        return (null != this.signCert && null != this.signPk);
    }

    /**
     * reason is used only for logging, to tell a first initialization apart from a
     * reinitialization.
     */
    public void initialize(String reason)
            throws IOException, GeneralSecurityException, IllegalAccessException, NoSuchFieldException {
        if (null != reason) {
            LogWrapper.log(log, Level.INFO, "Reinitializing Crypto (" + reason + ")");
        } else {
            LogWrapper.log(log, Level.INFO, "Initializing Crypto");
        }

        // With WITH_SIGNING false nothing is loaded, and the getters keep whatever values they
        // already had.
        if (WITH_SIGNING) {

            LogWrapper.log(log, Level.INFO, "Signing enabled");

            // Only a warning is produced: a security property that disables SHA1withRSA is
            // reported because later certificate path checks may depend on it.
            String disabled = Security.getProperty("jdk.certpath.disabledAlgorithms");
            LogWrapper.log(log, Level.DEBUG,
                    "jdk.certpath.disabledAlgorithms : " + ((disabled != null) ? disabled : "not provided"));

            if (disabled != null && disabled.contains("SHA1withRSA")) {
                LogWrapper.log(log, Level.WARN, "SHA1withRSA is disabled in jdk.certpath.disabledAlgorithms, "
                        + "this can have effect in PKIXCertificateValidationProvider" + "\nYou might need to run"
                        + "\n$sudo update-crypto-policies --set LEGACY" + "\non your machine");
            }

            // TEST generates a fresh RSA-2048 pair and a one-year self-signed certificate with a
            // random serial. No provider or socket factory is set up.
            if (PROVIDER_TYPES.TEST == PROVIDER_TYPE) {
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                keyGen.initialize(2048, new SecureRandom("test".getBytes()));
                KeyPair keypair = keyGen.generateKeyPair();
                X509Certificate selfSignedCertificate = generateCertificate("CN=Test, L=Vilnius, C=LT", keypair, 365, "SHA256withRSA",
                        null);

                this.setSigningProps(selfSignedCertificate, keypair);
            } else if (PROVIDER_TYPES.DEMO != PROVIDER_TYPE) {
                // -1 asks for the first candidate. Each pass returns the slot it set up, and that
                // value is fed back so the next pass starts after it.
                int nextSlotIdx = -1;

                do {
                    nextSlotIdx = initializeProviderKeyStore(nextSlotIdx);

                    if (nextSlotIdx >= 0) {
                        LogWrapper.log(log, Level.INFO,
                                "Slot List Index: " + nextSlotIdx + ", Provider Information:" + System.lineSeparator() + prov.getInfo());
                        LogWrapper.log(log, Level.DEBUG, prov.getServices().toString());

                        // signing certificate and key pair were located from
                        // the certificate path
                        if (null != signCertPath && null != signCert && null != signPk) {
                            X509ExtendedKeyManager kmtranslator = new X509ExtendedKeyManager() {
                                // Always present the signing certificate and
                                // key as SSL client credentials, regardless of
                                // the issuers the server accepts
                                @Override
                                public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                                    // Any fixed alias works here, because getPrivateKey and
                                    // getCertificateChain ignore the alias and answer with the
                                    // current signPk and signCert.
                                    return "HARDWARE_TOKEN_ALIAS";
                                }

                                @Override
                                public PrivateKey getPrivateKey(String alias) {
                                    return signPk;
                                }

                                @Override
                                public X509Certificate[] getCertificateChain(String alias) {
                                    return new X509Certificate[] { signCert };
                                }

                                @Override
                                public String[] getClientAliases(String keyType, Principal[] issuers) {
                                    return new String[] { "HARDWARE_TOKEN_ALIAS" };
                                }

                                @Override
                                public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                                    // Returning null from the server-side methods means this key
                                    // manager never acts as a server identity.
                                    return null;
                                }

                                @Override
                                public String[] getServerAliases(String keyType, Principal[] issuers) {
                                    return null;
                                }
                            };

                            // Only TLSv1.2 is requested. The null trust managers and random source
                            // leave the JDK defaults in place.
                            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                            sslContext.init(new KeyManager[] { kmtranslator }, null, null);

                            SSLSocketFactory baseFactory = sslContext.getSocketFactory();

                            // A wrapper that gives every socket, whichever createSocket overload
                            // is used, the restricted cipher list before the socket is returned.
                            sslSocketFactory = new SSLSocketFactory() {

                                @Override
                                public Socket createSocket(String host, int port) throws IOException {
                                    SSLSocket socket = (SSLSocket) baseFactory.createSocket(host, port);
                                    configureSocket(socket);
                                    return socket;
                                }

                                @Override
                                public Socket createSocket(InetAddress host, int port) throws IOException {
                                    SSLSocket socket = (SSLSocket) baseFactory.createSocket(host, port);
                                    configureSocket(socket);
                                    return socket;
                                }

                                @Override
                                public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                                        throws IOException, UnknownHostException {
                                    SSLSocket socket = (SSLSocket) baseFactory.createSocket(host, port, localHost, localPort);
                                    configureSocket(socket);
                                    return socket;
                                }

                                @Override
                                public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                                        throws IOException {

                                    SSLSocket socket = (SSLSocket) baseFactory.createSocket(address, port, localAddress, localPort);
                                    configureSocket(socket);
                                    return socket;
                                }

                                @Override
                                public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {

                                    SSLSocket socket = (SSLSocket) baseFactory.createSocket(s, host, port, autoClose);
                                    configureSocket(socket);
                                    return socket;
                                }

                                // Limits the handshake to two ECDHE-RSA AES-GCM suites; a server
                                // that supports neither of them fails the handshake.
                                private void configureSocket(SSLSocket socket) {
                                    SSLParameters params = socket.getSSLParameters();
                                    params.setCipherSuites(new String[] { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                                            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" });
                                    socket.setSSLParameters(params);
                                }

                                // The reported cipher lists come from the base factory, so they
                                // can list more suites than configureSocket actually enables.
                                @Override
                                public String[] getDefaultCipherSuites() {
                                    return baseFactory.getDefaultCipherSuites();
                                }

                                @Override
                                public String[] getSupportedCipherSuites() {
                                    return baseFactory.getSupportedCipherSuites();
                                }
                            };

                            LogWrapper.log(log, Level.INFO, "Signing certificate private key found, stopping search");
                            break;
                        } else if (null != provKeyStore && locateProviderSigningCertificate(provKeyStore)) {
                            LogWrapper.log(log, Level.INFO,
                                    "KeyManagerFactory default algorithm: " + KeyManagerFactory.getDefaultAlgorithm());
                            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                            // The key password is ETOKEN_PASS. The first manager returned is cast
                            // to X509ExtendedKeyManager so the wrapper below can delegate to it.
                            keyFactory.init(provKeyStore, (ETOKEN_PASS.toCharArray()));
                            KeyManager[] km = keyFactory.getKeyManagers();

                            X509ExtendedKeyManager origkm = (X509ExtendedKeyManager) km[0];
                            // Prefer the signing certificate's alias when its
                            // issuer is among the issuers accepted by the
                            // server
                            X509KeyManager kmtranslator = new X509ExtendedKeyManager() {
                                @Override
                                public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {

                                    // The selected alias is offered only when the server sent its
                                    // acceptable issuers and one of them equals signCert's issuer.
                                    // A server that accepts only some other CA gets the default
                                    // choice instead.
                                    if (null != signCert && null != signCertAlias && null != issuers) {
                                        LogWrapper.log(log, Level.INFO,
                                                "Choosing SSL certificate issuer - " + signCert.getIssuerX500Principal()
                                                        + " from the list");
                                        LogWrapper.log(log, Level.INFO, Arrays.toString(issuers));

                                        for (Principal p : issuers) {
                                            if (p.equals(signCert.getIssuerX500Principal())) {
                                                LogWrapper.log(log, Level.INFO,
                                                        "Providing matching SSL client keystore alias - " + signCertAlias);
                                                return signCertAlias;
                                            }
                                        }
                                    }

                                    // The error is logged only when no certificate file is
                                    // configured; in every case the default selection follows.
                                    if (null == signCertPath) {
                                        LogWrapper.log(log, Level.ERROR, "Unable to locate SSL client keystore alias");
                                    }

                                    // No matching alias found, fall back to
                                    // the default selection
                                    return origkm.chooseClientAlias(keyType, issuers, socket);
                                }

                                // Delegate to original for other methods
                                @Override
                                public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                                    return origkm.chooseServerAlias(keyType, issuers, socket);
                                }

                                @Override
                                public X509Certificate[] getCertificateChain(String alias) {
                                    return origkm.getCertificateChain(alias);
                                }

                                @Override
                                public String[] getClientAliases(String keyType, Principal[] issuers) {
                                    return origkm.getClientAliases(keyType, issuers);
                                }

                                @Override
                                public PrivateKey getPrivateKey(String alias) {
                                    return origkm.getPrivateKey(alias);
                                }

                                @Override
                                public String[] getServerAliases(String keyType, Principal[] issuers) {
                                    return origkm.getServerAliases(keyType, issuers);
                                }
                            };

                            // The generic TLS protocol name is used here, unlike the TLSv1.2
                            // context of the certificate-file branch, and no cipher restriction is
                            // applied.
                            SSLContext sslContext = SSLContext.getInstance("TLS");
                            sslContext.init(new KeyManager[] { kmtranslator }, null, null);

                            sslSocketFactory = sslContext.getSocketFactory();

                            LogWrapper.log(log, Level.INFO, "Signing certificate found, stopping search");
                            break;
                        }
                    }

                } while (nextSlotIdx >= 0);

                // Exhausting all slots without a selection fails initialization rather than
                // leaving the object without a key.
                if (null == this.signCert || null == this.signPk) {
                    throw new IllegalStateException("Unable to acquire valid signing certificate or private key");
                }
            } else { // PROVIDER_TYPES.DEMO

                // DEMO differs from TEST by using DEMO_SUBJ and the fixed serial DEMO_SN, so its
                // certificate keeps the same subject and serial across runs.
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                keyGen.initialize(2048, new SecureRandom("demo".getBytes()));
                KeyPair keypair = keyGen.generateKeyPair();
                X509Certificate selfSignedCertificate = generateCertificate(DEMO_SUBJ, keypair, 365, "SHA256withRSA", DEMO_SN);

                this.setSigningProps(selfSignedCertificate, keypair);
            }
        }

        LogWrapper.log(log, Level.INFO, "Crypto init done");
    }

    /**
     * Only the PKCS11 type holds a module and session that need releasing; PKCS12, TEST and DEMO
     * leave their state as it is.
     */
    public void cleanupProvider() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        if (PROVIDER_TYPE.equals(PROVIDER_TYPES.PKCS11)) {
            cleanupPKCS11Provider();
        }
    }
}
