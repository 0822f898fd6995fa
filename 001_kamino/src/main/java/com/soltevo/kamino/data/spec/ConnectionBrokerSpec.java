/*
 * Serializable holder of connection broker settings: type, host, domain, credentials, access mode,
 * pool type, a connection name, and an import map from pool name to the VM names in that pool.
 * Constructors and setters store values without checks. getPoolName holds the only logic, a
 * reverse lookup from a VM name to its pool through the import map.
 */
package com.soltevo.kamino.data.spec;

import com.soltevo.kamino.data.AccessMode;
import com.soltevo.kamino.data.ConnectionBrokerType;
import com.soltevo.kamino.data.PoolType;

import java.io.Serializable;
import java.util.Map;

public class ConnectionBrokerSpec implements Serializable {
    

    private static final long serialVersionUID = 4791652092143885185L;
    
    private ConnectionBrokerType type;
    private String host;
    private String domain;
    private String username;
    private String password;
    private AccessMode accessMode;
    private PoolType poolType;
	/**
	 * Maps a pool name to the VM names assigned to it; getPoolName requires it to be non-null.
	 */
	private Map<String, String[]> importMap;
	private String connectionName;
    
    public ConnectionBrokerSpec() {
        
    }
    
    /**
     * Leaves host, credentials, modes and importMap null. getPoolName on a spec built this way
     * throws NullPointerException unless setImportMap is called first.
     */
    public ConnectionBrokerSpec(ConnectionBrokerType type, String domain) {
        
        this.type = type;
        this.domain = domain;
    }

    public ConnectionBrokerSpec(ConnectionBrokerType type, String domain, String connectionName) {
        this(type, domain);
        this.connectionName = connectionName;
    }

    /**
     * Stores every argument as given, including the importMap reference, which later caller
     * changes will affect.
     */
    public ConnectionBrokerSpec(ConnectionBrokerType type, String host,
            String domain, String username, String password,
            AccessMode accessMode, PoolType poolType,
			Map<String, String[]> importMap) {
        
        this.type = type;
        this.host = host;
        this.domain = domain;
        this.username = username;
        this.password = password;
        this.accessMode = accessMode;
        this.poolType = poolType;
		this.importMap = importMap;
    }

    public ConnectionBrokerType getType() {
        return type;
    }

    public void setType(ConnectionBrokerType type) {
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(AccessMode accessMode) {
        this.accessMode = accessMode;
    }

    public PoolType getPoolType() {
        return poolType;
    }

    public void setPoolType(PoolType poolType) {
        this.poolType = poolType;
    }

	public Map<String, String[]> getImportMap() {
		return importMap;
	}

	public void setImportMap(Map<String, String[]> importMap) {
		this.importMap = importMap;
	}
	
	/**
	 * Scans each pool's array in turn and returns the first pool that lists an exact,
	 * case-sensitive match. With {"poolA": ["vm1","vm2"]}, "vm2" gives "poolA" and "vm3" gives
	 * null. If a VM is listed under several pools, the map's iteration order decides which pool is
	 * returned.
	 */
	public String getPoolName(String vmName) {
		for (String poolName : importMap.keySet()) {
			String[] vmNames = importMap.get(poolName);
			for (String name : vmNames) {
				// A null vmName never matches, because equals on a non-null name returns false. A
				// null element inside an array would throw here.
				if (name.equals(vmName)) {
					return poolName;
				}
			}
		}
		return null;
	}

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }
}
