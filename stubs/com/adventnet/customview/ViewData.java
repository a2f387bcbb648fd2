// Stands in for the framework's com.adventnet.customview.ViewData: the result of a view request, holding the
// table model of its rows.
package com.adventnet.customview;

import com.adventnet.model.table.CVTableModel;

public class ViewData {

    private final CVTableModel model;

    public ViewData(CVTableModel model) {
        this.model = model;
    }

    public Object getModel() {
        return model;
    }
}
