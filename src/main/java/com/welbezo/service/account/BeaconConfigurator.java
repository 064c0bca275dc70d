package com.welbezo.service.account;

import com.welbezo.rest.AccountApiManager;
import com.welbezo.rest.WelbeZoApiManager;
import com.welbezo.service.SyviBex;
import com.welbezo.service.bluetooth.BleManager;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.beacon.IBeaconInfo;
import com.welbezo.utilities.Quartet;
import com.syvibex.IBeacon;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Instance of this class is responsible for check beacon configs and apply the new configs in beacons
 * the class also keeps sync commands for beacons and retries them periodically
 */
public class BeaconConfigurator {

    /**
     * constant for command type config for a beacon
     */
    public final static int CONFIG_COMMAND = 10;
    /**
     * constant for command type sync for a beacon
     */
    public final static int SYNC_COMMAND = 11;

    /**
     * the time this manager wait before start manage retry commands in seconds
     */
    private static final int INITIAL_DELAY = 15;
    /**
     * the time this manager wait between each  call for the commands in seconds
     */
    private static final int CHECK_PERIOD = 30;
    /**
     * the number of times the manager retry a command after check period in case of failure
     * after that quartet command would discard
     */
    private static final int DROP_TRESHOLD = 6;

    /**
     * array of beacons and thier state of applying conifg and index of try to apply; used only
     * under this object's lock, since the scheduled check, server callbacks and callers share it
     */
    private ArrayList<Quartet<IBeaconInfo,Object,Integer,Integer>> commandsRetryArray = new ArrayList<>();

    private ConcurrentHashMap<String,AbstractMap.SimpleEntry<IBeaconInfo,Integer>> syncRetryHash = new ConcurrentHashMap<>();


    private int commandIndex = 0;

    private ScheduledExecutorService sch = Executors.newScheduledThreadPool(1);

    /**
     * onyx beacon api manager
     */
    private WelbeZoApiManager mWelbeZoApiManager;

    private AccountApiManager mAccountApiManager;

    private SyviBex mSyviBex;

    private BleManager mBleManager;

    /**
     * beacon configurator constructor
     *
     * @param welbeZoApiManager onyx beacon api manager instance
     */
    public BeaconConfigurator(WelbeZoApiManager welbeZoApiManager,SyviBex syviBex,BleManager bleManager) {
        mWelbeZoApiManager = welbeZoApiManager;
        mAccountApiManager = welbeZoApiManager.getAccountApiManager();
        mSyviBex = syviBex;
        mBleManager = bleManager;
        Runnable checkBeaconConfigs = new Runnable() {
            @Override
            public void run() {

                // Must not throw: scheduleWithFixedDelay suppresses all later runs once the task
                // throws.
                try {
                    checkConfigs();
                } catch (Exception e) {
                    Log.e("BeaconConfigurator", "Exception in check beacon configs runnable", e);
                }
            }
        };
        // The first check runs 15 seconds after construction, then 30 seconds after each run
        // finishes. The single-thread pool keeps checks from overlapping.
        sch.scheduleWithFixedDelay(checkBeaconConfigs, INITIAL_DELAY, CHECK_PERIOD, TimeUnit.SECONDS);
        Log.i("BeaconConfigurator", "BeaconConfigurator initialized");
    }


