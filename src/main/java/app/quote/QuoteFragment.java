/*
 * Runs the quote screen: it inflates the layout, binds header controls (several into static
 * fields), attaches an index-bar child and a news child, and builds a three-page ViewPager whose
 * page set depends on MQS.isAShareMode. A code is chosen on resume, from the search popup or by
 * voice, and written to MQS.currentCode. loadQuoteName then runs a background thread that posts
 * message 1000 (redraw the code and name header) and 1992 (build the pager or poke the visible
 * page) to handleMessage. Feed lists from the search popup update the display name and are
 * forwarded to the visible page. lastMode and needsRefresh together decide when the pager is
 * rebuilt.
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
import util.CodeFormatter;
import search.SearchPopup;
import util.NameTextUtil;

/**
 * Root fragment of the quote screen.
 */
public class QuoteFragment extends BaseFragment implements View.OnClickListener, SearchPopup.SearchPopupListener {
    /**
     * Static handles assigned in onCreateView and bindViews, so they always point at the most
     * recently created view of this fragment.
     */
    public static QuoteFragment instance;
    public static Button newsReturnButton, zoomInButton, zoomOutButton, snsButton;
    public static ImageView quoteSearchIcon, refreshIcon, addPortfolioIcon;
    public static TransTextView updateDateText;
    public static RelativeLayout searchBar;
    public static View microphoneView;
    public FrameLayout newsContentFrame;
    BaseFragment2 newsFragment;
    /**
     * Null until the first setupPager call and replaced with fresh page instances on every call;
     * showSearchPopup checks for null because of this.
     */
    public List<Fragment> fragments;
    public QuotePagerAdapter pagerAdapter;

    private View rootView;
    private TransTextView codeNameText, rtTipsText, dataSourceTip;
    private RelativeLayout titleBar;
    private LinearLayout popupBar, brokerShadeBar, pageIndicatorBar;
    private ViewPager viewPager;
    private BaseFragment2 indexBarFragment;
    private EditText searchEdit;
    private ImageView voiceButton;
    private ImageView ahFlagImage;
    private TransTextView popupBackText;
    private SearchPopup searchPopup;

    /**
     * Cleared by each loadQuoteName and filled only from feed field "315" in applyQuoteItems; the
     * A-share header falls back to the plain realtime string while it is null.
     */
    private String realtimeTip;
    /**
     * Written from loadQuoteName's background thread and from feed updates; while empty, the
     * add-to-portfolio button refuses the code and handleMessage does not record it as viewed.
     */
    private String codeDisplayName = "";

    /**
     * The A-share mode captured before a code is applied; message 1992 compares it with the live
     * mode to decide whether the page set must change.
     */
    private boolean lastMode;
    /**
     * Re-armed in onResume and onQuoteSelected and cleared after a mode-change rebuild, so one
     * mode switch rebuilds the pager once.
     */
    private boolean needsRefresh = true;
    /**
     * Set only when a recognizer is actually launched, so onActivityResult can tell its own result
     * apart.
     */
    private boolean awaitingVoice = false;

