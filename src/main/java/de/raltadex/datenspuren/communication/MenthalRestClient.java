/*
 * Builds one Retrofit proxy for the REST API when the class loads. An OkHttpClient from the SSL
 * trust helper gets an OAuth signing interceptor and one-minute timeouts, Gson handles bodies with
 * a fixed date pattern, and the endpoint is the base URL from the string resources. get() returns
 * that proxy and rebuilds it under a lock only if the field is still null. HOST is read from
 * MenthalApplication's context during static init, so that context must exist before this class is
 * first touched.
 */
package de.raltadex.datenspuren.communication;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import de.raltadex.datenspuren.MenthalApplication;
import de.raltadex.datenspuren.R;
import de.raltadex.datenspuren.communication.oauth.OkHttpOAuthConsumer;
import de.raltadex.datenspuren.communication.oauth.SigningInterceptor;
import de.raltadex.datenspuren.communication.security.MenthalSSLTrust;

import java.util.concurrent.TimeUnit;

import oauth.signpost.signature.PlainTextMessageSigner;

import retrofit.Endpoints;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Client for the REST API
 */
public class MenthalRestClient {
    private static MenthalRestApi menthalRestApi;
    /**
     * Static initializers run in textual order, so this is resolved before the static block below
     * calls setupRestClient.
     */
    private static final String HOST = MenthalApplication.getContext().getString(R.string.api_base_url);
    private static final Object sLockObject = new Object();

    /**
     * Set up MenthalRestApi
     */
    static {
        // Runs once at class load, so the first get() normally finds the proxy already built.
        setupRestClient();
    }

    private static void setupRestClient() {
        // set up OkHttpClient, sets SSL Factory
        final OkHttpClient okHttpClient = MenthalSSLTrust.getInstance().getMenthalOkHttpClient();
        // Add signing interceptor for OAuth
        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer("consumer", "secret");
        consumer.setMessageSigner(new PlainTextMessageSigner());
        // Registered as an application interceptor, so every call made with this client passes
        // through SigningInterceptor before it is sent.
        okHttpClient.interceptors().add(new SigningInterceptor(consumer));

        okHttpClient.setReadTimeout(1, TimeUnit.MINUTES);
        okHttpClient.setConnectTimeout(1, TimeUnit.MINUTES);

        // Dates in request and response bodies use this pattern: day name, day, month
        // abbreviation, year, time and numeric zone offset.
        Gson gson = new GsonBuilder()
                .setDateFormat("EEE, d MMM yyyy HH:mm:ss Z")
                .create();

        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(okHttpClient))
                .setEndpoint(Endpoints.newFixedEndpoint(HOST))
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        menthalRestApi = restAdapter.create(MenthalRestApi.class);
    }

    public static MenthalRestApi get() {
        if (menthalRestApi != null) {
            return menthalRestApi;
        } else {
            // The second null check inside the lock keeps two threads that both saw null from each
            // rebuilding the proxy.
            synchronized (sLockObject) {
                if (menthalRestApi == null) {
                    setupRestClient();
                }
            }
            return menthalRestApi;
        }
    }


}
