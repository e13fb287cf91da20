package fi.telberix.tavi.utility;

import com.braterel.travelsense.logging.LoggerManager;

import java.util.Calendar;
import java.util.TimeZone;

import org.slf4j.Logger;

/**
 * Basic representation of a time span in hours of week
 * Includes methods for checking validity and overlap
 * with other ValidityPeriod objects
 */
public class ValidityPeriod implements Comparable<ValidityPeriod> {
	/**
	 * Hours of week run 0 to 167, Sunday 00 being 0.
	 */
	public static int HOURS_IN_WEEK = 168;

	/**
	 * -1 marks a period that failed to parse; isValid relies on it.
	 */
	private int start = -1;
	private int end = -1;
	private Logger logger;

	/**
	 * Takes precomputed hours of week directly, used by merge.
	 */
	private ValidityPeriod(int start, int end) {
		this.logger = LoggerManager.getLogger(ValidityPeriod.class);
		this.start = start;
		this.end = end;
	}

	/**
	 * Constructs a ValidityPeriod from an int indicating the weekday from 0 (Sun) to 6 (Sat)
	 * and hours in the format %d-%d
	 *
	 * @param day   weekday number from 0 (Sun) to 6 (Sat)
	 * @param hours hour descriptor in the format %d-%d
	 */
	public ValidityPeriod(int day, String hours) {
		this.init(day, hours);
	}

	/**
	 * Constructs a ValidityPeriod from a three-letter weekday string (e.g. MON, SUN) and hours in the format %d-%d
	 *
	 * @param day   three-letter weekday string
	 * @param hours hour descriptor in the format %d-%d
	 */
	public ValidityPeriod(String day, String hours) {
		this.init(this.weekDayStringToInt(day), hours);
	}

	private void init(int day, String hours) {
		this.logger = LoggerManager.getLogger(ValidityPeriod.class);
		// Hours of day parsed from the descriptor
		int start = -1;
		int end = -1;

		if (day > -1 && hours != null) {
			String[] hour = hours.split("-");
			if (hour.length == 2) {
				try {
					start = Integer.parseInt(hour[0]);
					end = Integer.parseInt(hour[1]);
				} catch (NumberFormatException e) {
					// On a parse failure start or end stays -1, so the period stays invalid.
					logger.error("NumberFormatException in extracting hours from weekday number {} hours {}: {}", day, hours, e.getLocalizedMessage());
				}
				// Parsed from string, check that the variables are within 0 - 23
				if (isValidHour(start) == true && isValidHour(end) == true) {
					this.start = hourOfWeek(day, start);
					// An end not after the start wraps to the next day, e.g. SAT "22-2" gives
					// start 6*24+22=166 and end 0*24+2=2.
					if (end > start) {
						this.end = hourOfWeek(day, end);
					} else {
						this.end = hourOfWeek((day + 1) % 7, end);
					}
				}
			} else {
				logger.error("Hour descriptor failed to split to two parts separated by -: {}", hours);
			}
		} else {
			logger.error("Unrecognized weekday number {} or no hour descriptor.", day);
		}
	}

	/**
	 * Check if a ValidityPeriod matches a timestamp (exact ms since epoch)
	 * and return the result
	 *
	 * @param time
	 *
	 * @return the ending hour of the period if the timestamp falls within it, -1 otherwise
	 */
	public int match(long time) {
		return this.match(this.timestampToHourOfWeek(time));
	}

	/**
	 * Check if a ValidityPeriod matches a particular hour of week
	 *
	 * @param hour
	 *
	 * @return the ending hour of the period if it matches, -1 otherwise
	 */
	public int match(int hour) {
		// When end <= start the period wraps past the end of the week, so matching is an either-or
		// test. A "0-0" day thus becomes 0 to 24.
		if (this.end > this.start) {
			if (hour >= this.start && hour < this.end) {
				return this.end;
			}
		} else {
			if (hour >= this.start || hour < this.end) {
				return this.end;
			}
		}
		return -1;
	}

	public static int timestampToHourOfWeek(long time) {
		Calendar nowTime = Calendar.getInstance(TimeZone.getDefault());
		nowTime.setTimeInMillis(time);

		// Calendar counts Sunday as 1, so subtracting 1 gives the 0 = Sunday numbering used here.
		return hourOfWeek(nowTime.get(Calendar.DAY_OF_WEEK) - 1, nowTime.get(Calendar.HOUR_OF_DAY));
	}

