package com.sybase.security.provider;

/**
 * A problem found while validating a provider's configuration.
 */
public class ConfigurationProblem
{
    public enum Severity
    {
        ERROR, WARNING
    }

    /**
     * All three fields are set once in the constructor, and nothing here rejects a null severity
     * or description.
     */
    private final Severity _severity;

    private final String _source;

    private final String _description;

    /**
     * @param severity how serious the problem is
     * @param source the option or item the problem is about; may be null
     * @param description readable text of the problem
     */
    public ConfigurationProblem(Severity severity, String source, String description)
    {
        _severity = severity;
        _source = source;
        _description = description;
    }

    public Severity getSeverity()
    {
        return _severity;
    }

    public String getProblemDescription()
    {
        return _description;
    }
}
