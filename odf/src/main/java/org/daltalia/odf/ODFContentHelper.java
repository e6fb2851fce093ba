/*
 * Creates ODF contents (org units, programs, sub programs, containers, course lists, courses,
 * course parts, reference table entries and persons) through fluent builders that take a JSON
 * string or Java map and turn it into stored content values. Each builder's build() takes the
 * title and catalog out of the data, lets the subclass translate the remaining keys, fills in the
 * missing defaults, and then calls createContent. That call runs the content workflow once to
 * create the content and once more to write the values. Nested child data is built depth first by
 * new builders, which inherit the parent's catalog and, where used, its org units; only the
 * resulting ids are stored on the parent. Reference table codes are resolved to entry ids and
 * cached in maps that every builder of one helper instance shares, so service() must have run
 * before any builder is used.
 */
package org.daltalia.odf;

import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.cms.workflow.ContentWorkflowHelper;
import org.daltalia.core.util.JSONUtils;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.coursepart.CoursePart;
import org.daltalia.odf.enumeration.OdfReferenceTableEntry;
import org.daltalia.odf.enumeration.OdfReferenceTableHelper;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.person.Person;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.odf.workflow.AbstractCreateODFContentFunction;
import org.daltalia.odf.workflow.CreateCoursePartFunction;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.NameHelper;
import org.daltalia.plugins.workflow.AbstractWorkflowComponent;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * 
 * Utility class to help to work on the ODF plugin. It can be used to create contents
 */
public class ODFContentHelper implements Serviceable, Component
{
    /** Avalon Role */
    public static final String ROLE = ODFContentHelper.class.getName();
    
    /**
     * Different types of program part
     */
    public enum ProgramPartType
    {
        /** Sub program */
        SUB_PROGRAM,
        /** Container */
        CONTAINER,
        /** Course list */
        COURSE_LIST
    }
    
    /** The default org unit code UAI */
    public static final String DEFAULT_ORG_UNIT_CODE_UAI = "UAI-DEF-1234"; 
    /** The default program domain */
    public static final String DEFAULT_PROGRAM_DOMAIN = "ALL";
    /** The default program degree */
    public static final String DEFAULT_PROGRAM_DEGREE = "XA";
    /** The default container sub program period */
    public static final String DEFAULT_CONTAINER_PERIOD = "an";
    /** The default container sub program nature */
    public static final String DEFAULT_CONTAINER_NATURE = "annee";
    /** The default course list choice type */
    public static final CourseList.ChoiceType DEFAULT_COURSE_LIST_CHOICE_TYPE = CourseList.ChoiceType.MANDATORY;
    /** The default course nature */
    public static final String DEFAULT_COURSE_NATURE = "UE";
    /** The default course part nature */
    public static final String DEFAULT_COURSE_PART_NATURE = "TD";
    /** The default course part number of hours */
    public static final Double DEFAULT_COURSE_PART_NB_HOURS = 1d;

    /** Key for 'programPartType' */
    public static final String PROGRAM_PART_TYPE = "programPartType";
    
    /**
     * Caches from reference table code to entry id, one map per enumeration. They live on the
     * outer helper, so every builder created from the same helper instance reuses them. Nothing in
     * this class removes entries, so a code is looked up at most once per helper instance.
     */
    private Map<String, String> _programDomains = new HashMap<>();
    private Map<String, String> _programDegrees = new HashMap<>();
    private Map<String, String> _containerPeriods = new HashMap<>();
    private Map<String, String> _containerNatures = new HashMap<>();
    private Map<String, String> _courseNatures = new HashMap<>();
    private Map<String, String> _coursePartNatures = new HashMap<>();

