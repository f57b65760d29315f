/*
 * Builds the rows of a trip detail list, for subclasses to hand to IntentDetailsListAdapter. Each
 * row is a SparseArray<Object>: its COMMON_TYPE entry names the ItemType, and its other
 * DataFieldName entries hold what the adapter draws. createSection makes a base map with the
 * section, an optional trip and a color. The section-bound factories clone that base and overwrite
 * COMMON_TYPE, so each such row carries the same section data. The add methods append rows to a
 * group's mData in order, putting a divider before each content row. The car, user and billing
 * methods add nothing on null input.
 */
package com.sap.twogoandroid.activities;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.sap.android.util.misc.CalendarUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.model.ModelBilling;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelMatchFinderProposal;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelSection;
import com.sap.twogoandroid.model.ModelTrip;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.widget.IntentDetailsListAdapter;

import java.util.List;

public abstract class AbstractTripDetailsActivity extends TwoGoMapActivity
{
	// ============================================================================================
	// default implementation
	// ============================================================================================

	protected AbstractTripDetailsActivity()
	{
		super();
	}

	protected AbstractTripDetailsActivity(boolean doLogin, boolean logoutControl)
	{
		super(doLogin, logoutControl);
	}

	// ============================================================================================
	// helper methods
	// ============================================================================================

	public final Integer getColor(ModelSection section)
	{
		// The result is boxed so a missing section gives null instead of a color. createSection
		// then leaves the COLOR key unset.
		return section == null ? null : getResources().getColor(section.getColorResId());
	}

	protected final long getTransferTime(ModelSection sectionA, ModelSection sectionB)
	{
		// Gives the minutes between arriving with section A and departing with section B, as
		// CalendarUtil computes them from B's departure and A's arrival. It gives 0 when either
		// section is missing.
		return sectionA == null || sectionB == null ? 0 : CalendarUtil.getTimeDifferenceInMin(sectionB.departureTime,
				sectionA.arrivalTime);
	}

	protected final void addCarSection(IntentDetailsListAdapter.Group group, SparseArray<Object> matchingSectionInput,
			ModelCar car)
	{
		// A null car adds no rows, not even the divider.
		if (car != null)
		{
			// create the car divider
			group.mData.add(createSectionDivider(matchingSectionInput));

			// add car information
			ContentProvider cp = AppGlobal._contentProvider;
			// Uses the same intentDetailsImageWidth dimension that addUserSection uses for user
			// pictures.
			int carPictureSize = getResources().getDimensionPixelSize(R.dimen.intentDetailsImageWidth);
			Drawable carImage = cp.getCarImage(mThis, car, carPictureSize, null);

			group.mData.add(createSectionCar(car, carImage));
		}
	}

	protected final void addUserSections(IntentDetailsListAdapter.Group group, SparseArray<Object> matchingSectionInput,
			List<ModelUser> userEntities, int tripPassengerTotalCount, C.ROLE role, int headerResId,
			int headerMultipleResId)
	{
		// The list must be non-null. An empty list adds neither divider nor header. Otherwise the
		// rows are one divider, one header, then for each user the rows from addUserSection.
		if (!userEntities.isEmpty())
		{
			// create the passenger divider
			group.mData.add(createSectionDivider(matchingSectionInput));

			// add the user header
			int userEntityCount = userEntities.size();
			// Several users get the plural header with two arguments, the count and the trip
			// total: for 3 users of 4 passengers, headerMultipleResId is formatted with (3, 4). A
			// single user gets only the total, formatted into headerResId.
			if (userEntityCount > 1)
			{
				group.mData.add(createSectionHeader(matchingSectionInput, headerMultipleResId, userEntityCount,
						tripPassengerTotalCount));
			}
			else
			{
				group.mData
						.add(createSectionHeader(matchingSectionInput, headerResId, tripPassengerTotalCount));
			}

			// prepare fair share passenger text
			String fairSharePassengerText = getString(R.string.intent_details_fair_share_for_passenger);

			// add all the user related sections
			for (ModelUser userEntity : userEntities)
			{
				// The fair-share template is read once and formatted for each user with the first
				// name, so each billing row names its own passenger.
				addUserSection(group, matchingSectionInput, userEntity, role,
						String.format(fairSharePassengerText, userEntity.firstName));
			}
		}
	}

