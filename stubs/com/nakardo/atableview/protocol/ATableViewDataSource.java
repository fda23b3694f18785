// Stand-in for the ATableView library (com.nakardo, not served by the registries): what a table
// asks for, section by section and row by row.
package com.nakardo.atableview.protocol;

import com.nakardo.atableview.foundation.NSIndexPath;
import com.nakardo.atableview.view.ATableView;
import com.nakardo.atableview.view.ATableViewCell;

public abstract class ATableViewDataSource {
    private ATableViewCell reusable;

    public abstract ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath);

    public abstract int numberOfRowsInSection(ATableView tableView, int section);

    public int numberOfSectionsInTableView(ATableView tableView) {
        return 1;
    }

    public String titleForHeaderInSection(ATableView tableView, int section) {
        return null;
    }

    /** A cell that scrolled out of view, to be filled again, or null. */
    public ATableViewCell dequeueReusableCellWithIdentifier(String identifier) {
        ATableViewCell cell = reusable;
        reusable = null;
        return cell != null && identifier.equals(cell.getReuseIdentifier()) ? cell : null;
    }

    /** Called by ATableView before it asks for a cell. */
    public void setReusableCell(ATableViewCell cell) {
        reusable = cell;
    }
}
