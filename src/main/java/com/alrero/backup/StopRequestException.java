/*
 * Checked exception that adds no fields or constructors, so it can only be created empty, with no
 * message or cause.
 */
package com.alrero.backup;

public final class StopRequestException extends Exception
{
}
