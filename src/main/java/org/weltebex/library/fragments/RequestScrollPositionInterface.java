/*
 * Declares one callback, onRequestScrollInteractions, that returns a String.
 */
package org.weltebex.library.fragments;

public interface RequestScrollPositionInterface {
    String onRequestScrollInteractions();
}
