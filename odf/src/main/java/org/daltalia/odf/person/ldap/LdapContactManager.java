/*
 * Reads person entries from an LDAP directory and returns them as LdapEntity objects or writes
 * them as SAX "user" elements, flagging each login that already has a person content in the
 * repository. configure maps configuration names to LDAP attribute names and turns each empty
 * optional one into null, so later code only tests for null. Paged listing goes from toSAX to
 * _toSAXInternal, which opens a sorted search, and then to _sax, which skips, collects and may
 * call _toSAXInternal again with a larger limit when entries without a login leave the page short.
 * The resolver set by service must be present before any SAX output, because _entryToSAX queries
 * it for every entry.
 */
package org.daltalia.odf.person.ldap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.SortControl;

import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.odf.person.ContactManager;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.query.QueryHelper;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.daltalia.runtime.plugins.core.util.ldap.AbstractLDAPConnector;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Manager of the persons, retrieving them from LDAP.<br>
 * <br>
 * Persons are read by pages and can be filtered by a pattern.
 */
public class LdapContactManager extends AbstractLDAPConnector implements ContactManager, Serviceable, ThreadSafe, Component
{

    /** The relative DN under which persons are searched */
    protected String _relativeDN;

    /** The LDAP filter of object class */
    protected String _objectFilter;

    /** The LDAP searching scope for persons */
    protected int _searchScope;

    /** The user identifier attribute */
    protected String _loginAttribute;

    /** The user title */
    protected String _titleAttribute;

    /** The user role */
    protected String _roleAttribute;

    /** The user first name */
    protected String _firstnameAttribute;

    /** The user last name */
    protected String _lastnameAttribute;

    /** The user e-mail */
    protected String _emailAttribute;

    /** Indicates if the e-mail is mandatory */
    protected boolean _emailIsMandatory;

    /** The user phone */
    protected String _phoneAttribute;

    /** The user fax */
    protected String _faxAttribute;

    /** The web link label */
    protected String _webLinkLabelAttribute;

    /** The web link */
    protected String _webLinkAttribute;

    /** The user professional address */
    protected String _addressAttribute;

    /** The user professional street */
    protected String _streetAttribute;

    /** The user professional zip code*/
    protected String _zipCodeAttribute;

    /** The user professional town*/
    protected String _townAttribute;

    /** The user attributes */
    protected String[] _attrsList;

