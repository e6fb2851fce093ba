/*
 * Replacement of the ORI-OAI indexing web service, which cannot be had here. It implements the
 * generated service interface over LOM records read from an XML data file
 * (<records><record id="..."><field name="...">value</field>...</record></records>), indexed with
 * Lucene: the query and the filter are parsed by Lucene's query parser, the begin/end window (from
 * 1, both included), the sort attributes and the output fields are honoured.
 */
package org.daltalia.stubs.orioai;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.daltalia.odf.lomsearch.orioai.ws.indexing.ISSearchException;
import org.daltalia.odf.lomsearch.orioai.ws.indexing.ISSearchException_Exception;
import org.daltalia.odf.lomsearch.orioai.ws.indexing.IndexRecord;
import org.daltalia.odf.lomsearch.orioai.ws.indexing.OriOaiIndexingServiceInterface;
import org.daltalia.odf.lomsearch.orioai.ws.indexing.SearchResults;
import org.daltalia.odf.lomsearch.orioai.ws.indexing.StringObjectList;
import org.daltalia.odf.lomsearch.orioai.ws.indexing.StringObjectListType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The indexing service over the records of a data file.
 */
@WebService(serviceName = "OriOaiIndexingServiceService", portName = "OriOaiIndexingServicePort", targetNamespace = "http://indexing.orioai.org/",
            endpointInterface = "org.daltalia.odf.lomsearch.orioai.ws.indexing.OriOaiIndexingServiceInterface")
public class IndexingService implements OriOaiIndexingServiceInterface
{
    private static final String ID_FIELD = "id";

    private final Analyzer _analyzer = new StandardAnalyzer(Version.LUCENE_36);
    private final IndexSearcher _searcher;

    /**
     * Index the records of a data file.
     * @param records the XML data file
     * @throws Exception if the file cannot be read
     */
    public IndexingService(File records) throws Exception
    {
        RAMDirectory directory = new RAMDirectory();
        try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, _analyzer)))
        {
            NodeList recordNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(records).getElementsByTagName("record");
            for (int i = 0; i < recordNodes.getLength(); i++)
            {
                Element record = (Element) recordNodes.item(i);
                Document document = new Document();
                document.add(new Field(ID_FIELD, record.getAttribute("id"), Field.Store.YES, Field.Index.NOT_ANALYZED));
                NodeList fields = record.getElementsByTagName("field");
                for (int j = 0; j < fields.getLength(); j++)
                {
                    Element field = (Element) fields.item(j);
                    String name = field.getAttribute("name");
                    // Sort fields are kept whole, the others are searched word by word
                    Field.Index index = name.contains("_sort") ? Field.Index.NOT_ANALYZED : Field.Index.ANALYZED;
                    document.add(new Field(name, field.getTextContent().trim(), Field.Store.YES, index));
                }
                writer.addDocument(document);
            }
        }
        _searcher = new IndexSearcher(IndexReader.open(directory));
    }

    @Override
    public SearchResults searchFromAttributes2(String query, String filter, List<String> fields, int begin, int end, List<String> sortAttributes,
                                               List<Boolean> sortAscending, List<String> outputFields) throws ISSearchException_Exception
    {
        try
        {
            QueryParser parser = new QueryParser(Version.LUCENE_36, ID_FIELD, _analyzer);
            parser.setAllowLeadingWildcard(true);
            Query luceneQuery = query == null || query.isBlank() ? new MatchAllDocsQuery() : parser.parse(query);
            QueryWrapperFilter luceneFilter = filter == null || filter.isBlank() ? null : new QueryWrapperFilter(parser.parse(filter));

            SortField[] sortFields = new SortField[sortAttributes.size() + 1];
            for (int i = 0; i < sortAttributes.size(); i++)
            {
                boolean ascending = i >= sortAscending.size() || sortAscending.get(i);
                String name = sortAttributes.get(i);
                // The score sorts from the highest by nature, the fields from the lowest
                sortFields[i] = "score".equals(name) ? new SortField(null, SortField.SCORE, ascending) : new SortField(name, SortField.STRING, !ascending);
            }
            sortFields[sortAttributes.size()] = SortField.FIELD_DOC;

            int first = Math.max(begin, 1) - 1;
            int count = Math.max(end, first);
            TopFieldDocs hits = _searcher.search(luceneQuery, luceneFilter, Math.max(count, 1), new Sort(sortFields));

            SearchResults results = new SearchResults();
            results.setNumberOfResults(hits.totalHits);
            for (int i = first; i < Math.min(count, hits.scoreDocs.length); i++)
            {
                results.getResults().add(_toRecord(_searcher.doc(hits.scoreDocs[i].doc), outputFields));
            }
            return results;
        }
        catch (ParseException e)
        {
            throw new ISSearchException_Exception("Unable to parse the query: " + e.getMessage(), new ISSearchException(), e);
        }
        catch (IOException e)
        {
            throw new ISSearchException_Exception("Unable to search the index: " + e.getMessage(), new ISSearchException(), e);
        }
    }

    private IndexRecord _toRecord(Document document, List<String> outputFields)
    {
        StringObjectListType.Objects objects = new StringObjectListType.Objects();
        for (String name : outputFields)
        {
            String[] values = document.getValues(name);
            if (values.length > 0)
            {
                StringObjectList attribute = new StringObjectList();
                attribute.setId(name);
                attribute.getObject().addAll(List.of(values));
                objects.getObjectList().add(attribute);
            }
        }
        StringObjectListType attributes = new StringObjectListType();
        attributes.setObjects(objects);

        IndexRecord record = new IndexRecord();
        record.setId(document.get(ID_FIELD));
        record.setAttributesValues(attributes);
        return record;
    }
}
