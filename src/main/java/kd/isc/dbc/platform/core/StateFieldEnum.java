/*
 * Two constants naming state columns; TableDiffJob passes fcomp_state to each entry-state call.
 */
package kd.isc.dbc.platform.core;

public enum StateFieldEnum {
	
	fcomp_state,
	fsyn_state;
	
}
