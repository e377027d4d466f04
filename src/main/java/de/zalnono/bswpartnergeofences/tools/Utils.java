package de.zalnono.bswpartnergeofences.tools;

import de.zalnono.bswpartnergeofences.model.Partner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Utils {

    /**
     * Entries with the same partner number stand for the same partner (e.g. two of its branches): only the
     * first of them is kept, in the given order.
     */
    public static List<Partner> removePartnerDuplicates(Collection<Partner> partners) {
        Map<String, Partner> byNumber = new LinkedHashMap<>();
        for (Partner p : partners) {
            if (!byNumber.containsKey(p.getPartnerNumber())) {
                byNumber.put(p.getPartnerNumber(), p);
            }
        }
        return new ArrayList<>(byNumber.values());
    }
}
