/*
 * Activity screen that lists the user's devices and lets them add, edit, import, export, delete,
 * drag-reorder and sort them, keeping AppState and the server in step. onCreate builds the
 * adapter, buttons and option menu, then FetchDeviceTask pulls the list from the server into
 * AppState and the adapter re-reads it. Edits made here or in child screens end in reloadDevices,
 * which re-reads AppState, refilters, fixes button visibility and hands the full list to
 * UploadDeviceTask. Delete, export and drag-sort each enter a selection mode that the cancel
 * button or the back key leaves. Cloud-registered devices are deleted on the server through
 * DeleteDeviceTask before they leave the local list.
 */
package com.tallazo.security.activity.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.tallazo.security.adapter.DeviceListAdapter;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.FileUtils;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.ItemListStore;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.DeviceShareUtils;
import com.tallazo.security.utils.OptionMenuActivity;
import com.tallazo.security.utils.SafStorageHelper;
import com.tallazo.security.view.swipe.SwipeCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

public class DeviceManager extends OptionMenuActivity {

  private static final String TAG = "3R_MngDevice";

  private ImageButton backButton, optionButton;
  private ViewGroup searchLayer, selectLayer;
  private EditText searchInput, filenameInput;
  private ImageButton cancelButton, exportButton, deleteButton;
  private CheckBox selectAllCheckBox;

  private SafStorageHelper fileStorage;
  private DeviceListAdapter deviceAdapter;
  private ItemTouchHelper itemTouchHelper;
  private RecyclerView deviceList;

  /**
   * True while delete, export or drag-sort mode is active; onKeyUp uses it to route the back key
   * to the cancel button.
   */
  private boolean selectionMode = false;
  /**
   * Cleared briefly while the adapter's all-selected state is copied into the select-all box, so
   * the box's listener does not call selectAll back into the adapter.
   */
  private boolean checkEventsEnabled = true;
  /**
   * Starts true and is replaced in onCreate by whether the barcode detector is operational;
   * openQrScanner does nothing while it is false.
   */
  private boolean qrEnabled = true;
  /**
   * Set when a drag ends and read by the cancel button, which uploads the reordered list only if
   * it is set; startSelectionMode clears it.
   */
  private boolean needsReload = false;

  private void openAddDevice() {
    // Clears the focused device before opening EditDevice under request code 26112, the same code
    // used for editing and import, whose RESULT_OK leads to reloadDevices.
    AppState.setFocusedDevice(null);
    Intent intent = new Intent(getBaseContext(), EditDevice.class);
    startActivityForResult(intent, 26112);
  }

  private void openQrScanner() {
    // Stops silently when QR is unavailable. When checkPermission returns false, the scanner is
    // opened instead by onRequestPermissionsResult if a camera grant arrives for request code
    // 43520.
    if (!qrEnabled) {
      return;
    }

    if (!checkPermission(Manifest.permission.CAMERA, "storagePermissionRequested", R.string.permission_desc_camera)) {
      return;
    }

    AppState.setFocusedDevice(null);
    Intent intent = new Intent(getBaseContext(), QRScanner.class);
    startActivityForResult(intent, 26113);
  }

