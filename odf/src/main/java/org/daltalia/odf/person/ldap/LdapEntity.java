package org.daltalia.odf.person.ldap;

/**
 * Person information from LDAP
 */
public class LdapEntity 
{
    private String _login = "";
    private String _firstname;
    private String _lastname = "";
    private String _phone = "";
    private String _fax;
    private String _mail = "";
    private String _street = "";
    private String _address = "";
    private String _zipCode = "";
    private String _town = "";
    private String _webLinkLabel = "";
    private String _webLink = "";
    private String _title;
    private String _role;
    
    /**
     * Get the person login
     */
    public String getLogin()
    {
        return _login;
    }

    /**
     * Set the person login
     * @param login the login
     */
    public void setLogin(String login) 
    {
        this._login = login;
    }
  
    /**
     * Get the person title
     */
    public String getTitle()
    {
        return _title;
    }

    /**
     * Set the person title
     * @param title the title
     */
    public void setTitle(String title) 
    {
        this._title = title;
    }
    
    /**
     * Get the person role
     */
    public String getRole()
    {
        return _role;
    }

    /**
     * Set the person role
     * @param role the role
     */
    public void setRole(String role) 
    {
        this._role = role;
    }  

    /**
     * Get the person firstname
     */
    public String getFirstName()
    {
        return _firstname;
    }

    /**
     * Set the person firstname
     * @param name the firstname
     */
    public void setFirstName(String name) 
    {
        this._firstname = name;
    }

    /**
     * Get the person lastname
     */
    public String getLastName()
    {
        return _lastname;
    }

    /**
     * Set the person lastname
     * @param name the lastname
     */
    public void setLastName(String name) 
    {
        this._lastname = name;
    }

    /**
     * Get the person phone
     */
    public String getPhone()
    {
        return _phone;
    }

    /**
     * Set the person phone
     * @param phone the phone
     */
    public void setPhone(String phone) 
    {
        this._phone = phone;
    }

    /**
     * Get the person fax number
     */
    public String getFax()
    {
        return _fax;
    }

    /**
     * Set the person fax number
     * @param fax the fax number
     */
    public void setFax(String fax) 
    {
        this._fax = fax;
    }

    /**
     * Get the person email
     */
    public String getMail()
    {
        return _mail;
    }


    /**
     * Set the person email
     * @param mail the email
     */
    public void setMail(String mail) 
    {
        this._mail = mail;
    }  

    /**
     * Get the person web link label
     */
    public String getWebLinkLabel()
    {
        return _webLinkLabel;
    }

    /**
     * Set the person web link label
     * @param webLinkLabel the web link label
     */
    public void setWebLinkLabel(String webLinkLabel) 
    {
        this._webLinkLabel = webLinkLabel;
    }
    
    /**
     * Get the person web link
     */
    public String getWebLink()
    {
        return _webLink;
    }

    /**
     * Set the person web link
     * @param webLink the web link
     */
    public void setWebLink(String webLink) 
    {
        this._webLink = webLink;
    }


    /**
     * Get the person (professional) street
     */
    public String getStreet()
    {
        return _street;
    }

    /**
     * Set the person (professional) street
     * @param street the street
     */
    public void setStreet(String street) 
    {
        this._street = street;
    }

    /**
     * Get the person (professional) additional address information
     */
    public String getAddress()
    {
        return _address;
    }

    /**
     * Set the person (professional) additional address information
     * @param address the address
     */
    public void setAddress(String address) 
    {
        this._address = address;
    }

    /**
     * Get the person (professional) zip code
     */
    public String getZipCode()
    {
        return _zipCode;
    }

    /**
     * Set the person (professional) zip code
     * @param zipCode the zip code
     */
    public void setZipCode(String zipCode) 
    {
        this._zipCode = zipCode;
    }

    /**
     * Get the person (professional) town
     */
    public String getTown()
    {
        return _town;
    }

    /**
     * Set the person (professional) town
     * @param town the town
     */
    public void setTown(String town) 
    {
        this._town = town;
    }  
}
