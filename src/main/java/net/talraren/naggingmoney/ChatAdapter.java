/*
 * Turns a list of Hashtable rows into chat-style list items. A row of type "0" is a date
 * separator. Types "1", "3" and "4" are the user's own entries, drawn right-aligned with an
 * amount. Every other type is drawn left-aligned with a reply avatar. add(Hashtable) inserts a
 * separator row whenever the day changes, tracking the last day in the shared static
 * App.ChatLastDate. update edits the in-memory row and the post_list record through
 * App.updatePostList, and can also move the timestamp of a following reply record. remove deletes
 * the record, then the row, then refreshes the list and the summary.
 */
package net.talraren.naggingmoney;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.ImageViewFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
    /**
     * Holds the caller's list by reference, so add, update and remove change that same list; every
     * element must be a Hashtable because getItem casts it.
     */
    private final ArrayList list;
    private Activity context;

    Handler handleEdit = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Util.showToast("111");
        }
    };
    Handler handleDelete = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Util.showToast("222");
        }
    };

    /**
     * The context is used only to obtain the layout inflater in getView.
     */
    public ChatAdapter(Activity context, ArrayList list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list is reported as empty rather than throwing.
        return list != null ? list.size() : 0;
    }

    @Override
    public Hashtable getItem(int position) {
        // An index out of range throws from ArrayList; an element that is not a Hashtable throws
        // ClassCastException.
        return list != null ? (Hashtable)list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Hashtable post = getItem(position);
        LayoutInflater vi = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // type must be present in every row, since type.equals is called on it below; id and
        // reply_photo may be null.
        String id = (String)post.get("id");
        String type = (String)post.get("type");
        String reply_photo = (String)post.get("reply_photo");
        String reply_name = (String)post.get("reply_name");
        String remark = (String)post.get("remark");
        String item_type = (String)post.get("item_type");

        // Nulls become empty strings so that remark.isEmpty() and Util.parseInt below get a value.
        if (remark == null) remark = "";
        if (item_type == null) item_type = "";

        // A fresh view gets a new ViewHolder stored as its tag; a recycled view reuses the holder
        // already attached to it.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.listview_item_chat, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // These are rewritten on every bind because the img1 click listener, installed once in
        // createViewHolder, reads them when it is clicked and must see the current row.
        holder.id = id;
        holder.type = type;
        holder.reply_photo = reply_photo;

        // Separator rows, created by add(Hashtable), show only the title text holding "date
        // (week)".
        if (type.equals("0")) {
            holder.content0.setVisibility(View.VISIBLE);
            holder.content.setVisibility(View.GONE);
            holder.txtTitle.setText((String) post.get("date"));
        } else {
            holder.content.setVisibility(View.VISIBLE);
            holder.content0.setVisibility(View.GONE);

            String msg;
            String post_photo = (String)post.get("post_photo");
            // Any type other than 1, 3 or 4 is drawn as a reply: no amount and a left-aligned
            // avatar.
            boolean mymsg = (type.equals("1") || type.equals("3") ||
                            type.equals("4"));

            // setAlignment picks the background from holder.type, so it must run after holder.type
            // is assigned above.
            setAlignment(holder, mymsg);

            if (mymsg) {
                String currency = "";
                // The currency is appended only when use_currency is on. For example, content
                // "Lunch" with currency "USD" gives "Lunch $<formatted money> USD"; with the
                // option off, the string ends in a space.
                if (Util.getAppConfigBoolean("use_currency", false))
                    currency = (String)post.get("currency");
                msg = String.format("%s $%s %s",
                        post.get("content"),
                        App.formatNumber((String)post.get("money")),
                        currency);
            } else {
                // The message is later passed through Html.fromHtml, so any markup in content is
                // rendered rather than shown as text.
                msg = String.format("%s", post.get("content"));
            }

            if (! mymsg) {
                // The 60dp enlargement is applied only when large_icon is on.
                if (Util.getAppConfigBoolean("large_icon", false)) {
                    holder.img1.getLayoutParams().width = Util.convertDpToPx(60);
                    holder.img1.getLayoutParams().height = Util.convertDpToPx(60);
                    holder.img1.requestLayout();
                }

                Bitmap image = App.getReplyBitmap(reply_photo);
                // The avatar bitmap is scaled by a factor of 0.2 before it is shown.
                image = Util.resizeBitmap(image, 0.2f);
                holder.img1.setImageBitmap(image);
                holder.txtRole.setText(reply_name);
            } else
                holder.txtRole.setText("");

            holder.txtItemType.setText(App.getItemTypeName(
                            Util.parseInt(item_type, 0)));

            // Only visibility depends on remark here; remark was already mapped from null to empty
            // above.
            if (remark.isEmpty())
                holder.txtRemark.setVisibility(View.GONE);
            else
                holder.txtRemark.setVisibility(View.VISIBLE);

            holder.txtMessage.setText(Html.fromHtml(msg));
            holder.txtInfo.setText((String)post.get("date"));
            holder.txtSrc.setText((String)post.get("src"));
            holder.txtDest.setText((String)post.get("dest"));

            // A photo shows as a 200 by 200 thumbnail, and tapping it opens the full picture path
            // in an ImageViewFragment under ChatFragment's child fragment manager.
            if (post_photo != null && ! post_photo.isEmpty()) {
                App.setPicThumbnail(holder.img3, post_photo, 200, 200);
                holder.img3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The keyboard is hidden first so it does not stay over the image dialog.
                        Util.hideKeyboard();
                        ImageViewFragment fragment = new ImageViewFragment();
                        fragment.IMAGE = App.getPicPath(post_photo);
                        fragment.show(App.ChatFragment.getChildFragmentManager(), "");
                    }
                });
            } else
                holder.img3.setImageResource(android.R.color.transparent);
        }

        return convertView;
    }

    public void add(Hashtable message) {
        String type = (String)message.get("type");
        String date = (String)message.get("date");
        String week = (String)message.get("week");

        // Keeps only the text before the first space, so a "day time" value is reduced to its day
        // part; this is the value compared with ChatLastDate.
        date = Util.left(date, " ");

        // When the row carries no week name, one is derived from the day.
        if (week == null || week.isEmpty())
            week = Util.getWeekStr(Util.getWeekDay(date));

        // A separator is added only when the day differs from the static App.ChatLastDate.
        // Messages must therefore arrive in date order. A value left over from an earlier fill
        // would suppress the first separator.
        if (! App.ChatLastDate.equals(date)) {
            String title = String.format("%s (%s)", date, week);

            Hashtable row = new Hashtable<String, String>();
            row.put("type", "0");
            row.put("date", title);
            list.add(row);

            App.ChatLastDate = date;
        }

        // Reply rows (type "2") are kept only in full view, but a separator for their day is still
        // added even when the reply is dropped.
        if (App.ChatViewFull || ! type.equals("2"))
            list.add(message);
    }

    /**
     * Bulk adding appends rows as they are and neither inserts separators nor touches
     * ChatLastDate.
     */
    public void add(List<Hashtable> list) {
        this.list.addAll(list);
    }

    /**
     * @param post new values for the entry
     */
    public void update(int pos, Hashtable post) {
        // The edited text arrives under "item" but is stored under "content" both in the row and
        // in the record.
        String content   = (String)post.get("item");
        String money     = (String)post.get("money");
        String date      = (String)post.get("date");
        String pi        = (String)post.get("pi");
        String remark    = (String)post.get("remark");
        String inv_num   = (String)post.get("inv_num");
        String type      = (String)post.get("type");
        String post_photo = (String)post.get("post_photo");
        String id = "";
        Hashtable ht = null;

        if (remark == null) remark = "";

        // With an empty list nothing is written to post_list, even when pos is negative.
        if (list.size() == 0)
            return;

        // A negative pos means there is no list row to edit; the id then comes from App.PostList
        // when it is set, and otherwise stays empty.
        if (pos >= 0) {
            ht = (Hashtable)list.get(pos);
            id = (String)ht.get("id");
        } else {
            if (App.PostList != null)
                id = (String)App.PostList.get("id");
        }

        // update post_list
        Date dt = Util.getDate(date);
        // The date must parse, since dt feeds the week lookup and the Calendar fields.
        int wd = Util.getWeekDay(dt);
        String week = Util.getWeekStr(wd);
        Calendar calendar = Calendar.getInstance();
        int month, year, day;

        calendar.setTime(dt);
        year  = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so adding 1 stores months as 1 to 12.
        month = calendar.get(Calendar.MONTH) + 1;
        day   = calendar.get(Calendar.DATE);

        // A keyword match takes precedence; only when it yields an empty name is the item-name
        // match used, each with its own item-type lookup. The match must not return null, since
        // isEmpty is called on it.
        String item_name = App.getMatchKeywordName(content);
        String item_type = "";

        if (! item_name.isEmpty()) {
            item_type = App.getKeywordItemType(item_name);
        } else {
            item_name = App.getMatchItemName(content);
            item_type = App.getItemType(item_name);
        }

        if (ht != null) {
            Util.log("post != null");
            ht.put("content",  content);
            ht.put("money",    money);
            ht.put("date",     date);
            ht.put("pi",       pi);
            ht.put("type",     type);
            ht.put("remark",   remark);
            ht.put("inv_num",  inv_num);

            // The payment account is mirrored into src for type "1" and into dest for type "3",
            // the fields getView shows.
            if (type.equals("1"))
                ht.put("src", ht.get("pi"));
            else if (type.equals("3"))
                ht.put("dest", ht.get("pi"));

            // The explicit empty post_photo check runs after the PicPath one, so clearing the
            // photo overrides a pending App.PicPath.
            if (App.PicPath != null)
                ht.put("post_photo", App.PicPath);

            if (post_photo != null && post_photo.isEmpty())
                ht.put("post_photo", "");
        }

        // A complete post_list record is built from the new values whatever pos was, and is keyed
        // by id.
        Hashtable h = new Hashtable<String, String>();

        h.put("id", id);
        h.put("name", item_name);
        h.put("item_type", item_type);
        h.put("content", content);
        h.put("money", money);
        h.put("pi", pi);
        h.put("remark", remark);
        h.put("inv_num", inv_num);
        h.put("date", date);
        h.put("week", week);
        h.put("weekday", Util.getWeekDay2(dt));
        h.put("year", String.valueOf(year));
        h.put("month", String.valueOf(month));
        h.put("day", String.valueOf(day));
        h.put("type", type);

        if (App.PicPath != null)
            h.put("post_photo", App.PicPath);

        if (post_photo != null && post_photo.isEmpty())
            h.put("post_photo", "");

        Util.log(h);
        App.updatePostList(h);

        // the record following this one, if it is a reply (type 2), moves along
        String id_str = String.valueOf(Util.parseInt(id, -2) + 1);

        if (! DB.checkExists("post_list", "id", id_str))
            return;

        // The reply is moved to two seconds after the edited entry, for example 12:30:00 becomes
        // 12:30:02, so it stays ordered just after it.
        dt = Util.addDate(dt, Calendar.SECOND, 2);
        h = DB.getRecord("post_list", "id", id_str);

        // Only a following record of type "2" is moved; its type field must be present.
        if (h == null || ! h.get("type").equals("2")) {
            Util.log("not type 2");
            return;
        }

        // The shifted time is written back in "yyyy-MM-dd HH:mm:ss" form, with week and date parts
        // recomputed from it.
        date = Util.getDateFormat(dt, "yyyy-MM-dd HH:mm:ss");
        week = Util.getWeekStr(Util.getWeekDay(dt));
        calendar.setTime(dt);
        year  = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day   = calendar.get(Calendar.DATE);

        h.put("date", date);
        h.put("week", week);
        h.put("weekday", Util.getWeekDay2(dt));
        h.put("year", String.valueOf(year));
        h.put("month", String.valueOf(month));
        h.put("day", String.valueOf(day));

        Util.log(h);
        App.updatePostList(h);
    }

    public void remove(int pos) {
        Hashtable ht = (Hashtable)list.get(pos);
        String type = (String)ht.get("type");

        // Separator rows carry no id, so only real entries are deleted from post_list.
        if (ht.get("id") != null) {
            String id = (String)ht.get("id");
            Util.parseInt(id, -1);

            if (type.equals("1") || type.equals("3"))
                App.deletePostList(id);
            else
                App.deletePostList(id);
        }

        if ((type.equals("1") || type.equals("3")) &&
              App.ChatViewFull && pos + 1 < list.size()) {
            list.remove(pos);
        } else {
            list.remove(pos);
        }

        // The list is refreshed first, then the summary is recalculated after the deletion.
        notifyDataSetChanged();
        App.updateSummary();
    }

    /**
     * Own entries get a background chosen by holder.type and are aligned right with the src/dest
     * row shown. Replies get the out-message background, left alignment and a visible avatar.
     */
    private void setAlignment(ViewHolder holder, boolean isMe) {
        final View parent = (View)holder.contentWithBG.getParent();

        if (isMe) {
            if (holder.type.equals("1"))
                holder.contentWithBG.setBackgroundResource(R.drawable.in_message_bg);
            else if (holder.type.equals("3"))
                holder.contentWithBG.setBackgroundResource(R.drawable.income_message_bg);
            else if (holder.type.equals("4"))
                holder.contentWithBG.setBackgroundResource(R.drawable.transfer_message_bg);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.contentWithBG.setLayoutParams(layoutParams);

            ((View)holder.txtSrc.getParent()).setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams lp;

            parent.setLayoutParams(layoutParams);

            lp = (RelativeLayout.LayoutParams)holder.content.getLayoutParams();
            // addRule with 0 removes a rule; the opposite alignment has to be cleared because a
            // recycled view keeps whichever rule it had last.
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(lp);

            layoutParams = (LinearLayout.LayoutParams)holder.txtMessage.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.txtMessage.setLayoutParams(layoutParams);
            layoutParams = (LinearLayout.LayoutParams)holder.txtInfo.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.txtInfo.setLayoutParams(layoutParams);

            // Own entries show no avatar, and img2 is hidden in both branches.
            holder.img1.setVisibility(View.GONE);
            holder.img2.setVisibility(View.GONE);
        } else {
            holder.contentWithBG.setBackgroundResource(R.drawable.out_message_bg);
            ((View)holder.txtSrc.getParent()).setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp;

            lp = (RelativeLayout.LayoutParams)holder.content.getLayoutParams();
            // This is the mirror of the right-alignment case: the right rule is cleared before the
            // left one is set.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.content.setLayoutParams(lp);

            layoutParams = (LinearLayout.LayoutParams)holder.txtMessage.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.txtMessage.setLayoutParams(layoutParams);
            layoutParams = (LinearLayout.LayoutParams)holder.txtInfo.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.txtInfo.setLayoutParams(layoutParams);

            holder.img1.setVisibility(View.VISIBLE);
            holder.img2.setVisibility(View.GONE);
        }
    }

    /**
     * Each inflated view gets exactly one avatar click listener; it reads the holder's fields when
     * clicked instead of capturing row values.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtTitle             = (TextView)v.findViewById(R.id.date);
        holder.content0             = (LinearLayout)v.findViewById(R.id.content0);
        holder.txtMessage           = (TextView)v.findViewById(R.id.txtMessage);
        holder.content              = (LinearLayout)v.findViewById(R.id.content);
        holder.contentWithBG        = (LinearLayout)v.findViewById(R.id.contentWithBackground);
        holder.txtInfo              = (TextView)v.findViewById(R.id.txtInfo);
        holder.txtRole              = (TextView)v.findViewById(R.id.txtRole);
        holder.txtItemType          = (TextView)v.findViewById(R.id.txtItemType);
        holder.txtRemark            = (TextView)v.findViewById(R.id.txtRemark);
        holder.txtSrc               = (TextView)v.findViewById(R.id.txtSrc);
        holder.txtDest              = (TextView)v.findViewById(R.id.txtDest);
        holder.img1                 = (ImageView)v.findViewById(R.id.img1);
        holder.img2                 = (ImageView)v.findViewById(R.id.img2);
        holder.img3                 = (ImageView)v.findViewById(R.id.img3);

        holder.img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row id and the avatar view are stored in static App fields before the role
                // dialog opens; the role is derived from the row's reply_photo.
                App.PostListId = holder.id;
                App.ReplyImageView = holder.img1;

                String reply_photo = holder.reply_photo;
                String role = App.getReplyPhotoRole(reply_photo);
                RoleDialogFragment fragment = new RoleDialogFragment();
                fragment.Role = role;
                fragment.RoleBitmap = App.getRoleBitmap(role);
                fragment.show(App.ChatFragment.getChildFragmentManager(), "");
            }
        });

        return holder;
    }

    /**
     * Caches a row view's children together with the id, type and reply_photo of the row last
     * bound to it.
     */
    private static class ViewHolder {

        public String id;
        public String type;
        public String reply_photo;

        public ImageView img1, img2, img3;
        public LinearLayout contentWithBG;
        public LinearLayout content;
        public LinearLayout content0;
        public TextView txtTitle;
        public TextView txtMessage;
        public TextView txtInfo;
        public TextView txtRole;
        public TextView txtItemType;
        public TextView txtRemark;
        public TextView txtSrc;
        public TextView txtDest;
    }
}
