/*
 * Shows community messages as rows with a title, the text, an optional validity period and a
 * delete icon. getView reuses rows through a ViewHolder and rebinds every field on each call.
 * Tapping delete does not remove the item from this adapter's list. Instead it stores a "read"
 * flag for the message id in app preferences and asks communauteFragment to refresh, so
 * communauteFragment must be set before any delete tap.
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
import fr.quamevik.app.fragments.DOCommunauteFragment;
import fr.quamevik.app.models.DOMessageManager;
import fr.quamevik.app.utils.DOAppPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DOMessagesAdapter extends ArrayAdapter<DOMessageManager> {
    public DOCommunauteFragment communauteFragment;

    private LayoutInflater mInflater;
    /**
     * getView reads messages by position from this list, the one given to the constructor.
     */
    private List<DOMessageManager> items = null;
    private Activity context;

    public DOMessagesAdapter(Activity context, int textViewResourceId, List<DOMessageManager> fobjects) {
        super(context, textViewResourceId, fobjects);
        this.context = context;
        this.items = fobjects;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_message, parent, false);

            holder = new ViewHolder();

            holder.titreTextView = (TextView)convertView.findViewById(R.id.titreTextView);

            holder.messageTextView = (TextView)convertView.findViewById(R.id.messageTextView);

            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);

            holder.deleteImageView = (ImageView) convertView.findViewById(R.id.deleteImageView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DOMessageManager message = this.items.get(position);

        holder.titreTextView.setText(message.getTitle());

        holder.messageTextView.setText(message.getMessage());

        // The date line is hidden with INVISIBLE rather than GONE, so the row keeps its height.
        // Only createdAt is checked here, while expireAt is also parsed in the other branch.
        if (message.getCreatedAt() == null) {
            holder.dateTextView.setVisibility(View.INVISIBLE);
        } else {
            // Both timestamps arrive as "yyyy-MM-dd HH:mm:ss" and are shown day first as
            // "dd/MM/yyyy", dropping the time. They fill the Du_au format string in order: start,
            // then end.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"  );
            Date dateD = null;
            // A parse failure only prints the stack trace and leaves the Date null.
            try {
                dateD = inputFormat.parse(message.getCreatedAt());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Date dateF = null;
            try {
                dateF = inputFormat.parse(message.getExpireAt());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

            holder.dateTextView.setVisibility(View.VISIBLE);
            holder.dateTextView.setText(String.format(this.context.getString(R.string.Du_au), formatter.format(dateD), formatter.format(dateF)));

        }

        holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is "message_manager_" plus the message id, so id 12 is stored as
                // "message_manager_12" with the value "read".
                new DOAppPreferences(DOMessagesAdapter.this.context).saveVariable("message_manager_" + message.getIdMessage(), "read");

                DOMessagesAdapter.this.communauteFragment.refresh();
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView titreTextView;
        TextView messageTextView;
        TextView dateTextView;
        ImageView deleteImageView;
    }
}
