/*
 * Builds a dark AlertDialog for browsing the file system, starting at external storage, and
 * picking a playlist file. The constructor places a path label above a ListView and attaches
 * FileItemClickListener. refresh rebuilds entries and the adapter's display strings for
 * currentDir. The click listener reads entries, adapter and currentDir; it either moves into a
 * directory and calls refresh, or dismisses the dialog and passes the File to onFileChosen. The
 * constructor neither calls refresh nor shows the dialog, so the list stays empty until refresh
 * runs.
 */
package app.channels;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.background.DismissClickListener;
import app.background.SelectionCallback;

import kotlin.jvm.functions.Function1;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FileBrowserDialog {
    public final Context context;
    public final Function1 onFileChosen;
    public final ListView listView;
    public final TextView pathView;
    /**
     * Files in display order. It has no entry for the "up" row, so its indexes lag the adapter
     * rows by one whenever that row is present.
     */
    public final ArrayList entries;
    /**
     * Starts at external storage. FileItemClickListener changes it before calling refresh.
     */
    public File currentDir;
    public final FileListAdapter adapter;
    public final AlertDialog dialog;

    public FileBrowserDialog(Context context, SelectionCallback selectionCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.onFileChosen = selectionCallback;
        this.listView = new ListView(context);
        this.pathView = new TextView(context);
        this.entries = new ArrayList<>();
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        Intrinsics.checkNotNullExpressionValue(externalStorageDirectory, "getExternalStorageDirectory(...)");
        this.currentDir = externalStorageDirectory;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(20, 20, 20, 20);
        linearLayout.setBackgroundColor(Color.parseColor("#222222"));
        TextView textView = this.pathView;
        textView.setTextSize(14.0f);
        textView.setTextColor(Color.LTGRAY);
        textView.setPadding(10, 10, 10, 20);
        linearLayout.addView(textView);
        // The adapter gets its own empty list; refresh fills it with label strings, not Files.
        FileListAdapter fileListAdapter = new FileListAdapter(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        this.adapter = fileListAdapter;
        ListView listView = this.listView;
        listView.setAdapter(fileListAdapter);
        listView.setDividerHeight(1);
        // Height 0 with weight 1 lets the list take all the space below the path label.
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
        // Keeps D-pad focus on the ListView itself, so the selector drawable highlights the
        // current row.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // StateListDrawable uses the first state that matches, so the empty state set, which
        // matches everything, must come last. Focused rows get the deeper blue and pressed rows
        // the lighter one.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.parseColor("#4488FF")));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#66AAFF")));
        stateListDrawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        listView.setSelector(stateListDrawable);
        listView.setDrawSelectorOnTop(false);
        linearLayout.addView(listView);
        AlertDialog alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("选择本地列表文件").setView(linearLayout).setNegativeButton("取消", new DismissClickListener(3)).create();
        this.dialog = alertDialog;
        // Attached after the dialog is built because the listener dismisses this dialog.
        listView.setOnItemClickListener(new FileItemClickListener(this));
    }

    public final void refresh() {
        this.pathView.setText("当前路径: " + this.currentDir.getAbsolutePath());
        ArrayList entries = this.entries;
        entries.clear();
        // listFiles returns null for a directory it cannot read, so entries stay empty and only
        // the "up" row can appear.
        File[] files = this.currentDir.listFiles();
        List sortedFiles = null;
        if (files != null) {
            // Keep directories and playlist files only
            ArrayList candidates = new ArrayList<>();
            for (File file : files) {
                if (file.isDirectory()) {
                    candidates.add(file);
                } else {
                    String name = file.getName();
                    // The match ignores case, so "LIST.M3U" is kept.
                    if (StringsKt.endsWith(name, ".m3u", true)) {
                        candidates.add(file);
                    } else {
                        if (StringsKt.endsWith(name, ".m3u8", true)) {
                            candidates.add(file);
                        } else {
                            if (StringsKt.endsWith(name, ".txt", true)) {
                                candidates.add(file);
                            }
                        }
                    }
                }
            }
            // Keys apply in order, so directories come first and ties are broken by lower-cased
            // name. Directory "Music" with files "b.m3u" and "A.txt" gives Music, A.txt, b.m3u.
            sortedFiles = CollectionsKt.sortedWith(candidates, ComparisonsKt.compareBy(new Function1[]{FileSortKey.DIRS_FIRST, FileSortKey.NAME_ORDER}));
        }
        if (sortedFiles != null) {
            entries.addAll(sortedFiles);
        }
        ArrayAdapter arrayAdapter = this.adapter;
        arrayAdapter.clear();
        // No "up" row at the root path or when there is no parent.
        if (!Intrinsics.areEqual(this.currentDir.getAbsolutePath(), "/") && this.currentDir.getParentFile() != null) {
            arrayAdapter.add(".. (上一级)");
        }
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            File entry = (File) it.next();
            // Each label is an icon prefix plus the name; FileItemClickListener goes by position,
            // not by this text.
            arrayAdapter.add((entry.isDirectory() ? "📁 " : "📄 ") + entry.getName());
        }
        arrayAdapter.notifyDataSetChanged();
        if (arrayAdapter.getCount() > 0) {
            // Posted so the selection and focus apply after the ListView has taken in the new
            // rows.
            this.listView.post(() -> { this.listView.setSelection(0); this.listView.requestFocus(); });
        }
    }
}
