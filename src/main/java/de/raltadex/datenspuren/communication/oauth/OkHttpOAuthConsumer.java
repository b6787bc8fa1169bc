package de.raltadex.datenspuren.communication.oauth;

import com.squareup.okhttp.Request;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;

/**
 * Signpost consumer that signs OkHttp requests; sign(request).unwrap() is the signed copy
 */
public class OkHttpOAuthConsumer extends AbstractOAuthConsumer {

    public OkHttpOAuthConsumer(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
    }

    @Override
    protected HttpRequest wrap(Object request) {
        return new OkHttpRequestAdapter((Request) request);
    }
}
