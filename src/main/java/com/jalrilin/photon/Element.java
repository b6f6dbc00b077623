/*
 * A rectangle placed by four Dimension objects (x, y, width, height) that compute their values on
 * demand, optionally showing a Sprite. Besides the box it holds render settings: a visible angle
 * range, visible fractions of width and height, flip values and translucency, which are only
 * stored and returned here. Because it implements Dimensional, another Element can be sized and
 * placed from it through the Dimensional constructors. containsPoint reads whatever values the
 * Dimensions last computed, so it reflects the most recent recalculateSize and recalculatePosition
 * calls.
 */
package com.jalrilin.photon;

import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.Dimensional;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.sprite.Sprite;

import org.lwjgl.util.vector.Vector2f;

public class Element implements Dimensional{

    /**
     * Each Dimension is computed with this element as context when recalculateSize or
     * recalculatePosition runs, and getValue then returns that result.
     */
    private Dimension x,y,width,height;
    private float innerBoundWidth,innerBoundHeight;
    /**
     * The constructors default these to showing the whole element: angles from 0 to 2π
     * (6.2831855f), width and height fractions from 0 to 1, no flip and translucency 1.
     */
    private float visibleStartAngle,visibleEndAngle,visibleStartWidth,visibleEndWidth,visibleStartHeight,visibleEndHeight,flipX,flipY,translucency;
    private Sprite sprite;
    
    public Element(Sprite sprite){
        this();
        this.sprite=sprite;
    }
    
    public Element(){
        this(new Dimension(0),new Dimension(0),new Dimension(1),new Dimension(1));
    }

    /**
     * Inner bounds start at 0 and change only through the protected setters, so only subclasses or
     * classes in this package can alter them.
     */
    public Element(Dimension x,Dimension y,Dimension width,Dimension height){
        this.x=x;
        this.y=y;
        this.width=width;
        this.height=height;
        innerBoundWidth=0;
        innerBoundHeight=0;
        visibleStartAngle=0;
        visibleEndAngle=6.2831855f;
        visibleStartWidth=0;
        visibleEndWidth=1;
        visibleStartHeight=0;
        visibleEndHeight=1;
        flipX=0;
        flipY=0;
        translucency=1.0f;
    }
    
    public Element(Sprite sprite,Dimension x,Dimension y,Dimension width,Dimension height){
        this(x,y,width,height);
        this.sprite=sprite;
    }
    
    /**
     * Wraps each float in a fixed Dimension; the inner bounds are not assigned here and keep the
     * field default of 0, which matches the other constructors.
     */
    public Element(float x,float y,float width,float height){
        this.x=new Dimension(x);
        this.y=new Dimension(y);
        this.width=new Dimension(width);
        this.height=new Dimension(height);
        visibleStartAngle=0;
        visibleEndAngle=6.2831855f;
        visibleStartWidth=0;
        visibleEndWidth=1;
        visibleStartHeight=0;
        visibleEndHeight=1;
        flipX=0;
        flipY=0;
        translucency=1.0f;
    }
    
    /**
     * Binds each Dimension to the given Dimensional through a FactorDimensionProvider, passing
     * selector 0, 1, 2 and 3 for x, y, width and height, so this element follows that object
     * whenever it is recalculated.
     */
    public Element(Dimensional dimensional){
        this(new Dimension(0,new FactorDimensionProvider(dimensional, 0, 1, 0)),
             new Dimension(0,new FactorDimensionProvider(dimensional, 1, 1, 0)),
             new Dimension(0,new FactorDimensionProvider(dimensional, 2, 1, 0)),
             new Dimension(0,new FactorDimensionProvider(dimensional, 3, 1, 0))
        );
    }
    
