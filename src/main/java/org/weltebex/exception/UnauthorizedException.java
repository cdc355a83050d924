/*
 * Checked exception with no fields or constructors of its own.
 */
package org.weltebex.exception;

public class UnauthorizedException extends Exception{
}