  private void exportDeviceList() {
    // Writes the selected devices as JSON into a .pion file in the chosen storage folder and
    // offers it through a share chooser. With no usable folder it asks for tree access and
    // returns; onActivityResult calls this method again once handlePickResult accepts the pick for
    // request code 54959.
    List<DeviceInfo> deviceInfoList = deviceAdapter.getSelectedDevices();
    if (deviceInfoList.isEmpty()) {
      DisplayHelper.showToastRes(getBaseContext(), R.string.no_selected_device, Toast.LENGTH_SHORT);
      return;
    }

    // The folder may have been picked elsewhere since onCreate, so it is read again here.
    fileStorage = new SafStorageHelper(getBaseContext());
    if (fileStorage.isWorkingDirectoryUnavailable()) {
      fileStorage.requestTreeAccess(this);
      return;
    }

    // 파일 이름 결정
    String filename = FileUtils.sanitizeFileName(filenameInput.getText().toString());
    // Example: a name that sanitizes to empty gives "export.pion"; a name left as "cams" gives
    // "cams.pion".
    if (filename.isEmpty()) {
      filename = "export";
    }
    filename += ".pion";

    // 파일 내용 결정
    String content = DeviceShareUtils.buildDeviceJson(deviceInfoList);

    // 파일로 쓰기
    boolean isSaved = fileStorage.saveText(getBaseContext(), content, filename);
    // A failed write toasts an error and stops before any lookup or share.
    if (!isSaved) {
      DisplayHelper.showToastRes(getBaseContext(), R.string.error, Toast.LENGTH_SHORT);
      Log.e(TAG, "Failed to save export list file");
      return;
    }

    // 파일 읽기
    DocumentFile item = fileStorage.findDocument(filename);
    // The file is looked up again by name after writing; if it cannot be found the share is
    // dropped, and the error is logged only in debug mode.
    if (item == null || !item.exists()) {
      if (DebugTools.debugMode) {
        Log.e(TAG, "Failed to save export list file");
      }
      return;
    }

    // 파일에 대한 Uri 결정
    Uri uri = item.getUri();
    // A file: Uri is turned into a content Uri from FileProvider under the package name plus
    // ".provider", because newer Android versions refuse file: Uris handed to other apps in an
    // Intent; content Uris from the storage tree are shared as they are.
    if (uri.toString().startsWith("file")) {
      String path = uri.toString();
      File file = SafStorageHelper.getExistingFile(path);
      if (file == null) {
        DisplayHelper.showToastRes(getBaseContext(), R.string.error, Toast.LENGTH_SHORT);
        Log.e(TAG, "Failed to get export list file");
        return;
      }
      String authority = getBaseContext().getPackageName() + ".provider";
      uri = FileProvider.getUriForFile(getBaseContext(), authority, file);
    }

    // 공유하기
    Intent intent = new Intent(Intent.ACTION_SEND);
    // The wildcard type lets any app that accepts application content appear in the chooser.
    intent.setType("application/*");
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
  }

  private void setupDeviceList() {
    // Creates the adapter and wires its callbacks to this screen, then attaches it and an
    // ItemTouchHelper driven by SwipeCallback to the list view. It must run before setupButtons
    // and setupOptionMenu, which read deviceAdapter.
    deviceAdapter = new DeviceListAdapter(getBaseContext());

    DeviceListAdapter.DeviceActionListener listener = new DeviceListAdapter.DeviceActionListener() {
      @Override
      public void onItemClick(DeviceInfo device) {
        // When AppFlags.refreshAllowed is set, a device without the "402" entry is refused with a
        // toast; otherwise the device becomes the focused device and opens in EditDevice.
        if (AppFlags.refreshAllowed && !device.hasEntry("402")) {
          DisplayHelper.showToastRes(getBaseContext(), R.string.no_permission_mng_device, Toast.LENGTH_SHORT);
          return;
        }

        AppState.setFocusedDevice(device);
        Intent intent = new Intent(getBaseContext(), EditDevice.class);
        startActivityForResult(intent, 26112);
      }

      @Override
      public void onAllSelectedChanged(boolean checked) {
        checkEventsEnabled = false;
        selectAllCheckBox.setChecked(checked);
        checkEventsEnabled = true;
      }

      @Override
      public void onFilterStateChanged(boolean isFiltered) {
        // Drag-sorting is refused while a search filter is active; only the unfiltered list enters
        // drag mode.
        if (isFiltered) {
          DisplayHelper.showToastRes(getBaseContext(), R.string.filter_sort_not_support, Toast.LENGTH_SHORT);
          return;
        }

        startSelectionMode();
      }

      @Override
      public void onItemMoved(int fromPosition, int toPosition) {
      }

      @Override
      public void onDragEnd(RecyclerView.ViewHolder viewHolder) {
        // Marks the new order for upload on cancel and redraws every row.
        needsReload = true;
        deviceAdapter.notifyDataSetChanged();
      }

      @Override
      public void onDragStart(RecyclerView.ViewHolder viewHolder) {
        // Hands the row to the ItemTouchHelper so the drag begins at the adapter's request.
        itemTouchHelper.startDrag(viewHolder);
      }

      @Override
      public void onSwipeStateChanged(boolean isSwiping) {
        // While a row is swiped, the list's parents are told not to intercept touches, so
        // scrolling does not take over the swipe.
        deviceList.requestDisallowInterceptTouchEvent(isSwiping);
      }

      @Override
      public void onDeleteClick(DeviceInfo device) {
        // Same permission gate as a row click, followed by a confirm dialog.
        if (AppFlags.refreshAllowed && !device.hasEntry("402")) {
          DisplayHelper.showToastRes(getBaseContext(), R.string.no_permission_mng_device, Toast.LENGTH_SHORT);
          return;
        }

        confirmDeleteDevice(device);
      }
    };
    deviceAdapter.setDeviceActionListener(listener);

    deviceList = findViewById(R.id.listview);
    deviceList.setHasFixedSize(true);
    deviceList.setLayoutManager(new LinearLayoutManager(this));
    deviceList.setAdapter(deviceAdapter);

    // 디바이스 드래그/스와이프 지원
    SwipeCallback swipeHelper = new SwipeCallback(deviceAdapter);
    itemTouchHelper = new ItemTouchHelper(swipeHelper);
    itemTouchHelper.attachToRecyclerView(deviceList);
  }

