package com.parse;

/**
 * Parse keeps static state; each test's application initializes it anew. Robolectric grants no
 * permission, so the command cache has no connectivity notifier for destroy() to detach.
 */
public class ParseReset {
	public static void reset() {
		Parse.eventuallyQueue = null;
		Parse.destroy();
	}
}
