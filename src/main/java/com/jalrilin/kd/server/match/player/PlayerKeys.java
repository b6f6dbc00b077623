/*
 * Holds a list of string keys for transfer; the list passed to the constructor is stored and
 * returned as the same reference.
 */
package com.jalrilin.kd.server.match.player;

import com.jalrilin.infinity.transfer.Transferable;

import java.util.List;

public class PlayerKeys implements Transferable
{
 private static final long serialVersionUID=1L;
 
 private List<String> keys;
 
 protected PlayerKeys()
 {
 }
 
 public PlayerKeys(List<String> keys)
 {
  this.keys=keys;
 }
 
 public List<String> getKeys()
 {
  return keys;
 }
}
