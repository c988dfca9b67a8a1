package com.obbetra.pdf2pdf;

/**
* A digital signature that addSignature() adds to the PDF document.
*/
public class Signature
{
    private String _name;
    private String _store;
    private String _password;
    private String _reason;
    private String _location;

    /** Gets the name of the signature, also the alias of its key in the store. */
    public String getName()
    {
        return _name;
    }

    /** Sets the name of the signature, also the alias of its key in the store. */
    public void setName(String name)
    {
        _name = name;
    }

    /** Gets the path of the PKCS#12 key store. */
    public String getStore()
    {
        return _store;
    }

    /** Sets the path of the PKCS#12 key store. */
    public void setStore(String store)
    {
        _store = store;
    }

    /** Gets the password of the key store and its key. */
    public String getPassword()
    {
        return _password;
    }

    /** Sets the password of the key store and its key. */
    public void setPassword(String password)
    {
        _password = password;
    }

    /** Gets the reason of signing. */
    public String getReason()
    {
        return _reason;
    }

    /** Sets the reason of signing. */
    public void setReason(String reason)
    {
        _reason = reason;
    }

    /** Gets the location of signing. */
    public String getLocation()
    {
        return _location;
    }

    /** Sets the location of signing. */
    public void setLocation(String location)
    {
        _location = location;
    }
}
