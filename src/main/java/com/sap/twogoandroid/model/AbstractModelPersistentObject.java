/*
 * Base class for persistent model objects. Each instance carries a stored id, a random GUID and a
 * creation marker. The Attribute enum maps JSON attribute names to constants; constants built with
 * a class argument mark nested values handled by that model class. Subclasses register named
 * attribute lists per class in a static registry through initTemplate. addTemplate and
 * addAllTemplates later copy those lists into a ModelResponse, following nested classes
 * recursively. Equality is by exact class and stored id, and static helpers give null-safe equals
 * and compare plus URL query matching.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.misc.Misc;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * The abstract base class for all persistent model objects
 * (intents, sections, POIs, etc.)
 */
public abstract class AbstractModelPersistentObject implements Serializable {


	private static final long serialVersionUID = 1;
	
	/**
	 * Identifier of the object; -1 denotes an
	 * object that has not been stored yet
	 * 
	 * @see isVirtual()
	 */
	public long id=-1;

	/**
	 * Generated afresh for every constructed instance; equals and hashCode below do not use it, so
	 * two objects with the same id are equal even though their GUIDs differ.
	 */
	public final String GUID = UUID.randomUUID().toString();
				
	/**
	 * Call stack of the object's creation, recorded
	 * only when running in a test
	 */
	public final String creationMarker;
	
	/**
	 * Outer key is the model class name from initTemplate, inner key the template name; both
	 * levels are concurrent maps, so registration and reading may happen on different threads.
	 */
	private static final Map<String,Map<String,Attribute[]>> TEMPLATES = new ConcurrentHashMap<String,Map<String,Attribute[]>>();

	/**
	 * Filled once by the static block below and only read afterwards; keys are getName() values,
	 * so defaultValue is found under "default", not "defaultValue".
	 */
	private static final Map<String,Attribute> ATTRIBUTE_MAP = new HashMap<String,Attribute>();
	
	static {
		// Every enum constant, UNKNOWN included, is registered here, so a lookup of "UNKNOWN"
		// resolves to that constant too.
		Attribute[] attributes=Attribute.values();
		for(Attribute attribute: attributes) {
			ATTRIBUTE_MAP.put(attribute.getName(),attribute);
		}
	}
	
	/**
	 * A constant's own name is its wire name unless the constructor supplies one; constants with a
	 * class argument denote nested objects of that model class.
	 */
	public enum Attribute {
		
