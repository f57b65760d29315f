/*
 * Fetches a route image for a list of waypoints from a map image web service, and derives a key
 * string for the same route. downloadMapRoute takes the height from a dimension resource and
 * builds the request URL with getRouteURL, using the credentials inherited from MapDownloader. It
 * then passes the URL to the data accessor's image download. Any exception from building the URL
 * or downloading is logged and turns into a null result.
 */
package com.sap.twogoandroid.misc;

import android.content.Context;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.model.ModelWayPoint;

import java.net.URLEncoder;
import java.util.List;

public class MapRouteDownloader extends MapDownloader {

    public static DrawableContainer downloadMapRoute(Context context, DataAccessor dataAccessor, List<ModelWayPoint> wayPoints, int widthInPixel, Integer color) {

        DrawableContainer result = null;

        try {
            int heightInPixel = context.getResources().getDimensionPixelSize(R.dimen.rideListMapHeightDimension);
            String route = getRouteURL(context, wayPoints, widthInPixel, heightInPixel);
            result = dataAccessor.downloadImage(route, null);
        }
        catch (Exception e) {
            Logger.e(MapRouteDownloader.class, "Error while downloading map tile.", e);
        }

        return result;
    }

    /**
     * Each coordinate is scaled by 10000 and truncated, so latitude 49.29345 gives lat0=492934.
     * Points that differ by less than that step give the same key. Height is not part of the key
     * because it always comes from the same resource.
     */
    public static String getRouteKey(List<ModelWayPoint> wayPoints, int widthInPixel) {
        StringBuilder result = new StringBuilder();

        result.append("/Route?");

        int ii=0;
        for(ModelWayPoint wayPoint : wayPoints) {
            result.append("lat").append(ii).append("=").append(convertCoordinate(wayPoint.latitude));
            result.append("&").append("lon").append(ii).append("=").append(convertCoordinate(wayPoint.longitude));
            ii++;
        }

        result.append("&widthInPixel=").append(widthInPixel);

        return result.toString();
    }

    private static int convertCoordinate(double coordiante)
    {
        return (int) (coordiante * 10000);
    }

    private static String getRouteURL(Context context, List<ModelWayPoint> wayPoints, int widthInPixel, int heightInPixel) throws Exception {

        StringBuilder result = new StringBuilder();

        result.append("https://image.maps.api.here.com/mia/1.6/routing");
        result.append("?app_id=").append(APP_ID);
        result.append("&app_code=").append(APP_CODE);
        result.append("&f=4");

        int ii=0;
        for(ModelWayPoint wayPoint : wayPoints) {

            // Each waypoint is sent twice: once as a routing point and once as a marker. The
            // marker value is a single encoded string of latitude,longitude;color;color;20;label.
            result.append("&waypoint").append(ii).append("=").append(URLEncoder.encode(Double.toString(wayPoint.latitude) + "," + Double.toString(wayPoint.longitude), "UTF-8"));
            result.append("&poix").append(ii).append("=");
            String label = Integer.toString(ii);
            // The first point gets the start title and the last gets the destination title, while
            // middle points show their index. A single waypoint gets the start title because that
            // test comes first.
            if(ii == 0) {
                label = context.getString(R.string.title_start);
            }
            else if (ii == wayPoints.size()-1) {
                label = context.getString(R.string.title_dest);
            }

            // Masking with 0xFFFFFF keeps the RGB bits and drops alpha, and %06X pads the result
            // to six hex digits, so 0xFF00A0E0 gives "00A0E0".
            result.append(URLEncoder.encode(Double.toString(wayPoint.latitude) + "," + Double.toString(wayPoint.longitude)
                    + ";" + String.format("%06X", (0xFFFFFF & context.getResources().getColor(R.color.primary_dark_map_route)))
                    + ";" + String.format("%06X", (0xFFFFFF & context.getResources().getColor(R.color.bright)))
                    + ";" + 20
                    + ";" + label , "UTF-8"));


            ii++;
        }

        result.append("&ppi=250");
        // The route line uses the same color as the marker, converted the same way.
        result.append("&lc=").append(String.format("%06X", (0xFFFFFF & context.getResources().getColor(R.color.primary_dark_map_route))));
        result.append("&lw=10");
        result.append("&w=").append(widthInPixel);
        result.append("&h=").append(heightInPixel);

        return result.toString();
    }
}
