package com.jalrilin.infinity.storage.file.feature;

import com.jalrilin.infinity.Pair;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.storage.file.FileStorageService;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * This file manager represents a file storage backend which is indexed to allow
 * fast iteration over ranges of entities. Every added entry gets a numbered
 * index link, contiguous index ranges are kept in meta files and a counter is
 * maintained per location so that ranges can be skipped without iterating them.
 * Note that this backend simply *adds* functionality to the base file backend.
 * Files will still be stored in locations.
 * 
 */
public class Indexing extends FileStorageService.LocationManager<Indexing.IndexConstraint>
{

    /**
     * Directory names inside a location: e holds the entries, i one numbered directory per index,
     * m the range files, r one file per entry holding its index, and c a single file whose name is
     * the count.
     */
    private static final String ENTITY_PATH = "e";
    private static final String INDEX_PATH = "i";
    private static final String META_PATH = "m";
    private static final String REFERENCE_PATH = "r";
    private static final String COUNT_PATH = "c";

    /**
     * Inserts an e level after the base and after every path component, e.g. base /data and
     * location /data/a/b give /data/e/a/e/b/e/. Blank components are skipped. If the base is never
     * reached, the walk stops at the file system root.
     */
    @Override
    protected File getEntryPathForLocationPath(File locationFile, String entryBasePath, String locationPath)
    {

        /* Return the entry path */
        File base = new File(locationPath);

        /* Read the dirs */
        List<String> dirs = new ArrayList<String>();

        while (base != null && !base.getAbsolutePath().equals(entryBasePath))
        {

            /* Store the value */
            dirs.add(0, base.getName());

            /* Update the parent */
            base = base.getParentFile();

        }

        /* Create the actual directory */
        String path = entryBasePath + '/' + ENTITY_PATH + '/';

        for (String d : dirs)
        {

            if (!d.trim().isEmpty())
            {

                path += d + '/' + ENTITY_PATH + '/';

            }

        }

        return new File(path);

    }

    /**
     * Strips the trailing e level, so /data/e/a/e/b/e yields /data/e/a/e/b.
     */
    @Override
    protected File getLocationPathForEntryPath(File entryPath)
    {

        return entryPath.getParentFile();

    }

    @Override
    protected boolean iterateEntityFiles(File location, DirectoryStream.Filter<Path> pathFilter, IndexConstraint constraint, FileStorageService.FileIterationHandler handler)
        throws Exception
    {

        return iterateIndexFiles(location, pathFilter, constraint, handler, true);

    }

    @Override
    protected boolean iterateEntityDirectories(File location, DirectoryStream.Filter<Path> pathFilter, IndexConstraint constraint, FileStorageService.FileIterationHandler handler)
        throws Exception
    {

        return iterateIndexFiles(location, pathFilter, constraint, handler, false);

    }
    
