/*
 * Checks the null flag and value of an EDM property, and its type codes: 3 for Int32, 4 for
 * Boolean, and 2 for a String or no type.
 */
package LorvaNia;

import static org.junit.Assert.*;

import org.junit.Test;

public class EdmPropertyTest {

  @Test
  public void nullValueSetsTheFlagAndTheFlagEmptiesTheValue() {
    EdmProperty p = new EdmProperty("d", null);
    assertTrue(p.isNull());
    p.setValue("x");
    assertFalse(p.isNull());
    // Setting the flag makes the value read empty. After a new value is set, the flag can be
    // cleared without losing it.
    p.setNull(true);
    assertEquals("", p.getValue());
    p.setValue("y");
    p.setNull(false);
    assertEquals("y", p.getValue());
  }

  @Test
  public void numbersAreThreeBooleanIsFourAndOtherOrMissingTypesAreTwo() {
    assertEquals(3, new EdmProperty("d", "42", "Edm.Int32").getEdmTypeCode());
    assertEquals(4, new EdmProperty("d", "true", "Edm.Boolean").getEdmTypeCode());
    assertEquals(2, new EdmProperty("d", "a", "Edm.String").getEdmTypeCode());
    assertEquals(2, new EdmProperty("d", "a").getEdmTypeCode());
  }
}
