/*
 * Shows and edits a list of monitored stock codes kept on a server, with a name fetched for each
 * code. onResume queries the server list, handleMessage normalises it, and loadCodes fetches the
 * names in the background before the adapter shows the two parallel lists. Adding goes through
 * CodeInputPopup and an add request for one code. Rows removed in edit mode are sent in one delete
 * request when edit mode ends, and the savedCodes/savedNames backup is restored if that request
 * fails. Picking a source in the select dialog deletes every current code on the server, then
 * applySelection refills the list from the watch list or the IQ portfolio and uploads it; executor
 * tasks only send handler messages or post runnables, so the lists change in handleMessage, posted
 * runnables and UI listeners.
 */
package notify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import base.BaseFragment2;
import data.AppData;
import feed.FeedItem;
import parser.JsonParser;
import util.CodeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment class for monitor list
 *
 */
public class NotifyCombinationFragment extends BaseFragment2 {
    private View rootView;
    private LayoutInflater inflater;
    private CodeListAdapter adapter;
    /**
     * Display names parallel to codes, index for index; the adapter sets row text only while both
     * lists have the same size.
     */
    private ArrayList<String> codeNames;
    private EditText codeEdit;

    private Button addButton;
    private Button editButton;
    private Button selectButton;
    private Button returnButton;
    private ListView listView; // 监控列表
    /**
     * Holds "whichSelect", the item index last applied through the select dialog; it is written in
     * the msgApplied case of handleMessage.
     */
    private SharedPreferences prefs;
    /**
     * The popup currently shown; confirmListener dismisses it, so it must be assigned before that
     * listener can run, which the add button does.
     */
    CodeInputPopup codeDialog;
    /**
     * Set by initRequestParams; applySelection passes it with authParams to fetchCodes, which
     * appends authParams after its own query, so authParams starts with &.
     */
    String syncTitle;//同步持股列表接口
    String authParams;//用户信息

    /**
     * Built once at construction with the uid held at that moment; callers append a
     * comma-separated code list after stock=, e.g. stock=5,700.
     */
    String deleteUrl = MQS.resources.getString(R.string.monitor_del) + "?pid=" + MQS.pid
            + "&uid=" + AppData.uid + "&stock=";
    /**
     * Same shape as deleteUrl; the popup path appends one integer code, addCodes a comma-separated
     * list.
     */
    String addUrl = MQS.resources.getString(R.string.monitor_add) + "?pid=" + MQS.pid
            + "&uid=" + AppData.uid + "&stock=";

    public NotifyCombinationFragment() {
        super();
    }

    /**
     * init the request parameters
     */
    private void initRequestParams() {
        syncTitle = MQS.resources.getString(R.string.sync_porfolio);
        authParams = "&uid=" + AppData.uid + "&token=" + AppData.token;
    }

