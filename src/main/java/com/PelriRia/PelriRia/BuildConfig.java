package com.PelriRia.PelriRia;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
