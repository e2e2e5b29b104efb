/*
 * Declares one no-argument callback, onFinishUpdate, for implementers to define.
 */
package com.brilavio.captaintortue.interfaces;

public interface IUpdated {
    void onFinishUpdate();
}
