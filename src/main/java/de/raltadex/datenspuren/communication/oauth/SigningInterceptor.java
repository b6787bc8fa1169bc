/*
 * OkHttp interceptor that OAuth-signs outgoing requests with the shared consumer. Requests to the
 * access-token and user-registration paths pass through unsigned. For every request it signs, it
 * reloads the token and secret from the app's private preferences, so values stored after login
 * take effect on the next call without rebuilding the client.
 */
package de.raltadex.datenspuren.communication.oauth;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.raltadex.datenspuren.MenthalApplication;
import de.raltadex.datenspuren.utils.PreferencesNames;

import java.io.IOException;

import oauth.signpost.exception.OAuthException;

import timber.log.Timber;

public class SigningInterceptor implements Interceptor {

    private final OkHttpOAuthConsumer consumer;

    public SigningInterceptor(OkHttpOAuthConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        final Response response;

        // A substring test on the full URL string, so any URL that contains either path fragment
        // anywhere skips signing.
        if (!(request.urlString().contains("/oauth/access_token/")) &&
                !(request.urlString().contains("/api/v2/user/"))) {
            Timber.d("not log in, sign it with signpost");
            // request token and secret must be set here after login

            // Get Token
            SharedPreferences sharedPreferences = MenthalApplication.getContext()
                    .getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
            // If no token has been saved yet, the fallback default is set on the consumer and the
            // request is still signed with it.
            String token = sharedPreferences.getString(PreferencesNames.getToken(), " ");
            String secret = sharedPreferences.getString(PreferencesNames.getTokenSecret(), " ");

            // set Token and Secret on consumer
            consumer.setTokenWithSecret(token, secret);

            Request rawRequest;

            try {
                // unwrap returns the OkHttp Request that is sent in place of the original.
                rawRequest = (Request) consumer.sign(request).unwrap();
            } catch (OAuthException exception) {
                // intercept may only throw IOException, so the signing failure is wrapped to
                // travel through OkHttp's normal error path.
                throw new IOException("Could not sign request", exception);
            }
            response = chain.proceed(rawRequest);
        } else {
            Timber.d("log in, registration, do not sign it");

            response = chain.proceed(request);
        }

        return response;
    }
}
