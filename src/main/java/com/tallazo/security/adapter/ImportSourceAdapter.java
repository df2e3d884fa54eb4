/*
 * Lists importable files from up to three storage locations given by SafStorageHelper as one flat
 * list of strings: section headers marked with a leading "+", and file URI strings. A location
 * that returns null gets no section, and a location with no importable files has its header
 * removed again. getView tells the two kinds apart by that prefix, showing headers as disabled
 * gray rows and files by their display name.
 */
package com.tallazo.security.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.tallazo.security.ui.BitmapUtils;
import com.tallazo.security.utils.SafStorageHelper;

import java.util.ArrayList;
import java.util.Collections;

import kr.co.hcncctv.surveillance.R;

public class ImportSourceAdapter extends BaseAdapter
{
	private ArrayList<String> items = new ArrayList<String>();
	private Context context;

	public ImportSourceAdapter(Context context)
	{
		this.context = context;

		SafStorageHelper helper = new SafStorageHelper(context);

		DocumentFile[] files = helper.getWorkingFiles();

		if (files != null)
		{
			items.add("+" + context.getString(R.string.app_name));

			// addImportFiles appends after the header, so when it adds nothing the header is still
			// the last entry and can be removed by index.
			if (addImportFiles(files) < 1) // No importable files
				items.remove(items.size() - 1); // Remove section
		}

		files = helper.getDownloadsFiles();

		if (files != null)
		{
			items.add("+" + context.getString(R.string.import_from_downloads));

			if (addImportFiles(files) < 1) // No importable files
				items.remove(items.size() - 1); // Remove section
		}

		files = helper.getKakaoDownloadFiles();

		if (files != null)
		{
			items.add("+" + context.getString(R.string.import_from_kakaotalk));

			if (addImportFiles(files) < 1) // No importable files
				items.remove(items.size() - 1); // Remove section
		}
	}

	/**
	 * Keeps only entries that are files whose name has the extension db3, pion or exp in any
	 * letter case, appends their URI strings sorted as text, and returns how many were added.
	 */
	private int addImportFiles(DocumentFile[] files)
	{
		int count = 0;
		ArrayList<String> importable = new ArrayList<String>();

		for (DocumentFile item : files)
		{
			if (item.isFile() == false)
				continue;

			String path = item.getName();

			if (path == null)
				continue;

			String ext = BitmapUtils.getExtension(path);

			if (ext.equalsIgnoreCase("db3") || ext.equalsIgnoreCase("pion") || ext.equalsIgnoreCase("exp"))
			{
				importable.add(item.getUri().toString());
				count++;
			}
		}

		// Sorting uses the URI string, not the file name shown, so the display order follows the
		// URI.
		Collections.sort(importable);
		items.addAll(importable);

		return count;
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
			convertView = View.inflate(context, R.layout.item_import_device, null);

		TextView textView = (TextView) convertView;
		String uri = (String) getItem(position);

		if (uri.startsWith("+"))
		{
			textView.setBackgroundColor(Color.LTGRAY);
			textView.setText(uri.substring(1));
			// Headers are disabled so they cannot be selected like file rows.
			textView.setEnabled(false);
		}
		else
		{
			String filename = SafStorageHelper.getNameFromString(context, uri);
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setText(filename);
			textView.setEnabled(true);
		}

		return convertView;
	}
}
