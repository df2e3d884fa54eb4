/*
 * Reads QR codes from the back camera and makes the first one that parses as a device the focused
 * device, then closes the screen with RESULT_OK. onCreate wires the views and a main-thread
 * handler. startScanner then builds a QR-only barcode detector, attaches QrResultCallback to it,
 * and wraps it in a camera source. The camera starts only when the preview surface is created and
 * stops when that surface is destroyed. Unreadable codes are reported by posting a message to the
 * handler, which updates the result text, and onDestroy releases the camera source and the
 * detector.
 */
package com.tallazo.security.activity.device;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DeviceShareUtils;

import kr.co.hcncctv.surveillance.R;

/**
 * QR 코드를 스캔하여 장치를 추가합니다.
 */
public class QRScanner extends BaseActivity {
    // ---------------------------------------------------------------------------------------------
    // 멤버 변수선언
    // ---------------------------------------------------------------------------------------------
    private BarcodeDetector scanner = null;                     // QR 코드 스캐너
    /**
     * Built in startScanner and used afterwards by the surface callback and by onDestroy.
     */
    private CameraSource cameraSource = null;	                        // 카메라 소스
    private SurfaceView surfaceView = null;                     // 카메라 미리보기 뷰
    private TextView resultText = null;                         // 결과 텍스트
    /**
     * Created on the main thread in onCreate, so messages sent to it from the detection callback
     * update the result text on that thread.
     */
    private Handler handler = null;                             // 메인 핸들러
    
    // ---------------------------------------------------------------------------------------------
    // 생성자 / 라이프 사이클
    // ---------------------------------------------------------------------------------------------
    
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 화면 설정 -------------------------------------------------------------------------
        setContentView(R.layout.activity_qr_scanner);
        
