/*
 * Tests the shared server helpers by calling them and checking results. Each test builds its own
 * inputs: literal millisecond counts, config text handed to a TestServer, log files with set
 * modification times, or a fresh ServerLockService. The lock tests use latches and plain threads
 * to check whether a task on one reference keeps out tasks on the same or another reference.
 */
package com.jalrilin.infinity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrilin.infinity.lock.LockService;
import com.jalrilin.infinity.lock.ServerLockService;
import com.jalrilin.infinity.wildcard.Wildcards;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The helpers that servers and their jobs rest on: time strings, days, config files, log culling,
 * locks and wildcards.
 */
public class HelpersTest
{
	@Test
	public void timeStringsCountWholeUnits()
	{
		assertEquals("1 minute ",Utils.getTimeString(60000));
		assertEquals("1 hour ",Utils.getTimeString(3600000));
		// 90000000 ms is 25 hours, shown as one day and one hour.
		assertEquals("1 day 1 hour ",Utils.getTimeString(90000000));
		assertEquals("1 minute 1 second",Utils.getTimeString(61000,false,true,true));
		// One millisecond short of a minute falls back to the "< 1 minute " form.
		assertEquals("< 1 minute ",Utils.getTimeString(59999));
	}
	
	@Test
	public void namesSortByTheirNumbersEvenPastTheIntRange()
	{
		// 1700000000123 is larger than the int maximum of 2147483647, and the expected order is
		// numeric: compared as plain text, "log10" would sort before "log9".
		List<String> names = new ArrayList<>(List.of("log1700000000123","log9","log10"));
		names.sort(new AlphaFirstNumericComparator(false));
		
		assertEquals(List.of("log9","log10","log1700000000123"),names);
	}
	
	@Test
	public void dayStartsAtMidnightInTheGivenZone()
	{
		// 23:30 UTC is already the next date in a zone this far ahead of UTC, so the local day and
		// the UTC day differ.
		long time = Instant.parse("2020-01-01T23:30:00Z").toEpochMilli();
		ZoneId zone = ZoneId.of("Pacific/Kiritimati");
		
		assertEquals(Instant.ofEpochMilli(time).atZone(zone).truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli(),ServerUtils.getDay(time,TimeZone.getTimeZone(zone)));
		assertEquals(Instant.parse("2020-01-01T00:00:00Z").toEpochMilli(),ServerUtils.getDayUTC(time));
	}
	
	@Test
	public void configFileFeedsAttributesWithParents() throws Exception
	{
		TestServer server = new TestServer("# comment\n KEY = a=b \nnoequals\n=x\n");
		Attributes<String> attributes = ServerUtils.readConfigFile(server.getConfigPath() + "config.ini");
		
		// Only the first '=' splits the line, so the value keeps its inner '=' and the spaces
		// around it are trimmed.
		assertEquals("a=b",attributes.getValue("KEY"));
		assertEquals(2,attributes.getSize());
		
		Attributes<String> child = Attributes.fromPairs(new StringPair("OWN","1"));
		child.addParent(attributes);
		
		// A key the child lacks is found through its parent.
		assertEquals("a=b",child.getValue("KEY"));
		assertEquals("none",child.getValue("MISSING","none"));
		child.validate("OWN","KEY","ADMIN_KEY");
		
		try
		{
			// MISSING is in neither the child nor its parent, so validate throws with the message
			// checked below.
			child.validate("OWN","MISSING");
			fail();
		}
		catch(Exception exception)
		{
			assertEquals("Attribute key MISSING was not specified",exception.getMessage());
		}
	}
	