    /**
     * Survives pager rebuilds within the same mode, so setupPager reopens the page the user was
     * on.
     */
    public int currentPageIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts on the first page.
        currentPageIndex = 0;
        MQS.quoteActive = true;
        instance = this;
        rootView = inflater.inflate(R.layout.quote_main, null, false);
        bindViews();
        // The index bar variant is fixed at view creation; a later change to MQS.showHkIndexBar
        // takes effect only when the view is recreated.
        indexBarFragment = MQS.showHkIndexBar ? new IndexBarHkFragment() : new IndexBarUsFragment();
        newsFragment = new NewsFragment();
        // The pager is not built here; its first build happens when message 1992 arrives after
        // onResume's loadQuoteName.
        MQS.addChildFragment(this, R.id.indexbar_content, indexBarFragment);
        MQS.addChildFragment(this, R.id.news_content_frame, newsFragment);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arming here lets a mode change made while the screen was away trigger one pager
        // rebuild.
        needsRefresh = true;
        MQS.quoteActive = true;
        // lastMode is captured before applyCurrentCode, so if applying the code changes
        // MQS.isAShareMode, the following 1992 message sees the difference and rebuilds the pager.
        lastMode = MQS.isAShareMode;
        if (TextUtils.isEmpty(MQS.currentCode))
            MQS.currentCode = "1";
        MQS.applyCurrentCode();
        MQS.currentFragment = this;
        // Starts the name lookup, which also drives the pager setup through message 1992.
        loadQuoteName();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Other code reads MQS.quoteActive to see whether this screen is in the foreground, so it
        // is cleared on pause and on view teardown.
        MQS.quoteActive = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MQS.quoteActive = false;
    }

    /**
     * Must run after rootView is inflated; it looks up every view, wires this fragment as the
     * click listener and resets the header text to its placeholder.
     */
    private void bindViews() {
        newsContentFrame = rootView.findViewById(R.id.news_content_frame);
        newsReturnButton = rootView.findViewById(R.id.news_return);
        zoomInButton = rootView.findViewById(R.id.btn_zoomin);
        zoomOutButton = rootView.findViewById(R.id.btn_zoomout);
        snsButton = rootView.findViewById(R.id.btn_sns);
        searchBar = rootView.findViewById(R.id.search_rl);
        quoteSearchIcon = rootView.findViewById(R.id.quote_search);
        microphoneView = rootView.findViewById(R.id.microphone);
        addPortfolioIcon = rootView.findViewById(R.id.add_protfolio);
        refreshIcon = rootView.findViewById(R.id.refresh);
        codeNameText = rootView.findViewById(R.id.codename);
        rtTipsText = rootView.findViewById(R.id.rt_tips_bar);
        updateDateText = rootView.findViewById(R.id.tip_quote_updateDate);
        dataSourceTip = rootView.findViewById(R.id.tips_datafrometnet2);
        titleBar = rootView.findViewById(R.id.title_bar);
        popupBar = rootView.findViewById(R.id.popup_bar);
        brokerShadeBar = rootView.findViewById(R.id.broker_popup_shade_other);
        searchEdit = rootView.findViewById(R.id.popup_edit);
        // The search box gets shared configuration from MQS before any listener is attached.
        MQS.configureSearchEdit(searchEdit);
        voiceButton = rootView.findViewById(R.id.popup_voice);
        ahFlagImage = rootView.findViewById(R.id.ah_flag);
        newsContentFrame.setOnClickListener(this);
        // The news frame starts hidden; the frame is also clickable so taps on it reach onClick.
        newsContentFrame.setVisibility(View.GONE);
        final LinearLayout codeNameBar = rootView.findViewById(R.id.codename_bar);
        // Posted so it runs after layout, when getHeight returns the measured value rather than 0.
        // The flag is made as tall as the bar and its width scaled by a fixed factor, e.g. height
        // 34 gives width (int)(34 * 1.0882353) = 37.
        codeNameBar.post(() -> {
            int height = codeNameBar.getHeight();
            ViewGroup.LayoutParams params = ahFlagImage.getLayoutParams();
            params.height = height;
            params.width = (int) (height * 1.0882353f);
            ahFlagImage.setLayoutParams(params);
        });
        popupBackText = rootView.findViewById(R.id.popup_back);
        viewPager = rootView.findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps every page alive, so swiping never recreates one.
        viewPager.setOffscreenPageLimit(2);
        searchEdit.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        popupBackText.setOnClickListener(this);
        brokerShadeBar.setOnClickListener(this);
        refreshIcon.setOnClickListener(this);
        quoteSearchIcon.setOnClickListener(this);
        microphoneView.setOnClickListener(this);
        addPortfolioIcon.setOnClickListener(this);
        pageIndicatorBar = rootView.findViewById(R.id.pageControl);
        codeNameText.setText(MQS.res.getString(R.string.quote_codename));
    }

    /**
     * Rebuilds one dot per page, showing the focused drawable only at selectedIndex, and makes
     * that page currentPage, which is the target of feed updates and of message 201. selectedIndex
     * must be below fragments.size(), or get throws.
     */
    private void updatePageIndicator(int selectedIndex) {
        pageIndicatorBar.removeAllViews();
        for (int i = 0; i < fragments.size(); i++) {
            ImageView indicator = new ImageView(MQS.activity);
            indicator.setImageResource(selectedIndex == i ? R.drawable.page_indicator_focused : R.drawable.page_indicator);
            pageIndicatorBar.addView(indicator);
        }
        currentPage = (BaseFragment2) fragments.get(selectedIndex);
    }

    private void setupPager() {
        // After a mode switch the old index refers to a different page set, so the pager returns
        // to the first page and the screen is marked active again.
        if (MQS.isAShareMode != lastMode) {
            currentPageIndex = 0;
            MQS.quoteActive = true;
        }
        fragments = new ArrayList<>();
        boolean isAShare = MQS.isAShareMode;
        // The non-A-share set shows the data-source tip; the A-share set hides it and uses three
        // other page classes.
        if (!isAShare) {
            dataSourceTip.setVisibility(View.VISIBLE);
            fragments.add(new QuoteOverviewPage());
            fragments.add(new DetailQuoteFragment());
            fragments.add(new HkChartFragment());
        } else if (isAShare) {
            dataSourceTip.setVisibility(View.GONE);
            fragments.add(new BmpPage());
            fragments.add(new BmpDetailPage());
            fragments.add(new StreamingExtraPage());
        }
        // A new adapter over the new list replaces the old pages in the child fragment manager.
        pagerAdapter = new QuotePagerAdapter(this, getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(currentPageIndex);
        // Called directly so the dots and currentPage match the new pages even if no page-change
        // callback fires for the restored index.
        updatePageIndicator(currentPageIndex);
    }

    /**
     * Showing swaps the title bar for the popup bar plus a shade and creates a new SearchPopup
     * anchored at the bottom; hiding restores the title bar, clears the typed text and dismisses
     * any popup. Either way the visible page is told through onSearchPopupToggled.
     */
    private void showSearchPopup(boolean show) {
        if (show) {
            titleBar.setVisibility(View.GONE);
            popupBar.setVisibility(View.VISIBLE);
            brokerShadeBar.setVisibility(View.VISIBLE);
            searchPopup = new SearchPopup(this, searchEdit, true, false);
            searchEdit.requestFocus();
            searchPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
        } else {
            titleBar.setVisibility(View.VISIBLE);
            popupBar.setVisibility(View.GONE);
            brokerShadeBar.setVisibility(View.GONE);
            searchEdit.setText("");
            if (searchPopup != null)
                searchPopup.dismiss();
        }
        // Skips the notification before the pager exists or when the stored index is outside the
        // current list.
        if (fragments != null && fragments.size() > currentPageIndex &&
                (fragments.get(currentPageIndex) instanceof BaseFragment2)) {
            ((BaseFragment2) fragments.get(currentPageIndex)).onSearchPopupToggled();
        }
    }

    @Override
    public void onQuoteSelected(String quoteCode) {
        // Captured before applyCurrentCode for the same reason as in onResume: a code from the
        // other market then triggers one pager rebuild.
        lastMode = MQS.isAShareMode;
        MQS.currentCode = quoteCode;
        MQS.applyCurrentCode();
        needsRefresh = true;
        loadQuoteName();
    }

    @Override
    public void onQuoteListUpdated(List<FeedItem> feedItems) {
        // An empty list is ignored. Otherwise the header name is refreshed first, and then the
        // same list goes to the visible page's handler as a FEED_UPDATE message.
        if (feedItems.size() != 0) {
            applyQuoteItems(feedItems);
            BaseFragment2 currentFragment = currentPage;
            if (currentFragment != null) {
                currentFragment.pageHandler.sendMessage(Message.obtain(currentFragment.pageHandler, BaseFragment2.FEED_UPDATE, feedItems));
            }
        }
    }

    @Override
    public void onDismiss() {
        showSearchPopup(false);
    }

    /**
     * Always closes the popup, unregisters this back handler registered by the search click, and
     * reports the back press as handled.
     */
    @Override
    public boolean onBackPressed() {
        showSearchPopup(false);
        host.setBackHandler(null);
        return true;
    }

    private void startVoiceSearch() {
        // The speech intent is launched only if some installed activity can handle it; otherwise a
        // toast is shown and nothing else changes.
        PackageManager pm = MQS.activity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            awaitingVoice = true;
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, MQS.res.getString(R.string.recognition_lanage));
            // Request code 1234 is the value onActivityResult checks for.
            startActivityForResult(intent, 1234);
        } else {
            Toast.makeText(MQS.appContext, R.string.recognition_cannotUse, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // awaitingVoice drops results that arrive when no voice search was started here.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK && awaitingVoice) {
            awaitingVoice = false;
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The first recognition match is used, with spaces removed. For example "0 0 7 0 0"
            // becomes "00700", parses to 700 and is used as "700". "123456" parses, but at 6
            // characters it is rejected and handled as text.
            String quoteCode = matches.get(0).replaceAll("[ ]", "");
            try {
                int parsed = Integer.parseInt(quoteCode);
                quoteCode = String.valueOf(parsed);
                if (quoteCode.length() > 5) throw new Exception();
            } catch (Exception e) {
                // Not a plain stock number: look the spoken text up as a name
                if (quoteCode == null || quoteCode.equals("")) {
                    quoteCode = "";
                } else {
                    String lookedUp = CodeLookup.resolveCode(quoteCode);
                    if (lookedUp == null || lookedUp.equals("")) {
                        lookedUp = CodeLookup.resolveName(quoteCode);
                        if (lookedUp == null || lookedUp.equals("")) {
                            quoteCode = CodeLookup.resolveSpelling(quoteCode);
                            if (quoteCode == null || quoteCode.equals("")) {
                                Toast.makeText(MQS.appContext, R.string.recognition_cannotRecoding, Toast.LENGTH_LONG).show();
                                quoteCode = "";
                            }
                        } else {
                            quoteCode = lookedUp;
                        }
                    } else {
                        quoteCode = lookedUp;
                    }
                }
            }
            // Only a non-empty code is applied, so a failed recognition leaves the current quote
            // in place.
            if (!quoteCode.equals("")) {
                onQuoteSelected(quoteCode);
            }
        }
    }

    /**
     * Resets the header to its placeholder and clears realtimeTip, then fetches off the UI thread.
     * In HK mode the name is looked up directly and 1000 is posted. In A-share mode only
     * AppData.loadAShareQuote is called. 1992 is posted in both modes after that work.
     */
    private void loadQuoteName() {
        codeNameText.setText(MQS.res.getString(R.string.quote_codename));
        realtimeTip = null;
        new Thread() {
            @Override
            public void run() {
                if (!MQS.isAShareMode) {
                    codeDisplayName = MQS.getStockName(MQS.currentCode);
                    handler.sendEmptyMessage(1000);
                } else if (MQS.isAShareMode) {
                    AppData.loadAShareQuote(MQS.res.getString(R.string.ashare_quote_name), MQS.currentCode);
                }
                handler.sendEmptyMessage(1992);
            }
        }.start();
    }

    /**
     * Only FeedGroup items with entries are scanned. An entry is used only when its code,
     * formatted as an HK code, equals the current code formatted the same way, and it carries at
     * least one of fields "2", "3" or "4".
     */
    private void applyQuoteItems(List<FeedItem> feedItems) {
        for (FeedItem item : feedItems) {
            if (item instanceof FeedGroup) {
                FeedGroup group = (FeedGroup) item;
                int childCount = group.getSize();
                if (childCount > 0) {
                    for (FeedEntry entry : group.getEntries()) {
                        String code = entry.getCode();
                        if (!CodeFormatter.formatHkCode(MQS.currentCode).equals(CodeFormatter.formatHkCode(code))) continue;
                        Map fields = entry.getFields();
                        if (code != null && !"".equals(code) &&
                                (fields.containsKey("2") ||
                                        fields.containsKey("3") ||
                                        fields.containsKey("4"))) {
                            codeDisplayName = MQS.formatQuoteFields(
                                    fields.get("2"),
                                    fields.get("3"),
                                    fields.get("4"));
                            // The header is redrawn only when field "315" is present. Without it
                            // codeDisplayName still changes but stays unseen until the next 1000
                            // message.
                            if (fields.containsKey("315")) {
                                if (fields.get("315") != null) {
                                    String name = fields.get("315").toString();
                                    // The "315" text is prepended with a space only for English.
                                    // For example, name "Foo" and formatted "(bar)" give "Foo
                                    // (bar)" in English and "Foo(bar)" otherwise.
                                    codeDisplayName = (MQS.isLanguage("en") ? name + " " : name) + codeDisplayName;
                                    realtimeTip = NameTextUtil.toRealtimeTip(name);
                                }
                                handler.sendEmptyMessage(1000);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quote_search:
                // Registering as back handler before opening the popup lets the back key close it
                // through onBackPressed.
                host.setBackHandler(this);
                showSearchPopup(true);
                break;
            case R.id.add_protfolio:
                AlertDialog.Builder builder = new AlertDialog.Builder(MQS.activity);
                // The dialog has four outcomes. With no resolved name the code is refused. If the
                // code is already in the portfolio for the current mode, a notice is shown. With
                // fewer than 20 codes, a confirm dialog adds it. Otherwise the limit message is
                // shown, e.g. at exactly 20 codes.
                if (codeDisplayName != null && !codeDisplayName.equals("")) {
                    if (MQS.getPortfolioCodes(MQS.isAShareMode).contains(MQS.currentCode)) {
                        builder.setTitle(null).setMessage(MQS.res.getString(R.string.code_exist)).setCancelable(false).setPositiveButton(MQS.res.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    } else if (MQS.getPortfolioCodes(MQS.isAShareMode).size() < 20) {
                        builder.setTitle(MQS.res.getString(R.string.add))
                                .setMessage(MQS.res.getString(R.string.add_confirm))
                                .setCancelable(false)
                                .setPositiveButton(MQS.res.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The code is added only from the positive button, using
                                        // the mode current at the time of the click.
                                        MQS.addToPortfolio(MQS.currentCode, MQS.isAShareMode);
                                    }
                                })
                                .setNegativeButton(MQS.res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    } else {
                        builder.setTitle(null).setMessage(MQS.res.getString(R.string.max_code_reach)).setCancelable(false).setPositiveButton(MQS.res.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    }
                } else {
                    builder.setTitle(null).setMessage(MQS.res.getString(R.string.invalid_cannot_add)).setCancelable(false).setPositiveButton(MQS.res.getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
                builder.create().show();
                break;
            case R.id.refresh:
                // A refresh reloads the index bar and the name; the name reload also posts 1992,
                // which pokes the visible page.
                indexBarFragment.refresh();
                loadQuoteName();
                break;
            // Both microphone controls start the same voice search.
            case R.id.microphone:
            case R.id.popup_voice:
                startVoiceSearch();
                break;
            // The back text and the shade outside the popup both close the search popup.
            case R.id.popup_back:
            case R.id.broker_popup_shade_other:
                showSearchPopup(false);
                break;
        }
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case 1000:
                // The AH flag is shown only in A-share mode.
                ahFlagImage.setVisibility(MQS.isAShareMode ? View.VISIBLE : View.GONE);
                String symbol = MQS.currentCode;
                if (MQS.isAShareMode) {
                    // In A-share mode the "SH." prefix is removed before formatting, and the
                    // realtime tip from the feed is preferred over the generic string.
                    symbol = symbol.replace("SH.", "");
                    symbol = CodeFormatter.formatAShareCode(symbol);
                    if (realtimeTip != null)
                        rtTipsText.setText(realtimeTip);
                    else
                        rtTipsText.setText(MQS.res.getString(R.string.realtime));
                } else {
                    symbol = CodeFormatter.formatHkCode(symbol);
                }
                // The header shows the formatted symbol, two spaces, then the name, e.g. "00700  "
                // + name for an HK code.
                codeNameText.setText(symbol + "  " + codeDisplayName);
                // The code is recorded as viewed only once a name has been resolved.
                if (!codeDisplayName.equals(""))
                    MQS.recordViewedCode(MQS.currentCode);
                break;
            case 1992:
                // Ignored unless this fragment is still the one registered in MQS.currentFragment,
                // so a late message from the background thread cannot rebuild pages of a screen
                // that is no longer current.
                if (MQS.currentFragment == this) {
                    // The mode differs from the one recorded in onResume or onQuoteSelected. The
                    // pager is rebuilt once, and needsRefresh blocks further rebuilds until it is
                    // re-armed; the new mode is then recorded, so a later 1992 reloads the page.
                    if (lastMode != MQS.isAShareMode) {
                        if (needsRefresh) {
                            setupPager();
                            needsRefresh = false;
                            lastMode = MQS.isAShareMode;
                        }
                    } else {
                        // In the same mode an existing page is sent message 201; if no page has
                        // been set yet, this is the first build of the pager.
                        if (currentPage != null) {
                            currentPage.pageHandler.sendEmptyMessage(201);
                        } else {
                            setupPager();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Keeps currentPageIndex and the dots in step with swipes, so a later setupPager in the same
     * mode reopens the page the user last viewed.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentPageIndex = position;
            updatePageIndicator(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