    /**
     * this method basically check commands respectively
     * if the command type is sync it would call sync beacon method
     * if the command type is config then:
     * 1- first check if beacon config is null in this case we call get beacon config from server and update command
     * 2- in case beacon config is not null but the config status is unapplied (status == 0) we call apply config method
     * 3- in case beacon config is not null but has no configs, or the retry count passed the threshold, the command
     * would be discarded
     */
    public synchronized void checkConfigs() {

        try {

            // Snapshot so the size and index stay consistent within this tick; removals still go
            // to the live list.
            CopyOnWriteArrayList<Quartet<IBeaconInfo,Object,Integer,Integer>> commandsList = new CopyOnWriteArrayList<>(commandsRetryArray);
            if(commandsList.size() > 0) {
                // Round robin: each tick handles exactly one command. With 3 commands, ticks 0 to
                // 5 pick entries 0, 1, 2, 0, 1, 2.
                int commandEntry = commandIndex % commandsList.size();
                Quartet<IBeaconInfo, Object, Integer,Integer> entry = commandsList.get(commandEntry);
                IBeaconInfo beaconInfo = entry.getA();
                int command = entry.getD();

                if (command == CONFIG_COMMAND) {

                    BeaconConfig beaconConfig = (BeaconConfig) entry.getB();
                    int configRetry = entry.getC();

                    if (beaconConfig == null) {


                        // The count starts at 0 and the test is <=, so a command gets up to 7
                        // attempts (0 to 6) before it is dropped.
                        if (configRetry <= DROP_TRESHOLD) {

                            requestNewBeaconConfig(beaconInfo);
                            entry.setC(configRetry + 1);
                        } else {

                            commandsRetryArray.remove(entry);
                        }


                    } else {
                        if (beaconConfig.configs.size() > 0) {
                            if (configRetry <= DROP_TRESHOLD) {

                                // PENDING or other states skip the apply but still use up an
                                // attempt below. The entry is therefore dropped after the
                                // threshold whatever its state.
                                if (beaconConfig.status == BeaconConfig.UNAPPLIED) {

                                    // Marked before applying. applyBeaconConfig resets it to
                                    // UNAPPLIED when the beacon is not found, so a later visit
                                    // tries again.
                                    beaconConfig.status = BeaconConfig.PENDING;
                                    applyBeaconConfig(entry);

                                }
                                entry.setC(configRetry + 1);
                            } else {

                                commandsRetryArray.remove(entry);
                            }


                        } else {
                            // An empty config list leaves nothing to apply, so the command is
                            // dropped at once.
                            commandsRetryArray.remove(entry);
                        }

                    }

                } else if (command == SYNC_COMMAND) {
                    int retryCount = entry.getC();
                    // Sync is retried on every visit until the threshold is reached or
                    // removeCommand takes it out.
                    if (retryCount  <= DROP_TRESHOLD) {
                        syncBeacon(beaconInfo);
                        entry.setC(retryCount + 1);
                    } else {
                        commandsRetryArray.remove(entry);
                    }



                }
            }


        } catch (Exception e) {
            Log.e("BeaconConfigurator", "Exception in check configs"+e.getMessage(), e);
            e.printStackTrace();
        }finally {
            // Advanced even after an exception, so a failing entry cannot block the entries behind
            // it.
            commandIndex++;
        }
    }

    /**
     * this method removes a command based on command type and beacon information
     * from the commands list
     *
     * @param beaconInfo  beaconInfo object
     * @param commandType the type of command
     */
    public synchronized void removeCommand(IBeaconInfo beaconInfo, int commandType) {

        int position = -1;
        for (int i = 0; i < commandsRetryArray.size(); i++) {

            Quartet<IBeaconInfo, Object, Integer,Integer> command = commandsRetryArray.get(i);
            int commandTypeParam = command.getD();
            IBeaconInfo beaconInfoParam = command.getA();
            // Matches on type, major and minor only; uuid is ignored. The last match wins, and at
            // most one entry is removed.
            if (commandTypeParam == commandType && beaconInfo.getMajor() == beaconInfoParam.getMajor() &&
              beaconInfo.getMinor() == beaconInfoParam.getMinor()) {

               position = i;
            }


        }

        if (position != -1) {
            // position is a primitive int, so this calls the List.remove(int) overload and removes
            // by index.
            commandsRetryArray.remove(position);
        }

    }




    public void syncBeacon(IBeaconInfo beaconInfo) {


        mBleManager.syncBeacon(beaconInfo);

    }

