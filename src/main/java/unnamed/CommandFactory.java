/*
 * Each create call builds a new CommandBridge, which registers itself with the given provider.
 */
package unnamed;

public final class CommandFactory implements BridgeFactory {
	public final UiComponent create(Object provider) {
		return new CommandBridge(provider);
	}
}
