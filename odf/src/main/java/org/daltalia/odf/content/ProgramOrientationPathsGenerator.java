/*
 * Builds an XML description of the study routes through an ODF program or subprogram, following
 * the year containers and their declared previous and next years. generate resolves the content
 * and checks the view, then hands off to _extractAllYears, which keeps only years with a positive
 * level. _computePaths starts one path per year that has no previous year, and _getParts walks
 * each path depth first. Years that run in an unbroken chain inside one parent become a single
 * part when they fill that parent. The records are then streamed as orientation-paths, path and
 * part elements to the SAX content handler.
 */
package org.daltalia.odf.content;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.daltalia.cms.contenttype.ContentTypesHelper;
import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.data.RichText;
import org.daltalia.cms.data.RichTextHelper;
import org.daltalia.cms.repository.Content;
import org.daltalia.odf.ODFHelper;
import org.daltalia.odf.program.AbstractProgram;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.ProgramPart;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.odf.program.TraversableProgramPart;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.jcr.SimpleDaltaliaObject;
import org.daltalia.runtime.model.View;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

/**
 * Generator that computes orientation paths for a program.
 */
public class ProgramOrientationPathsGenerator extends ServiceableGenerator
{
    /**
     * The whole resolved view name must match, so "main" and "main-light" are accepted and
     * anything else yields an empty document.
     */
    private static final Pattern __ALLOWED_VIEW_NAMES = Pattern.compile("main[a-z\\-]*");

    /** Maximum length of the description for each year */
    private static final int _MAX_DESC_LENGTH_PER_YEAR = 160;

    /**
     * These four helpers are looked up once in service, which must run before generate.
     */
    private ContentTypesHelper _cTypesHelper;
    private DaltaliaObjectResolver _resolver;
    private ODFHelper _odfHelper;
    private RichTextHelper _richTextHelper;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        _cTypesHelper = (ContentTypesHelper) smanager.lookup(ContentTypesHelper.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _odfHelper = (ODFHelper) smanager.lookup(ODFHelper.ROLE);
        _richTextHelper = (RichTextHelper) smanager.lookup(RichTextHelper.ROLE);
    }

    /**
     * The content comes from the request attribute first and from the contentId parameter second,
     * and the XML is emitted only if it is an AbstractProgram rendered with an allowed view.
     */
    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        Content content = (Content) request.getAttribute(Content.class.getName());

        if (content == null)
        {
            String contentId = request.getParameter("contentId");
            if (StringUtils.isBlank(contentId))
            {
                throw new IllegalArgumentException("Content is missing in request attribute or parameters");
            }
            // Reached only when no content was set as a request attribute, and a blank contentId
            // fails before any lookup.
            content = _resolver.resolveById(contentId);
        }

        // The pattern binding gives abstractProgram, which is later used as the root for year
        // extraction and parent lookup.
        if (!(content instanceof AbstractProgram abstractProgram))
        {
            throw new IllegalArgumentException("Cannot get orientation paths of a non abstract program '" + content.getId() + "'");
        }

        String viewName = this.parameters.getParameter("viewName", "");
        String fallbackViewName = this.parameters.getParameter("fallbackViewName", "");
        // The fallback view name is used only when viewName yields no view, and an empty name is
        // passed as is when either sitemap parameter is missing.
        View view = _cTypesHelper.getViewWithFallback(viewName, fallbackViewName, content);

        // A null view also produces the empty root element, so callers always receive a
        // well-formed document.
        if (view == null || !__ALLOWED_VIEW_NAMES.matcher(view.getName()).matches())
        {
            // Empty document if there is no view or the view name is not allowed
            contentHandler.startDocument();
            XMLUtils.createElement(contentHandler, "orientation-paths");
            contentHandler.endDocument();
            return;
        }

        List<YearContainer> allYears = _extractAllYears(abstractProgram);
        List<OrientationPath> orientationPaths = _computePaths(allYears);

        contentHandler.startDocument();

