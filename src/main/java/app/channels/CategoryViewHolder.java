/*
 * Holds a category row's name view and sends its clicks and focus changes to the owning
 * CategoryAdapter through mode 0 listeners.
 */
package app.channels;

import android.view.View;
import android.widget.TextView;

import com.brivetor.tvplayer.mybox.R;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class CategoryViewHolder extends RecyclerView.ViewHolder {
    public final TextView categoryName;

    public CategoryViewHolder(CategoryAdapter categoryAdapter, View view) {
        super(view);
        View nameView = view.findViewById(R.id.tv_category_name);
        Intrinsics.checkNotNullExpressionValue(nameView, "findViewById(...)");
        this.categoryName = (TextView) nameView;
        // The listeners are attached once per holder, not per bind, and read the adapter position
        // when the event happens.
        view.setOnClickListener(new ItemClickListener(0, categoryAdapter, this));
        view.setOnFocusChangeListener(new ItemFocusListener(0, categoryAdapter, this));
    }
}
