package LorvaNia;

/**
 * EXEC procedure [[@]name =] value, ... or {call procedure(value, ...)}: the table is the
 * procedure, the parameters are its arguments.
 */
public class ExecStatement extends EntityInstance {
}
