/*
 * Creates PendingRequest objects that all share this factory's state array.
 */
package unnamed;

public final class SharedStateFactory implements BridgeFactory {
	/**
	 * Two slots, both null at first; every created PendingRequest receives this same array.
	 */
	private Object[] sharedState = new Object[2];

	public SharedStateFactory() {
		sharedState[0] = null;
		sharedState[1] = null;
	}

	public final UiComponent create(Object owner) {
		return new PendingRequest(owner, sharedState);
	}
}
