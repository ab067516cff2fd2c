/*
 * A concrete engine that adds nothing, inheriting all behavior from EngineBase.
 */
package LorvaNia;

public class DefaultEngine extends EngineBase {
}
