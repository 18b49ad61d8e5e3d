package org.quatabex.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Date and time held as separate fields with month 1..12; they are read in the JVM default zone,
 * except in the millisecond constructor, which uses UTC. The millisecond offset from 2000 is
 * computed lazily and cached.
 */
public class DateTime {
	private short year;
	private byte month; // 1..12
	private byte day;
	private byte hour;
	private byte min;
	private byte sec;
	private short ms;
	/**
	 * -1 marks the cache as not yet computed. Only adjustByMs changes fields after construction,
	 * and it refreshes this value itself.
	 */
	private long msSince2000 = -1;
	
	// Note - this calendar is not used by static methods
	private final Calendar calendar = new GregorianCalendar();
	
	private final static long MS_PER_DAY = 86400000;
	
	
	/**
	 * Built in the JVM default zone, like the instance calendar, so msSince2000 measures from
	 * local midnight of 1 January 2000.
	 */
	private static long ms2000 = new GregorianCalendar(2000, 0, 1, 0,0, 0).getTimeInMillis();

	/**
	 * These formatters use the JVM default zone, the same zone as the calendar they format, so the
	 * printed fields match the calendar's fields.
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");
	private static SimpleDateFormat googleEarthDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static SimpleDateFormat gpxDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
	private static SimpleDateFormat gpstcDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Fields are taken in UTC and sub-millisecond nanos are truncated. For example, 1500 gives
	 * 1970-01-01 00:00:01.500.
	 */
	public DateTime(long unixTime) {
		Instant instant = Instant.ofEpochMilli(unixTime);
		ZonedDateTime zdt = ZonedDateTime.ofInstant( instant , ZoneOffset.UTC);
		year = (short) zdt.getYear();
		month = (byte)zdt.getMonth().getValue();
		day = (byte)zdt.getDayOfMonth();
		hour = (byte)zdt.getHour();
		min = (byte)zdt.getMinute();
		sec = (byte)zdt.getSecond();
		ms = (short)(zdt.getNano() / 1000000);
	}

	/**
	 * Values are stored as given without range checks. Month is 1-based.
	 */
	public DateTime(short y, byte mo, byte d, byte h, byte mi, byte s,
			short ms) {
		year = y;
		month = mo;
		day = d;
		hour = h;
		min = mi;
		sec = s;
		this.ms = ms;
	}

	/**
	 * The strict pattern covers whole seconds only. parse ignores trailing text such as ".45Z", so
	 * the fraction is read separately below.
	 */
	public static DateTime fromGpxString(String s) throws ParseException {
		// Try builtin Date class
		gpxDateFormat.setLenient(false);
		Date date = gpxDateFormat.parse(s);

		short milliSecs = 0;
		if (s.contains(".")) {
			// Drops a trailing 'Z'. "30.45Z" and "30.45" give "45", and "30.123+01:00" gives
			// "123+01:00", which is cut to "123" below.
			String msStr = s.substring(s.indexOf(".") + 1, s.endsWith("Z") ? s.length() - 1 : s.length());
			try {
				if (msStr.contains("+")) {
					msStr = msStr.substring(0, msStr.indexOf("+"));
				}
				if (msStr.length() > 0) {
					int len = msStr.trim().length();
					// Only the first three fraction digits are kept, so "1234" reads as 123 ms.
					if (len > 3) {
						msStr = msStr.substring(0, 3);
						len = msStr.trim().length();
					}
					milliSecs = Short.parseShort(msStr);
					// Scales a short fraction to milliseconds: "4" gives 400 and "45" gives 450. A
					// non-numeric fraction leaves 0.
					if (len == 1)
						milliSecs *= 100;
					else if (len == 2)
						milliSecs *= 10;
				}
			} catch (NumberFormatException e) {
			}
		}
		// The Date getters read in the same default zone used by parse, so the fields equal the
		// text's values.
		return new DateTime((short) (date.getYear() + 1900),
				(byte) (date.getMonth() + 1), (byte) date.getDate(),
				(byte) date.getHours(), (byte) date.getMinutes(),
				(byte) date.getSeconds(), milliSecs);
	}
	
	
	/** 
	 * Creates a new DateTime that is this one adjusted by a specified 
	 * offset in milliseconds. 
	 * @param orig not used
	 * @param msOffset amount to adjust by (in ms) 
	 * @return Adjusted (new) date time (note this one is not changed)
	 */
	public DateTime similarDate(DateTime orig, int msOffset) {
          // Reuses the shared instance calendar, so this object's fields and its cached offset
          // stay unchanged.
          setCalendar();

          calendar.add(Calendar.MILLISECOND, msOffset);
          return new DateTime((short)calendar.get(Calendar.YEAR), 
                  (byte)(calendar.get(Calendar.MONTH)+1), 
                  (byte)calendar.get(Calendar.DAY_OF_MONTH), 
                  (byte)calendar.get(Calendar.HOUR_OF_DAY), 
                  (byte)calendar.get(Calendar.MINUTE), 
                  (byte)calendar.get(Calendar.SECOND), 
                  (short)calendar.get(Calendar.MILLISECOND));
	}
	
