// Stand-in for the maker's transient store: reads and writes of properties (String, Boolean, Integer, Long, dates
// as Long) and blobs (kept as String or bytes). An unset Boolean/Integer/Long read with its class gives
// false/0/0L unless a default is passed; a null entity reads as unset.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jetbrains.exodus.entitystore.Entity;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Reads and writes go straight to a TransientEntityImpl's values, and convert makes numbers match
 * the requested class, so an Integer 5 set or read as Long comes back as 5L. File and stream blobs
 * are read whole into byte arrays, with an IOException rethrown as UncheckedIOException. Blob
 * reads turn a String into UTF-8 bytes and bytes into a UTF-8 String.
 */
public class PrimitiveAssociationSemantics {
  private PrimitiveAssociationSemantics() {
  }

  private static Object convert(Object value, Class<?> c) {
    if (value instanceof Number && c == Long.class) {
      return ((Number) value).longValue();
    }
    if (value instanceof Number && c == Integer.class) {
      return ((Number) value).intValue();
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private static <T> T orDefault(Object value, Class<?> c, Object nullValue) {
    if (value == null) {
      value = nullValue;
    }
    if (value == null && c == Boolean.class) {
      value = Boolean.FALSE;
    } else if (value == null && (c == Integer.class || c == Long.class)) {
      value = 0;
    }
    return (T) convert(value, c);
  }

  private static Object value(Entity entity, String name) {
    return entity == null ? null : ((TransientEntityImpl) entity).getValue(name);
  }

  public static <T> T get(Entity entity, String propertyName, Class<? extends T> propertyType, Object nullValue) {
    return orDefault(value(entity, propertyName), propertyType, nullValue);
  }

  @SuppressWarnings("unchecked")
  public static <T> T get(Entity entity, String propertyName, Object nullValue) {
    Object value = value(entity, propertyName);
    return (T) (value == null ? nullValue : value);
  }

  public static void set(Entity entity, String propertyName, Comparable value, Class propertyType) {
    ((TransientEntityImpl) entity).setValue(propertyName, convert(value, propertyType));
  }

  public static void set(Entity entity, String propertyName, Comparable value) {
    ((TransientEntityImpl) entity).setValue(propertyName, value);
  }

  /**
   * Keeps a salted bcrypt hash of the value, which the password checks verify with BCrypt.checkpw.
   */
  public static void setHashed(Entity entity, String propertyName, String value) {
    set(entity, propertyName, value == null ? null : BCrypt.hashpw(value, BCrypt.gensalt()));
  }

  /**
   * The value at the start of the transaction.
   */
  public static <T> T getOldValue(Entity entity, String propertyName, Class<? extends T> propertyType, Object nullValue) {
    return orDefault(((TransientEntityImpl) entity).getOldValue(propertyName), propertyType, nullValue);
  }

  public static void setBlob(Entity entity, String blobName, String value) {
    ((TransientEntityImpl) entity).setValue(blobName, value);
  }

  public static void setBlob(Entity entity, String blobName, File file) {
    try {
      ((TransientEntityImpl) entity).setValue(blobName, Files.readAllBytes(file.toPath()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void setBlob(Entity entity, String blobName, InputStream stream) {
    try {
      ((TransientEntityImpl) entity).setValue(blobName, stream.readAllBytes());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void setBlobWithFixedNewlines(Entity entity, String blobName, String value) {
    setBlob(entity, blobName, value == null ? null : value.replace("\r\n", "\n").replace('\r', '\n'));
  }

  public static InputStream getBlob(Entity entity, String blobName) {
    Object value = value(entity, blobName);
    return value == null ? null : new ByteArrayInputStream(value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8));
  }

  public static String getBlobAsString(Entity entity, String blobName) {
    Object value = value(entity, blobName);
    return value == null ? null : value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
  }
}
