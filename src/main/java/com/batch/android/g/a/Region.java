package com.batch.android.g.a;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A region known by its id.
 */
public class Region {

    private final String id;

    public Region(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The ids of the regions, in their iteration order.
     */
    public static List<String> getIds(Collection<? extends Region> regions) {
        List<String> ids = new ArrayList<>(regions.size());
        for (Region region : regions) {
            ids.add(region.getId());
        }
        return ids;
    }
}
