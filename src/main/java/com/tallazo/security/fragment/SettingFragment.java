/*
 * Builds the settings screen: it binds each row either to an activity launch or to an in-place
 * dialog, shows or hides rows by AppFlags and permission checks, and shows the app version.
 * Dialogs that change server-side values (event play time, vigilance password, dispatch message)
 * keep their views in fields and validate on the positive button. They then start an AsyncTask
 * stored in the inherited task field, which calls WebApi at most twice, maps error codes to logout
 * or message dialogs on the UI thread, and dismisses the dialog only on success. Local choices
 * (channel OSD type, start menu) go to SettingsPrefs and are echoed into text views. setupContent
 * must run first, because it caches those views and, through refreshMenuState, fills allowedMenus,
 * which the start menu picker needs.
 */
package com.tallazo.security.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallazo.security.activity.device.DeviceManager;
import com.tallazo.security.activity.setting.ManageDevice;
import com.tallazo.security.activity.setting.ManageUserAccount;
import com.tallazo.security.activity.setting.ModifyMemberInfo;
import com.tallazo.security.activity.setting.NoticeList;
import com.tallazo.security.activity.setting.PushSetting;
import com.tallazo.security.api.WebApi;
import com.tallazo.security.device.Notice;
import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.device.UserAccount;
import com.tallazo.security.json.NetConnect;
import com.tallazo.security.storage.AppFlags;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.ConvertUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.SystemHelper;
import com.tallazo.security.utils.ActivityUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import kr.co.hcncctv.surveillance.R;

/**
 * Relies on inherited members not declared here (task, destroyed, launchIntent, getMainActivity);
 * every inner task checks destroyed before touching the UI because it can finish after the
 * fragment is gone.
 */
public class SettingFragment extends BaseDeviceFragment {
	/**
	 * Shared by the start menu and channel OSD pickers, so only one picker is held at a time; both
	 * pickers reset it to null when an item is picked or the picker is cancelled.
	 */
	private AlertDialog optionDialog = null;
	/**
	 * Kept so VigilancePasswordTask can dismiss it after a successful change; the dismiss listener
	 * resets it and the inputs to null where that listener is available.
	 */
	private AlertDialog vigilancePasswordDialog = null;
	/**
	 * Three inputs of the vigilance password dialog, read by position in submitVigilancePassword;
	 * null whenever that dialog is not open.
	 */
	private EditText[] vigilancePasswordInputs = null;
	/**
	 * Dismissed by EventTimeTask on success, which is the only path that closes it apart from the
	 * cancel button.
	 */
	private AlertDialog eventTimeDialog = null;
	/**
	 * Prefilled from the account's connectTimeout and readTimeout and parsed by submitEventTime as
	 * the prev and post values.
	 */
	private EditText eventTimePrevInput = null;
	private EditText eventTimePostInput = null;
	/**
	 * Dismissed by DispatchMessageTask on success; smsInput is the dialog's whole content view.
	 */
	private AlertDialog dispatchMessageDialog = null;
	private EditText smsInput = null;
	
