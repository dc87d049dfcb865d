package com.E.L.I.lab.dev3939.andapps073;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets their content and action bar title, tells them when their
 * controls can take the toolbar colours, and navigates up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells which theme family an activity uses.
     */
    public static class ThemeHelper
    {
        /**
         * True when the context's theme is of the named family. "material": a Material or
         * AppCompat theme, which defines colorPrimary. Other families are not known here.
         */
        public boolean usesTheme(Context context, String family)
        {
            // Only "material" is recognised; any other family name gives false.
            if ("material".equals(family))
            {
                TypedValue value = new TypedValue();
                // resolveAttribute returns false when the theme defines no colorPrimary, so such a
                // theme does not count as material.
                return context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Screens can look up their views in their own onCreate as soon as this base onCreate
        // returns.
        setContentView();
        // Null when the theme has no action bar; then no up arrow is shown.
        ActionBar actionBar = getSupportActionBar();
        // The up arrow and its handling in onOptionsItemSelected both depend on isParentReachable.
        if (actionBar != null && isParentReachable())
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The screens inflate their controls in onCreate after super.onCreate, so they exist only
        // now. No swatch is taken from any picture: -1 stands for none.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Sets the screen's content view; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen's views exist, with the toolbar's background and text colours, or -1
     * for none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    protected void setToolbarTitle(int titleRes)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * The screens end their onCreateOptionsMenu here. The base has no items of its own to add,
     * whatever addBaseItems says; the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            // Only the first name is used. An empty array sends the press on to the superclass.
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0)
            {
                Intent intent = new Intent();
                intent.setClassName(this, parents[0]);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent in the task to the front and
                // closes the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // This screen ends too, so back does not return to it.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fully qualified class names of the parent screens; up navigation opens the first.
     */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    /**
     * False by default, so the base shows no up arrow and ignores home.
     */
    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        // A null title becomes the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }
}
