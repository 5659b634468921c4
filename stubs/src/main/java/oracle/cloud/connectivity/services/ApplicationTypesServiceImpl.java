/* Stand-in for the OIC connectivity SDK's application-type service (oracle.cloud.connectivity.services.ApplicationTypesServiceImpl), written from this project's callers. */
package oracle.cloud.connectivity.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.persistence.PersistenceException;

/** In-memory store shared by every instance in the JVM, keyed by the lower-cased name. */
public class ApplicationTypesServiceImpl implements ApplicationTypesService {

    private static final Map<String, ApplicationType> TYPES = new ConcurrentHashMap<>();

    @Override
    public void createApplicationType(ApplicationType type) {
        TYPES.put(key(type.getName()), type);
    }

    @Override
    public ApplicationType findApplicationTypeByName(String name) throws PersistenceException {
        ApplicationType type = name == null ? null : TYPES.get(key(name));
        if (type == null) {
            throw new PersistenceException("No application type named " + name);
        }
        return type;
    }

    @Override
    public void removeApplicationType(String name) {
        if (name != null) {
            TYPES.remove(key(name));
        }
    }

    private static String key(String name) {
        return name.toLowerCase();
    }
}