	/**
	 * Values are indexes into menuTitles, not list positions; the order of entries is the order of
	 * rows in the start menu picker.
	 */
	private ArrayList<Integer> allowedMenus = new ArrayList<>();
	/**
	 * Index order matters: 0 security control, 1 live security, 2 event log, 3 setting, 4 gallery,
	 * matching the values refreshMenuState adds and updateStartMenuText maps.
	 */
	private int menuTitles[] = {
			R.string.security_control, R.string.live_security, R.string.event_log, R.string.setting, R.string.gallery
	};
	private TextView channelOsdText;
	private TextView startMenuText;
	private TextView versionText;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_setting;
	}

	/**
	 * Both numbers must lie in 0..120 inclusive before any network call; for example 10 and 130
	 * shows the invalid toast and leaves the dialog open, while 10 and 30 starts EventTimeTask
	 * with (10, 30).
	 */
	private void submitEventTime() {
		Context context = getContext();
		if (context == null) return;
		
		// The inputs are null after the dialog's dismiss listener has run, so a late click does
		// nothing.
		if (eventTimePrevInput == null || eventTimePostInput == null)
			return;
		
		int prev = ConvertUtils.parseInt(eventTimePrevInput.getText().toString());
		int post = ConvertUtils.parseInt(eventTimePostInput.getText().toString());
		
		if (prev < 0 || prev > 120 || post < 0 || post > 120) {
			DisplayHelper.showToastRes(context, R.string.event_time_invalid, Toast.LENGTH_SHORT);
			return;
		}
		
		// The dialog stays open here; EventTimeTask closes it only when the server reports
		// success.
		task = new EventTimeTask().execute(prev, post);
	}
	
	/**
	 * Checks the three fields in order and shows the message for the first failure: first field
	 * empty, second field empty, then second and third differing. Only when all pass are the first
	 * two values run through UserAccount.decodePassword and handed to VigilancePasswordTask; the
	 * third field serves only the match check.
	 */
	private void submitVigilancePassword() {
		Context context = getContext();
		if (context == null) return;
		
		if (vigilancePasswordInputs == null) return;
		
		String user = vigilancePasswordInputs[0].getText().toString();
		String oldPass = vigilancePasswordInputs[1].getText().toString();
		String newPass = vigilancePasswordInputs[2].getText().toString();

		int message;
		if (user.isEmpty())
			message = R.string.vigilance_pass_no_user;
		else if (oldPass.isEmpty())
			message = R.string.vigilance_pass_no_pass;
		else if (oldPass.equals(newPass)) {
			user = UserAccount.decodePassword(user);
			oldPass = UserAccount.decodePassword(oldPass);
			task = new VigilancePasswordTask().execute(user, oldPass);
			return;
		}
		else
			message = R.string.vigilance_pass_not_match;
		
		// Reached only on a validation failure, so the dialog remains open for correction.
		DisplayHelper.showToastRes(context, message, Toast.LENGTH_SHORT);
	}
	
	@Override
	public int getDefaultPage() {
		return R.id.env_setting_menu;
	}
	
	/**
	 * Text views are cached before bindButtons and the update methods use them.
	 */
	@Override
	protected void setupContent(ViewGroup content) {
		channelOsdText = content.findViewById(R.id.channel_osd_text);
		startMenuText = content.findViewById(R.id.start_menu_text);
		versionText = content.findViewById(R.id.version_meta);
		
		bindButtons(content);
		updateChannelOsdText();
		updateStartMenuText();

		// When AppState.canRefresh() is false the permissions are fetched first and
		// refreshMenuState runs from LoadAccountTask on success; otherwise it runs at once with
		// the stored account.
		if (!AppState.canRefresh()) {
			task = new LoadAccountTask().execute();
		} else
			refreshMenuState(content, AppState.getDeviceStore());
		
		// Arguments are read as a Notice; when its noticeFlag is set the notice list opens
		// straight away on top of this page.
		Bundle args = getArguments();
		if (args != null) {
			Notice notice = new Notice();
			notice.readFromBundle(args);
			if (notice.noticeFlag) {
				Context context = getContext();
				if (context == null) return;
				Intent intent = new Intent(context, NoticeList.class);
				launchIntent(intent);
			}
		}

		// Called with the current value only to match the send log row's visibility to the flag;
		// no toast appears because the flag does not change.
		updateDebugMode(DebugTools.debugMode);
		// Long press on the title flips the process-wide debug flag, which also turns on the retry
		// logging in the tasks below.
		content.findViewById(R.id.title_text).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				updateDebugMode(!DebugTools.debugMode);
				return true;
			}
		});
	}

	/**
	 * Writes DebugTools.debugMode and toasts only on an actual change, then shows or hides the
	 * send log button and its divider to match enable.
	 */
	private void updateDebugMode(boolean enable) {
		View parentView = getView();
		// Needs the fragment's view to find the rows; without one nothing changes, not even the
		// flag.
		if (parentView == null)
			return;
		
		if (DebugTools.debugMode != enable) {
			DebugTools.debugMode = enable;
			DisplayHelper.showToast(parentView.getContext(),
					enable ? "Debug Mode Enabled" : "Debug Mode Disabled", Toast.LENGTH_SHORT);
		}

		int v = enable ? View.VISIBLE : View.GONE;
		View sendLog = parentView.findViewById(R.id.send_log_btn);
		sendLog.setVisibility(v);
		View sendLogSplit = parentView.findViewById(R.id.send_log_split_line);
		sendLogSplit.setVisibility(v);
	}
	
	/**
	 * Wires every settings row; some rows become visible only under an AppFlags switch, and
	 * refreshMenuState later decides which of them are enabled.
	 */
	private void bindButtons(ViewGroup content) {
		Button modifyMemberBtn = content.findViewById(R.id.member_btn);
		modifyMemberBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if (context == null) return;
				Intent intent = new Intent(context, ModifyMemberInfo.class);
				launchIntent(intent);
			}
		});
		
		Button userSettingBtn = content.findViewById(R.id.manage_user_btn);
		userSettingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if (context == null) return;
				Intent intent = new Intent(context, ManageUserAccount.class);
				launchIntent(intent);
			}
		});
		
		Button deviceSettingBtn = content.findViewById(R.id.manage_device_btn);
		deviceSettingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if (context == null) return;
				// AppFlags.legacyMode decides which device management activity opens.
				Intent intent = AppFlags.legacyMode ?
						new Intent(context, DeviceManager.class) :
						new Intent(context, ManageDevice.class);
				launchIntent(intent);
			}
		});

		Button callLogBtn = content.findViewById(R.id.event_time_btn);
		callLogBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEventTimeDialog();
			}
		});
		// The event time row and its divider are made visible only when AppFlags.previewEnabled is
		// set.
		if (AppFlags.previewEnabled) {
			View eventTimeSplitLine = content.findViewById(R.id.event_time_split_line);
			eventTimeSplitLine.setVisibility(View.VISIBLE);
			callLogBtn.setVisibility(View.VISIBLE);
		}
		
		Button channelOsdType = content.findViewById(R.id.channel_osd_btn);
		channelOsdType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChannelOsdDialog();
			}
		});
		
		Button vigilanceButton = content.findViewById(R.id.vigilance_password_btn);
		vigilanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVigilancePasswordDialog();
			}
		});
		vigilanceButton.setEnabled(VigilanceFragment.hasVigilancePermission());
		// The enabled state comes from VigilanceFragment.hasVigilancePermission() here and again
		// in refreshMenuState; the row is removed entirely unless both traceLogging and
		// recordingEnabled are set.
		if (!AppFlags.traceLogging || !AppFlags.recordingEnabled) {
			content.findViewById(R.id.vigilance_split_line).setVisibility(View.GONE);
			vigilanceButton.setVisibility(View.GONE);
		}
		
		Button dispatchMessage = content.findViewById(R.id.dispatch_message_btn);
		dispatchMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDispatchMessageDialog();
			}
		});
		// The dispatch message row and its divider are made visible only under AppFlags.wifiOnly.
		if (AppFlags.wifiOnly) {
			View dispatchLine = content.findViewById(R.id.dispatch_split_line);
			dispatchLine.setVisibility(View.VISIBLE);
			dispatchMessage.setVisibility(View.VISIBLE);
		}

		Button pushSetting = content.findViewById(R.id.push_setting_btn);
		pushSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if (context == null) return;
				Intent intent = new Intent(context, PushSetting.class);
				launchIntent(intent);
			}
		});

		Button startMenu = content.findViewById(R.id.start_menu_btn);
		startMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if (context == null) return;
				// allowedMenus is empty until refreshMenuState runs, and that method always adds
				// gallery and setting, so a size above one means the menu state has been loaded.
				if (allowedMenus.size() > 1)
					showStartMenuDialog();
				else
					DisplayHelper.showToastRes(context, R.string.no_allowed_menu, Toast.LENGTH_SHORT);
			}
		});
		
		Button logout = content.findViewById(R.id.logout_btn);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainActivity().logout();
			}
		});

		// The notice row and its divider appear only when AppFlags.debugLogging is set.
		if (AppFlags.debugLogging) {
			Button notice = content.findViewById(R.id.notice_btn);
			notice.setVisibility(View.VISIBLE);
			notice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = getContext();
					if (context == null) return;
					Intent intent = new Intent(context, NoticeList.class);
					launchIntent(intent);
				}
			});
			View noticeLine = content.findViewById(R.id.notice_split_line);
			noticeLine.setVisibility(View.VISIBLE);
		}
		
		Button sendLog = content.findViewById(R.id.send_log_btn);
		sendLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSendLogDialog();
			}
		});
			
		// Version text joins versionName and the code from SystemHelper.getVersionCode with a dot,
		// so "2.1" and 35 give "2.1.35"; if the package lookup fails the row is hidden.
		try {
			Context context = getContext();
			if (context == null) return;
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = packageInfo.versionName + "." + SystemHelper.getVersionCode(packageInfo);
			versionText.setText(version);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Inflates the three-field layout and stores the inputs and the dialog in fields so
	 * submitVigilancePassword and VigilancePasswordTask can reach them.
	 */
	private void showVigilancePasswordDialog() {
		Context context = getContext();
		if (context == null) return;

		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (activity == null) return;
		
		View contentView = View.inflate(context, R.layout.popup_vigilance_pass, null);
		vigilancePasswordInputs = new EditText[] {
				contentView.findViewById(R.id.user_pw_input),
				contentView.findViewById(R.id.new_pw_input),
				contentView.findViewById(R.id.confirm_input)
		};
		
		// Not cancelable, so back or an outside touch does nothing; the dialog closes only through
		// the cancel button or a successful task.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.vigilance_password_change)
				.setView(contentView)
				.setPositiveButton(R.string.change, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(false);

		// Builder.setOnDismissListener exists only from API 17, so on older releases the fields
		// are not cleared on dismiss and keep the old views until the next dialog replaces them.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					vigilancePasswordInputs = null;
					vigilancePasswordDialog = null;
				}
			});
		}

		vigilancePasswordDialog = builder.show();
		
		// The positive button was created with a null listener and is rewired here, after show(),
		// because getButton returns null before the dialog is shown and the default handler would
		// dismiss the dialog even when validation fails.
		vigilancePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitVigilancePassword();
			}
		});
	}
	
	/**
	 * Prefills the text from the account's nickname, which DispatchMessageTask overwrites after a
	 * successful call; the positive button sends whatever text is present with no local
	 * validation, so an empty string is sent as is.
	 */
	private void showDispatchMessageDialog() {
		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (activity == null) return;
		
		UserAccount deviceStore = AppState.getDeviceStore();
		// popup_sms is inflated as the EditText itself, so its root view must be an EditText or
		// the cast throws.
		smsInput = (EditText) View.inflate(activity, R.layout.popup_sms, null);
		smsInput.setText(deviceStore.nickname);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.dispatch_message)
				.setView(smsInput)
				.setPositiveButton(R.string.change, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(false);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dispatchMessageDialog = null;
					smsInput = null;
				}
			});
		}

		dispatchMessageDialog = builder.show();

		dispatchMessageDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = smsInput.getText().toString();

				task = new DispatchMessageTask().execute(message);
			}
		});
	}

    /**
     * Prefills both inputs from the account's connectTimeout and readTimeout, which EventTimeTask
     * updates after a confirmed change, so reopening shows the last accepted values.
     */
    private void showEventTimeDialog() {
        Context context = getContext();
        if (context == null) return;
        
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) return;

		UserAccount deviceStore = AppState.getDeviceStore();

        View contentView = View.inflate(context, R.layout.popup_event_time, null);
        eventTimePrevInput = contentView.findViewById(R.id.event_time_prev_input);
        eventTimePostInput = contentView.findViewById(R.id.event_time_post_input);
        eventTimePrevInput.setText(String.valueOf(deviceStore.connectTimeout));
		eventTimePostInput.setText(String.valueOf(deviceStore.readTimeout));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.event_time_title)
                .setView(contentView)
                .setPositiveButton(R.string.change, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					eventTimeDialog = null;
					eventTimePrevInput = null;
					eventTimePostInput = null;
				}
			});
		}
        eventTimeDialog = builder.show();
        
        eventTimeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEventTime();
            }
        });
    }
	
	/**
	 * Asks for a free-text memo, then builds a header from device info, account identifiers, the
	 * FCM token and the memo, and hands it to SendLogTask, which puts it in front of the logcat
	 * dump.
	 */
	private void showSendLogDialog() {
		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (activity == null) return;
		
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		new AlertDialog.Builder(activity)
				.setTitle(R.string.logger_title)
				.setMessage(R.string.logger_hint)
				.setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Context context = getContext();
						if (context == null) return;
						
						UserAccount deviceStore = AppState.getDeviceStore();
						// This header goes in front of the logcat dump in SendLogTask. Its parts
						// are device info, user, FCM token, memo, then a separator line and a
						// blank line.
						String text = DebugTools.buildDeviceInfo(context) +
								"\nUser: " + deviceStore.userId + " (" + deviceStore.connectToken + ")" +
								"\nFCM : " + AppState.getFcmToken() +
								"\nMemo: " + input.getText().toString() +
								"\n==================================================\n\n";
						
						task = new SendLogTask().execute(text);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
		// The dialog places the EditText in a FrameLayout while it is shown, so its params are
		// read after show() and given 20 dp margins on each side.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) input.getLayoutParams();
		int dpPixel = (int) DisplayHelper.dpToPx(20.0F);
		params.leftMargin = dpPixel;
		params.rightMargin = dpPixel;
	}
	
	/**
	 * Lists the titles for allowedMenus in list order; a click maps the row position back through
	 * allowedMenus, so with [1, 4, 3] picking the second row stores 4 and the gallery title is
	 * shown.
	 */
	private void showStartMenuDialog() {
		Context context = getContext();
		if (context == null) return;
		
		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (activity == null) return;
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
		
		for (int menuItem : allowedMenus) {
			String string = getString(menuTitles[menuItem]);
			adapter.add(string);
		}
		
		ListView listView = new ListView(activity);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setSelector(R.color.gray_d7);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Context context = getContext();
				if (context == null) return;
				
				int startMenuIndex = allowedMenus.get(position);
				// The stored menu index, not the row position, is what updateStartMenuText reads
				// back under the same key.
				SettingsPrefs.getPreferences(context).edit().putInt("startMenuIndex", startMenuIndex).apply();
				updateStartMenuText();

				// Dismissed and cleared here and in the cancel listener alike, so optionDialog is
				// null before the next picker opens.
				optionDialog.dismiss();
				optionDialog = null;
			}
		});
		
		optionDialog = new AlertDialog.Builder(activity)
				.setView(listView)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						optionDialog.dismiss();
						optionDialog = null;
					}
				})
				.setCancelable(true)
				.show();
	}
	
	/**
	 * Offers two fixed rows, name at position 0 and index at position 1; the position itself is
	 * the stored value.
	 */
	private void showChannelOsdDialog() {
		Context context = getContext();
		if (context == null) return;

		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (activity == null) return;
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
		adapter.add(getString(R.string.name));
		adapter.add(getString(R.string.index));
		
		ListView listView = new ListView(activity);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setSelector(R.color.gray_d7);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Context context = getContext();
				if (context == null) return;

				// The choice is written to preferences and to AppState; updateChannelOsdText reads
				// it from AppState, showing the name label only for 0.
				SettingsPrefs.getPreferences(context).edit().putInt("channOsdType", position).apply();
				AppState.setSelectedIndex(position);
				updateChannelOsdText();

				optionDialog.dismiss();
				optionDialog = null;
			}
		});

		optionDialog = new AlertDialog.Builder(activity)
				.setView(listView)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						optionDialog.dismiss();
						optionDialog = null;
					}
				})
				.setCancelable(true)
				.show();
	}
	
	/**
	 * Fetches the account's permissions with WebApi.getPermission, then on the UI thread turns the
	 * result into logout dialogs, a message dialog or refreshMenuState.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoadAccountTask extends AsyncTask<NetConnect.ServerErrorMessage, Void, UserAccount> {
		@Override
		protected UserAccount doInBackground(NetConnect.ServerErrorMessage... params) {
			UserAccount account = AppState.getDeviceStore();
			int retry = 2;
			// retry starts at 2 and is decremented on each check, so the body runs at most twice,
			// the debug log prints 1 / 2 then 0 / 2, and the one-second sleep also follows the
			// last failed attempt.
			while (retry-- > 0 && !isCancelled()) {
				if (WebApi.getPermission(account)) {
					// Error entries "100", "300" and "310" are removed from the account only when
					// the matching AppFlags switch is off, before the account is returned.
					if (!AppFlags.traceLogging)
						account.removeError("100");
					if (!AppFlags.proxyEnabled) {
						account.removeError("300");
						account.removeError("310");
					}
					return account;
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				}
				if (DebugTools.debugMode)
					Log.w("3R_Fragment", "Retry count left: " + retry + " / " + 2);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			androidx.fragment.app.FragmentActivity activity = getActivity();
			if (activity == null) return;
			ActivityUtils.showProgress(activity, R.string.progress_permission);
		}

		@Override
		protected void onPostExecute(UserAccount userAccount) {
			// Returns early once the fragment is destroyed or detached; otherwise the progress
			// indicator shown in onPreExecute is hidden before any result handling.
			if (destroyed)
				return;

			Context context = getContext();
			if (context == null) return;

			androidx.fragment.app.FragmentActivity activity = getActivity();
			if (activity == null) return;
			
			ActivityUtils.hideProgress(activity);
			// A null result (both attempts failed) or any HTTP code of 400 or above is shown as a
			// network error.
			if (userAccount == null || userAccount.httpCode > 399) {
				DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
				return;
			}
			// 1103 and 1008 force a logout, 1009 offers one, and any other code falls through to
			// the success flag.
			switch (userAccount.errorCode) {
				case 1103: case 1008:
					ActivityUtils.showForcedLogoutDialog(getMainActivity());
					break;
					
				case 1009:
					ActivityUtils.showLogoutDialog(getMainActivity());
					break;
				
				default:
					// Only a successful response refreshes the menu state, and only while the
					// fragment still has its view; failures show the server message.
					if (userAccount.success) {
						ViewGroup v = (ViewGroup) getView();
						if (v == null) return;

						refreshMenuState(v, userAccount);
					} else
						ActivityUtils.showMessageDialog(activity, userAccount);
					break;
			}
		}
	}
	
	/**
	 * Enables rows from the account and permission checks and rebuilds allowedMenus. When
	 * AppState.canRefresh() is true only AppFlags gate security service and event log and live
	 * security is always allowed; otherwise each also needs its fragment's permission check.
	 * Gallery (4) then setting (3) are always appended, so the list holds two to five entries, for
	 * example [1, 4, 3] when only live view is permitted.
	 */
	private void refreshMenuState(ViewGroup content, UserAccount userAccount) {
		boolean traceLogging = AppFlags.traceLogging;
		// The local previewEnabled is read from AppFlags.proxyEnabled, the same flag
		// LoadAccountTask checks before dropping errors "300" and "310".
		boolean previewEnabled = AppFlags.proxyEnabled;
		Button manageDeviceButton;
		
		Button manageUserButton = content.findViewById(R.id.manage_user_btn);
		// Manage user, dispatch message and event time are all enabled by
		// userAccount.isUnauthorized(); manage device follows legacyMode or
		// ManageDevice.hasDeviceAccess().
		manageUserButton.setEnabled(userAccount.isUnauthorized());
		
		manageDeviceButton = content.findViewById(R.id.manage_device_btn);
		if (AppFlags.legacyMode)
			manageDeviceButton.setEnabled(true);
		else
			manageDeviceButton.setEnabled(ManageDevice.hasDeviceAccess());
		
		boolean isSuper = userAccount.isUnauthorized();
		
		Button sendMessageButton = content.findViewById(R.id.dispatch_message_btn);
		sendMessageButton.setEnabled(isSuper);
		Button eventTimeButton = content.findViewById(R.id.event_time_btn);
		eventTimeButton.setEnabled(isSuper);
		
		Button vigilanceButton = content.findViewById(R.id.vigilance_password_btn);
		vigilanceButton.setEnabled(VigilanceFragment.hasVigilancePermission());
		
		// Cleared first so a repeated call does not leave duplicate entries in the picker.
		allowedMenus.clear();
		if (AppState.canRefresh()) {
			if (traceLogging)
				allowedMenus.add(0);		// 보안 서비스
			allowedMenus.add(1);			// 실시간 보안
			if (previewEnabled)
				allowedMenus.add(2);		// 이벤트 로그
		}
		else {
			if (VigilanceFragment.hasVigilancePermission() && traceLogging)
				allowedMenus.add(0);		// 보안 서비스
			if (LiveViewFragment.isPermissionGranted())
				allowedMenus.add(1);		// 실시간 보안
			if (EventLogFragment.hasEventPermission() && previewEnabled)
				allowedMenus.add(2);		// 이벤트 로그
		}
		allowedMenus.add(4);			// 갤러리
		allowedMenus.add(3);			// 설정
	}
	
	/**
	 * Selected index 0 shows the name label; every other value shows the index label.
	 */
	private void updateChannelOsdText() {
		boolean forOsd = AppState.getSelectedIndex() == 0;
		int textRes = forOsd ? R.string.name : R.string.index;
		channelOsdText.setText(textRes);
	}
	
	private void updateStartMenuText() {
		Context context = getContext();
		if (context == null) return;
		
		int defaultValue = AppFlags.traceLogging ? 1 : 0;
		// With nothing stored the fallback is defaultValue ^ 1: with traceLogging set, 1 ^ 1 gives
		// 0 (security service); without it, 0 ^ 1 gives 1 (live security). Values 0, 1, 2 and 4
		// have their own titles, and 3 or any other value shows the setting title.
		int startMenuIndex = SettingsPrefs.getPreferences(context).getInt("startMenuIndex", defaultValue ^ 1);
		int titleRes;
		switch (startMenuIndex) {
			case 0:         // 보안 서비스
				titleRes = R.string.security_service;
				break;
			case 1:         // 실시간 보안
				titleRes = R.string.live_security;
				break;
			case 2:         // 이벤트 로그
				titleRes = R.string.event_log;
				break;
			case 4:         // 갤러리
				titleRes = R.string.gallery;
				break;
			default:        // 설정
				titleRes = R.string.setting;
		}
		startMenuText.setText(titleRes);
	}
	
	/**
	 * Sends the two decoded values with at most two WebApi.changeVigilancePassword attempts and
	 * returns the account object as the result, which onPostExecute checks for error codes and
	 * success.
	 */
	@SuppressLint("StaticFieldLeak")
	private class VigilancePasswordTask extends AsyncTask<String, Void, NetConnect.ServerErrorMessage> {
		@Override
		protected NetConnect.ServerErrorMessage doInBackground(String... params) {
			UserAccount account = AppState.getDeviceStore();
			String user = params[0];
			String password = params[1];

			int retry = 2;
			while (retry-- > 0 && !isCancelled()) {
				if (WebApi.changeVigilancePassword(account, user, password))
					return account;
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				}
				if (DebugTools.debugMode)
					Log.w("3R_Fragment", "Retry count left: " + retry + " / " + 2);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			androidx.fragment.app.FragmentActivity activity = getActivity();
			if (activity == null) return;
			ActivityUtils.showProgress(activity, R.string.progress_default);
		}

		@Override
		protected void onPostExecute(NetConnect.ServerErrorMessage account) {
			if (destroyed)
				return;

			Context context = getContext();
			if (context == null) return;

			androidx.fragment.app.FragmentActivity activity = getActivity();
			if (activity == null) return;
			
			ActivityUtils.hideProgress(activity);
			if (account == null || account.httpCode > 399) {
				DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
				return;
			}
			switch (account.errorCode) {
				case 1103: case 1008:
					ActivityUtils.showForcedLogoutDialog(getMainActivity());
					break;
					
				case 1009:
					ActivityUtils.showLogoutDialog(getMainActivity());
					break;
				
				default:
					if (account.success) {
						DisplayHelper.showToastRes(context, R.string.vigilance_pass_changed, Toast.LENGTH_SHORT);
						// The only place the vigilance dialog is closed after submission; a
						// failure leaves it open for another try.
						vigilancePasswordDialog.dismiss();
					}
					else
						ActivityUtils.showMessageDialog(activity, account);
					break;
			}
		}
	}
	
	/**
	 * Uses the same two-attempt pattern with WebApi.setUrgentMessage, and onPostExecute handles
	 * results the same way as the other tasks.
	 */
	@SuppressLint("StaticFieldLeak")
	private class DispatchMessageTask extends AsyncTask<String, Void, NetConnect.ServerErrorMessage> {
		@Override
		protected NetConnect.ServerErrorMessage doInBackground(String... params) {
			UserAccount account = AppState.getDeviceStore();
			String message = params[0];
			
			int retry = 2;
			while (retry-- > 0 && !isCancelled()) {
				if (WebApi.setUrgentMessage(account, message)) {
					// Copied into nickname as soon as the call returns true, before
					// account.success is examined, which is what showDispatchMessageDialog
					// prefills next time.
					account.nickname = message;
					return account;
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				}
				if (DebugTools.debugMode)
					Log.w("3R_Fragment", "Retry count left: " + retry + " / " + 2);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			androidx.fragment.app.FragmentActivity activity = getActivity();
			if (activity == null) return;
			ActivityUtils.showProgress(activity, R.string.progress_default);
		}

		@Override
		protected void onPostExecute(NetConnect.ServerErrorMessage account) {
			if (destroyed)
				return;

			Context context = getContext();
			if (context == null) return;

			androidx.fragment.app.FragmentActivity activity = getActivity();
			if (activity == null) return;
			
			ActivityUtils.hideProgress(activity);
			if (account == null || account.httpCode > 399) {
				DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
				return;
			}
			switch (account.errorCode) {
				case 1103: case 1008:
					ActivityUtils.showForcedLogoutDialog(getMainActivity());
					break;
					
				case 1009:
					ActivityUtils.showLogoutDialog(getMainActivity());
					break;

				default:
					if (account.success) {
						DisplayHelper.showToastRes(context, R.string.dispatch_message_changed, Toast.LENGTH_SHORT);
						dispatchMessageDialog.dismiss();
					}
					else
						ActivityUtils.showMessageDialog(activity, account);
					break;
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
    private class EventTimeTask extends AsyncTask<Integer, Void, NetConnect.ServerErrorMessage> {
        @Override
        protected NetConnect.ServerErrorMessage doInBackground(Integer... params) {
            UserAccount account = AppState.getDeviceStore();
            int prev = params[0];
            int post = params[1];
            
            int retry = 2;
            while (retry-- > 0 && !isCancelled()) {
                if (WebApi.setEventPlayTime(account, prev, post)) {
                	// Unlike the message task, the new times are written back to connectTimeout
                	// and readTimeout only when account.success is also true.
                	if (account.success) {
                		// 설정 전송 성공시 어카운트 값 갱신
						account.connectTimeout = prev;
						account.readTimeout = post;
					}
                    return account;
                }
                
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                if (DebugTools.debugMode)
                    Log.w("3R_Fragment", "Retry count left: " + retry + " / " + 2);
            }
            return null;
        }

		@Override
		protected void onPreExecute() {
			androidx.fragment.app.FragmentActivity activity = getActivity();
			if (activity == null) return;
			ActivityUtils.showProgress(activity, R.string.progress_default);
		}

        @Override
        protected void onPostExecute(NetConnect.ServerErrorMessage account) {
            if (destroyed)
                return;

			Context context = getContext();
			if (context == null) return;

			androidx.fragment.app.FragmentActivity activity = getActivity();
			if (activity == null) return;
			
			ActivityUtils.hideProgress(activity);
			if (account == null || account.httpCode > 399) {
				DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
				return;
			}
			switch (account.errorCode) {
				case 1103: case 1008:
					ActivityUtils.showForcedLogoutDialog(getMainActivity());
					break;
					
				case 1009:
					ActivityUtils.showLogoutDialog(getMainActivity());
					break;
				
				default:
					if (account.success) {
						DisplayHelper.showToastRes(context, R.string.event_time_changed, Toast.LENGTH_SHORT);
						eventTimeDialog.dismiss();
					}
					else
						ActivityUtils.showMessageDialog(activity, account);
					break;
			}
        }
    }
	
	/**
	 * Returns one of three results: null when the logcat dump is empty or could not be read, false
	 * when both upload attempts fail, and true when WebApi.uploadLogText accepts the text.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SendLogTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			StringBuilder stringBuilder = new StringBuilder();
			
			try {
				// logcat -d dumps the current log buffer and exits, so the read loop ends when the
				// stream does.
				Process process = Runtime.getRuntime().exec("logcat -d");
				InputStream inputStream = process.getInputStream();
				InputStreamReader inputreader = new InputStreamReader(inputStream);
				BufferedReader reader = new BufferedReader(inputreader);
				String line;
				
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
					stringBuilder.append("\n");
				}
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// An empty buffer skips the upload entirely, which also covers an exception from exec
			// or reading.
			if (stringBuilder.length() < 1)
				return null;
			// The header built in showSendLogDialog goes in front, so the uploaded text is the
			// header followed by the log lines.
			stringBuilder.insert(0, params[0]);
			
			int retry = 2;
			while (retry-- > 0 && !isCancelled()) {
				if (WebApi.uploadLogText(stringBuilder.toString()))
					return true;
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				}
				if (DebugTools.debugMode)
					Log.w("3R_Fragment", "Retry count left: " + retry + " / " + 2);
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			androidx.fragment.app.FragmentActivity activity = getActivity();
			if (activity == null) return;
			ActivityUtils.showProgress(activity, R.string.progress_default);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (destroyed)
				return;

			Context context = getContext();
			if (context == null) return;

			androidx.fragment.app.FragmentActivity activity = getActivity();
			if (activity == null) return;
			
			ActivityUtils.hideProgress(activity);
			// Each of the three results gets its own toast: null for extraction failure, false for
			// a network error, true for a sent log.
			if (success == null)
				DisplayHelper.showToast(context, "로그 데이터 추출에 실패하였습니다", Toast.LENGTH_SHORT);
			else if (!success)
				DisplayHelper.showToastRes(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
			else
				DisplayHelper.showToast(context, "로그가 전송되었습니다", Toast.LENGTH_SHORT);
		}
	}
}
