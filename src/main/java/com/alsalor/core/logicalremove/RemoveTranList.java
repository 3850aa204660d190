package com.alsalor.core.logicalremove;

import java.util.List;

/**
 * Body of a DELETE that removes several rows: {"ids": [1, 2]}.
 */
public class RemoveTranList {

    private List<Long> ids;

    public RemoveTranList() {
    }

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
