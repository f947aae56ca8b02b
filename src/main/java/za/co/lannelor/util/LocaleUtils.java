/*
 * Holds shared formatting constants for the ENG/ZA locale: a currency formatter and three
 * date-time patterns. One pattern has milliseconds and a numeric zone, one is space-separated, and
 * one is day-first.
 */
package za.co.lannelor.util;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared locale, price format and date formats used by the application.
 */
public abstract class LocaleUtils {
    public static final Locale DEFAULT_LOCALE = new Locale("ENG", "ZA");
    public static final NumberFormat DEFAULT_PRICE_FORMAT = NumberFormat.getCurrencyInstance(DEFAULT_LOCALE);
    /**
     * LicenceKeyUtil parses licence expiry dates with this single shared SimpleDateFormat
     * instance.
     */
    public static final SimpleDateFormat DATETIME_FORMAT_ISO =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", DEFAULT_LOCALE);
    public static final SimpleDateFormat DATETIME_FORMAT_ISO8601 =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", DEFAULT_LOCALE);
    public static final SimpleDateFormat DATETIME_FORMAT_DMY =
            new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", DEFAULT_LOCALE);
}
