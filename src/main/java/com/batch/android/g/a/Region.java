package com.batch.android.g.a;

import java.util.ArrayList;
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
     * The ids of the regions, in the order of the list.
     */
    public static List<String> getIds(List<? extends Region> regions) {
        List<String> ids = new ArrayList<>(regions.size());
        for (Region region : regions) {
            ids.add(region.getId());
        }
        return ids;
    }
}
