/*
 * Reads the REST base URI and data source name from the shared agent configuration properties
 * once, at construction, and resolves a JDBC DataSource through JNDI the first time one is asked
 * for. getDataSource keeps the looked-up DataSource in a field, so JNDI is consulted again only
 * while that field is still null. A name set with setDataSourceName takes effect only if no
 * DataSource has been cached yet.
 */
package oracle.cloud.cpi.agent.common;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.cloud.cpi.agent.transport.aq.CpiAQException;
import oracle.cloud.cpi.agent.util.CpiConfigEnum;

/**
 * Encapsulates connection parameters for ICS AQ instance
 *
 */
public class AQConnectionConfig {

    public static final String BASE_REST_URI      = "icsRESTBaseURI";
    public static final String DATA_SOURCE_NAME   = "dataSourceName";

    private final static Logger LOGGER = Logger.getLogger(AQConnectionConfig.class.getName());

    private final String icsRESTBaseURI;
    private String dataSourceName;
   
    private DataSource datasource;

    public AQConnectionConfig() {
        Properties props = CpiConfigEnum.INSTANCE.getProperties();
        icsRESTBaseURI = props.getProperty(BASE_REST_URI);
        dataSourceName = props.getProperty(DATA_SOURCE_NAME);
    }
    
    /**
     * A missing or empty property fails with CpiAQException instead of falling back to a default,
     * unlike getDataSourceName.
     */
    public String getIcsRESTBaseURI() throws CpiAQException {
        if (icsRESTBaseURI == null || icsRESTBaseURI.isEmpty()) {
            throw new CpiAQException("icsRESTBaseURI was not found");
        }

        return icsRESTBaseURI;
    }
    
    /**
     * A null or empty configured name falls back to the fixed JNDI name below, so lookups always
     * have a name to use.
     */
    public String getDataSourceName() {
        if (dataSourceName == null || dataSourceName.isEmpty()) {
            return "jdbc/SOALocalTxDataSource";
        }

        return dataSourceName;
    }
    
    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }
     
    /**
     * A failed lookup returns null and leaves the field null, so the next call tries the JNDI
     * lookup again.
     */
    public DataSource getDataSource() {
        if (datasource == null) {     
            datasource = lookupDataSource();
        }
        return datasource;
    }

    private DataSource lookupDataSource() {
        InitialContext context = null;
        DataSource datasource = null;
        try {
            context = new InitialContext();
            datasource = (DataSource) context.lookup(getDataSourceName());
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, exp.getMessage(), exp);
        } finally {
            // The context is closed whether or not the lookup succeeded, and errors from closing
            // it are ignored.
            if (context != null) {
                safeCloseContext(context);
            }
        }
        return datasource;
    }

    private void safeCloseContext(final InitialContext context) {
        if (context != null) {
            try {
                context.close();
            } catch (Exception e) {
                // close quietly
            }
        }
    }
  
}
