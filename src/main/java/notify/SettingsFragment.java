/*
 * Builds the settings screen. It inflates the layout, binds seven spinners (language, color,
 * plus/minus, update, portfolio, timeout, chart mode) to the values stored in AppSettings, and
 * writes all seven positions back through AppSettings.saveSettings whenever the user changes one.
 * onCreateView raises the skip flags before bindViews, so the first selection event from each
 * spinner is swallowed and is not saved as a user change. A language change also reloads language
 * resources, notifies the server when logged in, and rebuilds the screen. Password changes go
 * through ChangePasswordPresenter, whose "changePwd" responses arrive in onMsgResponse until
 * onDetach unregisters the fragment.
 */
package notify;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.etnet.android.MainActivity;
import com.etnet.android.MenuFragment;
import com.etnet.global.MQS;
import com.telvezo.nstd.msg.ChangePasswordResponse;
import com.telvezo.nstd.msg.ModSettingsRequest;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.ssplus.android.EtnetFirebaseCloudMessagingService;
import com.telvezo.ssplus.android.R;

import login.LoginHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import h3.LanguageResourceLoader;
import data.AppData;
import s1.AppSettings;
import common.AppConstants;
import u2.ChangePasswordPresenter;
import util.NameTextUtil;
import base.BaseFragment2;
import feed.FeedItem;
import trade.MessageRouter;

public class SettingsFragment extends BaseFragment2 {

    private Spinner languageSpinner;
    private Spinner colorSpinner;
    private Spinner plusAndMinusSpinner;
    private Spinner updateSpinner;

    private Button logoutButton;
    private Button disclaimerButton;

    private Spinner chartModeSpinner;

    /**
     * One-shot flags, one per spinner; each listener returns early once while its flag is true and
     * clears it, so only later selections are acted on.
     */
    boolean skipLanguageEvent;
    boolean skipColorEvent;
    boolean skipPlusMinusEvent;
    boolean skipUpdateEvent;
    boolean skipChartModeEvent;

    private Button returnButton;
    /**
     * Reused for each resource-backed spinner in turn; after bindViews it holds the timeout
     * adapter.
     */
    private ArrayAdapter<CharSequence> spinnerAdapter;

    private Button modifyPwdButton;
    View topLineView;
    /**
     * Kept from onCreateView so the disclaimer click handler can inflate its dialog body later.
     */
    private LayoutInflater inflater;
    private View rootView;

    private Spinner portfolioSpinner;
    private Spinner timeoutSpinner;
    private TextView timeoutTextView, portfolioTextView;
    /**
     * Option rows shown or hidden by setOptionsVisibility and bindViews, not the spinners
     * themselves.
     */
    private View plusAndMinusOptionView, updateOptionView, portfolioOptionView, timeoutOptionView;
    private Button removeEpidButton;
    private TextView updateTitleView;


    /**
     * show or hide the layout except language and domain
     *
     * @param visibility visibility of the logout, disclaimer and modify password buttons
     */
    private void setOptionsVisibility(int visibility) {
        // The plus/minus row depends only on MQS.showPlusMinus and ignores the visibility
        // argument, so it can appear even when logged out.
        if (MQS.showPlusMinus) {
            plusAndMinusOptionView.setVisibility(View.VISIBLE);
        } else {
            plusAndMinusOptionView.setVisibility(View.GONE);
        }

        // The update and portfolio rows need both the update options flag and a VISIBLE request;
        // any other visibility value hides them with GONE.
        if (MQS.hasUpdateOptions() && visibility == View.VISIBLE) {
            updateOptionView.setVisibility(View.VISIBLE);
            portfolioOptionView.setVisibility(View.VISIBLE);
        } else {
            updateOptionView.setVisibility(View.GONE);
            portfolioOptionView.setVisibility(View.GONE);
        }

        logoutButton.setVisibility(visibility);
        disclaimerButton.setVisibility(visibility);
        modifyPwdButton.setVisibility(visibility);
    }

