/* Stand-in for the OIC connectivity SDK's name/value pair (oracle.cloud.connectivity.NVPair), written from this project's callers. */
package oracle.cloud.connectivity;

public class NVPair {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
