/*
 * Builds one Retrofit client per service for the given base URL, using Gson to convert bodies and
 * a default OkHttp client. It then creates the implementation of the endpoint interface T and
 * keeps it in mService for subclasses to call.
 */
package de.zalnono.bswpartnergeofences.backend;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseService<T> {

    protected final Context mContext;
    protected final T mService;
    protected final Retrofit mRestAdapter;

    public BaseService(Context context, Class<T> serviceClass, String endpoint) {
        super();
        mContext = context;

        // Create REST Adapter
        Gson gson = new GsonBuilder().create();
        OkHttpClient.Builder client = new OkHttpClient.Builder();

        // The base URL must be absolute and, if it has a path, end in a slash; otherwise
        // Retrofit.Builder throws and construction fails.
        mRestAdapter = new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client.build())
                .build();

        // Create the mService for API calls
        mService = mRestAdapter.create(serviceClass);
    }

    protected Authenticator getAuthenticator() {
        return null;
    }

    protected abstract Gson getGson();
}
