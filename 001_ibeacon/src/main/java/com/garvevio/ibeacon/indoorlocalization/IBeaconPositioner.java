package com.garvevio.ibeacon.indoorlocalization;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.garvevio.ibeacon.IBeacon;
import com.garvevio.ibeacon.IBeaconLibrary;
import com.garvevio.ibeacon.IBeaconListener;
import com.garvevio.ibeacon.navigation.Dijkstra;
import com.garvevio.ibeacon.navigation.Edge;
import com.garvevio.ibeacon.navigation.HRegion;
import com.garvevio.ibeacon.navigation.Line2D;
import com.garvevio.ibeacon.navigation.Polygon;
import com.garvevio.ibeacon.navigation.Vertex;
import com.garvevio.ibeacon.navigation.Zone;
import com.garvevio.ibeacon.tool.SettingLoader;
import com.garvevio.ibeacon.tool.SettingLoaderListener;
import com.garvevio.ibeacon.tool.XmlMapParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Class IBeaconPositioner. Public methods are for positioning only.
 */
public class IBeaconPositioner implements IBeaconListener, StepConsumer, SettingLoaderListener
{
	
	/** The tag. */
	protected final static String TAG = "IBeaconPositioner";
	
	/** The Constant DEFAULT_IDLE_PERIOD. */
	public final static int DEFAULT_IDLE_PERIOD = 0;
	
	/** The position. */
	private Point position = new Point(0, 0);
	
	/** The consumer. */
	private PositionerConsumer consumer = null;
	
	/** The ibeacon protocol. */
	private IBeaconLibrary protocol;
	
	/** The reference beacons. */
	private Map<String, ReferenceBeacon> referenceBeacons = new HashMap<String, ReferenceBeacon>();
	
	/** The ibeacon sort. */
	private IBeaconSort beaconSort = null;
	
	/** The current minor number */
	private int currentMinor = -1;

	/** The running flag. */
	private boolean running = false;
	
	/** The ready flag. */
	private boolean ready = false;
	
	/** The particle filter. */
	private ParticleFilter particleFilter;

	/** The estimated position. */
	private PointF estimatedPosition = new PointF(0, 0);
	/** The warmup count. */
	private int warmupCount = 0;
	
	/** The setting loader. */
	private SettingLoader settingLoader;

	/** The cloud setting. */
	private String cloudSetting = null;

	/** The scan period. */
	private int scanPeriod = 1000;
	
	/** The idle period. */
	private int idlePeriod = DEFAULT_IDLE_PERIOD;

	/** The accuracy level*/
	private int accuracyLevel = 1;
	/** The nearby beacon accuracy enabled */
	private boolean nearbyLocating = false;
	/** The particle filter enabled flag. */
	private boolean particleFilterEnabled = false;
	/** The pedometer enabled flag */
	private boolean sensorEnabled = false;
	
	/** The uuid. */
	private String uuid;

	/** The major and the minor range. */
	private int major, minorMin, minorMax;
	
	/** The map dimension. */
	private int mapWidth, mapHeight;
	
	/** The pedometer. */
	private Pedometer pedometer = null;
	
	/** The sensor manager. */
	private SensorManager sensorManager;
	
	/** The scale. */
	private int scale;
	
	/** The bias angle. */
	private float biasAngle;

	/** The orientation. */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;

	/** The navigating flag. */
	private boolean navigating = false;
	/** The navigation support flag. */
	private boolean navigationSupported = true;
	
	/** The destination point. */
	private Point destinationPoint = new Point(0, 0);
	
	/** The grid points. */
	private List<Point> gridPoints = new ArrayList<Point>();
	
	/** The waypoints. */
	private List<Point> waypoints = new ArrayList<Point>();
	/** The waypoint map for navigation. */
	private Map<String, Point> waypointMap = new HashMap<String, Point>();
	/** The vertices. */
	private List<Vertex> vertices = new ArrayList<Vertex>();
	
	/** The current point. */
	private Vertex currentVertex = new Vertex("current");
	
	/** The destination. */
	private Vertex destinationVertex = new Vertex("destination");
	
	/** The zones. */
	private List<Zone> zones = new ArrayList<Zone>();
	
	/** The paths. */
	private List<Point> paths = new ArrayList<Point>();

	/** The vertex offset */
	private int vertexOffset = 1;
	/** The vector map support flag */
	private boolean vectorMapSupported = false;
	/** The map parser, the definition of walls */
	private XmlMapParser mapParser = null;

	/** The update counter. */
	private int updateCounter = 0;
	