    /**
     * init views
     *
     * @param view
     */
    private void initViews(View view) {
        // Item 0 is the portfolio and item 1 the IQ portfolio, present only when
        // MQS.hasIqPortfolio(); these positions are the index that applySelection later receives.
        if(MQS.hasIqPortfolio()){
            menuItems = new String[]{MQS.resources.getString(R.string.menu_portfolio),MQS.resources.getString(R.string.notification_iq_oirftolio)};
        }else{
            menuItems = new String[]{MQS.resources.getString(R.string.menu_portfolio)};
        }
        prefs = MQS.context.getSharedPreferences("WitchSElect", Context.MODE_PRIVATE);
        // inflater must already be set, which onCreateView does before calling initViews.
        adapter = new CodeListAdapter(inflater);

        listView = view.findViewById(R.id.list);
        returnButton = view.findViewById(R.id.returnbutton);
        editButton = view.findViewById(R.id.editor);
        addButton = view.findViewById(R.id.add);
        selectButton = view.findViewById(R.id.inadd);

        // Entering edit mode clears deletedCodes and redraws rows with their delete buttons;
        // leaving it sends every row removed meanwhile in one delete request, with index -1 so
        // that msgApplied only updates the backup.
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editMode = !editMode;
                if (editMode) {
                    editButton.setText(MQS.resources.getString(R.string.alert_done));
                    deletedCodes.clear();
                    // 通知监控数据发生变化
                    adapter.notifyDataSetChanged();
                } else {
                    editButton.setText(MQS.resources.getString(R.string.notification_edit));
                    // 删除数据
                    deleteCodes(deletedCodes, -1);
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup per click; its constructor also points the codeEdit field at this
                // popup's input field, which confirmListener reads.
                codeDialog = new CodeInputPopup(MQS.activity, confirmListener); // 添加监控代码dialog
                codeDialog.showAtLocation(listView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (prefs != null) {
                    selectedIndex = prefs.getInt("whichSelect", 0);
                }
                // The stored index, default 0, decides the checked item; a value of -1 checks item
                // 1, e.g. a stored 0 checks the portfolio.
                int checkedItem = selectedIndex == -1 ? 1 : selectedIndex;
                new AlertDialog.Builder(MQS.activity)
                        .setTitle(null)
                        .setSingleChoiceItems(menuItems, checkedItem, new DialogInterface.OnClickListener() {
                            // Picking an item opens a confirmation and closes this list;
                            // confirming clears the server list before the chosen source is
                            // loaded.
                            public void onClick(DialogInterface dialog, final int which) {
                                new AlertDialog.Builder(MQS.activity)
                                        .setTitle(R.string.checkversion_title)
                                        .setMessage(R.string.alert_msg)
                                        .setPositiveButton(R.string.confirm,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        handler.sendEmptyMessage(1); //显示等待提示框
                                                        // Sends every current code for deletion with which
                                                        // as index; on success msgApplied calls
                                                        // applySelection(which) and stores which, and on
                                                        // failure msgRestore restores the backup and shows
                                                        // the failure toast.
                                                        deleteCodes(codes, which); // 清空服务器存储的监控列表；

                                                    }
                                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    // Cancel leaves the list and the stored choice unchanged.
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).show();
                                dialog.dismiss();
                            }
                        }).setCancelable(true).show();
            }
        });
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MQS.replaceFragment(MQS.activity, R.id.main_content, new NotifyMainFragment());
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * confirm listener
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismissing first means both the save and close buttons, which share this listener,
            // close the popup; only alert_save does more.
            codeDialog.dismiss();
            switch (v.getId()) {
                case R.id.alert_save:
                    // Input is checked for being empty, then for more than five characters, e.g.
                    // 123456 is rejected with code_bad while 00700 passes.
                    String input = codeEdit.getText().toString().trim();
                    if (input == null || input.length() == 0) {
                        Toast.makeText(MQS.activity, MQS.resources.getString(R.string.code_empty), Toast.LENGTH_LONG).show();
                    } else {
                        if (input.length() > 5) {
                            Toast.makeText(MQS.activity, MQS.resources.getString(R.string.code_bad), Toast.LENGTH_LONG).show();
                        } else {
                            // Leading zeros drop out here, e.g. 00700 becomes 700, the form that
                            // is sent to the server and later stored in codes.
                            final int code = Integer.parseInt(input);
                            boolean isListed = false;
                            // Codes are compared as integers, so 0700 and 700 count as the same
                            // code.
                            for (String s : codes) {
                                if (Integer.parseInt(s) == code) {
                                    isListed = true;
                                    break;
                                }
                            }
                            if (isListed) {
                                Toast.makeText(MQS.activity, MQS.resources.getString(R.string.notification_haved_code), Toast.LENGTH_LONG).show();
                            } else {

                                // The request runs on the executor; its reply comes back as
                                // msgAddResult with the code in arg1 and the response in obj, or
                                // as msgNoResponse when the response is empty.
                                MQS.executor.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 发送通知，显示等待提示框
                                        handler.sendEmptyMessage(1);

                                        // 添加代码到监控表
                                        String s = AppData.request(addUrl + code);
                                        Message msg = new Message();
                                        if (s == null || s.equals("")) {
                                            handler.sendEmptyMessage(msgNoResponse);
                                        } else {
                                            msg.arg1 = code; // 传递上面方法的参数
                                            msg.obj = s;
                                            msg.what = msgAddResult;
                                            handler.sendMessage(msg);
                                        }
                                    }
                                });

                            }
                        }
                    }
                    break;
            }
        }

    };

    /**
     * 显示监控代码输入框，添加监控代码
     */
    public class CodeInputPopup extends PopupWindow {
        private View dialogView; // the alert dialog
        private Button saveButton;
        private Button closeButton;

        /**
         * Inflates alert_dialog, points codeEdit at its code field and wires both buttons to
         * itemsOnClick; the popup is full width, focusable so the field can take input, and slides
         * in with AnimBottom.
         */
        public CodeInputPopup(Activity activity, View.OnClickListener itemsOnClick) {
            super(activity);
            LayoutInflater inflaterDl = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = inflaterDl.inflate(R.layout.alert_dialog, null);
            codeEdit = (EditText) dialogView.findViewById(R.id.ed_code);
            saveButton = (Button) dialogView.findViewById(R.id.alert_save);
            closeButton = (Button) dialogView.findViewById(R.id.alert_close);
            // A view keeps a single click listener, so this dismiss-only listener is replaced
            // below and the close button then relies on itemsOnClick to dismiss.
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
            // 设置按钮监听
            saveButton.setOnClickListener(itemsOnClick);
            closeButton.setOnClickListener(itemsOnClick);
            // 设置弹出框的视图
            this.setContentView(dialogView);
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setFocusable(true);
            this.setAnimationStyle(R.style.AnimBottom);
            ColorDrawable dw = new ColorDrawable(0xB0000000);
            this.setBackgroundDrawable(dw);
            // Consumes every touch on the content view and dismisses the popup on a release above
            // the top edge of pop_layout.
            dialogView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int height = dialogView.findViewById(R.id.pop_layout).getTop();
                    int y = (int) event.getY();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (y < height) {
                            dismiss();
                        }
                    }
                    return true;
                }
            });
        }

    }

    // 全部的代码数据
    ArrayList<String> codes = new ArrayList<String>();
    // 用于保存监控的股票代码
    List<String> codeList = new ArrayList<String>();
    // 是否为编辑样式
    private boolean editMode = false;
    // 选择器里面被选择的菜单
    int selectedIndex = 0;
    /**
     * Filled in initViews; its positions are the select dialog's item indices.
     */
    String[] menuItems;
    // 需要本地删除的监控代码
    private ArrayList<String> deletedCodes = new ArrayList<String>();
    // 请求添加列表后是否重新刷新列表
    private boolean skipRefresh = false;
    /**
     * Used in handleMessage; the executor tasks create their own JsonParser.
     */
    JsonParser jsonParser = new JsonParser();

    /**
     * Message ids 1 and 2 show and hide the progress dialog.
     */
    private final int msgLoaded = 1000;
    private final int msgSelectResult = 1001;
    private final int msgFailure = 1002;
    private final int msgSuccess = 1003;
    private final int msgRestore = 1004;
    private final int msgApplied = 1005;
    private final int msgClear = 1006;
    private final int msgRefresh = 1007;
    private final int msgFetchCodes = 1008;
    private final int msgNoResponse = 1009;
    private final int msgAddResult = 1010;
    private final int msgEmpty = 1011;
    /**
     * Nothing here reacts to feed updates; the list changes only through the requests in this
     * class.
     */
    @Override
    public void onFeedUpdate(List<FeedItem> items) {

    }

    /**
     * Dispatches on msg.what: ids 1 and 2 drive the progress dialog and the others carry request
     * outcomes, and the request chains end by hiding the dialog directly or through msgFailure,
     * msgSuccess, msgEmpty or msgLoaded.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:// 显示等待提示框
                progressDialog = new ProgressDialog(MQS.activity);
                // Cancelable, so the user can close the dialog before the request completes.
                progressDialog.setCancelable(true);
                progressDialog.setMessage(MQS.resources.getString(R.string.notification_update));
                progressDialog.show();
                break;
            case 2:// 隐藏等待提示框
                // Dismiss errors are swallowed and the reference is nulled, so a second 2 does
                // nothing.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                }
                break;
            // The backup taken here is what msgRestore restores, so after each completed load a
            // failed delete returns to the list as last loaded.
            case msgLoaded:// 列表数据加载完毕
                handler.sendEmptyMessage(2);
                if (!savedCodes.isEmpty()) {
                    savedCodes.clear();
                }
                if (!savedNames.isEmpty()) {
                    savedNames.clear();
                }
                // 备份当前列表数据
                savedCodes.addAll(codes);
                savedNames.addAll(codeNames);

                adapter.notifyDataSetChanged();
                break;
            case msgSelectResult:// 已经读取到监控代码
                String selectedResult = (String) msg.obj;
                HashMap<String, Object> selectedData = jsonParser.parseResult(selectedResult);
                if (selectedData == null || selectedData.size() <= 0) {
                    handler.sendEmptyMessage(2);
                    break;
                }
                // Only resultCode 0 counts as success; an empty parse, another code or no usable
                // codes end by only hiding the progress dialog.
                String hasResult = selectedData.get("resultCode").toString();
                if (hasResult != null && hasResult.equals("0")) {
                    ArrayList<String> data = (ArrayList<String>) selectedData.get("result");
                    codes.clear();
                    // Each entry is normalised with Integer.valueOf, e.g. 00700 becomes 700;
                    // duplicates after that, such as 0700 and 700, are kept once, and entries that
                    // are not numbers are skipped with a stack trace.
                    for (String code : data) {
                        try {
                            code = "" + Integer.valueOf(code);
                            if (!codes.contains(code)) {//判断是否添加过
                                codes.add(code);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    if (codes != null && codes.size() > 0) {
                        // codes itself is passed; loadCodes copies it before clearing, and the
                        // break skips hiding the dialog because msgLoaded hides it later.
                        loadCodes(codes);//加载列表数据
                        break;
                    }
                }
                handler.sendEmptyMessage(2);
                break;

            case msgFailure:// 请求失败
                handler.sendEmptyMessage(2);
                Toast.makeText(MQS.activity, R.string.notification_failure, Toast.LENGTH_LONG).show();
                break;

            case msgSuccess:// 请求成功
                handler.sendEmptyMessage(2);
                Toast.makeText(MQS.activity, R.string.notification_success, Toast.LENGTH_LONG).show();
                break;

            case msgRestore:// 还原数据
                // Every msgRestore in this class is sent with sendEmptyMessage, so arg1 is 0 and
                // the backups are always copied back as new lists, e.g. rows removed in edit mode
                // reappear, before the failure toast.
                if (msg.arg1 == 0) {
                    codes = (ArrayList<String>) savedCodes.clone();
                    codeNames = (ArrayList<String>) savedNames.clone();
                    adapter.notifyDataSetChanged();
                }
                handler.sendEmptyMessage(msgFailure);
                break;
            case msgApplied:// 应用成功后，返回结果

                int type = msg.arg1;
                // -1 marks an edit-mode delete; any other value is the select dialog's item index.
                if (type == -1) {
                    deletedCodes.clear();
                    // The server dropped them: a later failed delete restores this list.
                    savedCodes.clear();
                    savedCodes.addAll(codes);
                    savedNames.clear();
                    savedNames.addAll(codeNames);
                    adapter.notifyDataSetChanged();
                    handler.sendEmptyMessage(msgSuccess);
                } else {
                    applySelection(type);
                    // Stored only after the server list was cleared; the select button reads it
                    // back to check the item.
                    prefs.edit().putInt("whichSelect", msg.arg1).commit();
                }
                break;
            // No break: after clearing both lists it falls into msgEmpty, which redraws and hides
            // the progress dialog.
            case msgClear:// 清空监控中的所有表格数据和名称表格数据
                codes.clear();
                codeNames.clear();
            case msgEmpty://数据为空
                adapter.notifyDataSetChanged();
                handler.sendEmptyMessage(2);
                break;
            case msgRefresh:// 刷新列表
                // Reached after addCodes succeeded; loadCodes replaces both lists with codes and
                // freshly fetched names.
                loadCodes(codes);
                break;
            case msgFetchCodes:// 上传监控代码
                // Reached from fetchCodes once the fetched codes are appended, so the whole list
                // is uploaded.
                addCodes(codes);
                break;
            case msgNoResponse:// 添加请求无响应
                handler.sendEmptyMessage(msgFailure);
                break;

            case msgAddResult:// 添加结果
                String addResult = (String) msg.obj;
                HashMap<String, String> addStatusData = jsonParser.parseStatus(addResult);
                if (addStatusData == null || addStatusData.size() <= 0) {
                    handler.sendEmptyMessage(msgFailure);
                    break;
                }
                String status = addStatusData.get("resultCode");
                if (status != null && status.equals("0")) {
                    // Only the added code goes through loadCodes: skipRefresh stops it from
                    // clearing the lists, so the code and its name are appended, e.g. adding 700
                    // to [5, 11] gives [5, 11, 700].
                    ArrayList<String> data = new ArrayList<String>();
                    data.add("" + msg.arg1);
                    skipRefresh = true;
                    loadCodes(data);
                    handler.sendEmptyMessage(msgSuccess);
                } else {
                    handler.sendEmptyMessage(msgFailure);
                }
                break;
        }
    }

    /**
     * 监控表格适配器
     */
    class CodeListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public CodeListAdapter(LayoutInflater inflater) {
            layoutInflater = inflater;
        }

        @Override
        public int getCount() {
            return codes.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemHolder holder = null;

            // Rows are recycled: a row is inflated only when convertView is null, and its views
            // are cached in an ItemHolder tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.notify_list, null);
                holder = new ItemHolder();
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.image1);
                holder.codeText = (TextView) convertView.findViewById(R.id.text_code);
                holder.nameText = (TextView) convertView.findViewById(R.id.text_codename);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            holder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);

            // When the sizes differ, e.g. after applySelection(0) replaced codes while names are
            // still loading, the text is not set and a recycled row keeps its old text.
            if (codes != null && codeNames != null && codes.size() == codeNames.size()) {
                holder.codeText.setText(CodeFormatter.format(codes.get(position)));
                holder.nameText.setText(codeNames.get(position));
            }
            // A new listener bound to this position is set on each getView; the redraw after a
            // removal rebinds every visible row, so positions stay in step with codes.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The removed code waits in deletedCodes for the request sent when edit mode
                    // ends; both lists drop the same index so they stay parallel.
                    deletedCodes.add(codes.get(position).toString());
                    codes.remove(position);
                    codeNames.remove(position);
                    adapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * Cached row views for CodeListAdapter.
     */
    private class ItemHolder {
        TextView codeText;
        TextView nameText;
        ImageButton deleteButton;
    }

    /**
     * Backups of codes and codeNames, replaced in msgLoaded and after a successful edit-mode
     * delete, and copied back by msgRestore.
     */
    private ArrayList<String> savedCodes;
    private ArrayList<String> savedNames;
    private ProgressDialog progressDialog; // 等待框

    /**
     * The lists are created before initViews, which builds the adapter over them, and before
     * onResume starts the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.notify_combination, null);
        codeNames = new ArrayList<>();
        savedNames = new ArrayList<>();
        savedCodes = new ArrayList<>();
        initRequestParams();
        initViews(rootView);
        return rootView;
    }

    /**
     * load the code list
     *
     * @param cds
     */
    private void loadCodes(final ArrayList<String> cds) {
        // An empty or null list goes straight to msgEmpty, which redraws and hides the progress
        // dialog.
        if (cds == null || cds.size() == 0) {
            handler.sendEmptyMessage(msgEmpty);
            return;
        }
        // codesCsv is a field read by the executor task below; each code is added in integer form
        // with a trailing comma, e.g. [00005, 700] gives 5,700,.
        codesCsv = "";

        for (String s : cds) {
            codesCsv = codesCsv + Integer.parseInt(s) + ",";
        }
        // cds may be the codes field itself, as when called from msgRefresh (after addCodes), so
        // it is copied before codes is cleared below; otherwise the worker would add back an empty
        // list.
        final ArrayList<String> copy = new ArrayList<>(cds);
        // skipRefresh, set by msgAddResult, makes this call append to the current rows instead of
        // replacing them; it is reset here so the next load replaces again.
        if (skipRefresh) {
            skipRefresh = false;//什么也不做
        } else {
            if (!codes.isEmpty()) {
                codes.clear();
            }
            if (!codeNames.isEmpty()) {
                codeNames.clear();
            }
        }
        MQS.executor.submit(new Runnable() {

            @Override
            public void run() {
                // The names are fetched on the executor thread; both lists are filled together on
                // the UI thread, where the adapter reads them; msgLoaded then backs them up and
                // refreshes the adapter.
                final List<String> names = MQS.getStockNames(codesCsv);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        codes.addAll(copy);
                        codeNames.addAll(names);
                        handler.sendEmptyMessage(msgLoaded);
                    }
                });
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume queries the server list again with the progress dialog shown; an empty
        // response only hides the dialog and keeps the current rows.
        MQS.executor.submit(new Runnable() {

            @Override
            public void run() {//查询当前监控列表
                handler.sendEmptyMessage(1); // 通知显示进度
                String selectUrl = MQS.resources.getString(R.string.monitor_select) + "?pid="
                        + MQS.pid + "&uid=" + AppData.uid; // 监控代码查询url
                String s = AppData.request(selectUrl);
                Message msg = new Message();
                if (s == null || s.equals("")) {
                    handler.sendEmptyMessage(2); // 通知隐藏进度
                } else {
                    msg.obj = s; // 传递上面方法的参数
                    msg.what = msgSelectResult;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Built by addCodes and read by its executor task.
     */
    String addCodesParam;
    String deleteCodesParam;// 删除接口请求参数
    String codesCsv;//请求参数

    /**
     * 添加监控代码
     *
     * @param data
     */
    public void addCodes(final ArrayList<String> data) {
        // Each code loses its leading zeros and the codes are joined with commas and no trailing
        // one, e.g. [00005, 700] gives 5,700; a null or empty list still sends the request with
        // nothing after stock=.
        addCodesParam = "";
        if (data != null && data.size() > 0) {
            int size = data.size();
            for (int i = 0; i < size; i++) {
                if (i == size - 1) {
                    addCodesParam += data.get(i).replaceAll("^(0+)", "");
                } else {
                    addCodesParam += data.get(i).replaceAll("^(0+)", "") + ",";
                }
            }
        }
        // Success sends msgRefresh and each failure msgFailure; nothing in this task changes the
        // lists.
        MQS.executor.submit(new Runnable() {
            @Override
            public void run() {
                String addUrlParam = addUrl + addCodesParam;
                String s = AppData.request(addUrlParam);
                if (s == null || s.equals("")) {
                    handler.sendEmptyMessage(msgFailure);
                } else {
                    HashMap<String, String> status = new JsonParser().parseStatus(s);
                    if (status == null || status.size() <= 0) {
                        handler.sendEmptyMessage(msgFailure);
                        return;
                    }
                    String resultCode = status.get("resultCode");
                    if (resultCode != null && resultCode.equals("0")) {
                        // data is the codes list: msgRefresh loads it on the UI thread.
                        handler.sendEmptyMessage(msgRefresh);
                    } else {
                        handler.sendEmptyMessage(msgFailure);
                    }
                }
            }
        });
    }

    /**
     * 删除监控代码
     *
     * @param data
     */
    public void deleteCodes(final ArrayList<String> data, final int index) {
        // Joins the codes as addCodes does; index travels in arg1 only on success, where
        // msgApplied tells an edit-mode delete (-1) from a select-dialog item.
        deleteCodesParam = "";
        if (data != null && data.size() > 0) {
            int size = data.size();
            for (int i = 0; i < size; i++) {
                if (i == size - 1) {
                    deleteCodesParam += data.get(i).replaceAll("^(0+)", "");
                } else {
                    deleteCodesParam += data.get(i).replaceAll("^(0+)", "") + ",";
                }
            }
        }
        MQS.executor.submit(new Runnable() {
            @Override
            public void run() {
                String deleteUrlParam = deleteUrl + deleteCodesParam;//删除url
                String s = AppData.request(deleteUrlParam);
                // Each failure path here sends msgRestore, which restores the backup.
                if (s == null || s.equals("")) {
                    handler.sendEmptyMessage(msgRestore);
                } else {
                    HashMap<String, String> status = new JsonParser().parseStatus(s);
                    Message msg = new Message();
                    msg.arg1 = index;
                    if (status == null || status.size() <= 0) {
                        handler.sendEmptyMessage(msgRestore);
                        return;
                    }
                    String resultCode = status.get("resultCode");
                    if (resultCode != null && resultCode.equals("0")) {
                        msg.what = msgApplied;//若RUL返回成功
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(msgRestore);
                    }
                }
            }
        });

    }

    /**
     * Fetch codes from server
     *
     * @param url
     */
    public void fetchCodes(final String url, final String auth) {
        // Requests url followed by ?cpcode=1 and auth, e.g. url?cpcode=1&uid=...&token=..., and
        // parses the returned list with parseCodes.
        MQS.executor.submit(new Runnable() {
            @Override
            public void run() {
                String fetchUrl = url + "?" + "cpcode" + "=1" + auth;
                ArrayList<String> returnedData = AppData.requestList(fetchUrl);
                final ArrayList<String> fetchedCodes = new JsonParser().parseCodes(returnedData);
                // The codes are appended in a posted runnable, not in the executor task, and
                // msgFetchCodes then uploads the full list; a null parse appends nothing but still
                // triggers the upload.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fetchedCodes != null) {
                            codes.addAll(fetchedCodes);
                        }
                        handler.sendEmptyMessage(msgFetchCodes);
                    }
                });
            }
        });
    }

    /**
     * Called from msgApplied after the server list was cleared, with the select dialog's item
     * index; its outcome reaches the user through the load or failure messages that follow.
     */
    public void applySelection(int index) {
        // 0 loads the portfolio codes; 1 fetches the IQ portfolio through syncTitle when there is
        // one; 2, or 1 without one, only hides the progress dialog.
        switch (index) {
            case 1:
                if(MQS.hasIqPortfolio()){
                    if (!codes.isEmpty()) {
                        codes.clear();
                    }
                    if (!codeNames.isEmpty()) {
                        codeNames.clear();
                    }
                    // codes is empty at this point, so the upload in msgFetchCodes carries only
                    // the fetched codes.
                    fetchCodes(syncTitle, authParams);
                    break;
                }
            // When MQS.hasIqPortfolio() is false, case 1 has no break and falls into case 2, which
            // only hides the progress dialog.
            case 2:
                handler.sendEmptyMessage(2);
                break;
            case 0:
                if (!codes.isEmpty()) {
                    codes.clear();
                }
                if (!codeNames.isEmpty()) {
                    codeNames.clear();
                }
                // A new list from the watch list replaces codes; the adapter reads the field on
                // each redraw, so it picks up the new list, and addCodes uploads it.
                codes = new ArrayList<String>(MQS.watchList);
                addCodes(codes);
                break;
            default:
                break;
        }
    }

    /**
     * 返回键处理
     */
    @Override
    public boolean onBackPressed() {
        // Back goes to NotifyMainFragment in the same way as the return button, and the method
        // returns true.
        MQS.replaceFragment(MQS.activity, R.id.main_content, new NotifyMainFragment());
        return true;
    }
}
