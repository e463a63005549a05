/*
 * Feeds a view pager the given fragments by list position and titles each page from a fixed array
 * at that same position.
 */
package fi.landalor.sittingbreaktimer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class MyPageAdapter extends FragmentPagerAdapter {

	private static final String[] TITLES = { "Timer", "Statistics", "Settings" };
	private List<Fragment> fragments;

	public MyPageAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
		super(fragmentManager);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// A position past the three titles would throw, so the list must hold at most three
		// fragments, in title order.
		return TITLES[position];
	}
}
