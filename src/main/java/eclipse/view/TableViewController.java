/*
 * Builds a sectioned list view and serves its data to it. Sections holds one ArrayList of rows per
 * section, and each row is either a plain String or a Hashtable with "text", "detail" and
 * optionally "image". The data source reads Sections, Titles and the style fields each time it is
 * asked for a cell, so those fields can be changed after the view exists. Set the style fields and
 * call setData before getTableView, because the view's style and selection flags are read only
 * there. Call getTableView before savePostion or restorePostion, since both use the TableView it
 * stores.
 */
package eclipse.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.nakardo.atableview.foundation.NSIndexPath;
import com.nakardo.atableview.internal.ATableViewCellAccessoryView;
import com.nakardo.atableview.protocol.ATableViewDataSource;
import com.nakardo.atableview.protocol.ATableViewDelegate;
import com.nakardo.atableview.view.ATableView;
import com.nakardo.atableview.view.ATableViewCell;

import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;

//TableViewController
public class TableViewController {

    public ATableView  	     TableView;

    /**
     * Each element is one section's row list; setData either wraps a single row list here or
     * replaces this field with a caller's list of sections.
     */
    public ArrayList Sections      = new ArrayList();
    /**
     * Header text by section index; a section with no matching entry gets an empty header.
     */
    public ArrayList Titles        = new ArrayList();

    public ATableView.ATableViewStyle         TableViewStyle     = ATableView.ATableViewStyle.Plain;
    public ATableViewCell.ATableViewCellStyle     TableViewCellStyle = ATableViewCell.ATableViewCellStyle.Default;
    public ATableViewCell.ATableViewCellSelectionStyle SelectionStyle = ATableViewCell.ATableViewCellSelectionStyle.None;
    public ATableViewCellAccessoryView.ATableViewCellAccessoryType  AccessoryType  = ATableViewCellAccessoryView.ATableViewCellAccessoryType.None;
    public int                     TextLabelTextSize   = 20;
    public int                     DetailLabelTextSize = 18;
    /**
     * -1 means "leave the label's own width"; any other value is passed to Util.setViewWidth.
     */
    public int                     TextLabelWidth      = -1;
    public int                     DetailLabelWidth    = -1;
    public boolean                 AllowsSelection = true;
    public boolean                 AllowsMultipleSelection = false;
    public boolean                 isEditing = false;

    public int Position;

    private Context Context;

    public TableViewController( Context  context) {
        this.Context = context;
    }

    public ATableViewDataSource  getDataSource() {
        return new TableViewDataSource();
    }

    public ATableViewDelegate getDelegate() {
        return new TableViewDelegate();
    }

    public ATableViewCell  SelectedCell;

    private class TableViewDataSource extends ATableViewDataSource {

        @Override
        public ATableViewCell cellForRowAtIndexPath(ATableView _tableView, NSIndexPath _indexPath) {
            // Reuses a recycled cell when there is one. Every style setting below is applied again
            // either way, so a reused cell picks up the current field values.
            ATableViewCell cell = dequeueReusableCellWithIdentifier("Cell");
            if (cell == null) {
                cell = new ATableViewCell(TableViewCellStyle, "Cell", Context);
            }
            cell.setSelectionStyle(SelectionStyle);
            cell.setAccessoryType(AccessoryType);

            //textSize單位是DIP
            cell.getTextLabel().setTypeface(Typeface.DEFAULT);
            cell.getTextLabel().setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextLabelTextSize);

            if(TextLabelWidth!=-1) {
                Util.setViewWidth(cell.getTextLabel(), TextLabelWidth);
            }

            // Some cell styles have no detail label, so it is styled and filled only when present.
            if (cell.getDetailTextLabel() != null) {
                cell.getDetailTextLabel().setTypeface(Typeface.DEFAULT);
                cell.getDetailTextLabel().setTextSize(TypedValue.COMPLEX_UNIT_DIP, DetailLabelTextSize);
                if(DetailLabelWidth!=-1)
                    Util.setViewWidth(cell.getDetailTextLabel(), DetailLabelWidth);
            }

            // The section index is not range-checked here; it relies on
            // numberOfSectionsInTableView having reported Sections.size().
            int idx = _indexPath.getSection();
            ArrayList rows = (ArrayList)Sections.get(idx);
            // A null or empty row list leaves the label texts untouched.
            if (rows != null && rows.size()!=0) {
                Object obj = rows.get(_indexPath.getRow());
                if (obj instanceof String) {
                    //保持向下相容性
                    cell.getTextLabel().setText((String)obj);
                }
                else if(obj instanceof Hashtable) {
                    Hashtable row = (Hashtable)obj;
                    cell.getTextLabel().setText((String)row.get("text"));
                    if (cell.getDetailTextLabel() != null)
                        cell.getDetailTextLabel().setText((String)row.get("detail"));
                    // A non-empty String is loaded as an asset and a Bitmap is used as is. Any
                    // other value, or an empty String, leaves bitmap null, so setImageBitmap(null)
                    // clears the image.
                    Object image = row.get("image");
                    if (image != null) {
                        Bitmap bitmap = null;
                        if (image instanceof String) {
                            String file = (String)image;
                            if (!file.isEmpty())
                                bitmap = Util.bitmapFromAsset(file);
                        }
                        else if(image instanceof Bitmap)
                             bitmap = (Bitmap)image;

                        cell.getImageView().setImageBitmap(bitmap);
                    }
                }
            }

