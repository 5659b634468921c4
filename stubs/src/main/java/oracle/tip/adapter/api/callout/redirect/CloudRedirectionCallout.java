/* Stand-in for the adapter framework's cloud redirection callout
   (oracle.tip.adapter.api.callout.redirect.CloudRedirectionCallout), written from this project's callers: the agent
   hands records for one endpoint to it, and it passes them to the listener the host registered. */
package oracle.tip.adapter.api.callout.redirect;

import java.util.Map;

import oracle.tip.adapter.api.record.XMLRecord;

public interface CloudRedirectionCallout {

    /** The listener of this endpoint, or the factory's default listener; null when neither is set. */
    CloudRedirectionListener getMessageListener();

    void setMessageListener(CloudRedirectionListener listener);

    /** One-way: puts the properties (may be null) into the record's headers and hands it to onMessage. */
    void post(XMLRecord record, Map<String, Object> properties) throws Exception;

    /** Request/response: puts the properties (may be null) into the record's headers and answers onRequest's record. */
    XMLRecord request(XMLRecord record, Map<String, Object> properties) throws Exception;
}
