package com.jalrilin.infinity.lock;

/**
 * This interface describes a generic lock service for locking by a reference id.
 * 
 */
public interface LockService
{

    /**
     * Execute code synchronously with a lock with the given reference. The same
     * reference should not be used across different subsystems as in a remote
     * networked environment it may not be unique. Subsystems should provide a
     * namespace for their lock ids.
     * 
     * @param reference the reference to which a lock will be synchronized
     * @param task the code to execute internally with the lock
     */
    public abstract void runWithLock(String reference, LockedTask task)
        throws Throwable;

    /**
     * This interface represents a task which can be run with a lock obtained
     * from this lock service.
     * 
     */
    public static interface LockedTask
    {

        /**
         * Runs while the lock for the reference is held. It may throw any Throwable, which
         * runWithLock also declares, so callers must handle Throwable.
         */
        public abstract void run()
            throws Throwable;

    }

}
