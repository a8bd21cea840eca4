/*
 * Static logging entry points; both bodies are empty, so calls have no effect.
 */
package com.caltaro.hacktheworld;

public class DebugLog {

	public static void log(String message) {
	}

	public static void e(String message) {
	}
}