	public void adjustByMs(int msOffset) {
		setCalendar();
		calendar.add(Calendar.MILLISECOND, msOffset);
		
		// Adorn with new hours etc.
		year = (short)calendar.get(Calendar.YEAR);
        month = (byte)(calendar.get(Calendar.MONTH)+1); // 0 = January
        day = (byte)calendar.get(Calendar.DAY_OF_MONTH);
        hour = (byte)calendar.get(Calendar.HOUR_OF_DAY);
        min = (byte)calendar.get(Calendar.MINUTE);
        sec = (byte)calendar.get(Calendar.SECOND);
        ms = (short)calendar.get(Calendar.MILLISECOND);

        // Refreshes the cache, because comparisons would otherwise use the offset from before the
        // shift.
        msSince2000 = calendar.getTimeInMillis() - ms2000;
	}

	
	/**
	 * Used only by fromSbpPacked, which fills the fields directly.
	 */
	private DateTime() {
	}

	
	/**
	 * SBP packed and UTC is: 
	 *  byte 0: 6 bits for sec plus two bits of min
	 *  byte 1: 4 bits for min and 4 bits for hour
	 *  byte 2: 1 bit for hour
	 *  	5 bits for day
	 *      2 low bits of months since 2000
	 *  byte 3   remaining bits of months since 2000
	 */
	public byte[] toSbpPacked() {
		// Uses 32 bits: 6 for seconds, 6 for minutes, 5 for hours, 5 for days and 10 for months
		// since 2000. Milliseconds are not packed.
		byte [] packed = new byte[4];
		packed[0] = sec;
		packed[0] |= ( min & 0x03 ) << 6;
		packed[1] = (byte)((min & 0x3c) >>> 2);
		packed[1] |= ( hour & 0x0f ) << 4;
		packed[2] = (byte) ((hour & 0x10) >>> 4);
		packed[2] |= (( day & 0x1f) << 1);
		// Month is 1..12, so December 2000 gives 12, not 11. For 2021-07, ym = 21*12 + 7 = 259.
		int ym = (year - 2000) * 12 + month;
		packed[2] |= (ym & 0x03) << 6;
		packed[3] = (byte)((ym >>> 2) & 0xff);
		return packed;
	}
	
