package app.data;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.quaveren.moonphasecalendar.R;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Astronomical calculations for the sun and the moon.
 * Provides functionality for:
 * - Lunar phase calculations (new moon, full moon, quarters)
 * - Lunar perigee and apogee times
 * - Sun and moon positions, moon rise, set and transit times
 * - Zodiac sign positions
 */
public abstract class SunCalc {
    /**
     * Kept as a double so that timestamp / DAY_IN_SEC is a fractional day count, not integer
     * division.
     */
    private static final double DAY_IN_SEC = 24 * 60 * 60;
    /**
     * Written by both refine methods and read by findMoonEvents right after each call. Every
     * refine call overwrites it.
     */
    private static double[] lastSearchPositions;
    // Reference epochs for the calculations
    private static final long NEW_EPOCH_SUN = 946598400;
    /**
     * Each epoch must be used only with its own day-count and back-conversion functions: SUN with
     * daysSinceSunRef, APSIS with daysSinceApsisEpoch and apsisDaysToUnixSeconds, LUNATION with
     * daysSinceLunationEpoch and lunationDaysToUnixSeconds.
     */
    private static final long APSIS_EPOCH = 945864000;
    private static final long LUNATION_EPOCH = 947160000;
    public static String logTag = "MoonCalcTag";

    /**
     * Calculates timestamps of successive lunar phases (new moon, first quarter,
     * full moon, last quarter, new moon, ...) starting from a given time.
     * If the first calculated phase is later than the start time, the calculation
     * is repeated starting half a synodic month earlier.
     *
     * @param startTime UNIX timestamp to start calculations from
     * @param count Number of lunar phases to calculate
     * @return Array of lunar phase timestamps
     */
    public static long[] moonPhaseTimes(long startTime, int count) {
        // count must be at least 1, because phases[0] is read unconditionally below.
        long[] phases = new long[count];
        long baseTime = startTime;

        // Phases come in groups of four, each computed from baseTime. Each group's base is one
        // synodic month (29.530588 days × 86400 = 2551442.86 s) after the previous one.
        for (int i = 0; i < count;) {
            double phaseProgress = 0;

            while (phaseProgress < 1 && i < count) {
                // Index order is i % 4 = 0 new moon, 1 first quarter, 2 full moon, 3 last quarter.
                // moonIllumination and moonPhaseName both depend on this order.
                phases[i] = computeMoonPhaseTime(baseTime, phaseProgress);
                phaseProgress += 0.25;
                i++;
            }
            // one synodic month in seconds
            baseTime += 2551442.8619520003;
        }
        // 1275721 s is half of the 2551442.86 s synodic month. The recursion repeats until
        // phases[0], a new moon, is at or before startTime. Each step moves 15 days earlier.
        if (phases[0] > startTime) {// if 1st is after the NOW, then go back in time and do new calc
            return moonPhaseTimes(startTime - 1275721L, count);
        }

        return phases;
    }

    private static final double ERROR = 0.0008;

    private static long toJ2000Days(double jDate) {
        // Truncates to whole days. The 0.0008 is added first, so a value less than 0.0008 below an
        // integer counts as that integer.
        return (long) (jDate - 2451545 + ERROR);
    }

