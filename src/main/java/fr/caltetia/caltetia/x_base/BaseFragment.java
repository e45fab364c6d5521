package fr.caltetia.caltetia.x_base;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment
{
	/**
	 * Title of the fragment, shown as its page title by BaseAdapterPagerFragments
	 */
	public abstract String getTitle();
}
