/*
 * Wraps a backend's handle for a loaded texture as an int, a long or an object, whichever the
 * constructor received. The long and object constructors set the int field to -1, and equals
 * compares whichever kind this instance holds.
 */
package com.jalrilin.photon.texture;

public class TextureReference
{

    private int     integerReference;
    private boolean hasObjectReference;
    private long    longReference;
    private boolean hasLongReference;
    private Object  objectReference;

    public TextureReference(int reference)
    {
        this.integerReference = reference;
        this.hasObjectReference = false;
    }

    public TextureReference(Object reference)
    {
        this.integerReference = -1;
        this.objectReference = reference;
        this.hasObjectReference = true;
    }
    
    public TextureReference(long reference)
    {
        this.integerReference = -1;
        this.longReference = reference;
        this.hasLongReference = true;
    }

    public int getIntegerReference()
    {
        return integerReference;
    }
    
    public long getLongReference()
    {
        return (longReference);
    }

    public Object getObjectReference()
    {
        return objectReference;
    }

    /**
     * This takes a TextureReference, so it overloads Object.equals rather than overriding it.
     * Example: this holds long 7 and the other holds int 7; the other's long field is 0, so the
     * result is false.
     */
    public boolean equals(TextureReference reference)
    {
        if(this.hasLongReference)
        {
            return(reference.getLongReference() == this.longReference);
        }
        
        if (this.hasObjectReference)
        {
            return (reference.getObjectReference().equals(this.objectReference));
        }

        return (this.integerReference == reference.getIntegerReference());
    }

}
