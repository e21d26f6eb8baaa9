package com.raldemex.services.event.internal;

import com.raldemex.EngineException;
import com.raldemex.engine.beans.EngineClientBean;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.CompoundException;
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Constants;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.ThreadJoinManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages the Event Service for use by external applications.
 *  
 * Intended to be used within external applications 
 * to implement a connection to the Raldemex Correlator.
 * It uses an engine client connection to the correlator in
 * order to send events and to receive events on channels.
 */
public class EventService implements IEventService
{
    private final static Logger LOGGER = Logger.getLogger(EventService.class);
    
    /**
     * Used for tokenizing a delimited list of channel names.
     */
    final static String CHANNEL_NAME_TOKENIZER_DELIMITERS = ", \t";
    
    /**
     * Used for synchronized blocks that must be serialized with respect to 
     * other public methods of this EventService instance.
     */
    private final Object esLock = new Object(){};
    
    /**
     * Distinguishes 'created' objects from those that have been 
     * disposed/destroyed.
     */
    boolean destroyed = true;

    /**
     * Whether the EventService should disconnect itself if a channel's 
     * queue gets full.
     */
    boolean disconnectIfSlow = false;
    
    /**
     * Contains zero or more EventServiceChannel objects, 
     * indexed by channels names.
     */
    final SortedMap<String, IEventServiceChannel> channelsMap = new TreeMap<String, IEventServiceChannel>();
    
    /**
     * EngineClient provides the interface to the correlator.
     */
    EngineClientInterface engineClient;

    /**
     * True if this EventService should dispose the engineClient after use. 
     */
    private boolean shouldDestroyEngineClient;

    /**
     * Basics for a unique ID for this EventService.
     */
    private static final AtomicInteger eventServiceLastId = 
        new AtomicInteger(0);

    /**
     * Unique ID for this EventService, for use by toString() and other 
     * informational methods. Created using eventServiceLastId.
     */
    private final String eventServiceId = 
        "EventService" + eventServiceLastId.addAndGet(1);

    /**
     * A ThreadJoinManager that is to be used to wait for all EventServiceChannel threads 
     * to finish before the EventService is destroyed.
     */
    private final ThreadJoinManager threadJoinManager = new ThreadJoinManager(Constants.ENGINE_CLIENT_THREAD_JOIN_MILLIS);
    
    /**
     * Implementation of {@link #addPropertyChangeListener(String, PropertyChangeListener)}.
     */
    protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    
    /**
     * Creates a new EventService instance that connects to the default port on the local 
     * host (localhost).
     */
    public EventService()
    {
        this(EngineClientInterface.DEFAULT_HOST, EngineClientInterface.DEFAULT_PORT, "Event Service Engine Client");
    }

    /**
     * Creates a new EventService instance.
     *
     * @param socket_hostname
     *            The hostname or IP address of the Raldemex correlator instance to
     *            connect to.
     * @param socket_port
     *            The port of the Raldemex correlator instance to
     *            connect to.
     * @throws java.lang.AssertionError
     *             If <code>socket_hostname</code> is null
     *             or if <code>socket_port</code> is less than or equal to
     *             zero.
     */
    public EventService(String socket_hostname, 
            int socket_port) 
    {
        this(socket_hostname, socket_port, "Event Service Engine Client");
    }

    /**
     * Creates a new EventService instance.
     *
     * @param socket_hostname
     *            The hostname or IP address of the Raldemex correlator instance to
     *            connect to.
     * @param socket_port
     *            The port of the Raldemex correlator instance to
     *            connect to.
     * @param processName
     *            The process name of the Event Service engine client.
     * @throws java.lang.AssertionError
     *             If <code>socket_hostname</code> is null
     *             or if <code>socket_port</code> is less than or equal to
     *             zero.
     */
    public EventService(String socket_hostname, int socket_port, String processName) 
    {
        // These checks run only when assertions are enabled; otherwise a null host or a
        // non-positive port is passed on to the client.
        assert (null != socket_hostname) : "socket_hostname parameter must be non-null";
        assert (0 < socket_port) : "socket_port parameter must be > 0";

        EngineClientInterface client = new EngineClientBean();
        try {
            client.setHost(socket_hostname);
            client.setPort(socket_port);
            client.setProcessName(processName);
        } catch(CompoundException ce) {
            // A failure while setting host, port or process name is rethrown through
            // ExceptionUtil, so init is not reached with a half-configured client.
            ExceptionUtil.propagateException(ce);
        }
        init(client, true);
    }