	protected final void addUserSection(IntentDetailsListAdapter.Group group, SparseArray<Object> matchingSectionInput,
			ModelUser userEntity, C.ROLE role, String fairSharePassengerText)
	{
		// For each user, in order: a divider, the user row with picture and role, then a divider
		// and billing row only when the user has billing data.
		if (userEntity != null)
		{
			// create the passenger divider
			group.mData.add(createSectionDivider(matchingSectionInput));

			// load drawable through content provider
			ContentProvider cp = AppGlobal._contentProvider;
			final int userImageWidth = getResources().getDimensionPixelSize(
					R.dimen.intentDetailsImageWidth);
			// If the provider returns no picture, createSectionUser leaves out the IMAGE key.
			Drawable userDrawable = cp.getUserImage(mThis, userEntity, userImageWidth, null,
					null);

			group.mData.add(createSectionUser(userEntity, userDrawable, role));

			addBillingSection(group, matchingSectionInput, userEntity.billing, fairSharePassengerText);
		}
	}

	protected final void addBillingSection(IntentDetailsListAdapter.Group group,
			SparseArray<Object> matchingSectionInput, ModelBilling billing, String billingText)
	{
		if (billing != null)
		{
			// create the passenger divider
			group.mData.add(createSectionDivider(matchingSectionInput));

			group.mData.add(createSectionBilling(billing, billingText));
		}
	}

	/**
	 * Built from an empty map rather than a clone of matchingSectionInput. A billing row therefore
	 * carries no section, trip or color, only the billing object and its text.
	 */
	protected final SparseArray<Object> createSectionBilling(ModelBilling billing, String billingText)
	{
		SparseArray<Object> sectionBilling = new SparseArray<>();

		// information required to render the view properly (key 1: content type)
		sectionBilling.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.SECTION_COST);

		// information required to render the content of the view
		sectionBilling.put(IntentDetailsListAdapter.DataFieldName.BILLING, billing);
		sectionBilling.put(IntentDetailsListAdapter.DataFieldName.TEXT_STRING, billingText);

