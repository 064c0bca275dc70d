/*
 * RecyclerView adapter over a RouteItem list that it shares by reference with the caller and hands
 * back through getRouteItemList. Mutator methods add a route, remove a route, rename a route or
 * replace its bus list, and each ends with a full refresh. onBindViewHolder shows the name and
 * checked state, then attaches listeners. One listener toggles the checked flag and the other
 * hands the route to onRouteEdit. getCheckedRoutes gathers the checked items.
 */
package com.welbezo.smartpublict.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welbezo.service.model.Tag;
import com.welbezo.smartpublict.R;
import com.welbezo.smartpublict.listeners.CheckBoxStateListener;
import com.welbezo.smartpublict.listeners.RoutesOperationsListener;
import com.welbezo.smartpublict.model.RouteItem;

import java.util.ArrayList;

public class CardViewRouteAdapter extends RecyclerView.Adapter<CardViewRouteAdapter.ViewHolder>{
	private ArrayList<RouteItem> routeItemList;
	private CheckBoxStateListener checkBoxStateListener;
	private RoutesOperationsListener routesOperationsListener;
	
	public CardViewRouteAdapter(ArrayList<RouteItem> routes){
		routeItemList=routes;
	}
	
	/**
	 * Appends at the end; the whole list is then rebound rather than only the new row.
	 */
	public void addRoutes(RouteItem routeItem){
		routeItemList.add(routeItem);
		notifyDataSetChanged();
		
	}
	
	/**
	 * The route must be in the list. indexOf finds the first equal entry, and a missing route
	 * gives -1, which remove rejects with an exception.
	 */
	public void deleteRoute(RouteItem routeItem){
		
		int position=routeItemList.indexOf(routeItem);
		this.routeItemList.remove(position);
		notifyItemRemoved(position);  
		notifyDataSetChanged();
	}
	
	/**
	 * Renames the given object directly and refreshes, whether or not that object is in this list.
	 */
	public void updateRouteName(RouteItem route,String routeName){
		route.setText(routeName);
		notifyDataSetChanged();
		
	}
	
	/**
	 * Stores the given bus list by reference as the route's bus list.
	 */
	public void updateBusListFromRoute(RouteItem routeItem,ArrayList<Tag> busItemArrayList){
		routeItem.setBusItemList(busItemArrayList);
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated without a parent, so the row layout is not measured against the RecyclerView.
		View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_item, null);
        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        return viewHolder;
	}
	
	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		
		viewHolder.rName.setText(routeItemList.get(position).getText());
		viewHolder.chkSelected.setChecked(routeItemList.get(position).isChecked());
		viewHolder.chkSelected.setTag(routeItemList.get(position));
		
		viewHolder.chkSelected.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle follows RouteItem.isChecked, then calls checkBoxStateListener, which must
				// already be set.
				if (routeItemList.get(position).isChecked()) {
					viewHolder.chkSelected.setChecked(false);
					routeItemList.get(position).setChecked(false);
				} else {
					viewHolder.chkSelected.setChecked(true);
					routeItemList.get(position).setChecked(true);
				}
				checkBoxStateListener.onCheckBoxPressed();
			}
		});
		
viewHolder.rName.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// routesOperationsListener must be set before a name is tapped.
				routesOperationsListener.onRouteEdit(routeItemList.get(position));
				// Writes the tapped route's name to standard output.
				System.out.println("TAP ON:" + routeItemList.get(position).getText());
			}
		});
		
	}

	@Override
	public int getItemCount() {
		return routeItemList.size();
	}
	
/**
 * Returns a new list of the same RouteItem objects that are checked, in list order; it is empty
 * when none are checked.
 */
public ArrayList<RouteItem> getCheckedRoutes(){

		ArrayList<RouteItem> allRouteItems = new ArrayList<RouteItem>();
		for(RouteItem ri :routeItemList){
			
			if(ri.isChecked()){
				allRouteItems.add(ri);
			}
		}
		
		return allRouteItems;
	}
	
	public void setRouteListener(RoutesOperationsListener routeListener){
		routesOperationsListener=routeListener;
	}
	
	public void setCheckBoxListener (CheckBoxStateListener cbListener) {
		
		checkBoxStateListener=cbListener;
	}
	
	/**
	 * Returns the live list, so changes made through it happen without any adapter notification.
	 */
	public ArrayList<RouteItem> getRouteItemList(){
		return routeItemList;
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder
    	{
			public RouteItem singleRouteItem;
  		     public TextView rName;
  		     public CheckBox chkSelected;
        
  		     /**
  		      * Looks up the name and checkbox views once per inflated row.
  		      */
  		     public ViewHolder(View itemLayoutView)
  		     {
  		      super(itemLayoutView);
  		      rName = (TextView) itemLayoutView.findViewById(R.id.routeName);
  		      chkSelected = (CheckBox) itemLayoutView.findViewById(R.id.checkBox_route);
  		     }
    	}
}