    /**
     * Must run before bindViews attaches the listeners, or the flags would still be false when the
     * first selection events arrive and those events would be saved as changes.
     */
    private void skipInitialEvents() {
        // ignore the first selection event each spinner fires after its initial selection
        skipChartModeEvent = true;
        skipUpdateEvent = true;
        skipPlusMinusEvent = true;
        skipColorEvent = true;
        skipLanguageEvent = true;

        skipTimeoutEvent = true;
        skipPortfolioEvent = true;
    }

    /**
     * Created once in bindViews and kept across later bindViews calls, so its result listener is
     * registered only once.
     */
    ChangePasswordPresenter presenter;

    /**
     * Finds every view, fills the spinners from their adapters and saved settings, then attaches
     * the listeners and sets row visibility from the login state.
     */
    private void bindViews(View view) {
        languageSpinner = (Spinner) view.findViewById(R.id.setting_language);
        colorSpinner = (Spinner) view.findViewById(R.id.setting_color);
        plusAndMinusSpinner = (Spinner) view.findViewById(R.id.setting_plusandminus);
        updateSpinner = (Spinner) view.findViewById(R.id.setting_update);
        logoutButton = (Button) view.findViewById(R.id.setting_logout);
        disclaimerButton = (Button) view.findViewById(R.id.setting_disclaimer);
        modifyPwdButton = (Button) view.findViewById(R.id.btn_modifyPwd);
        updateTitleView = (TextView) view.findViewById(R.id.setting_update_title);

        portfolioSpinner = (Spinner) view.findViewById(R.id.setting_portfolio);
        timeoutSpinner = (Spinner) view.findViewById(R.id.setting_timeout);
        timeoutTextView = (TextView) view.findViewById(R.id.setting_timeout_textview);
        portfolioTextView = (TextView) view.findViewById(R.id.setting_portfolio_textview);

        chartModeSpinner = (Spinner) view.findViewById(R.id.setting_chart_mode);

        TextView versionTextView = (TextView) view.findViewById(R.id.setting_version);
        versionTextView.setText(MQS.versionName);

        // The environment details block is filled and shown only in UAT mode; the quote URL is
        // reduced to its scheme and host by extractHost.
        if(AppData.isUatMode){
            ((TextView)view.findViewById(R.id.setting_domain)).setText(AppData.domain.toUpperCase());
            ((TextView)view.findViewById(R.id.setting_companyCode)).setText(AppData.companyCode);
            ((TextView)view.findViewById(R.id.setting_quoteUrl)).setText(extractHost(AppData.quoteUrl));

            view.findViewById(R.id.setting_UATInfo).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.setting_UATInfo).setVisibility(View.GONE);
        }

        // Each spinner's item positions come from a string array resource, and those positions are
        // the values stored in AppSettings.
        spinnerAdapter = ArrayAdapter.createFromResource(MQS.currentActivity, R.array.setting_language, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_item);
        languageSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter = ArrayAdapter.createFromResource(MQS.currentActivity, R.array.setting_color, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_item);
        colorSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter = ArrayAdapter.createFromResource(MQS.currentActivity, R.array.setting_plusandminus, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_item);
        plusAndMinusSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter = ArrayAdapter.createFromResource(MQS.currentActivity, R.array.setting_update, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_item);
        updateSpinner.setAdapter(spinnerAdapter);

        spinnerAdapter = ArrayAdapter.createFromResource(MQS.currentActivity, R.array.setting_portfolio, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_item);
        portfolioSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter = ArrayAdapter.createFromResource(MQS.currentActivity, R.array.setting_timeout, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_item);
        timeoutSpinner.setAdapter(spinnerAdapter);

        topLineView = view.findViewById(R.id.top_line);

        // The second chart mode entry must contain "(": the span runs from that character to the
        // end of the string. With indexOf returning -1, setSpan would throw.
        String[] stringArray = MQS.resources.getStringArray(R.array.setting_chart_mode);
        SpannableString spannableStringPortrait = new SpannableString(stringArray[0]);
        SpannableString spannableStringLandscape = new SpannableString(stringArray[1]);

