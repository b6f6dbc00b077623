package com.jalrilin.infinity.sql;

import com.jalrilin.infinity.ServerUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.locks.ReentrantLock;

import net.sourceforge.jtds.jdbc.ClobImpl;

/**
 * This class represents an abstraction of a connection to an SQL database.
 * 
 */
public class SQLConnection
{

    /* The connection provider which will be used when the connection closes */
    private ConnectionProvider provider;

    /* The current connection to the SQL database */
    private Connection connection;

    /* The lock used for synchronizing access */
    private ReentrantLock lock;

    /**
     * This creates a new connection for the given SQL configuration.
     * 
     * @param connectionString the connection string used to connect to the SQL
     *            server before authorizing
     */
    public SQLConnection(String connectionString)
        throws Exception
    {

        // Every later reconnect opens a fresh connection from the same connection string through
        // DriverManager.
        this(new ConnectionProvider()
        {

            @Override
            public Connection createNewConnection()
                throws Exception
            {

                return DriverManager.getConnection(connectionString);

            }

        });

    }

    /**
     * This creates a new connection for the given SQL configuration.
     * 
     * @param provider the connection provider used to create connections
     */
    public SQLConnection(ConnectionProvider provider)
        throws Exception
    {

        /* Save off the connection provider */
        this.provider = provider;

        /* Create the first connection to the SQL database */
        connection = provider.createNewConnection();

        /* Create the lock for synchronizing */
        this.lock = new ReentrantLock(true);

    }

    /**
     * Executes the given SQL query and returns the associated result.
     * 
     * @param sql the SQL to execute
     * @return the sql result
     */
    public SQLResult executeQuery(String sql)
        throws Exception
    {

        // Queries on one connection run one at a time; the fair lock serves waiting callers in
        // arrival order.
        lock.lock();

        try
        {

            ServerUtils.log("\n[SQL]\n" + sql + "\n\n");

            /* Check whether the connection was closed */
            if (connection.isClosed())
            {

                /* Recreate the connection */
                connection = provider.createNewConnection();

            }

            /* Create and store the record set and statement locally */
            ResultSet set = null;
            // Both start as null so the finally block closes whichever was created; closing a null
            // one throws NullPointerException, which is caught and ignored.
            Statement statement = null;

            try
            {

                /* Create the statement and result set */
                statement = connection.createStatement();
                // All rows are read into memory before returning, so the result stays usable after
                // the statement is closed.
                set = statement.executeQuery(sql);

                /* Create the SQL result object */
                SQLResult result = new SQLResult();

                /* Iterate records in result set */
                while (set.next())
                {

                    /* Create a record in the result */
                    SQLResult.Record record = result.createRecord();
                    result.getRecords().add(record);

                    /* Iterate the columns */
                    for (int i = 1; i <= set.getMetaData().getColumnCount(); i++)
                    {

                        /* Store the data */
                        Object object = set.getObject(i);

                        // jTDS gives text columns as ClobImpl. getSubString counts from 1, so (1,
                        // length) copies the whole value into a String; the length is cast to int.
                        if (object instanceof ClobImpl)
                        {

                            /* Read the character data */
                            ClobImpl impl = (ClobImpl) object;

                            /* Convert to string */
                            object = impl.getSubString(1, (int) impl.length());

                        }

                        // Keys are column names, so when two columns share a name the later one
                        // overwrites the earlier in the record.
                        record.getMap().put(set.getMetaData().getColumnName(i), object);

                    }

                }

                /* Return the result */
                return result;

            }
            finally
            {

                /* Attempt to close the result set */
                try
                {

                    set.close();

                }
                catch (Exception e)
                {

                }

                /* Attempt to close the statement */
                try
                {

                    statement.close();

                }
                catch (Exception e)
                {

                }

            }

        }
        finally
        {

            /* Unlock and log complete */
            lock.unlock();
            // Logged after the lock is released, so this line can appear after the next query's
            // SQL.
            ServerUtils.log("\n[SQL COMPLETE]\n\n\n");

        }
    }

    /**
     * Attempts to close the connection for this SQL session.
     */
    public void close()
    {

        // Close errors are ignored; a later executeQuery finds the connection closed and opens a
        // new one.
        try
        {

            connection.close();

        }
        catch (Throwable e)
        {

        }

    }

    /**
     * Obtains a new connection to the SQL server when the current connection
     * fails.
     * 
     */
    public static interface ConnectionProvider
    {

        /**
         * Called once by the constructor and again whenever a query finds the connection closed.
         */
        public abstract Connection createNewConnection()
            throws Exception;

    }

}
