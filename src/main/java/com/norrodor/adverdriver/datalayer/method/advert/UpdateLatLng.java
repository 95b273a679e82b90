package com.norrodor.adverdriver.datalayer.method.advert;

import android.content.Context;
import android.location.Location;

import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.UpdateLatLngResponse;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Uploads a batch of device locations for one driver campaign and session through update-Lat-Lng,
 * packing each Location into a fixed-order JSON array. The reply is read as an
 * UpdateLatLngResponse.
 */
public class UpdateLatLng extends WebServiceHttpClient {

    public UpdateLatLng(Context context) {
        super(context);
    }

    /**
     * offsetOrderer is the order number of the first location in this batch; JSONException comes
     * from JSONArray.put on a NaN or infinite double.
     */
    public void start(long driver_campaign_id, long session_id, List<Location> locations, int offsetOrderer, WebServiceHttpClientProtocol protocol) throws JSONException {
        addDataParam("driver_campaign_id", driver_campaign_id);
        addDataParam("session_id", session_id);
        // An empty locations list still sends "points" as an empty array.
        JSONArray points = new JSONArray();
        int i = 0;
        for (Location loc : locations) {
            // The eight fields are positional: latitude, longitude, speed, time, accuracy, order
            // number, bearing, altitude, so the order must not change. With offsetOrderer 10 and
            // three locations, the order numbers are 10, 11 and 12.
            JSONArray point = new JSONArray()
                    .put(loc.getLatitude())
                    .put(loc.getLongitude())
                    .put(loc.getSpeed())
                    .put(loc.getTime())
                    .put(loc.getAccuracy())
                    .put(offsetOrderer + (i++))
                    .put(loc.getBearing())
                    .put(loc.getAltitude());
            points.put(point);
        }
        addDataParam("points", points);
        super.start("update-Lat-Lng", protocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String method) {
        return UpdateLatLngResponse.class;
    }
}
