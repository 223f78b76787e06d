/*
 * Draws one driving route on an AMap map and later takes it off again. The constructor only stores
 * the map, the path and the converted start and end points. addToMap turns each step's polyline
 * into a map polyline with a marker at the step's first point, collects every drawn point, and
 * adds the start and end markers. removeFromMap removes what addToMap added and clears the
 * collected points. zoomToSpan fits the camera around the start, end and through points plus those
 * collected points, so it covers the drawn line only after addToMap has run.
 */
package com.valrimex.xql.util;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.valrimex.xql.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 在地图上画驾车路线：每一段的折线、起点终点标记，以及可选的每段起点标记
 */
public class DrivingRouteOverLay {
    /**
     * Line colour used while colourful mode is off; addToMap chooses between this and SMOOTH_COLOR
     * for each step.
     */
    private static final int ROUTE_COLOR = Color.parseColor("#537EDC");
    // 路况“畅通”的颜色；路线里没有路况信息，按畅通画
    private static final int SMOOTH_COLOR = Color.parseColor("#00B050");
    private AMap mAMap;
    private DrivePath drivePath;
    private LatLng startPoint, endPoint;
    private List<LatLonPoint> throughPointList;
    /**
     * Visibility given to step markers that later addToMap calls create; setNodeIconVisibility
     * also applies it to markers already on the map.
     */
    private boolean nodeIconVisible = true;
    /**
     * Read only when addToMap draws, so changing it leaves lines already on the map in their old
     * colour.
     */
    private boolean isColorfulline = false;
    private List<Marker> nodeMarkers = new ArrayList<Marker>();
    private Marker startMarker, endMarker;
    private List<Polyline> polylines = new ArrayList<Polyline>();
    // 路线上所有的点，用于zoomToSpan
    private List<LatLng> routePoints = new ArrayList<LatLng>();

    /**
     * The context argument is not kept. Start and end are converted at once, so a null point fails
     * here rather than in addToMap.
     */
    public DrivingRouteOverLay(Context context, AMap amap, DrivePath path, LatLonPoint start,
                               LatLonPoint end, List<LatLonPoint> throughPointList) {
        this.mAMap = amap;
        this.drivePath = path;
        this.startPoint = toLatLng(start);
        this.endPoint = toLatLng(end);
        this.throughPointList = throughPointList;
    }

    public void setNodeIconVisibility(boolean visible) {
        this.nodeIconVisible = visible;
        for (Marker marker : nodeMarkers) {
            marker.setVisible(visible);
        }
    }

    public void setIsColorfulline(boolean iscolorfulline) {
        this.isColorfulline = iscolorfulline;
    }

    /**
     * 画出路线和起终点
     */
    public void addToMap() {
        List<DriveStep> steps = drivePath.getSteps();
        for (int i = 0; i < steps.size(); i++) {
            List<LatLonPoint> polyline = steps.get(i).getPolyline();
            // A step without geometry gets neither a polyline nor a step marker, and skipping it
            // guarantees that points.get(0) below has an element.
            if (polyline == null || polyline.isEmpty()) {
                continue;
            }
            List<LatLng> points = new ArrayList<LatLng>();
            for (LatLonPoint point : polyline) {
                points.add(toLatLng(point));
            }
            // Points are appended in step order across all steps; zoomToSpan reads this list
            // later.
            routePoints.addAll(points);
            int color = isColorfulline ? SMOOTH_COLOR : ROUTE_COLOR;
            polylines.add(mAMap.addPolyline(new PolylineOptions().addAll(points).color(color).width(18)));
            // One marker per drawn step, placed on the step's first point and hidden when
            // nodeIconVisible is false.
            nodeMarkers.add(mAMap.addMarker(new MarkerOptions().position(points.get(0))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    .visible(nodeIconVisible)));
        }
        startMarker = mAMap.addMarker(new MarkerOptions().position(startPoint)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.start)));
        endMarker = mAMap.addMarker(new MarkerOptions().position(endPoint)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.end)));
    }

    /**
     * 去掉这条路线画过的东西
     */
    public void removeFromMap() {
        for (Marker marker : nodeMarkers) {
            marker.remove();
        }
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        // startMarker and endMarker are assigned one after the other in addToMap, so checking one
        // guards both; before addToMap both are null.
        if (startMarker != null) {
            startMarker.remove();
            endMarker.remove();
        }
        // Clearing after removal lets a second removeFromMap or a new addToMap start from empty
        // lists.
        nodeMarkers.clear();
        routePoints.clear();
        polylines.clear();
    }

    /**
     * 移动地图让整条路线可见
     */
    public void zoomToSpan() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(startPoint);
        builder.include(endPoint);
        if (throughPointList != null) {
            for (LatLonPoint point : throughPointList) {
                builder.include(toLatLng(point));
            }
        }
        for (LatLng point : routePoints) {
            builder.include(point);
        }
        // The 50 is padding kept between the route bounds and the edge of the map view.
        mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    /**
     * Converts the search-service point type into the map's LatLng, latitude first.
     */
    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
