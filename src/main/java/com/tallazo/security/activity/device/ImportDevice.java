/*
 * Lists import sources and loads devices from the file the user taps, asking for confirmation
 * before saving them. onCreate first secures storage access. Below Android 10 it goes through the
 * write-storage permission; on 10 and later it goes through a storage tree grant. The list is
 * filled at once only when access is already usable; otherwise onRequestPermissionsResult or
 * onActivityResult fills it after the grant. A tapped entry is read as text and parsed into
 * importDevices, and the dialog's import button saves only devices not already stored, then closes
 * the screen.
 */
package com.tallazo.security.activity.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.tallazo.security.adapter.ImportSourceAdapter;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DeviceShareUtils;
import com.tallazo.security.utils.SafStorageHelper;

import java.util.List;

import kr.co.hcncctv.surveillance.R;

public class ImportDevice extends BaseActivity {
    
    // ---------------------------------------------------------------------------------------------
    // 멤버 변수
    // ---------------------------------------------------------------------------------------------
    private SafStorageHelper storage = null;                                             // SAF 저장소 헬퍼
    /**
     * Recreated by every setupDeviceList call; the item click listener reads this field at click
     * time, so it always uses the adapter attached last.
     */
    private ImportSourceAdapter deviceAdapter;                                           // 파일 목록 어댑터
    /**
     * Set by importFile from whichever parser returned a list, then read by showImportConfirm and
     * its import button. It is null after a file that neither parser accepts.
     */
    private List<DeviceInfo> importDevices;                                              // 불러올 장비 목록

    // ---------------------------------------------------------------------------------------------
    // 생성자 / 라이프사이클
    // ---------------------------------------------------------------------------------------------

