package LorvaNia;

import java.util.ArrayList;

/**
 * A list that keeps the capacity it was given.
 */
class CapacityList extends ArrayList<Object> {
	private int capacity;

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity( int capacity ) {
		ensureCapacity( capacity );
		this.capacity = capacity;
	}
}
