package com.welbezo.smartpublict.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.welbezo.service.model.Tag;
import com.welbezo.smartpublict.R;

import java.util.ArrayList;

/**
 * Bus list adapter for dialogs.
 */
public class DialogBusListAdapter extends BaseAdapter {
    /**
     * Holder for views.
     */
    static class ViewHolder {
        CheckedTextView buttonView;
    }

    /**
     * Layout inflater.
     */
    private LayoutInflater layoutInflater;

    /**
     *  List of buses. Selected buses are set by isFilter.
     */
    private ArrayList<Tag> listData;

    /**
     * Context.
     */
    public Context context;

    /**
     * Default constructor
     */
    public DialogBusListAdapter(Context context, ArrayList<Tag> listData) {
        this.context = context;
        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Adds the given buses that are not yet in the list
     * @param buses buses to set
     */
    public void setListData(final ArrayList<Tag> buses) {
        for(Tag bus: buses){
            // contains sees items added earlier in this loop, so duplicates within buses are added
            // once.
            if(!listData.contains(bus)){
                this.listData.add(bus);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Gets list data
     * @return tag list
     */
    public ArrayList<Tag> getListData() {
        // This is the backing list, not a copy. isFilter changes made through it show after the
        // next notify.
        return this.listData;
    }

    /**
     * Gets checked items
     * @return buses with isFilter set
     */
    public ArrayList<Tag> getCheckedItems() {

        ArrayList<Tag> checkedItems = new ArrayList<Tag>();

        for (Tag bus : this.listData) {
            if (bus.isFilter)
                checkedItems.add(bus);
        }

        return checkedItems;
    }


    /**
     * Get count
     * @return list size
     */
    @Override
    public int getCount() {
        return listData.size();
    }

    /**
     * Gets item
     * @param position item's position
     * @return tag from position
     */
    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    /**
     * Item id
     * @param position item's position
     * @return position
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions. They stay valid because setListData only appends.
        return position;
    }

    /**
     * Binds the bus at the given position to a checkable row
     * @param position item's position
     * @param convertView view to reuse, if any
     * @param parent parent
     * @return the row view
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.dialog_item, null);
            holder = new ViewHolder();
            holder.buttonView = (CheckedTextView) convertView
                    .findViewById(R.id.checkBus);
            convertView.setTag(holder);
        } else {
            Object holderTag = convertView.getTag();
            if (holderTag != null && !(holderTag instanceof ViewHolder)) {
                holder = new ViewHolder();
                holder.buttonView = (CheckedTextView) convertView
                        .findViewById(R.id.checkBus);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) holderTag;
            }
        }

        if (holder != null) {
            final Tag tag = listData.get(position);
            holder.buttonView.setTag(tag);
            holder.buttonView.setText(tag.name);
            holder.buttonView.setChecked(tag.isFilter);
            // A tap flips both the view and this row's Tag.isFilter. No listener is told;
            // getCheckedItems reads the result.
            holder.buttonView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The view's checked state was set from isFilter at bind, so both agree when
                    // the row is tapped.
                    if (holder.buttonView.isChecked()) {
                        holder.buttonView.setChecked(false);
                        tag.isFilter = false;
                    } else {
                        holder.buttonView.setChecked(true);
                        tag.isFilter = true;
                    }
                }
            });
        }

        return convertView;
    }


}
