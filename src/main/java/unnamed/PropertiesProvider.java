/*
 * Answers property lookups for a single provider name: method 0 of provider 0 takes a category, a
 * key and a default string, and sets the resolved value as the context's pending value.
 */
package unnamed;

public final class PropertiesProvider extends UiComponent {

	public final int findIndex(String name) {
		if ("com_dalvavan_Properties".compareTo(name) == 0)
			return 0;
		else
			return -1;
	}

	public PropertiesProvider(Object owner) {
		super(owner);
	}

	/**
	 * Any other provider index closes the context without a result; method indices other than 0 do
	 * nothing.
	 */
	public final void handleEvent(int providerIndex, int methodIndex, CallContext context) {
		if (0 != providerIndex) {
			context.close();
			return;
		}
		switch (methodIndex) {
		case 0:
			Object argv[] = { UiComponent.STRING_TYPE, UiComponent.STRING_TYPE, UiComponent.STRING_TYPE };
			// The pending value is set only when readArgs accepts the three strings.
			if (context.readArgs(argv))
				context.setPendingValue((Object) resolveProperty((String) argv[0], (String) argv[1], (String) argv[2]));
			break;
		}
	}

	private String resolveProperty(String category, String pKey, String defaultValue) {
		String pValue = null;
		// "jad" resolves through request 21 and "system" through System.getProperty. "muglet"
		// always gives the default, since getMugletProperty returns null. "any" tries jad, then
		// system. Other categories give the default.
		if (category.equals("jad"))
			pValue = getAppProperty(pKey);
		else if (category.equals("system"))
			pValue = getSystemProperty(pKey);
		else if (category.equals("muglet"))
			pValue = getMugletProperty();
		else if (category.equals("any")
				&& null == (pValue = getAppProperty(pKey))
				&& null == (pValue = getSystemProperty(pKey)))
			pValue = getMugletProperty();
		if (pValue == null)
			pValue = defaultValue;
		return pValue;
	}

	/**
	 * Slot 1 stays null when the owner has no value, which sends resolveProperty to the next
	 * source or to the default.
	 */
	private String getAppProperty(String key) {
		Object argv[] = { key, null };
		self().handleRequest(21, argv);
		return (String) argv[1];
	}

	private static String getSystemProperty(String key) {
		return System.getProperty(key);
	}

	private static String getMugletProperty() {
		return null;
	}

}