    /**
     * Creates a new EventService instance.
     * 
     * @param engineClient
     *            The EngineClientInterface instance used to connect to the Raldemex
     *            correlator. If not yet connected, this EventService's init() method will
     *            attempt to connect it.    
     * @throws java.lang.AssertionError
     *             If <code>engineClient</code> is null.
     */
    public EventService(EngineClientInterface engineClient) 
    {
        assert (null != engineClient) : "engineClient parameter must be non-null";
        // A client supplied by the caller is never disposed by this service; only the client built
        // by the host/port constructors is.
        init(engineClient, false);
    }
    
    /**
     * Initialises the EngineClient and EventService.
     * @param shouldDestroyEngineClient  True if the EngineClient is to be disposed when the EventService is destroyed.
     */
    void init(EngineClientInterface engineClient, boolean shouldDestroyEngineClient)
    {
        LOGGER.debug("EventService.init() - initialising new instance.");
        
        this.engineClient = engineClient;
        this.shouldDestroyEngineClient = shouldDestroyEngineClient;
        // destroyed starts true, so the instance counts as unusable until init has set the client.
        destroyed = false;

        // The listener is registered before connectInBackground, so the first change in
        // "allConsumersConnected" is not missed.
        engineClient.addPropertyChangeListener(EngineClientInterface.PROPERTY_ALL_CONSUMERS_CONNECTED, ecbListener);
        engineClient.connectInBackground(); 

        LOGGER.debug("EventService.init() - done.");
    }

