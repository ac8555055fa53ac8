package fr.quamevik.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.quamevik.app.R;
import fr.quamevik.app.fragments.DOMesAmisV2Fragment;
import fr.quamevik.app.fragments.DOMessagerieFragment;
import fr.quamevik.app.models.DOConversation;
import fr.quamevik.app.utils.DOFonts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Binds conversation rows. Delete clicks go to messagerieFragment when it is set, otherwise to
 * mesAmisV2Fragment, so one of the two must be set before a row is clicked.
 */
public class DOConversationsAdapter extends ArrayAdapter<DOConversation> {
    private Activity context;
    private List<DOConversation> items;
    private LayoutInflater mInflater;

    public DOMessagerieFragment messagerieFragment;
    public DOMesAmisV2Fragment mesAmisV2Fragment;

    public DOConversationsAdapter(Activity context, int resource, List<DOConversation> objects) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_conversation, parent, false);

            holder = new ViewHolder();
            holder.titreTextView = (TextView) convertView.findViewById(R.id.titreTextView);
            holder.titreTextView.setTypeface(DOFonts.getBarlowBold(context));

            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
            holder.dateTextView.setTypeface(DOFonts.getBarlowRegular(context));

            holder.deleteImageView = (ImageView) convertView.findViewById(R.id.deleteImageView);

            holder.notifConvTextView = (TextView) convertView.findViewById(R.id.notifConvTextView);


            holder.friendImageView = (ImageView) convertView.findViewById(R.id.friendImageView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DOConversation conversation = items.get(position);


        // Only "user_to_user" shows the other participant; every other type shows the company
        // name.
        if (conversation.getConversationType().equals("user_to_user")) {
            holder.titreTextView.setText(conversation.getParticipant());
        } else {
            holder.titreTextView.setText(conversation.getCompanyName());
        }

        // The friend flag sets visibility first. The company_to_user check below can then hide the
        // icon again, so this order must be kept.
        if (conversation.getFriend() == 1) {
            holder.friendImageView.setVisibility(View.VISIBLE);
        } else {
            holder.friendImageView.setVisibility(View.GONE);
        }

        if (conversation.getConversationType().equals("company_to_user")) {
            holder.friendImageView.setVisibility(View.GONE);
        } else {
            //logo
            switch (conversation.getIdTypeBateau()) {
                case 1:
                    holder.friendImageView.setImageResource(R.drawable.type_bateau_1_v2);
                    break;
                case 2:
                    holder.friendImageView.setImageResource(R.drawable.type_bateau_2_v2);
                    break;
                case 3:
                    holder.friendImageView.setImageResource(R.drawable.type_bateau_3_v2);
                    break;
                case 4:
                    holder.friendImageView.setImageResource(R.drawable.type_bateau_4_v2);
                    break;
                case 5:
                    holder.friendImageView.setImageResource(R.drawable.type_bateau_5_v2);
                    break;
                case 6:
                    holder.friendImageView.setImageResource(R.drawable.type_bateau_6_v2);
                    break;
                case 7:
                    holder.friendImageView.setImageResource(R.drawable.type_bateau_7_v2);
                    break;
                case 8:
                    holder.friendImageView.setImageResource(R.drawable.type_bateau_8_v2);
                    break;
                default:
                    holder.friendImageView.setImageDrawable(null);
                    break;
            }

        }


        //parse date
        Date convertedDate = null;
        // E.g. "2019-03-05 14:07:00" becomes "05/03/2019". If parsing fails, the text is cleared.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            convertedDate = dateFormat.parse(conversation.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy");
        holder.dateTextView.setVisibility(View.VISIBLE);
        if (convertedDate != null) {
            holder.dateTextView.setText(dateFormat2.format(convertedDate));
        } else {
            holder.dateTextView.setText("");
        }


        // The badge appears only for a positive unread count. Concatenating with "" passes text,
        // because setText with a bare int would treat it as a resource id.
        if (conversation.getNbNotRead() > 0) {
            holder.notifConvTextView.setText("" + conversation.getNbNotRead());
            holder.notifConvTextView.setVisibility(View.VISIBLE);
        } else {
            holder.notifConvTextView.setVisibility(View.GONE);
        }

        // Rebound on every bind so a recycled row removes the current conversation, through the
        // screen that set itself on this adapter.
        holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messagerieFragment != null) {
                    messagerieFragment.removeConversation(conversation);
                } else {
                    mesAmisV2Fragment.removeConversation(conversation);
                }
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView titreTextView;
        TextView dateTextView;
        ImageView deleteImageView;
        TextView notifConvTextView;
        ImageView friendImageView;
    }

}
