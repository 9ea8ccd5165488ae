/*
 * Bit-flag log categories that LogHandler combines into its display mask. ALL_LOG sets the low
 * sixteen bits, which covers every flag.
 */
package com.lanretro.CommonObjects;

public class LogType {
	public static final int NO_LOG = 0;
	public static final int COMMON = 1;
	public static final int NETWORK = 2;
	public static final int DOCUMENT = 4;
	public static final int MULTIMEDIA = 8;
	public static final int DEFAULT = 16;
	public static final int IN_APP = 32;
	public static final int SPECIAL = 64;

	public static final int ALL_LOG = 65535;
}
