/*
 * Runs tasks one at a time per string reference inside this process. runWithLock fetches or
 * creates the reference's entry under a fair map lock and raises its user count. It then holds
 * that entry's fair lock while the task runs. On release the count drops, and the entry leaves the
 * map once no caller holds or waits on it, so idle references are not kept.
 */
package com.jalrilin.infinity.lock;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ServerLockService implements LockService
{

    /* The map of locks with their reference ids */
    private HashMap<String, LockInstance> locks;

    /* The lock used to synchronize updates to the lock map */
    private ReentrantLock mapLock;

    public ServerLockService()
    {

        locks = new HashMap<String, LockInstance>();
        mapLock = new ReentrantLock(true);

    }

    /**
     * add() runs while mapLock is held, so an entry returned here cannot be removed before its
     * caller locks it.
     */
    private LockInstance getLock(String reference)
    {

        mapLock.lock();

        try
        {

            LockInstance lock = locks.get(reference);

            if (lock == null)
            {

                lock = new LockInstance(reference);
                locks.put(reference, lock);

            }

            lock.add();

            return lock;

        }
        finally
        {

            mapLock.unlock();

        }

    }

    @Override
    public void runWithLock(String reference, LockedTask task)
        throws Throwable
    {

        LockInstance lock = getLock(reference);

        // Blocks only while another caller holds the same reference; a nested call on the same
        // thread re-enters the lock and raises the count again.
        lock.lock();

        try
        {

            task.run();

        }
        finally
        {

            // Runs even if the task throws, so the count and lock are always released before the
            // exception propagates.
            lock.unlock();

        }

    }

    private class LockInstance
    {

        private String id;
        private ReentrantLock instanceLock;
        private ReentrantLock counterLock;
        /**
         * Callers that got this entry from getLock and have not yet unlocked; zero means the entry
         * may leave the map.
         */
        private int count;

        public LockInstance(String id)
        {

            this.id = id;

            this.instanceLock = new ReentrantLock(true);
            this.counterLock = new ReentrantLock(true);

            this.count = 0;

        }

        public void add()
        {

            counterLock.lock();

            try
            {

                count++;

            }
            finally
            {

                counterLock.unlock();

            }

        }

        public void lock()
        {

            instanceLock.lock();

        }

        public void unlock()
        {

            try
            {

                counterLock.lock();

                try
                {

                    count--;

                }
                finally
                {

                    counterLock.unlock();

                }

            }
            finally
            {

                instanceLock.unlock();

            }

            // The entry is removed only if it is still this instance and nobody registered after
            // the decrement; getLock raises the count under this same map lock.
            mapLock.lock();

            try
            {

                if (count == 0)
                {

                    locks.remove(id, this);

                }

            }
            finally
            {

                mapLock.unlock();

            }

        }

    }

}
