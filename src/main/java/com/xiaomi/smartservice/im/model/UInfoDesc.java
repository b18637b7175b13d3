/*
 * Immutable holder for a user's avatar URL, display name and phone number, set once through the
 * constructor and read back through getters.
 */
package com.xiaomi.smartservice.im.model;

public class UInfoDesc {
    private String avatarUrl;
    private String name;
    private String phone;

    public UInfoDesc(String avatarUrl, String name, String phone) {
        this.avatarUrl = avatarUrl;
        this.name = name;
        this.phone = phone;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        // The phone number is left out of the string; only the avatar URL and the name appear.
        return "UInfoDesc{avatarUrl='" + avatarUrl + "', name='" + name + "'}";
    }
}
