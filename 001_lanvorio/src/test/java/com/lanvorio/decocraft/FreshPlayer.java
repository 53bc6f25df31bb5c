package com.lanvorio.decocraft;

import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Each test starts with a survival player whose inventory /clear emptied, so what a test before it left (items
 * filling the hotbar, a game mode) doesn't change what it sees.
 */
public class FreshPlayer implements BeforeEachCallback {

	@Override
	public void beforeEach(ExtensionContext context) {
		DecocraftTest.console("key escape", "sneak off", "/gamemode survival", "/clear");
	}
}
