/*
 * Sends and receives CPI messages over an OMCS messaging connection. start or connect builds the
 * connection from the factory plus one session used for receives, and only then clears the
 * disabled flag, which begins as true; every send and receive uses that connection, so connect
 * must run first. Request/reply sends go to a command channel or a named channel, picked by the
 * SaaS flag and prefixed with the namespace when one is set. Byte sends target a destination
 * object or name, and receives poll one channel, decompress the body and rebuild a CpiMessage. An
 * optional context map, when set, becomes the headers of each outgoing message built by the sync
 * and byte sends.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Session;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;
import oracle.cloud.cpi.agent.transport.omcs.SingleOmcsConnectionFactoryFactory;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.omcs.api.CpiOmcsException;
import oracle.cloud.cpi.omcs.api.OmcsCpiMessage;
import oracle.cloud.messaging.client.OracleCloudDestination;

public class GenericChannel extends AbstractChannel {
	private static final Logger LOGGER = Logger.getLogger(GenericChannel.class
			.getName());

	private final OmcsMessagingServiceURI msUri;
	/**
	 * Either created from the singleton factory or passed in; close destroys the connection
	 * through it.
	 */
	private OmcsConnectionFactory omcsConnectionFactory;
	private OmcsConnection omcsConnection;
	private Map context;
	/**
	 * Chooses the default channel for sync sends and receives; false unless setSaasFlag is called.
	 */
	private boolean saasFlag;
	/**
	 * May be null, in which case channel names are used without a prefix.
	 */
	private String namespacePrefix;

	private Session receiveSession;

	/**
	 * Volatile so other threads see changes; only connect clears it and only a syncSend failure
	 * caused by a JMS IllegalStateException sets it again.
	 */
	private volatile boolean isDisabled = true;

	public GenericChannel(OmcsMessagingServiceURI uri) {
		this(uri, null);
	}

	public GenericChannel(OmcsMessagingServiceURI uri, String namespace) {
		// The URI is kept as given here, while the factory constructors read it from the factory
		// instead.
		this.omcsConnectionFactory = SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory();
		this.msUri = uri;
        this.namespacePrefix = CpiUtils.getNamespace(namespace);
	}

    public GenericChannel(OmcsConnectionFactory omcsConnectionFactory) {
		this(omcsConnectionFactory, null);
	}

	public GenericChannel(OmcsConnectionFactory omcsConnectionFactory,
			String namespace) {
		this.omcsConnectionFactory = omcsConnectionFactory;
		this.msUri = omcsConnectionFactory.getOmcsMessagingServiceUri();
		this.namespacePrefix = CpiUtils.getNamespace(namespace);
	}

	@Override
	public void start() throws CpiException {
		try {
			// Any failure, checked or not, reaches callers as a CpiException.
			connect();
		} catch (Exception e) {
			throw new CpiException(e);
		}
	}

	@Override
	public void connect() throws Exception {
		omcsConnection = omcsConnectionFactory.createOmcsConnection();
		receiveSession = omcsConnection.createSession(null);
		// Reached only when both the connection and the session were created; if either throws,
		// the channel stays disabled.
		setDisabled(false);
	}

	@Override
	public CpiMessage syncSend(CpiMessage packet) throws CpiOmcsException {

		return syncSend(packet, null);
	}

	@Override
	public CpiMessage syncSend(CpiMessage message, String channelName)
			throws CpiOmcsException {
		try {
            CpiMessage reply;
            // With a context set, the message is built as an OmcsCpiMessage so the context can be
            // attached as headers; otherwise it is sent as created.
            if (context != null) {
                OmcsCpiMessage<?> byteMsg = omcsConnection.createMessage(null, message);
                byteMsg.setHeaders(context);
                // Example with prefix ns: no channel name and the SaaS flag give
                // ns_CPI_SAAS_COMMAND_CHANNEL, no channel name without the flag gives
                // ns_CPI_COMMAND_CHANNEL, and channel orders gives ns_orders in both modes.
                if (saasFlag) {
                    if (channelName == null) {
                        reply = omcsConnection.send(null, getSaasCommandChannelName(), byteMsg, null, true);
                    } else {
                        reply = omcsConnection.send(null, getChannelNameWithPrefix(channelName), byteMsg, null, true);
                    }
                } else {
                    if (channelName == null) {
                        reply = omcsConnection.send(null, getCommandChannelName(), byteMsg, null, true);
                    } else {
                        reply = omcsConnection.send(null, getChannelNameWithPrefix(channelName), byteMsg, null, true);
                    }
                }
            } else {
                CpiMessage cpiMsg = omcsConnection.createMessage(null, message);
                if (saasFlag) {
                    if (channelName == null) {
                        reply = omcsConnection.send(null, getSaasCommandChannelName(), cpiMsg, null, true);
                    } else {
                        reply = omcsConnection.send(null, getChannelNameWithPrefix(channelName), cpiMsg, null, true);
                    }
                } else {
                    if (channelName == null) {
                        reply = omcsConnection.send(null, getCommandChannelName(), cpiMsg, null, true);
                    } else {
                        reply = omcsConnection.send(null, getChannelNameWithPrefix(channelName), cpiMsg, null, true);
                    }
                }
            }
            return reply;
		} catch (CpiOmcsException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex); 
            // Only a JMS IllegalStateException cause disables the channel; every CpiOmcsException
            // is logged and rethrown either way.
            if (ex.getCause() != null && ex.getCause() instanceof javax.jms.IllegalStateException) {          
                LOGGER.log(Level.WARNING, "Disabling outbound channel {0} due to error {1}", new Object[]{this, ex.getCause().getMessage()});
                setDisabled(true);
            }
            throw ex;
        }
	}
                                                                
        /**
         * Joins prefix and name with an underscore; a null name returns null.
         */
        private String getChannelNameWithPrefix(String name){
            String pfxName = null;
            if (name != null) {
                if (namespacePrefix == null){
                    pfxName = name;
                }
                else{
                    pfxName = namespacePrefix+"_"+name;
                }
            }
            return pfxName;
        }
        
        private String getSaasCommandChannelName(){
            if(namespacePrefix == null) {
                return "CPI_SAAS_COMMAND_CHANNEL";
            }else{
                return namespacePrefix +"_"+ "CPI_SAAS_COMMAND_CHANNEL";
            }
        }
        
        private String getCommandChannelName(){
            if(namespacePrefix == null) {
                return "CPI_COMMAND_CHANNEL";
            }else{
                return namespacePrefix +"_"+ "CPI_COMMAND_CHANNEL";
            }
        }

	/**
	 * A null destination sends nothing, yet the id stays null and the send is still logged. Send
	 * failures are logged and swallowed, so callers see only a null id.
	 */
	@Override
	public String send(byte[] data, Object dest) {

		String jmsMsgId = null;
		try {
			if (context != null) {
				OmcsCpiMessage<?> byteMsg = omcsConnection
						.createMessage(null, data);
				byteMsg.setHeaders(context);
				if (dest != null) {
					omcsConnection.send(dest, byteMsg, null);
					// With a context, the id comes from the built message; without one, from the
					// value the connection's send returns.
					jmsMsgId = byteMsg.getId();
				}
			} else {
				if (dest != null) {
					jmsMsgId = omcsConnection.send(null, null, dest, data,
							null);
				}
			}

			String destinationName = null;
			String destinationType = null;
			boolean temporary = false;
			try {
				// A JMSException while reading the name is logged at FINE and leaves the name
				// null; the destination must be an OracleCloudDestination for this cast and the
				// one below.
				destinationName = dest == null ? null : ((OracleCloudDestination) dest).getName();
			} catch (JMSException ex) {
				LOGGER.fine(ex.getMessage());
			}

			// Only used to label the log line Temporary or Regular.
			temporary = dest != null && ((OracleCloudDestination) dest).isTemporary();
			if (temporary)
				destinationType = "Temporary";
			else
				destinationType = "Regular";
			LOGGER.log(Level.INFO,
					"Message with id {0} sent to {2} destination {1}",
					new Object[] { jmsMsgId, destinationName, destinationType });

		} catch (CpiOmcsException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}

		return jmsMsgId;

	}

	/**
	 * Same flow as the destination-object overload, addressed by name, with the same null id on a
	 * null name or a swallowed failure.
	 */
	@Override
	public String send(byte[] data, String destinationName) {

		String jmsMsgId = null;
		try {
			if (context != null) {
				OmcsCpiMessage<?> byteMsg = omcsConnection
						.createMessage(null, data);
				byteMsg.setHeaders(context);
				if (destinationName != null) {
					omcsConnection.send(destinationName, byteMsg, null);
					jmsMsgId = byteMsg.getId();
				}
			} else {
				if (destinationName != null) {
					jmsMsgId = omcsConnection.send(null, null,
							destinationName, data, null);
				}
			}

			LOGGER.log(Level.INFO,
					"Message with id {0} sent to destination {1}", new Object[] {
							jmsMsgId, destinationName });

		} catch (CpiOmcsException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}

                return jmsMsgId;
	}

	@Override
	public CpiMessage receive() throws CpiOmcsException {
		return receive(null);
	}

	@Override
	public CpiMessage receive(String channelName) throws CpiOmcsException {
		CpiMessage retMsg = null;
		try {
            OmcsCpiMessage<?> receivedMessage;
            String destinationName;
			// With no channel name, the SaaS flag picks the prefixed CPI_COMMAND_CHANNEL here and
			// the SaaS command channel without it, the reverse of the choice syncSend makes.
			if (saasFlag) {
                if (channelName == null) {
                    destinationName = getCommandChannelName();
                } else {
                    destinationName = getChannelNameWithPrefix(channelName);
                }
                // Waits with a timeout of 5000; when nothing arrives, the result is null and
                // receive returns null.
                receivedMessage = omcsConnection.receive(receiveSession, destinationName, 5000, null);
			} else {
                if (channelName == null) {
                    destinationName = getSaasCommandChannelName();
                } else {
                    destinationName = getChannelNameWithPrefix(channelName);
                }
                receivedMessage = omcsConnection.receive(receiveSession, destinationName, 5000, null);
			}

			if (receivedMessage != null && receivedMessage.getMessage() != null) {
                // The body is assumed to be a BytesMessage; its length is cast to int to size the
                // buffer.
                BytesMessage recdMsg = (BytesMessage) receivedMessage.getMessage();
                String jmsMsgId = recdMsg.getJMSMessageID();
                LOGGER.log(Level.INFO, "Message with id {0} of type {1} received from destination {2}", new Object[]{jmsMsgId, recdMsg, destinationName});
                byte[] content = new byte[(int) recdMsg.getBodyLength()];
                recdMsg.readBytes(content);
                // The CPI_COMPRESS_FLAG property on the JMS message decides whether the bytes are
                // decompressed before loading.
                content = CpiUtils.uncompress(content, recdMsg.getBooleanProperty("CPI_COMPRESS_FLAG"));
                retMsg = AbstractCpiMessage.load(content);
                Map headers = retMsg.getHeaders();
                // The reply-to destination is exposed as the RESPONSE_QUEUE header so a reply can
                // be addressed to it.
                headers.put("RESPONSE_QUEUE", recdMsg.getJMSReplyTo());
	        }
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
            // Every failure is logged, then surfaced as a CpiOmcsException: existing ones are
            // rethrown as they are and all others are wrapped.
            if (ex instanceof JMSException) {
                throw new CpiOmcsException(ex);
            } else if (ex instanceof CpiOmcsException) {
                throw (CpiOmcsException) ex;
            } else {
                throw new CpiOmcsException(ex);
            }
		}
		return retMsg;
	}

	public void setContext(Map props) {
		// Keeps the map as given; while it is non-null, the sync and byte sends attach it as
		// headers.
		this.context = props;
	}

	@Override
	public boolean isSaasFlag() {
		return saasFlag;
	}

	@Override
	public void setSaasFlag(boolean saasFlag) {
		this.saasFlag = saasFlag;
	}

	@Override
	public void close() {
		try {
			if (omcsConnectionFactory != null) {
				// Failures are only logged, and the disabled flag is left unchanged.
				omcsConnectionFactory.destroyOmcsConnection(omcsConnection);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@Override
	public void stop() {
		close();
	}

	@Override
	public boolean isDisabled() {
		return isDisabled;
	}

	@Override
	public void setDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
	}
        
        @Override
        public String send(CpiMessage cpiMessage) throws CpiException {
            // Always throws; this channel sends only through syncSend and the byte overloads.
            throw new UnsupportedOperationException();
        }
}
