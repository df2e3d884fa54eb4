/*
 * Shows the devices from AppState in a RecyclerView with swipe-to-reveal delete, drag-to-reorder,
 * a multi-select mode and a text filter that also matches Korean initial consonants. Two lists are
 * kept: devices holds everything loaded, and filteredDevices holds the rows shown, which every
 * bound position indexes. Selection is stored in each DeviceInfo's hidden flag, and setEditMode
 * clears it. User actions go out through DeviceActionListener, while swipe and touch behaviour is
 * switched through static flags on SwipeRevealTouchListener.
 */
package com.tallazo.security.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.SwipeRevealTouchListener;
import com.tallazo.security.view.swipe.SwipeListener;
import com.tallazo.security.view.swipe.SwipeViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.hcncctv.surveillance.R;

@SuppressWarnings("all")
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> implements SwipeListener
{
	private ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	private ArrayList<DeviceInfo> filteredDevices = new ArrayList<DeviceInfo>();
	private DeviceActionListener listener = null;
	private Context context;
	/**
	 * The last query given to applyFilter. Null means no filter, and reloadDevices reapplies this
	 * value.
	 */
	private String filterQuery = null;
	/**
	 * When false, cloud-registered devices cannot be selected in select mode.
	 */
	private boolean canSelectServer = false;
	private boolean dragMode = false;
	private boolean selectMode = false;

	public class DeviceViewHolder extends RecyclerView.ViewHolder implements SwipeViewHolder
	{
		TextView nameText, metaText;
		ImageView dragHandle;
		View slideCoverLayer;
		View dragModeFakeLayer;
		Button deleteButton;
		CheckBox selectCheckbox;
		/**
		 * The adapter position at bind time, which onSingleTap reads through the cover layer's
		 * tag.
		 */
		int position;

		private DeviceViewHolder(View itemView)
		{
			super(itemView);

			this.nameText = (TextView) itemView.findViewById(R.id.name_text);
			this.metaText = (TextView) itemView.findViewById(R.id.meta_text);
			this.dragHandle = (ImageView) itemView.findViewById(R.id.drag_handle);
			this.dragHandle.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Only the press starts a drag, and returning false leaves the event
					// unconsumed.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						listener.onDragStart(DeviceViewHolder.this);
					return false;
				}
			});

			this.slideCoverLayer = itemView.findViewById(R.id.slide_cover_layer);
			this.dragModeFakeLayer = itemView.findViewById(R.id.drag_mode_fake_layer);
			this.deleteButton = (Button) itemView.findViewById(R.id.delete_btn);
			this.selectCheckbox = (CheckBox) itemView.findViewById(R.id.select_checkbox);
		}

		@Override
		public void onSelected()
		{
		}

		/**
		 * Reports the end of a drag for this row.
		 */
		@Override
		public void onCleared()
		{
			if (listener != null)
				listener.onDragEnd(this);
		}
	}

	private SwipeRevealTouchListener.SwipeListener swipeCallback = new SwipeRevealTouchListener.SwipeListener()
	{
		@Override
		public void onSwiped(View backView, boolean open)
		{
			if (listener != null)
				listener.onSwipeStateChanged(open);
		}

		// Any animation callback is reported to the listener as the swipe being closed.
		@Override
		public void onAnimated(View scrollView)
		{
			if (listener != null)
				listener.onSwipeStateChanged(false);
		}

		// A long press reports whether a filter is set, except in select mode.
		@Override
		public void onLongPress2()
		{
			if (listener != null && !selectMode)
				listener.onFilterStateChanged(filterQuery != null);
		}

		@Override
		public void onSingleTap(View mainView)
		{
			if (mainView == null)
				return;

			DeviceViewHolder holder = (DeviceViewHolder) mainView.getTag();

			if (holder == null)
				return;

			DeviceInfo deviceInfo = filteredDevices.get(holder.position);

			// A tap on a row that is slid open only slides it shut. The parent is searched by id
			// for the cover layer.
			if (mainView.getTranslationX() != 0)
			{
				ViewGroup group = (ViewGroup) mainView.getParent();
				slideBack(group);
			}
			else if (selectMode)
			{
				// Only selectable devices toggle. setChecked then fires checkChangeListener, which
				// stores the same flag and reports the overall selection.
				if (canSelectServer || deviceInfo.cloudRegistered == false)
				{
					deviceInfo.hidden ^= true;
					holder.selectCheckbox.setChecked(deviceInfo.hidden);
				}
			}
			else if (listener != null)
				listener.onItemClick(deviceInfo);
		}
	};

	@Override
	public void onSwiped(int position)
	{
	}

	/**
	 * Moves the device in both lists at the same indices, then tells RecyclerView and the
	 * listener. Returning true accepts the move.
	 */
	@Override
	public boolean onMove(int source, int dst)
	{
		DeviceInfo device = devices.remove(source);
		devices.add(dst, device);
		filteredDevices.remove(source);
		filteredDevices.add(dst, device);
		notifyItemMoved(source, dst);

		if (listener != null)
			listener.onItemMoved(source, dst);

		return true;
	}

	public interface DeviceActionListener
	{
		void onItemClick(DeviceInfo device);

		void onDeleteClick(DeviceInfo device);

		void onItemMoved(int src, int dst);

		void onDragStart(RecyclerView.ViewHolder viewHolder);

		void onDragEnd(RecyclerView.ViewHolder viewHolder);

		void onSwipeStateChanged(boolean isSwiping);

		void onFilterStateChanged(boolean isOn);

		void onAllSelectedChanged(boolean selected);
	}

	public DeviceListAdapter(Context context)
	{
		this.context = context;
		reloadDevices();
	}

	private void slideBack(View groupView)
	{
		ViewGroup slideView = (ViewGroup) groupView.findViewById(R.id.slide_cover_layer);

		if (slideView == null)
			return;

		// Animates the cover back to its resting offset over 200 ms.
		slideView.animate().setDuration(200).translationX(0).start();
	}

	/**
	 * Rebuilds filteredDevices from devices, and a null, empty or "()" query shows every device.
	 * Otherwise a device passes when the pattern is found in its name, or else in one address:
	 * magicIp for P2P devices, then a non-empty publicIp, then localIp. A match only counts when
	 * the pattern has a capturing group, which the "(...)" wrapper from filterByKoreanInitials
	 * provides.
	 */
	private void applyFilter(String query)
	{
		Pattern p = null;
		filterQuery = query;
		filteredDevices.clear();

		if (query != null && query.isEmpty() == false && query.equals("()") == false)
			p = Pattern.compile(query, Pattern.CASE_INSENSITIVE);

		if (p == null)
			filteredDevices.addAll(devices);
		else
		{
			for (DeviceInfo device : devices)
			{
				Matcher m = p.matcher(device.deviceName);

				if (m.find() && m.groupCount() > 0)
				{
					filteredDevices.add(device);
					continue;
				}

				String text;
				if (device.p2pEnabled)
					text = device.magicIp;
				else if (device.publicIp != null && device.publicIp.isEmpty() == false)
					text = device.publicIp;
				else
					text = device.localIp;

				if (text == null || text.isEmpty())
					continue;

				m = p.matcher(text);

				if (m.find() && m.groupCount() > 0)
					filteredDevices.add(device);
			}
		}
	}

	/**
	 * allSelected starts true only for a non-empty filtered list and becomes false at the first
	 * selectable device that is not selected; unselectable server devices are skipped. For
	 * example, one selected local device plus one server device, with canSelectServer false,
	 * reports true.
	 */
	private void notifySelectionChanged()
	{
		boolean allSelected = filteredDevices.isEmpty() == false;

		for (DeviceInfo device : filteredDevices)
		{
			if (device.hidden || (canSelectServer == false && device.cloudRegistered == true))
				continue;
			allSelected = false;
			break;
		}

		if (listener != null)
			listener.onAllSelectedChanged(allSelected);
	}

	public int getTotalCount()
	{
		return devices.size();
	}

	/**
	 * Returns a new list, so changes to it do not touch the adapter's order.
	 */
	public List<DeviceInfo> getAllDevices()
	{
		return new ArrayList<>(devices);
	}

	/**
	 * Scans all devices, not just the filtered ones, so selections hidden by the current filter
	 * are included.
	 */
	public List<DeviceInfo> getSelectedDevices()
	{
		ArrayList<DeviceInfo> selected = new ArrayList<DeviceInfo>();

		for (DeviceInfo device : devices)
		{
			if (device.hidden == true)
				selected.add(device);
		}

		return selected;
	}

	public boolean isDragMode()
	{
		return dragMode;
	}

	public boolean isSelectMode()
	{
		return selectMode;
	}

	public boolean isFilteredEmpty()
	{
		return filteredDevices.isEmpty();
	}

	@Override
	public void onBindViewHolder(DeviceViewHolder holder, int position)
	{
		DeviceInfo device = filteredDevices.get(position);
		// A fresh swipe listener is made on each bind, with the delete button as the revealed
		// view.
		SwipeRevealTouchListener listener = new SwipeRevealTouchListener(new View[]{holder.deleteButton});

		listener.setListener(swipeCallback);

		holder.position = position;

		// Rows alternate white and light gray by position, and even positions are white.
		int bkgIndex = position % 2 == 0 ? R.color.white : R.color.gray_f2;
		holder.slideCoverLayer.setBackgroundResource(bkgIndex);
		holder.slideCoverLayer.setFocusable(false);
		holder.slideCoverLayer.setOnTouchListener(listener);
		holder.slideCoverLayer.setTranslationX(0); // Should be reset
		holder.slideCoverLayer.setTag(holder);

		if (device.cloudRegistered)
		{
			holder.nameText.setText(device.deviceName);
			holder.nameText.setEnabled(false);
		}
		else
		{
			holder.nameText.setText(device.deviceName);
			holder.nameText.setSelected(false);
			holder.nameText.setEnabled(true);
		}

		String meta;
		// The meta line uses the server label first, then magicIp, then the public address with
		// its port, then the local address with its port, and "-" when no local address is known.
		if (device.cloudRegistered)
			meta = context.getString(R.string.server_device);
		else if (device.p2pEnabled)
			meta = device.magicIp;
		else if (device.publicIp != null && device.publicIp.isEmpty() == false)
			meta = device.publicIp + " : " + device.publicPort;
		else if (device.localIp == null || device.localIp.isEmpty() == true)
			meta = "-";
		else
			meta = device.localIp + " : " + device.localPort;

		holder.metaText.setText(meta);
		// The delete button and the checkbox carry the position as their tag, and their listeners
		// index filteredDevices with it.
		holder.deleteButton.setTag(position);
		holder.deleteButton.setFocusable(false);
		holder.deleteButton.setText(R.string.delete);
		holder.deleteButton.setOnClickListener(deleteClickListener);
		holder.selectCheckbox.setTag(position);
		holder.selectCheckbox.setFocusable(false);
		holder.selectCheckbox.setChecked(device.hidden);
		holder.selectCheckbox.setOnCheckedChangeListener(checkChangeListener);
		// Giving the drag-mode cover a click listener makes it clickable, so taps on it are
		// consumed while it is visible.
		holder.dragModeFakeLayer.setOnClickListener(noOpClickListener);

		// Drag mode takes precedence over select mode: the handle and cover are shown, and the
		// delete button and checkbox are hidden.
		if (dragMode)
		{
			holder.dragHandle.setVisibility(View.VISIBLE);
			holder.dragModeFakeLayer.setVisibility(View.VISIBLE);
			holder.deleteButton.setVisibility(View.INVISIBLE);
			holder.selectCheckbox.setVisibility(View.INVISIBLE);
		}
		else if (selectMode)
		{
			holder.dragHandle.setVisibility(View.INVISIBLE);
			holder.dragModeFakeLayer.setVisibility(View.GONE);
			holder.deleteButton.setVisibility(View.INVISIBLE);

			if ((canSelectServer || !device.cloudRegistered)) // Server is selectable?
				holder.selectCheckbox.setVisibility(View.VISIBLE);
			else // Server not selectable
				holder.selectCheckbox.setVisibility(View.INVISIBLE);
		}
		else
		{
			holder.dragHandle.setVisibility(View.INVISIBLE);
			holder.dragModeFakeLayer.setVisibility(View.GONE);
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.selectCheckbox.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Inflated against the list so the row keeps its full width.
		View v = android.view.LayoutInflater.from(context).inflate(R.layout.item_device_manager, parent, false);

		DeviceViewHolder vh = new DeviceViewHolder(v);
		return vh;
	}

	@Override
	public int getItemCount()
	{
		return filteredDevices.size();
	}

	/**
	 * Copies the device list from AppState, where null gives an empty list, and reapplies the
	 * saved filter without notifying RecyclerView.
	 */
	public void reloadDevices()
	{
		List<DeviceInfo> newList = AppState.getDevices();

		this.devices.clear();

		if (newList != null)
			this.devices.addAll(newList);

		applyFilter(filterQuery);
	}

	/**
	 * Applies to the filtered devices only, and forces unselectable server devices to unselected.
	 */
	public void selectAll(boolean selected)
	{
		for (DeviceInfo device : filteredDevices)
		{
			if (canSelectServer || device.cloudRegistered == false)
				device.hidden = selected;

			else // Server is not selectable, so make it unselected
				device.hidden = false;
		}

		notifySelectionChanged();
		notifyDataSetChanged();
	}

	/**
	 * Builds a regex inside one capturing group. Each listed initial consonant becomes a class of
	 * itself plus the syllable range in its case, regex metacharacters are escaped, and other
	 * characters are kept literally. For example, "a.b" becomes "(a\.b)" and "ㄱ1" becomes
	 * "([ㄱ가-깋]1)". A null or empty query clears the filter.
	 */
	public void filterByKoreanInitials(CharSequence query)
	{
		if (query == null || query.length() < 1)
		{
			applyFilter(null);
			return;
		}

		String newQuery = "(";

		for (int i = 0; i < query.length(); i++)
		{
			char ch = query.charAt(i);

			switch (ch)
			{
				case '\u3131': // ㄱ
					// continue moves on to the next input character, which skips the escape step
					// and the raw append.
					newQuery += "[ㄱ가-깋]";
					continue;
				case 12594:    // ㄲ
					newQuery += "[ㄲ까-낗]";
					continue;
				case 12596:    // ㄴ
					newQuery += "[ㄴ나-닣]";
					continue;
				case 12599:    // ㄷ
					newQuery += "[ㄷ다-딯]";
					continue;
				case 12600:    // ㄸ
					newQuery += "[ㄸ따-띻]";
					continue;
				case 12601:    // ㄹ
					newQuery += "[ㄹ라-맇]";
					continue;
				case 12609:    // ㅁ
					newQuery += "[ㅁ마-밓]";
					continue;
				case 12610:    // ㅂ
					newQuery += "[ㅂ바-빟]";
					continue;
				case 12611:    // ㅃ
					newQuery += "[ㅃ빠-삫]";
					continue;
				case 12613:    // ㅅ
					newQuery += "[ㅅ사-싷]";
					continue;
				case 12614:    // ㅆ
					newQuery += "[ㅆ싸-앃]";
					continue;
				case 12615:    // ㅇ
					newQuery += "[ㅇ아-잏]";
					continue;
				case 12616:    // ㅈ
					newQuery += "[ㅈ자-짛]";
					continue;
				case 12617:    // ㅉ
					newQuery += "[ㅉ짜-찧]";
					continue;
				case 12618:    // ㅊ
					newQuery += "[ㅊ차-칳]";
					continue;
				case 12619:    // ㅋ
					newQuery += "[ㅋ카-킿]";
					continue;
				case 12620:    // ㅌ
					newQuery += "[ㅌ타-팋]";
					continue;
				case 12621:    // ㅍ
					newQuery += "[ㅍ파-핗]";
					continue;
				case 12622:    // ㅎ
					newQuery += "[ㅎ하-힣]";
					continue;
			}

			switch (ch)
			{
			case '[':
			case ']':
			case '(':
			case ')':
			case '{':
			case '}':
			case '|':
			case '^':
			case '$':
			case '*':
			case '?':
			case '.':
			case '+':
			case '\\':
				// No break is needed, because every listed case only adds the backslash and the
				// character itself is appended below.
				newQuery += '\\';
			}

			newQuery += ch;
		}

		newQuery += ")";

		applyFilter(newQuery);
		notifySelectionChanged();
	}

	/**
	 * touchDisabled is static, so the flag applies to every SwipeRevealTouchListener, not only to
	 * this list's rows.
	 */
	public void setDragMode(boolean dragMode)
	{
		this.dragMode = dragMode;
		SwipeRevealTouchListener.touchDisabled = dragMode;
		notifyDataSetChanged();
	}

	/**
	 * Entering or leaving select mode clears every device's selection flag, and gestures stay
	 * locked through a static flag while editing.
	 */
	public void setEditMode(boolean editMode, boolean canSelectServer)
	{
		this.canSelectServer = canSelectServer;
		selectMode = editMode;
		SwipeRevealTouchListener.gestureLocked = editMode;

		for (DeviceInfo device : devices)
			device.hidden = false;

		notifyDataSetChanged();
	}

	public void setDeviceActionListener(DeviceActionListener listener)
	{
		this.listener = listener;
	}

	private View.OnClickListener noOpClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		}
	};

	private View.OnClickListener deleteClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Integer pos = (Integer) v.getTag();
			if (pos == null)
				return;
			DeviceInfo device = filteredDevices.get(pos);
			if (listener != null)
				listener.onDeleteClick(device);
		}
	};

	private CheckBox.OnCheckedChangeListener checkChangeListener = new CheckBox.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Writes the checkbox state to the device, then reports whether all devices are now
			// selected.
			Integer pos = (Integer) buttonView.getTag();
			if (pos == null)
				return;
			DeviceInfo device = filteredDevices.get(pos);
			device.hidden = isChecked;
			notifySelectionChanged();
		}
	};
}