    /**
     * this method adds a new beacon to check to the array
     * the array of beacons is used for config beacon
     *
     * @param beaconInfo IBeaconInfo that contains information of the added beacon
     */
    public synchronized void addNewBeaconForConfig(IBeaconInfo beaconInfo) {


        try {

            boolean commandFound = false;
            for (int i = 0; i < commandsRetryArray.size(); i++) {  /// if command already exists do nothing

                Quartet<IBeaconInfo, Object, Integer,Integer> command = commandsRetryArray.get(i);
                int commandType = command.getD();
                IBeaconInfo beaconInfoParam = command.getA();
                if (commandType == CONFIG_COMMAND && beaconInfo.getMajor() == beaconInfoParam.getMajor() &&
                  beaconInfo.getMinor() == beaconInfoParam.getMinor()) {

                    commandFound = true;
                }


            }
            if (!commandFound) {
                // A null config and a count of 0 make the first visit fetch the config from the
                // server.
                commandsRetryArray.add(new Quartet<IBeaconInfo, Object, Integer,Integer>(beaconInfo, null, 0, CONFIG_COMMAND));
            }

        } catch (Exception e) {
            Log.e("BeaconConfigurator", "Exception in add new beacon for config", e);
        }
    }

    public synchronized void addNewSyncForBeacon(IBeaconInfo beaconInfo) {


        try {
            Log.d("ApplyConfig","Sync beacon "+beaconInfo.getMajor()+"/"+beaconInfo.getMinor());
            boolean commandFound = false;
            for (int i = 0; i < commandsRetryArray.size(); i++) {  /// if command already exists do nothing

                Quartet<IBeaconInfo, Object, Integer,Integer> command = commandsRetryArray.get(i);
                int commandType = command.getD();
                IBeaconInfo beaconInfoParam = command.getA();
                // Only other sync commands count as duplicates, so a config command and a sync
                // command for the same beacon can both be queued.
                if (commandType == SYNC_COMMAND && beaconInfo.getMajor() == beaconInfoParam.getMajor() &&
                  beaconInfo.getMinor() == beaconInfoParam.getMinor()) {

                    commandFound = true;
                }


            }
            if (!commandFound) {
                Log.d("ApplyConfig","Add sync in queue "+beaconInfo.getMajor()+"/"+beaconInfo.getMinor());
                commandsRetryArray.add(new Quartet<IBeaconInfo, Object, Integer,Integer>(beaconInfo, null, 0, SYNC_COMMAND));
            }
            else {
                Log.d("ApplyConfig","Sync already in queue "+beaconInfo.getMajor()+"/"+beaconInfo.getMinor());
            }


        } catch (Exception e) {
            Log.e("BeaconConfigurator", "Exception new sync for beacon", e);
        }
    }
    /**
     * this method request new config for a beacon from onyx beacon server
     *
     * @param beaconInfo IBeaconInfo that contain information about a beacon
     */

    private void requestNewBeaconConfig(final IBeaconInfo beaconInfo) {


        try {
            // Nothing is sent unless the entry holds a beacon, yet the caller still counts the
            // attempt.
            if (beaconInfo.getBeacon() != null) {

                mWelbeZoApiManager.executeRequest(mAccountApiManager.getBeaconConfigs(beaconInfo.getSystemId(), new Callback<BeaconConfig>() {
                    @Override
                    public void success(BeaconConfig beaconConfigResponse, Response response) {


                        Log.d("ApplyConfig","Config received from server is "+beaconConfigResponse);
                        synchronized (BeaconConfigurator.this) {
                            // Looked up again by major and minor because indices may shift while
                            // the request is in flight. This local shadows the commandIndex field.
                            int  commandIndex = getCommandEntry(beaconInfo,CONFIG_COMMAND);
                            // the command may have been removed while the request was running
                            if (commandIndex == -1) {
                                return;
                            }
                            Quartet<IBeaconInfo, Object, Integer,Integer> commandEntry = commandsRetryArray.get(commandIndex);
                            commandEntry.setB(beaconConfigResponse);
                            commandsRetryArray.set(commandIndex,commandEntry);

                            // Applied right away instead of waiting for the next visit to this entry.
                            applyBeaconConfig(commandEntry);
                        }
                    }

                    // The entry keeps a null config, so its next visit requests again and uses up
                    // another attempt.
                    @Override
                    public void failure(RetrofitError error) {

                        error.printStackTrace();
                    }
                }));
            }
        } catch (Exception e) {
            Log.e("BeaconConfigurator", "Exception in request new beacon config", e);
        }
    }

