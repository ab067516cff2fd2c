package LorvaNia;

import java.util.ArrayList;

/**
 * A list whose capacity can be set ahead.
 */
class CapacityList extends ArrayList<Object> {
	public void setCapacity( int capacity ) {
		ensureCapacity( capacity );
	}
}
