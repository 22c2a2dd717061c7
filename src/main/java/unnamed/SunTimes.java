package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sunrise and sunset for one day at one location, computed once in the constructor.
 */
public class SunTimes {
	private double latitude;
	private double longitude;
	private double tzOffsetDays;
	
	private int day;  // The day of the month.
	private int month;  // The month.
	private int year;  // The year.
	private int sign;  // Used to calculate century.
	private int dayNumber;
	private int i;
	private double julianDay;  // The current Julian day number.
	private double centuryCorr;  // Century correction value.
	private double monthDiffAbs;
	private double centuryFactor;
	private double daysSinceEpoch;
	private double zenithRad;
	private double timeAngleNext;
	private double timeAngle;
	private double siderealAngle;
	private double decRise;
	private double sunRa;
	private double hourAngleB;
	private double hourAngleA;
	private double hourAngleMid;
	private double curRise;
	private double prevRise;
	private double prevDec;
	private double meanDec;
	private double midDec;
	private double raSpan;
	private double decSpan;
	private double riseHour;
	private double setHour;
	private double riseMinute;
	private double setMinute;
	private double prevAltitude;
	
	private double curAltitude;
	private double midAltitude;
	private double sinLat;
	private double cosLat;
	private Date date;  // Local date to use for calculations.
	private Date riseDate;  // Date of sunrise.
	private Date setDate;  // Date of sunset.

	private SimpleDateFormat yearFormat;    // Formats year part of dates.
	private SimpleDateFormat monthFormat;   // Formats month part of dates.
	private SimpleDateFormat dayFormat;     // Formats day part of dates.
	private SimpleDateFormat fullFormat;    // Formats dates into standard date string.

	private double hourStep;  // Angle step per hour, in radians.
	private double hourIndex;
	private double hourFraction;

	private boolean hasRise = false;  // Is false if there is no sunrise on the computation day.
	private boolean hasSet = false;   // Is false if there is no sunset on the computation day.
	private boolean polarDay = false;  // True if the sun is above the horizon all day.
	private boolean polarNight = false;  // True if the sun is below the horizon all day.
	private boolean unusedFlag = false;  // Never read.
	private boolean riseCrossing = false;  // Change of sign of relative elevation at hour during computation period.
	private boolean setCrossing = false;   // Change of sign of relative elevation at hour during computation period.
	private boolean gregorian = false; 	// True if the year is 1583 or later.
	private double sunRaStart = 0.0;
	private double sunRaEnd = 0.0;
	private double sunDecStart = 0.0;
	private double sunDecEnd = 0.0;

	// Date parts are read in GMT.
	private TimeZone timeZone = TimeZone.getTimeZone("GMT");

	/**
	 * lat and lon are in degrees, tzOffset is in hours and zenith is in degrees. The calendar day
	 * of date is taken in GMT.
	 */
	public SunTimes(double lat,double lon,Date date, double tzOffset, double zenith) {
		latitude = lat;
		longitude = lon;
		this.date = date;
		this.tzOffsetDays = tzOffset;
		computeSun(zenith);
	}
	
