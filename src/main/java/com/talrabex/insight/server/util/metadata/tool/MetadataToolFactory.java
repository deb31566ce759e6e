package com.talrabex.insight.server.util.metadata.tool;

import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.util.metadata.exiv2.Exiv2Exec;

import java.util.Properties;

/**
 * Metadata tool factory class.<br>
 * exiv2 is used for metadata processing.<br>
 */
public class MetadataToolFactory {

    //Property tags.
    public static final String METADATA_TOOL =                     "MetadataTool";
    public static final String METADATA_COMMAND_INSTALLATION_DIR = "MetadataCommandInstallationDir";

    //debug parameters
    protected static int debugLevel = 3;
    protected static final int DEFAULT_DEBUG_LEVEL = 3;

    //The properties used to configure the metadata tool.
    protected static Properties properties = null;

/**
 * This method returns an instance of MetadataTool, built from the <br>
 * metadata command installation directory and the metadata tool name <br>
 * given in the properties. <br>
 * @param props The properties to use; may be null. <br>
 * @return MetadataTool <br>
 */
//////////////////////////////////////////////////////////////////////////////////////
    public static MetadataTool getMetadataTool(Properties props)
                throws Exception {

        //An instance of MetaData tool class.
        MetadataTool tool = null;

        String metadataCommandInstallationDir = null;

        //The metadata tool to be used.
        String metadataToolStr = null;

        // Non-null props replace the shared static properties, so a later no-argument call reuses
        // them. A null argument leaves whatever was stored before untouched.
        if ( props != null ) {
            //set the properties, so that other can access.
            properties = props;

            //Get the metadata tool name.
            metadataToolStr = props.getProperty(METADATA_TOOL);
            debugOut("getMetadataTool(Properties):  metadataToolStr: "+ metadataToolStr);

            metadataCommandInstallationDir = props.getProperty(METADATA_COMMAND_INSTALLATION_DIR);
            debugOut("getMetadataTool(Properties): metadataCommandInstallationDir: "+ metadataCommandInstallationDir);
            try{
                //Read Debug level from the properties.
                debugLevel=Integer.parseInt(props.getProperty("DebugLevel", DEFAULT_DEBUG_LEVEL+""));
                Debug.setDebugLevel(debugLevel);
            }
            catch(NumberFormatException e) {
                debugOut("getMetadataTool(Properties): " + e.getMessage());
                e.printStackTrace();
            }//end try-catch
        }//end if ( props != null
        else {
            debugOut("getMetadataTool(Properties):  no properties file is set.");
        }//end else.

        //Check the metadata tool property.
        if ( metadataToolStr == null ) {
            metadataToolStr = "exiv2";

            debugOut("getMetadataTool(Properties): Defulat "
                              + "exiv2"
                              + " is set for metadataToolStr");
        }//end if ( metadataTool == null

        // The default "." makes the command path relative, e.g. "./exiv2".
        if (metadataCommandInstallationDir == null) {
            metadataCommandInstallationDir = ".";
            debugOut("getMetadataTool(Properties): Default . "
                                +"is set for metadataCommandInstallationDir: ");
        }

        // This always builds an Exiv2Exec, whatever the tool name; the name only becomes the last
        // path element. For example, dir "/opt/bin" and tool "exiv2" give "/opt/bin/exiv2", and a
        // dir ending in a separator gives "/opt/bin//exiv2".
        String fileSeparator = System.getProperty("file.separator");
        tool = new Exiv2Exec(metadataCommandInstallationDir
                                +fileSeparator
                                +metadataToolStr);

        return tool;
    }//end  getMetadataTool()

////////////////////////////////////////////////////////////////////////////////
    /**
     * Returns a metadata tool using the stored properties.  This is a <br>
     * convenience method, where <code>getMetadataTool(Properties)</code> or <br>
     * <code>setProperties(Properties)</code> needs be called first. <br>
     * <br>
     * @return MetadataTool object. <br>
     */
    public static MetadataTool getMetadataTool()
                throws Exception {
        // If neither setProperties nor the one-argument call ran first, properties is null and
        // every default applies, e.g. "./exiv2" where the separator is "/".
        return getMetadataTool( properties);
    }//end getMetadataTool()

////////////////////////////////////////////////////////////////////////////////
    /**
    * Sets the properties in this factory class.<br>
    * See the doc of <code>MetadataToolFactory.getMetadataTool(Properties props)</code><br><br>
    *
    * @param props: The properties object to be used by this factory.<br>
    */
    public static void setProperties(Properties props) {
        // Null is accepted, and later no-argument calls then use the defaults.
        properties = props;
    }

    public static Properties getProperties() {
        return properties;
    }
////////////////////////////////////////////////////////////////////////////////
    //Helper methods.
    protected static void debugOut(String message) {
        Debug.debugOut("MetadataToolFactory: " + message);
    }

////////////////////////////////////////////////////////////////////////////////
}//end class MetadataToolFactory()
