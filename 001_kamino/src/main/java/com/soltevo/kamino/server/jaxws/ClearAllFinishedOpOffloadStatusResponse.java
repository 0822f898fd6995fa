package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for clearAllFinishedOpOffloadStatusResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clearAllFinishedOpOffloadStatusResponse", namespace = "http://server.kamino.soltevo.com/")
@XmlRootElement(name = "clearAllFinishedOpOffloadStatusResponse", namespace = "http://server.kamino.soltevo.com/")
public class ClearAllFinishedOpOffloadStatusResponse {


}
