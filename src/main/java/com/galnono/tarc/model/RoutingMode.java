/*
 * Declares routing modes in two spellings each. valueOf matches case exactly.
 */
package com.galnono.tarc.model;

public enum RoutingMode {

	CMD,

	cmd,

	ALT,

	alt
}
