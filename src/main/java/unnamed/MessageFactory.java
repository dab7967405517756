/*
 * Each create call builds a new MessageBridge for the given provider.
 */
package unnamed;

public final class MessageFactory implements BridgeFactory {
	public final UiComponent create(Object provider) {
		return new MessageBridge(provider);
	}
}
