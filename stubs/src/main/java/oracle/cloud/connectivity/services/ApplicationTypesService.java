/* Stand-in for the OIC connectivity SDK's application-type service (oracle.cloud.connectivity.services.ApplicationTypesService), written from this project's callers. */
package oracle.cloud.connectivity.services;

import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.persistence.PersistenceException;

public interface ApplicationTypesService {

    /** Adds or replaces the application type of the same name (names compare ignoring case). */
    void createApplicationType(ApplicationType type);

    /** @throws PersistenceException when no application type has this name */
    ApplicationType findApplicationTypeByName(String name) throws PersistenceException;

    void removeApplicationType(String name);
}
