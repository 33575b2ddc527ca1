package com.fentelor.config;

import com.fentelor.log.VsAppServerLog;
import com.fentelor.log.VsLog;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import weblogic.common.T3ServicesDef;
import weblogic.common.T3StartupDef;

/**
 * Startup class implementing weblogic.common.T3StartupDef
 */
public class Startup implements T3StartupDef
{
    private T3ServicesDef services;
    private static final String DEFAULT_LOG_FILE = "log4j.cfg";
    private static VsLog log;

    /**
     * Entry point method for weblogic when the server instance starts up
     *
     * @param pConfigDirectory - the name passed to the startup class
     * @param pArgs - the startup arguments, holding 'vs-server-config' and
     *            'vs-log-config'
     * @return String - the status of how the class became loaded
     * @throws Exception on failure
     */
    public String startup(String pConfigDirectory, Hashtable pArgs)
        throws Exception
    {
        VsAppServerLog startUpLog = VsAppServerLog.getInstance("Startup");
        Hashtable args = pArgs;
        // Startup arguments come from the server by key: 'vs-server-config' is the configuration
        // directory and 'vs-log-config' is a file name inside it.
        String ServerConfigDir = (String) args.get("vs-server-config");
        startUpLog.info("vs-server-config:" + ServerConfigDir);
        String logCfg = (String) args.get("vs-log-config");
        startUpLog.info("vs-log-config:" + logCfg);

        // set default log config, if it is not set in weblogic servers
        if (null == logCfg)
        {
            logCfg = DEFAULT_LOG_FILE;
            startUpLog.warning("vs-log-config value was null, using default file " + DEFAULT_LOG_FILE);
        }

        // The log file name is resolved against the configuration directory. For example, "/cfg"
        // and the default give "/cfg/log4j.cfg".
        logCfg = ServerConfigDir + "/" + logCfg;

        // get weblogic name
        String instanceName = System.getProperty("weblogic.Name");

        // get current host
        InetAddress inet = InetAddress.getLocalHost();
        String hostName = inet.getHostName();
        
        // The class name becomes the logger name.
        log = VsLog.getInstance(Startup.class.getName());
        log.SetServerInfo(hostName, instanceName);

        // Debug level is set before the log4j properties below are applied.
        log.setDebugLevel(0);

        // set properties here
        URL propertyURL = null;
        try
        {
            // File.toURL does not check that the file exists; only a malformed path reaches the
            // catch.
            propertyURL = (new File(logCfg)).toURL();
            startUpLog.info("reading log configuration file: " + logCfg);
        } catch (MalformedURLException ex)
        {
            startUpLog.error("Error in reading Log4j Configuration file : " + logCfg, ex);
            throw new Exception("Error in reading Log4J Configuration file : " + logCfg);
        }
        startUpLog.info("read log configuration file: " + logCfg);
        // The VsConfiguration lookup below runs only after log4j is configured, so its output uses
        // these settings.
        log.setProperties(propertyURL);

        // load xml configuration files
        if (VsConfiguration.getInstance(ServerConfigDir).getServerConfig() == null)
        {
            // Startup fails unless the directory held a document whose root is VSServer.
            throw new Exception("No server configuration file found.");
        }

        return "Startup class loaded.";
    }

    // set the services def
    public void setServices(T3ServicesDef pServices)
    {
        services = pServices;
    }
}
