/*
 * Shows mooring-buoy reservations as cards with the buoy name and coordinates, the start and end
 * dates, the boat, the person in charge and a status line. getView reuses rows through a
 * ViewHolder, sets fonts only when a row is inflated, and rebinds all text on each call.
 * getBouee() must return a buoy for every reservation, since its name and position are read
 * without a check.
 */
package fr.quamevik.app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.quamevik.app.R;
import fr.quamevik.app.models.DOReservation;
import fr.quamevik.app.utils.DOFonts;

import java.util.List;

public class DOMooringReservationAdapter extends ArrayAdapter<DOReservation> {
    private LayoutInflater mInflater;
    /**
     * getView reads reservations by position from this list, the one given to the constructor.
     */
    private List<DOReservation> items = null;
    private Activity context;

    public DOMooringReservationAdapter(Activity context, int textViewResourceId, List<DOReservation> fobjects) {
        super(context, textViewResourceId, fobjects);
        this.context = context;
        this.items = fobjects;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Typefaces are applied only here, on inflation. A recycled row keeps the fonts it
            // already has, so only the text is rebound below.
            convertView = mInflater.inflate(R.layout.row_reservation, parent, false);

            holder = new ViewHolder();

            holder.nomResaTextView = (TextView) convertView.findViewById(R.id.nomResaTextView);
            holder.nomResaTextView.setTypeface(DOFonts.getBarlowBold(this.context));

            holder.coordonnesResaTextView = (TextView) convertView.findViewById(R.id.coordonnesResaTextView);
            holder.coordonnesResaTextView.setTypeface(DOFonts.getBarlowRegular(this.context));

            holder.dateResaTextView = (TextView) convertView.findViewById(R.id.dateResaTextView);
            holder.dateResaTextView.setTypeface(DOFonts.getBarlowBold(this.context));

            holder.bateauTextView = (TextView) convertView.findViewById(R.id.bateauTextView);
            holder.bateauTextView.setTypeface(DOFonts.getBarlowRegular(this.context));
            holder.bateauValueTextView = (TextView) convertView.findViewById(R.id.bateauValueTextView);
            holder.bateauValueTextView.setTypeface(DOFonts.getBarlowBold(this.context));

            holder.responsableTextView = (TextView) convertView.findViewById(R.id.responsableTextView);
            holder.responsableTextView.setTypeface(DOFonts.getBarlowRegular(this.context));
            holder.responsableValueTextView = (TextView) convertView.findViewById(R.id.responsableValueTextView);
            holder.responsableValueTextView.setTypeface(DOFonts.getBarlowBold(this.context));

            holder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
            holder.messageTextView.setTypeface(DOFonts.getBarlowBold(this.context));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DOReservation reservation = this.items.get(position);
        holder.nomResaTextView.setText(reservation.getBouee().getName());
        // Shows the coordinates as "latitude / longitude", in whatever string form the buoy's two
        // values concatenate to.
        holder.coordonnesResaTextView.setText(reservation.getBouee().getLatitude() + " / " + reservation.getBouee().getLongitude());

        // Puts the start and end dates on two lines, the start above the end.
        holder.dateResaTextView.setText(reservation.getDateDebut() + "\n" + reservation.getDateFin());

        // The localized label words get " :" appended, while the values sit in separate views with
        // the bold font.
        holder.bateauTextView.setText(this.context.getString(R.string.Bateau) + " :");
        holder.bateauValueTextView.setText(reservation.getBateau());
        holder.responsableTextView.setText(this.context.getString(R.string.Responsable) + " :");
        holder.responsableValueTextView.setText(reservation.getResponsable());
        // The reservation's own message is set first and is kept only when statut is none of 0 to
        // 4. Those five codes replace it with a status string and a color: 0, 3 and 4 use pink-red
        // rgb(255, 0, 96), 1 uses green and 2 uses light gray. For any other code, the text color
        // stays whatever the reused view last had.
        holder.messageTextView.setText(reservation.getMessage());
        if (reservation.getStatut() == 0) {
            holder.messageTextView.setText(this.context.getString(R.string.reservation_status_0));
            holder.messageTextView.setTextColor(Color.rgb(255, 0, 96));
        } else if (reservation.getStatut() == 1) {
            holder.messageTextView.setText(this.context.getString(R.string.reservation_status_1));
            holder.messageTextView.setTextColor(Color.rgb(128, 186, 65));
        } else if (reservation.getStatut() == 2) {
            holder.messageTextView.setText(this.context.getString(R.string.reservation_status_2));
            holder.messageTextView.setTextColor(Color.rgb(200, 200, 200));
        } else if (reservation.getStatut() == 3) {
            holder.messageTextView.setText(this.context.getString(R.string.reservation_status_3));
            holder.messageTextView.setTextColor(Color.rgb(255, 0, 96));
        } else if (reservation.getStatut() == 4) {
            holder.messageTextView.setText(this.context.getString(R.string.reservation_status_4));
            holder.messageTextView.setTextColor(Color.rgb(255, 0, 96));
        }

        return convertView;
    }

    /**
     * Holds one card's text views so a recycled row can be rebound without repeating findViewById.
     */
    static class ViewHolder {
        TextView nomResaTextView;
        TextView coordonnesResaTextView;
        TextView dateResaTextView;
        TextView bateauTextView;
        TextView bateauValueTextView;
        TextView responsableTextView;
        TextView responsableValueTextView;
        TextView messageTextView;
    }
}
