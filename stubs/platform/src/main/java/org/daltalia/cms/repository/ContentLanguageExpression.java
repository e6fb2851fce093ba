/*
 * Stand-in of the host platform: a condition on the language of the contents.
 */
package org.daltalia.cms.repository;

import org.daltalia.plugins.repository.query.expression.StringExpression;

/**
 * A condition on the language of the contents.
 */
public class ContentLanguageExpression extends StringExpression
{
    /**
     * Compare the language.
     * @param operator the operator
     * @param language the language code
     */
    public ContentLanguageExpression(Operator operator, String language)
    {
        super("language", operator, language);
    }
}
