package oracle.cloud.cpi.common.core;

/**
 * CPI message about a JCA endpoint. The artifact locations (URL strings) and names travel as headers.
 */
public interface JcaCpiMessage extends CpiMessage<Object> {

    String JCA_LOCATION = "JCA_LOCATION";
    String JCA_NAME = "JCA_NAME";
    String WSDL_LOCATION = "WSDL_LOCATION";
    String WSDL_NAME = "WSDL_NAME";
    String SCHEMA_LOCATION = "SCHEMA_LOCATION";
    String SCHEMA_NAME = "SCHEMA_NAME";

    String getJcaLocation();

    String getJcaName();

    String getWsdlLocation();

    String getWsdlName();

    String getSchemaLocation();

    String getSchemaName();
}
