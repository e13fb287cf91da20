package fi.telberix.tavi.utility;

import com.braterel.travelsense.logging.LoggerManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;

/**
 * A collection class for ValidityPeriods
 *
 */
public class ValidityPool {
	private Logger logger = LoggerManager.getLogger(ValidityPool.class);
	List<ValidityPeriod> periods = new ArrayList<>();

	/**
	 * Construct a ValidityPool from JSON configuration objects
	 * It is legal to provide a list of weekDays with a single hours string to apply to all weekDays
	 * If weekDays is null or empty the ValidityPool will be populated with the same hours values for all weekdays
	 *
	 * @param weekDays JSONArray with weekDay three-letter strings. If null or empty, generate for each weekDay with each hours string.
	 * @param hours    JSONArray with hours strings
	 **/
	public ValidityPool(JSONArray weekDays, JSONArray hours) {
		String weekDay = null;
		// With null hours the pool stays empty.
		if (hours != null) {
			int loopLength = 7;
			// If the weekDays JSONArray is null or empty, apply hours to all weekdays
			boolean applyHoursToAllDays = true;
			// Index i doubles as the weekday number (0 = Sun) when no weekDays are given.
			if (weekDays != null && weekDays.length() != 0) {
				loopLength = weekDays.length();
				applyHoursToAllDays = false;
			}

			int hoursLength = hours.length();

			if (loopLength > 0 && hoursLength > 0) {
				for (int i = 0; i < loopLength; i++) {
					try {
						if (applyHoursToAllDays == false) {
							weekDay = weekDays.getString(i);
						}

						for (int e = 0; e < hoursLength; e++) {
							ValidityPeriod generated;
							if (applyHoursToAllDays == true) {
								generated = new ValidityPeriod(i, hours.getString(e));
							} else {
								generated = new ValidityPeriod(weekDay, hours.getString(e));
							}
							if (generated.isValid()) {
								// Check overlaps and merge
								boolean merged = false;
								// Each new period merges into at most one existing period,
								// searched newest first; merged results are not re-checked against
								// the rest, so the pool can still hold overlapping entries.
								for (int j = this.periods.size() - 1; j > -1 && merged == false; j--) {
									ValidityPeriod current = this.periods.get(j);
									if (generated.overlaps(current)) {
										this.periods.set(j, current.merge(generated));
										merged = true;
									}
								}
								if (merged == false) {
									this.periods.add(generated);
								}
							} else {
								logger.error("Invalid ValidityPeriod generated from day {} hours {}", weekDay, hours.getString(e));
							}
						}

					} catch (JSONException e) {
						logger.error("JSONException in processing weekDay {}: {}", weekDay, e.getLocalizedMessage());
						// A JSON error abandons the remaining days, keeping only the periods built
						// so far.
						return;
					}
				}
			}
		}
	}

	/**
	 * Check for validity
	 *
	 * @param time The timestamp to be checked
	 *
	 * @return Result object representing both validity and data on other valid periods from the pool
	 */
	public ValidityResult match(long time) {
		return this.match(ValidityPeriod.timestampToHourOfWeek(time));
	}

	/**
	 * Check for validity
	 *
	 * @param hour The hour of week to be checked (0 - 167)
	 *
	 * @return Result object representing both validity and data on other matched periods from the pool
	 */
	public ValidityResult match(int hour) {
		boolean allow = false;
		int matchIndex = -1;
		// The first match from the end wins; its end becomes the next change hour.
		for (int i = this.periods.size() - 1; i > -1 && allow == false; i--) {
			ValidityPeriod current = this.periods.get(i);
			int endedBy = current.match(hour);
			if (endedBy > -1) {
				// TODO: could check for bounds conflict here, shouldn't happen
				matchIndex = endedBy;
				allow = true;
			}
		}

		// If not allowed by any, get start for next change
		if(allow == false) {
			// With an empty pool this yields -1.
			matchIndex = nextStart(hour);
		}

		return new ValidityResult(allow, matchIndex);
	}

	/**
	 * Find the nearest start hour from a particular hour of week from all stored ValidityPeriods
	 *
	 * @param hour
	 *
	 * @return nearest start
	 */
	public int nextStart(int hour) {
		// Find nearest to hour of week from now
		int minDistance = ValidityPeriod.HOURS_IN_WEEK;
		int nearestStart = -1;
		for (ValidityPeriod pol : this.periods) {
			int start = pol.getStart();

			int distance;
			if (start > hour) {
				distance = start - hour;
			} else {
				// A start at or before the hour counts from next week, e.g. start 10 at hour 160
				// is 10+168-160=18 away.
				distance = start + ValidityPeriod.HOURS_IN_WEEK - hour;
			}

			// A start exactly one week away (distance 168) is never chosen.
			if (distance > 0 && distance < minDistance) {
				minDistance = distance;
				nearestStart = start;
			}
		}
		return nearestStart;
	}

	public boolean isEmpty() {
		return this.periods.isEmpty();
	}

	public int size() {
		return this.periods.size();
	}
}
