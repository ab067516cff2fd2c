package LorvaNia;

/**
 * Helpers for EDM values.
 */
public class EdmUtil {

  /** A value is null only when there is none; "" is an empty value. */
  public static boolean isNullValue(String value) {
    return value == null;
  }
}
