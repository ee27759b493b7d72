/*
 * Holds a fixed set of subtitle cues and answers time queries over them for a SubtitleSource
 * consumer. The constructor copies the entries into an unmodifiable list and stores each entry's
 * start and end side by side in timeRanges. It also keeps a sorted copy of all those times, so
 * nextEventIndex, eventTimeAt and eventCount can treat them as one ordered event sequence. cuesAt
 * scans every entry for the ones active at a given time and assigns stacked line positions to
 * those that have none.
 */
package app.cues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sorting.SwitchComparator;

import util.ArraySearch;

import assertions.ProcessHolder;

import subtitles.SubtitleSource;

import text.Cue;
import text.CueBuilder;

public final class CueTimeline implements SubtitleSource {

    /** 全部字幕条目 */
    public final List<CueEntry> cues;

    /** 每个条目的起止时间, 按 [开始, 结束] 成对存放 */
    public final long[] timeRanges;

    /** 全部起止时间排序后的副本 */
    public final long[] sortedEventTimes;

    /**
     * Each entry fills two slots, so three cues yield six times. Only the copy is sorted, so
     * timeRanges stays in entry order, and cuesAt relies on that to pair entry i with slots 2i and
     * 2i+1.
     */
    public CueTimeline(ArrayList<CueEntry> list) {
        this.cues = Collections.unmodifiableList(new ArrayList(list));
        this.timeRanges = new long[list.size() * 2];
        for (int i = 0; i < list.size(); i++) {
            CueEntry cueEntry = (CueEntry) list.get(i);
            int i2 = i * 2;
            long[] ranges = this.timeRanges;
            ranges[i2] = cueEntry.startTime;
            ranges[i2 + 1] = cueEntry.endTime;
        }
        long[] times = this.timeRanges;
        this.sortedEventTimes = Arrays.copyOf(times, times.length);
        Arrays.sort(this.sortedEventTimes);
    }

    @Override // SubtitleSource
    public final int nextEventIndex(long time) {
        long[] times = this.sortedEventTimes;
        int i = ArraySearch.binarySearchCeil(times, time, false);
        // A result equal to the array length means there is no later event, so it is reported as
        // -1.
        return i >= times.length ? -1 : i;
    }

    @Override // SubtitleSource
    public final List cuesAt(long time) {
        ArrayList arr1 = new ArrayList();
        ArrayList arr2 = new ArrayList();
        int i = 0;
        while (true) {
            if (i >= this.cues.size()) {
                break;
            }
            int i2 = i * 2;
            long[] ranges = this.timeRanges;
            // The interval is half-open: a cue from 0 to 1000 is active at 999 but not at 1000, so
            // back-to-back cues never both match.
            if (ranges[i2] <= time && time < ranges[i2 + 1]) {
                CueEntry entry = (CueEntry) this.cues.get(i);
                Cue cue = entry.cue;
                // -3.4028235E38f is -Float.MAX_VALUE, used here as the no-line marker; such
                // entries are rebuilt below rather than added as they are.
                if (cue.line == -3.4028235E38f) {
                    arr2.add(entry);
                } else {
                    arr1.add(cue);
                }
            }
            i++;
        }
        // 未设置行位置的条目按顺序从底部向上逐行排列
        Collections.sort(arr2, new SwitchComparator(20));
        for (int i3 = 0; i3 < arr2.size(); i3++) {
            CueBuilder builder = ((CueEntry) arr2.get(i3)).cue.buildUpon();
            // The sorted entry at position i3 gets line -1 - i3, so three such cues get -1, -2 and
            // -3. Cues that already had a position were added first, so rebuilt cues always follow
            // them in the result.
            builder.line = -1 - i3;
            builder.lineType = 1;
            arr1.add(builder.build());
        }
        return arr1;
    }

    @Override // SubtitleSource
    public final long eventTimeAt(int i) {
        // Together the two checks bound i to the range 0 through eventCount() - 1 before the array
        // is read.
        ProcessHolder.checkArgument(i >= 0);
        long[] times = this.sortedEventTimes;
        ProcessHolder.checkArgument(i < times.length);
        return times[i];
    }

    @Override // SubtitleSource
    public final int eventCount() {
        return this.sortedEventTimes.length;
    }
}
