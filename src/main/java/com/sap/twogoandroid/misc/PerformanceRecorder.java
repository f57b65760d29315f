/*
 * Records performance measurements as a tree of scenarios, each with interaction steps, each with
 * intervals, and renders them as a CSV table or a JUnit-style XML document with totals rolled up
 * from the intervals. A lazily created shared instance collects the data. startNewMeasurement
 * detaches that instance so repeated runs can be kept in a list, trimmed of their extremes and
 * averaged into a new recorder. Averaging groups runs by the sequence of scenario, step and
 * interval keys, keeps the largest group, and averages the intervals position by position. The
 * global recording flag is set by any startScenario call and cleared only by reset.
 */
package com.sap.twogoandroid.misc;

import com.sap.twogoandroid.model.Model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PerformanceRecorder {
	/**
	 * Column separator for every CSV row. Names are appended without quoting.
	 */
	private final static char SEPARATOR = ';';

	/**
	 * Volatile, so the unsynchronized null test in getInstance sees an instance fully built by
	 * initInstance.
	 */
	private static volatile PerformanceRecorder mInstance = null;
	/**
	 * Static rather than per instance: any startScenario sets it, including calls made while
	 * building an averaged result. Only reset clears it; startNewMeasurement leaves it set.
	 */
	private static boolean RECORD_PERFORMANCE = false;

	/**
	 * Scenarios in creation order. The last one is the target of startInteractionStep and
	 * addInterval.
	 */
	private List<Scenario> mScenarios = new ArrayList<Scenario>();

	/**
	 * Double-checked lazy creation. The outer check avoids locking once an instance exists, and
	 * initInstance checks again under the class lock so racing threads create only one recorder.
	 */
	public static PerformanceRecorder getInstance() {
		if (mInstance == null) initInstance();
		return mInstance;
	}

	private static synchronized void initInstance() {
		if (mInstance == null) mInstance = new PerformanceRecorder();
	}

	/**
	 * After this call the next getInstance starts an empty recorder, and isRecordingEnabled
	 * reports false until a scenario is started.
	 */
	public static void reset() {
		mInstance = null;
		RECORD_PERFORMANCE = false;
	}

	/**
	 * Clears the current instance (a new one is created on the next access) and returns the old one.
	 * @return the old instance
	 */
	public static PerformanceRecorder startNewMeasurement() {
		// The returned recorder keeps its data while later getInstance calls record into a fresh
		// one. The result is null if no instance existed yet.
		PerformanceRecorder result = mInstance;
		mInstance = null;
		return result;
	}

	/**
	 * Removes the results with the smallest and the largest elapsed time (if there are at least three results) from the given list.
	 * @param measurements the to-be-modified list
	 */
	public static void removeSmallestAndLargestResult(List<PerformanceRecorder> measurements) {
		// Example: totals 5, 9 and 7 remove the 5 and the 9 runs, leaving 7. Strict comparisons
		// keep the first run met with an extreme value. If every total is equal, min and max are
		// the same object, so the list shrinks by one.
		long maxValue = Long.MIN_VALUE;
		long minValue = Long.MAX_VALUE;
		PerformanceRecorder minToRemove = null;
		PerformanceRecorder maxToRemove = null;
		// Lists of two or fewer entries are left unchanged.
		if (measurements.size() > 2) {
			for (PerformanceRecorder m : measurements) {
				long elapsedTime = m.getElapsedTime();
				if (elapsedTime < minValue) {
					minValue = elapsedTime;
					minToRemove = m;
				}
				if (elapsedTime > maxValue) {
					maxValue = elapsedTime;
					maxToRemove = m;
				}
			}
			// remove(Object) falls back to identity equality here, because PerformanceRecorder
			// does not override equals, so exactly the chosen run is dropped.
			if (minToRemove != null) measurements.remove(minToRemove);
			if (maxToRemove != null) measurements.remove(maxToRemove);
		}
	}

	/**
	 * Calculates the averages of the given results.
	 * @param measurements the results to average
	 * @return the averages
	 */
	public static PerformanceRecorder getAverageResults(List<PerformanceRecorder> measurements) {
		// A null or empty list yields null. A single run is returned as the same object, not as an
		// average.
		if ((measurements != null) && (measurements.size() > 0)) {
			if (measurements.size() == 1) return measurements.get(0);

			// Runs whose interval keys match in count and order share one hash code and so land in
			// one group.
			Map<Integer, List<List<MeasurementInterval>>> intervalsByHashCode = new HashMap<Integer, List<List<MeasurementInterval>>>();
			for (PerformanceRecorder measurement : measurements) {
				List<MeasurementInterval> intervalList = getIntervals(measurement);
				int hashCode = getListHashCode(intervalList);
				List<List<MeasurementInterval>> intervals = intervalsByHashCode.get(hashCode);
				if (intervals == null) {
					intervals = new ArrayList<List<MeasurementInterval>>();
					intervalsByHashCode.put(hashCode, intervals);
				}
				intervals.add(intervalList);
			}

			// The largest group wins. On equal sizes the first one met in HashMap iteration order
			// is kept, and that order is unspecified.
			List<List<MeasurementInterval>> maxIntervals = null;
			for (int hashCode : intervalsByHashCode.keySet()) {
				List<List<MeasurementInterval>> intervals = intervalsByHashCode.get(hashCode);
				if ((maxIntervals == null) || (maxIntervals.size() < intervals.size())) maxIntervals = intervals;
			}

			if (maxIntervals != null) {
				String lastScenario = null;
				String lastInteractionStep = null;
				PerformanceRecorder result = new PerformanceRecorder();
				// Every list in the group has the same key string, which starts with the interval
				// count, so index i is in range for each run.
				for (int i=0; i<maxIntervals.get(0).size(); i++) {
					List<Interval> intervals = new ArrayList<Interval>();
					for (int j=0; j<maxIntervals.size(); j++) {
						MeasurementInterval iv = maxIntervals.get(j).get(i);
						String scenarioName = iv.scenario.name;
						String interactionStepName = iv.interactionStep.name;
						// Structure is rebuilt from name changes. Runs in a group share names at
						// position i, so only run j=0 starts anything. Example: keys S|A|x, S|A|y,
						// S|B|z give scenario S with steps A and B. Adjacent scenarios with the
						// same name are merged.
						if (!scenarioName.equals(lastScenario)) {
							result.startScenario(scenarioName);
							lastScenario = scenarioName;
							lastInteractionStep = null;
						}
						if (!interactionStepName.equals(lastInteractionStep)) {
							result.startInteractionStep(interactionStepName);
							lastInteractionStep = interactionStepName;
						}
						intervals.add(iv.interval);
					}
					// The list holds one interval per run in the group, so it is never empty here.
					Interval average = MeasurementInterval.getAverageInterval(intervals);
					if (average != null) {
						// addInterval re-sorts the step after each insert, so averaged
						// image-download intervals still end up after the other intervals.
						result.addInterval(average.name, average.elapsedTime, average.downloadTime, average.uploadedBytes, average.downloadedBytes, average.payloadBytes, average.serverTime, average.persistenceCount, average.dbTime);
					}
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * One key per line, in flattened order.
	 */
	private static String toString(List<MeasurementInterval> intervalList) {
		StringBuilder result = new StringBuilder();
		for (MeasurementInterval i : intervalList) {
			result.append(i.toString());
			result.append("\n");
		}
		return result.toString();
	}

	/**
	 * Flattens the tree in scenario, step, interval order. That order defines the positions that
	 * getAverageResults averages across runs.
	 */
	private static List<MeasurementInterval> getIntervals(PerformanceRecorder measurement) {
		List<MeasurementInterval> result = new ArrayList<MeasurementInterval>();

		for (Scenario scenario : measurement.mScenarios) {
			for (InteractionStep step : scenario.interactionStepList) {
				for (Interval interval : step.intervalList) {
					result.add(new MeasurementInterval(scenario, step, interval));
				}
			}
		}
		return result;
	}

	/**
	 * The string is the count, then one key per line. Two runs group together only when these
	 * strings hash alike.
	 */
	private static int getListHashCode(List<MeasurementInterval> intervals) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(intervals.size());
		stringBuilder.append("\n");
		for (MeasurementInterval interval : intervals) {
			stringBuilder.append(interval.getKey());
			stringBuilder.append("\n");
		}
		return stringBuilder.toString().hashCode();
	}

	public static boolean isRecordingEnabled() {
		return RECORD_PERFORMANCE;
	}

	/**
	 * Instances come only from getInstance or from getAverageResults.
	 */
	private PerformanceRecorder() {
		// Nothing to do.
	}

	/**
	 * A new scenario is always appended, even if one with the same name exists. Its startTime is
	 * fixed here and later feeds the XML timestamp.
	 */
	public synchronized void startScenario(String scenarioName) {
		RECORD_PERFORMANCE = true;
		Scenario s = new Scenario();
		s.name = scenarioName;
		mScenarios.add(s);
	}

	public synchronized void startInteractionStep(String interactionStep) {
		// With no scenario yet, one is created and named after the current time.
		if (mScenarios.isEmpty()) startScenario("Scenario " + Model.formatDateTime(System.currentTimeMillis()));

		Scenario s = mScenarios.get(mScenarios.size()-1);
		InteractionStep step = new InteractionStep();
		step.name = interactionStep;
		s.interactionStepList.add(step);
	}

	/**
	 * The last three values are boxed so that null means not measured. Totals skip nulls, and
	 * interval CSV rows leave those cells empty.
	 */
	public synchronized void addInterval(String intervalName, long elapsedTime, long downloadTime, long uploadedBytes, long downloadedBytes, long payloadBytes, Long serverTime, Long persistenceCount, Long dbTime) {
		if (mScenarios.isEmpty()) startScenario("Scenario " + Model.formatDateTime(System.currentTimeMillis()));

		Scenario s = mScenarios.get(mScenarios.size()-1);
		// A scenario with no step gets a step named after the scenario.
		if (s.interactionStepList.isEmpty()) startInteractionStep(s.name);

		InteractionStep step = s.interactionStepList.get(s.interactionStepList.size()-1);
		Interval i = new Interval();
		i.name = intervalName;
		i.elapsedTime = elapsedTime;
		i.downloadTime = downloadTime;
		i.uploadedBytes = uploadedBytes;
		i.downloadedBytes = downloadedBytes;
		i.payloadBytes = payloadBytes;
		i.serverTime = serverTime;
		i.persistenceCount = persistenceCount;
		i.dbTime = dbTime;
		step.intervalList.add(i);

		// compareTo separates only names starting with "Download image", and Collections.sort is
		// stable. Example: [Download image a, Load, Download image b, Save] becomes [Load, Save,
		// Download image a, Download image b].
		Collections.sort(step.intervalList);
	}

	/**
	 * The varargs select which suites each scenario gets, and duplicates collapse in the set.
	 * Output lists all ElapsedTime suites first, then ServerTime, DBTime and DBCounter.
	 * Millisecond totals are divided by 1000, so 2500 ms prints as 2.5. Names go into attributes
	 * without XML escaping.
	 */
	public synchronized String getReportJunitXML(Data... data) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
		StringBuilder elapsedTimeSuite = new StringBuilder();
		StringBuilder serverTimeSuite = new StringBuilder();
		StringBuilder dbTimeSuite = new StringBuilder();
		StringBuilder dbCountSuite = new StringBuilder();
		Set<Data> contentToReport = new HashSet<Data>();
		for (Data d : data) contentToReport.add(d);

		// Each scenario becomes one suite per selected kind, with one testcase per interaction
		// step; tests is the step count.
		for (Scenario scenario : mScenarios) {
			if (contentToReport.contains(Data.ElapsedTime)) {
				String suiteName = "ElapsedTime." + scenario.name;
				elapsedTimeSuite.append("\t<testsuite hostname=\"localhost\" errors=\"0\" failures=\"0\" name=\"" + suiteName + "\" " +
						"tests=\"" + scenario.interactionStepList.size() + "\" " +
						"time=\"" + (scenario.getElapsedTime()/ 1000.0) + "\" " +
						"timestamp=\"" + dateFormatter.format(scenario.startTime) + "\">\n");
				for (InteractionStep step : scenario.interactionStepList) {
					elapsedTimeSuite.append("\t\t<testcase classname=\"" + suiteName + "\" " +
							"name=\"" + step.name + "\" " +
							"time=\"" + (step.getElapsedTime()/ 1000.0) + "\" />\n");
				}
				elapsedTimeSuite.append("\t\t</testsuite>\n");
			}
			if (contentToReport.contains(Data.ServerTime)) {
				String suiteName = "ServerTime." + scenario.name;
				serverTimeSuite.append("\t<testsuite hostname=\"localhost\" errors=\"0\" failures=\"0\" name=\"" + suiteName + "\" " +
						"tests=\"" + scenario.interactionStepList.size() + "\" " +
						"time=\"" + (scenario.getServerTime()/ 1000.0) + "\" " +
						"timestamp=\"" + dateFormatter.format(scenario.startTime) + "\">\n");
				for (InteractionStep step : scenario.interactionStepList) {
					serverTimeSuite.append("\t\t<testcase classname=\"" + suiteName + "\" " +
							"name=\"" + step.name + "\" " +
							"time=\"" + (step.getServerTime()/ 1000.0) + "\" />\n");
				}
				serverTimeSuite.append("\t</testsuite>\n");
			}
			if (contentToReport.contains(Data.DBTime)) {
				String suiteName = "DBTime." + scenario.name;
				dbTimeSuite.append("\t<testsuite hostname=\"localhost\" errors=\"0\" failures=\"0\" name=\"" + suiteName + "\" " +
						"tests=\"" + scenario.interactionStepList.size() + "\" " +
						"time=\"" + (scenario.getDBTime()/ 1000.0) + "\" " +
						"timestamp=\"" + dateFormatter.format(scenario.startTime) + "\">\n");
				for (InteractionStep step : scenario.interactionStepList) {
					dbTimeSuite.append("\t\t<testcase classname=\"" + suiteName + "\" " +
							"name=\"" + step.name + "\" " +
							"time=\"" + (step.getDBTime()/ 1000.0) + "\" />\n");
				}
				dbTimeSuite.append("\t</testsuite>\n");
			}
			// The persistence count is divided by 1000 like the times, so a count of 2500 appears
			// as time="2.5".
			if (contentToReport.contains(Data.DBCounter)) {
				String suiteName = "DBCounter." + scenario.name;
				dbCountSuite.append("\t<testsuite hostname=\"localhost\" errors=\"0\" failures=\"0\" name=\"" + suiteName + "\" " +
						"tests=\"" + scenario.interactionStepList.size() + "\" " +
						"time=\"" + (scenario.getPersistenceCount()/ 1000.0) + "\" " +
						"timestamp=\"" + dateFormatter.format(scenario.startTime) + "\">\n");
				for (InteractionStep step : scenario.interactionStepList) {
					dbCountSuite.append("\t\t<testcase classname=\"" + suiteName + "\" " +
							"name=\"" + step.name + "\" " +
							"time=\"" + (step.getPersistenceCount()/ 1000.0) + "\" />\n");
				}
				dbCountSuite.append("\t</testsuite>\n");
			}
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
				"<testsuites>\n" +
				elapsedTimeSuite.toString() +
				serverTimeSuite.toString() +
				dbTimeSuite.toString() +
				dbCountSuite.toString() +
				"</testsuites>\n";
	}

	/**
	 * Rows are: a header, a grand-total row marked All, then each scenario's total row followed by
	 * its steps, each step followed by its intervals. Leading empty columns show the level of each
	 * row.
	 */
	public synchronized String getReportCSV() {
		StringBuilder report = new StringBuilder();
		report.append("Scenario"); report.append(SEPARATOR);
		report.append("Interaction Step"); report.append(SEPARATOR);
		report.append("Interval"); report.append(SEPARATOR);
		report.append("Elapsed Time (ms)"); report.append(SEPARATOR);
		report.append("Download Time (ms)"); report.append(SEPARATOR);
		report.append("Uploaded Bytes"); report.append(SEPARATOR);
		report.append("Downloaded Bytes"); report.append(SEPARATOR);
		report.append("Payload Bytes"); report.append(SEPARATOR);
		report.append("Server Time (ms)"); report.append(SEPARATOR);
		report.append("Persistence Count"); report.append(SEPARATOR);
		report.append("DB Time (ms)");
		report.append("\n");

		report.append("All"); report.append(SEPARATOR);
		report.append("All"); report.append(SEPARATOR);
		report.append("All"); report.append(SEPARATOR);
		// Grand totals sum the scenario totals, which sum step totals, which sum interval fields.
		report.append(getElapsedTime()); report.append(SEPARATOR);
		report.append(getDownloadTime()); report.append(SEPARATOR);
		report.append(getUploadedBytes()); report.append(SEPARATOR);
		report.append(getDownloadedBytes()); report.append(SEPARATOR);
		report.append(getPayloadBytes()); report.append(SEPARATOR);
		report.append(getServerTime()); report.append(SEPARATOR);
		report.append(getPersistenceCount()); report.append(SEPARATOR);
		report.append(getDBTime());
		report.append("\n");

		for (Scenario s : mScenarios) s.addReport(report);
		return report.toString();
	}

	/**
	 * Each of these totals sums one field over all scenarios. With no scenarios it is 0.
	 */
	private long getElapsedTime() {
		long elapsedTime = 0;
		for (Scenario s : mScenarios) elapsedTime += s.getElapsedTime();
		return elapsedTime;
	}

	private long getDownloadTime() {
		long downloadTime = 0;
		for (Scenario s : mScenarios) downloadTime += s.getDownloadTime();
		return downloadTime;
	}

	private long getUploadedBytes() {
		long uploadedBytes = 0;
		for (Scenario s : mScenarios) uploadedBytes += s.getUploadedBytes();
		return uploadedBytes;
	}

	private long getDownloadedBytes() {
		long downloadedBytes = 0;
		for (Scenario s : mScenarios) downloadedBytes += s.getDownloadedBytes();
		return downloadedBytes;
	}

	private long getPayloadBytes() {
		long payloadBytes = 0;
		for (Scenario s : mScenarios) payloadBytes += s.getPayloadBytes();
		return payloadBytes;
	}

	private long getServerTime() {
		long serverTime = 0;
		for (Scenario s : mScenarios) serverTime += s.getServerTime();
		return serverTime;
	}

	private long getPersistenceCount() {
		long persistenceCount = 0;
		for (Scenario s : mScenarios) persistenceCount += s.getPersistenceCount();
		return persistenceCount;
	}

	private long getDBTime() {
		long dbTime = 0;
		for (Scenario s : mScenarios) dbTime += s.getDBTime();
		return dbTime;
	}

	/**
	 * One named run segment. startTime is captured when the object is built.
	 */
	private static class Scenario {
		private String name;
		private final long startTime = System.currentTimeMillis();
		private List<InteractionStep> interactionStepList = new ArrayList<InteractionStep>();

		/**
		 * These sums add the per-step totals for the same field.
		 */
		private long getElapsedTime() {
			long elapsedTime = 0;
			for (InteractionStep s : interactionStepList) elapsedTime += s.getElapsedTime();
			return elapsedTime;
		}

		private long getDownloadTime() {
			long downloadTime = 0;
			for (InteractionStep s : interactionStepList) downloadTime += s.getDownloadTime();
			return downloadTime;
		}

		private long getUploadedBytes() {
			long uploadedBytes = 0;
			for (InteractionStep s : interactionStepList) uploadedBytes += s.getUploadedBytes();
			return uploadedBytes;
		}

		private long getDownloadedBytes() {
			long downloadedBytes = 0;
			for (InteractionStep s : interactionStepList) downloadedBytes += s.getDownloadedBytes();
			return downloadedBytes;
		}

		private long getPayloadBytes() {
			long payloadBytes = 0;
			for (InteractionStep s : interactionStepList) payloadBytes += s.getPayloadBytes();
			return payloadBytes;
		}

		private long getServerTime() {
			long serverTime = 0;
			for (InteractionStep s : interactionStepList) serverTime += s.getServerTime();
			return serverTime;
		}

		private long getPersistenceCount() {
			long persistenceCount = 0;
			for (InteractionStep s : interactionStepList) persistenceCount += s.getPersistenceCount();
			return persistenceCount;
		}

		private long getDBTime() {
			long dbTime = 0;
			for (InteractionStep s : interactionStepList) dbTime += s.getDBTime();
			return dbTime;
		}

		/**
		 * Writes the scenario row with All in the step and interval columns, then delegates to
		 * each step.
		 */
		private void addReport(StringBuilder report) {
			report.append(name); report.append(SEPARATOR);
			report.append("All"); report.append(SEPARATOR);
			report.append("All"); report.append(SEPARATOR);
			report.append(getElapsedTime()); report.append(SEPARATOR);
			report.append(getDownloadTime()); report.append(SEPARATOR);
			report.append(getUploadedBytes()); report.append(SEPARATOR);
			report.append(getDownloadedBytes()); report.append(SEPARATOR);
			report.append(getPayloadBytes()); report.append(SEPARATOR);
			report.append(getServerTime()); report.append(SEPARATOR);
			report.append(getPersistenceCount()); report.append(SEPARATOR);
			report.append(getDBTime());
			report.append("\n");
			for (InteractionStep s : interactionStepList) s.addReport(report);
		}
	}

	/**
	 * A named group of intervals within a scenario.
	 */
	private static class InteractionStep {
		private String name;
		private List<Interval> intervalList = new ArrayList<Interval>();


		private long getElapsedTime() {
			long elapsedTime = 0;
			for (Interval i : intervalList) elapsedTime += i.elapsedTime;
			return elapsedTime;
		}

		private long getDownloadTime() {
			long downloadTime = 0;
			for (Interval i : intervalList) downloadTime += i.downloadTime;
			return downloadTime;
		}

		private long getUploadedBytes() {
			long uploadedBytes = 0;
			for (Interval i : intervalList) uploadedBytes += i.uploadedBytes;
			return uploadedBytes;
		}

		private long getDownloadedBytes() {
			long downloadedBytes = 0;
			for (Interval i : intervalList) downloadedBytes += i.downloadedBytes;
			return downloadedBytes;
		}

		private long getPayloadBytes() {
			long payloadBytes = 0;
			for (Interval i : intervalList) payloadBytes += i.payloadBytes;
			return payloadBytes;
		}

		/**
		 * Null values are skipped, so a step with no server times reports 0 rather than an empty
		 * cell.
		 */
		private long getServerTime() {
			long serverTime = 0;
			for (Interval i : intervalList) if (i.serverTime != null) serverTime += i.serverTime;
			return serverTime;
		}

		private long getPersistenceCount() {
			long persistenceCount = 0;
			for (Interval i : intervalList) if (i.persistenceCount != null) persistenceCount += i.persistenceCount;
			return persistenceCount;
		}

		private long getDBTime() {
			long dbTime = 0;
			for (Interval i : intervalList) if (i.dbTime != null) dbTime += i.dbTime;
			return dbTime;
		}

		/**
		 * One empty leading column marks a step row. Its intervals follow directly after it.
		 */
		private void addReport(StringBuilder report) {
			report.append(""); report.append(SEPARATOR);
			report.append(name); report.append(SEPARATOR);
			report.append("All"); report.append(SEPARATOR);
			report.append(getElapsedTime()); report.append(SEPARATOR);
			report.append(getDownloadTime()); report.append(SEPARATOR);
			report.append(getUploadedBytes()); report.append(SEPARATOR);
			report.append(getDownloadedBytes()); report.append(SEPARATOR);
			report.append(getPayloadBytes()); report.append(SEPARATOR);
			report.append(getServerTime()); report.append(SEPARATOR);
			report.append(getPersistenceCount()); report.append(SEPARATOR);
			report.append(getDBTime());
			report.append("\n");
			for (Interval i : intervalList) i.addReport(report);
		}
	}

	/**
	 * One measured operation. The first five fields are always present; the boxed fields may be
	 * null.
	 */
	private static class Interval implements Comparable<Interval> {
		private String name;
		private long elapsedTime;
		private long downloadTime;
		private long uploadedBytes;
		private long downloadedBytes;
		private long payloadBytes;
		private Long serverTime;
		private Long persistenceCount;
		private Long dbTime;

		/**
		 * Used only for debugging text. Null optional fields leave empty slots between the commas.
		 */
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append(name);
			result.append(":");
			result.append(elapsedTime);
			result.append(",");
			result.append(downloadTime);
			result.append(",");
			result.append(uploadedBytes);
			result.append(",");
			result.append(downloadedBytes);
			result.append(",");
			result.append(payloadBytes);
			result.append(",");
			if (serverTime != null) result.append(serverTime);
			result.append(",");
			if (persistenceCount != null) result.append(persistenceCount);
			result.append(",");
			if (dbTime != null) result.append(dbTime);
			return result.toString();
		}

		@Override
		public int compareTo(Interval another) {
			boolean thisIsImageDownload = name.startsWith("Download image");
			boolean anotherIsImageDownload = another.name.startsWith("Download image");
			return (thisIsImageDownload && !anotherIsImageDownload) ? 1 : ((anotherIsImageDownload && !thisIsImageDownload)) ? -1 : 0;
		}

		@Override
		public boolean equals(Object o) {
			return super.equals(o);
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

		/**
		 * Two empty leading columns mark an interval row. Null optional values give empty cells.
		 */
		private void addReport(StringBuilder report) {
			report.append(""); report.append(SEPARATOR);
			report.append(""); report.append(SEPARATOR);
			report.append(name); report.append(SEPARATOR);
			report.append(elapsedTime); report.append(SEPARATOR);
			report.append(downloadTime); report.append(SEPARATOR);
			report.append(uploadedBytes); report.append(SEPARATOR);
			report.append(downloadedBytes); report.append(SEPARATOR);
			report.append(payloadBytes); report.append(SEPARATOR);
			if (serverTime != null) report.append(serverTime);
			report.append(SEPARATOR);
			if (persistenceCount != null) report.append(persistenceCount);
			report.append(SEPARATOR);
			if (dbTime != null) report.append(dbTime);
			report.append("\n");
		}
	}

	/**
	 * Pairs an interval with its owning scenario and step so that keys and averaging can see all
	 * three names.
	 */
	private static class MeasurementInterval {
		final Scenario scenario;
		final InteractionStep interactionStep;
		final Interval interval;

		private MeasurementInterval(Scenario scenario, InteractionStep step, Interval interval) {
			this.scenario = scenario;
			this.interactionStep = step;
			this.interval = interval;
		}

		@Override
		public String toString() {
			return getKey();
		}

		public String getKey() {
			String intervalPart = interval.name;
			int indexOfBinaryService = interval.name.indexOf("/web/content/");
			if (indexOfBinaryService != -1) {
				int startIndex = interval.name.indexOf("(http");
				if (startIndex != -1) {
					int endIndex = interval.name.indexOf("?", startIndex);
					if (endIndex != -1) intervalPart = interval.name.substring(0, startIndex) + "(" + interval.name.substring(indexOfBinaryService + 13, endIndex) + ")";
				}
			}
			return scenario.name + "|" + interactionStep.name + "|" + intervalPart;
		}

		/**
		 * A single interval is returned as the same object. Otherwise fields are summed and
		 * divided by the number of runs with Math.round. Example: elapsed 100 and 101 gives 201/2
		 * = 100.5, which rounds to 101.
		 */
		public static Interval getAverageInterval(List<Interval> intervals) {
			Interval newInterval = null;
			if (intervals != null && intervals.size() > 0) {
				if (intervals.size() == 1) {
					newInterval = intervals.get(0);
				} else {
					newInterval = new Interval();
					for (int i = 0; i < intervals.size(); i++) {
						// The averaged interval keeps the last run's full name, not the shortened
						// key.
						newInterval.name = intervals.get(i).name;
						newInterval.elapsedTime += intervals.get(i).elapsedTime;
						newInterval.downloadTime += intervals.get(i).downloadTime;
						newInterval.uploadedBytes += intervals.get(i).uploadedBytes;
						newInterval.downloadedBytes += intervals.get(i).downloadedBytes;
						newInterval.payloadBytes += intervals.get(i).payloadBytes;
						newInterval.serverTime = getSumIfNotNull(newInterval.serverTime, intervals.get(i).serverTime);
						newInterval.persistenceCount = getSumIfNotNull(newInterval.persistenceCount, intervals.get(i).persistenceCount);
						newInterval.dbTime = getSumIfNotNull(newInterval.dbTime, intervals.get(i).dbTime);
					}
					newInterval.elapsedTime = Math.round((double)newInterval.elapsedTime/(double)intervals.size());
					newInterval.downloadTime = Math.round((double)newInterval.downloadTime/(double)intervals.size());
					newInterval.uploadedBytes = Math.round((double)newInterval.uploadedBytes/(double)intervals.size());
					newInterval.downloadedBytes = Math.round((double)newInterval.downloadedBytes/(double)intervals.size());
					newInterval.payloadBytes = Math.round((double)newInterval.payloadBytes/(double)intervals.size());
					// Boxed sums are divided by every run, including runs where the value was
					// null. Example: 30, null, null averages to 10.
					if (newInterval.serverTime != null) newInterval.serverTime = Math.round((double)newInterval.serverTime/(double)intervals.size());
					if (newInterval.persistenceCount != null) newInterval.persistenceCount = Math.round((double)newInterval.persistenceCount/(double)intervals.size());
					if (newInterval.dbTime != null) newInterval.dbTime = Math.round((double)newInterval.dbTime/(double)intervals.size());
				}
			}
			return newInterval;
		}

		/**
		 * A null addend keeps the old value, and a null old value takes the addend, so the result
		 * is null only when both are null.
		 */
		private static Long getSumIfNotNull(Long oldValue, Long add) {
			return (add != null) ? ((oldValue != null) ? Long.valueOf(oldValue + add) : add) : oldValue;
		}
	}

	/**
	 * Selects which suites getReportJunitXML emits. Each constant adds one suite per scenario.
	 */
	public enum Data {
		ElapsedTime, ServerTime, DBTime, DBCounter
	}
}
