/*
 * Supplies text rows for an option menu in which each row carries a long id that can differ from
 * its position. Items come from strings or string resources, with either an explicit id or their
 * insertion index as the id. setEnabledById and setHighlightedById change matching rows and
 * redraw, and getView colours each row from those two flags. The id is also stored as the row
 * view's tag.
 */
package com.tallazo.security.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import com.tallazo.security.ui.SystemHelper;
import kr.co.hcncctv.surveillance.R;

public class OptionMenuAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<OptionItem> addItemRes = new ArrayList<>();

    public OptionMenuAdapter(Context a_Context) {
        context = a_Context;
    }

    public void addItemRes(int a_ResId) {
        addItem(context.getString(a_ResId));
    }

    public void addItemResWithId(int a_ResId, long a_Id) {
        addItemWithId(context.getString(a_ResId), a_Id);
    }

    /**
     * The id is the list size before adding, so it can collide with explicit ids: after
     * addItemWithId with ids 100 and 101, addItem gets id 2, and a later addItemWithId with id 2
     * would share it.
     */
    public void addItem(String a_ItemText) {
        addItemRes.add(new OptionItem(a_ItemText, addItemRes.size()));
    }

    public void addItemWithId(String a_ItemText, long a_Id) {
        addItemRes.add(new OptionItem(a_ItemText, a_Id));
    }

    public void clear() {
        addItemRes.clear();
    }

    /**
     * Every item with the given id is changed, not just the first, and notifyDataSetChanged runs
     * even if none matched.
     */
    public void setEnabledById(long a_Id, boolean a_Enabled) {
        for (OptionItem v_Item : addItemRes) {
            if (v_Item.id == a_Id) {
                v_Item.enabled = a_Enabled;
            }
        }

        notifyDataSetChanged();
    }

    public void setHighlightedById(long a_Id, boolean a_Highlight) {
        for (OptionItem v_Item : addItemRes) {
            if (v_Item.id == a_Id) {
                v_Item.checked = a_Highlight;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return addItemRes.size();
    }

    @Override
    public Object getItem(int a_Position) {
        return addItemRes.get(a_Position);
    }

    @Override
    public long getItemId(int a_Position) {
        // Returns the stored id rather than the position, so click callbacks receive the id given
        // at insertion.
        return addItemRes.get(a_Position).id;
    }

    @Override
    public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
        if (a_ConvertView == null) {
            a_ConvertView = View.inflate(context, R.layout.item_option_menu, null);
        }

        OptionItem v_Item = addItemRes.get(a_Position);
        TextView v_View = (TextView)a_ConvertView;
        v_View.setText(v_Item.text);
        v_View.setTag(v_Item.id);

        // Disabled wins over highlighted: a disabled checked item is drawn in gray_d7, an enabled
        // checked item in play_control_active, and all others in gray_66.
        int v_Color = R.color.gray_66;
        if (v_Item.enabled == false) v_Color = R.color.gray_d7;
        else if (v_Item.checked) v_Color = R.color.play_control_active;
        v_View.setTextColor(SystemHelper.getColorCompat(context, v_Color));

        return a_ConvertView;
    }

    private static class OptionItem {
        OptionItem(String a_Text, long a_Id) {
            text = a_Text;
            id = a_Id;
        }

        String text;
        long id;
        boolean checked = false;
        boolean enabled = true;
    }
}
