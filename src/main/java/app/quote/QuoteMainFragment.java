/*
 * Runs the quote screen. It shows a title bar with the selected code and name, child index-bar and
 * news fragments, a search popup, voice input, and a ViewPager of three pages whose set depends on
 * MQS.isAShareMode. A code from search, voice or screen opening goes into MQS.quoteCode, and
 * loadQuoteName may start a background fetch that fills the static quoteName and posts messages
 * 1000 and 1992. handleMessage then repaints the code bar and either rebuilds the pages or tells
 * the current page to update. Feed pushes in onFeedData can refresh the name and are forwarded to
 * the current page.
 */
package app.quote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.etnet.components.TransTextView;
import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.QuotePagerAdapter;
import base.BaseFragment;
import base.BaseFragment2;
import data.AppData;
import data.CodeLookup;
import feed.FeedEntry;
import feed.FeedGroup;
import feed.FeedItem;
import parser.JsonParser;
import search.SearchPopup;
import util.NameTextUtil;
import util.CodeFormatter;

public class QuoteMainFragment extends BaseFragment implements View.OnClickListener, SearchPopup.SearchPopupListener{
	/**
	 * Set in onCreateView, so it refers to the most recently created view of this fragment.
	 */
	public static QuoteMainFragment instance;
	public List<Fragment> fragments;
	private View rootView;
	public static TransTextView updateDateText,tipsBar;
	private BaseFragment2 indexFragment;
	BaseFragment2 newsFragment;
	public static Button newsReturnButton,zoomInButton,zoomOutButton,snsButton;
	public FrameLayout newsContentFrame;
	public static ImageView quoteSearchIcon,refreshIcon,addPortfolioIcon;
	/**
	 * Shared between fetch threads and bindViews; every read and write here is done while
	 * synchronized on the list itself.
	 */
	private static ArrayList<String> nameList = new ArrayList<String>();
	/**
	 * quoteName stays empty until a name is resolved; the add-to-portfolio check and
	 * recordQuoteCode both test it. A null shortName makes the A-share tips bar show the realtime
	 * text instead.
	 */
	private static String quoteName="",shortName;
	public static RelativeLayout searchBar;
	private LinearLayout pageControlBar;
	public QuotePagerAdapter pagerAdapter;
	private TransTextView codeNameView,tipsDataText;
	private final int ALERT=999;
	/**
	 * needRefresh is set in onResume and onCodeSelected and cleared after a rebuild caused by a
	 * mode change. lastMarketMode is the mode captured at resume or code selection and is compared
	 * with the live mode in setFragments and on message 1992.
	 */
	private boolean needRefresh=true,lastMarketMode;
	private RelativeLayout titleBar;
	private LinearLayout popupBar,brokerShade;
	public static HashMap<String,Object> quoteData;
	private EditText popupEdit;
	private ImageView popupVoice,ahFlag;
	private TransTextView popupBack;
	/**
	 * Lets onActivityResult ignore recognition results this fragment did not ask for.
	 */
	private boolean voiceRequested = false;
	private SearchPopup searchPopup;
    private ViewPager viewPager;
    /**
     * Kept across rebuilds so the same page reopens, unless the market mode changed.
     */
    public int pageIndex=0;
	public static View microphoneView;
	public static String currentCode;
	/**
	 * True means the name must be fetched in the background; false lets bindViews take it from the
	 * cached nameList.
	 */
	private boolean codeFromLink;
	
