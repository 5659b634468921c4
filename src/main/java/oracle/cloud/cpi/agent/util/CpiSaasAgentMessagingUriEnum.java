/*
 * Finds the messaging service URI once, in the constructor of the single enum constant, and then
 * serves it from a field. It first looks in the first file in sdi/associations, relative to the
 * working directory, whose whole name matches the regex Messaging.*?.json. There it takes the
 * value of the first "uri" field after the start of the "endpoints" array. If that leaves the URI
 * null, it falls back to a JNDI lookup of a connection factory and pulls the URI out of its
 * factory properties string. Any failure in either path is only logged, so getOmcsUri can return
 * null.
 */
package oracle.cloud.cpi.agent.util;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public enum CpiSaasAgentMessagingUriEnum {

  INSTANCE;

  private static final Logger LOGGER =
    Logger.getLogger(CpiSaasAgentMessagingUriEnum.class.getName());

  private static final String ENDPOINTS = "endpoints";
  private static final String REST_URI = "uri";
  private static final String FILE_NAME_PATTERN_VAL = "Messaging.*?.json";
  private static final String EIS_OMCS_ICSQUEUES  = "eis/omcs/icsqueues";
  
  private String omcsUri;


  CpiSaasAgentMessagingUriEnum() {
    parseMessagingJson();
    if(omcsUri == null) {
        parseJcaConnectionFactory();
    }
  }

  private void parseMessagingJson() {
    File associationDir = new File("sdi/associations");
    if (!associationDir.exists()) {
      return;
    }
    File[] fileArray = associationDir.listFiles();
    String fileName = null;
    for (File file : fileArray) {
      // Pattern.matches must match the whole name, and the unescaped dot matches any character.
      // The first match in listFiles order wins.
      if (Pattern.matches(FILE_NAME_PATTERN_VAL, file.getName())) {
        fileName = file.getName();
        break;
      }
    }
    if (fileName == null) {
      return;
    }
    Path jsonPath = associationDir.toPath().resolve(fileName);
    if (Files.exists(jsonPath)) {
      try {
        JsonFactory factory = new JsonFactory();
        JsonParser parser = factory.createJsonParser(jsonPath.toFile());
        // Tokens are streamed one at a time. The loop ends at end of input, or once omcsUri holds
        // a non-empty value.
        while (!parser.isClosed()) {
          JsonToken token = parser.nextToken();
          if (token == null) {
            break;
          }
          if (JsonToken.FIELD_NAME.equals(token) &&
              ENDPOINTS.equals(parser.getCurrentName())) {
            token = parser.nextToken(); //move to start of array
            if (JsonToken.START_ARRAY.equals(token)) {
              // Scans forward from the array start and stops at the first "uri" field name or at
              // end of input.
              while (true) {
                token = parser.nextToken();
                if (token == null) {
                  break;
                }
                if (JsonToken.FIELD_NAME.equals(token) &&
                    REST_URI.equals(parser.getCurrentName())) {
                  token = parser.nextToken();
                  // now we have uri value
                  omcsUri = parser.getText();
                  break;
                }
              }
            } else {
              // If "endpoints" is not followed by an array, the whole scan stops.
              break;
            }
          }
          if (omcsUri != null && !omcsUri.isEmpty()) {
            break;
          }
        }
      } catch (Exception ex) {
        if (LOGGER != null) {
          LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
      }
    }
  }
  
    private void parseJcaConnectionFactory(){
        InitialContext context = null;
        try {
            context = new InitialContext();
            Object jmsConnectionFactoryObject = context.lookup(EIS_OMCS_ICSQUEUES);
            if (jmsConnectionFactoryObject == null) {
                return;
            }
            // The factory and its managed factory are only reached through reflection. Each must
            // expose a public no-argument method of the given name.
            Method getManagedConnectionFactoryMethod = jmsConnectionFactoryObject.getClass().getMethod("getManagedConnectionFactory");
            Object jmsManagedConnectionFactoryObject = getManagedConnectionFactoryMethod.invoke(jmsConnectionFactoryObject);
            Method getFactoryPropertiesMethod = jmsManagedConnectionFactoryObject.getClass().getMethod("getFactoryProperties");
            Object factoryPropertiesObject = getFactoryPropertiesMethod.invoke(jmsManagedConnectionFactoryObject);
            if (factoryPropertiesObject != null) {
                // For example, "A=1;MessagingServiceURI=httpVal" gives
                // "MessagingServiceURI=httpVal". Splitting that on "=" gives "httpVal".
                String messagingUri = getTokenVal((String) factoryPropertiesObject, ";", "MessagingServiceURI");
                if (messagingUri != null) {
                    omcsUri = getTokenVal(messagingUri, "=", "http");
                }
            }
        } catch (Exception ex) {
            if (LOGGER != null) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ne) {
                    // failure while closing the context is ignored
                }
            }
        }
  }

  /**
   * Returns the first token that starts with the prefix, or null if none does. StringTokenizer
   * skips empty tokens between adjacent delimiters.
   */
  private String getTokenVal(String str, String delim, String prefix) {
    String retVal = null;
    StringTokenizer tokens = new StringTokenizer(str, delim);
    while (tokens.hasMoreElements()) {
      String tok = (String) tokens.nextElement();
      if (tok.startsWith(prefix)) {
        retVal = tok;
        break;
      }
    }
    return retVal;
  }

  /**
   * Each call logs the value held, even when it is null.
   */
  public String getOmcsUri() {
    LOGGER.log(Level.SEVERE, "Using Messaging Service URI {0}.", omcsUri);
    return omcsUri;
  }

}
