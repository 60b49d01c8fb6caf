/*
 * Flattens a Location into a new HashMap of seven named values: latitude, longitude and altitude
 * as Double, accuracy, speed and bearing as Float, and the fix time as Long milliseconds since the
 * epoch. Callers may change the map freely.
 */
package net.sollero.polimirun.model;

import android.content.Context;
import android.location.Location;

import java.util.HashMap;
import java.util.Map;

/**
 * The form in which a GPS fix is stored and sent to the server.
 */
public class LocationModel {

    public static Map<String, Object> locationToMap(Location location, Context context) {
        Map<String, Object> map = new HashMap<>();
        map.put("latitude", location.getLatitude());
        map.put("longitude", location.getLongitude());
        map.put("altitude", location.getAltitude());
        map.put("accuracy", location.getAccuracy());
        map.put("speed", location.getSpeed());
        map.put("bearing", location.getBearing());
        map.put("time", location.getTime());
        return map;
    }
}