  /**
   * 디바이스 목록을 갱신합니다.
   */
  private void refreshDeviceList() {
    // Runs FetchDeviceTask for the current account and keeps the task in asyncTask.
    UserAccount userAccount = AppState.getDeviceStore();
    asyncTask = new FetchDeviceTask().execute(userAccount);
  }

  /**
   * 디바이스 목록을 업로드합니다.
   */
  private void uploadDeviceList() {
    // The adapter's full list becomes the AppState list first and is then packed into an
    // ItemListStore for UploadDeviceTask; this runs after every reload, sort and drag-sort cancel
    // that moved rows.
    List<DeviceInfo> list = deviceAdapter.getAllDevices();
    AppState.setDevices(list);

    ItemListStore itemListStore = new ItemListStore();
    itemListStore.save(list);
    asyncTask = new UploadDeviceTask().execute(itemListStore);
  }

  /**
   * 현재 필터링 키워드로 목록을 필터링합니다.
   */
  private void applySearchFilter() {
    // Runs on every text change as well as on the search button; filterByKoreanInitials gets the
    // raw keyword.
    String keyword = searchInput.getText().toString();
    deviceAdapter.filterByKoreanInitials(keyword);
    deviceAdapter.notifyDataSetChanged();
  }

  /**
   * 선택 모드를 종료합니다.
   */
  private void exitSelectionMode() {
    // Restores the normal toolbar; the callers switch the adapter's modes off before calling this.
    selectionMode = false;

    backButton.setVisibility(View.VISIBLE);
    optionButton.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.INVISIBLE);
    exportButton.setVisibility(View.INVISIBLE);
    deleteButton.setVisibility(View.INVISIBLE);
    // Because checkEventsEnabled is true here, unticking a ticked box also fires selectAll(false)
    // on the adapter.
    selectAllCheckBox.setChecked(false);

