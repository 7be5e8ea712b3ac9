/*
 * Two plain scope constants, PIT and ALL, with no fields or methods.
 */
package com.ixdaria.afc.bfs;

public enum ScopeType
{
	PIT, 
	ALL ;
}
