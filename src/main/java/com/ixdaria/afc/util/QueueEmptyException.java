/*
 * Thrown in ConcurrencyManager.submitAndWait when nothing is pending, and caught there and
 * ignored.
 */
package com.ixdaria.afc.util;

final class QueueEmptyException extends Exception
{

}
