/*
 * Declares the single Retrofit call: a search request is POSTed as a JSON body and answered with a
 * search response.
 */
package de.zalnono.bswpartnergeofences.backend;

import de.zalnono.bswpartnergeofences.backend.request.SOLRRequest;
import de.zalnono.bswpartnergeofences.backend.response.SOLRResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface BSWEndpoint {

    @POST("/geopush")
    Call<SOLRResponse> search(@Body SOLRRequest request);
}
