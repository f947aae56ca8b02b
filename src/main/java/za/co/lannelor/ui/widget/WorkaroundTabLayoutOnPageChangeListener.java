package za.co.lannelor.ui.widget;

import android.support.design.widget.TabLayout;

import java.lang.ref.WeakReference;

/**
 * Keeps a {@link TabLayout} in step with a ViewPager, in place of the listener
 * {@code setupWithViewPager} adds: besides moving the indicator while scrolling, it makes sure the
 * tab of the selected page ends up selected.
 */
public class WorkaroundTabLayoutOnPageChangeListener extends TabLayout.TabLayoutOnPageChangeListener {

	private final WeakReference<TabLayout> mTabLayoutRef;

	public WorkaroundTabLayoutOnPageChangeListener(final TabLayout tabLayout) {
		super(tabLayout);
		mTabLayoutRef = new WeakReference<>(tabLayout);
	}

	@Override
	public void onPageSelected(final int position) {
		super.onPageSelected(position);

		final TabLayout tabLayout = mTabLayoutRef.get();
		if (tabLayout != null && tabLayout.getSelectedTabPosition() != position) {
			final TabLayout.Tab tab = tabLayout.getTabAt(position);
			if (tab != null) {
				tab.select();
			}
		}
	}
}
