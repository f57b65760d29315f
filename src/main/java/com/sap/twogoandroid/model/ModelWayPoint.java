/*
 * Holds one point on a route: coordinates, a time, address text and a Type separating origin,
 * destination, stop, implicit and explicit points. Points come from JSON through parse, from a
 * section stop through createModelWayPoint, or from callers setting fields; toJSON,
 * getAddressLabel and getLocation read them back. equals and hashCode compare only coordinates
 * truncated to five decimals. removeTooCloseWaypoints uses distance and Type to thin a list in
 * place.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model which represents a waypoint for a section.
 */
public class ModelWayPoint extends AbstractModelPersistentObject
{
    private static final long serialVersionUID = 1L;

    public enum Type
    {
        origin, destination, stop, implicit, explicit
    };

    /**
     * -1 marks coordinates and time as not yet set, although -1 is also a valid coordinate value.
     */
    public double latitude = -1;
    public double longitude = -1;
    public long at = -1;
    /**
     * New points count as implicit, so removeTooCloseWaypoints may drop them unless a caller
     * changes the type.
     */
    public Type type = Type.implicit;

    public String street = "";
    public String city = "";
    public String zipCity = "";
    public String comment = "";
    public String address = "";

    public C.TransportType transportType;

    /**
     * Reads only latitude, longitude and at; every other name is skipped. As a result, type stays
     * implicit and the address strings stay empty.
     */
    public static ModelWayPoint parse(JsonReader jsonReader, Model model) throws IOException
    {
        ModelWayPoint wayPoint = null;
        if (jsonReader != null)
        {
            Attribute att;
            wayPoint = new ModelWayPoint();
            jsonReader.beginObject();
            while (jsonReader.hasNext())
            {
                final String attName = jsonReader.nextName();
                att = AbstractModelPersistentObject.getAttribute(attName);

                switch (att)
                {
                case latitude:
                    wayPoint.latitude = JSONHelper.optDouble(jsonReader, null);
                    break;
                case longitude:
                    wayPoint.longitude = JSONHelper.optDouble(jsonReader, null);
                    break;
                case at:
                    wayPoint.at = Model.parseTime(jsonReader, true);
                    break;
                default:
                    jsonReader.skipValue();
                    break;
                }

            }
            jsonReader.endObject();
        }
        return wayPoint;
    }

    /**
     * Copies the stop's location and arrival time. A null stop gives null, and the address fields
     * keep their empty defaults.
     */
    public static ModelWayPoint createModelWayPoint(ModelSectionStop stop)
    {
        ModelWayPoint point = null;
        if (stop != null)
        {
            point = new ModelWayPoint();
            point.latitude = stop.location.latitude;
            point.longitude = stop.location.longitude;
            point.at = stop.arrivalTime;
        }
        return point;
    }

    /**
     * Writes the coordinates, street, city, address and the type's enum name under stopType. at,
     * zipCity, comment and transportType are left out.
     */
    public JSONObject toJSON() throws JSONException
    {
        JSONObject jsonPoint = new JSONObject();
        jsonPoint.put("latitude", this.latitude);
        jsonPoint.put("longitude", this.longitude);
        jsonPoint.put("street", this.street);
        jsonPoint.put("city", this.city);
        jsonPoint.put("address", this.address);
        jsonPoint.put("stopType", this.type.toString());
        return jsonPoint;
    }

    /**
     * Joins street and city with the separator, using only the non-empty ones, and falls back to
     * address when both are empty. With street Park Road, city Springfield and separator ", " the
     * label is Park Road, Springfield; with only city set it is Springfield.
     */
    public String getAddressLabel(String separatorString)
    {
        StringBuilder label = new StringBuilder();
        if (this.street != null && !"".equals(this.street))
        {
            label.append(this.street);
        }
        if (this.city != null && !"".equals(this.city))
        {
            if (label.length() > 0)
            {
                label.append(separatorString);
            }
            label.append(this.city);
        }
        if (label.length() == 0)
        {
            label.append(this.address);
        }

        return label.toString();
    }

