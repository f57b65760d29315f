/*
 * Turns one JSON vehicle object into public fields and converts car-type vehicles into a ModelCar.
 * A static block first hands the base class the type label and attribute list. Parsing and
 * conversion are independent; toCar reads only what parse or a caller has filled in.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;

/**
 * A model which represents a vehicle.
 */
public class ModelVehicle extends AbstractModelPersistentObject
{
    private static final long serialVersionUID = 1L;
    public long id;
    public String line;
    public String name;
    public String sign;
    public C.VehicleType type;
    public int seats;
    /**
     * Boxed so that an absent provider can stay null; parse passes null as the fallback.
     */
    public Long providerid;
    public String imageURL;

    /**
     * Runs once at class load and passes the base class the label Vehicle plus the eight
     * attributes that the cases in parse handle.
     */
    static
    {
        AbstractModelPersistentObject.initTemplate(ModelVehicle.class, "Vehicle", new Attribute[] { Attribute.id,
                Attribute.name,
                Attribute.line,
                Attribute.sign,
                Attribute.type,
                Attribute.seats,
                Attribute.providerid,
                Attribute.imageURL
                });
    }

    /**
     * A null reader gives null; otherwise one whole object is read and unhandled names are
     * skipped. The helpers get -1 as the fallback for id, 0 for seats and null for strings and
     * providerid. Names absent from the object leave Java defaults.
     */
    public static ModelVehicle parse(JsonReader jsonReader, Model model) throws IOException
    {
        ModelVehicle vehicle = null;
        if (jsonReader != null)
        {
            Attribute att;
            vehicle = new ModelVehicle();
            jsonReader.beginObject();
            while (jsonReader.hasNext())
            {
                final String attName = jsonReader.nextName();
                att = AbstractModelPersistentObject.getAttribute(attName);

                switch (att)
                {
                case id:
                    vehicle.id = JSONHelper.optLong(jsonReader, -1L);
                    break;
                case name:
                    vehicle.name = JSONHelper.optString(jsonReader, null);
                    break;
                case line:
                    vehicle.line = JSONHelper.optString(jsonReader, null);
                    break;
                case sign:
                    vehicle.sign = JSONHelper.optString(jsonReader, null);
                    break;
                case type:
                    vehicle.type = C.getEnumValue(C.VehicleType.class, jsonReader);
                    break;
                case seats:
                    vehicle.seats = JSONHelper.optInt(jsonReader, 0);
                    break;
                case providerid:
                    vehicle.providerid = JSONHelper.optLong(jsonReader, null);
                    break;
                case imageURL:
                    vehicle.imageURL = JSONHelper.optString(jsonReader, null);
                    break;
                default:
                    jsonReader.skipValue();
                    break;
                }
            }
            jsonReader.endObject();
        }
        return vehicle;
    }

    /**
     * Only a car-type vehicle yields a ModelCar; any other type, or a null type, gives null. name
     * becomes the description, sign the license plate and seats the free seats. line and
     * providerid are not carried over.
     */
    public ModelCar toCar()
    {
        ModelCar car = null;
        if (this.type == C.VehicleType.car)
        {
            car = new ModelCar();
            car.id = this.id;
            car.description = this.name;
            car.licensePlate = this.sign;
            car.freeSeats = this.seats;
            car.imageURL = this.imageURL;
        }
        return car;
    }
}
