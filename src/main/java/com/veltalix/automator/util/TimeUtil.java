/*
 * Converts between Instant, ZonedDateTime, java.sql.Timestamp, epoch millis and
 * XMLGregorianCalendar, and renders them as text in UTC. There are two text forms: a "yyyy-MM-dd
 * HH:mm:ss UTC" form built by UTC_TIME_FORMATTER, and DateTimeFormatter.ISO_DATE_TIME. The parsing
 * methods turn those forms back into an Instant or a Timestamp. The XML calendar is built by
 * parsing the ISO text made from epoch millis, using one shared DatatypeFactory. daysUntil works
 * out whole days left before an instant, and certificate expiry uses it.
 */
package com.veltalix.automator.util;

import com.veltalix.automator.util.network.SSLCertificateInfo;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class TimeUtil {
  /**
   * The quoted ' UTC' is literal text, so parsing with this formatter needs input that ends in "
   * UTC". withZone(UTC) lets an Instant be formatted and gives the zone when the text has none.
   */
  public static final DateTimeFormatter UTC_TIME_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss' UTC'").withZone(ZoneOffset.UTC);

  public static DatatypeFactory datatypeFactory = null;

  /**
   * Creates the factory on the first call and returns the same one after that. If creation fails,
   * the error is wrapped in a RuntimeException with the cause kept.
   */
  public static DatatypeFactory getDatatypeFactory() {
    if (datatypeFactory == null) {
      try {
        datatypeFactory = DatatypeFactory.newInstance();
      } catch (Exception e) {
        throw new RuntimeException("Unable to create DatatypeFactory", e);
      }
    }

    return datatypeFactory;
  }

  public static Timestamp now() {
    return Timestamp.from(Instant.now());
  }

  public static String nowAsUTCString() {
    return ZonedDateTime.now(ZoneOffset.UTC).format(UTC_TIME_FORMATTER);
  }

  /**
   * The zone is a ZoneOffset, so ISO_DATE_TIME prints the offset as "Z" with no bracketed region
   * id. Fractional seconds appear only when they are not zero.
   */
  public static String nowAsISO8660String() {
    return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_DATE_TIME);
  }

  public static String toUTCString(Instant instant) {
    return toUTCString(instant.atZone(ZoneOffset.UTC));
  }

  public static String toUTCString(ZonedDateTime zdt) {
    return zdt.format(UTC_TIME_FORMATTER);
  }

  public static String toUTCString(Timestamp ts) {
    return toUTCString(ts.toInstant().atZone(ZoneOffset.UTC));
  }

  /**
   * Given certificate info, calculates the number of days until the certificate expires.
   *
   * @return Number of days until expiration.
   */
  public static int daysUntilExpires(SSLCertificateInfo certificateInfo) {
    return daysUntil(certificateInfo.expiresOn());
  }

  /**
   * Subtracts the current wall-clock millis and truncates toward zero with TimeUnit.toDays. For
   * example, 36 hours left gives 1, 23 hours gives 0, and 36 hours past gives -1. The long result
   * is then cast to int.
   */
  public static int daysUntil(Instant expiresInstant) {
    long now = System.currentTimeMillis();
    long millisUntilExpiration = expiresInstant.toEpochMilli() - now;
    return (int) TimeUnit.MILLISECONDS.toDays(millisUntilExpiration);
  }

  public static String toISO8660String(long millis) {
    return toISO8660String(millis, Locale.US);
  }

  /**
   * Reads the millis as an instant in UTC, so the output always ends with the "Z" offset, and a
   * non-zero millisecond part shows up as a fraction.
   */
  public static String toISO8660String(long millis, Locale locale) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC)
        .format(DateTimeFormatter.ISO_DATE_TIME.withLocale(locale));
  }

  /**
   * Converts an Instant to an XMLGregorianCalendar.
   *
   * @param datetime The Instant to convert.
   * @return The XMLGregorianCalendar.
   */
  public static XMLGregorianCalendar toGregorianCalendar(Instant datetime) {
    // Goes through the ISO text, so the calendar keeps millisecond precision and a zero offset. A
    // failure in the factory or the parse is rethrown unchecked.
    try {
      return getDatatypeFactory().newXMLGregorianCalendar(toISO8660String(datetime.toEpochMilli()));
    } catch (Exception e) {
      throw new RuntimeException("Unable to create XMLGregorianCalendar", e);
    }
  }

  public static Instant fromISO8660StringToInstant(String iso8660String) {
    return fromISO8660StringToInstant(iso8660String, Locale.US);
  }

  public static Instant fromISO8660StringToInstant(String iso8660String, Locale locale) {
    return stringToInstant(iso8660String, DateTimeFormatter.ISO_DATE_TIME.withLocale(locale));
  }

  /**
   * The formatter must yield a zone or offset, because ZonedDateTime.parse needs one. The
   * atZone(UTC).toInstant() step returns the same instant.
   */
  public static Instant stringToInstant(String dateTimeString,
                                        DateTimeFormatter dateTimeFormatter) {
    return ZonedDateTime.parse(dateTimeString, dateTimeFormatter)
        .toInstant()
          .atZone(ZoneOffset.UTC)
          .toInstant();
  }

  public static Timestamp stringToTimestamp(String date) {
    return stringToTimestamp(date, UTC_TIME_FORMATTER);
  }

  /**
   * Takes the same path as stringToInstant and wraps the result in a Timestamp. With the
   * one-argument overload, text from toUTCString round-trips to the second.
   */
  public static Timestamp stringToTimestamp(String date, DateTimeFormatter dateTimeFormatter) {
    return Timestamp.from(ZonedDateTime.parse(date, dateTimeFormatter)
        .toInstant()
        .atZone(ZoneOffset.UTC)
        .toInstant());
  }
}
