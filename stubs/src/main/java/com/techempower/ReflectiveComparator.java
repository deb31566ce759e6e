/*
 * Stand-in for com.techempower.ReflectiveComparator, which the callers import: the served TechEmpower
 * library (com.techempower:gemini) has its ReflectiveComparator in another package,
 * com.techempower.collection. Compares objects by the value a named no-argument method returns. Strings compare case-insensitively, other Comparable values
 * by their natural order, nulls first. A negative order sorts descending, any other ascending.
 */
package com.techempower;

import java.lang.reflect.Method;
import java.util.Comparator;

public class ReflectiveComparator implements Comparator<Object> {
    private final String methodName;
    private final int order;

    public ReflectiveComparator(String methodName, int order) {
        this.methodName = methodName;
        this.order = order;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Object first, Object second) {
        Object a = value(first);
        Object b = value(second);
        int result;
        if (a == null || b == null) {
            result = a == b ? 0 : (a == null ? -1 : 1);
        } else if (a instanceof String && b instanceof String) {
            result = ((String) a).compareToIgnoreCase((String) b);
        } else if (a instanceof Comparable) {
            result = ((Comparable) a).compareTo(b);
        } else {
            result = a.toString().compareTo(b.toString());
        }
        return order < 0 ? -result : result;
    }

    private Object value(Object target) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot call " + methodName + " on " + target.getClass(), e);
        }
    }
}
