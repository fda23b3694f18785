// Stand-in for the ATableView library (com.nakardo, not served by the registries): what a table
// tells when a row or its accessory is tapped.
package com.nakardo.atableview.protocol;

import com.nakardo.atableview.foundation.NSIndexPath;
import com.nakardo.atableview.view.ATableView;

public class ATableViewDelegate {
    public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
    }

    public void accessoryButtonTappedForRowWithIndexPath(ATableView tableView, NSIndexPath indexPath) {
    }
}