    /**
     * Walks entries in index order, range by range, calling the handler for each entry the filter
     * accepts. It returns false only when the handler stops or the constraint's maximum is
     * reached; true means the caller may go on. Only files, not directories, move the constraint
     * forward.
     */
    protected boolean iterateIndexFiles(File location, DirectoryStream.Filter<Path> pathFilter, IndexConstraint constraint, FileStorageService.FileIterationHandler handler, boolean iterateFiles)
        throws Exception
    {

        /* Read whether we need to skip any indexes */
        if (constraint != null && constraint.getStartIndex() > 0)
        {

            /* Check whether we can skip indexes */
            File count = new File(location.getAbsolutePath() + '/' + COUNT_PATH + '/');

            // A whole location is skipped without listing when all its counted files, nested
            // locations included, lie before the start, e.g. current 3, count 4 and start 10 move
            // current to 7.
            if (count.exists())
            {

                /* Read the count */
                int directoryCount;

                synchronized (count.getAbsolutePath().intern())
                {

                    directoryCount = Integer.parseInt(count.list()[0]);

                }

                if (constraint.getCurrentIndex() + directoryCount < constraint.getStartIndex())
                {

                    /* Increment */
                    constraint.setCurrentIndex(constraint.getCurrentIndex() + directoryCount);

                    /* Signal complete */
                    return true;

                }

            }

        }

        /* Store the directories to iterate */
        String indexPath = location.getAbsolutePath() + '/' + INDEX_PATH + '/';
        String metaPath = location.getAbsolutePath() + '/' + META_PATH + '/';

        /* Iterate over the meta files */
        int i = 0;

        // Range files are read as m/0, m/1, … up to the first missing name. Each gives an
        // ascending range of used indexes.
        while (true)
        {

            /* Read the meta file */
            File metaFile = new File(metaPath + i);

            if (!metaFile.exists())
            {

                /* We're done */
                return true;

            }

            /* Parse the meta values */
            Pair<Integer, Integer> metaValues = readMetaFile(metaFile);

            /* Determine whether we should adjust the x to correct the bounds */
            int min_x = 0;

            // Skips the indexes still before the start, at most the whole range. For example,
            // start 5, current 2 and range 0 to 9 begin at index 3 and set current to 5. Skipped
            // indexes count whether or not the filter would accept them.
            if (iterateFiles && constraint != null && constraint.getCurrentIndex() < constraint.getStartIndex())
            {

                min_x = Math.min(constraint.getStartIndex() - constraint.getCurrentIndex(), metaValues.getValue() - metaValues.getKey() + 1);

                /* Adjust the current count */
                constraint.setCurrentIndex(constraint.getCurrentIndex() + min_x);

            }

            /* Iterate the indexes */
            for (int x = metaValues.getKey() + min_x; x <= metaValues.getValue(); x++)
            {

                /* Read the path referred to by the index */
                File entityPath = new File(indexPath + x);
                // Each index directory holds the single link added by onFileCreated, named after
                // the entry. The handler gets the entry in e, so a cull deletes the entry itself.
                File[] entityFiles = entityPath.listFiles();

                if (entityFiles == null || entityFiles.length == 0)
                {

                    continue;

                }

                File entityDir = entityFiles[0];

                /* Check whether the path matches */
                if (pathFilter.accept(entityDir.toPath()))
                {

                    if (!handler.onFile(new File(location.getAbsolutePath() + '/' + ENTITY_PATH + '/' + entityDir.getName())))
                    {

                        return false;

                    }

                    /* Track the constraint */
                    if (constraint != null)
                    {

                        /* Increment the count for files only */
                        if (iterateFiles)
                        {

                            // Only accepted files advance the current index here.
                            constraint.onEntityFileTraversed();

                        }

                        /* Check whether the max has been reached */
                        if (constraint.getMaxCount() != Integer.MAX_VALUE && constraint.getCurrentIndex() >= constraint.getStartIndex() + constraint.getMaxCount())
                        {

                            // A maximum of Integer.MAX_VALUE means no limit and is excluded so
                            // start plus max cannot overflow. Otherwise iteration stops once the
                            // window is full.
                            return false;

                        }

                    }

                }

            }

            /* Increment i */
            i++;

        }

    }

    /**
     * Locks the interned path of the m directory, the same monitor taken by onFileCreated,
     * onFileDeleted and deleteAllEntities, so in this JVM a range is not read while they rewrite
     * it. The lock is reentrant, so their nested calls here do not block.
     */
    private Pair<Integer, Integer> readMetaFile(File metaFile)
        throws Exception
    {

        synchronized (metaFile.getParentFile().getAbsolutePath().intern())
        {

            /* Read the file and parse the values */
            List<String> data = Files.readAllLines(metaFile.toPath());

            /* Store the values parse */
            int min = Integer.parseInt(data.get(0));
            // A one-line file is a range of a single index, as written for a first entry.
            int max = data.size() == 1 ? min : Integer.parseInt(data.get(1));

            return Pair.create(min, max);

        }

    }

