/*
 * Holds the layout of one card art design: a template image file plus, for each element drawn on
 * the card, an AttachmentPoint giving its x and y, usually a width and height, and for cost, mana,
 * damage and health an image file name. A second group of unit-prefixed fields stores another set
 * of portrait, decal, damage and health sizes and points under separate names. The class only
 * stores values. The full constructor fills most fields, decal images start as an array sized from
 * Card.TYPE_NAMES, and every field except id can be replaced afterward through its setter.
 */
package com.jalrilin.kd.asset.card;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.asset.Asset;

public class CardArtTemplate implements Asset
{
	private static final long serialVersionUID=1L;
	
	/**
	 * Holds the x and y pair used for every position in the template. No method changes the
	 * coordinates after construction, so moving an element means replacing its point through the
	 * matching setter. One instance can also be passed for several elements without an edit to one
	 * showing up in another.
	 */
	public static class AttachmentPoint implements Transferable
	{
		private static final long serialVersionUID=1L;
		
		/**
		 * Nothing in this class fixes the unit or origin of these coordinates; they are stored and
		 * returned exactly as given.
		 */
		private double x;
		private double y;
		
		/**
		 * Leaves x and y at 0.0. Because it is protected, only subclasses and classes in this
		 * package can call it.
		 */
		protected AttachmentPoint() {}
		
		public AttachmentPoint(double x,double y)
		{
			this.x=x;
			this.y=y;
		}

		public double getX() 
		{
			return x;
		}

		public double getY() 
		{
			return y;
		}
	}
	
	/**
	 * Returned by getId. It has no setter, so it is fixed once the full constructor runs.
	 */
	private String id;
	
	private String templateImageFile;
	
	/**
	 * The name and description elements carry only a position, with no width, height or image of
	 * their own.
	 */
	private AttachmentPoint nameAttachmentPoint;
	
	/**
	 * Portrait position with its size. The unit portrait fields further down store a second width
	 * and height but no point of their own.
	 */
	private AttachmentPoint portraitAttachmentPoint;
	private double portraitWidth;
	private double portraitHeight;
	
	private AttachmentPoint descriptionAttachmentPoint;

	/**
	 * Tier has a position and size but no image file, unlike cost, mana, damage and health.
	 */
	private AttachmentPoint tierAttachmentPoint;
	private double tierWidth;
	private double tierHeight;
	
	/**
	 * Cost, mana, damage and health each follow one pattern: a point for the element, a separate
	 * value point, a width and height, and an image file name.
	 */
	private AttachmentPoint costAttachmentPoint;
	private AttachmentPoint costValueAttachmentPoint;
	private double costWidth;
	private double costHeight;
	private String costImage;
	
	private AttachmentPoint manaAttachmentPoint;
	private AttachmentPoint manaValueAttachmentPoint;
	private double manaWidth;
	private double manaHeight;
	private String manaImage;
	
	private AttachmentPoint decalAttachmentPoint;
	private double decalWidth;
	private double decalHeight;
	/**
	 * Has one slot per entry of Card.TYPE_NAMES, allocated by the full constructor with every slot
	 * null. It is not a constructor parameter.
	 */
	private String[] decalImages;
	
	private AttachmentPoint damageAttachmentPoint;
	private AttachmentPoint damageValueAttachmentPoint;
	private double damageWidth;
	private double damageHeight;
	private String damageImage;
	
	private AttachmentPoint healthAttachmentPoint;
	private AttachmentPoint healthValueAttachmentPoint;
	private double healthWidth;
	private double healthHeight;
	private String healthImage;
	
	/**
	 * The constructor sets the unit portrait size and the unit decal, damage and health points.
	 * The six unit decal, damage and health widths and heights are not among its parameters, so
	 * they stay 0.0 until their setters are called.
	 */
	private double unitPortraitWidth;
	private double unitPortraitHeight;
	
	private AttachmentPoint unitDecalAttachmentPoint;
	private double unitDecalWidth;
	private double unitDecalHeight;

	private AttachmentPoint unitDamageAttachmentPoint;
	private AttachmentPoint unitDamageValueAttachmentPoint;
	private double unitDamageWidth;
	private double unitDamageHeight;
	
