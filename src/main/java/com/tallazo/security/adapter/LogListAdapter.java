/*
 * Shows notices as rows of message and time, optionally followed by one extra load-more row. That
 * last row has no notice behind it, and binding it calls the LoadMoreListener.
 */
package com.tallazo.security.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallazo.security.device.Notice;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

public class LogListAdapter extends BaseAdapter
{
	private ArrayList<Notice> logs = new ArrayList<Notice>();
	private LoadMoreListener loadMoreListener = null;
	private Context context;
	private boolean showLoadMore = false;

	public interface LoadMoreListener
	{
		void onLoadMore();
	}

	public LogListAdapter(Context context)
	{
		this.context = context;
	}

	/**
	 * Neither this nor clearLogs calls notifyDataSetChanged.
	 */
	public void addLogs(List<Notice> logs)
	{
		this.logs.addAll(logs);
	}

	public void clearLogs()
	{
		logs.clear();
	}

	public void setShowLoadMore(boolean show)
	{
		showLoadMore = show;
	}

	public void setLoadMoreListener(LoadMoreListener listener)
	{
		loadMoreListener = listener;
	}

	@Override
	public int getCount()
	{
		// With 20 notices and showLoadMore on, the count is 21 and position 20 is the load-more
		// row.
		return logs.size() + (showLoadMore ? 1 : 0);
	}

	@Override
	public Object getItem(int position)
	{
		// Positions past the notices, which only the load-more row reaches, give null.
		if (position < logs.size())
			return logs.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = View.inflate(context, R.layout.item_log_list, null);

		Notice log = (Notice) getItem(position);

		TextView tvMessage = (TextView) convertView.findViewById(R.id.log_message_text);
		TextView tvDate = (TextView) convertView.findViewById(R.id.log_date_text);
		View loadMoreLayer = convertView.findViewById(R.id.load_more_text_layer);

		if (log == null) // Out of range, load more
		{
			tvMessage.setVisibility(View.GONE);
			tvDate.setVisibility(View.GONE);
			loadMoreLayer.setVisibility(View.VISIBLE);

			// The callback runs each time this row is bound, not once per load.
			if (loadMoreListener != null)
				loadMoreListener.onLoadMore();
		}
		else
		{
			tvMessage.setText(log.message);
			tvDate.setText(log.time);
			// Visibility is reset in both branches because a recycled view may have been the
			// load-more row.
			tvMessage.setVisibility(View.VISIBLE);
			tvDate.setVisibility(View.VISIBLE);
			loadMoreLayer.setVisibility(View.GONE);
		}

		return convertView;
	}
}
