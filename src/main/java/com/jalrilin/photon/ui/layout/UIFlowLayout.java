/*
 * Lays children out in one row or column inside a panel, with optional padding on every side. The
 * size pass measures each child's main-axis length, sets or computes its cross-axis length, and
 * then shares any leftover main-axis space, either equally among all children or through growth
 * providers that read the free space stored in growthValue. The position pass then walks the
 * children in order, reading those lengths to place each one along the main axis by justification
 * and across it by alignment, so it must run after the size pass.
 */
package com.jalrilin.photon.ui.layout;

import com.jalrilin.photon.View;
import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.Dimensional;

import java.util.Collection;

public class UIFlowLayout implements UILayout
{
    public static final int ORIENTATION_HORIZONTAL = 0, ORIENTATION_VERTICAL = 1;
    public static final int JUSTIFICATION_START = 0, JUSTIFICATION_END = 1, JUSTIFICATION_CENTER = 3, JUSTIFICATION_SPACED = 4, JUSTIFICATION_STRETCHED = 5;
    public static final int ALIGNMENT_START = 0, ALIGNMENT_END = 1, ALIGNMENT_CENTER = 3, ALIGNMENT_STRETCHED = 4;
    /**
     * Short aliases; CENTRE is 3, the value of both JUSTIFICATION_CENTER and ALIGNMENT_CENTER, so
     * it serves either setting.
     */
    public static final int HORIZONTAL = ORIENTATION_HORIZONTAL, VERTICAL = ORIENTATION_VERTICAL, CENTRE = JUSTIFICATION_CENTER;
    
    /**
     * Any orientation other than ORIENTATION_HORIZONTAL is treated as vertical; any justification
     * other than END or CENTER places children from the leading edge, and an alignment outside the
     * four constants leaves cross positions untouched.
     */
    private int orientation, justification, alignment;
    /**
     * Gives the padding for the panel, applied on both sides of both axes; null means no padding.
     */
    private DimensionProvider paddingProvider;
    /**
     * Free main-axis space left by the latest size pass, read by GrowthDimensionProvider; zero
     * when children fill or overflow the panel or when justification is stretched.
     */
    private float growthValue;
    private boolean debug;

    public UIFlowLayout(final int orientation, final int justification, final int alignment)
    {
        this.orientation = orientation;
        this.justification = justification;
        this.alignment = alignment;
    }
    
    public UIFlowLayout(final int orientation, final int justification, final int alignment, final DimensionProvider paddingProvider)
    {
        this(orientation, justification, alignment);
        this.paddingProvider = paddingProvider;
    }

