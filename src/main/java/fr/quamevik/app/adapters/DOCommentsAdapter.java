/*
 * Binds each comment to a reusable row that shows the author pseudo, a reformatted date, the text,
 * and delete and report icons. getView inflates row_comments only when no recycled view is given,
 * and caches the child views in a ViewHolder stored as the view's tag. Taps on the icons go to
 * commentairesFragment, which must be assigned before any row is tapped. The delete icon is
 * visible only on the current user's own comments.
 */
package fr.quamevik.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.quamevik.app.R;
import fr.quamevik.app.fragments.DOCommentairesFragment;
import fr.quamevik.app.models.DOCommentaire;
import fr.quamevik.app.utils.DOAppPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DOCommentsAdapter extends ArrayAdapter<DOCommentaire> {
    private Activity context;
    /**
     * This is the same list handed to the ArrayAdapter superclass, and getView reads each row from
     * it by position.
     */
    public List<DOCommentaire> items;
    private LayoutInflater mInflater;

    public DOCommentairesFragment commentairesFragment;

    public DOCommentsAdapter(Activity context, int resource, List<DOCommentaire> objects) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;

        mInflater = LayoutInflater.from(context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // view lookups cached. Otherwise the holder saved in the tag is reused, which avoids
        // repeated findViewById calls.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_comments, parent, false);

            holder = new ViewHolder();
            holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
            holder.contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);

            holder.supprimerImageView = (ImageView) convertView.findViewById(R.id.supprimerImageView);
            holder.signalerCommentImageView = (ImageView) convertView.findViewById(R.id.signalerCommentImageView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DOCommentaire commentaire = items.get(position);

        holder.nameTextView.setText(commentaire.getPseudo());

        Date convertedDate = null;
        // The stored date must be year-month-day followed by 24-hour time with seconds. Any other
        // shape throws ParseException and leaves convertedDate null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            convertedDate = dateFormat.parse(commentaire.getDate());
        } catch (ParseException e) {
            // an unparsable date shows an empty date text
        }

        if (convertedDate != null) {
            // Prints the weekday, day and month name, then 'à' and the time, so a stored 14:07:00
            // ends as "à 14h07". No Locale is passed, so day and month names follow the device's
            // default locale.
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEEE d MMMM 'à' HH'h'mm");
            holder.dateTextView.setText(dateFormat2.format(convertedDate));
        } else {
            holder.dateTextView.setText("");
        }

        holder.contentTextView.setText(commentaire.getTexte());

        DOAppPreferences appPreferences = new DOAppPreferences(context);

        // Both branches set visibility because a recycled row would otherwise keep the delete icon
        // state left by a previous comment.
        if (commentaire.getIdUser() == appPreferences.getIdUser()) {
            holder.supprimerImageView.setVisibility(View.VISIBLE);
        } else {
            holder.supprimerImageView.setVisibility(View.GONE);
        }

        // Listeners are replaced on every bind so that a recycled row acts on the comment it now
        // shows, captured in the final local.
        holder.supprimerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentairesFragment.supprimerAction(commentaire);
            }
        });

        holder.signalerCommentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentairesFragment.signalerAction(commentaire);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView nameTextView;
        TextView dateTextView;
        TextView contentTextView;

        ImageView supprimerImageView;
        ImageView signalerCommentImageView;
    }

}
