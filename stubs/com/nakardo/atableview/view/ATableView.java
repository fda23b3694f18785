// Stand-in for the ATableView library (com.nakardo, not served by the registries): a sectioned
// list. Each section shows a header with its title, its rows from the data source, and a footer,
// so it takes its row count plus 2 list positions. A tap on a row is told to the delegate.
package com.nakardo.atableview.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nakardo.atableview.foundation.NSIndexPath;
import com.nakardo.atableview.protocol.ATableViewDataSource;
import com.nakardo.atableview.protocol.ATableViewDelegate;

public class ATableView extends ListView {
    public enum ATableViewStyle {Plain}

    private ATableViewDataSource dataSource;
    private ATableViewDelegate delegate = new ATableViewDelegate();
    private boolean allowsSelection = true;

    public ATableView(ATableViewStyle style, Context context) {
        super(context);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NSIndexPath path = indexPathAt(position);
                if (allowsSelection && path != null && path.getRow() >= 0)
                    delegate.didSelectRowAtIndexPath(ATableView.this, path);
            }
        });
    }

    public void setAllowsSelection(boolean allows) {
        allowsSelection = allows;
    }

    public void setAllowsMultipleSelection(boolean allows) {
        setChoiceMode(allows ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
    }

    public void setDataSource(ATableViewDataSource dataSource) {
        this.dataSource = dataSource;
        setAdapter(new SectionAdapter());
    }

    /**
     * This stub never calls the delegate's accessoryButtonTappedForRowWithIndexPath, because it
     * draws no accessory button; the library reports a tap on that button to the delegate.
     */
    public void setDelegate(ATableViewDelegate delegate) {
        this.delegate = delegate;
    }

    /** Row -1 is the section's header, row == its row count its footer; null past the end. */
    private NSIndexPath indexPathAt(int position) {
        int sections = dataSource.numberOfSectionsInTableView(this);
        for (int s = 0; s < sections; s++) {
            int rows = dataSource.numberOfRowsInSection(this, s);
            if (position < rows + 2)
                return new NSIndexPath(s, position - 1);
            position -= rows + 2;
        }
        return null;
    }

    private class SectionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int count = 0;
            for (int s = 0; s < dataSource.numberOfSectionsInTableView(ATableView.this); s++)
                count += dataSource.numberOfRowsInSection(ATableView.this, s) + 2;
            return count;
        }

        @Override
        public Object getItem(int position) {
            return indexPathAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isEnabled(position) ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            NSIndexPath path = indexPathAt(position);
            return path.getRow() >= 0 && path.getRow() < dataSource.numberOfRowsInSection(ATableView.this, path.getSection());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NSIndexPath path = indexPathAt(position);
            if (isEnabled(position)) {
                dataSource.setReusableCell(convertView instanceof ATableViewCell ? (ATableViewCell) convertView : null);
                return dataSource.cellForRowAtIndexPath(ATableView.this, path);
            }
            TextView label = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
            String title = path.getRow() < 0 ? dataSource.titleForHeaderInSection(ATableView.this, path.getSection()) : null;
            label.setText(title == null ? "" : title);
            return label;
        }
    }
}
