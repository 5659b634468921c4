/* Stand-in for the adapter framework's callout registry (oracle.tip.adapter.fw.common.CloudRedirectionCalloutFactory),
   written from this project's callers: one callout per key (activation id or "composite-endpoint"), created on
   demand, plus a default listener for callouts that have none of their own. */
package oracle.tip.adapter.fw.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.tip.adapter.api.callout.redirect.CloudRedirectionCallout;
import oracle.tip.adapter.api.callout.redirect.CloudRedirectionListener;
import oracle.tip.adapter.api.record.XMLRecord;

public enum CloudRedirectionCalloutFactory {
    INSTANCE;

    private final Map<String, CloudRedirectionCallout> callouts = new ConcurrentHashMap<String, CloudRedirectionCallout>();
    private volatile CloudRedirectionListener defaultListener;

    /** The callout registered under the key; never null. */
    public CloudRedirectionCallout getCloudRedirectionCallout(String key) {
        return callouts.computeIfAbsent(key, k -> new Callout(k));
    }

    /** Listener used by every callout that has no listener of its own (null removes it). */
    public void setDefaultListener(CloudRedirectionListener listener) {
        this.defaultListener = listener;
    }

    private final class Callout implements CloudRedirectionCallout {

        private final String key;
        private volatile CloudRedirectionListener listener;

        Callout(String key) {
            this.key = key;
        }

        @Override
        public CloudRedirectionListener getMessageListener() {
            CloudRedirectionListener own = listener;
            return own != null ? own : defaultListener;
        }

        @Override
        public void setMessageListener(CloudRedirectionListener listener) {
            this.listener = listener;
        }

        @Override
        public void post(XMLRecord record, Map<String, Object> properties) throws Exception {
            listenerOrFail().onMessage(withHeaders(record, properties));
        }

        @Override
        public XMLRecord request(XMLRecord record, Map<String, Object> properties) throws Exception {
            return listenerOrFail().onRequest(withHeaders(record, properties));
        }

        private CloudRedirectionListener listenerOrFail() {
            CloudRedirectionListener l = getMessageListener();
            if (l == null) {
                throw new IllegalStateException("No listener registered for callout " + key);
            }
            return l;
        }

        private XMLRecord withHeaders(XMLRecord record, Map<String, Object> properties) {
            if (properties != null) {
                record.getHeaderProperties().putAll(properties);
            }
            return record;
        }
    }
}
