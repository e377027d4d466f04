/*
 * Gson target for the search reply. The partner list is read from the JSON key offlinePartnerList,
 * and a nested per-bucket result tree is kept under originalSearchResults.
 */
package de.zalnono.bswpartnergeofences.backend.response;

import com.google.gson.annotations.SerializedName;

import de.zalnono.bswpartnergeofences.model.Partner;

import java.util.List;

public class SOLRResponse {

    /**
     * The key is renamed here, so getContentEntities returns that list, or null if the reply lacks
     * the key.
     */
    @SerializedName("offlinePartnerList")
    private List<Partner> contentEntities;
    private OriginalSearchResults originalSearchResults;

    public List<Partner> getContentEntities() {
        return contentEntities;
    }

    public OriginalSearchResults getOriginalSearchResults() {
        return originalSearchResults;
    }

    public static class OriginalSearchResults {
        private BucketToSearchResult bucketToSearchResult;
    }

    /**
     * Field names must match the bucket keys in the reply exactly; a missing bucket stays null.
     */
    public static class BucketToSearchResult {
        private ContentEntities OFFLINEPARTNER;
        private ContentEntities ONLINEPARTNER;
        private ContentEntities TRAVELOFFER;
        private ContentEntities VEHICLEOFFER;
    }

    public static class ContentEntities {
        private List<Partner> contentEntities;
    }
}