        // The overall bounds are the lowest path start and the highest path end, and both stay -1
        // when no path could be built.
        int minYear = orientationPaths.stream()
            .mapToInt(OrientationPath::minYear)
            .min()
            .orElse(-1);
        int maxYear = orientationPaths.stream()
            .mapToInt(OrientationPath::maxYear)
            .max()
            .orElse(-1);

        AttributesImpl attr = new AttributesImpl();
        attr.addCDATAAttribute("minYear", String.valueOf(minYear));
        attr.addCDATAAttribute("maxYear", String.valueOf(maxYear));

        XMLUtils.startElement(contentHandler, "orientation-paths", attr);

        for (OrientationPath path : orientationPaths)
        {
            _saxOrientationPath(path);
        }

        XMLUtils.endElement(contentHandler, "orientation-paths");
        contentHandler.endDocument();
    }

    /**
     * Wraps each year container with its numeric level, its parent program item and its links to
     * previous and next years. Links to years outside the same program are dropped.
     */
    private List<YearContainer> _extractAllYears(AbstractProgram abstractProgram)
    {
        List<YearContainer> result = new ArrayList<>();
        // yearIds is a set of the ids found here, used below to filter the link lists.
        Set<Container> years = _odfHelper.getYears(abstractProgram);
        Set<String> yearIds = years.stream()
            .map(SimpleDaltaliaObject::getId)
            .collect(Collectors.toSet());

        for (Container year : years)
        {
            // Stays -1 when the period code is missing or cannot be parsed, and such years are
            // skipped.
            int yearLevel = -1;
            try
            {
                String period = (String) year.getValue("period/code");
                // The level is the suffix after the five-character prefix, so "annee2" gives
                // substring "2" and level 2. A non-numeric suffix throws and is only logged.
                if (StringUtils.isNotBlank(period) && period.startsWith("annee") && period.length() > 5)
                {
                    String numberStr = period.substring(5);
                    yearLevel = Integer.parseInt(numberStr);
                }
            }
            catch (Exception e)
            {
                getLogger().warn("Failed to extract year level from container " + year.getId(), e);
            }

            // Keeping only positive levels means every YearContainer has yearLevel of at least 1.
            if (yearLevel > 0)
            {
                // Filtering against yearIds removes links to years of other programs, so a year
                // whose only previous year lies elsewhere becomes a starting year here.
                ContentValue[] previousYears = (ContentValue[]) year.getValue("previousYears");
                List<ContentValue> currentPreviousYears = previousYears != null
                        ? Arrays.stream(previousYears).filter(y -> yearIds.contains(y.getContentId())).toList()
                        : List.of();

                ContentValue[] nextYears = (ContentValue[]) year.getValue("nextYears");
                List<ContentValue> currentNextYears = nextYears != null
                        ? Arrays.stream(nextYears).filter(y -> yearIds.contains(y.getContentId())).toList()
                        : List.of();

                // The parent is cast to TraversableProgramPart because _getParts later lists its
                // program part children.
                result.add(new YearContainer(
                    year,
                    yearLevel,
                    (TraversableProgramPart) _odfHelper.getParentProgramItem(year, abstractProgram),
                    currentPreviousYears,
                    currentNextYears
                ));
            }
        }

        return result;
    }

    /**
     * Each starting year yields at most one path, in the order the years were extracted.
     */
    private List<OrientationPath> _computePaths(List<YearContainer> allYears)
    {
        // toMap throws on duplicate keys, but ids come from a Set of containers and are expected
        // to be distinct.
        Map<String, YearContainer> yearsMap = allYears.stream()
            .collect(Collectors.toMap(y -> y.container().getId(), y -> y));

        // Find starting years: years with no previous years and level >= 1
        List<YearContainer> startingYears = allYears.stream()
            .filter(y -> y.previousYears().isEmpty() && y.yearLevel() >= 1)
            .toList();

        List<OrientationPath> paths = new ArrayList<>();

        // A null path is skipped, which happens when the start year gives no parts.
        for (YearContainer startYear : startingYears)
        {
            OrientationPath path = _buildPath(startYear, yearsMap);
            if (path != null)
            {
                paths.add(path);
            }
        }

        return paths;
    }

    /**
     * A new visited set is created per starting year, so two paths may share later years, while
     * within one path each year appears only once.
     */
    private OrientationPath _buildPath(YearContainer fromYear, Map<String, YearContainer> yearsMap)
    {
        List<PathPart> parts = _getParts(fromYear, yearsMap, new HashSet<String>());

        if (parts == null || parts.isEmpty())
        {
            return null;
        }

        // Path bounds span all parts, even parts that sit in parallel branches.
        int minYear = parts.stream().mapToInt(PathPart::minYear).min().orElse(-1);
        int maxYear = parts.stream().mapToInt(PathPart::maxYear).max().orElse(-1);

        return new OrientationPath(minYear, maxYear, parts);
    }

    /**
     * Returns the parts for fromYear and, recursively, for every year reachable after it, in
     * depth-first order. visitedYears is shared across the whole recursion of one path and is
     * updated by it.
     */
    private List<PathPart> _getParts(YearContainer fromYear, Map<String, YearContainer> yearsMap, Set<String> visitedYears)
    {
        String currentYearId = fromYear.container().getId();
        // Cycle detection
        if (visitedYears.contains(currentYearId))
        {
            getLogger().warn("Cycle detected at year " + currentYearId + ". Stopping path construction.");
            return null;
        }
        // Marking the year before recursing stops a later branch from revisiting it. A year
        // reachable from two branches is emitted only under the first branch walked.
        visitedYears.add(currentYearId);

        // Group years that belong to the same parent and form a linear chain starting from fromYear
        List<YearContainer> groupedYears = new ArrayList<>();
        groupedYears.add(fromYear);
        YearContainer lastYear = fromYear;

        // The chain grows only while the last year has exactly one next year, not yet visited, that
        // lives under the same parent. A fork, a year seen before or a change of parent ends it.
        boolean keepGrouping = true;
        while (keepGrouping)
        {
            List<ContentValue> nextYears = lastYear.nextYears();
            if (nextYears.size() == 1)
            {
                YearContainer nextYear = yearsMap.get(nextYears.get(0).getContentId());
                // Continue grouping only if the next year is not visited yet and has the same parent
                if (nextYear != null && !visitedYears.contains(nextYear.container().getId())
                    && nextYear.parent().getId().equals(lastYear.parent().getId()))
                {
                    groupedYears.add(nextYear);
                    // Chained years are marked visited too, so the loop over next years below
                    // cannot emit them a second time.
                    visitedYears.add(nextYear.container().getId());
                    lastYear = nextYear;
                    continue;
                }
            }
            keepGrouping = false;
        }

        TraversableProgramPart parent = fromYear.parent();
        // Compares the chain length with the number of all program part children of the parent.
        // For example, a subprogram holding two years chained as years 1 and 2 becomes one grouped
        // part, while a chain covering part of a parent stays as single-year parts.
        boolean groupContainsAllYearsInParent = groupedYears.size() == parent.getProgramPartChildren().size();

        List<PathPart> parts = new ArrayList<>();

        // A grouped part stands for the parent itself, so it carries the parent's title and
        // presentation instead of the years'.
        if (groupContainsAllYearsInParent)
        {
            parts.add(_createGroupedPathPart(groupedYears, parent));
        }
        else
        {
            for (YearContainer year : groupedYears)
            {
                parts.add(_createSingleYearPathPart(year));
            }
        }

        // Continue path through all next years
        List<String> allNextYearIds = lastYear.nextYears().stream()
                .map(cv -> cv.getContentId())
                .toList();

        // Only the last year of the chain can branch, because earlier years had exactly one next
        // year inside the chain.
        for (String nextYearId : allNextYearIds)
        {
            YearContainer nextYear = yearsMap.get(nextYearId);
            // Already visited years are skipped here, so at a merge point the shared year is
            // linked through nextPartIds but described only once.
            if (nextYear != null && !visitedYears.contains(nextYearId))
            {
                parts.addAll(_getParts(nextYear, yearsMap, visitedYears));
            }
        }

        return parts;
    }

    /**
     * Builds a part with minYear equal to maxYear, taking the title and a description shortened to
     * 160 characters from the year container itself.
     */
    private PathPart _createSingleYearPathPart(YearContainer year)
    {
        // Part ids reuse the container id with a "part-" prefix, which lets nextParts refer to a
        // later part before it has been built.
        String id = "part-" + year.container().getId();
        int yearLevel = year.yearLevel();
        RichText desc = year.container().getDescription();
        String description = desc != null ? _richTextHelper.richTextToString(desc, _MAX_DESC_LENGTH_PER_YEAR) : "";
        // The links cover every next year that survived the same-program filter, whether that year
        // starts a part or was folded into a grouped one.
        List<String> nextParts = year.nextYears().stream()
                .map(y -> "part-" + y.getContentId())
                .toList();

        return new PathPart(id, year.parent().getId(), _getParentType(year.parent()), year.container().getTitle(), description, yearLevel, yearLevel, List.of(year.container()), nextParts, false);
    }

    /**
     * The years list is never empty, since _getParts always puts fromYear into it.
     */
    private PathPart _createGroupedPathPart(List<YearContainer> years, ProgramPart parent)
    {
        YearContainer firstYear = years.get(0);
        YearContainer lastYear = years.get(years.size() - 1);

        // A grouped part takes the id of its first year, matching the "part-" link that a previous
        // part points at.
        String id = "part-" + firstYear.container().getId();
        int minYear = firstYear.yearLevel();
        int maxYear = lastYear.yearLevel();

        // A program or subprogram parent supplies its presentation, and any other parent is cast
        // to Container for its description.
        RichText desc;
        if (parent instanceof AbstractProgram abstractProgram)
        {
            desc = abstractProgram.getPresentation();
        }
        else
        {
            desc = ((Container) parent).getDescription();
        }

        // The length limit grows with the span, so a part covering years 1 to 3 allows (3 - 1 + 1)
        // * 160 = 480 characters.
        String description = desc != null ? _richTextHelper.richTextToString(desc, (maxYear - minYear + 1) * _MAX_DESC_LENGTH_PER_YEAR) : "";

        List<Container> containers = years.stream()
                .map(y -> y.container())
                .toList();

        // Only the last year's next years are linked, because years inside the group point to each
        // other.
        List<String> nextParts = lastYear.nextYears().stream()
                .map(y -> "part-" + y.getContentId())
                .toList();

        // The parent is cast to Content to read its title.
        return new PathPart(id, parent.getId(), _getParentType(parent), ((Content) parent).getTitle(), description, minYear, maxYear, containers, nextParts, true);
    }

    /**
     * SubProgram is tested before Program, and any other parent is reported as "container".
     */
    private String _getParentType(ProgramPart parent)
    {
        if (parent instanceof SubProgram)
        {
            return "subProgram";
        }
        else if (parent instanceof Program)
        {
            return "program";
        }
        else
        {
            return "container";
        }
    }

    /**
     * duration counts years inclusively, so a path from year 1 to year 3 has duration 3.
     */
    private void _saxOrientationPath(OrientationPath path) throws SAXException
    {
        AttributesImpl pathAttrs = new AttributesImpl();
        pathAttrs.addCDATAAttribute("minYear", String.valueOf(path.minYear()));
        pathAttrs.addCDATAAttribute("maxYear", String.valueOf(path.maxYear()));
        pathAttrs.addCDATAAttribute("duration", String.valueOf(path.maxYear() - path.minYear() + 1));

        XMLUtils.startElement(contentHandler, "path", pathAttrs);

        for (PathPart part : path.parts())
        {
            _saxPathPart(part);
        }

        XMLUtils.endElement(contentHandler, "path");
    }

    /**
     * Writes one part element with its attributes, then the title, description, containers and
     * next-parts children in that fixed order.
     */
    private void _saxPathPart(PathPart part) throws SAXException
    {
        AttributesImpl partAttrs = new AttributesImpl();
        partAttrs.addCDATAAttribute("id", part.id());
        partAttrs.addCDATAAttribute("parentId", part.parentId());
        partAttrs.addCDATAAttribute("parentType", part.parentType());
        partAttrs.addCDATAAttribute("minYear", String.valueOf(part.minYear()));
        partAttrs.addCDATAAttribute("maxYear", String.valueOf(part.maxYear()));
        partAttrs.addCDATAAttribute("duration", String.valueOf(part.maxYear() - part.minYear() + 1));
        partAttrs.addCDATAAttribute("isGrouped", String.valueOf(part.isGrouped()));

        XMLUtils.startElement(contentHandler, "part", partAttrs);

        // Objects.toString turns a null title or description into an empty element instead of
        // passing null to the handler.
        XMLUtils.createElement(contentHandler, "title", Objects.toString(part.title(), ""));
        XMLUtils.createElement(contentHandler, "description", Objects.toString(part.description(), ""));

        XMLUtils.startElement(contentHandler, "containers");
        for (Container container : part.containers())
        {
            AttributesImpl attr = new AttributesImpl();
            attr.addCDATAAttribute("id", container.getId());
            XMLUtils.startElement(contentHandler, "container", attr);

            // A container without pathways gets an empty array and so an empty container element.
            ContentValue[] pathways = (ContentValue[]) container.getValueOrDefault("pathways", new ContentValue[0]);
            for (ContentValue pathway : pathways)
            {
                AttributesImpl pathwayAttr = new AttributesImpl();
                pathwayAttr.addCDATAAttribute("id", pathway.getContentId());
                XMLUtils.createElement(contentHandler, "pathway", pathwayAttr);
            }

            XMLUtils.endElement(contentHandler, "container");
        }
        XMLUtils.endElement(contentHandler, "containers");

        // Each entry is a reference to another part's id attribute, and it may name a part listed
        // in a different path or one that was never emitted as its own part.
        XMLUtils.startElement(contentHandler, "next-parts");
        for (String nextId : part.nextPartIds())
        {
            AttributesImpl attr = new AttributesImpl();
            attr.addCDATAAttribute("ref", nextId);
            XMLUtils.createElement(contentHandler, "part", attr);
        }
        XMLUtils.endElement(contentHandler, "next-parts");

        XMLUtils.endElement(contentHandler, "part");
    }

    /**
     * Helper record containing the info about a container of type year.
     * @param container The container
     * @param yearLevel the level of the year
     * @param parent the program part that contains the given year
     * @param previousYears the list of previous ContentValue
     * @param nextYears the list of next ContentValue
     */
    private record YearContainer(
        Container container,
        int yearLevel,
        TraversableProgramPart parent,
        List<ContentValue> previousYears,
        List<ContentValue> nextYears
    ) {}

    /**
     * Helper record containing the info of a part of a path.
     * @param id the id of the part. It is the id of the first container and it's prefixed with "part-"
     * @param parentId the id of the parent
     * @param parentType the type of the parent : "container" for YearContainer and bloc, "subProgram" for a SubProgram and "program" for a Program.
     * @param title the title of the part
     * @param description the description of the part
     * @param minYear the minimum year
     * @param maxYear the maximum year
     * @param containers the list of containers included in this part
     * @param nextPartIds all the part ids of the next parts. Used to create links between parts.
     * @param isGrouped flag to indicate if this part regroups several containers or not
     */
    public record PathPart (
        String id,
        String parentId,
        String parentType,
        String title,
        String description,
        int minYear,
        int maxYear,
        List<Container> containers,
        List<String> nextPartIds,
        boolean isGrouped
    ) {}

    /**
     * Helper record containing the info of a path.
     * @param minYear the minimum year
     * @param maxYear the maximum year
     * @param parts the different parts that compose the path
     */
    public record OrientationPath (
        int minYear,
        int maxYear,
        List<PathPart> parts
    ) {}
}
