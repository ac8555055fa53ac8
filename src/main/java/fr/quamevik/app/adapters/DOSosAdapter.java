/*
 * Shows each SOS entry as a row with a sender label, its message, a distance, its age and a button
 * that asks the hosting DOMainActivity to display that SOS. getView inflates or recycles a row
 * through ViewHolder, then fills it from the list given to the constructor.
 */
package fr.quamevik.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.models.DOSos;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter de la vue SOS
 */

public class DOSosAdapter extends ArrayAdapter<DOSos> {
    /**
     * Cast to DOMainActivity when the button is clicked, so the adapter must be built with one.
     */
    private Activity               context;
	private List<DOSos> 			items;
	private LayoutInflater  		mInflater;
	
    /**
     * Classe contenant la table view
     */
    static class ViewHolder {
        /**
         * Kept as the row's tag so recycled rows reuse these lookups and fonts.
         */
        TextView                    emisTextView;
        TextView                    messageTextView;
        TextView                    dateTextView;
        Button                      voirButton;
        TextView                    distanceTextView;
    }

    public DOSosAdapter(Activity context, int textViewResourceId,
                        List<DOSos> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        final ViewHolder holder;

        // v is the same reference as convertView; a row is inflated only when none is recycled.
        if (v == null) {
            convertView = mInflater.inflate(R.layout.row_sos, parent, false);

            holder = new ViewHolder();
            
            holder.emisTextView = (TextView) convertView.findViewById(R.id.emisTextView);
            holder.emisTextView.setTypeface(DOFonts.getBarlowRegular(context));
            
            holder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
            holder.messageTextView.setTypeface(DOFonts.getBarlowRegular(context));
            
            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
            holder.dateTextView.setTypeface(DOFonts.getBarlowRegular(context));
            
            holder.distanceTextView = (TextView) convertView.findViewById(R.id.distanceTextView);
            holder.distanceTextView.setTypeface(DOFonts.getBarlowRegular(context));
            
            holder.voirButton = (Button) convertView.findViewById(R.id.voirButton);
            holder.voirButton.setTypeface(DOFonts.getBarlowRegular(context));
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DOSos message = items.get(position);

        // Only the label prefix and a trailing space are set here; no sender name is appended.
        holder.emisTextView.setText(context.getString(R.string.SOS_emis_par) + " ");
        holder.messageTextView.setText(message.getMessage());
        
        // getDistance() is divided by 1.852 and printed with two decimals in the default locale:
        // 3.704 gives "2.00 miles", or "2,00" under a comma locale.
        holder.distanceTextView.setText(context.getString(R.string.Distance) + " : " + String.format("%.2f", message.getDistance() / 1.852) + " miles");
        
        // createdAt must match "yyyy-MM-dd HH:mm:ss", and it is read in the device's default time
        // zone. If parsing fails, the date text is cleared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	try {
			Date d = sdf.parse(message.getCreatedAt());
			holder.dateTextView.setText(DOUtils.getSinceDate(d.getTime(), context));
		} catch (ParseException e) {
			e.printStackTrace();
			holder.dateTextView.setText("");
		}
        
        // The listener is replaced on each bind so a recycled button opens the SOS now shown, not
        // the earlier one.
        holder.voirButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DOMainActivity)context).showSos(message);
			}
		});

        return convertView;
    }
}