	private void computeSun(double zenith){
		try {
			yearFormat = new SimpleDateFormat("yyyy");
			yearFormat.setLenient(false); 
			yearFormat.setTimeZone(timeZone);
			monthFormat = new SimpleDateFormat("M"); 
			monthFormat.setLenient(false);
			monthFormat.setTimeZone(timeZone);
			dayFormat = new SimpleDateFormat("d");
			dayFormat.setLenient(false);
			dayFormat.setTimeZone(timeZone);
		 	
			year = Integer.parseInt(yearFormat.format(date));
			month = Integer.parseInt(monthFormat.format(date));
			day = Integer.parseInt(dayFormat.format(date));
			// Hours become days: an offset of +2 h becomes 0.0833, then -0.0833 after negation.
			tzOffsetDays = tzOffsetDays / 24.0;  // Rescale
			tzOffsetDays = -1.0 * tzOffsetDays;  //to become the offset of time zone from UTC.
			// Longitude as a fraction of a full turn: 90° becomes 0.25.
			longitude = longitude / 360.0;
			
			if (year >= 1583) gregorian = true;  // Gregorian calendar from 1583 on.
		
			// Julian day number built from year, month and day using floors only.
			julianDay = Math.floor(275.0 * month/9.0) + day + 1721027.0 + 367.0 * year  - Math.floor((7.0 * (year + Math.floor((month + 9.0) / 12.0)))  / 4.0);

			// Gregorian dates need the century correction applied on top.
			if (gregorian) {
				if ((month - 9.0) < 0.0) sign = -1;
				else sign = 1;  // Used to determine the sign to use in the century correction below.
				monthDiffAbs = Math.abs(month - 9.0);
				centuryCorr = -1.0 * Math.floor((Math.floor((year + sign * Math.floor(monthDiffAbs / 7.0)) / 100.0) + 1.0) * 3.0 / 4.0);
				julianDay = julianDay + centuryCorr + 2.0;
			}
			dayNumber = (int) julianDay - 1;
			// Days counted from JD 2451545 (J2000.0). centuryFactor is Julian centuries from then,
			// plus 1.
			daysSinceEpoch = dayNumber - 2451545.0 + 0.5;
			centuryFactor = 1.0 + (daysSinceEpoch / 36525.0);
			// Sidereal angle as a fraction of a day; only the fractional part is kept before
			// converting to radians.
			siderealAngle = (daysSinceEpoch * 8640184.813 / 36525.0 + 24110.5 + tzOffsetDays * 86636.6 + longitude * 86400.0) / 86400.0;
			siderealAngle = siderealAngle - Math.floor(siderealAngle);
			siderealAngle = 2.0 * Math.PI * siderealAngle;
			daysSinceEpoch = daysSinceEpoch + tzOffsetDays;
			// Sun position at the start and at the end of the day.
			i = 0;
			// Two passes give the sun's right ascension and declination at the start of the day
			// and one day later.
			while (i <= 1) {

				double sunMeanLongitude = 0.779072 + 0.00273790931 * daysSinceEpoch;
				//  Units: fraction of circle
				sunMeanLongitude = 2.0 * Math.PI * (sunMeanLongitude - Math.floor(sunMeanLongitude));//  in radians 
				double sunMeanAnomaly = 0.993126 + 0.0027377785 * daysSinceEpoch;
				sunMeanAnomaly = 2 * Math.PI * (sunMeanAnomaly - Math.floor(sunMeanAnomaly));
				
				double beta = ((0.39785 * Math.sin(sunMeanLongitude)) - (0.01 * Math.sin(sunMeanLongitude - sunMeanAnomaly)) + (0.00333 * Math.sin(sunMeanLongitude + sunMeanAnomaly)) - (0.00021 * Math.sin(sunMeanLongitude) * centuryFactor));
				double cosLatSquared = 1.0 - (0.03349 * Math.cos(sunMeanAnomaly)) - (0.00014 * Math.cos(2.0 * sunMeanLongitude)) + (0.00008 * Math.cos(sunMeanLongitude));
				double tanRa = (((-0.0001 - (0.04129 * Math.sin(2.0 * sunMeanLongitude)) + (0.03211 * Math.sin(sunMeanAnomaly))) - (0.00104 * Math.sin(2.0 * sunMeanLongitude - sunMeanAnomaly)) - (0.00035 * Math.sin(2.0 * sunMeanLongitude + sunMeanAnomaly)) - (0.00008 * Math.sin(sunMeanAnomaly) * centuryFactor)) / Math.sqrt(cosLatSquared - beta * beta));
				// atan(x / sqrt(1 - x²)) is asin(x); line 440 uses the same form.
				sunRa = sunMeanLongitude + Math.atan(tanRa / Math.sqrt(1.0 - tanRa * tanRa));
				double cosRa = beta / Math.sqrt(cosLatSquared);
				decRise = Math.atan(cosRa / Math.sqrt(1.0 - (cosRa * cosRa)));
				if (i == 0) {
					sunRaStart = sunRa;
					sunDecStart = decRise;
				}
				else {
					 sunRaEnd = sunRa;
					 sunDecEnd = decRise;
				}
				daysSinceEpoch = daysSinceEpoch + 1.0;
				i += 1;
			} // End while i <= 1, main Sun position calculation loop
			// Keeps the right ascension increasing across the 2π wrap so that linear interpolation
			// over the day stays monotonic.
			if (sunRaEnd < sunRaStart) sunRaEnd += 2.0 * Math.PI;
			zenithRad = Math.PI*zenith/180;
			sinLat = Math.sin(latitude*Math.PI/180);
			cosLat = Math.cos(latitude*Math.PI/180);
			 
			
			prevRise = sunRaStart;
			prevDec = sunDecStart;
			raSpan = sunRaEnd - sunRaStart;
			decSpan = sunDecEnd - sunDecStart;
			// Equals 2π × 1.0027379 / 24, one hour of sidereal rotation in radians.
			hourStep = 0.26251616834300473;
		
			// 99 marks that no time was found.
			riseHour = 99.0;
			riseMinute =99.0;
			setHour = 99.0;
			setMinute = 99.0;
			prevAltitude = 0.0;
			curAltitude = 0.0;
			// Looks for sign changes of the altitude hour by hour.
			for (i=0; i<24; i++) {
				hourIndex = (double) i;
				hourFraction = (hourIndex + 1.0) / 24.0;
				curRise = sunRaStart + (hourFraction * raSpan);
				meanDec = sunDecStart + (hourFraction * decSpan);
				timeAngle = siderealAngle + ( hourIndex * hourStep);
				timeAngleNext = timeAngle + hourStep;

				hourAngleA = timeAngle - prevRise;
				hourAngleB = timeAngleNext - curRise;
				hourAngleMid = (hourAngleB + hourAngleA) / 2.0;
				midDec = (meanDec + prevDec) / 2.0;

				if (i == 0) 
					prevAltitude = sinLat * Math.sin(prevDec) + cosLat * Math.cos(prevDec)
								* Math.cos(hourAngleA) - Math.cos(zenithRad);
				else prevAltitude = curAltitude;
				curAltitude = sinLat * Math.sin(meanDec) + cosLat * Math.cos(meanDec)
							* Math.cos(hourAngleB) - Math.cos(zenithRad);
				 
				if ((prevAltitude >= 0.0 && curAltitude >= 0.0) ||( prevAltitude < 0.0 && curAltitude < 0.0)) {
					prevRise = curRise;
					prevDec = meanDec;
				}
				else {
					midAltitude = sinLat * Math.sin(midDec) 
								+ cosLat * Math.cos(midDec) * Math.cos(hourAngleMid) - Math.cos(zenithRad);
					// Coefficients of a·t² + b·t + prevAltitude, which passes through t = 0, 0.5
					// and 1.
					double aValue = (2.0 * curAltitude) - (4.0 * midAltitude) + (2.0 * prevAltitude);
					double bValue = (4.0 * midAltitude) - (3.0 * prevAltitude) - curAltitude;
					double discriminant = (bValue * bValue) - (4.0 * aValue * prevAltitude);
					// With no real root the hour is treated as having no crossing.
					if (discriminant < 0.0) {
						 prevRise = curRise;
						 prevDec = meanDec;
						}
					else {
						double discriminantRoot = Math.sqrt(discriminant);
						riseCrossing = false;
						setCrossing = false;
						 
						if (prevAltitude < 0.0 && curAltitude > 0.0) {
							 riseCrossing = true;
							 hasRise = true;
						}
						 
						if (prevAltitude > 0.0 && curAltitude < 0.0) {
							setCrossing = true;
							hasSet = true;
						}
						 
						double hourTemp = (discriminantRoot - bValue) / (2.0 * aValue);
						 
						// Uses the other root when the first one falls outside the hour, 0..1.
						if (hourTemp > 1.0 || hourTemp < 0.0) hourTemp = (-1.0 * discriminantRoot - bValue) / (2.0 * aValue);
						 
						if (riseCrossing) {
							 riseHour = hourIndex + hourTemp;
							 // Adds 30 s so that flooring to minutes rounds to the nearest minute:
							 // 5.9917 h (5:59.5) becomes 6:00.
							 riseHour += (30.0 / 3600.0);
							 riseMinute = Math.floor((riseHour - Math.floor(riseHour)) * 60.0);
							 riseHour = Math.floor(riseHour);
						}

						if (setCrossing){
							setHour = hourIndex + hourTemp;
							setHour += 30.0 / 3600.0;
							setMinute = Math.floor(((setHour) - Math.floor(setHour)) * 60.0);
							setHour = Math.floor(setHour);
						}
						
						prevRise = curRise;
						prevDec = meanDec;
					}
				}
			}
			
			// With no crossing at all, the sign of the last altitude decides between polar night
			// and polar day.
			if (!hasRise && !hasSet) {
		
				if (curAltitude < 0.0) polarNight = true;
				else polarDay = true;
			}	
			fullFormat = new SimpleDateFormat("d M yyyy HH:mm z");
			if (hasRise) {
				// Time is rebuilt as text in GMT and parsed back into a Date.
				riseDate = fullFormat.parse(new StringBuffer().append(day).append(' ').append(month).append(' ').append(year).append(' ').append((int) riseHour).append(':').append((int) riseMinute).append(" GMT").toString());
			}
			if (hasSet) {
				setDate = fullFormat.parse(new StringBuffer().append(day).append(' ').append(month).append(' ').append(year).append(' ').append((int) setHour).append(':').append((int) setMinute).append(" GMT").toString());
			}
		}
		catch (ParseException e){
			
		}
	} 
	
	/**
	 * Null when there is no sunrise on that day.
	 */
	public Date getRiseDate(){
		return hasRise ? riseDate : null;
	}
	
	public Date getSetDate(){
		return hasSet ? setDate : null;
	}
	
	public boolean hasRise(){
		return hasRise;
	}
	
	public boolean hasSet() {
		return hasSet;
	}
}
