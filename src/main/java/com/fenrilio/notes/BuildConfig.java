package com.fenrilio.notes;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
