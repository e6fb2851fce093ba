/*
 * What an import or a synchronization did: whether something changed, and its errors, warnings
 * and information messages.
 */
package org.daltalia.odf.synchronization;

import java.util.ArrayList;
import java.util.List;

/**
 * The report of a synchronization.
 */
public class SynchronizationReport
{
    private boolean _error;
    private boolean _warning;
    private boolean _info;
    private boolean _hasChanged;
    private final List<String> _errorMessages = new ArrayList<>();
    private final List<String> _warnMessages = new ArrayList<>();
    private final List<String> _infoMessages = new ArrayList<>();

    /**
     * Tell whether an error occurred.
     * @return true if one did
     */
    public boolean hasError()
    {
        return _error;
    }

    /**
     * Set whether an error occurred.
     * @param error true if one did
     */
    public void setError(boolean error)
    {
        _error = error;
    }

    /**
     * Tell whether there are warnings.
     * @return true if there are
     */
    public boolean hasWarning()
    {
        return _warning;
    }

    /**
     * Set whether there are warnings.
     * @param warning true if there are
     */
    public void setWarning(boolean warning)
    {
        _warning = warning;
    }

    /**
     * Tell whether there is information.
     * @return true if there is
     */
    public boolean hasInfo()
    {
        return _info;
    }

    /**
     * Set whether there is information.
     * @param info true if there is
     */
    public void setInfo(boolean info)
    {
        _info = info;
    }

    /**
     * Tell whether the content changed.
     * @return true if it did
     */
    public boolean hasChanged()
    {
        return _hasChanged;
    }

    /**
     * Set whether the content changed.
     * @param hasChanged true if it did
     */
    public void setHasChanged(boolean hasChanged)
    {
        _hasChanged = hasChanged;
    }

    /**
     * Get the error messages.
     * @return the messages, to read and to add to
     */
    public List<String> getErrorMessages()
    {
        return _errorMessages;
    }

    /**
     * Get the warning messages.
     * @return the messages, to read and to add to
     */
    public List<String> getWarnMessages()
    {
        return _warnMessages;
    }

    /**
     * Get the information messages.
     * @return the messages, to read and to add to
     */
    public List<String> getInfoMessages()
    {
        return _infoMessages;
    }
}
