package com.garvevio.ibeacon.indoorlocalization;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.garvevio.ibeacon.IBeacon;
import com.garvevio.ibeacon.IBeaconLibrary;
import com.garvevio.ibeacon.IBeaconListener;
import com.garvevio.ibeacon.navigation.Dijkstra;
import com.garvevio.ibeacon.navigation.Edge;
import com.garvevio.ibeacon.navigation.Line2D;
import com.garvevio.ibeacon.navigation.Polygon;
import com.garvevio.ibeacon.navigation.Vertex;
import com.garvevio.ibeacon.navigation.Zone;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>PositionerService</h1>
 *
 * The PositionerService is a Android Service that works on the background and
 * estimates the location information by collecting and looking up the surrounding
 * iBeacon based reference nodes. The initial settings are set in the
 * encrypted file "positioner.dat" on the external storage.
 *
 * Use the start() to scan iBeacon nodes.
 *
 * Set the PositionerConsumer by setPositionerConsumer() to receive the location
 * information.
 *
 */
public class PositionerService extends Service implements IBeaconListener,
        StepConsumer {
    /**
     * The tag name for log
     */
    protected static final String TAG = "PositionerService";

    /** The default idle period */
    public static final int DEFAULT_IDLE_PERIOD = 1000 * 0;

    /**
     * The internal IBeaconLibrary instance
     */
    private IBeaconLibrary beaconProtocol;

    /**
     * current position
     */
    private Point currentPosition = new Point(0, 0);

    /**
     * the consumer instance that consumes the location information
     * of this service.
     */
    private PositionerConsumer consumer = null;

    /*
     * Stored reference beacon nodes.
     */
    private HashMap<String, ReferenceBeacon> referenceBeacons = new HashMap<String, ReferenceBeacon>();

    /*
     * Beacon sorting utility class
     */
    private IBeaconSort beaconSort = null;

    /*
     * Current estimated beacon Id.
     */
    private int currentBeaconId = -1;

    /*
     * Utilities for getting and writing external storage
     */
    private boolean externalStorageReadable = false;
    private boolean externalStorageWritable = false;

    /*
     * Scan enable control
     */
    private boolean scanEnabled = false;

    /*
     * Scanning period in milliseconds
     */
    private int scanPeriod = 1000;

    /*
     * Idle (pause) period in milliseconds
     */
    private int idlePeriod = PositionerService.DEFAULT_IDLE_PERIOD;

    /*
     * Current location accuracy level:
     * 1: use beacon only level
     * 2: use beacon and grid level
     * 3: beacon and grid and pedometer level
     */
    private int accuracyLevel = 1;

    /*
     * The flag for using higher location accuracy algorithm.
     */
    private boolean highAccuracy = false;

    /*
     * The iBeacon fixed UUID
     */
    private String beaconUuid = "1534516467AB3E49F9D6E29000000007";

    /*
     * The iBeacon fixed major
     */
    private int beaconMajor = 10;

    /*
     * The iBeacon minor min limit
     */
    private int minMinor = 141;

    /*
     * The iBeacon minor max limit
     */
    private int maxMinor = 150;

    /*
     * Map width.
     */
    private int mapWidth = 1000;
    /*
     * Map height.
     */
    private int mapHeight = 1000;

    /*
     * Pedometer enable control
     */
    private boolean pedometerEnabled = false;

    /*
     * Pedometer class
     */
    private Pedometer pedometer = null;

    /*
     * Sensor manager used by pedometer
     */
    private SensorManager sensorManager;

    /*
     * Distance moved per detected step
     */
    private int scale = 5;

    /*
     * Compass bias angle to the north
     */
    private float biasAngleToNorth = -90f;

    /*
     * The flag that indicate if navigation is initiated
     */
    private boolean navigating = false;

    /*
     * The flag to enable/disable navigation feature
     */
    private boolean navigationEnabled = true;

    /*
     * The navigation destination of current user
     */
    private Point destination = new Point(0, 0);

    /*
     * Grid points list
     */
    private ArrayList<Point> gridPoints = new ArrayList<Point>();

    /*
     * Waypoint points list
     */
    private ArrayList<Point> waypoints = new ArrayList<Point>();

    /*
     * HashMap that stores all waypoint points
     */
    private HashMap<String, Point> waypointMap = new HashMap<String, Point>();

    /*
     * Graph vertices for Dijkstra search algorithm
     */
    private ArrayList<Vertex> graphVertices = new ArrayList<Vertex>();

    /*
     * Vertex node of current user
     */
    private Vertex currentVertex = new Vertex("current");

    /*
     * Vertex node of destination
     */
    private Vertex destinationVertex = new Vertex("destination");

    /*
     * Special zones
     */
    private ArrayList<Zone> zones = new ArrayList<Zone>();

    /*
     * Paths that connect waypoints
     */
    private ArrayList<Point> pathEdges = new ArrayList<Point>();

    /*
     * The array index base of graphVertices, 0 or 1.
     */
    private int waypointIndexBase = 1;

    /**
     * Wakelock that keep the service running while the phone screen is off.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * The recent backoff countings from when idle beacon scanning.
     */
    private int idleBackoffLevel = 1;



    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means bindService gets no binder from this service.
        Log.d(TAG, "service onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "service onCreate");

        beaconProtocol = IBeaconLibrary.getInstance();

        // If no Bluetooth adapter is obtained, onCreate throws and the service is not created.
        if (IBeaconLibrary.setBluetoothAdapter(this)) {
            beaconProtocol.setListener(this);
            IBeaconLibrary.SCANNING_PERIOD = this.scanPeriod;

            this.pedometerEnabled = false;

            this.highAccuracy = false;

            // Level 2 turns on locateByBeacons; level 3 also turns on the pedometer.
            switch (this.accuracyLevel) {
            case 1:
                // nothing to do
                break;
            case 2:
                this.highAccuracy = true;
                break;
            case 3:
                this.highAccuracy = true;
                this.pedometerEnabled = true;
                break;
            }

            Log.i(TAG, "Location accuracy level setting=" + this.accuracyLevel);

            // load setting file
            try {

                checkExternalStorage();
                // Loading requires MEDIA_MOUNTED; read-only storage is treated as unavailable.
                if (this.externalStorageReadable && this.externalStorageWritable) {
                    File dir = Environment.getExternalStorageDirectory();

                    // try new format setting file
                    File file = new File(dir, "positioner.dat");
                    if (file.exists()) {
                        Log.i(TAG, "Loading setting file...");
                        this.loadSettingsFile();
                    }
                    else {
                        // try old format setting file
                        Log.i(TAG, "Loading beacon file...");
                        this.loadLegacyBeaconFile();
                    }
                }
                else {
                    throw new PositionerRuntimeException("ExternalStorage not Available!");
                }

                // Created only after loading so that maxMinor from the file is used. Any exception
                // above skips this line, which leaves beaconSort null, and start() then does
                // nothing.
                this.beaconSort = new IBeaconSort(5, this.maxMinor);
                // waypoints is a snapshot taken after loading; later changes to waypointMap do not
                // reach it.
                this.waypoints = new ArrayList<Point>( this.waypointMap.values());

                Log.i(TAG, "Reference Beacon count:" + this.referenceBeacons.size());
                Log.i(TAG, "Waypoint count:" + this.waypointMap.size());

                if (this.navigationEnabled) {
                    // build path graph
                    this.buildGraph();
                }

                // generate grid points avoiding zone area
                this.generateGrid();

            } catch (Exception e) {
                Log.e(TAG, "PositionerService init setting failed!");
                e.printStackTrace();
            }

            if (this.pedometerEnabled) {
                // the pedometer needs both the accelerometer and the orientation sensor
                this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);

                // Without either sensor, pedometer stays null and start() and stop() skip it.
                if(this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null &&
                   this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null){
                    // create a new pedometer
                    this.pedometer = new Pedometer(this.sensorManager, this);
                }
                else {
                    Log.w(TAG, "Accelerometer sensor or orientation sensor not found!");
                }
            }
        }
        else {
            Log.e(TAG, "Positioner Service init failed!");
            throw new PositionerRuntimeException("Positioner Service init failed!");
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Received start id " + startId + ": " + intent);
        Log.d(TAG, "Service thread id is " + Thread.currentThread().getId());

        // Use WakeLock
        if (this.wakeLock == null){
            // The wake lock is taken once per service instance and held until onDestroy.
            PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

            // PARTIAL_WAKE_LOCK: keep the processor on, but allow the screen to be off
            this.wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "PostLocationService");

            if(this.wakeLock != null) {
                this.wakeLock.acquire();
                Log.d(TAG, "WakeLock got!");
            }
        }

        // start the scaner
        this.start();

        // START_STICKY lets the system recreate the service after it is killed, which runs
        // onCreate and this method again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        this.stop();

        // stop() only clears scanEnabled, so scanning is also switched off directly here.
        beaconProtocol.scanBeacons(false);

        Log.d(TAG, "service onDestroy");

        if (this.wakeLock != null) {
            Log.d(TAG, "WakeLock release!");
            this.wakeLock.release();
            this.wakeLock = null;
        }

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "service onTaskRemoved");
    }

    /**
     * Set the positioner consumer
     *
     * @param consumer
     *            The consumer instance.
     */
    public void setPositionerConsumer(PositionerConsumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Start the Positioner.
     */
    public void start() {
        if (this.beaconProtocol == null) {
            // no IBeaconLibrary instance is present.
            return;
        }

        if (this.beaconSort == null) {
            // the settings could not be loaded: there is nothing to locate with.
            return;
        }

        if (this.beaconProtocol.isScanning()) {
            // We are already scanning!
            return;
        }

        // The delayed restart in beaconsFound reads scanEnabled, so it is set before scanning
        // begins.
        this.scanEnabled = true;

        beaconProtocol.scanBeacons(true);

        // Start the pedometer
        if (this.pedometerEnabled && this.pedometer != null) {
            this.pedometer.start();
        }
    }

    /**
     * Stop the Positioner.
     */
    public void stop() {
        this.scanEnabled = false;

        // Stop the pedometer
        if (this.pedometerEnabled && this.pedometer != null) {
            this.pedometer.stop();
        }
    }

    /**
     * Start navigation
     */
    public void startNavigation(Point dest) {
        // graphVertices is empty when the settings turn navigation off or define no waypoints.
        if (!this.navigationEnabled || this.graphVertices.isEmpty()) {
            return;
        }

        // save current user destination
        this.navigating = true;

        Point d = new Point(dest);

        if (!this.isWalkable(d)) {
            // if destination is not a walkable position, find nearest point on the path as destination
            d = this.snapToPath(dest);
        }

        synchronized (this.destination) {
            this.destination.set(d.x, d.y);
            this.connectDestination();
        }
    }

    /**
     * Stop navigation
     */
    public void stopNavigation() {
        if (!this.navigationEnabled) {
            return;
        }

        // stop navigation
        this.navigating = false;
    }

    /**
     * Return scan period of millisecond
     *
     */
    public int getScanPeriod() {
        return this.scanPeriod;
    }

    /**
     * Set iBeacon scan period of millisecond. The available range is from 100
     * (ms) to 60000 (ms).
     *
     * @param period
     */
    public void setScanPeriod(int period) {
        if (period < 100) {
            this.scanPeriod = 100;
        }
        else if (period > 60000) {
            this.scanPeriod = 60000;
        }
        else {
            this.scanPeriod = period;
        }

        // SCANNING_PERIOD is static on IBeaconLibrary, so the value applies to the library as a
        // whole.
        IBeaconLibrary.SCANNING_PERIOD = this.scanPeriod;
    }

    /**
     * Return IDLE period of millisecond
     *
     */
    public int getIdlePeriod() {
        return this.idlePeriod;
    }

    /**
     * Set iBeacon idle period of millisecond. The available range is from
     * 0 (ms) to 60000 (ms).
     *
     * @param idle
     */
    public void setIdlePeriod(int idle) {
        if (idle < 0) {
            this.idlePeriod = 0;
        }
        else if (idle > 60000) {
            this.idlePeriod = 60000;
        }
        else {
            this.idlePeriod = idle;
        }
    }

    /**
     * Get reference beacons
     */
    public ArrayList<ReferenceBeacon> getIBeacons() {
        return new ArrayList<ReferenceBeacon>(this.referenceBeacons.values());
    }

    /**
     * Get waypoints
     */
    public ArrayList<Point> getWaypoints() {
        return new ArrayList<Point>(this.waypoints);
    }

    @Override
    public void onStepDetected(float direction) {
        // 1. convert direction to a step offset
        // 2. set new current position
        // 3. send new current postion to consumer

        float dir = ((direction - this.biasAngleToNorth) % 360.0f);
        // dir is measured from biasAngleToNorth. Java's % keeps the sign, so dir can be negative,
        // which cos and sin accept. Offsets are truncated: with scale 5, dir 180 gives dx -5 and
        // dy 0, while dir 45 gives 3.53, so dx = dy = 3.
        int dx = (int) (this.scale * Math.cos(Math.toRadians(dir)));
        int dy = (int) (this.scale * Math.sin(Math.toRadians(dir)));

        synchronized(this.currentPosition) {
            // The dead-reckoned position is kept even outside the walkable area; only the consumer
            // update is withheld.
            this.currentPosition.x = this.currentPosition.x + dx;
            this.currentPosition.y = this.currentPosition.y + dy;

            // send updated location information only if in walkable area
            if (consumer != null && this.isWalkable(this.currentPosition)) {
                IndoorLocation loc = new IndoorLocation(this.currentPosition, this.currentBeaconId);
                consumer.onPositionUpdate(loc, this.getNavigationPath());
            }
        }
    }

    /**
     * Not used.
     */
    @Override
    public void beaconEnter(IBeacon dev) {
    }

    /**
     * Not used.
     */
    @Override
    public void beaconExit(IBeacon dev) {
    }

    /**
     * Not used.
     */
    @Override
    public void beaconFound(IBeacon dev) {
    }

    /**
     * Estimates a position from one scan round. It returns null when the caller should fall back
     * to the plain nearest-beacon result. The first list entry is treated as the nearest beacon,
     * so the result depends on the order in which the scan delivers them.
     */
    private Point locateByBeacons (ArrayList<IBeacon> beacons) {
        if(beacons.size() <= 0) {
            // no beacon is found, return
            return null;
        }

        Point r = new Point(0,0);

        IBeacon nearest = beacons.get(0);
        // if the nearest beacon is very near, i.e. > -60dBm, use it directly
        if (nearest.getRssi() > -60) {
            // Above -60 dBm the beacon's own location is used, but only if it is a known reference
            // beacon; otherwise the result is null.
            if (this.referenceBeacons.containsKey(String.valueOf(nearest.getMinor()))) {
                ReferenceBeacon beacon = this.referenceBeacons.get(String.valueOf(nearest.getMinor()));
                r.set(beacon.getLocation().x, beacon.getLocation().y);
                return r;
            }
            return null;
        }

        // At -90 dBm or weaker no estimate is made.
        if (nearest.getRssi() <= -90) {
            // too far away, skip
            return null;
        }

        double sumX = 0;
        double sumY = 0;
        double sumWeight = 0;

        // using trilateration approach to obtain estimated location
        int[] top2 = this.beaconSort.getTop2();
        // top2 holds two beacon ids at indices 0 and 1 and their RSSI values at 2 and 3. They come
        // from beaconSort rather than from the beacons argument.
        for (int i = 0; i < 2; i++) {
            if (this.referenceBeacons.containsKey(String.valueOf(top2[i]))) {
                // skip unknow beacons
                ReferenceBeacon beacon = this.referenceBeacons.get(String.valueOf(top2[i]));

                // Weight grows as the signal strengthens: -70 dBm gives 35 and -85 dBm gives 20.
                // With beacons at (100,200) weight 35 and (300,200) weight 20, the weighted mean
                // is x = (3500 + 6000) / 55 = 172 and y = 200.
                int weight = Math.abs(-105 - top2[i + 2]); // -105 = -90 +
                                                           // (-15)
                if (weight < 0) {
                    // don't trust long distance beacons
                    weight = 0;
                }
                sumX += beacon.getLocation().x * weight;
                sumY += beacon.getLocation().y * weight;

                sumWeight += weight;
            }
        }

        // This is zero when neither top-two id is a reference beacon, so no estimate can be
        // formed.
        if (sumWeight < 1) {
            return null;
        }

        // weighted approximation
        Point approx = new Point((int) (sumX / sumWeight), (int) (sumY / sumWeight));

        // now using grid to obtain estimated location
        double minDist = Double.POSITIVE_INFINITY;
        double dist;

        // find nearest in the reference beacons
        for (ReferenceBeacon beacon : this.referenceBeacons.values()) {
            // The weighted point is then snapped to the closest reference beacon location or
            // walkable grid point, so the result is always one of those points.
            dist = distance(beacon.getLocation(), approx);
            if (minDist > dist) {
                minDist = dist;
                r.set(beacon.getLocation().x, beacon.getLocation().y);
            }
        }

        // find nearest in the grid nodes
        for (Point p : this.gridPoints) {
            dist = distance(p, approx);
            if (minDist > dist) {
                minDist = dist;
                r.set(p.x, p.y);
            }
        }

        return r;
    }

    /**
     * Event handler when iBeacons is found in the area
     *
     * @param beacons
     *            An ArrayList which stores found IBeacon objects
     */
    @Override
    public void beaconsFound(ArrayList<IBeacon> beacons) {

        int beaconFound = 0;
        ArrayList<IBeacon> nearby = new ArrayList<IBeacon>();

        // Called once per scan round, before this round's readings are added to beaconSort.
        this.beaconSort.shift();

        for (int i = 0; i < beacons.size(); i++) {
            IBeacon beacon = beacons.get(i);

            // check iBeacon UUID, major and minor range
            if (beacon.getUuidHexString().equalsIgnoreCase(this.beaconUuid)
                    && beacon.getMajor() == this.beaconMajor
                    && beacon.getMinor() >= this.minMinor
                    && beacon.getMinor() <= this.maxMinor) {

                beaconFound++;

                nearby.add(beacon);
                // Only known reference beacons reach beaconSort, while nearby keeps every beacon
                // that passed the filter. beaconFound counts the filtered beacons and drives the
                // idle backoff below.
                if (this.referenceBeacons.containsKey(String.valueOf(beacon.getMinor()))) {
                    // skip unknow beacons
                    this.beaconSort.addRssi(beacon.getMinor(), beacon.getRssi());
                }
            }
        }

        Log.i(TAG, "Nearby beacons found=" + beaconFound);

        // start to detect the nearest iBeacon
        Point nearbyLocation = null;

        if (this.highAccuracy) {
            // use detected beacons to get a higher precision location
            nearbyLocation = this.locateByBeacons(nearby);
        }

        int sortedId = -1;

        if (nearbyLocation != null) {
            // nearbyLocation is non-null only when nearby is non-empty, so get(0) always has an
            // element here.
            this.currentBeaconId = nearby.get(0).getMinor();
            synchronized(this.currentPosition) {
                this.currentPosition.set(nearbyLocation.x, nearbyLocation.y);
            }

            // notify the consumer
            if (consumer != null) {
                IndoorLocation loc = new IndoorLocation(this.currentPosition, this.currentBeaconId);
                consumer.onPositionUpdate(loc, this.getNavigationPath());
            }
        }
        else {
            // use nearest beacon as current location
            // get sorted id list
            sortedId = this.beaconSort.sortRssi();
            Log.d(TAG, "sortedId=" + sortedId);

            // The position moves only when the strongest sorted id changes to a known reference
            // beacon. An unchanged id sends no update to the consumer.
            if (this.currentBeaconId != sortedId
                    && this.referenceBeacons.containsKey(String.valueOf(sortedId))) {
                // move from the last position

                if (sortedId == 36) {
                    this.showNotification("抵達卸貨區", 1);
                }
                else if (sortedId == 30) {
                    this.showNotification("抵達1A2", 1);
                }
                else if (sortedId == 12) {
                    this.showNotification("抵達1C2旁廁所", 1);
                }

                this.currentBeaconId = sortedId;

                ReferenceBeacon beacon = this.referenceBeacons.get(String.valueOf(currentBeaconId));
                synchronized(this.currentPosition) {
                    this.currentPosition.set(beacon.getLocation().x, beacon.getLocation().y);
                }

                // notify the consumer
                if (consumer != null) {
                    IndoorLocation loc = new IndoorLocation(this.currentPosition, this.currentBeaconId);
                    consumer.onPositionUpdate(loc, this.getNavigationPath());
                }
            }
        }

        // Worked values: level 1 gives 1 s, then 3, 7, 15 and 31 s. Level 6 gives 63 s, which is
        // capped to 60 s, and the level stops rising. Any matching beacon resets the pause to
        // DEFAULT_IDLE_PERIOD (0 ms, so the next scan starts without delay) and the level to 1.
        if (beaconFound <= 0) {
            // exponential backoff of the idle period: (2^level - 1) seconds, at most 60 seconds
            this.idlePeriod = (int) ((Math.pow(2, this.idleBackoffLevel) - 1) * 1000);
            if (this.idlePeriod >= 60000) {
                this.idlePeriod = 60000;
            }
            else {
                this.idleBackoffLevel++;
            }
        }
        else {
            this.idlePeriod = PositionerService.DEFAULT_IDLE_PERIOD;
            this.idleBackoffLevel = 1;
        }

        Log.d(TAG, "Idle time=" + this.idlePeriod);

        // Insert a delay of IdlePeriod to restart next scanning
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                // Passing scanEnabled means that after stop() this restart turns scanning off,
                // which is how the scan loop ends. The Handler is created on the thread that
                // delivers beaconsFound, so that thread needs a Looper.
                beaconProtocol.scanBeacons(PositionerService.this.scanEnabled);
            }
        }, this.idlePeriod);
    }

    /**
     * Returns the point on any path segment nearest to dest, truncated to int. Edges whose ends
     * are not known waypoints are skipped; if none remain, the result is (0,0).
     */
    private Point snapToPath(Point dest) {
        PointF d = new PointF(dest);
        PointF p = new PointF();
        double min = Double.POSITIVE_INFINITY;

        for (Point path : this.pathEdges) {
            Point node1 = this.waypointMap.get(String.valueOf(path.x));
            Point node2 = this.waypointMap.get(String.valueOf(path.y));

            if (node1 == null || node2 == null) {
                continue;
            }

            PointF temp = this.getClosestPointFromLine(
                    new PointF(node1), new PointF(node2), d);

            double dist = Math.sqrt(
                    Math.pow(d.x - temp.x, 2) + Math.pow(d.y - temp.y, 2));

            if (dist < min) {
                min = dist;
                p.set(temp.x, temp.y);
            }
        }

        return new Point((int)p.x, (int)p.y);
    }

    /**
     * Event handler when search state is changed; not used.
     */
    @Override
    public void scanState(int state) {
    }

    /**
     * Event handler when an operation error occurs; not used.
     */
    @Override
    public void operationError(int error) {
    }

    /**
     * Each top-level section is parsed on its own, so a missing or malformed section keeps that
     * section's defaults while the others still load. Values read before a failing key keep their
     * new values; for example, biasAngleToNorth is set even if scale is missing. Invalid JSON
     * leaves every setting at its default.
     */
    private void loadSettingsFile() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        String data = "";

        File file = new File(dir, "positioner.dat");
        BufferedReader br = new BufferedReader(new FileReader(file));

        String line;
        StringBuilder sb = new StringBuilder();

        while ((line = br.readLine()) != null) {
            // Lines are joined without separators, and Base64.DEFAULT also skips line breaks, so
            // the file may be wrapped.
            sb.append(line);
        }
        br.close();

        line = sb.toString();

        byte[] encryptedBytes = Base64.decode(line.getBytes("UTF-8"), Base64.DEFAULT);
        byte[] plainBytes = PositionerService.decryptAes(encryptedBytes);

        data = new String(plainBytes, "UTF-8");

        // parse json
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(data);
        } catch (JSONException e) {
            Log.w(TAG, "Parsing settings failed, skip");
            return;
        }

        // parse Maps
        try {
            JSONObject jMap = jObject.getJSONObject("Map");
            // getInt truncates a fractional angle.
            this.biasAngleToNorth = jMap.getInt("biasAngleToNorth");
            this.scale = jMap.getInt("scale");

            // optInt gives 0 when the key is absent, so only positive values override the
            // defaults.
            if (jMap.optInt("mapWidth") > 0) {
                this.mapWidth = jMap.optInt("mapWidth");
            }
            if (jMap.optInt("mapHeight") > 0) {
                this.mapHeight = jMap.optInt("mapHeight");
            }
        } catch (JSONException e) {
            // skip
        }

        // parse Support
        try {
            JSONObject jSupport = jObject.getJSONObject("Support");
            this.beaconUuid = jSupport.getString("uuid");
            this.beaconMajor = jSupport.getInt("major");
            this.minMinor = jSupport.getInt("minMinor");
            this.maxMinor = jSupport.getInt("maxMinor");

            // Read last, so it keeps its default of true when any earlier Support key is missing.
            this.navigationEnabled = jSupport.getBoolean("navigation");
        } catch (JSONException e) {
            // skip
        }

        // parse Zone
        try {
            this.parseZones(jObject.getJSONObject("Zone"));
        } catch (JSONException e) {
            // skip
        }

        // parse iBeacon
        try {
            this.parseReferenceBeacons(jObject.getJSONObject("iBeacon"));
        } catch (JSONException e) {
            // skip
        }

        // parse Waypoint
        try {
            this.parseWaypoints(jObject.getJSONObject("Waypoint"));
        } catch (JSONException e) {
            // skip
        }

        // parse Path
        try {
            this.parsePaths(jObject.getJSONObject("Path"));
        } catch (JSONException e) {
            // skip
        }
    }

    /**
     * Each key names a zone whose array is [type, [x,y], [x,y], ...]. Type 1 marks an accessible
     * zone and any other value an inaccessible one. Zones added before a malformed entry stay in
     * the list.
     */
    private void parseZones(JSONObject jObject) throws JSONException {
        JSONArray names = jObject.names();

        if (names == null) {
            return;
        }

        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            JSONArray zoneArray = jObject.getJSONArray(name);

            boolean accessible;
            int zoneType = zoneArray.getInt(0);
            if (zoneType == 1) {
                accessible = true;
            }
            else {
                accessible = false;
            }

            // At least the type and two vertices are required.
            if (zoneArray.length() < 3) {
                throw new JSONException("Wrong File Format");
            }

            Polygon.Builder polyBuilder = new Polygon.Builder();

            for (int j = 1;j < zoneArray.length();j++) {
                JSONArray temp = zoneArray.getJSONArray(j);
                if (temp.length() < 2) {
                    throw new JSONException("Wrong File Format");
                }

                polyBuilder.addVertex(new PointF(new Point(temp.getInt(0), temp.getInt(1))));
            }

            this.zones.add(new Zone(name, accessible, polyBuilder.build()));
        }
    }

    /**
     * Keys are beacon minors as decimal strings, and values are [x, y]. A non-numeric key throws
     * NumberFormatException, which the JSONException handlers in loadSettingsFile do not catch, so
     * the whole load ends in onCreate's handler.
     */
    private void parseReferenceBeacons(JSONObject jObject) throws JSONException {
        JSONArray minors = jObject.names();

        if (minors == null) {
            return;
        }

        for (int i = 0; i < minors.length(); i++) {
            String minor = minors.getString(i);

            JSONArray iBeaconInfo = jObject.getJSONArray(minor);

            if (iBeaconInfo.length() < 2) {
                throw new JSONException("Wrong File Format");
            }

            int x = iBeaconInfo.getInt(0);
            int y = iBeaconInfo.getInt(1);

            this.referenceBeacons.put(minor, new ReferenceBeacon(Integer.parseInt(minor), x, y));
        }
    }

    /**
     * Keys are waypoint ids with an optional leading 'w', so "w3" and "3" both become "3" and a
     * later duplicate overwrites the earlier point.
     */
    private void parseWaypoints(JSONObject jObject) throws JSONException {
        JSONArray keys = jObject.names();

        if (keys == null) {
            return;
        }

        for (int i = 0; i < keys.length(); i++) {
            String key = keys.getString(i);

            // Only the exact key "w0" switches the index base to 0; a plain "0" leaves it at 1.
            if (key.equals("w0")) {
                this.waypointIndexBase = 0;
            }

            JSONArray data = jObject.getJSONArray(key);

            if (data.length() < 2) {
                throw new JSONException("Wrong File Format");
            }

            int x = data.getInt(0);
            int y = data.getInt(1);
            if (key.indexOf('w') == 0 && key.length() > 1) {
                key = key.substring(1);
            }

            this.waypointMap.put(key, new Point(x, y));
        }
    }

    /**
     * Key names are ignored. Each value [from, to] holds waypoint ids, optionally prefixed with
     * 'w', and is stored as a Point with x = from and y = to. A non-numeric id throws
     * NumberFormatException, which propagates past loadSettingsFile.
     */
    private void parsePaths(JSONObject jObject) throws JSONException {
        JSONArray paths = jObject.names();

        if (paths == null) {
            return;
        }

        for (int i = 0; i < paths.length(); i++) {
            String path = paths.getString(i);

            JSONArray pathArray = jObject.getJSONArray(path);

            if (pathArray.length() < 2) {
                throw new JSONException("Wrong File Format");
            }

            String from = pathArray.get(0).toString();
            String to = pathArray.get(1).toString();

            if (from.indexOf('w') == 0 && from.length() > 1) {
                from = from.substring(1);
            }
            if (to.indexOf('w') == 0 && to.length() > 1) {
                to = to.substring(1);
            }

            int fromId = Integer.parseInt(from);
            int toId = Integer.parseInt(to);

            this.pathEdges.add(new Point(fromId, toId));
        }
    }

    /**
     * Each line is a separately Base64-encoded and encrypted record. "w,x,y" adds a waypoint
     * numbered from 1 in file order, which matches the default index base. "i,minor,x,y" adds a
     * reference beacon, and other shapes are ignored. This format carries no zones or paths.
     */
    @Deprecated
    private void loadLegacyBeaconFile() throws Exception {
        checkExternalStorage();
        if (this.externalStorageReadable && this.externalStorageWritable) {
            File dir = Environment.getExternalStorageDirectory();

            File file = new File(dir, "ibeacon.dat");
            BufferedReader br = new BufferedReader(new FileReader(file));

            String line;
            int id = 1;

            try {
                while((line = br.readLine()) != null) {
                    // each line is a Base64 encoded, encrypted byte array

                    // decode base64 to byte array
                    byte[] encryptedBytes = Base64.decode(line.getBytes("UTF-8"), Base64.NO_WRAP);
                    byte[] plainBytes = PositionerService.decryptAes(encryptedBytes);

                    String temp = new String(plainBytes, "UTF-8");

                    String[] tokens = temp.split(",");

                    if (tokens.length < 3) {
                        continue;
                    }
                    if (tokens.length == 3 && tokens[0].equals("w")) {
                        int x = Integer.parseInt(tokens[1]);
                        int y = Integer.parseInt(tokens[2]);
                        this.waypointMap.put(String.valueOf(id++), new Point(x, y));
                    }
                    else if (tokens.length == 4 && tokens[0].equals("i")) {
                        int minor = Integer.parseInt(tokens[1]);
                        int x = Integer.parseInt(tokens[2]);
                        int y = Integer.parseInt(tokens[3]);
                        this.referenceBeacons.put(String.valueOf(minor), new ReferenceBeacon(minor, x, y));
                    }
                }
            }
            finally {
                br.close();
            }
        }
        else {
            throw new PositionerRuntimeException("ExternalStorage not Available!");
        }
    }

    /*
     * Checks if external storage is available for read/write
     */
    private void checkExternalStorage() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            this.externalStorageWritable = true;
            this.externalStorageReadable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            this.externalStorageReadable = true;
            this.externalStorageWritable = false;
        } else {
            this.externalStorageWritable = false;
            this.externalStorageReadable = false;
        }
    }

    /**
     *
     * @return The decrypted byte stream
     * @throws PositionerRuntimeException if decryption failed
     */
    private static byte[] decryptAes(byte[] encryptedData) {
        // The 16-byte IV and 32-byte key select AES-256 in CBC mode with PKCS5 padding, so
        // settings files must be encrypted with the same pair. Any failure, such as a wrong key or
        // bad padding, surfaces as PositionerRuntimeException.
        byte[] iv = "1234567890abcdef".getBytes();
        byte[] keyb = "12345678901234567890123456789012".getBytes();
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(keyb, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);

            return cipher.doFinal(encryptedData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PositionerRuntimeException("Decrypt setting fail");
        }
    }

    private void buildGraph() {
        if (this.waypointMap.size() == 0) {
            return;
        }

        // Note that the last two edges of each vertex
        // are for the current position and the destination.

        for (int i = 0;i < this.waypointMap.size();i++) {
            // Vertex names are the same decimal strings used as waypointMap keys, which lets
            // getNavigationPath map a vertex back to its point by name.
            this.graphVertices.add(new Vertex(String.valueOf(i + this.waypointIndexBase)));
        }

        for (Point path : this.pathEdges) {
            Point node1 = this.waypointMap.get(String.valueOf(path.x));
            Point node2 = this.waypointMap.get(String.valueOf(path.y));

            if (node1 == null || node2 == null) {
                continue;
            }

            // Path ids index graphVertices after subtracting the base, so waypoint ids must run
            // contiguously from waypointIndexBase. A known id outside that range throws
            // IndexOutOfBoundsException.
            Vertex vertex1 = this.graphVertices.get(path.x - this.waypointIndexBase);
            Vertex vertex2 = this.graphVertices.get(path.y - this.waypointIndexBase);

            double dist = PositionerService.distance(node1, node2);

            vertex1.adjacencies.add(new Edge(vertex2, dist));
            vertex2.adjacencies.add(new Edge(vertex1, dist));
        }

        // These two edges are added after every path edge so they stay last on each vertex: index
        // size()-2 always points to currentVertex and size()-1 to destinationVertex.
        // connectDestination and connectCurrentPosition find them by those positions and only
        // rewrite their weights. An infinite weight means not connected.
        for (Vertex v1 : this.graphVertices) {
            // current
            v1.adjacencies.add(new Edge(this.currentVertex, Double.POSITIVE_INFINITY));
            // destination
            v1.adjacencies.add(new Edge(this.destinationVertex, Double.POSITIVE_INFINITY));
        }
    }

    /**
     * Re-links destinationVertex to the nearest waypoint whose straight line to the destination
     * crosses no inaccessible zone. Every trailing edge, including those to currentVertex, is
     * first set back to infinity, so connectCurrentPosition must run again before the next search,
     * as getNavigationPath does. If every waypoint is blocked, minDist stays infinite and the edge
     * goes to vertex 0 with infinite weight.
     */
    private void connectDestination () {
        // disable old connections

        for (Vertex v1 : this.graphVertices) {
            // delete destination
            Edge e = v1.adjacencies.get(v1.adjacencies.size() - 1);
            e.weight = Double.POSITIVE_INFINITY;

            // delete current
            e = v1.adjacencies.get(v1.adjacencies.size() - 2);
            e.weight = Double.POSITIVE_INFINITY;
        }

        // reset the nearest distance and nearest point
        this.destinationVertex.adjacencies.clear();

        // find the nearest waypoint of the destination

        double minDist = Double.POSITIVE_INFINITY;
        double dist;
        int nearestIndex = 0;

        for (String waypoint: this.waypointMap.keySet()) {
            Point p = this.waypointMap.get(waypoint);

            if (this.isLineBlocked(p, this.destination)) {
                // check if blocked
                continue;
            }

            dist = PositionerService.distance(this.destination, p);
            if (dist < minDist) {
                minDist = dist;
                // Turns the waypoint key back into its graphVertices index, which relies on keys
                // being decimal ids.
                nearestIndex = Integer.parseInt(waypoint) - this.waypointIndexBase;
            }
        }

        // connect destination to nearest waypoint
        Vertex vc = this.graphVertices.get(nearestIndex);
        this.destinationVertex.adjacencies.add(new Edge(vc, minDist));

        // update destination to nearest waypoint distance
        Edge e = vc.adjacencies.get(vc.adjacencies.size() - 1);
        // The waypoint's last edge is its link to the destination, given the edge order set in
        // buildGraph.
        e.weight = minDist;
    }

    /**
     * Links currentVertex to the nearest waypoint in unobstructed line of sight. If the
     * destination is closer than any such waypoint and also unobstructed, it links straight to the
     * destination instead and adds no waypoint edge.
     */
    private void connectCurrentPosition () {
        this.currentVertex.adjacencies.clear();

        double minDist = Double.POSITIVE_INFINITY;
        double dist;
        int nearestIndex = 0;

        for (String waypoint: this.waypointMap.keySet()) {
            Point p = this.waypointMap.get(waypoint);

            if (this.isLineBlocked(p)) {
                // check if blocked
                continue;
            }

            dist = PositionerService.distance(this.currentPosition, p);
            if (dist < minDist) {
                minDist = dist;
                nearestIndex = Integer.parseInt(waypoint) - this.waypointIndexBase;
            }
        }

        dist = PositionerService.distance(this.currentPosition, this.destination);

        if (dist < minDist && !this.isLineBlocked(destination)) {
            this.currentVertex.adjacencies.add(new Edge(this.destinationVertex, dist));

            // update destination to nearest waypoint distance
            Edge e = this.destinationVertex.adjacencies.get(this.destinationVertex.adjacencies.size() - 1);
            e.weight = dist;

            return;
        }

        // connect current to nearest waypoint
        Vertex vc = this.graphVertices.get(nearestIndex);
        this.currentVertex.adjacencies.add(new Edge(vc, minDist));

        // update current to nearest waypoint distance
        Edge e = vc.adjacencies.get(vc.adjacencies.size() - 2);
        e.weight = minDist;
    }

    private void resetDistances () {
        for (Vertex v : this.graphVertices) {
            v.minDistance = Double.POSITIVE_INFINITY;
        }

        this.destinationVertex.minDistance = Double.POSITIVE_INFINITY;
    }

    /**
     * Returns null unless navigation is both enabled and started. Callers pass the result straight
     * to the consumer.
     */
    private List<Point> getNavigationPath() {
        if (!this.navigationEnabled) {
            return null;
        }

        if (!this.navigating) {
            return null;
        }

        List<Point> path  = new ArrayList<Point>();

        // connect current position to nearest waypoint
        this.connectCurrentPosition();

        // minDistance values persist on the vertices from the previous search, so they are cleared
        // before every Dijkstra run.
        this.resetDistances();

        // Holds the destination lock so startNavigation cannot relink the destination while the
        // search runs.
        synchronized(this.destination) {
            // start path
            Dijkstra.computePaths(this.currentVertex);
            List<Vertex> vertices = Dijkstra.getShortestPathTo(this.destinationVertex);

            // Skips the first vertex (currentVertex) and the last (destinationVertex), so only the
            // waypoints between them are looked up.
            for (int i = 1; i < vertices.size() - 1; i ++) {
                Vertex v = vertices.get(i);
                path.add(this.waypointMap.get(v.name));
            }

            // append destination to path list
            path.add(this.destination);

            // The list holds the destination field itself, not a copy, so a later startNavigation
            // changes the last point of a list already handed out.
            return path;
        }
    }

    private static double distance(Point a, Point b) {
        return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    /**
     * get the closest point from a line segment.
     *
     * @param n1
     *            defines the first anchor of the line.
     * @param n2
     *            defines the second anchor of the line.
     * @param p
     *            defines the point that you want to project on the line.
     * @return The projection point, or the nearer anchor if the projection
     *         falls outside the segment.
     */
    public PointF getClosestPointFromLine(PointF n1, PointF n2, PointF p) {
        PointF ap = new PointF(p.x - n1.x, p.y - n1.y);
        PointF ab = new PointF(n2.x - n1.x, n2.y - n1.y);

        float ab2 = ab.x * ab.x + ab.y * ab.y;
        float ap_ab = ap.x * ab.x + ap.y * ab.y;
        // t is the projection of p onto n1→n2, in segment lengths. For n1 (0,0), n2 (10,0) and p
        // (4,3): ap·ab is 40, ab2 is 100, t is 0.4 and the result is (4,0). For p (-2,5), t is
        // -0.2 and the result is n1. When n1 equals n2, t is 0/0 = NaN, both tests fail and the
        // result is (NaN, NaN), which snapToPath's comparison never picks.
        float t = ap_ab / ab2;

        if (t < 0) {
            // Returns the anchor object itself rather than a copy.
            return n1;
        }
        else if (t > 1) {
            return n2;
        }

        return new PointF(n1.x + ab.x * t, n1.y + ab.y * t);
    }

    /**
     * Bounds are inclusive, 0 to mapWidth and 0 to mapHeight. A point inside any inaccessible zone
     * is not walkable even if an accessible zone also contains it.
     */
    private boolean isWalkable (Point myPoint) {
        if(myPoint.x > this.mapWidth || myPoint.x < 0) {
            return false;
        }
        if(myPoint.y > this.mapHeight || myPoint.y < 0) {
            return false;
        }

        PointF p = new PointF(myPoint);
        Polygon polygon;
        for (Zone zone : this.zones) {
            polygon = zone.getPolygon();
            if (polygon.contains(p) && !zone.isAccessible()) {
                return false;
            }
        }

        return true;
    }

    private boolean isLineBlocked(Point waypoint) {
        return this.isLineBlocked(waypoint, this.currentPosition);
    }

    /**
     * A segment counts as blocked only when it crosses an inaccessible zone; accessible zones
     * never block.
     */
    private boolean isLineBlocked(Point node1, Point node2) {
        Line2D line = new Line2D(node1.x, node1.y, node2.x, node2.y);
        Polygon polygon;
        for (Zone zone : this.zones) {
            polygon = zone.getPolygon();
            if (polygon.cross(line)
                    && !zone.isAccessible()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Candidates lie every 10 units from 10 up to but excluding the map edges. A 1000 by 1000 map
     * gives 99 × 99 = 9801 candidates, minus those in inaccessible zones. It runs after loading,
     * so the file's map size and zones apply.
     */
    private void generateGrid() {
        for (int i = 10;i < this.mapWidth;i += 10) {
            for (int j = 10;j < this.mapHeight;j += 10) {
                Point myPoint = new Point(i, j);

                if (this.isWalkable(myPoint)) {
                    this.gridPoints.add(myPoint);
                }
            }
        }
    }

    private void showNotification(String text, int id) {
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Positioner")
                .setTicker(text)
                .setContentText(text)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notice is posted under id 1, so a new arrival replaces the previous one.
        mNotificationManager.notify(1, mBuilder.build());
    }

}