	/**
	 * Builds a fresh page list and adapter on every call. If the mode differs from lastMarketMode,
	 * paging restarts at 0. It needs bindViews to have run first, because it uses viewPager,
	 * tipsBar and pageControlBar.
	 */
	private void setFragments() {
		if(MQS.isAShareMode!=lastMarketMode){
			pageIndex=0;
			MQS.isQuotePageActive=true;
		}
		fragments = new ArrayList<Fragment>();
		if (!MQS.isAShareMode) {
			String quoteCount=AppData.getQuoteCount();
			// A count of "0" shows the dl15min string; any other count is appended to the
			// quotecount label.
			if(quoteCount.equals("0")){tipsBar.setText(MQS.resources.getString(R.string.dl15min));}
			else{tipsBar.setText(MQS.resources.getString(R.string.quotecount)+quoteCount);}
			fragments.add(new QuoteOverviewPage());
			fragments.add(new DetailQuoteFragment());
			fragments.add(new HkChartFragment());
		}
		else{
			// This inner test always holds here, because the else branch is only reached in
			// A-share mode.
			if(MQS.isAShareMode){
				fragments.add(new BmpPage());
		    	fragments.add(new BmpDetailPage());
		    	fragments.add(new StreamingExtraPage());
			}
		}
		pagerAdapter = new QuotePagerAdapter(this, getChildFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
		// Setting the adapter resets the pager, so the saved index is restored explicitly, and the
		// indicator also sets currentPage.
		viewPager.setCurrentItem(pageIndex);
		updatePageIndicator(pageIndex);
	}
	
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

    	@Override
    	public void onPageScrollStateChanged(int state) {
    		
    	}

    	@Override
    	public void onPageScrolled(int arg0, float arg1, int arg2) {
    		
    	}

		@Override
		public void onPageSelected(int position) {
			// Tracked so that a rebuild or a search-bar toggle acts on the visible page.
			pageIndex=position;
			updatePageIndicator(position);
		}
    };
	
	/**
	 * Showing swaps the title bar for the popup bar and shade, then creates a new SearchPopup
	 * anchored at the bottom each time. Hiding clears the text and dismisses any popup. In both
	 * cases the visible page is told through onSearchBarChanged, with a bounds check because
	 * fragments is null before the first setFragments.
	 */
	private void setUpSearchBar(boolean show) {
		if (show) {
			titleBar.setVisibility(View.GONE);
			popupBar.setVisibility(View.VISIBLE);
			brokerShade.setVisibility(View.VISIBLE);
			searchPopup = new SearchPopup(this,popupEdit,true,false);
			popupEdit.requestFocus();
			searchPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
		}
		else {
			titleBar.setVisibility(View.VISIBLE);
			popupBar.setVisibility(View.GONE);
			brokerShade.setVisibility(View.GONE);
			popupEdit.setText("");
			if (searchPopup != null) searchPopup.dismiss();
		}
		if (fragments != null && fragments.size() > pageIndex && fragments.get(pageIndex) instanceof BaseFragment2) {
			((BaseFragment2)fragments.get(pageIndex)).onSearchBarChanged();
		}
	}