	public static DateTime fromSbpPacked(byte [] sbpPacked, int sbpSecs) {
		DateTime dt= new DateTime();
		dt.sec = (byte)(sbpPacked[0] & 0x3f);
		dt.min = (byte)( (( sbpPacked[0] & 0xc0) >> 6 ) | ((sbpPacked[1] & 0x0f) << 2));
		dt.hour = (byte)(( sbpPacked[1] & 0xf0) >> 4  | ((sbpPacked[2] & 0x01) << 4));
		dt.day = (byte)(( sbpPacked[2] & 0x3e ) >> 1);


		// Rebuilds the 10-bit month count from 2 bits of byte 2 and 8 bits of byte 3.
		int months = ( sbpPacked[2] & 0xc0) >> 6 | (sbpPacked[3] << 2);
		dt.month = (byte)(months % 12);
		// A remainder of 0 means December of the previous year. For example, 264 (Dec 2021) gives
		// month 12, then 252/12 = 21, so 2021.
		if (dt.month == 0) {
			dt.month = 12;
			months -= 12;
		}
		dt.year = (short)(2000 + months/12);
		// Only the milliseconds come from sbpSecs, which the packed bytes do not hold.
		dt.ms = (short)(sbpSecs % 1000);
		return dt;
	}
	
	/**
	 * Compares the date fields only, never the cached offset.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof DateTime)) {
			return false;
		}
		DateTime odt = (DateTime) other;
		if (odt.ms == ms && odt.sec == sec && odt.min == min
				&& odt.hour == hour && odt.day == day && odt.month == month
				&& odt.year == year) {
			return true;
		} else
			return false;
	}

	public boolean before(DateTime other) {
		return (msSince2000() < other.msSince2000());
	}
	
	public boolean beforeOrEqual(DateTime other) {
		return (msSince2000() <= other.msSince2000());
	}
	
	public boolean after(DateTime other) {
		return (msSince2000() > other.msSince2000());
	}
	
	public boolean afterOrEqual(DateTime other) {
		return (msSince2000() >= other.msSince2000());
	}
	
	/**
	 * @return the later of two dates
	 */
	public static DateTime max(DateTime one, DateTime other) {
		// On a tie this returns other. min below returns one.
		if (one.after(other))
			return one;
		else
			// "other" is either later or equal
			return other;
	}

	/**
	 * @return the earlier of two dates
	 */
	public static DateTime min(DateTime one, DateTime other) {
		if (one.after(other))
			return other;
		else
			// one or equal
			return one;
	}
	
	private void show() {
		System.out.println(description());
	}

	/**
	 * @return slightly nicer description (return dd/mm/yyyy hh:mm:ss.mmm)
	 */
	public String description() {
		// Prints the fields as stored, with no local-time shift.
		return String.format("%02d/%02d/%04d %02d:%02d:%02d.%03d", 
				day, month, year, hour, min, sec, ms);
	}

	public String dateForGPSTC() {
          setCalendar();
          adjustToLocalTime();
          return gpstcDateFormat.format(calendar.getTime());
	}
	
	/**
	 * Set main class calendar from my elements. 
	 */
	void setCalendar() {
		// Clearing drops fields left over from earlier use. Calendar months are 0-based, hence
		// month-1.
		calendar.clear();
		calendar.set(year, month-1,day, hour, min, sec);
		calendar.set(Calendar.MILLISECOND, ms);
	}
	
    /* Milliseconds since 1st January 2000 (time = 0:0:0.000)*/
	public long msSince2000() {
		// A true offset of -1 (one ms before 2000) is recomputed on every call, but the result
		// stays correct.
		if (msSince2000 == -1) {
			setCalendar();
			msSince2000 = calendar.getTimeInMillis() - ms2000;
		}
		return msSince2000;
	}
	
	

	/**
	 * The fields are read as local time and then shifted by the zone and DST offset, so the result
	 * treats the fields as UTC. In UTC+1 without DST, 12:00 gives 11:00Z plus 3600000 ms, which is
	 * 12:00Z.
	 */
	public long getTimeInMillis() {
		setCalendar();
		long ms = calendar.getTimeInMillis();
		TimeZone tz = calendar.getTimeZone();
		int rawOffset = tz.getRawOffset();
		boolean useDaylightSavingsOffset = tz.inDaylightTime(calendar.getTime());
		int dstOffset = useDaylightSavingsOffset ? tz.getDSTSavings() : 0;
		int totalOffset = rawOffset+dstOffset;
		ms += totalOffset;
		return ms;
	}
	