    private int getCommandEntry(IBeaconInfo beaconInfoParam, int commandTypeParam) {

        IBeaconInfo beaconInfo;
        int commandIndex = -1;
        for(int i = 0;i < commandsRetryArray.size();i ++) {
            Quartet<IBeaconInfo,Object,Integer,Integer> commandEntry = commandsRetryArray.get(i);
            final Integer commandType = commandEntry.getD();
            // Integer compared with int unboxes, so this compares by value, not by reference.
            if(commandType == commandTypeParam) {
               beaconInfo = commandEntry.getA();
                if (beaconInfo.getMajor() == beaconInfoParam.getMajor() && beaconInfo.getMinor() == beaconInfoParam.getMinor()) {
                    commandIndex = i;
                    break;
                }
            }
        }
        // Index of the first matching entry, or -1 when none matches.
        return commandIndex;

    }


    /**
     * call check beacon config
     * if the config response has new config, this method try to apply the new config in the beacon
     *
     * @param command quartet command
     */
    private void applyBeaconConfig(Quartet<IBeaconInfo,Object,Integer,Integer> command) {


        try {
            BeaconConfig beaconConfig = (BeaconConfig) command.getB();
            beaconConfig.status = BeaconConfig.PENDING;
            final IBeaconInfo beaconInfo = command.getA();
            if (beaconInfo.getBeacon() != null) {

                Log.d("ApplyConfig","Config can be applied");
                mBleManager.configBeacon(beaconInfo, beaconConfig.configs.get(0).config);

            } else {
                // Fallback: look for a live beacon in the service's map by major, minor and uuid.
                IBeacon beacon = findBeaconInMap(beaconInfo.getMajor(),beaconInfo.getMinor(),beaconInfo.getUuid());
                if(beacon != null) {


                    Log.d("ApplyConfig","Config can be applied");
                    beaconInfo.setBeacon(beacon);
                    mBleManager.configBeacon(beaconInfo, beaconConfig.configs.get(0).config);
                }
                else {
                    // Reset so that checkConfigs calls this method again on the next visit while
                    // attempts remain.
                    beaconConfig.status = BeaconConfig.UNAPPLIED;
                }

            }
        } catch (Exception e) {
            Log.e("BeaconConfigurator", "Exception in apply beacon config",e);
        }
    }


    private IBeacon findBeaconInMap(int major,int minor,String uuid) {

        IBeacon beacon = null;

        try{
            Map<String,IBeaconInfo> beaconMap = mSyviBex.getBeaconMap();
            for(Map.Entry<String,IBeaconInfo> beaconEntry : beaconMap.entrySet()) {

                IBeaconInfo beaconInfo = beaconEntry.getValue();
                // The uuid is matched case-insensitively. A null uuid throws, which is caught
                // below, and the result is then null.
                if(beaconInfo.getMajor() == major && beaconInfo.getMinor() == minor && beaconInfo.getUuid().toLowerCase().equals(uuid.toLowerCase())) {

                    beacon = beaconInfo.getBeacon();
                    break;
                }
            }

        }
        catch (Exception e) {
            Log.e("BeaconConfigurator","Exception in find beacon in map",e);
        }
        // Null when nothing matches or the lookup failed.
        return beacon;
    }



    /**
     * builds the beacon id by concatenating major, minor and uuid without separators
     * @param beaconInfo IBeaconInfo object
     * @return beacon id
     */
    private String getBeaconId(IBeaconInfo beaconInfo) {

        // Returned when building the id throws, for instance on a null beaconInfo.
        String beaconId = "invalidBeaconId";

        try {
            // Example: major 1 with minor 23 and major 12 with minor 3 both produce "123" followed
            // by the uuid.
            beaconId = String.valueOf(beaconInfo.getMajor()) + String.valueOf(beaconInfo.getMinor()) + beaconInfo.getUuid();
        }
        catch (Exception e) {
            Log.e("BeaconConfigurator", "Exception in getBeaconId", e);
        }
        return beaconId;

    }



}
