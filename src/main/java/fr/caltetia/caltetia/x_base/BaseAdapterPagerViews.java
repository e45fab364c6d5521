/*
 * PagerAdapter that inflates one layout per page and recycles page views: removed pages go into a
 * pool that is drained before anything new is inflated. Each page keeps its ViewHolder as the view
 * tag. Subclasses fill that holder for the page's item through setData and setActions.
 */
package fr.caltetia.caltetia.x_base;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class BaseAdapterPagerViews<T> extends PagerAdapter {

    private ArrayList<T> pageViewsDataSet;
    private int layoutResId;

    private ArrayList<View> convertableViews;
    private LayoutInflater layoutInflater;

    protected Context context;

    public BaseAdapterPagerViews(Context context, int layoutResId, ArrayList<T> dataSet) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.convertableViews = new ArrayList<View>();
        this.layoutResId = layoutResId;
        this.pageViewsDataSet = dataSet;
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int pos) {
        View pageView;
        if (convertableViews.isEmpty()) {
            // The view is inflated without a parent because instantiateItem adds it to the pager
            // itself below.
            pageView = layoutInflater.inflate(layoutResId, null);
            pageView.setTag(new ViewHolder(pageView));
        }
        else {
            // A reused view still shows its previous page's content, so setData and setActions
            // must set every field they use.
            pageView = convertableViews.remove(0);
        }

        ViewHolder viewHolder = (ViewHolder) pageView.getTag();
        setData(viewHolder, pageViewsDataSet.get(pos), pos);
        setActions(viewHolder, pageViewsDataSet.get(pos), pos);

        parent.addView(pageView);

        return pageView;
    }

    /**
     * Called each time a page is created or reused, before it is added to the pager.
     */
    protected void setData(ViewHolder views, T item, int pos) {}

    protected void setActions(ViewHolder views, T item, int pos) {}

    @Override
    public void destroyItem(ViewGroup parent, int pos, Object object) {
        parent.removeView((View)object);
        // The detached view goes back to the pool for the next instantiateItem.
        convertableViews.add((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key returned by instantiateItem, so identity comparison
        // matches pages.
        return view == object;
    }

    @Override
    public int getCount() {
        return pageViewsDataSet.size();
    }
}
