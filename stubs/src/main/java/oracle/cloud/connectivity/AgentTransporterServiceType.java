/* Stand-in for the OIC connectivity SDK's agent transport kind (oracle.cloud.connectivity.AgentTransporterServiceType), written from this project's callers. */
package oracle.cloud.connectivity;

public enum AgentTransporterServiceType {
    AQ, OMCS;

    /** The constant whose name matches {@code value} ignoring case, or null for null or an unknown name. */
    public static AgentTransporterServiceType fromString(String value) {
        if (value != null) {
            for (AgentTransporterServiceType type : values()) {
                if (type.name().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return null;
    }
}
