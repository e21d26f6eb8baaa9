/*
 * Command-line client and bean for managing a remote component through a connection set up by the
 * base bean. Each instance operation gets the management handle from getManagement() and forwards
 * one call to it. main works in three stages. First, parseCommandLine turns the arguments into the
 * static flags and parameters below. Next, a connect loop builds the bean, retrying when a wait
 * option is set. Then each selected action runs in a fixed order, each in its own try block, and
 * the bean is disconnected at the end whenever it was created.
 */
package com.raldemex.net.beans;

import com.raldemex.message.ComponentIDTuple;
import com.raldemex.net.beans.interfaces.GenericComponentManagementOperationsInterface;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;

import java.util.ArrayList;
import java.util.List;


/**
 * The Java Bean version of the Raldemex client API. See the docs for the
 * <code>com.raldemex.net.interfaces.GenericComponentManagement</code> interface
 * for API details.
 */
public class GenericComponentManagementBean extends AbstractGenericComponentManagementBean implements GenericComponentManagementOperationsInterface{

	/**
	 * Both names appear in the version line printed by -V and in the first line of the usage
	 * banner.
	 */
	protected static final String PROGNAME="GenericComponentManagementBean";
	protected static final String PRODUCTNAME="Raldemex";
	
	// Command line settings processed by this program
	protected static boolean doDeepPing = false;
	protected static boolean doShutdown = false;
	/**
	 * Set only together with doShutdown by -s, and passed unchanged as the reason for the remote
	 * shutdown.
	 */
	protected static String shutdownReason=null;

	protected static boolean doSetLogLevel = false;
	/**
	 * Starts as LOGLEVEL_UNKNOWN and is replaced by -l. An unrecognised level name also yields
	 * LOGLEVEL_UNKNOWN, which is still sent when doSetLogLevel is true.
	 */
	protected static GenericComponentManagement.GenericComponentLogLevel logLevel=GenericComponentManagement.GenericComponentLogLevel.LOGLEVEL_UNKNOWN;

	protected static boolean doDoRequest = false;
	protected static String requestString=null;

	protected static boolean doGetInfo = false;
	/**
	 * Filled by repeated -I options in argument order. An empty -I value clears it, and an empty
	 * list at run time makes main ask for all categories with a single empty-category request.
	 */
	protected static List<String> categories=new ArrayList<String>();

	/**
	 * waitForUp turns connection failures into retries. With waitForSeconds at 0 the wait never
	 * ends; with a positive value main clears waitForUp once the deadline passes, so the next
	 * failure is thrown.
	 */
	protected static boolean waitForUp=false;
	protected static int waitForSeconds=0;

	protected static boolean doGetName = false;
	protected static boolean doGetType = false;
	protected static boolean doGetPhysicalId = false;
	protected static boolean doGetLogicalId = false;
	protected static boolean doGetLogLevel = false;
	protected static boolean doGetComponentVersion = false;
	protected static boolean doGetProductVersion = false;
	protected static boolean doGetBuildNumber = false;
	protected static boolean doGetBuildPlatform = false;
	protected static boolean doGetPID = false;
	protected static boolean doGetHostname = false;
	protected static boolean doGetUsername = false;
	protected static boolean doGetCurrentDirectory = false;
	protected static boolean doGetPort = false;
	protected static boolean doGetConnections = false;

	/**
	 * Becomes true when any action or wait option is parsed, and parsing exits with usage if it is
	 * still false. A malformed -xs or -xr id sets it back to false, but any later action option
	 * sets it true again.
	 */
	protected static boolean optionsOK=false;
	
	/**
	 * Each id is set together with its reason by -xs or -xr. main sends a disconnect only when
	 * both the id and the reason of that pair are non-null.
	 */
	protected static ComponentIDTuple disconnectRxId = null;
	protected static ComponentIDTuple disconnectSxId = null;
	protected static String disconnectRxReason = null;
	protected static String disconnectSxReason = null;
		
		
	/**
	 * Creates a new client bean, but does not connect.
	 */
	public GenericComponentManagementBean() {
		super();
	}

	/**
	 * Creates a new client bean to connect to a specified host and port.
	 *
	 * @param socket_hostname the host that the generic component to be managed
	 *            is running on
	 * @param socket_port the port number that the generic component ais
	 *            listening on connections on
	 * @throws GenericComponentManagementException if it is not possible to
	 *             connect to the component
	 */
	public GenericComponentManagementBean(String socket_hostname, int socket_port, String processName) throws GenericComponentManagementException {
		// Connection happens in the superclass constructor, which throws when the component cannot
		// be reached. main's connect loop relies on that exception to decide whether to retry.
		super(socket_hostname, socket_port, processName);
	}

