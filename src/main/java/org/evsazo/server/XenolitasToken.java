package org.evsazo.server;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.evsazo.exceptions.RethrowAnException;
import org.evsazo.transport.HttpsTransport;
import org.eclipse.jetty.util.ajax.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

/**
 * Represents an access token to the Xenolitas identity server
 *
 */
public class XenolitasToken 
{
    private static  Logger log = LoggerFactory.getLogger ( XenolitasToken.class );
    
    /**
     * tokenLock serializes the login, refresh, verify and retract calls and guards writes to both
     * tokens. The getters read without it.
     */
    private final ReentrantLock tokenLock = new ReentrantLock();

    // common HTTP headers
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    protected static final String ACCEPT_HEADER = "Accept";
    protected static final String ACCEPT_CHARSET_HEADER = "Accept-Charset";

    // authentication schema
    private static final String AUTHORIZATION_SCHEMA_BASIC = "Basic";

    // fields in the Xenolitas response
    private static final String RESULT_SUCCESS_TAG = "success";

    // HTTP headers
    private static final String CT_APPLICATION_JSON = "application/json";
    /**
     * Yields "charset=UTF-8", appended to the Content-Type value.
     */
    private static final String CT_CHARSET_UTF8 = "charset=" + StandardCharsets.UTF_8.toString();

    // identity server parameters
    public static String IDENTITY_SERVER = null;
    /**
     * Static defaults shared by all instances, used until overwritten.
     */
    public static String IDENTITY_SERVER_USER = "user1";
    public static String IDENTITY_SERVER_PASS = "pass1";

    // the access token values
    private volatile String accessToken = null;

    /**
     * initLock guards reading and re-initializing the crypto provider. It is separate from
     * tokenLock because requests run while tokenLock is held.
     */
    private final ReentrantLock initLock = new ReentrantLock();
    private HttpsTransport httpsTransport = null;

    @SuppressWarnings("exports")
    public HttpsTransport getHttpsTransport ()
    {
        return httpsTransport;
    }

    public XenolitasToken (HttpsTransport httpsTransport)
    {
        this.httpsTransport = httpsTransport;
    }

    /**
     * Gets the current or pending request acceptance (access) token
     * @return the current or pending request acceptance (access) token
     * @see #setAccessToken(String)
     */
    public  String getAccessToken ()
    {
        return accessToken;
    }

    /**
     * Sets the current or pending request acceptance (access) token
     * @param token the current or pending request acceptance (access) token
     * @see #getAccessToken()
     */
    public void setAccessToken (String token)
    {
        try
        {
            tokenLock.lock();
            accessToken = token;
        }
        finally
        {
            tokenLock.unlock();
        }
    }

    /**
     * The current refresh token of the held access token
     */
    private volatile String refreshToken = null;

    /**
     * Gets the current refresh token of the held access token
     * @return the current refresh token of the held access token
     */
    public String getRefreshToken ()
    {
        return refreshToken;
    }
    
    /**
     * Sets the current refresh token of the held access token
     * @param token the current refresh token of the held access token
     */
    public void setRefreshToken (String token)
    {
        try
        {
            tokenLock.lock();
            refreshToken = token;
        }
        finally
        {
            tokenLock.unlock();
        }
    }