    /**
     * Gives a new entry the first free index after the leading run of contiguous ranges. It links
     * the entry from i/<index>, records the index in r/<name>, then widens or merges ranges so
     * names stay 0, 1, … without gaps.
     */
    @Override
    protected void onFileCreated(FileStorageService.FileOperations operations, File entryFile)
        throws Exception
    {

        /* Read the paths */
        File indexPath = new File(entryFile.getParentFile().getParentFile().getAbsolutePath() + '/' + INDEX_PATH + '/');
        File metaPath = new File(entryFile.getParentFile().getParentFile().getAbsolutePath() + '/' + META_PATH + '/');
        File refPath = new File(entryFile.getParentFile().getParentFile().getAbsolutePath() + '/' + REFERENCE_PATH + '/');

        /* Synchronize on the metaPath */
        synchronized (metaPath.getAbsolutePath().intern())
        {

            /* Create the directories */
            indexPath.mkdir();
            metaPath.mkdir();
            refPath.mkdir();

            // A directory entry becomes a nested location, so it gets its own e directory.
            if (entryFile.isDirectory())
            {

                File entityDir = new File(entryFile.getAbsolutePath() + '/' + ENTITY_PATH + '/');

                if (!entityDir.exists())
                {

                    /* Create the entity directory for future use */
                    entityDir.mkdir();

                }

            }

            /* Find the correct meta file next, currently we just iterate trough all */
            int i = 0;
            File metaFile = null;
            Pair<Integer, Integer> meta = null;

            /* Keep track of the previous max number */
            int lastMax = -1;
            int lastI = -1;

            int index = -1;

            // A range is accepted while it starts no later than one past the previous end; the
            // first gap gives the index. For example, ranges 0–4 and 6–9 give 5, and no range
            // files give 0.
            while (true)
            {

                /* Read the meta file */
                metaFile = new File(metaPath.getAbsolutePath() + '/' + i);

                if (!metaFile.exists())
                {

                    break;

                }

                /* Read the meta info */
                Pair<Integer, Integer> current = readMetaFile(metaFile);

                /* Check whether this meta is the index we want */
                if (current.getKey() <= lastMax + 1)
                {

                    /* This is a candidate */
                    meta = current;
                    lastMax = current.getValue();
                    lastI = i;

                    /* Increment our position */
                    i++;

                }
                else
                {

                    /* Set the index to previous */
                    index = lastMax + 1;
                    break;

                }

            }

            /* Check to see if the index was set */
            if (index == -1)
            {

                // No gap was found, so the index follows the last accepted range.
                index = lastMax + 1;

            }

            /* Create the indexPath */
            File indexFile = new File(indexPath + "/" + index);
            indexFile.mkdir();

            /* Reference the file path */
            operations.link(indexFile.getAbsolutePath() + '/' + entryFile.getName(), entryFile.getAbsolutePath(), !entryFile.isDirectory());

            /* Write the file ref */
            ServerUtils.writeLocalFile(refPath.getAbsolutePath() + '/' + entryFile.getName(), String.valueOf(index), false);

            /* The key and max used when merging with the following meta file */
            int mergeKey;
            int mergeMax;

            /* The next step is to update the meta meta file to contain an updated max value */
            if (lastI == -1)
            {

                // No leading range was accepted, so the index goes to m/0 as a new one-index
                // range; the ranges there move up one name, last first, and the merge below joins
                // m/1 when it touches.
                metaFile = new File(metaPath.getAbsolutePath() + '/' + 0);

                int o = 0;

                while (new File(metaPath.getAbsolutePath() + '/' + o).exists())
                {

                    o++;

                }

                for (; o > 0; o--)
                {

                    operations.copyAndDelete(metaPath.getAbsolutePath() + '/' + (o - 1), metaPath.getAbsolutePath() + '/' + o);

                }

                /* Write the file */
                ServerUtils.writeLocalFile(metaFile.getAbsolutePath(), String.valueOf(index), false);

                mergeMax = index;

                /* Update the i index */
                lastI = 0;
                mergeKey = index;

            }
            else
            {

                // Extends the last accepted range to end at the new index.
                mergeKey = meta.getKey();
                mergeMax = index;

                /* Write the meta file */
                ServerUtils.writeLocalFile(metaPath.getAbsolutePath() + '/' + lastI, String.valueOf(mergeKey) + "\n" + index, false);

            }

            /* Check if there is a following meta file */
            File followingMetaFile = new File(metaPath.getAbsolutePath() + '/' + (lastI + 1));

            // If the grown range now touches the next one, the two are merged and later files move
            // down one name. For example, 0–5 and 6–9 become 0–9.
            if (followingMetaFile.exists())
            {

                /* Read the meta info */
                Pair<Integer, Integer> followingMeta = readMetaFile(followingMetaFile);

                /* Check whether the meta is within the updated max */
                if (followingMeta.getKey() <= mergeMax + 1)
                {

                    /* Update the main meta to accommodate */
                    ServerUtils.writeLocalFile(metaPath.getAbsolutePath() + '/' + lastI, String.valueOf(mergeKey) + "\n" + followingMeta.getValue(), false);

                    /* Delete the following meta file */
                    operations.delete(followingMetaFile);

                    /* Update all other meta pairs */
                    i = lastI + 2;

                    while (true)
                    {

                        /* Read the file */
                        File currentMetaFile = new File(metaPath.getAbsolutePath() + '/' + i);

                        if (!currentMetaFile.exists())
                        {

                            break;

                        }

                        /* Swap the file to be in order */
                        operations.copyAndDelete(currentMetaFile.getAbsolutePath(), metaPath.getAbsolutePath() + '/' + (i - 1));

                        /* Update the meta index */
                        i++;

                    }

                }

            }

            /* Update the count */
            if (!entryFile.isDirectory())
            {

                // Only plain files are counted, and the count is propagated to every enclosing
                // location.
                updateCount(entryFile.getParentFile().getParentFile(), 1);

            }

        }

    }

