/*
 * Runs an HTTP or HTTPS server from the JDK's com.sun.net.httpserver package and turns GWT RPC
 * posts into Request executions. start reads the adapter settings from the operations' attributes,
 * builds the server and its executor, and registers three contexts: /request for RPC calls and a
 * terminate command, /health for a bare 200, and / for a static page. Every handler first passes
 * through AbstractHttpHandler.handle, which answers OPTIONS preflights. All handlers share the
 * cross-origin settings xorAllowed and xorDomains, which start fixes. stop expects start to have
 * built the server, and it acts only once.
 */
package com.jalrilin.infinity.call.request.http;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.Utils;
import com.jalrilin.infinity.call.channel.Channel;
import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.call.request.RequestAdapter;
import com.jalrilin.infinity.call.socket.secure.SecureSocketFactoryProvider;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.infinity.transfer.TransferableThrowable;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpRequestAdapter<S extends Session,Operations extends ServerOperations<S>> extends RequestAdapter<S,Operations>
{

    /**
     * Set once by start to a plain HttpServer or an HttpsServer; stop shuts it and its executor
     * down.
     */
    private HttpServer server;
    /**
     * Guards stop so that a second call does nothing.
     */
    private boolean stopped;
    /**
     * When true, replies and preflights carry Access-Control headers; when false, OPTIONS requests
     * get 401.
     */
    private boolean xorAllowed;
    /**
     * Allowed origin, read only when xorAllowed is set; "*" means the request's own Origin header
     * is echoed.
     */
    private String xorDomains;

    // *********************************************************************************************
    // LIFECYCLE
    // *********************************************************************************************
    @Override
    public void start(Operations operations) throws Throwable
    {
        // Checks the three required settings; the address, cross-origin and HTTPS settings read
        // below are optional.
        operations.getAttributes().validate("HTTP_REQUEST_ADAPTER_POOL","HTTP_REQUEST_ADAPTER_PORT","HTTP_REQUEST_ADAPTER_BACKLOG");

        // A missing or non-numeric value makes parseInt throw, so start fails; a pool size of 0
        // selects an unbounded cached pool below.
        int poolSize=Integer.parseInt((String)operations.getAttributes().getValue("HTTP_REQUEST_ADAPTER_POOL"));
        int port=Integer.parseInt((String)operations.getAttributes().getValue("HTTP_REQUEST_ADAPTER_PORT"));
        int backlog=Integer.parseInt((String)operations.getAttributes().getValue("HTTP_REQUEST_ADAPTER_BACKLOG"));
        // A null address binds the wildcard address on the port; otherwise the server listens only
        // on that host or IP.
        String address=(String)operations.getAttributes().getValue("HTTP_REQUEST_ADAPTER_ADDRESS");

        // The assignment inside the condition stores the flag, which defaults to false when the
        // attribute is unset; the domains are read only when it is true.
        if(xorAllowed=Boolean.parseBoolean((String)operations.getAttributes().getValue("HTTP_REQUEST_ADAPTER_XOR_ALLOWED","false")))
        {
            xorDomains=(String)operations.getAttributes().getValue("HTTP_REQUEST_ADAPTER_XOR_DOMAINS");
        }

        // HTTPS stays off unless the attribute parses as true, ignoring case.
        if(Boolean.parseBoolean((String)operations.getAttributes().getValue("HTTP_REQUEST_ADAPTER_HTTPS","false")))
        {

            SecureSocketFactoryProvider provider=new SecureSocketFactoryProvider(); // Generate ssl context
            // The provider builds its SSL context from the same attributes and must be initialised
            // before getSslContext is called.
            provider.initialise(operations.getAttributes());

            HttpsServer server=HttpsServer.create((address==null) ? new InetSocketAddress(port) : new InetSocketAddress(address,port),backlog);

            server.setHttpsConfigurator(new HttpsConfigurator(provider.getSslContext()));

            this.server=server;

        }
        else
        {
            this.server=HttpServer.create((address==null) ? new InetSocketAddress(port) : new InetSocketAddress(address,port),backlog);
        }

        // Example: a pool of 0 gives a cached pool that grows with load; a pool of 8 gives eight
        // fixed threads, and further exchanges queue.
        server.setExecutor((poolSize==0) ? Executors.newCachedThreadPool() : Executors.newFixedThreadPool(poolSize));

        // The server routes each path to the longest matching context prefix, so /request and
        // /health take precedence and the catch-all / serves every other path.
        server.createContext("/request",new HttpRequestHandler(operations));
        server.createContext("/health",new HttpHealthHandler());
        server.createContext("/",new HttpRootHandler());

        server.start();

        ServerUtils.log("HTTP Request Adapter listening on " + ((address==null) ? "port " : address+":") + port);
    }

    @Override
    public void stop()
    {
        if(!stopped)
        {
            stopped=true;

            // A delay of 0 closes the listener without waiting for exchanges in progress.
            server.stop(0);

            // Both pools chosen in start are ExecutorService instances; shutdown lets queued tasks
            // finish but accepts no new ones.
            if(server.getExecutor() instanceof ExecutorService)
            {
                ((ExecutorService)server.getExecutor()).shutdown();
            }
        }
    }

    /**
     * Common base for the three handlers: handle filters out OPTIONS preflights and passes every
     * other method to processRequest, and sendResponse writes no-cache replies with the
     * cross-origin headers.
     */
    private abstract class AbstractHttpHandler implements HttpHandler
    {
        @Override
        public void handle(HttpExchange exchange) throws IOException
        {
            // A preflight never reaches processRequest. With cross-origin enabled it gets an empty
            // 200 that reflects the requested headers and the allowed origin; otherwise it gets
            // 401.
            if(exchange.getRequestMethod().equals("OPTIONS"))
            {
                if(xorAllowed)
                {
                    exchange.getResponseHeaders().add("Allow","GET, POST");
                    // With "*" the request's Origin is echoed, because browsers refuse a literal *
                    // when Allow-Credentials is true.
                    exchange.getResponseHeaders().set("Access-Control-Allow-Origin",(xorDomains.equals("*")) ? exchange.getRequestHeaders().getFirst("Origin") : xorDomains);
                    exchange.getResponseHeaders().set("Access-Control-Allow-Credentials","true");
                    exchange.getResponseHeaders().set("Access-Control-Allow-Headers",exchange.getRequestHeaders().getFirst("Access-Control-Request-Headers"));

                    // A length of 0 means chunked encoding to HttpExchange, and closing at once
                    // ends the empty body.
                    exchange.sendResponseHeaders(200,0);
                    exchange.close();
                }
                else
                {
                    exchange.sendResponseHeaders(401,0);
                    exchange.close();
                }
            }
            else
            {
                processRequest(exchange);
            }
        }

        protected abstract void processRequest(HttpExchange exchange) throws IOException;

        /**
         * Reads the whole body as UTF-8 line by line, so every line, the last included, ends with
         * "\n" in the result, and CR LF endings become "\n". An empty body yields an empty string.
         */
        protected String getPayload(InputStream stream) throws IOException
        {
            StringBuilder payload=new StringBuilder();
            BufferedReader io=new BufferedReader(new InputStreamReader(stream,"UTF-8"));
            String line;
            while((line=io.readLine())!=null)
            {
                payload.append(line).append("\n");
            }

            return payload.toString();
        }

        protected void sendResponse(HttpExchange exchange,String response,int status) throws IOException
        {
            // Defaults the content type to text/html, which both RPC replies and error replies
            // use.
            sendResponse(exchange,response,status,"text/html");
        }

        protected void sendResponse(HttpExchange exchange,String response,int status,String contentType) throws IOException
        {
            // Headers must be set before sendResponseHeaders, because after that call they can no
            // longer change.
            exchange.getResponseHeaders().add("Content-Type",contentType);
            exchange.getResponseHeaders().add("Cache-Control","no-cache, no-store, must-revalidate");
            exchange.getResponseHeaders().add("Pragma","no-cache");
            exchange.getResponseHeaders().add("Expires","0");

            if(xorAllowed)
            {
                String origin=null;
                // With "*" the Origin header is echoed when present; a request without one gets
                // the literal "*".
                if(xorDomains.equals("*"))
                {
                    try
                    {
                        origin=exchange.getRequestHeaders().getFirst("Origin");
                    }
                    catch(Throwable t)
                    {
                        // Not important
                    }
                    if(origin==null)
                    {
                        origin=xorDomains;
                    }
                }
                else
                {
                    origin=xorDomains;
                }

                exchange.getResponseHeaders().set("Access-Control-Allow-Origin",origin);
                exchange.getResponseHeaders().set("Access-Control-Allow-Credentials","true");
            }

            // The length comes from the encoded bytes, not from the string: "é" is one char but
            // two UTF-8 bytes.
            byte[] responseBytes=response.getBytes("UTF-8");

            // An empty response gives length 0 here, which HttpExchange treats as chunked.
            exchange.sendResponseHeaders(status,responseBytes.length);
            exchange.getResponseBody().write(responseBytes);
            exchange.close();
        }
    }

    /**
     * Liveness probe: any non-OPTIONS method on /health gets an empty 200 and does no other work.
     */
    private class HttpHealthHandler extends AbstractHttpHandler
    {
        @Override
        protected void processRequest(HttpExchange exchange) throws IOException
        {
            exchange.sendResponseHeaders(200,0);
            exchange.close();
        }
    }

    /**
     * Serves /request and is both the HTTP handler and the object the GWT RPC layer invokes, so
     * decoded calls land on request and encode below with the operations given in start.
     */
    private class HttpRequestHandler extends AbstractHttpHandler implements HttpRequestService<S,Operations>
    {
        private Operations operations;

        private HttpRequestHandler(Operations operations)
        {
            this.operations=operations;
        }

        @Override
        public void processRequest(HttpExchange exchange) throws IOException
        {
            // Gives the same preflight answer as AbstractHttpHandler.handle and finishes with a
            // single close.
            if(exchange.getRequestMethod().equals("OPTIONS"))
            {
                if(xorAllowed)
                {
                    exchange.getResponseHeaders().add("Allow","GET, POST");
                    exchange.getResponseHeaders().set("Access-Control-Allow-Origin",(xorDomains.equals("*")) ? exchange.getRequestHeaders().getFirst("Origin") : xorDomains);
                    exchange.getResponseHeaders().set("Access-Control-Allow-Credentials","true");
                    exchange.getResponseHeaders().set("Access-Control-Allow-Headers",exchange.getRequestHeaders().getFirst("Access-Control-Request-Headers"));

                    exchange.sendResponseHeaders(200,0);
                }
                else
                {
                    exchange.sendResponseHeaders(401,0);
                }

                exchange.close();
                return;
            }

            // An X-infinity-terminate header turns the exchange into an admin command of the form
            // host,port,key instead of an RPC call.
            if(exchange.getRequestHeaders().containsKey("X-infinity-terminate"))
            {
                try
                {
                    List<String> headers=exchange.getRequestHeaders().get("X-infinity-terminate");
                    if((headers==null)||headers.isEmpty())
                    {
                        throw new Exception("Malformed request");
                    }

                    String header=headers.get(0);

                    // A header without a comma is rejected here. A value with only one comma makes
                    // parts[2] throw, and a non-numeric port makes parseInt throw; both end in the
                    // 500 reply below.
                    if(!header.contains(","))
                    {
                        throw new Exception("Malformed request");
                    }

                    String[] parts=header.split(",");
                    String host=parts[0];
                    String port=parts[1];
                    String adminKeyHash=parts[2];

                    // The third part must equal the ADMIN_KEY attribute exactly. For example,
                    // "node1,9000,k" with ADMIN_KEY k calls terminate("node1",9000) and answers
                    // 200; any other key answers 401.
                    if(adminKeyHash.equals(operations.getAttributes().getValue("ADMIN_KEY")))
                    {
                        operations.terminate(host,Integer.parseInt(port));

                        exchange.sendResponseHeaders(200,0);
                    }
                    else
                    {
                        exchange.sendResponseHeaders(401,0);
                    }

                    exchange.close();
                }
                catch(Exception e)
                {
                    // The body of the 500 reply is the printed throwable text.
                    sendResponse(exchange,Utils.printThrowable(e),500);
                }
            }
            else
            {
                try
                {
                    // Decodes the GWT RPC payload against HttpRequestService, so only that
                    // interface's methods can be named.
                    RPCRequest rpcRequest=RPC.decodeRequest(getPayload(exchange.getRequestBody()),HttpRequestService.class);
                    
                    // Invokes the decoded method on this handler. A TransferableThrowable is
                    // declared by the method, so GWT encodes it into the returned payload as a
                    // failure reply.
                    String responsePayload=RPC.invokeAndEncodeResponse(this,rpcRequest.getMethod(),rpcRequest.getParameters(),rpcRequest.getSerializationPolicy(),rpcRequest.getFlags());
                    
                    sendResponse(exchange,responsePayload,200);
                }
                catch(Throwable t)
                {
                    // Decode failures and exceptions the method does not declare end here as a 500
                    // carrying the printed throwable.
                    sendResponse(exchange,Utils.printThrowable(t),500);
                }
            }
        }

        @Override
        public <T extends Transferable> T request(Request<S,Operations,T> request) throws TransferableThrowable
        {
            try
            {
                // The inherited handleRequest resolves the session and calls the request's
                // onHandle on this executor thread.
                return handleRequest(request,operations);
            }
            catch(TransferableThrowable t)
            {
                // The exception already has the declared type, so it is rethrown unchanged instead
                // of being wrapped again.
                throw t;
            }
            catch(Throwable t)
            {
                // Any other failure is wrapped so that the RPC layer sees only the declared
                // TransferableThrowable.
                throw new TransferableThrowable(t);
            }
        }

        @Override
        public String encode(Channel<S,Operations,?,?> channel) throws TransferableThrowable
        {
            try
            {
                // Serializes the channel with GWT's default policy into server stream text and
                // returns it; prepareToWrite must run before writeObject.
                ServerSerializationStreamWriter stream_writer=new ServerSerializationStreamWriter(RPC.getDefaultSerializationPolicy());
                stream_writer.prepareToWrite();

                stream_writer.writeObject(channel);

                return stream_writer.toString();
            }
            catch(Throwable t)
            {
                throw new TransferableThrowable(t);
            }
        }
    }

    /**
     * Catch-all for paths that /request and /health do not claim: for any path it serves
     * content/index.html, resolved against the working directory.
     */
    private class HttpRootHandler extends AbstractHttpHandler
    {
        /**
         * Static F.S. resource load.
         */
        @Override
        protected void processRequest(HttpExchange exchange) throws IOException
        {
            File file=new File("content/index.html");

            exchange.getResponseHeaders().add("Content-Type","text/html");
            // 24*60*60 = 86400 seconds, so clients may cache the page for one day.
            exchange.getResponseHeaders().add("Cache-Control","public, max-age="+(24*60*60));
            // The file size is declared before the file is opened, so the body is sent with a
            // fixed length.
            exchange.sendResponseHeaders(200,file.length());

            InputStream inputStream=new FileInputStream(file);
            try
            {
                OutputStream outputStream=exchange.getResponseBody();
                byte[] bytes=new byte[1024];
                int readi=0;
                // Copies the file in 1024-byte blocks until read returns -1 at end of file.
                while((readi=inputStream.read(bytes))>0)
                {
                    outputStream.write(bytes,0,readi);
                }
                exchange.close();
            }
            finally
            {
                // The file stream is closed even when writing to the exchange throws.
                ServerUtils.close(inputStream);
            }
        }
    }
}
