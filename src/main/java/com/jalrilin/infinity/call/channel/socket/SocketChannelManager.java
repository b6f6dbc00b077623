/*
 * Client side of the socket channel: multiplexes many channels over one socket to a remote
 * adapter. open() creates a SocketConnection when none is open; the first channel connects, writes
 * an Initiation and starts a reader thread. Later channels only write an Initiation on the
 * existing stream. Each channel gets a numeric id and a ChannelInstance in a shared map, and the
 * reader routes Message, Closure and Error deliveries to listeners by that id. A Termination
 * closes everything. Removing the last instance closes the connection, so the next open() starts a
 * new one. connectionLock guards the connection reference and the map.
 */
package com.jalrilin.infinity.call.channel.socket;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.call.channel.Channel;
import com.jalrilin.infinity.call.channel.ChannelActions;
import com.jalrilin.infinity.call.channel.ChannelDelivery;
import com.jalrilin.infinity.call.channel.ChannelListener;
import com.jalrilin.infinity.call.channel.ChannelManager;
import com.jalrilin.infinity.call.socket.SocketFactoryProvider;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.transfer.Transferable;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

public class SocketChannelManager<S extends Session,Operations extends ServerOperations<S>> extends ChannelManager
{

    private SocketConnection connection;
    private InetAddress address;
    private int port;
    private String sessionKey;
    /**
     * Keyed by instance id; reads and writes go through connectionLock.
     */
    private HashMap<Long,ChannelInstance<?,?>> instances;
    /**
     * Incremented once per channel and never reset, so ids stay unique across reconnections; the
     * first channel gets id 1.
     */
    private long lastInstanceId = 0;
    
    private SocketFactory socketFactory;
    /**
     * Fair lock: waiting threads acquire it in arrival order.
     */
    private ReentrantLock connectionLock;
    
    public SocketChannelManager(String address,int port,String sessionKey,SocketFactoryProvider provider) throws Exception
    {
        // The host name is resolved once here; an unknown host throws from the constructor.
        this.address = InetAddress.getByName(address);
        this.port = port;
        this.sessionKey = sessionKey;
        this.instances = new HashMap<Long,ChannelInstance<?,?>>();
        this.connectionLock = new ReentrantLock(true);
        
        this.socketFactory = provider.createSocketFactory();
    }
        
    public <ReceiverMessage extends Transferable,SenderMessage extends Transferable> void open(final Channel<S,Operations,ReceiverMessage,SenderMessage> channel,final ChannelListener<ReceiverMessage,SenderMessage> listener) throws Exception
    {
        // Timeout 0 means the connect attempt waits indefinitely.
        open(channel,listener,0);
    }
    
    public <ReceiverMessage extends Transferable,SenderMessage extends Transferable> void open(final Channel<S,Operations,ReceiverMessage,SenderMessage> channel,final ChannelListener<ReceiverMessage,SenderMessage> listener,int timeout) throws Exception
    {        
        // Set before the channel is serialized inside its Initiation, so the key travels with it.
        channel.setSessionKey(sessionKey);
        connectionLock.lock();
        try
        {
            // A closed SocketConnection is replaced rather than reused, because its closed flag is
            // never reset.
            if ((connection == null) || (connection.isClosed()))
            {
                connection = new SocketConnection();
            }
            connection.onNewChannel(channel, listener,timeout);
        }
        finally
        {
            connectionLock.unlock();
        }
    }
    
    @Override
    protected <ReceiverMessage extends Transferable,SenderMessage extends Transferable> void addInstance(ChannelInstance<ReceiverMessage,SenderMessage> instance)
    {
        connectionLock.lock();
        try
        {
            instances.put(instance.getId(), instance);
        }
        finally
        {
            connectionLock.unlock();
        }
    }

