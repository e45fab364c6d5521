/*
 * Base for fragment activities with a fixed setup order in onCreate: set the layout, bind the
 * content views into a ViewHolder, then call init, setData and setActions. Subclasses override the
 * steps they need.
 */
package fr.caltetia.caltetia.x_base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

public abstract class BaseActivity extends FragmentActivity {
    protected FragmentManager fragmentManager;

    protected ViewHolder views;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentManager = getSupportFragmentManager();
        // Returning -1 from getLayoutResId skips this step, leaving the subclass to set its own
        // content.
        if (getLayoutResId() != -1)
            setContentView(getLayoutResId());
        // linkUI must run after the layout is set so the content root already holds its views.
        linkUI();
        init();
        setData();
        setActions();
    }

    /**
     * Put all component of the layout in your ViewHolder
     */
    protected void linkUI() {
        views = new ViewHolder(findViewById(android.R.id.content));
    }

    /**
     * Initialize your components
     */
    protected void init() {}

    /**
     * Set visible data or default
     */
    protected void setData() {}

    /**
     * Set components actions
     */
    protected void setActions() {}

    @Override
    public void setContentView(View view) {
        // Content set by View rather than by resource id is re-bound here, replacing the earlier
        // ViewHolder.
        super.setContentView(view);
        linkUI();
    }

    protected abstract int getLayoutResId();
}
