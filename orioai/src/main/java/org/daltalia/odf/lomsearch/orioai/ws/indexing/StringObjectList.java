/*
 * JAXB bean for one named attribute of a hit: an id, such as a LOM field name, and a list of
 * untyped values. ORIOAISearch keeps only the string form of the first value.
 */
package org.daltalia.odf.lomsearch.orioai.ws.indexing;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringObjectList", propOrder = 
{
    "id",
    "object"
})
public class StringObjectList
{
    // The field name, used as the key when ORIOAISearch builds its attribute map.
    protected String id;
    // Declared as Object, so values arrive as whatever JAXB unmarshals, and callers rely on
    // toString.
    protected List<Object> object;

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
     * Gets the value of the object property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the object property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getObject().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getObject()
    {
        // The list is created on demand, so an attribute without values gives an empty list, and
        // ORIOAISearch skips it.
        if (object == null)
        {
            object = new ArrayList<Object>();
        }
        return this.object;
    }

}
