// Stand-in for the ATableView library (com.nakardo, not served by the registries): the accessory
// kinds of a cell; None shows no accessory.
package com.nakardo.atableview.internal;

public class ATableViewCellAccessoryView {
    public enum ATableViewCellAccessoryType {None}
}
