package app.channels;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the file browser. The dialog background is dark, so the row text is drawn light
 * whatever the activity theme says.
 */
public final class FileListAdapter extends ArrayAdapter<String> {

    public FileListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.WHITE);
        }
        return view;
    }
}
