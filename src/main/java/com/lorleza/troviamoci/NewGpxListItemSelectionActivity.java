/*
 * Lets the user browse the file system for gpx files and returns the chosen file's path to the
 * caller. The caller supplies the start directory as "START_PATH" and the heading as EXTRA_TITLE.
 * FileBrowser holds the current entries and the list adapter, and each reload goes through
 * loadDirectory with the shared currentPath, extensions and sortOrder. Tapping a directory reloads
 * the list in place. Tapping a file finishes with RESULT_OK and puts the path in "RESULT_PATH".
 */
package com.lorleza.troviamoci;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class NewGpxListItemSelectionActivity extends ListActivity
{
    private ActivityNewFileDialog.SortOrder sortOrder = ActivityNewFileDialog.SortOrder.byName;
    String currentPath;
    String[] extensions = new String[]{"gpx"};

    FileBrowser browser;

    public void onClickGoBack(View v)
    {
        this.finish();
    }
    /**
     * Flips between name and date order on each tap, then reloads the directory now shown so the
     * new order takes effect.
     */
    public void onClickLsReorder(View v)
    {
        if (sortOrder == ActivityNewFileDialog.SortOrder.byName)
            sortOrder = ActivityNewFileDialog.SortOrder.byDate;
        else
            sortOrder = ActivityNewFileDialog.SortOrder.byName;

        browser.loadDirectory(currentPath, extensions, sortOrder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_gpx_list_selection);

        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);

        currentPath = getIntent().getStringExtra("START_PATH");

        browser = new FileBrowser(this, false);

        TextView titleView = findViewById(R.id.ls_title);
        titleView.setText (title);

        // A false return from loadDirectory means the start directory could not be listed, so the
        // activity closes.
        if ( ! browser.loadDirectory(currentPath, extensions, sortOrder))
            this.finish();

        ListView lv = findViewById(android.R.id.list);
        lv.setAdapter(browser.adapter);

        // Only the start directory is checked here: if it has no entries, the list is hidden and
        // the title becomes "?".
        if (browser.entries.size() == 0)
        {
            lv.setVisibility(View.INVISIBLE);
            titleView.setText("?");
        }
        else
        {
            lv.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                FileEntry dirEntry = browser.entries.get(position);

                if (dirEntry.isDirectory)
                {
                    // the arrow entry leads up to the parent directory
                    if (dirEntry.name.equals ("⤴"))
                        currentPath = MainActivity.getParentDirectory(dirEntry.directory);
                    else
                    {
                        // Entries in the root directory get their path built by hand, so a name
                        // "sdcard" gives "/sdcard".
                        if (dirEntry.directory.equals ("/"))
                            currentPath = "/" + dirEntry.name;
                        else
                            currentPath = dirEntry.getPath();
                    }

                    if ( ! browser.loadDirectory(currentPath, extensions, sortOrder))
                        finish();
                }
                else
                {
                    String selectedPath = browser.entries.get(position).getPath();
                    // The launching intent is reused for the result, so the caller gets back its
                    // own extras plus "RESULT_PATH".
                    getIntent().putExtra("RESULT_PATH", selectedPath);
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            }
        });
    }
}