        int start = stringArray[1].indexOf("(");
        int end = stringArray[1].length();
        // AbsoluteSizeSpan with an int is in pixels, so the size is scaled by density by hand; at
        // density 2.0 the suffix is drawn at 20 px.
        spannableStringLandscape.setSpan(new AbsoluteSizeSpan((int) (10.0f * MQS.density)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Typed for SpannableString so the smaller suffix survives in the spinner.
        ArrayAdapter<SpannableString> chartModeAdapter = new ArrayAdapter<SpannableString>(MQS.currentActivity, R.layout.myspinner4portfolio,
                new SpannableString[]{spannableStringPortrait, spannableStringLandscape});
        chartModeAdapter.setDropDownViewResource(R.layout.myspinner_item);
        chartModeSpinner.setAdapter(chartModeAdapter);

        // The stored settings are numeric strings parsed into positions; a non-numeric value
        // throws NumberFormatException. Timeout is already stored as an int.
        languageSpinner.setSelection(Integer.parseInt(AppSettings.language));
        colorSpinner.setSelection(Integer.parseInt(AppSettings.color));
        updateSpinner.setSelection(Integer.parseInt(AppSettings.updateMode));
        portfolioSpinner.setSelection(Integer.parseInt(AppSettings.portfolioMode));
        plusAndMinusSpinner.setSelection(Integer.parseInt(AppSettings.plusMinusMode));
        timeoutSpinner.setSelection(AppSettings.timeout);
        chartModeSpinner.setSelection(Integer.parseInt(AppSettings.chartMode));

        removeEpidButton = (Button) view.findViewById(R.id.remove_epid);
        // The null check keeps the presenter and its listener from being replaced when bindViews
        // runs again on the same instance.
        if(presenter == null) {
            presenter = new ChangePasswordPresenter(this);
            presenter.setOnResultListener(new ChangePasswordPresenter.OnResultListener() {

                @Override
                public void onResult(int type) {
                    // Only type 0 is handled. It shows a non-cancelable dialog, and its confirm
                    // button clears the presenter's static dialogShowing flag.
                    if(type == 0) { //success

                        new AlertDialog.Builder(getActivity()).setTitle(R.string.firstlogin_message_title)
                                .setMessage(getResources().getString(R.string.changepwdviewcontroller_alert_success_chgpwd))
                                .setNegativeButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ChangePasswordPresenter.dialogShowing = false;
                                    }
                                }).setCancelable(false)
                                .show();
                    }
                }
            });
        }
        // Steps, in order: capture the previous language, apply and save the new one, clear the
        // cached names, reload language resources on a background thread, refresh the menu, tell
        // the server, rebuild the screen, and notify the messaging service with the old language.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, final int index, long arg3) {
                if (skipLanguageEvent) {
                    skipLanguageEvent = false;
                    return;
                }
                Log.e("setting_language onItemSelected", "yes");
                // Read before setLanguage changes it, because onLanguageChanged at the end needs
                // the old value.
                String previousLanguage = AppSettings.getCurrentLanguage();
                AppSettings.setLanguage(MQS.appContext, index);
                // saveSettings takes positions in the order language, color, update, plus/minus,
                // timeout, portfolio, chart mode. Every listener passes its own index in its slot
                // and reads the other six from the spinners.
                AppSettings.saveSettings(index, colorSpinner.getSelectedItemPosition(),
                        updateSpinner.getSelectedItemPosition(), plusAndMinusSpinner.getSelectedItemPosition(),
                        timeoutSpinner.getSelectedItemPosition(), portfolioSpinner.getSelectedItemPosition(),
                        chartModeSpinner.getSelectedItemPosition());
                // Cleared so names are looked up again in the new language instead of reused from
                // the cache.
                NameTextUtil.cachedNames = null;
                // The resource load runs off the UI thread and is not awaited, so the screen may
                // rebuild before it finishes.
                new Thread() {
                    @Override
                    public void run() {
                        LanguageResourceLoader.load(MQS.appContext, MQS.resourceConfig);
                    }
                }.start();

                MenuFragment.refreshMenu();

                // The server is sent the language parameter only with an active session, taking
                // the session id from AppData.sessionInfo.
                if (MQS.isLoggedIn) {
                    ModSettingsRequest settingsRequest = new ModSettingsRequest();
                    Map<String, String> settings = new HashMap<String, String>();
                    settings.put("lang", AppConstants.getLanguageParam());
                    settingsRequest.setSettings(settings);
                    settingsRequest.setSessionId(AppData.sessionInfo.get("sessionId"));

                    MessageRouter.send(settingsRequest);
                }
                // From API 24 the current activity is finished and started again, with two flags
                // set so the new instance can tell it follows a language change. Older versions
                // instead swap in a fresh SettingsFragment and refresh the UI controller.
                if(Build.VERSION.SDK_INT>=24){
                    AppSettings.languageChanged = true;
                    AppSettings.activityRestarted = true;
                    MQS.currentActivity.finish();
                    Intent intent=new Intent(MQS.appContext, MQS.currentActivity.getClass() );
                    MQS.currentActivity.startActivity( intent );
                }else {
                    MQS.replaceFragment(MQS.currentActivity,
                            R.id.main_content, new SettingsFragment());
                    // The cast assumes the hosting activity is a MainActivity.
                    MainActivity activity = (MainActivity) getActivity();
                    activity.uiController.refresh(activity);
                }
                EtnetFirebaseCloudMessagingService.onLanguageChanged(previousLanguage);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {	}
        });
        // Color, plus/minus, update, portfolio and timeout only persist the new position; nothing
        // else on screen is refreshed here.
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
                if (skipColorEvent) {
                    skipColorEvent = false;
                    return;
                }
                Log.e("setting_color onItemSelected","yes");

                AppSettings.saveSettings(languageSpinner.getSelectedItemPosition(), index,
                        updateSpinner.getSelectedItemPosition(), plusAndMinusSpinner.getSelectedItemPosition(),
                        timeoutSpinner.getSelectedItemPosition(), portfolioSpinner.getSelectedItemPosition(),
                        chartModeSpinner.getSelectedItemPosition());
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        plusAndMinusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
                if (skipPlusMinusEvent) {
                    skipPlusMinusEvent = false;
                    return;
                }
                Log.e("setting_plusandminus onItemSelected","yes");

                // Plus/minus goes in the fourth slot, after update, even though the spinners are
                // bound in a different order.
                AppSettings.saveSettings(languageSpinner.getSelectedItemPosition(), colorSpinner.getSelectedItemPosition(),
                        updateSpinner.getSelectedItemPosition(), index,
                        timeoutSpinner.getSelectedItemPosition(), portfolioSpinner.getSelectedItemPosition(),
                        chartModeSpinner.getSelectedItemPosition());
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        updateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
                if (skipUpdateEvent) {
                    skipUpdateEvent = false;
                    return;
                }

                AppSettings.saveSettings(languageSpinner.getSelectedItemPosition(), colorSpinner.getSelectedItemPosition(),
                        index, plusAndMinusSpinner.getSelectedItemPosition(),
                        timeoutSpinner.getSelectedItemPosition(), portfolioSpinner.getSelectedItemPosition(),
                        chartModeSpinner.getSelectedItemPosition());
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        portfolioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, final int index, long arg3) {
                if (skipPortfolioEvent) {
                    skipPortfolioEvent = false;
                    return;
                }

                AppSettings.saveSettings(languageSpinner.getSelectedItemPosition(), colorSpinner.getSelectedItemPosition(),
                        updateSpinner.getSelectedItemPosition(), plusAndMinusSpinner.getSelectedItemPosition(),
                        timeoutSpinner.getSelectedItemPosition(), index, chartModeSpinner.getSelectedItemPosition());
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        timeoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
                if (skipTimeoutEvent) {
                    skipTimeoutEvent = false;
                    return;
                }
                Log.e("setting_plusandminus onItemSelected","yes");

                AppSettings.saveSettings(languageSpinner.getSelectedItemPosition(), colorSpinner.getSelectedItemPosition(),
                        updateSpinner.getSelectedItemPosition(), plusAndMinusSpinner.getSelectedItemPosition(),
                        index, portfolioSpinner.getSelectedItemPosition(),
                        chartModeSpinner.getSelectedItemPosition());
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Position 0 means portrait. The mode is applied to MainActivity at once, before it is
        // saved.
        chartModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
                if (skipChartModeEvent) {
                    skipChartModeEvent = false;
                    return;
                }

                MainActivity.setPortraitChartMode(index == 0);

                AppSettings.saveSettings(languageSpinner.getSelectedItemPosition(), colorSpinner.getSelectedItemPosition(),
                        updateSpinner.getSelectedItemPosition(), plusAndMinusSpinner.getSelectedItemPosition(),
                        timeoutSpinner.getSelectedItemPosition(), portfolioSpinner.getSelectedItemPosition(), index);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // Each click inflates a new disclaimer view into a cancelable dialog; the confirm button
        // has no action beyond the dialog's default dismiss.
        disclaimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                View disclaimer = inflater.inflate(R.layout.disclaimer, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(MQS.currentActivity);
                builder.setTitle(MQS.resources.getString(R.string.setting_disclaimer))
                        .setCancelable(true).setIcon(R.drawable.ic_launcher_nstd2)
                        .setPositiveButton(MQS.resources.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setView(disclaimer);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Logout is handed entirely to LoginHelper; the fragment does not change its own
                // visible rows here.
                LoginHelper.logout();

            }
        });

        // The return button and onBackPressed both go back through MQS.goBack.
        returnButton = (Button) view.findViewById(R.id.newsContent_returnbutton);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MQS.goBack();
            }
        });

        modifyPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter's dialog is anchored to the top line view; its result comes back
                // through onMsgResponse and the listener set above.
                presenter.showDialog(true, topLineView);
            }
        });
        // Passes the hosting activity to AppSettings.removeEpid; this button is never hidden by
        // setOptionsVisibility.
        removeEpidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.removeEpid(getActivity());
            }
        });

        // These rows are looked up only after the listeners are set, but they must be assigned
        // before setOptionsVisibility runs below.
        plusAndMinusOptionView = view.findViewById(R.id.setting_plusandminus_option);

        updateOptionView = view.findViewById(R.id.setting_update_option);
        portfolioOptionView = view.findViewById(R.id.setting_portfolio_option);
        timeoutOptionView = view.findViewById(R.id.setting_timeout_option);

        // the timeout option is always hidden
        timeoutOptionView.setVisibility(View.GONE);

        // A logged-in session shows the account buttons and, where available, the update and
        // portfolio rows; otherwise they are all hidden.
        if (MQS.isLoggedIn) {
            setOptionsVisibility(View.VISIBLE);
        } else {
            setOptionsVisibility(View.GONE);
        }

    }

    /**
     * Declared here but raised with the others in skipInitialEvents.
     */
    boolean skipTimeoutEvent;
    boolean skipPortfolioEvent;

    public String extractHost(String url){

        int numOfSlash=0;
        int result =url.length();
        for(int i =0; i< url.length(); i++) {
            if (url.charAt(i) == '/') {
                numOfSlash++;
                if(numOfSlash ==3){
                    result = i;
                }
            }
        }
    return url.substring(0, result).toUpperCase();
    }

    /**
     * Empty because this screen uses no feed list; the override only satisfies the base class.
     */
    @Override
    public void onListLoaded(List<FeedItem> feedItems) {

    }

    /**
     * Handler messages are ignored on this screen.
     */
    @Override
    public void onMessageReceived(Message message) {

    }

    @Override
    protected void onMsgResponse(MsgBase msg) {
        // Only "changePwd" responses are cast and passed to the presenter; other message types are
        // ignored.
        if (msg.getMsgType().equals("changePwd")) {
            presenter.handleResponse((ChangePasswordResponse) msg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // The layout is inflated without a parent, and skipInitialEvents must precede bindViews.
        rootView = inflater.inflate(R.layout.setting, null);
        skipInitialEvents();
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops "changePwd" responses from being delivered to a detached fragment.
        MessageRouter.unregister("changePwd", this);
    }

    @Override
    public boolean onBackPressed() {
        MQS.goBack();
        return true;
    }
}