    /**
     * Repository resolver looked up in service; _entryToSAX queries it to decide whether a login
     * has already been imported.
     */
    protected DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // Must run before toSAX or saxPerson, since every entry they write goes through
        // _entryToSAX and this resolver.
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    /**
     * Reads the attribute names after the parent configuration. Login, last name and e-mail are
     * kept as given. Every other attribute configured empty becomes null, which _setAttributes,
     * _getAttributes and _entryToSAX read as an unused attribute.
     */
    public void configure(Configuration configuration) throws ConfigurationException
    {
        super.configure(configuration);

        // Collects the configured attribute names other than the login, in configuration order, to
        // build _attrsList at the end.
        List<String> attrsList = new ArrayList<String>();

        _relativeDN = _getConfigParameter(configuration, "RelativeDN");

        _objectFilter = _getFilter(configuration, "Filter");

        _searchScope = _getSearchScope(configuration, "SearchScope");

        _loginAttribute = _getConfigParameter(configuration, "Login");

        _firstnameAttribute = _getConfigParameter(configuration, "GivenName");
        // The first name is optional: when it is null, the pattern filter, the returned attributes
        // and the XML output all leave it out.
        if (StringUtils.isNotEmpty(_firstnameAttribute))
        {
            attrsList.add(_firstnameAttribute);
        }
        else
        {
            _firstnameAttribute = null;
        }

        _lastnameAttribute = _getConfigParameter(configuration, "LastName");
        attrsList.add(_lastnameAttribute);

        _emailAttribute = _getConfigParameter(configuration, "Email");
        attrsList.add(_emailAttribute);
        // Read from the mandatory attribute of the Email child element, false when that attribute
        // is absent.
        _emailIsMandatory = configuration.getChild("Email").getAttributeAsBoolean("mandatory", false);
                
        _phoneAttribute = _getConfigParameter(configuration, "Phone");
        if (StringUtils.isEmpty(_phoneAttribute))
        {
            _phoneAttribute = null;
        }
        else
        {
            attrsList.add(_phoneAttribute);
        }

        _faxAttribute = _getConfigParameter(configuration, "Fax");
        if (StringUtils.isEmpty(_faxAttribute))
        {
            _faxAttribute = null;
        }
        else
        {
            attrsList.add(_faxAttribute);
        }

        _streetAttribute = _getConfigParameter(configuration, "Street");
        if (StringUtils.isEmpty(_streetAttribute))
        {
            _streetAttribute = null;
        }
        else
        {
            attrsList.add(_streetAttribute);
        }

        _addressAttribute = _getConfigParameter(configuration, "Address");
        if (StringUtils.isEmpty(_addressAttribute))
        {
            _addressAttribute = null;
        }
        else
        {
            attrsList.add(_addressAttribute);
        }

        _zipCodeAttribute = _getConfigParameter(configuration, "ZipCode");
        if (StringUtils.isEmpty(_zipCodeAttribute))
        {
            _zipCodeAttribute = null;
        }
        else
        {
            attrsList.add(_zipCodeAttribute);
        }

        _townAttribute = _getConfigParameter(configuration, "Town");
        if (StringUtils.isEmpty(_townAttribute))
        {
            _townAttribute = null;
        }
        else
        {
            attrsList.add(_townAttribute);
        }

        _webLinkLabelAttribute = _getConfigParameter(configuration, "WebLinkLabel");
        if (StringUtils.isEmpty(_webLinkLabelAttribute))
        {
            _webLinkLabelAttribute = null;
        }
        else
        {
            attrsList.add(_webLinkLabelAttribute);
        }

        _webLinkAttribute = _getConfigParameter(configuration, "WebLink");
        if (StringUtils.isEmpty(_webLinkAttribute))
        {
            _webLinkAttribute = null;
        }
        else
        {
            attrsList.add(_webLinkAttribute);
        }

        _titleAttribute = _getConfigParameter(configuration, "Title");
        if (StringUtils.isEmpty(_titleAttribute))
        {
            _titleAttribute = null;
        }
        else
        {
            attrsList.add(_titleAttribute);
        }

        _roleAttribute = _getConfigParameter(configuration, "Role");
        if (StringUtils.isEmpty(_roleAttribute))
        {
            _roleAttribute = null;
        }
        else
        {
            attrsList.add(_roleAttribute);
        }
        _attrsList = attrsList.toArray(new String[attrsList.size()]);
    }

    /**
     * Retrieves the persons list in XML
     * The parameters used are :
     *  - hide : if true, existing persons must not be returned
     *  - pattern : a string which must be part of the candidates
     * @param handler the handler to write to
     * @param count number of items to get. 0 -> Returns no entity. -1 -> Returns all entities
     * @param offset the offset in the list
     * @param parameters the parameters to filter data
     * @throws SAXException if an error occurs
     */
    public void toSAX(ContentHandler handler, int count, int offset, Map parameters) throws SAXException
    {
        // An empty pattern is treated like no pattern, so the search uses the object filter alone.
        String pattern = (String) parameters.get("pattern");
        if (pattern != null && pattern.length() == 0)
        {
            pattern = null;
        }
        // Only the exact string "true" hides persons already imported; any other value, or none,
        // keeps them.
        boolean hideExisting = "true".equals(parameters.get("hide"));

        XMLUtils.startElement(handler, "users");
        // A count of 0 writes an empty users element without contacting the directory.
        if (count != 0)
        {
            Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
            // A negative offset is read as 0, and the first search starts with no allowance for
            // entries that lack a login.
            int currentOffset = _toSAXInternal(handler, entries, count, offset >= 0 ? offset : 0, pattern, 0, hideExisting);

            // The total is written only when all entries were requested, or when the search failed
            // and returned -1; a bounded page gets no total.
            if (count == -1 || currentOffset == -1)
            {
                XMLUtils.createElement(handler, "total", String.valueOf(currentOffset));
            }
        }
        XMLUtils.endElement(handler, "users");
    }