	/**
	 * Create a new IBeaconPositioner.
	 * Android's Context is needed here to get Bluetooth service, etc.
	 *
	 * @param context the context
	 * @param accuracyLevel the accuracy level
	 * @param settingString the setting string
	 * @throws Exception the exception
	 */
	protected IBeaconPositioner(Context context, int accuracyLevel, String settingString) throws Exception
	{
		// Delegates to the private constructor first so the protocol and listener exist before any
		// settings are loaded; that constructor throws if no protocol is available.
		this(context);

		this.accuracyLevel = accuracyLevel;
		// The accuracy flags are set before the settings string is parsed, so sensorEnabled is
		// already final when checked below.
		applyAccuracyLevel();

		settingLoader = new SettingLoader(this);
		Log.i(TAG, "Load settings from string");
		settingLoader.loadSettingString(settingString);
		
		// Sensors are only initialised after both the accuracy level and the settings have been
		// applied.
		if(sensorEnabled)
			initSensors(context);
	}
	

	/**
	 * Create a new IBeaconPositioner.
	 * Android's Context is needed here to get Bluetooth service, etc.
	 *
	 * @param context the context
	 * @param cloudSetting : cloud version of the setting file
	 * @throws Exception the exception
	 */
	protected IBeaconPositioner(Context context, String cloudSetting) throws Exception
	{
		this(context);
		// cloudSetting must be set before loadSettings(), which picks the cloud or local source
		// from it.
		this.cloudSetting = cloudSetting;

		loadSettings();

		// Here the accuracy level keeps its field default of 1, so all optional features stay off
		// and no sensors are initialised.
		applyAccuracyLevel();

		if(sensorEnabled)
			initSensors(context);
	}

	/**
	 * Create local IBeaconPositioner.
	 * Android's Context is needed here to get Bluetooth service, etc. 
	 *
	 * @param context the context
	 * @param accuracyLevel the accuracy level
	 * @throws Exception the exception
	 */
	protected IBeaconPositioner(Context context, int accuracyLevel) throws Exception
	{
		this(context);
		
		this.accuracyLevel = accuracyLevel;
		// Applied before loading so the flags do not depend on the settings source.
		applyAccuracyLevel();
		
		// load local settings first
		loadSettings();
	
		if(sensorEnabled)
			initSensors(context);
	
	}

	/**
	 * Instantiates a new iBeacon positioner.
	 *
	 * @param context the context
	 * @throws Exception the exception
	 */
	private IBeaconPositioner(Context context) throws Exception
	{		
		// Bluetooth absent or off is fatal: every later scan goes through the adapter, so
		// construction fails fast with PositionerRuntimeException.
		protocol = IBeaconLibrary.getInstance();
		if(IBeaconLibrary.setBluetoothAdapter(context))
		{
			protocol.setListener(this);
			// sync scan period between positioner and protocol
			IBeaconLibrary.SCANNING_PERIOD = scanPeriod;
			// The orientation is read once here; setBiasAngleToNorth uses it to add 90 degrees in
			// portrait.
			orientation = context.getResources().getConfiguration().orientation;
		}
		else
		{
			Log.e(TAG, "iBeacon Positioner init failed!");
			throw new PositionerRuntimeException("iBeacon Positioner init failed!");
		}
	}
	

	/**
	 * Sets the positioner consumer.
	 *
	 * @param consumer the new positioner consumer
	 */
	protected void setPositionerConsumer(PositionerConsumer consumer)
	{
		this.consumer = consumer;
		// A consumer attached after settings finished loading would otherwise never receive
		// onPositionerReady.
		if(ready)
		{
			if(this.consumer != null)
				this.consumer.onPositionerReady();
		}
	}

	/**
	 * Start location update.
	 */
	protected void start()
	{
		// start() is a no-op unless a protocol and consumer exist, no scan is running, and
		// settings have finished loading.
		if(protocol == null)
			return;
		
		if(consumer == null)
			return;
		
		if(protocol.isScanning())
			return;
		
		if(!ready)
		{
			Log.w(TAG, "Positioner not ready, ignore start");
			return;
		}
		running = true;
		updateCounter = 0;
		consumer.onPositionerStart();
		
		// Without the particle filter, warmupCount starts at 6, which skips the warm-up phase;
		// nearby locating and step handling need it above 5.
		if(particleFilterEnabled)
			particleFilter = new ParticleFilter(mapWidth, mapHeight, zones, scale);
		else
			warmupCount = 6;
		
		// here is the iBeacon search
		protocol.scanBeacons(true);
		
		if(sensorEnabled && pedometer != null)
			pedometer.start();
	}
	
	/**
	 * Stop location update.
	 */
	protected void stop()
	{
		running = false;
		// Resetting warmupCount makes steps ignored and warm-up repeat after the next start.
		warmupCount = 0;
		if(sensorEnabled && pedometer != null)
			pedometer.stop();
	}
	
