/*
 * Networking helpers. getHttpURLConnection opens a java.net connection, routed through the
 * system's default proxy when one is set, and returns null when Util.CheckNetwork reports no
 * network. getRequest and postRequest each build a fresh Apache HttpClient, whose https scheme
 * uses SSLSocketFactoryEx, and run a single request with 10-second connect and read timeouts. They
 * return the body as a string only for status 200 and null otherwise.
 */
package com.ixmera.taxi.pass.utils;

import android.content.Context;
import android.net.Proxy;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Http
{
    public static int mErrorCode = 0;
    
    /**
     * param is appended after "?" with no encoding, so server S with param "x=1" becomes S +
     * "?x=1", and param must already be a query string. openConnection does not contact the
     * server, so the caller's first getInputStream or getResponseCode performs the request. Any
     * exception while opening is printed and gives null.
     */
    public HttpURLConnection getHttpURLConnection (Context c, String server, String param)
    {
        if (!Util.CheckNetwork (c))
        {
            return null;
        }
        if (param != null)
        {
            server += "?" + param;
        }
        try
        {
            // A non-null default host means a system proxy is configured, and its host and port
            // carry the request.
            if (Proxy.getDefaultHost () != null)
            {
                java.net.Proxy proxy = new java.net.Proxy (java.net.Proxy.Type.HTTP, new InetSocketAddress (Proxy
                        .getDefaultHost (), Proxy.getDefaultPort ()));
                return (HttpURLConnection) (new URL (server).openConnection (proxy));
            }
            else
            {
                return (HttpURLConnection) (new URL (server).openConnection ());
            }
        }
        catch (Exception ioe)
        {
            ioe.printStackTrace ();
            return null;
        }
    }
    
    private static HttpClient getNewHttpClient () throws Exception
    {
        // Loading with a null stream creates an empty key store, which only satisfies the super
        // constructor of SSLSocketFactoryEx; server checks are done by that class's own trust
        // manager.
        KeyStore trustStore = KeyStore.getInstance (KeyStore.getDefaultType ());
        trustStore.load (null, null);
        
        SSLSocketFactory sf = new SSLSocketFactoryEx (trustStore);
        sf.setHostnameVerifier (SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        
        HttpParams params = new BasicHttpParams ();
        HttpProtocolParams.setVersion (params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset (params, HTTP.UTF_8);
        
        SchemeRegistry registry = new SchemeRegistry ();
        // Plain http uses port 80 and https uses port 443 through the custom factory. The
        // thread-safe connection manager lets the one client be shared across threads.
        registry.register (new Scheme ("http", PlainSocketFactory.getSocketFactory (), 80));
        registry.register (new Scheme ("https", sf, 443));
        
        ClientConnectionManager ccm = new ThreadSafeClientConnManager (params, registry);
        return new DefaultHttpClient (ccm, params);
    }
    
    public static String getRequest (String url) throws Exception
    {
        HttpClient httpClient = getNewHttpClient ();
        // The helper calls and the raw parameter names write the same keys, so both set 10000 ms
        // for connecting and for reading.
        HttpConnectionParams.setConnectionTimeout (httpClient.getParams (), 10000);
        HttpConnectionParams.setSoTimeout (httpClient.getParams (), 10000);
        httpClient.getParams ().setParameter (CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
        httpClient.getParams ().setParameter (CoreConnectionPNames.SO_TIMEOUT, 10000);
        HttpGet httpGet = new HttpGet (url);
        // Transport errors, timeouts and failed certificate checks propagate as exceptions, so
        // callers must catch Exception. A non-200 status returns null without reading the body.
        HttpResponse httpResponse = httpClient.execute (httpGet);
        if (httpResponse.getStatusLine ().getStatusCode () == HttpStatus.SC_OK)
        {
            HttpEntity entity = httpResponse.getEntity ();
            return EntityUtils.toString (entity);
        }
        return null;
    }
    
    /**
     * Key and value pair with a flag marking the value as a file.
     */
    public static class PostParam
    {
        public String mKey;
        public String mValue;
        public boolean mIsFile;
        
        public PostParam (String key, String value)
        {
            // The two-argument form sets mIsFile to false.
            this (key, value, false);
        }
        
        public PostParam (String key, String value, boolean isFile)
        {
            mKey = key;
            mValue = value;
            mIsFile = isFile;
        }
        
    }
    
    public static String postRequest (String url, String postData) throws Exception
    {
        HttpClient httpClient = getNewHttpClient ();
        HttpConnectionParams.setConnectionTimeout (httpClient.getParams (), 10000);
        HttpConnectionParams.setSoTimeout (httpClient.getParams (), 10000);
        httpClient.getParams ().setParameter (CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
        httpClient.getParams ().setParameter (CoreConnectionPNames.SO_TIMEOUT, 10000);
        httpClient.getParams ().setParameter (CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        
        HttpPost httpPost = new HttpPost (url);
        // A null postData sends a POST with no body; otherwise the data is encoded as UTF-8, and
        // StringEntity labels it text/plain with that charset.
        if (postData != null)
        {
            httpPost.setEntity (new StringEntity (postData, HTTP.UTF_8));
        }
        HttpResponse httpResponse = httpClient.execute (httpPost);
        if (httpResponse.getStatusLine ().getStatusCode () == HttpStatus.SC_OK)
        {
            HttpEntity entity = httpResponse.getEntity ();
            return EntityUtils.toString (entity);
        }
        return null;
    }
    
}
