package LorvaNia;

/**
 * Base of the engines; DefaultEngine is the one in use.
 */
public abstract class EngineBase {
}