	/**
	 * Start navigation.
	 *
	 * @param destination the destination
	 */
	protected void startNavigation(Point destination)
	{
		// Without waypoints there is no graph to navigate on.
		if(!navigationSupported || vertices.isEmpty())
			return;
		
		if(!ready)
		{
			Log.w(TAG, "Positioner not ready, ignore navigation");
			return;
		}

		navigating = true;
		
		// The copy keeps the caller's point unchanged; a destination inside a blocked zone or off
		// the map is moved onto the nearest path segment.
		Point temp = new Point(destination);
		if(!isWalkable(temp))
			temp = snapToPath(destination);
		
		// Locked on destinationPoint so that getNavigationPath never sees the point and its graph
		// edges half updated.
		synchronized(destinationPoint)
		{
			destinationPoint.set(temp.x, temp.y);
			connectDestination();
		}
	}

	/**
	 * Stop navigation.
	 */
	protected void stopNavigation()
	{
		if(!navigationSupported)
			return;
		
		navigating = false;
	}
	

	/**
	 * Gets the scan period.
	 *
	 * @return the scan period
	 */
	protected int getScanPeriod()
	{
		return scanPeriod;
	}
	

	/**
	 * Sets the scan period.
	 *
	 * @param scanPeriod the new scan period. min=100, max=60000
	 */
	protected void setScanPeriod(int scanPeriod)
	{
		// Clamped to 100..60000 ms; for example 50 becomes 100 and 90000 becomes 60000.
		if(scanPeriod < 100)
			this.scanPeriod = 100;
		else if(scanPeriod > 60000)
			this.scanPeriod = 60000;
		else
			this.scanPeriod = scanPeriod;
		
		// set scanning period for iBeacon protocol
		IBeaconLibrary.SCANNING_PERIOD = this.scanPeriod;
	}

	/**
	 * Gets the idle period.
	 *
	 * @return the idle period
	 */
	protected int getIdlePeriod()
	{
		return idlePeriod;
	}

	/**
	 * Sets the idle period.
	 *
	 * @param idlePeriod the new idle period. // min=0, max=60000, default = 0
	 */
	protected void setIdlePeriod(int idlePeriod)
	{
		// Clamped to 0..60000 ms; this is the delay before the next scan is requested in
		// beaconsFound.
		if(idlePeriod < 0)
			this.idlePeriod = 0;
		else if(idlePeriod > 60000)
			this.idlePeriod = 60000;
		else
			this.idlePeriod = idlePeriod;
	}

	/**
	 * Get current IBeacons configuration info
	 * @return : the list of reference beacons
	 */
	protected ArrayList<ReferenceBeacon> getIBeacons()
	{
		// Returns copies of the collections, so callers may modify them without affecting the
		// positioner.
		return new ArrayList<ReferenceBeacon>(referenceBeacons.values());	
	}

	/**
	 * Gets the waypoints.
	 *
	 * @return the waypoints
	 */
	protected ArrayList<Point> getWaypoints()
	{
		return new ArrayList<Point>(waypoints);
	}

	/**
	 * Gets the zones.
	 *
	 * @return the zones
	 */
	protected ArrayList<Zone> getZones()
	{
		return new ArrayList<Zone>(zones);
	}

	/**
	 * Gets the regions.
	 *
	 * @return the regions
	 */
	protected ArrayList<HRegion> getHRegions()
	{
		if(mapParser != null)
			return new ArrayList<HRegion>(mapParser.getHRegions());
		return new ArrayList<HRegion>();
	}

	/**
	 * Get the map width
	 * @return : the map width
	 */
	protected int getMapWidth()
	{
		return mapWidth;
	}

	/**
	 * Get the map height
	 *
	 * @return : the map height
	 */
	protected int getMapHeight()
	{
		return mapHeight;

	}

	/**
	 * Set value in degree
	 *
	 * @param value the value
	 */
	protected void setBiasAngleToNorth(int value)
	{
		biasAngle = value;
		// In portrait, 90 degrees is added on top of the given value; for example 30 becomes 120.
		if(orientation == Configuration.ORIENTATION_PORTRAIT)
			biasAngle += 90;
	}

	/**
	 * Sets the scale.
	 *
	 * @param scale the new scale
	 */
	protected void setScale(int scale)
	{
		// The stored value is half the argument, with integer division; for example 25 gives 12.
		// It is the step length used in onStepDetected.
		this.scale = scale/2;
	}
	
	@Override
	public void beaconEnter(IBeacon beacon)
	{
	}

	@Override
	public void beaconExit(IBeacon ibeacon)
	{
	}

	@Override
	public void beaconFound(IBeacon ibeacon)
	{
	}

