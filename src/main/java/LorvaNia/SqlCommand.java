package LorvaNia;

import java.util.List;

/**
 * A statement as a DataDriver receives it: the parsed SQL and the values bound to its ?
 * parameters, by index, never spliced into the text. StatementHandle is the one there is.
 */
public interface SqlCommand {

    ParsedSql getParsedSql();

    List<ParameterBinding> getParameters();
}
