/* Stand-in for the OIC connectivity SDK's application type (oracle.cloud.connectivity.ApplicationType), written from this project's callers. */
package oracle.cloud.connectivity;

public class ApplicationType {

    private final String name;
    private final boolean onPremise;

    public ApplicationType(String name, boolean onPremise) {
        this.name = name;
        this.onPremise = onPremise;
    }

    public String getName() {
        return name;
    }

    public boolean isOnPremise() {
        return onPremise;
    }

    @Override
    public String toString() {
        return "ApplicationType[" + name + ", onPremise=" + onPremise + "]";
    }
}
