/* Stand-in for the OIC connectivity SDK's credential security policy (oracle.cloud.connectivity.SecurityPolicy), written from this project's callers. */
package oracle.cloud.connectivity;

public enum SecurityPolicy {
    BASIC_AUTH, USERNAME_PASSWORD_TOKEN
}