    /**
     * Sends a json request to the Xenolitas identity server
     *  @return the response body json deserialized into a Map
     */
    private Map<?, ?> sendXenolitasRequest (String uri, String json, int timeout) 
        throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException, 
            InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, 
                ParserConfigurationException, SAXException, XAdES4jException, MarshalException, 
                    XMLSignatureException, TransformerException, GeneralSecurityException
    {
        Provider currentProvider = null;
        HttpURLConnection conn = null;

        try
        {
            try
            {
                initLock.lock();
                // Captures the provider in use before the request. After a failure this shows
                // whether another thread has already swapped it.
                currentProvider = getHttpsTransport().getCryptoCore().getProvider();
            }
            finally
            {
                initLock.unlock();
            }

            conn = httpsTransport.createHttpRequest (
                "POST", IDENTITY_SERVER + uri, timeout, httpsTransport.getCryptoCore().getSslFactory());
            conn.setRequestProperty (CONTENT_TYPE_HEADER,  CT_APPLICATION_JSON + "; " + CT_CHARSET_UTF8);
            conn.setRequestProperty (ACCEPT_HEADER, CT_APPLICATION_JSON);
            conn.setRequestProperty (ACCEPT_CHARSET_HEADER, StandardCharsets.UTF_8.toString());
            // The Basic credentials are built from the static fields on every request, so changes
            // to them apply to the next request. getBytes() uses the platform default charset
            // here.
            conn.setRequestProperty (AUTHORIZATION_HEADER,
                AUTHORIZATION_SCHEMA_BASIC + " " + Base64.getEncoder().encodeToString(
                    (IDENTITY_SERVER_USER + ":" + IDENTITY_SERVER_PASS).getBytes()));

            LogWrapper.logRequest (log, conn);
            // Must be set before getOutputStream() so the connection will send a request body.
            conn.setDoOutput(true);

            // Encoded as UTF-8 to match the charset declared in Content-Type.
            byte[] requestJsonBytes = json.getBytes(StandardCharsets.UTF_8);

            // write the Xenolitas request payload
            LogWrapper.dumpBytes (log, Level.DEBUG, "Request Json", requestJsonBytes);
            conn.getOutputStream().write(requestJsonBytes);

            // Sends the request and waits for the status line.
            int responseCode = conn.getResponseCode();
            LogWrapper.log (log, Level.INFO, "RESPONSE CODE <" 
                + conn.getURL().toString() + "> " + responseCode);

            LogWrapper.logRequestResponse (log, conn);
            byte[] respba = httpsTransport.getResponseAsByteArray(conn);
            // A null body skips parsing and ends in the IllegalStateException below.
            if ((null != respba))
            {
                // log the response body
                LogWrapper.dumpBytes (log, Level.DEBUG, "Response of: " + conn.getURL(), respba);

                // A 401 becomes a SecurityException, which the first catch rethrows unchanged, so
                // it never triggers provider re-initialization or a retry.
                if (401 == responseCode)
                {
                    throw new SecurityException ("Access denied for Xenolitas request");
                }
                
                String contentType = conn.getHeaderField(CONTENT_TYPE_HEADER);
                if (null != contentType && contentType.contains(CT_APPLICATION_JSON))
                {
                    // A JSON array or scalar body fails this cast. That exception is caught below
                    // and wrapped.
                    return (Map<?, ?>) JSON.parse(new String(respba, StandardCharsets.UTF_8));
                }
            }

            // Also reached when the Content-Type lacks application/json. This exception is then
            // caught below and wrapped.
            throw new IllegalStateException ("Unexpected Empty Xenolitas response");
        }
        catch (SecurityException se)
        {
            // Rethrown as is, so it is neither logged nor wrapped below.
            throw se;
        }
        catch (Exception exc)
        {
            LogWrapper.logException (log, exc);
            LogWrapper.log (log, Level.INFO, (null != getHttpsTransport().getCryptoCore().getProvider())
                ? ("Provider exists") 
                : ("no provider present"));

            if (null != getHttpsTransport().getCryptoCore().getProvider())
            {
                LogWrapper.log (log, Level.INFO, "java.security.Security.getProvider: " 
                    + getHttpsTransport().getCryptoCore().getProvider().getName() + " - " 
                        + ((null != Security.getProvider(getHttpsTransport().getCryptoCore().getProvider().getName()))
                            ? ("succeeded") : ("failed")));
            }

            // Re-initialization and a retry happen only when the core's provider is no longer
            // registered with java.security.Security, or when the transport reports a signing-key
            // cause. Every other failure is wrapped and rethrown.
            if ( (null != getHttpsTransport().getCryptoCore().getProvider()
                && null == Security.getProvider(getHttpsTransport().getCryptoCore().getProvider().getName()))
                    || getHttpsTransport().isSigningKeyExceptionCause (exc))
            {
                // detect unresolvable recursive call
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();

                // trace[0] is getStackTrace and trace[1] is this method. A match from index 2 on
                // means this call is already a retry, so the provider is re-initialized and the
                // request resent at most once per call chain. The outermost frame is not checked.
                for (int i = 2; i < (trace.length - 1); i++)
                {
                    if (trace[i].getClassName().equals(trace[1].getClassName())
                        && trace[i].getMethodName().equals(trace[1].getMethodName()))
                    {
                        // recursive call detected, give up wrapping the original exception
                        throw new IllegalStateException ("Reinitializing provider failed", exc);
                    }
                }

                // re-initialize the current provider:
                try
                {
                    initLock.lock();
                    // The provider is re-initialized only if it is missing or is still the object
                    // captured before the request. If another thread already replaced it, the
                    // request is just resent.
                    if ((null == getHttpsTransport().getCryptoCore().getProvider())
                        || getHttpsTransport().getCryptoCore().getProvider().equals (currentProvider))
                    {
                        // reattach the provider to the JVM:
                        getHttpsTransport().getCryptoCore().initialize (exc.toString());
                    }
                }
                catch (Exception e)
                {
                    LogWrapper.logException (log, e);
                    // A failed re-initialization cleans up the provider and ends the call without
                    // a retry.
                    getHttpsTransport().getCryptoCore().cleanupProvider();
                    throw new IllegalStateException ("Reinitializing provider failed", e);
                }
                finally
                {
                    // The signing verification test runs in finally even when re-initialization
                    // threw. An exception from the test replaces the one already being thrown.
                    initLock.unlock();

                    // verify if signature is working
                    getHttpsTransport().performSigningVerificationTest();
                }

                // recursive call
                return sendXenolitasRequest (uri, json, timeout);
            }
            else if (null != conn)
            {
                // A non-null conn means the failure happened after the connection was created, so
                // its URL is added to the message.
                throw new RethrowAnException ("Unhandled exception on <" + conn.getURL() + ">", exc);
            }
            else
            {
                throw new RethrowAnException ("Unhandled exception", exc);
            }
        }
    }