		id, modified, subject, earliestDeparture, latestArrival,
			setting(ModelRideIntentSettings.class), inviteUrl, invitees, continuouslySuccessor,
			origin(ModelPOI.class), destination(ModelPOI.class), route, recurringIntentId,
			rrule, externalUserId, campaignId, trip(ModelTrip.class),
			singleDriverSection, startInterval, endInterval, realtimePosCreated,
			sequenceLen, sequenceNr,
			sequenceId, fullyMatched, matched, descriptionText, actionText, distanceInMeter,
			durationInSeconds, body, url, signup, login, deviceId, deviceType, log,
			feedname, providername, providerurl, providerlogourl,
			licensename, licenseurl, departure, arrival, transfers, driverIDs,
			sections(ModelSection.class), initiatorAction, initiatorObjectId,
			message, plainTextMessage, language, channel,
			startDate, expirationDate, read, type, members, variableType,
			meta(ModelIntentSequence.class), eventLogo, line, sign,
			seats, providerid, role, acceptedHabit, acceptedGender,
			maxFreeSeats, maxDetourInMinutes, minShareDurationInPercentage,
			anyRoute, acceptsPayment, claimPayment, lightSequence, observeIntents,
			saveRecentLocations, matchingGroups, car(ModelCar.class), businessTrip, poolCarRequest, plate, description, displayName,
			freeSeats, sharedDuration, detour, imageURL, defaultCar,
			isTemporary, isPOI, shortName, location(ModelLocation.class),
			NORMAL_ADDRESS, address, comment, latitude, longitude,
			/**
			 * "default" is a Java keyword and cannot be a constant name, so the wire name is
			 * passed explicitly.
			 */
			at, resolvedAddress, variable, min, max, defaultValue("default"), choices, label, street, houseNumber, city, zip,
			country, state, countryCode, consideredSafe, houseNumberFallback, matchLevel,
			accessibleByCar, addressLine1, addressLine2, name,
			initialRide(ModelIntentSequence.class), longURL,
			shortURL, isDefault, company(ModelCompany.class), shy, pickUp, dropOff,
			token, base64Image, branding, primaryColor, secondaryColor, logoURL, logo2URL, detail, verified, usageTypes,
			currencyCode, actualCost, externalId, firstName, lastName, nickName,
			primaryPhone, primaryEmail, logonName, locale, dateLocale,
			timeLocale, unitOfLengthLocale, gender, companyName, companyLogoURL,
			companyLogo2URL, site(ModelSite.class), contacts(ModelContact.class),
			supportContacts, realtimeRecordDate,
			realtimePosition, features, groups(ModelGroup.class),
			account, billing(ModelBilling.class), gamification(ModelGamification.class), achievements, blocked, b2cFree, departureTime, departureLocation,
			departureLocationName, departurePickUp, arrivalTime, arrivalLocation, arrivalLocationName, arrivalDropOff, routeType,
			vehicle(ModelVehicle.class), provider(ModelProvider.class), feed(ModelFeed.class), driverID,
			userid, created, lastActivityDate, locked, active, expires, lockReason, termsOfUseAcceptanceDate, termsOfUseId, waiverAcceptanceDate,
			inviteCode, points, status, content, privacyStatement, changes, translations, imageUrl, eventStart, eventEnd, eventUrl,
			tags, contents(ModelCampaignContent.class),
			sharedDistance, sharedDistanceKM, sharedDistanceMI,
			experience, experienceThisMonth, experienceLast30, lottery, leaderboard, permissions, renameable,
			maxWidth, maxHeight, maxByte, intents, stops(ModelSectionStop.class),
			key, value, var, by, phrases, seqNo, asDriver, savedCO2InKg,
			savedDistanceInKm, driver, start, end, participants, intentBilling(ModelBilling.class),
			waypoints, deferSecs, detourSecs, secs, meters, ride, xpPoints, xpMechanics, user,
			estimatedTime, actions, userImage, settings, carImage, smoker, maxDetourMinutes, minSharedDurationPercentage,
			matchingOptions, access_token, refresh_token, expires_in, refresh_token_expires_in, csrf, templates,
			result, isDeprecated, error, messageId, jsonDetail, text, object, field, constraint, latestVersion, exceptionId, performanceRecording,
			children, wall, header,
			UNKNOWN;

		private final String _name;
		
		/**
		 * Null for plain attributes; when set, addTemplate recurses into this class to emit its
		 * templates as well.
		 */
		private final Class<? extends AbstractModelPersistentObject> _parser;
		
		/**
		 * All three shorter constructors delegate to the two-argument form, leaving the missing
		 * parts null.
		 */
		private Attribute() {
			this(null,null);
		}
		
		private Attribute(String name) {
			this(name,null);
		}
		
		private Attribute(Class<? extends AbstractModelPersistentObject> parser) {
			this(null,parser);
		}
		
		private Attribute(String name, Class<? extends AbstractModelPersistentObject> parser) {
			_name=name;
			_parser=parser;
		}
		
		/**
		 * Example: defaultValue yields "default", while city has no stored name and yields "city".
		 */
		public String getName() {
			return (_name!=null)?_name:name();
		}
	
	}
	
	/**
	 * Create a new model object instance
	 */
	protected AbstractModelPersistentObject () {
		// The label combines the runtime subclass name with "<init>", for example a ModelPOI
		// instance passes its class name followed by "<init>".
		String callerStack = getClass().getName()+"<init>";
		this.creationMarker = Misc.getCallstackIfInTest(callerStack);
	}
	
    /**
     * Objects of different concrete classes are never equal, even if they share an id.
     */
    @Override
	public boolean equals(Object object) {
    	    	
    	boolean result = false;
    
    	if (object instanceof AbstractModelPersistentObject && this.getClass() == object.getClass()) {
	    	// do a shallow comparison based on object type and id
	    	if (this.id != -1) {
	    		// An id of -2 also takes this branch, although isVirtual treats it as unstored.
	    		result = (this.id == ((AbstractModelPersistentObject) object).id); //shallow
	    	} else {
	    		// Unstored objects fall back to identity, so two fresh instances with identical
	    		// content are unequal.
	    		result = super.equals(object);
	    	}
			// For Comparable subclasses, matching ids are not enough: compareTo must also return
			// 0, so a stored object whose compared fields changed no longer equals an older copy
			// with the same id.
			if (result  && this instanceof Comparable){
	    		Comparable thisComparable = (Comparable)this;
				result = thisComparable.compareTo(object)==0;
	    	}
    	}
    	return result;
    }	
	
