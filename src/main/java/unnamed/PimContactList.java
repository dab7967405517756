package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;

/**
 * Implementation of (midp.IContactList)
 *  
 * This implementation simply attempts to find whether the phone 
 * supports the PIM API. If so, it extracts the contacts from the PIM into 
 * a list that we can then interrogate.
 */
public final class PimContactList extends UiComponent implements Runnable {
	/**
	 * findIndex searches this array, so with one name it can only answer 0 or -1.
	 */
	private static final String[] attributeNames = { "uie_att_IContactList" };

	/**
	 * Prefixes of phone numbers that will not be displayed.
	 */
	private static final String[] phonePrefixes = { "900", "800", "888", "877",
			"866", "855", "844", "833", "822" };

	/**
	 * Worker thread used to read the contacts from the PIM.
	 */
	private Thread workerThread;

	/**
	 * Protected buffer of contacts, guarded by a lock on 'contacts'.
	 */
	private Vector contacts = new Vector();

	/**
	 * Pending list of contacts, guarded by a lock on 'contacts'.
	 */
	private Enumeration contactEnumeration;

	/**
	 * The contact selected by the most recent advance request.
	 */
	private ContactEntry currentContact;

	/**
	 * Maps PIM attribute codes (Integer) to the attribute codes (Integer)
	 * used by this bridge.
	 */
	private Hashtable attributeMap;

	/**
	 * The attribute map is loaded here, before any call. If the setting is absent or malformed,
	 * attributeMap stays null and mapAttribute passes every code through unchanged.
	 */
	public PimContactList(Object owner) {
		super(owner);
		loadAttributeMap();
	}

	/**
	 * Handles a call from the UI engine. Calls of kind 0 are dispatched by
	 * code, all others are closed.
	 * 
	 * @param kind
	 *            kind of call
	 * @param code
	 *            specifies what kind of action is requested
	 * @param context
	 *            context object used for reading the arguments and passing
	 *            back the result
	 */
	public final void handleEvent(int kind, int code, CallContext context) {
		switch (kind) {
		case 0:
			dispatch(code, context);
			return;
		}
		context.close();
	}