    /**
     * Sends the provided Xml to Xenolitas endpoint for exchange to an access token
     * <p> The access and refresh tokens returned by the Xenolitas server are stored in this object </p>
     *
     * @param signedRequest the Xml signed request (as a string) to be used as claim for the access token
     * @throws IOException
     * @throws XPathExpressionException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws NoSuchFieldException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws MarshalException
     * @throws XMLSignatureException
     * @throws TransformerException
     * @throws GeneralSecurityException
     * @throws XAdES4jException
     */
    public void generateToken (String signedRequest) 
        throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException, 
            InvocationTargetException, ClassNotFoundException, InstantiationException, 
                NoSuchFieldException, ParserConfigurationException, SAXException, 
                    XAdES4jException, MarshalException, XMLSignatureException, 
                        TransformerException, GeneralSecurityException
    {
        // The XML is encoded as UTF-8, then Base64 under the "xml" key.
        byte[] requestXmlBytes = signedRequest.getBytes(StandardCharsets.UTF_8);
        LogWrapper.dumpBytes (log, Level.DEBUG, "Token Request Xml", requestXmlBytes);

        // set the json parameters
        Map<String, Object> requestroot = new HashMap<String, Object>();
        requestroot.put("xml", Base64.getEncoder().encodeToString(requestXmlBytes));
        
        try
        {
            tokenLock.lock();
            // Both tokens are cleared before the request, so after any failure they stay null.
            // Lock-free getters see null while the request runs.
            accessToken = null;
            refreshToken = null;
            
            Map<?, ?> respjson = sendXenolitasRequest("/login", JSON.toString(requestroot), 20000);

            // success must equal Boolean true; a string "true" fails. Both token and refresh keys
            // are required, and a non-string value fails the cast below.
            if ((null == respjson) || !respjson.containsKey(RESULT_SUCCESS_TAG)
                || !respjson.get(RESULT_SUCCESS_TAG).equals(true)
                    || !respjson.containsKey("token") || !respjson.containsKey("refresh"))
            {
                HashMap<String, Object> logResp = new HashMap<String, Object>();
                logResp.put ("message", "Invalid Xenolitas response");
                logResp.put ("response", respjson);
                throw new IllegalStateException (JSON.toString (logResp));
            }

            // save the access token and refresh values
            accessToken = (String) respjson.get("token");
            refreshToken = (String) respjson.get("refresh");
        }
        finally
        {
            tokenLock.unlock();
        }
    }

