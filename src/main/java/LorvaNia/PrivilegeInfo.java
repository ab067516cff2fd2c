package LorvaNia;

/**
 * One privilege on a column, as DatabaseMetaData.getColumnPrivileges reports it.
 */
public class PrivilegeInfo {

    private final String table;
    private final String column;
    private final String grantee;
    private final String privilege;

    public PrivilegeInfo(String table, String column, String grantee, String privilege) {
        this.table = table;
        this.column = column;
        this.grantee = grantee;
        this.privilege = privilege;
    }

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
