/*
 * Empty JAXB bean standing for the service's search fault, carried by ISSearchException_Exception.
 */
package org.daltalia.odf.lomsearch.orioai.ws.indexing;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ISSearchException")
public class ISSearchException
{

}
