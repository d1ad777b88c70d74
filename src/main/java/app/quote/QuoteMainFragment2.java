/*
 * Shows the quote screen for the code in MQS.currentCode: a header with code, name and tips, an
 * index bar and news child fragment, and a ViewPager whose page set depends on whether the code is
 * an A-share and, if so, whether it is of the streaming or the BMP type. onResume and
 * onCodeChanged call reloadQuotes, which either subscribes to fields 2, 3 and 4 plus 315 or 223,
 * or starts a one-off A-share request on a background thread. Incoming quotes go through
 * onQuotesReceived into quoteInfo and tipText and are forwarded to the current page and the index
 * bar. View work is routed through handler messages into onMessage, where 1000 redraws the header
 * and 1992 builds the pager or asks the current page to reload; previousMode and doStartup decide
 * when the pager is rebuilt.
 */
package app.quote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.etnet.android.MenuFragment;
import com.etnet.components.TransTextView;
import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import adapter.QuotePagerAdapter;
import alert.AlertPopupFactory;
import base.BaseFragment;
import base.BaseFragment2;
import data.AppData;
import s1.AppSettings;
import data.CodeLookup;
import feed.FeedEntry;
import feed.FeedGroup;
import feed.FeedItem;
import util.CodeFormatter;
import menu.MenuState;
import menu.QuoteSelection;
import search.SearchPopup;
import util.NameTextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class QuoteMainFragment2 extends BaseFragment implements View.OnClickListener, SearchPopup.SearchPopupListener{
	/**
	 * Localized name built from fields 2, 3 and 4, with field 315 prefixed for A-shares; an empty
	 * value makes both add-to-list listeners refuse the code and stops the code from being saved
	 * as recent.
	 */
	private String quoteInfo = ""; //行情信息
	BaseFragment2 newsFragment;
	/**
	 * Codes passed to subscribe and unsubscribe; reloadQuotes fills it with only the current code.
	 */
	private List<String> codes = new ArrayList();
	/**
	 * Text for the tips bar; null hides the bar, except for BMP A-shares, which show the realtime
	 * label instead.
	 */
	private String tipText;			//Tip信息
	/**
	 * Set by buildTipText; false (reminder type 4) leaves the tips bar unclickable.
	 */
	private boolean showTipLink;
	private List<String> fieldKeys;
	/**
	 * Fields every subscription asks for; reloadQuotes copies them into fieldKeys and adds one
	 * more.
	 */
	private String[] fieldIds = { "2", "3", "4" };
	public List<Fragment> fragments;
	public QuotePagerAdapter pagerAdapter;
	private IndexBarFragment indexBarFragment;
	private ViewPager viewPager;
	/**
	 * Index into fragments of the visible page; reset to 0 when the market changes, since page
	 * counts differ (five versus three).
	 */
	public int currentPage = 0;
	private AddPortfolioPopup addPopup;
	private PopupWindow alertPopup;
	private SearchPopup searchPopup;
	private Timer refreshTimer;
	private TimerTask refreshTask;
	/**
	 * Scales 19 by screen density and font scale, e.g. density 2.0 and font scale 1.0 give 38
	 * pixels.
	 */
	public static final int indicatorSize = (int) (19 * MQS.density * MQS.fontScale);
	public int quoteType;
	/**
	 * Lets a 1992 message rebuild the pager only once after a market switch; set to true again by
	 * onCodeChanged and onResume.
	 */
	private boolean doStartup = true;
	/**
	 * Set only when a speech request is started, so onActivityResult ignores results it did not
	 * ask for.
	 */
	private boolean voiceRequested = false;
	/**
	 * Sent to the current page before the old subscription is dropped in onCodeChanged.
	 */
	private final int codeChangedWhat = 1001;
	
	private View rootView;
	public static QuoteMainFragment2 instance;
	/**
	 * Whether the code shown before the latest change was an A-share; compared with MQS.isAShare
	 * to spot a market switch.
	 */
	private boolean previousMode;
	
	private TransTextView codeNameView ;

	//界面控件
	public static Button newsReturnButton;//返回按钮
	public static Button zoomInButton;//text增大按钮
	public static Button zoomOutButton;//text减小按钮
	public static Button snsButton;//sns按钮
	public FrameLayout newsContentFrame;

	public static RelativeLayout searchRow;//查询框栏
	public static ImageView quoteSearchIcon;//搜索按钮
	public static ImageView dualQuoteIcon;//多窗行情按钮
	public static ImageView refreshIcon;//刷新按钮
	public static ImageView alertIcon;//警报按钮
	public static ImageView addPortfolioIcon;//添加自选股按钮
	private ImageView voiceButton;//语音识别按钮
	public static TransTextView rtTipsBar;//实时信息tips
	private LinearLayout indicatorLayout;
	public static View microphoneView;
	public static TransTextView quoteUpdateDateTip;//更新时间tips
	public static TransTextView dataSourceTip;//数据源tips
	private EditText searchEdit;//行情查询框
	private TransTextView popupBackButton;
	private LinearLayout popupBar;
	private LinearLayout brokerShade;
	private RelativeLayout titleBar;
	private ImageView ahFlagIcon;

	@Override
	public void onCodeChanged(String code) {
		// Only streaming quotes hold a subscription; BMP A-shares are fetched by a one-off
		// request, so there is nothing to unsubscribe.
		if (!MQS.isAShare || MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
			unsubscribe(codes, fieldKeys);
			if (currentPageFragment != null) {
				currentPageFragment.handler.sendEmptyMessage(codeChangedWhat);
			}
		}
		// Saved before updateCodeType changes MQS.isAShare, so the 1992 handler and setupPager can
		// tell whether the market has switched.
		this.previousMode = MQS.isAShare;
		MQS.currentCode = code;
		MQS.updateCodeType();
		doStartup = true;
		// Sent before the quotes are requested, so that a BMP snapshot reaches the new page set.
		handler.sendEmptyMessage(1992);
		reloadQuotes();
	}
	
	@Override
	public void onQuotesReceived(List<FeedItem> feedItems) {
		// An empty batch changes nothing and is not forwarded.
		if (feedItems.size() == 0) {
			return;
		}
		// Cleared again at the end of onMessage, whatever message it handles.
		MQS.quoteUpdating = true;
		applyQuoteData(feedItems);
		if(currentPageFragment != null){
			currentPageFragment.handler.sendMessage(Message.obtain(currentPageFragment.handler, BaseFragment2.FEED_UPDATE, feedItems));
		}
		//update IndexBarFragment
		IndexBarFragment f = indexBarFragment;
		if(f != null){
			// The index bar gets its own copy of the list, while the page gets the original.
			f.handler.sendMessage(Message.obtain(f.handler, BaseFragment2.FEED_UPDATE, new ArrayList<FeedItem>(feedItems)));
		}
	}

	private void setupPager() {
		refreshIcon.setOnClickListener(this);
		// Mode "0" shows the manual refresh icon; BMP A-shares show it further down in any mode.
		if (AppSettings.refreshMode.equals("0")) {
			refreshIcon.setVisibility(View.VISIBLE);
		} else {
			refreshIcon.setVisibility(View.GONE);
		}

		// Switching between A-share and other codes changes the page set, so the old page index
		// could point past its end.
		if (MQS.isAShare != previousMode) {
			currentPage = 0;
			MQS.resetQuote = true;
		}

		fragments = new ArrayList<Fragment>();

		if (!MQS.isAShare){
			dualQuoteIcon.setVisibility(View.VISIBLE);
			quoteUpdateDateTip.setVisibility(View.GONE);
			dataSourceTip.setVisibility(View.VISIBLE);
			// Portfolio mode "1" sends taps to onClick, which opens AddPortfolioPopup; other modes
			// use a confirm dialog that adds to the watch list.
			if (AppSettings.portfolioMode.equals("1")) {
				addPortfolioIcon.setOnClickListener(this);
			} else {
				addPortfolioIcon.setOnClickListener(new AddWatchClickListener());
			}
			fragments.add(new QuoteOverviewPage());
			fragments.add(new QuoteChartPage());
			fragments.add(new QuoteDetailPage());
			fragments.add(new DetailQuoteFragment());
			fragments.add(new HkChartFragment());
		} else if (MQS.isAShare) {
			dualQuoteIcon.setVisibility(View.GONE);
			if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
				quoteUpdateDateTip.setVisibility(View.GONE);
				dataSourceTip.setVisibility(View.VISIBLE);
				if (AppSettings.portfolioMode.equals("1")) {
					addPortfolioIcon.setOnClickListener(this);
				} else {
					addPortfolioIcon.setOnClickListener(new AddCodeClickListener());
				}
				fragments.add(new StreamingPage());
				fragments.add(new StreamingDetailPage());
				fragments.add(new StreamingExtraPage());
			} else {
				// BMP quotes are not pushed, so the refresh icon is shown regardless of the
				// refresh mode and the update-time tip replaces the data-source tip.
				refreshIcon.setVisibility(View.VISIBLE);
				quoteUpdateDateTip.setVisibility(View.VISIBLE);
				dataSourceTip.setVisibility(View.GONE);
				addPortfolioIcon.setOnClickListener(new AddCodeClickListener());
				fragments.add(new BmpPage());
				fragments.add(new BmpDetailPage());
				fragments.add(new StreamingExtraPage());
			}
		}
		// A new adapter over the new list replaces any earlier one, so old pages are dropped when
		// the market changes.
		pagerAdapter = new QuotePagerAdapter(this, getChildFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
		viewPager.setCurrentItem(currentPage);
		// Also sets currentPageFragment, which messages and refreshes are sent to.
		updateIndicator(currentPage);
	}

	//显示搜索框
	private void setSearchVisible(boolean isVisible) {
		// Shown state swaps the title bar for the search bar, shades the screen behind it and
		// opens a fresh SearchPopup at the bottom.
		if (isVisible) {
			titleBar.setVisibility(View.GONE);
			popupBar.setVisibility(View.VISIBLE);
			brokerShade.setVisibility(View.VISIBLE);
			searchPopup = new SearchPopup(this, searchEdit, true, false);
			searchEdit.requestFocus();
			searchPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
		} else {
			titleBar.setVisibility(View.VISIBLE);
			popupBar.setVisibility(View.GONE);
			brokerShade.setVisibility(View.GONE);
			searchEdit.setText("");
			if (searchPopup != null) searchPopup.dismiss();
		}
		// Needs setupPager to have run; the current page is told that the search bar was opened or
		// closed.
		BaseFragment2 f = (BaseFragment2) fragments.get(currentPage);
		f.onSearchToggled();
	}

	/**
	 * Turns a reminder field of the form day|type|third part into tip text, or returns null when
	 * day or type is missing.
	 */
	private String buildTipText(String reminderField) {
		Resources res = MQS.resources;
		showTipLink = true;
		String tipStr = "";
		String typeStr ="";
		String dayPart = null;
		// 100 marks a day or type that was not supplied.
		int day = 100;
		int type = 100;

		if (reminderField != null && !reminderField.equals("")) {
			String[] strs = reminderField.split("\\|");
			// String.split drops trailing empty parts, so "3|2|" yields two parts and is treated
			// as missing; a non-numeric day or type throws NumberFormatException out of this
			// method.
			if (strs.length == 3) {
				dayPart = strs[0];
				if (dayPart == null || dayPart.equals("")) {
					day = 100;
				} else {
					day = Integer.valueOf(strs[0]);
				}

				String typePart = strs[1];
				if (typePart == null || typePart.equals("")) {
					type = 100;
				} else {
					type = Integer.valueOf(strs[1]);
				}
			}
		}

		if (day != 100 && type != 100) {
			switch (type) {
				case 1:
					typeStr = res.getString(R.string.reminder_exdate);
					break;
				case 2:
					typeStr = res.getString(R.string.reminder_paydate);
					break;
				case 3:
					typeStr = res.getString(R.string.reminder_dividend);
					break;
				case 4:
					typeStr = res.getString(R.string.reminder_results);
					// Results reminders leave the tips bar without a click-through.
					showTipLink = false;
					break;
				default:
					typeStr = "";
					break;
			}

			// Worked example: "3|2|x" gives day 3 and type 2, so the text is "3" followed by the
			// trading-day string and then the pay-date string, with spaces only in English.
			if (day >= 2) {
				String trandayText = res.getString(R.string.reminder_tranday);
				tipStr = day + (MQS.isLanguage("en") ? (" " + trandayText) : trandayText);
			} else if (day == 1) {
				tipStr = res.getString(R.string.reminder_nexttranday);
			} else if (day == 0) {
				tipStr = res.getString(R.string.reminder_today);
			} else if (day < 0) {
				// Any negative day uses the latest-reminder text.
				tipStr = res.getString(R.string.reminder_latest);
			}

			tipStr = MQS.isLanguage("en") ? tipStr + " " + typeStr : tipStr + typeStr;
		} else {
			return null;
		}

		return tipStr;
	}

	/**
	 * 语音识别
	 */
	private void startVoiceInput() {
		// Checks that some installed activity handles speech recognition before starting it;
		// otherwise a toast explains it cannot be used.
		PackageManager pm = MQS.activity.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			voiceRequested = true;
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, MQS.resources.getString(R.string.recognition_lanage));
			// Request code 1234 is what onActivityResult matches on.
			startActivityForResult(intent, 1234);
		} else {
			Toast.makeText(MQS.appContext, R.string.recognition_cannotUse, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Keeps currentPage and the page dots in step with swipes; scroll callbacks are not used.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
			//set current page
			currentPage = arg0;
			//update indicator
			updateIndicator(currentPage);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	};

	private void updateIndicator(int currentItem) {
		// Rebuilds one dot per page each time, the focused one at currentItem.
		indicatorLayout.removeAllViews();
		for (int i = 0; i < fragments.size(); i++){
			ImageView iv = new ImageView(MQS.activity);
			iv.setImageResource(currentItem == i ? R.drawable.page_indicator_focused
					: R.drawable.page_indicator);
			indicatorLayout.addView(iv);
		}

		// Makes the selected page the target of refresh messages, quote updates and timer ticks.
		currentPageFragment = (BaseFragment2) fragments.get(currentItem);
	}

	/**
	 * Runs before each reload so that values from the previous code are not shown for the new one.
	 */
	private void clearCodes() {
		codes.clear();
		quoteInfo = "";
		tipText = null;
	}
	
	//去除计时器
	private void cancelRefreshTimer() {
		// Cancels both task and timer and nulls them so that startRefreshTimer can be called
		// again.
		if(refreshTask != null){
			refreshTask.cancel();
			refreshTask = null;
		}
		if(refreshTimer != null){
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	//新建计时器
	private void startRefreshTimer() {
		// Creates a daemon timer and a task but does not schedule it; onResume schedules the task
		// right after this returns.
		cancelRefreshTimer();
		refreshTimer = new Timer(true);
		refreshTask = new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the timer thread, so the page is reached through its handler with
				// message 201, the same one the refresh icon sends.
				BaseFragment2 currentFragment = currentPageFragment;
				if(currentFragment != null){
					currentFragment.handler.sendEmptyMessage(201);
				}
			}
		};
	}

	//加载代码/影响因素
	public void reloadQuotes() {
		clearCodes();
		// BMP A-shares are requested once on a background thread, since network work is not done
		// on the main thread; the reply arrives through onQuotesReceived.
		if (MQS.isAShare && MQS.getAShareType() == MQS.AShare_Type.ASHARE_BMP) {
			new Thread() {
				@Override
				public void run() {
					AppData.requestAShareQuote(MQS.resources.getString(R.string.ashare_quote_name), MQS.currentCode);
				}
			}.start();
		} else {
			fieldKeys = new ArrayList<String>();
			for (String id : fieldIds) {
				fieldKeys.add(id);
			}

			if(MQS.isAShare){
				codes.add(MQS.currentCode);
				// A-shares also ask for field 315, which applyQuoteData prefixes to the name and
				// turns into a tip; other codes ask for field 223, the reminder read by
				// buildTipText.
				fieldKeys.add("315");
			}else{
				codes.add(MQS.currentCode);
				fieldKeys.add("223");
			}

			// Refresh mode "1" subscribes with type "2"; every other mode uses "1".
			if(AppSettings.refreshMode.equals("1")){
				subscribe(codes, fieldKeys, "2");
			}else{
				subscribe(codes, fieldKeys, "1");
			}
		}
	}

	//对应设置相关信息
	private void applyQuoteData(List<FeedItem> feedItems) {

		for (int j = 0; j < feedItems.size(); j++) {
			FeedItem obj = feedItems.get(j);
			if (obj instanceof FeedGroup) {
				FeedGroup codeGroup = (FeedGroup) obj;
				if (codeGroup.size() > 0) {
					for (FeedEntry entry : codeGroup.getEntries()) {
						String feedCode = entry.getCode();
						// A-share codes must match exactly; other codes are compared after
						// CodeFormatter.formatCode so that differently written forms of the same
						// code match.
						if (MQS.isAShare ? !feedCode.equals(MQS.currentCode) : !CodeFormatter.formatCode(MQS.currentCode).equals(CodeFormatter.formatCode(feedCode))) continue;
						Map<String, Object> result = entry.getFields();

						if (feedCode != null && !"".equals(feedCode)) {

							if (result.containsKey("2") || result.containsKey("3") || result.containsKey("4")) {
								// Only entries carrying a name field update the header, so
								// price-only updates leave quoteInfo and tipText as they were.
								quoteInfo = MQS.pickLocalized(result.get("2"), result.get("3"), result.get("4"));

								if (result.containsKey("315") && result.get("315") != null) {
									quoteInfo = MQS.isLanguage("en") ? (result.get("315").toString() + " " + quoteInfo) : (result.get("315").toString() + quoteInfo);
									// A later field 223 in the same entry replaces this tip.
									tipText = NameTextUtil.buildTip(result.get("315").toString());
								}
								if (result.containsKey("223") && result.get("223") != null) {
									tipText = buildTipText(result.get("223").toString());
								}

								// Header redraw (1000) and page sync (1992) are sent only when a
								// tip field arrived, not for every entry.
								if (result.containsKey("315") || result.containsKey("223")) {
									handler.sendEmptyMessage(1000);
									handler.sendEmptyMessage(1992);
								}

							}
						}
					}
				}
			}
		}
	}

	//转为语音搜索码
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// voiceRequested makes sure only a request started by
		// startVoiceInput() is handled, and only once. Only the first recognition candidate is
		// used.
		if (requestCode == 1234 && resultCode == Activity.RESULT_OK
				&& voiceRequested) {
			voiceRequested = false;
			// Only the first recognition result is used, with its spaces removed.
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String quoteCode = results.get(0);
			quoteCode = quoteCode.replaceAll("[ ]", "");
			//判斷收到的內容是否是數字
			try {
				// A numeric answer is normalised, e.g. "00700" becomes "700"; more than five
				// digits after that is treated like text.
				int i = Integer.parseInt(quoteCode);
				quoteCode = String.valueOf(i);
				if (quoteCode.length() > 5) {
					throw new Exception();
				}
			} catch (Exception e) {
				if (quoteCode != null && !quoteCode.equals("")) {

					// Text is tried as a code, then as a name, then through resolveSpelling; only
					// when the last returns nothing is the user told it was not recognised.
					String match = CodeLookup.resolveCode(quoteCode);
					if (match == null || match.equals("")) {
						match = CodeLookup.resolveName(quoteCode);
						if (match == null || match.equals("")) {
							quoteCode = CodeLookup.resolveSpelling(quoteCode);
							if (quoteCode == null || quoteCode.equals("")) {
								Toast.makeText(MQS.appContext, R.string.recognition_cannotRecoding, Toast.LENGTH_LONG).show();
								quoteCode = "";
							}
						} else {
							quoteCode = match;
						}
					} else {
						quoteCode = match;
					}
				} else {
					quoteCode ="";
				}
			}
			// An empty result leaves the current code unchanged.
			if (!quoteCode.equals("")) {
				onCodeChanged(quoteCode);
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Forgets any popup from an earlier view, since it belongs to the old view tree.
		addPopup = null;
		currentPage = 0;
		MQS.resetQuote = true;
		instance = this;
		// Inflated without a parent; the fragment framework attaches the returned view.
		rootView = inflater.inflate(R.layout.quote_main, null, false);

		bindViews();

		indexBarFragment = new IndexBarFragment();
        newsFragment = new NewsFragment();

		MQS.addChildFragment(this, R.id.indexbar_content, indexBarFragment);
        MQS.addChildFragment(this, R.id.news_content_frame, newsFragment);

		// Builds the first page set once the handler runs and this fragment is
		// MQS.currentFragment.
		handler.sendEmptyMessage(1992);
		return rootView;
	}

	/**
	 * 綁定view
	 */
	private void bindViews() {
		// Several of these views are held in static fields, so they refer to the views of the most
		// recently created instance.
		newsContentFrame = (FrameLayout) rootView.findViewById(R.id.news_content_frame);
		newsReturnButton = (Button) rootView.findViewById(R.id.news_return);
		zoomInButton = (Button) rootView.findViewById(R.id.btn_zoomin);
		zoomOutButton = (Button) rootView.findViewById(R.id.btn_zoomout);
		snsButton = (Button) rootView.findViewById(R.id.btn_sns);

		searchRow = (RelativeLayout) rootView.findViewById(R.id.search_rl);
		quoteSearchIcon = (ImageView) rootView.findViewById(R.id.quote_search);
		microphoneView = rootView.findViewById(R.id.microphone);
		alertIcon = (ImageView) rootView.findViewById(R.id.alert);
		addPortfolioIcon = (ImageView) rootView.findViewById(R.id.add_protfolio);
		dualQuoteIcon = (ImageView) rootView.findViewById(R.id.dual_quote);
		refreshIcon = (ImageView) rootView.findViewById(R.id.refresh);
		
		codeNameView = (TransTextView) rootView.findViewById(R.id.codename);
		rtTipsBar = (TransTextView) rootView.findViewById(R.id.rt_tips_bar);
		quoteUpdateDateTip = (TransTextView) rootView.findViewById(R.id.tip_quote_updateDate);
		dataSourceTip = (TransTextView) rootView.findViewById(R.id.tips_datafrometnet2);
		titleBar = (RelativeLayout) rootView.findViewById(R.id.title_bar);
		popupBar = (LinearLayout) rootView.findViewById(R.id.popup_bar);
		brokerShade = (LinearLayout) rootView.findViewById(R.id.broker_popup_shade_other);
		searchEdit = (EditText) rootView.findViewById(R.id.popup_edit);
		MQS.setupEditText(searchEdit);
		voiceButton = (ImageView) rootView.findViewById(R.id.popup_voice);
		ahFlagIcon = (ImageView) rootView.findViewById(R.id.ah_flag);

		newsContentFrame.setOnClickListener(this);
		// The news frame starts hidden; while it is hidden the alert icon is shown for non-A-share
		// codes.
		newsContentFrame.setVisibility(View.GONE);


		refreshIcon.setVisibility(View.GONE);

		final LinearLayout codeNameBar = (LinearLayout) rootView.findViewById(R.id.codename_bar);
		// Runs after layout, when the bar has a height, so the flag icon can match it: a height of
		// 100 gives a width of 108.
		codeNameBar.post(new Runnable() {
			public void run() {
				int barHeight = codeNameBar.getHeight();
				ViewGroup.LayoutParams params = ahFlagIcon.getLayoutParams();
				params.height = barHeight;
				params.width = (int) (barHeight * 1.0882353F);
				ahFlagIcon.setLayoutParams(params);
			}
		});

		popupBackButton = (TransTextView) rootView.findViewById(R.id.popup_back);

		//set initial value
		rtTipsBar.setVisibility(View.GONE);
		quoteUpdateDateTip.setVisibility(View.GONE);
		dataSourceTip.setVisibility(View.VISIBLE);

		//set listeners
		searchEdit.setOnClickListener(this);
		voiceButton.setOnClickListener(this);
		popupBackButton.setOnClickListener(this);
		brokerShade.setOnClickListener(this);
		quoteSearchIcon.setOnClickListener(this);
		microphoneView.setOnClickListener(this);
		dualQuoteIcon.setOnClickListener(this);

		indicatorLayout = (LinearLayout) rootView.findViewById(R.id.pageControl);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		// With up to five pages, keeping four off-screen pages on each side keeps every page
		// created.
		viewPager.setOffscreenPageLimit(4);
		
		codeNameView.setText(MQS.resources.getString(R.string.quote_codename));
		
		// A negative count means it has not been loaded; the alert button does nothing until it is
		// at least zero.
		if (MQS.alertCount < 0) {
			MQS.loadAlertCount();
		}
	}

	//添加股票按钮点击监听
	private class AddWatchClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MQS.activity);
			// Order of checks: no quote name means the code is invalid, then a duplicate check,
			// then the limit of 20 codes; only the confirm button of the last case adds the code.
			if (quoteInfo != null && !quoteInfo.equals("")) {
				if (!MQS.watchList.contains(MQS.currentCode)) {

					if (MQS.watchList.size() < 20) {
						builder.setTitle(MQS.resources.getString(R.string.add))
								.setMessage(MQS.resources.getString(R.string.add_confirm))
								.setCancelable(false).setPositiveButton(
								MQS.resources.getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										MQS.addWatch(MQS.currentCode, MQS.isAShare);
									}
								}).setNegativeButton(
								MQS.resources.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
									}
								});
					} else {
						builder.setTitle(null)
								.setMessage(MQS.resources.getString(R.string.max_code_reach))
								.setCancelable(false).setPositiveButton(
								MQS.resources.getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
									}
								});
					}
				} else {
					builder.setTitle(null)
							.setMessage(MQS.resources.getString(R.string.code_exist))
							.setCancelable(false).setPositiveButton(
							MQS.resources.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
								}
							});
				}
			} else {
				builder.setTitle(null)
						.setMessage(MQS.resources.getString(R.string.invalid_cannot_add))
						.setCancelable(false).setPositiveButton(
						MQS.resources.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
			}
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	private class AddCodeClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MQS.activity);
			// Same checks as AddWatchClickListener, but against the A-share watch list and adding
			// through MQS.addAShareWatch.
			if (quoteInfo != null && !quoteInfo.equals("")) {

				if (!MQS.aShareWatchList.contains(MQS.currentCode)) {

					if (MQS.aShareWatchList.size() < 20) {
						builder.setTitle(MQS.resources.getString(R.string.add))
								.setMessage(MQS.resources.getString(R.string.add_confirm))
								.setCancelable(false).setPositiveButton(
								MQS.resources.getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										MQS.addAShareWatch(MQS.currentCode);
									}
								}).setNegativeButton(
								MQS.resources.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
									}
								});
					} else {
						builder.setTitle(null)
								.setMessage(MQS.resources.getString(R.string.max_code_reach))
								.setCancelable(false).setPositiveButton(
								MQS.resources.getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
									}
								});
					}
				} else {
					builder.setTitle(null)
							.setMessage(MQS.resources.getString(R.string.code_exist))
							.setCancelable(false).setPositiveButton(
							MQS.resources.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
								}
							});
				}
			} else {
				builder.setTitle(null)
						.setMessage(MQS.resources.getString(R.string.invalid_cannot_add))
						.setCancelable(false).setPositiveButton(
						MQS.resources.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
			}
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//multi-chart获取listener
			case R.id.dual_quote:
				MQS.replaceFragment(MQS.activity, R.id.main_content, new DualQuoteFragment());
				break;
			//add to portfolio获取listener
			case R.id.add_protfolio:
				// Tapping the icon again while the popup is open closes it; otherwise the same
				// popup is reopened for the current code.
				if (addPopup != null) {
					if (addPopup.isShowing()) {
						addPopup.dismiss();
					} else {
						addPopup.open(MQS.currentCode, quoteInfo, MQS.isAShare);
					}
				} else {
					addPopup = new AddPortfolioPopup();
					addPopup.open(MQS.currentCode, quoteInfo, MQS.isAShare);
				}
				break;
			//alert获取listener
			case R.id.alert:
				// At 20 alerts a toast is shown instead; a negative count, not yet loaded, does
				// nothing.
				if (MQS.alertCount >= 20) {
					Toast.makeText(MQS.appContext, R.string.alert_msg_limit, Toast.LENGTH_SHORT).show();
				} else if (MQS.alertCount >= 0) {
					alertPopup = AlertPopupFactory.showAlertPopup(alertPopup, 0, null, MQS.currentCode, quoteInfo, null, null, 'A');
					if (alertPopup != null && alertPopup.isShowing()) {
						LinearLayout callPriceRow = (LinearLayout) alertPopup.getContentView().findViewById(R.id.tb_callprice);
						// The call-price row is shown only when quoteType is 2.
						if (quoteType == 2) {
							callPriceRow.setVisibility(View.VISIBLE);
						} else {
							callPriceRow.setVisibility(View.GONE);
						}
					}
				}
				break;
			case R.id.refresh:
				// Refreshes the index bar and sends message 201 to the current page.
				indexBarFragment.refresh();
				if (currentPageFragment != null) {
					currentPageFragment.handler.sendEmptyMessage(201);
				}
				break;
			//search获取listener
			case R.id.quote_search:
				// Registers this fragment for back presses so that back closes the search bar via
				// onBackPressed.
				host.setBackHandler(this);
				setSearchVisible(true);
				break;
			case R.id.popup_voice:
			case R.id.microphone:
				//voice listener
				startVoiceInput();
				break;
			case R.id.broker_popup_shade_other:
			case R.id.popup_back:
				setSearchVisible(false);
				break;
		}
	}

	// The menu bar's refresh button does what the Reload icon does.
	@Override
	public void refresh(String event) {
		// Sent through onClick so that both follow the same path.
		onClick(refreshIcon);
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 1000: {
				// Message 1000 redraws the header from quoteInfo and tipText set by
				// applyQuoteData.
				ahFlagIcon.setVisibility(MQS.isAShare ? View.VISIBLE : View.GONE);
				String codename = MQS.currentCode;
				if(MQS.isAShare) {
					// A-share codes lose the "SH." prefix before formatting, and the alert icon is
					// hidden for them.
					codename = CodeFormatter.formatAShareCode(codename.replace("SH.", ""));
					alertIcon.setVisibility(View.GONE);
				}else{
					codename = CodeFormatter.formatCode(codename);
					alertIcon.setVisibility(newsContentFrame.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
					alertIcon.setOnClickListener(this);
				}
				codeNameView.setText(codename + "  " + quoteInfo);
				// A code is saved as recent only once its name has loaded.
				if (!quoteInfo.equals("")) MQS.saveRecentCode(MQS.currentCode);

				//Tips
				if (tipText != null) {
					//set text
					rtTipsBar.setText(tipText);
					rtTipsBar.setVisibility(View.VISIBLE);
					//set click listener
					if(!MQS.isAShare && showTipLink){
						// Non-A-share tips that allow a link are underlined and open menu 8 on
						// sub-page 1 for the current code.
						rtTipsBar.setBottomlineText(true);
						rtTipsBar.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								MenuState.subPage = 1;
								QuoteSelection.code = MQS.currentCode;
								MenuFragment.goToMenu(8);
							}
						});
					}else{
						rtTipsBar.setBottomlineText(false);
						rtTipsBar.setOnClickListener(null);
					}
				} else {
					if( MQS.isAShare && MQS.getAShareType() == MQS.AShare_Type.ASHARE_BMP){
						rtTipsBar.setVisibility(View.VISIBLE);
						rtTipsBar.setText(MQS.resources.getString(R.string.realtime));
					}else{
						rtTipsBar.setVisibility(View.GONE);
					}
				}
			}
			break;
			case 1009:
				Toast.makeText(MQS.appContext, R.string.alert_msg_fail_add, Toast.LENGTH_SHORT).show();
				break;
			case 1010:
				Toast.makeText(MQS.appContext, R.string.alert_msg_success_add, Toast.LENGTH_SHORT).show();
				break;
			case 1011:
				Toast.makeText(MQS.appContext, R.string.alert_msg_limitnum, Toast.LENGTH_SHORT).show();
				break;
			case 1992:
				// Pages are only touched while this fragment is MQS.currentFragment. Same market:
				// the current page reloads, or the pager is built if it has none yet. Market
				// switched: the pager is rebuilt once per doStartup.
				if(MQS.currentFragment == this){
					if (previousMode == MQS.isAShare ) {
						if (currentPageFragment != null) {
							currentPageFragment.handler.sendEmptyMessage(201);
						} else{
							setupPager();
						}
					} else {
						if(doStartup){
							setupPager();
							doStartup = false;
						}
					}
				}
				break;
		}
		// Ends the update flag set by onQuotesReceived.
		MQS.quoteUpdating = false;
	}

	@Override
	public boolean onBackPressed() {
		// Always consumes the back press, then releases the back key.
		setSearchVisible(false);
		host.setBackHandler(null);
		return true;
	}

	@Override
	public void onDismiss() {
		setSearchVisible(false);
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// Turns off the quote reset flag that onCreateView and setupPager set.
		MQS.resetQuote = false;
		// Leaving the screen closes its search popup and releases the back key.
		if (searchPopup != null) searchPopup.dismiss();
		host.setBackHandler(null);
	}

	//打开页面时加载相关信息，推送
	@Override
	public void onResume() {
		super.onResume();
		doStartup = true;
		previousMode = MQS.isAShare;
		// Falls back to code "1" when no code is set.
		if(TextUtils.isEmpty(MQS.currentCode)){
			MQS.currentCode = "1";
		}
		MQS.updateCodeType();

		// Must be set before reloadQuotes so that the 1992 messages it causes are handled by this
		// fragment.
		MQS.currentFragment = this;

		// Mode "2" polls every 3 seconds, mode "3" every 5, both starting at once;
		// startRefreshTimer must run first because it creates refreshTask.
		if(AppSettings.refreshMode.equals("2")){
			startRefreshTimer();
			refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
		}else if(AppSettings.refreshMode.equals("3")){
			startRefreshTimer();
			refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
		}
		reloadQuotes();
	}

	//暂停界面后去除计时器
	@Override
	public void onPause() {
		super.onPause();
		// Only the polling modes started a timer in onResume.
		if (AppSettings.refreshMode.equals("2") || AppSettings.refreshMode.equals("3")) {
			cancelRefreshTimer();
		}

		// Drops the push subscription while hidden; onResume subscribes again through
		// reloadQuotes.
		if (!MQS.isAShare || MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
			unsubscribe(codes, fieldKeys);
		}
	}
}
