/*
 * Decides whether a value holds no data: a shared predicate treats null and empty Optionals,
 * collections, maps and Find objects as empty. The default method applies that predicate
 * reflectively to every instance field up the class chain, so nested Find fields are checked
 * recursively. A static helper merges two sets, tolerating null on either side.
 */
package io.taltenor.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import lombok.SneakyThrows;

/**
 * Helpers for testing whether values, including implementations of this interface, hold no data.
 *
 */
public interface Find<R> {

  /**
   * Any other non-null value, such as an empty String, makes the test false.
   */
  static final Predicate<Object> isEmpty = new Predicate<Object>() {
    @Override
    public boolean test(Object object) {
      if (object == null) {
        return true;
      } else if (object instanceof Optional<?> && ((Optional<?>)object).isEmpty()) {
        return true;
      }else if (object instanceof Collection<?> && ((Collection<?>)object).isEmpty()) {
        return true;
      } else if (object instanceof Map<?,?> && ((Map<?, ?>)object).isEmpty()) {
        return true;
      } else if (object instanceof Find<?> && ((Find<?>)object).isEmpty()) {
        return true;
      }
      else {
        return false;
      }
    }
  };

  @SneakyThrows
  default boolean isEmpty() {
    for (Class<?> classToScan = this.getClass(); !Object.class.equals(classToScan); classToScan =
        classToScan.getSuperclass()) {
      Field[] declaredFields = classToScan.getDeclaredFields();
      for (Field field : declaredFields) {
        // Synthetic fields, such as an inner class's reference to its enclosing instance, and
        // static fields are skipped so they never make the object look non-empty.
        if (field.isSynthetic() || Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        if (!field.canAccess(this)) {
          field.setAccessible(true);
        }
        // Primitive fields come back boxed and never null, so any primitive field makes the object
        // non-empty.
        Object value = field.get(this);
        if (!isEmpty.test(value)) {
          return false;
        }
      }
    }
    return true;
  }

  public static <T> Set<T> union(Set<T> left, Set<T> right) {
    if (left == null) {
      // A null side returns the other set itself, not a copy, and two nulls return null.
      return right;
    } else if (right == null) {
      return left;
    } else {
      Set<T> result = new HashSet<T>(left);
      result.addAll(right);
      return result;
    }
  }
}
