/*
 * Sets up a TLS socket factory on a default-initialised SSLContext, and its constructor installs
 * it as the default factory for every HttpsURLConnection. Construction probes which protocols to
 * enable and which cipher suites to use, and stores both lists. Each createSocket overload then
 * builds a socket from the context's own factory and applies those two lists to it. getInstance
 * creates the one instance on first call, so the global default is set only once that call is
 * made.
 */
package com.tallazo.security.json;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.tallazo.security.ui.DebugTools;

/**
 * SSL socket factory for HTTPS connections
 */
public class TlsSocketFactory extends SSLSocketFactory {
    private SSLContext sslContext;
    private String[] enabledProtocols;
    private String[] enabledCipherSuites;
    private static TlsSocketFactory instance = null;

    private TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // TLS 로 연결할 것이기 때문에 TLS 타입의 SSLContext 를 가져온다.
        // Install the platform default trust managers
        sslContext = SSLContext.getInstance("TLS");
        // Null key and trust managers make the context use the platform defaults, with the given
        // SecureRandom as its source of randomness.
        sslContext.init(null, null, new SecureRandom());

        // Both loaders read sslContext.getSocketFactory(), so they must run after init; an
        // uninitialised context would throw IllegalStateException here.
        enabledProtocols = loadProtocols();
        enabledCipherSuites = loadCipherSuites();

        // Use this factory for all HttpsURLConnection instances
        HttpsURLConnection.setDefaultSSLSocketFactory(this);
    }

    private String[] loadCipherSuites() {
        List<String> listEnabledCS = new ArrayList<String>();

        // Every default suite of the context is kept unchanged; debug mode logs each one.
        for (String cs : sslContext.getSocketFactory().getDefaultCipherSuites()) {
            if( DebugTools.debugMode) Log.v("CipherSuite type: ", cs);
            listEnabledCS.add(cs);
        }
        return listEnabledCS.toArray(new String[0]);
    }

    private String[] loadProtocols() {
        String[] protocols = {"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
        SSLSocket socket = null;
        String[] supportedProtocols;
        try {
            // The socket is unconnected and only asks the provider what it supports; finally
            // closes it on every path.
            socket = (SSLSocket) sslContext.getSocketFactory().createSocket();

            supportedProtocols = socket.getSupportedProtocols();
        } catch (Exception e) {
            e.printStackTrace();
            // If the probe fails, only TLSv1 is enabled on every socket this factory makes.
            return new String[] { "TLSv1" };
        } finally {
            if( socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // 지원하는 것만 집계한다.
        List<String> listProtocols = new ArrayList<String>();

        // Candidates are kept in their list order, oldest first, when the search finds them in
        // supportedProtocols; if none match, the array is empty.
        for( int i=0; i<protocols.length; i++) {
            if( Arrays.binarySearch(supportedProtocols, protocols[i]) >= 0) {
                if( DebugTools.debugMode) Log.v("DS_NetConnect", "Protocol: " + protocols[i]);
                listProtocols.add(protocols[i]);
            }
        }

        return listProtocols.toArray(new String[0]);
    }

    /**
     * Creates the instance on first call and returns the same one after that; if context setup
     * throws, instance stays null and the next call tries again.
     */
    public static SSLSocketFactory getInstance() throws KeyManagementException, NoSuchAlgorithmException {
        if( instance == null) {
            instance = new TlsSocketFactory();
        }

        return instance;
    }

    /**
     * Each overload follows the same steps: create through the context's factory, then set the
     * stored protocols and cipher suites before returning the socket.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket socket = (SSLSocket)sslContext.getSocketFactory().createSocket(host, port);
        socket.setEnabledProtocols(enabledProtocols);
        socket.setEnabledCipherSuites(enabledCipherSuites);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket)sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
        socket.setEnabledProtocols(enabledProtocols);
        socket.setEnabledCipherSuites(enabledCipherSuites);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket socket = (SSLSocket)sslContext.getSocketFactory().createSocket(host, port);
        socket.setEnabledProtocols(enabledProtocols);
        socket.setEnabledCipherSuites(enabledCipherSuites);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket)sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
        socket.setEnabledProtocols(enabledProtocols);
        socket.setEnabledCipherSuites(enabledCipherSuites);
        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; with autoClose, closing the TLS socket
        // also closes s.
        SSLSocket socket = (SSLSocket)sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        socket.setEnabledProtocols(enabledProtocols);
        socket.setEnabledCipherSuites(enabledCipherSuites);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Returns the list stored at construction, the context's default suites.
        return enabledCipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return enabledCipherSuites;
    }
}
