package LorvaNia;

import java.util.ArrayList;

/**
 * The parameters of a statement, in the order they were written.
 */
public class ParameterList extends ArrayList<Parameter> {
}
