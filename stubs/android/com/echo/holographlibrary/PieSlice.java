/*
 * Stand-in for HoloGraphLibrary's PieSlice (com.echo.holographlibrary; no registry serves it):
 * one slice of a PieGraph, a colour and a value. Only the members the app and PieGraph use.
 */
package com.echo.holographlibrary;

public class PieSlice {

    private int color;
    private float value;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
