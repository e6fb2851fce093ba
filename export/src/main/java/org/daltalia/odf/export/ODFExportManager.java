/*
 * Exports the ODF contents of the repository, content type by content type: each content is
 * written as one XML document (the JCR system view of its node, with every metadata, single,
 * multiple and composite, and without the contents that it holds) in a folder of its type under
 * the export folder (setting "odf.export.folder", else "odf-export" in the home folder). The state
 * and the count of each type are kept for the state action.
 */
package org.daltalia.odf.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.commons.io.FileUtils;
import org.daltalia.cms.repository.ContentQueryHelper;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.runtime.config.Config;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Exports the ODF contents.
 */
public class ODFExportManager implements Serviceable, Configurable, ThreadSafe, Component
{
    /** The Avalon role */
    public static final String ROLE = ODFExportManager.class.getName();

    private DaltaliaObjectResolver _resolver;
    private final List<String> _contentTypes = new ArrayList<>();
    private volatile String _state = "not-started";
    private volatile Map<String, Map<String, Object>> _contentTypeInfo;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        for (Configuration contentType : configuration.getChildren("content-type"))
        {
            _contentTypes.add(contentType.getValue());
        }
    }

    /**
     * Export the contents of every ODF content type.
     * @throws Exception if a content cannot be written
     */
    public void export() throws Exception
    {
        String folderSetting = Config.getInstance().getValueAsString("odf.export.folder");
        File folder = folderSetting != null ? new File(folderSetting) : new File(Config.getHomeDirectory(), "odf-export");
        Map<String, Map<String, Object>> contentTypeInfo = new LinkedHashMap<>();
        _contentTypeInfo = contentTypeInfo;
        SAXTransformerFactory transformerFactory = (SAXTransformerFactory) TransformerFactory.newInstance();
        try
        {
            for (String contentType : _contentTypes)
            {
                _state = "exporting " + contentType;
                File typeFolder = new File(folder, contentType);
                FileUtils.deleteDirectory(typeFolder);
                FileUtils.forceMkdir(typeFolder);
                int count = 0;
                for (DefaultContent content : _resolver.<DefaultContent>query(ContentQueryHelper.getContentXPathQuery(new ContentTypeExpression(Expression.Operator.EQ, contentType))))
                {
                    try (OutputStream out = new FileOutputStream(new File(typeFolder, content.getId() + ".xml")))
                    {
                        TransformerHandler handler = transformerFactory.newTransformerHandler();
                        handler.setResult(new StreamResult(out));
                        _resolver.getSession().exportSystemView(content.getNode().getPath(), new WithoutChildContentsFilter(content, handler), true, false);
                    }
                    count++;
                }
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("contentType", contentType);
                info.put("count", count);
                info.put("folder", typeFolder.getPath());
                contentTypeInfo.put(contentType, info);
            }
            _state = "done";
        }
        catch (Exception e)
        {
            _state = "failed";
            throw e;
        }
    }

    /**
     * Tell where the export stands.
     * @return "not-started", "exporting TYPE", "done" or "failed"
     */
    public String getState()
    {
        return _state;
    }

    /**
     * Tell what was exported of each content type.
     * @return by content type: its id, the count of contents and the folder, or null before any export
     */
    public Map<String, Map<String, Object>> getContentTypeInfo()
    {
        return _contentTypeInfo;
    }

    /**
     * Passes on the system view of a content without the nodes of the contents below it, which are
     * exported in files of their own.
     */
    private static class WithoutChildContentsFilter extends XMLFilterImpl
    {
        private final Set<String> _childContentNames = new HashSet<>();
        private int _depth;
        private boolean _skipping;

        WithoutChildContentsFilter(DefaultContent content, TransformerHandler handler)
        {
            for (DaltaliaObject child : content.getChildren())
            {
                _childContentNames.add(child.getName());
            }
            setContentHandler(handler);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
        {
            _depth++;
            // The nodes right below the content's own are its composite metadata and its child contents
            if (_depth == 2 && "node".equals(localName) && _childContentNames.contains(atts.getValue(uri, "name")))
            {
                _skipping = true;
            }
            if (!_skipping)
            {
                super.startElement(uri, localName, qName, atts);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (!_skipping)
            {
                super.endElement(uri, localName, qName);
            }
            else if (_depth == 2)
            {
                _skipping = false;
            }
            _depth--;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            if (!_skipping)
            {
                super.characters(ch, start, length);
            }
        }
    }
}
