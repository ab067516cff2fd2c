package LorvaNia;

import java.util.List;

/**
 * Rows held in memory, each an Object[] in column order, with the entity (the table, WHERE and
 * values of the statement) they were read for; the entity is null for rows that answer no
 * statement (DatabaseMetaData).
 */
public class EntityQueryResult extends QueryResult {

    private final EntityInstance entity;
    private final Column[] columns;
    private final List<Object[]> rows;
    private int position = -1;

    public EntityQueryResult(EntityInstance entity, Column[] columns, List<Object[]> rows) {
        this.entity = entity;
        this.columns = columns;
        this.rows = rows;
    }

    public EntityInstance getEntity() {
        return entity;
    }

    @Override
    public Column[] getColumns() {
        return columns;
    }

    @Override
    public boolean next() {
        if (position < rows.size()) {
            position++;
        }
        return position < rows.size();
    }

    @Override
    public Object getValue(int column) throws Exception {
        if (position < 0 || position >= rows.size()) {
            throw new ApiException("ExecuteException", "There is no current row.");
        }
        return rows.get(position)[column];
    }
}