    /**
     * Looks up one person by login with all attributes returned. Gives null when nothing matches,
     * when the entry has no login attribute, when several entries match, or when the directory
     * call fails.
     */
    public LdapEntity getPerson(String login)
    {
        LdapEntity person = null;
        DirContext ctx = null;
        NamingEnumeration results = null;

        try
        {
            ctx = new InitialDirContext(_getContextEnv());
            // The login goes in through the {0} filter argument rather than into the string, so
            // JNDI escapes any filter special characters it contains.
            String searchFilter = "(&" + _objectFilter + "(" + _loginAttribute + "={0}))";
            Object[] searchArguments = new Object[]{login};
            results = ctx.search(_relativeDN, searchFilter, searchArguments, _getSearchConstraint(true, 0));
            if (results.hasMoreElements())
            {
                Map<String, Object> attrs = _getAttributes((SearchResult) results.nextElement());
                if (attrs != null)
                {
                    person = new LdapEntity();
                    person.setLogin((String) attrs.get(_loginAttribute));
                    _setAttributes(person, attrs);
                }
            }
            // A second result means the login is not unique, so the first match is dropped instead
            // of returned.
            if (results.hasMoreElements())
            {
                person = null;
                getLogger().error("Multiple matches for attribute '" + _loginAttribute + "' and value = '" + login + "'");
            }
        }
        catch (IllegalArgumentException e)
        {
            getLogger().error("Error missing at least one attribute or attribute value", e);
        }
        catch (NamingException e)
        {
            getLogger().error("Error communication with ldap server", e);
        }
        finally
        {
            // Runs on every path, errors included, to release the context and the enumeration.
            _cleanup(ctx, results);
        }

        return person;
    }

    /**
     * Copies each configured attribute from the map into the entity. Attributes left null by
     * configure are skipped, so those entity fields keep the defaults set in LdapEntity. Values
     * missing from the entry arrive from _getAttributes as empty strings.
     */
    private void _setAttributes(LdapEntity person, Map<String, Object> attrs)
    {
        if (_firstnameAttribute != null)
        {
            person.setFirstName((String) attrs.get(_firstnameAttribute));
        }

        if (_lastnameAttribute != null)
        {
            person.setLastName((String) attrs.get(_lastnameAttribute));
        }
        if (_emailAttribute != null)
        {
            person.setMail((String) attrs.get(_emailAttribute));
        }
        if (_phoneAttribute != null)
        {
            person.setPhone((String) attrs.get(_phoneAttribute));
        }
        if (_faxAttribute != null)
        {
            person.setFax((String) attrs.get(_faxAttribute));
        }
        if (_streetAttribute != null)
        {
            person.setStreet((String) attrs.get(_streetAttribute));
        }
        if (_addressAttribute != null)
        {
            person.setAddress((String) attrs.get(_addressAttribute));
        }
        if (_zipCodeAttribute != null)
        {
            person.setZipCode((String) attrs.get(_zipCodeAttribute));
        }
        if (_townAttribute != null)
        {
            person.setTown((String) attrs.get(_townAttribute));
        }
        if (_webLinkLabelAttribute != null)
        {
            person.setWebLinkLabel((String) attrs.get(_webLinkLabelAttribute));
        }
        if (_webLinkAttribute != null)
        {
            person.setWebLink((String) attrs.get(_webLinkAttribute));
        }
        if (_titleAttribute != null)
        {
            person.setTitle((String) attrs.get(_titleAttribute));
        }
        if (_roleAttribute != null)
        {
            person.setRole((String) attrs.get(_roleAttribute));
        }
    }

