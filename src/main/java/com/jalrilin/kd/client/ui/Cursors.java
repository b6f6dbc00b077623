/*
 * Integer ids for the cursor kinds: normal, button and text field.
 */
package com.jalrilin.kd.client.ui;

public abstract class Cursors
{
    public static final int NORMAL = 0;
    public static final int BUTTON = 1;
    public static final int FIELD = 2;
}
