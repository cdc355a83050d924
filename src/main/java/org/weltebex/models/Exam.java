/*
 * Declares Exam as a subtype of Assignment with no members of its own.
 */
package org.weltebex.models;

public class Exam extends Assignment{
}
