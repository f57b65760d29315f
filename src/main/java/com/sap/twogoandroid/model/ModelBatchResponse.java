/*
 * Wraps several ModelResponse objects so that one reply, whose result is a JSON array, is parsed
 * by each of them in turn. parseResult gives the array element at index i to the response at index
 * i, after first handing this batch's model to it. fillTemplates merges the templates of every
 * wrapped response into this one. Responses must be listed in the same order as the array elements
 * they are meant to parse.
 */
package com.sap.twogoandroid.model;

import android.support.annotation.NonNull;
import android.util.JsonReader;

import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ModelBatchResponse extends ModelResponse
{
    public final List<ModelResponse> responses;

    /**
     * Uses the model held by the global content provider.
     */
    public ModelBatchResponse(@NonNull List<ModelResponse> responses)
    {
        this(AppGlobal._contentProvider.getModel(), responses);
    }

    public ModelBatchResponse(@NonNull ModelResponse... responses)
    {
        this(AppGlobal._contentProvider.getModel(), responses);
    }

    public ModelBatchResponse(Model model, @NonNull List<ModelResponse> responses)
    {
        super(model);
        // The caller's list is stored as is, so addResponses appends to it and it must be mutable.
        this.responses = responses;
    }

    public ModelBatchResponse(Model model, @NonNull ModelResponse... responses)
    {
        super(model);
        // The varargs are copied into an ArrayList so that addResponses can append later.
        this.responses = new ArrayList<>(responses.length);

        for (ModelResponse response : responses)
        {
            this.responses.add(response);
        }
    }

    @Override
    protected void parseResult(JsonReader reader, Model model) throws IOException
    {
        // The array is only read when JSONHelper.readValue returns true.
        if (JSONHelper.readValue(reader))
        {
            reader.beginArray();
            int counter = 0;

            while (reader.hasNext())
            {
                // Elements are matched to responses by position, so the array must not have more
                // elements than responses, or get throws IndexOutOfBoundsException.
                ModelResponse response = responses.get(counter);
                // The model is transferred before parsing so the response parses against this
                // batch's model.
                response.transferModel(this);
                response.parseResponse(reader);
                counter++;
            }

            reader.endArray();
        }
    }

    public void addResponses(@NonNull ModelResponse... responses)
    {
        for (ModelResponse response : responses)
        {
            this.responses.add(response);
        }
    }

    @Override
    protected void fillTemplates() throws JSONException
    {
        for (ModelResponse response : responses)
        {
            mergeTemplates(response);
        }
    }
}