	private void doVoice() {
		PackageManager pm = MQS.activity.getPackageManager(); 
	    // Looks for any installed activity that handles speech recognition; if there is none, only
	    // a toast is shown and no intent is sent.
	    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0); 
	    if (activities.size() ==0) 
	    { 
	        Toast.makeText(MQS.appContext, R.string.recognition_cannotUse,Toast.LENGTH_LONG).show();
	    }
	    else 
	    { 
	    	// Set before launching, so the later result is accepted only once.
	    	voiceRequested = true;
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, MQS.resources.getString(R.string.recognition_lanage));
			// The request code 1234 is matched in onActivityResult.
			startActivityForResult(intent, 1234); 

	    } 
	}

	/**
	 * Does nothing without a current code. Background work starts only in A-share mode or when
	 * codeFromLink is set; otherwise the name comes from the cached nameList. The placeholder text
	 * and the cleared shortName keep a stale name from showing meanwhile.
	 */
	private void loadQuoteName() {
		if(currentCode==null)return;
		if(MQS.isAShareMode || codeFromLink){
			codeNameView.setText(MQS.resources.getString(R.string.quote_codename));
			shortName=null;
			new Thread() {
                public void run() {
                	// The mode is read again inside the thread, so it may differ from the test
                	// above.
                	if (!MQS.isAShareMode) {
                		fetchQuoteInfo();
					}
					else if(MQS.isAShareMode){
						AppData.loadAShareQuoteName(MQS.resources.getString(R.string.ashare_quote_name), MQS.quoteCode);
					}
				}
			}.start();
		}
	}

	/**
	 * Builds the request from the login timestamp, the code, the language (schi for sc, otherwise
	 * chi) and feed=true. For code 5 in a non-sc language this gives
	 * "...&code=5&lang=chi&feed=true". The parsed map is stored in the static quoteData even when
	 * it is null.
	 */
	public void fetchQuoteInfo() {
		String lang = MQS.isLanguage("sc")?"schi":"chi";
		new Thread() {
			public void run() {
				String quoteRequestString =  AppData.quoteUrl + "?LOGIN_TIMESTAMP="+AppData.loginTimestamp+"&code="+MQS.quoteCode+"&lang=" + lang +"&feed=true";
				HashMap<String,Object> map= new JsonParser().parse(AppData.request(quoteRequestString).toString());
				quoteData=map;
				if(map!=null){
					// When the map is not null, it is expected to contain an "hs" entry.
					HashMap<String,String> hs=(HashMap)map.get("hs");
					if(hs.containsKey("quotecount"))AppData.setQuoteCount(hs.get("quotecount"));
					// nameList always holds exactly two entries, Chinese name then English name.
					// resolveQuoteName reads them by index 0 and 1.
					// Two fetches may overlap: each fills and reads the shared list in turn.
					synchronized (nameList) {
						nameList.clear();
						nameList.add(hs.get("name"));
						nameList.add(hs.get("nameeng"));
						resolveQuoteName();
					}
    				// The view updates are left to handleMessage: 1000 repaints the code bar, then
    				// 1992 refreshes the pages.
    				handler.sendEmptyMessage(1000);
					handler.sendEmptyMessage(1992);
				}
			}
		}.start();
	}
    
	/**
	 * Scans each non-empty FeedGroup for entries whose code equals MQS.quoteCode once both are
	 * passed through CodeFormatter.format. A name is picked only if field 2, 3 or 4 exists.
	 * Messages are posted only when key 315 is present, even if its value is null.
	 */
	private void applyQuoteDetails(List<FeedItem> data) {
		FeedGroup groupItem;
		for (FeedItem item : data) {
			if (item instanceof FeedGroup && ((FeedGroup) item).size() > 0) {
				groupItem = (FeedGroup) item;
				
				for(FeedEntry fe:groupItem.getEntries()){
					String code = fe.getCode();
					if (CodeFormatter.format(MQS.quoteCode).equals(CodeFormatter.format(code))) {
						Map<?, ?> entry=fe.getFields();
						if (code != null && !"".equals(code)
								&& (entry.containsKey("2") || entry.containsKey("3") || entry.containsKey("4"))) {
							quoteName =  MQS.pickName(entry.get("2"), entry.get("3"), entry.get("4"));
							if(entry.containsKey("315")){
								if(entry.get("315")!=null){
									String shortNameStr=entry.get("315").toString();
									// Example: field 315 "X" and picked name "Y" give "X Y" in
									// English and "XY" otherwise.
									quoteName = MQS.isLanguage("en")?shortNameStr+" "+quoteName:shortNameStr+quoteName;
									shortName=NameTextUtil.toDisplayName(shortNameStr);
								}
								handler.sendEmptyMessage(1000);
								handler.sendEmptyMessage(1992);
							}
					}
				}
			}
		}
		}
	}
	
	/**
	 * Callers hold the nameList lock. English uses the English name or "". Other languages prefer
	 * the Chinese name, then the English one, then "". For example, a Chinese name of null and an
	 * English name of "ABC" in chi give "ABC".
	 */
	private void resolveQuoteName() {
        if (nameList.size() == 0) {
            return;
        }

        String chiName = nameList.get(0);
        String engName = nameList.get(1);
        if (MQS.isLanguage("en")) {
            String s;
            if (engName == null) {
                s = "";
            } else {
                s = engName;
            }
            quoteName = s;
        } else {
        	 String s;
             if(chiName==null){
	             	if(engName==null)
	             	{
	             		s="";
	             	}
	             	else
	             	{
	             		s=engName;
	             	}
             	}else{
             		s=chiName;
                 }
             quoteName = s;
        }
    }
	
	/**
	 * Looks up every view and wires the click listeners. When a code is known and did not come
	 * from a link, the name is resolved at once from the cached nameList.
	 */
	private void bindViews(){
		newsContentFrame=(FrameLayout) rootView.findViewById(R.id.news_content_frame);
		newsReturnButton=(Button) rootView.findViewById(R.id.news_return);
		zoomInButton=(Button) rootView.findViewById(R.id.btn_zoomin);
		zoomOutButton=(Button) rootView.findViewById(R.id.btn_zoomout);
		snsButton=(Button) rootView.findViewById(R.id.btn_sns);
		searchBar=(RelativeLayout) rootView.findViewById(R.id.search_rl);
		
		quoteSearchIcon=(ImageView) rootView.findViewById(R.id.quote_search);
		microphoneView = rootView.findViewById(R.id.microphone);
		addPortfolioIcon=(ImageView) rootView.findViewById(R.id.add_protfolio);
		refreshIcon=(ImageView) rootView.findViewById(R.id.refresh);
		LinearLayout codeNameBar = (LinearLayout) rootView.findViewById(R.id.codename_bar);
		
		codeNameView = (TransTextView)rootView.findViewById(R.id.codename);
		tipsBar = (TransTextView)rootView.findViewById(R.id.rt_tips_bar);
		if (currentCode != null && !codeFromLink) {
			synchronized (nameList) {
				resolveQuoteName();
			}
			codeNameView.setText(CodeFormatter.format(currentCode)+"  "+quoteName);
		}
		tipsBar.setText("");
		updateDateText = (TransTextView)rootView.findViewById(R.id.tip_quote_updateDate);
		tipsDataText=(TransTextView)rootView.findViewById(R.id.tips_datafrometnet2);
		tipsDataText.setVisibility(View.GONE);
		
		titleBar=(RelativeLayout)rootView.findViewById(R.id.title_bar);
		popupBar=(LinearLayout)rootView.findViewById(R.id.popup_bar);
		brokerShade=(LinearLayout)rootView.findViewById(R.id.broker_popup_shade_other);
		popupEdit = (EditText)rootView.findViewById(R.id.popup_edit);
		MQS.setupEditText(popupEdit);
		popupVoice = (ImageView)rootView.findViewById(R.id.popup_voice);
		ahFlag = (ImageView) rootView.findViewById(R.id.ah_flag);
		
		newsContentFrame.setOnClickListener(this);
		newsContentFrame.setVisibility(View.GONE);

		// Posted so that it runs after layout, when getHeight is no longer 0. The flag gets the
		// bar's height and a width scaled by 74/68, so a height of 68 gives 74 and 136 gives 148.
		codeNameBar.post(new Runnable() {
			@Override
			public void run() {
				int codeNameBarHeight = codeNameBar.getHeight();
				ViewGroup.LayoutParams params = ahFlag.getLayoutParams();
				params.height = codeNameBarHeight;
				params.width = (int) (codeNameBarHeight * (74f/68f));
				ahFlag.setLayoutParams(params);
			}
		});
		
		popupBack = (TransTextView)rootView.findViewById(R.id.popup_back);
		
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		// With a limit of 2 and three pages, all pages stay alive as the user swipes.
		viewPager.setOffscreenPageLimit(2);
		
		popupEdit.setOnClickListener(this);
		popupVoice.setOnClickListener(this);
		popupBack.setOnClickListener(this);
		brokerShade.setOnClickListener(this);
		refreshIcon.setOnClickListener(this);
		quoteSearchIcon.setOnClickListener(this);
		microphoneView.setOnClickListener(this);
		addPortfolioIcon.setOnClickListener(this);

        pageControlBar = rootView.findViewById(R.id.pageControl);
	}
    /**
     * Redraws one dot per page, with the focused image at position. It also sets currentPage,
     * which onFeedData and message 1992 use; the cast needs every page to be a BaseFragment2.
     */
    private void updatePageIndicator(int position) {
        pageControlBar.removeAllViews();
        for (int i = 0; i < fragments.size(); i++) {
            ImageView imageView = new ImageView(MQS.activity);
            if (position == i) {
                imageView.setImageResource(R.drawable.page_indicator_focused);
            } else {
                imageView.setImageResource(R.drawable.page_indicator);
            }
            pageControlBar.addView(imageView);
        }
        currentPage = (BaseFragment2)fragments.get(position);
    }

	@Override
	public boolean onBackKey() {
		setUpSearchBar(false);
		host.setBackHandler(null);
		return true;
	}

	@Override
	public void onCodeSelected(String code) {
		lastMarketMode=MQS.isAShareMode;
		currentCode=code;
		MQS.quoteCode=code;
		MQS.onQuoteCodeChanged();
		if(!MQS.isAShareMode)
		{
			DetailQuoteFragment fragment=DetailQuoteFragment.instance;
			if(fragment!=null)
			{
				fragment.code=currentCode;
			}
		}
		needRefresh = true;
		codeFromLink = true;
		loadQuoteName();
		
	}

	@Override
	public void onFeedData(List<FeedItem> items) {
		// Empty pushes are ignored; the rest update the name and then go to the current page as a
		// FEED_UPDATE message carrying the list.
		if(items.size()!=0){
			applyQuoteDetails(items);
			if(currentPage != null) {
				currentPage.handler.sendMessage(Message.obtain(currentPage.handler, BaseFragment2.FEED_UPDATE, items));
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// 999: quote count alert, 1000: code and name bar, 1992: pages
		switch(msg.what){
		case ALERT:
			AlertDialog.Builder dialog=new AlertDialog.Builder(getActivity())
            .setTitle(null)
            .setMessage(getResources().getText(R.string.count_alert))
            .setCancelable(false)
            .setPositiveButton(getResources().getText(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int sumthin) {}});
			dialog.show();
			break;
		case 1000:
			ahFlag.setVisibility(MQS.isAShareMode ? View.VISIBLE : View.GONE);
			String displayCode;
			if(MQS.isAShareMode){
				displayCode = MQS.quoteCode;
				// The "SH." prefix is stripped before formatting, so "SH.600000" becomes "600000"
				// before it is passed to formatAShare.
				displayCode = displayCode.replace("SH.", "");
				displayCode = CodeFormatter.formatAShare(displayCode);
				
				if(shortName!=null)tipsBar.setText(shortName);
				else tipsBar.setText(MQS.resources.getString(R.string.realtime));
			}
			else {
				displayCode = CodeFormatter.format(MQS.quoteCode);
				String quoteCount=AppData.getQuoteCount();
				if(!quoteCount.equals("0")){tipsBar.setText(MQS.resources.getString(R.string.quotecount)+quoteCount);}
				else{tipsBar.setText(MQS.resources.getString(R.string.dl15min));}
			}
			
			codeNameView.setText(displayCode+ "  " + quoteName);
			// The code is recorded only once a name has been resolved.
			if(!quoteName.equals(""))MQS.recordQuoteCode(MQS.quoteCode);
			break;
		case 1992:
			// Acts only while this fragment is the one onResume registered as current.
			if(MQS.currentFragment==this){
				// In the same mode, an existing page gets message 201 and pages are built only if
				// there is none. After a mode change, the pager is rebuilt once per needRefresh.
				if(lastMarketMode==MQS.isAShareMode){
					if(currentPage!=null){
						currentPage.handler.sendEmptyMessage(201);
					}else{
						setFragments();
					}
				}else{
					if(needRefresh){
						setFragments();
						needRefresh = false;
					}
				}
			}
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The cases are checked in order: no name shows the invalid message, a code already in the
		// current mode's portfolio shows the exists message, fewer than 20 entries asks to confirm
		// the add, and anything else shows the limit message.
		case R.id.add_protfolio:
			AlertDialog.Builder dialog=new AlertDialog.Builder(MQS.activity);
			if(quoteName==null||quoteName.equals("")){
				dialog.setTitle(null)
				.setMessage(MQS.resources.getString(R.string.invalid_cannot_add))
				.setCancelable(false)
				.setPositiveButton(MQS.resources.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int sumthin) {}});
			}else if(MQS.getPortfolio(MQS.isAShareMode).contains(MQS.quoteCode)){
				dialog.setTitle(null)
				.setMessage(MQS.resources.getString(R.string.code_exist))
				.setCancelable(false)
				.setPositiveButton(MQS.resources.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int sumthin) {}});
			}
			else if (MQS.getPortfolio(MQS.isAShareMode).size() < 20) {
				dialog.setTitle(MQS.resources.getString(R.string.add))
				.setMessage(MQS.resources.getString(R.string.add_confirm))
				.setCancelable(false)
				.setPositiveButton(MQS.resources.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int sumthin) { MQS.addToPortfolio(MQS.quoteCode,MQS.isAShareMode); }})
				.setNegativeButton(MQS.resources.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { }});
				;
			} else {
				dialog.setTitle(null)
				.setMessage(MQS.resources.getString(R.string.max_code_reach))
				.setCancelable(false)
				.setPositiveButton(MQS.resources.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int sumthin) {}});
			}
			AlertDialog alert = dialog.create();
			alert.show();
			break;
		// Falls through, so both voice controls start recognition.
		case R.id.popup_voice:
			
		case R.id.microphone:
			doVoice();
			break;	
		case R.id.broker_popup_shade_other:
		case R.id.popup_back:
			setUpSearchBar(false);
			break;
		case R.id.quote_search:
			host.setBackHandler(this);
			setUpSearchBar(true);
			break;
		case R.id.refresh:
			// If a code is present, codeFromLink is set so that loadQuoteName fetches the name
			// again.
			indexFragment.refresh();
			if(currentCode!=null){
				codeFromLink =  true;
			}
			loadQuoteName();
			
			break;
		default:
			break;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// In A-share mode, or when showQuoteOnOpen is set, the screen opens on MQS.quoteCode and
		// consumes that one-shot flag; otherwise it starts with no code. bindViews must run before
		// the child fragments are placed and before message 1992, because setFragments needs the
		// pager.
		pageIndex=0;
		MQS.isQuotePageActive=true;
		instance = this;
		if (MQS.isAShareMode||MQS.showQuoteOnOpen) {
			currentCode = MQS.quoteCode;
			codeFromLink = true;
			MQS.showQuoteOnOpen = false;
		}
		else
		{
			currentCode = null;
			codeFromLink = false;
		}
		rootView=inflater.inflate(R.layout.quote_main,null,false);
		bindViews();
		indexFragment= MQS.showHkIndexBar?new IndexBarHkFragment():new IndexBarUsFragment();
		newsFragment=new NewsFragment();
		/* Set index, news fragment */
		MQS.replaceChildFragment(this,R.id.indexbar_content, indexFragment);
		MQS.replaceChildFragment(this,R.id.news_content_frame, newsFragment);
		loadQuoteName();
		handler.sendEmptyMessage(1992);
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MQS.isQuotePageActive=false;
	}

	@Override
	public void onDismiss() {
		setUpSearchBar(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and other request codes are ignored.
		if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
			if (!voiceRequested) {
				return;
			}
			voiceRequested = false;
			ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the top recognition result is used; its spaces are removed, so "0 0 5" becomes
			// "005".
			String strQuoteCode = thingsYouSaid.get(0);
			strQuoteCode = strQuoteCode.replaceAll("[ ]", "");
			try{
				// parseInt drops leading zeros, so "005" becomes "5". Results longer than five
				// digits, or that are not numeric at all, go to the catch, where they are treated
				// as text.
				int parsed =Integer.parseInt(strQuoteCode);
				strQuoteCode = String.valueOf(parsed);
				if(strQuoteCode.length()>5)
				{
					throw	new Exception();
				}
			} catch (Exception e) {
				if(strQuoteCode!=null && !strQuoteCode.equals(""))
				{
				   // Tries code, then name, then spelling lookup, and the first non-empty result
				   // wins. If all three fail, a toast is shown and the input is emptied.
				   String code = CodeLookup.resolveCode(strQuoteCode);
				   if ( code == null || code.equals("") ) {
						code = CodeLookup.resolveName(strQuoteCode);
						if ( code == null || code.equals("") ) {
							code = CodeLookup.resolveSpelling(strQuoteCode);
							if ( code == null || code.equals("")) {
								Toast.makeText(MQS.appContext, R.string.recognition_cannotRecoding, Toast.LENGTH_LONG).show();
								strQuoteCode = "";
							}
							else{
								strQuoteCode = code;
							}
						}
						else{
							strQuoteCode = code;
						}
					}
					else{
						strQuoteCode = code;
					}
				}
				else
				{
					strQuoteCode = "";
				}
				
			}
			// An empty code means nothing is selected.
			if (strQuoteCode.equals("")) {
				return;
			}
			onCodeSelected(strQuoteCode);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Captures the current mode for later comparison, defaults an empty code to "1" and
		// registers this fragment as current, which message 1992 checks.
		needRefresh = true;
		MQS.isQuotePageActive=true;
		lastMarketMode=MQS.isAShareMode;
		if (TextUtils.isEmpty(MQS.quoteCode)) {
			MQS.quoteCode = "1";
		}
		MQS.onQuoteCodeChanged();
		MQS.currentFragment = this;
	}

	/**
	 * Clears the active flag that onResume and onCreateView set.
	 */
	public void onPause() {
		super.onPause();
		MQS.isQuotePageActive=false;
	}
}
