/*
 * Reply to a user info lookup: Gson fills userInfoMap from the JSON object "uinfos", whose keys
 * toString labels as uids.
 */
package com.xiaomi.smartservice.im.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.Set;

public class UInfoGetRes {
    @SerializedName("uinfos")
    private Map<String, UInfoDesc> userInfoMap;

    public Map<String, UInfoDesc> getUserInfoMap() {
        return userInfoMap;
    }

    public void setUserInfoMap(Map<String, UInfoDesc> userInfoMap) {
        this.userInfoMap = userInfoMap;
    }

    @Override
    public String toString() {
        // Builds one line per entry: for key "a" it yields "uid: a uinfo: ", that entry's toString
        // and a newline. A null map gives an empty string, and line order follows the map's key
        // order.
        StringBuilder stringBuilder = new StringBuilder();
        if (userInfoMap != null) {
            Set<String> uids = userInfoMap.keySet();
            for (String s : uids) {
                UInfoDesc uInfoDesc = userInfoMap.get(s);
                stringBuilder.append("uid: ")
                        .append(s)
                        .append(" uinfo: ")
                        .append(uInfoDesc)
                        .append("\n");
            }
        }
        return stringBuilder.toString();
    }
}