	private AttachmentPoint unitHealthAttachmentPoint;
	private AttachmentPoint unitHealthValueAttachmentPoint;
	private double unitHealthWidth;
	private double unitHealthHeight;

	/**
	 * Leaves every reference field null, including decalImages, which stays null rather than an
	 * empty array, and every double at 0.0.
	 */
	protected CardArtTemplate() {}
	
	/**
	 * Copies each argument into the field of the same name without checks, so null points and zero
	 * or negative sizes are stored as given. Most arguments share a type, so a misordered call
	 * still compiles; for example, passing costHeight where costWidth goes silently swaps the two.
	 */
	public CardArtTemplate(
			String id,
			
			String templateImageFile,
			
			AttachmentPoint nameAttachmentPoint,
			
			AttachmentPoint portraitAttachmentPoint,
			double portraitWidth,
			double portraitHeight,
			
			AttachmentPoint descriptionAttachmentPoint,

			AttachmentPoint tierAttachmentPoint,
			double tierWidth,
			double tierHeight,
			
			AttachmentPoint costAttachmentPoint,
			AttachmentPoint costValueAttachmentPoint,
			double costWidth,
			double costHeight,
			String costImage,
			
			AttachmentPoint manaAttachmentPoint,
			AttachmentPoint manaValueAttachmentPoint,
			double manaWidth,
			double manaHeight,
			String manaImage,
			
			AttachmentPoint decalAttachmentPoint,
			double decalWidth,
			double decalHeight,
			
			AttachmentPoint damageAttachmentPoint,
			AttachmentPoint damageValueAttachmentPoint,
			double damageWidth,
			double damageHeight,
			String damageImage,
			
			AttachmentPoint healthAttachmentPoint,
			AttachmentPoint healthValueAttachmentPoint,
			double healthWidth,
			double healthHeight,
			String healthImage,
			
			double unitPortraitWidth,
			double unitPortraitHeight,
			
			AttachmentPoint unitDecalAttachmentPoint,
			
			AttachmentPoint unitDamageAttachmentPoint,
			AttachmentPoint unitDamageValueAttachmentPoint,
			
			AttachmentPoint unitHealthAttachmentPoint,
			AttachmentPoint unitHealthValueAttachmentPoint
			)
	{
		this.id=id;
		this.templateImageFile=templateImageFile;
		this.nameAttachmentPoint=nameAttachmentPoint;
		
		this.portraitAttachmentPoint=portraitAttachmentPoint;
		this.portraitWidth=portraitWidth;
		this.portraitHeight=portraitHeight;
		
		this.descriptionAttachmentPoint=descriptionAttachmentPoint;
		
		this.tierAttachmentPoint=tierAttachmentPoint;
		this.tierWidth=tierWidth;
		this.tierHeight=tierHeight;
		
		this.costAttachmentPoint=costAttachmentPoint;
		this.costValueAttachmentPoint=costValueAttachmentPoint;
		this.costWidth=costWidth;
		this.costHeight=costHeight;
		this.costImage=costImage;
		
		this.manaAttachmentPoint=manaAttachmentPoint;
		this.manaValueAttachmentPoint=manaValueAttachmentPoint;
		this.manaWidth=manaWidth;
		this.manaHeight=manaHeight;
		this.manaImage=manaImage;
		
		this.decalAttachmentPoint=decalAttachmentPoint;
		this.decalWidth=decalWidth;
		this.decalHeight=decalHeight;
		
		// Built here rather than passed in, so its length follows Card.TYPE_NAMES at construction
		// time. With three type names the result is {null, null, null}, to be filled through
		// getDecalImages or replaced through setDecalImages.
		decalImages=new String[Card.TYPE_NAMES.length];
		
		this.damageAttachmentPoint=damageAttachmentPoint;
		this.damageValueAttachmentPoint=damageValueAttachmentPoint;
		this.damageWidth=damageWidth;
		this.damageHeight=damageHeight;
		this.damageImage=damageImage;
		
		this.healthAttachmentPoint=healthAttachmentPoint;
		this.healthValueAttachmentPoint=healthValueAttachmentPoint;
		this.healthWidth=healthWidth;
		this.healthHeight=healthHeight;
		this.healthImage=healthImage;
		
		this.unitPortraitWidth=unitPortraitWidth;
		this.unitPortraitHeight=unitPortraitHeight;
		
		this.unitDecalAttachmentPoint=unitDecalAttachmentPoint;
		
		this.unitDamageAttachmentPoint=unitDamageAttachmentPoint;
		this.unitDamageValueAttachmentPoint=unitDamageValueAttachmentPoint;
		
		this.unitHealthAttachmentPoint=unitHealthAttachmentPoint;
		this.unitHealthValueAttachmentPoint=unitHealthValueAttachmentPoint;
	}
	
