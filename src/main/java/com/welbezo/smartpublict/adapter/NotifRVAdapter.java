/*
 * Shows a scrolling list that mixes coupon cards with one card holding a checkable list of buses,
 * and keeps that list in step with the caller's changes. `getItemViewType` picks the card layout
 * from each item's runtime type, and `onBindViewHolder` either fills a coupon's text or builds a
 * `BasicBusListAdapter` over the container's two bus lists. The header check box and the row check
 * boxes report to one `CheckBoxStateListener`, so the owner can react to any change in bus
 * selection. The add, delete and clear methods edit the shared `notifications` list and then
 * notify the `RecyclerView`.
 */
package com.welbezo.smartpublict.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welbezo.rest.model.Coupon;
import com.welbezo.service.model.Tag;
import com.welbezo.smartpublict.R;
import com.welbezo.smartpublict.listeners.CheckBoxStateListener;
import com.welbezo.smartpublict.model.BusListContainer;

import java.util.ArrayList;

public class NotifRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private final int SIMPLE_ITEM =0 ;
    private final int LIST_ITEM =1 ;
    private final int HEADER_ITEM =2 ;
    private final int FOOTER_ITEM =3 ;
    private BasicBusListAdapter adapter;
    private CheckBoxStateListener checkBoxStateListener;
    private BusListContainer busListContainer;

    /**
     * Holds `Coupon` and `BusListContainer` items only. Any other type is bound as a coupon and
     * its cast to `Coupon` would fail.
     */
    public ArrayList<Object> notifications;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Only view types 0 and 1 are ever returned by `getItemViewType`. The default branch gives
        // a coupon card for any other value.
        switch (i) {
            case SIMPLE_ITEM:
                View vID = inflater.inflate(R.layout.notif_rv_item, viewGroup, false);
                vh = new NotifViewHolder(vID);
                break;
            case LIST_ITEM:
                View vID2 = inflater.inflate(R.layout.bus_rv_list_item, viewGroup, false);
                vh = new BusListViewHolder(vID2);
                break;
            default:
                View vIDDef = inflater.inflate(R.layout.notif_rv_item, viewGroup, false);
                vh = new NotifViewHolder(vIDDef);
                break;
        }
        return vh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        if(notifications.get(position) instanceof Coupon){
            return SIMPLE_ITEM;
        }else if(notifications.get(position) instanceof BusListContainer){
            return LIST_ITEM;
        }else{
            return SIMPLE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        switch (viewHolder.getItemViewType()) {
            case SIMPLE_ITEM:
                NotifViewHolder notifViewHolder = (NotifViewHolder) viewHolder;
                Coupon notification = (Coupon) notifications.get(position);
                notifViewHolder.notifName.setText(notification.message);
                break;
            case LIST_ITEM:
                Gson gson = new Gson();
                BusListViewHolder busListViewHolder = (BusListViewHolder) viewHolder;
                busListContainer = (BusListContainer) notifications.get(position);
                Log.d("Bus", "Buses are the following: " + gson.toJson(busListContainer.buses));
                // A new adapter is built on every bind and kept in a field. The header click
                // handler below reads that field, so it notifies the adapter of the most recent
                // bind.
                adapter = new BasicBusListAdapter(context,busListContainer.buses,busListContainer.allBuses);
                // The handler flips state on these two list objects. `buses` can be a
                // search-filtered subset of `allBuses`.
                final ArrayList<Tag> buses = busListContainer.buses;
                final ArrayList<Tag> allBuses = busListContainer.allBuses;
                adapter.setCheckboxListener(checkBoxStateListener);

                // Size the list to show every bus row plus the header, at 46dp per row
                android.view.ViewGroup.LayoutParams lp;
                lp = busListViewHolder.busesList.getLayoutParams();
                Log.d("AdapterBus", "Element height is " + lp.height);
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                Log.d("AdapterBus", "Display dpi " + metrics.densityDpi);
                // Converts 46dp to pixels, multiplying before the integer division. For example,
                // at 480 dpi this is 46 * 480 / 160 = 138 px, and five buses give (5 + 1) * 138 =
                // 828 px.
                int height = 46 * metrics.densityDpi / 160;
                lp.height = (busListContainer.buses.size() + 1) * height;
                Log.d("AdapterBus", "Computed item height for dpi is " + height);
                busListViewHolder.busesList.setLayoutParams(lp);

                Log.d("AdapterBus", "No of buses to display " + busListContainer.buses.size());

                busListViewHolder.busesList.setAdapter(adapter);

                final View headerView = View.inflate(context, R.layout.list_header_item, null);
                final CheckedTextView ctv = (CheckedTextView) headerView.findViewById(R.id.checkAllBuses);
                // The `ListView` keeps its header across rebinds. Without this check each bind
                // would stack one more header above the rows.
                if(busListViewHolder.busesList.getHeaderViewsCount() == 0)
                    busListViewHolder.busesList.addHeaderView(headerView);

                // `CheckedTextView` does not toggle itself on click, so the handler sets the new
                // checked state by hand. It then tells the listener so that coupon filters are
                // rebuilt.
                ctv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckedTextView innerCtv = (CheckedTextView)v;
                        Log.d("CTV","Checkbox was clicked. Checkbox is checked " + innerCtv.isChecked());
                        // A checked header means "select all" was on. The click clears the filter
                        // flag on both lists, and an unchecked header sets it on both.
                        if(innerCtv.isChecked()){
                            BusListContainer.setFilterStateForList(buses, false);
                            BusListContainer.setFilterStateForList(allBuses,false);
                            adapter.notifyDataSetChanged();
                            innerCtv.setChecked(false);
                            if (checkBoxStateListener != null) {
                                checkBoxStateListener.onCheckBoxPressed();
                            }
                        }else{
                            BusListContainer.setFilterStateForList(buses, true);
                            BusListContainer.setFilterStateForList(allBuses,true);
                            adapter.notifyDataSetChanged();
                            innerCtv.setChecked(true);
                            if (checkBoxStateListener != null) {
                                checkBoxStateListener.onCheckBoxPressed();
                            }
                        }

                    }
                });
                break;
        }
    }

    /**
     * Skips the coupon if one with the same `couponId` is already listed. Otherwise it puts the
     * coupon at index 0, above every earlier card, including the bus list card. For example, with
     * [bus card, coupon 7], adding 7 changes nothing, and adding 9 gives [9, bus card, 7].
     */
    public void addItemAtFirst(Coupon item){
        boolean alreadyExists = false;
        for(Object busNotification : this.notifications){
            // Compares exact class names, so a subclass of `Coupon` is not checked for a duplicate
            // here, unlike the `instanceof` tests elsewhere.
            if(busNotification.getClass().getCanonicalName().equals(Coupon.class.getCanonicalName())){
                Coupon bn = (Coupon) busNotification;
                if(bn.couponId == item.couponId){
                    alreadyExists = true;
                }
            }
        }
        if(!alreadyExists) {
            this.notifications.add(0, item);
            this.notifyItemInserted(0);
        }
    }

    /**
     * Appends without any duplicate check and redraws the whole list.
     */
    public void addItems(ArrayList<Coupon> items){
        this.notifications.addAll(items);
        this.notifyDataSetChanged();
    }

    public void addItem(Coupon item){
        this.notifications.add(item);
        this.notifyDataSetChanged();
    }

    public void addItem(BusListContainer item){
        this.notifications.add(item);
        this.notifyDataSetChanged();
    }

    /**
     * Matches by `couponId`; if several coupons share the id, the last one found is removed. The
     * list is refreshed even when nothing matched.
     */
    public void deleteItem(Coupon item){
        Object itemToDelete = null;
        for(Object obj : this.notifications){
            if(obj instanceof Coupon){
                Coupon busNotification = (Coupon) obj;
                if(item.couponId == busNotification.couponId){
                    itemToDelete = obj;
                }
            }
        }
        if(itemToDelete !=null){
            this.notifications.remove(itemToDelete);
            Log.d("NotifDelete","Found element delete it from list");
        }else{
            Log.d("NotifDelete","NOT Found element delete it from list");
        }
        this.notifyDataSetChanged();
    }

    /**
     * Same search as the `Coupon` overload, keyed by a bare id, which is what the delete broadcast
     * carries.
     */
    public void deleteItem(long couponId){
        Object itemToDelete = null;
        for(Object obj : this.notifications){
            if(obj instanceof Coupon){
                Coupon busNotification = (Coupon) obj;
                if(couponId == busNotification.couponId){
                    itemToDelete = obj;
                }
            }
        }
        if(itemToDelete !=null){
            this.notifications.remove(itemToDelete);
            Log.d("NotifDelete","Found element delete it from list");
        }else{
            Log.d("NotifDelete","NOT Found element delete it from list");
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returns a new list of the coupons in display order, leaving out the bus list card.
     */
    public ArrayList<Coupon> getBusNotifications(){
        ArrayList<Coupon> busNotifications = new ArrayList<>();
        for (Object object : notifications) {
            if(object instanceof Coupon){
                busNotifications.add((Coupon)object);
            }
        }
        return busNotifications;
    }

    public void clearNotifications(){
        // Coupons are gathered first and removed in a second loop, because removing while the
        // for-each loop runs would throw `ConcurrentModificationException`. The bus list card
        // stays.
        ArrayList<Object> notificationsToClear = new ArrayList<>();
        for(Object object : notifications){
            if(object instanceof Coupon){
                notificationsToClear.add(object);
            }
        }
        Log.d("Clear","No of coupons to clear is " + notificationsToClear.size());
        for (Object object : notificationsToClear) {
            notifications.remove(object);
        }
        this.notifyDataSetChanged();
    }

    /**
     * For callers that change the bus lists in place, which gives the adapter no other signal.
     */
    public void refreshList(){
        this.notifyDataSetChanged();
    }

    /**
     * Holds the card and the `ListView` whose height `onBindViewHolder` sets from the bus count.
     */
    public static class BusListViewHolder extends RecyclerView.ViewHolder{
        CardView cv;
        ListView busesList;
        BusListViewHolder(View itemView){
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cvBusList);
            busesList = (ListView) itemView.findViewById(R.id.busesList);
        }
    }

    public static class NotifViewHolder extends RecyclerView.ViewHolder {
        TextView notifName;
        NotifViewHolder(View itemView) {
            super(itemView);
            notifName = (TextView)itemView.findViewById(R.id.notif_rv_text);
        }
    }

    /**
     * Starts with no items. The context is used later to inflate the header and to read the screen
     * density.
     */
    public NotifRVAdapter(Context context){
        this.notifications = new ArrayList<>();
        this.context = context;
    }

    /**
     * The listener is passed to each bus list adapter when a bus card is bound, so it should be
     * set before binding. A null listener is skipped by the header handler.
     */
    public void setCheckboxStateListener(CheckBoxStateListener listener){
        this.checkBoxStateListener = listener;
    }

}
