/*
 * Contract for a privilege's group, id, name and its label and summary message keys.
 */
package com.soltevo.kamino.server.duplicator;

public interface PrivilegeType {

    public String getGroup();

    public String getId();

    public String getLabelId();

    public String getSummaryId();
    
    public String getName();

}
