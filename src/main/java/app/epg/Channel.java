/*
 * A value class for one playlist channel: its name, playback URLs, logo, and DRM type and key.
 * copy builds a new channel by mixing fields of an existing one with new values under a bit mask.
 * equals, hashCode and toString compare, hash and print all five fields.
 */
package app.epg;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Channel {

    /** 频道名 */
    public final String name;

    /** 播放地址 */
    public final List<String> urls;

    /** 台标 */
    public final String logo;

    /** drm 类型 */
    public final String drmType;

    /** 密钥 */
    public final String drmKey;


    public Channel(String name, List urls, String logo, String drmType, String drmKey) {
        // Only name is checked for null; urls and the three strings may be null.
        Intrinsics.checkNotNullParameter(name, "name");

        this.name = name;
        this.urls = urls;
        this.logo = logo;
        this.drmType = drmType;
        this.drmKey = drmKey;
    }

    /** mask 中置位的字段取自 channel, 其余取自参数 */
    public static Channel copy(Channel channel, ArrayList urls, String logo, String drmType, String drmKey, int mask) {
        // Bits 1, 2, 4, 8 and 0x10 take name, urls, logo, drmType and drmKey from channel. Mask
        // 0x1F copies the channel unchanged, while mask 0x03 keeps name and urls and takes the
        // logo and DRM values from the arguments. Bit 1 must be set: there is no name argument,
        // and a null name fails the check below.
        String newName;
        if ((mask & 1) != 0) {
            newName = channel.name;
        } else {
            newName = null;
        }
        List newUrls = (mask & 2) != 0 ? channel.urls : urls;
        String newLogo = (mask & 4) != 0 ? channel.logo : logo;
        String newDrmType = (mask & 8) != 0 ? channel.drmType : drmType;
        String newDrmKey = (mask & 0x10) != 0 ? channel.drmKey : drmKey;
        Intrinsics.checkNotNullParameter(newName, "name");
        // With bit 2 clear, null urls are rejected here, even though the constructor itself
        // accepts null urls.
        Intrinsics.checkNotNullParameter(newUrls, "urls");
        return new Channel(newName, newUrls, newLogo, newDrmType, newDrmKey);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Channel)) {
            return false;
        }
        Channel channel = (Channel) o;
        // Fields are compared with null-tolerant equality, so two channels that both have a null
        // logo still match on that field.
        if (!Intrinsics.areEqual(this.name, channel.name) || !Intrinsics.areEqual(this.urls, channel.urls) || !Intrinsics.areEqual(this.logo, channel.logo) || !Intrinsics.areEqual(this.drmType, channel.drmType) || !Intrinsics.areEqual(this.drmKey, channel.drmKey)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the 31-multiplier chain over the five fields in declaration order, with 0 for null
        // strings; name and urls are hashed without a null check.
        int hash = (this.urls.hashCode() + (this.name.hashCode() * 31)) * 31;
        String logo = this.logo;
        hash = (hash + (logo == null ? 0 : logo.hashCode())) * 31;
        String drmType = this.drmType;
        hash = (hash + (drmType == null ? 0 : drmType.hashCode())) * 31;
        String drmKey = this.drmKey;
        return hash + (drmKey != null ? drmKey.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Channel(name=");
        sb.append(this.name);
        sb.append(", urls=");
        sb.append(this.urls);
        sb.append(", logo=");
        sb.append(this.logo);
        sb.append(", drmType=");
        sb.append(this.drmType);
        sb.append(", drmKey=");
        return sb.append(this.drmKey).append(')').toString();
    }
}
