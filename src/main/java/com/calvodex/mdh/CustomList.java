package com.calvodex.mdh;

import java.util.ArrayList;

/**
 * The lists MDHSettings builds and caches (a helpdesk's owner ids, the helpdesk core tables), filled with insert.
 */
public class CustomList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public CustomList() {
        super();
    }

    /**
     * Appends the element.
     */
    public void insert(E element) {
        add(element);
    }
}
