-- Schema of the cloud-side activation repository, as the SQL in oracle.cloud.cpi.agent.persistence implies
-- (AgentArtifactsDAO, AgentInstanceMetadataDAO). Run by the JNDI stand-in when it first opens the database.

-- One row per activated flow endpoint of an agent group; ARTIFACTS holds the artifacts zip.
CREATE TABLE IF NOT EXISTS CAG_ACTIVATION_SRV_TBL (
    ACTIVATION_ID VARCHAR2(64) PRIMARY KEY,
    AGENT_GROUP_NAME VARCHAR2(256),
    FLOW_NAME VARCHAR2(256),
    ENDPOINT_NAME VARCHAR2(256),
    STATUS VARCHAR2(32),
    DIRECTION VARCHAR2(16),
    ARTIFACTS BLOB
);

-- Activations associated with an agent instance of the group.
CREATE TABLE IF NOT EXISTS CAG_ACTIVAT_SRV_METADATA_TBL (
    AGENT_GROUP_NAME VARCHAR2(256),
    AGENT_INSTANCE_ID VARCHAR2(256),
    ACTIVATION_ID VARCHAR2(64)
);

CREATE SEQUENCE IF NOT EXISTS agent_activation_seq;
