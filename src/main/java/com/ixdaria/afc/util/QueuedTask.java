/*
 * Pairs a pending job with the name its thread is given.
 */
package com.ixdaria.afc.util;

final class QueuedTask
{
	JobDescriptor task;
	String name;

	QueuedTask( JobDescriptor task, String name )
	{
		this.task = task;
		this.name = name;
	}
}
