/*
 * Binds Channel objects into rows that show a three-digit number, the name, a logo and the current
 * EPG entry. The logo URL comes from channel.logo or, failing that, from EpgManager.logos by
 * normalized name. A bitmap found in BitmapCache is shown at once; otherwise a LogoLoadTask is
 * started on the IO dispatcher. The EPG line scans EpgManager.programsByChannel for the program
 * airing now. selectedPosition uses -1 for none; setSelectedPosition and ItemFocusListener mode 1
 * change it, and setChannels resets it.
 */
package app.channels;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.background.MenuActions;
import app.epg.AppSettings;
import app.epg.Channel;
import app.epg.EpgManager;
import app.epg.EpgProgram;

import kotlin.jvm.functions.Function2;

import kotlin.collections.EmptyList;

import com.brivetor.tvplayer.mybox.R;

import kotlin.Pair;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import java.util.List;

public final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Called by ItemClickListener with (channel, position).
     */
    public final Function2 channelClickListener;
    /**
     * Called by KeyNavigationListener at the list edges with (position, TRUE) for the top and
     * (position, FALSE) for the bottom.
     */
    public final Function2 channelFocusListener;
    /**
     * Starts as the empty list, so getItemCount returns 0 until setChannels runs.
     */
    public List channels;
    public RecyclerView recyclerView;
    public int selectedPosition;

    public ChannelAdapter(MenuActions channelClickListener, MenuActions channelFocusListener) {
        this.channels = EmptyList.INSTANCE;
        this.channelClickListener = channelClickListener;
        this.channelFocusListener = channelFocusListener;
        this.selectedPosition = -1;
    }

    @Override
    public final int getItemCount() {
        return this.channels.size();
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        this.recyclerView = recyclerView;
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        this.recyclerView = null;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder itemViewHolder, int position) {
        ChannelViewHolder holder = (ChannelViewHolder) itemViewHolder;
        Channel channel = (Channel) this.channels.get(position);
        int index = 0;
        // The number comes from the list position, not from the channel. Position 0 gives "001"
        // and position 122 gives "123"; numbers above 999 print with more digits.
        String numberLabel = String.format("%03d", position + 1);
        TextView textView = holder.numberText;
        textView.setText(numberLabel);
        // Hidden numbers free their space.
        textView.setVisibility(AppSettings.isShowChannelNumber() ? View.VISIBLE : View.GONE);
        String channelName = channel.name;
        holder.nameText.setText(channelName);
        View itemView = holder.itemView;
        // Holders are recycled, so every bind sets the selected flag again.
        itemView.setSelected(position == this.selectedPosition);
        String logoUrl = channel.logo;
        // A channel without its own logo falls back to the shared logo map, looked up by
        // normalized name.
        if (logoUrl == null) {
            logoUrl = (String) EpgManager.logos.get(EpgManager.normalizeName(channelName));
        }
        EpgProgram current = null;
        ImageView logoView = holder.logoView;
        // An empty URL is treated the same as a missing one.
        if (logoUrl != null && logoUrl.length() > 0) {
            // The tag records which URL this row currently wants; it is set to null when there is
            // no logo.
            logoView.setTag(logoUrl);
            Bitmap cachedBitmap = (Bitmap) BitmapCache.logoCache.get(logoUrl);
            if (cachedBitmap != null) {
                logoView.setImageBitmap(cachedBitmap);
                logoView.setVisibility(View.VISIBLE);
            } else {
                // Clears and hides the view so a recycled row does not show another channel's logo
                // while the load runs.
                logoView.setImageBitmap(null);
                logoView.setVisibility(View.GONE);
                // Each uncached bind starts its own coroutine in a new scope on the IO dispatcher.
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LogoLoadTask(logoUrl, logoView, null));
            }
        } else {
            logoView.setTag(null);
            logoView.setImageBitmap(null);
            logoView.setVisibility(View.GONE);
        }
        String normalizedName = EpgManager.normalizeName(channelName);
        List list = (List) EpgManager.programsByChannel.get(normalizedName);
        Pair programPair;
        if (list != null) {
            // Find the program airing now and the one after it; if none airs now, the first upcoming one
            long now = System.currentTimeMillis();
            int size = list.size();
            // For programs 10:00–11:00, 11:00–12:00 and 12:00–13:00 at 11:30, index 0 has ended
            // and index 1 is airing, giving (11:00–12:00, 12:00–13:00). At 9:00, index 0 has not
            // started yet, giving (null, 10:00–11:00).
            while (true) {
                EpgProgram next;
                if (index < size) {
                    next = (EpgProgram) list.get(index);
                    long startTime = next.startMillis;
                    // Both bounds are inclusive, so at exactly 11:00 the program ending then
                    // matches before the one starting then.
                    if (now <= next.endMillis && startTime <= now) {
                        int nextIndex = index + 1;
                        if (nextIndex < list.size()) {
                            // current briefly holds the following program; the swap below puts the
                            // airing one first in the pair.
                            current = (EpgProgram) list.get(nextIndex);
                        }
                        EpgProgram airing = next;
                        next = current;
                        current = airing;
                    } else if (startTime <= now) {
                        index++;
                        continue;
                    }
                } else {
                    // No program airs now or later, so both halves of the pair stay null.
                    next = null;
                }
                programPair = new Pair(current, next);
                break;
            }
        } else {
            programPair = new Pair(null, null);
        }
        TextView textView2 = holder.epgText;
        // Only the airing program is shown. The following or upcoming one in the pair's second
        // slot is not used here.
        Object currentProgram = programPair.getFirst();
        String epgLabel;
        if (currentProgram != null) {
            EpgProgram program = (EpgProgram) currentProgram;
            epgLabel = program.startTimeStr + " " + program.title;
        } else {
            // Shown when nothing airs now, including when the channel has no EPG list.
            epgLabel = "精彩节目";
        }
        textView2.setText(epgLabel);
        // Mode 1 selects the channel branch of KeyNavigationListener.
        itemView.setOnKeyListener(new KeyNavigationListener(position, this, 1));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View channel = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
        Intrinsics.checkNotNull(channel);
        return new ChannelViewHolder(this, channel);
    }

    /**
     * Moves the selection and flips the selected flag on the visible old and new rows. The -1
     * checks skip the lookup when no row was or will be selected; rows not on screen take the
     * state at their next bind.
     */
    public final void setSelectedPosition(int selectedPosition) {
        int previousPosition = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView != null) {
            View view = null;
            if (previousPosition != -1) {
                RecyclerView.ViewHolder previousHolder = recyclerView.findViewHolderForAdapterPosition(previousPosition);
                View previousView = previousHolder != null ? previousHolder.itemView : null;
                if (previousView != null) {
                    previousView.setSelected(false);
                }
            }
            int currentPosition = this.selectedPosition;
            if (currentPosition != -1) {
                RecyclerView.ViewHolder currentHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
                if (currentHolder != null) {
                    view = currentHolder.itemView;
                }
                if (view != null) {
                    view.setSelected(true);
                }
            }
        }
    }

    /**
     * Stores the given list as it is, clears the selection and rebinds every row.
     */
    public final void setChannels(List<Channel> channels) {
        this.channels = channels;
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }
}
