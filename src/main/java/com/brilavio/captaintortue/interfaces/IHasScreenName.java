/*
 * Declares one method, getScreenName, which implementers answer with a String.
 */
package com.brilavio.captaintortue.interfaces;

public interface IHasScreenName {
    String getScreenName();
}
