package LorvaNia;

/**
 * One operation being run in a RequestContext; the innermost is on top of state.frames.
 */
public class ContextFrame {
	private OperationInfo operation;

	public ContextFrame(OperationInfo operation) {
		this.operation = operation;
	}

	public OperationInfo getOperation() {
		return operation;
	}
}
