/*
 * Hands back the same DrmSessionManager, given at construction, for every media item. All items
 * played through it therefore share one DRM session manager, and the item itself is only checked
 * for null.
 */
package app.playback;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;

import kotlin.jvm.internal.Intrinsics;

public final class FixedResponseFunction implements DrmSessionManagerProvider {
    public final DrmSessionManager fixedResponse;

    public FixedResponseFunction(DrmSessionManager fixedResponse) {
        this.fixedResponse = fixedResponse;
    }

    @Override // androidx.media3.exoplayer.drm.DrmSessionManagerProvider
    public final DrmSessionManager get(MediaItem it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return this.fixedResponse;
    }
}
