/*
 * Each create call builds a new PropertiesProvider for the given owner.
 */
package unnamed;

public final class ContactFactory implements BridgeFactory {
	public final UiComponent create(Object owner) {
		return new PropertiesProvider(owner);
	}
}
