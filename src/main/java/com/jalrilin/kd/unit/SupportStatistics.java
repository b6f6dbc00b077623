/*
 * Carries three integer values set once through the public constructor and read back only through
 * getters; the protected no-argument constructor leaves all three at zero.
 */
package com.jalrilin.kd.unit;

import com.jalrilin.infinity.transfer.Transferable;

public class SupportStatistics implements Transferable
{
 private static final long serialVersionUID=1L;
 
 private int damage;
 private int inspireBonus;
 private int forestryBonus;
 
 protected SupportStatistics()
 {
 }
 
 public SupportStatistics(int damage,int inspireBonus,int forestryBonus)
 {
  this.damage=damage;
  this.inspireBonus=inspireBonus;
  this.forestryBonus=forestryBonus;
 }
 
 public int getDamage()
 {
  return damage;
 }
 
 public int getInspireBonus()
 {
  return inspireBonus;
 }
 
 public int getForestryBonus()
 {
  return forestryBonus;
 }
}
