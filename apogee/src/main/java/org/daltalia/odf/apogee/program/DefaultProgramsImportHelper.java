package org.daltalia.odf.apogee.program;

import java.util.List;
import java.util.Map;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.odf.apogee.daos.CodeConversionHelper;
import org.daltalia.odf.apogee.daos.CodeConversionHelper.ConversionCodes;
import org.daltalia.odf.apogee.daos.DefaultApogeeDAO;
import org.daltalia.odf.program.Program;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.commons.lang.StringUtils;

/**
 * Default programs import helper
 */
public class DefaultProgramsImportHelper implements ProgramsImportHelper, Serviceable, Component, ThreadSafe
{   
    /** Avalon Role */
    public static final String ROLE = DefaultProgramsImportHelper.class.getName();

    /**
     * Apogee DAO
     */
    protected DefaultApogeeDAO _apogeeDAO;
    private CodeConversionHelper _codeHelper;
    private ContentTypeExtensionPoint _contentTypeExtPoint;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _apogeeDAO = (DefaultApogeeDAO) manager.lookup(DefaultApogeeDAO.ROLE);
        _codeHelper = (CodeConversionHelper) manager.lookup(CodeConversionHelper.ROLE);
        _contentTypeExtPoint = (ContentTypeExtensionPoint) manager.lookup(ContentTypeExtensionPoint.ROLE);
    }

    @Override
    public void importFields(Program program, ProgramResultItem apogeeProgram, String code, String title,
            List<Integer> modalities)
    {
        program.setCode(code);
        program.setCdmCode(code);

        program.synchronizeMetadata("title", true);
        program.setRemoteMetadata("title", title);

        String domain = apogeeProgram.getDomain();
        if (StringUtils.isNotEmpty(domain))
        {
            program.synchronizeMetadata("ministryDomain", true);
            program.setRemoteMetadata("ministryDomain", domain);
            program.setMinisteryDomain("");
        }

        // Set the domain from domain-discipline mapping
        String number = apogeeProgram.getCodDiscipline();
        if (StringUtils.isNotEmpty(number))
        {
            String cdmCode = _codeHelper.getCdmCode(ConversionCodes.DISCIPLINE, number);

            ContentType type = _contentTypeExtPoint.getExtension(program.getType());
            boolean isMultiple = type.getMetadataDefinition("domain-discipline").isMultiple();
            if (StringUtils.isNotEmpty(cdmCode))
            {
                number = cdmCode;
                String dom = cdmCode.substring(0, cdmCode.indexOf("."));
                program.setDomain(dom);
            }

            _setProgramMeta(program, number, isMultiple);
        }

        String mention = apogeeProgram.getMention();
        if (StringUtils.isNotEmpty(mention))
        {
            program.synchronizeMetadata("mention", true);
            program.setRemoteMetadata("mention", mention);
            program.setMention("");
        }

        String speciality = apogeeProgram.getSpeciality();
        if (StringUtils.isNotEmpty(speciality))
        {
            program.synchronizeMetadata("speciality", true);
            program.setRemoteMetadata("speciality", speciality);
            program.setSpeciality("");
        }

        String degree = apogeeProgram.getType();
        if (StringUtils.isNotEmpty(degree))
        {
            String cdmCode = _codeHelper.getCdmCode(ConversionCodes.DEGREE, degree);
            if (StringUtils.isNotEmpty(cdmCode))
            {
                program.synchronizeMetadata("degree", true);
                program.setRemoteMetadata("degree", cdmCode);
                program.setDegree("");
            }
            else
            {
                program.synchronizeMetadata("degree", true);
                program.setRemoteMetadata("degree", degree);
                program.setDegree("");
            }
        }

        String level = apogeeProgram.getLevel();
        if (StringUtils.isNotEmpty(level))
        {
            String cdmCode = _codeHelper.getCdmCode(ConversionCodes.LEVEL, level);
            if (StringUtils.isNotEmpty(cdmCode))
            {
                program.synchronizeMetadata("educationLevel", true);
                program.setRemoteMetadata("educationLevel", cdmCode);
                program.setEducationLevel("");
            }
            else
            {
                program.synchronizeMetadata("educationLevel", true);
                program.setRemoteMetadata("educationLevel", level);
                program.setEducationLevel("");
            }
        }

        String ndi = apogeeProgram.getCodNdi();
        if (StringUtils.isNotEmpty(ndi))
        {
            String cdmCode = _codeHelper.getCdmCode(ConversionCodes.EDUCATION_TYPE, ndi);
            if (StringUtils.isNotEmpty(cdmCode))
            {
                program.synchronizeMetadata("educationKind", true);
                program.setRemoteMetadata("educationKind", cdmCode);
                program.setEducationKind("");
            }
            else
            {
                program.synchronizeMetadata("educationKind", true);
                program.setRemoteMetadata("educationKind", ndi);
                program.setEducationKind("");
            }
        }

        String ects = apogeeProgram.getCredits();
        if (StringUtils.isNotEmpty(ects))
        {
            program.synchronizeMetadata("ects", true);
            program.setRemoteMetadata("ects", ects);
            program.setEcts("");
        }

        String duration = apogeeProgram.getDuration();
        if (StringUtils.isNotEmpty(duration))
        {
            program.synchronizeMetadata("duration", true);
            program.setRemoteMetadata("duration", duration);
            program.setDuration("");
        }

        setModalities(program, modalities);
    }

    /**
     * Set the discipline on the given program.
     * @param program the program
     * @param discipline the discipline code
     * @param isMultiple if true, this metadata is considered as multiple
     */
    private void _setProgramMeta(Program program, String discipline, boolean isMultiple)
    {
        if (isMultiple)
        {
            program.synchronizeMetadata("domain-discipline", true);
            program.setRemoteMetadata("domain-discipline", new String[] {discipline});
            program.getMetadataHolder().setMetadata("domain-discipline", new String[0]);
        }
        else
        {
            program.synchronizeMetadata("domain-discipline", true);
            program.setRemoteMetadata("domain-discipline", discipline);
            program.getMetadataHolder().setMetadata("domain-discipline", "");
        }
    }

    /**
     * Sets the modalities of the given program.
     * 
     * @param program the program.
     * @param modalities the program modalities, may be null.
     */
    protected void setModalities(Program program, List<Integer> modalities)
    {
        if (modalities != null)
        {
            for (Integer i : modalities)
            {
                if (i == null)
                {
                    continue;
                }

                if (i == 1 || i == 3)
                {
                    program.synchronizeMetadata("initialEducation", true);
                    program.setRemoteMetadata("initialEducation", true);
                    program.setInitialEducation(false);
                }
                else if (i == 2 || i == 5 || i == 6)
                {
                    program.synchronizeMetadata("continuingEducation", true);
                    program.setRemoteMetadata("continuingEducation", true);
                    program.setContinuingEducation(false);
                }

                if (i == 4)
                {
                    program.synchronizeMetadata("apprenticeship", true);
                    program.setRemoteMetadata("apprenticeship", true);
                    program.setApprenticeship(false);
                }

            }
        }
    }

    @Override
    public void importAddFields(Program program, Map<String, Object> addElements)
    {
        importAddField(program, addElements, "EXI_PRG", "presentation");
        importAddField(program, addElements, "ORG_ETUDE", "teachingOrganization");
        importAddField(program, addElements, "CND_ACC", "accessCondition");
        importAddField(program, addElements, "LNG_CRS_EXM", "educationLanguage");
    }
    
    /**
     * Import a single additional field from element.
     * 
     * @param program the program
     * @param addElements addElements the additional elements map
     * @param keyElt The key of the element in the addElement Map
     * @param metadataname the metdata to synchronize
     */
    protected void importAddField(Program program, Map<String, Object> addElements, String keyElt, String metadataname)
    {
        if (addElements.containsKey(keyElt))
        {
            String addElt = (String) addElements.get(keyElt);
            if (StringUtils.isNotEmpty(addElt))
            {
                program.synchronizeMetadata(metadataname, true);
                program.setRemoteMetadata(metadataname, addElt);
            }
        }
    }

    @Override
    public boolean synchronizeFields(Program program, ProgramResultItem apogeeProgram, String title,
            List<Integer> modalities)
    {
        boolean hasChanged = false;
        // Check if the title have changed
        hasChanged = _synchronizeTitle(program, title, hasChanged);

        // Check if domain has changed
        hasChanged = _synchronizeDomain(program, apogeeProgram, hasChanged);

        // Check if the Jcr discipline has changed
        hasChanged = _synchronizeDiscipline(program, apogeeProgram, hasChanged);

        // check if the Jcr mention has changed
        hasChanged = _synchronizeMention(program, apogeeProgram, hasChanged);

        // check if the Jcr speciality has changed
        hasChanged = _synchronizeSpeciality(program, apogeeProgram, hasChanged);

        // check if the Jcr degree has changed
        hasChanged = _synchronizeDegree(program, apogeeProgram, hasChanged);

        // check if the Jcr level has changed
        hasChanged = _synchronizeLevel(program, apogeeProgram, hasChanged);

        // check if the Jcr NDI has changed
        hasChanged = _synchronizeNDI(program, apogeeProgram, hasChanged);

        // check if the Jcr ECTS has changed
        hasChanged = _synchronizeECTS(program, apogeeProgram, hasChanged);

        // check if the Jcr duration has changed
        hasChanged = _synchronizeDuration(program, apogeeProgram, hasChanged);

        boolean modChanged = synchronizeModalities(program, modalities);

        return hasChanged || modChanged;
    }

    /**
     * Check if the duration has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param apogeeProgram the program in Apogee.
     * @param currentChangedState the current flag.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeDuration(Program program, ProgramResultItem apogeeProgram, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;

        String duration = apogeeProgram.getDuration();
        String oldDuration = program.getMetadataHolder().getString("duration_remote", "");
        if (StringUtils.isNotEmpty(duration))
        {
            if (!duration.equalsIgnoreCase(oldDuration))
            {
                program.setRemoteMetadata("duration", duration);
                hasChanged = true;
            }
        }
        else
        {
            if (StringUtils.isNotEmpty(oldDuration))
            {
                program.setRemoteMetadata("duration", "");
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /**
     * Check if the ECTS has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param apogeeProgram the program in Apogee.
     * @param currentChangedState the current flag.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeECTS(Program program, ProgramResultItem apogeeProgram, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;

        String ects = apogeeProgram.getCredits();
        String oldEcts = program.getMetadataHolder().getString("ects_remote", "");
        if (StringUtils.isNotEmpty(ects))
        {
            if (!ects.equalsIgnoreCase(oldEcts))
            {
                program.setRemoteMetadata("ects", ects);
                hasChanged = true;
            }
        }
        else
        {
            if (StringUtils.isNotEmpty(oldEcts))
            {
                program.setRemoteMetadata("ects", "");
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /**
     * Check if the NDI has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param apogeeProgram the program in Apogee.
     * @param currentChangedState the current flag.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeNDI(Program program, ProgramResultItem apogeeProgram, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;

        String ndi = apogeeProgram.getCodNdi();
        String oldCode = program.getMetadataHolder().getString("educationKind_remote", "");
        String cdmCode = _codeHelper.getCdmCode(ConversionCodes.EDUCATION_TYPE, ndi);
        if (StringUtils.isNotEmpty(ndi))
        {
            if (StringUtils.isNotEmpty(cdmCode))
            {
                if (!cdmCode.equalsIgnoreCase(oldCode))
                {
                    program.setRemoteMetadata("educationKind", cdmCode);
                    hasChanged = true;
                }
            }
            else
            {
                if (!ndi.equalsIgnoreCase(oldCode))
                {
                    program.setRemoteMetadata("educationKind", ndi);
                    hasChanged = true;
                }
            }
        }
        else
        {
            if (StringUtils.isNotEmpty(oldCode))
            {
                program.setRemoteMetadata("educationKind", "");
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /**
     * Check if the level has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param apogeeProgram the program in Apogee.
     * @param currentChangedState the current flag.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeLevel(Program program, ProgramResultItem apogeeProgram, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;

        String level = apogeeProgram.getLevel();
        String oldCode = program.getMetadataHolder().getString("educationLevel_remote", "");
        String cdmCode = _codeHelper.getCdmCode(ConversionCodes.LEVEL, level);
        if (StringUtils.isNotEmpty(level))
        {
            if (StringUtils.isNotEmpty(cdmCode))
            {
                if (!cdmCode.equalsIgnoreCase(oldCode))
                {
                    program.setRemoteMetadata("educationLevel", cdmCode);
                    hasChanged = true;
                }
            }
            else
            {
                if (!level.equalsIgnoreCase(oldCode))
                {
                    program.setRemoteMetadata("educationLevel", level);
                    hasChanged = true;
                }
            }
        }
        else
        {
            if (StringUtils.isNotEmpty(oldCode))
            {
                program.setRemoteMetadata("educationLevel", "");
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /**
     * Check if the degree has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param apogeeProgram the program in Apogee.
     * @param currentChangedState the current flag.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeDegree(Program program, ProgramResultItem apogeeProgram, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;

        String degree = apogeeProgram.getType();
        String oldCode = program.getMetadataHolder().getString("degree_remote", "");
        String cdmCode = _codeHelper.getCdmCode(ConversionCodes.DEGREE, degree);
        if (StringUtils.isNotEmpty(degree))
        {
            if (StringUtils.isNotEmpty(cdmCode))
            {
                if (!cdmCode.equalsIgnoreCase(oldCode))
                {
                    program.setRemoteMetadata("degree", cdmCode);
                    hasChanged = true;
                }
            }
            else
            {
                if (!degree.equalsIgnoreCase(oldCode))
                {
                    program.setRemoteMetadata("degree", degree);
                    hasChanged = true;
                }
            }
        }
        else
        {
            if (StringUtils.isNotEmpty(oldCode))
            {
                program.setRemoteMetadata("degree", "");
                hasChanged = true;
            }
        }
        
        return hasChanged;
    }

    /**
     * Check if the speciality has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param apogeeProgram the program in Apogee.
     * @param currentChangedState the current flag.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeSpeciality(Program program, ProgramResultItem apogeeProgram,
            boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;

        String speciality = apogeeProgram.getSpeciality();
        String oldSpeciality = program.getMetadataHolder().getString("speciality_remote", "");
        if (StringUtils.isNotEmpty(speciality))
        {
            if (!speciality.equalsIgnoreCase(oldSpeciality))
            {
                program.setRemoteMetadata("speciality", speciality);
                hasChanged = true;
            }
        }
        else
        {
            if (StringUtils.isNotEmpty(oldSpeciality))
            {
                program.setRemoteMetadata("speciality", "");
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /**
     * Check if the mention has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param apogeeProgram the program in Apogee.
     * @param currentChangedState the current flag.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeMention(Program program, ProgramResultItem apogeeProgram, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;

        String mention = apogeeProgram.getMention();
        String oldMention = program.getMetadataHolder().getString("mention_remote", "");
        if (StringUtils.isNotEmpty(mention))
        {
            if (!mention.equalsIgnoreCase(oldMention))
            {
                program.setRemoteMetadata("mention", mention);
                hasChanged = true;
            }
        }
        else
        {
            if (StringUtils.isNotEmpty(oldMention))
            {
                program.setRemoteMetadata("mention", "");
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /**
     * Check if the discipline has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param apogeeProgram the program in Apogee.
     * @param currentChangedState the current flag.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeDiscipline(Program program, ProgramResultItem apogeeProgram, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;

        String discipline = apogeeProgram.getCodDiscipline();
        String[] oldDisc = program.getMetadataHolder().getStringArray("domain-discipline_remote", new String[0]);
        if (StringUtils.isNotEmpty(discipline))
        {
            String newDisc = _codeHelper.getCdmCode(ConversionCodes.DISCIPLINE, discipline);
            if (StringUtils.isNotEmpty(newDisc))
            {
                if (oldDisc.length == 0 || !newDisc.equalsIgnoreCase(oldDisc[0]))
                {
                    program.setRemoteMetadata("domain-discipline", new String[] {newDisc});
                    hasChanged = true;
                }
            }
            else
            {
                if (oldDisc.length == 0 || !discipline.equalsIgnoreCase(oldDisc[0]))
                {
                    program.setRemoteMetadata("domain-discipline", new String[] {discipline});
                    hasChanged = true;
                }
            }
        }
        else
        {
            if (oldDisc.length > 0 && StringUtils.isNotEmpty(oldDisc[0]))
            {
                program.setRemoteMetadata("domain-discipline", new String[] {""});
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /**
     * Check if the domain has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param apogeeProgram the program in Apogee.
     * @param currentChangedState the current flag.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeDomain(Program program, ProgramResultItem apogeeProgram, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;

        String domain = apogeeProgram.getDomain();
        String oldDomain = program.getMetadataHolder().getString("ministryDomain_remote", "");
        if (StringUtils.isNotEmpty(domain))
        {
            if (!domain.equalsIgnoreCase(oldDomain))
            {
                program.setRemoteMetadata("ministryDomain", domain);
                hasChanged = true;
            }
        }
        else
        {
            if (StringUtils.isNotEmpty(oldDomain))
            {
                program.setRemoteMetadata("ministryDomain", "");
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /**
     * Check if the title has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param title the new title.
     * @param currentChangedState the current flag.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeTitle(Program program, String title, boolean currentChangedState)
    {
        boolean hasChanged = currentChangedState;

        String oldTitle = program.getMetadataHolder().getString("title_remote", "");
        if (!title.equalsIgnoreCase(oldTitle))
        {
            program.setRemoteMetadata("title", title);
            hasChanged = true;
        }

        return hasChanged;
    }

    /**
     * Check if the modalities have been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param modalities the modalities in Apogee.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean synchronizeModalities(Program program, List<Integer> modalities)
    {
        boolean hasChanged = false;
        boolean init = program.getMetadataHolder().getBoolean("initialEducation_remote", false);
        boolean continuing = program.getMetadataHolder().getBoolean("continuingEducation_remote", false);
        boolean app = program.getMetadataHolder().getBoolean("apprenticeship_remote", false);

        if (modalities != null)
        {
            hasChanged = _synchronizeInitialEducation(program, modalities, hasChanged, init);
            hasChanged = _synchronizeContinuingEducation(program, modalities, hasChanged, continuing);
            hasChanged = _synchronizeApprenticeship(program, modalities, hasChanged, app);
        }

        return hasChanged;
    }

    /**
     * Check if the apprenticeship has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param modalities the modalities in Apogee.
     * @param currentChangedState the current flag.
     * @param app the current apprenticeship value.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeApprenticeship(Program program, List<Integer> modalities, boolean currentChangedState,
            boolean app)
    {
        boolean hasChanged = currentChangedState;

        if (modalities.contains(4) && !app)
        {
            program.setRemoteMetadata("apprenticeship", true);
            hasChanged = true;
        }
        else if (!modalities.contains(4) && app)
        {
            program.setRemoteMetadata("apprenticeship", false);
            hasChanged = true;
        }

        return hasChanged;
    }

    /**
     * Check if the continuing education has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param modalities the modalities in Apogee.
     * @param currentChangedState the current flag.
     * @param continuing the current continuing education value.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeContinuingEducation(Program program, List<Integer> modalities,
            boolean currentChangedState, boolean continuing)
    {
        boolean hasChanged = currentChangedState;

        if ((modalities.contains(2) || modalities.contains(5) || modalities.contains(6)) && !continuing)
        {
            program.setRemoteMetadata("continuingEducation", true);
            hasChanged = true;
        }
        else if (!(modalities.contains(2) || modalities.contains(5) || modalities.contains(6)) && continuing)
        {
            program.setRemoteMetadata("continuingEducation", false);
            hasChanged = true;
        }

        return hasChanged;
    }

    /**
     * Check if the initial education has been modified in synchronization.
     * If it was, update the value and return true; otherwise, do nothing and return the
     * current state of the modification flag.
     * @param program the program.
     * @param modalities the modalities in Apogee.
     * @param currentChangedState the current flag.
     * @param init the current initial education value.
     * @return true if the program metadata has been modified; false otherwise.
     */
    private boolean _synchronizeInitialEducation(Program program, List<Integer> modalities, boolean currentChangedState,
            boolean init)
    {
        boolean hasChanged = currentChangedState;

        if ((modalities.contains(1) || modalities.contains(3)) && !init)
        {
            program.setRemoteMetadata("initialEducation", true);
            hasChanged = true;
        }
        else if (!(modalities.contains(1) || modalities.contains(3)) && init)
        {
            program.setRemoteMetadata("initialEducation", false);
            hasChanged = true;
        }

        return hasChanged;
    }

    @Override
    public boolean synchronizeAddFields(Program program, Map<String, Object> addElements)
    {
        boolean presentationChanged = syncAddField(program, addElements, "EXI_PRG", "presentation");
        boolean teachingOrganizationChanged = syncAddField(program, addElements, "ORG_ETUDE", "teachingOrganization");
        boolean accessConditionChanged = syncAddField(program, addElements, "CND_ACC", "accessCondition");
        boolean educationLanguageChanged = syncAddField(program, addElements, "LNG_CRS_EXM", "educationLanguage");

        return presentationChanged || teachingOrganizationChanged || accessConditionChanged || educationLanguageChanged;
    }

    /**
     * Synchronize an additional metadata
     * @param program the program
     * @param addElements the map of additional elements
     * @param keyElt the key of the elements to compare
     * @param metadataname the metadata
     * @return true if the field has been changed
     */
    protected boolean syncAddField(Program program, Map<String, Object> addElements, String keyElt, String metadataname)
    {
        boolean hasChanged = false;

        if (program.getMetadataHolder().hasMetadata(metadataname + "_remote"))
        {
            if (addElements.containsKey(keyElt))
            {
                String addElt = (String) addElements.get(keyElt);
                String oldValue = program.getMetadataHolder().getString(metadataname + "_remote");
    
                if (StringUtils.isNotEmpty(addElt))
                {
                    if (!oldValue.equals(addElt))
                    {
                        program.setRemoteMetadata(metadataname, addElt);
                        hasChanged = true;
                    }
                }
                else
                {
                    if (StringUtils.isNotEmpty(oldValue))
                    {
                        program.setRemoteMetadata(metadataname, "");
                        hasChanged = true;
                    }
                }
            }
            else if (StringUtils.isNotEmpty(program.getMetadataHolder().getString(metadataname + "_remote")))
            {
                program.setRemoteMetadata(metadataname, "");
                hasChanged = true;
            }
        }
        else if (addElements.containsKey(keyElt))
        {
            String addElt = (String) addElements.get(keyElt);
            if (StringUtils.isNotEmpty(addElt))
            {
                program.synchronizeMetadata(metadataname, false);
                program.setRemoteMetadata(metadataname, addElt);
                hasChanged = true;
            }
        }

        return hasChanged;
    }
}