	private long msToday () {
	        // At most 86,399,999, which fits in an int.
	        return ms + 1000*(sec+60*(min + 60*hour));
	}

	/**
	 * Return time difference between this and other date in ms
	 */
	public long timeDifference(DateTime otherDateTime) {
		// Fast calculation if same day
		if (day == otherDateTime.day && 
		    month == otherDateTime.month && 
		    year == otherDateTime.year) {
			return msToday() - otherDateTime.msToday();
		}
		// Semi-fast calculation if same month and year
		if ( month == otherDateTime.month && 
		     year == otherDateTime.year) {
			// Whole days are counted as 86,400,000 ms each, so a DST change inside the month is
			// not seen.
			return (day-otherDateTime.day)*MS_PER_DAY+
					 msToday() - otherDateTime.msToday();
		}
		// Across months the difference goes through msSince2000, which uses the default zone.
		return msSince2000() - otherDateTime.msSince2000();
	}
	
	public String timeString() {
		setCalendar();
		adjustToLocalTime();
		return timeFormat.format(calendar.getTime());
	}

	/**
	 * Modify calendar to local time - do nothing if the
	 * local time can't be detected
	 */
	public void adjustToLocalTime() {
		// Shifts only the calendar instant, never the stored fields. An offset of 0 leaves it
		// unchanged.
		long utcOffset = Util.getUTCOffset();
		if (utcOffset != 0L ) {
			calendar.setTimeInMillis(calendar.getTimeInMillis() + utcOffset);
		}


	}
	
	/**
	 * Format HH:MM - no seconds or ms
	 */
	public String shortTimeString() {
	        setCalendar();
	        adjustToLocalTime();
	        return shortTimeFormat.format(calendar.getTime());
	}

        public String dateTimeString() {
          setCalendar();
          adjustToLocalTime();
          return dateTimeFormat.format(calendar.getTime());
        }

        public String shortDateTimeString() {
          setCalendar();
          adjustToLocalTime();
          return shortDateTimeFormat.format(calendar.getTime());
        }

	public short getMs() {
		return ms;
	}
	
	/**
	 * @return total milliseconds since beginning of current minute 
	 */
	public int getSecsMs() {
        // For example, 58 s and 555 ms give 58555.
        return sec*1000+ms;
}

	public String googleEarthDateString() {
		setCalendar();
		// No local shift is applied. 'Z' is a literal, so the stored fields print as given.
		return googleEarthDateFormat.format(calendar.getTime());
	}
	
	/**
	 * Round-trip check of SBP packing for 2010..2029, days 1..19 and all hours. Minutes and
	 * seconds are fixed, and ms is passed as sbpSecs so that equals can match.
	 */
	public static void main(String[] args) {

		short y = 2021;
		byte mo = 7;
		byte d = 17;
		byte h = 23;
		byte mi = 59;
		byte s = 58;
		short ms = 555;
		
		for (y=2010; y<2030; y++) {
			System.out.println("Checking year = "+y);
			for (mo = 1; mo<= 12; mo++) {
				for (d = 1; d < 20; d++) {
					for (h = 0; h< 24; h++) {
						DateTime dt = new DateTime(y,mo,d,h,mi,s,ms);
						byte [] packed = dt.toSbpPacked();
						DateTime unpacked = DateTime.fromSbpPacked(packed, ms);
						if (!dt.equals(unpacked)) {
							throw new AssertionError("Unpacked time "
									+unpacked.dateTimeString()+
									" differs from original "+dt.dateTimeString());
						}
					}
				}
			}
		}
		
		
		
	}

	public short getYear() {
		return year;
	}

}
