/*
 * JAXB wrapper that holds a record's attributes as an objects element containing a list of
 * StringObjectList entries. ORIOAISearch reaches them through
 * getAttributesValues().getObjects().getObjectList().
 */
package org.daltalia.odf.lomsearch.orioai.ws.indexing;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StringObjectListType", propOrder =
{
    "objects"
})
public class StringObjectListType
{
    // Unlike the list below, it has no lazy default, so getObjects returns null when the element
    // is missing.
    protected Objects objects;

    /**
     * Gets the value of the objects property.
     * 
     * @return
     *     possible object is {@link StringObjectListType.Objects }
     *     
     */
    public Objects getObjects()
    {
        return objects;
    }

    /**
     * Sets the value of the objects property.
     * 
     * @param value
     *     allowed object is {@link StringObjectListType.Objects }
     *     
     */
    public void setObjects(Objects value)
    {
        this.objects = value;
    }

    // Anonymous nested XML type, given an empty name, for the objects element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder =
    {
        "objectList"
    })
    public static class Objects
    {
        // One entry per returned field; ids may repeat, and the reader decides which entry wins.
        protected List<StringObjectList> objectList; // NOSONAR

        /**
         * Gets the value of the objectList property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the objectList property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getObjectList().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link StringObjectList }
         * 
         * 
         */
        public List<StringObjectList> getObjectList()
        {
            // The list is created on demand, so a present objects element with no entries gives an
            // empty list rather than null.
            if (objectList == null)
            {
                objectList = new ArrayList<StringObjectList>();
            }
            return this.objectList;
        }
    }
}
