package com.lanvorio.decocraft;

import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** Each test starts with the player's inventory emptied by /clear, so items a test before it left don't fill the hotbar. */
public class EmptyInventory implements BeforeEachCallback {

	@Override
	public void beforeEach(ExtensionContext context) {
		DecocraftTest.console("/clear", "quit");
	}
}
