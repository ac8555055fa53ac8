/*
 * Draws one-to-one chat messages as speech bubbles. For each message, getView sets the text, a tap
 * handler that opens the first link in the text, the bubble's side and color, an optional delete
 * icon and a formatted timestamp. A message counts as the user's own when its sender id equals the
 * user id stored in DOAppPreferences. Own messages sit on the right in blue with deleteImageView,
 * and all others sit on the left in gray with delete2ImageView. The isDelete flag decides whether
 * those icons show. The icons call chatFragment.removeMessage, so chatFragment must be set while
 * isDelete is true.
 */
package fr.quamevik.app.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fragments.DOChatFragment;
import fr.quamevik.app.models.DOMessage;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.himanshusoni.chatmessageview.ChatMessageView;

public class DOMessagesChatAdapter extends ArrayAdapter<DOMessage> {
    public DOChatFragment chatFragment;

    private LayoutInflater mInflater;
    /**
     * Public, and getView reads each position's message from this list.
     */
    public List<DOMessage> items = null;
    private Activity context;

    /**
     * Read on every getView call, so a change shows only on rows bound after it.
     */
    public boolean isDelete;

    public DOMessagesChatAdapter(Activity context, int textViewResourceId, List<DOMessage> fobjects) {
        super(context, textViewResourceId, fobjects);
        this.context = context;
        this.items = fobjects;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_message_chat, parent, false);

            holder = new ViewHolder();

            holder.messageTextView = (TextView)convertView.findViewById(R.id.messageTextView);
            holder.messageTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

            holder.chatMessageView = (ChatMessageView)convertView.findViewById(R.id.chatMessageView);

            holder.dateTextView = (TextView)convertView.findViewById(R.id.dateTextView);
            holder.dateTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

            holder.deleteImageView = (ImageView) convertView.findViewById(R.id.deleteImageView);
            holder.delete2ImageView = (ImageView) convertView.findViewById(R.id.delete2ImageView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DOMessage message = this.items.get(position);

        holder.messageTextView.setText(message.getMessage());
        holder.messageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (String word:message.getMessage().split("\\s+")) {
                    Matcher matcher = urlPattern.matcher(word);
                    if (matcher.matches()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(word.contains("://") ? word : "http://" + word));
                        try {
                            ((DOMainActivity) DOMessagesChatAdapter.this.context).startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
            }
        });

        final DOAppPreferences preferences = new DOAppPreferences(this.context);

        // Both icons start hidden so a recycled row that showed one does not keep it. The branch
        // below shows at most one icon.
        holder.delete2ImageView.setVisibility(View.GONE);
        holder.deleteImageView.setVisibility(View.GONE);

        if (message.getIdSender() == preferences.getIdUser()) {
            holder.chatMessageView.setArrowPosition(ChatMessageView.ArrowPosition.RIGHT);
            // New layout params are built on each bind because a reused bubble may have been
            // aligned to the other side. The margins are 5dp on the left, top and right, and none
            // at the bottom.
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layout.setMargins(DOUtils.getValueInDP(this.context, 5), DOUtils.getValueInDP(this.context, 5), DOUtils.getValueInDP(this.context, 5), 0);
            holder.chatMessageView.setLayoutParams(layout);
            // Both colors passed to the bubble are the same blue, used for the user's own
            // messages. The other branch uses a gray pair the same way.
            holder.chatMessageView.setBackgroundColor(Color.rgb(65,88,186), Color.rgb(65,88,186));
            if (isDelete) {
                holder.deleteImageView.setVisibility(View.VISIBLE);
                holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DOMessagesChatAdapter.this.chatFragment.removeMessage(message);
                    }
                });
            } else {
                holder.deleteImageView.setVisibility(View.GONE);
            }
        } else {
            holder.chatMessageView.setArrowPosition(ChatMessageView.ArrowPosition.LEFT);
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layout.setMargins(DOUtils.getValueInDP(this.context, 5), DOUtils.getValueInDP(this.context, 5), DOUtils.getValueInDP(this.context, 5), 0);
            holder.chatMessageView.setLayoutParams(layout);
            holder.chatMessageView.setBackgroundColor(Color.rgb(120,120,120), Color.rgb(120,120,120));

            if (isDelete) {
                holder.delete2ImageView.setVisibility(View.VISIBLE);
                holder.delete2ImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DOMessagesChatAdapter.this.chatFragment.removeMessage(message);
                    }
                });
            } else {
                holder.delete2ImageView.setVisibility(View.GONE);
            }
        }


        // The timestamp is parsed from "yyyy-MM-dd HH:mm:ss" and shown as "dd/MM/yyyy HH:mm", so
        // the seconds drop out. If parsing fails, only the stack trace is printed.
        Date date = null;
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"  );

        try {
            date = inputFormat.parse(message.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        holder.dateTextView.setText(formatter.format(date));



        return convertView;
    }

    static class ViewHolder {
        TextView messageTextView;
        ChatMessageView chatMessageView;
        TextView dateTextView;
        ImageView deleteImageView;
        ImageView delete2ImageView;
    }

    private static final Pattern urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
}
