/*
 * Shows a map on which the user drops numbered points at a fixed on-screen crosshair and measures
 * the path through them. Each point is added to the ordered arrayOfSymbols list, a grey polyline
 * is drawn through the points, and every segment gets a label at its midpoint with its length in
 * nautical miles and its bearing, while a text view shows the running total. Adding, undoing,
 * deleting or resetting points rebuilds the line and labels through loadLinesAndValues. Dragging a
 * point instead removes the labels, redraws only the line while it moves, and recomputes the
 * labels in reloadValues when it is dropped. The line and symbol managers exist only after the map
 * style has loaded, so button handlers must cope with them being null, and the fragment forwards
 * its lifecycle calls to the MapView.
 */
package fr.quamevik.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolDragListener;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolLongClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.mapbox.mapboxsdk.utils.ColorUtils;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.utils.DOUtils;

import java.util.ArrayList;
import java.util.List;

public class DOMesurerFragment extends Fragment {

    /**
     * Host activity, used as the context for dialogs and dp conversions; the cast in onAttach
     * fails with ClassCastException if the fragment is attached to any other activity.
     */
    private DOMainActivity activity;
    private MapView mapView;
    private LineManager lineManager;
    /**
     * Lines currently drawn for the measurement; deleted and replaced on every redraw so that only
     * one polyline is ever on screen.
     */
    private List<Line> lastLinesMesure;
    private MapboxMap mapboxMap;
    private SymbolManager symbolManager;
    /**
     * Measurement points in path order; segment i joins entries i-1 and i, and the visible numbers
     * are positions in this list counted from 1.
     */
    public ArrayList<Symbol> arrayOfSymbols;
    /**
     * Segment labels created in the last recompute; deleted before each rebuild so they never pile
     * up.
     */
    public ArrayList<Symbol> arrayOfSymbolsText;
    private TextView distanceTotaleTextView;
    /**
     * Sum of segment lengths in metres; it is divided by 1852 only when displayed.
     */
    private double distanceTotale;
    private Symbol symbol;
    /**
     * Screen point under the crosshair where new points are placed; it stays null until the
     * crosshair view has been laid out.
     */
    private PointF centerPoint;
    private ImageView deleteMesurerImageView;
    private LinearLayout rightMesurerLayout;
    private RelativeLayout distanceMesurerLayout;
    /**
     * Set while reloadValues is rebuilding labels; all three drag callbacks return at once while
     * it is true.
     */
    private boolean verrouDragged;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means any layout params on the layout's root element are not
        // applied from a parent.
        return inflater.inflate(R.layout.fragment_mesurer, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mapView = getView().findViewById(R.id.mapView);
        // The MapView must receive onCreate before getMapAsync in initViews and before the
        // lifecycle calls forwarded below.
        mapView.onCreate(savedInstanceState);
        initViews();
    }

