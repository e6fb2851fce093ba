/*
 * Emits an XML document holding a single code element for the repository object whose id is passed
 * in the parent-context map of the object model. A program gives its code directly. For a
 * container or sub program, the code is read from the nearest ancestor JCR node whose primary type
 * is daltalia:programContent. When the id is missing or empty, or the object is of none of these
 * three types, the document has no elements at all. Repository failures met while reading nodes
 * reach the caller as ProcessingException.
 */
package org.daltalia.odf.program.generators;

import java.io.IOException;
import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Get the code of a Program, the code of this program's sub programs
 */
public class ProgramCodeGenerator extends ServiceableGenerator
{

    /** The Daltalia Object resolver */
    protected DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        // The resolver is fetched once here and reused by every generate call, so service must
        // have run before generate.
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
    }

    public void generate() throws IOException, SAXException, ProcessingException
    {
        // The map is read from the object model under parent-context and must be present, since
        // get is called on it with no null check.
        @SuppressWarnings("unchecked")
        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");

        String contentId = (String) jsParameters.get("id");

        this.contentHandler.startDocument();
        // A null or empty id skips the lookup, leaving a document with no elements between
        // startDocument and endDocument.
        if (StringUtils.isNotEmpty(contentId))
        {
            DaltaliaObject object = _resolver.resolveById(contentId);
            Node parent;
            try
            {
                if(object instanceof Program)
                {
                    XMLUtils.createElement(contentHandler, "code", ((Program)object).getCode());
                }
                
                else if(object instanceof Container)
                {
                    // Parent nodes must be traversed until finding the programContent which makes it possible to get the program's code
                    parent = ((Container)object).getNode().getParent();
                    // The walk starts at the parent of the object's own node and climbs one level
                    // per turn, comparing the type name without regard to case. If no ancestor
                    // matches, JCR getParent on the root node throws ItemNotFoundException, which
                    // is rethrown below as ProcessingException.
                    while(!parent.getPrimaryNodeType().getName().equalsIgnoreCase("daltalia:programContent"))
                    {
                        parent = parent.getParent();
                    }
                    // The code is read from the daltalia:code property of the matching ancestor node
                    // as a string, not through a Java accessor.
                    XMLUtils.createElement(contentHandler, "code", parent.getProperty("daltalia:code").getString());
                }
                
                else if(object instanceof SubProgram)
                {
                    // SubProgram nodes must be traversed until finding the parent programContent which makes it possible to get the program's code
                    parent = ((SubProgram)object).getNode().getParent();
                    while(!parent.getPrimaryNodeType().getName().equalsIgnoreCase("daltalia:programContent"))
                    {
                        parent = parent.getParent();
                    }
                    XMLUtils.createElement(contentHandler, "code", parent.getProperty("daltalia:code").getString());
                }             
           
            }
            catch (ItemNotFoundException e)
            {
                // ItemNotFoundException and AccessDeniedException are subclasses of
                // RepositoryException, so they have to be caught before it. All three are wrapped
                // the same way.
                throw new ProcessingException(e);
            }
            catch (AccessDeniedException e)
            {
                throw new ProcessingException(e);
            }
            catch (RepositoryException e)
            {
                throw new ProcessingException(e);
            }
        }
        // endDocument is reached on every path that does not throw, including the empty-id and
        // unmatched-type cases.
        this.contentHandler.endDocument();
    }
}
