/*
 * Serves as the empty reply to updateDedupeOnFlexVol: a root element in the service namespace with
 * no fields, so it signals completion and carries no data.
 */
package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "updateDedupeOnFlexVolResponse", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateDedupeOnFlexVolResponse", namespace = "http://server.kamino.soltevo.com/")
public class UpdateDedupeOnFlexVolResponse {
}
