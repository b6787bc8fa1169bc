package de.raltadex.datenspuren.communication;

import de.raltadex.datenspuren.communication.models.EventServerRequest;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Headers;
import retrofit.http.POST;

/**
 * Server urls
 */
public interface MenthalRestApi {

    /**
     * Send EventObjects to the server. The request is sent with POST and the
     * X-HTTP-Method-Override: PATCH header.
     *
     * @param requestData events to send
     * @return server response
     */
    @POST("/api/v2/event/")
    @Headers({"X-HTTP-Method-Override:PATCH"})
    Response sendEvent(@Body EventServerRequest requestData);

    /**
     * Registration sends its fields form-encoded and is asynchronous: the result arrives through
     * the callback, not a return value.
     */
    @FormUrlEncoded
    @POST("/api/v2/user/")
    void register(@Field("username") String username,
                  @Field("email") String email,
                  @Field("password") String password,
                  @Field("timestamp") String timestamp,
                  @Field("nonce") String nonce,
                  @Field("challenge") String challenge,
                  Callback<String> callback);
}
