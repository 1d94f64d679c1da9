// Stand-in for the webr page framework: converts the values that pages write into URLs, element ids and inputs
// to strings and back (strings, numbers, booleans, enums, entities by their id string, classes with a registered
// FixedClassConverter; any other object by a key under which it is kept for later requests).
package jetbrains.mps.webr.runtime.converter;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TypeConvertManager {
  protected static Log log = LogFactory.getLog(TypeConvertManager.class);
  private static final int MAX_KEPT_OBJECTS = 20000;
  private static final String OBJECT_KEY_PREFIX = "~";

  private final Map<Class<?>, FixedClassConverter> converters = new LinkedHashMap<Class<?>, FixedClassConverter>();
  private final Map<Object, String> keysOfObjects = new IdentityHashMap<Object, String>();
  private final Map<String, Object> objectsByKey = new LinkedHashMap<String, Object>(256, 0.75f, true) {
    protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
      if (size() > MAX_KEPT_OBJECTS) {
        keysOfObjects.remove(eldest.getValue());
        return true;
      }
      return false;
    }
  };
  private long lastObjectKey;

  public static TypeConvertManager getInstance() {
    return (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
  }

  public void setConverters(List<FixedClassConverter> converterList) {
    for (FixedClassConverter converter : converterList) {
      converters.put(converter.getConvertedClass(), converter);
    }
  }

  public String toString(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof String) {
      return (String) value;
    }
    if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
      return String.valueOf(value);
    }
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    }
    if (value instanceof Entity) {
      return ((Entity) value).toIdString();
    }
    FixedClassConverter converter = findConverter(value.getClass());
    if (converter != null) {
      return converter.toString(value);
    }
    return keepObject(value);
  }

  @SuppressWarnings("unchecked")
  public <T> T fromString(String value, String className) {
    return (T) convert(value, className);
  }

  private Object convert(String value, String className) {
    Class<?> type = resolveClass(className);
    if (type == null) {
      return takeObject(value);
    }
    if (type == String.class) {
      return value;
    }
    if (type.isPrimitive()) {
      return fromStringToPrimitive(value, type);
    }
    if (value == null || value.length() == 0) {
      return null;
    }
    try {
      if (type == Integer.class) {
        return Integer.valueOf(value.trim());
      }
      if (type == Long.class) {
        return Long.valueOf(value.trim());
      }
      if (type == Double.class) {
        return Double.valueOf(value.trim());
      }
    } catch (NumberFormatException e) {
      return null;
    }
    if (type == Boolean.class) {
      return toBoolean(value);
    }
    if (Entity.class.isAssignableFrom(type)) {
      return findEntity(value);
    }
    if (type.isEnum()) {
      for (Object constant : type.getEnumConstants()) {
        if (((Enum<?>) constant).name().equals(value)) {
          return constant;
        }
      }
      return null;
    }
    FixedClassConverter converter = findConverter(type);
    if (converter != null) {
      return converter.fromString(className, value);
    }
    return takeObject(value);
  }

  private Object fromStringToPrimitive(String value, Class<?> type) {
    boolean empty = value == null || value.trim().length() == 0;
    if (type == boolean.class) {
      return !empty && toBoolean(value);
    }
    if (type == int.class) {
      return empty ? 0 : Integer.parseInt(value.trim());
    }
    if (type == long.class) {
      return empty ? 0L : Long.parseLong(value.trim());
    }
    if (type == double.class) {
      return empty ? 0.0 : Double.parseDouble(value.trim());
    }
    throw new IllegalArgumentException("Can't convert a string to " + type);
  }

  private static Boolean toBoolean(String value) {
    return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
  }

  private Entity findEntity(String id) {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session == null) {
      if (log.isWarnEnabled()) {
        log.warn("No store session to find the entity " + id);
      }
      return null;
    }
    try {
      return session.getEntity(session.toEntityId(id));
    } catch (RuntimeException e) {
      if (log.isDebugEnabled()) {
        log.debug("No entity with id " + id, e);
      }
      return null;
    }
  }

  private FixedClassConverter findConverter(Class<?> type) {
    for (Map.Entry<Class<?>, FixedClassConverter> entry : converters.entrySet()) {
      if (entry.getKey().isAssignableFrom(type)) {
        return entry.getValue();
      }
    }
    return null;
  }

  private static Class<?> resolveClass(String className) {
    if (className == null) {
      return null;
    }
    switch (className) {
      case "boolean":
        return boolean.class;
      case "int":
        return int.class;
      case "long":
        return long.class;
      case "double":
        return double.class;
      default:
        try {
          return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
          return null;
        }
    }
  }

  private synchronized String keepObject(Object value) {
    String key = keysOfObjects.get(value);
    if (key == null) {
      key = OBJECT_KEY_PREFIX + (++lastObjectKey);
      keysOfObjects.put(value, key);
    }
    objectsByKey.put(key, value);
    return key;
  }

  private synchronized Object takeObject(String key) {
    return key == null ? null : objectsByKey.get(key);
  }
}
