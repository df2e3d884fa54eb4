/*
 * Shows a collapsible two-level checklist whose section headers and child options are stored in
 * one flat list, with each child belonging to the nearest header before it. Only children of
 * expanded sections become list rows, so getCount and getItem rescan the flat list on every call.
 * User toggles go through shared listeners that apply the 300/310 dependency, block children with
 * a nonzero type and keep each header's check equal to whether any of its children is checked. The
 * same listeners set the dirty flag and notify the SectionChangeListener. buildJsonPayload and
 * getCheckedValues turn the checked children back into data, grouped per section or flat.
 */
package com.tallazo.security.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.ui.SystemHelper;
import kr.co.hcncctv.surveillance.R;

public class SectionCheckAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<SectionItem> sectionItems = new ArrayList<>();
    private CompoundButton.OnCheckedChangeListener itemCheckListener, sectionCheckListener;
    private View.OnClickListener expandClickListener, checkBoxClickListener;
    private SectionChangeListener changeListener = null;
    /**
     * Set by an expand click and cleared by any check change; while it is true, getView calls
     * jumpDrawablesToCurrentState so that rebinding doesn't animate checkboxes.
     */
    private boolean expandedClick = false;

    private boolean dirty = false;
    /**
     * Source of SectionItem.id. uncheckAfter and checkBefore find an item by this id, so it must
     * stay unique until clear resets it.
     */
    private int nextId = 0;

    public interface SectionChangeListener {
        void onStateChanged(boolean dirty);
    }

    public SectionCheckAdapter(Context a_Context) {
        context = a_Context;

        itemCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton a_Button, boolean a_Checked) {
                SectionItem v_Data = (SectionItem)a_Button.getTag();
                v_Data.checked = a_Checked;

                // A nonzero type marks a child that can't be checked: the type is passed to
                // showToastRes as the message and the check is undone in the data, and the redraw
                // below resets the checkbox.
                if (v_Data.type != 0) {
                    DisplayHelper.showToastRes(context, v_Data.type, Toast.LENGTH_SHORT);
                    v_Data.checked = false;
                }
                else if (v_Data.value.equals("300")) {
                    // 300을 해제하면 뒤에 있는 310도 해제한다
                    if (v_Data.checked == false)
                        uncheckAfter(v_Data.id, "310");
                }
                else if (v_Data.value.equals("310")) {
                    // 310을 선택하면 앞에 있는 300도 강제로 체크되도록한다
                    if (v_Data.checked)
                        checkBefore(v_Data.id, "300");
                    else
                        DisplayHelper.showToastRes(context, R.string.warn_for_permission_310, Toast.LENGTH_SHORT);
                }

                expandedClick = false;
                dirty = true;
                // Recompute the headers before redrawing so the header checkbox reflects the
                // change; for example, unchecking a section's last checked child clears its
                // header.
                updateSectionStates();
                notifyDataSetChanged();

                if (changeListener != null)
                    changeListener.onStateChanged(true);
            }
        };

        sectionCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton a_Button, boolean a_Checked) {
                expandedClick = false;
                dirty = true;

                SectionItem v_Data = (SectionItem)a_Button.getTag();
                if (v_Data != null) {
                    // Applies the header's new state to its type-0 children only; blocked children
                    // keep their state, and headers aren't recomputed here.
                    setSectionChecked(v_Data.value, a_Checked);
                    notifyDataSetChanged();
                }

                if (changeListener != null)
                    changeListener.onStateChanged(true);
            }
        };

        expandClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View a_View) {
                SectionItem v_Data = (SectionItem)a_View.getTag();
                if (v_Data != null) {
                    v_Data.expanded = v_Data.expanded == false;
                    expandedClick = true;
                    notifyDataSetChanged();
                }
            }
        };

        checkBoxClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View a_View) {
                // Non-section rows carry their CheckBox as the row tag, so tapping anywhere on the
                // row toggles the box and runs itemCheckListener.
                CheckBox v_CheckBox = (CheckBox)a_View.getTag();
                if (v_CheckBox != null)
                    v_CheckBox.performClick();
            }
        };
    }

    private void appendJson(StringBuilder a_Builder, String a_ModuleId, String a_Commands, String a_AccountIx) {
        a_Builder.append("{\"device_ix\":\"").append(a_ModuleId)
            .append("\",\"permission_list\":\"").append(a_Commands)
            .append("\",\"account_ix\":\"").append(a_AccountIx)
            .append("\"}");
    }

    /**
     * Finds the item with the start id, then unchecks only the first later item whose value
     * matches, which may lie in a later section. If the id isn't present, the first loop ends at
     * the list size and nothing changes.
     */
    private void uncheckAfter(int a_StartId, String a_Value) {
        // find
        int i = 0;
        while (i < sectionItems.size()) {
            if (sectionItems.get(i).id == a_StartId)
                break;

            i += 1;
        }

        // find
        i += 1;
        while (i < sectionItems.size()) {
            SectionItem v_Item = sectionItems.get(i);
            if (v_Item.value.equals(a_Value)) {
                v_Item.checked = false;
                break;
            }

            i += 1;
        }
    }

    /**
     * Mirrors uncheckAfter: walks backward from the item before the start id and checks only the
     * nearest earlier match.
     */
    private void checkBefore(int a_StartId, String a_Value) {
        // find
        int i = 0;
        while (i < sectionItems.size()) {
            if (sectionItems.get(i).id == a_StartId)
                break;

            i += 1;
        }

        // find
        i -= 1;
        while (i > -1) {
            SectionItem v_Item = sectionItems.get(i);
            if (v_Item.value.equals(a_Value)) {
                v_Item.checked = true;
                break;
            }

            i -= 1;
        }
    }

    /**
     * The flag turns on at the header whose value matches and off at every other header, so only
     * children between that header and the next one are touched; children before the first header
     * never are.
     */
    private void setSectionChecked(String a_SectionValue, boolean a_Checked) {
        boolean v_FoundSection = false;
        for (SectionItem v_Item : sectionItems) {
            if (v_Item.isSection) {
                if (v_Item.value.equals(a_SectionValue)) {
                    v_FoundSection = true;
                    v_Item.checked = a_Checked;
                    continue;
                }

                v_FoundSection = false;
                continue;
            }

            if (v_FoundSection && v_Item.type == 0)
                v_Item.checked = a_Checked;
        }
    }

    /**
     * Scans backward so that each header sees its children, which follow it, before it is reached.
     * Example: [S1, a checked, b, S2, c] leaves S2 unchecked (only c) and checks S1 (a). The flag
     * resets at each header, so children before the first header affect nothing.
     */
    private void updateSectionStates() {
        boolean v_FoundChecked = false;
        for (int i = sectionItems.size() - 1; i > -1; --i) {
            SectionItem v_Item = sectionItems.get(i);
            if (v_Item.isSection) {
                v_Item.checked = v_FoundChecked;
                v_FoundChecked = false;
            }
            else if (v_Item.checked)
                v_FoundChecked = true;
        }
    }

    @Override
    public int getCount() {
        // Starts as true so that children placed before any header are always counted; headers
        // themselves are always counted.
        boolean v_Expanded = true;
        int v_Count = 0;
        for (SectionItem v_Item : sectionItems) {
            if (v_Item.isSection)
                v_Expanded = v_Item.expanded;
            else if (v_Expanded == false)
                continue;

            v_Count += 1;
        }

        return v_Count;
    }

    /**
     * Uses the same visibility rule as getCount, returning the item at the given visible index or
     * null when the index is out of range.
     */
    @Override
    public Object getItem(int a_Position) {
        boolean v_Expanded = true;
        int v_Index = -1;
        for (SectionItem v_Item : sectionItems) {
            if (v_Item.isSection)
                v_Expanded = v_Item.expanded;
            else if (v_Expanded == false)
                continue;

            v_Index += 1;
            if (v_Index == a_Position)
                return v_Item;
        }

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
            a_ConvertView = View.inflate(context, R.layout.item_section_check, null);

        // 데이터 입력
        SectionItem v_Item = (SectionItem)getItem(a_Position);
        if (v_Item == null)
            return a_ConvertView;

        ((TextView)a_ConvertView.findViewById(R.id.text)).setText(v_Item.label);

        CheckBox v_CheckBox = (CheckBox)a_ConvertView.findViewById(R.id.checkbox);
        // The listener is removed before setChecked so that binding a recycled row can't fire a
        // check listener for the wrong item.
        v_CheckBox.setOnCheckedChangeListener(null);

        ImageView v_Expand = (ImageView)a_ConvertView.findViewById(R.id.expand_img);
        // Clear the row's click listener and tag so that a recycled row keeps nothing from its
        // previous item kind.
        a_ConvertView.setOnClickListener(null);
        a_ConvertView.setTag(null);

        if (v_Item.isSection) {
            a_ConvertView.setBackgroundColor(SystemHelper.getColorCompat(context, R.color.gray_cd));
            // Header rows toggle expansion on click and carry their SectionItem as the tag.
            a_ConvertView.setOnClickListener(expandClickListener);
            a_ConvertView.setTag(v_Item);

            v_Expand.setImageResource(v_Item.expanded ? R.drawable.icon_arrow_up : R.drawable.icon_arrow_down);
            v_Expand.setVisibility(View.VISIBLE);

            v_CheckBox.setTag(v_Item);
            v_CheckBox.setChecked(v_Item.checked);
            if (expandedClick)
                v_CheckBox.jumpDrawablesToCurrentState();
            v_CheckBox.setOnCheckedChangeListener(sectionCheckListener);
        }
        else {
            a_ConvertView.setBackgroundColor(0xFFFFFFFF);
            a_ConvertView.setOnClickListener(checkBoxClickListener);
            a_ConvertView.setTag(v_CheckBox);

            v_Expand.setVisibility(View.GONE);

            v_CheckBox.setTag(v_Item);
            v_CheckBox.setChecked(v_Item.checked);
            if (expandedClick)
                v_CheckBox.jumpDrawablesToCurrentState();
            v_CheckBox.setOnCheckedChangeListener(itemCheckListener);
        }

        return a_ConvertView;
    }

    public void addChild(String a_Label, String a_Value) {
        addChildWithType(a_Label, a_Value, 0);
    }

    /**
     * The type is stored as given. 0 makes a normal child, while any other value blocks checking
     * in itemCheckListener, setAllChecked and setSectionChecked.
     */
    public void addChildWithType(String a_Label, String a_Value, int a_Type) {
        SectionItem v_Item = new SectionItem();

        v_Item.id = nextId++;
        v_Item.type = a_Type;
        v_Item.label = a_Label;
        v_Item.value = a_Value;
        v_Item.checked = false;
        v_Item.isSection = false;

        sectionItems.add(v_Item);
    }

    public void addSection(String a_Label, String a_Value) {
        SectionItem v_Item = new SectionItem();

        v_Item.id = nextId++;
        v_Item.type = 0;
        v_Item.label = a_Label;
        v_Item.value = a_Value;
        v_Item.checked = false;
        v_Item.isSection = true;

        sectionItems.add(v_Item);
    }

    /**
     * nextId can restart at 0 because the items holding the old ids are removed with it.
     */
    public void clear() {
        sectionItems.clear();
        nextId = 0;
        dirty = false;

        if (changeListener != null)
            changeListener.onStateChanged(false);
    }

    public void setAllSectionsExpanded(boolean a_Expand) {
        for (SectionItem v_Item : sectionItems) {
            if (v_Item.isSection) {
                v_Item.expanded = a_Expand;
            }
        }
    }

    public String getCheckedValues() {
        StringBuilder v_Builder = new StringBuilder();
        for (SectionItem v_Item : sectionItems) {
            if (v_Item.isSection == false && v_Item.checked) {
                if (v_Builder.length() > 0)
                    v_Builder.append(",");
                v_Builder.append(v_Item.value);
            }
        }

        return v_Builder.toString();
    }

    /**
     * Emits one object per section with its value as device_ix, the comma-joined values of its
     * checked children as permission_list and the given account as account_ix. Example: section
     * "d1" with "300" checked and section "d2" with nothing checked give
     * [{"device_ix":"d1","permission_list":"300","account_ix":"a"},{"device_ix":"d2","permission_list":"","account_ix":"a"}].
     * No sections give "[]".
     */
    public String buildJsonPayload(String a_AccountIx) {
        // 섹션별 권한설정을 JSON 배열로 만든다
        StringBuilder v_Commands = new StringBuilder();
        StringBuilder v_Builder = new StringBuilder();

        v_Builder.append("[");
        boolean v_UseSeparator = false;
        String v_ModuleId = null;
        for (SectionItem v_Item : sectionItems) {
            if (v_Item.isSection) {
                // 1. 이전 섹션이 있다면 그 섹션의 결과를 추가한다
                if (v_ModuleId != null) {
                    // Each section's object is written when the next header arrives, and a
                    // separator goes before every object except the first.
                    if (v_UseSeparator) v_Builder.append(",");
                    else v_UseSeparator = true;
                    appendJson(v_Builder, v_ModuleId, v_Commands.toString(), a_AccountIx);
                }

                // 2. 새 섹션정보를 기록한다
                v_Commands = new StringBuilder();
                v_ModuleId = v_Item.value;
            }
            else if (v_Item.checked) {
                if (v_Commands.length() > 0)
                    v_Commands.append(",");
                v_Commands.append(v_Item.value);
            }
        }

        // 마지막 섹션이 있는 경우 추가한다
        if (v_ModuleId != null) {
            if (v_UseSeparator) v_Builder.append(",");
            appendJson(v_Builder, v_ModuleId, v_Commands.toString(), a_AccountIx);
        }

        v_Builder.append("]");
        return v_Builder.toString();
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Headers have type 0, so they are set too; marks the adapter dirty but doesn't notify the
     * listener or redraw.
     */
    public void setAllChecked(boolean a_Checked) {
        dirty = true;
        for (SectionItem v_Item : sectionItems) {
            if (v_Item.type == 0)
                v_Item.checked = a_Checked;
        }
    }

    /**
     * Sets rather than toggles: each child with this value in any section becomes checked when its
     * type is 0 and unchecked otherwise. Leaves dirty unchanged and doesn't redraw.
     */
    public void toggleItem(String a_Value) {
        for (SectionItem v_Item : sectionItems) {
            if (v_Item.isSection == false && v_Item.value.equals(a_Value))
                v_Item.checked = v_Item.type == 0;
        }

        // 체크된넘이 있는지 검사한다
        updateSectionStates();
    }

    /**
     * Works like toggleItem but is limited to children under the header whose value equals the
     * module.
     */
    public void toggleItemInSection(String a_Module, String a_Command) {
        boolean v_Found = false;
        for (SectionItem v_Item : sectionItems) {
            if (v_Item.isSection)
                v_Found = v_Item.value.equals(a_Module);
            else if (v_Found) {
                if (v_Item.value.equals(a_Command))
                    v_Item.checked = v_Item.type == 0;
            }
        }

        // 체크된넘이 있는지 검사한다
        updateSectionStates();
    }

    public void setChangeListener(SectionChangeListener a_Listener) {
        changeListener = a_Listener;
    }

    private static class SectionItem {
        private String label;
        private String value;
        /**
         * 0 for headers and normal children; any other value is passed to showToastRes when the
         * user tries to check the child.
         */
        private int type;

        private boolean checked;
        /**
         * Read only on headers, where it starts false, so every section begins collapsed.
         */
        private boolean expanded;
        private boolean isSection;

        private int id;
    }
}
