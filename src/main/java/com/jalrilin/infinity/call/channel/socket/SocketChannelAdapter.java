/*
 * Accepts TCP connections on a server socket built from configured attributes and serves each
 * connection on a thread pool. The accept loop runs on its own thread and wraps each accepted
 * socket in a handler that reads ChannelDelivery objects from an object stream. The handler passes
 * each delivery to a channel connection created by the base class. Replies from that connection
 * are queued on a per-connection single-thread executor, so writes to the stream happen one at a
 * time. stop() sets a flag, then closes the listening socket to break out of accept(), and shuts
 * the pool down.
 */
package com.jalrilin.infinity.call.channel.socket;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.call.channel.ChannelAdapter;
import com.jalrilin.infinity.call.channel.ChannelDelivery;
import com.jalrilin.infinity.call.socket.SocketFactoryProvider;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.transfer.TransferableThrowable;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class SocketChannelAdapter<S extends Session,Operations extends ServerOperations<S>> extends ChannelAdapter<S,Operations>
{
    
    /**
     * Runs the accept loop; created in start(), so stop() requires start() to have been called
     * first.
     */
    private Thread adapterThread;
    private ExecutorService service;
    /**
     * Written by the accept thread and read by stop() on another thread, hence volatile.
     */
    private volatile ServerSocket adapterSocket;
    
    /**
     * Once true, the accept loop ends and the exception caused by closing the socket is not
     * reported as fatal.
     */
    private boolean stopped;
    
    public SocketChannelAdapter()
    {
    }
    
    @Override
    public void start(final Operations operations) throws Throwable
    {
        operations.getAttributes().validate("SOCKET_CHANNEL_ADAPTER_POOL","SOCKET_CHANNEL_ADAPTER_PORT","SOCKET_CHANNEL_ADAPTER_BACKLOG");
        final SocketFactoryProvider provider = SocketFactoryProvider.create(operations.getAttributes(),"SOCKET_CHANNEL_ADAPTER_PROVIDER");
        // A non-numeric value throws NumberFormatException out of start() before any thread is
        // created.
        final int pool = Integer.parseInt(operations.getAttributes().getValue("SOCKET_CHANNEL_ADAPTER_POOL"));
        final int port = Integer.parseInt(operations.getAttributes().getValue("SOCKET_CHANNEL_ADAPTER_PORT"));
        final int backlog = Integer.parseInt(operations.getAttributes().getValue("SOCKET_CHANNEL_ADAPTER_BACKLOG"));
        // May be null, in which case the socket is bound on all local addresses rather than on one
        // interface.
        final String address = operations.getAttributes().getValue("SOCKET_CHANNEL_ADAPTER_ADDRESS");
        
        // Pool 0 selects an unbounded cached pool, one thread per concurrent connection; for
        // example, pool 8 serves at most 8 connections at once and queues the rest.
        if (pool == 0)
        {
            service = Executors.newCachedThreadPool();
        }
        else
        {
            service = Executors.newFixedThreadPool(pool);
        }
        
        // The accept loop runs on its own thread so that start() returns at once; bind and accept
        // failures reach onFatalError instead of the caller.
        adapterThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ServerSocket serverSocket = null;
                try
                {
                    if (address == null)
                    {
                        serverSocket = provider.createServerSocketFactory().createServerSocket(port,backlog);
                        ServerUtils.log("Socket Channel Adapter listening on port " + port);
                    }
                    else
                    {
                        serverSocket = provider.createServerSocketFactory().createServerSocket(port,backlog,InetAddress.getByName(address));
                        ServerUtils.log("Socket Channel Adapter listening on " + address + ":" + port);
                    }
                    // Published so that stop() can close it and unblock accept().
                    adapterSocket = serverSocket;
                    
                    while (!stopped)
                    {
                        // The handler constructor, including creation of its reply executor, runs
                        // here on the accept thread.
                        service.execute(new SocketChannelConnectionHandler(serverSocket.accept(),operations));
                    }
                }
                catch (Exception exception)
                {
                    // When stopped, the exception is the expected result of stop() closing the
                    // socket, so it is not reported.
                    if (!stopped)
                    {
                        operations.onFatalError("Fatal error from socket channel adapter",exception);
                    }
                }
                finally
                {
                    ServerUtils.close(serverSocket);
                }
            }
        });
        adapterThread.start();
    }
    
    @Override
    public void stop()
    {    
        if (!stopped)
        {
            stopped = true;
            // Interrupting does not unblock ServerSocket.accept(), so the socket is closed as
            // well.
            adapterThread.interrupt();
            if (adapterSocket != null)
            {
                ServerUtils.close(adapterSocket);
            }
            // Lets running handlers continue; it does not close their connection sockets.
            service.shutdown();
        }
    }
    
    private class SocketChannelConnectionHandler implements Runnable
    {

        private Socket socket;
        private ChannelAdapter<S, Operations>.ChannelConnection connection;
        private Operations operations;
        private ObjectInputStream in;
        private ObjectOutputStream out;
        /**
         * A single thread keeps replies in submission order; daemon threads do not keep the JVM
         * alive.
         */
        private ExecutorService replyService;
        
        private Thread mainThread;
        private boolean terminated;
        
        private SocketChannelConnectionHandler(final Socket socket,final Operations operations)
        {
            this.socket = socket;
            this.operations = operations;    

            this.replyService = Executors.newSingleThreadExecutor(new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable r)
                {
                    Thread thread = new Thread(r);
                    thread.setName("Socket Channel Adapter - Reply Thread");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        
        /**
         * Shuts the reply executor down if the handler is collected without terminate() having
         * run.
         */
        @Override
        protected void finalize() throws Throwable
        {
            try
            {
                replyService.shutdownNow();
            }
            catch (Exception exception)
            {
                // Ignore
            }
            
            super.finalize();
        }

        @Override
        public void run()
        {
            try
            {
                // Recorded so that terminate() called from another thread can interrupt the
                // reading thread.
                mainThread = Thread.currentThread();
                in = new ObjectInputStream(socket.getInputStream());
                // Deserialization is limited by the filter pattern in TRANSFER_CLASSES; a rejected
                // class makes readUnshared() throw, which ends the connection through the catch
                // block.
                in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(ServerUtils.TRANSFER_CLASSES));
                // The input stream is opened first because its constructor waits for the peer's
                // stream header; the manager writes its header before opening its own input, so
                // this order does not deadlock.
                out = new ObjectOutputStream(socket.getOutputStream());
                
                connection = createChannelConnection(socket.getRemoteSocketAddress().toString(),operations,new ChannelAdapter.Callback()
                {      
                    @Override
                    public void sendReplyDelivery(ChannelDelivery delivery)
                    {
                        sendDelivery(delivery);
                    }
                    
                    @Override
                    public void handleError(TransferableThrowable error)
                    {
                        ServerUtils.log("[Socket Channel Adapter] Error during connection",error);
                    }

                    @Override
                    public void terminateConnection()
                    {
                        terminate();
                    }
                    
                });
                
                while (!terminated)
                {         
                    @SuppressWarnings("unchecked")
                    final ChannelDelivery delivery = (ChannelDelivery)in.readUnshared();                    
                    connection.onDelivery(delivery);
                }
            }
            catch (Exception exception)
            {
                ServerUtils.log("[Socket Channel Adapter] Fatal error during connection",exception);
                // Instance id -1 marks a connection-level error; the manager logs negative-id
                // errors instead of routing them to a channel.
                sendDelivery(new ChannelDelivery(new ChannelDelivery.Error(-1l,exception)));
                // When terminate() came from the callback, closing the socket made the read throw,
                // so this second call finds terminated set and does nothing.
                terminate();
            }
        }
        
        /**
         * Deliveries are dropped once terminated; writing happens on the reply thread, so callers
         * never block and write failures are only logged.
         */
        private void sendDelivery(final ChannelDelivery delivery)
        {
            if (!terminated)
            {
                replyService.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            out.writeUnshared(delivery);
                            out.flush();
                            // reset() clears the stream's back-reference table so sent objects are
                            // not retained and a resent object is serialized again.
                            out.reset();
                        }
                        catch (Exception exception)
                        {
                            ServerUtils.log("[Socket Channel Adapter] Error sending delivery reply",exception);
                        }
                    }
                });
            }
        }
        
        private void terminate()
        {
            if (!terminated)
            {
                terminated = true;
                if (mainThread != Thread.currentThread())
                {
                    mainThread.interrupt();
                }
                closeChannel();
                ServerUtils.close(in);
                ServerUtils.close(out);
                ServerUtils.close(socket);
            }
        }
        
        private void closeChannel()
        {
            // shutdown() followed by a wait of up to 2000 ms lets queued replies be written before
            // the streams close; after the timeout, closing proceeds regardless.
            replyService.shutdown();
            
            try
            {
                replyService.awaitTermination(2000,TimeUnit.MILLISECONDS);
            }
            catch (Exception exception)
            {
                // Ignore
            }
            
            // Null when the failure happened before createChannelConnection returned.
            if (connection != null)
            {
                connection.close();
            }
        }
    }
}
