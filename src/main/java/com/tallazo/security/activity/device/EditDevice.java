/*
 * Lets the user add or edit one device entry: name, magic IP or IP address and port, login
 * credentials and option flags, with a QR export for saved entries. onCreate loads the focused
 * entry into `device` and builds each screen section. The save button runs readFieldsIntoDevice,
 * then validateInputs, then either a duplicate prompt, a rename or saveAndFinish, which upserts
 * the entry into AppState and closes. Renaming a cloud-registered device goes through the shared
 * DraManager: handleRename connects, DeviceEventHandler reacts to its events, LoginRetryTask
 * refreshes connection info and reconnects, and onResumed finally saves. The passwordChanged flag
 * is shared by the password watcher, the encryption checkbox and readFieldsIntoDevice.
 */
package com.tallazo.security.activity.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.download.DraManager;
import com.tallazo.security.download.DownloadListener;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.utils.ActivityUtils;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DeviceShareUtils;

import kr.co.hcncctv.surveillance.R;

/**
 * Edits its own DeviceInfo held in `device`. Views are looked up once in the init methods and kept
 * in fields for readFieldsIntoDevice and the mode setters.
 */
public class EditDevice extends BaseActivity {
    private DeviceInfo device = new DeviceInfo();
    /**
     * True only while the password field shows the stored password of an encrypted device and has
     * not been edited. It is set in initLoginSection and cleared by the first text edit or by
     * unchecking encryption. readFieldsIntoDevice skips encryptPassword while it is set.
     */
    private boolean passwordChanged = false;
    /**
     * Name at load time. The save button compares it with the trimmed input to detect a rename,
     * and it is set to the saved name before saveAndFinish.
     */
    private String originalName = null;
    /**
     * Shared manager from initController. eventListener is registered on it there and removed in
     * onDestroy.
     */
    private DraManager deviceManager = null;
    private DeviceEventHandler eventListener = null;
    private EditText nameInput, addressInput, portInput, idInput, passwordInput;
    private TextView addressLabel, optionSectionText;
    private CheckBox magicIpCheck, eventRecordCheck, advSearchCheck, highResCheck;
    private CheckBox autoLoginCheck, encryptionCheck;
    private ViewGroup portLayer, optionLayer;
    private View optionSplitLine;

