/*
 * Shows buses as checkable rows and keeps each bus's isFilter flag in step between the displayed
 * list and a second, full bus list. The constructor removes the NO_NOTIFICATIONS_TAG_ID entry from
 * both lists, so that tag never appears as a row. getView binds a Tag to a CheckedTextView through
 * a ViewHolder. A tap flips the row, the Tag at that position and the Tag with the same id in the
 * full list, then notifies the CheckBoxStateListener if one is set. getCheckedBuses reads the
 * flags from the full list, not from the displayed one.
 */
package com.welbezo.smartpublict.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.google.gson.Gson;
import com.welbezo.service.model.Tag;
import com.welbezo.smartpublict.R;
import com.welbezo.smartpublict.listeners.CheckBoxStateListener;
import com.welbezo.smartpublict.utils.SPTConfig;

import java.util.ArrayList;

public class BasicBusListAdapter extends BaseAdapter {
	/**
	 * The caller's list itself is stored, so removals made here also change the list the caller
	 * holds.
	 */
	private ArrayList<Tag> listData;
	private LayoutInflater layoutInflater;
	
	private CheckBoxStateListener checkboxListener;
	private Gson gson = new Gson();
	/**
	 * Searched by id when a row is toggled, and the only source for getCheckedBuses.
	 */
	private ArrayList<Tag> mAllBusItems;
	
	public Context context;

	public BasicBusListAdapter(Context context, ArrayList<Tag> listData, ArrayList<Tag> allBusItems) {
		this.context = context;
		this.listData = listData;
		layoutInflater = LayoutInflater.from(context);
		mAllBusItems = allBusItems;
		
		// Both lists are edited in place; if they are the same list, the second call finds nothing
		// left to remove.
		removeBusItemByTagId(SPTConfig.NO_NOTIFICATIONS_TAG_ID, listData);
		removeBusItemByTagId(SPTConfig.NO_NOTIFICATIONS_TAG_ID, mAllBusItems);
	}
	
	/**
	 * The loop keeps the last match, so with duplicate ids only the last one is removed. Removing
	 * after the loop, not inside the for-each, avoids a ConcurrentModificationException. An empty
	 * list or an absent id leaves the list unchanged.
	 */
	public void removeBusItemByTagId(int tagId, ArrayList<Tag> busItems) {
		Tag busToDelete = null;
		for (Tag busItem : busItems) {
			if (busItem.id == tagId) {
				busToDelete = busItem;
			}
		}
		if (busToDelete != null) {
			busItems.remove(busToDelete);
		}
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Tag getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The id is the row position, not Tag.id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d("AdapterBus", "Create view for bus");
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_item, null);
			holder = new ViewHolder();
			holder.buttonView = (CheckedTextView) convertView
					.findViewById(R.id.checkBus);
			convertView.setTag(holder);
		} else {
			Object holderTag = convertView.getTag();
			// A recycled view without a ViewHolder tag gets a new holder, so the cast below only
			// runs on a real ViewHolder.
			if (holderTag == null || !(holderTag instanceof ViewHolder)) {
				holder = new ViewHolder();
				holder.buttonView = (CheckedTextView) convertView
						.findViewById(R.id.checkBus);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) holderTag;
			}
		}
		
		// Final alias that the click listener captures.
		final ViewHolder updatedHolder = holder;
		
		if (holder != null) {			
			final Tag bus = listData.get(position);			
			holder.buttonView.setTag(bus);
			holder.buttonView.setText(bus.name);
			holder.buttonView.setChecked(bus.isFilter);
			// The listener is replaced on every bind, so a recycled row acts on its current
			// position.
			holder.buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toggle follows the view's checked state. For example, tapping an
					// unchecked row for a bus with id 7 checks the row, sets that Tag's isFilter
					// to true and sets isFilter to true on the id-7 Tag in the full list.
					if (updatedHolder.buttonView.isChecked()) {
						updatedHolder.buttonView.setChecked(false);
						Tag clickedBus = listData.get(position);
						clickedBus.isFilter = false;
						Tag busFromAllBuses = findBusItemInEntireList(clickedBus);
						if (busFromAllBuses != null) {
							busFromAllBuses.isFilter = false;
						}
						if (checkboxListener != null) {
							checkboxListener.onCheckBoxPressed();
						}
					} else {
						updatedHolder.buttonView.setChecked(true);
						Tag clickedBus = listData.get(position);
						clickedBus.isFilter = true;
						Tag busFromAllBuses = findBusItemInEntireList(clickedBus);
						if (busFromAllBuses != null) {
							busFromAllBuses.isFilter = true;
						}
						if (checkboxListener != null) {
							checkboxListener.onCheckBoxPressed();
						}
					}
				}
			});
		}
		return convertView;
	}
	
	/**
	 * Linear scan comparing ids; returns the first match, or null if the bus is not in the full
	 * list.
	 */
	private Tag findBusItemInEntireList(Tag bus) {
		for (Tag tag : mAllBusItems) {
			if (tag.id == bus.id) {
				return tag;
			}
		}
		return null;
	}
	
	public void setCheckboxListener(CheckBoxStateListener listener) {
		this.checkboxListener = listener;
	}

	static class ViewHolder {
		CheckedTextView buttonView;
	}
	
	/**
	 * Because it reads the full list, the result also includes checked buses that are not
	 * displayed.
	 */
	public ArrayList<Tag> getCheckedBuses() {
		ArrayList<Tag> checkedBuses = new ArrayList<Tag>();
		
		for(Tag b: mAllBusItems) {
			if (b.isFilter) {
				checkedBuses.add(b);
			}
		}
		
		return checkedBuses;
	}
}