    /**
     * Gets current UTC time in seconds since epoch.
     * Respects any time override settings.
     */
    public static long currentUtcSeconds() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        TimeOverride timeOverride = TimeOverride.getInstance();
        // getNow is treated as milliseconds. The zone set above does not affect getTime, which is
        // always epoch milliseconds.
        return timeOverride.isFrozen() ? timeOverride.getNow() / 1000L : calendar.getTime().getTime() / 1000L;
    }

    /**
     * Calculates the hour angle for sunrise/sunset at a given latitude.
     *
     * @param latitude Observer's latitude in degrees
     * @param declination Sun's declination in radians
     * @return Hour angle in degrees
     */
    private static double hourAngle(double latitude, double declination) {
        // The altitude of -0.01449 rad is about -0.83 degrees, so rise and set are taken with the
        // sun's center slightly below the horizon.
        double latRad = Math.PI * latitude / 180,
                altitude = -0.014486232791552934,
                cosH = (Math.sin(altitude) - Math.sin(latRad) * Math.sin(declination))
                        / Math.cos(latRad) / Math.cos(declination),
                clampedCosH = Math.max(-1.0, Math.min(1.0, cosH));

        // When the sun never sets, cosH < -1 clamps to an angle of 180 degrees, so rise and set
        // are half a day from transit. When it never rises, cosH > 1 clamps to 0 and both equal
        // transit. Either way acos never receives a value that would give NaN.
        return 180 * Math.acos(clampedCosH) / Math.PI;
    }

    /**
     * Computes the time of the lunar perigee (apsis 0) or apogee (any other apsis value)
     * following the given time.
     *
     * @param startTime Starting timestamp for calculation
     * @param apsis 0 for perigee, 0.5 for apogee
     * @return UNIX timestamp of the apsis
     */
    public static long computeApsisTime(long startTime, double apsis) {
        // anomalistic months since the reference epoch
        double cycles = Math.floor(daysSinceApsisEpoch(startTime) / 27.53573988) + apsis;

        // 1325.55 is the number of anomalistic months in 36525 days (36525 / 27.55455).
        double centuries = cycles / 1325.55;
        double centuriesSquared = centuries * centuries;
        double centuriesCubed = centuriesSquared * centuries;
        double centuriesFourth = centuriesCubed * centuries;

        // mean time of the apsis
        double meanApsisTime = 27.55454988 * cycles - 0.0006886 * centuriesSquared
                - 1.098e-06 * centuriesCubed + 5.2e-09 * centuriesFourth;

        // moon's mean elongation
        double elongation = normalizeDegrees(335.9106046 * cycles + 171.9179 - 0.010025 * centuriesSquared
                - 1.156e-05 * centuriesCubed + centuriesFourth * 5.5e-08);

        // sun's mean anomaly
        double sunAnomaly = normalizeDegrees(27.1577721 * cycles + 347.3477 - 0.0008323 * centuriesSquared
                - 1e-06 * centuriesCubed);

        // moon's argument of latitude
        double argLatitude = normalizeDegrees(cycles * 364.5287911 + 316.6109 - centuriesSquared * 0.0125131
                - centuriesCubed * 1.48e-05);

        double correction;
        // This is an exact comparison. Only 0.0 selects the perigee terms; any other value, 0.25
        // included, uses the apogee terms.
        if (apsis == 0.0) {
            // perigee
            double elong2 = elongation * 2.0;
            double elong4 = elongation * 4.0;
            double elong6 = 6.0 * elongation;
            double elong8 = 8.0 * elongation;
            double elong10 = 10.0 * elongation;
            double elong6MinusAnomaly = elong6 - sunAnomaly;
            double elong12 = 12.0 * elongation;
            double elong14 = 14.0 * elongation;
            double lat2 = argLatitude * 2.0;
            double elong3 = 3.0 * elongation;
            double elong16 = 16.0 * elongation;
            double elong5 = 5.0 * elongation;
            double elong18 = 18.0 * elongation;
            double elong20 = 20.0 * elongation;
            double elong4PlusLat2 = elong4 + lat2;
            double anomaly2 = 2.0 * sunAnomaly;
            double elong22 = 22.0 * elongation;
            double lat4 = argLatitude * 4.0;
            double elong2MinusLat2 = elong2 - lat2;
            correction = sinDeg(elong2) * -1.6769
                    + sinDeg(elong4) * 0.4589
                    - sinDeg(elong6) * 0.1856
                    + sinDeg(elong8) * 0.0883
                    + (0.00019 * centuries + -0.0773) * sinDeg(elong2 - sunAnomaly)
                    + (0.0502 - 0.00013 * centuries) * sinDeg(sunAnomaly)
                    - sinDeg(elong10) * 0.046
                    + (0.0422 - centuries * 0.00011) * sinDeg(elong4 - sunAnomaly)
                    - sinDeg(elong6MinusAnomaly) * 0.0256
                    + sinDeg(elong12) * 0.0253
                    + sinDeg(elongation) * 0.0237
                    + sinDeg(elong8 - sunAnomaly) * 0.0162
                    - sinDeg(elong14) * 0.0145
                    + sinDeg(lat2) * 0.0129
                    - sinDeg(elong3) * 0.0112
                    - sinDeg(elong10 - sunAnomaly) * 0.0104
                    + sinDeg(elong16) * 0.0086
                    + sinDeg(elong12 - sunAnomaly) * 0.0069
                    + sinDeg(elong5) * 0.0066
                    - sinDeg(elong2 + lat2) * 0.0053
                    - sinDeg(elong18) * 0.0052
                    - sinDeg(elong14 - sunAnomaly) * 0.0046
                    - sinDeg(7.0 * elongation) * 0.0041
                    + sinDeg(elong2 + sunAnomaly) * 0.004
                    + sinDeg(elong20) * 0.0032
                    - sinDeg(elongation + sunAnomaly) * 0.0032
                    + sinDeg(elong16 - sunAnomaly) * 0.0031
                    - sinDeg(elong4 + sunAnomaly) * 0.0029
                    + sinDeg(9.0 * elongation) * 0.0027
                    + sinDeg(elong4PlusLat2) * 0.0027
                    - sinDeg(elong2 - anomaly2) * 0.0027
                    + sinDeg(elong4 - anomaly2) * 0.0024
                    - sinDeg(elong6 - anomaly2) * 0.0021
                    - sinDeg(elong22) * 0.0021
                    - sinDeg(elong18 - sunAnomaly) * 0.0021
                    + sinDeg(elong6MinusAnomaly) * 0.0019
                    - sinDeg(11.0 * elongation) * 0.0018
                    - sinDeg(elong8 + sunAnomaly) * 0.0014
                    - sinDeg(elong4 - lat2) * 0.0014
                    - sinDeg(elong6 + lat2) * 0.0014
                    + sinDeg(elong3 + sunAnomaly) * 0.0014
                    - sinDeg(elong5 + sunAnomaly) * 0.0014
                    + sinDeg(13.0 * elongation) * 0.0013
                    + sinDeg(elong20 - sunAnomaly) * 0.0013
                    + sinDeg(elong3 + anomaly2) * 0.0011
                    - sinDeg(elong4PlusLat2 - anomaly2) * 0.0011
                    - sinDeg(elongation + anomaly2) * 0.001
                    - sinDeg(elong22 - sunAnomaly) * 0.0009
                    - sinDeg(lat4) * 0.0008
                    + sinDeg(elong6 - lat2) * 0.0008
                    + sinDeg(elong2MinusLat2 + sunAnomaly) * 0.0008
                    + sinDeg(anomaly2) * 0.0007
                    + sinDeg(lat2 - sunAnomaly) * 0.0007
                    + sinDeg(elong2 + lat4) * 0.0007
                    - sinDeg(lat2 - anomaly2) * 0.0006
                    - sinDeg(elong2MinusLat2 + anomaly2) * 0.0006
                    + sinDeg(24.0 * elongation) * 0.0006
                    + sinDeg(elong4 - lat4) * 0.0005
                    + sinDeg(elong2 + anomaly2) * 0.0005
                    + sinDeg(elongation - sunAnomaly) * 0.0004;
        } else {
            // apogee
            double elong2 = elongation * 2.0;
            double elong4 = 4.0 * elongation;
            double centuriesTerm = centuries * 0.00011;
            double lat2 = argLatitude * 2.0;
            double elong6 = 6.0 * elongation;
            double elong2PlusLat2 = elong2 + lat2;
            double elong8 = 8.0 * elongation;
            double anomaly2 = 2.0 * sunAnomaly;
            double elong3 = 3.0 * elongation;
            double elong10 = 10.0 * elongation;
            correction = sinDeg(elong2) * 0.4392
                    + sinDeg(elong4) * 0.0684
                    + (0.0456 - centuriesTerm) * sinDeg(sunAnomaly)
                    + (0.0426 - centuriesTerm) * sinDeg(elong2 - sunAnomaly)
                    + sinDeg(lat2) * 0.0212
                    - sinDeg(elongation) * 0.0189
                    + sinDeg(elong6) * 0.0144
                    + sinDeg(elong4 - sunAnomaly) * 0.0113
                    + sinDeg(elong2PlusLat2) * 0.0047
                    + sinDeg(elongation + sunAnomaly) * 0.0036
                    + sinDeg(elong8) * 0.0035
                    + sinDeg(elong6 - sunAnomaly) * 0.0034
                    - sinDeg(elong2 - lat2) * 0.0034
                    + sinDeg(elong2 - anomaly2) * 0.0022
                    - sinDeg(elong3) * 0.0017
                    + sinDeg(elong4 + lat2) * 0.0013
                    + sinDeg(elong8 - sunAnomaly) * 0.0011
                    + sinDeg(elong4 - anomaly2) * 0.001
                    + sinDeg(elong10) * 0.0009
                    + sinDeg(elong3 + sunAnomaly) * 0.0007
                    + sinDeg(anomaly2) * 0.0006
                    + sinDeg(elong2 + sunAnomaly) * 0.0005
                    + sinDeg(elong2 + anomaly2) * 0.0005
                    + sinDeg(elong6 + lat2) * 0.0004
                    + sinDeg(elong6 - anomaly2) * 0.0004
                    + sinDeg(elong10 - sunAnomaly) * 0.0004
                    - sinDeg(5.0 * elongation) * 0.0004
                    - sinDeg(elong4 - lat2) * 0.0004
                    + sinDeg(lat2 + sunAnomaly) * 0.0003
                    + sinDeg(12.0 * elongation) * 0.0003
                    + sinDeg(elong2PlusLat2 - sunAnomaly) * 0.0003
                    - sinDeg(elongation - sunAnomaly) * 0.0003;
        }

        // Return the apsis time as UNIX timestamp. The series counts from JDE 2451534.6698,
        // 0.3302 days before APSIS_EPOCH (JD 2451535.0).
        return apsisDaysToUnixSeconds(meanApsisTime + correction - 0.3302);
    }

    private static double sunMeanAnomaly(double juls) {
        double M = 357.5291 + 0.98560028 * juls;

        // Unlike normalizeDegrees, this keeps the sign, so negative day counts give results in
        // (-360, 0].
        return M % 360;
    }

    // sign index from the sun's longitude using unequal sign boundaries
    private static int sunSignIndexRaw(long timestamp) {
        // Returns 0 to 12 with unequal widths. 12 sits between 7 and 8 in longitude (248.04 to
        // 266.60 degrees). 11 covers both below 29.09 and from 351.57 up. Callers must allow 13
        // values.
        int index;
        double sunLon = sunLongitude(timestamp);
        if (sunLon < 29.09) {
            index = 11;
        } else if (sunLon < 53.47) {
            index = 0;
        } else if (sunLon < 90.43) {
            index = 1;
        } else if (sunLon < 118.26) {
            index = 2;
        } else if (sunLon < 138.18) {
            index = 3;
        } else if (sunLon < 174.16) {
            index = 4;
        } else if (sunLon < 217.80) {
            index = 5;
        } else if (sunLon < 241.14) {
            index = 6;
        } else if (sunLon < 248.04) {
            index = 7;
        } else if (sunLon < 266.60) {
            index = 12;
        } else if (sunLon < 299.71) {
            index = 8;
        } else if (sunLon < 327.89) {
            index = 9;
        } else if (sunLon < 351.57) {
            index = 10;
        } else {
            index = 11;
        }

        return index;
    }

    /**
     * Calculates the sun's equatorial coordinates (RA, Dec) and altitude/azimuth.
     *
     * @param days Whole days since the sun reference epoch
     * @param hours Hours of the day
     * @param lonDeg Observer's longitude in degrees
     * @param latDeg Observer's latitude in degrees
     * @return Array of [azimuth, altitude, rightAscension, declination] in degrees
     */
    private static double[] equatorialPosition(long days, double hours, double lonDeg, double latDeg) {
        double daysSinceNewEpoch = days + hours / 24.0;

        double meanAnomaly = normalizeDegrees(0.9856002585 * daysSinceNewEpoch + 356.047);
        double perihelion = normalizeDegrees(4.70935e-05 * daysSinceNewEpoch + 282.9404);
        double eccentricity = 0.016709 - 1.151e-09 * daysSinceNewEpoch;
        double obliquity = 23.4393 - 3.563e-07 * daysSinceNewEpoch;
        // eccentricity in degrees
        double eccentricityDeg = 57.29577951308232 * eccentricity;

        // Solve Kepler's equation using Newton-Raphson iteration
        double eccentricAnomaly = normalizeDegrees(sinDeg(meanAnomaly) * eccentricityDeg
                * (cosDeg(meanAnomaly) * eccentricity + 1.0) + meanAnomaly);
        // Newton steps on E - e·sin E = M in degrees, at most 10. They stop once a step changes E
        // by less than 1e-5 degrees; otherwise the last iterate is kept. The derivative uses plain
        // eccentricity because, with E in degrees, d/dE of (E - eccentricityDeg·sin E) is 1 -
        // e·cos E.
        int i = 0;
        while (i < 10) {
            double next = eccentricAnomaly - (eccentricAnomaly - sinDeg(eccentricAnomaly) * eccentricityDeg - meanAnomaly)
                    / (1.0 - cosDeg(eccentricAnomaly) * eccentricity);
            if (Math.abs(next - eccentricAnomaly) < 1e-05) {
                eccentricAnomaly = next;
                break;
            }
            i++;
            eccentricAnomaly = next;
        }

        double lx = cosDeg(eccentricAnomaly) - eccentricity,
                ly = Math.sqrt(1.0 - eccentricity * eccentricity) * sinDeg(eccentricAnomaly);
        double trueAnomaly = atan2Deg(ly, lx);
        double r = Math.sqrt(lx * lx + ly * ly);
        double l = normalizeDegrees(trueAnomaly + perihelion
                + (daysSinceNewEpoch / 365.0 * 365.2422 - daysSinceNewEpoch) * 3.82394e-05);

        double x = cosDeg(l) * r,
                y = r * sinDeg(l),
                eqx = x + 0.0,
                eqy = cosDeg(obliquity) * y,
                eqz = y * sinDeg(obliquity);
        double rasc = normalizeDegrees(atan2Deg(eqy, eqx));
        double decl = normalizeDegrees180(atan2Deg(eqz, Math.sqrt(eqx * eqx + eqy * eqy)));
        // Local hour angle: the sun's mean longitude plus 180, plus the hours of the day and the
        // longitude in hours, minus the right ascension in hours. The sum is converted back to
        // degrees at 15 degrees per hour: the mean longitude, taken at this instant, already
        // carries the sidereal day's gain.
        double ha = (normalizeDegrees(normalizeDegrees(meanAnomaly + perihelion) + 180.0) / 15.0
                + hours + lonDeg / 15.0 - rasc / 15.0) * 15.0;

        double x1 = cosDeg(ha) * cosDeg(decl);
        double y1 = sinDeg(ha) * cosDeg(decl);
        double z1 = sinDeg(decl);

        double xhor = x1 * sinDeg(latDeg) - z1 * cosDeg(latDeg);
        double yhor = y1;
        double zhor = x1 * cosDeg(latDeg) + z1 * sinDeg(latDeg);

        // atan2 returns [-180, 180], so adding 180 and normalizing gives an azimuth in [0, 360).
        double azimut = atan2Deg(yhor + 0, xhor) + 180;
        azimut = normalizeDegrees(azimut);

        // Element 1 is altitude in degrees; rasc and decl are in degrees.
        return new double[] {azimut, asinDeg(zhor), rasc, decl};
    }

    public static double[] celestialPosition(long timestamp, double lonDeg, double latDeg) {
        double daysSinceNewEpoch = daysSinceSunRef(timestamp);
        // Splits into whole days and hours. Example: 1.5 days gives days = 1 and hours = 12. The
        // cast truncates toward zero, so before the epoch the fraction is negative.
        int days = (int) daysSinceNewEpoch;

        // hours decimal form
        double hrsDecimal = (daysSinceNewEpoch - days) * 24 ;

        return equatorialPosition(days, hrsDecimal,  lonDeg, latDeg);
    }

    // calculate sun rise and set times
    /**
     * Calculates sunrise and sunset times for a given date and location.
     *
     * Uses these steps:
     * 1. Calculate mean anomaly of the Sun
     * 2. Calculate ecliptic longitude of the Sun
     * 3. Calculate solar transit (noon)
     * 4. Calculate hour angle based on latitude and declination
     *
     * @param timestamp UNIX timestamp for the date to calculate
     * @param lat Observer's latitude in degrees
     * @param lng Observer's longitude in degrees
     * @return Array of [sunrise, sunset] timestamps
     */
    public static long[] riseAndSetTimes(long timestamp, double lat, double lng) {
        // n is whole days since JD 2451545, minus the longitude as a fraction of a turn. Example:
        // lng 90 subtracts 0.25 day.
        double n = julianCycle(timestamp, lng);
        double m = sunMeanAnomaly(n);
        double c = equationOfCenter(m);
        double l = eclipticLongitude(m, c);
        double t = solarEventJd(n, m, l);
        double dec = declinationFromLongitude(l);
        // Converts the hour angle to a fraction of a day. Example: 90 degrees gives 0.25, so rise
        // and set fall 6 h either side of transit.
        double riseOffset = hourAngle(lat, dec) / 360;

        long sunsetTime = toUnixSeconds(t + riseOffset);
        long sunriseTime = toUnixSeconds(t - riseOffset);

        return new long[] {sunriseTime, sunsetTime};
    }

    public static String formatClockTime(Context context, long timestamp) {
        // timestamp is in seconds and is multiplied by 1000 for the Date and the range formatter.
        if (DateFormat.is24HourFormat(context))
             return formatDate("HH:mm", new java.util.Date(timestamp * 1000), Locale.getDefault());
        else {
            Formatter formatter = new Formatter();
            Formatter time = DateUtils.formatDateRange(context, formatter, timestamp * 1000, timestamp * 1000, DateUtils.FORMAT_SHOW_TIME, null);
            return time.toString();
        }
    }

    public static String formatClockTimeCompact(Context context, long timestamp) {
        // In 24-hour mode the result is a single line. In 12-hour mode it is split into two lines.
        if (DateFormat.is24HourFormat(context))
            return formatClockTime(context, timestamp);
        else {
            Formatter formatter = new Formatter();
            Formatter time = DateUtils.formatDateRange(context, formatter, timestamp * 1000, timestamp * 1000, DateUtils.FORMAT_SHOW_TIME, null);
            return splitPhaseText(time.toString()); // e.g. "11:12 AM" becomes "11:12" and "AM" on two lines
        }
    }

    public static int sunSignIndex(Context context,long timestamp) {
        int index;
        // style ≤ 0 and style 1 give 0 to 11, while any higher style gives 0 to 12 (see
        // sunSignIndexRaw). The cast binds before / 30. Example: 95.3 degrees gives 95 / 30 = 3.
        int style = AppSettings.getZodiac(context);
        if (style <= 0)
            index = (int)sunLongitude(timestamp) / 30; // tropical
        else if (style == 1)
            index = (int) normalizeDegrees(sunLongitude(timestamp) - 25.13347) / 30; // equal signs shifted by 25.13347 degrees
        else {
            index = sunSignIndexRaw(timestamp);
        }

        return index;
    }

    private static long toUnixSeconds(double timestampDays) {
        // Inverse of toJulianDate: the Julian date in days times 86400, minus 2440587 days in
        // seconds.
        return (long) (timestampDays * DAY_IN_SEC - 210866716800L);
    }

    private static double normalizeDegrees180(double a) {
        // Maps to [-180, 180). Example: 190 → 370 % 360 = 10 → 370 % 360 = 10 → -170.
        return fmodDegrees((fmodDegrees(a + 180.0) + 360.0)) - 180.0;
    }

    private static double normalizeDegrees(double a) {
        // Java's % keeps the sign of the dividend. The first % gives (-360, 360), adding 360 gives
        // (0, 720), and the second % gives [0, 360). Example: -30 becomes 330.
        return fmodDegrees((fmodDegrees(a) + 360.0));
    }

    private static double fmodDegrees(double deg) {
        return deg % 360.0;
    }

    private static double sinDeg(double deg) {
        return Math.sin(Math.toRadians(deg));
    }

    /**
     * Computes the exact time of a specific lunar phase.
     *
     * The calculation involves:
     * 1. Determining the number of lunations since the reference epoch
     * 2. Calculating mean phase time
     * 3. Applying periodic and planetary terms to correct for orbital irregularities
     *
     * @param startTime Starting timestamp for calculation
     * @param phaseFraction Fraction of lunar phase (0, 0.25, 0.5 or 0.75)
     * @return UNIX timestamp of the lunar phase
     */
    private static long computeMoonPhaseTime(long startTime, double phaseFraction) {
        // lunations since the reference epoch
        double lunations = Math.floor(daysSinceLunationEpoch(startTime) / 29.53058868) + phaseFraction;

        // 1236.85 is the number of lunations in 36525 days (36525 / 29.530589).
        double centuries = lunations / 1236.85;
        double centuriesSquared = centuries * centuries;
        double centuriesCubed = centuriesSquared * centuries;
        double centuriesFourth = centuriesCubed * centuries;

        // mean time of phase
        double meanPhaseTime = 29.530588861 * lunations + 0.00015437 * centuriesSquared
                - 1.5e-07 * centuriesCubed + 7.3e-10 * centuriesFourth;

        // sun's mean anomaly
        double meanSunAnomaly = normalizeDegrees(29.10535669 * lunations + 2.5534 - 2.18e-05 * centuriesSquared
                - 1.1e-07 * centuriesCubed);

        // moon's mean anomaly
        double meanMoonAnomaly = normalizeDegrees(385.81693528 * lunations + 201.5643 + 0.0107438 * centuriesSquared
                + 1.239e-05 * centuriesCubed - 5.8e-08 * centuriesFourth);

        // moon's argument of latitude
        double argLatitude = normalizeDegrees(390.67050274 * lunations + 160.7108 - 0.0016341 * centuriesSquared
                - 2.27e-06 * centuriesCubed + centuriesFourth * 1.1e-08);

        // longitude of the moon's ascending node
        double nodeLongitude = normalizeDegrees(124.7746 - 1.5637558 * lunations + 0.0020691 * centuriesSquared
                + centuriesCubed * 2.15e-06);

        // eccentricity factor of the earth's orbit
        double eccentricity = 1.0 - centuries * 0.002516 - 7.4e-06 * centuriesSquared;

        // computing periodic terms based on phase fraction
        if (Math.abs(phaseFraction) < 0.01) {
            // new moon
            double twoMoon = meanMoonAnomaly * 2.0;
            double twoLat = argLatitude * 2.0;
            double moonMinusSun = meanMoonAnomaly - meanSunAnomaly;
            double moonPlusSun = meanMoonAnomaly + meanSunAnomaly;
            double twoSun = meanSunAnomaly * 2.0;
            double threeMoon = meanMoonAnomaly * 3.0;
            double correction = sinDeg(meanMoonAnomaly) * -0.4072 + 0.17241 * eccentricity * sinDeg(meanSunAnomaly)
                    + sinDeg(twoMoon) * 0.01608
                    + sinDeg(twoLat) * 0.01039
                    + 0.00739 * eccentricity * sinDeg(moonMinusSun)
                    - 0.00514 * eccentricity * sinDeg(moonPlusSun)
                    + 0.00208 * eccentricity * eccentricity * sinDeg(twoSun)
                    - sinDeg(meanMoonAnomaly - twoLat) * 0.00111
                    - sinDeg(meanMoonAnomaly + twoLat) * 0.00057
                    + 0.00056 * eccentricity * sinDeg(twoMoon + meanSunAnomaly)
                    - sinDeg(threeMoon) * 0.00042
                    + 0.00042 * eccentricity * sinDeg(meanSunAnomaly + twoLat)
                    + 0.00038 * eccentricity * sinDeg(meanSunAnomaly - twoLat)
                    - eccentricity * 0.00024 * sinDeg(twoMoon - meanSunAnomaly)
                    - sinDeg(nodeLongitude) * 0.00017
                    - sinDeg(meanMoonAnomaly + twoSun) * 7e-05
                    + sinDeg((meanMoonAnomaly - argLatitude) * 2.0) * 4e-05
                    + sinDeg(3.0 * meanSunAnomaly) * 4e-05
                    + sinDeg(moonPlusSun - twoLat) * 3e-05
                    + sinDeg((argLatitude + meanMoonAnomaly) * 2.0) * 3e-05
                    - sinDeg(moonPlusSun + twoLat) * 3e-05
                    + sinDeg(moonMinusSun + twoLat) * 3e-05
                    - sinDeg(moonMinusSun - twoLat) * 2e-05
                    - sinDeg(threeMoon + meanSunAnomaly) * 2e-05;
            meanPhaseTime += correction + sinDeg(meanMoonAnomaly * 4.0) * 2e-05;
        } else if (Math.abs(phaseFraction - 0.5) < 0.01) {
            // full moon
            double twoMoon = meanMoonAnomaly * 2.0;
            double twoLat = argLatitude * 2.0;
            double moonMinusSun = meanMoonAnomaly - meanSunAnomaly;
            double moonPlusSun = meanMoonAnomaly + meanSunAnomaly;
            double twoSun = meanSunAnomaly * 2.0;
            double threeMoon = meanMoonAnomaly * 3.0;
            double correction = sinDeg(meanMoonAnomaly) * -0.40614 + 0.17302 * eccentricity * sinDeg(meanSunAnomaly)
                    + sinDeg(twoMoon) * 0.01614
                    + sinDeg(twoLat) * 0.01043
                    + 0.00734 * eccentricity * sinDeg(moonMinusSun)
                    - 0.00515 * eccentricity * sinDeg(moonPlusSun)
                    + 0.00209 * eccentricity * eccentricity * sinDeg(twoSun)
                    - sinDeg(meanMoonAnomaly - twoLat) * 0.00111
                    - sinDeg(meanMoonAnomaly + twoLat) * 0.00057
                    + 0.00056 * eccentricity * sinDeg(twoMoon + meanSunAnomaly)
                    - sinDeg(threeMoon) * 0.00042
                    + 0.00042 * eccentricity * sinDeg(meanSunAnomaly + twoLat)
                    + 0.00038 * eccentricity * sinDeg(meanSunAnomaly - twoLat)
                    - eccentricity * 0.00024 * sinDeg(twoMoon - meanSunAnomaly)
                    - sinDeg(nodeLongitude) * 0.00017
                    - sinDeg(meanMoonAnomaly + twoSun) * 7e-05
                    + sinDeg((meanMoonAnomaly - argLatitude) * 2.0) * 4e-05
                    + sinDeg(3.0 * meanSunAnomaly) * 4e-05
                    + sinDeg(moonPlusSun - twoLat) * 3e-05
                    + sinDeg((argLatitude + meanMoonAnomaly) * 2.0) * 3e-05
                    - sinDeg(moonPlusSun + twoLat) * 3e-05
                    + sinDeg(moonMinusSun + twoLat) * 3e-05
                    - sinDeg(moonMinusSun - twoLat) * 2e-05
                    - sinDeg(threeMoon + meanSunAnomaly) * 2e-05;
            meanPhaseTime += correction + sinDeg(meanMoonAnomaly * 4.0) * 2e-05;
        } else if (Math.abs(phaseFraction - 0.25) < 0.01 || Math.abs(phaseFraction - 0.75) < 0.01) {
            // first or last quarter
            double moonPlusSun = meanMoonAnomaly + meanSunAnomaly;
            double twoMoon = meanMoonAnomaly * 2.0;
            double twoLat = argLatitude * 2.0;
            double moonMinusSun = meanMoonAnomaly - meanSunAnomaly;
            double twoSun = 2.0 * meanSunAnomaly;
            double threeMoon = meanMoonAnomaly * 3.0;
            double eccentricityTerm = 0.00032 * eccentricity;
            double correction = sinDeg(meanMoonAnomaly) * -0.62801 + 0.17172 * eccentricity * sinDeg(meanSunAnomaly)
                    - 0.01183 * eccentricity * sinDeg(moonPlusSun)
                    + sinDeg(twoMoon) * 0.00862
                    + sinDeg(twoLat) * 0.00804
                    + 0.00454 * eccentricity * sinDeg(moonMinusSun)
                    + 0.00204 * eccentricity * eccentricity * sinDeg(twoSun)
                    - sinDeg(meanMoonAnomaly - twoLat) * 0.0018
                    - sinDeg(meanMoonAnomaly + twoLat) * 0.0007
                    - sinDeg(threeMoon) * 0.0004
                    - 0.00034 * eccentricity * sinDeg(twoMoon - meanSunAnomaly)
                    + sinDeg(meanSunAnomaly + twoLat) * eccentricityTerm
                    + eccentricityTerm * sinDeg(meanSunAnomaly - twoLat)
                    - 0.00028 * eccentricity * eccentricity * sinDeg(meanMoonAnomaly + twoSun)
                    + eccentricity * 0.00027 * sinDeg(twoMoon + meanSunAnomaly)
                    - sinDeg(nodeLongitude) * 0.00017
                    - sinDeg(moonMinusSun - twoLat) * 5e-05
                    + sinDeg(twoMoon + twoLat) * 4e-05
                    - sinDeg(moonPlusSun + twoLat) * 4e-05
                    + sinDeg(meanMoonAnomaly - twoSun) * 4e-05
                    + sinDeg(moonPlusSun - twoLat) * 3e-05
                    + sinDeg(3.0 * meanSunAnomaly) * 3e-05
                    + sinDeg(twoMoon - twoLat) * 2e-05
                    + sinDeg(moonMinusSun + twoLat) * 2e-05
                    - sinDeg(threeMoon + meanSunAnomaly) * 2e-05;
            double correctedTime = meanPhaseTime + correction;
            // added for the first quarter, subtracted for the last quarter
            double quarterCorrection = 0.00306 - cosDeg(meanSunAnomaly) * 0.00038 + cosDeg(meanMoonAnomaly) * 0.00026
                    - cosDeg(moonMinusSun) * 2e-05 + cosDeg(moonPlusSun) * 2e-05 + cosDeg(twoLat) * 2e-05;
            // A fraction below 0.5 here can only be 0.25 (first quarter), so the quarter
            // correction is added. For 0.75 it is subtracted.
            if (phaseFraction < 0.5) {
                meanPhaseTime = correctedTime + quarterCorrection;
            } else {
                meanPhaseTime = correctedTime - quarterCorrection;
            }
        } else {
            // For any other fraction, no periodic terms are applied. The planetary terms are still
            // added, and the result is returned without a NearestValueFinder call.
            Log.e(logTag, "Invalid phase selector!!! FAIL!!!");
        }

        // planetary perturbations
        double planetaryShift = centuriesSquared * 0.009173;
        double[] planetaryArguments = {normalizeDegrees(0.107408 * lunations + 299.77 - planetaryShift),
                normalizeDegrees(0.016321 * lunations + 251.88 - planetaryShift),
                normalizeDegrees(26.651886 * lunations + 251.83 - planetaryShift),
                normalizeDegrees(36.412478 * lunations + 349.42 - planetaryShift),
                normalizeDegrees(18.206239 * lunations + 84.66 - planetaryShift),
                normalizeDegrees(53.303771 * lunations + 141.74 - planetaryShift),
                normalizeDegrees(2.453732 * lunations + 207.14 - planetaryShift),
                normalizeDegrees(7.30686 * lunations + 154.84 - planetaryShift),
                normalizeDegrees(27.261239 * lunations + 34.52 - planetaryShift),
                normalizeDegrees(0.121824 * lunations + 207.19 - planetaryShift),
                normalizeDegrees(1.844379 * lunations + 291.34 - planetaryShift),
                normalizeDegrees(24.198154 * lunations + 161.72 - planetaryShift),
                normalizeDegrees(25.513099 * lunations + 239.56 - planetaryShift),
                normalizeDegrees(lunations * 3.592518 + 331.55 - planetaryShift)};
        double[] planetaryCoefficients = {0.000325, 0.000165, 0.000164, 0.000126, 0.00011, 6.2e-05, 6e-05, 5.6e-05,
                4.7e-05, 4.2e-05, 4e-05, 3.7e-05, 3.5e-05, 2.3e-05};
        // Arguments and coefficients are paired by index, so both arrays must keep 14 entries.
        for (int i = 0; i < 14; i++) {
            meanPhaseTime += planetaryCoefficients[i] * sinDeg(planetaryArguments[i]);
        }

        // Return the phase time as UNIX timestamp
        if (Math.abs(phaseFraction) < 0.01) {
            // lunationDaysToUnixSeconds adds LUNATION_EPOCH, the same base daysSinceLunationEpoch
            // subtracts, so the day count converts back on the same scale. One lunation (29.53 days) maps to about
            // 2551443 s after that base.
            return NearestValueFinder.nearestNewMoon(lunationDaysToUnixSeconds(meanPhaseTime));
        }
        if (Math.abs(phaseFraction - 0.25) < 0.01) {
            return NearestValueFinder.nearestFirstQuarter(lunationDaysToUnixSeconds(meanPhaseTime));
        }
        if (Math.abs(phaseFraction - 0.5) < 0.01) {
            return NearestValueFinder.nearestFullMoon(lunationDaysToUnixSeconds(meanPhaseTime));
        }
        if (Math.abs(phaseFraction - 0.75) < 0.01) {
            return NearestValueFinder.nearestLastQuarter(lunationDaysToUnixSeconds(meanPhaseTime));
        }
        return lunationDaysToUnixSeconds(meanPhaseTime);
    }

    private static String splitPhaseText(String input) {
        Pattern timePattern = Pattern.compile("([\\p{Punct}\\d]+)[\\s]*([a-zA-Z]+)");

        // splits a 12-hour time such as "10:31 PM" into "10:31" and "PM" on two lines;
        // without a match a blank second line is appended
        Matcher matcher = timePattern.matcher(input);

        boolean matchFound = false;
        String timeNumberString = "";
        // Only the last match is kept. Example: "11:12 AM" gives group 1 "11:12" and group 2 "AM".
        while (matcher.find()) {
            matchFound = true;
            timeNumberString = matcher.group(1) + "\n" + matcher.group(2);
        }

        // Without a match, "\n " is appended, so the result always has two lines.
        if (! matchFound)
            input = input + "\n ";
        else
            input = timeNumberString;

        return input;
    }

    private static double asinDeg(double value) {
        return Math.toDegrees(Math.asin(value));
    }

    private static double atan2Deg(double y, double x) {
        return Math.toDegrees(Math.atan2(y, x));
    }

    private static double cosDeg(double deg) {
        return Math.cos(Math.toRadians(deg));
    }

    private static long refineMeridianCrossing(long leftTime, long rightTime,
                                           double[] leftPos, double[] rightPos, double longitude, double latitude) {
        long resultTime = 0;
        // Stays an empty array if the loop exits before any position is evaluated. That empty
        // array is what lastSearchPositions then holds.
        double[] currentPos = new double[0];
        int lastImproved = 0;
        for (int i = 0; i < 30; i++) {
            // This is the false-position estimate of where azimuth minus 180 reaches zero.
            // Example: azimuth 170 at t=0 and 190 at t=1200 gives t = (-10*1200 - 10*0) / (170 -
            // 190) = 600.
            resultTime = (long) (((leftPos[0] - 180.0) * rightTime - (rightPos[0] - 180.0) * leftTime)
                    / (leftPos[0] - rightPos[0]));
            // The loop stops in three cases: the bracket is at most one second wide, the azimuth
            // is within 0.001 degrees of 180, or the new point lies on neither side. After 30
            // rounds the last estimate is returned.
            if (Math.abs(rightTime - leftTime) <= 1) break;
            currentPos = moonPositionAt(resultTime, longitude, latitude);
            if (Math.abs(currentPos[0] - 180.0) <= 0.001) break;
            // When the same end is replaced twice in a row, the other end's distance from 180 is
            // halved before the next interpolation, as in the Illinois variant of false position.
            if ((currentPos[0] - 180.0) * (rightPos[0] - 180.0) > 0) {
                // This writes into the array passed in as leftPos, which may belong to the caller;
                // the azimuth stays on its side of 180.
                if (lastImproved == -1) leftPos[0] = 180.0 + (leftPos[0] - 180.0) / 2;
                lastImproved = -1;
                rightPos = currentPos;
                rightTime = resultTime;
            } else if ((currentPos[0] - 180.0) * (leftPos[0] - 180.0) > 0) {
                if (lastImproved == 1) rightPos[0] = 180.0 + (rightPos[0] - 180.0) / 2;
                lastImproved = 1;
                leftPos = currentPos;
                leftTime = resultTime;
            } else {
                break;
            }
        }
        lastSearchPositions = currentPos;
        return resultTime;
    }

    private static long refineAltitudeCrossing(long leftTime, long rightTime,
                                                  double[] leftPos, double[] rightPos, double longitude, double latitude) {
        long resultTime = 0;
        double[] currentPos = new double[0];
        int lastImproved = 0;
        for (int i = 0; i < 30; i++) {
            // Same false-position step as refineMeridianCrossing, but it drives element 1 (altitude)
            // to 0. Example: -2 at t=0 and +2 at t=1200 gives t=600.
            resultTime = (long) ((rightTime * leftPos[1] - leftTime * rightPos[1]) / (leftPos[1] - rightPos[1]));
            if (Math.abs(rightTime - leftTime) <= 1) break;
            currentPos = moonPositionAt(resultTime, longitude, latitude);
            if (Math.abs(currentPos[1]) <= 0.001) break;
            if (currentPos[1] * rightPos[1] > 0) {
                // This writes into the caller's leftPos array. It halves its altitude when the
                // right end was replaced twice in a row.
                if (lastImproved == -1) leftPos[1] = (leftPos[1] / 2);
                lastImproved = -1;
                rightPos = currentPos;
                rightTime = resultTime;
            } else if (currentPos[1] * leftPos[1] > 0) {
                if (lastImproved == 1) rightPos[1] = (rightPos[1] / 2);
                lastImproved = 1;
                leftPos = currentPos;
                leftTime = resultTime;
            } else {
                break;
            }
        }
        lastSearchPositions = currentPos;
        return resultTime;
    }

    /**
     * Formats a date with the given pattern in the default time zone.
     *
     * @param pattern Format pattern for the date
     * @param date Date object to format
     * @param locale Locale for formatting
     * @return Formatted date string
     */
    public static String formatDate(String pattern, Date date, Locale locale) {
        // A new formatter is built per call, using the default zone at the time of the call.
        java.text.DateFormat sdf = new SimpleDateFormat(pattern, locale);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * Calculates days since sun reference epoch.
     */
    public static double daysSinceSunRef(long timestamp) {
        return (timestamp - NEW_EPOCH_SUN) / DAY_IN_SEC;
    }

    private static double daysSinceApsisEpoch(long timestamp) {
        return (timestamp - APSIS_EPOCH) / DAY_IN_SEC;
    }

    private static double daysSinceLunationEpoch(long timestamp) {
        return (timestamp - LUNATION_EPOCH) / DAY_IN_SEC;
    }

    private static double declinationFromLongitude(double longitude) {
        // 0.4091... is the obliquity of the ecliptic, 23.4397 degrees, in radians
        return Math.asin(Math.sin(1 * longitude * Math.PI / 180) * Math.sin(0.40910517666747087));
    }

    private static double eclipticLongitude(double meanAnomaly, double center) {
        // % keeps the sign, so the result lies in (-360, 360) rather than [0, 360).
        return (meanAnomaly + center + 180 + 102.9372) % 360;
    }

    /**
     * Pairs with daysSinceApsisEpoch: both use APSIS_EPOCH, so a day count from that epoch converts
     * back correctly.
     */
    private static long apsisDaysToUnixSeconds(double jDate) {
        return (long)(jDate * DAY_IN_SEC + APSIS_EPOCH);
    }

    /**
     * Pairs with daysSinceLunationEpoch through LUNATION_EPOCH.
     */
    private static long lunationDaysToUnixSeconds(double jDate) {
        return (long)(jDate * DAY_IN_SEC + LUNATION_EPOCH);
    }

    private static double equationOfCenter(double meanAnomaly) {
        return (1.9148 * Math.sin(1 * meanAnomaly * Math.PI / 180)
                + 0.0200 * Math.sin(2 * meanAnomaly * Math.PI / 180)
                + 0.0003 * Math.sin(3 * meanAnomaly * Math.PI / 180));
    }

    public static double toJulianDate(long timestamp) {
        // Adds 2440587 days; toUnixSeconds subtracts the same 2440587 × 86400 = 210866716800 s.
        // Example: timestamp 0 gives 2440587 and converts back to 0.
        return timestamp / DAY_IN_SEC + 2440587;
    }

    private static double julianCycle(long timestamp, double lng) {
        return toJ2000Days(toJulianDate(timestamp)) - lng / 360;
    }

    private static double solarEventJd(double n, double m, double l) {
        return n + 2451545.5 + 0.0053 * Math.sin(1 * m * Math.PI / 180)
                - 0.0069 * Math.sin(2 * l * Math.PI / 180);
    }

    /**
     * Calculates moon's ecliptic longitude at a given time.
     *
     * Algorithm:
     * 1. Calculate the orbital elements
     * 2. Solve Kepler's equation iteratively
     * 3. Calculate ecliptic coordinates
     *
     * @param timestamp UNIX timestamp to calculate position for
     * @return Moon's ecliptic longitude in degrees
     */
    private static double moonLongitude(long timestamp) {
        // Keplerian longitude only, without the perturbation terms moonPositionAt adds, so the two
        // can disagree slightly.
        double daysSinceNewEpoch = daysSinceSunRef(timestamp);
        double nodeLongitude   = normalizeDegrees(125.1228 - 0.0529538083 * daysSinceNewEpoch);
        double perigeeArgument = normalizeDegrees(0.1643573223 * daysSinceNewEpoch + 318.0634);
        double meanAnomaly     = normalizeDegrees(daysSinceNewEpoch * 13.0649929509 + 115.3654);

        // Kepler's equation; 3.1455... is the eccentricity 0.0549 in degrees
        double E = normalizeDegrees(sinDeg(meanAnomaly) * 3.1455382952682194
                * (cosDeg(meanAnomaly) * 0.0549 + 1.0) + meanAnomaly);
        int iter = 0;
        while (iter < 10) {
            double next = E - (E - sinDeg(E) * 3.1455382952682194 - meanAnomaly) / (1.0 - cosDeg(E) * 0.0549);
            if (Math.abs(next - E) < 1e-05) {
                E = next;
                break;
            }
            iter++;
            E = next;
        }

        double xv   = (cosDeg(E) - 0.0549) * 60.2666;
        double yv   = 60.2666 * Math.sqrt(0.99698599) * sinDeg(E);
        double r    = Math.sqrt(xv * xv + yv * yv);
        double v    = atan2Deg(yv, xv);

        double cosNode = cosDeg(nodeLongitude);
        double vw = v + perigeeArgument;
        double xh = (cosNode * cosDeg(vw) - sinDeg(nodeLongitude) * sinDeg(vw) * cosDeg(5.1454)) * r;
        double yh = r * (sinDeg(nodeLongitude) * cosDeg(vw) + cosDeg(nodeLongitude) * sinDeg(vw) * cosDeg(5.1454));

        return normalizeDegrees(atan2Deg(yh, xh));
    }

    /**
     * Calculates sun's ecliptic longitude at a given time.
     *
     * Algorithm steps:
     * 1. Calculate mean anomaly and other orbital elements
     * 2. Solve Kepler's equation iteratively
     * 3. Calculate true anomaly and ecliptic longitude
     *
     * @param timestamp UNIX timestamp to calculate position for
     * @return Sun's ecliptic longitude in degrees
     */
    private static double sunLongitude(long timestamp) {
        double daysSinceNewEpoch = daysSinceSunRef(timestamp);
        double wholeDays = (int) daysSinceNewEpoch;
        double dayFraction = (daysSinceNewEpoch - wholeDays);
        // dayFraction * 24 / 24 cancels, so this equals daysSinceNewEpoch.
        double dayCount = wholeDays + dayFraction * 24 / 24;

        // Variables for orbital calculations
        double meanAnomaly = normalizeDegrees(0.9856002585 * dayCount + 356.047);
        double argPerihelion = normalizeDegrees(4.70935e-05 * dayCount + 282.9404);
        double eccentricity = 0.016709 - 1.151e-09 * dayCount;
        // eccentricity in degrees
        double eccentricityDeg = 57.29577951308232 * eccentricity;

        // Solve Kepler's equation using Newton-Raphson iteration
        double E = normalizeDegrees(sinDeg(meanAnomaly) * eccentricityDeg
                * (cosDeg(meanAnomaly) * eccentricity + 1.0) + meanAnomaly);
        int iter = 0;
        while (iter < 10) {
            double next = E - (E - sinDeg(E) * eccentricityDeg - meanAnomaly) / (1.0 - cosDeg(E) * eccentricity);
            if (Math.abs(next - E) < 1e-05) {
                E = next;
                break;
            }
            iter++;
            E = next;
        }

        double xv = cosDeg(E) - eccentricity;

        // Calculate true anomaly and ecliptic longitude
        double eclipticLongitude = normalizeDegrees(atan2Deg(Math.sqrt(1.0 - eccentricity * eccentricity) * sinDeg(E), xv)
                + argPerihelion + (dayCount / 365.0 * 365.2422 - dayCount) * 3.82394e-05);
        return eclipticLongitude;
    }

    /**
     * Calculates the moon's position for an observer.
     *
     * @param timestamp UNIX timestamp for calculation
     * @param lonDeg Observer's longitude in degrees
     * @param latDeg Observer's latitude in degrees
     * @return Array of [azimuth, altitude, 0, 0, distance in meters]
     */
    public static double[] moonPositionAt(long timestamp, double lonDeg, double latDeg) {
        // Days since sun reference epoch
        double daysSinceNewEpoch = daysSinceSunRef(timestamp);
        // Only the fractional part of the day is used, as the hours term in the hour angle below.
        int wholeDays = (int)daysSinceNewEpoch;

        // Moon's orbital elements
        double nodeLongitude = normalizeDegrees(125.1228 - 0.0529538083 * daysSinceNewEpoch);
        double perigeeArgument = normalizeDegrees(0.1643573223 * daysSinceNewEpoch + 318.0634);
        double meanAnomaly = normalizeDegrees(13.0649929509 * daysSinceNewEpoch + 115.3654);

        // Solve Kepler's equation for moon's orbit; 3.1455... is the eccentricity 0.0549 in degrees
        double E = normalizeDegrees(sinDeg(meanAnomaly) * 3.1455382952682194
                * (cosDeg(meanAnomaly) * 0.0549 + 1.0) + meanAnomaly);
        int iter = 0;
        while (iter < 10) {
            double next = E - (E - sinDeg(E) * 3.1455382952682194 - meanAnomaly) / (1.0 - cosDeg(E) * 0.0549);
            if (Math.abs(next - E) < 1e-05) {
                E = next;
                break;
            }
            iter++;
            E = next;
        }

        // Calculate Earth-Moon distance (in earth radii) and position in the orbit
        double moonOrbitX = (cosDeg(E) - 0.0549) * 60.2666;
        double moonOrbitY = 60.2666 * Math.sqrt(0.99698599) * sinDeg(E);
        double radius = Math.sqrt(moonOrbitX * moonOrbitX + moonOrbitY * moonOrbitY);
        double trueLon = atan2Deg(moonOrbitY, moonOrbitX);

        // Calculate ecliptic coordinates
        double cosNode = cosDeg(nodeLongitude);
        double argument = trueLon + perigeeArgument;
        double eclipticX = (cosNode * cosDeg(argument) - sinDeg(nodeLongitude) * sinDeg(argument) * cosDeg(5.1454)) * radius;
        double eclipticY = radius * (sinDeg(nodeLongitude) * cosDeg(argument)
                + cosDeg(nodeLongitude) * sinDeg(argument) * cosDeg(5.1454));
        double eclipticZ = radius * sinDeg(argument) * sinDeg(5.1454);

        double moonLon = normalizeDegrees(atan2Deg(eclipticY, eclipticX));
        double lonDecDistance = eclipticX * eclipticX + eclipticY * eclipticY;
        double moonLat = normalizeDegrees180(atan2Deg(eclipticZ, Math.sqrt(lonDecDistance)));
        double distance = Math.sqrt(lonDecDistance + eclipticZ * eclipticZ);

        // Calculate solar elements
        double sunMeanAnomaly = normalizeDegrees(0.9856002585 * daysSinceNewEpoch + 356.047);
        double sunMeanLongitude = normalizeDegrees(sunMeanAnomaly + (4.70935e-05 * daysSinceNewEpoch + 282.9404));
        double moonAnomaly = meanAnomaly + 0.0;
        double moonMeanLongitude = normalizeDegrees(perigeeArgument + nodeLongitude + meanAnomaly);

        // Mean elongation and argument of latitude
        double elongation = normalizeDegrees(moonMeanLongitude - sunMeanLongitude);
        double argLatitude = normalizeDegrees(moonMeanLongitude - nodeLongitude);
        double twoElongation = elongation * 2.0;
        double anomalyMinusTwoElongation = moonAnomaly - twoElongation;
        double twoMoonAnomaly = moonAnomaly * 2.0;

        // Calculate lunar perturbations in longitude
        double perturbationLon = sinDeg(anomalyMinusTwoElongation) * -1.274
                + sinDeg(twoElongation) * 0.658
                - sinDeg(sunMeanAnomaly) * 0.186
                - sinDeg(twoMoonAnomaly - twoElongation) * 0.059
                - sinDeg(anomalyMinusTwoElongation + sunMeanAnomaly) * 0.057
                + sinDeg(moonAnomaly + twoElongation) * 0.053
                + sinDeg(twoElongation - sunMeanAnomaly) * 0.046
                + sinDeg(moonAnomaly - sunMeanAnomaly) * 0.041
                - sinDeg(elongation) * 0.035
                - sinDeg(moonAnomaly + sunMeanAnomaly) * 0.031
                - sinDeg(2.0 * argLatitude - twoElongation) * 0.015
                + sinDeg(moonAnomaly - elongation * 4.0) * 0.011;

        // perturbations in latitude
        double perturbationLat = sinDeg(argLatitude - twoElongation) * -0.173
                - sinDeg(moonAnomaly - argLatitude - twoElongation) * 0.055
                - sinDeg(moonAnomaly + argLatitude - twoElongation) * 0.046
                + sinDeg(argLatitude + twoElongation) * 0.033
                + sinDeg(twoMoonAnomaly + argLatitude) * 0.017;

        // perturbations in distance
        double perturbationDist = cosDeg(anomalyMinusTwoElongation) * -0.58
                - cosDeg(twoElongation) * 0.46;

        // These corrections are in degrees for longitude and latitude and in earth radii for
        // distance. They are applied before the conversion to equatorial coordinates.
        moonLon = moonLon + perturbationLon;
        moonLat = moonLat + perturbationLat;
        distance = distance + perturbationDist;

        // Convert to rectangular ecliptic coordinates
        double eclX = cosDeg(moonLon) * distance * cosDeg(moonLat);
        double eclY = sinDeg(moonLon) * distance * cosDeg(moonLat);
        double eclZ = sinDeg(moonLat) * distance;

        // Convert to equatorial coordinates
        double obliquity = 23.4393 - 3.563e-7 * daysSinceNewEpoch;

        double equatorialX = eclX + 0.0;
        double equatorialY = cosDeg(obliquity) * eclY - sinDeg(obliquity) * eclZ;
        double equatorialZ = eclY * sinDeg(obliquity) + eclZ * cosDeg(obliquity);
        double rightAscension = normalizeDegrees(atan2Deg(equatorialY, equatorialX));
        double declination = normalizeDegrees180(atan2Deg(equatorialZ,
                Math.sqrt(equatorialX * equatorialX + equatorialY * equatorialY)));

        // Calculate hour angle
        double hourAngle = normalizeDegrees(sunMeanLongitude + 180.0) + (daysSinceNewEpoch - wholeDays) * 24.0 * 15.0
                + lonDeg - rightAscension;

        double horizontalX = cosDeg(hourAngle) * cosDeg(declination);
        double horizontalY = sinDeg(hourAngle) * cosDeg(declination);
        double horizontalZ = sinDeg(declination);

        // Convert to horizontal coordinates
        double azimuthX = sinDeg(latDeg) * horizontalX - cosDeg(latDeg) * horizontalZ;
        double altitudeCorrected = horizontalX * cosDeg(latDeg) + horizontalZ * sinDeg(latDeg);

        // Calculate final azimuth and altitude
        double azimuth = atan2Deg(horizontalY + 0.0, azimuthX) + 180.0;
        double altitude = asinDeg(altitudeCorrected);

        // Elements 2 and 3 stay 0. Azimuth is in [0, 360]. Distance is earth radii times 6.3781e6,
        // so 60.27 radii gives about 3.844e8 m.
        double[] result = new double[5];
        result[0] = azimuth;
        result[1] = altitude;
        result[4] = distance * 6.3781E06;
        return result;
    }

    // sign index from the moon's longitude using unequal sign boundaries
    private static int moonSignIndexRaw(long timestamp) {
        int index;
        double moonLon = moonLongitude(timestamp);
        if (moonLon < 29.09) {
            index = 11;
        } else if (moonLon < 53.47) {
            index = 0;
        } else if (moonLon < 90.43) {
            index = 1;
        } else if (moonLon < 118.26) {
            index = 2;
        } else if (moonLon < 138.18) {
            index = 3;
        } else if (moonLon < 174.16) {
            index = 4;
        } else if (moonLon < 217.80) {
            index = 5;
        } else if (moonLon < 241.14) {
            index = 6;
        } else if (moonLon < 248.04) {
            index = 7;
        } else if (moonLon < 266.60) {
            index = 12;
        } else if (moonLon < 299.71) {
            index = 8;
        } else if (moonLon < 327.89) {
            index = 9;
        } else if (moonLon < 351.57) {
            index = 10;
        } else {
            index = 11;
        }

        return index;
    }

    /**
     * Finds key lunar events (transit, set, rise) for a given date.
     * Searches through the day in 20 minute steps to find when the moon crosses important thresholds.
     *
     * @param timestamp UNIX timestamp for the date to check
     * @param lonDeg Observer's longitude in degrees
     * @param latDeg Observer's latitude in degrees
     * @return List of found lunar events
     */
    public static ArrayList<AstroEntry> findMoonEvents(long timestamp, double lonDeg, double latDeg) {
        // This function finds all the key moments for the moon on a given day
        ArrayList<AstroEntry> events = new ArrayList<>();

        // Days since the sun reference epoch
        double daysSinceRef = daysSinceSunRef(timestamp);
        // NEW_EPOCH_SUN is a multiple of 86400, so for times after that epoch, timestamp minus
        // secondsIntoDay is the UTC midnight that starts the timestamp's day. The cast truncates
        // toward zero, so times before the epoch land on the following midnight.
        long wholeDays = (long)(daysSinceRef);
        long secondsIntoDay = (long)((daysSinceRef - wholeDays) * 24 * 60 * 60);

        double[] prevPoint = null;
        // Sampling runs from local midnight to the next local midnight, both included: offsets are
        // seconds from UTC midnight, shifted by minus the zone offset at the given time. At UTC+2
        // they run from -7200 to 79200, which is 73 samples 20 minutes apart.
        long prevOffset = -TimeZone.getDefault().getOffset(timestamp * 1000) / 1000;
        long firstOffset = -TimeZone.getDefault().getOffset(timestamp * 1000) / 1000;
        long lastOffset = DateUtils.DAY_IN_MILLIS / 1000 - TimeZone.getDefault().getOffset(timestamp * 1000) / 1000;
        for (long offset = firstOffset; offset <= lastOffset; offset += 20 * 60) {
            long sampleTime = (long)(timestamp - secondsIntoDay + offset);
            double[] point = moonPositionAt(sampleTime, lonDeg, latDeg);

            if (prevPoint != null) {
                // Element 0 is azimuth. A step from at most 180 to at least 180 is stored as the
                // meridian event. The same step can also add a horizon event below.
                if (prevPoint[0] <= 180 && point[0] >= 180) {
                    // Found an azimuth crossing of 180 degrees (meridian transit)
                    long crossingTime = refineMeridianCrossing(timestamp - secondsIntoDay + prevOffset, sampleTime, prevPoint, point, lonDeg, latDeg);
                    AstroEntry meridian = new AstroEntry();
                    meridian.time = crossingTime;
                    meridian.isIncreasing = false;
                    meridian.isMeridian = true;
                    // lastSearchPositions must be read right after the refine call, because the
                    // next refine call replaces it. It is an empty array when the bracket was
                    // already at most one second wide.
                    meridian.positions = lastSearchPositions;
                    events.add(meridian);
                }

                // Element 1 is altitude. A drop through zero is stored with isMeridian and
                // isIncreasing both false. A climb through zero is stored with isIncreasing true.
                // The else-if keeps this to at most one horizon event per step.
                if (prevPoint[1] >= 0
                        && point[1] <= 0) {
                    // Found a set crossing (moon crossing horizon going from positive to negative altitude)
                    long crossingTime = refineAltitudeCrossing(timestamp - secondsIntoDay + prevOffset, sampleTime, prevPoint, point, lonDeg, latDeg);
                    AstroEntry set = new AstroEntry();
                    set.time = crossingTime;
                    set.isIncreasing = false;
                    set.isMeridian = false;
                    set.positions = lastSearchPositions;
                    events.add(set);
                } else if (prevPoint[1] <= 0
                        && point[1] >= 0) {
                    // Found an increasing crossing (moon crossing horizon going from negative to positive altitude)
                    long crossingTime = refineAltitudeCrossing(timestamp - secondsIntoDay + prevOffset, sampleTime, prevPoint, point, lonDeg, latDeg);
                    AstroEntry rise = new AstroEntry();
                    rise.time = crossingTime;
                    rise.isIncreasing = true;
                    rise.isMeridian = false;
                    rise.positions = lastSearchPositions;
                    events.add(rise);
                }
            }

            prevPoint = point;
            prevOffset = offset;
        }

        return events;
    }

    public static int moonSignIndex(Context context, long timestamp) {
        int index;
        // Same index rules as sunSignIndex, applied to moonLongitude. With style 1, 10 degrees
        // becomes 344.87, giving index 11.
        int style = AppSettings.getZodiac(context);
        if (style <= 0)
            index = (int)moonLongitude(timestamp) / 30; // tropical
        else if (style == 1)
            index = (int) normalizeDegrees(moonLongitude(timestamp) - 25.13347) / 30; // equal signs shifted by 25.13347 degrees
        else  {
            index = moonSignIndexRaw(timestamp);
        }

        return index;
    }

    /**
     * Approximates the illuminated fraction of the moon.
     *
     * Interpolates between the surrounding lunar phase times:
     * 0 at new moon, 0.5 at the quarters and 1 at full moon.
     *
     * @param seconds UNIX timestamp to calculate phase for
     * @return Illuminated fraction (0-1)
     */
    public static double moonIllumination(long seconds) {
        // moonPhaseTimes guarantees markers[0] <= seconds. The five markers are the new moon
        // through the following new moon.
        long[] markers = moonPhaseTimes(seconds, 5);

        if (markers[0] <= seconds && seconds < markers[1]) { //new to 1st quarter
            // The cosine argument runs from π to 3π over one cycle, giving 0 at new moon, 0.5 at
            // the quarters and 1 at full moon. Example: halfway from new moon to first quarter,
            // (cos(1.25π) + 1) / 2 ≈ 0.146.
            return (Math.cos(Math.PI + // 180 degs
                    (seconds - markers[0]) * (Math.PI/2) / (markers[1] - markers[0])) + 1) / 2;
        }
        else if (markers[1] <= seconds && seconds < markers[2]) { // 1st quarter to full
            return (Math.cos(1.5 * Math.PI
                    + (seconds - markers[1]) * (Math.PI/2) / (markers[2] - markers[1])) + 1) / 2;
        }
        else if (markers[2] <= seconds && seconds < markers[3]) { // full to last quarter
            return (Math.cos(2 * Math.PI
                    + (seconds - markers[2]) * (Math.PI/2) / (markers[3] - markers[2])) + 1) / 2;
        }
        else { // last quarter to next new moon
            // Times at or after markers[4] also land here, and the argument keeps growing past 3π.
            return (Math.cos(2.5 * Math.PI
                    + (seconds - markers[3]) * (Math.PI/2) / (markers[4] - markers[3])) + 1) / 2;
        }
    }

    /**
     * Determines the name of the moon phase at a given time.
     *
     * Uses a window of 43200 seconds (12 hours) around each major phase
     * to determine if the exact phase is currently occurring.
     *
     * @param context application context
     * @param epochSeconds UNIX timestamp to check
     * @param phases array of calculated lunar phase times
     * @return Name of the current moon phase
     */
    public static String moonPhaseName(Context context, long epochSeconds, long phases[]) {
        int pickedIndex = 0;
        int exactWindow = 43200; // 12 hours; otherwise show waning/waxing crescent/gibbous

        for (int markerIndex = 0; markerIndex < phases.length; markerIndex++) {
            if (phases[markerIndex] - exactWindow < epochSeconds
                && phases[markerIndex] + exactWindow > epochSeconds) {
                // markerIndex % 4 names the phase only because phases[0] is a new moon, as
                // moonPhaseTimes produces. The window is open at both ends: ±43200 s excluded.
                pickedIndex = markerIndex % 4;
                if (pickedIndex == 0) {
                    return context.getString(R.string.new_moon);
                } else if (pickedIndex == 1) {
                    return context.getString(R.string.first_quarter);
                } else if (pickedIndex == 2) {
                    return context.getString(R.string.full_moon);
                } else if (pickedIndex == 3) {
                    return context.getString(R.string.last_quarter);
                }
            }

            // remember the phase that follows the given time
            if (markerIndex+1 < phases.length && phases[markerIndex] < epochSeconds && epochSeconds < phases[markerIndex + 1])
            {
                // This records the index of the phase that follows the time. If the time is before
                // the first phase or after the last one, it stays 0 and the result is waning
                // crescent.
                pickedIndex = markerIndex + 1;
            }
        }

        // Names the interval by the phase that ends it. A next new moon gives waning crescent, a
        // next first quarter waxing crescent, a next full moon waxing gibbous, and a next last
        // quarter waning gibbous.
        int phase = pickedIndex % 4;
        if (phase == 0) {
            return context.getString(R.string.waning_crescent);
        } else if (phase == 1) {
            return context.getString(R.string.waxing_crescent);
        } else if (phase == 2) {
            return context.getString(R.string.waxing_gibbous);
        } else if (phase == 3) {
            return context.getString(R.string.waning_gibbous);
        } else {
            return context.getString(R.string.waning_crescent);
        }
    }

    public static String moonPhaseNameShort(Context context, long epochSeconds, long phases[]) {
        int pickedIndex = 0;
        int exactWindow = 14400; // 4 hours; otherwise show waning/waxing crescent/gibbous

        // Same logic as moonPhaseName, but an exact phase is shown only within ±14400 s.
        for (int markerIndex = 0; markerIndex < phases.length; markerIndex++) {
            if (phases[markerIndex] - exactWindow < epochSeconds
                && phases[markerIndex] + exactWindow > epochSeconds) {
                pickedIndex = markerIndex % 4;
                if (pickedIndex == 0) {
                    return context.getString(R.string.new_moon);
                } else if (pickedIndex == 1) {
                    return context.getString(R.string.first_quarter);
                } else if (pickedIndex == 2) {
                    return context.getString(R.string.full_moon);
                } else if (pickedIndex == 3) {
                    return context.getString(R.string.last_quarter);
                }
            }

            // remember the phase that follows the given time
            if (markerIndex+1 < phases.length && phases[markerIndex] < epochSeconds && epochSeconds < phases[markerIndex + 1])
            {
                pickedIndex = markerIndex + 1;
            }
        }

        int phase = pickedIndex % 4;
        if (phase == 0) {
            return context.getString(R.string.waning_crescent);
        } else if (phase == 1) {
            return context.getString(R.string.waxing_crescent);
        } else if (phase == 2) {
            return context.getString(R.string.waxing_gibbous);
        } else if (phase == 3) {
            return context.getString(R.string.waning_gibbous);
        } else {
            return context.getString(R.string.waning_crescent);
        }
    }

    /**
     * One moon event. isMeridian is true for the azimuth-180 event. For horizon events,
     * isIncreasing is true when the altitude climbs through 0. positions is the last moonPositionAt
     * result from the search, or an empty array.
     */
    public static class AstroEntry {
        public boolean isMeridian;
        public boolean isIncreasing;
        public long time;
        public double[] positions;
    }
}
