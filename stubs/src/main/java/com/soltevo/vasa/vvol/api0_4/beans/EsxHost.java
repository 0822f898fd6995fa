// Stand-in for the VASA provider client library's bean EsxHost: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class EsxHost implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String moref;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMoref() { return moref; }
    public void setMoref(String moref) { this.moref = moref; }

    @Override
    public String toString() {
        return "EsxHost[name=" + name + ", moref=" + moref + "]";
    }
}
