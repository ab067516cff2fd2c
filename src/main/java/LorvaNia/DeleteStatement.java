package LorvaNia;

/**
 * DELETE FROM table [WHERE ...].
 */
public class DeleteStatement extends EntityInstance {
}