    /**
     * Looks up the views, starts loading the map, and wires every button; the map-dependent
     * managers are only set up later, in onStyleLoaded.
     */
    private void initViews() {

        mapView = getView().findViewById(R.id.mapView);
        distanceTotaleTextView = getView().findViewById(R.id.distanceTotaleTextView);
        deleteMesurerImageView = getView().findViewById(R.id.deleteMesurerImageView);
        rightMesurerLayout = getView().findViewById(R.id.rightMesurerLayout);
        distanceMesurerLayout = getView().findViewById(R.id.distanceMesurerLayout);
        arrayOfSymbols = new ArrayList<>();
        arrayOfSymbolsText = new ArrayList<>();
        distanceTotale = 0;

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {

                DOMesurerFragment.this.mapboxMap = mapboxMap;
                // Rotation is turned off, so the map stays north-up while users read the bearings
                // drawn on it.
                DOMesurerFragment.this.mapboxMap.getUiSettings().setRotateGesturesEnabled(false);

                DOMesurerFragment.this.mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/sample-account/cjh976hwy7nli2snx4ui9m9kd"), new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(Style style) {

                        // Both managers are bound to this style, so they can only be built once it
                        // has loaded; until then lineManager and symbolManager stay null.
                        lineManager = new LineManager(mapView, mapboxMap, style);

                        symbolManager = new SymbolManager(mapView, mapboxMap, style);
                        // Overlap is allowed so that points and labels that sit close together are
                        // still drawn rather than hidden by collision checks.
                        symbolManager.setIconAllowOverlap(true);
                        symbolManager.setTextAllowOverlap(true);


                        symbolManager.addClickListener(new OnSymbolClickListener() {
                            @Override
                            public void onAnnotationClick(Symbol symbol) {

                            }
                        });

                        symbolManager.addLongClickListener(new OnSymbolLongClickListener() {
                            @Override
                            public void onAnnotationLongClick(Symbol symbol) {

                                // Long-pressing a point asks whether to remove it; the dialog
                                // cannot be dismissed by tapping outside, so the user must choose
                                // yes or no.
                                new AlertDialog.Builder(activity)
                                        .setCancelable(false)
                                        .setMessage(getString(R.string.Souhaitez_vous_supprimer_ce_point))
                                        .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                symbolManager.delete(symbol);
                                                arrayOfSymbols.remove(symbol);

                                                // Remaining points are renumbered from 1 while their
                                                // positions are collected; for example, removing
                                                // point 2 of 4 turns points 3 and 4 into 2 and 3.
                                                ArrayList<LatLng> arrayOfLatLng = new ArrayList<>();
                                                int index = 1;
                                                for (Symbol s : arrayOfSymbols) {
                                                    arrayOfLatLng.add(s.getLatLng());
                                                    s.setTextField(index + "\n\n\n");
                                                    index++;
                                                }

                                                loadLinesAndValues(arrayOfLatLng);
                                            }
                                        })
                                        .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {


                                            }
                                        })
                                        .show();
                            }
                        });


                        // Registers the marker icon under the name that the plus button's
                        // SymbolOptions refer to.
                        style.addImage("point_mesure", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.point_mesure)), true);


                        symbolManager.addDragListener(new OnSymbolDragListener() {
                            @Override
                            public void onAnnotationDragStarted(Symbol symbol) {

                                if (verrouDragged) {
                                    return;
                                }

                                // Segment labels are removed when a drag starts, because their
                                // distances and midpoints go stale as soon as the point moves.
                                deleteValues();
                            }

                            @Override
                            public void onAnnotationDrag(Symbol symbol) {

                                if (verrouDragged) {
                                    return;
                                }

                                if (lastLinesMesure != null)
                                    lineManager.delete(lastLinesMesure);

                                // Copies the dragged symbol's current position into the list entry
                                // with the same id, so that the list and the line follow the
                                // finger.
                                ArrayList<LatLng> arrayOfLatLng = new ArrayList<>();
                                for (Symbol s : arrayOfSymbols) {
                                    if (s.getId() == symbol.getId()) {
                                        s.setLatLng(symbol.getLatLng());
                                        arrayOfLatLng.add(symbol.getLatLng());
                                    } else
                                        arrayOfLatLng.add(s.getLatLng());
                                }
                                // While the point moves, only the polyline is redrawn; labels and
                                // the total wait for onAnnotationDragFinished.
                                refreshLines(arrayOfLatLng);

                            }

                            @Override
                            public void onAnnotationDragFinished(Symbol symbol) {

                                if (verrouDragged) {
                                    return;
                                }

                                // Rebuilds the labels and the total once, from the final
                                // positions.
                                reloadValues();
                            }
                        });

                    }
                });
            }
        });


        final ImageView centerMesurerImageView = getView().findViewById(R.id.centerMesurerImageView);
        // Runs after layout, when getX and getY hold the crosshair's real position; offsetting
        // each axis by 15 dp gives the screen point that is projected to map coordinates.
        centerMesurerImageView.post(new Runnable() {
            @Override
            public void run() {
                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
            }
        });


        ImageView plusImageView = getView().findViewById(R.id.plusImageView);
        plusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Until the style has loaded and the crosshair has been measured, a tap does
                // nothing.
                if (mapboxMap == null || symbolManager == null || centerPoint == null)
                    return;

                LatLng latLng = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                // The label is the next number in sequence, for example 3 when two points exist;
                // the trailing line breaks push the visible number up off the icon's centre.
                SymbolOptions symbolOptions = new SymbolOptions()
                        .withLatLng(latLng)
                        .withIconImage("point_mesure")
                        .withIconSize(1.3f)
                        .withZIndex(10)
                        .withTextSize(14f)
                        .withTextColor("#FF0000")
                        .withTextField(arrayOfSymbols.size() + 1 + "\n\n\n")
                        .withDraggable(true);
                // The last created point is also kept in the symbol field.
                symbol = symbolManager.create(symbolOptions);
                arrayOfSymbols.add(symbol);

                ArrayList<LatLng> arrayOfLatLng = new ArrayList<>();
                for (Symbol s : arrayOfSymbols)
                    arrayOfLatLng.add(s.getLatLng());

                // The full path is rebuilt, so the new segment from the previous point gets its
                // label and the total includes it.
                loadLinesAndValues(arrayOfLatLng);

            }
        });

        // Local lookup of the reset button; wired here to a confirmation dialog.
        ImageView deleteMesurerImageView = getView().findViewById(R.id.deleteMesurerImageView);
        deleteMesurerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setMessage(getString(R.string.Souhaitez_vous_remettre_a_zero_mesure))
                        .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Reset removes the line, every label and every point from the
                                // map, then starts both lists empty.
                                if (lastLinesMesure != null)
                                    lineManager.delete(lastLinesMesure);

                                if (arrayOfSymbolsText != null)
                                    symbolManager.delete(arrayOfSymbolsText);

                                if (arrayOfSymbols != null)
                                    symbolManager.delete(arrayOfSymbols);
                                arrayOfSymbols = new ArrayList<>();
                                arrayOfSymbolsText = new ArrayList<>();

                                distanceTotale = 0;
                                // With the total back at zero, the text reads "0.00 nm" after the
                                // distance caption, with the decimal separator taken from the
                                // default locale.
                                distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm"));

                            }
                        })
                        .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        })
                        .show();

            }
        });


        ImageView undoImageView = getView().findViewById(R.id.undoImageView);
        undoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty list means nothing to undo; this check also covers the case where the
                // map has not loaded, since points can only be added once it has.
                if (arrayOfSymbols.size() == 0)
                    return;

                Symbol symboltoDelete;
                // Undo always removes the most recently added point, which is the last list entry.
                symboltoDelete = arrayOfSymbols.get(arrayOfSymbols.size() - 1);

                symbolManager.delete(symboltoDelete);
                arrayOfSymbols.remove(symboltoDelete);

                // Renumbers the remaining points and rebuilds the path, in the same way as
                // deletion by long press.
                ArrayList<LatLng> arrayOfLatLng = new ArrayList<>();
                int index = 1;
                for (Symbol s : arrayOfSymbols) {
                    arrayOfLatLng.add(s.getLatLng());
                    s.setTextField(index + "\n\n\n");
                    index++;
                }

                loadLinesAndValues(arrayOfLatLng);

            }
        });

        final RelativeLayout mainGeneralLayout = getView().findViewById(R.id.mainGeneralLayout);
        mainGeneralLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout so the screen width is known; the 60 dp wide side menu is
                // placed one pixel past the right edge, 160 dp from the top, out of sight until it
                // is animated in.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity, 60), RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(DOUtils.getScreenWidth(activity) + 1, DOUtils.getValueInDP(activity, 160), 0, 0);
                rightMesurerLayout.setLayoutParams(params);
            }
        });

        RelativeLayout openLayout = getView().findViewById(R.id.openLayout);
        openLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The open control toggles the menu according to its current visibility.
                if (rightMesurerLayout.getVisibility() == View.VISIBLE)
                    closeMenuMesurerLayout();
                else
                    showMenuMesurerLayout();
            }
        });

        ImageView closeMesurerImageView = getView().findViewById(R.id.closeMesurerImageView);
        closeMesurerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenuMesurerLayout();
            }
        });
    }

    /**
     * Replaces the drawn polyline with one through the given positions; labels and the total are
     * left untouched, which is what live dragging needs.
     */
    public void refreshLines(ArrayList<LatLng> arrayOfLatLng) {
        List<LineOptions> linesOptions = new ArrayList<>();
        linesOptions.add(new LineOptions().withLatLngs(arrayOfLatLng).withLineColor(ColorUtils.colorToRgbaString(Color.rgb(200, 200, 200))));

        if (lastLinesMesure != null) {
            lineManager.delete(lastLinesMesure);
        }

        lastLinesMesure = lineManager.create(linesOptions);
    }

    /**
     * Removes every segment label from the map and starts a fresh empty list.
     */
    public void deleteValues() {

        if (arrayOfSymbolsText != null)
            symbolManager.delete(arrayOfSymbolsText);
        arrayOfSymbolsText = new ArrayList<>();
    }

    public void showMenuMesurerLayout() {

        // Showing is skipped when the menu is already visible, so the slide never restarts.
        if (rightMesurerLayout.getVisibility() == View.VISIBLE)
            return;

        rightMesurerLayout.setVisibility(View.VISIBLE);
        distanceMesurerLayout.setVisibility(View.VISIBLE);
        // translationX is absolute, so -60 dp slides the menu one menu width to the left of its
        // laid-out spot, which places it just inside the screen's right edge.
        ObjectAnimator animator = ObjectAnimator.ofFloat(rightMesurerLayout, "translationX", -DOUtils.getValueInDP(activity, 60));
        animator.setDuration(300);
        animator.start();
    }

    public void closeMenuMesurerLayout() {

        // The menu is hidden only after the animation ends, so GONE is the check that it is
        // already fully closed.
        if (rightMesurerLayout.getVisibility() == View.GONE)
            return;

        distanceMesurerLayout.setVisibility(View.GONE);
        // Sliding to +60 dp moves the menu off to the right; the distance panel is hidden at once,
        // without waiting for the slide.
        ObjectAnimator animator = ObjectAnimator.ofFloat(rightMesurerLayout, "translationX", DOUtils.getValueInDP(activity, 60));
        animator.setDuration(300);
        animator.start();

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Visibility changes to GONE only when the slide finishes, so the menu stays drawn
                // while it moves out.
                rightMesurerLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * Rebuilds all segment labels and the total from the positions in arrayOfSymbols, with the
     * drag callbacks locked out while it runs; unlike loadLinesAndValues it neither deletes old
     * labels nor redraws the line, because the drag start and drag moves have already done that.
     */
    public void reloadValues() {

        verrouDragged = true;

        arrayOfSymbolsText = new ArrayList<>();
        distanceTotale = 0;
        // The index starts at 0 so the first point is skipped; with fewer than two points no label
        // is made and the total stays 0.
        int index = 0;

        for (Symbol s : arrayOfSymbols) {
            if (index != 0) {
                LatLng latLng = arrayOfSymbols.get(index - 1).getLatLng();
                LatLng lngLatLn = arrayOfSymbols.get(index).getLatLng();


                // The smaller latitude plus half the span gives the midpoint; for latitudes 10 and
                // 14, latPlus is 10, latMinus is 14, latMoy is 2, and the label sits at 12.
                double latPlus = 0;
                if (latLng.getLatitude() < lngLatLn.getLatitude())
                    latPlus += latLng.getLatitude();
                else
                    latPlus += lngLatLn.getLatitude();

                double latMinus = 0;
                if (latLng.getLatitude() > lngLatLn.getLatitude())
                    latMinus = latLng.getLatitude();
                else
                    latMinus = lngLatLn.getLatitude();

                double latMoy = (latMinus - latPlus) / 2;


                // Longitude uses the same smaller-plus-half-span rule, on raw degree values.
                double lonPlus = 0;
                if (latLng.getLongitude() < lngLatLn.getLongitude())
                    lonPlus += latLng.getLongitude();
                else
                    lonPlus += lngLatLn.getLongitude();
                double lonMinus = 0;
                if (latLng.getLongitude() > lngLatLn.getLongitude())
                    lonMinus = latLng.getLongitude();
                else
                    lonMinus = lngLatLn.getLongitude();
                double lonMoy = (lonMinus - lonPlus) / 2;

                // Segment label sits at the midpoint between both points
                LatLng latLngMoy = new LatLng(latPlus + latMoy, lonPlus + lonMoy);


                // distanceTo returns metres; for example 3704 m is displayed as 2.00 nm and adds
                // 3704 to the total.
                double distance = latLng.distanceTo(lngLatLn);
                distanceTotale = distanceTotale + distance;

                Location location1 = new Location("loc1");
                location1.setLatitude(latLng.getLatitude());
                location1.setLongitude(latLng.getLongitude());
                Location location2 = new Location("loc2");
                location2.setLatitude(lngLatLn.getLatitude());
                location2.setLongitude(lngLatLn.getLongitude());
                // Location.bearingTo returns degrees east of true north, from -180 to 180.
                float angle = location1.bearingTo(location2);

                // Negative bearings are moved up by 180 so the text rotation stays within one
                // half-turn; a bearing of -45 becomes 135, and the label is rotated by 45, while
                // the printed bearing still uses the raw -45.
                if (angle < 0)
                    angle += 180;

                // Distance shown in nautical miles (1852 m)
                SymbolOptions symbolOptions = new SymbolOptions().withLatLng(latLngMoy).withTextSize(12f).withTextField(String.format(String.format("%.2f", distance / 1852) + " nm" + "\n" + String.format("%.0f", location1.bearingTo(location2)) + "°")).withTextRotate(angle - 90).withZIndex(11);
                Symbol symbolText = symbolManager.create(symbolOptions);
                arrayOfSymbolsText.add(symbolText);

            }

            index++;
        }

        // The total is shown in nautical miles to two decimals, for example 5556 m as 3.00 nm.
        distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm"));

        // Drag callbacks are accepted again once the labels match the final positions.
        verrouDragged = false;
    }

    /**
     * Full rebuild after points are added or removed: it clears the labels, redraws the polyline
     * through the given positions, then computes labels and the total from arrayOfSymbols, so
     * callers must pass the positions of that same list in the same order.
     */
    public void loadLinesAndValues(ArrayList<LatLng> arrayOfLatLng) {

        if (arrayOfSymbolsText != null) {
            symbolManager.delete(arrayOfSymbolsText);
        }
        arrayOfSymbolsText = new ArrayList<>();

        List<LineOptions> linesOptions = new ArrayList<>();
        linesOptions.add(new LineOptions().withLatLngs(arrayOfLatLng).withLineColor(ColorUtils.colorToRgbaString(Color.rgb(200, 200, 200))));

        // Only one measurement polyline is kept; the previous one is deleted before the new one is
        // created.
        if (lastLinesMesure != null) {
            lineManager.delete(lastLinesMesure);
        }

        lastLinesMesure = lineManager.create(linesOptions);


        distanceTotale = 0;
        // Segment labels are computed exactly as in reloadValues: midpoint from the smaller
        // coordinate plus half the span, length in metres shown in nautical miles, and bearing
        // folded into the 0 to 180 range for text rotation.
        int index = 0;

        for (Symbol s : arrayOfSymbols) {
            if (index != 0) {
                LatLng latLng = arrayOfSymbols.get(index - 1).getLatLng();
                LatLng lngLatLn = arrayOfSymbols.get(index).getLatLng();

                double latPlus = 0;
                if (latLng.getLatitude() < lngLatLn.getLatitude())
                    latPlus += latLng.getLatitude();
                else
                    latPlus += lngLatLn.getLatitude();

                double latMinus = 0;
                if (latLng.getLatitude() > lngLatLn.getLatitude())
                    latMinus = latLng.getLatitude();
                else
                    latMinus = lngLatLn.getLatitude();

                double latMoy = (latMinus - latPlus) / 2;


                double lonPlus = 0;
                if (latLng.getLongitude() < lngLatLn.getLongitude())
                    lonPlus += latLng.getLongitude();
                else
                    lonPlus += lngLatLn.getLongitude();
                double lonMinus = 0;
                if (latLng.getLongitude() > lngLatLn.getLongitude())
                    lonMinus = latLng.getLongitude();
                else
                    lonMinus = lngLatLn.getLongitude();
                double lonMoy = (lonMinus - lonPlus) / 2;

                LatLng latLngMoy = new LatLng(latPlus + latMoy, lonPlus + lonMoy);


                double distance = latLng.distanceTo(lngLatLn);
                distanceTotale = distanceTotale + distance;

                Location location1 = new Location("loc1");
                location1.setLatitude(latLng.getLatitude());
                location1.setLongitude(latLng.getLongitude());
                Location location2 = new Location("loc2");
                location2.setLatitude(lngLatLn.getLatitude());
                location2.setLongitude(lngLatLn.getLongitude());

                // A bearing of 90 (due east) gives a text rotation of 0, so the label lies flat
                // along an east-west segment.
                float angle = location1.bearingTo(location2);

                if (angle < 0)
                    angle += 180;

                SymbolOptions symbolOptions = new SymbolOptions().withLatLng(latLngMoy).withTextSize(12f).withTextRotate(angle - 90).withTextField(String.format(String.format("%.2f", distance / 1852) + " nm" + "\n" + String.format("%.0f", location1.bearingTo(location2)) + "°")).withZIndex(11);
                Symbol symbolText = symbolManager.create(symbolOptions);
                arrayOfSymbolsText.add(symbolText);

            }

            index++;
        }

        // With no segments, for example after the last point has been undone, the total reads 0.00
        // nm.
        distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm"));

    }


    //Map override methods
    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle callback is passed on to the MapView, which needs them to manage its
        // rendering and resources.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map is destroyed with the fragment's view, matching the onCreate call made once the
        // view existed.
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView add its own state to the bundle that comes back to mapView.onCreate in
        // onActivityCreated.
        mapView.onSaveInstanceState(outState);
    }

}
