/*
 * Builds a boosted full-text query from the request's metadata parameters and sends it, with a
 * fixed LOM namespace filter, a paging window and sort order, to the ORI-OAI indexing web service.
 * It then writes a SAX document: a records root element, one record element per hit and a total
 * count. generate reads the server configuration into instance fields before it calls _saxRecord,
 * which needs the read URL parts to build each record's link. _getSearchQuery and getValue both
 * iterate SUFFIX_WEIGHTS, so the same language suffixes drive how the query is boosted and which
 * language variant of a field is shown.
 */
package org.daltalia.odf.lomsearch.orioai;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.daltalia.odf.lomsearch.orioai.indexing.OriOaiIndexingServiceService;
import org.daltalia.odf.lomsearch.orioai.ws.indexing.ISSearchException_Exception;
import org.daltalia.odf.lomsearch.orioai.ws.indexing.IndexRecord;
import org.daltalia.odf.lomsearch.orioai.ws.indexing.OriOaiIndexingServiceInterface;
import org.daltalia.odf.lomsearch.orioai.ws.indexing.SearchResults;
import org.daltalia.odf.lomsearch.orioai.ws.indexing.StringObjectList;
import org.daltalia.runtime.config.Config;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Generate based on the request parameter and a call to the ORI-OAI
 * server. The result is an xml list of the result.
 */
public class ORIOAISearch extends ServiceableGenerator
{
    /**
     * Qualified name of the service inside the WSDL; it must match the name and namespace declared
     * on OriOaiIndexingServiceService for the service lookup to succeed.
     */
    private static final QName SERVICE_NAME = new QName("http://indexing.orioai.org/", "OriOaiIndexingServiceService");

    /**
     * Sent as the filter argument on every search, so only records in the LOM namespace are
     * returned whatever the user typed.
     */
    private static final String FILTER_REQUEST = "(md-ori-oai-namespace:(\"http://ltsc.ieee.org/xsd/LOM\"))";

    // Weights on the different language-based fields of the LOM
    private static final Map<String, String> SUFFIX_WEIGHTS = new LinkedHashMap<>();

    // Attributes that can be used to sort
    private static final List<String> SORT_ATTRIBUTES = new ArrayList<>();

    // State of each attribute that can be used to sort
    private static final List<Boolean> SORT_ASCENDING = new ArrayList<>();

    // Fields returned by the service "search"
    private static final List<String> RESULT_FIELDS = new ArrayList<>();

    /**
     * Default window used when the request has no start or limit parameter: begin at offset 0 and
     * fetch 20 records.
     */
    private static final int BEGIN = 0;
    private static final int END = 20;

    /**
     * Fills the shared lookup tables once per class load; they are never modified afterwards.
     * SORT_ASCENDING is matched to SORT_ATTRIBUTES by index, so both lists must keep the same
     * length and order.
     */
    static
    {
        // Boost factors are kept as strings because they are pasted straight after a caret in the
        // query text; the empty suffix stands for the field name with no language part.
        SUFFIX_WEIGHTS.put("_fr", "1.0");
        SUFFIX_WEIGHTS.put("_en", "0.8");
        SUFFIX_WEIGHTS.put("", "0.2");

        SORT_ATTRIBUTES.add("score");
        SORT_ATTRIBUTES.add("date_publication_sort");
        SORT_ATTRIBUTES.add("title_sort_fr");
        SORT_ATTRIBUTES.add("author_sort.name");

        SORT_ASCENDING.add(Boolean.TRUE);
        SORT_ASCENDING.add(Boolean.TRUE);
        SORT_ASCENDING.add(Boolean.TRUE);
        SORT_ASCENDING.add(Boolean.TRUE);

        RESULT_FIELDS.add("lom.general.title_fr");
        RESULT_FIELDS.add("lom.general.title_en");
        RESULT_FIELDS.add("lom.general.title");
        RESULT_FIELDS.add("lom.lifeCycle.contribute.author.name");
        RESULT_FIELDS.add("lom.general.description_fr");
        RESULT_FIELDS.add("lom.general.description_en");
        RESULT_FIELDS.add("lom.general.description");
    }

    // URL of the search service of the ORI-OAI server
    private String _wsdlURL;
    // URL of the read service of the ORI-OAI server
    private String _readURL;

    // Read service that returns raw XML data
    private String _readServiceXML;

