/*
 * Looks up a channel row's number, name, EPG and logo views once when the holder is created. It
 * also attaches mode 1 click and focus listeners bound to the owning ChannelAdapter.
 */
package app.channels;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivetor.tvplayer.mybox.R;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class ChannelViewHolder extends RecyclerView.ViewHolder {
    public final TextView epgText;
    public final ImageView logoView;
    public final TextView nameText;
    public final TextView numberText;

    public ChannelViewHolder(ChannelAdapter channelAdapter, View view) {
        super(view);
        // checkNotNullExpressionValue throws when the layout lacks an id, so a missing view fails
        // here at holder creation rather than later at bind.
        View numberView = view.findViewById(R.id.tv_channel_number);
        Intrinsics.checkNotNullExpressionValue(numberView, "findViewById(...)");
        this.numberText = (TextView) numberView;
        View nameView = view.findViewById(R.id.tv_channel_name);
        Intrinsics.checkNotNullExpressionValue(nameView, "findViewById(...)");
        this.nameText = (TextView) nameView;
        View epgView = view.findViewById(R.id.tv_channel_epg);
        Intrinsics.checkNotNullExpressionValue(epgView, "findViewById(...)");
        this.epgText = (TextView) epgView;
        View logo = view.findViewById(R.id.iv_channel_logo);
        Intrinsics.checkNotNullExpressionValue(logo, "findViewById(...)");
        this.logoView = (ImageView) logo;
        // Mode 1 selects the channel branches; both listeners read the adapter position at event
        // time, not here.
        view.setOnClickListener(new ItemClickListener(1, channelAdapter, this));
        view.setOnFocusChangeListener(new ItemFocusListener(1, channelAdapter, this));
    }
}
