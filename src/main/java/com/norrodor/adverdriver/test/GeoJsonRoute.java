/*
 * Builds a test route of Android Location fixes from a GeoJSON raw resource, and computes bounding
 * boxes for coordinate lists. parsing reads the resource through getFileContentByResource and
 * readTextFile, then turns each point of the first feature into a Location that faces away from
 * the previous fix. The LatLng bounding-box overload copies points into [lat, lng] pairs and
 * delegates to the array overload.
 */
package com.norrodor.adverdriver.test;

import android.content.Context;
import android.location.Location;

import com.norrodor.adverdriver.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonRoute {

    /**
     * Returns one Location per coordinate, in file order; malformed JSON or a missing key throws
     * JSONException.
     */
    public static List<Location> parsing(Context context, String provider) throws IOException, JSONException {
        String source = getFileContentByResource(context, R.raw.test_route4);
        JSONObject root = new JSONObject(source);
        // Only the first feature is read, and GeoJSON stores each position as [longitude,
        // latitude], hence index 1 for latitude below.
        JSONArray coordinatesArray = root
                .getJSONArray("features")
                .getJSONObject(0)
                .getJSONObject("geometry")
                .getJSONArray("coordinates");
        List<Location> result = new ArrayList<Location>(coordinatesArray.length());
        for (int i = 0; i < coordinatesArray.length(); i++) {
            JSONArray latLng = coordinatesArray.getJSONArray(i);

            Location location = new Location(provider);
            location.setLatitude(latLng.getDouble(1));
            location.setLongitude(latLng.getDouble(0));
            location.setSpeed(i > 10 ? 21 : 0);
            location.setAccuracy(i > 5 ? 10 : 150);
            location.setSpeed(21);
            location.setAccuracy(10);
            // Speed ends as 21 km/h converted to metres per second, 21 / 3.6 ≈ 5.83 m/s, and
            // accuracy ends at 10.
            location.setSpeed(location.getSpeed() / 3.6f);
            // bearing
            if (i > 0) {
                Location last = result.get(i - 1);
                float bearing = last.bearingTo(location);
                location.setBearing(bearing);
            }
            result.add(location);
        }

        return result;
    }

    public static String getFileContentByResource(Context context, int resId) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(resId);

        return readTextFile(inputStream);
    }

    public static String readTextFile(java.io.InputStream inputStream) {
        java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
        }
        // Decodes the gathered bytes with the platform default charset.
        return outputStream.toString();
    }

    public static double[][] getPolygonBoundingBox(List<LatLng> latLngPolygon) {
        double latLngArray[][] = new double[latLngPolygon.size()][2];
        for (int i = 0; i < latLngArray.length; i++) {
            latLngArray[i] = new double[]{latLngPolygon.get(i).latitude, latLngPolygon.get(i).longitude};
        }

        return getPolygonBoundingBox(latLngArray, false);
    }

    /**
     * isLngLat picks the axis order of each pair; the result is {{minLat, minLng}, {maxLat,
     * maxLng}}, so points (1,5) and (3,2) give {{1,2},{3,5}}.
     */
    public static double[][] getPolygonBoundingBox(double[][] latLngPolygon, boolean isLngLat) {
        Double minLat = null, maxLat = null, minLng = null, maxLng = null;
        for (double[] latLng : latLngPolygon) {
            double 
                    lat = latLng[isLngLat ? 1 : 0],
                    lng = latLng[isLngLat ? 0 : 1];

            if (minLat == null || lat < minLat) minLat = lat;
            if (minLng == null || lng < minLng) minLng = lng;
            if (maxLat == null || lat > maxLat) maxLat = lat;
            if (maxLng == null || lng > maxLng) maxLng = lng;
        }

        return new double[][] {{minLat, minLng}, {maxLat, maxLng}};
    }

}
