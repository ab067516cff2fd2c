/*
 * Turns a parsed SQL-style request into a Box API request URL. build() first resets per-call state
 * from the table's PathTemplates entry, then branches on the statement type. WHERE trees are
 * flattened into the shared conditions list. For SELECT, conditions on range-flagged columns are
 * folded into one "lower,upper" value per key. buildBaseUrl picks a table-path, search or metadata
 * base. buildFinalUrl fills {placeholders} from "=" conditions and appends the rest as query
 * parameters. The setters only take effect if called before build(), which reads allowMultiple,
 * rawUrl and useRawUrl throughout.
 */
package LorvaNia;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class QueryUrlBuilder extends UrlBuilderBase
{
    //region Constants
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Column property naming the key a column takes in the URL; when set, a condition key equal to
     * it also matches the column in buildSelectUrl and buildFinalUrl.
     */
    private static final String URL_NAME_KEY = "other:urlname";
    /**
     * When this column property is "true", conditions on the column are collected as date ranges;
     * the size key below works the same way for integer ranges.
     */
    private static final String DATE_RANGE_COLUMN_KEY = "other:daterangecolumn";
    private static final String SIZE_RANGE_COLUMN_KEY = "other:sizerangecolumn";
    /**
     * Parsed with Boolean.parseBoolean in collectConditions; "true" drops the column's conditions,
     * and any non-empty value blocks the renaming branches that follow it.
     */
    private static final String URL_IGNORE_KEY = "other:urlignore";
    /**
     * Names used in place of the column for ">" and ">=" comparisons; the next key plays the same
     * part for "<" and "<=", and together they split "=" into two conditions.
     */
    private static final String LT_OPERATOR_URL_NAME_KEY = "other:ltoperatorurlname";
    private static final String ST_OPERATOR_URL_NAME_KEY = "other:stoperatorurlname";
    /**
     * Column property giving the key to use once several values for the same key are joined with
     * commas in buildFinalUrl.
     */
    private static final String EXTRA_URL_NAME_KEY = "other:extraurlname";
    /**
     * Handed to FilterUtils.resolveComparison as the name of the property it should consult.
     */
    private static final String INTERNAL_COLUMN_NAME_KEY = "other:internalcolumnname";
    /**
     * Read from QueryOptions, not from a column, to mark the table as a metadata template table.
     */
    private static final String IS_TEMPLATE_TABLE_KEY = "istemplatetable";
    //endregion

    //region Member Variables
    private EntityInstance request = null;
    private ColumnCatalog columns = null;
    private QueryOptions options = null;
    private SqlStatementType statementType;
    private String tableName = "";
    /**
     * Template entries for the current table, such as "Fields" and "TablePathSelect"; null when
     * PathTemplates has no entry for it, which leaves buildTablePath with an empty path.
     */
    private Hashtable<String, String> tableConfig;
    /**
     * Text appended as the fields= query parameter; loadTableConfig fills it only for SELECT
     * statements whose template has a non-empty "Fields" entry.
     */
    private StringBuilder fields;
    /**
     * Shared working list: collectConditions appends to it, buildSelectUrl folds range keys in it,
     * buildBaseUrl removes search keys from it, and the URL builders read it.
     */
    private ArrayList<QueryCondition> conditions;
    /**
     * When false, the builder is strict: non-AND operators, repeated operator names, a third range
     * condition on a key and "and" joins are all rejected with exceptions.
     */
    private boolean allowMultiple = true;
    private boolean isTemplateTable = false;
    /**
     * Set by collectConditions and never cleared, so once true it stays true for later build()
     * calls on the same instance.
     */
    private boolean specialColumn = false;
    /**
     * With useRawUrl set, buildFinalUrl returns the base URL as built, and buildBaseUrl may use
     * rawUrl as the extra key=value pairs of a search URL.
     */
    private boolean useRawUrl = false;
    private String rawUrl = null;
    //endregion

    //region Accessors
    public void setAllowMultiple(boolean allowMultiple)
    {
        this.allowMultiple = allowMultiple;
    }

    public void setRawUrl(String rawUrl)
    {
        this.rawUrl = rawUrl;
    }

    public void setUseRawUrl(boolean useRawUrl)
    {
        this.useRawUrl = useRawUrl;
    }

    //endregion

    //region Constructors

    public boolean isSpecialColumn()
    {
        // Meaningful only after build() has collected the WHERE conditions.
        return specialColumn;
    }

    /**
     * Only stores its arguments; all work, including template loading, happens in build().
     */
    public QueryUrlBuilder(EntityInstance request, ColumnCatalog columns, SqlStatementType statementType, QueryOptions options)
    {
        this.request = request;
        this.statementType = statementType;
        this.columns = columns;
        this.options = options;
    }
    //endregion

    //region Load data methods
    private void loadTableConfig() throws ApiException
    {
        // Reset on every build so a non-SELECT statement, or a table without a "Fields" entry,
        // appends no fields parameter.
        this.fields = new StringBuilder("");
        // Lower-cased because it is the lookup key into PathTemplates.templates and part of the
        // metadata URLs.
        this.tableName = this.request.getTableName().toLowerCase();


        // The templates map is read right after, so it must be initialised first.
        PathTemplates.initTemplates();
        this.tableConfig = PathTemplates.templates.get(this.tableName);

        this.conditions = new ArrayList<QueryCondition>();

        if (this.statementType == SqlStatementType.SELECT && this.tableConfig != null)
        {
            if (!StringUtils.isNullOrEmpty(this.tableConfig.get("Fields")))
            {
                this.fields = new StringBuilder(this.tableConfig.get("Fields"));
            }
        }

        this.conditions = new ArrayList<QueryCondition>();

        if (this.options != null)
        {
            // A missing or unparsable option falls back to false; with options null the field
            // keeps its previous value, which is false on a new instance.
            this.isTemplateTable = StringUtils.toBoolean(this.options.getOption(IS_TEMPLATE_TABLE_KEY), false);
        }
    }
    //endregion

    //region Build public methods
    public String build() throws ApiException
    {
        // Must run before any builder, because it recreates the conditions list and reloads the
        // table config on each call.
        this.loadTableConfig();

        if (this.statementType == SqlStatementType.SELECT)
        {
            return buildSelectUrl();
        }
        else if (this.statementType == SqlStatementType.INSERT)
        {
            return buildInsertUrl();
        }
        else if (this.statementType == SqlStatementType.UPDATE)
        {
            return buildUpdateUrl();
        }
        else if (this.statementType == SqlStatementType.DELETE)
        {
            return buildDeleteUrl();
        }

        // Reached for any statement type other than the four handled above.
        throw ApiErrors.create("Invalid Statement", "'{0}' statement is not supported.", new Object[]{this.statementType.toString()});
    }
    //endregion

    //region Build Statement Types Url
    private String buildInsertUrl() throws ApiException
    {
        // Insert collects no WHERE conditions, so the base URL is built from an empty conditions
        // list: a template table gets the per-file metadata path, and other tables get the
        // TablePathInsert template.
        String path = this.buildBaseUrl();

        ParameterList parameterColl = this.request.getParameters();

        for (int i = 0; i < parameterColl.size(); i++)
        {
            Parameter field = parameterColl.get(i);
            // Matching is case-sensitive on the parameter name: a parameter named fileid fills
            // "{fileid}" but not "{FileId}".
            if (path.contains("{" + field.getName() + "}"))
            {
                // Any exception while reading or encoding the value is ignored, which leaves the
                // placeholder in the path for the check below.
                try
                {
                    path = StringUtils.replace(path, "{" + field.getName() + "}", StringUtils.urlEncode(field.getValueNode().getValue().asString(null)));
                }
                catch (Exception e)
                {
                }
            }
        }

        // A leftover brace pair means some placeholder got no parameter; the path is returned only
        // if reportInvalidTable does not throw.
        if (path.contains("{") && path.contains("}"))
        {
            if (this.isTemplateTable)
            {
                throw new ApiException("400", "To query this table you have to specify a file Id.");
            }

            ApiErrors.reportInvalidTable(this.request.getTableName());
        }

        return path;
    }

    /**
     * Update and delete skip the range folding done for SELECT; their WHERE conditions go straight
     * into buildFinalUrl.
     */
    private String buildUpdateUrl() throws ApiException
    {
        this.collectConditions(this.request.getWhere());
        return this.buildFinalUrl();
    }

    private String buildDeleteUrl() throws ApiException
    {
        this.collectConditions(this.request.getWhere());
        return this.buildFinalUrl();
    }
    //endregion

    private void updateConditionValue(String key, String value)
    {
        // Sets the value on each condition whose key matches case-insensitively, not just on the
        // first one.
        for (int i = 0; i < this.conditions.size(); i++)
        {
            QueryCondition condition = this.conditions.get(i);
            if (StringUtils.equalsIgnoreCase(condition.key, key))
            {
                condition.value = value;
            }
        }
    }

    //region Add range condition
    private void addRangeCondition(Column c, Vector<String[]> rangeCollection, String key, String operator, String value, boolean isDate, String columnName) throws ApiException
    {
        // An entry is recorded only when the column property named by columnName is "true",
        // ignoring case; the fourth slot, "false", is the flag buildSelectUrl checks before
        // folding.
        if (!StringUtils.isNullOrEmpty(c.getProperty(columnName)))
        {
            if (StringUtils.equalsIgnoreCase(c.getProperty(columnName), "true"))
            {
                String[] newRange = {key, operator, value, "false"};
                int existingRangeIndex = -1;
                boolean containsRangeOperator = false;

                if (isDate)
                {
                    // The value is re-rendered with DATE_FORMAT so all stored date bounds share
                    // one format.
                    newRange[2] = DateValue.parse(value, false, true).format(DATE_FORMAT);
                }

                // Leaves existingRangeIndex at -1 when no entry has this key, at the index of the
                // single match, or at -2 once a second match is seen.
                for (int i = 0; i < rangeCollection.size(); i++)
                {
                    if (StringUtils.equalsIgnoreCase(newRange[0], rangeCollection.get(i)[0]))
                    {

                        if (existingRangeIndex != -1)
                        {
                            existingRangeIndex = -2;
                        }
                        else
                        {
                            existingRangeIndex = i;
                        }
                    }
                }

                // With allowMultiple off, a third range condition on the same key is refused; with
                // it on, the third is added without the check below.
                if (existingRangeIndex == -2 && !allowMultiple)
                {
                    throw new ApiException("500", "This column doesn't support more than 3 conditions.");
                }
                else if (existingRangeIndex >= 0)
                {
                    String[] existingRange = rangeCollection.get(existingRangeIndex);
                    // With exactly one earlier entry on the key, an earlier "=" always blocks the
                    // new one; a new "=" is also blocked when allowMultiple is off. For example,
                    // size = 5 followed by size < 10 throws.
                    containsRangeOperator = StringUtils.equalsIgnoreCase(existingRange[1], "=") || (StringUtils.equalsIgnoreCase(newRange[1], "=") && !allowMultiple);
                    if (containsRangeOperator)
                    {
                        throw new ApiException("500", existingRange[0] + " cannot contain an equals operator since condition contains it twice.");
                    }
                }

                rangeCollection.add(newRange);
            }
        }
    }
    //endregion

    //region Build Select Statement Url
    private String buildSelectUrl() throws ApiException
    {
        // With no WHERE clause the conditions list stays empty and the URL is built from the table
        // path alone.
        if (this.request.getWhere() != null)
        {
            this.collectConditions(this.request.getWhere());
        }

        Vector<String[]> dateRanges = new Vector<String[]>();
        Vector<String[]> sizeRanges = new Vector<String[]>();

        for (int i = 0; i < this.conditions.size(); i++)
        {
            QueryCondition condition = this.conditions.get(i);
            String key = condition.key;
            String operator = condition.operator;
            String value = condition.value;

            // A condition matches a column by its name or by its urlname; each matching column is
            // offered to both range lists, so a column flagged for both lands in both.
            for (Column column : this.columns.getColumns())
            {
                String foundUrlName = column.getProperty(URL_NAME_KEY);
                if (StringUtils.equalsIgnoreCase(key, column.getName()) || (!StringUtils.isNullOrEmpty(foundUrlName) && StringUtils.equalsIgnoreCase(key, foundUrlName)))
                {
                    this.addRangeCondition(column, dateRanges, key, operator, value, true, QueryUrlBuilder.DATE_RANGE_COLUMN_KEY);
                    this.addRangeCondition(column, sizeRanges, key, operator, value, false, QueryUrlBuilder.SIZE_RANGE_COLUMN_KEY);
                }
            }
        }

        //region Add Date Range
        DateRangeMap dateRangeCollection = new DateRangeMap();

        for (int i = 0; i < dateRanges.size(); i++)
        {
            // Matching conditions are folded into one DateRange per key and removed from the list,
            // so the separate comparisons leave the URL and come back below as a single condition.
            if (StringUtils.equalsIgnoreCase(dateRanges.get(i)[3], "false"))
            {
                for (int j = 0; j < this.conditions.size(); j++)
                {
                    if (StringUtils.equalsIgnoreCase(this.conditions.get(j).key, dateRanges.get(i)[0]))
                    {
                        this.applyDateRange(dateRangeCollection, this.conditions.get(j).key, this.conditions.get(j).operator, this.conditions.get(j).value);
                        this.conditions.remove(j);
                    }
                }
            }
        }

        // Hashtable enumeration has no fixed order, so folded keys may be re-added in any order.
        // For example, created >= A and created <= B gives one condition with the value "A,B",
        // both dates in DATE_FORMAT.
        Enumeration<String> dateKeys = dateRangeCollection.ranges.keys();

        while (dateKeys.hasMoreElements())
        {
            String key = dateKeys.nextElement();
            this.conditions.add(new QueryCondition(key, dateRangeCollection.ranges.get(key).toQueryString()));
        }
        //endregion

        //region Add Size Range
        IntRangeMap sizeRangeCollection = new IntRangeMap();

        for (int i = 0; i < sizeRanges.size(); i++)
        {
            // Same folding for integer sizes. For example, size > 10 and size <= 100 become the
            // lower bound 11 and the upper bound 100, giving the value "11,100".
            if (StringUtils.equalsIgnoreCase(sizeRanges.get(i)[3], "false"))
            {
                for (int j = 0; j < this.conditions.size(); j++)
                {
                    if (StringUtils.equalsIgnoreCase(this.conditions.get(j).key, sizeRanges.get(i)[0]))
                    {
                        this.applyIntRange(sizeRangeCollection, this.conditions.get(j).key, this.conditions.get(j).operator, this.conditions.get(j).value);
                        this.conditions.remove(j);
                    }
                }
            }
        }

        Enumeration<String> sizeKeys = sizeRangeCollection.ranges.keys();

        while (sizeKeys.hasMoreElements())
        {
            String key = sizeKeys.nextElement();
            this.conditions.add(new QueryCondition(key, sizeRangeCollection.ranges.get(key).toQueryString()));
        }
        //endregion

        return this.buildFinalUrl();
    }
    //endregion

    //region Collect conditions
    private void collectConditions(ComplexInstance e) throws ApiException
    {
        // AND nodes are walked left then right. Any other logical operator throws when
        // allowMultiple is off; otherwise both of its sides are skipped and add no condition.
        if (e instanceof BinaryExpression)
        {
            BinaryExpression be = (BinaryExpression) e;

            if (be.getOperator() == LogicalOperator.And)
            {
                this.collectConditions(be.getLeft());
                this.collectConditions(be.getRight());
            }
            else if (!this.allowMultiple)
            {
                throw ApiErrors.create("500", "Operator {0} not supported", new Object[]{be.getOperator()});
            }
        }
        else if (e instanceof ComparisonExpression)
        {
            ComparisonExpression exp = (ComparisonExpression) e;
            ValueHolder col = new ValueHolder();
            ValueHolder val = new ValueHolder();

            // FilterUtils splits the comparison into a column name and a value; when it returns
            // false the comparison adds nothing.
            if (FilterUtils.resolveComparison(exp, col, val, this.columns, exp.getContext(), QueryUrlBuilder.INTERNAL_COLUMN_NAME_KEY))
            {
                String operator = exp.getOperator();

                String colName = col.getValue();
                String sval = val.getValue();
                // Keeps the resolved name for error messages, such as the "and" error in
                // buildFinalUrl, even when colName is replaced by a URL name below.
                String internalColName = colName;

                Column column = FilterUtils.findColumn(colName, this.columns);

                if (column.isSpecial())
                {
                    this.specialColumn = true;
                }

                // If the column IS ignored then do not add it to the map
                boolean isColumnIgnored = false;

                // Resolve the name the column uses in the url
                if (!StringUtils.isNullOrEmpty(column.getProperty(QueryUrlBuilder.URL_IGNORE_KEY)))
                {
                    // The branches form an else-if chain, so only the first one that applies runs:
                    // urlignore, then urlname, then the operator-specific names.
                    isColumnIgnored = Boolean.parseBoolean(column.getProperty(QueryUrlBuilder.URL_IGNORE_KEY));
                }
                else if (!StringUtils.isNullOrEmpty(column.getProperty(QueryUrlBuilder.URL_NAME_KEY)))
                {
                    colName = column.getProperty(QueryUrlBuilder.URL_NAME_KEY);
                }
                else if (!StringUtils.isNullOrEmpty(column.getProperty(QueryUrlBuilder.LT_OPERATOR_URL_NAME_KEY)) && (StringUtils.equalsIgnoreCase(operator, ">") || StringUtils.equalsIgnoreCase(operator, ">=")))
                {
                    colName = column.getProperty(QueryUrlBuilder.LT_OPERATOR_URL_NAME_KEY);
                    // The date becomes its numeric time as a string, so created > D is sent under
                    // the ltoperatorurlname key with that number as the value.
                    sval = DateValue.parse(sval, false, true).getTime() + "";

                    // Fails when the chosen URL name is already a condition key and allowMultiple
                    // is off, for example when both > and >= hit the same column.
                    if (this.hasCondition(colName, "key") && !this.allowMultiple)
                    {
                        throw new ApiException("400", "You have to specified more than one of the same operator ie: > and >=, please make sure that is not the case.");
                    }
                }
                else if (!StringUtils.isNullOrEmpty(column.getProperty(QueryUrlBuilder.ST_OPERATOR_URL_NAME_KEY)) && (StringUtils.equalsIgnoreCase(operator, "<") || StringUtils.equalsIgnoreCase(operator, "<=")))
                {
                    colName = column.getProperty(QueryUrlBuilder.ST_OPERATOR_URL_NAME_KEY);
                    sval = DateValue.parse(sval, false, true).getTime() + "";

                    if (this.hasCondition(colName, "key") && !this.allowMultiple)
                    {
                        throw new ApiException("400", "You have to specified more than one of the same operator ie: > and >=, please make sure that is not the case.");
                    }
                }
                else if (!StringUtils.isNullOrEmpty(column.getProperty(QueryUrlBuilder.LT_OPERATOR_URL_NAME_KEY)) && !StringUtils.isNullOrEmpty(column.getProperty(QueryUrlBuilder.ST_OPERATOR_URL_NAME_KEY)) && StringUtils.equalsIgnoreCase(operator, "="))
                {
                    // Equality on a column with both operator names adds two conditions. The
                    // stoperatorurlname one is added here with the date one day later; the
                    // ltoperatorurlname one is added below with the date itself.
                    String ltColName = column.getProperty(QueryUrlBuilder.LT_OPERATOR_URL_NAME_KEY);
                    String stColName = column.getProperty(QueryUrlBuilder.ST_OPERATOR_URL_NAME_KEY);

                    // sval is read before addDays because the same DateValue instance is mutated
                    // to produce the one-day-later value.
                    DateValue date = DateValue.parse(sval, false, true);
                    sval = date.getTime() + "";
                    date.addDays(1);

                    // Uses the four-argument constructor (key, value, internal name, operator), so
                    // the extra condition carries "=" and its own name as the internal name.
                    this.conditions.add(new QueryCondition(stColName, date.getTime() + "", stColName, operator));
                    colName = ltColName;

                    // This duplicate check runs after the stoperatorurlname condition has been
                    // added, so it tests only the ltoperatorurlname key.
                    if (this.hasCondition(colName, "key") && !this.allowMultiple)
                    {
                        throw new ApiException("400", "You have to specified more than one of the same operator ie: > and >=, please make sure that is not the case.");
                    }
                }

                // If column is not ignored, add it to map
                if (!isColumnIgnored)
                {
                    // The operator is kept because buildFinalUrl fills placeholders only from "="
                    // conditions and rejects "and" joins.
                    this.conditions.add(new QueryCondition(colName, sval, internalColName, operator));
                }
            }
        }
    }
    //endregion

    private String buildTablePath(ArrayList<QueryCondition> conditions, String initialUrl) throws ApiException
    {
        String path = "";
        String key = "TablePath";

        // The template key is "TablePath" plus the statement type; for example, SELECT reads
        // "TablePathSelect". An unknown type leaves the plain "TablePath" key.
        if (this.statementType == SqlStatementType.SELECT)
        {
            key += "Select";
        }
        else if (this.statementType == SqlStatementType.INSERT)
        {
            key += "Insert";
        }
        else if (this.statementType == SqlStatementType.DELETE)
        {
            key += "Delete";
        }
        else if (this.statementType == SqlStatementType.UPDATE)
        {
            key += "Update";
        }

        // The template entry is split on ";" and handed, with the conditions, to
        // FilterUtils.buildPath. With no table config the result is initialUrl alone, which
        // buildBaseUrl reports as an invalid table.
        path = this.tableConfig == null ? "" : FilterUtils.buildPath(conditions, StringUtils.tokenize(this.tableConfig.get(key), ";"), false);

        return initialUrl + path;
    }

    private String buildFinalUrl() throws ApiException
    {
        // buildBaseUrl may remove query and name conditions, so it runs before the conditions
        // below are read.
        String url = this.buildBaseUrl();

        // In raw mode placeholders stay unfilled, no conditions are appended and the
        // required-column check is skipped.
        if (this.useRawUrl)
        {
            // Once search url is build we are done here
            return url;
        }

        Hashtable<String, String> renamedKeys = new Hashtable<String, String>();
        Vector<QueryCondition> finalConditions = new Vector<QueryCondition>();

        if (this.conditions.size() != 0)
        {
            // Maps the lower-cased urlname, or name, of the first column matching each condition
            // key to that column, so joined keys can later look up their extraurlname.
            Hashtable<String, Column> columnsByName = new Hashtable<String, Column>();

            for (QueryCondition condition : this.conditions)
            {
                for (Column column : this.columns.getColumns())
                {
                    if ((!StringUtils.isNullOrEmpty(column.getProperty(QueryUrlBuilder.URL_NAME_KEY)) && StringUtils.equalsIgnoreCase(column.getProperty(QueryUrlBuilder.URL_NAME_KEY), condition.key)) || StringUtils.equalsIgnoreCase(column.getName(), condition.key))
                    {
                        columnsByName.put(StringUtils.isNullOrEmpty(column.getProperty(QueryUrlBuilder.URL_NAME_KEY)) ? column.getName().toLowerCase() : column.getProperty(URL_NAME_KEY).toLowerCase(), column);
                        break;
                    }
                }
            }

            // Walking backwards puts the last condition first in finalConditions. For example,
            // status = a then status = b gives one entry with key status and the value "b,a".
            for (int i = this.conditions.size() - 1; i >= 0; i--)
            {
                QueryCondition condition = this.conditions.get(i);
                int existConditionIndex = -1;

                for (int j = 0; j < finalConditions.size(); j++)
                {
                    // renamedKeys maps an original key to its extraurlname, so later conditions
                    // with the original key still find the entry that was renamed.
                    String colName = renamedKeys.containsKey(condition.key) ? renamedKeys.get(condition.key) : "";

                    if (StringUtils.equalsIgnoreCase(condition.key, finalConditions.get(j).key) || StringUtils.equalsIgnoreCase(colName, finalConditions.get(j).key))
                    {
                        existConditionIndex = j;
                        break;
                    }
                }

                if (existConditionIndex == -1)
                {
                    finalConditions.add(condition);
                }
                else
                {
                    // Only the second and later occurrences of a key are checked; a lone "and"
                    // condition is kept.
                    if (StringUtils.equalsIgnoreCase(condition.operator, "and"))
                    {
                        throw new ApiException("500", "The column '{0}' doesn't support multiple and values in the where clause, please use or for this column.", condition.internalName);
                    }

                    String colName = condition.key;
                    finalConditions.get(existConditionIndex).value += "," + condition.value;

                    Column c = columnsByName.get(colName.toLowerCase());

                    // When the joined column has an extraurlname, the merged entry takes that key
                    // and the original key is recorded in renamedKeys.
                    if (c != null && !StringUtils.isNullOrEmpty(c.getProperty(QueryUrlBuilder.EXTRA_URL_NAME_KEY)))
                    {
                        if (!renamedKeys.contains(finalConditions.get(existConditionIndex).key))
                        {
                            renamedKeys.put(finalConditions.get(existConditionIndex).key, c.getProperty(QueryUrlBuilder.EXTRA_URL_NAME_KEY));
                            finalConditions.get(existConditionIndex).key = c.getProperty(QueryUrlBuilder.EXTRA_URL_NAME_KEY);
                        }
                    }
                }
            }

            for (int i = 0; i < this.conditions.size(); i++)
            {
                QueryCondition condition = this.conditions.get(i);
                // Placeholders are written as {key} with the key in lower case. The first = condition
                // with the key fills it with its own value, not the joined or renamed one.
                if (StringUtils.equalsIgnoreCase(condition.operator, "="))
                {
                    url = StringUtils.replace(url, "{" + condition.key.toLowerCase() + "}", StringUtils.urlEncode(condition.value));
                }
            }
        }

        // Reports the text between the first "{" and the first "}". For example,
        // ".../folders/{id}/items" with no id = condition fails with "Column id is required".
        int s = url.indexOf("{");
        int e = url.indexOf("}");

        if (s != -1 && e != -1)
        {
            String columnName = url.substring(s + 1, e);
            throw ApiErrors.create("", "Column {0} is required", new Object[]{columnName});
        }

        // buildBaseUrl leaves a trailing "&" after a "?" path, which is dropped before conditions
        // are appended.
        if (url.endsWith("&"))
        {
            url = url.substring(0, url.length() - 1);
        }

        for (int i = 0; i < finalConditions.size(); i++)
        {
            // "?" is used only for the first condition and only when the URL has no query string
            // yet; every other condition is joined with "&", its value url-encoded.
            boolean isFirst = (i == 0 && !url.contains("?"));
            url = url + (isFirst ? "?" : "&") + finalConditions.get(i).key + "=" + StringUtils.urlEncode(finalConditions.get(i).value);
        }



        return url;
    }

    private String buildSearchUrl(String extra) throws ApiException
    {
        // Needs a query or a name condition. With query present, name conditions are skipped; with
        // only name, name is sent as query. Each key is written once, first value wins.
        String url = "search?";
        boolean isFirstCondition = true;
        boolean isFilterUsed = false;
        boolean isQueryReplaced = false;
        Vector<String> existingConditions = new Vector();

        if (!this.hasCondition("query", "key"))
        {
            if (!this.hasCondition("name", "key"))
            {
                throw new ApiException("400", "The query field is not specified. When selecting files/folders without an Id, a query or a name to search by is required.");
            }
            else
            {
                isFilterUsed = true;
            }
        }

        for (int i = 0; i < conditions.size(); i++)
        {
            QueryCondition condition = conditions.get(i);
            String key = condition.key.toLowerCase();
            String value = StringUtils.urlEncode(condition.value);

            if (StringUtils.equalsIgnoreCase(key, "name"))
            {
                if (!isFilterUsed)
                {
                    continue;
                }
                else
                {
                    key = "query";
                }
            }

            String newValue = "";

            // newValue is empty here, so this branch does not run and query values go through
            // unchanged.
            if (StringUtils.equalsIgnoreCase(key, "query") && !StringUtils.isNullOrEmpty(newValue))
            {
                if (isQueryReplaced)
                {
                    continue;
                }
                else
                {
                    value = StringUtils.urlEncode(newValue);
                    isQueryReplaced = true;
                }
            }

            if (!existingConditions.contains(key))
            {
                url += (isFirstCondition ? "" : "&") + key + "=" + value;
                existingConditions.add(key);
            }

            // Cleared only after a condition reaches this point; a name skipped by continue keeps
            // the next key from getting a leading "&".
            if (isFirstCondition)
            {
                isFirstCondition = false;
            }
        }

        // extra is a "|"-separated list of key=value pairs appended unencoded. For example,
        // "type=file|limit=10" adds "&type=file&limit=10".
        String[] extraConditions = StringUtils.split(extra, '|');

        for (String condition : extraConditions)
        {
            String[] fields = StringUtils.split(condition, '=');
            url += "&" + fields[0] + "=" + fields[1];
        }

        return "https://api.box.com/2.0/" + url;
    }
    //endregion

    // region Base url
    private String buildBaseUrl() throws ApiException
    {
        boolean isSearchUrl;
        boolean shouldUpdateStatement;

        // The request is a search when it has a query or name key; an id key turns it back into a
        // normal path lookup.
        isSearchUrl = this.hasCondition("query", "key") || this.hasCondition("name", "key");
        shouldUpdateStatement = !isSearchUrl || this.hasCondition("id", "key");

        if (shouldUpdateStatement)
        {
            // Remove search conditions
            this.removeCondition("query");
            this.removeCondition("name");
        }

        // The raw search URL is used only for SELECT with useRawUrl set, a non-empty rawUrl and a
        // search condition without an id; rawUrl supplies the extra pairs.
        if (this.useRawUrl && !StringUtils.isNullOrEmpty(this.rawUrl) && !shouldUpdateStatement && this.statementType == SqlStatementType.SELECT)
        {
            return this.buildSearchUrl(this.rawUrl);
        }

        if (this.isTemplateTable)
        {
            // With conditions but no fileid, a metadata search is built. Otherwise the per-file
            // path keeps "{fileid}" for buildFinalUrl or buildInsertUrl to fill.
            if (!this.hasCondition("fileid", "key") && this.conditions.size() != 0)
            {
                return this.buildMetadataUrl();
            }
            else
            {
                return "https://api.box.com/2.0/files/{fileid}/metadata/enterprise/" + this.tableName.toLowerCase() + (this.fields == null || this.fields.length() == 0 ? "" : "?fields=" + this.fields.toString());
            }
        }

        // The Box API base is passed as the prefix, so an empty template result leaves exactly
        // that prefix, caught by the check below.
        String path = this.buildTablePath(conditions, "https://api.box.com/2.0/");

        // Validate path
        if (StringUtils.isNullOrEmpty(path) || StringUtils.equalsIgnoreCase(path, "https://api.box.com/2.0/"))
        {
            ApiErrors.reportInvalidTable(this.tableName);
            return "";
        }

        // A path that already has "?" gets a trailing "&"; one without "?" gets "?" only when
        // fields exist. For example, ".../items" with fields "name" becomes
        // ".../items?fields=name".
        if (path.indexOf('?') > -1 && (!path.endsWith("&")))
        {
            path += "&";
        }
        else if (path.indexOf('?') == -1 && this.fields != null && this.fields.length() != 0)
        {
            path += "?";
        }

        path += (this.fields == null || this.fields.length() == 0) ? "" : "fields=" + this.fields.toString();

        return path;
    }
    //endregion

    private String buildMetadataUrl() throws ApiException
    {
        // The mdfilters value is built from fixed, already percent-encoded fragments. The table
        // name is inserted unencoded, and each condition adds its key and url-encoded value.
        // Condition operators are not used.
        String url = "https://api.box.com/2.0/search?mdfilters=%5B%7B%22templateKey%22%3A%22";
        url += this.tableName + "%22%2C%20%22scope%22%3A%22enterprise%22";
        url += "%2C%20%22filters%22%3A%7B%22";

        for (int i = 0; i < conditions.size(); i++)
        {
            QueryCondition condition = conditions.get(i);
            // The first condition has no separator before it; each later one is preceded by the
            // separator fragment.
            url += (i == 0 ? "" : "%2C%20%22") + condition.key + "%22%3A%20%22" + StringUtils.urlEncode(condition.value) + "%22";
        }

        url += "%7D%7D%5D" + (this.fields == null || this.fields.length() == 0 ? "" : "&fields=" + this.fields.toString());

        return url;
    }

    private void removeCondition(String key)
    {
        // Stopping right after the removal keeps the for-each loop from going on over a list that
        // has just changed.
        for (QueryCondition cond : this.conditions)
        {
            if (StringUtils.equalsIgnoreCase(key, cond.key))
            {
                this.conditions.remove(cond);
                break;
            }
        }
    }

    private boolean hasCondition(String value, String property)
    {
        // Only the property "key" is searched; any other property name returns false without
        // looking at the conditions.
        if (!StringUtils.equalsIgnoreCase(property, "key") || StringUtils.equalsIgnoreCase(property, "value"))
        {
            return false;
        }

        boolean has = false;

        for (QueryCondition cond : this.conditions)
        {
            // Compares case-insensitively, so hasCondition("fileid", "key") also matches a
            // condition with the key "FileId".
            has = StringUtils.equalsIgnoreCase(value, StringUtils.equalsIgnoreCase(property, "key") ? cond.key : cond.value);

            if (has)
            {
                break;
            }
        }

        return has;
    }

    //region Range maps implementation
    class IntRangeMap
    {
        /**
         * Holds one IntRange per key; the range is created on the first bound added for that key.
         */
        public Hashtable<String, IntRange> ranges = new Hashtable<String, IntRange>();

        public void addLowerBound(String key, int lowerBound)
        {
            IntRange range = this.ranges.get(key);

            if (range == null)
            {
                range = new IntRange();
                range.setLowerBound(lowerBound);
                this.ranges.put(key, range);
            }
            else
            {
                range.setLowerBound(lowerBound);
            }
        }

        public void addUpperBound(String key, int upperBound)
        {
            IntRange range = this.ranges.get(key);

            if (range == null)
            {
                range = new IntRange();
                range.setUpperBound(upperBound);
                this.ranges.put(key, range);
            }
            else
            {
                range.setUpperBound(upperBound);
            }
        }
    }

    class IntRange
    {
        /**
         * -1 marks a bound as not set, so fillDefaults and includeValue treat a stored -1 as
         * missing.
         */
        public int lowerBound = -1;
        public int upperBound = -1;
        public String separator = ",";

        /**
         * Keeps the smaller of the old and new lower bounds: with 11 stored, a new 5 replaces it
         * and a new 20 is ignored.
         */
        public void setLowerBound(int newLowerBound)
        {
            if (this.lowerBound != -1)
            {
                if (newLowerBound > this.lowerBound)
                {
                    return;
                }
            }

            this.lowerBound = newLowerBound;
        }

        /**
         * Keeps the larger of the old and new upper bounds: with 100 stored, a new 50 is ignored.
         */
        public void setUpperBound(int newUpperBound)
        {
            if (this.upperBound != -1)
            {
                if (newUpperBound < this.upperBound)
                {
                    return;
                }
            }

            this.upperBound = newUpperBound;
        }

        /**
         * On an empty range only lower becomes 0 and the value is not stored. With one bound set,
         * the value becomes the other bound, ordered so lower stays below upper. With both set,
         * nothing changes.
         */
        public void includeValue(int value)
        {
            if (upperBound == -1 && lowerBound == -1)
            {
                lowerBound = 0;
            }
            else if (upperBound == -1)
            {
                if (value > lowerBound)
                {
                    upperBound = value;
                }
                else
                {
                    upperBound = value;
                    this.swapBounds();
                }
            }
            else if (lowerBound == -1)
            {
                if (value > upperBound)
                {
                    lowerBound = upperBound;
                    upperBound = value;
                }
                else
                {
                    lowerBound = value;
                }
            }
        }

        /**
         * Fills only the missing side: size > 10 gives the lower bound 11 and the default upper
         * bound 999999999, so the value is "11,999999999".
         */
        private void fillDefaults() throws ApiException
        {
            if (upperBound == -1 && lowerBound == -1)
            {
                throw new ApiException("", "Empty size range");
            }

            if (upperBound == -1)
            {
                upperBound = 999999999;
            }

            if (lowerBound == -1)
            {
                lowerBound = 0;
            }
        }

        /**
         * Puts the smaller bound first. For example, size < 5 and size > 10 store the lower bound
         * 11 and the upper bound 4, which are swapped to give "4,11".
         */
        private void sortBounds()
        {
            if (lowerBound > upperBound)
            {
                this.swapBounds();
            }
        }

        private void swapBounds()
        {
            int aux = lowerBound;
            lowerBound = upperBound;
            upperBound = aux;
        }

        /**
         * Changes the range itself by filling defaults and ordering the bounds, so calling it
         * again returns the same text.
         */
        public String toQueryString() throws ApiException
        {
            this.fillDefaults();
            this.sortBounds();
            return "" + lowerBound + separator + upperBound;
        }
    }

    class DateRangeMap
    {
        /**
         * Holds one DateRange per key; the range is created on the first date added for that key.
         */
        public Hashtable<String, DateRange> ranges = new Hashtable<String, DateRange>();

        public void addLowerDate(String key, DateValue lowerDate)
        {
            DateRange range = this.ranges.get(key);

            if (range == null)
            {
                range = new DateRange();
                range.setLowerDate(lowerDate);
                this.ranges.put(key, range);
            }
            else
            {
                range.setLowerDate(lowerDate);
            }
        }

        public void addUpperDate(String key, DateValue upperDate)
        {
            DateRange range = this.ranges.get(key);

            if (range == null)
            {
                range = new DateRange();
                range.setUpperDate(upperDate);
                this.ranges.put(key, range);
            }
            else
            {
                range.setUpperDate(upperDate);
            }
        }
    }

    class DateRange
    {
        /**
         * Parsed with DateValue.fromString only when a range has an upper date but no lower date.
         */
        private final String DEFAULT_START = "1970-01-01'T'08:00:00Z";

        public DateValue lowerDate;
        public DateValue upperDate;
        public String separator = ",";

        /**
         * Keeps the earlier of the stored and new lower dates; a later lower date is ignored.
         */
        public void setLowerDate(DateValue newLowerDate)
        {
            if (this.lowerDate != null)
            {
                if (this.lowerDate.compareTo(newLowerDate) < 0)
                {
                    return;
                }
            }

            this.lowerDate = newLowerDate;
        }

        /**
         * Also keeps the earlier date: a new upper date replaces the stored one only if it is not
         * later, so two upper bounds narrow to the earliest.
         */
        public void setUpperDate(DateValue newUpperDate)
        {
            if (this.upperDate != null)
            {
                if (this.upperDate.compareTo(newUpperDate) < 0)
                {
                    return;
                }
            }

            this.upperDate = newUpperDate;
        }

        /**
         * Unlike IntRange.includeValue, an empty range stores the date as its lower bound. With
         * one bound set, the date fills the other bound in order; with both set, nothing changes.
         */
        public void includeDate(DateValue newDate)
        {
            if (upperDate == null && lowerDate == null)
            {
                lowerDate = newDate;
            }
            else if (upperDate == null)
            {
                if (newDate.compareTo(lowerDate) > 0)
                {
                    upperDate = newDate;
                }
                else
                {
                    upperDate = newDate;
                    this.swapDates();
                }
            }
            else if (lowerDate == null)
            {
                if (newDate.compareTo(upperDate) > 0)
                {
                    lowerDate = upperDate;
                    upperDate = newDate;
                }
                else
                {
                    lowerDate = newDate;
                }
            }
        }

        private void swapDates()
        {
            DateValue aux = lowerDate;
            lowerDate = upperDate;
            upperDate = aux;
        }

        /**
         * A missing upper date becomes the current time and a missing lower date becomes
         * DEFAULT_START; a range with neither throws.
         */
        private void fillDefaults() throws ApiException
        {
            if (upperDate == null && lowerDate == null)
            {
                throw new ApiException("", "Empty date");
            }

            if (upperDate == null)
            {
                upperDate = DateValue.now();
            }

            if (lowerDate == null)
            {
                lowerDate = DateValue.fromString(DEFAULT_START);
            }
        }

        private void sortDates()
        {
            if (lowerDate.compareTo(upperDate) > 0)
            {
                this.swapDates();
            }
        }

        /**
         * For example, created >= D alone gives "D,now", both formatted with DATE_FORMAT, once the
         * defaults are filled and the dates ordered.
         */
        public String toQueryString() throws ApiException
        {
            this.fillDefaults();
            this.sortDates();
            return lowerDate.format(DATE_FORMAT) + separator + upperDate.format(DATE_FORMAT);
        }
    }
    //endregion

    private void applyIntRange(IntRangeMap r, String currentKey, String currentOperator, String currentValue) throws ApiException
    {
        // Integer.parseInt throws on non-numeric text. For example, size = 100 becomes the lower
        // bound 99 and the upper bound 100, rendered as "99,100".
        int number = Integer.parseInt(currentValue);

        // Only these five operators add bounds. If no condition on a key adds one, the key never
        // enters the map and is not re-added to the conditions.
        if (StringUtils.equalsIgnoreCase(currentOperator, "="))
        {
            r.addLowerBound(currentKey, number - 1);
            r.addUpperBound(currentKey, number);
        }
        else if (StringUtils.equalsIgnoreCase(currentOperator, ">"))
        {
            r.addLowerBound(currentKey, number + 1);
        }
        else if (StringUtils.equalsIgnoreCase(currentOperator, ">="))
        {
            r.addLowerBound(currentKey, number);
        }
        else if (StringUtils.equalsIgnoreCase(currentOperator, "<"))
        {
            r.addUpperBound(currentKey, number - 1);
        }
        else if (StringUtils.equalsIgnoreCase(currentOperator, "<="))
        {
            r.addUpperBound(currentKey, number);
        }
    }

    private void applyDateRange(DateRangeMap r, String currentKey, String currentOperator, String currentValue) throws ApiException
    {
        // A condition whose operator is not one of the five below adds no date to the map.
        DateValue date = DateValue.parse(currentValue, false, true);

        // Equality widens to a window from one day before to one day after the given date. Box's
        // ranges include their bounds, so ">" and "<" keep the given date; the rows test it.
        if (StringUtils.equalsIgnoreCase(currentOperator, "="))
        {
            date.addDays(-1);
            r.addLowerDate(currentKey, date);
            // The lower bound keeps its own instance, so the upper bound is parsed again
            date = DateValue.parse(currentValue, false, true);
            date.addDays(1);
            r.addUpperDate(currentKey, date);
        }
        else if (StringUtils.equalsIgnoreCase(currentOperator, ">"))
        {
            // ">" and ">=" add the same lower date, so both give the same range.
            r.addLowerDate(currentKey, date);
        }
        else if (StringUtils.equalsIgnoreCase(currentOperator, ">="))
        {
            r.addLowerDate(currentKey, date);
        }
        else if (StringUtils.equalsIgnoreCase(currentOperator, "<"))
        {
            r.addUpperDate(currentKey, date);
        }
        else if (StringUtils.equalsIgnoreCase(currentOperator, "<="))
        {
            r.addUpperDate(currentKey, date);
        }
    }
}
