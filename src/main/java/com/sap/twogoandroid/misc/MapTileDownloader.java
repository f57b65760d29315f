/*
 * Fetches a square map image centred on a coordinate at a given zoom level, and derives a key
 * string for the same view. downloadMapTile builds the URL with getTileURL and passes it to the
 * data accessor. Any exception is logged and yields null.
 */
package com.sap.twogoandroid.misc;

import android.content.Context;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.model.ModelPOI;

import java.net.URLEncoder;

public class MapTileDownloader extends MapDownloader {

    public static DrawableContainer downloadMapTile(Context context, DataAccessor dataAccessor, double latitdue, double longitude, int zoomlevl, int widthInPixel, Integer markerResId) {

        DrawableContainer result = null;

        try {
            String tile = getTileURL(latitdue, longitude, zoomlevl, widthInPixel);
            result = dataAccessor.downloadImage(tile, null);
        }
        catch (Exception e) {
            Logger.e(MapTileDownloader.class, "Error while downloading map tile.", e);
        }

        return result;
    }

    /**
     * Coordinates are scaled by 10000 and cast, which truncates toward zero, so -8.12345 gives
     * -81234. Positions inside the same step share a key.
     */
    public static String getTileKey(ModelPOI position, int zoomLevel, int sizeInPixel) {
        return "/POI?zoomLevel=" + zoomLevel + "&latitude=" + convertCoordinate(position.location.latitude) + "&longitude=" + convertCoordinate(position.location.longitude) + "&size=" + sizeInPixel;
    }

    private static int convertCoordinate(double coordiante)
    {
        return (int) (coordiante * 10000);
    }

    private static String getTileURL(double latitdue, double longitude, int zoomlevel, int sizeInPixel) throws Exception {

        StringBuilder result = new StringBuilder();

        result.append("https://image.maps.api.here.com/mia/1.6/mapview");
        result.append("?app_id=").append(APP_ID);
        result.append("&app_code=").append(APP_CODE);
        result.append("&f=4");
        result.append("&c=");

        // Latitude and longitude travel as one encoded "lat,lon" value for the centre parameter.
        result.append(URLEncoder.encode(Double.toString(latitdue) + "," + Double.toString(longitude), "UTF-8"));
        result.append("&ppi=250");
        result.append("&z=").append(zoomlevel);
        result.append("&w=").append(sizeInPixel);
        // Width and height both come from the one size value, which keeps the image square.
        result.append("&h=").append(sizeInPixel);

        return result.toString();
    }
}
