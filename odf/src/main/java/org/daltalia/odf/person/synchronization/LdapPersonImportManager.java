/*
 * Imports directory persons, fetched through ContactManager as LdapEntity objects, into person
 * contents and keeps those contents synchronized. importPerson reuses a content already found by
 * the login's XPath query. Otherwise it creates one by initializing the configured workflow,
 * copies the non-empty fields into remote metadata and saves it. Synchronization reads each
 * person's ldap uid and refetches the entry. It compares every non-empty field case-insensitively
 * with the stored remote value and saves only when one differs, collecting errors in a
 * SynchronizationReport instead of throwing. The Avalon container supplies the logger, services
 * and workflow name through enableLogging, service and configure before use.
 */
package org.daltalia.odf.person.synchronization;

import com.opensymphony.workflow.WorkflowException;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.odf.person.ContactManager;
import org.daltalia.odf.person.Person;
import org.daltalia.odf.person.ldap.LdapEntity;
import org.daltalia.odf.synchronization.SynchronizationReport;
import org.daltalia.odf.workflow.CreateOdfContentFunction;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.query.QueryHelper;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.workflow.Workflow;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.LogEnabled;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * The default class to manage importing a contact.
 *
 */
public class LdapPersonImportManager implements PersonsImportManager, Serviceable, Configurable, LogEnabled
{
    /** The logger */
    protected Logger _logger;
    private ContactManager _contactManager;
    private DaltaliaObjectResolver _resolver;
    private Workflow _workflow;
    /**
     * Name of the workflow that creates new persons, set by configure.
     */
    private String _workflowName;

    @Override
    public void enableLogging(Logger logger)
    {
        this._logger = logger;
    }

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _contactManager = (ContactManager) manager.lookup(ContactManager.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _workflow = (Workflow) manager.lookup(Workflow.ROLE);
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // A missing or empty workflow-name element leaves _workflowName null, and that value is
        // then handed to Workflow.initialize unchanged.
        this._workflowName = configuration.getChild("workflow-name").getValue(null);
    }
    
    @Override
    public Person importPerson(Map<String, String> resultItemParams) throws WorkflowException
    {
        String login = resultItemParams.get("login");
        String xpathQuery = _contactManager.getXPathQueryForPerson(login);
        // Only the first match is used; when one exists, nothing is fetched from the directory and
        // no content is created, so a login already imported is not created again.
        DaltaliaObjectIterable<WorkflowAwareContent> it = _resolver.query(xpathQuery);
        if (it.hasNext())
        {
            return (Person) it.next();
        }

        // perform import
        LdapEntity entity = _contactManager.getPerson(login);
        // First and last names are joined by a space, each skipped when null. First "Jean" and
        // last "Dupont" give "Jean Dupont"; only last name "Li" gives "Li", which is shorter than
        // 3 characters, so the login is used as name and title below.
        StringBuilder fullName = new StringBuilder();
        fullName.append(entity.getFirstName() != null ? entity.getFirstName() + " " : "");
        fullName.append(entity.getLastName() != null ? entity.getLastName() : "");


        Map<String, Object> inputs = new HashMap<>();
        // The workflow fills this empty map, and contentId is read back from it after initialize.
        inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, new HashMap<String, String>());
        inputs.put(CreateOdfContentFunction.CONTENT_NAME_KEY, fullName.length() < 3 ? login : fullName.toString());
        inputs.put(CreateOdfContentFunction.CONTENT_TITLE_KEY, fullName.length() < 3 ? login : fullName.toString());
        inputs.put(CreateOdfContentFunction.CONTENT_TYPE_KEY, "org.daltalia.plugins.odf.Content.person");
        // New persons always get content language "fr" and the same person content type that
        // synchronizePersons queries for.
        inputs.put(CreateOdfContentFunction.CONTENT_LANGUAGE_KEY, "fr");

        // Content creation happens during initialization, which must leave the new content's id
        // under contentId in the result map.
        _workflow.initialize(_workflowName, 1, inputs);


        @SuppressWarnings("unchecked")
        Map<String, Object> workflowResult = (Map<String, Object>) inputs.get(AbstractContentWorkflowComponent.RESULT_MAP_KEY);

        String contentId = (String) workflowResult.get("contentId");
        Person person = _resolver.resolveById(contentId);
        
        person = _importFields(login, entity, person);
        
