package de.zalnono.bswpartnergeofences.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Partners close to each other that share one geofence: the centre of their positions and the radius in
 * metres from the centre to the farthest of them.
 */
public class Cluster {

    private final List<Partner> partners;
    private final LatLng center;
    private final float radius;

    public Cluster(List<Partner> partners, LatLng center, float radius) {
        this.partners = partners;
        this.center = center;
        this.radius = radius;
    }

    public List<Partner> getPartner() {
        return partners;
    }

    public LatLng getCenter() {
        return center;
    }

    public float getRadius() {
        return radius;
    }
}
