/*
 * Reads an OSM-style XML document, where node elements carry lat/lon and way elements list node
 * refs and tags, and turns each way into an HRegion polygon in layout pixel coordinates. parseOsm
 * collects nodes until the first way appears. It then projects all collected nodes once with a
 * Mercator projection scaled into width × height, and parseWay builds polygons from those
 * projected points. Nodes must therefore precede ways: a node seen after the first way stays in
 * raw degrees. Regions accumulate across parse calls, and the projected flag is never cleared, so
 * a second document is never projected.
 */
package com.garvevio.ibeacon.tool;

import android.graphics.PointF;
import android.util.Log;
import android.util.Xml;

import com.garvevio.ibeacon.navigation.HRegion;
import com.garvevio.ibeacon.navigation.Polygon;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlMapParser {
    
    /** Log tag of class name. */
    protected static final String TAG = "XmlMapParser";
    
    /**
     * Set once the first way triggers projection; it prevents projecting already-projected points
     * again.
     */
    private boolean projected = false;
    
    private int width;
    
    private int height;
    
    /**
     * Keyed by node id. projectNodes overwrites these points in place, from (lon, lat) degrees to
     * pixels.
     */
    private Map<String, PointF> nodePoints = new HashMap<>();
    
    private List<HRegion> hRegions = new ArrayList<>();
    
    /**
     * Constructor of XmlMapParser.
     * @param width Layout width the projected map is scaled to
     * @param height Layout height the projected map is scaled to
     */
    public XmlMapParser(int width, int height) {
        super();
        this.width = width;
        this.height = height;
    }
    
    

    /**
     * Get the List of HRegion.
     * @return The List of HRegion.
     */
    public List<HRegion> getHRegions() {
        return hRegions;
    }

    /**
     * A null namespace makes require skip the namespace check; with namespace processing turned
     * off, getAttributeValue ignores the namespace argument.
     */
    private static final String nullValue = null;
    
    public void parse(InputStream in) throws XmlPullParserException, IOException {
        Log.d(TAG, "parse");
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(in, null);
            // Moves to the root start tag so that parseOsm's require("osm") sees it.
            parser.nextTag();
            parseOsm(parser);
        } finally {
            // The stream is closed even when parsing fails, so callers must not reuse it.
            in.close();
        }    
    }
    
    public void parse(Reader reader) throws XmlPullParserException, IOException {
        Log.d(TAG, "parse");
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            parser.nextTag();
            parseOsm(parser);
        } finally {
            reader.close();
        }    
    }
    
    private void parseOsm(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, nullValue, "osm");
        // Start tags are scanned flatly through the whole document; anything other than node or
        // way, including a node's child tags, is skipped.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("node")) {
                parser.require(XmlPullParser.START_TAG, nullValue, "node");
                String id = parser.getAttributeValue(nullValue, "id");
                // A node lacking lat or lon passes null to Float.parseFloat, which throws
                // NullPointerException.
                float lat = Float.parseFloat(parser.getAttributeValue(nullValue, "lat"));
                float lon = Float.parseFloat(parser.getAttributeValue(nullValue, "lon"));
                // Stored as x = longitude, y = latitude.
                this.nodePoints.put(id, new PointF(lon, lat));
            } else if(name.equals("way")) {
                // Project all nodes once, before the first way uses them
                if (projected == false) {
                    projectNodes();
                    projected = true;
                }
                parseWay(parser);
            }
        }
        Log.d(TAG, "End of parsing");
        Log.d(TAG, "HRegion size=" + hRegions.size());
    }
    
    private void parseWay(XmlPullParser parser) throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, nullValue, "way");  
        List<String> nodeRefs = new ArrayList<>();
        Map<String, String> tags = new HashMap<>();
        // The nextTag calls below consume each empty nd/tag element's END_TAG, so this loop stops
        // only at </way>. Without them, the END_TAG of <nd ref="5"/> would end the way early.
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("nd")) {
                nodeRefs.add(parser.getAttributeValue(nullValue, "ref"));
                parser.nextTag();
            } else if (name.equals("tag")) {
                tags.put(parser.getAttributeValue(nullValue, "k"), 
                         parser.getAttributeValue(nullValue, "v"));
                parser.nextTag();
            }
        } 
        Polygon.Builder polygonBuilder = new Polygon.Builder();
        for(int i = 0; i < nodeRefs.size(); i++){
            // A ref that is not in nodePoints passes null as the vertex.
            polygonBuilder.addVertex(nodePoints.get(nodeRefs.get(i)));
        }
        Polygon polygon = polygonBuilder.build();
        // The type is always 1 for XML regions; the id and name come from tags and are null when
        // those tags are missing.
        HRegion hRegion = new HRegion(tags.get("id"), 1, polygon);
        hRegion.setName(tags.get("name"));
        hRegions.add(hRegion);
    }
    
    private void projectNodes() {
        Log.d(TAG, "MercatorProjection");
        // A value of -1 marks an unset bound, so the first point seeds each bound.
        PointF minPoint = new PointF(-1, -1);
        PointF maxPoint = new PointF(-1, -1);
        for (PointF pointF : nodePoints.values()) {
            // x is the longitude in radians, and y is the Mercator ordinate ln(tan(π/4 + lat/2));
            // for example, latitude 0 gives y = ln(1) = 0.
            double x = pointF.x * Math.PI / 180.0;
            double y = Math.log( Math.tan( Math.PI / 4.0 + pointF.y * Math.PI / 180.0 / 2.0 ) );
            pointF.x = (float) x;
            pointF.y = (float) y;
            if (minPoint.x == -1) {
                minPoint.x = pointF.x;
            } else {
                minPoint.x = Math.min(minPoint.x, pointF.x);
            }
            if (minPoint.y == -1) {
                minPoint.y = pointF.y;
            } else {
                minPoint.y = Math.min(minPoint.y, pointF.y);
            }
        }
        // Shifts every point so the minimum becomes 0; the maxima are then taken over the shifted
        // values.
        for (PointF pointF : nodePoints.values()) {
            pointF.x = pointF.x - minPoint.x;
            pointF.y = pointF.y - minPoint.y;
            if (maxPoint.x == -1) {
                maxPoint.x = pointF.x;
            } else {
                maxPoint.x = Math.max(maxPoint.x, pointF.x);
            }
            if (maxPoint.y == -1) {
                maxPoint.y = pointF.y;
            } else {
                maxPoint.y = Math.max(maxPoint.y, pointF.y);
            }
        }
        // The smaller factor keeps the aspect ratio and fits both extents. For example, width 1000
        // and height 800 with extents 0.002 and 0.001 give factors 500000 and 800000; 500000 is
        // chosen, so x spans 0..1000 and y spans 0..500.
        double scale = Math.min(width / maxPoint.x, height / maxPoint.y);
        for (PointF pointF : nodePoints.values()) {
            pointF.x = (float) (pointF.x * scale);
            // Flips y because screen y grows downward while Mercator y grows northward. In the
            // example above, the northernmost node lands at 800 − 500 = 300 and the southernmost
            // at 800.
            pointF.y = (float) (height - pointF.y * scale);
        }
    }
}
