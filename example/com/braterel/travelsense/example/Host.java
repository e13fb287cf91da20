/*
 * Stands in for React Native's host and for Android's system in Robolectric runs. Its constructor
 * first resets process-wide static fields, then sets up permissions, location mode, Bluetooth and
 * battery state. It also routes the device event emitter into events, while callback and promise
 * record into replies. Robolectric only queues the services that the code under test starts or
 * stops, so settle has to run to create, start or destroy them and to drain the main looper. The
 * deliver methods, travelByTram and runSyncJob all settle as they go, and await repeats settle
 * with short sleeps for results that other threads produce.
 */
package com.braterel.travelsense.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.util.SynchronizationScheduler;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.nio.ByteBuffer;

import fi.telberix.ticketliveactivity.TicketLiveActivityUpdateService;

/**
 * Plays React Native's host and Android's system under Robolectric: a ReactApplicationContext over
 * the application with a current Activity, the JavaScript side's event emitter, callbacks and
 * promises that record (and print) what they get, and the system's part for the services the code
 * starts, binds and stops. Used by the start (AppExample) and by the tests.
 */
public class Host {
    /**
     * The React context below wraps this same Robolectric application.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    /**
     * Created only after the permissions, settings and battery state are in place.
     */
    public final Activity activity;
    /** Every device event as "name payload", in order. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Every callback and promise result as "name -> values", in order. */
    public final List<String> replies = Collections.synchronizedList(new ArrayList<>());
    /**
     * When true, record also prints each line to stdout, indented by two spaces.
     */
    private final boolean print;
    /**
     * Controller for the next LocationService instance; prepareLocationService replaces it after
     * each destroy.
     */
    private ServiceController<LocationService> locationService;
    /**
     * True from the controller's create until its destroy; while it is false, locationService()
     * returns null.
     */
    private boolean locationServiceCreated;
    /**
     * Null until the ticket service first starts in settle; later starts reuse this controller.
     */
    private ServiceController<TicketLiveActivityUpdateService> ticketService;

