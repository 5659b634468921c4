/*
 * A message whose data can be any object; all of its behavior comes from AbstractCpiMessage.
 */
package oracle.cloud.cpi.common.core;

/**
 * Plain CPI message.
 */
public class CpiMessageImpl extends AbstractCpiMessage<Object> {

    private static final long serialVersionUID = 8466937105591440376L;
}
