package de.zalnono.bswpartnergeofences.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import de.zalnono.TestSupport;
import de.zalnono.bswpartnergeofences.model.Cluster;
import de.zalnono.bswpartnergeofences.model.Partner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clustering that the rebuild's fences rest on. */
@RunWith(RobolectricTestRunner.class)
public class ClusterizerTest {

    private static Partner at(long id, double latitude, double longitude) {
        return new Partner(id, "P-" + id, "", "", false, "", false, true, new Partner.Location(latitude, longitude));
    }

    @Test
    public void groupsPartnersWithinTheFenceRadiusNearestFirstUpToTheCount() {
        // fence radius 30 m; 0.0001 degrees of latitude are about 11 m
        List<Partner> partners = Arrays.asList(at(1, 48.2000, 11.5), at(2, 48.1000, 11.5), at(3, 48.1002, 11.5),
                at(4, 48.3000, 11.5), at(5, 48.1004, 11.5), new Partner());
        List<Cluster> clusters = Clusterizer.clusterize(TestSupport.pluginConfig(false), partners, new LatLng(48.0, 11.5), 2);

        assertEquals(2, clusters.size());
        // 2 and 3 lie 22 m apart; 5 is 44 m from 2, the cluster's first partner, so it starts a third, which is over the count
        assertEquals(Arrays.asList(partners.get(1), partners.get(2)), clusters.get(0).getPartner());
        assertEquals(48.1001, clusters.get(0).getCenter().latitude, 1e-9);
        assertEquals(11.1, clusters.get(0).getRadius(), 0.2);
        assertEquals(Arrays.asList(partners.get(4)), clusters.get(1).getPartner());
        assertEquals(0, clusters.get(1).getRadius(), 0);

        assertTrue(Clusterizer.clusterize(TestSupport.pluginConfig(false), null, new LatLng(48.0, 11.5), 5).isEmpty());
    }
}
