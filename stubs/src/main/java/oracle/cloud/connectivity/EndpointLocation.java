/* Stand-in for the OIC connectivity SDK's endpoint location (oracle.cloud.connectivity.EndpointLocation), written from this project's callers. */
package oracle.cloud.connectivity;

public enum EndpointLocation {
    ON_PREMISE
}
