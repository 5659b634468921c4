/* Listener that the host (OIC server stand-in) registers on a CloudRedirectionCallout
   (oracle.tip.adapter.api.callout.redirect) to receive the records the agent redirects. */
package oracle.tip.adapter.api.callout.redirect;

import oracle.tip.adapter.api.record.XMLRecord;

public interface CloudRedirectionListener {

    void onMessage(XMLRecord record) throws Exception;

    XMLRecord onRequest(XMLRecord record) throws Exception;
}