            //記錄最後被觸碰的cell
            cell.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View _view, MotionEvent _event) {
                    // Returning false leaves the touch unconsumed, so normal selection and
                    // scrolling still run after SelectedCell is recorded.
                    SelectedCell = (ATableViewCell)_view;
                    return false;
                }
            });

            return cell;
        }

        @Override
        public String titleForHeaderInSection(ATableView tableView, int section) {
            if (section < Titles.size())
                return (String) Titles.get(section);
            return "";
        }

        @Override
        public int numberOfSectionsInTableView(ATableView tableView) {
            return Sections.size();
        }

        @Override
        public int numberOfRowsInSection(ATableView tableView, int section) {
            int count = 0;
            // A section index beyond Sections reports 0 rows instead of failing.
            if (section < Sections.size()) {
                ArrayList rows = (ArrayList)Sections.get(section);
                count = rows.size();
            }
            return count;
        }
    }

    private class TableViewDelegate extends ATableViewDelegate {

        @Override
        public void didSelectRowAtIndexPath(ATableView _tableView, NSIndexPath _indexPath) {
            Util.showToast("select:" + _indexPath.toString());
        }

        @Override
        public void accessoryButtonTappedForRowWithIndexPath(ATableView _tableView, NSIndexPath _indexPath) {
            Util.showToast("accessory:" + _indexPath.toString());
        }
    }

    //--- Method
    public void setTitle(String titles) {
        Titles = Util.toArrayList(titles);
    }

    public void setTitle(ArrayList titles) {
        Titles = titles;
    }

    //Section
    public void setData(String csv) {
        // Always produces exactly one section, built from the list that Util.toArrayList returns
        // for the string.
        Sections.clear();
        Sections.add(Util.toArrayList(csv));
    }

    public void setData(ArrayList al) {
        // This clears whatever list Sections points to. After an earlier call that took a list of
        // sections, that is the caller's own list.
        Sections.clear();

        if(al==null)
           al = new ArrayList();

        // A null or empty argument becomes one section holding a single "" row, so the view still
        // shows one blank line.
        if(al.size()==0)
           al.add("");

        if(al.size() > 0) {
           // Only the first element decides the shape: a String or Hashtable means one section of
           // rows, and an ArrayList means a list of sections. Any other type leaves Sections
           // empty.
           Object obj = al.get(0);
           if(obj instanceof String || obj instanceof Hashtable) {
              Sections.add(al);
           }
           else if(obj instanceof ArrayList) {
              Sections = al;
           }
        }
    }

    public ATableView getTableView() {
        // Each call builds a new view and replaces TableView, so savePostion and restorePostion
        // act on the view from the most recent call.
        TableView = new ATableView(TableViewStyle, Context);
        TableView.setAllowsSelection(AllowsSelection);
        TableView.setAllowsMultipleSelection(AllowsMultipleSelection);
        TableView.setDataSource(getDataSource());
        TableView.setDelegate(getDelegate());
        return TableView;
    }

    //--- Util method
    //計算section之title位於整個list的哪個position
    public int getSectionTitlePosition(int max_section) {
        // Adds each earlier section's row count plus 2. For example, sections of 3 and 5 rows with
        // max_section 2 give (3+2)+(5+2) = 12. A max_section larger than Sections.size() throws
        // IndexOutOfBoundsException.
        int pos = 0;
        for(int i=0; i < max_section; i++) {
            ArrayList al = (ArrayList)Sections.get(i);
            pos += (al.size() + 2);
        }
        return pos;
    }

    /**
     * For example, (2, 3) gives two sections, each with rows whose text runs from "text 0" to
     * "text 2" and whose detail runs from "detail 0" to "detail 2".
     */
    public static ArrayList genTestData(int max_section, int max_row) {
        ArrayList data = new ArrayList();
        //section
        for(int i=0; i<max_section; i++) {
            ArrayList al = new ArrayList();
            //rows
            for(int j=0; j < max_row; j++) {
                //item
                Hashtable ht = new Hashtable();
                ht.put("text", "text " + String.valueOf(j));
                ht.put("detail", "detail " + String.valueOf(j));
                al.add(ht);
            }
            data.add(al);
        }
        return data;
    }

    /**
     * Builds one row per key, in key_csv order, with the key as text and its value as detail. A
     * key missing from all gets an empty detail, and a value that is not a String fails the cast.
     */
    public static ArrayList getArrayListFromHashtable(Hashtable all, String key_csv) {
        ArrayList data = new ArrayList();
        ArrayList al = Util.toArrayList(key_csv);
        for(int j = 0; j < al.size(); j++) {
            String key = al.get(j).toString();
            String value = (String) all.get(key);
            if (value == null)
                value = "";
            //item
            Hashtable ht = new Hashtable();
            ht.put("text", key);
            ht.put("detail", value);
            data.add(ht);
        }
        return data;
    }

    public int savePostion() {
        // Stores the first visible row so that restorePostion can scroll back to it.
        Position = TableView.getFirstVisiblePosition();
        return Position;
    }

    public int restorePostion() {
        //注意手機旋轉
        TableView.post(new Runnable() {
            @Override
            public void run() {
                TableView.setSelection(Position);
            }
        });

        return Position;
    }
}