	/**
	 * Every request first blocks until a started reader thread has ended, so a code 1 after code 0
	 * never sees a half-read list. An interrupt only repeats the join, because workerThread is
	 * cleared only after join returns.
	 */
	private void dispatch(int code, CallContext context) {
		// Wait for a running reader thread to finish.
		while (workerThread != null)
			try {
				workerThread.join();
				workerThread = null;
			} catch (InterruptedException e) {
			}

		switch (code) {
		case 0: {
			// Start reading the contacts; -2 when there is no PIM API.
			int response = 0;
			// Without this system property no thread starts and the reply is -2. The list keeps
			// whatever it held before.
			if (System.getProperty("microedition.pim.version") == null) {
				response = -2;
			} else {
				workerThread = new Thread(this);
				workerThread.start();
			}
			// The reply 0 comes back before reading has finished. The next request of any code
			// waits for it in the loop above.
			context.setPendingValue(new Integer(response));
		}
			return;

		case 1: {
			// Move to the next contact.
			boolean hasMoreElements = false;
			synchronized (contacts) {
				// The enumeration is read and advanced under the lock on 'contacts', as in codes
				// 5, 6 and run(). When it is exhausted, currentContact is cleared, and codes 2 to
				// 4 then answer 0 or an empty string.
				if (hasMoreElements = (contactEnumeration != null && contactEnumeration
						.hasMoreElements()))
					currentContact = (ContactEntry) contactEnumeration
							.nextElement();
				else
					currentContact = null;
			}
			context.setPendingValue(new Boolean(hasMoreElements));
		}
			return;

		case 2: {
			// Number of values of an attribute.
			Object[] args = new Object[1];
			args[0] = UiComponent.INT_TYPE;
			if (context.readArgs(args)) {
				int attribute = ((Integer) args[0]).intValue();
				int count = 0;
				if (currentContact != null)
					try {
						switch (attribute) {
						// Attribute 105, the display name: one value for a contact with a number, as
						// every listed contact has, otherwise none.
						case Contact.FORMATTED_NAME:
							count = (currentContact
									.count(Contact.TEL) > 0 ? 1
									: 0);
							break;

						default:
							count = currentContact.count(attribute);
						}
					} catch (Exception e) {
					}
				// With no current contact, or on any exception, the count is 0.
				context.setPendingValue(new Integer(count));
			}
		}
			return;

		case 3: {
			// Value of an attribute.
			Object[] args = new Object[2];
			args[0] = UiComponent.INT_TYPE;
			args[1] = UiComponent.INT_TYPE;
			if (context.readArgs(args)) {
				int attribute = ((Integer) args[0]).intValue();
				int attrIndex = ((Integer) args[1]).intValue();
				String value = null;
				if (currentContact != null)
					try {
						switch (attribute) {
						case Contact.FORMATTED_NAME:
							// For 105 the display name is returned, whatever attrIndex is.
							value = currentContact.displayName;
							break;

						default:
							value = currentContact.getValue(attribute,
									attrIndex);
						}
					} catch (Exception e) {
					}
				// A missing value is sent back as an empty string, never as null.
				if (value == null)
					value = new String();
				context.setPendingValue((Object) value);
			}
		}
			return;

		case 4: {
			// Attributes of a value.
			Object[] args = new Object[2];
			args[0] = UiComponent.INT_TYPE;
			args[1] = UiComponent.INT_TYPE;
			if (context.readArgs(args)) {
				int attribute = ((Integer) args[0]).intValue();
				int attrIndex = ((Integer) args[1]).intValue();
				int value = 0;
				if (currentContact != null)
					try {
						switch (attribute) {
						case Contact.FORMATTED_NAME:
							// Attribute 105 carries no attributes, so the answer stays 0.
							break;

						default:
							value = currentContact.getAttribute(attribute,
									attrIndex);
						}
					} catch (Exception e) {
					}
				context.setPendingValue(new Integer(value));
			}
		}
			return;

		case 5: {
			// Drop all contacts.
			synchronized (contacts) {
				contactEnumeration = null;
				currentContact = null;
				// The enumeration is dropped too, so code 1 answers false until run() refills the
				// list or code 6 restarts it.
				contacts.removeAllElements();
			}
		}
			return;

		case 6: {
			// Restart at the first contact.
			synchronized (contacts) {
				// A fresh enumeration over the current vector; the next code 1 selects element 0.
				contactEnumeration = contacts.elements();
				currentContact = null;
			}
		}
			return;
		}
		// Unknown codes close the context without a reply.
		context.close();
	}

	public final int findIndex(String name) {
		for (int i = 0; i < attributeNames.length; ++i)
			if ((attributeNames[i]).compareTo(name) == 0)
				return i;
		return -1;
	}

	/**
	 * Loads the attribute map from three comma separated lists of PIM
	 * attribute codes, mapped to 16, 8 and 512 in that order.
	 */
	private void loadAttributeMap() {
		String map = getAppProperty("UJinn-X-PIM-ContactAttributes");
		if (map != null) {
			attributeMap = new Hashtable();
			try {
				// Example: "1 2,3,4 5" maps PIM codes 1 and 2 to 16, 3 to 8, and 4 and 5 to 512.
				int comma = map.indexOf(',', 0);
				parseAttributeList(map.substring(0, comma), new Integer(16));
				int comma2 = map.indexOf(',', comma + 1);
				parseAttributeList(map.substring(comma + 1, comma2), new Integer(8));
				parseAttributeList(map.substring(comma2 + 1, map.length()),
						new Integer(512));
			} catch (Exception x) {
				// With fewer than two commas, substring gets index -1 and throws; a token that is
				// not a number also throws. Either way the whole map is dropped, not just the bad
				// list.
				attributeMap = null;
				x.printStackTrace();
			}
		}
	}

	private String getAppProperty(String key) {
		Object[] params = { key, null };
		// The answer is taken from params[1]. If it is still null, no map is built.
		self().handleRequest(21, params);
		return (String) params[1];
	}

