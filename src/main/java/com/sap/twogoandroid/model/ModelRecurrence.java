/*
 * Parses and rebuilds a weekly recurrence rule in RRULE text, keeping weekdays, an UNTIL date, a
 * COUNT and any other options in separate fields. getRecurrenceModel splits the rule and
 * getRecurrenceRule writes it back from the fields. When the parsed data was discarded,
 * getRecurrenceRule returns the original string instead. UNTIL values in both directions go
 * through a per-thread UTC formatter.
 */
package com.sap.twogoandroid.model;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.misc.C.Weekday;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class ModelRecurrence implements Serializable {
	private static final long serialVersionUID = 1L;
    
	/**
	 * One SimpleDateFormat per thread, created lazily in getRecurrenceTimeFormat, because a
	 * SimpleDateFormat instance holds mutable state and is not meant to be shared across threads.
	 */
	private static ThreadLocal<SimpleDateFormat> RECURRENCE_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>();
	public Set<Weekday> weekdays = null;
    public Date until = null;
    public Integer count = null;
    public String unsupportedOptions = null;
    /**
     * The rule string as given; getRecurrenceRule falls back to it when the weekday set is empty.
     */
    public final String rrule;
    
	private static SimpleDateFormat getRecurrenceTimeFormat() {
		SimpleDateFormat result = RECURRENCE_TIME_FORMAT.get();
		
		if (result == null) {
			result = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", AppGlobal.getLocale());
			result.setTimeZone(TimeZone.getTimeZone("UTC")); // times in UTC
			RECURRENCE_TIME_FORMAT.set(result);
		}
		
		return result;
	}

    private ModelRecurrence(String rrule) {
    	this.rrule = rrule;
    }
	
	public boolean isValidPattern() {
		// Valid only when at least one weekday was recognised. A discarded or failed parse leaves
		// an empty set, and createRecurrenceModel leaves null.
		return (weekdays != null) && (!weekdays.isEmpty());
	}
	
	/**
	 * Factory method for a new, empty ModelRecurrence without an original rule.
	 */
	public static ModelRecurrence createRecurrenceModel() {
		// Weekdays stay null here, so getRecurrenceRule returns null until weekdays are assigned.
		return new ModelRecurrence(null);
	}
	
	public static ModelRecurrence getRecurrenceModel(String rrule) {
		ModelRecurrence result;

		result = new ModelRecurrence(rrule);
		if (rrule != null) {
			/*
			 * Expected is FREQ=WEEKLY with the days of the week in BYDAY (MO,TU,WE,TH,FR,SA,SU),
			 * optionally with UNTIL or COUNT; any other option is kept as unsupported option.
			 * Example RRULE
			 * FREQ=WEEKLY;UNTIL=20120303T000000Z;BYDAY=TH,SA
			 * FREQ=WEEKLY;BYDAY=TH,FR
			 * FREQ=WEEKLY;COUNT=8;BYDAY=TH
			 */
			
			result.weekdays = new HashSet<Weekday>();
			// Example: "FREQ=WEEKLY;COUNT=8;BYDAY=TH;WKST=MO" gives weekdays {THURSDAY}, count 8
			// and unsupportedOptions "WKST=MO".
			StringTokenizer strt = new StringTokenizer(rrule, ";", false);
			boolean foundFrequency = false;
			
			while (strt.hasMoreTokens()) {
				String key = strt.nextToken();
				
				// The match is exact and case-sensitive. Another value such as FREQ=DAILY is
				// collected as an unsupported option and then discarded, because no weekly
				// frequency was found.
				if ("FREQ=WEEKLY".equals(key)) {
					foundFrequency = true;
				} else if (key.startsWith("BYDAY=")) {
					StringTokenizer strt2 = new StringTokenizer(key.substring(6), ",", false);
					while (strt2.hasMoreTokens()) {
						// Day codes compare case-insensitively, and codes other than the seven
						// listed are ignored.
						String day = strt2.nextToken();
						
						if (day.equalsIgnoreCase("MO")) {
							result.weekdays.add(Weekday.MONDAY);
						} else if (day.equalsIgnoreCase("TU")) {
							result.weekdays.add(Weekday.TUESDAY);
						} else if (day.equalsIgnoreCase("WE")) {
							result.weekdays.add(Weekday.WEDNESDAY);
						} else if (day.equalsIgnoreCase("TH")) {
							result.weekdays.add(Weekday.THURSDAY);
						} else if (day.equalsIgnoreCase("FR")) {
							result.weekdays.add(Weekday.FRIDAY);
						} else if (day.equalsIgnoreCase("SA")) {
							result.weekdays.add(Weekday.SATURDAY);
						} else if (day.equalsIgnoreCase("SU")) {
							result.weekdays.add(Weekday.SUNDAY);
						}
					}
				} else if (key.startsWith("UNTIL=")) {
					try {
						result.until = getRecurrenceTimeFormat().parse(key.substring(6).trim());
					} catch (Exception e) {
						Logger.d(ModelRecurrence.class, "Error while parsing UNTIL part of rrule.", e);
						// clear all set properties - corrupt recurrence!
						result.weekdays.clear();
						result.until = null;
						result.count = null;
						result.unsupportedOptions = null;
						// Returning here skips the remaining tokens and the FREQ check. rrule is
						// kept, so getRecurrenceRule still returns the original text.
						return result;
					}
				} else if (key.startsWith("COUNT=")) {
					try {
						result.count = Integer.parseInt(key.substring(6).trim());
					} catch (Exception e) {
						Logger.d(ModelRecurrence.class, "Error while parsing COUNT part of rrule.", e);
						// clear all set properties - corrupt recurrence!
						result.weekdays.clear();
						result.until = null;
						result.count = null;
						result.unsupportedOptions = null;						
						return result;
					}
				} else {
					// Empty tokens, such as the one after a trailing ";", are dropped; the others
					// are joined with ";" in input order.
					if (!"".equals(key.trim())) {
						if (result.unsupportedOptions == null) {
							result.unsupportedOptions = key.trim();
						} else {
							result.unsupportedOptions = result.unsupportedOptions + ";" + key.trim();
						}
					}
				}
			}
			
			if (!foundFrequency) { // discard data
				result.weekdays.clear();
				result.until = null;
				result.count = null;
				result.unsupportedOptions = null;
			}
		} else {
			// A null rule gives a null model rather than an empty one.
			result = null;
		}
		
		return result;
	}
	
    public String getRecurrenceRule() {
		String result;
		
		if (weekdays != null) {
			if (weekdays.size() == 0) {
				result = rrule; // no weekdays set -> keep the original rrule
			} else {
		    	// This local StringBuilder shadows the rrule field within this branch.
		    	StringBuilder rrule = new StringBuilder();
		    	rrule.append("FREQ=WEEKLY;BYDAY=");
		    	
				boolean first = true;
				// Days come out in HashSet iteration order, which need not follow the week, so the
				// rebuilt BYDAY list may be ordered differently from the input.
				for (Weekday wd : weekdays) {
					if (!first) {
						rrule.append(",");
					} else {
						first = false;
					}
					
					switch (wd) {
					case SUNDAY:
						rrule.append("SU"); 
						break;
					case MONDAY:
						rrule.append("MO"); 
						break;
					case TUESDAY:
						rrule.append("TU"); 
						break;
					case WEDNESDAY:
						rrule.append("WE"); 
						break;
					case THURSDAY:
						rrule.append("TH"); 
						break;
					case FRIDAY:
						rrule.append("FR"); 
						break;
					case SATURDAY:
						rrule.append("SA"); 
						break;
					default:
						// ignore
						break;
					}
				}
				
				// The output order is BYDAY, UNTIL, COUNT, then the unsupported options, whatever
				// the input order was: the example above becomes
				// "FREQ=WEEKLY;BYDAY=TH;COUNT=8;WKST=MO".
				if (until != null) {
					rrule.append(";UNTIL=");
					rrule.append(getRecurrenceTimeFormat().format(until));					
				}
				
				if (count != null) {
					rrule.append(";COUNT=");
					rrule.append(count);
				}
				
				if (unsupportedOptions != null) {
					rrule.append(";");
					rrule.append(unsupportedOptions);
				}
				result = rrule.toString();
			}
		} else {
			result = null;
		}
		
		return result;
	}
}
