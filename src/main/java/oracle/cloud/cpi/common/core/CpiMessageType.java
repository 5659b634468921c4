package oracle.cloud.cpi.common.core;

/**
 * Kinds of CPI messages. A message without a type is a normal request or response.
 */
public enum CpiMessageType {
    ERROR;
}
