package de.zalnono.bswpartnergeofences.tools;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import de.zalnono.bswpartnergeofences.model.Cluster;
import de.zalnono.bswpartnergeofences.model.Partner;
import de.zalnono.bswpartnergeofences.service.GeofenceConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Groups partners that lie close together, so that one geofence serves them all.
 */
public class Clusterizer {

    /**
     * Takes the partners nearest to the position first. A partner joins the first cluster whose first
     * partner lies within the configured fence radius of it, else it starts a new cluster while fewer than
     * maxClusters exist; partners that fit neither are left out. Partners without a location are skipped.
     *
     * @return the clusters, nearest first; empty for no partners
     */
    public static List<Cluster> clusterize(GeofenceConfiguration config, List<Partner> partners, final LatLng position, int maxClusters) {
        List<Cluster> clusters = new ArrayList<>();
        if (partners == null || maxClusters <= 0) {
            return clusters;
        }
        List<Partner> sorted = new ArrayList<>();
        for (Partner p : partners) {
            if (p.getLocation() != null) {
                sorted.add(p);
            }
        }
        Collections.sort(sorted, new Comparator<Partner>() {
            @Override
            public int compare(Partner a, Partner b) {
                return Float.compare(distance(position, a.getLocation()), distance(position, b.getLocation()));
            }
        });

        int fenceRadius = config.getFenceRadius();
        List<List<Partner>> groups = new ArrayList<>();
        for (Partner p : sorted) {
            List<Partner> group = null;
            for (List<Partner> g : groups) {
                Partner.Location first = g.get(0).getLocation();
                if (distance(new LatLng(first.getLatitude(), first.getLongitude()), p.getLocation()) <= fenceRadius) {
                    group = g;
                    break;
                }
            }
            if (group == null && groups.size() < maxClusters) {
                group = new ArrayList<>();
                groups.add(group);
            }
            if (group != null) {
                group.add(p);
            }
        }

        for (List<Partner> group : groups) {
            double latitude = 0;
            double longitude = 0;
            for (Partner p : group) {
                latitude += p.getLocation().getLatitude() / group.size();
                longitude += p.getLocation().getLongitude() / group.size();
            }
            LatLng center = new LatLng(latitude, longitude);
            float radius = 0;
            for (Partner p : group) {
                radius = Math.max(radius, distance(center, p.getLocation()));
            }
            clusters.add(new Cluster(group, center, radius));
        }
        return clusters;
    }

    private static float distance(LatLng from, Partner.Location to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.getLatitude(), to.getLongitude(), results);
        return results[0];
    }
}
