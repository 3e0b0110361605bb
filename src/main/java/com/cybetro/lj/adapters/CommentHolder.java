/*
 * Row holder for one comment: a collapsed comment shows the flipper's second child, and any other
 * comment shows the first child with the bold author, the date and the HTML body. URLImageParser
 * fetches the body's images into the text view, and nesting is drawn as a left margin on the
 * container.
 */
package com.cybetro.lj.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cybetro.lj.R;
import com.cybetro.lj.Utils;
import com.cybetro.lj.models.Comment;
import com.cybetro.lj.tasks.URLImageParser;

public class CommentHolder extends BaseHolder {

    private TextView user;
    private TextView date;
    private TextView commentView;
    private TextView loadmore;
    private Comment comment;
    private ViewFlipper flipper;
    private LinearLayout container;

    public CommentHolder(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        view = LayoutInflater.from(context).inflate(R.layout.comment, null);
        flipper = (ViewFlipper)view.findViewById(R.id.flipper);
        user = (TextView)view.findViewById(R.id.user);
        date = (TextView)view.findViewById(R.id.date);
        commentView = (TextView)view.findViewById(R.id.comment);
        loadmore = (TextView)view.findViewById(R.id.loadmore);
        container = (LinearLayout)view.findViewById(R.id.container);

        super.initView();
    }

    @Override
    public <T> void bindView(T obj) {
        comment = (Comment)obj;

        // A recycled row may still show the collapsed child, so the first child is restored before
        // the state check.
        flipper.setDisplayedChild(0);

        int sidePadding = (int)context.getResources().getDimension(R.dimen.root_margin_side_post);
        int topPadding = (int)context.getResources().getDimension(R.dimen.post_margin_top);

        // Clearing composing text drops leftover input-method spans from the previous binding.
        user.clearComposingText();
        date.clearComposingText();
        commentView.clearComposingText();

        if (comment.state.equals("collapsed")) {
            flipper.setDisplayedChild(1);
        } else {
            Spannable span = new SpannableString(comment.author);
            span.setSpan(new StyleSpan(Typeface.BOLD), 0, comment.author.length(), 0);
            user.setText(span);
            date.setText(comment.date);

            commentView.setText(Html.fromHtml(comment.comment));
            URLImageParser p = new URLImageParser(commentView, context);
            // Passing the parser as the image getter makes img tags in the comment resolve through
            // URLImageParser, which is given the view it draws into.
            Spanned htmlSpan = Html.fromHtml(comment.comment, p, null);

            commentView.setText(htmlSpan);

            // The left margin grows with depth. For example, margin 30 (the page's px) passes 30
            // to convertPixelsToDp, and the result is added to sidePadding.
            int margin = (int)(sidePadding + Utils.convertPixelsToDp(comment.margin, context));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)container.getLayoutParams();
            // The container's existing params are changed in place: the left margin is the depth
            // margin, the right is the side padding, and the top and bottom use the post top
            // margin.
            params.setMargins(margin, topPadding, sidePadding, topPadding);
        }
        // The root gets full-width, wrap-content params on every bind, replacing the params from
        // any earlier binding.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    }
}
