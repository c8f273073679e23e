/*
 * Browses the file system from external storage and returns the tapped file's absolute path,
 * parent folder and name to the caller. show fills entries and the displayed names in step, so
 * list position i maps to entries.get(i). Tapping a folder calls show again on the same screen.
 */
package com.privanor.sendsilentmail.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privanor.sendsilentmail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a folder, from external storage on: the parent entry, the folders, then the files, each
 * group by name. A folder opens; a file finishes with SelectedFile, currDir and Filename.
 */
public class FileChooser extends ListActivity {

	/**
	 * Kept in step with the adapter's names: index i in one is index i in the other, with the
	 * parent entry first when there is one.
	 */
	private final List<File> entries = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filechoosermain);
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File dir) {
		((TextView) findViewById(R.id.path)).setText(getString(R.string.strPath) + dir.getAbsolutePath());
		entries.clear();
		List<String> names = new ArrayList<String>();
		// The root has no parent, so no parent entry is shown there.
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add(getString(R.string.parentdir));
		}
		// listFiles returns null when the folder can't be listed; the screen then shows only the
		// parent entry.
		File[] children = dir.listFiles();
		if (children != null) {
			// File sorts by path name, which within one folder amounts to sorting by name.
			Arrays.sort(children);
			// Two passes over the same sorted array: folders first, then files.
			for (boolean folders : new boolean[] {true, false}) {
				for (File child : children) {
					if (child.isDirectory() == folders) {
						entries.add(child);
						names.add(child.getName());
					}
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.row, R.id.rowtext, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = entries.get(position);
		if (file.isDirectory()) {
			show(file);
			return;
		}
		Intent result = new Intent();
		result.putExtra("SelectedFile", file.getAbsolutePath());
		result.putExtra("currDir", file.getParent());
		result.putExtra("Filename", file.getName());
		setResult(RESULT_OK, result);
		finish();
	}
}