    /**
     * 액티비티 생성
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 화면 설정 -----------------------------------------------------------------------------------
        setContentView(R.layout.activity_import_device);
        
        // 화면 방향 설정 ---------------------------------------------------------------------------------
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);
        
        // 상태 확인 ---------------------------------------------------------------------------------
        if(!isStateValid()) {
            // Returning here skips all storage setup, so the storage field stays null and the list
            // view never gets an adapter.
            restartApp();
            return;
        }
                
        // 타이틀 설정 ---------------------------------------------------------------------------------
        TextView text = (TextView)findViewById(R.id.title_text);
        text.setText(R.string.import_device);
        
        // 타이틀 버튼 설정 ---------------------------------------------------------------------------------
        ImageButton btn = (ImageButton)findViewById(R.id.close_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // 스토리지 선택기 생성 --------------------------------------------------------------------------------
        SafStorageHelper storage = this.storage = new SafStorageHelper(getBaseContext());
        
        // SDK 버전에 따라 처리 분리
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // [Android 9 이하]
            
            // 쓰기 권한 확인
            final boolean doCheck = !checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    "storagePremissionRequested", R.string.permission_desc_import);
                                    
            // 권한 없음 && 작업 디렉토리 생성 실패 → 종료 (권한 결과 대기)
            if ( doCheck && !storage.isWorkingDirectoryReady() ) {
                // When the permission is missing and the working directory is not ready, the list
                // is not built here; onRequestPermissionsResult builds it if the write permission
                // is granted later. If the directory is already ready, the list is built at once
                // even while the permission is still missing.
                return;
            }
        }
        // [Android 10 이상]
        else if (storage.isWorkingDirectoryUnavailable()) {
            // 작업 디렉토리 사용 불가 시 Scoped Storage 권한 요청
            requestStoragePermission();
            // On Android 10 and later an unusable working directory defers the list until the user
            // confirms the dialog and onActivityResult reports the tree pick to the storage field
            // created just above.
            return;
        }
        
        // 장비 데이터 설정 ---------------------------------------------------------------------------------
        setupDeviceList();
    }
    
        
    // ---------------------------------------------------------------------------------------------
    // 파일에서 장비 데이터 가져오기
    // ---------------------------------------------------------------------------------------------
    private void importFile(String fileName) {
        // 가져오려는 파일 데이터 설정 --------------------------------------------------------------------------------
        Uri fileUri = Uri.parse(fileName);
        // The list entry is treated as a URI string and resolved to a DocumentFile before the
        // storage helper reads its text.
        DocumentFile selItem = SafStorageHelper.fromUri(getBaseContext(), fileUri);
        
        // 파일 텍스트 읽기 --------------------------------------------------------------------------------
        String text = storage.readTextFile(getBaseContext(), selItem);
        // A null text skips both parsers and ends in the unsupported-import toast below, the same
        // as a file that neither parser accepts.
        if ( text != null ) {
            // 텍스트를 json 형식으로 파싱 --------------------------------------------------------------------------------
            importDevices = DeviceShareUtils.parseJsonDevices(text);
            // Only a null return moves on to the second parser; a non-null but empty list still
            // goes to showImportConfirm, which turns it into the empty-import toast.
            if ( importDevices != null ) {
                showImportConfirm();
                return;
            }
            
            // json 형식이 아닐 경우 내부 텍스트 형식으로 파싱 ---------------------------------------------------------------------
            importDevices = DeviceShareUtils.parseImportText(text);
            if ( importDevices != null ) {
                showImportConfirm();
                return;
            }
        }
        
        // 불러올 수 없을 경우 안내 메시지 표시 --------------------------------------------------------------------------------
        DisplayHelper.showToastRes(getBaseContext(), R.string.unsupport_import, Toast.LENGTH_SHORT);
    }
    
    
    // ---------------------------------------------------------------------------------------------
    // 장비 목록 설정
    // ---------------------------------------------------------------------------------------------
    private void setupDeviceList() {
        // 장비 어댑터 생성 --------------------------------------------------------------------------------
        deviceAdapter = new ImportSourceAdapter(getBaseContext());
        
        // 장비 리스트뷰 설정 --------------------------------------------------------------------------------
        ListView listView = (ListView)findViewById(R.id.listview);
        // setupDeviceList can run more than once, from onCreate and again from a permission or
        // pick result, and each call attaches a fresh adapter and click listener to the same list
        // view.
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 선택 파일 확인 --------------------------------------------------------------------------------
                String selectFile = (String)deviceAdapter.getItem(position);
                // Entries starting with "+" do nothing on tap; any other entry is passed to
                // importFile as a URI string.
                if ( !selectFile.startsWith("+") ) {
                    // 선택 파일에서 장비 데이터 가져오기 -------------------------------------------------------------------------
                    importFile(selectFile);
                }
            }
        });
    }

    
    // ---------------------------------------------------------------------------------------------
    // 파일 불러오기 확인 대화상자 표시
    // ---------------------------------------------------------------------------------------------
    private void showImportConfirm() {
        // 가져올 데이터가 없을 경우 --------------------------------------------------------------------------------
        if ( importDevices.isEmpty() ) {
            // An empty result never opens the dialog and leaves the screen open for another
            // choice.
            DisplayHelper.showToastRes(getBaseContext(), R.string.empty_import, Toast.LENGTH_SHORT);
            return;
        }
        
        // 가져오기 확인 --------------------------------------------------------------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.info);
        // The count is the number of parsed devices before any duplicate check, so a file with 5
        // entries shows 5 even if some are already stored.
        builder.setMessage(getString(R.string.possible_import, importDevices.size()));

        // 가져오기 실행 --------------------------------------------------------------------------------
        builder.setPositiveButton(R.string.importing, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
                // 중복 검사 후 장비 데이터 저장 --------------------------------------------------------------------------------
                int importCount = DeviceShareUtils.saveUniqueDevices(importDevices);
                
                // 가져오기 결과 처리 --------------------------------------------------------------------------------
                if (importCount == 0) {
                    // 이미 존재하는 장치만 있을 경우
                    DisplayHelper.showToastRes(getBaseContext(), R.string.duplicate_import, Toast.LENGTH_SHORT);
                    // Even when nothing new was saved, the caller still receives RESULT_OK.
                    setResult(RESULT_OK);
                } else if (importCount > 0) {
                    // 성공적으로 장치를 가져왔을 경우 – 변경 알림
                    DisplayHelper.showToast(getBaseContext(), getString(R.string.succeed_import, importCount), Toast.LENGTH_SHORT);
                    // A return of 3 from saveUniqueDevices formats the succeed_import text with 3.
                    setResult(RESULT_OK);
                }
                
                // finish runs for every count, so a negative return closes the screen with no
                // toast and no result set here.
                finish();
            }
        });
        
        // 가져오기 취소 --------------------------------------------------------------------------------
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the dialog; importDevices keeps the parsed list and the
                // screen stays open for another pick.
                dialog.dismiss();
            }
        });
        
        builder.setCancelable(true);
        builder.show();
    }
    
    
    // ---------------------------------------------------------------------------------------------
    // 권한 요청 대화상자 표시 (SAF)
    // ---------------------------------------------------------------------------------------------
    private void requestStoragePermission() {
        // 권한 요청 대화상자 생성 --------------------------------------------------------------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.permission_title);
        builder.setMessage(R.string.permission_saf);

        // 확인 버튼 리스너 --------------------------------------------------------------------------------
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 저장소 접근 권한 요청
                SafStorageHelper storage = new SafStorageHelper(getBaseContext());
                // A separate helper instance issues the tree request; the result comes back
                // through onActivityResult, where the storage field created in onCreate handles
                // it.
                storage.requestTreeAccess(ImportDevice.this);

                dialog.dismiss();
            }
        });
        
        // The dialog cannot be dismissed with back or an outside tap, so confirming the request is
        // the only way past it.
        builder.setCancelable(false);
        builder.show();
    }
    
    
    // ---------------------------------------------------------------------------------------------
    // 액티비티 결과 처리
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 54959 is handled below; other results go no further than the
        // superclass.
        super.onActivityResult(requestCode, resultCode, data);
        
        // [저장소 선택 결과] 결과 처리
        if (requestCode == 54959) {
            // 선택 결과 분석
            boolean granted = storage.handlePickResult(getBaseContext(), requestCode, resultCode, data);
            
            // 결과에 따른 처리 --------------------------------------------------------------------------------
            if (granted) {
                // A granted pick builds the list. A refusal only shows a toast and, unlike the
                // permission path, keeps the activity open with an empty list view.
                setupDeviceList();                                                           // 장치 데이터 설정
            } else {
                DisplayHelper.showToastRes(getBaseContext(),                                         // 저장소 접근 권한이 거부되었습니다.
                    R.string.permission_denied, Toast.LENGTH_SHORT);
            }
        }
    }

    
    // ---------------------------------------------------------------------------------------------
    // 권한 요청 결과 처리
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // 저장소 퍼미션 요청인 경우 --------------------------------------------------------------------------------
        if (requestCode == 43520) {
            // 반환 길이 결정 --------------------------------------------------------------------------------
            final int length = Math.min(permissions.length, grantResults.length);

            // Pairs are read only up to the shorter of the two arrays, so a length mismatch cannot
            // index past either one; entries other than the write-storage permission are ignored.
            for ( int i = 0; i < length; i++ ) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                
                // 저장소 허용 확인 --------------------------------------------------------------------------------
                if ( Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) ) {
                    // A grant builds the list; a denial shows a toast and closes the screen.
                    if ( grantResult == PackageManager.PERMISSION_GRANTED ) {
                        // 장치 데이터 설정 ---------------------------------------------------------------------------------
                        setupDeviceList();
                    }
                    else {
                        // 저장소 접근 권한이 거부되었습니다.
                        DisplayHelper.showToastRes(getBaseContext(),
                            R.string.permission_denied, Toast.LENGTH_SHORT);

                        // 액티비티 종료 --------------------------------------------------------------------------------
                        finish();
                    }
                }
            }
        }
    }
}
