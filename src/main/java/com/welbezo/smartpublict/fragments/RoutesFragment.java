/*
 * Shows the saved routes as cards and lets the user rename a route, change its buses or delete it
 * through a dialog. Routes are stored as JSON in the "SPT" preferences under the key "routes":
 * they are read once when the view is created and written back on every pause. The fragment
 * registers itself with MainActivity. The activity sends it new routes through updatedRoutes. The
 * fragment reports checkbox changes back and asks the activity for the full bus list when a route
 * is edited. mAdapter and mainActivity are set in onCreateView, so the callbacks and updatedRoutes
 * must not run before the view exists.
 */
package com.welbezo.smartpublict.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welbezo.service.model.Tag;
import com.welbezo.smartpublict.R;
import com.welbezo.smartpublict.activity.MainActivity;
import com.welbezo.smartpublict.adapter.CardViewRouteAdapter;
import com.welbezo.smartpublict.adapter.DialogBusListAdapter;
import com.welbezo.smartpublict.listeners.CheckBoxStateListener;
import com.welbezo.smartpublict.listeners.RoutesOperationsListener;
import com.welbezo.smartpublict.model.RouteItem;
import com.welbezo.smartpublict.utils.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class RoutesFragment extends Fragment implements CheckBoxStateListener, RoutesOperationsListener {
    private SharedPreferences prefs;
    private CardViewRouteAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private MainActivity mainActivity;
    private DialogBusListAdapter listDataAdapter;
    private ArrayList<RouteItem> routeList;
    private Gson gson = new Gson();
    private EditText name;
    private ListView busList;
    private Toast mToast;

    /**
     * Takes no arguments. The fragment builds all of its state from preferences and the hosting
     * activity.
     */
    public static RoutesFragment newInstance() {
        RoutesFragment f = new RoutesFragment();
        return f;
    }

    public void filterRouteList(String s) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both loadRoutesList and saveRoutesList use this private preferences file, so it must be
        // set before onCreateView runs.
        prefs = getActivity().getSharedPreferences("SPT", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_routes, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with a fresh list that holds the stored routes, or an empty list on first run.
        // The adapter is built on this same list object, and onPause serialises it.
        routeList = new ArrayList<>();
        routeList.addAll(loadRoutesList());
        mAdapter = new CardViewRouteAdapter(routeList);
        mAdapter.setRouteListener(this);
        mAdapter.setCheckBoxListener(this);
        mRecyclerView.setAdapter(mAdapter);

        mainActivity = (MainActivity) getActivity();
        // Lets MainActivity reach this fragment, for example to push a new route into
        // updatedRoutes.
        mainActivity.setRoutesFragment(this);

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The search action is hidden while this screen is shown.
        menu.findItem(R.id.action_search).setVisible(false);
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Whatever routeList holds at this moment is what gets persisted and reloaded next time.
        Log.d("db", "Save routes " + gson.toJson(routeList));
        saveRoutesList(routeList);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The new route goes only to the adapter. It reaches storage through the routeList save in
     * onPause.
     */
    public void updatedRoutes(RouteItem route) {
        System.out.println("Update UI--Routes");
        mainActivity = (MainActivity) getActivity();
        mAdapter.addRoutes(route);


    }

    @Override
    public void onCheckBoxPressed() {
        mainActivity = (MainActivity) getActivity();
        // Passes the adapter's currently checked routes to the activity on every checkbox press.
        mainActivity.checkRoutes(mAdapter.getCheckedRoutes());
    }

    @Override
    public void onRouteEdit(RouteItem routeItem) {
        mainActivity = (MainActivity) getActivity();
        customRouteOpDialog(mainActivity.getAllBuses(), routeItem);
        System.out.println("DEBUG TEST TEST");
    }

    private void saveRoutesList(ArrayList<RouteItem> routes) {

        // commit() writes synchronously. The data is on disk before onPause returns.
        prefs.edit().putString("routes", gson.toJson(routes)).commit();
    }

    private ArrayList<RouteItem> loadRoutesList() {
        ArrayList<RouteItem> list;
        // "no_routes" is the default when nothing was saved yet. For example, on a fresh install
        // the method returns an empty list instead of parsing JSON.
        String routeListAsString = prefs.getString("routes", "no_routes");

        if (routeListAsString.equals("no_routes")) {
            list = new ArrayList<RouteItem>();
        } else {
            // The TypeToken keeps the generic element type, so Gson builds RouteItem objects
            // instead of plain maps.
            Type routeListType = new TypeToken<List<RouteItem>>() {
            }.getType();
            list = gson.fromJson(routeListAsString, routeListType);
        }
        return list;
    }

    /**
     * Builds a checklist of every known bus with the route's current buses pre-checked. OK applies
     * the name and bus selection, and Delete removes the route.
     */
    public void customRouteOpDialog(ArrayList<Tag> listData, final RouteItem route) {
        ArrayList<Tag> busesForRoutes = new ArrayList<>();

        // The list comes from mainActivity.getAllBuses(), and each bus is cloned. Clearing
        // isFilter then only changes the dialog's copies and starts every row unchecked. A bus
        // whose clone fails is logged and left out of the dialog.
        for (Tag b : mainActivity.getAllBuses()) {
            try {
                Tag newBusItem = b.clone();
                newBusItem.isFilter = false;
                busesForRoutes.add(newBusItem);
            } catch (CloneNotSupportedException ex) {
                Log.e("UI", "Could not be cloned", ex);
            }
        }

        // Mark the buses that already belong to the route
        for (Tag bi : route.getBusItemList()) {
            // Matches by id, not by object, because the dialog rows are clones. For example, if
            // the route holds bus id 5 and the list has ids 3, 5 and 7, only 5 ends up checked.
            for (Tag busItem : busesForRoutes) {
                if (busItem.id == bi.id) {
                    busItem.isFilter = true;
                }
            }
        }

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("Change route configuration")
                .theme(Theme.DARK)
                .titleColor(getActivity().getResources().getColor(android.R.color.white))
                .contentColor(getActivity().getResources().getColor(android.R.color.white))
                .backgroundColorRes(R.color.material_blue_grey_800)
                .dividerColorRes(R.color.material_teal_500)
                .customView(R.layout.route_delete_edit, true)
                .positiveText("Ok")
                .btnSelector(R.drawable.md_btn_selector_custom, DialogAction.POSITIVE)
                .negativeText("Dismiss")
                .neutralText("Delete route")
                .callback(
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // The name and checked buses are read from the dialog at click
                                // time. The name and listDataAdapter fields belong to the most
                                // recently built dialog.
                                showToast("Route " + name.getText().toString() + " has been edited");

                                mAdapter.updateRouteName(route, name.getText().toString());
                                mAdapter.updateBusListFromRoute(route, listDataAdapter.getCheckedItems());

                                dialog.dismiss();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                dialog.dismiss();
                            }

                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                super.onNeutral(dialog);
                                mAdapter.deleteRoute(route);
                                dialog.dismiss();
                            }
                        }).build();
        // The custom view only exists after build(). Its widgets are looked up and filled here,
        // before show().
        name = (EditText) dialog.getCustomView().findViewById(R.id.changeName);
        name.setText(route.getText());
        name.setSelection(name.getText().length());
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT);
        name.setTextColor(getActivity().getResources().getColor(android.R.color.white));
        name.setSelected(true);
        name.selectAll();
        busList = (ListView) dialog.getCustomView().findViewById(R.id.busList);
        // The adapter gets the cloned tags with their pre-set isFilter flags. getCheckedItems
        // later reports what the user left checked.
        listDataAdapter = new DialogBusListAdapter(getActivity(), busesForRoutes);
        busList.setAdapter(listDataAdapter);
        listDataAdapter.notifyDataSetChanged();
        Utilities.setListViewHeightBasedOnChildren(busList);
        dialog.show();

    }

    private void showToast(String message) {
        // Any toast still showing is cancelled first, so quick repeated edits do not queue
        // messages.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        mToast.show();

    }

}