	/**
	 * Hook required by the base bean; this class holds no resources of its own, so it only logs.
	 */
	@Override
	protected void shutdownHookDelegate() {
		// Nothing to clean up in shutdown hook
		logger.debug("GenericComponentManagementBean.shutdownHookDelegate() - No cleanup required.");
	}

	@Override
	public boolean isGenericComponentManagementAvailable() {
		// Availability is the same as the base bean's connected state; no remote call is made.
		return isBeanConnected();
	}
	
	// ** GenericComponentManagementOperationsInterface implementation **
	
	@Override
	public boolean deepPing() throws GenericComponentManagementException {
		// Like every forwarding operation here, it fetches the handle from getManagement() on each
		// call and returns the remote answer. Any GenericComponentManagementException is passed to
		// the caller unchanged, because nothing in these methods catches it.
		logger.debug("GenericComponentManagementBean.deepPing()");
		GenericComponentManagement management = getManagement();
		return management.deepPing();
	}

	@Override
	public long getPID() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getPID()");
		GenericComponentManagement management = getManagement();
		return management.getPID();
	}

	@Override
	public void shutdown(String why) throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.shutdown()");
		GenericComponentManagement management = getManagement();
		management.shutdown(why);
	}

	
	
	/**
	 * Unlike the other forwarding methods, it writes no debug line. It returns the remote boolean
	 * result, which main does not inspect.
	 */
	public boolean disconnectReceiverByComponentId(ComponentIDTuple id, String why) throws GenericComponentManagementException 
	{
	    GenericComponentManagement management = getManagement();
	    return management.disconnectReceiverByComponentId(id,why);
	    
	}
	
    /**
     * Mirror of disconnectReceiverByComponentId for the sender side, with the same id and reason
     * pairing.
     */
    public boolean disconnectSenderByComponentId(ComponentIDTuple id, String why) throws GenericComponentManagementException 
    {
        GenericComponentManagement management = getManagement();
        return management.disconnectSenderByComponentId(id,why);
    }
    

	@Override
	public String getName() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getName()");
		GenericComponentManagement management = getManagement();
		return management.getName();
	}
	
	@Override
	public String getType() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getType()");
		GenericComponentManagement management = getManagement();
		return management.getType();
	}

	@Override
	public long getPhysicalId() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getPhysicalId()");
		GenericComponentManagement management = getManagement();
		return management.getPhysicalId();
	}

	@Override
	public long getLogicalId() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getLogicalId()");
		GenericComponentManagement management = getManagement();
		return management.getLogicalId();
	}

	@Override
	public GenericComponentManagement.GenericComponentLogLevel getLogLevel() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getLogLevel()");
		GenericComponentManagement management = getManagement();
		return management.getLogLevel();
	}

	@Override
	public void setLogLevel(GenericComponentManagement.GenericComponentLogLevel logLevel) throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.setLogLevel()");
		GenericComponentManagement management = getManagement();
		management.setLogLevel(logLevel);
	}

	@Override
	public String getComponentVersion() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getComponentVersion()");
		GenericComponentManagement management = getManagement();
		return management.getComponentVersion();
	}

	@Override
	public String getProductVersion() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getProductVersion()");
		GenericComponentManagement management = getManagement();
		return management.getProductVersion();
	}

	@Override
	public String getBuildNumber() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getBuildNumber()");
		GenericComponentManagement management = getManagement();
		return management.getBuildNumber();
	}

	@Override
	public String getBuildPlatform() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getBuildPlatform()");
		GenericComponentManagement management = getManagement();
		return management.getBuildPlatform();
	}

	@Override
	public String getHostname() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getHostname()");
		GenericComponentManagement management = getManagement();
		return management.getHostname();
	}

	@Override
	public String getUsername() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getUsername()");
		GenericComponentManagement management = getManagement();
		return management.getUsername();
	}

	@Override
	public String getCurrentDirectory() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getCurrentDirectory()");
		GenericComponentManagement management = getManagement();
		return management.getCurrentDirectory();
	}

	@Override
	public int getRemotePort() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getRemotePort()");
		GenericComponentManagement management = getManagement();
		return management.getRemotePort();
	}

	@Override
	public String doRequest(String request) throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.doRequest()");
		GenericComponentManagement management = getManagement();
		return management.doRequest(request);
	}

	@Override
	public GenericComponentManagement.GenericComponentInfo getInfo(String category) throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getInfo()");
		GenericComponentManagement management = getManagement();
		return management.getInfo(category);
	}

	/**
	 * The returned set holds separate sender and receiver lists, and main prints those lists one
	 * after the other.
	 */
	public GenericComponentManagement.GenericComponentConnectionSet getConnections() throws GenericComponentManagementException {
		logger.debug("GenericComponentManagementBean.getConnections()");
		GenericComponentManagement management = getManagement();
		return management.getConnections();
	}

	/**
	 * Linear, case-sensitive scan of the name array. The match at index i returns the enum
	 * constant with ordinal i, so the array must follow the enum's declaration order. For example,
	 * a string equal to the name at index 3 returns the constant with ordinal 3, while null or a
	 * differently cased name falls through to LOGLEVEL_UNKNOWN.
	 */
	private static GenericComponentManagement.GenericComponentLogLevel stringToLogLevel(String stringLevel)
	{
		for(int i=0; i < GenericComponentManagement.GenericComponentLogLevelNames.length; ++i)
		{
			if(GenericComponentManagement.GenericComponentLogLevelNames[i].equals(stringLevel))
				return GenericComponentManagement.GenericComponentLogLevel.values()[i];
		}
		return GenericComponentManagement.GenericComponentLogLevel.LOGLEVEL_UNKNOWN;
	}

	/**
	 * Reverse of stringToLogLevel by ordinal, so the same ordering rule applies. The array needs
	 * an entry for every ordinal passed in, including LOGLEVEL_UNKNOWN when -l was given an
	 * unknown name and verbose output is on.
	 */
	private static String logLevelToString(GenericComponentManagement.GenericComponentLogLevel level)
	{
		return GenericComponentManagement.GenericComponentLogLevelNames[level.ordinal()];
	}

	/**
	 * Single left-to-right pass over the arguments. An option that takes a value consumes the next
	 * argument only when one exists; otherwise it falls through to the unrecognised branch. For
	 * example, a trailing "-p" prints "Unrecognized argument: -p" and exits with -1.
	 */
	private static void parseCommandLine(String args[]) {
		int i=0;

		// An empty argument list prints the usage and exits with status 0, before any connection
		// is attempted.
		if( args.length==0 )
		{
			printUsage();
			System.err.println("No command line arguments were provided.");
			System.exit(0);
		}

		while(i<args.length) {
			String arg=args[i++];
			// Checked in its own if statement before the main chain, and exits at once, so any
			// arguments after it are never parsed.
			if( arg.equals("-V") || arg.equals("--version") ) {
				System.out.println(PRODUCTNAME+" "+PROGNAME+" version 5.3.0.0.247085");
				System.exit(0);
			}
			if( arg.equals("-v") || arg.equals("--verbose") ) {
				s_verbose=true;
			}
			else if( arg.equals("-h") || arg.equals("--help") ) {
				printUsage();
				System.exit(0);
			}
			else if( (arg.equals("-n") || arg.equals("--hostname") || arg.equals("--host")) && i<args.length ) {
				// Replaces the host inherited from the base bean; the last -n given wins.
				s_host=args[i++];
			}
			else if( (arg.equals("-p") || arg.equals("--port")) && i<args.length ) {
				// A non-numeric value throws NumberFormatException out of parseCommandLine. main
				// calls it outside its try block, so no handler there reports that exception.
				// Values outside 1..65535 exit with -1.
				s_port=Integer.parseInt(args[i++]);
				if( s_port<1 || s_port>65535 ) {
					System.err.println("Must specify port number such that 0 < port < 65536");
					System.exit(-1);
				}
			}
			else if( (arg.equals("-p") || arg.equals("--port")) && i<args.length ) {
				s_port=Integer.parseInt(args[i++]);
				if( s_port<1 || s_port>65535 ) {
					System.err.println("Must specify port number such that 0 < port < 65536");
					System.exit(-1);
				}
			}
			else if( arg.equals("-w") || arg.equals("--wait") ) {
				// Wait with no deadline; waitForSeconds stays 0, which main reads as retrying
				// forever.
				waitForUp = true;
				optionsOK=true;
			}
			else if( (arg.equals("-W") || arg.equals("--waitFor")) && i<args.length ) {
				// Values below 1 are rejected. For example, "-W 5" makes main stop retrying once
				// about 5000 ms have passed since the connect loop started.
				waitForSeconds = Integer.parseInt(args[i++]);
				if(waitForSeconds < 1) {
					System.err.println("Number of seconds to wait must be an integer > 0");
					System.exit(-1);
				}
				waitForUp = true;
				optionsOK=true;
			}
			else if( arg.equals("-N") || arg.equals("--getname") ) {
				doGetName = true;
				optionsOK=true;
			}
			else if( arg.equals("-T") || arg.equals("--gettype") ) {
				doGetType = true;
				optionsOK=true;
			}
			else if( arg.equals("-Y") || arg.equals("--getphysical") ) {
				doGetPhysicalId = true;
				optionsOK=true;
			}
			else if( arg.equals("-L") || arg.equals("--getlogical") ) {
				doGetLogicalId = true;
				optionsOK=true;
			}
			else if( arg.equals("-O") || arg.equals("--getloglevel") ) {
				doGetLogLevel = true;
				optionsOK=true;
			}
			else if( arg.equals("-C") || arg.equals("--getversion") ) {
				doGetComponentVersion = true;
				optionsOK=true;
			}
			else if( arg.equals("-R") || arg.equals("--getproduct") ) {
				doGetProductVersion = true;
				optionsOK=true;
			}
			else if( arg.equals("-B") || arg.equals("--getbuild") ) {
				doGetBuildNumber = true;
				optionsOK=true;
			}
			else if( arg.equals("-F") || arg.equals("--getplatform") ) {
				doGetBuildPlatform = true;
				optionsOK=true;
			}
			else if( arg.equals("-P") || arg.equals("--getpid") ) {
				doGetPID = true;
				optionsOK=true;
			}
			else if( arg.equals("-H") || arg.equals("--gethostname") ) {
				doGetHostname = true;
				optionsOK=true;
			}
			else if( arg.equals("-U") || arg.equals("--getusername") ) {
				doGetUsername = true;
				optionsOK=true;
			}
			else if( arg.equals("-D") || arg.equals("--getdirectory") ) {
				doGetCurrentDirectory = true;
				optionsOK=true;
			}
			else if( arg.equals("-E") || arg.equals("--getport") ) {
				doGetPort = true;
				optionsOK=true;
			}
			else if( arg.equals("-c") || arg.equals("--getconnections") ) {
				doGetConnections = true;
				optionsOK=true;
			}
			else if( (arg.equals("-xs") || arg.equals("--disconnectsender")) && i+1<args.length ) {
			    String idstr = args[i++];
                disconnectSxReason = args[i++];
			    String[] ids= idstr.split("/");
			    if(ids.length != 2) {
			        optionsOK=false;
			    }
			    else {
			        disconnectSxId = new ComponentIDTuple(Long.valueOf(ids[0]).longValue(), Long.valueOf(ids[1]).longValue());
	                optionsOK=true;
			    }
			}   
			else if( (arg.equals("-xr") || arg.equals("--disconnectreceiver")) && i+1<args.length ) {
			    // Same parsing as -xs, but stored in the receiver id and reason.
			    String idstr = args[i++];
			    disconnectRxReason = args[i++];
			    String[] ids= idstr.split("/");
			    if(ids.length != 2) {
			        optionsOK=false;
			    }
			    else {
			        disconnectRxId = new ComponentIDTuple(Long.valueOf(ids[0]).longValue(), Long.valueOf(ids[1]).longValue());
                    optionsOK=true;
			    }
			}   
			
			else if( arg.equals("-a") || arg.equals("--getall") ) {
				// Turns on every getter flag and connections. It does not enable deep ping, info,
				// set level, request, shutdown or the disconnect options.
				doGetPID = true;
				doGetName = true;
				doGetType = true;
				doGetPhysicalId = true;
				doGetLogicalId = true;
				doGetLogLevel = true;
				doGetComponentVersion = true;
				doGetProductVersion = true;
				doGetBuildNumber = true;
				doGetBuildPlatform = true;
				doGetHostname = true;
				doGetUsername = true;
				doGetCurrentDirectory = true;
				doGetPort = true;
				doGetConnections = true;
				optionsOK=true;
			}
			else if( (arg.equals("-I") || arg.equals("--getinfo")) && i<args.length ) {
				// An empty category clears the list, dropping earlier -I values. For example, "-I
				// a -I '' -I b" leaves only [b].
				doGetInfo = true;
				optionsOK=true;
				String category=args[i++];
				if( category.length()==0 )
					categories.clear();
				else
					categories.add(category);
			}
			else if( arg.equals("-d") || arg.equals("--deepping") ) {
				doDeepPing = true;
				optionsOK=true;
			}
			else if( (arg.equals("-l") || arg.equals("--setloglevel")) && i<args.length ) {
				doSetLogLevel = true;
				optionsOK=true;
				// Converted right away, and an unknown name becomes LOGLEVEL_UNKNOWN without any
				// error at this point.
				logLevel = stringToLogLevel(args[i++]);
			}
			else if( (arg.equals("-r") || arg.equals("--dorequest")) && i<args.length ) {
				doDoRequest = true;
				optionsOK=true;
				requestString = args[i++];
			}
			else if( (arg.equals("-s") || arg.equals("--shutdown")) && i<args.length ) {
				doShutdown = true;
				optionsOK=true;
				shutdownReason = args[i++];
			}
			else {
				// Also reached by value options that have no value left to consume, and by any
				// spelling that differs from the listed ones, since the comparison is exact.
				System.err.println("Unrecognized argument: "+arg);
				printUsage();
				System.exit(-1);
			}
		}

		// Settings such as -v, -n and -p alone do not count; at least one action or wait option is
		// required.
		if( !optionsOK )
		{
			printUsage();
			System.exit(-1);
		}

		// Appended after all parsing, so the name carries the final host and port. For example,
		// with host "alpha" and port 7000 it gains " h:alpha p:7000" before being passed to the
		// constructor.
		s_processName+=" h:"+s_host+" p:"+s_port;
	}

	/**
	 * The whole banner goes to standard error, so standard output carries only action results.
	 */
	private static void printUsage() {
		System.err.println("");
		System.err.println(PRODUCTNAME+" "+PROGNAME+" version 5.3.0.0.247085");
		System.err.println("Copyright (c) 2013-2015 Example Vendor Corp., Example City, Exampleland and/or Example Vendor \nHoldings Inc., Example Town, and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor Corp.");
		System.err.println();
		System.err.println("Usage: java com.raldemex.net.beans.GenericComponentManagementBean [ options ]");
		System.err.println("");
		System.err.println("Where options include:");
		System.err.println(" -V | --version             Print program version info");
		System.err.println(" -h | --help                Display this message");
		System.err.println(" -v | --verbose             Be more verbose");
		System.err.println(" -n | --hostname <host>     Connect to a component on <host>");
		System.err.println(" -p | --port <port>         Component is listening on <port>");
		System.err.println(" -w | --wait                Wait forever for component to start");
		System.err.println(" -W | --waitFor <num>       Wait <num> seconds for component to start");
		System.err.println(" -N | --getname             Get the name of the component");
		System.err.println(" -T | --gettype             Get the type of the component");
		System.err.println(" -Y | --getphysical         Get the physical ID of the component");
		System.err.println(" -L | --getlogical          Get the logical ID of the component");
		System.err.println(" -O | --getloglevel         Get the log level of the component");
		System.err.println(" -C | --getversion          Get the version of the component");
		System.err.println(" -R | --getproduct          Get the product version of the component");
		System.err.println(" -B | --getbuild            Get the build number of the component");
		System.err.println(" -F | --getplatform         Get the build platform of the component");
		System.err.println(" -P | --getpid              Get the process ID of the component");
		System.err.println(" -H | --gethostname         Get the hostname of the component");
		System.err.println(" -U | --getusername         Get the username of the component");
		System.err.println(" -D | --getdirectory        Get the working directory of the component");
		System.err.println(" -E | --getport             Get the port of the component");
		System.err.println(" -a | --getall              Get all of the above values");
		System.err.println(" -I | --getinfo <category>  Get component-specific info for <category>");
		System.err.println("                            Use empty string to get all available categories");
		System.err.println("                            Multiple -I options may be specified");
		System.err.println(" -c | --getconnections      Get connections");
		System.err.println(" -d | --deepping            Deep-ping the component");
		System.err.println(" -l | --setloglevel <level> Set logging verbosity to <level>. Available levels");
		System.err.println("                            are DEBUG, INFO, WARN, ERROR, FATAL, CRIT and OFF");
		System.err.println(" -r | --dorequest <req>     Send component-specific request <req>");
		System.err.println(" -s | --shutdown <why>      Shutdown the component with reason <why>");
		System.err.println(" -xs| --disconnectsender<id> <reason> Disconnect sender with component id <id>");
		System.err.println("                            <id> is in the form of  'physicalId/logicalId'");
		System.err.println(" -xr| --disconnectreceiver <id> <reason> Disconnect receiver with component id <id>");
		System.err.println("                            <id> is in the form of  'physicalId/logicalId'");
		System.err.println("");
	}

	/**
	 * Results go to standard output and errors to standard error. Each action failure is reported
	 * with a short prefix and the run moves on.
	 */
	public static void main(String[] args) {
		GenericComponentManagementBean managementBean = null;
		boolean connected=false;

		// Parsing runs outside the try block, so its exits and parse exceptions skip the handlers
		// below, and no bean exists yet.
		parseCommandLine(args);

		try
		{

			if(s_verbose)
			{
				if(waitForSeconds > 0)
					System.out.println("Waiting "+waitForSeconds+"s for remote component to start...");
				else if(waitForUp)
					System.out.println("Waiting for remote component to start...");
				else
					System.out.println("Connecting to remote component...");
			}
			// The deadline is computed once, before the first attempt. With waitForSeconds at 0 it
			// equals the current time, but it is read only on the bounded-wait path.
			final long waitUntil = System.currentTimeMillis() + 1000L*waitForSeconds;
			while( !connected )
			{
				try
				{
					// A new bean is built on every attempt; a failed constructor leaves
					// managementBean as it was.
					managementBean = new GenericComponentManagementBean(s_host, s_port, s_processName);
					managementBean.setVerbose(s_verbose);
					connected=true;
				}
				catch(GenericComponentManagementException ex)
				{
					// Without a wait option the first failure is thrown to the outer handler,
					// which prints it and its root cause.
					if(!waitForUp)
					{
						throw ex;
					}
					else if(waitForSeconds > 0)
					{
						// The bounded wait polls once a second. Once the deadline has passed,
						// clearing waitForUp makes the next failure throw. For example, with -W 3
						// attempts are made at about 0, 1, 2 and 3 seconds, and the fourth failure
						// is reported. An interrupt during this sleep reaches the Throwable
						// handler.
						Thread.sleep(1000);
						if(System.currentTimeMillis() >= waitUntil)
							waitForUp = false;
					}
					else
					{
						// The unbounded wait retries every 50 ms, and an interrupt during the
						// sleep is ignored, so the loop keeps going.
						try {Thread.sleep(50);} catch(InterruptedException ie) {}
					}
				}
			}
			// The loop ends only after an assignment, so a null here would be turned into a
			// RuntimeException for the Throwable handler.
			if(managementBean == null) throw new RuntimeException("Management bean was unexpectedly unassigned");
			if(s_verbose)
				System.out.println("Connected to remote component");


			// Actions run in this fixed order whatever the argument order was, and each catches
			// its own remote failure so the later actions still run.
			if(doDeepPing)
			{
				if(s_verbose)
					System.out.println("Performing deep ping...");
				try
				{
					boolean result = managementBean.deepPing();
					if( result )
						System.out.println("Deep ping:         SUCCEEDED");
					else
						System.out.println("Deep ping:         FAILED");
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Deep ping: "+ex.getMessage());
				}
			}

			if(doSetLogLevel)
			{
				if(s_verbose)
					System.out.println("Setting log level to "+logLevelToString(logLevel)+"...");
				try
				{
					managementBean.setLogLevel(logLevel);
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Set log level: "+ex.getMessage());
				}
			}

			if(doGetName)
			{
				if(s_verbose)
					System.out.println("Getting component name...");
				try
				{
					System.out.println("Component name:    "+managementBean.getName());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get component name: "+ex.getMessage());
				}
			}


			if(doGetType)
			{
				if(s_verbose)
					System.out.println("Getting component type...");
				try
				{
					System.out.println("Component type:    "+managementBean.getType());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get component type: "+ex.getMessage());
				}
			}

			if(doGetPhysicalId)
			{
				if(s_verbose)
					System.out.println("Getting physical ID...");
				try
				{
					System.out.println("Physical ID:       "+managementBean.getPhysicalId());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get physical ID: "+ex.getMessage());
				}
			}

			if(doGetLogicalId)
			{
				if(s_verbose)
					System.out.println("Getting logical ID...");
				try
				{
					System.out.println("Logical ID:        "+managementBean.getLogicalId());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get logical ID: "+ex.getMessage());
				}
			}

			if(doGetLogLevel)
			{
				if(s_verbose)
					System.out.println("Getting log level...");
				try
				{
					// The remote level is shown through the name array, not the enum's own name.
					System.out.println("Log level:         "+logLevelToString(managementBean.getLogLevel()));
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get log level: "+ex.getMessage());
				}
			}

			if(doGetComponentVersion)
			{
				if(s_verbose)
					System.out.println("Getting component version...");
				try
				{
					System.out.println("Component version: "+managementBean.getComponentVersion());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get component version: "+ex.getMessage());
				}
			}

			if(doGetProductVersion)
			{
				if(s_verbose)
					System.out.println("Getting product version...");
				try
				{
					System.out.println("Product version:   "+managementBean.getProductVersion());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get product version: "+ex.getMessage());
				}
			}

			if(doGetBuildNumber)
			{
				if(s_verbose)
					System.out.println("Getting build number...");
				try
				{
					System.out.println("Build number:      "+managementBean.getBuildNumber());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get build number: "+ex.getMessage());
				}
			}

			if(doGetBuildPlatform)
			{
				if(s_verbose)
					System.out.println("Getting build platform...");
				try
				{
					System.out.println("Build platform:    "+managementBean.getBuildPlatform());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get build platform: "+ex.getMessage());
				}
			}

			if(doGetPID)
			{
				if(s_verbose)
					System.out.println("Getting process ID...");
				try
				{
					System.out.println("Process ID:        "+managementBean.getPID());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get process ID: "+ex.getMessage());
				}
			}

			if(doGetHostname)
			{
				if(s_verbose)
					System.out.println("Getting hostname...");
				try
				{
					System.out.println("Hostname:          "+managementBean.getHostname());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get hostname: "+ex.getMessage());
				}
			}

			if(doGetUsername)
			{
				if(s_verbose)
					System.out.println("Getting username...");
				try
				{
					System.out.println("Username:          "+managementBean.getUsername());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get username: "+ex.getMessage());
				}
			}

			if(doGetCurrentDirectory)
			{
				if(s_verbose)
					System.out.println("Getting working directory...");
				try
				{
					System.out.println("Working directory: "+managementBean.getCurrentDirectory());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get working directory: "+ex.getMessage());
				}
			}

			if(doGetPort)
			{
				if(s_verbose)
					System.out.println("Getting remote port...");
				try
				{
					System.out.println("Remote port:       "+managementBean.getRemotePort());
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get remote port: "+ex.getMessage());
				}
			}


			if(doGetConnections)
			{
				if(s_verbose)
					System.out.println("Getting connections...");
				try
				{
					// A failure while fetching or walking the set skips the rest of the connection
					// listing but not the later actions.
					GenericComponentManagement.GenericComponentConnectionSet set = managementBean.getConnections();
					System.out.println("Connections:");

					// Display senders
					List<GenericComponentManagement.GenericComponentSender> senders = set.getSenders();
					// Each sender prints name, address and physicalId/logicalId, followed by two
					// blank lines.
					for(GenericComponentManagement.GenericComponentSender sender: senders)
					{
						System.out.println("Sender: "+sender.getName());
						System.out.println("    from "+sender.getRemoteHost()+":"+sender.getRemotePort());
						System.out.println("    with ids "+sender.getPhysicalId()+"/"+sender.getLogicalId());
						System.out.println();
						System.out.println();
					}
					// Display Receivers
					List<GenericComponentManagement.GenericComponentReceiver> receivers = set.getReceivers();
					for(GenericComponentManagement.GenericComponentReceiver receiver: receivers)
					{
						System.out.println("Receiver: "+receiver.getName());
						System.out.println("    from "+receiver.getRemoteHost()+":"+receiver.getRemotePort());
						System.out.println("    with ids "+receiver.getPhysicalId()+"/"+receiver.getLogicalId());
						List<String> channels = receiver.getChannels();
						// An empty channel list is printed as "(all)" rather than as an empty
						// list.
						if( channels.isEmpty() )
							System.out.println("    listening on (all)");
						else
						{
							// Builds a comma-separated list of quoted names. For example, channels
							// a and b print as "a", "b".
							StringBuffer s=new StringBuffer();
							for( int i=0; i<channels.size(); ++i )
							{
								if( i!=0 )
									s.append(", ");
								s.append('"');
								s.append(channels.get(i));
								s.append('"');
							}
							System.out.println("    listening on "+s);
						}
						// Combines the current slow state with the receiver's policy of
						// disconnecting or blocking when slow.
						System.out.println("    "+(receiver.isSlow()?"Slow":"Not slow")+". "+(receiver.disconnectIfSlow()?"Will disconnect if slow":"Will block if slow"));
					}
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get connections: "+ex.getMessage());
				}
			}

			if(doGetInfo)
			{
				if(s_verbose)
				{
					System.out.print("Requesting info for ");
					// Only the verbose description depends on the count; the requests themselves
					// are made below.
					switch( categories.size() )
					{
					case 0: System.out.print("all categories");
					break;
					case 1: System.out.print("category "+categories.get(0));
					break;
					default:
						System.out.print("categories "+categories.get(0));
						for( int i=1; i<categories.size(); ++i )
							System.out.print(","+categories.get(i));
					break;
					}
					System.out.println("...");
				}
				try
				{
					// An empty list asks for all categories, which the empty category requests.
					if( categories.isEmpty() )
						System.out.println(managementBean.getInfo(""));
					// One request per category in list order. The catch sits outside the loop, so
					// one failure stops the remaining categories.
					for( int i=0; i<categories.size(); ++i )
					System.out.println(managementBean.getInfo(categories.get(i)));
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Get info: "+ex.getMessage());
				}
			}

			// Both the id and the reason must be set. The verbose notice goes to standard error,
			// and the boolean result is not used.
			if(disconnectRxId != null && disconnectRxReason != null) {
			    if(s_verbose) {
			        System.err.println("Disconnecting receiver " + disconnectRxId);
			    }
			    
			    try {
			        managementBean.disconnectReceiverByComponentId(disconnectRxId, disconnectRxReason);
			    }
			    catch(GenericComponentManagementException ex)
                {
                    System.err.println("disconnect receiver: "+ex.getMessage());
                }
			}
			
			// Runs after the receiver disconnect, with the same rules.
			if(disconnectSxId != null && disconnectSxReason != null) {
                if(s_verbose) {
                    System.err.println("Disconnecting sender " + disconnectSxId);
                }
                
                try {
                    managementBean.disconnectSenderByComponentId(disconnectSxId, disconnectSxReason);
                }
                catch(GenericComponentManagementException ex)
                {
                    System.err.println("disconnect sender: "+ex.getMessage());
                }
            }
			
			
			if(doDoRequest)
			{
				if(s_verbose)
					System.out.println("Sending request \""+requestString+"\"...");
				try
				{
					// Verbose mode adds a label; otherwise only the raw reply is printed, so it
					// can be used by scripts.
					if(s_verbose)
						System.out.println("Response:          "+managementBean.doRequest(requestString));
					else
						System.out.println(managementBean.doRequest(requestString));
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Send request: "+ex.getMessage());
				}
			}

			// Shutdown is the last action, so every other requested call is sent before the
			// component is asked to stop.
			if(doShutdown)
			{
				if(s_verbose)
					System.out.println("Requesting shutdown with reason \""+shutdownReason+"\"...");
				try
				{
					managementBean.shutdown(shutdownReason);
				}
				catch(GenericComponentManagementException ex)
				{
					System.err.println("Shutdown: "+ex.getMessage());
				}
			}
		}
		catch(GenericComponentManagementException ex)
		{
			// Reached by a connection failure when no retry applies, or when the deadline has
			// passed. The root cause is printed as well when one is nested.
			System.err.println("Caught exception from remote component:");
			System.err.println(ex.toString());
			if( ex.hasNestedException() )
			{
				System.err.println("Caused by:");
				System.err.println(ex.getRootCause().toString());
			}
		}
		catch(Throwable t)
		{
			// Catches anything else, such as an interrupted one-second sleep or the
			// unassigned-bean RuntimeException, and prints a full stack trace.
			System.err.println("Caught unexpected exception:");
			System.err.println(t.toString());
			t.printStackTrace(System.err);
		}


		// Disconnect is attempted whenever a bean was created, even after an error above. It has
		// its own handlers, so disconnect failures are reported separately.
		try
		{
			if(managementBean != null)
				managementBean.disconnect();
		}
		catch(GenericComponentManagementException ex)
		{
			System.err.println("Caught exception while disconnecting from remote component:");
			System.err.println(ex.toString());
			if( ex.hasNestedException() )
			{
				System.err.println("Caused by:");
				System.err.println(ex.getRootCause().toString());
			}
		}
		catch(Throwable t)
		{
			System.err.println("Caught unexpected exception while disconnecting:");
			System.err.println(t.toString());
			t.printStackTrace(System.err);
		}

	}

}