	@Test
	public void cullLogsKeepsTheNewestAndDeletesTheOldest() throws Throwable
	{
		TestServer server = new TestServer("LOG_CULL_THRESHOLD=2\n");
		server.loadConfiguration();
		
		for(int i = 0;i < 5;i++)
		{
			File log = new File(server.getLogPath(),i + ".log");
			log.createNewFile();
			// The times are one second apart, so file 4 is the newest and file 0 the oldest.
			log.setLastModified(1000000000000L + i * 1000L);
		}
		
		server.cullLogs();
		
		String[] left = new File(server.getLogPath()).list();
		java.util.Arrays.sort(left);
		// The list is sorted because File.list gives no fixed order; with a threshold of 2, only
		// the two newest files remain.
		assertArrayEquals(new String[] { "3.log","4.log" },left);
	}
	
	@Test
	public void locksExcludeOnlyTheSameReference() throws Throwable
	{
		ServerLockService locks = new ServerLockService();
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch second = new CountDownLatch(1);
		CountDownLatch other = new CountDownLatch(1);
		
		inThread(locks,"a",() ->
		{
			held.countDown();
			release.await();
		});
		// Waiting here makes sure the first task holds "a" before the other two threads start.
		held.await();
		inThread(locks,"a",second::countDown);
		inThread(locks,"b",other::countDown);
		
		assertTrue(other.await(5,TimeUnit.SECONDS));
		// A task on "a" that has not run after 200 ms shows it is blocked, while the task on "b"
		// already ran.
		assertFalse(second.await(200,TimeUnit.MILLISECONDS));
		release.countDown();
		assertTrue(second.await(5,TimeUnit.SECONDS));
		
		try
		{
			// The task's exception reaches the caller, and "a" can still be taken afterwards.
			locks.runWithLock("a",() ->
			{
				throw new IllegalStateException("task failed");
			});
			fail();
		}
		catch(IllegalStateException exception)
		{
			CountDownLatch after = new CountDownLatch(1);
			inThread(locks,"a",after::countDown);
			assertTrue(after.await(5,TimeUnit.SECONDS));
		}
	}
	
	@Test
	public void locksKeepOutEveryOtherCallerOfTheReference() throws Throwable
	{
		ServerLockService locks = new ServerLockService();
		int[] counter = new int[1];
		Thread[] threads = new Thread[2];
		for(int i = 0; i < threads.length; i++)
		{
			threads[i] = new Thread(() ->
			{
				for(int n = 0; n < 50000; n++)
				{
					inLock(locks,() ->
					{
						// The read, yield and write give the other thread a chance to interleave;
						// only mutual exclusion keeps all 100000 increments.
						int read = counter[0];
						Thread.yield();
						counter[0] = read + 1;
					});
				}
			});
			threads[i].start();
		}
		for(Thread thread : threads)
		{
			thread.join();
		}
		assertEquals(threads.length * 50000,counter[0]);
	}
	
	private static void inLock(ServerLockService locks,LockService.LockedTask task)
	{
		try
		{
			locks.runWithLock("account-7",task);
		}
		catch(Throwable error)
		{
			// Turns a checked failure into an error that ends the worker thread, which then leaves
			// the counter short.
			throw new AssertionError(error);
		}
	}
	
	private static void inThread(ServerLockService locks,String reference,LockService.LockedTask task)
	{
		new Thread(() ->
		{
			try
			{
				// Errors are dropped, so these tests judge only by the latches.
				locks.runWithLock(reference,task);
			}
			catch(Throwable error)
			{
			}
		}).start();
	}
	
	@Test
	public void wildcardsBecomeRegexes()
	{
		assertEquals("a\\.b.*",Wildcards.convertToRegex(" a.b* "));
		// "?" matches zero or one character here, so "file.txt" and "file1.txt" match and
		// "file12.txt" does not.
		assertTrue("file.txt".matches(Wildcards.convertToRegex("file?.txt")));
		assertTrue("file1.txt".matches(Wildcards.convertToRegex("file?.txt")));
		assertFalse("file12.txt".matches(Wildcards.convertToRegex("file?.txt")));
		assertFalse("".matches(Wildcards.convertToRegex("*")));
	}
}

// End of File
