/* Stand-in for the application server's JNDI tree (the InitialContextFactory named in jndi.properties): binds the
   data sources jdbc/SOALocalTxDataSource and jdbc/SOADataSource to one H2 file database in Oracle mode, whose
   connections unwrap to oracle.jdbc.OracleConnection (AQ over H2). Written from this project's callers. */
package stubs.jndi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import oracle.jdbc.aq.AQQueueConnection;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Serves a JNDI context as a dynamic proxy whose lookup of either of two data source names returns
 * one proxy data source, built lazily per database URL and cached in a static map. On first
 * creation the schema scripts are run against the H2 database, and each Connection any data source
 * method returns is passed through AQQueueConnection.wrap before reaching the caller.
 */
public class StubInitialContextFactory implements InitialContextFactory {

    private static final Logger LOGGER = Logger.getLogger(StubInitialContextFactory.class.getName());

    /** Scripts run when a database is first opened by this process; missing ones are skipped. */
    private static final String[] SCRIPTS = {
        "/oracle/jdbc/aq/queue-table.sql",
        "/oracle/cloud/cpi/agent/persistence/schema.sql"
    };

    private static final Map<String, DataSource> DATA_SOURCES = new HashMap<>();

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        final Hashtable<Object, Object> env = new Hashtable<Object, Object>();
        if (environment != null) {
            env.putAll(environment);
        }
        return (Context) Proxy.newProxyInstance(StubInitialContextFactory.class.getClassLoader(),
                new Class<?>[] { Context.class }, (proxy, method, args) -> {
                    // Only lookup, close, getEnvironment and the Object methods are served. Bind,
                    // list, rename and every other Context operation throw
                    // OperationNotSupportedException, and close releases nothing.
                    switch (method.getName()) {
                        case "lookup":
                            return lookup(String.valueOf(args[0]));
                        case "close":
                            return null;
                        case "getEnvironment":
                            return env;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "StubContext" + env;
                        default:
                            throw new OperationNotSupportedException(method.getName() + " is not supported");
                    }
                });
    }

    private static Object lookup(String name) throws NameNotFoundException {
        if (name.equals("jdbc/SOALocalTxDataSource") || name.equals("jdbc/SOADataSource")) {
            return dataSource();
        }
        throw new NameNotFoundException(name + " is not bound");
    }

    /**
     * The data source on the H2 database under ${oic.stub.home}/db (default target/oic-stub/db), created once per
     * database URL; several processes may use the same database at once.
     */
    public static synchronized DataSource dataSource() {
        String dir = new File(System.getProperty("oic.stub.home", "target/oic-stub"), "db").getAbsolutePath();
        String url = "jdbc:h2:file:" + dir + "/oic;MODE=Oracle;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1";
        DataSource dataSource = DATA_SOURCES.get(url);
        if (dataSource == null) {
            JdbcDataSource h2 = new JdbcDataSource();
            h2.setURL(url);
            h2.setUser("sa");
            h2.setPassword("");
            runScripts(h2);
            dataSource = (DataSource) Proxy.newProxyInstance(StubInitialContextFactory.class.getClassLoader(),
                    new Class<?>[] { DataSource.class }, (proxy, method, args) -> {
                        Object result = invoke(h2, method, args);
                        return result instanceof Connection ? AQQueueConnection.wrap((Connection) result) : result;
                    });
            DATA_SOURCES.put(url, dataSource);
            LOGGER.log(Level.INFO, "Data source ready on {0}", url);
        }
        return dataSource;
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /* Runs each script statement by statement; a statement that fails (e.g. "already exists") is logged and skipped. */
    private static void runScripts(DataSource h2) {
        try (Connection connection = h2.getConnection(); Statement statement = connection.createStatement()) {
            for (String script : SCRIPTS) {
                String text = read(script);
                if (text == null) {
                    LOGGER.log(Level.FINE, "No script {0} on the classpath", script);
                    continue;
                }
                for (String sql : text.split(";")) {
                    sql = sql.trim();
                    if (sql.isEmpty()) {
                        continue;
                    }
                    try {
                        statement.execute(sql);
                    } catch (SQLException e) {
                        Level level = e.getMessage().contains("already exists") ? Level.FINE : Level.WARNING;
                        LOGGER.log(level, "Statement of " + script + " failed: " + e.getMessage());
                    }
                }
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("Cannot prepare the database " + h2, e);
        }
    }

    /** The resource's text without "--" comment lines, or null when there is no such resource. */
    private static String read(String resource) throws IOException {
        try (InputStream in = StubInitialContextFactory.class.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            Scanner lines = new Scanner(in, StandardCharsets.UTF_8.name());
            while (lines.hasNextLine()) {
                String line = lines.nextLine();
                if (!line.trim().startsWith("--")) {
                    text.append(line).append('\n');
                }
            }
            return text.toString();
        }
    }
}
