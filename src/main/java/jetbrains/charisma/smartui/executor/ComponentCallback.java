package jetbrains.charisma.smartui.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import webr.framework.controller.BaseApplication;

/**
 * The callbacks that components of a page register for a field of an object (a custom field of an issue), run
 * when the field's editor reports a new value in the same request. Kept in the request.
 */
public class ComponentCallback<T> {
  private static final String KEY = ComponentCallback.class.getName();

  private final Map<String, List<_FunctionTypes._void_P1_E0<? super String>>> callbacks = new HashMap<String, List<_FunctionTypes._void_P1_E0<? super String>>>();

  /**
   * The callbacks of the object in the current request (kept for this call only outside a request).
   */
  @SuppressWarnings("unchecked")
  public static <T> ComponentCallback<T> getCallback(T object) {
    if (!(BaseApplication.isInsideRequestProcessing())) {
      return new ComponentCallback<T>();
    }
    HttpServletRequest request = BaseApplication.getRequest();
    Map<Object, ComponentCallback> all = (Map<Object, ComponentCallback>) request.getAttribute(KEY);
    if (all == null) {
      all = new HashMap<Object, ComponentCallback>();
      request.setAttribute(KEY, all);
    }
    ComponentCallback<T> result = all.get(object);
    if (result == null) {
      result = new ComponentCallback<T>();
      all.put(object, result);
    }
    return result;
  }

  public void register(String fieldName, _FunctionTypes._void_P1_E0<? super String> callback) {
    List<_FunctionTypes._void_P1_E0<? super String>> list = callbacks.get(fieldName);
    if (list == null) {
      list = new ArrayList<_FunctionTypes._void_P1_E0<? super String>>();
      callbacks.put(fieldName, list);
    }
    list.add(callback);
  }

  /**
   * Runs the callbacks registered for the field with its new value.
   */
  public void fire(String fieldName, String value) {
    List<_FunctionTypes._void_P1_E0<? super String>> list = callbacks.get(fieldName);
    if (list != null) {
      for (_FunctionTypes._void_P1_E0<? super String> callback : list) {
        callback.invoke(value);
      }
    }
  }
}
