/*
 * Declares a converter that parses input into entity or complex instances, formats instances back
 * to strings and exposes its context.
 */
package LorvaNia;

public interface Converter {
  ConverterContext getContext();

  EntityInstance parseEntity(ParseInput source) throws Exception;

  ComplexInstance parseComplex(ParseInput source) throws Exception;

  String formatEntity(EntityInstance instance) throws Exception;

  String formatComplex(ComplexInstance instance) throws Exception;

  String toText(ParseInput source) throws Exception;

}
