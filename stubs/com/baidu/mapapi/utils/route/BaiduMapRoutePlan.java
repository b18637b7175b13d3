// Stand-in for the Baidu map SDK's BaiduMapRoutePlan: hands a driving route to the Baidu map app
// through its public baidumap:// direction URI.
package com.baidu.mapapi.utils.route;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BaiduMapRoutePlan {
    public static boolean openBaiduMapDrivingRoute(RouteParaOption para, Context context) {
        String uri = "baidumap://map/direction?origin=name:" + Uri.encode(para.startName)
                + "&destination=" + Uri.encode("latlng:" + para.endPoint.latitude + "," + para.endPoint.longitude
                + "|name:" + para.endName) + "&coord_type=bd09ll&mode=driving&src=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage("com.baidu.BaiduMap")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
