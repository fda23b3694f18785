// Stand-in for the ATableView library (com.nakardo, not served by the registries): a row's place,
// section and row within it.
package com.nakardo.atableview.foundation;

public class NSIndexPath {
    private final int section, row;

    public NSIndexPath(int section, int row) {
        this.section = section;
        this.row = row;
    }

    public int getSection() {
        return section;
    }

    public int getRow() {
        return row;
    }

    @Override
    public String toString() {
        return "[" + section + ", " + row + "]";
    }
}
