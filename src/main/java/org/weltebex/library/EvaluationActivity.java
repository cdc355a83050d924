/*
 * Declares an empty public class in the library package, with no members.
 */
package org.weltebex.library;

public class EvaluationActivity {}
