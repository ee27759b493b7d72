/*
 * A value class for one guide entry: a title, plus the start and end both as source text and as
 * millisecond values, with equals, hashCode and toString over all five fields.
 */
package app.epg;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

public final class EpgProgram {
    public final String title;
    
    /** 起始时间文本 */
    public final String startTimeStr;

    /** 结束时间文本 */
    public final String endTimeStr;

    /** 起始时间毫秒数 */
    public final long startMillis;

    /** 结束时间毫秒数 */
    public final long endMillis;

    public EpgProgram(long startMillis, long endMillis, String title, String startTimeStr, String endTimeStr) {
        // Only title is required; the two time strings may be null.
        Intrinsics.checkNotNullParameter(title, "title");
        this.title = title;
        this.startTimeStr = startTimeStr;
        this.endTimeStr = endTimeStr;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }


    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EpgProgram)) {
            return false;
        }
        EpgProgram other = (EpgProgram) obj;
        // Both the text and the millisecond fields must match, so entries with the same times but
        // differently written time text are unequal.
        if (!Intrinsics.areEqual(this.title, other.title) || !Intrinsics.areEqual(this.startTimeStr, other.startTimeStr) || !Intrinsics.areEqual(this.endTimeStr, other.endTimeStr) || this.startMillis != other.startMillis || this.endMillis != other.endMillis) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash chains title, start text and end text, then both longs, multiplying by 31 at
        // each step; Objects.hashCode gives 0 for a null string.
        int textHash = (Objects.hashCode(this.endTimeStr) + ((Objects.hashCode(this.startTimeStr) + (this.title.hashCode() * 31)) * 31)) * 31;
        long start = this.startMillis;
        // Folding the high 32 bits into the low ones, as Long.hashCode does, keeps times that
        // differ only above bit 31 from hashing alike.
        int hash = (textHash + ((int) (start ^ (start >>> 32)))) * 31;
        long end = this.endMillis;
        return hash + ((int) (end ^ (end >>> 32)));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("EpgProgram(title=");
        sb.append(this.title);
        sb.append(", startTimeStr=");
        sb.append(this.startTimeStr);
        sb.append(", endTimeStr=");
        sb.append(this.endTimeStr);
        sb.append(", startMillis=");
        sb.append(this.startMillis);
        sb.append(", endMillis=");
        sb.append(this.endMillis);
        sb.append(')');
        return sb.toString();
    }
}
