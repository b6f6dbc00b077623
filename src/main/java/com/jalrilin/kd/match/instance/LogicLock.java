package com.jalrilin.kd.match.instance;

/**
 * A simple and generic locking interface.
 */
public interface LogicLock
{

   /**
    * Acquires the lock.
    */
   public void lock();

   /**
    * Releases the lock.
    */
   public void unlock();

}
