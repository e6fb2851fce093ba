/*
 * JAXB request wrapper for searchFromAttributes2; its eight fields carry the interface's
 * parameters in order: query, filter, fields, begin, end, sort attributes, sort directions and
 * output fields. The JAX-WS runtime fills it from the proxy call. List properties have no setters
 * and are created lazily by their getters, so callers fill them through the getter's live list.
 */
package org.daltalia.odf.lomsearch.orioai.ws.indexing;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder must follow the parameter order in OriOaiIndexingServiceInterface, or the service
 * will read the values in the wrong positions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchFromAttributes2", propOrder = 
{
 "arg0",
 "arg1",
 "arg2",
 "arg3",
 "arg4",
 "arg5",
 "arg6",
 "arg7"
})
public class SearchFromAttributes2
{
    // Holds the query text built by ORIOAISearch._getSearchQuery.
    protected String arg0;
    // Holds the filter expression, which ORIOAISearch sets to its fixed LOM namespace filter.
    protected String arg1;
    // Names of the fields the search covers.
    protected List<String> arg2;
    // Begin of the result window; being a primitive, it defaults to 0 when never set.
    protected int arg3;
    // End of the result window.
    protected int arg4;
    // Sort attribute names, matched by index with arg6.
    protected List<String> arg5;
    // Makes each list item be bound as a Boolean element, so it gives the sort direction for the
    // arg5 attribute at the same index.
    @XmlElement(type = Boolean.class)
    protected List<Boolean> arg6;
    // Names of the fields returned in each IndexRecord.
    protected List<String> arg7;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getArg0()
    {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setArg0(String value)
    {
        this.arg0 = value;
    }

    /**
     * Gets the value of the arg1 property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getArg1()
    {
        return arg1;
    }

    /**
     * Sets the value of the arg1 property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setArg1(String value)
    {
        this.arg1 = value;
    }

    /**
     * Gets the value of the arg2 property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arg2 property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArg2().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getArg2()
    {
        // Lazy creation means the getter never returns null, even when the element was absent.
        if (arg2 == null)
        {
            arg2 = new ArrayList<String>();
        }
        return this.arg2;
    }

    /**
     * Gets the value of the arg3 property.
     * 
     */
    public int getArg3()
    {
        return arg3;
    }

    /**
     * Sets the value of the arg3 property.
     * 
     */
    public void setArg3(int value)
    {
        this.arg3 = value;
    }

    /**
     * Gets the value of the arg4 property.
     * 
     */
    public int getArg4()
    {
        return arg4;
    }

    /**
     * Sets the value of the arg4 property.
     * 
     */
    public void setArg4(int value)
    {
        this.arg4 = value;
    }

    /**
     * Gets the value of the arg5 property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arg5 property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArg5().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getArg5()
    {
        if (arg5 == null)
        {
            arg5 = new ArrayList<String>();
        }
        return this.arg5;
    }

    /**
     * Gets the value of the arg6 property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arg6 property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArg6().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Boolean }
     * 
     * 
     */
    public List<Boolean> getArg6()
    {
        if (arg6 == null)
        {
            arg6 = new ArrayList<Boolean>();
        }
        return this.arg6;
    }

    /**
     * Gets the value of the arg7 property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arg7 property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArg7().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getArg7()
    {
        if (arg7 == null)
        {
            arg7 = new ArrayList<String>();
        }
        return this.arg7;
    }

}