    /**
     * Delegates to ModelLocation.distance on the raw, untruncated coordinates; otherWayPoint must
     * not be null.
     */
    public long distance(ModelWayPoint otherWayPoint)
    {
        return ModelLocation.distance(this.latitude, this.longitude, otherWayPoint.latitude, otherWayPoint.longitude);
    }

    public ModelLocation getLocation()
    {
        ModelLocation location = new ModelLocation();
        location.address = this.address;
        location.latitude = this.latitude;
        location.longitude = this.longitude;
        return location;
    }

    /**
     * Uses the same truncated coordinates as equals, so points that are equal always hash alike.
     * Type, time and address play no part.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;

        long temp;
        temp = Double.doubleToLongBits(getPrecisionOnSeveralMeters(latitude));
        result = (prime * result) + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(getPrecisionOnSeveralMeters(longitude));
        result = (prime * result) + (int) (temp ^ (temp >>> 32));

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = true;
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }

        ModelWayPoint other = (ModelWayPoint) obj;

        // Coordinates are compared after truncation, so points that differ only beyond the fifth
        // decimal count as equal.
        if (Double.doubleToLongBits(getPrecisionOnSeveralMeters(latitude)) != Double.doubleToLongBits(getPrecisionOnSeveralMeters(other.latitude)))
        {
            result = false;
        }
        else if (Double.doubleToLongBits(getPrecisionOnSeveralMeters(longitude)) != Double.doubleToLongBits(getPrecisionOnSeveralMeters(other.longitude)))
        {
            result = false;
        }

        return result;
    }

    /**
     * Cuts the value to five decimals by scaling by 100000 and casting to long, which truncates
     * toward zero. For example, 49.1234567 becomes 49.12345 and -8.1234567 becomes -8.12345. One
     * unit in the fifth decimal of a degree is about a meter of latitude.
     */
    public double getPrecisionOnSeveralMeters(double value)
    {
        final long factor = 100000;
        long unpreciseLongValue = (long) (value * factor);
        return ((double) unpreciseLongValue) / factor;
    }

    @Override
    public String toString()
    {
        return "[" + this.type + ":" + this.latitude + "," + this.longitude + "]";
    }

    /**
     * Walks the list while keeping a reference point. When the next point lies closer than
     * minDistance, one implicit point is marked for removal: the reference if it is implicit,
     * otherwise the new one; two non-implicit points are both kept. The loop stops before the last
     * element, so the final point is never checked or removed. Example with minDistance 50: A
     * origin, B implicit 10 from A, C implicit far away, D destination. B is marked, C becomes the
     * reference, and A, C, D remain.
     */
    public static void removeTooCloseWaypoints(List<ModelWayPoint> wayPoints, long minDistance)
    {
        ModelWayPoint lastWayPoint = null;
        List<Integer> obsoleteIndizes = new ArrayList<Integer>();

        // Only remember indizes for implicit waypoints that have to be
        // removed, in descending order
        for (int i = 0; i < wayPoints.size() - 1; i++)
        {
            ModelWayPoint wp = wayPoints.get(i);

            if (lastWayPoint == null)
            {
                // first one
                lastWayPoint = wp;
            }
            else if (lastWayPoint.distance(wp) < minDistance)
            {
                // sequence is too close -> kick one
                if (lastWayPoint.type == ModelWayPoint.Type.implicit)
                {
                    // remove last (replaced with new one)
                    obsoleteIndizes.add(0, i - 1);
                    // The new point becomes the reference in place of the dropped one. In the
                    // remove-new branch the reference is kept, so the following point is again
                    // measured from it.
                    lastWayPoint = wp;
                }
                else if (wp.type == ModelWayPoint.Type.implicit)
                {
                    // remove new
                    obsoleteIndizes.add(0, i);
                }
                else
                {
                    // two explicitly set waypoints too close to each other -> nothing to do...
                    lastWayPoint = wp;
                }
            }
            else
            {
                // far enough apart -> continue from this one
                lastWayPoint = wp;
            }
        }

        // remove those obsolete ones
        for (int objIdx : obsoleteIndizes)
        {
            // Indices were added at the front, so they run from high to low and each removal
            // leaves the smaller indices valid. objIdx is an int, so remove uses the index
            // overload, not removal by object.
            wayPoints.remove(objIdx);
        }
    }
}