		return sectionBilling;
	}

	/**
	 * Without parameters the resource text is used as is and never passed through String.format,
	 * so it may contain a literal percent sign. With parameters it must be a valid format string.
	 */
	protected final SparseArray<Object> createSectionHeader(SparseArray<Object> matchingSectionInput, int resId,
			Object... parameters)
	{
		// get the text out of the resId
		String text = getString(resId);

		// apply the parameters if applicable
		if (parameters != null && parameters.length > 0)
		{
			text = String.format(text, parameters);
		}

		return createSectionHeader(matchingSectionInput, text);
	}

	/**
	 * Cloning gives the header the section, trip and color entries while the shared input keeps
	 * its own COMMON_TYPE. SparseArray.clone is shallow, so the section and trip objects are
	 * shared, not copied.
	 */
	protected final SparseArray<Object> createSectionHeader(SparseArray<Object> matchingSectionInput, String text)
	{
		// clone the input
		SparseArray<Object> headerSection = matchingSectionInput.clone();

		// information required to render the view properly
		headerSection.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.SECTION_HEADER);

		// information required to render the content of the view
		headerSection.put(IntentDetailsListAdapter.DataFieldName.TEXT_STRING, text);

		return headerSection;
	}

	protected final SparseArray<Object> createSectionCar(ModelCar car, Drawable drawable)
	{
		SparseArray<Object> carSection = new SparseArray<>();

		// information required to render the view properly
		carSection.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.SECTION_CAR);

		// information required to render the content of the view
		carSection.put(IntentDetailsListAdapter.DataFieldName.CAR, car);
		// IMAGE is put only for a non-null drawable, so the adapter finds the key absent rather
		// than mapped to null.
		if (drawable != null)
		{
			carSection.put(IntentDetailsListAdapter.DataFieldName.IMAGE, drawable);
		}

		return carSection;
	}

	protected final SparseArray<Object> createSectionUser(ModelUser userEntity, Drawable drawable, C.ROLE role)
	{
		SparseArray<Object> userSection = new SparseArray<>();

		// information required to render the view properly
		userSection.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.SECTION_USER);

		// information required to render the content of the view
		userSection.put(IntentDetailsListAdapter.DataFieldName.USER, userEntity);
		// User rows follow the same rule: without a drawable there is no IMAGE entry.
		if (drawable != null)
		{
			userSection.put(IntentDetailsListAdapter.DataFieldName.IMAGE, drawable);
		}
		userSection.put(IntentDetailsListAdapter.DataFieldName.ROLE, role);

		return userSection;
	}

	/**
	 * Section dividers are clones of the base map, unlike createDivider, so they keep the section,
	 * trip and color of the section they belong to.
	 */
	protected final SparseArray<Object> createSectionDivider(SparseArray<Object> matchingSectionInput)
	{
		// clone the input
		SparseArray<Object> dividerSection = matchingSectionInput.clone();

		// information required to render the view properly
		dividerSection.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.SECTION_DIVIDER);

		return dividerSection;
	}

	protected final SparseArray<Object> createSectionDepartureTimeLocation(SparseArray<Object> matchingSectionInput)
	{
		// clone the input
		SparseArray<Object> timeLocationSection = matchingSectionInput.clone();

		timeLocationSection.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.SECTION_TIME_LOCATION_DEPARTURE);

		return timeLocationSection;
	}

	protected final SparseArray<Object> createSectionArrivalTimeLocation(SparseArray<Object> matchingSectionInput)
	{
		// determine if we need to show a arrival time/location section while taking into account that some sources
		// don't include the arrival time which isn't known right from the start
		Boolean hideArrivalTimeLocationSection = (Boolean) matchingSectionInput.get(IntentDetailsListAdapter.DataFieldName.SECTION_HIDE_ARRIVAL);
		ModelSection sectionEntity = (ModelSection) matchingSectionInput.get(IntentDetailsListAdapter.DataFieldName.SECTION_OBJECT);
		// Returns null, and no arrival row, when SECTION_HIDE_ARRIVAL is true or the section's
		// arrivalTime is 0 or less. A missing flag counts as false. For example, an absent flag
		// with arrivalTime 0 gives null, so callers must check before adding. SECTION_OBJECT must
		// hold a non-null ModelSection, since its arrivalTime is always read.
		if ((hideArrivalTimeLocationSection == null || !hideArrivalTimeLocationSection)
				&& sectionEntity.arrivalTime > 0)
		{
			// clone the input
			SparseArray<Object> timeLocationSection = matchingSectionInput.clone();

			timeLocationSection.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.SECTION_TIME_LOCATION_ARRIVAL);

			return timeLocationSection;
		}

		return null;
	}

	protected final SparseArray<Object> createSectionAddress(SparseArray<Object> matchingSectionInput)
	{
		// clone the input
		SparseArray<Object> addressSection = matchingSectionInput.clone();

		addressSection.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.SECTION_ADDRESS);

		return addressSection;
	}

	/**
	 * A standalone row holding two colors: the previous section's under CONNECTOR_PREVIOUS_COLOR
	 * and the current one under COLOR.
	 */
	protected final SparseArray<Object> createConnector(int previousColor, int color)
	{
		SparseArray<Object> connectorSection = new SparseArray<>();

		connectorSection.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.CONNECTOR);

		// information required to render the view properly
		connectorSection.put(IntentDetailsListAdapter.DataFieldName.CONNECTOR_PREVIOUS_COLOR, previousColor);
		connectorSection.put(IntentDetailsListAdapter.DataFieldName.COLOR, color);

		return connectorSection;
	}

	/**
	 * COMMON_TYPE starts as -1 because this base map is not itself a row; each factory that clones
	 * it overwrites the type. COLOR is stored as a plain int and only when a color is given, so
	 * getColor(null) leads to no COLOR key.
	 */
	protected final SparseArray<Object> createSection(ModelSection section, ModelTrip trip, Integer color)
	{
		// build the base item
		SparseArray<Object> matchingSectionInput = new SparseArray<>();

		// add the basic information
		matchingSectionInput.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, -1);
		matchingSectionInput.put(IntentDetailsListAdapter.DataFieldName.SECTION_OBJECT, section);
		if (trip != null)
		{
			matchingSectionInput.put(IntentDetailsListAdapter.DataFieldName.TRIP_OBJECT, trip);
		}

		// add color when required
		if (color != null)
		{
			matchingSectionInput.put(IntentDetailsListAdapter.DataFieldName.COLOR, color.intValue());
		}

		return matchingSectionInput;
	}

	/**
	 * Proposal and transit rows stand alone rather than being cloned from a section base, and they
	 * hold only their model objects.
	 */
	protected final SparseArray<Object> createTwoGoMatchFinderProposal(ModelMatchFinderProposal matchFinderProposal,
			ModelRideIntent rideIntent)
	{
		SparseArray<Object> rideProposalIntent = new SparseArray<>();

		// add the basic information
		rideProposalIntent.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.MATCH_FINDER_TWOGO);
		rideProposalIntent.put(IntentDetailsListAdapter.DataFieldName.MATCH_FINDER_PROPOSAL, matchFinderProposal);
		rideProposalIntent.put(IntentDetailsListAdapter.DataFieldName.RIDE_INTENT, rideIntent);

		return rideProposalIntent;
	}

	protected final SparseArray<Object> createTransitRoutingTrip(ModelTrip trip)
	{
		SparseArray<Object> rideProposalIntent = new SparseArray<>();

		// add the basic information
		rideProposalIntent.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.TRANSIT_ROUTING_TRIP);
		rideProposalIntent.put(IntentDetailsListAdapter.DataFieldName.TRIP_OBJECT, trip);

		return rideProposalIntent;
	}

	/**
	 * numericResId is stored unresolved under the COLOR key. createHeader and createText do the
	 * same, while resolving their text at once through getString.
	 */
	protected final SparseArray<Object> createStartEnd(int numericResId)
	{
		SparseArray<Object> startEndSection = new SparseArray<>();

		startEndSection.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.START_END);

		// information required to render the view properly
		startEndSection.put(IntentDetailsListAdapter.DataFieldName.COLOR, numericResId);

		return startEndSection;
	}

	protected final SparseArray<Object> createHeader(int numericResId, int textResId)
	{
		SparseArray<Object> headerSection = new SparseArray<>();

		headerSection.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.HEADER);

		// information required to render the view properly
		headerSection.put(IntentDetailsListAdapter.DataFieldName.COLOR, numericResId);
		headerSection.put(IntentDetailsListAdapter.DataFieldName.TEXT_STRING, getString(textResId));

		return headerSection;
	}

	protected final SparseArray<Object> createText(int numericResId, int textResId)
	{
		SparseArray<Object> textSection = new SparseArray<>();

		textSection.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.TEXT);

		// information required to render the view properly
		textSection.put(IntentDetailsListAdapter.DataFieldName.COLOR, numericResId);
		textSection.put(IntentDetailsListAdapter.DataFieldName.TEXT_STRING, getString(textResId));

		return textSection;
	}

	/**
	 * A plain divider holding nothing but its type, with no section, trip or color entries.
	 */
	protected final SparseArray<Object> createDivider()
	{
		SparseArray<Object> dividerSection = new SparseArray<>();

		dividerSection.put(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE, IntentDetailsListAdapter.ItemType.DIVIDER);

		return dividerSection;
	}

}
