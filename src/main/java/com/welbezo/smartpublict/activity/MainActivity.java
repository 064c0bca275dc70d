/*
 * Main screen that shows a "Buses" tab and a "Routes" tab, sets up the WelbeZo SDK, and schedules
 * a repeating broadcast to BusAlarmReceiver. Creating a route takes two dialogs. The create_route
 * menu item opens enterRouteName, which stores the typed name in rName. It then opens
 * createRouteDialog, which lists copies of the BusesFragment's buses. Choosing buses calls
 * onRouteCreated, which pairs them with rName, appends the new RouteItem to routes and forwards it
 * to the RoutesFragment. The routes list survives recreation through the saved-instance Bundle.
 * The two fragments are handed in through setRoutesFragment and setBusesFragment. mBusesFragment
 * is used without a null check, so it must be set before anyone types a search or opens the bus
 * picker.
 */
package com.welbezo.smartpublict.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.model.Tag;
import com.welbezo.smartpublict.AppStorage;
import com.welbezo.smartpublict.R;
import com.welbezo.smartpublict.adapter.DialogBusListAdapter;
import com.welbezo.smartpublict.adapter.ViewPagerAdapter;
import com.welbezo.smartpublict.customui.SlidingTabLayout;
import com.welbezo.smartpublict.dialog.CreateRouteDialog;
import com.welbezo.smartpublict.fragments.BusesFragment;
import com.welbezo.smartpublict.fragments.RoutesFragment;
import com.welbezo.smartpublict.listeners.CreateRouteListener;
import com.welbezo.smartpublict.listeners.RoutesFragmentMethodCaller;
import com.welbezo.smartpublict.model.BusListContainer;
import com.welbezo.smartpublict.model.RouteItem;
import com.welbezo.smartpublict.receivers.BusAlarmReceiver;
import com.welbezo.smartpublict.utils.SPTConfig;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements CreateRouteListener,RoutesFragmentMethodCaller {

    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;

    private Toolbar mToolbar;

    private CreateRouteDialog mCreateRouteDialog;
    /**
     * Tab titles in page order, passed to ViewPagerAdapter.
     */
    private String[] titles = new String[]{ "Buses", "Routes"};

    /**
     * Limits the Bluetooth prompt. 0 means the prompt may show; showBluetoothDialog sets it to 1
     * after each check while Bluetooth is off. Tapping Ok drops it back to 0.
     */
    private int bluetoothFlag = 0;
    private WelbeZoManager mManager;

    private RoutesFragment mRoutesFragment;
    private BusesFragment mBusesFragment;
    /**
     * Route name typed in enterRouteName, kept until onRouteCreated reads it; stays "" if no name
     * has been entered.
     */
    private String rName = "";
    private Toast mToast;

    /**
     * Routes created in this activity, written to the Bundle in onSaveInstanceState and read back
     * in onCreate.
     */
    private ArrayList<RouteItem> routes;

    private AlarmManager alarm;
    private PendingIntent pIntent;
    private Intent intent;

    /*Dialog buses list for create route*/
    private MaterialDialog dialog;
    private DialogBusListAdapter adapter;
    private ArrayList<Tag> busesList;
    private ViewPagerAdapter mViewPagerAdapter;
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        routes = new ArrayList<>();
        // The key must match the one used in onSaveInstanceState, or the restored list will not be
        // found.
        if (savedInstanceState != null) {
            ArrayList<RouteItem> storedRoutes = savedInstanceState.getParcelableArrayList(AppStorage.ROUTES_ENTRY);
            routes.clear();
            routes.addAll(storedRoutes);
        }

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mCreateRouteDialog =  new CreateRouteDialog();
            

        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        mSlidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDistributeEvenly(true);

        // The adapter receives the shared CreateRouteDialog together with the titles.
        mViewPagerAdapter = new ViewPagerAdapter(getFragmentManager(), titles, mCreateRouteDialog);
        mViewPager.setAdapter(mViewPagerAdapter);
        mSlidingTabLayout.setViewPager(mViewPager);

        // Every tab position gets the same indicator value.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return R.color.divider;
            }
        });

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Smart Public Transport");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.spt_official_launcher);
        // busesList is the adapter's backing list; createRouteDialog clears and refills it, then
        // notifies the adapter.
        busesList = new ArrayList<>();
        adapter = new DialogBusListAdapter(this, busesList);

        // The SDK is initialised on every onCreate, with client-secret authentication and with
        // coupons and API content switched on.
        mManager = WelbeZoApplication.getWelbeZoManager(this);
        mManager.initSDK(AuthenticationMode.CLIENT_SECRET_BASED);
        mManager.setCouponEnabled(true);
        mManager.setAPIContentEnabled(true);

    /*Starts the alarm receiver class which clears the database periodically*/
        intent = new Intent(getApplicationContext(), BusAlarmReceiver.class);
        // With the same request code and FLAG_UPDATE_CURRENT, a recreated activity gets an equal
        // PendingIntent. AlarmManager then replaces the earlier repeating alarm rather than adding
        // a second one.
        pIntent = PendingIntent.getBroadcast(this, BusAlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        /*Alarm started*/
        scheduleClearDbAlarm();

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only ACTION_SEARCH intents are acted on, and searchForBus just prints the query.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchForBus(query);
        }

    }

    public void searchForBus(String query) {
        System.out.println("Search for "+query);
    }

    /**
     * Each text change filters the bus list in the BusesFragment. Submitting is consumed with no
     * further action.
     */
    final SearchView.OnQueryTextListener queryTextListener =
            new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    // filters the bus list as the user types
                    mBusesFragment.filterBusList(newText);
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    return true;
                }
            };

    @Override
    protected void onResume() {
        super.onResume();
        showBluetoothDialog();
    }

    public void showBluetoothDialog(){

        // Runs on every resume, so the check repeats each time the user returns to the screen.
        if(!mBluetoothAdapter.isEnabled()) {
            //Dialog to show if BT is off
            dialog  = new MaterialDialog.Builder(this)
                    .title("Bluetooth")
                    .theme(Theme.DARK)
                    .content("Please turn on bluetooth")
                    .positiveText("Ok")
                    .negativeText("Cancel")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            //Turn BT on
                            Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // The enable request is started in a new task.
                            enableBleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(enableBleIntent);
                            dialog.dismiss();
                            // By the time Ok is tapped the flag is already 1, so this makes it 0.
                            // The next resume with Bluetooth still off prompts again. Cancel
                            // leaves it at 1, so this activity instance never prompts again.
                            bluetoothFlag--;
                        }
                        public void onNegative(MaterialDialog dialog) {
                            //Dialog dismiss
                            dialog.dismiss();
                        }
                    }).build();
            // First resume: flag is 0, so the dialog shows. Later resumes show it only if Ok reset
            // the flag.
            if(bluetoothFlag<1) {
                dialog.show();
            }
            bluetoothFlag = 1;
        } else {
            //if BT is on then set foregound mode on
            mManager = WelbeZoApplication.getWelbeZoManager(this);
            mManager.setForegroundMode(true);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search action view gets the shared listener, so typing filters buses live.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setVisibility(View.VISIBLE);
        searchView.setOnQueryTextListener(queryTextListener);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // True is returned for create_route and action_search; every other id is left to the
        // superclass.
        boolean handled = true;

        if(id == R.id.create_route) {
            enterRouteName();

        } else if (id == R.id.action_search) {
            Toast.makeText(getApplicationContext(),"Search action is selected!",Toast.LENGTH_SHORT).show();
        } else{
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * The name comes from rName at the moment of the call. The route is always added to routes,
     * but the RoutesFragment is told only if one has been set.
     */
    @Override
    public void onRouteCreated(ArrayList<Tag> buses) {
        // create the route item and add it to the RoutesFragment

       RouteItem ri = new RouteItem();
        ri.setText(rName);
        ri.setBusItemList(buses);
        routes.add(ri);

        if (mRoutesFragment != null) {
            mRoutesFragment.updatedRoutes(ri);
        }

    }

    /**
     * Required by RoutesFragmentMethodCaller; it does nothing here.
     */
    @Override
    public void callTheMethodInRoutes() {

    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        saveInstanceState.putParcelableArrayList(AppStorage.ROUTES_ENTRY, routes);
    }

    /**
     * Returns the live list, so changes made by callers affect what gets saved.
     */
    public ArrayList<RouteItem> getRoutes() {
        return routes;
    }

    public void setRoutesFragment(RoutesFragment routesFragment) {
        mRoutesFragment = routesFragment;
    }

    public void setBusesFragment(BusesFragment busesFragment) {
        mBusesFragment = busesFragment;
    }

    public CreateRouteDialog getCreateRouteDialog() {
        return mCreateRouteDialog;
    }


    /**
     * Builds the bus picker from copies of the BusesFragment's buses, so ticking items never
     * touches the fragment's own objects. Each copy starts with isFilter false. A bus that cannot
     * be cloned is logged and left out.
     */
    public void createRouteDialog(){
        ArrayList<Tag> busesForRoutes;

        // take the current buses from the BusesFragment
        busesList.clear();
        busesForRoutes = new ArrayList<>();
        for(Tag b:mBusesFragment.getBuses()){
            try {
                Tag newBusItem = b.clone();
                newBusItem.isFilter = false;
                busesForRoutes.add(newBusItem);
            } catch (CloneNotSupportedException ex) {
                Log.e("UI", "Could not be cloned", ex);
            }
        }

        busesList.addAll(busesForRoutes);
        adapter.notifyDataSetChanged();

        new MaterialDialog.Builder(this)
                .title("Create route")
                .contentColorRes(android.R.color.white)
                .backgroundColorRes(R.color.material_blue_grey_800)
                .dividerColorRes(R.color.material_teal_500)
                .btnSelector(R.drawable.md_btn_selector_custom, DialogAction.POSITIVE)
                .positiveColor(Color.WHITE)
                .negativeColorAttr(android.R.attr.textColorSecondaryInverse)
                .positiveText("Choose")
                .negativeText("Dismiss")
                .theme(Theme.DARK)
                .adapter(adapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // With no ticked buses only a toast is shown and no route is created.
                        if (adapter.getCheckedItems().size() == 0) {
                            showToast("Please add buses to route !");
                        } else {
                            ArrayList<Tag> busesInRoute = adapter.getCheckedItems();
                            onRouteCreated(busesInRoute);
                            // Clears isFilter on every dialog item once the route has been built
                            // from the checked items.
                            BusListContainer.setFilterStateForList(busesList, false);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        // Dismissing also clears every item's isFilter.
                        BusListContainer.setFilterStateForList(busesList, false);
                        adapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    /*Schedules the repeating alarm which clears old bus data from the database*/
    public void scheduleClearDbAlarm(){
        // The first alarm is due at once, then it repeats every SPTConfig.CLEAR_DB_INTERVAL
        // milliseconds. Inexact means the system may shift deliveries to batch them, and
        // RTC_WAKEUP wakes the device.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), SPTConfig.CLEAR_DB_INTERVAL, pIntent);
    }

    /*Cancels the alarm*/
    public void cancelAlarm(){
        // Cancels whatever alarm matches pIntent, which is the one set by scheduleClearDbAlarm.
        alarm.cancel(pIntent);
    }

    private void enterRouteName() {
        new MaterialDialog.Builder(this)
                .title("Enter route name")
                .titleColor(getResources().getColor(android.R.color.white))
                .contentColor(getResources().getColor(android.R.color.white))
                .backgroundColorRes(R.color.material_blue_grey_800)
                .dividerColorRes(R.color.material_teal_500)
                .btnSelector(R.drawable.md_btn_selector_custom, DialogAction.POSITIVE)
                .positiveColor(Color.WHITE)
                .negativeText("Cancel")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .inputMaxLength(30)
                .input("Route name..", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        showToast("Route name is:" + input.toString());
                        if (input.length() == 0) {
                            showToast("Please insert a name for route");
                        } else {
                            rName = input.toString();
                            createRouteDialog();
                            showToast("Route name is:" + rName);
                        }
                    }
                }).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                })
                .show();
    }



    /**
     * Cancels any toast still showing, so only the latest message is visible.
     */
    private void showToast(String message) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Passes the routes to the BusesFragment.
     */
    public void checkRoutes(ArrayList<RouteItem> routeItems) {
        mBusesFragment.applyRoutes(routeItems);
    }

    /**
     * Returns the BusesFragment's own list, not a copy.
     */
    public ArrayList<Tag> getAllBuses() {
        return mBusesFragment.getBuses();
    }
}