    /**
     * Same binding as above, but each value comes from a SumDimensionProvider over the bound value
     * and pad: pad appears once in the x and y sums, which also pass true, and twice in the width
     * and height sums.
     */
    public Element(Dimensional dimensional,DimensionProvider pad){
        this(new Dimension(0,new SumDimensionProvider(true, new DimensionProvider[]{
                    new FactorDimensionProvider(dimensional,0,1,0),pad})
             ),
             new Dimension(0,new SumDimensionProvider(true, new DimensionProvider[]{
                    new FactorDimensionProvider(dimensional,1,1,0),pad})
             ),
             new Dimension(0,new SumDimensionProvider(new DimensionProvider[]{
                    new FactorDimensionProvider(dimensional,2,1,0),pad,pad})
             ),
             new Dimension(0,new SumDimensionProvider(new DimensionProvider[]{
                    new FactorDimensionProvider(dimensional,3,1,0),pad,pad})
             )
        );
    }
    
    public Element(Sprite sprite,Dimensional dimensional){
        this(dimensional);
        this.sprite=sprite;
    }

    public Sprite getSprite(){
        return sprite;
    }

    public void setSprite(Sprite sprite){
        this.sprite=sprite;
    }

    public Dimension getX(){
        return x;
    }

    public Dimension getY(){
        return y;
    }

    public Dimension getWidth(){
        return width;
    }

    public Dimension getHeight(){
        return height;
    }

    public float getInnerBoundWidth(){
        return innerBoundWidth;
    }

    public float getInnerBoundHeight(){
        return innerBoundHeight;
    }

    protected void setInnerBoundWidth(float innerBoundWidth){
        this.innerBoundWidth=innerBoundWidth;
    }

    protected void setInnerBoundHeight(float innerBoundHeight){
        this.innerBoundHeight=innerBoundHeight;
    }
    
    public void setVisibleAngles(float visibleStartAngle, float visibleEndAngle){
        this.visibleStartAngle = visibleStartAngle;
        this.visibleEndAngle = visibleEndAngle;
    }

    public float getVisibleStartAngle(){
        return visibleStartAngle;
    }

    public float getVisibleEndAngle(){
        return visibleEndAngle;
    }

    public float getFlipX(){
        return flipX;
    }

    public void setFlipX(float flipX){
        this.flipX=flipX;
    }

    public float getFlipY(){
        return flipY;
    }

    public void setFlipY(float flipY){
        this.flipY=flipY;
    }

    public void setVisibleBounds(float visibleStartWidth, float visibleEndWidth,float visibleStartHeight, float visibleEndHeight){
        this.visibleStartWidth = visibleStartWidth;
        this.visibleEndWidth = visibleEndWidth;
        this.visibleStartHeight = visibleStartHeight;
        this.visibleEndHeight = visibleEndHeight;
    }

    public float getVisibleStartWidth(){
        return visibleStartWidth;
    }

    public float getVisibleEndWidth(){
        return visibleEndWidth;
    }

    public float getVisibleStartHeight(){
        return visibleStartHeight;
    }

    public float getVisibleEndHeight(){
        return visibleEndHeight;
    }

    public float getTranslucency(){
        return translucency;
    }

    public void setTranslucency(float translucency){
        this.translucency=translucency;
    }

    /**
     * Height is computed before width, so a width provider that reads this element's height sees
     * the fresh value; in the same way, y is computed before x below.
     */
    public void recalculateSize() throws Exception{
        height.calculateValue(this);
        width.calculateValue(this);
    }
    
    public void recalculatePosition() throws Exception{
        y.calculateValue(this);
        x.calculateValue(this);
    }
    
    /**
     * Edges count as inside: with x=10 and width=5, points at x 10 and 15 both pass and 15.1
     * fails; the y test works the same way.
     */
    public boolean containsPoint(Vector2f point){
        return (x.getValue()<=point.getX()&&x.getValue()+width.getValue()>=point.getX())&&
                (y.getValue()<=point.getY()&&y.getValue()+height.getValue()>=point.getY());
    }
    
    /**
     * Empty by default; subclasses override these to do work when the element is added to or
     * removed from a view.
     */
    protected void onAddedToView()throws Exception{
        
    }
    
    protected void onRemovedFromView()throws Exception{
        
    }
    
}
