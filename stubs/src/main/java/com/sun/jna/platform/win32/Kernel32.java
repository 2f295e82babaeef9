/*
 * Stand-in do kernel32 do Windows como o JNA o liga (veja README.md, "Stand-ins"): fora do Windows o
 * jna-platform real recusa a chamada. No Windows, o jna-platform real toma o seu lugar (stubs/pom.xml).
 */
package com.sun.jna.platform.win32;

import java.lang.management.ManagementFactory;

public interface Kernel32 {
	/**
	 * The id is parsed from the JVM runtime name ("pid@host" on HotSpot) instead of being asked of
	 * Windows.
	 */
	Kernel32 INSTANCE = () -> Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);

	int GetCurrentProcessId();
}
