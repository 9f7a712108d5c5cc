/*
 * TLS socket factory for the Apache client that replaces the inherited trust check with its own. A
 * server chain is accepted only when the first certificate's encoding, converted by
 * MD5.byte2string, equals the stored cer string. The constructor sets up sslContext with that
 * trust manager, and both createSocket overrides take their sockets from it. For layered sockets,
 * the host name is first written into the socket's InetAddress.
 */
package com.ixmera.taxi.pass.utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SSLSocketFactoryEx extends SSLSocketFactory
{
    /**
     * The whole encoding of the server certificate is compared, so any new server certificate,
     * renewals included, fails every handshake until this string matches it.
     */
    private String cer =
            "308201FE30820167020900E500352A3ABF1809300D06092A864886F70D0101050500303B310B3009060355040613024155310C300A060355040813034E5357310F300D060355040713065379646E6579310D300B060355040A13046173696F301E170D3035313130323139353233335A170D3135313130323139353233335A304C310B3009060355040613024155310C300A060355040813034E5357310F300D060355040713065379646E6579310D300B060355040A13046173696F310F300D060355040B130673657276657230819F300D06092A864886F70D010101050003818D0030818902818100C40920E22C395FCA57849F067E319129538296DFC423DCA940CA96412447D2918316520E433B1F86AB02CA9FF171F0B03C1BDF308784233622679907E980FD11F1E6200EA1B1DD62DE56B20A97A2036557AD45ECBCBF18DDF52DD7FDC8011FA99952385C66AC9426F4CECD67D0AD3CBFD016064544E6B8AB0396A7DBADD277E90203010001300D06092A864886F70D01010505000381810073157FDE7EB8465737CAE147BEFFB3A0E38AFB38BCD07A94B241ABC5869FADDCF5F5872E227E77939EA332304F305AE07DE06FE0B524FD10254744A52E067E314F5AF3E433B6D21DD5480CD38AB9121503DD5AE9F205B22F6B41EC7FAA45DBCEC203570CD74E97D15B3876FD85DAED334ACCD87CECAC00CD6920F7317726E85C";
    
    /**
     * Field initialisers run after super(truststore) and before the rest of the constructor, so
     * sslContext exists when init is called; a missing TLS provider surfaces as the declared
     * NoSuchAlgorithmException.
     */
    SSLContext sslContext = SSLContext.getInstance ("TLS");
    
    public SSLSocketFactoryEx (KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
    {
        super (truststore);
        
        X509TrustManager trustManager = new X509TrustManager ()
        {
            @Override
            public void checkServerTrusted (X509Certificate[] chain, String authType) throws CertificateException
            {
                // A null or empty chain throws IllegalArgumentException rather than
                // CertificateException.
                if (chain == null)
                {
                    throw new IllegalArgumentException ("checkServerTrusted: X509Certificate array is null");
                }
                
                if (!(chain.length > 0))
                {
                    throw new IllegalArgumentException ("checkServerTrusted: X509Certificate is empty");
                }
                
                // accept only the pinned server certificate, compared by its hex encoding
                String ss = MD5.byte2string (chain[0].getEncoded ());
                // Only chain[0], the server's own certificate, is compared; intermediate
                // certificates are not examined.
                if (!cer.equals (ss))
                {
                    throw new CertificateException ("checkServerTrusted: Error Certificate");
                }
            }
            
            @Override
            public void checkClientTrusted (X509Certificate[] chain, String authType) throws CertificateException
            {
            }
            
            @Override
            public X509Certificate[] getAcceptedIssuers ()
            {
                return null;
            }
        };
        // The null key managers mean no client certificate is offered.
        sslContext.init (null, new TrustManager[]
        { trustManager }, new SecureRandom ());
    }
    
    @Override
    public Socket createSocket (Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
    {
        // The host is written into the address before wrapping, and the same host is passed to the
        // wrapping call.
        injectHostname (socket, host);
        return sslContext.getSocketFactory ().createSocket (socket, host, port, autoClose);
    }
    
    @Override
    public Socket createSocket () throws IOException
    {
        // An unconnected socket from sslContext, so the same trust check applies to connections
        // opened this way.
        return sslContext.getSocketFactory ().createSocket ();
    }
    
    /**
     * Reflection overwrites InetAddress's private hostName so that this address carries host as
     * its name. Any failure, such as the field being absent on a runtime, is ignored, and the
     * caller wraps the socket anyway.
     */
    private void injectHostname (Socket socket, String host)
    {
        try
        {
            Field field = InetAddress.class.getDeclaredField ("hostName");
            field.setAccessible (true);
            field.set (socket.getInetAddress (), host);
        }
        catch (Exception ignored)
        {
        }
    }
}
