package LorvaNia;

/**
 * One line of an IniDocument. type is 0 for key and value, 1 for comment and 2 for blank; a
 * comment or blank line keeps its text in value.
 */
class IniEntry {
	int type;
	String key;
	String value;
}
