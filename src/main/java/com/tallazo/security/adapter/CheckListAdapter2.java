/*
 * Backs a list of checkbox rows, each pairing a display label with a value string, and tracks
 * whether the user has changed any check. Rows are added with addItem, and getView binds each
 * recycled CheckBox to its item through the view tag. One shared listener writes user toggles back
 * into that item, sets the dirty flag and reports to the optional CheckChangeListener.
 * getCheckedValues joins the values of checked items with commas, and clear empties the list and
 * reports a clean state.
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

public class CheckListAdapter2 extends BaseAdapter {
    public interface CheckChangeListener {
        void onDataChanged(boolean dirty);
    }

    private Context context;
    private ArrayList<CheckItem> items = new ArrayList<>();
    private CompoundButton.OnCheckedChangeListener checkListener;
    private CheckChangeListener changeListener = null;

    private boolean dirty = false;

    public CheckListAdapter2(Context a_Context) {
        context = a_Context;
        // One listener instance serves every row; it finds the item to update from the button's
        // tag, which getView sets before attaching the listener.
        checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton a_Button, boolean a_Checked) {
                CheckItem v_Item = (CheckItem)a_Button.getTag();
                v_Item.checked = a_Checked;
                dirty = true;

                if (changeListener != null)
                    changeListener.onDataChanged(true);
            }
        };
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int a_Position) {
        return items.get(a_Position);
    }

    @Override
    public long getItemId(int a_Position) {
        return a_Position;
    }

    @Override
    public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
        // 뷰 생성
        if (a_ConvertView == null)
            a_ConvertView = View.inflate(context, R.layout.item_simple_check, null);

        // 데이터 입력
        CheckItem v_Item = items.get(a_Position);

        CheckBox v_CheckBox = (CheckBox)a_ConvertView;
        // Detach the listener before setChecked so that rebinding a recycled row to another item
        // doesn't fire it, which would write the old state into the new item and mark the adapter
        // dirty.
        v_CheckBox.setOnCheckedChangeListener(null);
        v_CheckBox.setTag(v_Item);
        v_CheckBox.setText(v_Item.label);
        v_CheckBox.setChecked(v_Item.checked);
        v_CheckBox.setOnCheckedChangeListener(checkListener);

        return a_ConvertView;
    }

    public void addItem(String a_Label, String a_Value) {
        CheckItem v_Item = new CheckItem();
        v_Item.label = a_Label;
        v_Item.value = a_Value;
        v_Item.checked = false;
        items.add(v_Item);
    }

    public void clear() {
        items.clear();
        dirty = false;
        if (changeListener != null)
            changeListener.onDataChanged(false);
    }

    /**
     * Example: items with values "1" checked, "2" unchecked and "3" checked give "1,3"; no checked
     * items give an empty string.
     */
    public String getCheckedValues() {
        StringBuilder v_Builder = new StringBuilder();
        for (CheckItem v_Item : items) {
            if (v_Item.checked) {
                if (v_Builder.length() > 0)
                    v_Builder.append(",");
                v_Builder.append(v_Item.value);
            }
        }

        return v_Builder.toString();
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Marks the adapter dirty without calling the change listener or notifyDataSetChanged, so
     * callers must refresh the view themselves.
     */
    public void setAllChecked(boolean a_Checked) {
        dirty = true;
        for (CheckItem v_Item : items) {
            v_Item.checked = a_Checked;
        }
    }

    /**
     * Only sets checks, never clears them, and leaves the dirty flag unchanged; every item whose
     * value matches is checked, so duplicate values are all checked. Item values must be non-null.
     */
    public void checkByValue(String a_Value) {
        for (CheckItem v_Item : items) {
            if (v_Item.value.equals(a_Value))
                v_Item.checked = true;
        }
    }

    public void setChangeListener(CheckChangeListener a_Listener) {
        changeListener = a_Listener;
    }

    private static class CheckItem {
        private String label;
        private String value;

        private boolean checked;
    }
}
