package app.background;

import android.widget.TextView;

import com.brivetor.tvplayer.MainActivity;

public final class WeatherTextUpdater extends p5.i_2 implements u5.e_2 {
    public final MainActivity activity;
    public final v5.p_2 state;

    public WeatherTextUpdater(MainActivity mainActivity, v5.p_2 weatherRef, n5.e_2 continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.state = weatherRef;
    }

    @Override
    public final Object j(Object scope, Object continuation) {
        WeatherTextUpdater updater = (WeatherTextUpdater) l((d6.v_2) scope, (n5.e_2) continuation);
        j5.k_2 unit = j5.k_2.a;
        updater.n(unit);
        return unit;
    }

    @Override
    public final n5.e_2 l(Object value, n5.e_2 continuation) {
        return new WeatherTextUpdater(this.activity, this.state, continuation);
    }

    @Override
    public final Object n(Object result) {
        y6.a_2.E1(result);
        TextView textView = this.activity.tvWeather;
        if (textView != null) {
            textView.setText((CharSequence) this.state.f);
            return j5.k_2.a;
        }
        v5.g_2.L("tvWeather");
        throw null;
    }
}
