/*
 * Sends partner searches to the portal's geopush endpoint, either asynchronously through a
 * BSWCallback or blocking with a partner list as the result. Each asynchronous call is enqueued
 * and kept in mCurrentCalls until Retrofit answers. DefaultCallback then turns the answer into one
 * onSuccess or onError, or into nothing for a cancelled call. The Retrofit client and the endpoint
 * proxy both come from BaseService.
 */
package de.zalnono.bswpartnergeofences.backend;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.zalnono.bswpartnergeofences.backend.request.SOLRRequest;
import de.zalnono.bswpartnergeofences.backend.response.SOLRResponse;
import de.zalnono.bswpartnergeofences.model.Partner;
import de.zalnono.bswpartnergeofences.tools.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BSWService extends BaseService<BSWEndpoint> {

    private static final String TAG = BSWService.class.getSimpleName();

    /**
     * Asynchronous calls still waiting for an answer; search adds each one, and both
     * DefaultCallback paths remove it again.
     */
    private List<Call> mCurrentCalls = new ArrayList<>();

    /**
     * The system property bsw.endpoint points the service at another portal, e.g. one on this machine.
     */
    public BSWService(Context context) {
        super(context, BSWEndpoint.class, System.getProperty("bsw.endpoint", "https://www.partner-portal.example"));
    }

    @Override
    protected Gson getGson() {
        return new Gson();
    }

    /**
     * Returns at once; the result reaches the callback later on Retrofit's callback executor,
     * which on Android is the main thread.
     */
    public void search(SOLRRequest request, final BSWCallback<SOLRResponse> callback) {
        Call<SOLRResponse> call = mService.search(request);
        call.enqueue(new DefaultCallback<SOLRResponse>(callback));
        mCurrentCalls.add(call);
    }

    /**
     * Blocks the calling thread until the reply arrives, so it must not run on the Android main
     * thread. Any exception yields null. That covers a network error, a failed JSON parse and a
     * non-2xx reply, whose body() is null so getContentEntities throws. A 2xx reply without
     * offlinePartnerList also returns null.
     */
    public List<Partner> searchSynchronized(SOLRRequest request) {
        try {
            Response<SOLRResponse> response = mService.search(request).execute();
            return response.body().getContentEntities();

        } catch (Exception e) {
            Logger.e(TAG, "Error: " + e.getMessage());
            return null;
        }
    }


    // ---------------------------------------------------------------------------------------------------------------------------------------------------------
    // Retrofit
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------

    public interface BSWCallback<T> {
        void onSuccess(T object);
        void onError(JsonObject errorObj, Object errorType, String errorMessage);
    }

    /**
     * Adapts Retrofit's callback to BSWCallback; as an inner class it reaches the enclosing
     * service's mCurrentCalls.
     */
    public class DefaultCallback<T> implements retrofit2.Callback<T> {

        private BSWCallback<T> callback;

        public DefaultCallback(BSWCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            mCurrentCalls.remove(call);

            Object errorType = null;
            JsonObject errorObj = null;
            String errorMessage = response.message();

            // try to get an error json structure
            try {
                // errorBody().string() consumes the body, so it can be read only once. Malformed
                // JSON or an I/O error leaves errorObj null, and errorMessage still carries the
                // HTTP reason phrase.
                if (response.errorBody() != null) {
                    try {
                        errorObj = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
                    } catch (IOException e) {
                    }
                }
            } catch (Exception e) {
            }

            // Any 2xx status counts as success, even one with no body: a 204 reaches onSuccess
            // with null.
            if (response.code() >= 200 && response.code() < 300) {
                // --- successful result
                callback.onSuccess(response.body());

            } else {
                // --- error
                callback.onError(errorObj, errorType, errorMessage);
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            mCurrentCalls.remove(call);
            // A cancelled call reports nothing to the callback; otherwise the throwable's message
            // is passed on and may be null.
            if (!call.isCanceled()) {
                if (t.getMessage()!=null && t.getMessage().toLowerCase().contains("unable to resolve host")) {
                    // no internet access?
                    callback.onError(null,null,t.getMessage());

                } else {
                    // some other exception aka error
                    callback.onError(null,null, t.getMessage());
                }
            }
        }

    }
}
