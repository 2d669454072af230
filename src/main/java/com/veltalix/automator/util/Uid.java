/*
 * Holds exactly 16 bytes as an identifier and converts them to and from URL-safe Base64 text,
 * protobuf ByteString, UUID and JSON arrays. Every constructor except the random one goes through
 * the byte-array constructor, which enforces the length and otherwise throws BadUidException.
 * safeCreateUid turns those failures into null. Equality and hashing use the byte contents, and
 * ordering treats the bytes as a signed big-endian number.
 */
package com.veltalix.automator.util;

import com.google.protobuf.ByteString;
import com.veltalix.automator.util.crypto.BCEncryptionUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

/**
 * An immutable 16-byte Keeper UID, convertible to and from URL-safe Base64, protobuf
 * ByteStrings and UUIDs.
 */
public class Uid implements Comparable<Uid> {
  private final byte[] bytes;

  public static class BadUidException extends RuntimeException {
    /**
     * The rejected bytes re-encoded as URL-safe Base64, or "null", so callers can report the bad
     * value.
     */
    private final String uid;

    public BadUidException(byte[] uid) {
      this.uid = uid == null ? "null" : Base64.getUrlEncoder().encodeToString(uid);
    }

    public String getUid() {
      return uid;
    }
  }

  /**
   * Sorts by uid value (lowest to highest.)
   * Null uids are placed at the end of sorted lists.
   */
  public static final Comparator<Uid> ByValue = (o1, o2) -> {
    // Two nulls compare equal. A null o2 puts o1 first and a null o1 puts it last, so nulls gather
    // at the tail.
    if (o2 == null) {
      return o1 == null ? 0 : -1;
    } else if (o1 == null) {
      return 1;
    }

    return o1.compareTo(o2);
  };

  /**
   * Returns null instead of throwing when the text is null, is not valid Base64 (the decoder
   * throws IllegalArgumentException), or decodes to anything other than 16 bytes.
   */
  public static Uid safeCreateUid(String uidString) {
    if (uidString == null) {
      return null;
    }

    Uid result = null;
    try {
      result = new Uid(uidString);
    } catch (BadUidException | IllegalArgumentException ignored) {
    }

    return result;
  }

  public static Uid safeCreateUid(byte[] uidBytes) {
    if (uidBytes == null) {
      return null;
    }

    Uid result = null;
    try {
      result = new Uid(uidBytes);
    } catch (BadUidException ignored) {
    }

    return result;
  }

  /**
   * Creates a random Uid
   */
  public Uid() {
    // Takes its bytes straight from BCEncryptionUtil.generateSalt, skipping the 16-byte check that
    // the other constructors run.
    bytes = BCEncryptionUtil.generateSalt();
  }

  /**
   * Creates a new uid from a base64 encoded string
   *
   * @param string a URL-safe base64 encoded string, with or without padding
   */
  public Uid(String string) {
    // Bad Base64 throws IllegalArgumentException here, not BadUidException. For example, 22
    // unpadded characters decode to 16 bytes.
    this(Base64.getUrlDecoder().decode(string));
  }

  public Uid(byte[] bytes) {
    if (bytes == null || bytes.length != 16) {
      throw new BadUidException(bytes);
    }

    // The array is stored as given, not copied. getBytes returns this same array, so callers must
    // not change it after passing it in or reading it out.
    this.bytes = bytes;
  }

  public Uid(ByteString bytes) {
    this(bytes.toByteArray());
  }

  public byte[] getBytes() {
    return bytes;
  }

  public ByteString toByteString() {
    return ByteString.copyFrom(bytes);
  }

  @Override
  public String toString() {
    return Base64.getUrlEncoder().encodeToString(bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Uid) {
      return Arrays.equals(bytes, ((Uid) obj).bytes);
    }

    return false;
  }

  @Override
  public int compareTo(Uid uid) {
    // BigInteger(byte[]) reads the bytes as two's complement. A leading byte of 0x80 or higher
    // makes the value negative, so it sorts before a uid whose first byte is 0x7F.
    return new BigInteger(bytes).compareTo(new BigInteger(uid.bytes));
  }

  public static JSONArray getJsonArray(Collection<Uid> uids) {
    JSONArray results = new JSONArray();
    // A null collection gives an empty array. Each entry is the Base64 text from toString.
    if (uids != null) {
      for (Uid uid : uids) {
        results.put(uid.toString());
      }
    }

    return results;
  }

  public static Set<Uid> getSet(String... base64Uids) {
    Set<Uid> rv = new HashSet<>();

    if (base64Uids == null) {
      return rv;
    }

    // Duplicate strings collapse into one set entry. A malformed string throws from the
    // constructor instead of being skipped.
    for (String base64Uid : base64Uids) {
      rv.add(new Uid(base64Uid));
    }

    return rv;
  }

  public UUID toUUID() {
    // The first eight bytes become the most significant long and the last eight the least, both
    // big-endian. fromUUID writes them back in the same order, so the two round-trip.
    ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
    return new UUID(byteBuffer.getLong(), byteBuffer.getLong());
  }

  public String toStrUUID() {
    return toUUID().toString();
  }

  public static Uid fromUUID(UUID uuid) {
    ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
    bb.putLong(uuid.getMostSignificantBits());
    bb.putLong(uuid.getLeastSignificantBits());
    return new Uid(bb.array());
  }

  public static Uid fromStrUUID(String str) {
    // Any parse failure, null input included, is caught and turned into a null return.
    try {
      UUID uuid = UUID.fromString(str);
      return fromUUID(uuid);

    } catch (Exception ignored) {
    }

    return null;
  }

  public static byte[] badUidForUser(int userId) {

    // Copies the minimal two's-complement bytes of userId to the start of a zero-filled 16-byte
    // array. For example, 258 becomes 01 02 followed by fourteen zero bytes.
    byte[] d = new byte[16];
    byte[] s = BigInteger.valueOf(userId).toByteArray();

    System.arraycopy(s, 0, d, 0, s.length);

    return d;
  }
}
