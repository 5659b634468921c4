/*
 * Obtains a fresh access token and stores it through CpiUtils.setAuthToken. While token creation
 * returns null, it sleeps one minute and retries, for at most 15 attempts.
 */
package oracle.cloud.cpi.agent;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.util.CpiUtils;

public class TokenRegenerator implements Runnable {

	  private static final Logger LOGGER = Logger.getLogger(TokenRegenerator.class.getName());	 
	  
	  @Override
	  public void run() {
			
			String accessToken = null;
			int maxRetry = 15; // 15 minutes to regenerate/obtain access token
			int currentRetry = 1;
		    try {
		    LOGGER.log(Level.INFO, "TokenRegeneratorService entered successfully...");
		    // The loop stops at the first non-null token; after 15 null results it returns with no
		    // token, after about 15 minutes of sleeping.
		    while (accessToken == null && currentRetry <= maxRetry) {
			  LOGGER.log(Level.INFO, "Token Regeneration Attempt: " + currentRetry );
			  accessToken = CpiUtils.createAuthToken();

			  if (accessToken != null) {
			    CpiUtils.setAuthToken(accessToken);
			  } else {
				  // set 60seconds sleep to avoid high frequency of token regeneration
				  LOGGER.log(Level.INFO, "Token Regeneration: Access Token is null. Token regeneration will be retried " );
				  Thread.sleep(1000 * 60);
				  currentRetry++;
			  }
			  
			}
		  } catch (Throwable e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		  }
	  }
}
