/*
 * Turns a Serializable object graph into a byte array with ObjectOutputStream and rebuilds it with
 * ObjectInputStream, so bytes from serialize can be handed to deserialize as long as the same
 * classes are loadable.
 */
package com.sap.android.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization to and from byte arrays. Failures are thrown as RuntimeException.
 */
public class Serializer
{
    public static byte[] serialize(Serializable object)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bytes);
            os.writeObject(object);
            // Closing flushes the object stream's internal buffer into the byte array, so it has
            // to happen before toByteArray.
            os.close();
            return bytes.toByteArray();
        }
        catch(IOException e)
        {
            throw new RuntimeException("Cannot serialize " + object.getClass().getName(), e);
        }
    }

    /**
     * Returns null for null data.
     */
    public static Object deserialize(byte[] data)
    {
        if(data == null)
        {
            return null;
        }
        try
        {
            // The constructor already reads the stream header, so a too-short or foreign array
            // fails here with an IOException.
            ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data));
            try
            {
                return is.readObject();
            }
            finally
            {
                is.close();
            }
        }
        catch(IOException | ClassNotFoundException e)
        {
            throw new RuntimeException("Cannot deserialize object.", e);
        }
    }
}
