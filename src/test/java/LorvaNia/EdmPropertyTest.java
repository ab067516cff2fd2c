package LorvaNia;

import static org.junit.Assert.*;

import org.junit.Test;

public class EdmPropertyTest {

  @Test
  public void holdsValueNullFlagTypeCodeAndCopies() throws Exception {
    EdmProperty p = new EdmProperty("d", "42", "Edm.Int32");
    p.setName("Size");
    assertEquals("42", p.getValue());
    assertFalse(p.isNull());
    assertEquals(3, p.getEdmTypeCode());

    EdmProperty copy = (EdmProperty) p.clone();
    assertNotSame(p, copy);
    assertEquals("Size", copy.getName());
    assertEquals("d", copy.getNamespace());
    assertEquals("42", copy.getValue());
    assertEquals("Edm.Int32", copy.getEdmType());
  }

  @Test
  public void nullValueSetsTheFlagAndTheFlagEmptiesTheValue() {
    EdmProperty p = new EdmProperty("d", null);
    assertTrue(p.isNull());
    p.setValue("x");
    assertFalse(p.isNull());
    p.setNull(true);
    assertEquals("", p.getValue());
    p.setValue("y");
    p.setNull(false);
    assertEquals("y", p.getValue());
  }

  @Test
  public void booleanIsFourAndOtherOrMissingTypesAreTwo() {
    assertEquals(4, new EdmProperty("d", "true", "Edm.Boolean").getEdmTypeCode());
    assertEquals(2, new EdmProperty("d", "a", "Edm.String").getEdmTypeCode());
    assertEquals(2, new EdmProperty("d", "a").getEdmTypeCode());
  }
}
