/*
 * JAXB bean for one search hit: an id and a nested attribute structure. ORIOAISearch reads the id
 * for the record attribute and read URL, and it unpacks attributesValues into field values.
 */
package org.daltalia.odf.lomsearch.orioai.ws.indexing;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the XML element order to id, then attributesValues.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "indexRecord", propOrder = 
{
    "id",
    "attributesValues"
})
public class IndexRecord
{
    protected String id;
    // Not created by its getter, so it is null when the response omits it.
    protected StringObjectListType attributesValues;

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getId()
    {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setId(String value)
    {
        this.id = value;
    }

    /**
     * Gets the value of the attributesValues property.
     * 
     * @return
     *     possible object is {@link StringObjectListType }
     *     
     */
    public StringObjectListType getAttributesValues()
    {
        return attributesValues;
    }

    /**
     * Sets the value of the attributesValues property.
     * 
     * @param value
     *     allowed object is {@link StringObjectListType }
     *     
     */
    public void setAttributesValues(StringObjectListType value)
    {
        this.attributesValues = value;
    }
}