	private void parseAttributeList(String aList, Integer attrCode) {
		// Tokens are separated by one or more spaces. A PIM code that appears again overwrites its
		// earlier mapping, so the later list wins.
		for (int i = 0, n = aList.length(); i < n;) {
			// Skip white space.
			while (i < n && aList.charAt(i) == ' ')
				i++;

			if (i < n) {
				int j = aList.indexOf(' ', i);
				if (j < 0)
					j = n;
				Integer pimAttrCode = Integer.valueOf(aList.substring(i, j));
				attributeMap.put(pimAttrCode, attrCode);
				// Steps past the space that ended the token. At the last token j is n, so i
				// becomes n + 1 and the loop ends.
				i = j + 1;
			}
		}
	}

	/**
	 * Returns the bridge code for a PIM code, or the code itself when it is unmapped or no map was
	 * loaded.
	 */
	private int mapAttribute(int v) {
		Integer r = null;
		if (attributeMap != null)
			r = (Integer) attributeMap.get(new Integer(v));
		if (r == null)
			return v;
		return r.intValue();
	}

	/**
	 * Method executed by the worker thread upon invocation. Reads out the
	 * contacts from the PIM and populates 'contacts'.
	 */
	public final void run() {
		// The lock is held for the whole read, so codes 1, 5 and 6 wait until the list is complete
		// and sorted.
		synchronized (contacts) {
			contacts.removeAllElements();
			try {
				ContactList pimContactList = PimAccess.getInstance()
						.getContactList();
				Enumeration contactItemList = pimContactList.items();
				while (contactItemList.hasMoreElements()) {
					Contact pimContact = (Contact) contactItemList
							.nextElement();
					ContactEntry contact = new ContactEntry(this, pimContact);
					// Only contacts with at least one accepted phone number are kept.
					int count = contact.count(Contact.TEL);
					if (count > 0)
						contacts.addElement(contact);
				}
			} catch (PIMException x) {
				x.printStackTrace();
			} catch (Throwable x) {
				x.printStackTrace();
			}
			Sorter sorter = new Sorter();
			ListSorter.sort(sorter);
			// The enumeration is created only after sorting, so code 1 walks the contacts in
			// display-name order.
			contactEnumeration = contacts.elements();
		}
	}

	/**
	 * Orders the contacts by display name for 'ListSorter'.
	 */
	private class Sorter extends ListSorter {
		public final int size() {
			return getContacts(PimContactList.this).size();
		}

		public final boolean isLess(int index1, int index2) {
			ContactEntry c1 = (ContactEntry) getContacts(PimContactList.this)
					.elementAt(index1);
			ContactEntry c2 = (ContactEntry) getContacts(PimContactList.this)
					.elementAt(index2);
			// String.compareTo compares UTF-16 code units, so upper case sorts before lower case
			// and the order ignores locale.
			return c1.displayName.compareTo(c2.displayName) < 0;
		}

		public final void swap(int index1, int index2) {
			Object element1 = getContacts(PimContactList.this).elementAt(index1);
			getContacts(PimContactList.this).setElementAt(
					getContacts(PimContactList.this).elementAt(index2), index1);
			getContacts(PimContactList.this).setElementAt(element1, index2);
		}
	}

	private static final class ContactEntry {
		public String displayName;

		private String[] values;

		private int[] attributes;

