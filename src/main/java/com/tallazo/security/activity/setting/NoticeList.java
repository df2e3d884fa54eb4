/*
 * Loads the notice list from the server when the screen opens and shows one row per notice, using
 * its region text as the row title. Tapping a row opens a dialog with the notice's extra text,
 * first fetching that text on a background task if it is still empty. The list task reads the HTTP
 * and error codes from the account object it sent with the request, and a 404 status is shown as
 * an empty list, not an error.
 */
package com.tallazo.security.activity.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.storage.AppState;
import com.tallazo.security.device.DeviceSummary;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.OptionMenuActivity;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

public class NoticeList extends OptionMenuActivity {
    /**
     * Order matches the adapter rows, so a tapped row position indexes straight into this list.
     */
    private List<DeviceSummary> notices = null; // 공지사항 리스트를 위한 변수
    private ArrayAdapter<String>  adapter = null;

    @SuppressLint("StaticFieldLeak")
    private class NoticeListTask extends AsyncTask<Void, Void, List<DeviceSummary>> {
        /**
         * Kept as a field so onPostExecute can read the status codes left on the account after the
         * request.
         */
        UserAccount memberInfo = null;

        @Override
        protected void onPreExecute() {
            // Show indicate dialog
            ActivityUtils.showProgress(NoticeList.this, R.string.progress_loading);
        }

        @Override
        protected List<DeviceSummary> doInBackground(Void... params) {
            // Get user account
            memberInfo = AppState.getDeviceStore();

            // Retrieve notice list from server
            ArrayList<DeviceSummary> result = new ArrayList<>();
            int retryCount = 2;
            // Two attempts, one second apart, stopping early if the task is cancelled.
            while (retryCount-- > 0 && !this.isCancelled()) {
                if (WebApi.getNoticeList(memberInfo, result)) {
                    return result;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                    if (DebugTools.debugMode)
                        Log.w("3R_Setting", "Retry count left: " + retryCount + " / " + 2);
                }
            }
            // Null means no attempt succeeded; onPostExecute then decides between an empty list
            // and an error.
            return null;
        }

        @Override
        protected void onPostExecute(List<DeviceSummary> summaries) {
            if (NoticeList.this.isDestroyed()) { // Activity may not exist
                return;
            }

            ActivityUtils.hideProgress(NoticeList.this);
            // The list is used only when the request returned it and the HTTP status is below 400.
            if (summaries != null && memberInfo.httpCode <= 399) {
                switch (memberInfo.errorCode) {
                    // Codes 1103 and 1008 lead to forced logout and 1009 to the logout dialog, and
                    // the list is left as it was.
                    case 1103:
                    case 1008:
                        ActivityUtils.showForcedLogoutDialog(NoticeList.this);
                        return;
                    case 1009:
                        ActivityUtils.showLogoutDialog(NoticeList.this);
                        return;
                    default:
                        if (!memberInfo.success) {
                            ActivityUtils.showMessageDialog(NoticeList.this, memberInfo);
                            return;
                        }
                        if (notices != null) {
                            notices.clear(); // Clear old data
                        }
                        notices = summaries; // Update notices
                        break;
                }
            }
            else {
                // A 404 response means there are no notices
                if (memberInfo.httpCode != 404) { // Server error
                    DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                    return;
                }
                if (notices != null) {
                    notices.clear();
                }
                else {
                    notices = new ArrayList<>();
                }
            }

            // Reached after a successful load or a 404, so notices is never null here.
            refreshList(); // Refresh list view
        }
    }

    /**
     * Fetches one notice's body text and shows it in a dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private class NoticeDetailTask extends AsyncTask<DeviceSummary, Void, DeviceSummary> {
        @Override
        protected void onPreExecute() {
            // Show indicate dialog
            ActivityUtils.showProgress(NoticeList.this, R.string.progress_loading);
        }

        @Override
        protected DeviceSummary doInBackground(DeviceSummary... params) {
            // Get user account
            UserAccount memberInfo = AppState.getDeviceStore();

            // Retrieve notice message from server
            DeviceSummary notice = params[0];
            int retryCount = 2;
            while (retryCount-- > 0 && !this.isCancelled()) {
                if (WebApi.getNoticeMessage(memberInfo, notice)) {
                    return notice;
                }
                else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                    if (DebugTools.debugMode)
                        Log.w("3R_Setting", "Retry count left: " + retryCount + " / " + 2);
                }
            }
            // The notice is returned even when both attempts fail, so onPostExecute goes by its
            // success flag, not by null.
            return notice;
        }

        @Override
        protected void onPostExecute(DeviceSummary notice) {
            if (NoticeList.this.isDestroyed()) { // Activity may not exist
                return;
            }

            ActivityUtils.hideProgress(NoticeList.this);
            if (notice == null || !notice.success) { // Server error
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

            showNoticeDialog(notice);
        }
    }

    private void initList() {
        // 리스트에 리스트뷰와 아답터를 연결
        adapter = new ArrayAdapter<>(this.getBaseContext(), R.layout.item_simple_text);
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openNotice(position);
            }
        });
    }

    private void showNoticeDialog(DeviceSummary notice) {
        new AlertDialog.Builder(NoticeList.this)
                .setTitle(notice.region)
                .setMessage(notice.extra)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void openNotice(int index) {
        DeviceSummary notice = notices.get(index);
        // Get notice detail
        if (notice.extra == null || notice.extra.isEmpty()) {
            asyncTask = new NoticeDetailTask().execute(notice); // Show notice details
        }
        else {
            showNoticeDialog(notice);
        }
    }

    private void refreshList() {
        // The rows are rebuilt in full from notices on each refresh.
        adapter.clear(); // 리스트 컬렉션을 clear();

        for (DeviceSummary item : notices) {
            adapter.add(item.region);
        }
        adapter.notifyDataSetChanged(); // 뷰연결된 리스트에 다 되었다고 변경 사항 알림

        // 목록이 없으면 메시지
        TextView empty_text= (TextView)findViewById(R.id.empty_text);
        // When there are no notices, a message is shown in place of the list.
        if(notices.isEmpty() == true)
            empty_text.setVisibility(View.VISIBLE);
        else
            empty_text.setVisibility(View.GONE);
    }

    @Override
    protected void setupButtons() {
        // The parent setup runs first, then the back button is bound.
        super.setupButtons();

        // Back button
        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        setupButtons();

        initList();

        // The list is requested each time the activity is created.
        asyncTask = new NoticeListTask().execute(); // Refresh data
    }
}
