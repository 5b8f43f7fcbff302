// Stand-in for the host platform (kd.bos): conditions on an entity's fields, joined with AND.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<Object[]>();

    public QFilter(String field, String op, Object value) {
        conditions.add(new Object[] {field, op, value});
    }

    public QFilter and(QFilter other) {
        conditions.addAll(other.conditions);
        return this;
    }

    /** Each condition as {field, operator, value}. */
    public List<Object[]> getConditions() {
        return conditions;
    }
}
