// Replaces the data-access framework's CaseExpression: CASE WHEN criteria THEN column ... END, used as a
// function argument.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {

    private static final long serialVersionUID = 1L;

    private final List<Object[]> whens = new ArrayList<>();

    public CaseExpression(String alias) {
        super(null, alias);
    }

    public void addWhen(Criteria when, Column then) {
        whens.add(new Object[] {when, then});
    }

    public List<Object[]> getWhens() {
        return whens;
    }

    @Override
    public String toString() {
        return "CASE" + whens.size();
    }
}
