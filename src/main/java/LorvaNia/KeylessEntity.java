package LorvaNia;

/**
 * The statement of a table without key columns: its cached rows are matched on every column.
 */
class KeylessEntity extends EntityInstance {

	public KeylessEntity( EntityInstance entity ) {
		table = entity.table;
		where = entity.where;
	}
}
