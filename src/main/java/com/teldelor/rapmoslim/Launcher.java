/*
 * The start screen lists titles from one string array. A tap starts the screen named at the same
 * index of a second array.
 */
package com.teldelor.rapmoslim;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: the screens by their titles; a tap opens that screen by its name.
 */
public class Launcher extends ListActivity {
    /**
     * Kept so a tap can pass the tapped title along without reading the array again.
     */
    private String[] titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titles = getResources().getStringArray(R.array.launcher_titles);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        // The two arrays are matched by position, so launcher_screens needs an entry for every
        // title.
        ActivityLauncher.launchByName(this,
                getResources().getStringArray(R.array.launcher_screens)[position], titles[position]);
    }
}
