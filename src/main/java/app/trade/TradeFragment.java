/*
 * Builds a tab bar and a pager from two parallel lists filled by addPages: the ticket container,
 * then the order book. Tab clicks move the pager, and page changes mark the matching tab as
 * selected. The class passes itself to both pages as their TicketHost and TradeSession. The back
 * key goes to the page shown.
 */
package app.trade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telvezo.orderbook.OrderBookFM;
import com.telvezo.ssplus.android.R;
import com.telvezo.ticket.BidAskTicketContainer;

import java.util.ArrayList;
import java.util.List;

import base.BaseFragment;
import base.BaseFragment2;
import host.TicketHost;
import trading.TradeSession;

/**
 * The trade screen (menu 4): a tab bar over a pager whose pages get setUserVisibleHint. The first
 * page, the trade tab, is the ticket container, the second the order book; more pages are added in addPages.
 */
public class TradeFragment extends BaseFragment2 implements TicketHost, TradeSession {

	/**
	 * pages and tabs are parallel, so index i is the tab, the pager position and the page at once.
	 */
	private final List<Fragment> pages = new ArrayList<Fragment>();
	private final List<TextView> tabs = new ArrayList<TextView>();
	private ViewPager pager;

	private void addPages(LayoutInflater inflater, LinearLayout tabBar) {
		addPage(inflater, tabBar, R.string.trade_tab_ticket, BidAskTicketContainer.create(this));
		addPage(inflater, tabBar, R.string.order_book, OrderBookFM.newInstance(this));
	}

	private void addPage(LayoutInflater inflater, LinearLayout tabBar, int title, Fragment page) {
		// The size is read before the page is added, so it is the index the page is about to get;
		// the first tab moves the pager to 0 and the second to 1.
		final int position = pages.size();
		TextView tab = (TextView) inflater.inflate(R.layout.trade_tab, tabBar, false);
		tab.setText(title);
		// Clicking a tab only moves the pager; the selected state is set by onPageSelected below.
		tab.setOnClickListener(v -> pager.setCurrentItem(position));
		tabBar.addView(tab);
		tabs.add(tab);
		pages.add(page);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.trade_main, container, false);
		// The lists are emptied so a recreated view starts with its own two tabs and pages instead
		// of appending to the old ones.
		pages.clear();
		tabs.clear();
		addPages(inflater, (LinearLayout) view.findViewById(R.id.trade_tabs));
		pager = (ViewPager) view.findViewById(R.id.trade_pager);
		pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages.get(position);
			}

			@Override
			public int getCount() {
				return pages.size();
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// The page listener fires only on a change, and the pager starts at 0, so the first tab is
		// marked selected here.
		selectTab(0);
		return view;
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setSelected(i == position);
		}
	}

	@Override
	public void setTradeTabEnabled(boolean enabled) {
		// Index 0 is always the trade tab, since addPages adds it first; a disabled tab view gets
		// no clicks.
		tabs.get(0).setEnabled(enabled);
	}

	/** The back key goes to the page shown (e.g. the container closes its keypad). */
	@Override
	public boolean onBackPressed() {
		// A page that is not a BaseFragment returns false, leaving the back key to the activity.
		Fragment page = pages.get(pager.getCurrentItem());
		return page instanceof BaseFragment && ((BaseFragment) page).onBackPressed();
	}
}
