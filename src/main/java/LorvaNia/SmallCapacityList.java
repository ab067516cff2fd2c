/*
 * A CapacityList whose constructor sets its capacity to 10.
 */
package LorvaNia;

class SmallCapacityList extends CapacityList {
	public SmallCapacityList() {
		setCapacity( 10 );
	}
}
