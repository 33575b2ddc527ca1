package com.fentelor.config;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files of a configuration directory whose names end in .xml.
 */
public class XMLFilter implements FilenameFilter
{
    public boolean accept(File dir, String name)
    {
        return name.toLowerCase().endsWith(".xml") && new File(dir, name).isFile();
    }
}
