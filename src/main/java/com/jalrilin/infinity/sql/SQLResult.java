package com.jalrilin.infinity.sql;

import com.jalrilin.infinity.ServerUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * This class represents the result of a query to an SQL database.
 * 
 */
public class SQLResult
{

    /* The threadsafe instance of the sql time format */
    public static final ThreadLocal<SimpleDateFormat> SQL_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>()
    {

        @Override
        protected SimpleDateFormat initialValue()
        {

            // Matches values like year-month-day hours:minutes:seconds.fraction, read as UTC. Each
            // thread gets its own instance because SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            format.setTimeZone(ServerUtils.TIMEZONE_UTC);
            return format;

        }

    };

    /* This list contains the list of records from the sql query result */
    private List<Record> records;

    public SQLResult()
    {

        records = new ArrayList<Record>();

    }

    public List<Record> getRecords()
    {

        return records;

    }

    /* Protected Access */

    protected Record createRecord()
    {

        return new Record();

    }

    /**
     * This class represents a record of SQL data. It is simply a map of the
     * values of a specific row.
     * 
     */
    public class Record
    {

        /* The map which represents the sql record */
        private HashMap<String, Object> map;

        public Record()
        {

            map = new HashMap<String, Object>();

        }

        public HashMap<String, Object> getMap()
        {

            return map;

        }

        public String getString(String key)
        {

            // A missing key and SQL NULL both yield an empty string, never null.
            if (map.get(key) == null)
            {

                return "";

            }

            return map.get(key).toString();

        }

        public Long getLong(String key)
        {

            Object value = map.get(key);

            // A missing key or SQL NULL yields 0, not null.
            if (value == null)
            {

                return 0L;

            }

            if (value instanceof Timestamp)
            {

                long ms = ((Timestamp) value).getTime();

                // Adds the JVM default zone's offset at that instant, e.g. a zone at UTC+2 adds
                // 7,200,000 ms to the stored time.
                return ms + TimeZone.getDefault().getOffset(ms);

            }

            try
            {

                if (value instanceof String)
                {

                    // Strings are parsed as UTC times; if parsing fails, the cast below throws
                    // ClassCastException.
                    return SQLResult.SQL_TIME_FORMAT.get().parse(value.toString()).getTime();

                }

            }
            catch (Exception e)
            {

            }

            return ((Number) value).longValue();

        }

        public Integer getInt(String key)
        {

            Object value = map.get(key);

            if (value == null)
            {

                return 0;

            }

            if (value instanceof String)
            {

                // A non-numeric string throws NumberFormatException.
                return Integer.parseInt(value.toString());

            }

            return ((Number) value).intValue();

        }

    }

}
