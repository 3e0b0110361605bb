/*
 * Row holder for the category manager: it shows a category with an enabled checkbox and a remove
 * button, and one click listener serves the checkbox, the button and the whole row. Toggling the
 * checkbox saves the category. Remove asks for confirmation, then either runs FriendshipTask for a
 * manual category or calls category.remove, and both paths end in the adapter's refresh. Tapping
 * elsewhere on the row opens StoriesActivity. setAdapter must have been called before a removal
 * completes.
 */
package com.cybetro.lj.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cybetro.lj.Category;
import com.cybetro.lj.R;
import com.cybetro.lj.StoriesActivity;
import com.cybetro.lj.Theme;
import com.cybetro.lj.tasks.FriendshipTask;
import com.cybetro.lj.tasks.Tasks;

public class CategoryManagerHolder extends BaseHolder implements View.OnClickListener {

    private CategoryManagerAdapter adapter;
    private ImageView ico;
    private TextView name;
    private Button remove;
    private Category category;
    private CheckBox checkbox;

    public CategoryManagerHolder(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        view = LayoutInflater.from(context).inflate(R.layout.category_manage, null);
        ico = (ImageView)view.findViewById(R.id.ico);
        name = (TextView)view.findViewById(R.id.name);
        checkbox = (CheckBox)view.findViewById(R.id.checkbox);
        remove = (Button)view.findViewById(R.id.remove);

        // The listeners are set once per inflated view, and they act on whatever category the last
        // bindView stored.
        remove.setOnClickListener(this);
        checkbox.setOnClickListener(this);
        view.setOnClickListener(this);

        super.initView();
    }

    public void setAdapter(CategoryManagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public <T> void bindView(T obj) {
        category = (Category)obj;
        ico.setImageDrawable(category.getDrawableIco());
        name.setText(category.getTitle());
        checkbox.setChecked(category.isEnabled());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkbox:
                // The new checked state is saved straight away, and the list is not refreshed.
                category.setEnabled(checkbox.isChecked());
                category.save();
                break;
            case R.id.remove:
                // journal is captured when the dialog is built, while category is read from the
                // field only when Yes is pressed.
                final String journal = category.getUrl();

                Theme.getAlertBuilder(context).setTitle(R.string.confirmation_remove)
                        .setMessage(R.string.remove_category_message)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Manual categories are removed through FriendshipTask behind a
                                // progress dialog, and the others through category.remove at once.
                                if (category.isManual()) {
                                    final ProgressDialog progress = Theme.getProgressDialog(context);
                                    progress.setMessage(context.getString(R.string.loading));
                                    progress.show();
                                    new FriendshipTask(context,new Tasks.OnCompleteListener<Boolean>() {
                                        @Override
                                        public void onComplete(Boolean b) {
                                            progress.dismiss();

                                            int resId = 0;

                                            // A null result shows the error text, while true and
                                            // false pick the removed or added message, and each
                                            // message is formatted with the journal name.
                                            if (b == null) {
                                                resId = R.string.unknown_error;
                                            } else if (b)
                                                resId = R.string.journal_removed;
                                            else
                                                resId = R.string.journal_added;

                                            if (resId > 0)
                                                Toast.makeText(context, String.format(context.getString(resId), journal), Toast.LENGTH_LONG).show();

                                            // refresh reloads from App.db, so the list reflects
                                            // whatever the task changed.
                                            adapter.refresh();

                                        }

                                        @Override public void onCancel() {}
                                    }).setJournal(journal).execute();
                                } else {
                                    category.remove();
                                    adapter.refresh();
                                    Toast.makeText(context, String.format(context.getString(R.string.journal_removed), journal), Toast.LENGTH_LONG).show();
                                }
                            }
                        }).create().show();

                break;
            // Any other view, such as the row itself, lands here and passes the category url as
            // category_url.
            default:
                Intent intent = new Intent(context, StoriesActivity.class);
                intent.putExtra("category_url", category.getUrl());
                context.startActivity(intent);

                break;
        }
    }
}
