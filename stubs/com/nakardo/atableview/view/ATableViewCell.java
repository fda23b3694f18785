// Stand-in for the ATableView library (com.nakardo, not served by the registries): a table row
// with an image and a text label; the Subtitle style has a detail label under the text, the
// Default style none.
package com.nakardo.atableview.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nakardo.atableview.internal.ATableViewCellAccessoryView.ATableViewCellAccessoryType;

public class ATableViewCell extends LinearLayout {
    public enum ATableViewCellStyle {Default, Subtitle}

    public enum ATableViewCellSelectionStyle {None}

    private final String reuseIdentifier;
    private final ImageView imageView;
    private final TextView textLabel;
    private final TextView detailTextLabel;
    private ATableViewCellSelectionStyle selectionStyle;
    private ATableViewCellAccessoryType accessoryType;

    public ATableViewCell(ATableViewCellStyle style, String reuseIdentifier, Context context) {
        super(context);
        this.reuseIdentifier = reuseIdentifier;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        imageView = new ImageView(context);
        addView(imageView);
        textLabel = new TextView(context);
        if (style == ATableViewCellStyle.Subtitle) {
            LinearLayout labels = new LinearLayout(context);
            labels.setOrientation(VERTICAL);
            labels.addView(textLabel);
            detailTextLabel = new TextView(context);
            labels.addView(detailTextLabel);
            addView(labels);
        } else {
            detailTextLabel = null;
            addView(textLabel);
        }
    }

    public String getReuseIdentifier() {
        return reuseIdentifier;
    }

    public TextView getTextLabel() {
        return textLabel;
    }

    public TextView getDetailTextLabel() {
        return detailTextLabel;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * The style is only stored here, so a row still shows the list's pressed highlight; in the
     * library, the None style shows no highlight on a tapped row.
     */
    public void setSelectionStyle(ATableViewCellSelectionStyle style) {
        selectionStyle = style;
    }

    public void setAccessoryType(ATableViewCellAccessoryType type) {
        accessoryType = type;
    }
}
