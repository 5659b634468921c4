/*
 * Each getter reads its value from the inherited header map under the matching JcaCpiMessage key,
 * so a value is there only after some code has put that header, and a missing header gives null.
 */
package oracle.cloud.cpi.common.core;

/**
 * JCA CPI message reading its artifact locations and names from the headers.
 */
public class JcaCpiMessageImpl extends AbstractCpiMessage<Object> implements JcaCpiMessage {

    private static final long serialVersionUID = -5539052125962454306L;

    @Override
    public String getJcaLocation() {
        // The cast means a header stored under this key with a value that is not a String throws
        // ClassCastException instead of returning.
        return (String) getHeaders().get(JCA_LOCATION);
    }

    @Override
    public String getJcaName() {
        return (String) getHeaders().get(JCA_NAME);
    }

    @Override
    public String getWsdlLocation() {
        return (String) getHeaders().get(WSDL_LOCATION);
    }

    @Override
    public String getWsdlName() {
        return (String) getHeaders().get(WSDL_NAME);
    }

    @Override
    public String getSchemaLocation() {
        return (String) getHeaders().get(SCHEMA_LOCATION);
    }

    @Override
    public String getSchemaName() {
        return (String) getHeaders().get(SCHEMA_NAME);
    }
}
