package LorvaNia;

/**
 * The text input a Converter parses.
 */
public class ParseInput {
}
