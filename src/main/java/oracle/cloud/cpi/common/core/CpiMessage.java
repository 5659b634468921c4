package oracle.cloud.cpi.common.core;

import java.io.Serializable;
import java.util.Map;

/**
 * Message exchanged between the agent and the cloud: headers plus a data part.
 */
public interface CpiMessage<T> extends Serializable {

    /** Header naming the location (URL) of an activation artifact. */
    String ARTIFACT_LOCATION = "ARTIFACT_LOCATION";
    /** Header naming the file name of an activation artifact. */
    String ARTIFACT_NAME = "ARTIFACT_NAME";

    String getId();

    Map getHeaders();

    void setHeaders(Map headers);

    T getData();

    void setData(T data);

    CpiMessageType getMessageType();

    void setMessageType(CpiMessageType messageType);
}
