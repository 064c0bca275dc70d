/*
 * Shows the bus selection card and the coupon cards, and turns the buses the user checks into the
 * tag filter for coupon delivery. `onCreateView` builds the list with its single bus card and
 * makes this fragment the shared `ContentReceiver`'s listener. `onResume` registers the receivers
 * and asks the manager for delivered coupons and tags, which come back through
 * `onDeliveredCouponsReceived` and `onTagsReceived`. Tag lists fill the bus card and seed the
 * coupon filter, and each later check-box change, route choice or tag refresh rebuilds that filter
 * from the flagged buses. `onPause` undoes the registrations, and a local broadcast can delete a
 * coupon card by id.
 */
package com.welbezo.smartpublict.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.listeners.OnyxBeaconsListener;
import com.welbezo.listeners.OnyxCouponsListener;
import com.welbezo.listeners.OnyxTagsListener;
import com.welbezo.rest.model.Coupon;
import com.welbezo.service.model.Tag;
import com.welbezo.smartpublict.R;
import com.welbezo.smartpublict.activity.MainActivity;
import com.welbezo.smartpublict.adapter.NotifRVAdapter;
import com.welbezo.smartpublict.dialog.CreateRouteDialog;
import com.welbezo.smartpublict.listeners.CheckBoxStateListener;
import com.welbezo.smartpublict.model.BusListContainer;
import com.welbezo.smartpublict.model.RouteItem;
import com.welbezo.smartpublict.receivers.ContentReceiver;
import com.welbezo.smartpublict.utils.SPTConfig;
import com.syvibex.Beacon;
import com.syvibex.IBeacon;

import java.util.ArrayList;
import java.util.List;

public class BusesFragment extends Fragment implements OnyxBeaconsListener, OnyxCouponsListener, OnyxTagsListener, CheckBoxStateListener {
    /**
     * Built in `initializeReceivers` as the package name plus ".content", and used in `onResume`
     * as the system broadcast filter.
     */
    private String contentAction;
    private ContentReceiver mContentReceiver;
    private WelbeZoManager mManager;
    private RecyclerView notifRecyclerView;
    private NotifRVAdapter notifRVAdapter;
    private BusListContainer busContainer;
    /**
     * Set by newInstance, and taken from the host activity when the view is created, because a
     * fragment restored after recreation is not made through newInstance.
     */
    private CreateRouteDialog mCreateRouteDialog;
    /**
     * Guards the unregister in `onPause`, so the content receiver is not unregistered twice.
     */
    private boolean contentReceiverRegistered = false;
    private Gson gson;

    private LinearLayoutManager llm;

    /**
     * Only the latest toast is kept, so it can be cancelled before a new one is shown.
     */
    private Toast mToast;


    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getStringExtra(SPTConfig.INTENT_ACTION);

