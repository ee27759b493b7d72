package app.playback;

import k2.r_2;
import k2.s_2;

import v1.k0_2;

/**
 * Returns the one response given at construction for every input it receives.
 */
public final class FixedResponseFunction implements s_2 {
    public final k2.i_2 fixedResponse;

    public FixedResponseFunction(k2.i_2 fixedResponse) {
        this.fixedResponse = fixedResponse;
    }

    @Override // k2.s_2
    public final r_2 a(k0_2 it) {
        v5.g_2.l(it, "it");
        return this.fixedResponse;
    }
}