        try
        {
            // A save failure is logged and rethrown as a repository exception, so the caller gets
            // no person even though the workflow already created the content.
            person.saveChanges();
            
        }
        catch (Exception e)
        {
            _logger.error("Unable to save content", e);
            throw new DaltaliaRepositoryException("Unable to save content", e);
        }
        
        return person;
    }
    
    /**
     * Sets uid and login to the import login. Then, for each non-empty directory field, it stores
     * the value as remote metadata, flags it with synchronizeMetadata(name, true) and blanks the
     * local value; null or empty fields leave the person untouched. Some names differ from the
     * getters: street goes to address, address to additionalAddress and webLink to webLinkUrl.
     * Role is stored as a one-element array, and the local role becomes an empty array. Nothing is
     * saved here.
     */
    private Person _importFields(String login, LdapEntity entity, Person person)
    {
        person.setLdapUid(login);
        person.setLogin(login);
        
        String role = entity.getRole();
        if (StringUtils.isNotEmpty(role))
        {
            person.setRemoteMetadata("role", new String[] {role});
            person.synchronizeMetadata("role", true);
            person.setRole(new String[0]);
        }
        
        String title = entity.getTitle();
        if (StringUtils.isNotEmpty(title))
        {
            person.setRemoteMetadata("personTitle", title);
            person.synchronizeMetadata("personTitle", true);
            person.setPersonTitle("");
        }
        
        String firstName = entity.getFirstName();
        if (StringUtils.isNotEmpty(firstName))
        {
            person.setRemoteMetadata("givenName", firstName);
            person.synchronizeMetadata("givenName", true);
            person.setGivenName("");
        }
        
        String lastName = entity.getLastName();
        if (StringUtils.isNotEmpty(lastName))
        {
            person.setRemoteMetadata("lastName", lastName);
            person.synchronizeMetadata("lastName", true);
            person.setLastName("");
        }
        
        String mail = entity.getMail();
        if (StringUtils.isNotEmpty(mail))
        {
            person.setRemoteMetadata("mail", mail);
            person.synchronizeMetadata("mail", true);
            person.getMetadataHolder().setMetadata("mail", "");
        }
        
        String phone = entity.getPhone();
        if (StringUtils.isNotEmpty(phone))
        {
            person.setRemoteMetadata("phone", phone);
            person.synchronizeMetadata("phone", true);
            person.getMetadataHolder().setMetadata("phone", "");
        }
        
        String fax = entity.getFax();
        if (StringUtils.isNotEmpty(fax))
        {
            person.setRemoteMetadata("fax", fax);
            person.synchronizeMetadata("fax", true);
            person.getMetadataHolder().setMetadata("fax", "");
        }
        
        String street = entity.getStreet();
        if (StringUtils.isNotEmpty(street))
        {
            person.setRemoteMetadata("address", street);
            person.synchronizeMetadata("address", true);
            person.getMetadataHolder().setMetadata("address", "");
        }
        
        String address = entity.getAddress();
        if (StringUtils.isNotEmpty(address))
        {
            person.setRemoteMetadata("additionalAddress", address);
            person.synchronizeMetadata("additionalAddress", true);
            person.getMetadataHolder().setMetadata("additionalAddress", "");
        }
        
        String zipCode = entity.getZipCode();
        if (StringUtils.isNotEmpty(zipCode))
        {
            person.setRemoteMetadata("zipCode", zipCode);
            person.synchronizeMetadata("zipCode", true);
            person.getMetadataHolder().setMetadata("zipCode", "");
        }
        
        String town = entity.getTown();
        if (StringUtils.isNotEmpty(town))
        {
            person.setRemoteMetadata("town", town);
            person.synchronizeMetadata("town", true);
            person.getMetadataHolder().setMetadata("town", "");
        }

        String webLinkLabel = entity.getWebLinkLabel();
        if (StringUtils.isNotEmpty(webLinkLabel))
        {
            person.setRemoteMetadata("webLinkLabel", webLinkLabel);
            person.synchronizeMetadata("webLinkLabel", true);
            person.getMetadataHolder().setMetadata("webLinkLabel", "");
        }
        
        String webLink = entity.getWebLink();
        if (StringUtils.isNotEmpty(webLink))
        {
            person.setRemoteMetadata("webLinkUrl", webLink);
            person.synchronizeMetadata("webLinkUrl", true);
            person.getMetadataHolder().setMetadata("webLinkUrl", "");
        }
        
        return person;
    }
    
    @Override
    public SynchronizationReport synchronizePersons()
    {
        SynchronizationReport sr = new SynchronizationReport();
        try
        {
            Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.person");
            // Query over all contents of the person content type.
            String query = QueryHelper.getXPathQuery(null, "daltalia:content", cTypeExpr, null);
            
            DaltaliaObjectIterable<WorkflowAwareContent> it = _resolver.query(query);
            
            // With no person at all, the method returns null rather than an empty report, so
            // callers must handle both.
            if (!it.hasNext())
            {
                _logger.warn("There is no person to synchronise");
                return null;
            }
            
            // All persons share one report, so error messages accumulate across persons.
            while (it.hasNext())
            {
                Person person = (Person) it.next();
                // _synchronizePerson always returns the report it was given, so sr keeps pointing
                // at one object.
                sr = _synchronizePerson(sr, person);
            }
        }
        catch (Exception e)
        {
            // Any exception escaping a person, including one from the query, stops the remaining
            // persons; the escaped full stack trace is added as an error message.
            sr.setError(true);
            _logger.error("The global synchronization of persons has failed", e);
            sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
        }
        
        
        return sr;
    }
    
    @Override
    public SynchronizationReport synchronizePerson(Person person)
    {
        SynchronizationReport sr = new SynchronizationReport();
        try
        {
            // Exceptions from the directory lookup or field comparison become an error in the
            // report, so the caller gets a report rather than an exception.
            sr = _synchronizePerson(sr, person);
        }
        catch (Exception e)
        {
            sr.setError(true);
            _logger.error("The synchronization of the person with login : " + person.getLdapUid() + " has failed", e);
            sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
        }
        return sr;
    }
    
    /**
     * A person without an ldap uid is skipped and the report is returned untouched, with no error.
     * A uid unknown to the directory adds an error and leaves the content unchanged. Otherwise
     * fields are compared, hasChanged is set, and the content is saved only when something
     * changed; a save failure is recorded in the report rather than thrown.
     */
    private SynchronizationReport _synchronizePerson(SynchronizationReport sr, Person person) throws DaltaliaRepositoryException
    {
        boolean hasChanged = false;
        
        // Get LDAP's entity
        String login = person.getLdapUid();
        if (StringUtils.isNotEmpty(login))
        {
            LdapEntity entity = _contactManager.getPerson(login);

            if (entity == null)
            {
                String error = "Unable to retrieve the person with login : " + login + ", this code no longer exists in the LDAP directory";
                sr.setError(true);
                sr.getErrorMessages().add(error);
                _logger.error(error);
                return sr;
            }
            
            hasChanged = _synchronizeFields(login, entity, person);
            sr.setHasChanged(hasChanged);
            
            if (hasChanged)
            {
                try
                {
                    person.saveChanges();
                }
                catch (Exception e)
                {
                    sr.setError(true);
                    sr.getErrorMessages().add(_escape(ExceptionUtils.getFullStackTrace(e)));
                    _logger.error("Unable to save the person with login :" + login, e);
                }
            }
        }
        
        return sr;
    }
    
    /**
     * Compares each non-empty directory field with the value stored under its name plus "_remote",
     * ignoring case, and rewrites the remote metadata only when they differ. For example, town
     * "PARIS" against stored "Paris" counts as unchanged and keeps "Paris". An empty or missing
     * directory field never clears a stored value. Unlike _importFields, this method leaves local
     * values and synchronization flags alone and saves nothing.
     */
    private boolean _synchronizeFields(String login, LdapEntity entity, Person person)
    {
        boolean hasChanged = false;
        
        String role = entity.getRole();
        if (StringUtils.isNotEmpty(role))
        {
            // Only the first stored role is compared; with none stored, the default {""} makes any
            // non-empty role count as changed.
            String[] oldRole = person.getMetadataHolder().getStringArray("role_remote", new String[] {""});
            if (!role.equalsIgnoreCase(oldRole[0]))
            {
                person.setRemoteMetadata("role", new String[] {role});
                hasChanged = true;
            }
        }
        
        String title = entity.getTitle();
        if (StringUtils.isNotEmpty(title))
        {
            String oldValue = person.getMetadataHolder().getString("personTitle_remote", "");
            if (!title.equalsIgnoreCase(oldValue))
            {
                person.setRemoteMetadata("personTitle", title);
                hasChanged = true;
            }
        }
        
        String firstName = entity.getFirstName();
        if (StringUtils.isNotEmpty(firstName))
        {
            String oldValue = person.getMetadataHolder().getString("givenName_remote", "");
            if (!firstName.equalsIgnoreCase(oldValue))
            {
                person.setRemoteMetadata("givenName", firstName);
                hasChanged = true;
            }
        }
        
        String lastName = entity.getLastName();
        if (StringUtils.isNotEmpty(lastName))
        {
            String oldValue = person.getMetadataHolder().getString("lastName_remote", "");
            if (!lastName.equalsIgnoreCase(oldValue))
            {
                person.setRemoteMetadata("lastName", lastName);
                hasChanged = true;
            }
        }
        
        String mail = entity.getMail();
        if (StringUtils.isNotEmpty(mail))
        {
            String oldValue = person.getMetadataHolder().getString("mail_remote", "");
            if (!mail.equalsIgnoreCase(oldValue))
            {
                person.setRemoteMetadata("mail", mail);
                hasChanged = true;
            }
        }
        
        String phone = entity.getPhone();
        if (StringUtils.isNotEmpty(phone))
        {
            String oldValue = person.getMetadataHolder().getString("phone_remote", "");
            if (!phone.equalsIgnoreCase(oldValue))
            {
                person.setRemoteMetadata("phone", phone);
                hasChanged = true;
            }
        }
        
        String fax = entity.getFax();
        if (StringUtils.isNotEmpty(fax))
        {
            String oldValue = person.getMetadataHolder().getString("fax_remote", "");
            if (!fax.equalsIgnoreCase(oldValue))
            {
                person.setRemoteMetadata("fax", fax);
                hasChanged = true;
            }
        }

        // As in _importFields, street maps to address and the directory address maps to
        // additionalAddress.
        String street = entity.getStreet();
        if (StringUtils.isNotEmpty(street))
        {
            String oldValue = person.getMetadataHolder().getString("address_remote", "");
            if (!street.equalsIgnoreCase(oldValue))
            {
                person.setRemoteMetadata("address", street);
                hasChanged = true;
            }
        }
        
        String address = entity.getAddress();
        if (StringUtils.isNotEmpty(address))
        {
            String oldValue = person.getMetadataHolder().getString("additionalAddress_remote", "");
            if (!address.equalsIgnoreCase(oldValue))
            {
                person.setRemoteMetadata("additionalAddress", address);
                hasChanged = true;
            }
        }
        String zipCode = entity.getZipCode();
        if (StringUtils.isNotEmpty(zipCode))
        {
            String oldValue = person.getMetadataHolder().getString("zipCode_remote", "");
            if (!zipCode.equalsIgnoreCase(oldValue))
            {
                person.setRemoteMetadata("zipCode", zipCode);
                hasChanged = true;
            }
        }

        String town = entity.getTown();
        if (StringUtils.isNotEmpty(town))
        {
            String oldValue = person.getMetadataHolder().getString("town_remote", "");
            if (!town.equalsIgnoreCase(oldValue))
            {
                person.setRemoteMetadata("town", town);
                hasChanged = true;
            }
        }

        String webLinkLabel = entity.getWebLinkLabel();
        if (StringUtils.isNotEmpty(webLinkLabel))
        {
            String oldValue = person.getMetadataHolder().getString("webLinkLabel_remote", "");
            if (!webLinkLabel.equalsIgnoreCase(oldValue))
            {
                person.setRemoteMetadata("webLinkLabel", webLinkLabel);
                hasChanged = true;
            }
        }

        // webLink is kept under webLinkUrl.
        String webLink = entity.getWebLink();
        if (StringUtils.isNotEmpty(webLink))
        {
            String oldValue = person.getMetadataHolder().getString("webLinkUrl_remote", "");
            if (!webLink.equalsIgnoreCase(oldValue))
            {
                person.setRemoteMetadata("webLinkUrl", webLink);
                hasChanged = true;
            }
        }

        return hasChanged;
    }
    
    /**
     * Escapes & before < and > so the entities added afterwards are not escaped again: "<a&b>"
     * becomes "&lt;a&amp;b&gt;". None of the three characters is special in a regex, so replaceAll
     * matches them literally.
     */
    private String _escape(String value)
    {
        return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;");
    }

}