    /**
     * Adds the increment to this location's count, then repeats for each enclosing location until
     * one has no e directory. The count is the name of the only file in c, so it is rewritten by
     * delete and create.
     */
    private void updateCount(File locationFile, int increment)
        throws Exception
    {

        /* Check whether the entity exists */
        if (!new File(locationFile.getAbsolutePath() + '/' + ENTITY_PATH + '/').exists())
        {

            /* The entity does not exist no need to increment/decrement */
            return;

        }

        /* Read the count file */
        File count = new File(locationFile.getAbsolutePath() + '/' + COUNT_PATH + '/');

        /* Synchronize the counter */
        synchronized (count.getAbsolutePath().intern())
        {

            /* Read the count */
            int ret = 0;

            if (count.exists())
            {

                /* Read the count file */
                File countFile = count.listFiles()[0];

                /* Read the current count */
                ret = Integer.parseInt(countFile.getName());

                /* Delete the file now that the count has been read */
                countFile.delete();

            }
            else
            {

                /* Create the directory */
                count.mkdir();

            }

            /* Increment/decrement the count */
            ret += increment;

            /* Create the count file based on increment/decrement */
            Files.createFile(new File(count.getAbsolutePath() + '/' + String.valueOf(ret)).toPath());

        }

        /* Propagate the change to the parent location */
        updateCount(locationFile.getParentFile().getParentFile(), increment);

    }

    @Override
    protected void deleteAllEntities(FileStorageService.FileOperations operations, File locationFile)
        throws Exception
    {

        /* Read the meta path and synchronize on it */
        int count = 0;

        // Same monitor as the range updates, so no index is assigned in this location while it is
        // removed.
        synchronized (new File(locationFile.getParentFile().getAbsolutePath() + '/' + META_PATH + '/').getAbsolutePath().intern())
        {

            /* Delete the entity path files causing a chain deletion */
            for (File file : locationFile.listFiles())
            {

                // Plain files count one each, matching what onFileCreated adds to the count; a
                // nested location adds its own count, which already covers its nested files.
                if (!file.isDirectory())
                {

                    file.delete();
                    count++;

                }
                else
                {

                    File nestedCount = new File(file.getAbsolutePath() + '/' + COUNT_PATH + '/');

                    synchronized (nestedCount.getAbsolutePath().intern())
                    {

                        if (nestedCount.exists())
                        {

                            count += Integer.parseInt(nestedCount.list()[0]);

                        }

                    }

                }

            }

            /* Update the count while the location's e directory still exists */
            updateCount(locationFile.getParentFile(), -count);

            /* Delete the directory */
            operations.delete(locationFile.getParentFile());

        }

    }

