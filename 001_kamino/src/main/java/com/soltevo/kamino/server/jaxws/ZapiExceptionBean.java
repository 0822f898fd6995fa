/*
 * Describes a fault as an XML element named ZapiException, holding a numeric type, a message and
 * an array of further messages, written in that order.
 */
package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "ZapiException", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ZapiException", namespace = "http://server.kamino.soltevo.com/", propOrder = {"exceptionType",
"message", "zapiExceptionMessages"})
public class ZapiExceptionBean {

    // No field has @XmlElement, so each is bound under its own field name; propOrder must name all
    // three, and adding a field without listing it makes JAXB refuse the class. An absent
    // exceptionType reads back as 0.
    private int exceptionType;
    private String message;
    private String[] zapiExceptionMessages;
    
    public int getExceptionType() {
        return this.exceptionType;
    }

    public void setExceptionType(int exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String[] getZapiExceptionMessages() {
        return this.zapiExceptionMessages;
    }

    public void setZapiExceptionMessages(String[] zapiExceptionMessages) {
        this.zapiExceptionMessages = zapiExceptionMessages;
    }
}
