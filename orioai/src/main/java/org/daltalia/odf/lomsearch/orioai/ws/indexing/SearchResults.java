/*
 * JAXB bean for one page of search results: the best score, the total hit count and the hits on
 * this page. ORIOAISearch iterates the hits and writes the count as its total element.
 */
package org.daltalia.odf.lomsearch.orioai.ws.indexing;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchResults", propOrder =
{
    "maxScore",
    "numberOfResults",
    "results"
})
public class SearchResults
{
    // A boxed Float, so it is null when the response omits it.
    protected Float maxScore;
    // Total matches for the query, not the size of results; a primitive long, so it reads 0 if
    // absent.
    protected long numberOfResults;
    // A nillable list, so the XML may carry explicit nil entries for results.
    @XmlElement(nillable = true)
    protected List<IndexRecord> results;

    /**
     * Gets the value of the maxScore property.
     * 
     * @return
     *     possible object is {@link Float }
     *     
     */
    public Float getMaxScore()
    {
        return maxScore;
    }

    /**
     * Sets the value of the maxScore property.
     * 
     * @param value
     *     allowed object is {@link Float }
     *     
     */
    public void setMaxScore(Float value)
    {
        this.maxScore = value;
    }

    /**
     * Gets the value of the numberOfResults property.
     * 
     */
    public long getNumberOfResults()
    {
        return numberOfResults;
    }

    /**
     * Sets the value of the numberOfResults property.
     * 
     */
    public void setNumberOfResults(long value)
    {
        this.numberOfResults = value;
    }

    /**
     * Gets the value of the results property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the results property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getResults().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link IndexRecord }
     * 
     * 
     */
    public List<IndexRecord> getResults()
    {
        // The getter creates the list when it is missing, so callers can loop over it without a
        // null check.
        if (results == null)
        {
            results = new ArrayList<IndexRecord>();
        }
        return this.results;
    }
}