	/**
	 * Check if it overlaps with another ValidityPeriod object
	 *
	 * @param other
	 *
	 * @return true if overlaps
	 */
	public boolean overlaps(ValidityPeriod other) {

		if (this.end > this.start == false && other.end > other.start) {
			/*
			 * 1111----0
			 * 2------22
			 */
			if (other.start >= 0 && this.end >= other.end ||
					other.start <= 0 && other.end >= 0 ||
							this.end >= other.start && this.end <= other.end) {
				return true;
			}
		}

		if (other.end > other.start == false && this.end > this.start) {
			/*
			 * 11------1
			 * 2222----0
			 */
			if (this.start <= 0 && this.end >= other.end ||
					this.start >= 0 && this.start <= other.end ||
							this.end >= 0 && this.end <= other.end) {
				return true;
			}
		}

		/*
		 * 11--1
		 * --2-2
		 *
		 * Otherwise
		 */
		int thisEnd = this.end > this.start ? this.end : this.end + HOURS_IN_WEEK;
		int otherEnd = other.end > other.start ? other.end : other.end + HOURS_IN_WEEK;

		if (this.start <= other.start && thisEnd >= otherEnd ||
				this.start >= other.start && this.start <= otherEnd ||
						thisEnd >= other.start && thisEnd <= otherEnd) {
			return true;
		}

		return this.end <= this.start ^ other.end <= other.start ?
				(this.start > other.start || this.end < other.end ? false : true) :
				false;
	}

	/**
	 * Merge this ValidityPeriod with another by picking the start and end points
	 * that cover the span of both time spans
	 * Use overlaps() to determine whether the merge is relevant
	 *
	 * @param other
	 *
	 * @return merged period
	 */
	public ValidityPeriod merge(ValidityPeriod other) {
		int start = this.start;
		int end = this.end;

		// When both wrap or neither wraps, the widest min/max span is taken; this assumes
		// overlaps() was true first.
		if (this.end > this.start && other.end > other.start ||
				this.end <= this.start && other.end <= other.start) {
			/*
			 * 11------1
			 * --2-2-2-2
			 */
			start = Math.min(this.start, other.start);
			end = Math.max(this.end, other.end);
		} else if (other.end <= other.start) {
			/*
			 * 11----11
			 * 2------2
			 */
			if (this.start > other.start || this.start < other.end) {
				start = other.start;
			}
			if (this.end < other.end || this.end > other.start) {
				end = other.end;
			}
		} else if (other.end > other.start) {
			/*
			 * 22----22
			 * ----11--
			 */
			if (other.end > this.start && other.start < this.start) {
				start = other.start;
			} else if (other.start < this.end && other.end > this.end) {
				end = other.end;
			}
		}

		return new ValidityPeriod(start, end);
	}

	public boolean isValid() {
		return this.start > -1 && this.end > -1;
	}

	public int getStart() {
		return this.start;
	}

	public int getEnd() {
		return this.end;
	}

	private static int hourOfWeek(int day, int hour) {
		int hourOfWeek = -1;

		if (day > -1 && day < 7 && isValidHour(hour)) {
			// Example: Tuesday 09 gives 2*24+9=57; out-of-range input gives -1.
			hourOfWeek = day * 24 + hour;
		}

		return hourOfWeek;
	}

	private int weekDayStringToInt(String day) {
		if(day != null) {
			switch (day) {
				case "SUN":
					return 0;
				case "MON":
					return 1;
				case "TUE":
					return 2;
				case "WED":
					return 3;
				case "THU":
					return 4;
				case "FRI":
					return 5;
				case "SAT":
					return 6;
				default:
					break;
			}
		}
		return -1;
	}

	@Override
	public int compareTo(ValidityPeriod other) {
		// Orders by start hour, then by end hour.
		if (this.start == other.start) {
			return this.end - other.end;
		} else {
			return this.start - other.start;
		}
	}

	// Check that the parsed hours are within 0 - 23
	private static boolean isValidHour(int hour) {
		return hour > -1 && hour < 24;
	}
}
