/*
 * Keeps a list of labelled checkbox rows, each carrying a value, and reports the checked values as
 * one comma-separated string. Checkbox changes are written back to the row's item through the view
 * tag, so the items, not the views, hold the checked state.
 */
package com.tallazo.security.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import kr.co.hcncctv.surveillance.R;

public class CheckListAdapter extends BaseAdapter
{
	private ArrayList<CheckItem> items = new ArrayList<>();
	private Context context;

	private static class CheckItem
	{
		private CheckItem(String label, String value, boolean checked)
		{
			this.label = label;
			this.value = value;
			this.checked = checked;
		}

		String label;
		String value;
		boolean checked;
	}

	public CheckListAdapter(Context context)
	{
		this.context = context;
	}

	public void addItem(String label, String value, boolean checked)
	{
		CheckItem item = new CheckItem(label, value, checked);
		items.add(item);
	}

	/**
	 * Joins the values of checked items in list order and skips null or empty values. For items a
	 * (checked), b (unchecked), empty (checked) and c (checked) it returns "a,c". It returns an
	 * empty string when nothing qualifies.
	 */
	public String getCheckedValues()
	{
		StringBuilder selected = new StringBuilder();

		for (CheckItem item : items)
		{
			if (item.checked == false || item.value == null || item.value.isEmpty())
				continue;

			if (selected.length() > 0)
				selected.append(",");
			selected.append(item.value);
		}

		return selected.toString();
	}

	/**
	 * Changes only the model, so visible checkboxes keep their state until the list redraws.
	 */
	public void setAllChecked(boolean checked)
	{
		for (CheckItem item : items)
			item.checked = checked;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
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
			convertView = View.inflate(context, R.layout.item_simple_check, null);

		CheckItem item = (CheckItem) getItem(position);
		CheckBox box = (CheckBox) convertView;

		// The listener is detached first, while the tag still points at the item this row showed
		// before, so that setChecked does not write the new state into that old item.
		box.setOnCheckedChangeListener(null);

		box.setTag(item);
		box.setText(item.label);
		box.setChecked(item.checked);
		box.setOnCheckedChangeListener(checkListener);

		return convertView;
	}

	private CheckBox.OnCheckedChangeListener checkListener = new CheckBox.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// The tag is the item set in getView, so the change lands on whichever item the row
			// currently shows.
			CheckItem item = (CheckItem) buttonView.getTag();

			if (item == null)
				return;

			item.checked = isChecked;
		}
	};
}