    /**
     * Frees the entry's index by removing its ref file and index directory. It then shrinks,
     * deletes or splits the range holding the index and lowers the count for plain files.
     */
    @Override
    protected void onFileDeleted(FileStorageService.FileOperations operations, File entryFile)
        throws Exception
    {

        /* Read the paths */
        File indexPath = new File(entryFile.getParentFile().getParentFile().getAbsolutePath() + '/' + INDEX_PATH + '/');
        File metaPath = new File(entryFile.getParentFile().getParentFile().getAbsolutePath() + '/' + META_PATH + '/');
        File refPath = new File(entryFile.getParentFile().getParentFile().getAbsolutePath() + '/' + REFERENCE_PATH + '/');

        /* Synchronize on the meta path */
        synchronized (metaPath.getAbsolutePath().intern())
        {

            /* Read the ref file and delete it */
            File file = new File(refPath.getAbsolutePath() + "/" + entryFile.getName());
            // The ref file written on creation holds the index as text.
            int index = Integer.parseInt(ServerUtils.readLocalFile(file.getAbsolutePath()).trim());

            /* Delete the file */
            file.delete();

            /* Delete the index */
            operations.delete(new File(indexPath.getAbsolutePath() + "/" + String.valueOf(index)));

            /* Update the meta pairs */
            int i = 0;

            while (true)
            {

                /* Read the meta file */
                File metaFile = new File(metaPath.getAbsolutePath() + '/' + i);

                if (!metaFile.exists())
                {

                    break;

                }

                /* Read the meta info */
                Pair<Integer, Integer> meta = readMetaFile(metaFile);

                /* Check whether this meta has the index we are looking for */
                if (meta.getKey() == index && meta.getValue() == index)
                {

                    /* This is an isolated deletion, we can remove the meta */
                    metaFile.delete();

                    /* Update the meta file after */
                    i++;

                    // A one-index range is removed, and later files move down one name so m/0,
                    // m/1, … stay without gaps.
                    while (true)
                    {

                        /* Read the meta file */
                        File ometaFile = new File(metaPath.getAbsolutePath() + '/' + i);

                        if (ometaFile.exists())
                        {

                            /* Swap with the previous one */
                            operations.copyAndDelete(ometaFile.getAbsolutePath(), metaPath.getAbsolutePath() + '/' + (i - 1));

                            /* Update i for next loop */
                            i++;

                            continue;

                        }

                        break;

                    }

                    break;

                }
                else if (meta.getKey() == index)
                {

                    // The index was the lower end, so the range now starts one higher.
                    ServerUtils.writeLocalFile(metaPath.getAbsolutePath() + '/' + i, String.valueOf((meta.getKey() + 1)) + "\n" + meta.getValue(), false);

                    break;

                }
                else if (meta.getValue() == index)
                {

                    // The index was the upper end, so the range now ends one lower.
                    ServerUtils.writeLocalFile(metaPath.getAbsolutePath() + '/' + i, String.valueOf(meta.getKey()) + "\n" + String.valueOf((meta.getValue() - 1)), false);

                    break;

                }
                else if (index > meta.getKey() && index < meta.getValue())
                {

                    /* Split the range around the deleted index */
                    int a = meta.getKey();
                    // For example, range 0–9 losing 4 becomes 0–3 at this name and 5–9 at the
                    // next.
                    int b = index - 1;
                    int c = index + 1;
                    int d = meta.getValue();

                    /* Find the end of the following meta files */
                    int o = i + 1;

                    // Later files move up one name, last first, so the upper half can go to i + 1
                    // without overwriting anything.
                    while (new File(metaPath.getAbsolutePath() + '/' + o).exists())
                    {

                        o++;

                    }

                    /* Shift the following meta files up by one, starting at the end so none is overwritten */
                    while (o > i + 1)
                    {

                        operations.copyAndDelete(metaPath.getAbsolutePath() + '/' + (o - 1), metaPath.getAbsolutePath() + '/' + o);

                        o--;

                    }

                    /* Write the lower range meta file */
                    ServerUtils.writeLocalFile(metaPath.getAbsolutePath() + '/' + i, String.valueOf(a) + "\n" + b, false);

                    /* Write the upper range meta file */
                    ServerUtils.writeLocalFile(metaPath.getAbsolutePath() + '/' + (i + 1), String.valueOf(c) + "\n" + d, false);

                    break;

                }

                /* Update i */
                i++;

            }

        }

        /* Update count if the deleted entry is not directory */
        if (!entryFile.isDirectory())
        {

            /* Update the count */
            updateCount(entryFile.getParentFile().getParentFile(), -1);

        }

    }

    /**
     * This method creates a new instance of this manager.
     * 
     * @return the new instance of this manager
     */
    public static Indexing manager()
    {

        return new Indexing();

    }

    /**
     * This method will generate a new constraint which can be used with this
     * manager. It can be used to iterate over certain parts of a directory.
     * 
     * @param startIndex the index to start at
     * @param maxCount the maximum amount
     * @return the new constraint
     */
    public static IndexConstraint constraint(int startIndex, int maxCount)
    {

        // Both values count entity files, not directories; a maxCount of Integer.MAX_VALUE means
        // no limit.
        return new IndexConstraint(startIndex, maxCount);

    }

    /**
     * This constraint is used to track iteration and determine when the entity
     * fetching process should stop.
     * 
     */
    public static class IndexConstraint extends FileStorageService.Constraint
    {

        private static String STORER_TYPE = Indexing.class.getName();

        private int startIndex;
        private int maxCount;
        /**
         * Files passed so far, whether skipped by count, skipped by range or traversed; reset sets
         * it back to 0.
         */
        private int currentIndex;

        protected IndexConstraint(int startIndex, int maxCount)
        {

            this.startIndex = startIndex;
            this.maxCount = maxCount;

            this.currentIndex = 0;

        }

        protected int getStartIndex()
        {

            return startIndex;

        }

        protected int getMaxCount()
        {

            return maxCount;

        }

        protected int getCurrentIndex()
        {

            return currentIndex;

        }

        protected void setCurrentIndex(int currentIndex)
        {

            this.currentIndex = currentIndex;

        }

        protected String getStorerType()
        {

            return STORER_TYPE;

        }

        @Override
        protected void reset()
        {

            currentIndex = 0;

        }

        protected void onEntityFileTraversed()
        {

            currentIndex++;

        }

    }

}
