/*
 * Lists RouteItem rows, each with a tappable name and a checkbox. getView binds the name and
 * checked state from the RouteItem at that position. Tapping the name passes the item to
 * RoutesOperationsListener.onRouteEdit; tapping the box flips the item's checked flag and then
 * calls CheckBoxStateListener. addRoutes replaces the whole contents and refreshes, and
 * getCheckedRoutes collects the checked items in list order.
 */
package com.welbezo.smartpublict.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welbezo.smartpublict.R;
import com.welbezo.smartpublict.listeners.CheckBoxStateListener;
import com.welbezo.smartpublict.listeners.RoutesOperationsListener;
import com.welbezo.smartpublict.model.RouteItem;

import java.util.ArrayList;

public class BasicRouteListAdapter extends BaseAdapter {
	private ArrayList<RouteItem> listData;
	private LayoutInflater layoutInflater;
	public Context context;
	private CheckBoxStateListener checkBoxStateListener;
	private RoutesOperationsListener routesOperationsListener;
	
	/**
	 * The raw list is kept by reference, so addRoutes later clears and refills the caller's own
	 * list.
	 */
	public BasicRouteListAdapter(Context context, ArrayList listData) {
		this.context = context;
		this.listData = listData;
		layoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Clears before copying, so passing the adapter's own list leaves it empty: the clear empties
	 * routeItems before addAll reads it.
	 */
	public void addRoutes(ArrayList<RouteItem> routeItems){
		this.listData.clear();
		this.listData.addAll(routeItems);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not a route id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.route_item, null);
			holder = new ViewHolder();
			holder.routeName = (TextView) convertView
					.findViewById(R.id.routeName);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox_route);

			convertView.setTag(holder);
		} else {
			// Assumes every recycled view was inflated here and tagged with a ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.routeName.setTag(listData.get(position));
		holder.routeName.setText(listData.get(position).getText().toString());
		holder.checkBox.setChecked(listData.get(position).isChecked());
		// Listeners are set again on every bind so a recycled row acts on its current position.
		// routesOperationsListener and checkBoxStateListener must be set before any row is tapped.
		holder.routeName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				routesOperationsListener.onRouteEdit(listData.get(position));
				
			}
		});
		
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The new state comes from the model flag. The box is set from the flipped value,
				// so the view and the RouteItem agree after the tap.
				if (listData.get(position).isChecked()) {
					holder.checkBox.setChecked(false);
					listData.get(position).setChecked(false);
				} else {
					holder.checkBox.setChecked(true);
					listData.get(position).setChecked(true);
				}
				checkBoxStateListener.onCheckBoxPressed();
			}
		});
		
		
		return convertView;
	}
	
public void setCheckBoxListener (CheckBoxStateListener cbListener) {
		
		checkBoxStateListener=cbListener;
	}
	
	/**
	 * Returns a new list holding the same RouteItem objects; it is empty when nothing is checked.
	 */
	public ArrayList<RouteItem> getCheckedRoutes(){

			ArrayList<RouteItem> allRouteItems = new ArrayList<RouteItem>();
			for(RouteItem ri :listData){
				
				if(ri.isChecked()){
					allRouteItems.add(ri);
				}
			}
			
			return allRouteItems;
		}
	
	public void setRouteListener(RoutesOperationsListener routeListener){
		routesOperationsListener=routeListener;
	}

	/**
	 * Caches the two row views so findViewById runs only when a row is inflated.
	 */
	static class ViewHolder {
		TextView routeName;
		CheckBox checkBox;
	}
}