    /**
     * Lists every entry that matches the object filter, with no count limit and no sort, and skips
     * entries without a login. _getSearchConstraint(false, 0) asks only for login, first name,
     * last name and e-mail, so the other fields of each entity are set to empty strings. On a
     * directory error the entities read so far are returned.
     */
    public Collection<LdapEntity> getPersons()
    {
        List<LdapEntity> users = new ArrayList<LdapEntity>();
        DirContext ctx = null;
        NamingEnumeration results = null;

        try
        {
            ctx = new InitialDirContext(_getContextEnv());
            results = ctx.search(_relativeDN, _objectFilter, _getSearchConstraint(false, 0));
            while (results.hasMoreElements())
            {
                Map<String, Object> attrs = _getAttributes((SearchResult) results.nextElement());
                if (attrs != null)
                {
                    LdapEntity user = new LdapEntity();
                    user.setLogin((String) attrs.get(_loginAttribute));
                    _setAttributes(user, attrs);
                    users.add(user);
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            getLogger().error("Error missing at least one attribute or attribute value", e);
        }
        catch (NamingException e)
        {
            getLogger().error("Error communication with ldap server", e);
        }
        finally
        {
            _cleanup(ctx, results);
        }
        return users;
    }

    /**
     * Runs one sorted search and passes the results to _sax, which may call back here with a
     * larger possibleErrors. The count limit is count + offset + possibleErrors, which is enough
     * results to fill the page even if that many entries lack a login. A count of -1 passes 0,
     * meaning no limit. Returns the number of collected entries, or -1 after logging a directory
     * error or an entry whose values can't be read.
     */
    protected int _toSAXInternal(ContentHandler contentHandler, Map<String, Map<String, Object>> entries, int count,
        int offset, String pattern, int possibleErrors, boolean hideExisting) throws SAXException
    {

        LdapContext ctx = null;
        NamingEnumeration results = null;
        try
        {
            ctx = new InitialLdapContext(_getContextEnv(), null);
            // Sort controls are set before the search so that repeated searches return entries in
            // the same order, which skipping by offset depends on.
            ctx.setRequestControls(_getSortControls());

            Map filter = _getPatternFilter(pattern);

            results = ctx.search(_relativeDN, (String) filter.get("filter"), (Object[]) filter.get("params"),
                _getSearchConstraint(false, count == -1 ? 0 : count + offset + possibleErrors));

            return _sax(contentHandler, entries, count, offset, pattern, results, possibleErrors, hideExisting);

        }
        catch (IllegalArgumentException e)
        {
            getLogger().error("Error missing at least one attribute or value", e);
            return -1;
        }
        catch (NamingException e)
        {
            getLogger().error("Error durring the communication with ldap server", e);
            return -1;
        }
        finally
        {
            // While _sax recurses, this context stays open until the nested call returns; each
            // nested call opens and closes its own.
            _cleanup(ctx, results);
        }
    }

    /**
     * Sorts by last name, then first name, then login, in ascending order. The control is not
     * critical, so a server that cannot sort may still answer. If the control cannot be encoded,
     * an empty array is returned and the search runs unsorted.
     */
    protected Control[] _getSortControls() throws SAXException
    {
        try
        {
            SortControl sortControl = new SortControl(new String[] { _lastnameAttribute, _firstnameAttribute, _loginAttribute }, false);
            return new Control[] { sortControl };
        }
        catch (IOException e)
        {
            getLogger().warn("Cannot sort request on LDAP", e);
            return new Control[] {};
        }
    }

    /**
     * Returns a map with the filter string under "filter" and its arguments under "params". With
     * no pattern the object filter is used alone. With a pattern, an entry must match the object
     * filter and contain the pattern anywhere in the login, the first name when configured, the
     * last name or the e-mail. For example, with object filter F, attributes uid, sn and mail and
     * no first name, pattern "dup" gives "(&F(|(uid=*{0}*)(sn=*{1}*)(mail=*{2}*)))" with three
     * copies of "dup" as arguments.
     */
    protected Map _getPatternFilter(String pattern)
    {
        Map<String, Object> result = new HashMap<String, Object>();
        if (pattern == null)
        {
            result.put("filter", _objectFilter);
            result.put("params", new Object[0]);
        }
        else
        {

            StringBuffer filter = new StringBuffer("(&" + _objectFilter + "(|(");
            Object[] params = null;
            
            if (_firstnameAttribute == null)
            {
                filter.append(_loginAttribute).append("=*{0}*)(").append(_lastnameAttribute).append("=*{1}*)(").append(_emailAttribute).append("=*{2}*)))");
                params = new Object[]{pattern, pattern, pattern};
            }
            else
            {
                filter.append(_loginAttribute).append("=*{0}*)(").append(_firstnameAttribute).append("=*{1}*)(")
                    .append(_lastnameAttribute).append("=*{2}*)(").append(_emailAttribute).append("=*{3}*)))");
                params = new Object[]{pattern, pattern, pattern, pattern};

            }

            result.put("filter", filter.toString());
            result.put("params", params);
            
        }
        return result;
    }

    /**
     * Returns the search constraints. When not all attributes are requested,
     * only the login, first name, last name and e-mail attributes are returned.
     *
     * @param getAllAttrs true to return all the attributes of the entries
     * @param maxResults maximum number of results to be returned, 0 or less for no limit
     * @return the search controls
     */
    protected SearchControls _getSearchConstraint(boolean getAllAttrs, int maxResults)
    {
        SearchControls constraints = new SearchControls();
        if (!getAllAttrs)
        {
            // Login, last name and e-mail are always requested, plus the first name when
            // configured: four names, or three.
            int attributesCount = 4;
            int index = 0;
            if (_firstnameAttribute == null)
            {
                attributesCount--;
            }
            String[] attrs = new String[attributesCount];
            attrs[index++] = _loginAttribute;
            if (_firstnameAttribute != null)
            {
                attrs[index++] = _firstnameAttribute;
            }
            attrs[index++] = _lastnameAttribute;
            attrs[index++] = _emailAttribute;

            constraints.setReturningAttributes(attrs);
        }
        else
        {
            constraints.setReturningAttributes(null);
        }
        constraints.setSearchScope(_searchScope);

        // _toSAXInternal relies on this and passes 0 when every entry is requested.
        if (maxResults > 0)
        {
            constraints.setCountLimit(maxResults);
        }

        return constraints;
    }

    /**
     * Set the user elements to the sax stream.
     *
     * @param handler the handler to write to
     * @param count The maximum number of results to append
     * @param offset The number of results to skip
     * @param results the search results
     * @return the number of results returned
     * @throws SAXException if an exception occurs
     */
    private int _sax(ContentHandler handler, Map<String, Map<String, Object>> entries, int count, int offset, String pattern,
        NamingEnumeration results, int possibleErrors, boolean hideExisting)
            throws SAXException
            {
        // nbResults counts every result read, skipped ones included, so it can be compared with
        // the limit sent to the server.
        int nbResults = 0;
        boolean hasMore = results.hasMoreElements();

        // Skips offset results without reading their attributes. Entries without a login are
        // counted here too, so the offset is measured in raw results, not in valid entries.
        while (nbResults < offset && hasMore)
        {
            nbResults++;
            results.nextElement();
            hasMore = results.hasMoreElements();
        }

        // Fills entries until count valid entries are held, or to the end when count is -1.
        // Entries are keyed by login, so on a repeated search any result already collected
        // overwrites itself and keeps its first position instead of being added twice.
        while ((count == -1 || entries.size() < count) && hasMore)
        {
            nbResults++;
            SearchResult result = (SearchResult) results.nextElement();

            Map<String, Object> attrs = _getAttributes(result);
            if (attrs != null)
            {
                entries.put((String) attrs.get(_loginAttribute), attrs);
            }
            hasMore = results.hasMoreElements();
        }

        // A short page whose read count equals the search limit means the limit ended the results,
        // not the directory, so the search runs again with more room. When count is -1 the size
        // test is never true.
        if (entries.size() < count && nbResults == (count + offset) + possibleErrors)
        {
            // Le but est de trouver une borne maximum supérieur, avec un minimum d'itérations.
            // Approximation de la borne :
            // nbErrors / (count + possibleErors) + 1 * nbErrors => x % de nbErrors manquant
            // Puis on multiplie x par nbErrors
            // (un minimum d'itération de possibleErrors + count - entries.size() : lordqu'il n'y à qu'une erreur)

            double nbErrors = count + possibleErrors - entries.size();
            double askedResultsSize = possibleErrors + count;
            // Example: count 10, offset 0, possibleErrors 0, and 2 of the 10 results lack a login.
            // Then entries holds 8 and nbResults is 10. nbErrors is 2 and askedResultsSize is 10.
            // ceil((2/10 + 1) * 2) = ceil(2.4) = 3, and max(2, 3) = 3 gives a new limit of 13.
            int newPossibleErrors = Math.max(possibleErrors + count - entries.size(),
                (int) Math.ceil((nbErrors / askedResultsSize + 1) * nbErrors));

            // The same entries map is passed on, so the retry keeps what was already collected.
            return _toSAXInternal(handler, entries, count, offset, pattern, newPossibleErrors, hideExisting);
        }
        else
        {
            // Entries are written only once, after the last search, in the order they were first
            // collected. When hideExisting is set, imported ones are dropped here but still
            // counted in the returned size.
            for (Map<String, Object> attrs : entries.values())
            {
                _entryToSAX(handler, attrs, hideExisting);
            }
            return entries.size();
        }
            }



    /**
     * Writes one user element for the login with all configured attributes; an imported person is
     * marked but never hidden. Unlike getPerson it fails loudly. Several matches raise
     * IllegalArgumentException after the first entry has already been written. A directory error
     * becomes a RuntimeException, and unreadable values from _getAttributes propagate. An entry
     * without a login attribute writes nothing.
     */
    public void saxPerson(String login, ContentHandler handler) throws SAXException
    {
        DirContext ctx = null;
        NamingEnumeration results = null;

        try
        {
            ctx = new InitialDirContext(_getContextEnv());
            String searchFilter = "(&" + _objectFilter + "(" + _loginAttribute + "={0}))";
            Object[] searchArguments = new Object[]{login};
            results = ctx.search(_relativeDN, searchFilter, searchArguments, _getSearchConstraint(true, 0));
            if (results.hasMoreElements())
            {
                SearchResult result = (SearchResult) results.nextElement();
                _entryToSAX(handler, _getAttributes(result), false);
            }
            if (results.hasMoreElements())
            {
                String errorMessage = "Multiple matches for attribute '" + _loginAttribute + "' and value = '" + login + "'";
                getLogger().error(errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }
        }
        catch (NamingException e)
        {
            String errorMessage = "Error communication with ldap server";
            getLogger().error(errorMessage, e);
            throw new RuntimeException(errorMessage, e);
        }
        finally
        {
            _cleanup(ctx, results);
        }
    }

    /**
     * Add the user representation to the sax stream.
     * @param handler the handler to write to
     * @param attrs the entities attribute
     * @param hideExisting is existing person should be hidden
     * @return true if the user was added to the stream
     * @throws SAXException if an exception occurs
     */
    protected boolean _entryToSAX(ContentHandler handler, Map<String, Object> attrs, boolean hideExisting) throws SAXException
    {
        // A null map comes from an entry without a login, and writes nothing.
        if (attrs == null)
        {
            return false;
        }

        String login = (String) attrs.get(_loginAttribute);
        
        // One repository query per entry; any result marks the login as already imported.
        String xpathQuery = getXPathQueryForPerson(login);
        DaltaliaObjectIterable<Content> it = _resolver.query(xpathQuery);
        boolean imported = it.hasNext();
        
        // Hidden entries return before startElement, so no partial element is written.
        if (hideExisting && imported)
        {
            return false;
        }

        AttributesImpl attr = new AttributesImpl();
        attr.addAttribute("", "login", "login", "CDATA", login);
        XMLUtils.startElement(handler, "user", attr);
        
        if (imported)
        {
            XMLUtils.createElement(handler, "imported", "true");
        }

        // Each configured attribute becomes a child element in this fixed order. A null value is
        // written as an empty element, and attributes that are not configured are left out
        // entirely.
        if (_firstnameAttribute != null)
        {
            String firstName = (String) attrs.get(_firstnameAttribute);
            XMLUtils.createElement(handler, "firstname", firstName != null ? firstName : "");
        }

        if (_lastnameAttribute != null)
        {
            String lastName = (String) attrs.get(_lastnameAttribute);
            XMLUtils.createElement(handler, "lastname", lastName != null ? lastName : "");
        }
        if (_emailAttribute != null)
        {
            String email = (String) attrs.get(_emailAttribute);
            XMLUtils.createElement(handler, "email", email != null ? email : "");
        }
        if (_roleAttribute != null)
        {
            String role = (String) attrs.get(_roleAttribute);
            XMLUtils.createElement(handler, "role", role != null ? role : "");
        }
        if (_titleAttribute != null)
        {
            String title = (String) attrs.get(_titleAttribute);
            XMLUtils.createElement(handler, "title", title != null ? title : "");
        }
        if (_phoneAttribute != null)
        {
            String phone = (String) attrs.get(_phoneAttribute);
            XMLUtils.createElement(handler, "phone", phone != null ? phone : "");
        }
        if (_faxAttribute != null)
        {
            String fax = (String) attrs.get(_faxAttribute);
            XMLUtils.createElement(handler, "fax", fax != null ? fax : "");
        }
        if (_streetAttribute != null)
        {
            String street = (String) attrs.get(_streetAttribute);
            XMLUtils.createElement(handler, "street", street != null ? street : "");
        }
        if (_addressAttribute != null)
        {
            String address = (String) attrs.get(_addressAttribute);
            // The address attribute is written under the element name additionalAddress.
            XMLUtils.createElement(handler, "additionalAddress", address != null ? address : "");
        }
        if (_zipCodeAttribute != null)
        {
            String zipCode = (String) attrs.get(_zipCodeAttribute);
            XMLUtils.createElement(handler, "zipCode", zipCode != null ? zipCode : "");
        }
        if (_townAttribute != null)
        {
            String town = (String) attrs.get(_townAttribute);
            XMLUtils.createElement(handler, "town", town != null ? town : "");
        }
        if (_webLinkLabelAttribute != null)
        {
            String webLinkLabel = (String) attrs.get(_webLinkLabelAttribute);
            XMLUtils.createElement(handler, "webLinkLabel", webLinkLabel != null ? webLinkLabel : "");
        }
        if (_webLinkAttribute != null)
        {
            String webLink = (String) attrs.get(_webLinkAttribute);
            XMLUtils.createElement(handler, "webLink", webLink != null ? webLink : "");
        }
        handler.endElement("", "user", "user");

        return true;
    }

    /**
     * Return the user attributes of an LDAP entry
     *
     * @param entry the entry containing the user attributes
     * @return the map of user attributes corresponding to the attribute names, or null if the login attribute is missing
     * @throws IllegalArgumentException if an exception occurs while retrieving the
     *         attribute values
     */
    protected Map<String, Object> _getAttributes(SearchResult entry)
    {
        try
        {
            Map<String, Object> result = new HashMap<String, Object>();
            Attributes attrs = entry.getAttributes();

            // check login exists
            Attribute ldapAttr = attrs.get(_loginAttribute);
            // An entry without a login can't be keyed or checked against the repository, so it is
            // dropped by returning null, and every caller skips it.
            if (ldapAttr == null)
            {
                if (getLogger().isDebugEnabled())
                {
                    getLogger().debug("Missing login attribute : '" + _loginAttribute + "'");
                }
                return null;
            }
            else
            {
                // Only the first value of a multi-valued attribute is kept, since Attribute.get
                // returns the first value.
                result.put(_loginAttribute, ldapAttr.get());
            }

            _fillMapAttribute(result, _firstnameAttribute, attrs);
            _fillMapAttribute(result, _lastnameAttribute, attrs);
            _fillMapAttribute(result, _titleAttribute, attrs);
            _fillMapAttribute(result, _roleAttribute, attrs);
            _fillMapAttribute(result, _emailAttribute, attrs);
            _fillMapAttribute(result, _phoneAttribute, attrs);
            _fillMapAttribute(result, _faxAttribute, attrs);
            _fillMapAttribute(result, _streetAttribute, attrs);
            _fillMapAttribute(result, _addressAttribute, attrs);
            _fillMapAttribute(result, _zipCodeAttribute, attrs);
            _fillMapAttribute(result, _townAttribute, attrs);
            _fillMapAttribute(result, _webLinkLabelAttribute, attrs);
            _fillMapAttribute(result, _webLinkAttribute, attrs);

            return result;
        }
        catch (NamingException e)
        {
            // Wrapped so that callers catch it as IllegalArgumentException. getPerson, getPersons
            // and _toSAXInternal log it; saxPerson lets it propagate.
            throw new IllegalArgumentException("Missing at least one value for an attribute in an ldap entry", e);
        }
    }

    private void _fillMapAttribute(Map<String, Object> map, String attrName, Attributes attrs) throws NamingException
    {
        // A null name means the attribute is not configured, and it is not put in the map. A
        // configured attribute absent from the entry, for example because the search requested
        // only a few attributes, is stored as an empty string, so readers get "" instead of null.
        if (attrName != null)
        {
            Attribute ldapAttr = attrs.get(attrName);
            if (ldapAttr == null)
            {
                map.put(attrName, "");
                if (getLogger().isDebugEnabled())
                {
                    getLogger().debug("Missing attribute : '" + attrName + "', for user '" + map.get(_loginAttribute) + "'.");
                }
            }
            else
            {
                map.put(attrName, ldapAttr.get());
            }
        }
    }

    @Override
    public String getXPathQueryForPerson(String login)
    {
        // Matches person contents whose login property equals the given login; _entryToSAX treats
        // any hit as imported.
        Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.person");
        Expression loginExpr = new StringExpression("login", Expression.Operator.EQ, login);
        Expression expr = new AndExpression(cTypeExpr, loginExpr);
        return QueryHelper.getXPathQuery(null, "daltalia:content", expr, null);
    }
}
