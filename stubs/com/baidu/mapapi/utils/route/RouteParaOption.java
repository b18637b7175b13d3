// Stand-in for the Baidu map SDK's RouteParaOption: start and end of a route to plan.
package com.baidu.mapapi.utils.route;

import com.baidu.mapapi.model.LatLng;

public class RouteParaOption {
    public enum EBusStrategyType {
        bus_time_first
    }

    String startName;
    String endName;
    LatLng endPoint;
    EBusStrategyType busStrategyType;

    public RouteParaOption startName(String name) {
        startName = name;
        return this;
    }

    public RouteParaOption endName(String name) {
        endName = name;
        return this;
    }

    public RouteParaOption endPoint(LatLng point) {
        endPoint = point;
        return this;
    }

    public RouteParaOption busStrategyType(EBusStrategyType type) {
        busStrategyType = type;
        return this;
    }
}
