package LorvaNia;

/**
 * UPDATE table SET column = value, ... [WHERE ...]: the parameters are the SET list.
 */
public class UpdateStatement extends EntityInstance {
}
