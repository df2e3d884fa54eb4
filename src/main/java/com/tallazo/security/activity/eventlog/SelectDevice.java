/*
 * Shows the stored devices as a check list and hands the checked server indexes back under
 * "deviceList" with RESULT_OK. The incoming "deviceList" extra, a comma-separated list of server
 * indexes, decides which rows start checked. Devices not registered to the cloud are left out, and
 * so are those without entry "300" when AppState.canRefresh() is true. Both the back key and the
 * title back button return the result. A slide-down option menu over a dimmed layer offers select
 * all and deselect all on the same check list adapter.
 */
package com.tallazo.security.activity.eventlog;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.tallazo.security.adapter.CheckListAdapter;
import com.tallazo.security.adapter.OptionMenuAdapter;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.BaseActivity;

import java.util.List;

import kr.co.hcncctv.surveillance.R;

/**
 * 이벤트로그/장치로그를 요청할때 출력할 장비를 선택합니다
 */
public class SelectDevice extends BaseActivity {
    // ---------------------------------------------------------------------------------------------
    // 멤버 변수
    // ---------------------------------------------------------------------------------------------
    private CheckListAdapter adapter;    // 어댑터
    /**
     * Assigned in initOptionMenu; onBackPressed and the option button read its visibility to
     * decide whether the menu is open.
     */
    private ListView optionMenu = null;  // 옵션 메뉴
    /**
     * Sits behind the open menu and fades with it; a tap on it closes the menu.
     */
    private View dimmedLayer = null;     // 고정 레이어

    // ---------------------------------------------------------------------------------------------
    // 생성자 / 라이프사이클
    // ---------------------------------------------------------------------------------------------

