/*
 * Backs a list with an in-memory sequence of bitmaps, where each row is an ImageView showing one
 * of them, and lets the owner free all of them in one call.
 */
package com.tallazo.security.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import kr.co.hcncctv.surveillance.R;

@SuppressWarnings("all")
public class BitmapAdapter extends BaseAdapter
{
	private ArrayList<Bitmap> bitmaps;
	private Context context;

	public BitmapAdapter(Context context)
	{
		this.context = context;
		bitmaps = new ArrayList<Bitmap>();
	}

	public void addBitmap(Bitmap bitmap)
	{
		bitmaps.add(bitmap);
	}

	/**
	 * Recycles every held bitmap and empties the list, but does not call notifyDataSetChanged, so
	 * rows already drawn still hold the recycled bitmaps.
	 */
	public void recycleAll()
	{
		for (Bitmap bit: bitmaps)
			bit.recycle();

		bitmaps.clear();
	}

	@Override
	public int getCount()
	{
		return bitmaps.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Out-of-range positions give null instead of throwing.
		if (position < bitmaps.size())
			return bitmaps.get(position);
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
			convertView = View.inflate(context, R.layout.item_manual, null);

		Bitmap bmp = (Bitmap) getItem(position);
		// The inflated item_manual root is cast directly, so that layout's root has to be an
		// ImageView.
		ImageView img = (ImageView) convertView;
		img.setImageBitmap(bmp);

		return convertView;
	}
}
