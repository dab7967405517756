package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The (midp.ICommands) component keeps a list of
 * 'javax.microedition.lcdui.Command' objects created on request and passes
 * them, together with the current selection, to its owner.
 */
public final class CommandBridge extends UiComponent {
	private static final String[] commandNames = { "uie_att_midp_ICommands" };

	/**
	 * A list of the 'javax.microedition.lcdui.Command' objects created so far;
	 * a command's handle is its index in this list.
	 */
	private Vector commands = new Vector();

	/**
	 * The selected index last set by request. The value -1 indicates that no
	 * selection has been made.
	 */
	private int selectedIndex = -1;

	/**
	 * The selected label last set by request, or null if none.
	 */
	private String selectedLabel;

	/**
	 * The command handle last reported through 'performAction', or -1.
	 */
	private int pendingSelection = -1;

	/**
	 * Constructs an object associated with the given 'owner' reference and
	 * registers it with the owner.
	 * 
	 * @param owner
	 *            reference to the owner from the UI engine
	 */
	public CommandBridge(Object owner) {
		super(owner);
		// Request 38 registers this bridge with the owner; onDetach sends null through the same
		// request.
		self().handleRequest(38, this);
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

	private void dispatch(int code, CallContext context) {
		switch (code) {
		case 0: {
			// Create a command and return its handle.
			Object[] args = new Object[3];
			args[0] = UiComponent.INT_TYPE;
			args[1] = UiComponent.STRING_TYPE;
			args[2] = UiComponent.INT_TYPE;
			if (context.readArgs(args)) {
				int type = ((Integer) args[0]).intValue();
				String name = (String) args[1];
				int priority = ((Integer) args[2]).intValue();

				String label = name;

				Command command = new Command(label, type, priority);
				commands.addElement(command);
				// A handle is the vector index. Handles only grow until code 1 clears the list,
				// and then numbering restarts at 0.
				int handle = commands.size() - 1;
				context.setPendingValue(new Integer(handle));
			}
		}
			return;

		case 1: {
			// Remove all commands.
			commands.removeAllElements();
			selectedIndex = -1;
			selectedLabel = null;
			// After clearing, the owner gets selection -1, a null label and a null command array.
			notifyOwner();
		}
			return;

		case 2: {
			// Set the selection.
			Object[] args = new Object[2];
			args[0] = UiComponent.INT_TYPE;
			args[1] = UiComponent.STRING_TYPE;
			if (context.readArgs(args)) {
				selectedIndex = ((Integer) args[0]).intValue();
				selectedLabel = (String) args[1];
			}
			// The owner is notified even when the arguments cannot be read; it then gets the
			// previous selection.
			notifyOwner();
		}
			return;

		case 3: {
			// Code 1 does not reset this value, so it can name a handle from before the list was
			// cleared.
			context.setPendingValue(new Integer(pendingSelection));
		}
			return;

		case 4: {
			Object[] args = new Object[1];
			args[0] = UiComponent.INT_TYPE;
			if (context.readArgs(args)) {
				int handle = ((Integer) args[0]).intValue();
				int result;
				try {
					// An unknown handle makes elementAt throw; codes 4 and 6 answer -1 and code 5
					// answers "".
					Command command = (Command) commands.elementAt(handle);
					result = command.getCommandType();
				} catch (Exception x) {
					result = -1;
				}
				context.setPendingValue(new Integer(result));
			}
		}
			return;

		case 5: {
			Object[] args = new Object[1];
			args[0] = UiComponent.INT_TYPE;
			if (context.readArgs(args)) {
				int handle = ((Integer) args[0]).intValue();
				String result;
				try {
					Command command = (Command) commands.elementAt(handle);
					result = command.getLabel();
				} catch (Exception x) {
					result = "";
				}
				context.setPendingValue((Object) result);
			}
		}
			return;

		case 6: {
			Object[] args = new Object[1];
			args[0] = UiComponent.INT_TYPE;
			if (context.readArgs(args)) {
				int handle = ((Integer) args[0]).intValue();
				int result;
				try {
					Command command = (Command) commands.elementAt(handle);
					result = command.getPriority();
				} catch (Exception x) {
					result = -1;
				}
				context.setPendingValue(new Integer(result));
			}
		}
			return;

		case 7: {
			// Pass a label on to the owner.
			Object[] args = new Object[1];
			args[0] = UiComponent.STRING_TYPE;
			if (context.readArgs(args)) {
				String name = (String) args[0];
				String label = name;

				// The label goes to the owner unchanged; no command is created.
				self().handleRequest(40, label);
			}
		}
			return;
		}
		context.close();
	}

	public final int findIndex(String name) {
		for (int i = 0; i < commandNames.length; ++i)
			if ((commandNames[i]).compareTo(name) == 0)
				return i;
		return -1;
	}

	public final int performAction(int selector, Object context) {
		switch (selector) {
		case 8: {
			int handle = ((Integer) context).intValue();

			// Handles outside the current list are stored as -1.
			if (0 <= handle && handle < commands.size()) {
				pendingSelection = handle;
			} else {
				pendingSelection = -1;
			}
		}
			break;
		}
		// Always returns 0, whatever the selector.
		return 0;
	}

	/**
	 * Clears the registration made by the constructor.
	 */
	public final void onDetach() {
		self().handleRequest(38, null);
	}

	/**
	 * Passes the selection and the current commands to the owner.
	 */
	private void notifyOwner() {
		// An empty list is sent as null, not as a zero-length array. copyInto fills a new array,
		// so later changes to 'commands' do not alter what the owner holds.
		Command[] array = null;
		int n = commands.size();
		if (n > 0) {
			array = new Command[n];
			commands.copyInto(array);
		}
		Object[] params = { new Integer(selectedIndex), selectedLabel, array };
		self().handleRequest(39, params);
	}
}
