package org.evsazo.certs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import xades4j.providers.CertificateValidationException;
import xades4j.providers.ValidationData;
import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.verification.UnexpectedJCAException;

/**
 * Trusted CA keystore, the certificates of the local cert store folder, the CA CRLs and their
 * distribution-point URLs, and PKIX validation of certificates against them.
 */
public class CertTrustStore {
    private static Logger log = LoggerFactory.getLogger(CertTrustStore.class);

    private static final String BANK_PKI_ADDRESS = "http://www.bank.example";
    private static final String DEFAULT_TRUSTED_CA_KEY_STORE_PASSWORD = "changeit";
    private static final List<String> CERT_FILE_EXTENSIONS = Arrays.asList(".cer", ".crt", ".pem", ".der");

    /** Path of the trusted CA keystore (PKCS12 or JKS). */
    public static String TRUSTED_CA_KEY_STORE_PATH = "cfgFiles/litasCertificateChain.truestore";
    /** Password of the trusted CA keystore. */
    public static String TRUSTED_CA_KEY_STORE_PASSWORD = DEFAULT_TRUSTED_CA_KEY_STORE_PASSWORD;
    /** Folder with the certificate files (DER or PEM) offered to {@link #loadAndCheckCertificate}. */
    public static String DEFAULT_CERT_STORE_PATH = "certStore";
    /** Scheme and host replacing the bank's PKI address in {@link #rewritePkiUri}; null keeps URIs unchanged. */
    public static String PKI_DOMAIN = null;
    /** CRL distribution-point URLs left out of {@link #getCrlUrlList()}. */
    public static List<String> CRL_EXCLUDE_LIST = new ArrayList<>();

    protected X509Certificate verifyCert;
    protected Collection<X509Certificate> timeStampCerts = new ArrayList<>();

    private final KeyStore keyStore;
    private final List<X509Certificate> caCerts = new ArrayList<>();
    private final Collection<X509CRL> crlList = new ArrayList<>();
    private final Map<X509Certificate, List<String>> crlUrls = new LinkedHashMap<>();