    /**
     * This listener is used to re-establish Engine connections when not all consumers are connected,
     * and to fire the connected property change.
     */
    private final PropertyChangeListener ecbListener = new PropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Read once, as dispose may clear it meanwhile. Once the service is destroyed, events
            // are ignored, so a disposed service never triggers a reconnect.
            EngineClientInterface client = getEngineClient();
            if(EngineClientInterface.PROPERTY_ALL_CONSUMERS_CONNECTED.equals(evt.getPropertyName()) && !isDestroyed() && client != null)
            {
                // Unboxing assumes the new value is always a non-null Boolean; a null here would
                // throw NullPointerException.
                boolean allConnected = (Boolean)evt.getNewValue();
                LOGGER.debug("Handling PROPERTY_ALL_CONSUMERS_CONNECTED change to: "+allConnected);
                
                // A partial connection is first torn down completely, so the reconnect below
                // starts from a fully disconnected client.
                if (!allConnected) {
                    LOGGER.info("EventService is no longer fully connected to the engine, so forcing full disconnection and reconnection");
                    try {
                        client.disconnect();
                    } catch (Exception e) {
                        LOGGER.warn("EventService failed to fully disconnect the bean: ", e);
                    }
                }
                // The reconnect sits in finally, so it still runs if a listener of the Connected
                // property throws.
                try {
                    propertyChangeSupport.firePropertyChange(PROPERTY_CONNECTED, evt.getOldValue(), evt.getNewValue());
                } finally {
                    if (!allConnected) {
                        client.connectInBackground();
                    }
                }
                LOGGER.debug("Handling PROPERTY_ALL_CONSUMERS_CONNECTED done.");
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public EngineClientInterface getEngineClient()
    {
        return engineClient;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IEventServiceChannel addChannel(String channelName, Map<String, Object> channelConfig) 
    {
        if (destroyed) 
        {
            String msg = "This EventService has already been shutdown and cannot be used.";
            LOGGER.warn("EventService.addChannel() - " + msg);
            throw new CompoundRuntimeException(msg);
        }
        
        if (null == channelName)
        {
            LOGGER.warn("EventService.addChannel() - argument 'channelName' has null value.");
            throw new CompoundRuntimeException("EventService.addChannel() - argument 'channelName' has null value.");
        }

        // Channel names are normalised before lookup: "b, a" and "a b" both become the set {a, b}
        // and the key "a, b", so they map to the same channel, and duplicate names collapse.
        SortedSet<String> channelNamesSet = tokenizeToSortedSet(channelName, CHANNEL_NAME_TOKENIZER_DELIMITERS);
        String channelNameKey = setToString(channelNamesSet);
        IEventServiceChannel channel = null;
        EngineClientInterface client;

        // The lookup and the insert sit under one lock, so two concurrent calls for the same key
        // get back the same channel instead of both creating one. The service is checked again
        // under it, as dispose may have run since the check above.
        synchronized(esLock)
        {           
            if (destroyed)
                throw new CompoundRuntimeException("This EventService has already been shutdown and cannot be used.");
            client = engineClient;
            channel = channelsMap.get(channelNameKey);
            
            if(null != channel)
            {
                if(LOGGER.debugEnabled()) {
                    LOGGER.debug("EventService.addChannel() - found existing " +
                            "EventServiceChannel - returning that. " +
                            "ChannelName: \"" + channelNameKey + "\"");
                }

                return channel;
            }

            // The current disconnectIfSlow value is captured at creation; calling
            // setDisconnectIfSlow later does not affect channels that already exist.
            channel = new EventServiceChannel(this, channelNamesSet, channelConfig, disconnectIfSlow);            
            channelsMap.put(channelNameKey, channel);
        }
        
        // The connect request happens outside esLock, so a slow connectNow does not block other
        // channel operations; a failure is only logged and the channel is still returned.
        if (!client.isBeanConnected() || !client.isAllConsumersConnected()) {
            if(LOGGER.debugEnabled()) {
                LOGGER.debug("EventService.addChannel() - Added new " +
                        "EventServiceChannel, requesting connection now... " +
                        "ChannelName: \"" + channelNameKey + "\"");
            }
            try {
                client.connectNow();
            } catch (CompoundException e) {
                if(LOGGER.warnEnabled()) {
                    LOGGER.warn("EventService.addChannel() - Failed to initiate connection. " +
                            "ChannelName: \"" + channelNameKey + "\"" +
                            ", Detail: " + e.getMessage());
                }
            }
        }
        
        return channel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IEventServiceChannel getChannel(String channelName) 
    {
        if (destroyed) 
        {
            String msg = "This EventService has already been shutdown and " +
            	"cannot be used.";
            LOGGER.warn("EventService.getChannel() - " + msg);
            throw new CompoundRuntimeException(msg);
        }
        
        if (null == channelName)
        {
            LOGGER.warn("EventService.getChannel() - argument 'channelName' " +
                "has null value. Returning null (no) channel.");
            // Unlike addChannel, a null name here returns null instead of throwing.
            return null;
        }
        
        SortedSet<String> channelNamesSet = 
            tokenizeToSortedSet(channelName, CHANNEL_NAME_TOKENIZER_DELIMITERS);
        String channelNameKey = setToString(channelNamesSet);
        
        IEventServiceChannel channel = null;

        synchronized(esLock)
        {           
            channel = channelsMap.get(channelNameKey);
        }
        
        return channel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeChannel(String channelName) 
    {
        if (destroyed) 
        {
            String msg = "This EventService has already been shutdown and " +
                "cannot be used.";
            LOGGER.warn("EventService.removeChannel() - " + msg);
            throw new CompoundRuntimeException(msg);
        }
        
        if (null == channelName)
        {
            LOGGER.warn("EventService.removeChannel() - argument " + 
                "'channelName' has null value. No channels will be removed.");
            return;
        }
        
        SortedSet<String> channelNamesSet = 
            tokenizeToSortedSet(channelName, CHANNEL_NAME_TOKENIZER_DELIMITERS);
        String channelNameKey = setToString(channelNamesSet);
        
        synchronized(esLock)
        {           
            IEventServiceChannel channel = channelsMap.remove(channelNameKey);
            if(null != channel)
            {
                if(LOGGER.debugEnabled()) {
                    LOGGER.debug("EventService.removeChannel() - shutting down " +
                        "EventServiceChannel for channelName=\"" 
                        + channelNameKey + "\"...");
                }
                ((EventServiceChannel) channel).destroy(threadJoinManager);
            }
            else if (LOGGER.debugEnabled()) {
                LOGGER.debug("EventService.removeChannel() - No EventServiceChannel " +
                        		"found for channelName=\"" 
                        		+ channelNameKey + "\".");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendEvent(Event event) throws EngineException 
    {
        if (destroyed) 
        {
            String msg = "This EventService has already been shutdown and " +
                "cannot be used.";
            LOGGER.warn("EventService.sendEvent() - " + msg);
            throw new CompoundRuntimeException(msg);
        }
        
        if(LOGGER.debugEnabled()) {
            LOGGER.debug
                ("EventService.sendEvent() - sending the following event: " + 
                    event);
        }
        // A null event is not rejected here and is passed straight to the client.
        engineClient.sendEvents(true, new Event[] {event});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() 
    {
        EngineClientInterface engineClientToDispose = null;
        
        synchronized (esLock)
        {
            // A second call to dispose returns at once, so dispose and destroy can both be called
            // safely.
            if (destroyed)
                return;
    
            LOGGER.info("EventService.dispose() - disposing this instance...");
            // The flag is set first, so the listener ignores events that arrive while disposal is
            // in progress.
            this.destroyed = true;

            if (engineClient != null) {
                engineClient.removePropertyChangeListener(
                        EngineClientInterface.PROPERTY_ALL_CONSUMERS_CONNECTED, ecbListener);
            }

            Iterator<Map.Entry<String, IEventServiceChannel>> channels = channelsMap.entrySet().iterator();
            while (channels.hasNext()) {
                Map.Entry<String, IEventServiceChannel> channelEntry = channels.next();

                IEventServiceChannel channel = channelEntry.getValue();
                if (LOGGER.debugEnabled()) {
                    LOGGER.debug("EventService.dispose() - destroying EventServiceChannel " +
                    		"for channelName=\"" 
                            + channel.getName() + "\"...");
                }
                ((EventServiceChannel)channel).destroy(threadJoinManager);
            }
            channelsMap.clear();

            if(shouldDestroyEngineClient)
            {
                engineClientToDispose = engineClient;
            }
            // The field is cleared under the lock, so after dispose getEngineClient returns null
            // and isConnected returns false.
            this.engineClient = null;
        }
            
        // Wait for all active threads to finish.
        threadJoinManager.joinAll();

        try {
            if (engineClientToDispose != null) {
                engineClientToDispose.dispose();
            }
        } catch(Exception e) {
            LOGGER.warnWithDebugStackTrace("EventService.dispose() - "
                    + "Exception while disposing EngineClient: ", e);
        }
        LOGGER.info("EventService.dispose() done.");
    }

    /**
     * Destroys this EventService.
     * Use dispose() in preference to this.
     */
    @Override
    public void destroy() 
    {
        dispose();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDestroyed()
    {
        return destroyed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDisconnectIfSlow(boolean disconnectIfSlow) 
    {
        this.disconnectIfSlow = disconnectIfSlow;
    }

    /**
     * Dissects inputString into a {@link SortedSet} of token Strings.
     * Non-whitespace delimiters permitted by default:
     * <UL><LI>","</LI></UL>
     * Whitespace delimiters permitted by default: 
     * <UL><LI>" "</LI><LI>"\t"</LI></UL> 
     * 
     * @param inputString    Input string delimited by one or more 
     *                       whitespace and zero or more non-whitespace
     *                       delimiters.
     * @param delimiters     Token delimiters
     * 
     * @return A {@link SortedSet} of tokens, may be empty but not null.
     * 
     * @throws AssertionError 
     *     If inputString or delimiters are null
     *     If inputString or delimiters are zero-length Strings
     */
    SortedSet<String> tokenizeToSortedSet(String inputString, String delimiters)
    {
        if(LOGGER.debugEnabled()) {
            LOGGER.debug("EventService.tokenizeToSortedSet() - entered. " +
                "inputString: \"" + inputString + "\".");
        }
        
        assert (null != inputString) : "inputString must be non-null";
        // The trim happens inside the assert, so inputString is trimmed only when assertions are
        // enabled; tokenizing gives the same tokens either way.
        assert (0 != (inputString = inputString.trim()).length()) : "inputString must not be an empty string when trimmed";
        assert (null != delimiters) : "delimiters must be non-null";
        assert (0 != delimiters.length()) : "delimiters must not be an empty string";

        // If the input holds only delimiters, such as ", ", the set is empty and the resulting key
        // is "".
        SortedSet<String> sortedSet = new TreeSet<String>();
        StringTokenizer tokenizer = new StringTokenizer(inputString, delimiters);
        
        String token = null;
        while( tokenizer.hasMoreTokens() ) 
        {
            token = tokenizer.nextToken().trim();
            if (0 != token.length()) {
                sortedSet.add(token);
            }
        }
        
        if(LOGGER.debugEnabled()) {
            LOGGER.debug("EventService.tokenizeToSortedSet() - complete. " +
                "Result: \"" + sortedSet.toString() + "\".");
        }

        return sortedSet;
    }
    
    /**
     * Converts a {@link Set}/{@link SortedSet} into a simple, comma-delimited
     * String.
     * 
     * @param set   The {@link Set}/{@link SortedSet} to be converted.
     * @return      The converted Set
     */
    String setToString(Set<?> set)
    {
        // A null set gives the literal string "null", not a null reference.
        String result = null;
        
        if(null == set) {
            result = "null";
        }
        else
        {
            // The elements are joined in iteration order with ", "; a TreeSet of {b, a} gives "a,
            // b".
            StringBuffer buf = new StringBuffer();
            Iterator<?> iter = set.iterator();
            
            Object value;
            while(iter.hasNext())
            {
                value = iter.next();
                buf.append(value);
                if (iter.hasNext())
                    buf.append(", ");
            }
            result = buf.toString();
        }
        
        return result;
    }
    
    @Override
    public String toString() {
        return eventServiceId;
    }

 
    /**
     * Adds a PropertyChangeListener to the listener list.
     * The listener is registered for the bound property specified by
     * <code>propertyName</code>.  The same listener object may be added more 
     * than once, and will be called as many times as it is added.  If 
     * <code>listener</code> is null, no exception is thrown and no action is taken.
     * 
     * @param propertyName  The name of the property to listen on.
     * @param listener  The PropertyChangeListener to be added
     */
    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes a PropertyChangeListener for a specific property.
     *
     * If <code>listener</code> was added more than once to the same event 
     * source for the specified property, it will be notified one less time 
     * after being removed.
     * If <code>propertyName</code> is null, no exception is thrown and no 
     * action is taken.
     * If <code>listener</code> is null, or was never added for the specified
     * property, no exception is thrown and no action is taken.
     * 
     * @param propertyName  The name of the property that was listened on.
     * @param listener  The PropertyChangeListener to be removed
     */
    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }
    
    /**
     * Whether this EventService is connected to the correlator or not.
     */
    @Override
    public boolean isConnected() {
        EngineClientInterface client = getEngineClient();
        // The client is read once into a local variable, so it cannot become null between the null
        // check and the call if dispose runs at the same time.
        return !isDestroyed() && client != null && client.isAllConsumersConnected();
    }
}
