package com.galnono.tarc.model;

public class Constants {
	/**
	 * Kept as a Double; 2^64 is a power of two, so it is exact. Passed as the fetch range.
	 */
	public static final Double UNSIGNED_LONG_RANGE = 18446744073709551616.0; //2^64, the range of a 64-bit unsigned long
}
