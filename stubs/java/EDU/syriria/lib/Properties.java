/*
 * Stand-in for the Properties class of the outside EDU.syriria.lib library, which cannot be had.
 * Only what ValidatorDB calls: a constructor that loads a properties file, getProperties(), and
 * the inherited getProperty().
 */
package EDU.syriria.lib;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A java.util.Properties loaded from a file when it is created.
 */
public class Properties extends java.util.Properties
{
    /**
     * @param file  properties file to read.
     * @throws IOException  Thrown if the file cannot be read.
     */
    public Properties(String file) throws IOException
    {
        try (FileInputStream in = new FileInputStream(file))
        {
            load(in);
        }
    }

    /**
     * @return This object, as the plain properties a connection is made from.
     */
    public java.util.Properties getProperties()
    {
        return this;
    }
}
