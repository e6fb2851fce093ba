/*
 * Copies course data from an Apogee result item onto a Course as remote metadata, once at first
 * import and again at each synchronization. importFields calls synchronizeMetadata(name, true),
 * stores the Apogee value with setRemoteMetadata and calls the matching local setter with an empty
 * string, skipping fields whose Apogee value is empty. synchronizeFields compares each incoming
 * value, case-insensitively, with the value read under "<name>_remote" from the course's metadata
 * holder, writing only on a difference or to blank a value Apogee no longer sends. Teaching terms
 * pass through the shared CodeConversionHelper, so service must have run before either public
 * method.
 */
package org.daltalia.odf.apogee.course;

import org.daltalia.odf.apogee.daos.CodeConversionHelper;
import org.daltalia.odf.apogee.daos.DefaultApogeeDAO;
import org.daltalia.odf.course.Course;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.commons.lang.StringUtils;

/**
 * This class provides utility methods to import fine course data : fields
 */
public class DefaultCoursesImportHelper implements CoursesImportHelper, Serviceable, Component, ThreadSafe
{
    /** Apogee DAO */
    protected DefaultApogeeDAO _apogeeDAO;
    
    /** Code convertor helper */
    protected CodeConversionHelper _codeHelper;

    /**
     * Both components come from the service manager; _codeHelper is used by the teaching-term
     * steps of both importFields and synchronizeFields, so this must complete before they are
     * called.
     */
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _apogeeDAO = (DefaultApogeeDAO) manager.lookup(DefaultApogeeDAO.ROLE);
        _codeHelper = (CodeConversionHelper) manager.lookup(CodeConversionHelper.ROLE);
    }
    
    /**
     * Every optional field follows the same pattern and is written only when Apogee sends a
     * non-empty value; an empty value leaves whatever the course already holds, unlike
     * synchronizeFields, which blanks it.
     */
    @Override
    public void importFields(Course course, CourseResultItem apogeeCourse, String code, String title)
    {
        // Save the apogee code as the elp code and the CDM code
        course.setElpCode(code);
        course.setCdmCode(code);
        
        // Save the title
        course.synchronizeMetadata("title", true);
        // The title has no emptiness check, so it is always flagged and stored, even when empty.
        course.setRemoteMetadata("title", title);
        
        // Save the ECTS
        String ects = apogeeCourse.getCrdElp();
        if (StringUtils.isNotEmpty(ects))
        {
            course.synchronizeMetadata("ects", true);
            course.setRemoteMetadata("ects", ects);
            // The local value is set to an empty string right after the remote value is stored;
            // this happens only inside the non-empty branch.
            course.setEcts("");
        }
        
        // Save the number of CM,TD and TP
        String cm = apogeeCourse.getNbrVolCM();
        String td = apogeeCourse.getNbrVolTD();
        String tp = apogeeCourse.getNbrVolTP();
        
        if (StringUtils.isNotEmpty(cm))
        {
            course.synchronizeMetadata("totalDurationOfCM", true);
            course.setRemoteMetadata("totalDurationOfCM", cm);
            course.setTotalDurationOfCM("");
        }
        
        if (StringUtils.isNotEmpty(td))
        {
            course.synchronizeMetadata("totalDurationOfTD", true);
            course.setRemoteMetadata("totalDurationOfTD", td);
            course.setTotalDurationOfTD("");
        }
        
        if (StringUtils.isNotEmpty(tp))
        {
            course.synchronizeMetadata("totalDurationOfTP", true);
            course.setRemoteMetadata("totalDurationOfTP", tp);
            course.setTotalDurationOfTP("");
        }
        
        // Save the nb hours and its type
        String vol = apogeeCourse.getNbrVolElp();
        // The unit code is appended after a single space, so a volume of "24" with unit code "H"
        // is stored as "24 H"; the string is built before the check but used only when the volume
        // is non-empty.
        String codeVol = " " + apogeeCourse.getVolElpCode();
        if (StringUtils.isNotEmpty(vol))
        {
            course.synchronizeMetadata("nbHours", true);
            course.setRemoteMetadata("nbHours", vol + codeVol);
            course.setNumberOfHours("");
        }
        
        // Save the teaching term
        String period = apogeeCourse.getPelCode();
        if (StringUtils.isNotEmpty(period))
        {
            // A code that the teaching-term file maps to a non-empty value is stored converted; an
            // unmapped code, or one mapped to empty text, is stored exactly as Apogee sent it.
            String value = _codeHelper.getCdmCode(CodeConversionHelper.ConversionCodes.TEACHING_TERM, period);
            if (StringUtils.isNotEmpty(value))
            {
                course.synchronizeMetadata("teachingTerm", true);
                course.setRemoteMetadata("teachingTerm", value);
                course.setTeachingTerm("");
            }
            else
            {
                // Save the teaching term as it is
                course.synchronizeMetadata("teachingTerm", true);
                course.setRemoteMetadata("teachingTerm", period);
                course.setTeachingTerm("");
            }
        }
        
        // Save the number of students
        String nbOfStudents = apogeeCourse.getStudentNbrMax();
        if (StringUtils.isNotEmpty(nbOfStudents))
        {
            course.synchronizeMetadata("maxNumberOfStudents", true);
            course.setRemoteMetadata("maxNumberOfStudents", nbOfStudents);
            course.setMaxNumberOfStudents("");
        }
        
        // Save the place
        String place = apogeeCourse.getLibLieElp();
        if (StringUtils.isNotEmpty(place))
        {
            course.synchronizeMetadata("teachingLocation", true);
            course.setRemoteMetadata("teachingLocation", place);
            course.setTeachingLocation("");
        }
    }
    
    
    /**
     * Each helper receives the running flag and returns it, possibly set to true, so the result is
     * true as soon as any field changed. Because the flag is passed as an argument rather than
     * combined with a short-circuit operator, every helper always runs and every field is updated,
     * even after an earlier change.
     */
    @Override
    public boolean synchronizeFields(Course course, CourseResultItem apogeeCourse, String title)
    {
        boolean hasChanged = false;
        
        hasChanged = _synchronizeTitle(course, title, hasChanged);
        
        hasChanged = _synchronizeECTS(course, apogeeCourse, hasChanged);

        hasChanged = _synchronizeHoursNb(course, apogeeCourse, hasChanged);
        
        hasChanged = _synchronizeTotalNBHours(course, apogeeCourse, hasChanged);
        
        hasChanged = _synchronizeTeachingTerm(course, apogeeCourse, hasChanged);
        
        hasChanged = _synchronizeNBStudents(course, apogeeCourse, hasChanged);
        
        hasChanged = _synchronizePlace(course, apogeeCourse, hasChanged);
        
        return hasChanged;
    }
    
    private boolean _synchronizeTitle(Course course, String title, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;
        
        // A course with no stored remote title reads as "", so any non-empty incoming title counts
        // as a change.
        String oldTitle = course.getMetadataHolder().getString("title_remote", "");
        
        // The comparison ignores case, so "Algebra" against a stored "ALGEBRA" is no change and
        // the stored casing is kept. An empty incoming title against a non-empty stored one is a
        // difference and overwrites it.
        if (!title.equalsIgnoreCase(oldTitle))
        {
            // Save the new title
            course.setRemoteMetadata("title", title);
            hasChanged = true;
        }
        
        return hasChanged;
    }
    
    /**
     * Three outcomes: a non-empty value differing from the stored one replaces it; an empty value
     * blanks a non-empty stored one; otherwise nothing is written and the incoming flag is
     * returned unchanged.
     */
    private boolean _synchronizeECTS(Course course, CourseResultItem apogeeCourse, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;
        
        String ects = apogeeCourse.getCrdElp();
        String oldEcts = course.getMetadataHolder().getString("ects_remote", "");
        
        if (StringUtils.isNotEmpty(ects))
        {
            // The number of ECTS is set
            if (!ects.equalsIgnoreCase(oldEcts))
            {
                course.setRemoteMetadata("ects", ects);
                hasChanged = true;
            }
        }
        else if (StringUtils.isNotEmpty(oldEcts))
        {
            // The number of ECTS is not set & old one is not empty => reset
            course.setRemoteMetadata("ects", "");
            hasChanged = true;
        }
        
        return hasChanged;
    }
    
    /**
     * CM, TD and TP are checked independently, each with the same three outcomes, so one call may
     * update, blank or keep each of the three durations separately.
     */
    private boolean _synchronizeHoursNb(Course course, CourseResultItem apogeeCourse, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;
        
        final String cm = apogeeCourse.getNbrVolCM();
        final String td = apogeeCourse.getNbrVolTD();
        final String tp = apogeeCourse.getNbrVolTP();
    
        String oldCm = course.getMetadataHolder().getString("totalDurationOfCM_remote", "");
        String oldTd = course.getMetadataHolder().getString("totalDurationOfTD_remote", "");
        String oldTp = course.getMetadataHolder().getString("totalDurationOfTP_remote", "");
        
        if (StringUtils.isNotEmpty(cm))
        {
            // The number of CM is set
            if (!cm.equalsIgnoreCase(oldCm))
            {
                course.setRemoteMetadata("totalDurationOfCM", cm);
                hasChanged = true;
            }
        }
        else if (StringUtils.isNotEmpty(oldCm))
        {
            // The number of CM is not set & old one is not empty => reset
            course.setRemoteMetadata("totalDurationOfCM", "");
            hasChanged = true;
        }
        
        if (StringUtils.isNotEmpty(td))
        {
            // The number of TD is set
            if (!td.equalsIgnoreCase(oldTd))
            {
                course.setRemoteMetadata("totalDurationOfTD", td);
                hasChanged = true;
            }
        }
        else if (StringUtils.isNotEmpty(oldTd))
        {
            // The number of TD is not set & old one is not empty => reset
            course.setRemoteMetadata("totalDurationOfTD", "");
            hasChanged = true;
        }
        
        if (StringUtils.isNotEmpty(tp))
        {
            // The number of TP is set
            if (!tp.equalsIgnoreCase(oldTp))
            {
                course.setRemoteMetadata("totalDurationOfTP", tp);
                hasChanged = true;
            }
        }
        else if (StringUtils.isNotEmpty(oldTp))
        {
            // The number of TP is not set & old one is not empty => reset
            course.setRemoteMetadata("totalDurationOfTP", "");
            hasChanged = true;
        }
        
        return hasChanged;
    }

    private boolean _synchronizeTotalNBHours(Course course, CourseResultItem apogeeCourse, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;
        
        String vol = apogeeCourse.getNbrVolElp();
        String codeVol = " " + apogeeCourse.getVolElpCode();
        
        String oldVol = course.getMetadataHolder().getString("nbHours_remote", "");
        
        if (StringUtils.isNotEmpty(vol))
        {
            // The total number of hours is set
            String newVol = vol + codeVol;
            // The comparison uses the volume joined with its unit code, so a change in the unit
            // code alone, e.g. "24 H" becoming "24 HE", is enough to count as a change.
            if (!newVol.equalsIgnoreCase(oldVol))
            {
                course.setRemoteMetadata("nbHours", newVol);
                hasChanged = true;
            }
        }
        else if (StringUtils.isNotEmpty(oldVol))
        {
            // The total number of hours is not set & old one is not empty => reset
            course.setRemoteMetadata("nbHours", "");
            hasChanged = true;
        }
        
        return hasChanged;
    }

    /**
     * The teaching location follows the same set, blank or keep rule as the other optional fields.
     */
    private boolean _synchronizePlace(Course course, CourseResultItem apogeeCourse, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;
        
        String place = apogeeCourse.getLibLieElp();
        String oldPlace = course.getMetadataHolder().getString("teachingLocation_remote", "");
        
        if (StringUtils.isNotEmpty(place))
        {
            // The place is set
            if (!place.equalsIgnoreCase(oldPlace))
            {
                course.setRemoteMetadata("teachingLocation", place);
                hasChanged = true;
            }
        }
        else if (StringUtils.isNotEmpty(oldPlace))
        {
            // The place is not set & old one is not empty => reset
            course.setRemoteMetadata("teachingLocation", "");
            hasChanged = true;
        }
        
        return hasChanged;
    }

    /**
     * The maximum student count is compared as text, so "30" and "030" differ and trigger a write.
     */
    private boolean _synchronizeNBStudents(Course course, CourseResultItem apogeeCourse, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;
        
        String nbOfStudents = apogeeCourse.getStudentNbrMax();
        String oldNb = course.getMetadataHolder().getString("maxNumberOfStudents_remote", "");
        
        if (StringUtils.isNotEmpty(nbOfStudents))
        {
            // The maximum number of students is set
            if (!nbOfStudents.equalsIgnoreCase(oldNb))
            {
                course.setRemoteMetadata("maxNumberOfStudents", nbOfStudents);
                hasChanged = true;
            }
        }
        else if (StringUtils.isNotEmpty(oldNb))
        {
            // The maximum number of students is not set & old one is not empty => reset
            course.setRemoteMetadata("maxNumberOfStudents", "");
            hasChanged = true;
        }
        
        return hasChanged;
    }

    /**
     * The stored value is compared with the converted code, matching what importFields stored.
     * With an unchanged mapping nothing is rewritten, but editing the teaching-term file changes
     * the converted value and triggers an update on the next run.
     */
    private boolean _synchronizeTeachingTerm(Course course, CourseResultItem apogeeCourse, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;
        
        String period = apogeeCourse.getPelCode();
        String oldPeriod = course.getMetadataHolder().getString("teachingTerm_remote", "");
        
        if (StringUtils.isNotEmpty(period))
        {
            String value = _codeHelper.getCdmCode(CodeConversionHelper.ConversionCodes.TEACHING_TERM, period);
            
            if (StringUtils.isNotEmpty(value))
            {
                if (!value.equalsIgnoreCase(oldPeriod))
                {
                    // The teaching term has changed
                    course.setRemoteMetadata("teachingTerm", value);
                    hasChanged = true;
                }
            }
            else
            {
                // No conversion could be done, keep apogee value
                if (!period.equalsIgnoreCase(oldPeriod))
                {
                    course.setRemoteMetadata("teachingTerm", period);
                    hasChanged = true;
                }
            }
        }
        else if (StringUtils.isNotEmpty(oldPeriod))
        {
            // The teaching term is not set & old one is not empty => reset
            course.setRemoteMetadata("teachingTerm", "");
            hasChanged = true;
        }
        
        return hasChanged;
    }
}