    /**
     * Checks the new name, then either saves at once or, for a cloud-registered device, starts a
     * connection whose listener events complete the rename. The empty test comes first, so a blank
     * name gets the hint message rather than the too-short one.
     */
    private void handleRename() {
        byte[] nameBytes = device.deviceName.getBytes();
        if (device.deviceName.isEmpty()) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.rename_device_hint, Toast.LENGTH_SHORT);
            return;
        }
        if (device.deviceName.length() < 2) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.rename_device_short, Toast.LENGTH_SHORT);
            return;
        }
        // The limit counts encoded bytes, not characters. With Android's default UTF-8, eleven
        // three-byte characters make 33 bytes and are rejected, while thirty ASCII letters make 30
        // bytes and pass.
        if (nameBytes.length > 30) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.rename_device_long, Toast.LENGTH_SHORT);
            return;
        }
        // This progress is hidden later by onPrepared, onPaused, LoginRetryTask or onDestroy.
        ActivityUtils.showProgress(this, R.string.progress_default);
        if (device.cloudRegistered) {
            UserAccount account = AppState.getDeviceStore();
            // The outcome arrives through DeviceEventHandler, not here. onResumed saves, while
            // onPrepared or onPaused report failure.
            deviceManager.connectDevice(device, account, true, false);
        } else {
            // Updating originalName first keeps it equal to the name being saved.
            originalName = device.deviceName;
            saveAndFinish();
        }
    }

    /**
     * Returns true when a check fails, after showing a toast for the first failing field, and
     * false when the device may be saved. Cloud-registered devices skip the address and login
     * checks, because readFieldsIntoDevice leaves their stored addresses and login untouched.
     */
    private boolean validateInputs() {
        if (device.deviceName == null || device.deviceName.isEmpty()) {
            DisplayHelper.showToastRes(getBaseContext(), R.string.no_device_name, Toast.LENGTH_SHORT);
            return true;
        }
        if (device.cloudRegistered) return false;
        if (device.p2pEnabled) {
            if (device.magicIp == null || device.magicIp.isEmpty()) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.no_device_address, Toast.LENGTH_SHORT);
                return true;
            }
        } else {
            // Without magic IP, either the public or the local address is enough; only both empty
            // fails.
            if ((device.publicIp == null || device.publicIp.isEmpty()) &&
                (device.localIp == null || device.localIp.isEmpty())) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.no_device_address, Toast.LENGTH_SHORT);
                return true;
            }
            // Both slots need a port of 1 or more; the slot not in use holds 8000.
            if (device.publicPort < 1 || device.localPort < 1) {
                // For example, an empty port field is read as 0 in readFieldsIntoDevice and is
                // rejected here.
                DisplayHelper.showToastRes(getBaseContext(), R.string.no_device_port, Toast.LENGTH_SHORT);
                return true;
            }
        }
        // Only the ID is required; an empty password is accepted.
        if (device.autoLogin) {
            if (device.loginId == null || device.loginId.isEmpty()) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.no_device_id, Toast.LENGTH_SHORT);
                return true;
            }
        }
        return false;
    }

    /**
     * Used for cloud-registered devices. It hides the address, login, encryption and QR rows, then
     * marks the option header selected so the options show expanded. It needs optionSectionText,
     * so it must run after initOptionSection.
     */
    private void hideDetailLayers() {
        int[] views = new int[]{R.id.magic_ip_layer, R.id.address_layer, R.id.port_layer,
            R.id.login_section_text, R.id.id_layer, R.id.password_layer,
            R.id.auto_login_layer, R.id.crypto_layer, R.id.qr_section_text, R.id.qr_code_image};
        for (int id : views) {
            findViewById(id).setVisibility(View.GONE);
        }
        optionSectionText.setSelected(true);
        updateOptionVisibility();
    }

    /**
     * Registers the listener on the shared manager and disconnects the device returned by
     * AppState.getSelectedDevice(), not `device`.
     */
    private void initController() {
        DeviceInfo deviceInfo = AppState.getSelectedDevice();
        eventListener = new DeviceEventHandler();
        deviceManager = DraManager.getInstance();
        deviceManager.setListener(eventListener);
        deviceManager.disconnectDevice(deviceInfo);
    }

    /**
     * The ID and password rows share a generic label_text/input layout, so each widget is looked
     * up inside its own row view.
     */
    @SuppressLint("CutPasteId")
    private void initLoginSection() {
        ((TextView) findViewById(R.id.login_section_text)).setText(R.string.login_info);

        View idLayer = findViewById(R.id.id_layer);
        ((TextView) idLayer.findViewById(R.id.label_text)).setText(R.string.id);
        idInput = (EditText) idLayer.findViewById(R.id.input);
        idInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // Stored credentials are only shown when auto-login was on.
        if (device.autoLogin) {
            idInput.setText(device.getLoginId());
        }

        View passwordLayer = findViewById(R.id.password_layer);
        ((TextView) passwordLayer.findViewById(R.id.label_text)).setText(R.string.password);
        passwordInput = (EditText) passwordLayer.findViewById(R.id.input);
        if (device.autoLogin) {
            passwordInput.setText(device.password);
            // Setting the flag marks the field as holding the stored password of an encrypted
            // device.
            passwordChanged = device.encrypted;
        }
        // The watcher is attached after the setText above, so filling in the stored password does
        // not count as an edit.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A stored encrypted password cannot be edited in place, so it is cleared on the first edit
                if (!passwordChanged) return;
                passwordChanged = false;
                // Example: typing one letter after an 8-character stored value leaves 9
                // characters, so the field is emptied and the alert shown; deleting everything
                // leaves 0 characters and shows no alert. The setText here fires this listener
                // again, but the flag is already false.
                if (passwordInput.getText().length() > 0) {
                    passwordInput.setText("");
                    ActivityUtils.showAlert(EditDevice.this, R.string.info, R.string.modify_encrypt_pass);
                }
            }
        });
    }

    /**
     * Binds the option checkboxes from the device flags. Tapping the header toggles its selected
     * state, and updateOptionVisibility expands or collapses the option block to match.
     */
    @SuppressLint("CutPasteId")
    private void initOptionSection() {
        optionSectionText = (TextView) findViewById(R.id.option_section_text);
        optionSectionText.setText(R.string.options);
        optionSectionText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSectionText.setSelected(!optionSectionText.isSelected());
                updateOptionVisibility();
            }
        });
        optionLayer = (ViewGroup) findViewById(R.id.option_section_layer);
        optionSplitLine = findViewById(R.id.option_split_line);

        View eventRecordLayer = findViewById(R.id.event_record_layer);
        ((CheckBox) eventRecordLayer.findViewById(R.id.checkbox)).setText(R.string.event_record_only);
        eventRecordCheck = (CheckBox) eventRecordLayer.findViewById(R.id.checkbox);
        eventRecordCheck.setChecked(device.eventRecordOnly);

        View advSearchLayer = findViewById(R.id.adv_search_layer);
        ((CheckBox) advSearchLayer.findViewById(R.id.checkbox)).setText(R.string.enhanced_search);
        advSearchCheck = (CheckBox) advSearchLayer.findViewById(R.id.checkbox);
        advSearchCheck.setChecked(device.enhancedSearch);

        View highresLayer = findViewById(R.id.highres_1div_layer);
        ((CheckBox) highresLayer.findViewById(R.id.checkbox)).setText(R.string.highres_channel);
        highResCheck = (CheckBox) highresLayer.findViewById(R.id.checkbox);
        highResCheck.setChecked(device.highResolution);

        View autoLoginLayer = findViewById(R.id.auto_login_layer);
        ((CheckBox) autoLoginLayer.findViewById(R.id.checkbox)).setText(R.string.auto_login);
        autoLoginCheck = (CheckBox) autoLoginLayer.findViewById(R.id.checkbox);
        autoLoginCheck.setChecked(device.autoLogin);
        // Toggling auto-login enables or disables the ID and password fields together.
        autoLoginCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                setLoginFieldsEnabled(checked);
            }
        });

        View cryptoLayer = findViewById(R.id.crypto_layer);
        ((CheckBox) cryptoLayer.findViewById(R.id.checkbox)).setText(R.string.encryption);
        encryptionCheck = (CheckBox) cryptoLayer.findViewById(R.id.checkbox);
        // Encryption starts checked under AppFlags.secureMode even for an unencrypted device, so
        // saving then encrypts the login.
        encryptionCheck.setChecked(AppFlags.secureMode || device.encrypted);
        // The crypto row is only forced visible under AppFlags.compactView; otherwise its layout
        // default applies.
        if (AppFlags.compactView)
            cryptoLayer.setVisibility(View.VISIBLE);
        // The listener is added after setChecked, so the initial state does not trigger it.
        encryptionCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                // Only unchecking matters, and only while the field still holds the stored
                // password. The field is then emptied, so a new plain password must be typed.
                if (checked || !passwordChanged) return;
                passwordChanged = false;
                if (passwordInput.getText().length() > 0) {
                    passwordInput.setText("");
                    ActivityUtils.showAlert(EditDevice.this, R.string.info, R.string.decrypt_password);
                }
            }
        });

        updateOptionVisibility();
    }

    /**
     * The QR export is hidden for new entries (no serverIndex) and for cloud-registered ones.
     * Otherwise the device is encoded by DeviceShareUtils into a square bitmap of 180 dp.
     */
    private void initQrSection() {
        TextView qrSectionText = (TextView) findViewById(R.id.qr_section_text);
        qrSectionText.setText(R.string.qr_export);

        ImageView qrCodeImage = (ImageView) findViewById(R.id.qr_code_image);
        if (device.serverIndex == null || device.cloudRegistered) {
            qrSectionText.setVisibility(View.GONE);
            qrCodeImage.setVisibility(View.GONE);
        } else {
            int size = (int) DisplayHelper.dpToPx(180.0F);
            qrCodeImage.setImageBitmap(DeviceShareUtils.createQrBitmap(DeviceShareUtils.toQrString(device), size, size));
        }
    }

    /**
     * Binds the name, magic IP checkbox, address and port rows and fills them from the device.
     * originalName is captured here for rename detection.
     */
    @SuppressLint("CutPasteId")
    private void initServerSection() {
        ((TextView) findViewById(R.id.server_section_text)).setText(R.string.server_info);
        originalName = device.deviceName;

        View nameLayer = findViewById(R.id.device_name_layer);
        ((TextView) nameLayer.findViewById(R.id.label_text)).setText(R.string.name);
        nameInput = (EditText) nameLayer.findViewById(R.id.input);
        nameInput.setText(device.deviceName);
        nameInput.setHint(R.string.input_required);
        nameInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

        View magicIpLayer = findViewById(R.id.magic_ip_layer);
        ((CheckBox) magicIpLayer.findViewById(R.id.checkbox)).setText(R.string.magic_ip);
        magicIpCheck = (CheckBox) magicIpLayer.findViewById(R.id.checkbox);
        magicIpCheck.setChecked(device.p2pEnabled);
        magicIpCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                setAddressMode(checked);
            }
        });

        View addressLayer = findViewById(R.id.address_layer);
        addressLabel = (TextView) addressLayer.findViewById(R.id.label_text);
        addressInput = (EditText) addressLayer.findViewById(R.id.input);
        addressInput.setHint(R.string.input_required);
        addressInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

        portLayer = (ViewGroup) findViewById(R.id.port_layer);
        ((TextView) portLayer.findViewById(R.id.label_text)).setText(R.string.port);
        portInput = (EditText) portLayer.findViewById(R.id.input);
        portInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        if (device.p2pEnabled) {
            addressInput.setText(device.magicIp);
            portInput.setText(null);
        } else if (device.publicIp != null && !device.publicIp.isEmpty()) {
            addressInput.setText(device.publicIp);
            portInput.setText(String.valueOf(device.publicPort));
        } else {
            addressInput.setText(device.localIp);
            portInput.setText(String.valueOf(device.localPort));
        }
    }

    /**
     * The title shows edit or add depending on whether serverIndex is set.
     */
    private void initTitleAndButtons() {
        ((TextView) findViewById(R.id.title_text)).setText(
            device.serverIndex != null ? R.string.edit_device : R.string.add_device);

        ((ImageButton) findViewById(R.id.close_btn)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        ((ImageButton) findViewById(R.id.save_btn)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are copied into device before validation, so validateInputs and the
                // duplicate check see the current input.
                readFieldsIntoDevice();
                if (validateInputs()) return;

                // New non-cloud devices are checked for duplicates. All other devices go through
                // handleRename when the trimmed name differs from originalName, and otherwise save
                // directly.
                if (device.serverIndex == null && !device.cloudRegistered) {
                    DeviceInfo duplicate = DeviceShareUtils.findDuplicate(device, false);
                    if (duplicate != null) {
                        showDuplicateDialog(duplicate);
                        return;
                    }
                } else if (originalName != null && !originalName.equals(device.deviceName)) {
                    handleRename();
                    return;
                }
                saveAndFinish();
            }
        });
    }

    private void saveAndFinish() {
        // fillDefaults and the flag are applied before the upsert so the stored entry includes them.
        device.fillDefaults();
        device.hasExtraParams = true;
        if (!device.cloudRegistered) {
            device.addChannelEntry("200");
            device.addChannelEntry("402");
        }
        // The caller receives RESULT_OK once the entry is stored.
        AppState.upsertDevice(device);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * OK saves despite the duplicate. Cancel, or dismissing the dialog, leaves the user editing.
     */
    private void showDuplicateDialog(DeviceInfo duplicate) {
        String title = getString(R.string.info);
        String message = getString(R.string.device_already_register, duplicate.deviceName);
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    saveAndFinish();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setCancelable(true).show();
    }

    /**
     * The hints mark the ID as required and the password as optional only while the fields are
     * enabled, which matches validateInputs.
     */
    private void setLoginFieldsEnabled(boolean enabled) {
        if (enabled) {
            idInput.setHint(R.string.input_required);
            passwordInput.setHint(R.string.input_optional);
        } else {
            idInput.setHint(null);
            passwordInput.setHint(null);
        }
        idInput.setEnabled(enabled);
        passwordInput.setEnabled(enabled);
    }

    /**
     * Magic IP mode hides and disables the port row. readFieldsIntoDevice then ignores the port
     * and leaves both ports at 8000.
     */
    private void setAddressMode(boolean isMagicIp) {
        if (isMagicIp) {
            addressLabel.setText(R.string.magic_ip_name);
            portLayer.setVisibility(View.GONE);
            portInput.setHint(null);
            portInput.setEnabled(false);
        } else {
            addressLabel.setText(R.string.ip_address);
            portLayer.setVisibility(View.VISIBLE);
            portInput.setHint(R.string.input_required);
            portInput.setEnabled(true);
        }
    }

    private void updateOptionVisibility() {
        if (optionSectionText.isSelected()) {
            optionLayer.setVisibility(View.VISIBLE);
            optionSplitLine.setVisibility(View.GONE);
        } else {
            optionLayer.setVisibility(View.GONE);
            optionSplitLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies all widgets into device in one pass. For cloud-registered devices it stops after the
     * name and flags, so their stored addresses and login are kept.
     */
    private void readFieldsIntoDevice() {
        device.p2pEnabled = magicIpCheck.isChecked();
        device.eventRecordOnly = eventRecordCheck.isChecked();
        device.enhancedSearch = advSearchCheck.isChecked();
        device.highResolution = highResCheck.isChecked();
        device.autoLogin = autoLoginCheck.isChecked();
        device.encrypted = encryptionCheck.isChecked();
        device.deviceName = nameInput.getText().toString().trim();
        if (device.cloudRegistered) return;
        // All address slots are reset first, so an address moved between magic IP, public and
        // local leaves no stale value; unused ports keep 8000.
        device.magicIp = "";
        device.publicIp = "";
        device.publicPort = 8000;
        device.localIp = "";
        device.localPort = 8000;
        if (device.p2pEnabled) {
            device.magicIp = addressInput.getText().toString().trim();
        } else {
            String address = addressInput.getText().toString().trim();
            // An empty or non-numeric port gives the fallback 0, which validateInputs rejects.
            int port = ConvertUtils.parseIntOr(portInput.getText().toString(), 0);
            // The address goes to the local or the public slot depending on its kind
            if (DeviceShareUtils.isPrivateAddress(address)) {
                device.localIp = address;
                device.localPort = port;
            } else {
                device.publicIp = address;
                device.publicPort = port;
            }
        }
        // With auto-login off, the credentials are stored as empty strings, dropping any earlier
        // ones.
        String loginId = "";
        String password = "";
        if (device.autoLogin) {
            loginId = idInput.getText().toString().trim();
            password = passwordInput.getText().toString();
        }
        device.loginId = loginId;
        device.password = password;
        // The ID is encrypted on each save. The password is skipped while passwordChanged shows
        // the field still holds the stored value.
        if (device.encrypted) {
            device.encryptLoginId();
            if (!passwordChanged) device.encryptPassword();
        }
    }

    /**
     * The focused device is read and then cleared from AppState, so it is consumed once. With
     * none, a new device that is not cloud-registered is started.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);

        DeviceInfo focused = AppState.getFocusedDevice();
        AppState.setFocusedDevice(null);
        if (focused != null) {
            device.copyFrom(focused);
        } else {
            device.cloudRegistered = false;
            device.hasExtraParams = true;
        }

        // Order matters: the init methods create the views that setAddressMode,
        // setLoginFieldsEnabled and hideDetailLayers use, and initOptionSection must come before
        // hideDetailLayers.
        initTitleAndButtons();
        initServerSection();
        initLoginSection();
        initOptionSection();
        initQrSection();
        initController();
        setAddressMode(device.p2pEnabled);
        setLoginFieldsEnabled(device.autoLogin);
        if (device.cloudRegistered) {
            hideDetailLayers();
        }
    }

    /**
     * Hides any progress left by a rename and detaches from the shared manager, so later events no
     * longer reach this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtils.hideProgress(this);
        deviceManager.disconnectDevice(device);
        deviceManager.removeListener(eventListener);
        eventListener = null;
    }

    /**
     * Reacts to the manager's events for the rename connection, and ignores most of them. The
     * handlers that touch the UI return early once the activity is destroyed.
     */
    private class DeviceEventHandler implements DownloadListener {
        @Override
        public void onAdded(DeviceInfo dev) {}
        @Override
        public void onProgress(DeviceInfo dev, int bar) {}

        @Override
        public void onCancelled(DeviceInfo info) {
            // Calls saveOnce on the event's device, even after the activity is destroyed.
            info.saveOnce();
        }

        @Override
        public void onResult(DeviceInfo dev, boolean ready, int code, String msg) {}

        @Override
        public void onStarted(DeviceInfo dev) {
            if (isDestroyed()) return;
            // Replaces any running task with a fresh LoginRetryTask held in asyncTask.
            cancelTask();
            asyncTask = new LoginRetryTask().execute();
        }

        @Override
        public void onFailed(DeviceInfo dev, int errCode) {}

        @Override
        public void onPrepared(DeviceInfo dev) {
            if (isDestroyed()) return;
            // Treated as a failed rename: progress is hidden and the failure alert shown.
            ActivityUtils.hideProgress(EditDevice.this);
            ActivityUtils.showAlert(EditDevice.this, R.string.info, R.string.rename_device_failed);
        }

        @Override
        public void onSpeedChanged(DeviceInfo dev, int speed) {}

        @Override
        public void onResumed(DeviceInfo dev) {
            if (isDestroyed()) return;
            // The connection is dropped and originalName takes the device's name; then the entry
            // is saved and the activity closes.
            deviceManager.disconnectDevice(dev);
            originalName = dev.deviceName;
            saveAndFinish();
        }

        @Override
        public void onPaused(DeviceInfo dev) {
            if (isDestroyed()) return;
            // Reported to the user as a port error.
            ActivityUtils.hideProgress(EditDevice.this);
            ActivityUtils.showAlert(EditDevice.this, R.string.error, R.string.dvr_no_port);
        }

        @Override
        public void onWaiting(DeviceInfo dev) {}
        @Override
        public void onRetry(DeviceInfo dev, int retries) {}
        @Override
        public void onRemoved(DeviceInfo dev) {}
        @Override
        public void onCompleted(DeviceInfo dev) {}
        @Override
        public void onStatusChanged(DeviceInfo dev, int status) {}
        @Override
        public void onDeleted(DeviceInfo dev) {}
        @Override
        public void onStopped(DeviceInfo dev) {}
        @Override
        public void onError(DeviceInfo dev, int code) {}

        @Override
        public void onIdle(DeviceInfo dev) {
            if (isDestroyed()) return;
            // Sends the edited name to the device through the manager once the manager reports it
            // idle.
            if (dev.deviceName != null)
                deviceManager.setDeviceName(dev, dev.deviceName);
        }

        @Override
        public void onFinishedAll(DeviceInfo dev) {}
        @Override
        public void onToggled(DeviceInfo dev, boolean active) {}
    }

    /**
     * Fetches connection info for device.serverIndex off the main thread and reconnects on
     * success. It reads the enclosing activity's device and deviceManager.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoginRetryTask extends AsyncTask<Void, Void, UserAccount> {
        @Override
        protected void onPreExecute() {
            ActivityUtils.showProgress(EditDevice.this, R.string.progress_device);
        }

        @Override
        protected UserAccount doInBackground(Void... p) {
            UserAccount account = AppState.getDeviceStore();
            // At most two attempts, stopped early by cancellation. Each failed attempt is followed
            // by a 1000 ms sleep, the last one included, so two failures take about two seconds
            // plus the calls. An interrupt only cuts the sleep short.
            for (int retry = 2; retry > 0 && !isCancelled(); retry--) {
                if (WebApi.getDeviceConnectInfo(account, device.serverIndex))
                    return account;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {}
                if (DebugTools.debugMode)
                    Log.w("3R_EditDev", "Retry count left: " + (retry - 1) + " / 2");
            }
            return null;
        }

        @Override
        protected void onPostExecute(UserAccount account) {
            if (isDestroyed()) return;
            ActivityUtils.hideProgress(EditDevice.this);
            // A missing account or an HTTP status of 400 or more counts as a network error.
            // Specific error codes then lead to forced-logout or logout dialogs before success is
            // checked.
            if (account == null || account.httpCode >= 400) {
                DisplayHelper.showToastRes(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
            } else if (account.errorCode == 1103 || account.errorCode == 1008) {
                ActivityUtils.showForcedLogoutDialog(EditDevice.this);
            } else if (account.errorCode == 1009) {
                ActivityUtils.showLogoutDialog(EditDevice.this);
            } else if (account.success) {
                // Connection info is refreshed from the stored entry with the same serverIndex. A
                // device with no address at all then gets an alert instead of a connect.
                DeviceInfo latest = AppState.findDeviceById(device.serverIndex);
                if (latest != null && device != null)
                    device.updateConnectionInfo(latest);
                if (device == null || !device.hasAnyAddress()) {
                    ActivityUtils.showAlert(EditDevice.this, R.string.error, R.string.dvr_no_ip);
                } else {
                    UserAccount store = AppState.getDeviceStore();
                    // Connects again with the store account. Progress stays shown until a listener
                    // event or onDestroy hides it.
                    deviceManager.connectDevice(device, store, true, false);
                    ActivityUtils.showProgress(EditDevice.this, R.string.progress_default);
                }
            } else {
                // Any other reply is shown through showMessageDialog.
                ActivityUtils.showMessageDialog(EditDevice.this, account);
            }
        }
    }
}
