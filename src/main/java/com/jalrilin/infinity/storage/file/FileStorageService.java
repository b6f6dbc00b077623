/*
 * Stores each serializable entity as one file under a root directory, with the subdirectory path
 * built from an ordered chain of location features, each of which turns its category into path
 * segments. Reads, existence checks, saves, links and deletes resolve a Location to a directory
 * through getPath and the location manager, then name the file after the sanitized id. Saves write
 * a ".tmp" sibling and copy it over the target while holding a per-path interned-string monitor
 * and the read side of the pruning lock. Deletes prune empty directories upward while holding the
 * write side. Filtered queries walk the tree one feature at a time, and shutdown refuses new
 * writes and waits on a counter of writes in flight.
 */
package com.jalrilin.infinity.storage.file;

import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.storage.StorageEntityNotFoundException;
import com.jalrilin.infinity.storage.StorageService;
import com.jalrilin.infinity.storage.StorageServiceShutdownException;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileStorageService<T extends Serializable> implements StorageService<FileStorageService.Location, FileStorageService.Filter, T>
{
	/**
	 * Joins path pieces and also splits each feature's entity path into segments, so a feature
	 * returning "ab/cd" produces two directory levels.
	 */
	public static final String FILE_SEPARATOR = "/";
	/**
	 * Saves write the entity to the target name plus this suffix first; listings skip such names,
	 * and BasicFileOperations.read falls back to them when the target is truncated.
	 */
	private static final String TMP_EXTENSION = ".tmp";

	/**
	 * Accepts any path whose name does not end in ".tmp". It is used for plain listings and
	 * emptiness checks, and as the first stage of every Filter's file filter, so temp files never
	 * count as entities and never keep a directory from being pruned.
	 */
	private static DirectoryStream.Filter<Path> FILTER_TEMP_OMISSION = new DirectoryStream.Filter<Path>()
	{

		@Override
		public boolean accept(Path path) throws IOException
		{
			return !path.getFileName().toString().endsWith(TMP_EXTENSION);
		}
	};

	/**
	 * Root directory. ensurePath and checkDirectoryEmptiness stop at it, so nothing at or above it
	 * is created or pruned by those walks.
	 */
	private String parentPath;
	/**
	 * Keyed by feature class name; insertion order is constructor order, which getPath uses to
	 * order directory levels.
	 */
	private LinkedHashMap<String, LocationFeature<?, ?>> featureMap;
	/**
	 * Same features in the same order, indexed by position during filtered traversal.
	 */
	private List<LocationFeature<?, ?>> features;
	/**
	 * Volatile so that a flag set by shutdown on one thread is seen by writers that check it
	 * inside their per-file monitors.
	 */
	private volatile boolean terminated;
	/**
	 * Number of deletes, saves and links in progress, which shutdown polls; each writer increments
	 * it after its terminated check and decrements it in a finally block.
	 */
	private AtomicInteger writes;
	// Saves hold the read side from creating their directory until their file is written; pruning
	// holds the write side, so it never removes a directory that a save is about to write into.
	private final ReentrantReadWriteLock pruning = new ReentrantReadWriteLock();
	/**
	 * Maps between location paths built from features and entry paths where files actually live;
	 * the default maps each path to itself.
	 */
	private LocationManager<?> locationManager;
	private FileNamePolicy fileNamePolicy;
	private FileOperations fileOperations;

	/**
	 * Initialize a new file storage service that uses default implementations of FileNamePolicy and FileOperations.
	 * 
	 * @param parentPath
	 *            The path in which entities will be saved. For example: /var/data/accounts
	 * @param features
	 *            A list of features to use for organizing directories. These can be re-organized to change the directory structure if necessary. Each
	 *            feature type may only be given once.
	 * @throws Exception
	 *             An error occurred.
	 */

	public FileStorageService(String parentPath, LocationFeature<?, ?>... features) throws Exception
	{
		// The default manager returns paths unchanged, ignores constraints and has empty create
		// and delete hooks.
		this(parentPath, new BasicLocationManager(), features);
	}

	/**
	 * Initialize a new file storage service that uses default implementations of FileNamePolicy and FileOperations.
	 * 
	 * @param parentPath
	 *            The path in which entities will be saved. For example: /var/data/accounts
	 * @param locationManager
	 *            The location manager that maps location paths to entry paths.
	 * @param features
	 *            A list of features to use for organizing directories. These can be re-organized to change the directory structure if necessary. Each
	 *            feature type may only be given once.
	 * @throws Exception
	 *             An error occurred.
	 */

	public FileStorageService(String parentPath, LocationManager<?> locationManager, LocationFeature<?, ?>... features) throws Exception
	{
		this.parentPath = parentPath;
		this.featureMap = new LinkedHashMap<>();
		// Copied into a mutable list, so later changes to the caller's array do not affect
		// traversal order.
		this.features = new ArrayList<>(Arrays.asList(features));

		for (LocationFeature<?, ?> feature : features)
		{
			String className = feature.getClass().getName();

			// Duplicates are detected by class name, so two differently configured instances of
			// the same feature class are still rejected.
			if (featureMap.containsKey(feature.getClass().getName()))
			{
				throw new Exception("Feature " + className + " has been specified more than once. Each feature type can only be specified once.");
			}
			else
			{
				this.featureMap.put(className, feature);
			}
		}

		this.terminated = false;
		this.writes = new AtomicInteger(0);
		this.locationManager = locationManager;
		// These overridable factories run during construction, before any subclass field
		// initializers, so overrides must not rely on subclass state.
		this.fileNamePolicy = createFileNamePolicy();
		this.fileOperations = createFileOperations();

		/* Make sure the parent path and its entry path exist. */

		new File(parentPath).mkdirs();
		// With an empty location path the manager yields the root's entry path; passing false
		// means no onFileCreated hook fires for these directories.
		ensurePath(locationManager.getEntryPathForLocationPath(new File(parentPath), parentPath, "").getAbsolutePath(), false);
	}

	/**
	 * This method can optionally be overridden to provide a custom implementation of the FileNamePolicy interface.
	 * 
	 * @return A FileNamePolicy instance.
	 */

	protected FileNamePolicy createFileNamePolicy()
	{
		return new BasicFileNamePolicy();
	}

	/**
	 * This method can optionally be overridden to provide a custom implementation of FileOperations.
	 * 
	 * @return A FileOperations instance.
	 */

	protected FileOperations createFileOperations()
	{
		return new BasicFileOperations();
	}

	/**
	 * The cast is unchecked and simply adopts the caller's type parameters. An exception is thrown
	 * when no feature with that class name was configured.
	 */
	private <CA extends Category, CR extends Criteria> LocationFeature<CA, CR> getFeature(String featureType) throws Exception
	{
		LocationFeature<CA, CR> feature = (LocationFeature<CA, CR>) featureMap.get(featureType);

		if (feature == null)
		{
			throw new Exception("No feature of type " + featureType + " exists for this file storage service.");
		}

		return feature;
	}

	/**
	 * The category's getFeatureType must equal its feature's class name, or the lookup fails here.
	 */
	private <C extends Category> String getEntityPath(C category) throws Exception
	{
		return getFeature(category.getFeatureType()).getEntityPath(category);
	}

	/**
	 * Visits features in configured order and appends each sanitized segment followed by "/". For
	 * example, feature A yielding "ab/cd" and feature B yielding "Europe West" give
	 * "ab/cd/europe_west/". Categories for features that are not configured are ignored, and a
	 * missing category for any configured feature throws.
	 */
	private File getPath(Location location) throws Exception
	{
		String locationPath = "";
		Category category;
		String[] entityPathSegments;

		for (String featureType : featureMap.keySet())
		{
			category = location.getCategory(featureType);

			if (category == null)
			{
				throw new Exception("No category was specified for feature " + featureType + ".");
			}

			entityPathSegments = getEntityPath(category).split(FILE_SEPARATOR);

			for (String entityPathSegment : entityPathSegments)
			{
				locationPath += fileNamePolicy.getSafeFileName(entityPathSegment) + FILE_SEPARATOR;
			}
		}

		// locationPath already ends in a separator; the manager may redirect the location
		// directory to a different entry directory.
		return locationManager.getEntryPathForLocationPath(new File(parentPath + FILE_SEPARATOR + locationPath), parentPath, locationPath);
	}

	/**
	 * Every read, save and delete of a path locks the same interned string, so within this JVM
	 * they run one at a time per file. Interned strings are shared process-wide, so any other code
	 * that locks an equal string also contends here.
	 */
	private T readEntity(File file) throws Exception
	{
		synchronized (file.getAbsolutePath().intern())
		{
			return fileOperations.read(file);
		}
	}

	private void deleteEntity(File file) throws Exception
	{
		synchronized (file.getAbsolutePath().intern())
		{
			// Checked inside the monitor so that the counter increment below happens only for
			// writes that are allowed to start.
			if (terminated)
			{
				throw new StorageServiceShutdownException();
			}

			// Incremented before the file work and decremented in finally, so shutdown's count
			// stays correct even if the delete throws.
			writes.incrementAndGet();

			try
			{
				// An already missing file triggers neither a delete nor the onFileDeleted hook.
				if (file.exists())
				{
					fileOperations.delete(file);
					locationManager.onFileDeleted(fileOperations, file);
				}
			}
			finally
			{
				writes.decrementAndGet();
			}
		}

		// Runs outside the entity's lock, and also when the file was already missing, pruning empty
		// directories up to parentPath.
		pruning.writeLock().lock();

		try
		{
			// Starts from the entity's own directory and walks upward one level per empty
			// directory.
			checkDirectoryEmptiness(file.getParentFile());
		}
		finally
		{
			pruning.writeLock().unlock();
		}
	}

	/**
	 * Counts entries other than ".tmp" files. When there are none, it maps the directory to its
	 * location path, deletes that path recursively (which also removes leftover temp files), and
	 * repeats with the location's parent. For example, deleting the last file in root/ab/cd
	 * removes cd, then ab if ab is now empty, and stops at root.
	 */
	private void checkDirectoryEmptiness(File directory) throws Exception
	{
		/* If we've hit the top, or the directory was never created, then exit now. */

		if (!directory.exists() || directory.getAbsolutePath().equals(new File(parentPath).getAbsolutePath()))
		{
			return;
		}

		/* Check if the directory is empty. */

		DirectoryStream<Path> files = Files.newDirectoryStream(directory.toPath(), FILTER_TEMP_OMISSION);
		Iterator<Path> filesIterator;
		int fileCount = 0;

		try
		{
			filesIterator = files.iterator();

			while (filesIterator.hasNext())
			{
				fileCount++;
				filesIterator.next();
			}
		}
		finally
		{
			files.close();
		}

		/* If the directory is empty then we'll delete it and then we check again with the parent directory. */

		if (fileCount == 0)
		{
			// With the default manager this is the same directory; a custom manager may point it
			// at a different location directory.
			File delete = locationManager.getLocationPathForEntryPath(directory);
			File parentDirectory = delete.getParentFile();
			fileOperations.delete(delete);

			checkDirectoryEmptiness(parentDirectory);
		}
	}

	/**
	 * Lists only the immediate entries of the resolved directory, skipping ".tmp" names; a missing
	 * directory produces no callbacks.
	 */
	private void iterateEntities(Location location, FileIterationHandler iterationHandler) throws Exception
	{
		iterateEntities(getPath(location), iterationHandler);
	}

	private void iterateEntities(File path, FileIterationHandler iterationHandler) throws Exception
	{
		locationManager.iterateFiles(path, FILTER_TEMP_OMISSION, iterationHandler);
	}

	private void iterateEntities(Filter filter, FileIterationHandler iterationHandler) throws Exception
	{
		// Resetting first lets stateful criteria and constraints start fresh when one Filter
		// object is reused across queries.
		filter.reset();
		iterateEntityDirectories(filter, new File(parentPath), 0, iterationHandler);
	}

	/**
	 * Once every feature has consumed its directory levels, the current directory is treated as an
	 * entity directory.
	 */
	private boolean iterateEntityDirectories(Filter filter, File path, int featureIndex, FileIterationHandler iterationHandler) throws Exception
	{
		if (featureIndex < features.size())
		{
			return iterateEntityDirectories(filter, path, featureIndex, features.get(featureIndex), 0, iterationHandler);
		}
			/* All features have been traversed, so this directory holds the entity files. */
			return iterateEntityFiles(locationManager, path, filter, iterationHandler);

	}

	private <C extends Constraint> boolean iterateEntityFiles(LocationManager<C> locationManager, File path, Filter filter, FileIterationHandler iterationHandler)
			throws Exception
	{
		/* Iterate the files in this directory. */
		C constraint = filter.hasConstraint() ? filter.<C> getConstraint() : null;

		return locationManager.iterateEntityFiles(path, filter.getFileFilter(), constraint, iterationHandler);
	}

	/**
	 * Each feature occupies getEntityPathDepth directory levels, and filterDepth counts how many
	 * of those levels have been consumed so far. For example, with a depth of 2 the recursion goes
	 * 0, 1, 2 and then moves on to the next feature at depth 0; a depth-0 feature is skipped
	 * immediately.
	 */
	private <C extends Criteria> boolean iterateEntityDirectories(Filter filter, File path, int featureIndex, LocationFeature<?, C> feature, int filterDepth,
			FileIterationHandler iterationHandler) throws Exception
	{
		/* Stop iterating when we hit the full search depth for this feature. */
		if (filterDepth == feature.getEntityPathDepth())
		{
			return iterateEntityDirectories(filter, path, featureIndex + 1, iterationHandler);
		}

		/* Iterate subdirectories and recursively call if necessary. */
		final C criteria = filter.getCriteria(feature.getClass().getName());

		/* Create a filter to use when searching for sub-directories. Let's filter out files automatically. */

		DirectoryStream.Filter<Path> directoryStreamFilter = new DirectoryStream.Filter<Path>()
		{

			@Override
			public boolean accept(Path dirPath) throws IOException
			{
				try
				{
					// includeDirectory gets the raw directory name, the level within the feature
					// and the name policy, so it can compare against sanitized values. Other
					// exceptions are wrapped because accept may only throw IOException.
					return Files.isDirectory(dirPath)
							&& (criteria == null || feature.includeDirectory(fileNamePolicy, dirPath.getFileName().toString(), filterDepth, criteria));
				}
				catch (Exception e)
				{
					throw new IOException(e);
				}
			}
		};

		// Each accepted subdirectory recurses one level deeper. A false result from a handler
		// travels back up through these returns and stops the whole traversal, as long as the
		// manager honours it.
		return locationManager.iterateEntityDirectories(path, directoryStreamFilter, filter.getConstraint(), new FileIterationHandler()
		{

			@Override
			public boolean onFile(File file) throws Exception
			{
				return iterateEntityDirectories(filter, file, featureIndex, feature, filterDepth + 1, iterationHandler);
			}
		});
	}

	/**
	 * Counts every non-temp entry directly in the location's directory.
	 */
	public int countAll(Location location) throws Exception
	{
		CountingFileIterationHandler iterationHandler = new CountingFileIterationHandler();
		iterateEntities(location, iterationHandler);
		return iterationHandler.getCount();
	}

	public int countFiltered(Filter filter) throws Exception
	{
		CountingFileIterationHandler iterationHandler = new CountingFileIterationHandler();
		iterateEntities(filter, iterationHandler);
		return iterationHandler.getCount();
	}

	/**
	 * Returns names as stored on disk, that is after getSafeFileName, so they may differ from the
	 * ids that were passed to modify.
	 */
	public List<String> getAllIds(Location location) throws Exception
	{
		ListingFileIterationHandler iterationHandler = new ListingFileIterationHandler();
		iterateEntities(location, iterationHandler);
		return iterationHandler.getList();
	}

	public List<String> getFilteredIds(Filter filter) throws Exception
	{
		ListingFileIterationHandler iterationHandler = new ListingFileIterationHandler();
		iterateEntities(filter, iterationHandler);
		return iterationHandler.getList();
	}

	/**
	 * Reads and buffers every entity in memory before returning.
	 */
	public List<T> getAll(Location location) throws Exception
	{
		BufferedIterationListener iterationListener = new BufferedIterationListener();
		iterateEntities(location, new ReadingFileIterationHandler(iterationListener));
		return iterationListener.getList();
	}

	public List<T> getFiltered(Filter filter) throws Exception
	{
		BufferedIterationListener iterationListener = new BufferedIterationListener();
		iterateEntities(filter, new ReadingFileIterationHandler(iterationListener));
		return iterationListener.getList();
	}

	/**
	 * The listener's return value is passed through; false stops the listing.
	 */
	public void iterateAllIds(Location location, IterationListener<String> listener) throws Exception
	{
		iterateEntities(location, new ListeningFileIterationHandler(listener));
	}

	public void iterateFilteredIds(Filter filter, IterationListener<String> listener) throws Exception
	{
		iterateEntities(filter, new ListeningFileIterationHandler(listener));
	}

	public void iterateAll(Location location, IterationListener<T> listener) throws Exception
	{
		iterateEntities(location, new ReadingFileIterationHandler(listener));
	}

	public void iterateFiltered(Filter filter, IterationListener<T> listener) throws Exception
	{
		iterateEntities(filter, new ReadingFileIterationHandler(listener));
	}

	/**
	 * With BasicFileOperations, a missing file surfaces as StorageEntityNotFoundException through
	 * the FileNotFoundException mapping in read.
	 */
	public T get(Location location, String id) throws StorageEntityNotFoundException, Exception
	{
		return readEntity(new File(getPath(location) + FILE_SEPARATOR + fileNamePolicy.getSafeFileName(id)));
	}

	public boolean exists(Location location, String id) throws Exception
	{
		// Takes no lock, so the answer can change as soon as it is returned.
		return new File(getPath(location) + FILE_SEPARATOR + fileNamePolicy.getSafeFileName(id)).exists();
	}

	/**
	 * Order matters: resolve the entry path, take the read side so pruning cannot remove the
	 * directory, create any missing directories, then lock the file and write it.
	 */
	public void modify(Location location, String id, T entity) throws Exception
	{
		String path = getPath(location).getAbsolutePath();

		File pathLocation = locationManager.getLocationPathForEntryPath(new File(path));

		pruning.readLock().lock();

		try
		{
			// Passing true maps each parent through the manager and fires onFileCreated for every
			// directory this call creates.
			ensurePath(pathLocation.getAbsolutePath(), true);

			File file = new File(path + FILE_SEPARATOR + fileNamePolicy.getSafeFileName(id));

			synchronized (file.getAbsolutePath().intern())
			{
				if (terminated)
				{
					throw new StorageServiceShutdownException();
				}

				// Sampled before the write, so onFileCreated fires only when the id is first
				// stored, not when it is overwritten.
				boolean fileExists = file.exists();
				writes.incrementAndGet();

				try
				{
					// If the process dies after this write, listings still skip the temp file, and
					// read can fall back to it.
					String tempFile = file.getAbsolutePath() + TMP_EXTENSION;
					fileOperations.write(tempFile, entity);
					// The copy truncates and rewrites the target under the monitor, so readEntity,
					// which takes the same monitor, never sees a half-copied file from this JVM.
					fileOperations.copyAndDelete(tempFile, file.getAbsolutePath());

					if (!fileExists)
					{
						locationManager.onFileCreated(fileOperations, file);
					}
				}
				finally
				{
					writes.decrementAndGet();
				}
			}
		}
		finally
		{
			pruning.readLock().unlock();
		}
	}

	public LinkTarget<T> getLinkTarget(Location location, String id) throws Exception, StorageEntityNotFoundException
	{
		// Existence is checked without a lock; the returned path is absolute, so it stays valid
		// whatever the caller's working directory.
		File target = new File(getPath(location).getAbsolutePath() + FILE_SEPARATOR + fileNamePolicy.getSafeFileName(id));

		if (!target.exists())
		{
			throw new StorageEntityNotFoundException();
		}

		return new LinkTarget<T>(target.getAbsolutePath());
	}

	/**
	 * Follows the same locking, directory-creation and counter order as modify, but creates a link
	 * to the target's file instead of writing a copy.
	 */
	public void link(Location location, String id, LinkTarget<T> target) throws Exception
	{
		String path = getPath(location).getAbsolutePath();

		File pathLocation = locationManager.getLocationPathForEntryPath(new File(path));

		pruning.readLock().lock();

		try
		{
			ensurePath(pathLocation.getAbsolutePath(), true);

			File file = new File(path + FILE_SEPARATOR + fileNamePolicy.getSafeFileName(id));

			synchronized (file.getAbsolutePath().intern())
			{
				if (terminated)
				{
					throw new StorageServiceShutdownException();
				}

				boolean exists = file.exists();
				writes.incrementAndGet();

				try
				{
					// Files.createLink makes file a new hard link to the target path and fails if
					// file already exists.
					fileOperations.link(file.getAbsolutePath(), target.getPath(), true);

					if (!exists)
					{
						locationManager.onFileCreated(fileOperations, file);
					}
				}
				finally
				{
					writes.decrementAndGet();
				}
			}
		}
		finally
		{
			pruning.readLock().unlock();
		}
	}

	/**
	 * Lets callers build names that match stored file names, for example to compare against ids
	 * returned by getAllIds.
	 */
	public String convertToFileName(String name)
	{
		return fileNamePolicy.getSafeFileName(name);
	}

	/**
	 * Hands the whole directory to the manager. This path does not check terminated, count writes,
	 * fire onFileDeleted or prune; the default manager removes only plain files.
	 */
	public void delete(Location location) throws Exception
	{
		File directory = getPath(location);

		if (directory.exists() && directory.isDirectory())
		{
			locationManager.deleteAllEntities(fileOperations, directory);
		}
	}

	public void delete(Location location, String id) throws Exception
	{
		deleteEntity(new File(getPath(location) + FILE_SEPARATOR + fileNamePolicy.getSafeFileName(id)));
	}

	/**
	 * Collecting every file before deleting means that deletion and directory pruning happen only
	 * after all traversal directory streams are closed.
	 */
	public void cull(Filter filter) throws Exception
	{
		final List<File> files = new ArrayList<File>();

		iterateEntities(filter, new FileIterationHandler()
		{

			@Override
			public boolean onFile(File file) throws Exception
			{
				files.add(file);
				return true;
			}
		});

		for (File file : files)
		{
			deleteEntity(file);
		}
	}

	/**
	 * Creates missing directories from the top down through recursion, stopping below the root.
	 * For example, when root/ab/cd is missing it first ensures root/ab, whose parent is root,
	 * creates ab, and then creates cd. With translation on, the onFileCreated hook fires once per
	 * level that was created.
	 */
	private void ensurePath(String path, boolean translateToLocationPaths) throws Exception
	{
		File directory = new File(path);

		/* If the directory does not exist then attempt to create it. */

		if (!directory.exists())
		{
			/* Make sure this isn't the parent path. */

			File parentDirectory = directory.getParentFile();

			// getParentFile returns null for a filesystem root, which ends the recursion there as
			// well.
			if (parentDirectory != null && !parentDirectory.getAbsolutePath().equals(new File(parentPath).getAbsolutePath()))
			{
				/* Before we attempt to create the parent make sure it exists. */

				String parentPath = null;

				if (translateToLocationPaths)
				{
					parentDirectory = locationManager.getLocationPathForEntryPath(parentDirectory);
				}

				parentPath = parentDirectory.getAbsolutePath();

				ensurePath(parentPath, translateToLocationPaths);
			}

			/* Now create this directory. Throw an exception if we're unable to do it. */

			if (!directory.mkdirs())
			{
				// Another save may have created it since the check above.
				if (!directory.isDirectory())
				{
					throw new Exception("File storage service path [" + path + "] does not exist and could not be created.");
				}
			}
			else
			{
				if (translateToLocationPaths)
				{
					// The hook fires only when this call actually created the directory, not when
					// a concurrent save created it first.
					locationManager.onFileCreated(fileOperations, directory);
				}
			}
		}
		else if (!directory.isDirectory())
		{
			throw new Exception("File storage service path [" + path + "] exists but is not a directory.");
		}
	}

	/**
	 * Setting the flag first stops new writes before waiting. The method then polls every 500 ms
	 * until no writes remain or the timeout in milliseconds has passed, and returns without error
	 * either way. For example, a timeout of 1200 allows sleeps at 0, 500 and 1000, so the wait is
	 * at most 1500 ms; a timeout of 0 does not wait.
	 */
	public void shutdown(long timeout) throws Exception
	{
		long exitTimer = 0L;
		final long exitTimerIncrement = 500L;
		terminated = true;

		while (writes.get() > 0 && exitTimer < timeout)
		{
			Thread.sleep(exitTimerIncrement);
			exitTimer += exitTimerIncrement;
		}
	}

	/**
	 * One feature's value for a Location. getFeatureType must return the feature's class name,
	 * because getPath and getFeature look it up by that key.
	 */
	public static abstract class Category
	{
		protected abstract String getFeatureType();
	}

	public static class CategoryInvalidException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public CategoryInvalidException(String message)
		{
			super(message);
		}
	}

	/**
	 * Handed to the location manager during filtered traversal and reset at the start of each
	 * traversal.
	 */
	public static abstract class Constraint
	{
		protected abstract void reset();
	}

	/**
	 * A per-feature directory filter, keyed by the same class-name rule as Category and reset
	 * before each traversal.
	 */
	public static abstract class Criteria
	{
		protected abstract String getFeatureType();

		protected abstract void reset();
	}

	/**
	 * Holds at most one category per feature type. Location.none() resolves only when no features
	 * are configured, because getPath throws for any missing category.
	 */
	public static class Location
	{
		private HashMap<String, Category> categories;

		protected Location(Category... categoryArray) throws Exception
		{
			this.categories = new HashMap<String, Category>();

			for (Category category : categoryArray)
			{
				if (categories.containsKey(category.getFeatureType()))
				{
					throw new Exception("A category for feature " + category.getFeatureType()
							+ " was specified more than once. Only 1 category per feature is permitted.");
				}
				else
				{
					this.categories.put(category.getFeatureType(), category);
				}
			}
		}

		protected Category getCategory(String featureType)
		{
			return categories.get(featureType);
		}

		public static Location at(Category... categories) throws Exception
		{
			return new Location(categories);
		}

		public static Location none() throws Exception
		{
			return new Location();
		}
	}

	/**
	 * Carries the absolute path of an existing entity file, as produced by getLinkTarget, for use
	 * by link.
	 */
	public static class LinkTarget<T extends Serializable>
	{
		private String path;

		protected LinkTarget(String path)
		{
			this.path = path;
		}

		protected String getPath()
		{
			return path;
		}
	}

	/**
	 * Mutable: with(Constraint) changes this instance and returns it, so shared filters see the
	 * change.
	 */
	public static class Filter
	{
		private Constraint constraint;
		private boolean hasConstraint;
		private DirectoryStream.Filter<Path> fileFilter;
		private HashMap<String, Criteria> criteria;

		protected Filter(Criteria... criteriaArray)
		{
			this(null, criteriaArray);
		}

		protected Filter(DirectoryStream.Filter<Path> fileFilter, Criteria... criteriaArray)
		{
			// A caller's file filter runs only after the temp-file check, so it never sees ".tmp"
			// names.
			this.fileFilter = fileFilter == null ? FILTER_TEMP_OMISSION : MultiDirectoryStreamFilter.of(Arrays.<DirectoryStream.Filter<Path>> asList(
					FILTER_TEMP_OMISSION, fileFilter));
			this.criteria = new HashMap<String, Criteria>();

			for (Criteria criteria : criteriaArray)
			{
				// A second criteria for the same feature type silently replaces the first.
				this.criteria.put(criteria.getFeatureType(), criteria);
			}
		}

		protected void reset()
		{
			for (Criteria criteria : criteria.values())
			{
				criteria.reset();
			}

			if (hasConstraint)
			{
				constraint.reset();
			}
		}

		protected DirectoryStream.Filter<Path> getFileFilter()
		{
			return fileFilter;
		}

		protected <C extends Criteria> C getCriteria(String featureType)
		{
			return (C) criteria.get(featureType);
		}

		protected <C extends Constraint> C getConstraint()
		{
			return (C) constraint;
		}

		protected boolean hasConstraint()
		{
			return hasConstraint;
		}

		public Filter with(Constraint constraint)
		{
			this.constraint = constraint;
			this.hasConstraint = true;

			return this;
		}

		public static Filter all()
		{
			return new Filter();
		}

		public static Filter with(DirectoryStream.Filter<Path> fileFilter, Criteria... criteria)
		{
			return new Filter(fileFilter, criteria);
		}

		public static Filter with(Criteria... criteria)
		{
			return new Filter(criteria);
		}
	}

	/**
	 * getEntityPath may return several segments joined by "/"; for filtered traversal to reach
	 * entity directories, getEntityPathDepth must equal that segment count.
	 */
	public static abstract class LocationFeature<T extends Category, C extends Criteria>
	{
		public static final String FILE_SEPARATOR = "/";

		protected abstract String getEntityPath(T category) throws CategoryInvalidException;

		protected abstract int getEntityPathDepth();

		protected abstract boolean includeDirectory(FileNamePolicy fileNamePolicy, String name, int depth, C criteria) throws Exception;
	}

	/**
	 * Translates between location paths built from features and entry paths where files are
	 * stored; create and delete hooks let it track changes made through the service.
	 */
	public static abstract class LocationManager<C extends Constraint>
	{
		public static final String FILE_SEPARATOR = "/";

		protected abstract File getEntryPathForLocationPath(File file, String parentPath, String locationPath) throws Exception;

		protected abstract File getLocationPathForEntryPath(File file);

		protected abstract void deleteAllEntities(FileOperations fileOperations, File parentPath) throws Exception;

		/**
		 * @return True if iteration should continue.
		 */

		protected abstract boolean iterateEntityFiles(File path, DirectoryStream.Filter<Path> fileFilter, C constraint, FileIterationHandler iterationHandler)
				throws Exception;

		/**
		 * @return True if iteration should continue.
		 */

		protected abstract boolean iterateEntityDirectories(File path, DirectoryStream.Filter<Path> fileFilter, C constraint, FileIterationHandler iterationHandler)
				throws Exception;

		/**
		 * @return True if iteration should continue.
		 */

		protected boolean iterateFiles(File path, DirectoryStream.Filter<Path> fileFilter, FileIterationHandler iterationHandler) throws Exception
		{
			/* Iterate the files in this directory. */

			if (!path.exists())
			{
				return true;
			}
			else
			{
				// Closed in finally, including when a handler returns false or throws.
				DirectoryStream<Path> fileStream = Files.newDirectoryStream(path.toPath(), fileFilter);
				File file;

				try
				{
					for (Path filePath : fileStream)
					{
						file = filePath.toFile();

						// Stops at the first false, so later files in the directory are not
						// visited.
						if (!iterationHandler.onFile(file))
						{
							return false;
						}
					}
				}
				finally
				{
					fileStream.close();
				}

				return true;
			}
		}

		protected abstract void onFileCreated(FileOperations operations, File file) throws Exception;

		protected abstract void onFileDeleted(FileOperations operations, File file) throws Exception;
	}

	/**
	 * Callback for each directory entry found during iteration.
	 */
	public static abstract class FileIterationHandler
	{
		/**
		 * @return True to continue iterating or false to stop.
		 */

		public abstract boolean onFile(File file) throws Exception;
	}

	/**
	 * Performs the raw file I/O; the service wraps these calls with its own locking and temp-file
	 * handling.
	 */
	public static abstract class FileOperations
	{
		public abstract <T extends Serializable> T read(File file) throws Exception;

		public abstract <T extends Serializable> void write(String path, T entity) throws Exception;

		public abstract void copyAndDelete(String sourcePath, String targetPath) throws Exception;

		/**
		 * The default implementation creates a hard link, or a symbolic link if hard is false.
		 */

		public abstract void link(String sourcePath, String targetPath, boolean hard) throws Exception;

		public abstract void delete(File targetPath) throws Exception;
	}

	public static interface FileNamePolicy
	{
		public String getSafeFileName(String value);
	}

	protected class BasicFileNamePolicy implements FileNamePolicy
	{
		@Override
		public String getSafeFileName(String value)
		{
			// Lowercases the value, turns whitespace runs into underscores, then drops non-word
			// characters: "Blue Whale #2" becomes "blue_whale_2". Distinct ids such as "A b" and
			// "a_b" map to the same file name.
			return value.toLowerCase().replaceAll("\\s+", "_").replaceAll("\\W+", "");
		}
	}

	protected static class BasicFileOperations extends FileOperations
	{

		@Override
		public <T extends Serializable> T read(File file) throws Exception
		{
			return read(file, true);
		}

		/**
		 * An EOFException means the file holds less than a full object, for example when a save
		 * was cut off. The first attempt falls back to the ".tmp" sibling; if that is missing too,
		 * the FileNotFoundException branch reports not-found, and a second EOF is logged and
		 * rethrown.
		 */
		private <T extends Serializable> T read(File file, boolean allowSecondTry) throws Exception
		{
			FileInputStream fileInputStream = null;
			ObjectInputStream objectInputStream = null;

			try
			{
				fileInputStream = new FileInputStream(file);
				objectInputStream = new ObjectInputStream(fileInputStream);

				// readUnshared returns a fresh object graph that shares no back-references with
				// earlier reads on this stream.
				return (T) objectInputStream.readUnshared();
			}
			catch (FileNotFoundException e)
			{
				throw new StorageEntityNotFoundException();
			}
			catch (EOFException e)
			{
				if (allowSecondTry)
				{
					/* Fall back to the temporary file once. */

					return read(new File(file.getAbsolutePath() + TMP_EXTENSION), false);
				}
				else
				{
					ServerUtils.log("File corrupted: " + file, e);
					throw e;
				}
			}
			finally
			{
				ServerUtils.close(objectInputStream);
				ServerUtils.close(fileInputStream);
			}
		}

		@Override
		public <T extends Serializable> void write(String path, T entity) throws Exception
		{
			FileOutputStream fileOutputStream = null;
			ObjectOutputStream objectOutputStream = null;

			try
			{
				File file = new File(path);
				File parentDirectory = file.getParentFile();

				// Creates missing parent directories so the temp file can be written even if the
				// directory was pruned.
				if (parentDirectory != null && !parentDirectory.exists())
				{
					parentDirectory.mkdirs();
				}

				fileOutputStream = new FileOutputStream(path);
				objectOutputStream = new ObjectOutputStream(fileOutputStream);
				objectOutputStream.writeUnshared(entity);
				objectOutputStream.flush();
			}
			catch (InterruptedIOException e)
			{
				/* Retry the write operation. */

				write(path, entity);
			}
			catch (ClosedByInterruptException e)
			{
				/* Retry the write operation. */

				write(path, entity);
			}
			finally
			{
				ServerUtils.close(objectOutputStream);
				ServerUtils.close(fileOutputStream);
			}
		}

		@Override
		public void copyAndDelete(String sourcePath, String targetPath) throws Exception
		{
			copyAndDelete(sourcePath, targetPath, true);
		}

		/**
		 * Creates the target if needed, then opens it with FileOutputStream, which truncates it,
		 * copies the source's full size from position 0, and deletes the source. Interrupt
		 * exceptions trigger one retry, and a second interrupt is rethrown.
		 */
		private void copyAndDelete(String sourcePath, String targetPath, boolean allowSecondTry) throws Exception
		{
			File source = new File(sourcePath);
			File target = new File(targetPath);

			if (!target.exists())
			{
				target.createNewFile();
			}

			FileInputStream sourceStream = null;
			FileOutputStream targetStream = null;
			FileChannel sourceChannel = null;
			FileChannel targetChannel = null;

			try
			{
				sourceStream = new FileInputStream(source);
				sourceChannel = sourceStream.getChannel();

				targetStream = new FileOutputStream(target);
				targetChannel = targetStream.getChannel();

				long size = sourceChannel.size();
				targetChannel.transferFrom(sourceChannel, 0, size);

				// The source is closed before it is deleted, since some platforms refuse to delete
				// a file that is still open.
				ServerUtils.close(sourceChannel);
				ServerUtils.close(sourceStream);
				delete(source);
			}
			catch (InterruptedIOException e)
			{
				if (allowSecondTry)
				{
					/* Retry the copy once. */

					copyAndDelete(sourcePath, targetPath, false);
				}
				else
				{
					throw e;
				}
			}
			catch (ClosedByInterruptException e)
			{
				if (allowSecondTry)
				{
					/* Retry the copy once. */

					copyAndDelete(sourcePath, targetPath, false);
				}
				else
				{
					throw e;
				}
			}
			finally
			{
				ServerUtils.close(sourceChannel);
				ServerUtils.close(sourceStream);
				ServerUtils.close(targetChannel);
				ServerUtils.close(targetStream);
			}
		}

		@Override
		public void link(String sourcePath, String targetPath, boolean hard) throws Exception
		{
			if (hard)
			{
				Files.createLink(new File(sourcePath).toPath(), new File(targetPath).toPath());
			}
			else
			{
				Files.createSymbolicLink(new File(sourcePath).toPath(), new File(targetPath).toPath());
			}
		}

		/**
		 * Deletes children first, because File.delete removes only empty directories.
		 */
		@Override
		public void delete(File target) throws Exception
		{
			if (target.isDirectory())
			{
				File[] files = target.listFiles();

				if (files != null)
				{
					for (File file : files)
					{
						delete(file);
					}
				}
			}

			target.delete();
		}
	}

	/**
	 * Accepts a path only if every filter in the list accepts it, checked in list order and
	 * stopping at the first rejection; an empty list accepts everything.
	 */
	private static class MultiDirectoryStreamFilter implements DirectoryStream.Filter<Path>
	{
		private List<DirectoryStream.Filter<Path>> list;

		protected MultiDirectoryStreamFilter(List<DirectoryStream.Filter<Path>> list)
		{
			this.list = list;
		}

		@Override
		public boolean accept(Path path) throws IOException
		{
			for (DirectoryStream.Filter<Path> filter : list)
			{
				if (!filter.accept(path))
				{
					return false;
				}
			}

			return true;
		}

		public static MultiDirectoryStreamFilter of(List<DirectoryStream.Filter<Path>> list)
		{
			return new MultiDirectoryStreamFilter(list);
		}
	}

	/**
	 * Treats location paths and entry paths as the same, ignores constraints, and does nothing on
	 * create or delete.
	 */
	private static class BasicLocationManager extends LocationManager<BasicLocationManagerConstraint>
	{

		@Override
		protected File getEntryPathForLocationPath(File path, String parentPath, String locationPath) throws Exception
		{
			return path;
		}

		@Override
		protected File getLocationPathForEntryPath(File path)
		{
			return path;
		}

		@Override
		protected void deleteAllEntities(FileOperations fileOperations, File directory) throws Exception
		{
			// Removes only plain files, leaving subdirectories; listFiles returns null for a
			// non-directory, so callers pass an existing directory.
			for (File file : directory.listFiles())
			{
				if (!file.isDirectory())
				{
					file.delete();
				}
			}
		}

		@Override
		protected boolean iterateEntityFiles(File path, DirectoryStream.Filter<Path> fileFilter, BasicLocationManagerConstraint constraint,
				FileIterationHandler iterationHandler) throws Exception
		{
			return super.iterateFiles(path, fileFilter, iterationHandler);
		}

		@Override
		protected boolean iterateEntityDirectories(File path, DirectoryStream.Filter<Path> fileFilter, BasicLocationManagerConstraint constraint,
				FileIterationHandler iterationHandler) throws Exception
		{
			return super.iterateFiles(path, fileFilter, iterationHandler);
		}

		@Override
		protected void onFileCreated(FileOperations operations, File file) throws Exception
		{
		}

		@Override
		protected void onFileDeleted(FileOperations operations, File file) throws Exception
		{
		}
	}

	private static class BasicLocationManagerConstraint extends Constraint
	{

		@Override
		protected void reset()
		{

		}
	}

	/**
	 * Keeps every entity it receives and never stops iteration.
	 */
	private class BufferedIterationListener implements IterationListener<T>
	{
		private List<T> list;

		public BufferedIterationListener()
		{
			this.list = new ArrayList<T>();
		}

		@Override
		public boolean onEntity(T entity)
		{
			list.add(entity);
			return true;
		}

		protected List<T> getList()
		{
			return list;
		}
	}

	/**
	 * Counts every entry it receives and never stops iteration.
	 */
	private class CountingFileIterationHandler extends FileIterationHandler
	{
		private int count;

		@Override
		public boolean onFile(File file) throws Exception
		{
			count++;
			return true;
		}

		protected int getCount()
		{
			return count;
		}
	}

	private class ListingFileIterationHandler extends FileIterationHandler
	{
		private List<String> list;

		public ListingFileIterationHandler()
		{
			this.list = new ArrayList<String>();
		}

		@Override
		public boolean onFile(File file) throws Exception
		{
			// Stores the on-disk, sanitized name.
			list.add(file.getName());
			return true;
		}

		protected List<String> getList()
		{
			return list;
		}
	}

	private class ListeningFileIterationHandler extends FileIterationHandler
	{
		private IterationListener<String> listener;

		protected ListeningFileIterationHandler(IterationListener<String> listener)
		{
			this.listener = listener;
		}

		@Override
		public boolean onFile(File file) throws Exception
		{
			return listener.onEntity(file.getName());
		}
	}

	private class ReadingFileIterationHandler extends FileIterationHandler
	{
		private IterationListener<T> listener;

		protected ReadingFileIterationHandler(IterationListener<T> listener)
		{
			this.listener = listener;
		}

		@Override
		public boolean onFile(File file) throws Exception
		{
			// Each file is read under its path monitor, and any read failure propagates and ends
			// the whole iteration.
			return listener.onEntity(readEntity(file));
		}
	}
}