        // 화면 방향 설정 ---------------------------------------------------------------------------------
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);
        
        // 타이틀 설정 -------------------------------------------------------------------------
        TextView text = (TextView)findViewById(R.id.title_text);
        text.setText(R.string.add_device_qr);
        ImageButton btn = (ImageButton)findViewById(R.id.close_btn);	
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // 스캐너 설정 -------------------------------------------------------------------------
        surfaceView = findViewById(R.id.camera_preview);
        // Both views must be looked up before startScanner, which writes the initial text to
        // resultText and hooks the camera callback onto the holder of surfaceView.
        resultText = findViewById(R.id.result_text);
        
        // 메인핸들러 설정 ------------------------------------------------------------------------
        setupHandler();
        
        // 스캐너 생성 ------------------------------------------------------------------------
        startScanner();
    }

    
    /**
     * 액티비티 종료시 콜백
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 카메라 소스 정리 ------------------------------------------------------------------------
        if ( cameraSource != null ) {
            cameraSource.release();
            // Both are released together because startScanner creates the detector and the camera
            // source in the same call, so a non-null cameraSource means scanner is set as well.
            scanner.release();
        }
    }
    
    
    // ---------------------------------------------------------------------------------------------
    // 메인 핸들러를 설정합니다
    // ---------------------------------------------------------------------------------------------
    private void setupHandler() {
        // 메인핸들러 설정 --------------------------------------------------------------------------------
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only message 25104 is handled and any other what value is ignored. Returning
                // false lets the Handler fall through to its own handleMessage, which does nothing
                // here.
                switch (msg.what) {
                    case 25104:                                                                 // [잘못된 장비 코드를 인식하였습니다.]메시지
                        resultText.setText(R.string.invalid_qr_code);
                        break;
                }
                
                return false;
            }
        });
    }
    
	
    // ---------------------------------------------------------------------------------------------
    // 스캐너 시작함수
    // ---------------------------------------------------------------------------------------------
    private void startScanner() {
        // 디스플레이 크기 설정 ----------------------------------------------------------------------------
        int width = getResources().getDisplayMetrics().widthPixels;
        // The screen's pixel dimensions are passed below as the requested camera preview size.
        int height = getResources().getDisplayMetrics().heightPixels;

        resultText.setText(R.string.qr_not_found);		//QR 코드가 없습니다.라는 메시지를 초기에 베이스로 해놓는다.

        // [바코드 검출기] 객체 생성
        BarcodeDetector.Builder detectorBuilder = new BarcodeDetector.Builder(this);
        // Limiting formats to QR_CODE keeps other barcode types out of receiveDetections.
        detectorBuilder.setBarcodeFormats(Barcode.QR_CODE);
        // The processor is attached to this detector before the camera source is built around it,
        // so it is in place before any frame is fed in.
        scanner = detectorBuilder.build();
        
        // QR 코드 결과 콜백 추가 ------------------------------------------------------------------------
        scanner.setProcessor(new QrResultCallback());
        
        // [카메라 소스] 빌더 생성
        CameraSource.Builder cameraBuilder = new CameraSource.Builder(this, scanner);
        
        // 카메라 설정 -------------------------------------------------------------------------
        cameraBuilder.setAutoFocusEnabled(true);                                                                  // 자동 포커스 모드 설정하는 함수
        cameraBuilder.setFacing(CameraSource.CAMERA_FACING_BACK);                                                                     // 카메라 종류 설정(0:후면, 1: 전면)
        cameraBuilder.setRequestedPreviewSize(width, height);                                                         // 카메라 화면크기 설정
        // The built source is not started here; surfaceCreated starts it once the preview surface
        // exists.
        cameraSource = cameraBuilder.build();
        
        // 카메라 콜백 추가 ------------------------------------------------------------------------
        surfaceView.getHolder().addCallback(new CameraSurfaceCallback());
    }

    
    // ---------------------------------------------------------------------------------------------
    // QR 코드 스캔 결과 콜백
    // ---------------------------------------------------------------------------------------------
    private class QrResultCallback implements Detector.Processor<Barcode> {
        
        @Override
        public void release() {
        }
                
        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            // QR 결과 목록 파싱 --------------------------------------------------------------------------------
            final SparseArray<Barcode> barcodes = detections.getDetectedItems();
            // A frame with nothing detected returns early, so the result text keeps whatever it
            // last showed.
            if ( barcodes == null || barcodes.size() < 1  ) {
                return;
            }
            
            // 인식된 QR 코드 순회 --------------------------------------------------------------------------------
            for( int index = 0; index < barcodes.size(); index++ ) {
                // QR 결과 처리 --------------------------------------------------------------------------------
                DeviceInfo info = DeviceShareUtils.parseQrString(barcodes.valueAt(index).rawValue);
                // A null from parseQrString means the code is not a device, and the loop tries the
                // next barcode in the same frame. The first one that parses wins and the rest are
                // skipped. If none parses, the invalid-code message is posted once for that frame.
                if ( info != null ) {
                    // 장비를 세션/리스트에 추가 --------------------------------------------------------------------------------
                    info.serverIndex = null;
                    // serverIndex is cleared before the device is handed to AppState, so the
                    // scanned entry carries no server index.
                    AppState.setFocusedDevice(info);

                    // 결과 처리 --------------------------------------------------------------------------------
                    setResult(RESULT_OK);
                    finish();
                    // Returning here skips the invalid-code message below.
                    return;
                }
            }
            
            // 메인핸들러로 메시지 전송 (잘못된 QR코드입니다.)
            handler.sendEmptyMessage(25104);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // 카메라 콜백
    // ---------------------------------------------------------------------------------------------
    private class CameraSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            // The camera source is bound to this holder only here, because it cannot start before
            // the preview surface exists.
            try {
                // 카메라 미리보기 시작 ------------------------------------------------------------------------
                cameraSource.start(surfaceView.getHolder());
            } catch (SecurityException se) {
                // A SecurityException is only printed, leaving the preview blank with no message
                // to the user.
                se.printStackTrace();
            } catch (Exception e) {
                // Any other start failure is shown as a short toast that carries the exception
                // message.
                Toast.makeText(getBaseContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                surfaceView = (SurfaceView)findViewById(R.id.camera_preview);
            }
        }
        @Override
        public void surfaceChanged(SurfaceHolder holder,int format,int w,int h) {

        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Stopping here pairs with the start in surfaceCreated, so a new surface, for example
            // after returning to the screen, starts the camera again.
            cameraSource.stop();
        }
    } 
}
