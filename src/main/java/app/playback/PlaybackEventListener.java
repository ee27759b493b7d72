package app.playback;

import java.util.List;

import u5.a_2;

import v1.a1_2;
import v1.k0_2;
import v1.n0_2;
import v1.p0_2;
import v1.q1_2;
import v1.q_2;
import v1.s1_2;
import v1.v0_2;
import v1.v1_2;
import v1.x0_2;
import v1.y0_2;
import v1.z0_2;

/**
 * Only state changes in c and errors in n are handled. Every other player event is ignored.
 */
public final class PlaybackEventListener implements z0_2 {
    @Override // v1.z0_2
    public final void A(boolean value) {
    }

    @Override // v1.z0_2
    public final void D(s1_2 value) {
    }

    @Override // v1.z0_2
    public final void E(List list) {
    }

    @Override // v1.z0_2
    public final void F(f2.m_2 error) {
    }

    @Override // v1.z0_2
    public final void H(int i, boolean value) {
    }

    @Override // v1.z0_2
    public final void K(int i, boolean value) {
    }

    @Override // v1.z0_2
    public final void L(x1.c_2 value) {
    }

    @Override // v1.z0_2
    public final void M(int i, a1_2 oldPosition, a1_2 newPosition) {
    }

    @Override // v1.z0_2
    public final void N(x0_2 value) {
    }

    @Override // v1.z0_2
    public final void P(boolean value) {
    }

    @Override // v1.z0_2
    public final void a(int i) {
    }

    @Override // v1.z0_2
    public final void b(v1_2 value) {
    }

    @Override // v1.z0_2
    public final void c(int i) {
        a_2 callback = null;
        // States 1 and 2 restart the stall job and fire the stalled callback. State 3 cancels it
        // and fires the playing callback. Other values do nothing.
        if (i == 1 || i == 2) {
            PlayerState.startStallJob();
            callback = PlayerState.stalledCallback;
            // A missing callback still leaves the stall job running.
            if (callback == null) {
                return;
            }
        } else if (i == 3) {
            PlayerState.cancelStallJob();
            callback = PlayerState.playingCallback;
            if (callback == null) {
                return;
            }
        } else {
            return;
        }
        callback.d();
    }

    @Override // v1.z0_2
    public final void d(y0_2 value) {
    }

    @Override // v1.z0_2
    public final void e(q1_2 value) {
    }

    @Override // v1.z0_2
    public final void f(n0_2 value) {
    }

    @Override // v1.z0_2
    public final void g(int i) {
    }

    @Override // v1.z0_2
    public final void k(q_2 value) {
    }

    @Override // v1.z0_2
    public final void l(v0_2 value) {
    }

    @Override // v1.z0_2
    public final void m() {
    }

    /**
     * Any error delivered here is treated as end of file. The error itself is not inspected.
     */
    @Override // v1.z0_2
    public final void n(f2.m_2 error) {
        a_2 callback = PlayerState.endOfFileCallback;
        if (callback != null) {
            callback.d();
        }
    }

    @Override // v1.z0_2
    public final void p(boolean value) {
    }

    @Override // v1.z0_2
    public final void r(int i, int i2) {
    }

    @Override // v1.z0_2
    public final void s(int i) {
    }

    @Override // v1.z0_2
    public final void t(k0_2 value, int i) {
    }

    @Override // v1.z0_2
    public final void u() {
    }

    @Override // v1.z0_2
    public final void w(boolean value) {
    }

    @Override // v1.z0_2
    public final void x(p0_2 value) {
    }

    @Override // v1.z0_2
    public final void y() {
    }
}