	@Override
	public int hashCode() {
		// Consistent with equals: equal stored ids give equal hashes, and unstored objects use the
		// identity hash matching the identity fallback.
		return (this.id != -1) ? Long.valueOf(this.id).hashCode() : super.hashCode();
	}
	
	/**
	 * Returns true as soon as one query pair has a decoded name equal to parameter and a decoded
	 * value equal to any of values. Example: "x?a=1&b=2%203" with parameter "b" and values "2 3"
	 * gives true. A URL without '?' or an empty values list gives false.
	 */
	protected boolean urlContainsParameterValues(String ti_url,String parameter,String... values) {
		int indexOfQuerySeparator=ti_url.indexOf('?');
		if (indexOfQuerySeparator!=-1) {
			String query=ti_url.substring(indexOfQuerySeparator+1);
			StringTokenizer tokenizer=new StringTokenizer(query,"&",false);
			while(tokenizer.hasMoreTokens()) {
				String parameterAndValue=tokenizer.nextToken();
				int indexOfValueSeparator=parameterAndValue.indexOf('=');
				// Pairs without '=' are ignored, so a bare flag such as "&debug&" never matches.
				if (indexOfValueSeparator!=-1) {
					String decodedParameter=parameterAndValue.substring(0,indexOfValueSeparator);
					String decodedValue=parameterAndValue.substring(indexOfValueSeparator+1);
					try {
						decodedParameter=URLDecoder.decode(decodedParameter,"UTF-8");
						decodedValue=URLDecoder.decode(decodedValue, "UTF-8");
					}
					catch(UnsupportedEncodingException uee) {
						Logger.w(getClass(),"Error while decoding URL parameter or value.",uee);
					}
					if (parameter.equals(decodedParameter)) {
						for(String value:values) {
							if (value.equals(decodedValue)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Never returns null: unmatched names map to UNKNOWN, so callers can skip them without a null
	 * check; lookups are logged only in test runs.
	 */
	public static Attribute getAttribute(String name) {
		Attribute result=ATTRIBUTE_MAP.get(name);
		if (result==null) {
			result=Attribute.UNKNOWN;
			if (AppGlobal._isTest) {
				Logger.d(AbstractModelPersistentObject.class,"Skipping unknown attribute "+name);
			}
		}
		else if (AppGlobal._isTest) {
			Logger.d(AbstractModelPersistentObject.class,"Reading attribute "+name);
		}
		return result;
	}
	
	/**
	 * The per-class map is created on first use; registering the same template name again replaces
	 * the earlier attribute list.
	 */
	protected static void initTemplate(Class<? extends AbstractModelPersistentObject> modelClass,String templateName,Attribute... templateAttributes) {
		String className=modelClass.getName();
		Map<String,Attribute[]> templates=TEMPLATES.get(className);
		if (templates==null) {
			templates=new ConcurrentHashMap<String,Attribute[]>();
			TEMPLATES.put(className,templates);
		}
		templates.put(templateName, templateAttributes);
	}
	
	/**
	 * With a model, the model's result is returned in place of the argument; without one, the
	 * argument is returned unchanged.
	 */
	public static <T> T addModelObject(Model model,T modelObject) {
		T result;
		if (model!=null) {
			result=model.addModelObject(modelObject);
		}
		else {
			result=modelObject;
		}
		return result;
	}
	
	/**
	 * Classes with no registered templates add nothing; otherwise each template is added, then
	 * each nested attribute's class is processed the same way.
	 */
	protected static void addTemplate(Class<? extends AbstractModelPersistentObject> modelClass,ModelResponse response) throws JSONException {
		String className=modelClass.getName();
		Map<String,Attribute[]> templates=TEMPLATES.get(className);
		if (templates!=null) {
			Iterator<String> templateNamesIterator=templates.keySet().iterator();
			while (templateNamesIterator.hasNext()) {
				String templateName=templateNamesIterator.next();
				Attribute[] templateAttributes=templates.get(templateName);
				if (templateAttributes!=null) {
					response.addTemplate(templateName, templateAttributes);
					for (Attribute attribute:templateAttributes) {
						if (attribute._parser!=null) {
							try {
								// Creating an instance runs the class's static initializers first,
								// so templates registered there exist before the recursive lookup
								// below.
								attribute._parser.newInstance();
							}
							catch(Exception e) {
								Logger.e(AbstractModelPersistentObject.class,"Cannot instantiate class "+attribute._parser.getName(),e);
							}
							addTemplate(attribute._parser, response);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Walks every registered class and also recurses into nested classes, so a nested class's
	 * templates may be passed to the response more than once.
	 */
	protected static void addAllTemplates(ModelResponse response) throws JSONException {
		Iterator<Map<String,Attribute[]>> templatesIterator=TEMPLATES.values().iterator();
		while (templatesIterator.hasNext()) {
			Map<String,Attribute[]> templates=templatesIterator.next();
			Iterator<String> templateNamesIterator=templates.keySet().iterator();
			while (templateNamesIterator.hasNext()) {
				String templateName=templateNamesIterator.next();
				Attribute[] templateAttributes=templates.get(templateName);
				if (templateAttributes!=null) {
					response.addTemplate(templateName, templateAttributes);
					for (Attribute attribute:templateAttributes) {
						if (attribute._parser!=null) {
							try {
								attribute._parser.newInstance();
							}
							catch(Exception e) {
								Logger.e(AbstractModelPersistentObject.class,"Cannot instantiate class "+attribute._parser.getName(),e);
							}
							addTemplate(attribute._parser, response);
						}
					}
				}
			}
		}
	}
	
	public static AbstractModelPersistentObject parse(JsonReader ti_reader,Model ti_model) throws IOException {
		return null;
	}
	
	/**
	 * Null-safe equality check for use in <code>equals()</code>
	 * (or other comparison methods).
	 * 
	 * @param object1 First object to be checked
	 * @param object2 Second object to be checked
	 * @return <code>true</code> in case that both objects
	 * are <code>null</code> or both are non-<code>null</code>
	 * and <code>object1.equals(object2)</code>
	 */
	public static boolean equals(Object object1,Object object2) {
		
		boolean result=true;
		// Exactly one of the two is null.
		if ((object1==null && object2!=null) || (object1!=null && object2==null)) { 
			result=false;
		}
		else {
			if (object1==null && object2==null) {
				result=true;
			}
			else {
				result=object1.equals(object2);
			}
		}
		
		return result;
	}
	
	/**
	 * Null-safe comparison for use in <code>compareTo()</code>
	 * (or other comparison methods); strings are compared
	 * ignoring case.
	 * 
	 * @param object1 First object to be compared
	 * @param object2 Second object to be compared
	 * @return <code>-1</code> in case that only <code>object1</code>
	 * is <code>null</code>; <code>1</code> in case that only
	 * <code>object2</code> is <code>null</code>; <code>0</code> in
	 * case that both are <code>null</code>; otherwise the result
	 * of comparing <code>object1</code> to <code>object2</code>
	 */
	public static <T> int compareTo(Comparable<T> object1,Comparable<T> object2) {
		
		int result=0;
		if (object1==null && object2!=null) { 
			result=-1;
		}
		else {
			if (object1!=null && object2==null) {
				result=1;
			}
			else {
				if (object1==null && object2==null) {
					result=0;
				}
				else {
					// Example: "abc" against "ABC" gives 0, whereas String.compareTo would not.
					if (object1 instanceof String && object2 instanceof String) {
						result=((String)object1).compareToIgnoreCase((String)object2);
					}
					else {
						result=object1.compareTo((T)object2);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Any negative id counts as not stored, not only the -1 default.
	 */
	public boolean isVirtual() {
		return (this.id < 0);	
	}

	/**
	 * A null array gives an empty set; duplicates collapse by equals, so set(1, 1, 2) has two
	 * elements.
	 */
	public static Set<Object> set(Object... ti_objects) {
		
		Set<Object> result = new HashSet<Object>();
		
		if (ti_objects != null) {
			for (Object object : ti_objects) {
				result.add(object);
			}
		}
		
		return result;
	}
}
