/*
 * Loads beacon-positioning settings into fields that callers read through getters: the beacon UUID
 * and major/minor range, map size, zones, reference beacons, waypoints, paths and HRegions. There
 * are three entry points: load() reads an encrypted file from external storage, load(String)
 * fetches a JSON response over HTTP, and loadSettingString decrypts a given string. Every
 * successful path except the legacy line-based file ends in parseSettings, which fills each
 * section on its own and then notifies the listener. Fields start with defaults and are
 * overwritten only by sections that parse. The collections are only ever appended to, so a second
 * load adds to the earlier results.
 */
package com.garvevio.ibeacon.tool;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.garvevio.ibeacon.indoorlocalization.PositionerRuntimeException;
import com.garvevio.ibeacon.indoorlocalization.ReferenceBeacon;
import com.garvevio.ibeacon.navigation.HRegion;
import com.garvevio.ibeacon.navigation.Polygon;
import com.garvevio.ibeacon.navigation.Zone;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingLoader {
	
	/** Log tag of class name. */
	protected static final String TAG = "SettingLoader";
	
	// For external storage access
	private boolean storageReadable = false;
	/**
	 * Both flags are set by updateStorageState and must both be true for load() to proceed, so a
	 * read-only mount is rejected.
	 */
	private boolean storageWritable = false;
	
	/**
	 * May be null, in which case finished loads notify nobody.
	 */
	private SettingLoaderListener listener;
	
	// iBeacon UUID
	private String uuid = "1534516467AB3E49F9D6E29000000007";
	/**
	 * Defaults kept until a "Support" section parses.
	 */
	private int major = 10;
	private int minMinor = 141;
	private int maxMinor = 150;
	
	// Map info
	private int mapWidth = 1000;
	/**
	 * Defaults kept until a "Map" section supplies positive values.
	 */
	private int mapHeight = 1000;
	private int scale = 10;
	private float angle = 90;
	private boolean navigationSupport = true;
	private boolean vectorMapSupport = false;
	// 1 if waypoints start from 1, otherwise 0
	private int vertexOffset = 1;
	
	// The iBeacons for indoor localization
	private Map<String, ReferenceBeacon> referenceBeaconMap = new HashMap<>();
	
	// The coordinates of waypoints
	private Map<String, Point> waypointMap = new HashMap<>();
	
	// The zones for queued navigation and restricted region
	private List<Zone> zoneList = new ArrayList<>();
	
	// The paths connecting two points
	private List<Point> pathList = new ArrayList<>();
	
	// The list of HRegion objects
	private List<HRegion> hRegionList= new ArrayList<>();

	// The setting JSONObject
	private JSONObject settingJson;
	
	
	/**
	 * The listener is stored as given; null is allowed because every notification checks for it.
	 */
	public SettingLoader(SettingLoaderListener listener) {
		super();
		this.listener = listener;
	}

	
	/**
	 * Load iBeacon setting from external storage.
	 * @throws Exception 
	 */
	public void load() throws Exception {
		Log.d(TAG, "Start loading setting from file ...");
		// Check if external storage is readable and writable
		updateStorageState();
		// A readable but not writable mount also ends in the exception below.
		if (storageReadable && storageWritable) {
			// Check if file positioner.dat is present on external storage.
			File mapFile = new File(Environment.getExternalStorageDirectory(), "positioner.dat");
			// positioner.dat takes precedence, and ibeacon.dat is read only when positioner.dat is
			// absent.
			if (mapFile.exists()) {
    			// Access file
        		Log.i(TAG, "Loading setting file...");
    			loadFromFile();
    		} else {
    			// For backward compatibility
    			Log.i(TAG, "Loading beacon file...");
    			// If ibeacon.dat is also absent, its FileReader throws FileNotFoundException,
    			// which propagates out of load().
    			loadFromBeaconFile();
    		}
		} else {
            throw new PositionerRuntimeException("ExternalStorage not Available!");
		}
		Log.d(TAG, "Finish loading setting from file ...");
	}
	
	
	public void load(String apiKey) {
		Log.d(TAG, "Start loading setting from cloud ...");
		// The response arrives later through this handler, so this method returns before any
		// setting changes; callers must wait for the listener callback.
		RestClient.get(apiKey, null, new TextHttpResponseHandler() {
		    @Override
		    public void onStart() {
		    }

		    @Override
		    public void onFinish() {
		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, String response) {
		        Log.d(TAG, "http client onSuccess:" + statusCode);
		        // The body is parsed as plain JSON; unlike the file and string paths, there is no
		        // Base64 or decryption step.
		        parseSettings(response);
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable t) {
		    	// On failure, previous values stay in place and the listener is never called.
		    	Log.d(TAG, "http client onFailure:" + statusCode);
		    	Log.e(TAG, "Load Remote Setting fail");
		    }
		});
	}
	
	
	/**
	 * Loads the settings from encrypted setting string
	 * @param encryptedSetting The settings in encrypted string
	 * @throws Exception
	 */
	public void loadSettingString(String encryptedSetting) throws Exception {
		// Same chain as loadFromFile: Base64, then AES decryption, then UTF-8 text. A corrupt
		// input surfaces as PositionerRuntimeException from decrypt.
		byte[] decoded = Base64.decode(encryptedSetting.getBytes("UTF-8"), Base64.DEFAULT);
		byte[] data = decrypt(decoded);
		String original = new String(data, "UTF-8");
		parseSettings(original);
	}
	
	
	public String getUuid() {
		return uuid;
	}


	public int getMajor() {
		return major;
	}


	public int getMinorMin() {
		return minMinor;
	}


	public int getMinorMax() {
		return maxMinor;
	}


	/**
	 * @return the map width
	 */
	public int getMapWidth() {
		return mapWidth;
	}


	/**
	 * @return the map height
	 */
	public int getMapHeight() {
		return mapHeight;
	}


	/**
	 * @return the scale
	 */
	public int getScale() {
		return scale;
	}


	/**
	 * @return the angle
	 */
	public float getAngle() {
		return angle;
	}

	
	/**
	 * @return The boolean value indicates if navigation support
	 */
	public boolean getNavigationSupport() {
		return navigationSupport;
	}
	
	
	public boolean getVectorMapSupport() {
		return vectorMapSupport;
	}
	
	
	/**
	 * @return the vertex offset
	 */
	public int getVertexOffset() {
		return vertexOffset;
	}

	
	/**
	 * @return the reference beacon map
	 */
	public Map<String, ReferenceBeacon> getReferenceBeaconMap() {
		// Returns the internal map itself, so changes made by callers alter this loader's state.
		return referenceBeaconMap;
	}


	/**
	 * @return The waypoint map
	 */
	public Map<String, Point> getWaypointMap() {
		return waypointMap;
	}
	
	
	/**
	 * @return The zone list
	 */
	public List<Zone> getZoneList() {
		return zoneList;
	}
	
	
	public List<Point> getPathList() {
		return pathList;
	}
	
	
	public List<HRegion> getHRegionList() {
		return hRegionList;
	}
	
	
	/**
	 * Null before any parse, and after a parse whose JSON was malformed.
	 */
	public JSONObject getSettingJSONObject() {
		return settingJson;
	}
	
	
	/**
	 * Load iBeacon setting from file on external storage.
	 * Format of the file content:
	 * { "Support": {"uuid": "...","major": 10,"minMinor": 141,"maxMinor": 150,
	 *  "navigation": false},
	 *  "Map": {"mapWidth": 1000, "mapHeight": 1000, "vectorMap": false},
	 *  "Zone": {"name": [type, [x, y], [x, y],...],...},
	 *  "iBeacon": {"1431": [250, 750],...},
	 *  "Waypoint": {"w1": [200, 300],...},
	 *  "Path": {"1": ["1","2"],...},
	 *  "HRegion": [{"id":"test-c1", "type":1, "polygon":[[0,0],[1000,1000],[0,1000],[1000,0]]},]}
	 * @throws Exception
	 */
	private void loadFromFile() throws Exception {
		// Load setting from file
		BufferedReader buffreader = new BufferedReader(new FileReader(new File(Environment.getExternalStorageDirectory(), "positioner.dat")));
		StringBuilder text = new StringBuilder();
		String readline = "";
		while ((readline = buffreader.readLine()) != null) {
			// readLine strips line terminators, so a Base64 body wrapped over several lines is
			// joined back into one string.
			text.append(readline);
		}
		buffreader.close();
		// Convert file content to JSONObject
		byte[] decoded = Base64.decode(text.toString().getBytes("UTF-8"), Base64.DEFAULT);
		byte[] data = decrypt(decoded);
		String original = new String(data, "UTF-8");
		parseSettings(original);
	}
	
	
	/**
	 * Parse all stream settings from a JSON string
	 * @param jsonString JSON string of positioner settings
	 */
	private void parseSettings(String jsonString) {
		// Convert file content to JSONObject
		try {
			// On malformed JSON, settingJson becomes null, no section is touched and the listener
			// is not notified.
			settingJson = new JSONObject(jsonString);
		} catch (JSONException ej) {
			Log.w(TAG, "Parsing settings failed, skip");
			settingJson = null;
			return;
		}
		
		// Parse map size and vector map support info
		try {
			// Each section sits in its own try block, so a missing key (getJSONObject throws
			// JSONException) or a bad section skips only that section.
			JSONObject mapJsonobj = settingJson.getJSONObject("Map");
			// optInt yields 0 for a missing or non-numeric value; the > 0 check then keeps the
			// default, e.g. "mapWidth": 0 leaves 1000.
			int optWidth = mapJsonobj.optInt("mapWidth");
			if (optWidth > 0) {
				mapWidth = optWidth;
			}
			int optHeight = mapJsonobj.optInt("mapHeight");
			if (optHeight > 0) {
				mapHeight = optHeight;
			}
			// optBoolean yields false when "vectorMap" is absent, so a Map section without it
			// resets support to false.
			vectorMapSupport = mapJsonobj.optBoolean("vectorMap");
		} catch (JSONException ej) {
			Log.w(TAG, "Parsing map settings failed");
		}
		
		// Parse support settings
		try {
			JSONObject supportJsonobj = settingJson.getJSONObject("Support");
			// Fields are assigned one at a time. If "maxMinor" is missing, uuid, major and
			// minMinor are already updated while maxMinor and navigationSupport keep their old
			// values.
			uuid = supportJsonobj.getString("uuid");
			major = supportJsonobj.getInt("major");
			minMinor = supportJsonobj.getInt("minMinor");
			maxMinor = supportJsonobj.getInt("maxMinor");
			navigationSupport = supportJsonobj.getBoolean("navigation");
		} catch (JSONException ej) {
			Log.w(TAG, "Parsing support settings failed");
		}
		
		// Parse zones
		try {
			JSONObject zoneListJsonObj = settingJson.getJSONObject("Zone");
			// If parseZones throws partway, zones added before the bad entry remain in zoneList;
			// the beacon, waypoint, path and HRegion parsers behave the same way.
			parseZones(zoneListJsonObj);
		} catch (JSONException ej) {
			Log.w(TAG, "Parsing zone settings failed");
		}
		
		// Parse beacons
		try {
			JSONObject beaconListJsonObj = settingJson.getJSONObject("iBeacon");
			parseBeacons(beaconListJsonObj);
		} catch (JSONException ej) {
			Log.w(TAG, "Parsing beacon settings failed");
		}
		
		// Parse waypoints
		try {
			JSONObject waypointListJsonObj = settingJson.getJSONObject("Waypoint");
			parseWaypoints(waypointListJsonObj);
		} catch (JSONException ej) {
			Log.w(TAG, "Parsing waypoint settings failed");
		}
		
		// Parse paths
		try {
			JSONObject pathListJsonObj = settingJson.getJSONObject("Path");
			parsePaths(pathListJsonObj);
		} catch (JSONException ej) {
			Log.w(TAG, "Parsing path settings failed");
		}
		
		// Parse HRegions
		try {
			JSONArray regionListJsonObj = settingJson.getJSONArray("HRegion");
			parseHRegions(regionListJsonObj);
		} catch (JSONException ej) {
			Log.w(TAG, "Parsing HRegion settings failed, skip");
		}
		
		// Reached whenever the JSON itself parsed, even if every section failed.
		if (listener != null) {
		    Log.d(TAG, "Parse settings finished");
		    listener.onSettingLoadFinish();
		}
	}
	
	
	private void parseZones(JSONObject zoneListJsonObj) throws JSONException {
		// names() returns null for an empty object, which leaves the list unchanged.
		JSONArray nameArray = zoneListJsonObj.names(); 
		if (nameArray == null) {
			return;
		}
		for (int i = 0; i < nameArray.length(); i ++) {
			String zoneName = nameArray.getString(i);
			JSONArray polygonJsonArray = zoneListJsonObj.getJSONArray(zoneName);
			// Element 0 is the zone type; only 1 marks the zone accessible, and any other integer
			// marks it restricted.
			int type = polygonJsonArray.getInt(0);
			boolean accessible = (type == 1);
			// Element 0 is the type, so at least two coordinate pairs are required; [1, [0,0]] has
			// length 2 and is rejected.
			if(polygonJsonArray.length() < 3){
				throw new JSONException("Wrong File Format");
			}
			Polygon.Builder polygonBuilder = new Polygon.Builder();
			// Starts at 1 to skip the type element.
			for(int j = 1; j < polygonJsonArray.length(); j++){
				JSONArray coordinateJsonArray = polygonJsonArray.getJSONArray(j);
				if(coordinateJsonArray.length() < 2){
					throw new JSONException("Wrong File Format");
				}
				PointF point = new PointF(new Point(
						coordinateJsonArray.getInt(0), coordinateJsonArray.getInt(1)));
				polygonBuilder.addVertex(point);
			}
			Polygon polygon = polygonBuilder.build();
			Zone zone = new Zone(zoneName, accessible, polygon);
			zoneList.add(zone);
		}
	}
	
	
	/**
	 * Each key is a beacon id and each value an [x, y] position; a key such as "1431" becomes a
	 * ReferenceBeacon with id 1431, stored under the original string.
	 */
	private void parseBeacons(JSONObject beaconListJsonObj) throws JSONException {
		JSONArray nameArray = beaconListJsonObj.names(); 
		if (nameArray == null) {
			return;
		}
		for (int i = 0; i < nameArray.length(); i ++) {
			String idString = nameArray.getString(i);
			JSONArray positionJsonArray = beaconListJsonObj.getJSONArray(idString);
			if(positionJsonArray.length() < 2){
				throw new JSONException("Wrong File Format");
			}
			int x = positionJsonArray.getInt(0);
			int y = positionJsonArray.getInt(1);
			ReferenceBeacon beacon = new ReferenceBeacon(
					Integer.parseInt(idString), x, y);
			referenceBeaconMap.put(idString, beacon);
		}
	}
	
	
	private void parseWaypoints(JSONObject waypointListJsonObj) throws JSONException{
		JSONArray nameArray = waypointListJsonObj.names(); 
		if (nameArray == null) {
			return;
		}
		for (int i = 0; i < nameArray.length(); i ++) {
			String waypointName = nameArray.getString(i);
			// A "w0" key signals zero-based waypoint numbering for later graph building.
			if (waypointName.equals("w0")) {
				vertexOffset = 0;
			}
			JSONArray positionJsonArray = waypointListJsonObj.getJSONArray(waypointName);
			if(positionJsonArray.length() < 2){
				throw new JSONException("Wrong File Format");
			}
			int x = positionJsonArray.getInt(0);
			int y = positionJsonArray.getInt(1);
			// Strips one leading 'w', so "w12" becomes "12". A bare "w" and names without the
			// prefix are kept as they are.
			if (waypointName.indexOf('w')==0 && waypointName.length() > 1){
				waypointName = waypointName.substring(1);
			}
			// If "w3" and "3" both exist, they collide on key "3", and the one later in names()
			// order wins.
			waypointMap.put(waypointName, new Point(x, y));
		}
	}
	
	
	private void parsePaths(JSONObject pathListJsonObj) throws JSONException{
		JSONArray nameArray = pathListJsonObj.names(); 
		if (nameArray == null) {
			return;
		}
		for (int i = 0; i < nameArray.length(); i ++) {
			String pathName = nameArray.getString(i);
			JSONArray pathJsonArray = pathListJsonObj.getJSONArray(pathName);
			if(pathJsonArray.length() < 2){
				throw new JSONException("Wrong File Format");
			}
			// toString accepts both string and numeric entries, so ["w1", 2] and [1, "w2"] both
			// yield the numbers 1 and 2.
			String startString = pathJsonArray.get(0).toString();
			String finishString = pathJsonArray.get(1).toString();
			if(startString.indexOf('w') == 0 && startString.length() > 1){
				startString = startString.substring(1);
			}
			if(finishString.indexOf('w') == 0 && finishString.length() > 1){
				finishString = finishString.substring(1);
			}
			int start = Integer.parseInt(startString);
			int finish = Integer.parseInt(finishString);
			// Point is used as a pair of waypoint numbers (x = start, y = finish); the path's own
			// key is discarded.
			pathList.add(new Point(start, finish));
		}
	}
	
	
	private void parseHRegions(JSONArray regionListJsonObj) throws JSONException {
		for (int i = 0; i < regionListJsonObj.length(); i ++) {
			JSONObject regionJsonObj = regionListJsonObj.getJSONObject(i);
			// A missing id becomes "default_id"; a missing type becomes 0 through optInt.
			String id = regionJsonObj.optString("id", "default_id");
			int type = regionJsonObj.optInt("type");
			JSONArray polygonJsonArray = regionJsonObj.getJSONArray("polygon");
			// Unlike zones, there is no leading type element here, so at least three vertices are
			// required.
			if (polygonJsonArray.length() < 3) {
				throw new JSONException("Wrong File Format");
			}
			Polygon.Builder polygonBuilder = new Polygon.Builder();
			for (int j = 0; j < polygonJsonArray.length(); j++) {
				JSONArray coordinateJsonArray = polygonJsonArray.getJSONArray(j);
				if (coordinateJsonArray.length() < 2){
					throw new JSONException("Wrong File Format");
				}
				PointF point = new PointF(new Point(
									coordinateJsonArray.getInt(0), coordinateJsonArray.getInt(1)));
				polygonBuilder.addVertex(point);
			}
			
			Polygon polygon = polygonBuilder.build();
			HRegion hRegion = new HRegion(id, type, polygon);
			hRegionList.add(hRegion);
		}
	}
	
	
	/**
	 * @deprecated
	 * Load iBeacon setting from file on external storage.
	 * Format of the file content (each line Base64-encoded and encrypted):
	 * Each line represent one iBeacon: i,id,x,y
	 * Each line represent one waypoint: w,x,y
	 * @throws Exception
	 */
	@Deprecated
	private void loadFromBeaconFile() throws Exception {
		// Load setting from file
		updateStorageState();
		if (storageReadable && storageWritable) {
        	BufferedReader buffreader = new BufferedReader(new FileReader(new File(Environment.getExternalStorageDirectory(), "ibeacon.dat")));
    		String readline = "";
    		// Waypoints are numbered from 1 in file order, which matches the default vertexOffset
    		// of 1.
    		int waypointID = 1;
    		try {
    			while ((readline = buffreader.readLine()) != null) {
    				// Each line is a separate Base64 ciphertext, decoded with NO_WRAP and
    				// decrypted on its own.
    				byte[] decoded = Base64.decode(readline.getBytes("UTF-8"), Base64.NO_WRAP);
    				byte[] data = decrypt(decoded);
    				String original = new String(data, "UTF-8");
    				String[] wordArray = original.split(",");
    				// Lines with fewer than three fields, and lines whose prefix or field count
    				// match neither form, are ignored. For example, "w,200,300" becomes waypoint
    				// "1" at (200,300) and "i,1431,250,750" becomes beacon 1431 at (250,750).
    				if (wordArray.length < 3) {
    					continue;
    				}
    				if (wordArray.length == 3 && wordArray[0].equals("w")) {
    					int posX = Integer.parseInt(wordArray[1]);
    					int posY = Integer.parseInt(wordArray[2]);
    					waypointMap.put(String.valueOf(waypointID), new Point(posX, posY));
    					waypointID ++;
    				} else if (wordArray.length == 4 && wordArray[0].equals("i")) {
    					int id = Integer.parseInt(wordArray[1]);
    					int x = Integer.parseInt(wordArray[2]);
    					int y = Integer.parseInt(wordArray[3]);
    					referenceBeaconMap.put(String.valueOf(id), new ReferenceBeacon(id, x, y));
    				}
    			}	
    		} finally {
    			buffreader.close();
    		}
    		// This path bypasses parseSettings, so it notifies the listener itself and leaves
    		// settingJson unchanged.
    		if (listener != null) {
    			listener.onSettingLoadFinish();
    		}
        } else {
            throw new PositionerRuntimeException("ExternalStorage not Available!");
        }
	}
	
	
    /**
     * Decrypt AES_256 encrypt setting files
     * @param input The encrypted bytes
     * @return The decrypted bytes
     * @throws PositionerRuntimeException if decryption failed
     */
    private static byte[] decrypt(byte[] input) {
		// The IV string is 16 characters and the key string is 32, giving a 256-bit AES key used
		// in CBC mode with PKCS5 padding.
		byte[] encryptionIV = "1234567890abcdef".getBytes();
		byte[] passWordBytes = "12345678901234567890123456789012".getBytes();
		byte[] output = null;
		try {
			IvParameterSpec ivSpec = new IvParameterSpec(encryptionIV);
		    SecretKeySpec skeyspec = new SecretKeySpec(passWordBytes,"AES");
		    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		    cipher.init(Cipher.DECRYPT_MODE, skeyspec, ivSpec);
		    output = cipher.doFinal(input);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PositionerRuntimeException("Decrypt setting fail");
		}
		return output;
    }
    
    
	/**
	 * Checks if external storage is available for read and write.
	 */
	private void updateStorageState() {
	    // Refreshed on every call, so a storage state that changes between loads is picked up.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // Readable and writable
	    	storageWritable = true;
	    	storageReadable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // Read only
	    	storageReadable = true;
	    	storageWritable = false;
	    } else {
	        // Not available
	    	storageWritable = false;
	    	storageReadable = false;
	    }
	}
}