    /**
     * Each call overwrites the URL fields from configuration, so _saxRecord sees the values for
     * the current request. Only a malformed URL and a search fault are caught. Both are logged and
     * still produce a well-formed records element, but with no total element.
     */
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);

        // A non-numeric start or limit makes Integer.valueOf throw NumberFormatException before
        // any output is written.
        Integer begin = request.getParameter("start") == null ? BEGIN : Integer.valueOf(request.getParameter("start"));
        // end is an offset past begin, not a count; start=20 and limit=10 give begin 20 and end
        // 30.
        Integer end = begin + (request.getParameter("limit") == null ? END : Integer.valueOf(request.getParameter("limit")));

        String server = Config.getInstance().getValueAsString("lomsearch.ori-oai.server");
        String searchService = Config.getInstance().getValueAsString("lomsearch.ori-oai.service.search");
        String readService = Config.getInstance().getValueAsString("lomsearch.ori-oai.service.read");

        // Server and service paths are concatenated with no separator added, so the configured
        // values must already supply the slash between them.
        _wsdlURL = server + searchService;
        _readURL = server + readService;

        _readServiceXML = Config.getInstance().getValueAsString("lomsearch.ori-oai.service.read.xml");

        // The query is built before the document starts, so a bad parameter fails before any SAX
        // event has been sent.
        String query = _getSearchQuery(request);

        contentHandler.startDocument();
        XMLUtils.startElement(contentHandler, "records");

        try
        {
            // A new service client and port are created on every request; nothing is cached
            // between calls.
            URL wsdlURL = new URL(_wsdlURL);
            OriOaiIndexingServiceService service = new OriOaiIndexingServiceService(wsdlURL, SERVICE_NAME);
            OriOaiIndexingServiceInterface orioaiInterface = service.getOriOaiIndexingServicePort();
            // The service is called with begin + 1, so the offsets above become 21 and 30 for
            // start=20, limit=10. RESULT_FIELDS is passed both as the fields list and as the
            // output fields.
            SearchResults resp = orioaiInterface.searchFromAttributes2(query, FILTER_REQUEST, RESULT_FIELDS, begin + 1, end, SORT_ATTRIBUTES, SORT_ASCENDING, RESULT_FIELDS);

            // getResults never returns null, so an empty hit list just produces no record
            // elements.
            List<IndexRecord> records = resp.getResults();

            // Generate SAX output for records
            for (IndexRecord record : records)
            {
                _saxRecord(record);
            }

            // The total is the service's full hit count, not the number of records in this page,
            // so a client can page through it with start and limit.
            XMLUtils.createElement(contentHandler, "total", String.valueOf(resp.getNumberOfResults()));
        }
        catch (MalformedURLException e)
        {
            getLogger().error("Malformed URL", e);
        }
        catch (ISSearchException_Exception e)
        {
            getLogger().error("Error while searching into ORI-OAI directory", e);
        }

        // Runs after both the success path and the caught errors, keeping the SAX document
        // balanced.
        XMLUtils.endElement(contentHandler, "records");
        contentHandler.endDocument();
    }

    /**
     * Generate SAX output for one document found by ORI-OAI API.
     * @param record The document to show
     * @throws SAXException if there is a problem while writing XML.
     */
    protected void _saxRecord(IndexRecord record) throws SAXException
    {
        // The record id becomes an attribute here and is reused below to build the read URL.
        AttributesImpl attrs = new AttributesImpl();

        attrs.addCDATAAttribute("id", record.getId());

        XMLUtils.startElement(contentHandler, "record", attrs);

        // Assumes attributesValues and its objects wrapper are present; neither accessor creates a
        // default.
        List<StringObjectList> list = record.getAttributesValues().getObjects().getObjectList();

        Map<String, String> attributes = new HashMap<>();

        // Only the first value of each attribute is kept. An attribute with no values is skipped,
        // and a repeated id overwrites the earlier entry.
        for (StringObjectList stringObjectList : list)
        {
            if (stringObjectList.getObject().size() > 0)
            {
                attributes.put(stringObjectList.getId(), stringObjectList.getObject().get(0).toString());
            }
        }

        // Title and description look up their language-suffixed variants; the author name is read
        // only under its exact field name.
        XMLUtils.createElement(contentHandler, "title", getValue(attributes, "lom.general.title", Boolean.TRUE));
        XMLUtils.createElement(contentHandler, "description", getValue(attributes, "lom.general.description", Boolean.TRUE));
        XMLUtils.createElement(contentHandler, "author", getValue(attributes, "lom.lifeCycle.contribute.author.name", Boolean.FALSE));
        // Link is read URL, then record id, then the raw-XML suffix, joined with nothing in
        // between.
        XMLUtils.createElement(contentHandler, "url", _readURL + record.getId() + _readServiceXML);

        XMLUtils.endElement(contentHandler, "record");
    }

    /**
     * Take the request parameters and build the query from it. If several
     * criteria are set, all are considered.
     * 
     * @param request
     *            The http request.
     * @return The complete query for the service, based on the request
     *         parameters.
     */
    protected String _getSearchQuery(Request request)
    {
        // Each non-blank criterion adds one parenthesised clause, and clauses are joined with AND.
        // If no criterion is set, the empty string is returned and sent as the query.
        StringBuilder sb = new StringBuilder();

        String author = request.getParameter("metadata-string-wd-author");
        if (StringUtils.isNotBlank(author))
        {
            // Wildcards on both sides make this a substring match on the escaped author text, with
            // boost 1.0.
            sb.append("(lom.lifeCycle.contribute.author.name:*" + _escapeQueryText(author) + "*)^1.0");
        }

        String title = request.getParameter("metadata-string-wd-title");
        if (StringUtils.isNotBlank(title))
        {
            // An AND is added only when an earlier clause exists, so the query never starts with a
            // dangling operator.
            if (sb.length() > 0)
            {
                sb.append(" AND ");
            }

            sb.append("(");

            // Produces one OR-ed term per suffix. For title "algebra" the group holds terms such
            // as (lom.general.title_fr:*algebra*)^1.0 and (lom.general.title:*algebra*)^0.2, in
            // order of the weights.
            for (String suffix : SUFFIX_WEIGHTS.keySet())
            {
                sb.append("(lom.general.title" + suffix + ":*" + _escapeQueryText(title) + "*)^" + SUFFIX_WEIGHTS.get(suffix) + " OR ");
            }

            // Removes the four characters of the trailing " OR " left by the last loop pass before
            // the group is closed.
            sb.delete(sb.length() - 4, sb.length());
            sb.append(")");
        }

        String description = request.getParameter("metadata-string-wd-description");
        if (StringUtils.isNotBlank(description))
        {
            if (sb.length() > 0)
            {
                sb.append(" AND ");
            }

            sb.append("(");

            for (String suffix : SUFFIX_WEIGHTS.keySet())
            {
                sb.append("(lom.general.description" + suffix + ":*" + _escapeQueryText(description) + "*)^" + SUFFIX_WEIGHTS.get(suffix) + " OR ");
            }

            sb.delete(sb.length() - 4, sb.length());
            sb.append(")");
        }

        String keywords = request.getParameter("metadata-string-wd-keywords");
        if (StringUtils.isNotBlank(keywords))
        {
            if (sb.length() > 0)
            {
                sb.append(" AND ");
            }

            sb.append("(");

            for (String suffix : SUFFIX_WEIGHTS.keySet())
            {
                sb.append("(lom.general.keyword" + suffix + ":*" + _escapeQueryText(keywords) + "*)^" + SUFFIX_WEIGHTS.get(suffix) + " OR ");
            }

            sb.delete(sb.length() - 4, sb.length());
            sb.append(")");
        }

        // The language is matched exactly, with no wildcards and no per-language variants.
        String lang = request.getParameter("metadata-string-wd-language");
        if (StringUtils.isNotBlank(lang))
        {
            if (sb.length() > 0)
            {
                sb.append(" AND ");
            }

            sb.append("(lom.general.language:" + _escapeQueryText(lang) + ")^1.0");
        }

        return sb.toString();
    }

    /**
     * Puts a backslash before every query-syntax character listed below and copies all other
     * characters unchanged; "C++" becomes "C\+\+". A null value throws, but every caller has
     * already checked that the text is not blank.
     */
    private static String _escapeQueryText(String value)
    {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // The backslash itself is in the set, so a user's backslash is doubled rather than
            // escaping the next character.
            if ("\\+-!():^[]\"{}~*?|&/".indexOf(c) >= 0)
            {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * When language is true, it tries name plus each suffix in SUFFIX_WEIGHTS key order and
     * returns the first one present. The empty suffix lets the plain field name match as well.
     * That order is the order of the weights, from the highest.
     */
    private String getValue(Map<String, String> attributes, String name, Boolean language)
    {
        String value = null;

        if (language)
        {
            for (String suffix : SUFFIX_WEIGHTS.keySet())
            {
                value = attributes.get(name + suffix);
                if (value != null)
                {
                    break;
                }
            }
        }
        else
        {
            value = attributes.get(name);
        }

        // A missing field gives an empty string, so the caller always emits its element, possibly
        // empty.
        return value == null ? "" : value;
    }
}
