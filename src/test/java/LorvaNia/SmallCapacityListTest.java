package LorvaNia;

import static org.junit.Assert.*;

import org.junit.Test;

public class SmallCapacityListTest {
	@Test
	public void startsWithACapacityOfTen() {
		SmallCapacityList list = new SmallCapacityList();
		assertEquals( 10, list.getCapacity() );
		assertTrue( list.isEmpty() );
	}
}
