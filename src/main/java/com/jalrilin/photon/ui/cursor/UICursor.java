/*
 * Applies a cursor chosen by integer id; none() returns one shared instance that ignores every id.
 */
package com.jalrilin.photon.ui.cursor;

public abstract class UICursor
{
    public static final int DEFAULT_CURSOR_TYPE = 0;
    
    private static final UICursor NO_CURSOR = new UICursor()
    {
        @Override
        public void set(int cursorId)
        {
        }
    };
    
    public abstract void set(int cursorId);
    
    public static UICursor none()
    {
        return NO_CURSOR;
    }
}
