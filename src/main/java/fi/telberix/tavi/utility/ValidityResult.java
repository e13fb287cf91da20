package fi.telberix.tavi.utility;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Result object to be returned from a call to ValidityPool.match()
 *
 */
public class ValidityResult {
	boolean matched;
	int nextChange;

	public ValidityResult(boolean matched, int nextChange) {
		this.matched = matched;
		this.nextChange = nextChange;
	}

	/**
	 * @return true if the matched criterion was valid
	 */
	public boolean didMatch() {
		return this.matched;
	}

	/**
	 * @return next relevant change; current or next ValidityPeriod end if matched
	 * or nearest next change if not matched
	 */
	public int nextHourOfWeek() {
		return this.nextChange;
	}

	/**
	 * Assumes nextChange is 0 to 167; a -1 would be normalised by Calendar to an earlier hour.
	 */
	public long nextMsSinceEpoch(long from) {
		Calendar nowTime = Calendar.getInstance(TimeZone.getDefault());
		nowTime.setTimeInMillis(from);

		// Move to the full hour and weekday of the next change
		nowTime.set(Calendar.MINUTE, 0);
		nowTime.set(Calendar.SECOND, 0);
		nowTime.set(Calendar.MILLISECOND, 0);

		nowTime.set(Calendar.HOUR_OF_DAY, (nextChange % 24));
		// Adds 1 because Calendar numbers Sunday as 1, the inverse of timestampToHourOfWeek.
		nowTime.set(Calendar.DAY_OF_WEEK, nextChange/24+1);

		// A target at or before now is in the past within this week, so it moves a week ahead.
		if (nowTime.getTimeInMillis() <= from) {
			nowTime.add(Calendar.DAY_OF_MONTH, 7);
		}
		return nowTime.getTimeInMillis();
	}
}
