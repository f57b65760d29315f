/*
 * Parses a JSON object whose every key maps to an array of proposals, storing each array in
 * proposalMap under its key name.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ModelMatchFinderProposals extends AbstractModelPersistentObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Each list is produced through JSONHelper with null as the fallback, so an entry may be null.
	 * A repeated key replaces the earlier list.
	 */
	public HashMap<String, ArrayList<ModelMatchFinderProposal>> proposalMap = new HashMap<String, ArrayList<ModelMatchFinderProposal>>();

	public static ModelMatchFinderProposals parse(JsonReader reader, Model model) throws IOException {
		if (reader == null) {
			return null;
		} else {
			ModelMatchFinderProposals result = new ModelMatchFinderProposals();
			reader.beginObject();
			
			while (reader.hasNext()) {
				String name = reader.nextName();
				ArrayList<ModelMatchFinderProposal> proposalList = JSONHelper.optJSONArray(reader, model, ModelMatchFinderProposal.class, null);
				result.proposalMap.put(name, proposalList);
			}

			reader.endObject();
			return result;
		}
	}

}
