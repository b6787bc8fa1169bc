package de.raltadex.datenspuren.communication.security;

import com.squareup.okhttp.OkHttpClient;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * Hands out OkHttp clients whose TLS connections use the system's default trust
 */
public class MenthalSSLTrust {
    private static MenthalSSLTrust instance;

    public static synchronized MenthalSSLTrust getInstance() {
        if (instance == null) {
            instance = new MenthalSSLTrust();
        }
        return instance;
    }

    /**
     * @return a new client, so callers may change its timeouts and interceptors
     */
    public OkHttpClient getMenthalOkHttpClient() {
        OkHttpClient client = new OkHttpClient();
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            client.setSslSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No TLS available", e);
        }
        return client;
    }
}