            if (SPTConfig.ACTION_DELETE_NOTIFICATION.equals(action)) {
                // Falls back to -1 when the intent has no id.
                long couponId = intent.getLongExtra(SPTConfig.ACTION_COUPON_ID, -1);
                Log.d("DeleteCoupon", "Received action to delete coupon with id " + couponId);
                deleteBusCard(couponId);
            }
        }
    };


    public static BusesFragment newInstance(CreateRouteDialog createRouteDialog) {
        BusesFragment f = new BusesFragment();
        // Stored in the new fragment's field, not in its arguments.
        f.mCreateRouteDialog = createRouteDialog;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        gson = new Gson();
        View rootView = inflater.inflate(
                R.layout.fragment_buses, container, false);
        notifRecyclerView = (RecyclerView) rootView.findViewById(R.id.notificationsList);
        llm = new LinearLayoutManager(getActivity());
        notifRecyclerView.setLayoutManager(llm);
        // The bus card is added first, at index 0. Coupons added later with `addItemAtFirst` go
        // above it.
        notifRVAdapter = new NotifRVAdapter(getActivity());
        notifRecyclerView.setAdapter(notifRVAdapter);

        busContainer = new BusListContainer();
        notifRVAdapter.addItem(busContainer);
        notifRVAdapter.setCheckboxStateListener(this);

        // The cast requires that this fragment is hosted by `MainActivity`.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setBusesFragment(this);
        mCreateRouteDialog = mainActivity.getCreateRouteDialog();

        mManager = WelbeZoApplication.getWelbeZoManager(getActivity());
        mManager.setCouponEnabled(true);
        mManager.setAPIContentEnabled(true);

        // Listeners are set here so that the coupon and tag requests made in `onResume` are
        // answered to this fragment.
        initializeReceivers();

        return rootView;
    }

    private void setupCouponFilters(){
        // Reads the flags from the full list, not the search-filtered one, so checked buses hidden
        // by a search still count.
        ArrayList<Tag> activeFilters = BusListContainer.findFilterTagList(busContainer.allBuses);
        Log.d("Tags", "Setup the following tags as filters " + activeFilters);
        if (activeFilters.size() == 0) {
            // No bus selected: filter on a placeholder tag so that no coupons pass
            ArrayList<Tag> noNotificationsFilter = new ArrayList<>();
            Tag invalidTag = new Tag();
            invalidTag.id = SPTConfig.NO_NOTIFICATIONS_TAG_ID;
            invalidTag.name = "No notifications";
            noNotificationsFilter.add(invalidTag);
            mManager.setTagsFilterForCoupons(noNotificationsFilter);
        } else {
            mManager.setTagsFilterForCoupons(activeFilters);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with the matching unregistration in `onPause`.
        mManager = WelbeZoApplication.getWelbeZoManager(getActivity());
        mManager.setForegroundMode(true);
        getActivity().registerReceiver(mContentReceiver, new IntentFilter(contentAction));
        contentReceiverRegistered = true;
        // Coupons and tags are fetched again on each resume, and `onTagsReceived` resets the bus
        // lists each time.
        mManager.getDeliveredCoupons();
        mManager.getTags();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(SPTConfig.DELETE_NOTIFICATION_INTENT));
    }

    private void displayBusNotification(final Coupon busNotification) {
        // The toast below is posted even when the adapter skips the coupon as a duplicate.
        notifRVAdapter.addItemAtFirst(busNotification);
        Handler handler = new Handler();
        // The toast follows the card insertion by 1000 ms on the thread that called this, which
        // onCouponReceived makes the UI thread. It is dropped if the fragment has been detached
        // meanwhile.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    showToast(busNotification.message);
                }
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes each registration made in `onResume`, in the same order.
        if (contentReceiverRegistered) {
            getActivity().unregisterReceiver(mContentReceiver);
            contentReceiverRegistered = false;
        }
        mManager.setForegroundMode(false);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView sets this fragment as the shared receiver's listener again.
        mContentReceiver.removeListeners(this);
    }

    @Override
    public void didRangeBeaconsInRegion(List<Beacon> list) {

    }

    @Override
    public void onTagsReceived(List<Tag> list) {
        Log.d("Tags", "All tags are " + list);
        // Both lists are replaced by the full tag list, so any search text entered earlier no
        // longer narrows the card.
        busContainer.buses.clear();
        busContainer.buses.addAll(list);
        busContainer.allBuses.clear();
        busContainer.allBuses.addAll(list);
        notifRVAdapter.refreshList();
        mCreateRouteDialog.setBuses(busContainer.allBuses);
        setupCouponFilters();
    }

    /**
     * Runs the card insertion on the UI thread. If the fragment has no activity, the coupon is
     * dropped. Scrolling to 0 brings the new top card into view.
     */
    @Override
    public void onCouponReceived(final Coupon coupon, IBeacon iBeacon) {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayBusNotification(coupon);
                    llm.scrollToPosition(0);
                }
            });
        }
    }

    @Override
    public void onDeliveredCouponsReceived(ArrayList<Coupon> deliveredCoupons) {
        // Each coupon goes to index 0 in turn, so the last one ends on top. For example, [A, B, C]
        // shows as C, B, A above the bus card. Unlike `onCouponReceived`, this does not switch to
        // the UI thread.
        for (Coupon deliveredCoupon : deliveredCoupons) {
            notifRVAdapter.addItemAtFirst(deliveredCoupon);
        }
    }

    public void deleteBusCard(long couponId) {
        notifRVAdapter.deleteItem(couponId);
    }

    /**
     * Rebuilds `buses` from `allBuses`, then keeps the tags whose lower-cased name contains the
     * lower-cased query. For example, "2" keeps "12" and "24" but not "7". Both lists share the
     * same `Tag` objects, so check marks survive filtering.
     */
    public void filterBusList(String query) {
        System.out.println("Query allBuses" + gson.toJson(busContainer.allBuses));
        if (query.isEmpty()) {
            busContainer.buses.clear();
            busContainer.buses.addAll(busContainer.allBuses);
            notifRVAdapter.refreshList();
        } else {
            ArrayList<Tag> filteredBuses = new ArrayList<>();
            busContainer.buses.clear();
            busContainer.buses.addAll(busContainer.allBuses);
            for (Tag bus : busContainer.buses) {
                if (bus.name.toLowerCase().contains(query.toLowerCase())) {
                    filteredBuses.add(bus);
                }
            }
            busContainer.buses.clear();
            busContainer.buses.addAll(filteredBuses);
            notifRVAdapter.refreshList();
        }
    }

    /**
     * Afterwards exactly the buses named by the routes are flagged. For example, with 1 and 5
     * checked and routes holding 5 and 8, the result is 5 and 8 checked and 1 cleared.
     */
    public void applyRoutes(ArrayList<RouteItem> routeItemArrayList) {
        ArrayList<Tag> busesFromRoutes = new ArrayList<>();
        for (RouteItem ri : routeItemArrayList) {
            for (Tag bi : ri.getBusItemList()) {
                BusListContainer.findBusInList(busContainer.allBuses, bi).isFilter = true;
                busesFromRoutes.add(bi);
            }
        }
        ArrayList<Tag> allCheckedBuses = BusListContainer.findFilterTagList(busContainer.allBuses);
        for (Tag b : allCheckedBuses) {
            boolean found = false;
            for (Tag bfr : busesFromRoutes) {
                // Buses are matched by id here, not by object.
                if (b.id == (bfr.id)) {
                    found = true;
                }
            }
            if (found == false) {
                b.isFilter = false;
            }
        }
        notifRVAdapter.refreshList();
        setupCouponFilters();
    }

    private void initializeReceivers() {
        // The receiver is a single shared instance. Each new view of this fragment sets itself as
        // the listener again, and `onDestroyView` removes it.
        mContentReceiver = ContentReceiver.getInstance();
        mContentReceiver.setOnyxBeaconsListener(this);
        mContentReceiver.setOnyxTagsListener(this);
        mContentReceiver.setOnyxCouponsListener(this);
        contentAction = getActivity().getPackageName() + ".content";
        contentReceiverRegistered = true;
    }

    @Override
    public void onCheckBoxPressed() {
        setupCouponFilters();

    }

    public ArrayList<Tag> getBuses() {
        // Returns the live list, so callers see and cause later changes.
        return busContainer.allBuses;
    }

    private void showToast(String message) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        mToast.show();
    }

}
