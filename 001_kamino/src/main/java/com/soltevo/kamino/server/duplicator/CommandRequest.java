/*
 * Carries one queued command name plus whichever optional inputs its constructor sets (datastore
 * name, IP address, argument map, serial numbers, controller, ESX LUN, home node, networks to
 * skip, round-robin flag), stamped with its creation time. equals and hashCode look at six of
 * these fields, so requests for the same command and target compare equal no matter when they were
 * made. compareTo orders purely by creation time, newest first. Fields the chosen constructor
 * leaves out stay null or false.
 */
package com.soltevo.kamino.server.duplicator;

import com.soltevo.offtap.data.NtapController;
import com.vmware.vim25.ScsiLun;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Helps define objects used in the priority queue for requests
 * Allows instances with common parameters to be compared for 
 * sorting and under cases where equivalent requests are aligned to
 * the exact same target for filtering
 * Note: Priority is based on most recently created.
 */
class CommandRequest implements Comparable<CommandRequest> {
    
    private String command;
    private String ipAddress;
    private String datastoreName;
    private Map<String,String> args;
    private Set<String> serialNumbers;
    private Set<String> notMountNetworks;
    private ScsiLun esxLun;    // ESX host specific
    /**
     * Milliseconds since the epoch at construction. It is the only input to compareTo and is left
     * out of equals and hashCode, so two otherwise identical requests made at different times are
     * still equal.
     */
    private long timeOfRequest = (new Date()).getTime();
    private NtapController controller;
    private boolean useRoundRobin;
    private String homeNodeName;
    
    public CommandRequest(String command) {
        this.command = command;
    }
    public CommandRequest(String command, String datastoreName) {
        this.command = command;
        this.datastoreName = datastoreName;        
    }
    public CommandRequest(String command, String datastoreName, String ip) {
        this.command = command;
        this.datastoreName = datastoreName;        
        ipAddress = ip;
    }
    public CommandRequest(String command, Map<String, String> args) {
        this.command = command;
        this.args = args;        
    }
    public CommandRequest(String command, Set<String> serialNumbers) {
        this.command = command;
        this.serialNumbers = serialNumbers;
    }
    public CommandRequest(String command, NtapController controller) {
        this.command = command;
        this.controller = controller;
    }
    public CommandRequest(String command, ScsiLun lun) {
        this.command = command;
        this.esxLun = lun;
    }
    public CommandRequest(String command, NtapController controller, Set<String> serialNumbers ) {
        this.command = command;
        this.controller = controller;
        this.serialNumbers = serialNumbers;
    }    
    /**
     * The only constructor that sets homeNodeName and notMountNetworks. Neither field is part of
     * equals or hashCode, so requests that differ only in these compare equal.
     */
    public CommandRequest(String command, NtapController controller, Set<String> serialNumbers, String homeNodeName, Set<String> notMountNetworks ) {
        this.command = command;
        this.controller = controller;
        this.serialNumbers = serialNumbers;
        this.homeNodeName = homeNodeName;
        this.notMountNetworks = notMountNetworks;
    }
    /**
     * useRoundRobin is also outside equals and hashCode.
     */
    public CommandRequest(String command, NtapController controller, Set<String> serialNumbers, boolean useRoundRobin ) {
        this.command = command;
        this.controller = controller;
        this.serialNumbers = serialNumbers;
        this.useRoundRobin = useRoundRobin;
    }
    public String getCommand() {
        return command;
    }
    
    public String getDatastoreName() {
        return datastoreName;
    }
    public Map<String, String> getArgs() {
        return args;
    }
    /**
     * Returns this so it can be chained after a constructor. Since args feeds equals and hashCode,
     * replacing it changes both for this request.
     */
    public CommandRequest setArgs(Map<String, String> args) {
        this.args = args;
        return this;
    }
    public NtapController getController() {
        return controller;
    }
    public String getIpAddress() {
        return ipAddress;
    }
    public Set<String> getSerialNumbers() {
        return serialNumbers;
    }
    public Set<String> getNotMountNetworks() {
        return notMountNetworks;
    }
    public ScsiLun getEsxLun() {
        return esxLun;
    }
    public boolean useRoundRobin() {
        return useRoundRobin;
    }
    public String getHomeNodeName() {
        return homeNodeName;
    }
    @Override
    public String toString() {
        // Prints only the command and timestamp, plus datastoreName and ipAddress when they are
        // non-null. Serial numbers, args and controller are not shown.
        StringBuilder builder = new StringBuilder();
        builder.append("CommandRequest:\n");
        builder.append("getCommand: " + this.getCommand() + "\n");
        builder.append("getTimeOfRequest: " + this.getTimeOfRequest() + "\n");
        if (this.datastoreName != null) {
            builder.append("getDatastoreName: " + this.getDatastoreName() + "\n");
        }
        if (this.ipAddress != null) {
            builder.append("getIpAddress: " + this.getIpAddress() + "\n");
        }
        return builder.toString();
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CommandRequest)) {
            return false;
        }
        // Each of the six fields is compared with Objects.equals, so two nulls count as a match.
        // esxLun, notMountNetworks, useRoundRobin, homeNodeName and timeOfRequest are ignored.
        CommandRequest command = (CommandRequest)obj;
        // Compare contents of objects.
        if (Objects.equals(this.getCommand(), command.getCommand()) &&
            Objects.equals(this.getSerialNumbers(), command.getSerialNumbers()) &&
            Objects.equals(this.getArgs(), command.getArgs()) &&
            Objects.equals(this.getIpAddress(), command.getIpAddress()) &&
            Objects.equals(this.getController(), command.getController()) &&
            Objects.equals(this.getDatastoreName(), command.getDatastoreName()) ) {
            return true;
        }
        return false;
    }
    @Override
    public int hashCode() {
        // Hashes exactly the six fields that equals compares, with null counting as 0, so equal
        // requests get equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((args == null) ? 0 : args.hashCode());
        result = prime * result + ((command == null) ? 0 : command.hashCode());
        result = prime * result
                + ((datastoreName == null) ? 0 : datastoreName.hashCode());
        result = prime * result + ((controller == null) ? 0 : controller.hashCode());
        result = prime * result
                + ((ipAddress == null) ? 0 : ipAddress.hashCode());
        result = prime * result + ((serialNumbers == null) ? 0 : serialNumbers.hashCode());
        return result;
    }
    @Override
    // 1 is lower priority than -1 because not equal
    public int compareTo(CommandRequest command) {
        // Returns 0 only for the same instance. A later timeOfRequest returns -1 and so sorts
        // ahead, which puts the newest request first. Any other pair, including equal timestamps,
        // gives 1. For example, a request made at 2000 against one made at 1000 gives -1, and the
        // reverse gives 1.
        if (this == command) 
            return 0;
        if (this.getTimeOfRequest() > command.getTimeOfRequest()) {
            return -1;
        }
        return 1;
    }
    
    public long getTimeOfRequest() {
        return timeOfRequest;
    }
    
}
