package com.tallazo.security.activity.eventlog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.device.Notice;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.BaseActivity;

import kr.co.hcncctv.surveillance.R;

/**
 * Shows one event of the event log to an account without live view (permission 200): its title,
 * time, device, channel and message, from the Notice bundle in the "eventData" extra. It plays no
 * video. Closing it, by its button or Back, returns RESULT_OK with an Intent, which makes the
 * event log mark the event viewed and reload.
 */
public class EventViewer extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_viewer);

		DisplayHelper.applyOrientation(this);
		DisplayHelper.setStatusBarColorRes(this, R.color.indicator_color_light);
		if (!isStateValid())
		{
			restartApp();
			return;
		}

		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// A missing bundle, or one without an event code, leaves nothing to show.
		Notice event = new Notice();
		Bundle eventData = getIntent().getBundleExtra("eventData");
		if (eventData == null || !event.readFromBundle(eventData))
		{
			finish();
			return;
		}
		showEvent(event);
	}

	/**
	 * The device is named as the account knows it, or by its id when it is not in the list. The
	 * channel is the number the channel pattern reads from param, shown as "CH n", or param itself
	 * when the pattern gives none.
	 */
	private void showEvent(Notice event)
	{
		((TextView) findViewById(R.id.event_title_text)).setText(event.title);
		((TextView) findViewById(R.id.event_time_text)).setText(event.time);
		((TextView) findViewById(R.id.event_message_text)).setText(event.message);

		DeviceInfo device = AppState.findDeviceById(event.deviceIdx);
		((TextView) findViewById(R.id.event_device_text)).setText(device != null ? device.deviceName : event.deviceIdx);

		int channel = AppState.parseChannelNumber(event.param);
		((TextView) findViewById(R.id.event_channel_text)).setText(channel > -1 ? "CH " + channel : event.param);
	}

	/**
	 * Every way out goes through here, so the result is always set.
	 */
	@Override
	public void finish()
	{
		setResult(RESULT_OK, new Intent());
		super.finish();
	}
}