    /**
     * Attempts to refresh the current access token (stored in {@link #accessToken}) using the stored {@link #refreshToken}
     * <p> The held access and refresh tokens are cleared before the request and replaced on success </p>
     * @throws IOException
     * @throws XPathExpressionException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws NoSuchFieldException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws XAdES4jException
     * @throws MarshalException
     * @throws XMLSignatureException
     * @throws TransformerException
     * @throws GeneralSecurityException
     */
    public void refreshAccessToken ()  
        throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException, 
            InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, 
                ParserConfigurationException, SAXException, XAdES4jException, MarshalException, 
                    XMLSignatureException, TransformerException, GeneralSecurityException
    {
        // set the json parameters
        Map<String, Object> requestroot = new HashMap<String, Object>();
        
        try
        {
            tokenLock.lock();
            // Read under the lock, before the clear below.
            requestroot.put("refresh", refreshToken);
            // A failed refresh leaves both tokens null, so a later refresh sends a null refresh
            // token.
            accessToken = null;
            refreshToken = null;
            
            // attempt to refresh access token
            Map<?, ?> respjson = sendXenolitasRequest("/refresh", JSON.toString(requestroot), 20000);

            if ((null == respjson) || !respjson.containsKey(RESULT_SUCCESS_TAG)
                || !respjson.get(RESULT_SUCCESS_TAG).equals(true)
                    || !respjson.containsKey("token") || !respjson.containsKey("refresh"))
            {
                HashMap<String, Object> logResp = new HashMap<String, Object>();
                logResp.put ("message", "Invalid Xenolitas response");
                logResp.put ("response", respjson);
                throw new IllegalStateException (JSON.toString (logResp));
            }

            // save the new access token and refresh values
            accessToken = (String) respjson.get("token");
            refreshToken = (String) respjson.get("refresh");
        }
        finally
        {
            tokenLock.unlock();
        }
    }
    
    public void verifyToken (String token)
            throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException, 
                InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, 
                    ParserConfigurationException, SAXException, XAdES4jException, MarshalException, 
                        XMLSignatureException, TransformerException, GeneralSecurityException
    {
        // set the json parameters
        Map<String, Object> requestroot = new HashMap<String, Object>();
        requestroot.put("token", token);

        try
        {
            tokenLock.lock();
            // Only the success flag is checked, and the held tokens are left unchanged.
            Map<?, ?> respjson = sendXenolitasRequest("/verify", JSON.toString(requestroot), 20000);

            if ((null == respjson) || !respjson.containsKey(RESULT_SUCCESS_TAG)
                    || !respjson.get(RESULT_SUCCESS_TAG).equals(true))
            {
                HashMap<String, Object> logResp = new HashMap<String, Object>();
                logResp.put ("message", "Invalid Xenolitas response");
                logResp.put ("response", respjson);
                throw new IllegalStateException (JSON.toString (logResp));
            }
        }
        finally
        {
            tokenLock.unlock();
        }
    }

    /**
     * Retracts the access token by posting it to the Xenolitas retract endpoint.
     * <p> The held access and refresh tokens are cleared </p>
     * @param token the access token to invalidate
     * @throws IOException
     * @throws XPathExpressionException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws NoSuchFieldException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws XAdES4jException
     * @throws MarshalException
     * @throws XMLSignatureException
     * @throws TransformerException
     * @throws GeneralSecurityException
     */
    public void retractToken (String token)  
        throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException, 
            InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, 
                ParserConfigurationException, SAXException, XAdES4jException, MarshalException, 
                    XMLSignatureException, TransformerException, GeneralSecurityException
    {
        LogWrapper.log (log, Level.INFO, "Releasing identity token");

        // set the json parameters
        Map<String, Object> requestroot = new HashMap<String, Object>();
        requestroot.put("token", token);

        try
        {
            tokenLock.lock();

            // Both tokens are cleared even when the retract request fails.
            accessToken = null;
            refreshToken = null;
            
            Map<?, ?> respjson = sendXenolitasRequest("/retract", JSON.toString(requestroot), 20000);

            if ((null == respjson) || 
                !respjson.containsKey(RESULT_SUCCESS_TAG) 
                    || !respjson.get(RESULT_SUCCESS_TAG).equals(true))
            {
                HashMap<String, Object> logResp = new HashMap<String, Object>();
                logResp.put ("message", "Invalid Xenolitas response");
                logResp.put ("response", respjson);
                throw new IllegalStateException (JSON.toString (logResp));
            }
        }
        finally
        {
            tokenLock.unlock();
        }
    }
}
