/*
 * Shows and edits one reply role: its image, how many type 2 post_list records carry its name, and
 * its name and nickname from config_role. The dialog puts itself in App.RoleDialogFragment and
 * stores Role in App.RoleCustom; both buttons clear App.RoleDialogFragment. Confirming updates the
 * config_role row, can copy the nickname to all of the user's roles, and renames the reply on the
 * post_list record App.PostListId before reloading chat history. Role and RoleBitmap must be set
 * before showing, and Role survives recreation through the saved state.
 */
package net.talraren.naggingmoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

import java.util.Hashtable;

public class RoleDialogFragment extends BaseDialogFragment {

    ViewGroup layout;
    ImageView imageView;
    TextView tvReplyCount;
    EditText edtRoleName;
    EditText edtNickName;
    CheckBox chkApplyAll;
    /**
     * Role goes unquoted into config_role's kind and reply_photo conditions, so it must be numeric
     * text; "999" makes the dialog read-only.
     */
    public String Role;
    public Bitmap RoleBitmap;

    // Doubles single quotes so text can be placed inside an SQL string literal
    private static String escapeSql(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
       
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_role_view, null);

        imageView = (ImageView) layout.findViewById(R.id.imageView);
        tvReplyCount = (TextView) layout.findViewById(R.id.tvReplyCount);
        edtRoleName = (EditText) layout.findViewById(R.id.edtRoleName);
        edtNickName = (EditText) layout.findViewById(R.id.edtNickName);
        chkApplyAll = (CheckBox) layout.findViewById(R.id.chkApplyAll);

        // A dialog the system makes anew (e.g. after a rotation) takes its role from its saved state.
        if (savedInstanceState != null) {
            Role = savedInstanceState.getString("role");
            RoleBitmap = App.getRoleBitmap(Role);
        }

        App.RoleDialogFragment = this;
        App.RoleCustom = Role;

        // Counts replies by the role's display name, escaped for the literal.
        String SQL = String.format("SELECT COUNT(*) FROM post_list WHERE type=2 AND reply_name='%s'", escapeSql(App.getRoleName(Role)));
        String s = String.format("碎碎念次數：%s", DB.getOne(SQL));

        tvReplyCount.setText(s);

        SQL = String.format("SELECT * FROM config_role WHERE user_id=%d AND kind=%s", App.UserId, Role);

        Hashtable row = DB.getRecord(SQL);

        edtRoleName.setText((String) row.get("name"));
        edtNickName.setText((String) row.get("nickname"));

        // The positive button updates this same config_role row by its id.
        final String row_id = (String) row.get("id");

        imageView.setImageBitmap(RoleBitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Once the image is tapped, change_icon becomes 1 and the hint toast below stops
                // appearing.
                Util.setAppConfigInt("change_icon", 1);

                String title = "變更碎碎念角色圖示";

                String[] items = "系統預設,自訂圖示".split(",");

                Util.showAlert(title, items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // Choice 0 restores the default image, shows it, and points the current
                        // post's reply_photo at Role; choice 1 tags the image request as "reply"
                        // and opens the picker from the chat fragment.
                        if (which == 0) {
                            App.setRoleDefault(Role);

                            Bitmap map = App.getRoleBitmap(App.RoleCustom);
                            setImageView(map);

                            String SQL = String.format("UPDATE [post_list] SET reply_photo='%s' WHERE id=%s", Role, App.PostListId);

                            DB.exec(SQL);

                            App.ChatFragment.loadHistory();
                        } else if (which == 1) {
                            App.EasyImageFrom = "reply";

                            Util.showEasyImageMenu(App.ChatFragment);
                        }
                    }
                });
            }
        });

        // Runs after the listener is set, so removing it here takes effect; confirming then writes
        // back the unchanged values.
        if (Role.equals("999")) {
            edtRoleName.setEnabled(false);
            edtNickName.setEnabled(false);
            imageView.setOnClickListener(null);
        }

        builder.setView(layout)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String role_name = edtRoleName.getText().toString();
                        String nick_name = edtNickName.getText().toString();

                        // Only id, name and nickname are passed, so other config_role columns are
                        // left out of the update.
                        Hashtable row = new Hashtable();
                        row.put("id", row_id);
                        row.put("name", role_name);
                        row.put("nickname", nick_name);

                        DB.updateRecord("config_role", row);

                        // Runs after the single-row update and sets the nickname on every
                        // config_role row of the user.
                        if (chkApplyAll.isChecked()) { //套用到全部(不限定Role)
                            String SQL = String.format("UPDATE config_role SET nickname='%s' WHERE user_id=%d", escapeSql(nick_name), App.UserId);

                            DB.exec(SQL);
                        }

                        // The new role name is also written to the current post's reply.
                        String SQL = String.format("UPDATE [post_list] SET reply_name='%s' WHERE id=%s", escapeSql(role_name), App.PostListId);

                        DB.exec(SQL);

                        App.ChatFragment.loadHistory();

                        App.RoleDialogFragment = null;
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        App.RoleDialogFragment = null;
                    }
                });

        // The hint shows until the image has been tapped once.
        if (Util.getAppConfigInt("change_icon", 0) == 0) {
            Util.showToast("點選大頭照可變更圖示");
        }

        return builder.create();
    }

    /**
     * Only Role is saved; onCreateDialog rebuilds the bitmap from it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("role", Role);
    }

    public void setImageView(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
