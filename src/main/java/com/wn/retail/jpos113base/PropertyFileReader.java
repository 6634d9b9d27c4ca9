package com.wn.retail.jpos113base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Reads a properties file from the class path.
 */
public class PropertyFileReader
{
    //---------------------------------------------------------------------------
    /** Loads the properties file with the given class path resource name,
     * e.g. "/com.wn.retail.jpos.trace.properties".
     * @param name the resource name
     * @return the properties read
     * @throws IOException if the resource is not on the class path or cannot be read
     */
    public static Properties readProperties(String name) throws IOException
    {
        InputStream in = PropertyFileReader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("properties file '" + name + "' not found on the class path");
        try
        {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        }
        finally
        {
            in.close();
        }
    }
}
