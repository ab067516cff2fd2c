package LorvaNia;

/**
 * The context a Converter works in.
 */
public class ConverterContext {
}
