/*
 * Scans the system root directory and external storage for files ending in .sfr, lists their
 * absolute paths and returns the chosen one to the caller as the "filename" extra with RESULT_OK.
 * The scan runs on a worker thread that fills the static SfrFileList through visitAllFiles and
 * makeSfrList, then posts the adapter and click handling to the UI thread.
 */
package com.BradeNia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.BradeNia.chipread2.R;

import java.io.File;
import java.util.Vector;

public class FilesActivity extends ListActivity {
    /**
     * Shared by every instance and filled by makeSfrList; the adapter reads it directly.
     */
    static Vector<String> SfrFileList = null;

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A list left from an earlier run is emptied and reused, so its results do not mix in.
        if( SfrFileList != null && !SfrFileList.isEmpty() )
            SfrFileList.clear();
        else
            SfrFileList = new Vector<String>();

        this.setTitle("Searching for .sfr Files...");
        // The scan runs on its own thread so that the screen stays responsive, and the list is
        // shown once it is complete.
        new Thread(new Runnable() {
            @Override
            public void run() {
                visitAllFiles(Environment.getRootDirectory());
                visitAllFiles(Environment.getExternalStorageDirectory());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayAdapter<String> fLAdapter = new ArrayAdapter<String>(FilesActivity.this, R.layout.activity_xlsfiles, R.id.label, SfrFileList);
                        FilesActivity.this.setListAdapter(fLAdapter);

                        System.out.printf(""+(fLAdapter != null)+"\n");
                        ListView list = getListView();
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent();
                                // The item is the absolute path string stored by makeSfrList.
                                String filename = (String) getListAdapter().getItem(position);
                                intent.putExtra("filename", filename);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        // Single choice mode with the first row preselected.
                        list.setItemChecked(0, true);
                        FilesActivity.this.setTitle("Select .sfr File");
                    }
                });
            }
        }).start();
    }

    public static void visitAllFiles(File dir) {
        if (dir.isDirectory()) {
            // list() returns null for unreadable directories, which are then skipped; plain files
            // go to makeSfrList.
            String[] children = dir.list();
            if( children != null )
                for (int i=0; i<children.length; i++) {
                    visitAllFiles(new File(dir, children[i]));
                }
        } else {
            makeSfrList(dir);
        }
    }

    public static void makeSfrList(File dir) {
        if (!dir.isDirectory()) {
            String FN = dir.getName();
            // Case-insensitive; a name must be longer than ".sfr" itself. SfrFileList must already
            // exist.
            if (FN.length() > 4 &&
                FN.substring(FN.length() - 4).equalsIgnoreCase(".sfr")) {
                FilesActivity.SfrFileList.add(dir.getAbsolutePath());
            }
        }
    }
}
