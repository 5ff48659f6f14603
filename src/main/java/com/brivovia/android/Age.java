/*
 * Holds a span as years, months and days. calculate builds it from the calendar fields of two
 * dates, borrowing months and days, and getString formats it with localized unit strings.
 */
package com.brivovia.android;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Age {

	private int days, months, years;
	public Context ctx;
	
	// Private constructor so only we can create an empty. This way we can ensure
	// year, month and day are always present in an instance of this class.
	@SuppressWarnings("unused")
	private Age() {
		
	}
	
	// This is the constructor that will actually create this class.
	public Age(int days, int months, int years) {
		this.days = days;
		this.months = months;
		this.years = years;
	}
	
	// Calculates 'age' between the two dates.
	public static Age calculate(GregorianCalendar d1, GregorianCalendar d2) {
		// Differences start as plain field subtractions and are lowered when the end month or day
		// falls before the start one. For example, day 20 of month 3 to day 10 of month 1 a year
		// later gives year 1 and month -2, then year 0 and month 10, then 9 because day 10 is
		// before day 20. The days borrow from the previous month's 31 days as 31-20+10 = 21,
		// giving 0 years, 9 months, 21 days.
		int diffYear = d2.get(Calendar.YEAR) - d1.get(Calendar.YEAR);
		int diffMonth = (d2.get(Calendar.MONTH) + 1) - (d1.get(Calendar.MONTH) + 1);
		
		int diffDay = 0;
		if (diffMonth < 0) {
			diffYear--;
			diffMonth = 12 - ((d1.get(Calendar.MONTH) + 1) - (d2.get(Calendar.MONTH) + 1));
			if (d2.get(Calendar.DAY_OF_MONTH) < d1.get(Calendar.DAY_OF_MONTH)) {
				diffMonth--;
			}
		} else if (diffMonth == 0) {
			if (d2.get(Calendar.DAY_OF_MONTH) < d1.get(Calendar.DAY_OF_MONTH)) {
				diffYear--;
				diffMonth = 11;
			}
		} else if (d2.get(Calendar.DAY_OF_MONTH) < d1.get(Calendar.DAY_OF_MONTH)) {
			diffMonth--;
		}

		if (d2.get(Calendar.DAY_OF_MONTH) > d1.get(Calendar.DAY_OF_MONTH)) {
			diffDay = d2.get(Calendar.DAY_OF_MONTH) - d1.get(Calendar.DAY_OF_MONTH);
		} else if (d2.get(Calendar.DAY_OF_MONTH) < d1.get(Calendar.DAY_OF_MONTH)) {
			int today = d2.get(Calendar.DAY_OF_MONTH);
			GregorianCalendar prevMonth = (GregorianCalendar) d2.clone();
			prevMonth.add(Calendar.MONTH, -1);
			diffDay = prevMonth.getActualMaximum(Calendar.DAY_OF_MONTH) - d1.get(Calendar.DAY_OF_MONTH) + today;
		} else {
			if (diffMonth == 12) {
				diffYear++;
				diffMonth = 0;
			}
			diffDay = 0;
		}

		return new Age(diffDay, diffMonth, diffYear);
	}
	
	public int getDays() {
		return this.days;
	}
	
	public int getMonths() {
		return this.months;
	}
	
	public int getYears() {
		return this.years;
	}

	public String getString(Context context) {
		ctx = context;
		// Years appear only when non-zero, and months only when years or months are non-zero; days
		// always appear, so 0 years, 0 months, 5 days yields only the day part.
		return (this.years == 0 && this.months == 0 ? "" : this.years == 0 ? "" : this.years + ctx.getString(R.string.y) + " ") + (this.years == 0 && this.months == 0 ? "" : this.months + ctx.getString(R.string.mo) + " ") + this.days + ctx.getString(R.string.d);
	}
}
