/*
 * Serves a fixed list of fragments to a pager, with only the visible page moved to the resumed
 * state.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages of a screen's pager; only the page shown is resumed. Each page object has its own
 * id, so a new page set replaces the old one.
 */
public class QuotePagerAdapter extends FragmentPagerAdapter {

	private final List<Fragment> pages;

	public QuotePagerAdapter(Fragment parent, FragmentManager fm, List<Fragment> pages) {
		// Under this behaviour the pages that are not shown stop at STARTED, so a page that
		// listens for the feed only from onResume gets no pushes while it is off screen.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id goes into the fragment's tag, so keying it on the page object's identity
		// makes a new fragment at the same position get a new tag, and the one left over from an
		// old page set is not reused.
		return System.identityHashCode(pages.get(position));
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}
