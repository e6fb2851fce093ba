/*
 * A program (a diploma).
 */
package org.daltalia.odf.program;

import javax.jcr.Node;

import org.daltalia.plugins.repository.DaltaliaObjectResolver;

/**
 * A program.
 */
public class Program extends AbstractProgram<ProgramFactory>
{
    /**
     * Wrap the node of a program.
     * @param node the node
     * @param resolver the resolver
     */
    public Program(Node node, DaltaliaObjectResolver resolver)
    {
        super(node, resolver);
    }

    /**
     * Get the CDM code of the program.
     * @return the code, empty when it has none
     */
    public String getCdmCode()
    {
        return getMetadataHolder().getString("cdmCode", "");
    }

    /**
     * Set the ministry domain of the program.
     * @param value the value
     */
    public void setMinisteryDomain(String value)
    {
        getMetadataHolder().setMetadata("ministryDomain", value);
    }

    /**
     * Set the domain of the program.
     * @param value the value
     */
    public void setDomain(String value)
    {
        getMetadataHolder().setMetadata("domain", value);
    }

    /**
     * Set the mention of the program.
     * @param value the value
     */
    public void setMention(String value)
    {
        getMetadataHolder().setMetadata("mention", value);
    }

    /**
     * Set the speciality of the program.
     * @param value the value
     */
    public void setSpeciality(String value)
    {
        getMetadataHolder().setMetadata("speciality", value);
    }

    /**
     * Set the degree of the program.
     * @param value the value
     */
    public void setDegree(String value)
    {
        getMetadataHolder().setMetadata("degree", value);
    }

    /**
     * Set the level of the program.
     * @param value the value
     */
    public void setEducationLevel(String value)
    {
        getMetadataHolder().setMetadata("educationLevel", value);
    }

    /**
     * Set the kind of education of the program.
     * @param value the value
     */
    public void setEducationKind(String value)
    {
        getMetadataHolder().setMetadata("educationKind", value);
    }

    /**
     * Set the duration of the program.
     * @param value the value
     */
    public void setDuration(String value)
    {
        getMetadataHolder().setMetadata("duration", value);
    }

    /**
     * Set the whether the program is open in initial education.
     * @param value the value
     */
    public void setInitialEducation(boolean value)
    {
        getMetadataHolder().setMetadata("initialEducation", String.valueOf(value));
    }

    /**
     * Set the whether the program is open in continuing education.
     * @param value the value
     */
    public void setContinuingEducation(boolean value)
    {
        getMetadataHolder().setMetadata("continuingEducation", String.valueOf(value));
    }

    /**
     * Set the whether the program is open in apprenticeship.
     * @param value the value
     */
    public void setApprenticeship(boolean value)
    {
        getMetadataHolder().setMetadata("apprenticeship", String.valueOf(value));
    }

    /**
     * Set the joint org units of the program.
     * @param value the value
     */
    public void setJointOrgUnit(String[] value)
    {
        getMetadataHolder().setMetadata("jointOrgUnit", value);
    }
}
