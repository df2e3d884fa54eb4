/*
 * Shows one of two fixed sets of manual page images in a list, and two buttons switch between the
 * sets. selectManualType disables the chosen set's button, cancels any running load, recycles the
 * adapter's bitmaps and starts a background task. That task decodes the set's drawables one at a
 * time and hands each to the adapter on the main thread as soon as it is ready. canReplace marks
 * the fragment destroyed and recycles the bitmaps when another fragment takes its place.
 */
package com.tallazo.security.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.tallazo.security.adapter.BitmapAdapter;
import com.tallazo.security.ui.BitmapUtils;

import kr.co.hcncctv.surveillance.R;

public class ManualFragment extends BaseDeviceFragment {
    private static final int[] type1Images = new int[] {
        R.drawable.manual_1_01,
        R.drawable.manual_1_02,
        R.drawable.manual_1_03,
        R.drawable.manual_1_04,
    };
    private static final int[] type2Images = new int[] {
        R.drawable.manual_2_01,
        R.drawable.manual_2_02,
        R.drawable.manual_2_03,
        R.drawable.manual_2_04,
    };

    private Button type1Button;
    private Button type2Button;
    private BitmapAdapter adapter;

    @SuppressLint("StaticFieldLeak")
    private class ManualImageTask extends AsyncTask<Integer, Bitmap, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            // Any type other than 1 selects the second set.
            int[] imageIds = (params[0] == 1) ? type1Images : type2Images;

            for (int imageId : imageIds) {
                // Decoding happens off the main thread, and each bitmap is published on its own,
                // so the list grows page by page in array order.
                publishProgress(BitmapUtils.loadBitmap(imageId));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (destroyed) {
                return;
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // Once canReplace has set destroyed, or another type has cancelled this task, later
            // bitmaps are not added to the recycled adapter.
            if (destroyed || isCancelled()) {
                return;
            }

            adapter.addBitmap(values[0]);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getDefaultPage() {
        return R.id.manual_menu;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_manual;
    }

    @Override
    protected void setupContent(ViewGroup container) {
        Context context = getContext();

        if(context == null) {
            return;
        }

        type1Button = container.findViewById(R.id.manual_type_1_btn);
        type1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectManualType(1);
            }
        });
        type2Button = container.findViewById(R.id.manual_type_2_btn);
        type2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectManualType(2);
            }
        });
        adapter = new BitmapAdapter(context);

        ListView listView = container.findViewById(R.id.listview);

        listView.setAdapter(adapter);
        selectManualType(1);
    }

    @Override
    public boolean canReplace(BaseDeviceFragment fragment) {
        destroyed = true;
        // Returning true always allows the replacement, after the bitmaps have been released.
        adapter.recycleAll();

        return true;
    }

    private void selectManualType(int manualType) {
        // The current set's button is disabled, so tapping it cannot reload the set already shown.
        type1Button.setEnabled(manualType != 1);
        type2Button.setEnabled(manualType != 2);
        // The previous set's task is cancelled and its bitmaps are released before the new set
        // starts loading.
        cancelTask();
        adapter.recycleAll();

        // manualType is boxed into the Integer that doInBackground reads as params[0].
        task = new ManualImageTask().execute(manualType);
    }
}