    /**
     * 액티비티 생성
     * @param savedInstanceState 설정 정보
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 화면 설정 --------------------------------------------------------------------------------
        setContentView(R.layout.activity_select_device);

        // 화면 방향 설정 ---------------------------------------------------------------------------------
        DisplayHelper.applyOrientation(this);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        // 상태 확인 --------------------------------------------------------------------------------
        if (!isStateValid()) {
            restartApp();
            // Returning before loadDevices leaves adapter null, so a later back press returns
            // RESULT_OK without a "deviceList" extra.
            return;
        }

        // 인텐트 정보 설정 --------------------------------------------------------------------------------
        Intent intent = getIntent();
        String deviceList = intent.getStringExtra("deviceList"); // 장치 목록 (쉼표 구분)

        // 타이틀 버튼 설정 --------------------------------------------------------------------------------
        initButtons();

        // 옵션 메뉴 설정 --------------------------------------------------------------------------------
        initOptionMenu();

        // 장치 목록 설정 --------------------------------------------------------------------------------
        loadDevices(deviceList);
    }

    /**
     * 이전 키 입력 처리 - 결과를 설정합니다.
     */
    @Override
    public void onBackPressed() {
        // 옵션 메뉴가 표시된 경우 닫기 --------------------------------------------------------------------------------
        if (optionMenu != null && optionMenu.getVisibility() == View.VISIBLE) {
            // While the menu is open, back only closes it and leaves the screen and the result
            // untouched.
            toggleOptionMenu(false);
            return;
        }

        // 선택된 장치 결과 반환 --------------------------------------------------------------------------------
        Intent intent = new Intent();
        // If loadDevices returned early the adapter is null and the intent carries no list, though
        // RESULT_OK is still set.
        if (adapter != null)
            intent.putExtra("deviceList", adapter.getCheckedValues());

        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    // ---------------------------------------------------------------------------------------------
    // 타이틀 버튼 초기화
    // ---------------------------------------------------------------------------------------------
    /**
     * 타이틀 바의 버튼을 초기화합니다.
     */
    private void initButtons() {
        // 타이틀 바 앞으로 배치 --------------------------------------------------------------------------------
        View titleBar = findViewById(R.id.title_bar);
        // Brought to the front so the title bar is drawn over its sibling views.
        titleBar.bringToFront();

        // 뒤로가기 버튼 --------------------------------------------------------------------------------
        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        if (backBtn != null) {
            // 뒤로가기 처리 --------------------------------------------------------------------------------
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gives the same result as the back key, but it does not first check whether
                    // the option menu is open.
                    finishWithResult();
                }
            });
        }

        // 옵션 버튼 --------------------------------------------------------------------------------
        ImageButton optionBtn = (ImageButton) findViewById(R.id.option_btn);
        if (optionBtn != null) {
            // 옵션 메뉴 토글 처리 --------------------------------------------------------------------------------
            optionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // optionMenu is assigned by initOptionMenu, which onCreate runs after this
                    // method; the listener reads it only when clicked.
                    toggleOptionMenu(optionMenu.getVisibility() != View.VISIBLE);
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // 장치 목록 로드/초기화
    // ---------------------------------------------------------------------------------------------
    /**
     * 장치 목록을 초기화 합니다.
     * @param deviceList 선택여부를 표시할 스트링 목록 (쉼표 구분)
     */
    private void loadDevices(String deviceList) {
        // 장치 목록 로드 --------------------------------------------------------------------------------
        List<DeviceInfo> devices = AppState.getDevices();
        // With no stored devices the list view gets no adapter and the result later carries no
        // list.
        if (devices == null) {
            return;
        }

        // 장치 목록 제작 --------------------------------------------------------------------------------
        List<String> selDevices = ConvertUtils.splitStrings(deviceList);
        // Example: with the extra "a,c" and cloud-registered devices a, b and c whose retryLimit
        // is not 2, rows a and c start checked and b unchecked. When the split gives no entries,
        // every such device starts checked.
        adapter = new CheckListAdapter(getBaseContext());

        // 채널 등록 권한 설정 --------------------------------------------------------------------------------
        final boolean hasSession = AppState.canRefresh();

        // 리스트에 장치 추가 --------------------------------------------------------------------------------
        for (DeviceInfo info : devices) {
            // 장치 선택 여부 검사 --------------------------------------------------------------------------------
            boolean check = selDevices.isEmpty();

            // 값이 2인 장치는 선택 해제
            if (info.retryLimit == 2)
                check = false;

            // 장치 선택 여부 검사 --------------------------------------------------------------------------------
            else if (!check) {
                // A device whose retryLimit is 2 never reaches this loop and stays unchecked
                // whatever the incoming list says. Matching compares the whole server index
                // string, so an index must equal a list entry exactly.
                for (String serverIndex : selDevices) {
                    if (!info.serverIndex.equals(serverIndex))
                        continue;

                    check = true;
                    break;
                }
            }

            // 클라우드 이벤트 허용 여부 검사 --------------------------------------------------------------------------------
            if (!info.cloudRegistered)
                continue;
            // Filtering comes after the check state is decided, so a skipped device is never added
            // to the adapter even if the incoming list named it. This entry test applies only when
            // AppState.canRefresh() returned true.
            if (hasSession && !info.hasEntry("300"))
                continue;

            // 장치 항목 추가 --------------------------------------------------------------------------------
            adapter.addItem(info.deviceName, info.serverIndex, check);
        }

        // 장치 데이터 설정 --------------------------------------------------------------------------------
        ListView listView = (ListView)findViewById(R.id.listview);
        // The adapter is attached only after every row and its check state have been added.
        listView.setAdapter(adapter);
    }

    // ---------------------------------------------------------------------------------------------
    // 선택된 장치 정보와 함께 결과 반환
    // ---------------------------------------------------------------------------------------------
    /**
     * 선택된 장치 정보와 함께 결과를 반환합니다.
     */
    private void finishWithResult() {
        // 선택된 장치 값 가져오기 --------------------------------------------------------------------------------
        Intent intent = new Intent();
        if (adapter != null)
            intent.putExtra("deviceList", adapter.getCheckedValues());

        // 결과 설정 --------------------------------------------------------------------------------
        setResult(RESULT_OK, intent);
        // Calls the superclass back handling directly, so this class's onBackPressed and its menu
        // check are bypassed, while the result set above is kept.
        super.onBackPressed();
    }

    // ---------------------------------------------------------------------------------------------
    // 옵션 메뉴 표시/숨김 토글
    // ---------------------------------------------------------------------------------------------
    /**
     * 옵션 메뉴의 표시 여부를 토글합니다.
     * @param isShow 옵션 메뉴 표시 여부
     */
    private void toggleOptionMenu(boolean isShow) {
        // 애니메이션 설정 --------------------------------------------------------------------------------
        BaseInterpolator interpolator = null;
        // Both branches assign animator, so it is never null at the final start call; the menu and
        // the dimmed layer share the same interpolator.
        ViewPropertyAnimator animator = null;

        // 메뉴 표시 처리 --------------------------------------------------------------------------------
        if (isShow) {
            // 감속기 설정 --------------------------------------------------------------------------------
            interpolator = new DecelerateInterpolator();

            // 옵션 메뉴 설정 --------------------------------------------------------------------------------
            optionMenu.setTranslationY(-optionMenu.getHeight());
            // Starting one menu height above its resting place makes the menu slide down to 0 over
            // 200 ms.
            optionMenu.setVisibility(View.VISIBLE);
            // setListener(null) clears the end listener left by an earlier hide; otherwise that
            // listener would make both views invisible when this show animation ends.
            optionMenu.animate()
                .translationY(0.0f)
                .setDuration(200)
                .setInterpolator(interpolator)
                .setListener(null)
                .start();

            // 고정 레이어 설정 --------------------------------------------------------------------------------
            dimmedLayer.setVisibility(View.VISIBLE);
            // The layer becomes visible at alpha 0 so it can fade in alongside the menu.
            dimmedLayer.setAlpha(0.0f);
            animator = dimmedLayer.animate().alpha(1.0f);
        }
        // 메뉴 숨김 처리 --------------------------------------------------------------------------------
        else {
            // 가속기 설정 --------------------------------------------------------------------------------
            interpolator = new AccelerateInterpolator();

            // 옵션 메뉴 설정 --------------------------------------------------------------------------------
            optionMenu.animate()
                .translationY(-optionMenu.getHeight())
                .setDuration(200)
                .setInterpolator(interpolator)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Visibility is dropped only when the slide-up ends, so both views stay
                        // drawn throughout the 200 ms animation.
                        optionMenu.setVisibility(View.INVISIBLE);
                        dimmedLayer.setVisibility(View.INVISIBLE);
                    }
                })
                .start();

            // 고정 레이어 설정 --------------------------------------------------------------------------------
            animator = dimmedLayer.animate().alpha(0.0f);
        }

        // 고정 레이어 설정 --------------------------------------------------------------------------------
        animator.setDuration(200).setInterpolator(interpolator).start();
    }

    // ---------------------------------------------------------------------------------------------
    // 옵션 메뉴 초기화
    // ---------------------------------------------------------------------------------------------
    /**
     * 옵션 메뉴(전체 선택/전체 해제)와 고정 레이어를 초기화합니다.
     */
    private void initOptionMenu() {
        // 옵션 메뉴 어댑터 생성 --------------------------------------------------------------------------------
        OptionMenuAdapter adapter = new OptionMenuAdapter(getBaseContext());
        adapter.addItemRes(R.string.select_all);
        // Row order matters: the item click treats position 0 as select all and any other position
        // as deselect all.
        adapter.addItemRes(R.string.deselect_all);

        // 옵션 메뉴 설정 --------------------------------------------------------------------------------
        optionMenu = (ListView)findViewById(R.id.option_menu);
        optionMenu.setAdapter(adapter);

        optionMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // 선택 여부 업데이트 --------------------------------------------------------------------------------
                if (SelectDevice.this.adapter != null) {
                    // The local adapter in this method shadows the field, so the check list is
                    // reached through SelectDevice.this; it is null when no devices were loaded.
                    SelectDevice.this.adapter.setAllChecked((position == 0) ? true : false);
                    // Redrawing the rows makes the new check states visible.
                    SelectDevice.this.adapter.notifyDataSetChanged();
                }

                // 메뉴항목 숨김 --------------------------------------------------------------------------------
                toggleOptionMenu(false);
            }
        });

        // 고정 레이어 설정 --------------------------------------------------------------------------------
        dimmedLayer = findViewById(R.id.option_dimmed_layer);
        // A tap on the dimmed layer closes the menu without changing any check.
        dimmedLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 메뉴항목 숨김 --------------------------------------------------------------------------------
                toggleOptionMenu(false);
            }
        });
    }
}