    @Override
    protected void removeInstance(Long instanceId)
    {
        connectionLock.lock();
        try
        {
            instances.remove(instanceId);
            // For example, with channels 1 and 2 open, terminating 1 keeps the socket; terminating
            // 2 empties the map and closes the connection, which sends a Termination.
            if (instances.isEmpty() && (!connection.isClosed()))
            {
                connection.close();
            }
        }
        finally
        {
            connectionLock.unlock();
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected <ReceiverMessage extends Transferable,SenderMessage extends Transferable> ChannelInstance<ReceiverMessage,SenderMessage> getInstance(Long instanceId)
    {
        connectionLock.lock();
        try
        {
            // Unchecked cast: the generic types of a stored instance are not checked at runtime.
            return (ChannelInstance<ReceiverMessage,SenderMessage>)instances.get(instanceId);
        }
        finally
        {
            connectionLock.unlock();
        }
    }

    private class SocketConnection
    {
        
        private Socket socket;
        private ObjectInputStream in;
        private ObjectOutputStream out;
        
        private Thread readThread;
        
        /**
         * True once the socket is connected and the first Initiation has been written.
         */
        private boolean started = false;
        private AtomicBoolean closed = new AtomicBoolean(false);
        
        /**
         * Serializes writes from send(), terminate() and close() so that deliveries never
         * interleave on the stream.
         */
        private ReentrantLock replyLock = new ReentrantLock(true);
        /**
         * Ensures that only one caller connects the socket and that later Initiations wait for the
         * connection to be set up.
         */
        private ReentrantLock initiationLock = new ReentrantLock(true);
        
        protected SocketConnection()
        {
        }
        
        private void sendDelivery(final ChannelDelivery delivery) throws Exception
        {
            replyLock.lock();
            try
            {
                out.writeUnshared(delivery);
                out.flush();
                out.reset();
            }
            finally
            {
                replyLock.unlock();
            }
        }
        
        @SuppressWarnings("unchecked")
        public <ReceiverMessage extends Transferable,SenderMessage extends Transferable> void onNewChannel(final Channel<S,Operations,ReceiverMessage,SenderMessage> channel,final ChannelListener<ReceiverMessage,SenderMessage> listener,int timeout) throws Exception
        {
            // Called from open() while connectionLock is held, so the increment is not contended.
            final Long id = ++lastInstanceId;
            initiationLock.lock();
            try
            {
                if (started)
                {
                    // Later channels share the socket and only announce themselves.
                    sendDelivery(new ChannelDelivery(new ChannelDelivery.Initiation<S,Operations,ReceiverMessage,SenderMessage>(id,channel)));
                }
                else
                {
                    socket = socketFactory.createSocket();
                    socket.connect(new InetSocketAddress(address,port),timeout); // Will allow 0 - meaning infinite timeout
                    
                    // The first channel's read timeout applies to the whole shared socket; if it
                    // expires, readUnshared() throws, which ends the reader and closes every
                    // channel.
                    if (channel.getReadTimeout() > 0)
                    {
                        socket.setSoTimeout(channel.getReadTimeout());
                    }
                    
                    // The output stream and its header are written before the input stream is
                    // opened, so the adapter's ObjectInputStream constructor can complete.
                    out = new ObjectOutputStream(socket.getOutputStream());
                    out.writeUnshared(new ChannelDelivery(new ChannelDelivery.Initiation<S,Operations,ReceiverMessage,SenderMessage>(id,channel)));
                    out.flush();
                    out.reset();
                    started = true;
                    
                    readThread = new Thread(new Runnable()
                    {                   
                        @SuppressWarnings({ "rawtypes" })
                        @Override
                        public void run()
                        {
                            try
                            {
                                in = new ObjectInputStream(socket.getInputStream());
                                while (true)
                                {
                                    final Object received = in.readUnshared();
                                    
                                    // A null object ends the loop; the finally block then closes
                                    // the connection.
                                    if (received == null)
                                    {
                                        return;
                                    }
                                    
                                    try
                                    {
                                        ChannelDelivery delivery = (ChannelDelivery)received;           
                                        // Exact class comparison: a subclass of a delivery type
                                        // would match none of these branches.
                                        if (delivery.getContent().getClass().equals(ChannelDelivery.Message.class))
                                        {
                                            ChannelDelivery.Message message = (ChannelDelivery.Message)delivery.getContent();
                                            final long instanceId = message.getInstanceId();
                                            final ChannelInstance instance = getInstance(instanceId);
                                            if (instance != null)
                                            {
                                                instance.getListener().onMessage(message.getContent());
                                            }
                                        }
                                        
                                        if (delivery.getContent().getClass().equals(ChannelDelivery.Closure.class))
                                        {
                                            ChannelDelivery.Closure closure = (ChannelDelivery.Closure)delivery.getContent();
                                            final long instanceId = closure.getInstanceId();
                                            final ChannelInstance instance = getInstance(instanceId);
                                            if (instance != null)
                                            {
                                                // The listener is told first; removeInstance may
                                                // then close the whole connection if this was the
                                                // last channel.
                                                instance.getListener().onStreamClosed();
                                                removeInstance(instanceId);
                                            }
                                        }
                                        
                                        if (delivery.getContent().getClass().equals(ChannelDelivery.Termination.class))
                                        {
                                            // The adapter ended the connection; close() still
                                            // attempts to send a Termination back and ignores any
                                            // failure.
                                            close();
                                            return;
                                        }
                                        
                                        if (delivery.getContent().getClass().equals(ChannelDelivery.Error.class))
                                        {
                                            ChannelDelivery.Error error = (ChannelDelivery.Error)delivery.getContent();
                                            final long instanceId = error.getInstanceId();
                                            // A negative id (the adapter sends -1) means the error
                                            // belongs to the connection rather than a channel.
                                            if (instanceId >= 0)
                                            {
                                                final ChannelInstance instance = getInstance(instanceId);
                                                if (instance != null)
                                                {
                                                    instance.getListener().onError(error.getError());
                                                }
                                            }
                                            else
                                            {
                                                ServerUtils.log("[Socket channel manager] Remote error from socket connection " + socket.getRemoteSocketAddress() + ":",error.getError());
                                            }
                                        }
                                    }
                                    catch (Exception exception)
                                    {
                                        // A bad delivery is logged and reading continues with the
                                        // next one.
                                        ServerUtils.log("[Socket channel manager] Error from socket connection " + socket.getRemoteSocketAddress() + ":",exception);
                                    }
                                }
                            }
                            catch (Exception exception)
                            {
                                // Errors after close() are the expected result of closing the
                                // socket under the reader, and errors with no open channels are
                                // not logged.
                                if (!closed.get())
                                {
                                    if (!instances.isEmpty())
                                    {
                                        ServerUtils.log("[Socket channel manager] Fatal error from socket connection " + socket.getRemoteSocketAddress() + ":",exception);
                                    }
                                }
                            }
                            finally
                            {
                                close();
                            }
                        }
                    });
                    readThread.start();
                }
            }
            finally
            {
                // Closes a socket left by a failed connect or first write; started stays false, so
                // the next open() on this connection tries to connect again.
                if ((!started) && (socket != null))
                {
                    ServerUtils.close(socket);
                }
                initiationLock.unlock();
            }
                        
            // Bound to this channel's id, so each channel's sends and closure are tagged for
            // routing on the adapter side.
            final ChannelActions<SenderMessage> actions = new ChannelActions<SenderMessage>()
            {    
                @Override
                public void terminate()
                {
                    // Removal comes first: if this was the last channel, removeInstance closes the
                    // connection, the Closure write then fails and is ignored, and the Termination
                    // sent by close() ends the link instead.
                    removeInstance(id);
                    try
                    {
                        sendDelivery(new ChannelDelivery(new ChannelDelivery.Closure(id)));
                    }
                    catch (Exception exception)
                    {
                        // Ignore - we tried...
                    }
                }
    
                @Override
                public void send(SenderMessage transferable) throws Exception
                {
                    sendDelivery(new ChannelDelivery(new ChannelDelivery.Message<SenderMessage>(id,transferable)));
                }
            };
            
            // Registered only after the Initiation has been sent; a Message for this id arriving
            // earlier finds no instance and is dropped.
            addInstance(new ChannelInstance<>(id,actions,listener));
            listener.onStreamOpen(actions);
        }
        
        public void close() 
        {
            // The lock is taken before the flag check so that closing cannot interleave with map
            // changes; it is reentrant, which allows close() to be called from removeInstance.
            // getAndSet lets only the first caller proceed.
            connectionLock.lock();
            if (closed.getAndSet(true))
            {
                connectionLock.unlock();
                return;
            }
            try
            {
                try
                {
                    // A fresh exception is logged so that the calling stack is recorded.
                    ServerUtils.log("close() called for " + socket.getRemoteSocketAddress() + " - Sending Termination from ",new Exception());
                    sendDelivery(new ChannelDelivery(new ChannelDelivery.Termination()));
                }
                catch (Exception exception)
                {
                    // Ignore - we tried...
                }
                
                ServerUtils.close(socket);
                ServerUtils.close(in);
                ServerUtils.close(out);
                
                readThread.interrupt();
            }
            finally
            {
                try
                {
                    // Iterates over a copy because listeners may call back into removeInstance;
                    // since closed is already set, such a call does not re-enter close().
                    for (final ChannelInstance<?,?> instance : new ArrayList<ChannelInstance<?,?>>(instances.values()))
                    {
                        instance.getListener().onStreamClosed();
                    }
                    instances.clear();
                }
                finally
                {
                    connectionLock.unlock();
                }
            }
        }
        
        private boolean isClosed()
        {
            return closed.get();
        }
    }
}
