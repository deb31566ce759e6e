package com.selmevia.orion.editor.lucene;

import com.selmevia.orion.editor.support.SearchDAO;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The library's own search fields. A user query names one as "q_library_name=value" (the
 * operator may also be "|" or "^"); it is searched in the internal index field it stands for.
 */
public enum LibrarySearchField
{
    id(SearchDAO.INTERNAL._ID),
    recordid(SearchDAO.INTERNAL._RECORDID),
    mediaid(SearchDAO.INTERNAL._MEDIAID),
    status(SearchDAO.INTERNAL._STATUS),
    mediastatus(SearchDAO.INTERNAL._MEDIA_STATUS),
    batch(SearchDAO.INTERNAL._RECORD_BATCHID),
    mediabatch(SearchDAO.INTERNAL._MEDIA_BATCHID),
    createdby(SearchDAO.INTERNAL._RECORD_CREATED_BY),
    modifiedby(SearchDAO.INTERNAL._RECORD_MODIFIED_BY),
    mediacreatedby(SearchDAO.INTERNAL._MEDIA_CREATED_BY),
    mediamodifiedby(SearchDAO.INTERNAL._MEDIA_MODIFIED_BY),
    restrictedto(SearchDAO.INTERNAL._RECORD_RESTRICTED_TO),
    mediarestrictedto(SearchDAO.INTERNAL._MEDIA_RESTRICTED_TO),
    findreplace(SearchDAO.INTERNAL._FIND_REPLACE_ID),
    related(SearchDAO.INTERNAL._RELATED_ENTITY),
    entity(SearchDAO.INTERNAL._ENTITY),
    type(SearchDAO.INTERNAL._TYPE);

    private final SearchDAO.INTERNAL internalField;

    private LibrarySearchField(SearchDAO.INTERNAL internalField)
    {
        this.internalField = internalField;
    }

    public SearchDAO.INTERNAL getInternalField()
    {
        return internalField;
    }

    /**
     * The field a clause names, or null when it names none of these.
     */
    private static LibrarySearchField fieldOf(String clause)
    {
        if (clause == null)
        {
            return null;
        }
        String c = clause.trim();
        if (!c.startsWith(SearchDAO.LIBRARY_SEARCH_PARAM_PREFIX))
        {
            return null;
        }
        String name = c.substring(SearchDAO.LIBRARY_SEARCH_PARAM_PREFIX.length());
        int op = StringUtils.indexOfAny(name, "=|^");
        if (op < 0)
        {
            return null;
        }
        name = name.substring(0, op).trim().toLowerCase();
        for (LibrarySearchField f : values())
        {
            if (f.name().equals(name))
            {
                return f;
            }
        }
        return null;
    }

    public static boolean isValidSearchField(String clause)
    {
        return fieldOf(clause) != null;
    }

    /**
     * The index clause for a library clause, e.g. "q_library_batch=12 " gives "ln_RECORD_BATCHID:12 ";
     * "^" makes the clause required. Null for other clauses or an empty value.
     */
    public static String getInternalSearchClause(String clause)
    {
        LibrarySearchField f = fieldOf(clause);
        if (f == null)
        {
            return null;
        }
        String c = clause.trim();
        String rest = c.substring(SearchDAO.LIBRARY_SEARCH_PARAM_PREFIX.length());
        int op = StringUtils.indexOfAny(rest, "=|^");
        char operator = rest.charAt(op);
        String value = rest.substring(op + 1).trim();
        if (value.length() == 0)
        {
            return null;
        }
        if (value.contains(" ") && !value.startsWith("\"") && !value.startsWith("("))
        {
            value = "\"" + value.replace("\"", "\\\"") + "\"";
        }
        return (operator == '^' ? "+" : "") + f.internalField.toString() + ":" + value + " ";
    }

    /**
     * Drops blank clauses and repeats of a clause already in the list, keeping the order.
     */
    public static void cleanRedundantSearchTerms(List<String> clauses)
    {
        if (clauses == null)
        {
            return;
        }
        Set<String> seen = new LinkedHashSet<String>();
        Iterator<String> it = clauses.iterator();
        while (it.hasNext())
        {
            String c = it.next();
            if (StringUtils.isBlank(c) || !seen.add(c.trim()))
            {
                it.remove();
            }
        }
    }

}