	/**
	 * Update position.
	 */
	private void updatePosition()
	{
		// No position is reported until a reference beacon has been matched at least once.
		if(currentMinor < 0)
			return;
		
		synchronized(position)
		{
			position.set((int)estimatedPosition.x, (int)estimatedPosition.y);
			// The particle filter is re-centred on every beacon-based fix so that predictions
			// start from the latest estimate.
			if(particleFilterEnabled)
				particleFilter.reinit(estimatedPosition);
		}
		
		if(consumer != null)
		{
			// The counter counts scans with matching beacons since the last reported update.
			updateCounter = 0;
			
			IndoorLocation ilo = new IndoorLocation(position, currentMinor);
			consumer.onPositionUpdate(ilo, getNavigationPath());
		}
	}

	/**
	 * Locates the position from the nearby beacons.
	 *
	 * @param beacons the beacons
	 * @return the location, or null if none was found
	 */
	private Point locateByBeacons(ArrayList<IBeacon> beacons)
	{
		// Expects the list ordered with the nearest beacon first; an empty list gives no fix.
		if(beacons.size() <= 0)
			return null;
		Point location = new Point(0, 0);

		IBeacon nearest = beacons.get(0);

		// RSSI above -60 dBm counts as standing at the beacon; between -60 and -90 the two
		// strongest beacons are blended; -90 or weaker gives no fix.
		if(nearest.getRssi() > -60)
		{
			// way too close, take it as current location

			if(!referenceBeacons.containsKey(String.valueOf(nearest.getMinor())))
				return null;

			ReferenceBeacon referenceBeacon = referenceBeacons.get(String.valueOf(nearest.getMinor()));
			// With the particle filter, the fix is reported directly through updatePosition and
			// null is returned, so the caller does not report it again.
			currentMinor = nearest.getMinor();

			synchronized(estimatedPosition)
			{
				estimatedPosition.set(referenceBeacon.getLocation().x, referenceBeacon.getLocation().y);
				location.set(referenceBeacon.getLocation().x, referenceBeacon.getLocation().y);
			}
			if(particleFilterEnabled)
				updatePosition();
			else
				return location;
		}
		else if(nearest.getRssi() > -90)
		{
			// far but close enough
			double sum = 0;
			double x = 0;
			double y = 0;
			double weight;
			// Weight is the distance of the RSSI from -105; for example -70 dBm gives 35 and -100
			// gives 5, so stronger beacons pull the centroid harder.
			double calibration = -105;

			/* Quick Weighted Arithmetic Mean (QWAM) */
			int[] beaconRssi = beaconSort.getTop2();
			
			for(int i=0;i<2;i++)
			{
				if(referenceBeacons.containsKey(String.valueOf(beaconRssi[i])))
				{
					ReferenceBeacon node = referenceBeacons.get(String.valueOf(beaconRssi[i]));
					weight = Math.abs(calibration - beaconRssi[i+2]);

					if(weight < 0)
						weight = 0;
					x += node.getLocation().x*weight;
					y += node.getLocation().y*weight;
					sum += weight;
				}
			}

			// If neither top beacon is a known reference beacon, or the weights total under 1,
			// there is no usable centroid.
			if(sum < 1)
				return null;
			
			Point centroid = new Point((int)(x/sum), (int)(y/sum));

			// snap to nearest reference beacon or grid point
			double minDistance = Double.POSITIVE_INFINITY;
			double dist;
			// The centroid is snapped to the nearest reference beacon or walkable grid point, so
			// the result is always a known location.
			for(ReferenceBeacon node : referenceBeacons.values())
			{
				dist = distance(node.getLocation(), centroid);
				if(minDistance > dist)
				{
					minDistance = dist;
					location.set(node.getLocation().x, node.getLocation().y);
				}
			}
			
			for(Point node : gridPoints)
			{
				dist = distance(node, centroid);
				if(minDistance > dist)
				{
					minDistance = dist;
					location.set(node.x, node.y);
				}
			}

			return location;
		}
		return null;
	}

