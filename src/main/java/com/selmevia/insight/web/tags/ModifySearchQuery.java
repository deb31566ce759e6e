/*
 * Tag that prints a query string with one condition added or removed, keeping any trailing LIMIT
 * clause at the end. Conditions are joined with the given operator, or "AND" when none is set.
 */
package com.selmevia.insight.web.tags;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringUtils;

public class ModifySearchQuery extends TagSupport {

  private static final long serialVersionUID = 1520139670579397288L;

  protected String query;
  protected String conditionToAdd;
  protected String conditionToRemove;
  protected String operator;
  public static final String DEFAULT_OPERATOR = "AND";


  @Override
  public int doStartTag() {
    try {
      JspWriter out = pageContext.getOut();
      out.print(renderText());
      return TagSupport.SKIP_BODY;
    } catch (Exception ex) {
      throw new Error(ex.fillInStackTrace());
    }
  }

  /**
   * Builds the result from query. A null query, or one where neither an addition nor a removal
   * applies, prints an empty string.
   */
  protected String renderText() {
    String result = "";
    if (query != null) {
      // The LIMIT clause is cut off and saved only when "LIMIT" occurs after the first character,
      // and the query field itself is shortened. For example, "a LIMIT 5" becomes "a " with lc
      // "LIMIT 5".
      String lc = (query.indexOf("LIMIT") > 0) ? query.substring(query.indexOf("LIMIT")) : "";
      if (StringUtils.isNotBlank(lc)) {
        query = query.substring(0, query.indexOf(lc));
      }
      // Adding puts the operator between the two parts: query "a " with condition "b" gives "a
      // AND b", which ends as "a  AND b LIMIT 5".
      if (StringUtils.isNotBlank(conditionToAdd)) {
        if (StringUtils.isNotBlank(operator)) {
          result = query + " " + operator + " " + conditionToAdd;
        } else {
          result = query + " " + DEFAULT_OPERATOR + " " + conditionToAdd;
        }
      }

      // Removal starts again from query, not from result, so when it applies its output replaces
      // any added condition. It removes the condition with the operator before it, else with the
      // operator after it, else the bare condition, and every occurrence of the chosen text is
      // removed.
      if (StringUtils.isNotBlank(conditionToRemove)
          && StringUtils.contains(query, conditionToRemove)) {
        String op = StringUtils.isNotBlank(operator) ? operator : DEFAULT_OPERATOR;
        if (StringUtils.isNotBlank(op)) {
          if (StringUtils.contains(query, " " + op + " " + conditionToRemove)) {
            result = StringUtils.remove(query, " " + op + " " + conditionToRemove);
          } else if (StringUtils.contains(query, conditionToRemove + " " + op + " ")) {
            result = StringUtils.remove(query, conditionToRemove + " " + op + " ");
          } else {
            result = StringUtils.remove(query, conditionToRemove);
          }
        }
      }
      // The LIMIT clause is put back only when there is a nonblank result to attach it to.
      if (StringUtils.isNotBlank(lc) && StringUtils.isNotBlank(result)) {
        result += " " + lc;
      }
    }
    return result;
  }

  @Override
  public int doEndTag() {
    return 0;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public void setConditionToAdd(String conditionToAdd) {
    this.conditionToAdd = conditionToAdd;
  }

  public void setConditionToRemove(String conditionToRemove) {
    this.conditionToRemove = conditionToRemove;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }
}
