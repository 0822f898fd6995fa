package com.soltevo.kamino.server.rmi.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One link of a "_links" element ("self" or "next"): the href of the record set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OntapCommonDataSelfs implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unknown keys are ignored, so extra fields in a link do not break parsing.
     */
    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    @Override
    public String toString() {
        // Only the href is printed, and it may be null.
        return href;
    }
}
