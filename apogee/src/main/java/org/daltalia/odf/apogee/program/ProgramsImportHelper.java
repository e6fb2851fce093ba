package org.daltalia.odf.apogee.program;

import java.util.List;
import java.util.Map;

import org.daltalia.odf.program.Program;

/**
 * Helper to import and synchronize Programs.
 *
 */
public interface ProgramsImportHelper
{
    /** Avalon role.*/
    public static final String ROLE = ProgramsImportHelper.class.getName();
    
    /**
     * Set the fields used during the import.
     * @param program The program
     * @param attrs The attributes
     * @param dublinCode The dublin core code
     * @param title The title
     * @param fields The fields to import
     */
    void importFields(Program program, ProgramResultItem attrs, String dublinCode, String title, List<Integer> fields);

    /**
     *  Import additional fields.
     *  @param program The program
     *  @param addFields All additional fields
     */
    void importAddFields(Program program, Map<String, Object> addFields);

    /**
     * Determine if the Program has to be synchronized. Compare with the Actual BO.
     * @param program The program
     * @param attrs The attributes
     * @param dublinCode The dublin core code
     * @param fields The fields to synchronized
     * @return true if they are differences, and false if not
     */
    boolean synchronizeFields(Program program, ProgramResultItem attrs, String dublinCode, List<Integer> fields);

    /**
     * Determine if the additional fields of the Program has to be synchronized. Compare with the Actual BO.
     * @param program the Program to synchronized.
     * @param addFields additional Field to synchronize
     * @return True if there are differences. False if not.
     */
    boolean synchronizeAddFields(Program program, Map<String, Object> addFields);
}
