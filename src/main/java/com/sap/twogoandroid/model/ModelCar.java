/*
 * Reads one car object from a streaming JsonReader into public fields. Each key becomes an
 * Attribute through getAttribute and is switched on, and keys without a case are skipped. Once
 * every key is read, isOwnCar is set by looking the car up in the model's own cars; this works
 * because equals compares only class and id. getDisplayName builds the label shown for a car, and
 * compareTo puts a default car ahead of the others, then orders by plate.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelCar extends AbstractModelPersistentObject implements Comparable<ModelCar> {

    public enum COLOR {
        UNKNOWN,
        BLACK,
        WHITE,
        GREY,
        SILVER,
        BROWN,
        RED,
        DARK_RED,
        DARK_BLUE,
        BLUE,
        DARK_GREEN,
        GREEN,
        LIGHT_YELLOW,
        YELLOW,
        PURPLE
    }

    static {
        // Runs once when the class is first initialised and registers ModelCar under the name
        // "Car" with the attributes it carries.
        initTemplate(ModelCar.class, "Car", Attribute.id, Attribute.plate, Attribute.description, Attribute.displayName, Attribute.freeSeats, Attribute.imageURL, Attribute.defaultCar, Attribute.isTemporary);
    }

    private static final long serialVersionUID = 1L;
    
    public String licensePlate;
    public String description;
    public String imageURL;
    public int freeSeats;
    public boolean defaultCar;

    public boolean isTemporary;
    public boolean isOwnCar;

    private String displayName;

    /**
     * Returns null when jr is null. Otherwise the reader must sit at the start of an object, which
     * is read through to its closing brace.
     */
    public static ModelCar parse(JsonReader jr, Model model) throws IOException {
        ModelCar result = null;
        if (jr != null) {
            result = new ModelCar();

            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                Attribute attribute = getAttribute(key);

                switch (attribute) {
                    case id:
                        result.id = JSONHelper.optLong(jr, -1);
                        break;
                    case plate:
                        result.licensePlate = JSONHelper.optString(jr, null);
                        break;
                    case description:
                        result.description = JSONHelper.optString(jr, null);
                        break;
                    case displayName:
                        result.displayName = JSONHelper.optString(jr, null);
                        break;
                    case freeSeats:
                        result.freeSeats = JSONHelper.optInt(jr, null);
                        break;
                    case imageURL:
                        result.imageURL = JSONHelper.optString(jr, null);
                        break;
                    case defaultCar:
                        // Passes true as the fallback, while isTemporary below passes false.
                        result.defaultCar = JSONHelper.optBoolean(jr, true);
                        break;
                    case isTemporary:
                        result.isTemporary = JSONHelper.optBoolean(jr, false);
                        break;

                    default:
                        jr.skipValue();
                        break;
                }
            }
            // isOwnCar is not sent by the server; derived from the model's own cars
            result.isOwnCar = (model != null) && model.cars.contains(result);

            // The own-car check sits after the loop because the id key may come after other keys,
            // and contains needs the final id.
            jr.endObject();
        }

        return result;
    }

    public boolean hasOwnImage() {
        // False when there is no image URL, and also when urlContainsParameterValues matches the
        // URL against "logonName" and "DefaultCar".
        return imageURL != null && !urlContainsParameterValues(imageURL, "logonName", "DefaultCar");
    }

    /**
     * A displayName from the server wins. Otherwise plate and description are joined when both
     * exist and differ: plate "AB 123" with description "Blue van" gives "AB 123 | Blue van". An
     * equal plate and description give the description once, and with neither set the result is
     * null.
     */
    public String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }

        if (description != null && licensePlate != null && !description.equals(licensePlate)) {
            return licensePlate + " | " + description;
        }

        if (description != null) {
            return description;
        }

        return licensePlate;
    }

    public void log() {
        Logger.d(getClass(), toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
            sb.append("ModelCar{");
                sb.append("licensePlate='").append(licensePlate).append('\'');
                sb.append(", description='").append(description).append('\'');
                sb.append(", imageURL='").append(imageURL).append('\'');
                sb.append(", freeSeats=").append(freeSeats);
                sb.append(", defaultCar=").append(defaultCar);
                sb.append(", isTemporary=").append(isTemporary);
                sb.append(", isOwnCar=").append(isOwnCar);
            sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object object) {
        // Cars are equal when they have the same exact class and the same id, whatever their plate
        // or seats. The own-car lookup in parse depends on this.
        return (object != null) && (object.getClass() == getClass()) && (id == ((ModelCar) object).id);
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    @Override
    public int compareTo(ModelCar other) {
        // A default car sorts before a non-default one (true against false gives -1). Cars with
        // the same flag are ordered by plate through the inherited compareTo helper.
        if (defaultCar == other.defaultCar) {
            return compareTo(licensePlate, other.licensePlate);
        }
        return defaultCar ? -1 : 1;
    }
}
