/*
 * Holds DeviceInfo entries for a list of device names and paints the selected device's row in red.
 * Callers fill it with addItem or addAll and may narrow it with the two prune methods. Those
 * methods test cloud registration and permission entries, and they call AppState.canRefresh for
 * each device. setSelected marks one device, and selection is matched by serverIndex rather than
 * object identity, so an equal DeviceInfo from another load still highlights.
 */
package com.tallazo.security.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.storage.AppState;
import kr.co.hcncctv.surveillance.R;

public class DvrListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<DeviceInfo> items = new ArrayList<>();
    private DeviceInfo selected = null;
    private boolean highlightMode = false;

    public DvrListAdapter(Context a_Context) {
        context = a_Context;
    }

    public void addItem(DeviceInfo a_Item) {
        items.add(a_Item);
    }

    public void addAll(List<DeviceInfo> a_List) {
        items.addAll(a_List);
    }

    /**
     * Keeps only devices with the 200 entry. Devices not cloud registered always stay, and nothing is removed
     * while AppState.canRefresh() is false. Neither prune method refreshes the list.
     */
    public void pruneLevel200() {
        for (int i = 0; i < items.size(); ++i) {
            DeviceInfo v_Item = items.get(i);

            if (v_Item.cloudRegistered == false || AppState.canRefresh() == false)
                continue;

            // 레벨 200 권한의 디바이스만 남긴다
            if (v_Item.hasEntry("200") == false) {
                items.remove(i);
                i -= 1;
            }
        }
    }

    /**
     * Removes every device that isn't cloud registered; a registered device is removed only when
     * AppState.canRefresh() is true and it lacks the "100" entry, because && binds tighter than
     * ||. Unlike in pruneLevel200, non-registered devices never stay.
     */
    public void pruneLevel100() {
        for (int i = 0; i < items.size(); ++i) {
            DeviceInfo v_Item = items.get(i);

            if (v_Item.cloudRegistered == false || AppState.canRefresh() && v_Item.hasEntry("100") == false) {
                // Stepping i back after a removal keeps the loop from skipping the element that
                // shifted into slot i.
                items.remove(i);
                i -= 1;
            }
        }
    }

    public void enableHighlight() {
        highlightMode = true;
    }

    public void setSelected(DeviceInfo a_Item) {
        selected = a_Item;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int a_Position) {
        // Out-of-range positions return null instead of throwing, and getView relies on this to
        // return the view unbound.
        if (a_Position > -1 && a_Position < items.size())
            return items.get(a_Position);

        return null;
    }

    @Override
    public long getItemId(int a_Position) {
        return a_Position;
    }

    @Override
    public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
        // 뷰 생성
        if (a_ConvertView == null)
            a_ConvertView = View.inflate(context, R.layout.item_dvr_list, null);

        // 데이터 입력
        DeviceInfo v_Item = (DeviceInfo)getItem(a_Position);
        if (v_Item == null)
            return a_ConvertView;

        TextView v_View = (TextView)a_ConvertView;
        v_View.setText(v_Item.deviceName);

        // Highlight mode sets a black background with white text; the normal mode keeps the
        // layout's background and uses dark gray text. In both modes the selected device's text is
        // red.
        if (highlightMode) {
            a_ConvertView.setBackgroundColor(0xFF000000);
            // Requires the selected device's serverIndex to be non-null.
            if (selected != null && selected.serverIndex.equals(v_Item.serverIndex))
                v_View.setTextColor(0xFFFF0000);
            else
                v_View.setTextColor(0xFFFFFFFF);
            return a_ConvertView;
        }

        if (selected != null && selected.serverIndex.equals(v_Item.serverIndex))
            v_View.setTextColor(0xFFFF0000);
        else
            v_View.setTextColor(0xFF444444);

        return a_ConvertView;
    }
}
