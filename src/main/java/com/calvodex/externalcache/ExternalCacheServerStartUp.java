/*
 * Starts, configures and stops a local Redis server used as the external cache. startRedisServer
 * decides whether this node should launch Redis, and if so calls the Linux or Windows start
 * method. The start method first probes the port and, if the process there answers as Redis,
 * flushes and shuts it down. It then rebuilds redis_conf.conf from the bundled redis.conf with a
 * fresh random password, which it stores in GlobalConfig, launches the binary, and drains its
 * output streams on background threads. Each path records the running state in AELoadbalancerUtil,
 * which stopRedisServer also clears.
 */
package com.calvodex.externalcache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.zoho.jedis.v448.Jedis;
import com.zoho.mickey.ha.HAUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalCacheServerStartUp {
	/**
	 * Records are logged under ExternalCacheEntityHandler's logger name, not this class's, so they
	 * are filtered and routed with that handler's output.
	 */
	private static final Logger LOGGER =
			Logger.getLogger(ExternalCacheEntityHandler.class.getName());

	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private ExternalCacheServerStartUp() {

	}

	/**
	 * Runs on the calling thread and blocks for about ten seconds after launching. Every failure
	 * is caught and logged, so callers never see an exception.
	 */
	public static void startRedisServerForLinux() {
		boolean isException = false;
		try {
			String paramValue = null;
			paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_PORT", "RedisCache");
			// A missing or non-numeric REDIS_PORT throws here and ends up in the catch below, so
			// no server is started.
			if(IsAvailable(Integer.valueOf(paramValue))) {
				LOGGER.log(Level.INFO,"RedisServerForLinux : Starting Redis Server For Linux.....");
				LOGGER.log(Level.INFO,"RedisServerForLinux : Please Wait For A While.....");
				// The config file must be written before exec, because the command line names
				// redis_conf.conf as the server's configuration.
				generateRedisConfigFileForLinux(paramValue);
				// The relative paths resolve against the JVM's working directory.
				String command = "../redis-8.2.2/src/redis-server ../redis-8.2.2/redis_conf.conf";
				Runtime rt = Runtime.getRuntime();
				SecurityUtil.logRemoteCommand("ExternalCache : Start External cache server for Linux", command);
				Process process = rt.exec(command);

				// Standard output and standard error are each drained on their own thread so the
				// child process cannot stall on a full pipe.
				discardStandardOutput(process);

				InputStreamReader errorInput = new InputStreamReader(process.getErrorStream());
				BufferedReader bufferedReader = new BufferedReader(errorInput);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String error = "";
							String errorOutput = "";
							// Lines are joined with no separator, and the result is logged only
							// once the stream ends, when the server closes stderr or exits.
							while ((error = bufferedReader.readLine()) != null) {
								errorOutput += error;
							}
							if (!errorOutput.isEmpty()){
								LOGGER.log(Level.INFO, "Error while starting Redis Server :" + errorOutput);
							}
							bufferedReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}).start();
				// Waits a fixed ten seconds and then marks the server as running. It does not
				// connect to check that the server actually came up.
				Thread.sleep(10000);
				AELoadbalancerUtil.getInstance().setExternalCacheServerRunning(true);
			}else {
				// Reached when the probe found a listener on the port that did not respond as
				// Redis through ExternalCacheConnection.
				isException = true;
				LOGGER.log(Level.INFO,"RedisServerForLinux : Redis Port 6379 was Already Occupied by some other process...");
				LOGGER.log(Level.INFO,"RedisServerForLinux : Kill the process running on the particular port 6379. Then try it..");
			}
		}
		catch(Exception e)
		{
			isException = true;
			e.printStackTrace();
			LOGGER.log(Level.INFO,"RedisServerForLinux : " + e.getMessage());			
		}
		if(!isException)
		{
			LOGGER.log(Level.INFO,"RedisServerForLinux : Redis Server was successfully started and running on port 6379");
		}
		else
		{
			LOGGER.log(Level.INFO,"RedisServerForLinux : Redis Server was not started due to the above error");
		}
	}

	/**
	 * Same sequence as the Linux method, but with the Windows binary and its own config directory.
	 */
	public static void startRedisServerForWindows() {
		boolean isException = false;
		try
		{
			String paramValue = null;
			paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_PORT","RedisCache");
			if(IsAvailable(Integer.valueOf(paramValue)))
			{
				LOGGER.log(Level.INFO,"RedisServerForWindows : Starting Redis Server For Windows.....");
				LOGGER.log(Level.INFO,"RedisServerForWindows : Please Wait For A While.....");
				generateRedisConfigFileForWindows(paramValue);
				// cmd start /b launches redis-server in the background without a new window, so
				// this Process is the cmd wrapper rather than Redis itself.
				String command = "cmd /c start /b ../redis-windows-8.2.2/redis-server.exe ../redis-windows-8.2.2/redis_conf.conf";
				Runtime rt = Runtime.getRuntime();
				SecurityUtil.logRemoteCommand("ExternalCache : Start External cache server for Windows", command);
				Process process =  rt.exec(command);

				discardStandardOutput(process);
				
				InputStreamReader errorInput = new InputStreamReader(process.getErrorStream());
	   	    	BufferedReader bufferedReader = new BufferedReader(errorInput);
	   	    	new Thread(new Runnable() {
	   	    		@Override
	   	    		public void run() {
	   	    			try {
		   	    			String error = "";
		   	    			String errorOutput = "";
		   	    			while ((error = bufferedReader.readLine()) != null) {
		   	    				errorOutput += error;
		   	    			}
		   	    			if (!errorOutput.isEmpty()){
		   	    				LOGGER.log(Level.INFO, "Error while starting Redis Server :" + errorOutput);
		   	    			}
		   	    			bufferedReader.close();
	   	    			} catch (IOException e) {
							e.printStackTrace();
						}
	   	    			
	   	    		}
	   	    	}).start();
	   	    	Thread.sleep(10000);
	   	    	AELoadbalancerUtil.getInstance().setExternalCacheServerRunning(true);
			}
			else
			{
				isException = true;
				LOGGER.log(Level.INFO,"RedisServerForWindows : Redis Port 6379 was Already Occupied by some other process...");
				LOGGER.log(Level.INFO,"RedisServerForWindows : Kill the process running on the particular port 6379. Then try it..");
			}
		}
		catch(Exception e)
		{
			isException = true;
			e.printStackTrace();
			LOGGER.log(Level.INFO,"RedisServerForWindows : " + e.getMessage());			
		}
		if(!isException)
		{
			LOGGER.log(Level.INFO,"RedisServerForWindows : Redis Server was successfully started and running on port 6379");
		}
		else
		{
			LOGGER.log(Level.INFO,"RedisServerForWindows : Redis Server was not started due to the above error");
		}
	}

	/**
	 * Despite its name, this method can shut down a server. If a socket opens to the configured
	 * REDIS_IP_ADDRESS and ExternalCacheConnection.checkConnection returns a client, it flushes
	 * that database, shuts the server down and returns true. If the socket opens but no client is
	 * returned, it returns false. If the first address refuses the connection, it repeats the
	 * probe against this host's address. It returns true when neither address accepts a
	 * connection.
	 */
	private static boolean IsAvailable(int port) throws Exception {
		String ipAddrString = GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache", "false");
		// The socket is used only to test whether anything is listening, and is closed straight
		// away by try-with-resources.
		try (Socket ignored = new Socket(ipAddrString, port)) {
			Jedis jedis = null;
			jedis = ExternalCacheConnection.checkConnection();
			if(jedis != null){
				jedis.flushDB();
				jedis.shutdown();
				LOGGER.log(Level.INFO, "Killed the already running redis server on this port");
				return true;
			}else{
				LOGGER.log(Level.INFO, "Some other process running on this port ");
				return false;
			} 
		} catch (IOException ignored) {
			ipAddrString = InetAddress.getLocalHost().getHostAddress();
			try (Socket ignored1 = new Socket(ipAddrString, port)) {
				Jedis jedis = null;
				jedis = ExternalCacheConnection.checkConnection();
				if(jedis != null){
					jedis.flushDB();
					jedis.shutdown();
					LOGGER.log(Level.INFO, "Killed the already running redis server on this port");
					return true;
				}else{
					LOGGER.log(Level.INFO, "Some other process running on this port ");
					return false;
				} 
			} catch (IOException ignored1) {
				// Nothing is listening on either address, so the port is treated as free.
				return true;
			}
		}
	}

	/**
	 * Builds redis_conf.conf in two steps: the template is rewritten as a Properties file in a
	 * temporary file, then converted to Redis syntax. The temporary file is deleted in finally,
	 * whether or not the steps succeed.
	 */
	public static void generateRedisConfigFileForWindows(String port) throws Exception {
		String confFilePath = "../redis-windows-8.2.2/redis.conf";
		String tempConfFilePath = "../redis-windows-8.2.2/tempredis_conf.conf";
		String originalFilePath = "../redis-windows-8.2.2/redis_conf.conf";
		try {
			configureRedisPropertiesStoredInTempFile(confFilePath, tempConfFilePath, port);
			copyTemporaryConfFileToOriginalConfFile(tempConfFilePath, originalFilePath);
		} catch (Exception e) {
			throw e;
		} finally {
			deleteTemporaryFile(tempConfFilePath);
		}
	}

	public static void generateRedisConfigFileForLinux(String port) throws Exception {
		String confFilePath = "../redis-8.2.2/redis.conf";
		String tempConfFilePath = "../redis-8.2.2/tempredis_conf.conf";
		String originalFilePath = "../redis-8.2.2/redis_conf.conf";
		try {
			configureRedisPropertiesStoredInTempFile(confFilePath, tempConfFilePath, port);
			copyTemporaryConfFileToOriginalConfFile(tempConfFilePath, originalFilePath);
		} catch (Exception e) {
			throw e;
		} finally {
			deleteTemporaryFile(tempConfFilePath);
		}
	}

	/**
	 * Loads the Redis template with java.util.Properties, overrides the cache settings, and writes
	 * the result as key=value lines to tempConfFilePath. It generates a new random UUID as
	 * requirepass on every call, and saves that same value to REDIS_PASSWORD in GlobalConfig so
	 * that clients can authenticate.
	 */
	public static void configureRedisPropertiesStoredInTempFile(String conFilePath, String tempConfFilePath, String port) throws Exception {
		File configFile = null;
		FileReader confReader = null;
		Properties redisConfigProperties = null;
		FileOutputStream tempFileOutput = null;
		try {
			SelectQuery globalConfigSelectQuery = null;
			String maxMemoryValue =null;		
			globalConfigSelectQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			globalConfigSelectQuery.addSelectColumn(new Column("GlobalConfig", "*"));
			// Selects all GlobalConfig rows and picks the REDIS_MAX_MEMORY row in memory. A
			// missing row or a null value fails this call or the conversion that follows.
			maxMemoryValue = (String) DataAccessUtil.getInstance().get(globalConfigSelectQuery).getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"REDIS_MAX_MEMORY",0)).get("PARAMVALUE");
			// Redis needs a byte count, so a stored value of 512 (megabytes) becomes 536870912.
			maxMemoryValue = convertMegaBytesTOBytes(maxMemoryValue);
			configFile = new File(conFilePath);
			confReader = new FileReader(configFile);
			redisConfigProperties  = new Properties();
			// Properties accepts whitespace as the key/value separator, so a Redis line such as
			// "port 6379" loads as key port. When a directive appears more than once, only the
			// last occurrence is kept.
			redisConfigProperties.load(confReader);			
			UUID uuid = UUID.randomUUID();
			String randomUUIDString = uuid.toString(); 
			redisConfigProperties.setProperty("save", "\"\"");
			redisConfigProperties.setProperty("bind", GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache"));
			// With load balancing enabled, Redis binds to the HA serving node's IP, or to this
			// host's address when HA is off. That IP is written to REDIS_IP_ADDRESS and passed to
			// updateThrottleCacheConfiguration so that the other nodes connect to the same
			// address.
			if(AELoadbalancerUtil.getInstance().isEnabled()) {
				String ipvalue = null;
				if (HAUtil.isHAEnabled()) {
					ipvalue = AELoadbalancerUtil.getInstance().getServingNodeIPIfHAEnabled();
				}
				else {
					InetAddress inetAddress = InetAddress.getLocalHost();
					ipvalue = inetAddress.getHostAddress();
				}
				redisConfigProperties.setProperty("bind", ipvalue);
				UpdateQuery uquery1 = new UpdateQueryImpl("GlobalConfig");
				Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RedisCache", 0);
				criteria1 = criteria1.and(Column.getColumn("GlobalConfig", "PARAMETER"), "REDIS_IP_ADDRESS", 0);
				uquery1.setCriteria(criteria1);
				uquery1.setUpdateColumn("PARAMVALUE", ipvalue);
				AELoadbalancerUtil.getInstance().updateThrottleCacheConfiguration(ipvalue);
				ResourcesUtil.getInstance().update(uquery1);
			}
			// Setting the same key twice has the same effect as setting it once: requirepass ends
			// up as the UUID.
			redisConfigProperties.put("requirepass", randomUUIDString);			
			redisConfigProperties.setProperty("requirepass", randomUUIDString);
			redisConfigProperties.setProperty("maxmemory", maxMemoryValue);
			redisConfigProperties.setProperty("appendonly", "no");
			redisConfigProperties.setProperty("stop-writes-on-bgsave-error", "no");
			redisConfigProperties.setProperty("save", "\"\"");
			// The final bind value is whatever REDIS_IP_ADDRESS reads at this point, and it
			// replaces both earlier bind assignments.
			redisConfigProperties.setProperty("bind", GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache"));
			redisConfigProperties.setProperty("port", port);			
			tempFileOutput = new FileOutputStream(tempConfFilePath);
			redisConfigProperties.store(tempFileOutput,null);
			// The password row is updated only after the file has been stored. If writing the file
			// fails, GlobalConfig keeps its previous password.
			UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RedisCache", 0);
			criteria = criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"), "REDIS_PASSWORD",0);
			uquery.setCriteria(criteria);
			uquery.setUpdateColumn("PARAMVALUE", randomUUIDString);
			ResourcesUtil.getInstance().update(uquery);
		}catch (IOException ioe) {
			throw ioe;
		}catch (Exception e) {
			throw e;
		}finally {
			if (confReader != null) {
				confReader.close();
			}
			if (tempFileOutput != null) {
				tempFileOutput.close();
			}
		}
	}

	/**
	 * Converts the Properties output into Redis directive syntax line by line, overwriting
	 * originalFilePath.
	 */
	public static void copyTemporaryConfFileToOriginalConfFile(String tempConfFilePath, String originalFilePath) throws Exception {
		BufferedReader confFilebufferReader = null;
		BufferedWriter confFilebufferWriter = null;
		FileReader confFileReader = null;
		FileWriter confFileWriter = null;
		String readConfigFileLine = null;
		try {
			confFileReader = new FileReader(tempConfFilePath);
			confFilebufferReader = new BufferedReader(confFileReader);	
			confFileWriter = new FileWriter(originalFilePath);
			confFilebufferWriter = new BufferedWriter(confFileWriter);
			while((readConfigFileLine = confFilebufferReader.readLine()) != null) {
				// Every '=' in the line becomes a space, including any '=' inside a value, so
				// "port=6380" becomes "port 6380". The comment lines that Properties.store writes
				// start with '#', which Redis also reads as comments.
				readConfigFileLine = readConfigFileLine.replace("=", " ");
				confFilebufferWriter.write(readConfigFileLine + "\n");
			}
			confFilebufferWriter.flush();	
		}catch (Exception e) {
			throw e;
		}finally {
			if (confFilebufferWriter != null) {
				confFilebufferWriter.close();
			}
			if (confFilebufferReader != null) {
				confFilebufferReader.close();
			}
			if (confFileReader != null) {
				confFileReader.close();
			}
			if (confFileWriter != null) {
				confFileWriter.close();
			}
		}
	}


	/**
	 * Deletes the file if it exists. The result of delete is ignored, so a file that cannot be
	 * removed stays without any error.
	 */
	public static void deleteTemporaryFile(String tempConfFilePath) {
		File tempFile = null;
		try {
			tempFile = new File(tempConfFilePath);
			if(tempFile.exists()){
				tempFile.delete();
			}
		}catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Shuts the server down only on the primary node, or on a non-primary node when a restart is
	 * required. It returns true even when no client is available or nothing is shut down, and
	 * false only when an exception occurs.
	 */
	public static boolean stopRedisServer() {
		try {
			try (Jedis jedis = ExternalCacheConnection.getInstance().getJedis()) {
				if (jedis != null && (AELoadbalancerUtil.getInstance().isPrimary() || (AELoadbalancerUtil.getInstance().isRestartRequired() && !AELoadbalancerUtil.getInstance().isPrimary()))) {
					// The database is flushed before shutdown, so cached entries do not survive a
					// restart.
					jedis.flushDB();
					jedis.shutdown();
					LOGGER.log(Level.INFO, "Stopping Redis Server ");
					AELoadbalancerUtil.getInstance().setExternalCacheServerRunning(false);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns false when the Redis feature is disabled on MSP/SCP, or when any step throws, for
	 * example when START_REDIS_SERVER is absent and equals is called on null. In every other case
	 * it returns true, including when no server is started.
	 */
	public static boolean startRedisServer() {
		if (ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_REDIS_CACHE_ENABLED) {
			LOGGER.severe("Redis cache feature is disabled!");
			return false;
		}
		String os_name = System.getProperty("os.name").toLowerCase();
		try{
			String startRedisServer = GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER", "RedisCache");
			// Only the primary node of a ServiceDesk build with START_REDIS_SERVER set to "true"
			// launches Redis. A primary node that fails either of the other two checks does
			// nothing here.
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && startRedisServer.equals("true") && AELoadbalancerUtil.getInstance().isPrimary()) {
				// Under HA, the stored address is set to the serving node's IP before the config
				// file is generated from it.
				if (HAUtil.isHAEnabled()) {
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache",
							AELoadbalancerUtil.getInstance().getServingNodeIPIfHAEnabled());
				}
				String arch = System.getProperty("os.arch");
				// Any os.arch ending in "64", such as amd64 or aarch64, counts as 64-bit. On other
				// architectures nothing is launched, yet the method still returns true.
				String realArch = arch != null && arch.endsWith("64") ? "64" : "32";
				if(realArch != null && realArch.equals("64")) {
					boolean isWindows = os_name.indexOf("win") >=0;
					if(!isWindows) {
						startRedisServerForLinux();
						// The generated config holds the plain-text password. It is deleted once
						// the start method returns, after the server has had its ten-second
						// startup window to read it.
						deleteTemporaryFile("../redis-8.2.2/redis_conf.conf");
					}
					else {
						startRedisServerForWindows();
						deleteTemporaryFile("../redis-windows-8.2.2/redis_conf.conf");
					}
				}
				}else if (!AELoadbalancerUtil.getInstance().isPrimary()) {
				    // A non-primary node does not run Redis itself. It points its throttle cache
				    // at the configured Redis address and records the external cache as running.
				    AELoadbalancerUtil.getInstance().updateThrottleCacheConfiguration(GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache"));
				    AELoadbalancerUtil.getInstance().setExternalCacheServerRunning(true);
				}
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, e.getMessage());
			return false;
		}

	}

	public static String convertMegaBytesTOBytes(String value) {
		// A non-numeric value throws NumberFormatException. The product of the two multiplications
		// wraps around silently if the value is large enough to overflow a long.
		return String.valueOf(Long.parseLong(value) * 1024 * 1024);
	}

	/** Reads the server's standard output to its end on a thread of its own, so the server never blocks on a full pipe. */
	private static void discardStandardOutput(Process process) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream output = process.getInputStream()) {
					// Output is read in 4096-byte chunks and discarded until read returns -1 at
					// end of stream.
					byte[] buffer = new byte[4096];
					while (output.read(buffer) != -1) {
						// discard standard output
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