    /** The helper to deal with content workflow */
    protected ContentWorkflowHelper _contentWorkflowHelper;
    /** Helper to deal with ReferenceTable */
    protected OdfReferenceTableHelper _odfReferenceTableHelper;
    /** JSON utils */ 
    protected JSONUtils _jsonUtils;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // These helpers are read by every builder: JSON conversion in fromJSON, code lookups in
        // the default and value methods, and content creation in createContent. A builder used
        // before this runs would fail on a null helper.
        _contentWorkflowHelper = (ContentWorkflowHelper) manager.lookup(ContentWorkflowHelper.ROLE);
        _odfReferenceTableHelper = (OdfReferenceTableHelper) manager.lookup(OdfReferenceTableHelper.ROLE);
        _jsonUtils = (JSONUtils) manager.lookup(JSONUtils.ROLE);
    }
    
    /**
     * Abstract class for the builders of the different types of contents.
     * @param <T> The type of the content built by the builder.
     * @param <B> Subclass of {@link AbstractODFContentBuilder}. This is used to return instance of {@link AbstractODFContentBuilder} corresponding to the builder one is using.
     */
    public abstract class AbstractODFContentBuilder<T, B extends AbstractODFContentBuilder<T, B>>
    {   
        /** The title of the content */
        protected String _title;
        /** The content's catalog */
        protected String _catalogName;
        /** The default content's catalog */
        protected String _defaultCatalogName;
        /** A map containing all the values of the content */
        protected Map<String, Object> _data = new HashMap<>();
        
        /**
         * Build the given JSON data with the default data.
         * @param data The JSON data of the content to create.
         * @return The instance of the builder.
         */
        public B fromJSON(String data)
        {
            // Replaces any data set earlier by fromJSON or fromJavaMap, so only the last of these
            // calls counts.
            _data = _jsonUtils.convertJsonToMap(data);
            return (B) this;
        }
        
        /**
         * Build the given Java map with the default data.
         * @param data The Java map containing the data.
         * @return The instance of the builder.
         */
        public B fromJavaMap(Map<String, Object> data)
        {
            // The map is kept as given and is not copied. build() only reads it, but a caller that
            // changes it afterwards changes what a later build() sees.
            _data = data;
            return (B) this;
        }
        
        /**
         * Set the default catalog name for this content and his children (if there are some)
         * @param defaultCatalogName The default catalog name
         * @return The instance of the builder.
         */
        public B withDefaultCatalog(String defaultCatalogName)
        {
            // Used only when the data has no "catalog" key; build() then copies it into
            // _catalogName, which nested child builders receive as their own default.
            _defaultCatalogName = defaultCatalogName;
            return (B) this;
        }

        /**
         * Get the values for the content
         * @param data The data given to the builder.
         * @return The values for the content. Should be overriden.
         * @throws DaltaliaRepositoryException if an error occurred.
         * @throws WorkflowException if an error occurred.
         */
        protected Map<String, Object> _getContentValues(Map<String, Object> data) throws DaltaliaRepositoryException, WorkflowException
        {
            // Whatever map this returns gets the defaults added by build(), so overrides must
            // return a mutable map. The default returns the filtered copy made in build(), which
            // is a fresh HashMap.
            return data;
        }
        
        /**
         * Get the default values that will be used if the given data does not contains some information
         * @return All the default values for the content.
         */
        protected Map<String, Object> _getDefaultValues()
        {
            // Empty by default, so build() adds nothing for builders that do not override this.
            return Map.of();
        }
        
        /**
         * Get the default title for the content to build
         * @return the default title
         */
        protected abstract String _getDefaultTitle();
        /**
         * Get the content's type of the {@link Content}
         * @return The content's type of the {@link Content}
         */
        protected abstract String _getContentType();
        /**
         * Get the workflow name
         * @return The workflow name
         */
        protected abstract String _getWorkflowName();
        
        /**
         * Get the inputs which are necessary for the workflow process
         * @return the inputs for the workflow process
         */
        protected Map<String, Object> _getWorkflowInputs()
        {
            // Reads _catalogName, which is set only inside build(), so this is meaningful only
            // when called from build() after the catalog has been resolved. The catalog key is
            // left out entirely when no catalog was given and no default was set.
            Map<String, Object> inputs = new HashMap<>();
            if (_catalogName != null)
            {
                inputs.put(AbstractCreateODFContentFunction.CONTENT_CATALOG_KEY, _catalogName);
            }
            // Every content built here asks the name helper for the INCREMENTAL name computation
            // mode, so repeated titles do not need distinct names from the caller.
            inputs.put("nameComputationMode", NameHelper.NameComputationMode.INCREMENTAL.toString());
            return inputs;
        }
        
        /**
         * Build the content based on all the information the builder has.
         * @return the built content
         * @throws DaltaliaRepositoryException if an error occurred.
         * @throws WorkflowException if an error occurred.
         */
        public T build() throws DaltaliaRepositoryException, WorkflowException
        {
            // containsKey rather than a null check: a "title" key mapped to null gives a null
            // title instead of the default, and a non-String value fails the cast.
            _title = _data.containsKey("title") ? (String) _data.get("title") : _getDefaultTitle();

            // This must run before _getContentValues, because the subclasses pass _catalogName to
            // the builders of nested children. For example, a program with catalog "X" and no
            // catalog in its children creates those children in "X".
            _catalogName = _data.containsKey("catalog") ? (String) _data.get("catalog") : _defaultCatalogName;

            // Collects by hand into a HashMap instead of using Collectors.toMap, which would throw
            // on null values; keys mapped to null are therefore kept. The original _data map is
            // left untouched.
            Map<String, Object> filteredData = _data.keySet().stream()
                    .filter(key -> !"title".equals(key))
                    .filter(key -> ! "catalog".equals(key))
                    .collect(HashMap::new, (map, key) -> map.put(key, _data.get(key)), HashMap::putAll);

            // Nested children are created inside this call, before this content itself exists, so
            // they remain created even if creating this content later fails.
            Map<String, Object> contentValues = _getContentValues(filteredData);
            
            Map<String, Object> defaultValues = _getDefaultValues();
            // Defaults fill only the keys that are absent; a key present with a null value is kept
            // as null. For example, a program whose data has no "degree" gets the id of the
            // DEFAULT_PROGRAM_DEGREE entry. _getDefaultValues is evaluated on every build, so its
            // lookups run even when the data supplies every key.
            for (Map.Entry<String, Object> entry : defaultValues.entrySet())
            {
                if (!contentValues.containsKey(entry.getKey()))
                {
                    contentValues.put(entry.getKey(), entry.getValue());
                }
            }

            // The cast to T is unchecked. It relies on the content type returned by
            // _getContentType producing a content of the builder's declared type.
            return (T) ODFContentHelper.this.createContent(_title, _getContentType(), _getWorkflowName(), contentValues, _getWorkflowInputs());
        }
    }
    
    /**
     * Builds org units. "childOrgUnits" may list ids, OrgUnit objects or nested maps; nested maps
     * are built first as org units in this unit's catalog. A missing "codeUAI" gets
     * DEFAULT_ORG_UNIT_CODE_UAI.
     */
    public class OrgUnitBuilder extends AbstractODFContentBuilder<OrgUnit, OrgUnitBuilder>
    {
        public OrgUnitBuilder()
        {
            super();
        }

        @Override
        protected Map<String, Object> _getContentValues(Map<String, Object> data) throws DaltaliaRepositoryException, WorkflowException
        {
            Map<String, Object> contentValues = new HashMap<>();
            
            for (Map.Entry<String, Object> entry : data.entrySet())
            {
                switch (entry.getKey())
                {
                    case "childOrgUnits":
                        // _getChildrenIds reads the list from data itself rather than from entry.
                        // Children are created with this unit's resolved catalog as their default
                        // catalog.
                        List<String> childrenIds = _getChildrenIds(data, _catalogName);
                        contentValues.put("childOrgUnits", childrenIds);
                        break;

                    default:
                        contentValues.put(entry.getKey(), entry.getValue());
                }
            }
            
            return contentValues;
        }
        
        private List<String> _getChildrenIds(Map<String, Object> data, String defaultCatalog) throws DaltaliaRepositoryException, WorkflowException
        {
            List<String> childrenIds = new ArrayList<>();
            
            // Only called when the key is present. A null value there fails with a
            // NullPointerException when the loop starts.
            List<Object> dataChildren = (List<Object>) data.get("childOrgUnits");

            for (Object child : dataChildren)
            {
                if (child instanceof String)
                {
                    childrenIds.add((String) child);
                }
                else if (child instanceof OrgUnit)
                {
                    childrenIds.add(((OrgUnit) child).getId());
                }
                else
                {
                    // Any element that is not a String, OrgUnit or Map fails this cast with a
                    // ClassCastException.
                    Map<String, Object> dataChild = (Map<String, Object>) child;
                    // A fresh builder is created for each nested child. The recursion goes as deep
                    // as the nesting of "childOrgUnits" in the data.
                    OrgUnit orgUnit = new OrgUnitBuilder()
                            .withDefaultCatalog(defaultCatalog)
                            .fromJavaMap(dataChild)
                            .build();
                    childrenIds.add(orgUnit.getId());
                }
            }
            return childrenIds;
        }

        @Override
        protected Map<String, Object> _getDefaultValues()
        {
            return Map.of(
                    "codeUAI", DEFAULT_ORG_UNIT_CODE_UAI);    
        }
    
        @Override
        protected String _getContentType()
        {
            return "org.daltalia.plugins.odf.Content.orgunit";
        }
        
        @Override
        protected String _getDefaultTitle()
        {
            return "OrgUnit";
        }
        
        @Override
        protected String _getWorkflowName()
        {
            return "orgunit";
        }
    }

    /**
     * Builds programs. Org units are resolved before the other keys so that the same id list can
     * be handed to child program parts. Nested children default to sub programs, and degree and
     * domain are given as codes and stored as reference table ids.
     */
    public class ProgramBuilder extends AbstractODFContentBuilder<Program, ProgramBuilder>
    {
        /**
         * Used only when the data has no "orgUnit" key; empty unless withDefaultOrgUnits was
         * called.
         */
        protected List<String> _defaultOrgUnitIds = new ArrayList<>();
        
        public ProgramBuilder()
        {
            super();
        }

        @Override
        protected Map<String, Object> _getContentValues(Map<String, Object> data) throws DaltaliaRepositoryException, WorkflowException
        {
            Map<String, Object> contentValues = new HashMap<>();
            
            // The data's "orgUnit" must be a list of OrgUnit objects or ids. Without that key the
            // default ids are used, and an empty list is still stored, so "orgUnit" is always set.
            List<String> orgUnitIds = data.containsKey("orgUnit") ? _getOrgUnitIds(data, "orgUnit") : _defaultOrgUnitIds;
            
            contentValues.put("orgUnit", orgUnitIds);
            
            for (Map.Entry<String, Object> entry : data.entrySet())
            {
                switch (entry.getKey())
                {
                    case "orgUnit":
                        // Already stored above, so the raw entry is skipped here.
                        break;
                        
                    case "degree":
                        // Example: "XA" is replaced by the id of the Degree reference table entry
                        // with that code. A non-String value fails the cast.
                        contentValues.put("degree", _getDegreeContentId((String) entry.getValue()));
                        break;
                        
                    case "domain":
                        // Each domain code in the list is mapped, in order, to its Domain entry
                        // id.
                        List<String> domainIds = _getDomainContentIds((List<String>) entry.getValue());
                        contentValues.put("domain", domainIds);
                        break;
                        
                    case "childProgramParts":
                        // The title is passed only for error messages. Nested maps without a
                        // programPartType key are built as sub programs and get this program's
                        // catalog and org unit ids.
                        List<String> childrenIds = _getAbstractProgramPartChildren(data, _title, ProgramPartType.SUB_PROGRAM, _catalogName, orgUnitIds);
                        contentValues.put("childProgramParts", childrenIds);
                        break;
                        
                    default:
                        contentValues.put(entry.getKey(), entry.getValue());
                }
            }
            
            return contentValues;
        }
        
        @Override
        protected Map<String, Object> _getDefaultValues()
        {
            // Both lookups run on every build, even when the data supplies degree and domain.
            // After the first build they are served from the shared caches.
            return Map.of(
                    "degree", _getDegreeContentId(DEFAULT_PROGRAM_DEGREE),
                    "domain", _getDomainContentIds(List.of(DEFAULT_PROGRAM_DOMAIN)));
        }
        
        private String _getDegreeContentId(String degree)
        {
            // The first request for a code queries the Degree reference table; later requests from
            // any builder of this helper reuse the cached id.
            if (!_programDegrees.containsKey(degree))
            {
                _programDegrees.put(degree, 
                        _odfReferenceTableHelper.getItemFromCode("odf-enumeration.Degree", degree).getId());
            }
            return _programDegrees.get(degree);
        }
        
        private List<String> _getDomainContentIds(List<String> domains)
        {
            List<String> domainIds = new ArrayList<>();
            for (String currentDomain : domains)
            {
                // Same per-code caching as for degrees, applied to each element, so duplicate
                // codes in the list map to the same id.
                if (!_programDomains.containsKey(currentDomain))
                {
                    _programDomains.put(
                            currentDomain, 
                            _odfReferenceTableHelper.getItemFromCode("odf-enumeration.Domain", currentDomain).getId());
                }
                domainIds.add(_programDomains.get(currentDomain));
            }
            return domainIds;
        }
        
        public ProgramBuilder withDefaultOrgUnits(OrgUnit ...orgUnits)
        {
            // Replaces any earlier default. Calling this with no arguments leaves an empty default
            // list.
            _defaultOrgUnitIds = Arrays.stream(orgUnits).map(OrgUnit::getId).collect(Collectors.toList());
            return this;
        }
        
        @Override
        protected String _getContentType()
        {
            return "org.daltalia.plugins.odf.Content.program";
        }
        
        @Override
        protected String _getDefaultTitle()
        {
            return "Program";
        }
        
        @Override
        protected String _getWorkflowName()
        {
            return "program";
        }
    }
    
    /**
     * Builds sub programs. It works like the program builder, but nested children default to
     * containers, and the programPartType key that selected this builder is not stored.
     */
    public class SubProgramBuilder extends AbstractODFContentBuilder<SubProgram, SubProgramBuilder>
    {
        protected List<String> _defaultOrgUnitIds = new ArrayList<>();
        
        public SubProgramBuilder()
        {
            super();
        }

        @Override
        protected Map<String, Object> _getContentValues(Map<String, Object> data) throws DaltaliaRepositoryException, WorkflowException
        {
            Map<String, Object> contentValues = new HashMap<>();
            
            List<String> orgUnitIds = data.containsKey("orgUnit") ? _getOrgUnitIds(data, "orgUnit") : _defaultOrgUnitIds;
            
            contentValues.put("orgUnit", orgUnitIds);
            
            for (Map.Entry<String, Object> entry : data.entrySet())
            {
                switch (entry.getKey())
                {
                    case "orgUnit":
                    // programPartType only chooses which builder a parent uses for a nested map,
                    // so it is dropped here rather than stored as a content value.
                    case PROGRAM_PART_TYPE:
                        break;
                        
                    case "childProgramParts":
                        // Nested maps without a programPartType key are built as containers with
                        // this sub program's catalog and org unit ids.
                        List<String> childrenIds = _getAbstractProgramPartChildren(data, _title, ProgramPartType.CONTAINER, _catalogName, orgUnitIds);
                        contentValues.put("childProgramParts", childrenIds);
                        break;
                        
                    default:
                        contentValues.put(entry.getKey(), entry.getValue());
                }
            }
            
            return contentValues;
        }
        
        public SubProgramBuilder withDefaultOrgUnits(OrgUnit ...orgUnits)
        {
            // Turns the OrgUnit objects into ids and delegates to the list overload.
            return withDefaultOrgUnits(Arrays.stream(orgUnits).map(OrgUnit::getId).collect(Collectors.toList()));
        }
              
        public SubProgramBuilder withDefaultOrgUnits(List<String> orgUnitIds)
        {
            // The list is kept as given. A parent passes its own org unit id list here, so both
            // refer to the same list.
            _defaultOrgUnitIds = orgUnitIds;
            return this;
        }
        
        @Override
        protected String _getContentType()
        {
            return "org.daltalia.plugins.odf.Content.subProgram";
        }
        
        @Override
        protected String _getDefaultTitle()
        {
            return "SubProgram";
        }
        
        @Override
        protected String _getWorkflowName()
        {
            return "subprogram";
        }
    }
    
    /**
     * Builds containers. Unlike the other builders, "orgUnit" here is a single OrgUnit or id, not
     * a list. Period and nature are given as codes and stored as reference table ids, and nested
     * children default to course lists.
     */
    public class ContainerBuilder extends AbstractODFContentBuilder<Container, ContainerBuilder>
    {
        protected List<String> _defaultOrgUnitIds = new ArrayList<>();
        
        public ContainerBuilder()
        {
            super();
        }

        @Override
        protected Map<String, Object> _getContentValues(Map<String, Object> data) throws DaltaliaRepositoryException, WorkflowException
        {
            Map<String, Object> contentValues = new HashMap<>();
            
            // Collects the org unit id actually used by this container, which is then handed to
            // nested course lists as their default.
            List<String> defaultOrgUnitIds = new ArrayList<>();

            if (data.containsKey("orgUnit"))
            {
                Object orgUnit = data.get("orgUnit");
                // A value that is neither an OrgUnit nor a String fails the cast. A null value
                // passes the cast but makes List.of throw a NullPointerException.
                String orgUnitId = orgUnit instanceof OrgUnit ? ((OrgUnit) orgUnit).getId() : (String) orgUnit;
                contentValues.put("orgUnit", List.of(orgUnitId));
                defaultOrgUnitIds.add(orgUnitId);
            }
            else if (!_defaultOrgUnitIds.isEmpty())
            {
                contentValues.put("orgUnit", _defaultOrgUnitIds);
                defaultOrgUnitIds.addAll(_defaultOrgUnitIds);
            }
                        
            for (Map.Entry<String, Object> entry : data.entrySet())
            {
                switch (entry.getKey())
                {
                    case "orgUnit":
                    case PROGRAM_PART_TYPE:
                        break;
                        
                    case "period":
                        // The period code is mapped to the id of its Period reference table entry,
                        // using the shared cache.
                        contentValues.put("period", _getPeriodContentId((String) entry.getValue()));
                        break;
                        
                    case "nature":
                        // The nature code is mapped through the ContainerNature table. This cache
                        // is separate from the course and course part nature caches, so the same
                        // code can resolve differently for each.
                        contentValues.put("nature", _getNatureContentId((String) entry.getValue()));
                        break;
                        
                    case "childProgramParts":
                        // Nested maps without a programPartType key are built as course lists with
                        // this container's catalog and org unit id.
                        List<String> childrenIds = _getAbstractProgramPartChildren(data, _title, ProgramPartType.COURSE_LIST, _catalogName, defaultOrgUnitIds);
                        contentValues.put("childProgramParts", childrenIds);
                        break;
                        
                    default:
                        contentValues.put(entry.getKey(), entry.getValue());
                }
            }
            
            return contentValues;
        }
        
        @Override
        protected Map<String, Object> _getDefaultValues()
        {
            // Both defaults are resolved on every build; after the first build the ids come from
            // the shared caches.
            return Map.of("period", _getPeriodContentId(DEFAULT_CONTAINER_PERIOD),
                    "nature", _getNatureContentId(DEFAULT_CONTAINER_NATURE));
        }
        
        private String _getPeriodContentId(String period)
        {
            if (!_containerPeriods.containsKey(period))
            {
                _containerPeriods.put(period, _odfReferenceTableHelper.getItemFromCode("odf-enumeration.Period", period).getId());
            }
            return _containerPeriods.get(period);
        }
        
        private String _getNatureContentId(String nature)
        {
            if (!_containerNatures.containsKey(nature))
            {
                _containerNatures.put(nature, _odfReferenceTableHelper.getItemFromCode("odf-enumeration.ContainerNature", nature).getId());
            }
            return _containerNatures.get(nature);
        }
        
        /**
         * Turns the OrgUnit objects into ids and delegates to the list overload.
         */
        public ContainerBuilder withDefaultOrgUnits(OrgUnit ...orgUnits)
        {
            return withDefaultOrgUnits(Arrays.stream(orgUnits).map(OrgUnit::getId).collect(Collectors.toList()));
        }
              
        public ContainerBuilder withDefaultOrgUnits(List<String> orgUnitIds)
        {
            _defaultOrgUnitIds = orgUnitIds;
            return this;
        }
        
        @Override
        protected String _getContentType()
        {
            return "org.daltalia.plugins.odf.Content.container";
        }
        
        @Override
        protected String _getDefaultTitle()
        {
            return "Container";
        }
        
        @Override
        protected String _getWorkflowName()
        {
            return "container";
        }
    }
    
    /**
     * Builds course lists. No org unit is stored on the course list itself; the default org unit
     * ids are only forwarded to nested courses.
     */
    public class CourseListBuilder extends AbstractODFContentBuilder<CourseList, CourseListBuilder>
    {
        protected List<String> _defaultOrgUnitIds = new ArrayList<>();
        
        public CourseListBuilder()
        {
            super();
        }

        @Override
        protected Map<String, Object> _getContentValues(Map<String, Object> data) throws DaltaliaRepositoryException, WorkflowException
        {
            Map<String, Object> contentValues = new HashMap<>();
                        
            for (Map.Entry<String, Object> entry : data.entrySet())
            {
                switch (entry.getKey())
                {
                    case PROGRAM_PART_TYPE:
                        break;
                        
                    case "choiceType":
                        // toString lets the value be either a CourseList.ChoiceType or a String,
                        // and it is stored in the same string form as the default. A null value
                        // throws a NullPointerException.
                        String choiceType = data.get("choiceType").toString();
                        contentValues.put("choiceType", choiceType);
                        break;
                        
                    case "courses":
                        // Nested courses are built with this list's catalog and its default org
                        // units.
                        List<String> childrenIds = _getChildrenIds(data, _catalogName, _defaultOrgUnitIds);
                        contentValues.put("courses", childrenIds);
                        break;
                        
                    default:
                        contentValues.put(entry.getKey(), entry.getValue());
                }
            }
            
            return contentValues;
        }
        
        @Override
        protected Map<String, Object> _getDefaultValues()
        {
            return Map.of("choiceType", DEFAULT_COURSE_LIST_CHOICE_TYPE.toString());
        }
        
        /**
         * Each element of "courses" may be an id, a Course, or a map that is built as a new course
         * first. Any other type fails the Map cast.
         */
        private List<String> _getChildrenIds(Map<String, Object> data, String defaultCatalog, List<String> defaultOrgUnitIds) throws DaltaliaRepositoryException, WorkflowException
        {
            List<String> childrenIds = new ArrayList<>();
            
            List<Object> dataChildren = (List<Object>) data.get("courses");

            for (Object child : dataChildren)
            {
                if (child instanceof String)
                {
                    childrenIds.add((String) child);
                }
                else if (child instanceof Course)
                {
                    childrenIds.add(((Course) child).getId());
                }
                else
                {
                    Map<String, Object> dataChild = (Map<String, Object>) child;
                    Course course = new CourseBuilder()
                            .withDefaultCatalog(defaultCatalog)
                            .withDefaultOrgUnits(defaultOrgUnitIds)
                            .fromJavaMap(dataChild)
                            .build();
                    childrenIds.add(course.getId());
                }
            }
            return childrenIds;
        }
        
        /**
         * Turns the OrgUnit objects into ids and delegates to the list overload.
         */
        public CourseListBuilder withDefaultOrgUnits(OrgUnit ...orgUnits)
        {
            return withDefaultOrgUnits(Arrays.stream(orgUnits).map(OrgUnit::getId).collect(Collectors.toList()));
        }
              
        public CourseListBuilder withDefaultOrgUnits(List<String> orgUnitIds)
        {
            _defaultOrgUnitIds = orgUnitIds;
            return this;
        }

        @Override
        protected String _getContentType()
        {
            return "org.daltalia.plugins.odf.Content.courseList";
        }
        
        @Override
        protected String _getDefaultTitle()
        {
            return "CourseList";
        }
        
        @Override
        protected String _getWorkflowName()
        {
            return "courselist";
        }
    }
    
    /**
     * Builds courses. The resolved org unit ids flow down into nested course lists and, through
     * them, into their courses. Nested course parts get only the catalog, and courseType is given
     * as a CourseNature code.
     */
    public class CourseBuilder extends AbstractODFContentBuilder<Course, CourseBuilder>
    {
        protected List<String> _defaultOrgUnitIds = new ArrayList<>();
        
        public CourseBuilder()
        {
            super();
        }

        @Override
        protected Map<String, Object> _getContentValues(Map<String, Object> data) throws DaltaliaRepositoryException, WorkflowException
        {
            Map<String, Object> contentValues = new HashMap<>();
            
            // Same rule as for programs: a list of OrgUnit objects or ids from the data, otherwise
            // the defaults, and "orgUnit" is always stored.
            List<String> orgUnitIds = data.containsKey("orgUnit") ? _getOrgUnitIds(data, "orgUnit") : _defaultOrgUnitIds;
            
            contentValues.put("orgUnit", orgUnitIds);
                        
            for (Map.Entry<String, Object> entry : data.entrySet())
            {
                switch (entry.getKey())
                {
                    case "orgUnit":
                        break;
                        
                    case "courseType":
                        // "courseType" holds a nature code, looked up in the CourseNature table,
                        // not a raw type value.
                        contentValues.put("courseType", _getNatureContentId((String) entry.getValue()));
                        break;
                        
                    case "courseLists":
                        // Nested course lists receive this course's org unit ids and catalog as
                        // defaults, so courses nested below them inherit the same org units.
                        List<String> courseListIds = _getCourseLists(data, _catalogName, orgUnitIds);
                        contentValues.put("courseLists", courseListIds);
                        break;
                        
                    case "courseParts":
                        // Only the catalog is forwarded. A course part's workflow course holder
                        // comes only from a "courseHolder" entry in that part's own data.
                        List<String> coursePartIds = _getCourseParts(data, _catalogName);
                        contentValues.put("courseParts", coursePartIds);
                        break;
                        
                    default:
                        contentValues.put(entry.getKey(), entry.getValue());
                }
            }
            
            return contentValues;
        }
        
        @Override
        protected Map<String, Object> _getDefaultValues()
        {
            // "courseType" defaults to the id of the DEFAULT_COURSE_NATURE entry, resolved on
            // every build through the cache.
            return Map.of("courseType", _getNatureContentId(DEFAULT_COURSE_NATURE));
        }
        
        private String _getNatureContentId(String nature)
        {
            if (!_courseNatures.containsKey(nature))
            {
                _courseNatures.put(nature, _odfReferenceTableHelper.getItemFromCode("odf-enumeration.CourseNature", nature).getId());
            }
            return _courseNatures.get(nature);
        }
        
        /**
         * Each element of "courseLists" may be an id, a CourseList, or a map built as a new course
         * list. Any other type fails the Map cast.
         */
        private List<String> _getCourseLists(Map<String, Object> data, String defaultCatalog, List<String> defaultOrgUnitIds) throws DaltaliaRepositoryException, WorkflowException
        {
            List<String> courseListIds = new ArrayList<>();
            
            List<Object> dataChildren = (List<Object>) data.get("courseLists");

            for (Object child : dataChildren)
            {
                if (child instanceof String)
                {
                    courseListIds.add((String) child);
                }
                else if (child instanceof CourseList)
                {
                    courseListIds.add(((CourseList) child).getId());
                }
                else
                {
                    Map<String, Object> dataChild = (Map<String, Object>) child;
                    CourseList courseList = new CourseListBuilder()
                            .withDefaultCatalog(defaultCatalog)
                            .withDefaultOrgUnits(defaultOrgUnitIds)
                            .fromJavaMap(dataChild)
                            .build();
                    courseListIds.add(courseList.getId());
                }
            }
            return courseListIds;
        }
        
        /**
         * Each element of "courseParts" may be an id, a CoursePart, or a map built as a new course
         * part. Any other type fails the Map cast.
         */
        private List<String> _getCourseParts(Map<String, Object> data, String defaultCatalog) throws DaltaliaRepositoryException, WorkflowException
        {
            List<String> coursePartIds = new ArrayList<>();
            
            List<Object> dataChildren = (List<Object>) data.get("courseParts");

            for (Object child : dataChildren)
            {
                if (child instanceof String)
                {
                    coursePartIds.add((String) child);
                }
                else if (child instanceof CoursePart)
                {
                    coursePartIds.add(((CoursePart) child).getId());
                }
                else
                {
                    Map<String, Object> dataChild = (Map<String, Object>) child;
                    CoursePart coursePart = new CoursePartBuilder()
                            .withDefaultCatalog(defaultCatalog)
                            .fromJavaMap(dataChild)
                            .build();
                    coursePartIds.add(coursePart.getId());
                }
            }
            return coursePartIds;
        }
        
        /**
         * Turns the OrgUnit objects into ids and delegates to the list overload.
         */
        public CourseBuilder withDefaultOrgUnits(OrgUnit ...orgUnits)
        {
            return withDefaultOrgUnits(Arrays.stream(orgUnits).map(OrgUnit::getId).collect(Collectors.toList()));
        }
              
        public CourseBuilder withDefaultOrgUnits(List<String> orgUnitIds)
        {
            _defaultOrgUnitIds = orgUnitIds;
            return this;
        }
        
        @Override
        protected String _getContentType()
        {
            return "org.daltalia.plugins.odf.Content.course";
        }
        
        @Override
        protected String _getDefaultTitle()
        {
            return "Course";
        }
        
        @Override
        protected String _getWorkflowName()
        {
            return "course";
        }
    }
    
    /**
     * Builds course parts. Every data key is kept as a value, a nature code is translated when it
     * is present, and a "courseHolder" given as a Course is also passed to the creation workflow.
     */
    public class CoursePartBuilder extends AbstractODFContentBuilder<CoursePart, CoursePartBuilder>
    {
        /** The nature of the course part */
        protected String _nature;
        /** The number of hours of the course part */
        protected Double _nbHours;
        
        public CoursePartBuilder()
        {
            super();
        }
        
        @Override
        protected Map<String, Object> _getContentValues(Map<String, Object> data) throws DaltaliaRepositoryException, WorkflowException
        {
            // Copies the data so that every key, including "courseHolder", is stored as a content
            // value, and only "nature" is replaced.
            Map<String, Object> contentValues = new HashMap<>(data);
            if (data.containsKey("nature"))
            {
                contentValues.put("nature", _getNatureContentId((String) data.get("nature")));
            }
            return contentValues;
        }
        
        @Override
        protected Map<String, Object> _getDefaultValues()
        {
            // A missing "nbHours" becomes DEFAULT_COURSE_PART_NB_HOURS (1.0), and a missing nature
            // becomes the entry id for DEFAULT_COURSE_PART_NATURE.
            return Map.of("nature", _getNatureContentId(DEFAULT_COURSE_PART_NATURE),
                    "nbHours", DEFAULT_COURSE_PART_NB_HOURS);
        }
        
        private String _getNatureContentId(String nature)
        {
            if (!_coursePartNatures.containsKey(nature))
            {
                // This is the only lookup in the class that handles a null entry.
                OdfReferenceTableEntry itemFromCode = _odfReferenceTableHelper.getItemFromCode("odf-enumeration.EnseignementNature", nature);
                // When no entry matches, the raw code itself is stored and cached. For example, an
                // unknown code "XYZ" is saved as "XYZ" instead of failing.
                _coursePartNatures.put(nature, itemFromCode != null ? itemFromCode.getId() : nature);
            }
            return _coursePartNatures.get(nature);
        }

        @Override
        protected String _getContentType()
        {
            return "org.daltalia.plugins.odf.Content.coursePart";
        }
        
        @Override
        protected String _getDefaultTitle()
        {
            return "CoursePart";
        }
        
        @Override
        protected String _getWorkflowName()
        {
            return "course-part";
        }
        
        @Override
        protected Map<String, Object> _getWorkflowInputs()
        {
            // Starts from the base inputs, so the catalog and name computation mode are kept.
            Map<String, Object> inputs = super._getWorkflowInputs();
            // Reads the untouched builder data. The chain is empty when "courseHolder" is absent
            // or null, and a value that is not a Course, such as a plain id String, makes
            // Course.class::cast throw a ClassCastException.
            Optional.of("courseHolder")
                .map(_data::get)
                .map(Course.class::cast)
                .map(Course::getId)
                .ifPresent(id -> inputs.put(CreateCoursePartFunction.COURSE_HOLDER_KEY, id));
            return inputs;
        }
    }
    
    /**
     * Builds reference table entries of any content type. The type must be set with
     * withContentType before build(), otherwise a null type is passed to createContent. The data
     * values are stored unchanged and no defaults are added.
     */
    public class ODFTableRefBuilder extends AbstractODFContentBuilder<ModifiableContent, ODFTableRefBuilder>
    {
        private String _contentType;

        public ODFTableRefBuilder()
        {
            super();
        }
        
        @Override
        protected String _getContentType()
        {
            return _contentType;
        }

        @Override
        protected String _getDefaultTitle()
        {
            return "TableRef";
        }

        @Override
        protected String _getWorkflowName()
        {
            return "reference-table";
        }

        /**
         * Sets the content type returned by _getContentType. The builder itself does not check the
         * value.
         */
        public ODFTableRefBuilder withContentType(String contentType)
        {
            _contentType = contentType;
            return this;
        }
    }
    
    /**
     * Builds persons. It uses the base behaviour: the data values are stored unchanged and no
     * defaults are added.
     */
    public class PersonBuilder extends AbstractODFContentBuilder<Person, PersonBuilder>
    {
        public PersonBuilder()
        {
            super();
        }

        @Override
        protected String _getContentType()
        {
            return "org.daltalia.plugins.odf.Content.person";
        }
        
        @Override
        protected String _getDefaultTitle()
        {
            return "Person";
        }
        
        @Override
        protected String _getWorkflowName()
        {
            return "person";
        }
        
    }
    
    /**
     * Shared by several builders. Each list element may be an OrgUnit, which is turned into its
     * id, or a String id. Any other type fails the cast, and a missing key or null list throws a
     * NullPointerException.
     */
    private List<String> _getOrgUnitIds(Map<String, Object> data, String key)
    {
        List<String> orgUnitIds = new ArrayList<>();
        List<Object> orgUnits = (List<Object>) data.get(key);
        for (Object orgUnit : orgUnits)
        {
            String orgUnitId = orgUnit instanceof OrgUnit ? ((OrgUnit) orgUnit).getId() : (String) orgUnit;
            orgUnitIds.add(orgUnitId);
        }
        return orgUnitIds;
    }
    
    /**
     * Used by the program, sub program and container builders. Any Content is accepted as an
     * existing child, not only program parts. Nested maps are built by the builder chosen from
     * their programPartType, or from the caller's default type, and inherit the caller's catalog
     * and org unit ids. The returned ids keep the input order.
     */
    private List<String> _getAbstractProgramPartChildren(Map<String, Object> data, String contentTitle, ProgramPartType defaultProgramPartType, String defaultCatalog, List<String> defaultOrgUnits) throws DaltaliaRepositoryException, WorkflowException
    {
        List<String> children = new ArrayList<>();
        
        List<Object> dataChildren = (List<Object>) data.get("childProgramParts");

        for (Object child : dataChildren)
        {
            if (child instanceof String)
            {
                children.add((String) child);
            }
            else if (child instanceof Content)
            {
                children.add(((Content) child).getId());
            }
            else
            {
                Map<String, Object> dataChild = (Map<String, Object>) child;
                // Example: a container passes COURSE_LIST as the default, but a child map with
                // programPartType "SUB_PROGRAM" is still built as a sub program.
                ProgramPartType programPartType = _getProgramPartType(dataChild, contentTitle, defaultProgramPartType);
                
                if (ProgramPartType.SUB_PROGRAM.equals(programPartType))
                {
                    SubProgram subProgram = new SubProgramBuilder()
                            .withDefaultCatalog(defaultCatalog)
                            .withDefaultOrgUnits(defaultOrgUnits)
                            .fromJavaMap(dataChild)
                            .build();
                    children.add(subProgram.getId());
                }
                else if (ProgramPartType.CONTAINER.equals(programPartType))
                {
                    Container container = new ContainerBuilder()
                            .withDefaultCatalog(defaultCatalog)
                            .withDefaultOrgUnits(defaultOrgUnits)
                            .fromJavaMap(dataChild)
                            .build();
                    children.add(container.getId());
                }
                else if (ProgramPartType.COURSE_LIST.equals(programPartType))
                {
                    CourseList courseList = new CourseListBuilder()
                            .withDefaultCatalog(defaultCatalog)
                            .withDefaultOrgUnits(defaultOrgUnits)
                            .fromJavaMap(dataChild)
                            .build();
                    children.add(courseList.getId());
                }
                else
                {
                    throw new IllegalArgumentException("the '" + PROGRAM_PART_TYPE  + "' in the given child data of the content '" + contentTitle + "' is invalid. The given value is '" 
                            + programPartType 
                            + "' but should be one of the following: '" 
                            + ProgramPartType.SUB_PROGRAM 
                            + "', '" 
                            + ProgramPartType.CONTAINER 
                            + "' or '" 
                            + ProgramPartType.COURSE_LIST 
                            + "'.");
                }
            }
        }
        return children;
    }
    
    private ProgramPartType _getProgramPartType(Map<String, Object> data, String contentTitle, ProgramPartType defaultProgramPartType)
    {
        if (data.containsKey(PROGRAM_PART_TYPE))
        {
            if (data.get(PROGRAM_PART_TYPE) instanceof String)
            {
                // valueOf needs an exact, case-sensitive constant name. For example, "CONTAINER"
                // works, while "container" throws an IllegalArgumentException.
                return ProgramPartType.valueOf((String) data.get(PROGRAM_PART_TYPE));
            }
            else if (data.get(PROGRAM_PART_TYPE) instanceof ProgramPartType)
            {
                return (ProgramPartType) data.get(PROGRAM_PART_TYPE);
            }
            else
            {
                // This is also reached when the key is present with a null value, since null is
                // neither a String nor a ProgramPartType.
                throw new IllegalArgumentException("the '" + PROGRAM_PART_TYPE  + "' in the given data of the content '" + contentTitle + "' is invalid.");
            }
        }
        return defaultProgramPartType;
    }
    
    /**
     * Create a content.
     * @param <T> The result of the action (Normally one of {@link Course}, {@link CourseList}, {@link CoursePart}, {@link Container}, {@link SubProgram}, {@link Program}, {@link OrgUnit}, {@link Person}).
     * @param title The content's title
     * @param contentType The content's type
     * @param workflowName Content's workflow name
     * @param values The values of the content
     * @param inputs The inputs for the workflow process
     * @return the created content.
     * @throws DaltaliaRepositoryException if an error occurred.
     * @throws WorkflowException if an error occurred.
     */
    public <T extends WorkflowAwareContent> T createContent(String title, String contentType, String workflowName, Map<String, Object> values, Map<String, Object> inputs) throws DaltaliaRepositoryException, WorkflowException
    {
        // Passes 1 as the workflow action id, the title twice, the content type as a one-element
        // array, null, and the fixed string "fr". The new content is then read from the result map
        // under the Content class name.
        Map<String, Object> results = _contentWorkflowHelper.createContent(workflowName, 1, title, title, new String[] {contentType}, null, "fr", inputs);
        T content = (T) results.get(Content.class.getName());
        
        // The values are written in a second workflow step, after creation. If editing fails, the
        // content has already been created without its values.
        editContent(content, values);

        return content;
    }
    
    /**
     * Modify a content.
     * @param content The content to modify
     * @param values The new values for the content
     * @throws DaltaliaRepositoryException if an error occurred.
     * @throws WorkflowException if an error occurred.
     */
    public void editContent(WorkflowAwareContent content, Map<String, Object> values) throws DaltaliaRepositoryException, WorkflowException
    {
        // Passes 2 as the workflow action id for every edit made through this helper.
        _contentWorkflowHelper.editContent(content, values, 2);
    }
    
    /**
     * Validate contents.
     * @param contents The contents to validate
     * @throws DaltaliaRepositoryException if an error occurred.
     * @throws WorkflowException if an error occurred.
     */
    public void validateContents(WorkflowAwareContent ...contents) throws DaltaliaRepositoryException, WorkflowException
    {
        for (WorkflowAwareContent content : contents)
        {
            // Each content gets its own inputs map carrying the content and an empty, immutable
            // result map.
            Map<String, Object> inputs = new HashMap<>();
            inputs.put(AbstractContentWorkflowComponent.CONTENT_KEY, content);
            inputs.put(AbstractWorkflowComponent.RESULT_MAP_KEY, Map.of());
            // Contents are processed in argument order with action id 4. A failure stops the loop,
            // so the contents before it have already been processed and the rest are not.
            _contentWorkflowHelper.doAction(content, 4, inputs);
        }
    }
    
}