	/**
	 * Implements the Asset id lookup. Returns the value given to the full constructor, or null for
	 * an instance made with the no-argument constructor.
	 */
	@Override
	public String getId()
	{
		return id;
	}

	public String getTemplateImageFile() 
	{ 
		return templateImageFile; 
	}
	
	/**
	 * Like every setter in this class, it stores the argument as is with no validation.
	 */
	public void setTemplateImageFile(String templateImageFile)
	{
		this.templateImageFile=templateImageFile;
	}

	public AttachmentPoint getNameAttachmentPoint() 
	{ 
		return nameAttachmentPoint; 
	}

	public void setNameAttachmentPoint(AttachmentPoint nameAttachmentPoint) 
	{ 
		this.nameAttachmentPoint=nameAttachmentPoint; 
	}

	public AttachmentPoint getPortraitAttachmentPoint() 
	{ 
		return portraitAttachmentPoint; 
	}

	public void setPortraitAttachmentPoint(AttachmentPoint portraitAttachmentPoint) 
	{ 
		this.portraitAttachmentPoint=portraitAttachmentPoint; 
	}

	public double getPortraitWidth() 
	{ 
		return portraitWidth; 
	}

	public void setPortraitWidth(double portraitWidth) 
	{ 
		this.portraitWidth=portraitWidth; 
	}

	public double getPortraitHeight() 
	{ 
		return portraitHeight; 
	}

	public void setPortraitHeight(double portraitHeight) 
	{ 
		this.portraitHeight=portraitHeight; 
	}

	public AttachmentPoint getDescriptionAttachmentPoint() 
	{ 
		return descriptionAttachmentPoint; 
	}

	public void setDescriptionAttachmentPoint(AttachmentPoint descriptionAttachmentPoint) 
	{ 
		this.descriptionAttachmentPoint=descriptionAttachmentPoint; 
	}

	public AttachmentPoint getTierAttachmentPoint() 
	{ 
		return tierAttachmentPoint; 
	}

	public void setTierAttachmentPoint(AttachmentPoint tierAttachmentPoint) 
	{ 
		this.tierAttachmentPoint=tierAttachmentPoint; 
	}

	public double getTierWidth() 
	{ 
		return tierWidth; 
	}

	public void setTierWidth(double tierWidth) 
	{ 
		this.tierWidth=tierWidth; 
	}

	public double getTierHeight() 
	{ 
		return tierHeight; 
	}

	public void setTierHeight(double tierHeight) 
	{ 
		this.tierHeight=tierHeight; 
	}

	public AttachmentPoint getCostAttachmentPoint() 
	{ 
		return costAttachmentPoint; 
	}

	public void setCostAttachmentPoint(AttachmentPoint costAttachmentPoint) 
	{ 
		this.costAttachmentPoint=costAttachmentPoint; 
	}

	public double getCostWidth() 
	{ 
		return costWidth; 
	}

	public void setCostWidth(double costWidth) 
	{ 
		this.costWidth=costWidth; 
	}

	public double getCostHeight() 
	{ 
		return costHeight; 
	}

	public void setCostHeight(double costHeight) 
	{ 
		this.costHeight=costHeight; 
	}
	
	public String getCostImage()
	{
		return costImage;
	}
	
	public void setCostImage(String costImage)
	{
		this.costImage=costImage;
	}

	public AttachmentPoint getManaAttachmentPoint() 
	{ 
		return manaAttachmentPoint; 
	}

	public void setManaAttachmentPoint(AttachmentPoint manaAttachmentPoint) 
	{ 
		this.manaAttachmentPoint=manaAttachmentPoint; 
	}

	public AttachmentPoint getManaValueAttachmentPoint() 
	{ 
		return manaValueAttachmentPoint; 
	}