    public Host(boolean print) {
        this.print = print;
        // Runs first, before any code built here can reach the static fields it resets.
        startNewProcess();
        // Granted up front, so the code under test finds location, activity recognition, scanning
        // and notifications allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Each emit becomes one line: the event name, a space, then the data's string form. That
        // is the form await matches by prefix, e.g. "tripcounter {".
        reactContext.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> record(events, name + " " + data));
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // The device's battery: 80 %, not charging.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // Sent as sticky, so a receiver registered later still gets this battery state when it
        // registers; plugged 0 means on no power source.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first instance and its binder exist before any code can bind.
        prepareLocationService();
    }

    /**
     * Each run or test is a new app, so the process-wide singletons the code keeps start empty,
     * as they would in a new process.
     */
    private static void startNewProcess() {
        // Pairs of class name and static field name. A class or field that cannot be found aborts
        // the Host with IllegalStateException.
        String[][] singletons = {
                {"com.braterel.travelsense.util.JSONConfig", "_instance"},
                {"com.braterel.travelsense.util.StateManager", "_instance"},
                {"com.braterel.travelsense.util.PowerUtil", "_instance"},
                {"com.braterel.travelsense.local_tripchain.TempIdGenerator", "_instance"},
                {"com.braterel.travelsense.local_tripchain.AreaFinder", "_instance"},
                {"com.braterel.travelsense.data.sqlite.SQLiteOpenHelper", "instance"},
                {"com.seltavo.backgroundbeacon.beacon.BeaconManager", "instance"},
                {"fi.telberix.tavi.TaViControl", "_instance"},
                {"fi.telberix.tavi.TaViControl", "viKoPaAddress"},
                {"fi.telberix.tavi.utility.TaViPermissionHandler", "_instance"},
                {"fi.telberix.tavi.utility.Localiser", "_instance"},
                {"fi.telberix.tavi.io.Notifier", "_instance"},
                {"com.braterel.travelsense.bgloc.LocationService", "running"},
                {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"}};
        try {
            for (String[] singleton : singletons) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                // Primitive boolean fields can't hold null, so they get false; all other fields
                // get null.
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The list is synchronized, so callback threads and await can append and read at the same
     * time.
     */
    private void record(List<String> list, String line) {
        list.add(line);
        if (print) {
            System.out.println("  " + line);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T module(ReactPackage reactPackage) {
        // Takes the package's first module. The cast is unchecked, so a wrong target type only
        // fails at the caller's assignment.
        return (T) reactPackage.createNativeModules(reactContext).get(0);
    }

    public Callback callback(String name) {
        // Each call adds "name -> [args]", formatted with Arrays.toString, e.g. "nearby -> [...]".
        return args -> record(replies, name + " -> " + Arrays.toString(args));
    }

    public Promise promise(String name) {
        return value -> record(replies, name + " -> " + value);
    }

    /** The service instance that the next start creates; its binder is what a bind hands back. */
    private void prepareLocationService() {
        Intent intent = new Intent(app, LocationService.class);
        // buildService makes the instance without calling onCreate; settle calls create at the
        // first start.
        locationService = Robolectric.buildService(LocationService.class, intent);
        locationServiceCreated = false;
        // Robolectric hands this binder to any bindService for the component. A client can
        // therefore bind before the start and get the Messenger of the instance that settle will
        // later create.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), locationService.get().onBind(intent));
    }

    public LocationService locationService() {
        return locationServiceCreated ? locationService.get() : null;
    }

    public TicketLiveActivityUpdateService ticketService() {
        return ticketService != null ? ticketService.get() : null;
    }

    /**
     * Android's part: creates and starts the services the code asked for, lists the tracking
     * service as running while it runs, destroys stopped ones, then runs what the main thread has
     * waiting.
     */
    public void settle() {
        Intent intent;
        // Handles started-service intents in the order they were queued. Every start of
        // LocationService goes to one instance, which is created only once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(LocationService.class.getName())) {
                if (!locationServiceCreated) {
                    // create runs onCreate; the service is then listed as running, so
                    // ActivityManager queries see it.
                    locationService.create();
                    locationServiceCreated = true;
                    setLocationServiceListed(true);
                }
                // Every start command uses flags 0 and start id 1.
                locationService.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(TicketLiveActivityUpdateService.class.getName())) {
                // The first start builds and creates the service with start id 1; later starts go
                // to that same instance with start id 2.
                ticketService = ticketService == null
                        ? Robolectric.buildService(TicketLiveActivityUpdateService.class, intent).create().startCommand(0, 1)
                        : ticketService.withIntent(intent).startCommand(0, 2);
            }
        }
        // Stopping a created LocationService destroys it, unlists it and prepares a fresh instance
        // and binder. Other stops, or stops before a create, are drained and ignored.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (intent.getComponent().getClassName().equals(LocationService.class.getName()) && locationServiceCreated) {
                locationService.destroy();
                setLocationServiceListed(false);
                prepareLocationService();
            }
        }
        // Runs everything due on the main looper, including Messenger messages and handler posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Replaces the whole shadow service list, so false leaves it empty.
     */
    private void setLocationServiceListed(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, LocationService.class);
            services.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
    }

    /** The device's part for a fix: the fused provider's broadcast to the location sensor. */
    public void deliverLocation(double latitude, double longitude, float accuracy, float speed, long time) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(time);
        // The action is the package name, a colon and the update suffix, and only this package
        // receives the broadcast.
        Intent intent = new Intent(app.getPackageName() + ":com.braterel.travelsense.DETECTED_LOCATION_UPDATE");
        intent.setPackage(app.getPackageName());
        // This extra key is where the location result is read from.
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location)));
        app.sendBroadcast(intent);
        settle();
    }

    /** The device's part for activity recognition: its broadcast to the activity sensor. */
    public void deliverActivity(int type, int confidence, long time) {
        Intent intent = new Intent(app.getPackageName() + ":com.braterel.travelsense.DETECTED_ACTIVITY_UPDATE");
        intent.setPackage(app.getPackageName());
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, confidence), time, SystemClock.elapsedRealtime()));
        app.sendBroadcast(intent);
        settle();
    }

    /** The radio's part: an iBeacon advertisement handed to every scan callback registered. */
    public void deliverBeacon(String uuid, int major, int minor, int rssi) {
        UUID id = UUID.fromString(uuid);
        // 30 bytes: a 9-byte header, 16 bytes of UUID, 2 bytes each for major and minor, and 1
        // last byte. Written big-endian, so major 2 becomes 00 02 and minor 1234 becomes 04 D2.
        ByteBuffer advertisement = ByteBuffer.allocate(30);
        advertisement.put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        advertisement.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        advertisement.putShort((short) major).putShort((short) minor).put((byte) -59);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The device address is fixed; the timestamp is the elapsed realtime in nanoseconds.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement.array()), rssi, SystemClock.elapsedRealtimeNanos());
        // Sent to every callback registered on the shadow scanner; with no scan running, the
        // beacon goes nowhere.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        settle();
    }

    /**
     * A tram trip three hours ago across two areas and an hour at its end, then a tram beacon,
     * as the device reports them.
     */
    public void travelByTram() {
        // start is three hours before now; each fix's third value is its number of seconds after
        // start.
        long start = System.currentTimeMillis() - 3 * 3600 * 1000;
        // Each row is latitude, longitude and seconds after start.
        double[][] trip = {{60.1699, 24.9384, 0}, {60.1795, 24.9420, 120}, {60.1900, 24.9400, 240},
                {60.1950, 24.9380, 360}, {60.1951, 24.9381, 4060}};
        for (double[] fix : trip) {
            long time = start + (long) fix[2] * 1000;
            // Fixes before 400 s report in vehicle at 12 m/s. The last one, at 4060 s, is still at
            // 0 m/s, 3700 s after the fourth. The activity goes out before the location that has
            // the same time.
            deliverActivity(fix[2] < 400 ? DetectedActivity.IN_VEHICLE : DetectedActivity.STILL, 90, time);
            deliverLocation(fix[0], fix[1], 10f, fix[2] < 400 ? 12f : 0f, time);
        }
        deliverBeacon("dfff7ada-a48a-4f77-aa9a-3a7943641e6c", 2, 1234, -60);
    }

    /** A ticket as the app's JavaScript hands it to TicketLiveActivity. */
    public static WritableMap ticket(String id, String type, long secondsLeft) {
        WritableMap params = Arguments.createMap();
        params.putString("ticketId", id);
        params.putString("ticketType", type);
        params.putString("ticketCategory", "Adult");
        params.putString("travelZone", "ABC");
        // validTo is in epoch seconds, e.g. secondsLeft 4800 puts it 80 minutes ahead.
        params.putDouble("validTo", System.currentTimeMillis() / 1000 + secondsLeft);
        params.putString("validToLabel", "Valid until");
        params.putString("validToText", "18:30");
        return params;
    }

    /** The system's part for the job the facade schedules: it runs now. */
    public void runSyncJob() {
        // Builds a fresh scheduler service, creates it and calls onStartJob with null job
        // parameters.
        Robolectric.buildService(SynchronizationScheduler.class).create().get().onStartJob(null);
        settle();
    }

    /** Settles until a line starting with the prefix has arrived, waiting for background work. */
    public String await(List<String> list, String prefix) throws InterruptedException {
        // At most 200 rounds of settle, scan and a 25 ms sleep, which is about five seconds of
        // sleeping, then null.
        for (int i = 0; i < 200; i++) {
            settle();
            // Walking a synchronized list needs its lock, since callback threads may add to it
            // meanwhile.
            synchronized (list) {
                for (String line : list) {
                    if (line.startsWith(prefix)) {
                        // Returns the first line that matches, which may have arrived before this
                        // call.
                        return line;
                    }
                }
            }
            Thread.sleep(25);
        }
        return null;
    }
}
