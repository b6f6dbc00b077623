/*
 * Bundles seven integer unit values that are set only through the full constructor and read
 * through getters, with copy producing a separate instance that holds the same seven values.
 */
package com.jalrilin.kd.unit;

import com.jalrilin.infinity.transfer.Transferable;

public class UnitStatistics implements Transferable
{
 private static final long serialVersionUID=1L;
 
 private int damage;
 private int health;
 private int chargeBonus;
 private int guardBonus;
 private int forestBonus;
 private int riverBonus;
 private int inspireBonus;
 
 /**
  * Leaves every value at zero; the seven-argument constructor is the only one shown that assigns
  * them.
  */
 protected UnitStatistics()
 {
 }
 
 public UnitStatistics(int damage,int health,int chargeBonus,int guardBonus,int forestBonus,int riverBonus,int inspireBonus)
 {
  this.damage=damage;
  this.health=health;
  this.chargeBonus=chargeBonus;
  this.guardBonus=guardBonus;
  this.forestBonus=forestBonus;
  this.riverBonus=riverBonus;
  this.inspireBonus=inspireBonus;
 }
 
 /**
  * Passes every field to the full constructor in declaration order, so a field added to the class
  * must also be added here or the copy will silently hold zero for it.
  */
 public UnitStatistics copy()
 {
  return new UnitStatistics(damage,health,chargeBonus,guardBonus,forestBonus,riverBonus,inspireBonus);
 }
 
 public int getDamage()
 {
  return damage;
 }
 
 public int getHealth()
 {
  return health;
 }
 
 public int getChargeBonus()
 {
  return chargeBonus;
 }
 
 public int getGuardBonus()
 {
  return guardBonus;
 }
 
 public int getForestBonus()
 {
  return forestBonus;
 }
 
 public int getRiverBonus()
 {
  return riverBonus;
 }
 
 public int getInspireBonus()
 {
  return inspireBonus;
 }
}