	public void setManaValueAttachmentPoint(AttachmentPoint manaValueAttachmentPoint) 
	{ 
		this.manaValueAttachmentPoint=manaValueAttachmentPoint; 
	}

	public double getManaWidth() 
	{ 
		return manaWidth; 
	}

	public void setManaWidth(double manaWidth) 
	{ 
		this.manaWidth=manaWidth; 
	}

	public double getManaHeight()
	{ 
		return manaHeight; 
	}

	public void setManaHeight(double manaHeight) 
	{ 
		this.manaHeight=manaHeight; 
	}
	
	public String getManaImage() 
	{ 
		return manaImage; 
	}
	
	public void setManaImage(String manaImage)
	{
		this.manaImage=manaImage;
	}

	public AttachmentPoint getDamageAttachmentPoint() 
	{ 
		return damageAttachmentPoint;  
	}
	
	public void setDamageAttachmentPoint(AttachmentPoint damageAttachmentPoint)
	{
		this.damageAttachmentPoint=damageAttachmentPoint;
	}
	
	public double getDamageWidth()
	{
		return damageWidth;
	}
	
	public void setDamageWidth(double damageWidth)
	{
		this.damageWidth=damageWidth;
	}

	public double getDamageHeight()
	{
		return damageHeight;
	}
	
	public void setDamageHeight(double damageHeight)
	{
		this.damageHeight=damageHeight;
	}
	
	public String getDamageImage()
	{
		return damageImage;
	}
	
	public void setDamageImage(String damageImage)
	{
		this.damageImage=damageImage;
	}
	
	public AttachmentPoint getHealthAttachmentPoint() 
	{ 
		return healthAttachmentPoint; 
	}
	
	public void setHealthAttachmentPoint(AttachmentPoint healthAttachmentPoint)
	{
		this.healthAttachmentPoint=healthAttachmentPoint;
	}
	
	public double getHealthWidth()
	{
		return healthWidth;
	}
	
	public void setHealthWidth(double healthWidth)
	{
		this.healthWidth=healthWidth;
	}

	public double getHealthHeight() 
	{ 
		return healthHeight; 
	}

	public void setHealthHeight(double healthHeight)
	{ 
		this.healthHeight=healthHeight; 
	}
	
	public String getHealthImage()
	{
		return healthImage;
	}
	
	public void setHealthImage(String healthImage)
	{
		this.healthImage=healthImage;
	}

	public AttachmentPoint getDecalAttachmentPoint()
	{ 
		return decalAttachmentPoint; 
	}
	
	public void setDecalAttachmentPoint(AttachmentPoint decalAttachmentPoint)
	{
		this.decalAttachmentPoint=decalAttachmentPoint;
	}
	
	public double getDecalWidth()
	{
		return decalWidth;
	}
	
	public void setDecalWidth(double decalWidth)
	{
		this.decalWidth=decalWidth;
	}

	public double getDecalHeight() 
	{ 
		return decalHeight; 
	}

	public void setDecalHeight(double decalHeight)
	{ 
		this.decalHeight=decalHeight; 
	}
	
	/**
	 * Returns the stored array itself, not a copy, so writing an element of the result changes
	 * this template's decal image for that index.
	 */
	public String[] getDecalImages()
	{
		return decalImages;
	}
	
	/**
	 * Replaces the whole array reference. The new array's length is not compared with
	 * Card.TYPE_NAMES here, so a shorter array leaves some type indexes without a slot.
	 */
	public void setDecalImages(String[] decalImages)
	{
		this.decalImages=decalImages;
	}

	/**
	 * The value points for cost, damage and health are read and written here, apart from their
	 * other accessors; mana's pair sits with the other mana accessors.
	 */
	public AttachmentPoint getCostValueAttachmentPoint() 
	{ 
		return costValueAttachmentPoint; 
	}

	public void setCostValueAttachmentPoint(AttachmentPoint costValueAttachmentPoint) 
	{ 
		this.costValueAttachmentPoint=costValueAttachmentPoint; 
	}
	
	public AttachmentPoint getDamageValueAttachmentPoint() 
	{ 
		return damageValueAttachmentPoint; 
	}
	
