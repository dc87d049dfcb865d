/*
 * Shows the player screens' titles in a list built in code, and starts the screen at the tapped
 * position, naming its class as this package plus the matching SCREENS entry.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the player screens by title and opens the one tapped. The screens'
 * up navigation returns here (activity_000_classes).
 */
public class MainActivity extends AppCompatActivity
{
    /** The screens' classes, opened by name, in the order of TITLES. */
    private static final String[] SCREENS = { "Audio317392", "Audio317393", "Audio317396", "Audio317809" };
    /**
     * Entries must line up with SCREENS, since one tapped position picks both the title shown and
     * the class opened.
     */
    private static final int[] TITLES = {
            R.string.Audio317392_activity_title,
            R.string.Audio317393_activity_title,
            R.string.Audio317396_activity_title,
            R.string.Audio317809_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++)
        {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent();
                // For example, position 0 opens com.E.L.I.lab.dev3939.andapps073.Audio317392; the
                // class is named by string, so the compiler does not check it, and it must match
                // an activity the app declares.
                intent.setClassName(MainActivity.this, MainActivity.class.getPackage().getName() + "." + SCREENS[position]);
                startActivity(intent);
            }
        });
        setContentView(list);
    }
}
