/*
 * Shows one recorded driving session, with its earnings, its distance and its route drawn on a
 * Google map. Once the map is ready, the session is read from the launching intent and its route
 * points are loaded from the local route_point table. If no points are stored, a GetRoute request
 * is started, and its result arrives in onActivityResult, which replaces the stored points and
 * draws them. didGetRoute splits the points into polylines at stopovers and keeps them in the
 * shared polylines list, which moveToBounds reads to fit the camera and onDestroy clears.
 */
package com.norrodor.adverdriver.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.RoutePoint;
import com.norrodor.adverdriver.datalayer.entity.Session;
import com.norrodor.adverdriver.datalayer.method.advert.GetRoute;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.helper.ArrayHelper;
import com.norrodor.adverdriver.test.GeoJsonRoute;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class ShowSessionActivity extends AbstractActivity  {

    /**
     * Set only in onMapReady, so every drawing and camera method must run after the map callback.
     */
    private GoogleMap mMap;

    /**
     * Assigned in onMapReady; onActivityResult reads session.id, so the route result must arrive
     * after this is set.
     */
    private Session session;

    /**
     * Every polyline drawn by drawPolyline is kept here so moveToBounds can fit all of them and
     * onDestroy can remove them.
     */
    List<Polyline> polylines = new ArrayList<Polyline>();

    private static final int REQUEST_UPDATE_ROUTE = 200;
    /**
     * Lets the camera-change listener fit the route only on the first camera change.
     */
    boolean isFirst = true;

    @Override
    public void onCreate(final Bundle saveInstanse) {
        super.onCreate(saveInstanse);
        setContentView(R.layout.show_session);

        changeTypeface(new int[]{R.id.sessionEarnedCaption, R.id.sessionTraveledCaption}, AdverDriverApplication.Fonts.Exo2_0.LIGHT);
        changeTypeface(new int[]{R.id.sessionEarned, R.id.sessionTraveled}, AdverDriverApplication.Fonts.Exo2_0.REGULAR);


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.setMyLocationEnabled(false);

                // The starting zoom of 10 is applied only on a fresh start, not when the activity
                // is recreated from saved state.
                if (saveInstanse == null) {
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(10));
                }

                session = getIntent().getParcelableExtra("session");
                Campaign campaign = session.getCampaign();

                TextView mSessionEarned = (TextView) findViewById(R.id.sessionEarned);
                TextView mSessionTraveled = (TextView) findViewById(R.id.sessionTraveled);

                // Earned is shown with no decimals and distance with one, so 123.6 and 12.34 show
                // as "124" and "12.3", using the default locale's separator.
                mSessionEarned.setText(String.format("%.0f", session.earned));
                mSessionTraveled.setText(String.format("%.1f", session.traveled));

                ShowSessionActivity.this.setTitle(campaign.name);

                List<RoutePoint> routePoints = getRoutePoints(session);
                Log.v("SIZE", Long.toString(routePoints.size()));
                // An empty local cache means the route was never stored, so it is fetched from the
                // server and drawn later in onActivityResult.
                if (routePoints.size() == 0) {
                    startMenuItemLoadingAnimation();
                    startRequestWithDialog(GetRoute.class, new Intent().putExtra("id", session.id), REQUEST_UPDATE_ROUTE);
                } else {
                    didGetRoute(routePoints.toArray(new RoutePoint[routePoints.size()]));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UPDATE_ROUTE) {
            clearMenuItemLoadingAnimation();
            if (resultCode == RESULT_OK) {
                // The server response arrives as a parcelable array under the "response" extra.
                RoutePoint[] routePoint = ArrayHelper.getParcelableArrayExtra(data, "response", RoutePoint.class);

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // Old points for this session are deleted before the insert, so a refetch does not
                // leave duplicate rows.
                db.delete("route_point", "session_id = ?", new String[]{String.valueOf(session.id)});
                RoutePoint.insertAll(RoutePoint.class, db, routePoint);

                didGetRoute(routePoint);
                // Closes the connection opened above, once the points have been stored and drawn.
                DatabaseManager.getInstance().closeDatabase();
            }

        }
    }

    public void didGetRoute(RoutePoint[] routePoints) {
        List<List<LatLng>> polylinePoints;
        // With no points, an alert is shown saying the session has no route, and nothing is drawn.
        if (routePoints.length == 0) {
            alertWithFinishEvent("Для текущей сессии маршрут отсутствует");
            return;
        }

        polylinePoints = convertRoutePointsToPolylinePoints(routePoints);

        for (List<LatLng> polyline : polylinePoints) {
            drawPolyline(polyline);
        }
        // Fitting to bounds without a map size needs the map to be laid out, so the move is
        // deferred to map-loaded and also to the first camera change, whichever fires.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                moveToBounds(polylines);
            }
        });
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(final CameraPosition cameraPosition) {
                if (isFirst) {
                    moveToBounds(polylines);
                }
                isFirst = false;
            }
        });
    }

    public void drawPolyline(List<LatLng> latLngs) {
        // Adding the polyline to the map
        PolylineOptions polylineOptions = new PolylineOptions();
        // Each segment is 18 pixels wide, in the polylineColor resource colour.
        polylineOptions.width(18).color(getResources().getColor(R.color.polylineColor));
        Polyline polyline = mMap.addPolyline(polylineOptions);
        polyline.setPoints(latLngs);

        polylines.add(polyline);
    }

    /**
     * Any point with stopover > 0 starts a new segment. For A(0), B(0), C(1), D(0) this gives
     * [[A,B],[C,D]]. A stopover on the first point makes no empty segment, because of the size
     * check.
     */
    public List<List<LatLng>> convertRoutePointsToPolylinePoints(RoutePoint[] routePoints) {
        List<List<LatLng>> multiPolyline = new ArrayList<List<LatLng>>();
        List<LatLng> polyline = new ArrayList<LatLng>();

        for (RoutePoint routePoint : routePoints) {
            LatLng latLng = new LatLng(routePoint.latitude, routePoint.longitude);
            if (routePoint.stopover > 0 && polyline.size() > 0) {
                // A copy is added because the working list is cleared and reused for the next
                // segment.
                multiPolyline.add(new ArrayList<LatLng>(polyline));
                polyline.clear();
            }
            polyline.add(latLng);
        }
        if (polyline.size() > 0) {
            multiPolyline.add(polyline);
        }
        return multiPolyline;
    }

    public List<RoutePoint> getRoutePoints(Session session) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        List<RoutePoint> result = new ArrayList<RoutePoint>();
        // On any failure the alert is shown and the empty list is returned, which makes onMapReady
        // request the route from the server.
        try {
            Log.v("Session id", Long.toString(session.id));
            Log.v("count", Long.toString(RoutePoint.getCountPoints(db, session.id)));
            result = RoutePoint.fetchAll(RoutePoint.class, db, "session_id = ?", new String[]{ String.valueOf(session.id) }, null);
        } catch (Exception e) {
            alertWithFinishEvent(e.getMessage());
        } finally {
            // The connection is closed whether or not the query succeeds.
            DatabaseManager.getInstance().closeDatabase();
        }
        return result;
    }

    /**
     * устанавливает границы 4угольника для заданного набора точек
     */
    private void moveToBounds(List<Polyline> multi) {

        // The points of all segments are merged so the camera fits the whole route, not only one
        // segment.
        List<LatLng> pull = new ArrayList<LatLng>();
        for (Polyline polyline : multi) {
            pull.addAll(polyline.getPoints());
        }

        double boundingBox[][] = GeoJsonRoute.getPolygonBoundingBox(pull);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // The two rows of the box are used as corner latitude/longitude pairs.
        builder.include(new LatLng(boundingBox[0][0], boundingBox[0][1]));
        builder.include(new LatLng(boundingBox[1][0], boundingBox[1][1]));

        LatLngBounds bounds = builder.build();

        // Keeps 25 pixels of space between the route and the map edges.
        int padding = 25;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.moveCamera(cu);
    }

    @Override
    public void onDestroy() {
        // Takes each drawn polyline off the map before the activity is destroyed.
        for (Polyline p : polylines) {
            p.remove();
        }
        polylines.clear();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean bRez = super.onCreateOptionsMenu(menu);
        // This screen has nothing to refresh, so the refresh action is hidden.
        hideActionElement(menu, R.id.action_refresh);
        return bRez;
    }
}
