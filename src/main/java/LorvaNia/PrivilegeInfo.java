/*
 * Carries four strings, table, column, grantee and privilege, each read by a getter; the class
 * itself never assigns them, so a new instance reports null for all four.
 */
package LorvaNia;

/**
 * One privilege on a column, as DatabaseMetaData.getColumnPrivileges reports it.
 */
public class PrivilegeInfo {

    private String table;
    private String column;
    private String grantee;
    private String privilege;

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public String getGrantee() {
        return grantee;
    }

    public String getPrivilege() {
        return privilege;
    }
}