	/* We need this function to update current ibeacon information. Only beacons matching the uuid, major and minor range of the settings will be accepted.
	 * @see com.garvevio.ibeacon.IBeaconListener#beaconsFound(java.util.ArrayList)
	 */
	@Override
	public void beaconsFound(ArrayList<IBeacon> beacons)
	{
		int beaconsFound = 0;
		ArrayList<IBeacon> nearby = new ArrayList<IBeacon>();

		// The sort window is advanced once per scan before new RSSI values are added.
		beaconSort.shift();
		for (int i = 0; i < beacons.size(); i++)
		{
			IBeacon ibeacon = beacons.get(i);
			// Only beacons whose uuid (case-insensitive), major and minor range match the settings
			// are used; unknown minors in range still count as nearby but are not ranked.
			if(ibeacon.getUuidHexString().equalsIgnoreCase(uuid) && ibeacon.getMajor() == major &&
					ibeacon.getMinor() >= minorMin && ibeacon.getMinor() <= minorMax)
			{
				beaconsFound++;
				nearby.add(ibeacon);
				if(referenceBeacons.containsKey(String.valueOf(ibeacon.getMinor())))
					beaconSort.addRssi(ibeacon.getMinor(), ibeacon.getRssi());
			}
		}
		
		Log.i(TAG, "Nearby beacons found=" + beaconsFound);

		if(beaconsFound > 0)
			updateCounter++;

		Point pt = null;
		// Nearby locating only runs once warm-up has passed, that is, when warmupCount is above 5.
		if(nearbyLocating && warmupCount > 5)
		{
			pt = locateByBeacons(nearby);
		}
		if(pt != null)
		{
			// nearby beacon accuracy
			currentMinor = nearby.get(0).getMinor();
			synchronized (estimatedPosition)
			{
				estimatedPosition.set(pt.x, pt.y);
			}
			if(!particleFilterEnabled)
				updatePosition();

			if(particleFilterEnabled)
			{
				// With the particle filter, a fix is only reported after more than 5 scans with
				// matches since the last update, which buffers jumpy readings.
				if(warmupCount > 5 && updateCounter > 5)
					updatePosition();
			}
		}
		else
		{
			// simple beacon accuracy

			int minor = beaconSort.sortRssi();

			// The position changes only when the strongest beacon changes and is a known reference
			// beacon.
			if(currentMinor != minor && referenceBeacons.containsKey(String.valueOf(minor)))
			{
				currentMinor = minor;
				ReferenceBeacon referenceBeacon = referenceBeacons.get(String.valueOf(minor));

				synchronized (estimatedPosition)
				{
					estimatedPosition.set(referenceBeacon.getLocation().x, referenceBeacon.getLocation().y);
				}
				if(!particleFilterEnabled)
					updatePosition();
				// buffering
				if(particleFilterEnabled)
				{
					if(warmupCount > 5 && updateCounter > 5)
						updatePosition();
				}
			}

			// not warmup yet
			if(warmupCount < 5)
			{
				warmupCount++;
			}
			else if(warmupCount == 5 && currentMinor > 0)
			{
				updatePosition();
				warmupCount++;
			}
		}
		
		// idle time
		if(consumer != null)
		{
			// Each scan result schedules the next scan after idlePeriod ms; scanBeacons(running)
			// with running false is what stops the cycle after stop(). A Handler created here
			// needs a thread with a Looper.
			new Handler().postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					protocol.scanBeacons(running);
				}}, idlePeriod);
		}
	}
	
	/**
	 * Snap to path.
	 *
	 * @param position the position
	 * @return the point
	 */
	private Point snapToPath(Point position)
	{
		Point from, to;
		PointF fromPt, toPt;
		
		PointF temp = new PointF(position);
		PointF nearest = new PointF(position);
		
		double dist;
		double minDistance = Double.POSITIVE_INFINITY;
		
		// Each path holds two waypoint keys in x and y; paths whose endpoints are not in the
		// waypoint map are skipped. If no path is usable, the input position is returned
		// unchanged.
		for(Point path : paths)
		{
			from = waypointMap.get(String.valueOf(path.x));
			to = waypointMap.get(String.valueOf(path.y));
			if(from != null && to != null)
			{
				fromPt = new PointF(from);
				toPt = new PointF(to);
				PointF pt = getClosestPointFromLine(fromPt, toPt, temp);
				dist = Math.sqrt(Math.pow((temp.x-pt.x), 2)+Math.pow((temp.y-pt.y), 2));
				if(dist < minDistance)
				{
					minDistance = dist;
					nearest.set(pt.x, pt.y);
				}
			}
		}
		
		return new Point((int)nearest.x, (int)nearest.y);
	}

	/* (non-Javadoc)
	 * @see com.garvevio.ibeacon.IBeaconListener#scanState(int)
	 */
	@Override
	public void scanState(int state)
	{
	}

	/* (non-Javadoc)
	 * @see com.garvevio.ibeacon.IBeaconListener#operationError(int)
	 */
	@Override
	public void operationError(int error)
	{
	}
	
	private void applyAccuracyLevel()
	{
		// Every flag is cleared first, so an unknown level (including 1) leaves all optional
		// features off.
		sensorEnabled = false;
		nearbyLocating = false;
		particleFilterEnabled = false;

		switch (accuracyLevel) {
			// nearby beacon
			case 2:
				nearbyLocating = true;
				break;

			// pedometer
			case 3:
				nearbyLocating = true;
				sensorEnabled = true;
				break;

			// particle filter
			case 4:
				particleFilterEnabled = true;
				nearbyLocating = true;
				sensorEnabled = true;
				break;

			default:
				break;
		}
		Log.i(TAG, "Location accuracy level setting=" + accuracyLevel);
	}


	/**
	 * Load settings.
	 *
	 * @throws Exception the exception
	 */
	private void loadSettings() throws Exception
	{
	
		settingLoader = new SettingLoader(this);

		if(cloudSetting != null)
		{
			Log.i(TAG, "Load settings from cloud");
			settingLoader.load(cloudSetting);
		}
		else
		{
			Log.i(TAG, "Load settings from local file");
			settingLoader.load();
		}
	}

	/**
	 * On setting load finish.
	 */
	@Override
	public void onSettingLoadFinish()
	{
		// Runs as the loader's callback; every derived structure below depends on these fields, so
		// ready is set only at the end.
		this.uuid = settingLoader.getUuid();
		this.major = settingLoader.getMajor();
		this.minorMin = settingLoader.getMinorMin();
		this.minorMax = settingLoader.getMinorMax();

		this.scale = settingLoader.getScale();
		this.biasAngle = settingLoader.getAngle();
		this.mapWidth = settingLoader.getMapWidth();
		this.mapHeight = settingLoader.getMapHeight();
		this.navigationSupported = settingLoader.getNavigationSupport();
		this.vectorMapSupported = settingLoader.getVectorMapSupport();
		this.vertexOffset = settingLoader.getVertexOffset();

		this.referenceBeacons = settingLoader.getReferenceBeaconMap();
		this.waypointMap = settingLoader.getWaypointMap();
		// Waypoints are a copy of the map's values, in no fixed order.
		this.waypoints = new ArrayList<Point>(this.waypointMap.values());
		this.zones = settingLoader.getZoneList();
		this.paths = settingLoader.getPathList();
		settingLoader.getHRegionList();

		this.beaconSort = new IBeaconSort(5, minorMax);
		Log.i(TAG, "Reference Beacon count:" + referenceBeacons.size());

		Log.i(TAG, "Waypoint count:" + waypointMap.size());
		
		// The graph is only built when navigation is supported, so connectDestination and
		// connectCurrent rely on this having run.
		if(navigationSupported)
			buildGraph();
		
		buildGrid();
		
		// The vector map is optional: a missing map.xml or a parse error is logged and loading
		// continues.
		if(vectorMapSupported)
		{
			try
			{
				File sdcard = Environment.getExternalStorageDirectory();

				//Get the text file
				File file = new File(sdcard,"map.xml");

				//Read text from file
				if(file.exists())
				{
					Log.i(TAG, "Loading vector map file...");
					BufferedReader br = new BufferedReader(new FileReader(new File(sdcard, "map.xml")));
					mapParser = new XmlMapParser(mapWidth, mapHeight);
					mapParser.parse(br);
				}
				else
					Log.w(TAG, "Vector map file not found, skip");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// ready is set even if the vector map failed, and the consumer is told only after all
		// structures exist.
		ready = true;

		if(consumer != null)
			consumer.onPositionerReady();
	}
	
	/**
	 * Builds the graph.
	 */
	private void buildGraph()
	{
		if(waypointMap.size() == 0)
			return;
		
		// build vertex
		for(int i=0;i<waypointMap.size();i++)
		{
			vertices.add(new Vertex(String.valueOf(i+vertexOffset)));
		}
		
		// build edge
		Point node1, node2;
		Vertex vertex1, vertex2;
		for(Point path : paths)
		{
			node1 = waypointMap.get(String.valueOf(path.x));
			node2 = waypointMap.get(String.valueOf(path.y));
			
			if(node1 != null && node2 != null)
			{
				vertex1 = vertices.get(path.x-vertexOffset);
				vertex2 = vertices.get(path.y-vertexOffset);
				double dist = distance(node1, node2);
				vertex1.adjacencies.add(new Edge(vertex2, dist));
				vertex2.adjacencies.add(new Edge(vertex1, dist));
			}
		}
		// clearance for current point and destination
		for(Vertex vertex : vertices)
		{
			vertex.adjacencies.add(new Edge(currentVertex, Double.POSITIVE_INFINITY));
			vertex.adjacencies.add(new Edge(destinationVertex, Double.POSITIVE_INFINITY));
		}

	}

	/**
	 * Builds the destination connections.
	 */
	private void connectDestination()
	{
		Edge destination, current;
		for(Vertex vertex : vertices)
		{
			destination = vertex.adjacencies.get(vertex.adjacencies.size()-1);
			destination.weight = Double.POSITIVE_INFINITY;
			current = vertex.adjacencies.get(vertex.adjacencies.size()-2);
			current.weight = Double.POSITIVE_INFINITY;
		}
		
		destinationVertex.adjacencies.clear();
		
		// find closest point to connect with destination point
		double minDistance = Double.POSITIVE_INFINITY;
		double dist;
		Vertex closest = vertices.get(0);
		// Picks the nearest waypoint whose straight line to the destination crosses no
		// inaccessible zone; if every line is blocked, vertex 0 is used with infinite weight.
		for(String key : waypointMap.keySet())
		{
			Point pt = waypointMap.get(key);
			
			dist = distance(destinationPoint, pt);
			Line2D line2d = new Line2D(pt.x, pt.y, destinationPoint.x, destinationPoint.y);
			
			boolean cross = false;
			for(Zone zone : zones)
			{
				Polygon poly = zone.getPolygon();
				if(poly.cross(line2d) && !zone.isAccessible())
				{
					cross = true;
					break;
				}
			}
			
			if(!cross && dist < minDistance)
			{
				closest = vertices.get(Integer.parseInt(key)-vertexOffset);
				minDistance = dist;
			}
		}
		
		destinationVertex.adjacencies.add(new Edge(closest, minDistance));
		// Sets the reverse edge from the chosen waypoint to the destination to the same distance,
		// making the link usable in both directions.
		destination = closest.adjacencies.get(closest.adjacencies.size()-1);
		destination.weight = minDistance;
		

	}

	/**
	 * Builds the current connections.
	 */
	private void connectCurrent()
	{
		// Rebuilt on every navigation update because the current position moves.
		currentVertex.adjacencies.clear();

		// find closest point to connect with current point
		double minDistance = Double.POSITIVE_INFINITY;
		double dist;
		Vertex closest;
		closest = vertices.get(0);
		for(String key : waypointMap.keySet())
		{
			Point pt = waypointMap.get(key);
			
			// obstacle check
			if(!crossesZone(pt))
			{
				dist = distance(position, pt);
				if(dist < minDistance)
				{
					closest = vertices.get(Integer.parseInt(key)-vertexOffset);
					minDistance = dist;
				}
			}
		}
				
		// If the destination is closer than any waypoint and in unobstructed sight, the route goes
		// straight there without using waypoints.
		dist = distance(position, destinationPoint);
		if(dist < minDistance && !crossesZone(destinationPoint))
		{
			currentVertex.adjacencies.add(new Edge(destinationVertex, dist));
			Edge destination = destinationVertex.adjacencies.get(destinationVertex.adjacencies.size()-1);
			destination.weight = dist;
			return;
		}
		
		// first come is closest
		currentVertex.adjacencies.add(new Edge(closest, minDistance));
		// The second-to-last adjacency is the edge back to currentVertex that buildGraph added.
		Edge current = closest.adjacencies.get(closest.adjacencies.size()-2);
		current.weight = minDistance;
		
	}
	/**
	 * Distance computation.
	 *
	 * @param a the a
	 * @param b the b
	 * @return the double
	 */
	private static double distance(Point a, Point b)
	{
		// Euclidean distance; for example (0,0) to (3,4) gives 5.
		return Math.sqrt(Math.pow(a.x-b.x, 2)+Math.pow(a.y-b.y, 2));
	}
	
	/**
	 * Reset distances.
	 */
	private void resetDistances()
	{
		for(Vertex vertex : vertices)
		{
			// Dijkstra requires all distances reset to infinity before each run from the new start
			// vertex.
			vertex.minDistance = Double.POSITIVE_INFINITY;
		}
		destinationVertex.minDistance = Double.POSITIVE_INFINITY;
	}
	
	/**
	 * Gets the navigation path.
	 *
	 * @return the navigation path
	 */
	private List<Point> getNavigationPath()
	{
		if(!navigationSupported || !navigating)
			return null;
		
		List<Point> list = new ArrayList<Point>();

		
		connectCurrent();
		resetDistances();
		synchronized(destinationPoint)
		{
			Dijkstra.computePaths(currentVertex);
			List<Vertex> vertices = Dijkstra.getShortestPathTo(destinationVertex);
			// The first entry is currentVertex and the last is destinationVertex; only the
			// waypoints in between are listed, then the exact destination point is added.
			for(int i=1;i<vertices.size()-1;i++)
			{
				list.add(waypointMap.get(vertices.get(i).name));
			}
			list.add(destinationPoint);
			
			return list;
		}
	}
	
	/**
	 * Inits the sensors.
	 *
	 * @param context the context
	 */
	private void initSensors(Context context)
	{
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// The pedometer needs both sensors; otherwise it stays null and start/stop skip it.
		if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
			&& sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null)
		{
			pedometer = new Pedometer(sensorManager, this);
		}
		else
			Log.w(TAG, "Accelerometer sensor or orientation sensor not found!");
	}
	
	@Override
	public void onStepDetected(float direction)
	{
		// Steps are ignored until warm-up is over, so dead reckoning only starts from a
		// beacon-based position.
		if(warmupCount < 5)
			return;
		
		// Each step moves the position scale units along (direction - biasAngle); for example
		// scale 10 and an angle difference of 0 gives (10, 0), and 90 gives (0, 10).
		float x = (float)(scale * Math.cos(Math.toRadians((direction-biasAngle)%360)));
		float y = (float)(scale * Math.sin(Math.toRadians((direction-biasAngle)%360)));
		// Without the particle filter, a step into a blocked zone or off the map is dropped.
		if(!particleFilterEnabled &&
			!isWalkable(new PointF(position.x+x, position.y+y)))
			return;
		
		PointF pt = new PointF(x, y);
		PointF predictedPos = new PointF();


		if(currentMinor < 0)
			return;

		synchronized (position)
		{
			if(particleFilterEnabled)
			{
				predictedPos = particleFilter.predict(pt, estimatedPosition);
				position.set((int)predictedPos.x, (int)predictedPos.y);
			}
			else
			{
				position.x += pt.x;
				position.y += pt.y;
			}
		}

		if(consumer != null)
		{
			updateCounter = 0;
			
			IndoorLocation ilo = new IndoorLocation(position, currentMinor);
			consumer.onPositionUpdate(ilo, getNavigationPath());
		}
	}
	
	/**
	 * Gets the closest point on the segment.
	 *
	 * @param from the from
	 * @param to the to
	 * @param position the position
	 * @return the closest point
	 */
	public PointF getClosestPointFromLine(PointF from, PointF to, PointF position)
	{
		
		//Vector representing the node - position of segment A
		PointF a = new PointF(position.x-from.x, position.y-from.y);  
		
		//Vector representing the segment
		PointF b = new PointF(to.x-from.x, to.y-from.y); 
			 
		//Compute the squared length of the vector representing the segment
		float sqrLenB = b.x*b.x+b.y*b.y; 
			 
		//Compute the dot product of a and b
		float dotP = a.x*b.x+a.y*b.y;   
			 
		//Compute the normalized distance from A to the projected point of node onto the line given by A and B
		float t = dotP/sqrLenB;
		
		//Check if the projected point is outside the segment
		if(t < 0) {              
			return from; 
		} 
		else if(t > 1) {    
			return to;
		} 
		else
		{             
			return new PointF(from.x+b.x*t, from.y+b.y*t);                         
		} 
	}
	
	/**
	 * Checks if is walkable.
	 *
	 * @param position the position
	 * @return true, if is walkable
	 */
	private boolean isWalkable(Point position)
	{
		// The map edges themselves are walkable; only points strictly outside 0..width or
		// 0..height are rejected.
		if(position.x > mapWidth || position.x < 0 ||
		   position.y > mapHeight || position.y < 0)
		{
			return false;
		}
		
		PointF pt = new PointF(position);
		Zone zone;
		Polygon poly;
		
		Iterator<Zone> iterator = zones.iterator();
		while(iterator.hasNext())
		{
			zone = iterator.next();
			poly = zone.getPolygon();
			// A point is blocked only if it lies inside an inaccessible zone; points inside
			// accessible zones or outside every zone are walkable.
			if(poly.contains(pt))
			{
				if(!zone.isAccessible())
					return false;
			}
		}
		
		return true;
	}

	/**
	 * Checks if is walkable.
	 *
	 * @param position the position
	 * @return true, if is walkable
	 */
	private boolean isWalkable(PointF position)
	{
		if(position.x > mapWidth || position.x < 0 ||
				position.y > mapHeight || position.y < 0)
		{
			return false;
		}

		Zone zone;
		Polygon poly;

		Iterator<Zone> iterator = zones.iterator();
		while(iterator.hasNext())
		{
			zone = iterator.next();
			poly = zone.getPolygon();
			if(poly.contains(position))
			{
				if(!zone.isAccessible())
					return false;
			}
		}

		return true;
	}
	
	/**
	 * Checks whether the line from the point to the current position crosses a non-accessible zone.
	 *
	 * @param pt the pt
	 * @return true, if it crosses
	 */
	private boolean crossesZone(Point pt)
	{
		// The line is drawn to the current position field, not to a parameter.
		Line2D line2d = new Line2D(pt.x, pt.y, position.x, position.y);
		
		for(Zone zone : zones)
		{
			Polygon poly = zone.getPolygon();
			if(poly.cross(line2d) && !zone.isAccessible())
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds the grid.
	 */
	private void buildGrid()
	{
		// Grid points lie every 10 units, starting at 10 and excluding the map edges; for example
		// width 35 gives x = 10, 20, 30. Only walkable points are kept as snap targets.
		for(int i=10;i<mapWidth;i+=10)
		{
			for(int j=10;j<mapHeight;j+=10)
			{
				Point pt = new Point(i, j);
				
				if(isWalkable(pt))
					gridPoints.add(pt);
			}
		}
	}
}
