/*
 * Drives a file-backed store of string entities that files each entity under its region's folder
 * and keeps an index over them. Region maps a category's name to the entity's folder and, as a
 * directory filter, admits only the folder whose safe name matches a criteria's name. Each test
 * starts from a fresh temporary folder. It then checks reads, listing by filter and by index
 * range, culling, and deleting a whole location. It also checks the entity count the store keeps
 * as a file name under folder c, and that a walk's callback can stop the walk.
 */
package com.jalrilin.infinity.storage.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.jalrilin.infinity.storage.StorageEntityNotFoundException;
import com.jalrilin.infinity.storage.file.FileStorageService.Filter;
import com.jalrilin.infinity.storage.file.FileStorageService.Location;
import com.jalrilin.infinity.storage.file.feature.Indexing;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Entities stored in one folder a region, indexed, then read, listed by index, filtered, deleted
 * and culled.
 */
public class FileStorageServiceTest
{
	/**
	 * A feature that files each entity under the folder of its region.
	 */
	static class Region extends FileStorageService.LocationFeature<Region.In,Region.Only>
	{
		/**
		 * The category whose name becomes the entity's path below the storage folder, so a name
		 * with a slash such as EU/FR nests one region folder inside another.
		 */
		static class In extends FileStorageService.Category
		{
			final String name;
			
			In(String name)
			{
				this.name = name;
			}
			
			@Override
			protected String getFeatureType()
			{
				return Region.class.getName();
			}
		}
		
		/**
		 * The criteria matched against region folders; it holds no per-walk state, so reset has
		 * nothing to clear.
		 */
		static class Only extends FileStorageService.Criteria
		{
			final String name;
			
			Only(String name)
			{
				this.name = name;
			}
			
			@Override
			protected String getFeatureType()
			{
				return Region.class.getName();
			}
			
			@Override
			protected void reset()
			{
			}
		}
		
		@Override
		protected String getEntityPath(In category)
		{
			return category.name;
		}
		
		@Override
		protected int getEntityPathDepth()
		{
			// Region folders sit one level below the storage folder.
			return 1;
		}
		
		@Override
		protected boolean includeDirectory(FileStorageService.FileNamePolicy policy,String name,int depth,Only criteria)
		{
			// Folder names on disk are safe names, so the criteria's name goes through the same
			// policy before the comparison; comparing the raw name would miss any region whose
			// name the policy changes.
			return name.equals(policy.getSafeFileName(criteria.name));
		}
	}
	
	@Test
	public void indexedEntitiesAreStoredListedAndCulled() throws Exception
	{
		File folder = Files.createTempDirectory("storage").toFile();
		FileStorageService<String> storage = new FileStorageService<>(folder.getPath(),Indexing.manager(),new Region());
		Location eu = Location.at(new Region.In("EU"));
		Location us = Location.at(new Region.In("US"));
		
		for(String id : new String[] { "ann","bob","cat","dan" })
		{
			storage.modify(eu,id,"card of " + id);
		}
		
		storage.modify(us,"xia","card of xia");
		// Writing under Cat replaces the card stored as cat: the test expects ids that differ only
		// in case to address one entity.
		storage.modify(eu,"Cat","new card of cat");
		
		assertEquals("new card of cat",storage.get(eu,"cat"));
		
		storage.delete(eu,"ann");
		storage.delete(eu,"bob");
		// With ann and bob gone, eve is expected first in the listing, ahead of the older cat and
		// dan.
		storage.modify(eu,"eve","card of eve");
		
		assertEquals(List.of("eve","cat","dan"),storage.getFilteredIds(Filter.with(new Region.Only("EU"))));
		// The index constraint narrows the region's ids to cat alone, which is second in the order
		// the line above expects.
		assertEquals(List.of("cat"),storage.getFilteredIds(Filter.with(new Region.Only("EU")).with(Indexing.constraint(1,1))));
		assertEquals(List.of("eve","cat","dan","xia"),storage.getFilteredIds(Filter.all()));
		
		// Culling at the first index position is expected to remove eve alone; cat and dan stay.
		storage.cull(Filter.with(new Region.Only("EU")).with(Indexing.constraint(0,1)));
		
		assertFalse(storage.exists(eu,"eve"));
		// Sorted because only which cards remain is checked, not the order getAll gives them in.
		assertEquals(List.of("card of dan","new card of cat"),storage.getAll(eu).stream().sorted().toList());
		
		storage.delete(us);
		
		assertEquals(List.of("cat","dan"),storage.getFilteredIds(Filter.all()));
		// The store keeps its entity count as the name of the file in folder c; once US is gone,
		// cat and dan leave 2.
		assertEquals("2",new File(folder,"c").list()[0]);
		
		try
		{
			// Deleting a location also deletes its entities, so this read must throw rather than
			// reach fail.
			storage.get(us,"xia");
			fail();
		}
		catch(StorageEntityNotFoundException exception)
		{
			// Gone with its region.
		}
	}
	
	@Test
	public void deletingALocationTakesItsNestedFilesOffTheCount() throws Exception
	{
		File folder = Files.createTempDirectory("storage").toFile();
		FileStorageService<String> storage = new FileStorageService<>(folder.getPath(),Indexing.manager(),new Region());
		
		storage.modify(Location.at(new Region.In("EU")),"ann","card of ann");
		storage.modify(Location.at(new Region.In("EU/FR")),"bob","card of bob");
		storage.modify(Location.at(new Region.In("US")),"xia","card of xia");
		
		// Three entities in three region folders give a count of 3.
		assertEquals("3",new File(folder,"c").list()[0]);
		
		storage.delete(Location.at(new Region.In("EU")));
		
		// Deleting EU also removes bob from the nested EU/FR folder, so only xia is left and the
		// count drops by two, from 3 to 1.
		assertEquals("1",new File(folder,"c").list()[0]);
	}
	
	@Test
	public void aFilterKeepsToItsFileFilterAndAStopEndsTheWholeWalk() throws Exception
	{
		File folder = Files.createTempDirectory("storage").toFile();
		FileStorageService<String> storage = new FileStorageService<>(folder.getPath(),Indexing.manager(),new Region());
		
		storage.modify(Location.at(new Region.In("EU")),"ann","card of ann");
		storage.modify(Location.at(new Region.In("EU")),"bob","card of bob");
		storage.modify(Location.at(new Region.In("US")),"xia","card of xia");
		// A region that never held anything has nothing to delete.
		storage.delete(Location.at(new Region.In("JP")),"kim");
		
		// A filter can be a plain predicate on paths: bob's file is left out, and ann and xia
		// remain.
		assertEquals(List.of("ann","xia"),storage.getFilteredIds(Filter.with(path -> !path.getFileName().toString().equals("bob"))));
		
		List<String> seen = new ArrayList<>();
		// add returns true for the first card, so the callback returns false at once; seeing one
		// card, although both regions hold cards, shows that false ends the walk over all folders,
		// not only the current one.
		storage.iterateFiltered(Filter.all(),card -> !seen.add(card));
		
		assertEquals(1,seen.size());
	}
}

// End of File
