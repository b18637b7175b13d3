package com.xiaomi.smartservice.models;

import java.io.Serializable;
import java.util.List;

/**
 * One org of the JS orgList prop, parsed by Gson and carried in a marker's extra-info bundle.
 */
public class OrgListItemModel implements Serializable {
    private String orgId;
    private String orgShortName;
    private List<String> serviceWayTag;
    private Location location;

    public String getOrgId() {
        return orgId;
    }

    public String getOrgShortName() {
        return orgShortName;
    }

    public List<String> getServiceWayTag() {
        return serviceWayTag;
    }

    public Location getLocation() {
        return location;
    }

    public static class Location implements Serializable {
        private double lat;
        private double lon;

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }
    }
}