    public int getOrientation()
    {
        return orientation;
    }

    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }

    public int getJustification()
    {
        return justification;
    }

    public void setJustification(int justification)
    {
        this.justification = justification;
    }

    public int getAlignment()
    {
        return alignment;
    }

    public void setAlignment(int alignment)
    {
        this.alignment = alignment;
    }

    public DimensionProvider getPaddingProvider()
    {
        return paddingProvider;
    }

    public void setPaddingProvider(DimensionProvider paddingProvider)
    {
        this.paddingProvider = paddingProvider;
    }
    
    public boolean isDebug()
    {
        return debug;
    }

    public void setDebug(final boolean debug)
    {
        this.debug = debug;
    }
    
    /**
     * The returned provider yields factor times the free space of this layout's latest size pass;
     * for example a 300-wide horizontal panel with padding 10 has 280 inside, children measuring
     * 180 leave 100, and a factor of 0.5 gives 50.
     */
    public DimensionProvider createGrowthDimensionProvider(final float factor)
    {
        return new GrowthDimensionProvider(factor);
    }
    
    @Override
    public void onCalculateSizes(View view, Dimensional panel, Collection<Dimensional> dimensions)
    {
        // Reset so that growth providers return 0 while children are first measured, keeping the
        // total at their natural lengths.
        growthValue = 0;
        
        final float numElements = dimensions.size();
        final float panelPadding = paddingProvider == null ? 0 : paddingProvider.provideDimension(panel);
        // Inner main-axis length; the panel's own size must already be computed.
        final float panelLength = (orientation == ORIENTATION_HORIZONTAL ? panel.getWidth() : panel.getHeight()).getValue() - (panelPadding * 2);
        float totalDimensionLength = 0;
        
        for(final Dimensional dimension : dimensions)
        {
            final Dimension length, cross, crossLength;
            
            if(orientation == ORIENTATION_HORIZONTAL)
            {
                length = dimension.getWidth();
                cross = dimension.getHeight();
                crossLength = panel.getHeight();
            }
            else
            {
                length = dimension.getHeight();
                cross = dimension.getWidth();
                crossLength = panel.getWidth();
            }
            
            if(alignment == ALIGNMENT_STRETCHED)
            {
                // Stretched children span the panel's inner cross length.
                cross.setValue(crossLength.getValue() - (panelPadding * 2));
            }
            else
            {
                cross.calculateValue(dimension);
            }
            
            length.setValue(0);
            length.calculateValue(dimension);
            totalDimensionLength += length.getValue();
        }
        
        if(debug)
        {
            System.out.println("Total justification length is " + totalDimensionLength + " vs panel length " + panelLength);
        }
        
        // Leftover space is only shared when children are shorter than the inner length; otherwise
        // lengths stay as measured and growthValue stays 0.
        if(totalDimensionLength < panelLength)
        {
            final float freeSpace = panelLength - totalDimensionLength;
            
            if(justification == JUSTIFICATION_STRETCHED)
            {
                // Equal share per child: 100 free among 4 children adds 25 to each. With no
                // children the loop below never runs, so the float division by zero has no effect.
                final float spacing = freeSpace / numElements;
                
                for(final Dimensional dimension : dimensions)
                {
                    final Dimension length;
                    
                    if(orientation != ORIENTATION_HORIZONTAL)
                    {
                        length = dimension.getHeight();
                    }
                    else
                    {
                        length = dimension.getWidth();
                    }

                    /*
                     * Stretch the length to fill the free space.
                     */
                    length.setValue(length.getValue() + spacing);
                    
                    if(debug)
                    {
                        System.out.println("DIMENSION [" + dimension + "] NOW " + length.getValue());
                    }
                }
            }
            else
            {
                // Recomputing each length now lets lengths built on a growth provider take their
                // share of the free space.
                growthValue = freeSpace;
                
                for(final Dimensional dimension : dimensions)
                {
                    Dimension length;
                    
                    if(orientation != ORIENTATION_HORIZONTAL)
                    {
                        length = dimension.getHeight();
                    }
                    else
                    {
                        length = dimension.getWidth();
                    }
                    
                    length.calculateValue(dimension);
                }
            }
        }
    }

    @Override
    public void onCalculatePositions(View view, Dimensional panel, Collection<Dimensional> dimensions)
    {
        final float panelWidth = panel.getWidth().getValue();
        final float panelHeight = panel.getHeight().getValue();
        final float numElements = dimensions.size();
        final float panelPadding = paddingProvider == null ? 0 : paddingProvider.provideDimension(panel);
        final float panelLength, panelCross, justificationLength;
        final Dimension panelPosition, panelCrossPosition;
        
        if(orientation != ORIENTATION_HORIZONTAL)
        {
            panelLength = panel.getHeight().getValue();
            panelCross = panel.getWidth().getValue();
            panelPosition = panel.getY();
            panelCrossPosition = panel.getX();
        }
        else
        {
            panelLength = panel.getWidth().getValue();
            panelCross = panel.getHeight().getValue();
            panelPosition = panel.getX();
            panelCrossPosition = panel.getY();
        }

        justificationLength = panelLength - (panelPadding * 2);
        float panelCrossLength = panelCross - (panelPadding * 2);

        float position;
        
        // End justification starts at the far edge of the inner length and moves back by each
        // child's length before placing it, so the first child sits at the far end; with 280
        // inside and children 50 and 30, their offsets are 230 and 200.
        if(justification == JUSTIFICATION_END)
        {
            position = justificationLength;
        }
        else if(justification == JUSTIFICATION_CENTER)
        {
            float totalDimensionLength = 0;
        
            for(final Dimensional dimension : dimensions)
            {
                final Dimension length;

                if(orientation == ORIENTATION_HORIZONTAL)
                {
                    length = dimension.getWidth();
                }
                else
                {
                    length = dimension.getHeight();
                }

                totalDimensionLength += length.getValue();
            }
            
            // Centre justification offsets the group by half its free space: 280 inside and 180 of
            // children start at 50.
            position = (justificationLength / 2) - (totalDimensionLength / 2);
        }
        else
        {
            position = 0;
        }
        
        if(debug)
        {
            System.out.println("POSITION NOW " + position);
        }
        
        for(final Dimensional dimension : dimensions)
        {
            final Dimension length, cross, lengthPosition, crossPosition, paddingPosition, paddingCrossPosition;
            
            if(orientation != ORIENTATION_HORIZONTAL)
            {
                length = dimension.getHeight();
                cross = dimension.getWidth();
                lengthPosition = dimension.getY();
                crossPosition = dimension.getX();
                paddingPosition = panel.getY();
                paddingCrossPosition = panel.getX();
            }
            else
            {
                length = dimension.getWidth();
                cross = dimension.getHeight();
                lengthPosition = dimension.getX();
                crossPosition = dimension.getY();
                paddingPosition = panel.getX();
                paddingCrossPosition = panel.getY();
            }

            final float lengthValue = length.getValue();
            final float crossValue = cross.getValue();
            final float crossPositionValue;
            final float panelPaddingPositionValue = paddingPosition.getValue();
            final float panelPaddingCrossPositionValue = paddingCrossPosition.getValue();
            
            if(justification == JUSTIFICATION_END)
            {
                position -= length.getValue();
            }
            
            // Vertical flow is laid out from the far end of the panel
            if(orientation != ORIENTATION_HORIZONTAL)
            {
                // With padding 10, 280 inside, panel at 0 and position 0, a child of length 50
                // gets 10 + 280 - 0 - 50 = 240, and the next child of length 30, at position 50,
                // gets 210, so start justification fills from the high-coordinate end and end
                // justification from the low one.
                lengthPosition.setValue(panelPaddingPositionValue + panelPadding + (justificationLength - position) - lengthValue);
            }
            else
            {
                lengthPosition.setValue(panelPaddingPositionValue + position + panelPadding);
            }

            // End justification already moved the position before placing this child.
            if(justification != JUSTIFICATION_END)
            {
                position += length.getValue();
                
                if(debug)
                {
                    System.out.println("POSITION NOW " + position + " because of width " + length.getValue() + " from " + dimension);
                }
            }

            // Cross placement measures from the panel's cross origin plus padding: with 80 inside
            // and a child 20 across, end alignment adds 60 and centre alignment adds 30.
            if(alignment == ALIGNMENT_START)
            {
                crossPositionValue = panelPaddingCrossPositionValue + panelPadding;
            }
            else if(alignment == ALIGNMENT_END)
            {
                crossPositionValue = paddingCrossPosition.getValue() + panelPadding + panelCrossLength - crossValue;
            }
            else if(alignment == ALIGNMENT_CENTER)
            {
                crossPositionValue = paddingCrossPosition.getValue() + panelPadding + ((panelCrossLength / 2) - (crossValue / 2));
            }
            else if(alignment == ALIGNMENT_STRETCHED)
            {
                // Stretched children already span the inner cross length from the size pass, so
                // they start at the padded edge.
                crossPositionValue = paddingCrossPosition.getValue() + panelPadding;
            }
            else
            {
                // Unknown alignments keep the child's existing cross position.
                continue;
            }
            
            crossPosition.setValue(crossPositionValue);
        }
    }
    
    /**
     * Being an inner class, it reads the growthValue of the layout that created it, so its result
     * follows that layout's latest size pass.
     */
    private class GrowthDimensionProvider implements DimensionProvider
    {
        private float growthFactor;
        
        public GrowthDimensionProvider(final float growthFactor)
        {
            this.growthFactor = growthFactor;
        }
        
        public float provideDimension(final Dimensional reference)
        {
            // Returns 0 whenever there is no free space, whatever the factor.
            return growthValue == 0 ? 0 : growthValue * growthFactor;
        }
    }
}
