package com.fentelor.config;

import java.util.Hashtable;

public class StartupTest
{
    /**
     * Runs Startup outside the server with only 'vs-server-config' set, so the default log4j.cfg
     * in that directory is used. The directory is the first argument, if one is given.
     */
    public static void main(String[] argv)
    {
        String pConfigDirectory = "vs-server-config";
        String ServerConfigDir = (argv.length > 0) ? argv[0] : "/Users/devuser/v4/xmlConfigFiles/";

        Hashtable args = new Hashtable();
        args.put(pConfigDirectory, ServerConfigDir);

        Startup start = new Startup();
        try {
            // The first argument is only the name passed to startup; the directory comes from the
            // table.
            String ret = start.startup(pConfigDirectory, args);
            System.out.println(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
