/*
 * Handles taps on the file browser list. The "up" row moves to the parent directory, and a
 * readable directory is entered; both then call refresh. Any other entry dismisses the dialog and
 * passes its File to onFileChosen.
 */
package app.channels;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;

public final class FileItemClickListener implements AdapterView.OnItemClickListener {
    public final FileBrowserDialog browser;

    public FileItemClickListener(FileBrowserDialog fileBrowserDialog) {
        this.browser = fileBrowserDialog;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        File target;
        FileBrowserDialog fileBrowserDialog = this.browser;
        ArrayAdapter arrayAdapter = fileBrowserDialog.adapter;
        // The "up" row is recognised by its label text.
        if (Intrinsics.areEqual(arrayAdapter.getItem(position), ".. (上一级)")) {
            target = fileBrowserDialog.currentDir.getParentFile();
            // Without a parent there is nowhere to go, so the tap is ignored.
            if (target == null) {
                return;
            }
        } else {
            // The "up" entry shifts the file entries by one
            if (Intrinsics.areEqual(arrayAdapter.getItem(0), ".. (上一级)")) {
                // With the "up" row present, tapping row 3 selects entries index 2.
                position--;
            }
            if (position < 0) {
                return;
            }
            ArrayList entries = fileBrowserDialog.entries;
            // Ignores rows that have no matching File.
            if (position >= entries.size()) {
                return;
            }
            target = (File) entries.get(position);
            // Anything that is not a directory counts as the chosen file.
            if (!target.isDirectory()) {
                fileBrowserDialog.dialog.dismiss();
                fileBrowserDialog.onFileChosen.invoke(target);
                return;
            }
            // An unreadable directory shows a toast, and the browser stays where it is.
            if (!target.canRead()) {
                Toast.makeText(fileBrowserDialog.context, "没有权限读取此文件夹", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Both navigation cases end here, and refresh lists the new directory.
        fileBrowserDialog.currentDir = target;
        fileBrowserDialog.refresh();
    }
}
