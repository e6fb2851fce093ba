package org.daltalia.odf.enumeration;

/**
 * Constants related to ODF Enumeration
 */
public interface OdfEnumerationConstant
{
    // Enumerations
    /** Enumeration name for domains */
    public static final String DOMAIN = "DOMAIN";
    
    /** Enumeration name for degrees */
    public static final String DEGREE = "DEGREE";
    
    /** Enumeration name for levels */
    public static final String LEVEL = "LEVEL";
    
    /** Enumeration name for program type */
    public static final String PROGRAM_TYPE = "PROGRAM_TYPE";

    /** Enumeration name for form of teaching */
    public static final String FORMOFTEACHING_METHOD = "FORMOFTEACHING_METHOD";
    
    /** Enumeration name for form of teaching organization */
    public static final String FORMOFTEACHING_ORG = "FORMOFTEACHING_ORG";

    /** Enumeration name for teaching activity */
    public static final String TEACHING_ACTIVITY = "TEACHING_ACTIVITY";

    /** Enumeration name for internship period */
    public static final String INTERNSHIP = "INTERNSHIP";
    /** Enumeration name for distance learning modalities */
    public static final String DISTANCE_LEARNING_MODALITIES = "DISTANCE_LEARNING_MODALITIES";

    /** Enumeration name for places */
    public static final String PLACE = "PLACE";

    /** Enumeration name for teaching term */
    public static final String TEACHING_TERM = "TEACHING_TERM";
    
    /** Enumeration name for teaching timeslot */
    public static final String TIME_SLOT = "TIME_SLOT";

    /** Enumeration name for ROME codes */
    public static final String CODE_ROME = "CODE_ROME";
    /** Enumeration name for Erasmus codes */
    public static final String CODE_ERASMUS = "CODE_ERASMUS";
    /** Enumeration name for DGESIP codes */
    public static final String CODE_DGESIP = "CODE_DGESIP";
    /** Enumeration name for SISE codes */
    public static final String CODE_SISE = "CODE_SISE";
    /** Enumeration name for ISCED 97 codes */
    public static final String CODE_CITE97 = "CODE_CITE97";
    /** Enumeration name for FAP codes */
    public static final String CODE_FAP = "CODE_FAP";
    /** Enumeration name for NSF codes */
    public static final String CODE_NSF = "CODE_NSF";
    /** Enumeration name for RNCP Level */
    public static final String RNCP_LEVEL = "RNCP_LEVEL";
    
    /** Enumeration name for the Orgunits that manage thesis */
    public static final String JOIN_ORGUNIT = "JOIN_ORGUNIT";
    
    /** Enumeration name for mention */
    public static final String MENTION_LICENCE = "MENTION_LICENCE";
    /** Enumeration name for mention */
    public static final String MENTION_LICENCEPRO = "MENTION_LICENCEPRO";
    /** Enumeration name for mention */
    public static final String MENTION_MASTER = "MENTION_MASTER";
}