    /**
     * Loads the trusted CA keystore and their CRL URLs, then passes every certificate of the cert
     * store folder to {@link #loadAndCheckCertificate}.
     */
    public CertTrustStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        if (null == TRUSTED_CA_KEY_STORE_PATH || !new File(TRUSTED_CA_KEY_STORE_PATH).isFile()) {
            throw new FileNotFoundException("Trusted CA keystore not found: " + TRUSTED_CA_KEY_STORE_PATH);
        }
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream is = new FileInputStream(TRUSTED_CA_KEY_STORE_PATH)) {
            keyStore.load(is, null != TRUSTED_CA_KEY_STORE_PASSWORD ? TRUSTED_CA_KEY_STORE_PASSWORD.toCharArray() : null);
        }
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate cert = keyStore.getCertificate(alias);
            if (cert instanceof X509Certificate) {
                caCerts.add((X509Certificate) cert);
                addCertificateCrlUrlToList((X509Certificate) cert);
                LogWrapper.log(log, Level.DEBUG, "Trusted CA <" + alias + ">: " + ((X509Certificate) cert).getSubjectX500Principal());
            }
        }
        LogWrapper.log(log, Level.INFO, "Loaded trusted CA keystore " + TRUSTED_CA_KEY_STORE_PATH + " with " + caCerts.size() + " certificates");

        File[] files = null != DEFAULT_CERT_STORE_PATH ? new File(DEFAULT_CERT_STORE_PATH).listFiles() : null;
        if (null == files) {
            LogWrapper.log(log, Level.INFO, "No cert store folder at " + DEFAULT_CERT_STORE_PATH);
            return;
        }
        Arrays.sort(files);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (!file.isFile() || CERT_FILE_EXTENSIONS.stream().noneMatch(name::endsWith)) {
                continue;
            }
            Collection<? extends Certificate> certs;
            try (InputStream is = new FileInputStream(file)) {
                certs = cf.generateCertificates(is);
            } catch (CertificateException ex) {
                LogWrapper.log(log, Level.WARN, "Skipping unreadable certificate file " + file + ": " + ex.getMessage());
                continue;
            }
            for (Certificate cert : certs) {
                X509Certificate x509 = (X509Certificate) cert;
                LogWrapper.log(log, Level.INFO, "Loaded certificate " + file.getName() + " <" + x509.getSubjectX500Principal()
                        + "> serial " + x509.getSerialNumber().toString(16));
                loadAndCheckCertificate(x509);
            }
        }
    }

    /**
     * Called by the constructor for each certificate of the cert store folder; subclasses pick
     * verifyCert and timeStampCerts here. The base implementation does nothing.
     */
    protected void loadAndCheckCertificate(X509Certificate cert) {
    }

    /** The trusted CA keystore. */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /** True when a keystore CA certificate is the issuer of cert and its signature verifies; false for null. */
    public boolean certificateIssuedByTrustedCA(X509Certificate cert) {
        if (null == cert) {
            return false;
        }
        for (X509Certificate ca : caCerts) {
            if (ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(ca.getPublicKey());
                    return true;
                } catch (GeneralSecurityException ex) {
                    LogWrapper.log(log, Level.DEBUG, "Certificate <" + cert.getSubjectX500Principal() + "> not signed by CA key: " + ex.getMessage());
                }
            }
        }
        return false;
    }

    /** The live CA CRL collection; callers empty and refill it in place. */
    public Collection<X509CRL> getCrlList() {
        return crlList;
    }

    /**
     * One list of CRL distribution-point URLs per registered certificate, less CRL_EXCLUDE_LIST;
     * certificates left without URLs make no entry.
     */
    public synchronized List<List<String>> getCrlUrlList() {
        List<List<String>> result = new ArrayList<>();
        for (List<String> urls : crlUrls.values()) {
            List<String> kept = new ArrayList<>();
            for (String url : urls) {
                if (null == CRL_EXCLUDE_LIST || CRL_EXCLUDE_LIST.stream().noneMatch(ex -> null != ex && ex.trim().equals(url))) {
                    kept.add(url);
                }
            }
            if (!kept.isEmpty()) {
                result.add(kept);
            }
        }
        return result;
    }

    /** Registers the CRL distribution-point URLs of cert (once per certificate) for {@link #getCrlUrlList()}. */
    public synchronized void addCertificateCrlUrlToList(X509Certificate cert) throws IOException {
        if (null == cert || crlUrls.containsKey(cert)) {
            return;
        }
        List<String> urls = new ArrayList<>();
        byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (null != ext) {
            for (DistributionPoint dp : CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getDistributionPoints()) {
                DistributionPointName dpName = dp.getDistributionPoint();
                if (null != dpName && DistributionPointName.FULL_NAME == dpName.getType()) {
                    for (GeneralName gn : GeneralNames.getInstance(dpName.getName()).getNames()) {
                        if (GeneralName.uniformResourceIdentifier == gn.getTagNo()) {
                            urls.add(((ASN1String) gn.getName()).getString());
                        }
                    }
                }
            }
        }
        if (!urls.isEmpty()) {
            crlUrls.put(cert, urls);
            LogWrapper.log(log, Level.DEBUG, "CRL URLs of <" + cert.getSubjectX500Principal() + ">: " + urls);
        }
    }

    /** True when a CRL of the list has a nextUpdate in the past. */
    public boolean checkCrlListIsExpired() {
        Date now = new Date();
        for (X509CRL crl : crlList) {
            if (null != crl.getNextUpdate() && crl.getNextUpdate().before(now)) {
                LogWrapper.log(log, Level.INFO, "CRL of <" + crl.getIssuerX500Principal() + "> expired at " + crl.getNextUpdate());
                return true;
            }
        }
        return false;
    }

    /** When ConsoleServlet.VALIDATE is on, validates verifyCert and the trusted-CA timestamp certificates now against the CRL list. */
    public void validateDefaultCertificates() throws CertificateValidationException, UnexpectedJCAException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        if (!ConsoleServlet.VALIDATE) {
            return;
        }
        List<X509Certificate> certs = new ArrayList<>(timeStampCerts);
        if (null != verifyCert) {
            certs.add(0, verifyCert);
        }
        for (X509Certificate cert : certs) {
            if (certificateIssuedByTrustedCA(cert)) {
                validateCertificate(cert, new Date(), crlList);
            }
        }
    }

    /**
     * Builds a PKIX path from cert to a trusted CA at date (null: now), checking revocation
     * against crls unless crls is null.
     */
    public void validateCertificate(X509Certificate cert, Date date, Collection<X509CRL> crls) throws CertificateValidationException,
            UnexpectedJCAException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        PKIXCertificateValidationProvider.Builder builder = PKIXCertificateValidationProvider.builder(keyStore).checkRevocation(null != crls);
        if (null != crls) {
            builder.intermediateCertStores(CertStore.getInstance("Collection", new CollectionCertStoreParameters(new ArrayList<>(crls))));
        }
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(cert);
        Date validationDate = null != date ? date : new Date();
        ValidationData data = builder.build().validate(selector, validationDate, Collections.singletonList(cert));
        LogWrapper.log(log, Level.DEBUG, "Validated <" + cert.getSubjectX500Principal() + "> at " + validationDate
                + ", path length " + data.getCerts().size() + (null != crls ? ", revocation checked" : ", no revocation check"));
    }

    /**
     * The CRL of crls issued by cert's issuer (verified with that CA when it is in the keystore),
     * the most recent if several; null when none or crls is null.
     */
    public X509CRL findCAIssuerCertCRL(X509Certificate cert, Collection<X509CRL> crls) {
        if (null == cert || null == crls) {
            return null;
        }
        X500Principal issuer = cert.getIssuerX500Principal();
        List<X509Certificate> issuerCAs = new ArrayList<>();
        for (X509Certificate ca : caCerts) {
            if (ca.getSubjectX500Principal().equals(issuer)) {
                issuerCAs.add(ca);
            }
        }
        X509CRL found = null;
        for (X509CRL crl : crls) {
            if (!crl.getIssuerX500Principal().equals(issuer) || (null != found && !crl.getThisUpdate().after(found.getThisUpdate()))) {
                continue;
            }
            boolean verified = issuerCAs.isEmpty();
            for (X509Certificate ca : issuerCAs) {
                try {
                    crl.verify(ca.getPublicKey());
                    verified = true;
                    break;
                } catch (GeneralSecurityException ex) {
                    LogWrapper.log(log, Level.DEBUG, "CRL of <" + issuer + "> not signed by CA key: " + ex.getMessage());
                }
            }
            if (verified) {
                found = crl;
            }
        }
        return found;
    }

    /** The timestamp certificates chosen by {@link #loadAndCheckCertificate}. */
    public Collection<X509Certificate> getTimeStampCertificates() {
        return timeStampCerts;
    }

    /** The verification certificate chosen by {@link #loadAndCheckCertificate}, or null. */
    public X509Certificate getVerifyCertificate() {
        return verifyCert;
    }

    /**
     * Replaces the scheme and host of the bank's PKI address (http://www.bank.example) by
     * PKI_DOMAIN when it is set; other URIs are returned unchanged.
     */
    public static String rewritePkiUri(String uri) {
        if (null == PKI_DOMAIN || PKI_DOMAIN.isEmpty() || null == uri || !uri.startsWith(BANK_PKI_ADDRESS)) {
            return uri;
        }
        String rest = uri.substring(BANK_PKI_ADDRESS.length());
        if (!rest.isEmpty() && "/?#".indexOf(rest.charAt(0)) < 0) {
            return uri;
        }
        String domain = PKI_DOMAIN.endsWith("/") ? PKI_DOMAIN.substring(0, PKI_DOMAIN.length() - 1) : PKI_DOMAIN;
        return domain + rest;
    }
}
