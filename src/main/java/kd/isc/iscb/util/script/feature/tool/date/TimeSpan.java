/*
 * A length of time as an amount of one Calendar field plus the unit text it was written with.
 * field maps the unit words to Calendar fields, and addTo shifts a date by the amount forward or
 * back through Calendar.add.
 */
package kd.isc.iscb.util.script.feature.tool.date;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间长度：脚本中的 1小时、3天 等，可与日期相加减
 */
public class TimeSpan {
	private final long amount;
	private final int field;
	private final String unit;

	public TimeSpan(long amount, int field, String unit) {
		this.amount = amount;
		this.field = field;
		this.unit = unit;
	}

	/** 单位对应的日历字段，不是时间单位时返回 -1 */
	public static int field(String unit) {
		// A null unit makes the switch throw NullPointerException. Synonyms share a field, so 天
		// and 日 both give Calendar.DATE.
		switch (unit) {
		case "年":
			return Calendar.YEAR;
		case "月":
			return Calendar.MONTH;
		case "周":
			return Calendar.WEEK_OF_YEAR;
		case "天":
		case "日":
			return Calendar.DATE;
		case "小时":
		case "时":
			return Calendar.HOUR_OF_DAY;
		case "分钟":
		case "分":
			return Calendar.MINUTE;
		case "秒":
			return Calendar.SECOND;
		case "毫秒":
			return Calendar.MILLISECOND;
		default:
			return -1;
		}
	}

	/** 日期加上（sign=1）或减去（sign=-1）这段时间 */
	public Timestamp addTo(Date date, int sign) {
		// Uses the default time zone and locale, and Calendar.add clamps the day, so adding 1月 to
		// a 31st lands on the last day of a shorter month.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// sign negates the amount for subtraction, and the product is narrowed to int before
		// Calendar.add.
		c.add(field, (int) (amount * sign));
		return new Timestamp(c.getTimeInMillis());
	}

	public long getAmount() {
		return amount;
	}

	/** 日历字段（Calendar.SECOND 等） */
	public int getField() {
		return field;
	}

	@Override
	public String toString() {
		// For example, amount 3 with unit 天 prints 3天.
		return amount + unit;
	}
}
