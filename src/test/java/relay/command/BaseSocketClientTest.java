package relay.command;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseSocketClientTest {
	/**
	 * A minimal client with null collaborators and an empty execute, enough to test the parent and
	 * child links.
	 */
	static class Client extends BaseSocketClient {
		Client(BaseSocketClient parent) {
			super(null, parent, "guid", null);
		}

		@Override
		protected void execute() {
		}
	}

	@Test
	public void closingClosesEveryChild() {
		Client parent = new Client(null);
		Client first = new Client(parent), second = new Client(parent);
		parent.getCommands().add(first);
		parent.getCommands().add(second);
		// Disconnecting the parent must close each child added to its command list.
		parent.disconnect();
		assertTrue(first.closed);
		assertTrue(second.closed);
	}
}