		/**
		 * Values are compacted in place. r counts accepted numbers, and a rejected number is
		 * overwritten by the next one. Example: "+18005551234" is rejected, so a following
		 * "6135550100" is stored at index 0 and r becomes 1.
		 */
		ContactEntry(PimContactList target, Contact pimContact) {
			try {
				this.displayName = PimAccess.getInstance().getDisplayName(
						pimContact);

				// Compute valid values.
				int nvValues = pimContact.countValues(Contact.TEL);
				this.values = new String[nvValues];
				this.attributes = new int[nvValues];
				int r = 0;
				for (int i = 0; i < nvValues; i++) {
					// Add the phone to the list of available values.
					this.values[r] = pimContact.getString(Contact.TEL, i);
					this.attributes[r] = PimContactList
							.mapAttributeOf(
									target,
									pimContact
											.getAttributes(
													Contact.TEL,
													i));

					// If this was deemed to be a valid phone number, keep it.
					if (isPhoneNumber(this.values[r]))
						// Increment the number of valid entries we have so far.
						r++;
				}

				// With no number accepted, both arrays are null, count returns 0, and run() drops
				// the contact.
				if (0 == r) {
					this.values = null;
					this.attributes = null;
				} else if (r < nvValues) {
					// We have a few items that were not accepted as valid phone
					// numbers.
					// Truncate the list.
					String[] nValues = new String[r];
					int[] nAttributes = new int[r];
					// Copies the r accepted entries so that the array length equals count(115).
					for (int i = 0; i < r; i++) {
						nValues[i] = this.values[i];
						nAttributes[i] = this.attributes[i];
					}
					this.values = nValues;
					this.attributes = nAttributes;
				}
			} catch (PIMException x) {
				x.printStackTrace();
			} catch (Throwable x) {
				x.printStackTrace();
			}
		} // constructor

		/**
		 * Returns the number of values kept for a given attribute. Only the
		 * phone attribute (115) has values.
		 * 
		 * @param cAttribute
		 *            contact attribute code
		 */
		public final int count(int cAttribute) {
			if (Contact.TEL == cAttribute && values != null)
				return values.length;
			return 0;
		}

		/**
		 * Retrieves the value of the given attribute.
		 * 
		 * @param cAttribute
		 *            contact attribute code.
		 * @param valueIndex
		 *            index of the value to be returned
		 * @return the value, or null if there is none
		 */
		public final String getValue(int cAttribute, int valueIndex) {
			if (Contact.TEL == cAttribute
					&& values != null && 0 <= valueIndex
					&& valueIndex < values.length)
				return values[valueIndex];
			return null;
		}

		/**
		 * Retrieves the mapped attributes that apply to the given value.
		 * 
		 * @param cAttribute
		 *            contact attribute code.
		 * @param valueIndex
		 *            index of the value for which attributes are to be
		 *            retrieved
		 * @return the attributes, or 0 if there are none
		 */
		public final int getAttribute(int cAttribute, int valueIndex) {
			if (Contact.TEL == cAttribute
					&& attributes != null && 0 <= valueIndex
					&& valueIndex < attributes.length)
				return attributes[valueIndex];
			return 0;
		}

		private static boolean isPhoneNumber(String number) {
			// A single leading '+' and then a single leading '1' are removed. Example:
			// "+16135550100" becomes "6135550100", 10 digits, accepted. "+18005551234" becomes
			// "8005551234", rejected by the prefix "800". Formatted numbers such as "(613)
			// 555-0100" fail the length or digit check.
			if (number.startsWith("+"))
				number = number.substring(1);
			if (number.startsWith("1"))
				number = number.substring(1);
			// Filter out numbers that do not have ten digits.
			if (number.length() != 10)
				return false;

			// Potentially a valid phone number.
			boolean validPhoneNumber = true;

			// Make sure we only have digits
			for (int i = 0; i < 10 && validPhoneNumber; i++) {
				char digit = number.charAt(i);
				if (digit < '0' || '9' < digit)
					validPhoneNumber = false;
			}

			// Filter out numbers with excluded prefixes.
			for (int i = 0; validPhoneNumber && i < getPhonePrefixes().length; i++)
				if (number.startsWith(getPhonePrefixes()[i]))
					validPhoneNumber = false;

			return validPhoneNumber;
		}
	} // class

	public static int mapAttributeOf(PimContactList me, int v) {
		return me.mapAttribute(v);
	}

	/**
	 * Returns the array itself, so changing an element changes filtering for every later contact.
	 */
	public static String[] getPhonePrefixes() {
		return phonePrefixes;
	}

	public static Vector getContacts(PimContactList me) {
		return me.contacts;
	}
}