	public void setDamageValueAttachmentPoint(AttachmentPoint damageValueAttachmentPoint) 
	{ 
		this.damageValueAttachmentPoint=damageValueAttachmentPoint; 
	}
	
	public AttachmentPoint getHealthValueAttachmentPoint() 
	{ 
		return healthValueAttachmentPoint; 
	}
	
	public void setHealthValueAttachmentPoint(AttachmentPoint healthValueAttachmentPoint) 
	{ 
		this.healthValueAttachmentPoint=healthValueAttachmentPoint; 
	}
	
	public double getUnitPortraitWidth()
	{
		return unitPortraitWidth;
	}
	
	public void setUnitPortraitWidth(double unitPortraitWidth)
	{
		this.unitPortraitWidth=unitPortraitWidth;
	}
	
	public double getUnitPortraitHeight()
	{
		return unitPortraitHeight;
	}
	
	public void setUnitPortraitHeight(double unitPortraitHeight)
	{
		this.unitPortraitHeight=unitPortraitHeight;
	}
	
	public AttachmentPoint getUnitDecalAttachmentPoint()
	{
		return unitDecalAttachmentPoint;
	}
	
	public void setUnitDecalAttachmentPoint(AttachmentPoint unitDecalAttachmentPoint)
	{
		this.unitDecalAttachmentPoint=unitDecalAttachmentPoint;
	}
	
	public AttachmentPoint getUnitDamageAttachmentPoint()
	{
		return unitDamageAttachmentPoint;
	}
	
	public void setUnitDamageAttachmentPoint(AttachmentPoint unitDamageAttachmentPoint)
	{
		this.unitDamageAttachmentPoint=unitDamageAttachmentPoint;
	}
	
	public AttachmentPoint getUnitDamageValueAttachmentPoint()
	{
		return unitDamageValueAttachmentPoint;
	}

	public void setUnitDamageValueAttachmentPoint(AttachmentPoint unitDamageValueAttachmentPoint) 
	{
		this.unitDamageValueAttachmentPoint=unitDamageValueAttachmentPoint;
	}
	
	public AttachmentPoint getUnitHealthAttachmentPoint()
	{
		return unitHealthAttachmentPoint;
	}
	
	public void setUnitHealthAttachmentPoint(AttachmentPoint unitHealthAttachmentPoint)
	{
		this.unitHealthAttachmentPoint=unitHealthAttachmentPoint;
	}
	
	public AttachmentPoint getUnitHealthValueAttachmentPoint()
	{
		return unitHealthValueAttachmentPoint;
	}

	public void setUnitHealthValueAttachmentPoint(AttachmentPoint unitHealthValueAttachmentPoint) 
	{
		this.unitHealthValueAttachmentPoint=unitHealthValueAttachmentPoint;
	}
	
	/**
	 * These six unit size setters are the only way to give those sizes a non-zero value, since the
	 * full constructor does not take them.
	 */
	public double getUnitDecalWidth()
	{
		return unitDecalWidth;
	}
	
	public void setUnitDecalWidth(double unitDecalWidth)
	{
		this.unitDecalWidth=unitDecalWidth;
	}

	public double getUnitDecalHeight()
	{
		return unitDecalHeight;
	}
	
	public void setUnitDecalHeight(double unitDecalHeight)
	{
		this.unitDecalHeight=unitDecalHeight;
	}

	public double getUnitDamageWidth() 
	{
		return unitDamageWidth;
	}

	public void setUnitDamageWidth(double unitDamageWidth) 
	{
		this.unitDamageWidth=unitDamageWidth;
	}

	public double getUnitDamageHeight() 
	{
		return unitDamageHeight;
	}

	public void setUnitDamageHeight(double unitDamageHeight) 
	{
		this.unitDamageHeight=unitDamageHeight;
	}

	public double getUnitHealthWidth() 
	{
		return unitHealthWidth;
	}

	public void setUnitHealthWidth(double unitHealthWidth) 
	{
		this.unitHealthWidth=unitHealthWidth;
	}

	public double getUnitHealthHeight()
	{
		return unitHealthHeight;
	}

	public void setUnitHealthHeight(double unitHealthHeight) 
	{
		this.unitHealthHeight=unitHealthHeight;
	}
}