    updateButtonVisibility();
  }

  /**
   * 삭제 선택 모드를 시작합니다.
   */
  private void startDeleteMode() {
    // Delete and export modes differ only in the adapter's second edit flag (true here), the
    // action button shown and whether the filename box is visible.
    selectionMode = true;
    deviceAdapter.setEditMode(true, true);

    backButton.setVisibility(View.INVISIBLE);
    optionButton.setVisibility(View.INVISIBLE);
    cancelButton.setVisibility(View.VISIBLE);
    deleteButton.setVisibility(View.VISIBLE);
    updateButtonVisibility();

    filenameInput.setVisibility(View.INVISIBLE);
  }

  /**
   * 내보내기 선택 모드를 시작합니다.
   */
  private void startExportMode() {
    selectionMode = true;
    deviceAdapter.setEditMode(true, false);

    backButton.setVisibility(View.INVISIBLE);
    optionButton.setVisibility(View.INVISIBLE);
    cancelButton.setVisibility(View.VISIBLE);
    exportButton.setVisibility(View.VISIBLE);
    updateButtonVisibility();

    filenameInput.setVisibility(View.VISIBLE);
    // The filename box is cleared each time export mode opens, so an earlier name never carries
    // over.
    filenameInput.setText(null);
  }

  /**
   * 이름순 정렬을 실행합니다.
   */
  private void sortByName() {
    // The sort happens in AppState; the adapter reloads from it and the new order is uploaded
    // right away.
    AppState.sortDevicesByName();
    deviceAdapter.reloadDevices();
    deviceAdapter.notifyDataSetChanged();
    uploadDeviceList();
  }

  /**
   * 종류순 정렬을 실행합니다.
   */
  private void sortByType() {
    // sortPinnedFirst is the order behind the sort-by-type menu item; like the name sort, it is
    // uploaded at once.
    AppState.sortPinnedFirst();
    deviceAdapter.reloadDevices();
    deviceAdapter.notifyDataSetChanged();
    uploadDeviceList();
  }

  /**
   * 정렬 선택 모드를 시작합니다.
   */
  private void startSelectionMode() {
    // Enters drag-sort mode; needsReload starts false, so a cancel with no finished drag uploads
    // nothing.
    selectionMode = true;
    needsReload = false;
    deviceAdapter.setDragMode(true);

    backButton.setVisibility(View.INVISIBLE);
    optionButton.setVisibility(View.INVISIBLE);
    cancelButton.setVisibility(View.VISIBLE);
    updateButtonVisibility();
  }

  /**
   * 선택한 디바이스들을 삭제하기 위해 확인창을 보여줍니다.
   */
  private void confirmDeleteSelected() {
    // Cloud-registered devices get a server delete and leave the list once it succeeds (so the
    // request still finds a device list when every device is selected). The other selected
    // devices are removed locally at once, and reloadDevices then uploads the remaining list.
    List<DeviceInfo> selList = deviceAdapter.getSelectedDevices();
    // An empty selection only toasts and never opens the dialog.
    if (selList.isEmpty()) {
      DisplayHelper.showToastRes(getBaseContext(), R.string.no_selected_device, Toast.LENGTH_SHORT);
      return;
    }

    // The selected count is formatted into the message, so three selected devices give a message
    // carrying 3.
    String msg = getString(R.string.remove_device_list, selList.size());

    new AlertDialog.Builder(DeviceManager.this)
            .setTitle(R.string.info)
            .setMessage(msg)
            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // The selection is read again when Delete is pressed. Example: of three selected
                // devices with one cloud-registered, that one goes to DeleteDeviceTask and the
                // other two are removed from AppState at once.
                List<DeviceInfo> selList = deviceAdapter.getSelectedDevices();

                // 서버와 연동된 디바이스만 삭제를 요청합니다.
                List<DeviceInfo> cloudList = new ArrayList<>();
                for (DeviceInfo deviceInfo : selList) {
                  if (deviceInfo.cloudRegistered) {
                    cloudList.add(deviceInfo);
                  }
                }
                if (!cloudList.isEmpty()) {
                  asyncTask = new DeleteDeviceTask().execute(cloudList.toArray(new DeviceInfo[0]));
                }

                selList.removeAll(cloudList);
                AppState.removeDevices(selList);
                // reloadDevices also uploads, so the remaining list is sent while the server
                // deletions may still be running.
                reloadDevices();
                dialog.dismiss();
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            })
            .setCancelable(false)
            .show();
  }

  /**
   * 선택한 디바이스 1개를 삭제하기 위해 확인창을 보여줍니다.
   */
  private void confirmDeleteDevice(final DeviceInfo device) {
    // The device name is placed into the confirm message.
    String msg = getString(R.string.remove_device, device.deviceName);

    new AlertDialog.Builder(DeviceManager.this)
            .setTitle(R.string.info)
            .setMessage(msg)
            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
              // As in the multi-select path, a cloud-registered device stays in the local list
              // until DeleteDeviceTask finishes. Only unregistered devices are removed at once.
              public void onClick(DialogInterface dialog, int whichButton) {
                // 서버와 연동된 디바이스만 삭제를 요청합니다.
                if (device.cloudRegistered) {
                  asyncTask = new DeleteDeviceTask().execute(device);
                } else {
                  AppState.removeDevice(device);
                  reloadDevices();
                }
                dialog.dismiss();
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            })
            .setCancelable(false)
            .show();
  }

  /**
   * 이름으로 정렬하기 위해 확인창을 보여줍니다.
   */
  private void confirmSortByName() {
    // Sorting is applied and uploaded only after OK; Cancel leaves the order untouched.
    new AlertDialog.Builder(DeviceManager.this)
            .setTitle(R.string.warning)
            .setMessage(R.string.sort_by_name_warning)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                sortByName();
                dialog.dismiss();
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            })
            .setCancelable(false)
            .show();
  }

  /**
   * 종류순으로 정렬하기 위해 확인창을 보여줍니다.
   */
  private void confirmSortByType() {
    // Same flow as the name sort, applying the pinned-first order only after OK.
    new AlertDialog.Builder(DeviceManager.this)
            .setTitle(R.string.warning)
            .setMessage(R.string.sort_by_type_warning)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                sortByType();
                dialog.dismiss();
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            })
            .setCancelable(false)
            .show();
  }

  private void updateButtonVisibility() {
    // Sets search bar and select bar visibility from the adapter's state. Drag mode clears any
    // filter and hides the search bar, returning before the select bar is touched. Otherwise a
    // list under 20 devices loses its filter and search text and the keyboard is hidden; for
    // example 19 devices hide the search bar and 20 show it.
    int totalCnt = deviceAdapter.getTotalCount();

    boolean useSelectLayer = deviceAdapter.isSelectMode();

    if (deviceAdapter.isDragMode()) {
      // 정렬 중에는 검색 없이 전체를 표시합니다.
      deviceAdapter.filterByKoreanInitials(null);
      searchLayer.setVisibility(View.GONE);
      return;
    }

    // 전체가 20개 미만이면 검색 없이 전체를 표시합니다.
    if (totalCnt < 20) {
      deviceAdapter.filterByKoreanInitials(null);
      // Clearing the text fires the TextWatcher, which reapplies the now empty keyword.
      searchInput.setText("");
      searchLayer.setVisibility(View.GONE);
      hideKeyboard();
    } else {
      searchLayer.setVisibility(View.VISIBLE);
    }

    selectLayer.setVisibility(useSelectLayer ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void setupButtons() {
    // The base class's buttons are set up first, then this screen's views; every listener here
    // calls into deviceAdapter, so setupDeviceList must already have run.
    super.setupButtons();

    backButton = findViewById(R.id.back_btn);
    optionButton = findViewById(R.id.option_btn);

    // 검색 버튼
    searchLayer = findViewById(R.id.search_layer);
    searchInput = findViewById(R.id.search_input);
    searchInput.setHint(R.string.search_keyword);
    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        applySearchFilter();
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    });

    ImageButton searchBtn = findViewById(R.id.search_btn);
    searchBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        applySearchFilter();
      }
    });

    // 선택 버튼
    selectLayer = findViewById(R.id.select_layer);
    filenameInput = findViewById(R.id.filename_input);
    filenameInput.setHint(R.string.export_filename);
    filenameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both Send and Done on the keyboard start the export; returning true consumes every
        // editor action, the others included.
        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
          exportDeviceList();
        }
        return true;
      }
    });
    selectAllCheckBox = findViewById(R.id.select_all_checkbox);
    selectAllCheckBox.setText(R.string.select_all);
    selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only user ticks reach the adapter; changes made from onAllSelectedChanged are skipped.
        if (checkEventsEnabled) {
          deviceAdapter.selectAll(isChecked);
        }
      }
    });

    cancelButton = findViewById(R.id.cancel_btn);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Cancel leaves every mode: both adapter modes are switched off before the toolbar is
        // restored.
        deviceAdapter.setEditMode(false, false);
        deviceAdapter.setDragMode(false);
        exitSelectionMode();
        hideKeyboard();

        // A drag-sort that moved rows uploads the new order once here; needsReload is cleared
        // first so a second cancel uploads nothing.
        if (needsReload) {
          needsReload = false;
          uploadDeviceList();
        }
      }
    });

    exportButton = findViewById(R.id.export_btn);
    exportButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        exportDeviceList();
      }
    });

    deleteButton = findViewById(R.id.delete_btn);
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        confirmDeleteSelected();
      }
    });
  }

  @Override
  protected void setupOptionMenu() {
    super.setupOptionMenu();

    // The long ids 0 to 7 are the keys both for enabling items and for the switch in the click
    // handler.
    optionMenuAdapter.addItemResWithId(R.string.add_device_manual, 0L);
    optionMenuAdapter.addItemResWithId(R.string.add_device_qr, 1L);
    optionMenuAdapter.addItemResWithId(R.string.export_device, 2L);
    optionMenuAdapter.addItemResWithId(R.string.import_device, 3L);
    optionMenuAdapter.addItemResWithId(R.string.delete_device, 4L);
    optionMenuAdapter.addItemResWithId(R.string.sort_by_name, 5L);
    optionMenuAdapter.addItemResWithId(R.string.sort_by_type, 6L);
    optionMenuAdapter.addItemResWithId(R.string.refresh, 7L);

    // Export and delete need at least one device in the filtered list; these states are set only
    // when the menu is built.
    optionMenuAdapter.setEnabledById(2L, !deviceAdapter.isFilteredEmpty());
    optionMenuAdapter.setEnabledById(4L, !deviceAdapter.isFilteredEmpty());

    // 2개 이상인 경우만 가능합니다.
    optionMenuAdapter.setEnabledById(5L, deviceAdapter.getTotalCount() > 1);
    optionMenuAdapter.setEnabledById(6L, deviceAdapter.getTotalCount() > 1);

    if (!qrEnabled) {
      optionMenuAdapter.setEnabledById(1L, false);
    }

    optionMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on rows whose view is disabled are dropped here.
        if (!view.isEnabled()) {
          return;
        }

        switch ((int) id) {
          case 0:
            openAddDevice();
            break;
          case 1:
            openQrScanner();
            break;
          case 2:
            startExportMode();
            break;
          case 3:
            // Import uses the same request code as editing, so its RESULT_OK also reloads and
            // uploads the list.
            Intent intent = new Intent(getBaseContext(), ImportDevice.class);
            startActivityForResult(intent, 26112);
            break;
          case 4:
            startDeleteMode();
            break;
          case 5:
            confirmSortByName();
            break;
          case 6:
            confirmSortByType();
            break;
          case 7:
            refreshDeviceList();
            break;
        }

        // The menu closes after every enabled choice.
        toggleOptionMenu(false);
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 26112 covers add, edit and import; 26113 is the QR scanner, whose success opens EditDevice
    // under 26112 so that its RESULT_OK reloads the list too.
    if (requestCode == 26112 && resultCode == RESULT_OK) {
      reloadDevices();
    } else if (requestCode == 26113 && resultCode == RESULT_OK) {
      touchBlocked = false;
      Intent intent = new Intent(getBaseContext(), EditDevice.class);
      startActivityForResult(intent, 26112);
    } else if (requestCode == 54959 && fileStorage.handlePickResult(getBaseContext(), requestCode, resultCode, data)) {
      exportDeviceList();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_device_manager);

    DisplayHelper.applyOrientation(this);
    DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

    // With invalid state the app restarts and the rest of onCreate is skipped, so no views or
    // tasks are set up.
    if (!isStateValid()) {
      restartApp();
      return;
    }

    fileStorage = new SafStorageHelper(getBaseContext());

    setupDeviceList();
    setupButtons();
    setupOptionMenu();
    updateButtonVisibility();
    bringOverlaysToFront();

    // QR-Code 활성여부를 가져옵니다.
    BarcodeDetector ac = new BarcodeDetector.Builder(this).build();
    qrEnabled = ac.isOperational();
    ac.release();

    // 디바이스 목록을 가져옵니다.
    refreshDeviceList();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back in any selection mode acts as the cancel button, so the same cleanup and upload run.
    if (keyCode == KeyEvent.KEYCODE_BACK && selectionMode) {
      cancelButton.performClick();
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only results for request code 43520 are handled.
    if (requestCode != 43520) {
      return;
    }

    // Walking only up to the shorter array avoids reading past either one if their lengths differ.
    int length = Math.min(permissions.length, grantResults.length);
    for (int i = 0; i < length; i++) {
      String _prm = permissions[i];
      int _res = grantResults[i];
      boolean _granted = _res == PackageManager.PERMISSION_GRANTED;

      if (Manifest.permission.CAMERA.equals(_prm)) {
        SharedPreferences prefs = SettingsPrefs.getPreferences(getBaseContext());
        // The flag is read before it is written, so only the first camera denial shows the
        // explanation dialog and later denials show a toast.
        boolean isFirstRequest = !prefs.getBoolean("storagePermissionRequested", false);
        prefs.edit().putBoolean("storagePermissionRequested", true).apply();

        if (_granted) {
          AppState.setFocusedDevice(null);
          Intent intent = new Intent(getBaseContext(), QRScanner.class);
          startActivityForResult(intent, 26113);
        } else {
          if (isFirstRequest) {
            showPermissionDialog(Manifest.permission.CAMERA, false, R.string.permission_desc_camera);
          } else {
            DisplayHelper.showToastRes(getBaseContext(), R.string.permission_denied, Toast.LENGTH_SHORT);
          }
        }
      }
    }
  }

  /**
   * 디바이스 목록을 다시 읽고 화면을 다시 구성합니다.
   */
  public void reloadDevices() {
    // Does nothing before setupDeviceList has created the adapter.
    if (deviceAdapter == null) {
      return;
    }

    deviceAdapter.reloadDevices();
    applySearchFilter();
    updateButtonVisibility();

    // When the last device is gone, edit and selection modes are left, since nothing remains to
    // select.
    if (deviceAdapter.getTotalCount() < 1) {
      deviceAdapter.setEditMode(false, false);
      exitSelectionMode();
    }

    // 변경된 디바이스 목록을 업로드합니다.
    uploadDeviceList();
  }

  @SuppressLint("StaticFieldLeak")
  private class FetchDeviceTask extends AsyncTask<UserAccount, Void, ItemListStore> {
    @Override
    protected void onPreExecute() {
      ActivityUtils.showProgress(DeviceManager.this, R.string.progress_device);
    }

    @Override
    protected ItemListStore doInBackground(UserAccount... accounts) {
      UserAccount account = accounts[0];

      ItemListStore itemListStore = new ItemListStore();
      // Trace: count 2 passes the check and becomes 1 for the first attempt; after a failure it
      // sleeps, logs "1 / 2", passes again as 0 for the second attempt, then sleeps, logs "0 / 2"
      // and returns null.
      int count = 2;// 2회 반복합니다.
      while (count-- > 0 && !isCancelled()) {
        if (WebApi.getUserdataForMobile(account, itemListStore)) {
          // 로컬 DB 초기화/저장합니다.
          List<DeviceInfo> list = itemListStore.load();
          for (DeviceInfo deviceInfo : list) {
            AppState.upsertDevice(deviceInfo);
          }
          AppState.updateDeviceOrder(list);
          return itemListStore;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
        if (DebugTools.debugMode) {
          Log.w(TAG, "Retry count left: " + count + " / 2");
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(ItemListStore itemListStore) {
      // Skips UI work once the activity is destroyed, since the inner task still refers to it.
      if (isDestroyed()) {
        return;
      }

      ActivityUtils.hideProgress(DeviceManager.this);
      // A null result, meaning every attempt failed, or an HTTP status of 400 or above shows a
      // network error.
      if (itemListStore == null || itemListStore.httpCode > 399) {
        DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
        return;
      }

      // Codes 1103 and 1008 show the forced logout dialog and 1009 the logout dialog. Any other
      // code reloads on success, or else shows the server message.
      switch (itemListStore.errorCode) {
        case 1103:
        case 1008:
          ActivityUtils.showForcedLogoutDialog(DeviceManager.this);
          break;
        case 1009:
          ActivityUtils.showLogoutDialog(DeviceManager.this);
          break;
        default:
          if (itemListStore.success) {
            deviceAdapter.reloadDevices();
            deviceAdapter.notifyDataSetChanged();
            applySearchFilter();
            updateButtonVisibility();
          } else {
            ActivityUtils.showMessageDialog(DeviceManager.this, itemListStore);
          }
          break;
      }
    }
  }

  @SuppressLint("StaticFieldLeak")
  private class UploadDeviceTask extends AsyncTask<ItemListStore, Void, ItemListStore> {
    @Override
    protected void onPreExecute() {
      ActivityUtils.showProgress(DeviceManager.this, R.string.progress_device);
    }

    @Override
    protected ItemListStore doInBackground(ItemListStore... stores) {
      UserAccount account = AppState.getDeviceStore();
      ItemListStore source = stores[0];

      int count = 2;// 2회 반복합니다.
      while (count-- > 0 && !isCancelled()) {
        if (WebApi.setUserdataForMobile(account, source)) {
          return source;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
        if (DebugTools.debugMode) {
          Log.w(TAG, "Retry count left: " + count + " / 2");
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(ItemListStore itemListStore) {
      if (isDestroyed()) {
        return;
      }

      ActivityUtils.hideProgress(DeviceManager.this);
      if (itemListStore == null || itemListStore.httpCode > 399) {
        DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
        return;
      }

      switch (itemListStore.errorCode) {
        case 1103:
        case 1008:
          ActivityUtils.showForcedLogoutDialog(DeviceManager.this);
          break;
        case 1009:
          ActivityUtils.showLogoutDialog(DeviceManager.this);
          break;
        default:
          if (!itemListStore.success) {
            ActivityUtils.showMessageDialog(DeviceManager.this, itemListStore);
          }
          break;
      }
    }
  }

  /**
   * Each device is deleted in turn on one shared UserAccount, so errorCode, success and data seen
   * in onPostExecute come from the last device processed. Devices deleted before the last are
   * removed from AppState here in the background, and only the last is removed again on the UI
   * thread.
   */
  @SuppressLint("StaticFieldLeak")
  private class DeleteDeviceTask extends AsyncTask<DeviceInfo, Void, UserAccount> {
    @Override
    protected void onPreExecute() {
      ActivityUtils.showProgress(DeviceManager.this, R.string.progress_delete_something);
    }

    /**
     * Tries the server delete up to twice for one device. A call that returns true ends the loop
     * whether or not the server reported success; only success or errorCode 1201 removes the
     * device from AppState. If both calls return false the device stays and the account keeps
     * whatever state the last call left.
     */
    private void retryDelete(UserAccount userAccount, DeviceInfo deviceInfo) {
      userAccount.data = deviceInfo;
      int count = 2;
      while (count-- > 0 && !isCancelled()) {
        // 디바이스를 삭제합니다.
        if (WebApi.deleteDeviceInfo(userAccount, deviceInfo.serverIndex)) {
          // errorCode 1201 takes the same path as success, and success is forced to true
          // so onPostExecute also removes the device and reloads.
          if (userAccount.success || userAccount.errorCode == 1201) {
            userAccount.success = true;
            // 삭제된 경우 로컬 DB에서도 삭제합니다.
            AppState.removeDevice(deviceInfo);
          }
          return;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
        if (DebugTools.debugMode) {
          Log.w(TAG, "Retry count left: " + count + " / 2");
        }
      }
    }

    @Override
    protected UserAccount doInBackground(DeviceInfo... deviceInfos) {
      // The same account object carries every device's result, so each later device overwrites the
      // earlier errorCode and success values.
      UserAccount userAccount = AppState.getDeviceStore();
      for (DeviceInfo deviceInfo : deviceInfos) {
        retryDelete(userAccount, deviceInfo);
        userAccount.data = deviceInfo;
      }
      return userAccount;
    }

    @Override
    protected void onPostExecute(UserAccount userAccount) {
      if (isDestroyed()) {
        return;
      }

      ActivityUtils.hideProgress(DeviceManager.this);
      if (userAccount == null || userAccount.httpCode > 399) {
        DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
        return;
      }

      switch (userAccount.errorCode) {
        case 1103:
        case 1008:
          ActivityUtils.showForcedLogoutDialog(DeviceManager.this);
          break;
        case 1009:
          ActivityUtils.showLogoutDialog(DeviceManager.this);
          break;
        default:
          if (userAccount.success) {
            // data holds the last device from doInBackground and is cleared here so the account no
            // longer refers to it.
            DeviceInfo deviceInfo = (DeviceInfo) userAccount.data;
            userAccount.data = null;

            // 로컬 DB에서 다시 삭제합니다.
            if (deviceInfo != null) {
              AppState.removeDevice(deviceInfo);
              // reloadDevices redraws the list and uploads it without the deleted device.
              reloadDevices();
            }

          } else {
            ActivityUtils.showMessageDialog(DeviceManager.this, userAccount);
          }
          break;
      }
    }
  }

}
