/*
 * Runs a form for posting a community spot: sub-type icons chosen by type, a title, a message of
 * at most 240 characters, a validity, a star rating, a position and up to five photos. Each camera
 * or gallery result starts GetImage, whose doInBackground writes a rotated copy 1136 pixels wide
 * named quamevik<n>.jpg. Its onPostExecute then adds the photo to three index-aligned lists, which
 * reloadImages draws as thumbnails. save validates the fields, then either queues the post with
 * DOSpotsWaitDAO and copies the original photos when offline, or sends it through AddSpot. The
 * host must be a DOMainActivity, whose shared fields this class reads and writes.
 */
package fr.quamevik.app.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.geometry.LatLng;

import fr.quamevik.app.DAO.DOSpotsWaitDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOAddPost;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.utils.FileUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DOPostCommunauteFragment extends Fragment {

    /**
     * URI of the last image picked from the gallery; GetImage.doInBackground and its onPostExecute
     * both reassign it from the result Intent.
     */
    public Uri mImageUri;
    private DOMainActivity activity;

    /**
     * Localized label of the action last chosen in the photo dialog. onRequestPermissionsResult
     * compares it with the same strings to relaunch the camera or the gallery once permission is
     * granted.
     */
    private String userChoosenTask;

    /**
     * Absolute path of the file the camera writes into, set by createImageFile and read after the
     * capture returns. Only one capture can be pending, because a second call to createImageFile
     * replaces this path.
     */
    private String currentPhotoPath;

    /**
     * Request codes passed to startActivityForResult, on which onActivityResult dispatches. They
     * are separate from the PICK_*_ETAPE values, which only tell GetImage which source to read.
     */
    public static final int REQUEST_CAMERA = 13;
    public static final int SELECT_FILE = 12;

    /**
     * Spot category, 1 to 8. Nothing in this class assigns it, so it has to be set before
     * initViews runs. initViews picks the title, icon and sub-type panel from it, and save sends
     * it as the type id.
     */
    public int type;

    /**
     * Working bitmap inside GetImage: first the rotated image, then the 1136-pixel-wide copy that
     * is compressed to disk and recycled.
     */
    private Bitmap lastImage;

    /**
     * Resized quamevik<n>.jpg copies, in the same order as arrayOfImages and arrayOfImagesUri.
     * reloadImages draws thumbnails from it, and the online save attaches it.
     */
    private ArrayList<File> arrayOfFiles;

    /**
     * Default image folder, which initViews overwrites with the app's data directory plus
     * /images/. Being static, the value is shared by every instance of this fragment.
     */
    public static String IMAGE_PATH = "/data/data/fr.quamevik.app/images/";

    /**
     * Original file paths of the attached photos. Its size enforces the five-photo limit, and the
     * offline save copies these files. Index i here matches index i in arrayOfImagesUri and
     * arrayOfFiles.
     */
    public ArrayList<String> arrayOfImages;
    /**
     * Content URIs of the attached photos; the share actions send only the first one.
     */
    public ArrayList<Uri> arrayOfImagesUri;

    /**
     * Step trace that GetImage.doInBackground resets and then appends to as it goes; nothing in
     * this class reads it back.
     */
    private String logClement;

    private RatingBar ratingBar;
    /**
     * Star rating truncated to an int; 0 means not rated and blocks save.
     */
    private int note;
    private TextView partagerTextView;
    private LinearLayout photosLayout;
    private EditText titreEditText;
    /**
     * Set just before the spinner listener is attached, so the first callback, which reports the
     * initial selection, is ignored and does not overwrite validite.
     */
    private boolean verrouSpinner;
    /**
     * Position in the validity spinner list, not a duration; it defaults to 1, the second entry.
     */
    private int validite;

    /**
     * Spot position shown on the form. It is public so DOCibleFragment can receive it, and
     * loadPosition updates it. save treats a value of exactly (0, 0) as no position.
     */
    public LatLng positionSpot;
    private Switch partagerSwitch;

    private TextView cptTextView;
    private EditText messageEditText;
    /**
     * Sub-type id sent with the post; 0 means none is chosen, and save rejects the form. initViews
     * fixes it for types 1, 2, 3 and 8, while types 4 to 7 leave it to an icon tap.
     */
    private int idSoustypespot;
    /**
     * Format used by createSaveUri for the file extension and MIME type of the media entry.
     */
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;
    /**
     * Number used in the next quamevik<n>.jpg name. initViews starts it at 1, and it grows by one
     * for each photo added.
     */
    private int cptImage;
    /**
     * Bound to the main looper, so the delayed auto-close of the error banner runs on the main
     * thread. showErrorView clears it before posting.
     */
    private final Handler errorHandler = new Handler(Looper.getMainLooper());

    /**
     * Source markers for GetImage.requestCode. Step 1 reads the camera file at currentPhotoPath,
     * and step 2 resolves the URI in the gallery Intent.
     */
    public final static int PICK_FROM_CAMERA_ETAPE = 1;
    public final static int PICK_FROM_FILE_ETAPE = 2;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_post_communaute, null);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Builds the form in one pass. It resets the photo state, seeds the position and wires the
     * type-specific sub-type icons, validity spinner, photo, rating, share, save and cancel
     * controls, and the error banner. Each call starts a fresh photo set, because all three lists
     * and cptImage are recreated here.
     */
    private void initViews() {

        // mkdir creates only the last folder level and its result is ignored, so an existing
        // images folder causes no problem.
        IMAGE_PATH = activity.getApplicationInfo().dataDir + "/images/";
        File folder = new File(IMAGE_PATH);
        folder.mkdir();
        arrayOfImages = new ArrayList<>();
        arrayOfImagesUri = new ArrayList<>();
        arrayOfFiles = new ArrayList<>();
        cptImage = 1;
        // Seeds the position from the device location only when none is set yet, so a position
        // already assigned is kept.
        if(activity.myLocation != null && positionSpot == null) {
            positionSpot = new LatLng();
            positionSpot.setLatitude(activity.myLocation.getLatitude());
            positionSpot.setLongitude(activity.myLocation.getLongitude());
        }

        // Vérification des permissions
        DOUtils.checkPermissionWrite(activity);



        ImageView imgTypeImageView = (ImageView) getView().findViewById(R.id.typeImageView);

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        // The back arrow closes the keyboard before leaving, unlike the cancel button further
        // down.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboardAction();
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.detailTitleTextView);
        titreTextView.setTypeface(DOFonts.getBarlowBold(activity));

        // Types with a single sub-type fix idSoustypespot here: 1→1, 2→2, 3→3 and 8→27. Types 4 to
        // 7 only set the title and icon, leaving the sub-type at 0 until an icon below is tapped.
        // Any other type value changes nothing, so save will refuse the form.
        if(type == 1) {
            titreTextView.setText(getString(R.string.Plongee));
            imgTypeImageView.setImageResource(R.drawable.quamevik_diving2);
            idSoustypespot = 1;
        } else if(type == 2) {
            titreTextView.setText(getString(R.string.Peche));
            imgTypeImageView.setImageResource(R.drawable.quamevik_fishing2);
            idSoustypespot = 2;
        }
        else if(type == 3) {
            titreTextView.setText(getString(R.string.Mouillage));
            imgTypeImageView.setImageResource(R.drawable.quamevik_anchor2);
            idSoustypespot = 3;
        }
        else if(type == 4) {
            titreTextView.setText(getString(R.string.Danger));
            imgTypeImageView.setImageResource(R.drawable.quamevik_danger2);
        }
        else if(type == 5) {
            titreTextView.setText(getString(R.string.Biodiv));
            imgTypeImageView.setImageResource(R.drawable.quamevik_biodiv2);
        }
        else if(type == 6) {
            titreTextView.setText(getString(R.string.Pollution));
            imgTypeImageView.setImageResource(R.drawable.quamevik_pollution2);
        } else if(type == 7){
            titreTextView.setText(getString(R.string.Meteo));
            imgTypeImageView.setImageResource(R.drawable.quamevik_meteo2);
        } else if(type == 8){
            titreTextView.setText(getString(R.string.Waypoint));
            imgTypeImageView.setImageResource(R.drawable.quamevik_waypoint2);
            idSoustypespot = 27;
        }

        // Sub-type panels; only the panel for the current type is made visible.
        LinearLayout danger1Layout = (LinearLayout) getView().findViewById(R.id.danger1Layout);
        LinearLayout danger2Layout = (LinearLayout) getView().findViewById(R.id.danger2Layout);

        LinearLayout biodiv1Layout = (LinearLayout) getView().findViewById(R.id.biodiv1Layout);
        LinearLayout biodiv2Layout = (LinearLayout) getView().findViewById(R.id.biodiv2Layout);

        LinearLayout pollutionLayout = (LinearLayout) getView().findViewById(R.id.pollutionLayout);

        LinearLayout meteoLayout = (LinearLayout) getView().findViewById(R.id.meteoLayout);

        // Each danger icon sets its own id, 4 to 10 in the order listed, and gives the selected
        // border only to itself, so one icon at a time looks selected.
        if(type == 4) {
            danger1Layout.setVisibility(View.VISIBLE);
            danger2Layout.setVisibility(View.VISIBLE);

            ImageView plongeurImageView = (ImageView) getView().findViewById(R.id.plongeurImageView);
            ImageView medusesImageView = (ImageView) getView().findViewById(R.id.medusesImageView);
            ImageView hommeImageView = (ImageView) getView().findViewById(R.id.hommeImageView);
            ImageView accidentImageView = (ImageView) getView().findViewById(R.id.accidentImageView);
            ImageView trafficImageView = (ImageView) getView().findViewById(R.id.trafficImageView);
            ImageView obstacleImageView = (ImageView) getView().findViewById(R.id.obstacleImageView);
            ImageView autreDangerImageView = (ImageView) getView().findViewById(R.id.autreDangerImageView);

            plongeurImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the same icon again keeps id 4; there is no way to clear the choice
                    // back to 0.
                    idSoustypespot = 4;
                    plongeurImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    medusesImageView.setBackgroundResource(R.drawable.border_type_spot);
                    hommeImageView.setBackgroundResource(R.drawable.border_type_spot);
                    accidentImageView.setBackgroundResource(R.drawable.border_type_spot);
                    trafficImageView.setBackgroundResource(R.drawable.border_type_spot);
                    obstacleImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreDangerImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            medusesImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 5;
                    plongeurImageView.setBackgroundResource(R.drawable.border_type_spot);
                    medusesImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    hommeImageView.setBackgroundResource(R.drawable.border_type_spot);
                    accidentImageView.setBackgroundResource(R.drawable.border_type_spot);
                    trafficImageView.setBackgroundResource(R.drawable.border_type_spot);
                    obstacleImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreDangerImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            hommeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 6;
                    plongeurImageView.setBackgroundResource(R.drawable.border_type_spot);
                    medusesImageView.setBackgroundResource(R.drawable.border_type_spot);
                    hommeImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    accidentImageView.setBackgroundResource(R.drawable.border_type_spot);
                    trafficImageView.setBackgroundResource(R.drawable.border_type_spot);
                    obstacleImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreDangerImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            accidentImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 7;
                    plongeurImageView.setBackgroundResource(R.drawable.border_type_spot);
                    medusesImageView.setBackgroundResource(R.drawable.border_type_spot);
                    hommeImageView.setBackgroundResource(R.drawable.border_type_spot);
                    accidentImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    trafficImageView.setBackgroundResource(R.drawable.border_type_spot);
                    obstacleImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreDangerImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            trafficImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 8;
                    plongeurImageView.setBackgroundResource(R.drawable.border_type_spot);
                    medusesImageView.setBackgroundResource(R.drawable.border_type_spot);
                    hommeImageView.setBackgroundResource(R.drawable.border_type_spot);
                    accidentImageView.setBackgroundResource(R.drawable.border_type_spot);
                    trafficImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    obstacleImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreDangerImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            obstacleImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 9;
                    plongeurImageView.setBackgroundResource(R.drawable.border_type_spot);
                    medusesImageView.setBackgroundResource(R.drawable.border_type_spot);
                    hommeImageView.setBackgroundResource(R.drawable.border_type_spot);
                    accidentImageView.setBackgroundResource(R.drawable.border_type_spot);
                    trafficImageView.setBackgroundResource(R.drawable.border_type_spot);
                    obstacleImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    autreDangerImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            autreDangerImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 10;
                    plongeurImageView.setBackgroundResource(R.drawable.border_type_spot);
                    medusesImageView.setBackgroundResource(R.drawable.border_type_spot);
                    hommeImageView.setBackgroundResource(R.drawable.border_type_spot);
                    accidentImageView.setBackgroundResource(R.drawable.border_type_spot);
                    trafficImageView.setBackgroundResource(R.drawable.border_type_spot);
                    obstacleImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreDangerImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                }
            });

        } else if(type == 5) {
            // Biodiversity icons map to ids 11 to 18, and each handler marks only its own border
            // among the eight.
            biodiv1Layout.setVisibility(View.VISIBLE);
            biodiv2Layout.setVisibility(View.VISIBLE);

            ImageView dauphinImageView = (ImageView) getView().findViewById(R.id.dauphinImageView);
            ImageView baleineImageView = (ImageView) getView().findViewById(R.id.baleineImageView);
            ImageView tortueImageView = (ImageView) getView().findViewById(R.id.tortueImageView);
            ImageView raieImageView = (ImageView) getView().findViewById(R.id.raieImageView);
            ImageView requinImageView = (ImageView) getView().findViewById(R.id.requinImageView);
            ImageView planteImageView = (ImageView) getView().findViewById(R.id.planteImageView);
            ImageView autreEspImageView = (ImageView) getView().findViewById(R.id.autreEspImageView);
            ImageView autreBiodivImageView = (ImageView) getView().findViewById(R.id.autreBiodivImageView);

            dauphinImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 11;
                    dauphinImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    baleineImageView.setBackgroundResource(R.drawable.border_type_spot);
                    tortueImageView.setBackgroundResource(R.drawable.border_type_spot);
                    raieImageView.setBackgroundResource(R.drawable.border_type_spot);
                    requinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    planteImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreEspImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreBiodivImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            baleineImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 12;
                    dauphinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    baleineImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    tortueImageView.setBackgroundResource(R.drawable.border_type_spot);
                    raieImageView.setBackgroundResource(R.drawable.border_type_spot);
                    requinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    planteImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreEspImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreBiodivImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            tortueImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 13;
                    dauphinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    baleineImageView.setBackgroundResource(R.drawable.border_type_spot);
                    tortueImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    raieImageView.setBackgroundResource(R.drawable.border_type_spot);
                    requinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    planteImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreEspImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreBiodivImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            raieImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 14;
                    dauphinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    baleineImageView.setBackgroundResource(R.drawable.border_type_spot);
                    tortueImageView.setBackgroundResource(R.drawable.border_type_spot);
                    raieImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    requinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    planteImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreEspImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreBiodivImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            requinImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 15;
                    dauphinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    baleineImageView.setBackgroundResource(R.drawable.border_type_spot);
                    tortueImageView.setBackgroundResource(R.drawable.border_type_spot);
                    raieImageView.setBackgroundResource(R.drawable.border_type_spot);
                    requinImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    planteImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreEspImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreBiodivImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            planteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 16;
                    dauphinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    baleineImageView.setBackgroundResource(R.drawable.border_type_spot);
                    tortueImageView.setBackgroundResource(R.drawable.border_type_spot);
                    raieImageView.setBackgroundResource(R.drawable.border_type_spot);
                    requinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    planteImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    autreEspImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreBiodivImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            autreEspImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 17;
                    dauphinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    baleineImageView.setBackgroundResource(R.drawable.border_type_spot);
                    tortueImageView.setBackgroundResource(R.drawable.border_type_spot);
                    raieImageView.setBackgroundResource(R.drawable.border_type_spot);
                    requinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    planteImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreEspImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    autreBiodivImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            autreBiodivImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 18;
                    dauphinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    baleineImageView.setBackgroundResource(R.drawable.border_type_spot);
                    tortueImageView.setBackgroundResource(R.drawable.border_type_spot);
                    raieImageView.setBackgroundResource(R.drawable.border_type_spot);
                    requinImageView.setBackgroundResource(R.drawable.border_type_spot);
                    planteImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreEspImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autreBiodivImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                }
            });

        } else if(type == 6) {
            // Pollution icons map to ids 19 to 21, with the same single-selection borders.
            pollutionLayout.setVisibility(View.VISIBLE);

            ImageView hydrocarbImageView = (ImageView) getView().findViewById(R.id.hydrocarbImageView);
            ImageView macroDImageView = (ImageView) getView().findViewById(R.id.macroDImageView);
            ImageView autrePollutionImageView = (ImageView) getView().findViewById(R.id.autrePollutionImageView);

            hydrocarbImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 19;
                    hydrocarbImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    macroDImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autrePollutionImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            macroDImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 20;
                    hydrocarbImageView.setBackgroundResource(R.drawable.border_type_spot);
                    macroDImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    autrePollutionImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            autrePollutionImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 21;
                    hydrocarbImageView.setBackgroundResource(R.drawable.border_type_spot);
                    macroDImageView.setBackgroundResource(R.drawable.border_type_spot);
                    autrePollutionImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                }
            });


        } else if(type == 7) {
            // Weather icons map to ids 22 to 25, with the same single-selection borders.
            meteoLayout.setVisibility(View.VISIBLE);

            ImageView vaguesImageView = (ImageView) getView().findViewById(R.id.vaguesImageView);
            ImageView orageImageView = (ImageView) getView().findViewById(R.id.orageImageView);
            ImageView ventImageView = (ImageView) getView().findViewById(R.id.ventImageView);
            ImageView pluieImageView = (ImageView) getView().findViewById(R.id.pluieImageView);

            vaguesImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 22;
                    vaguesImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    orageImageView.setBackgroundResource(R.drawable.border_type_spot);
                    ventImageView.setBackgroundResource(R.drawable.border_type_spot);
                    pluieImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            orageImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 23;
                    vaguesImageView.setBackgroundResource(R.drawable.border_type_spot);
                    orageImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    ventImageView.setBackgroundResource(R.drawable.border_type_spot);
                    pluieImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            ventImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 24;
                    vaguesImageView.setBackgroundResource(R.drawable.border_type_spot);
                    orageImageView.setBackgroundResource(R.drawable.border_type_spot);
                    ventImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                    pluieImageView.setBackgroundResource(R.drawable.border_type_spot);
                }
            });


            pluieImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idSoustypespot = 25;
                    vaguesImageView.setBackgroundResource(R.drawable.border_type_spot);
                    orageImageView.setBackgroundResource(R.drawable.border_type_spot);
                    ventImageView.setBackgroundResource(R.drawable.border_type_spot);
                    pluieImageView.setBackgroundResource(R.drawable.border_type_spot_selected);
                }
            });


        }


        TextView coordonneesTTextView = (TextView) getView().findViewById(R.id.coordonneesTTextView);
        coordonneesTTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView titrePostTextView = (TextView) getView().findViewById(R.id.titrePostTextView);
        titrePostTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        titreEditText = (EditText) getView().findViewById(R.id.titreEditText);
        titreEditText.setTypeface(DOFonts.getBarlowBold(activity));

        TextView validitePostTextView = (TextView) getView().findViewById(R.id.validitePostTextView);
        validitePostTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView descriptionPostTextView = (TextView) getView().findViewById(R.id.descriptionPostTextView);
        descriptionPostTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        LinearLayout validityLayout = (LinearLayout) getView().findViewById(R.id.validityLayout);
        View validityLineLayout = getView().findViewById(R.id.validityLineLayout);

        final Spinner validiteSpinner = (Spinner) getView().findViewById(R.id.validiteSpinner);
        // validite stores the index of the chosen entry, not its text, and save sends that index
        // with the post.
        validite = 1;
        List<String> values = new ArrayList<>();
        values.add(getString(R.string.t1_jour));
                values.add(getString(R.string.t3_jour));
        values.add(getString(R.string.t1_semaine));
        values.add(getString(R.string.t1_mois));
        values.add(getString(R.string.t3_mois));
        values.add(getString(R.string.illimite));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        validiteSpinner.setAdapter(adapter);

        // affichage de base
        validiteSpinner.setSelection(validite);
        // selection d'un autre item
        verrouSpinner = true;
        validiteSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // The flag swallows the first callback after attaching; from the second callback
                // on, the tapped position is stored. For example, picking the fifth entry sets
                // validite to 4.
                if(verrouSpinner) {
                    verrouSpinner = false;
                } else {
                    validite = i;
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

            }
        });


        TextView photoTextView = (TextView) getView().findViewById(R.id.photoTextView);
        photoTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        photoTextView.setText(Html.fromHtml("<u>" + getString(R.string.Photo) + "</u>"));
        photoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Five photos is the cap. arrayOfImages grows by only one entry per successful
                // GetImage, so this exact-equality check stops further picks.
                if(arrayOfImages.size() == 5) {
                    errorTextView.setText(getString(R.string.error_photos));
                    showErrorView();
                } else {
                    // Registers this fragment on the activity before the camera or the gallery
                    // opens.
                    activity.postCommunauteFragment = DOPostCommunauteFragment.this;
                    final CharSequence[] items = {getString(R.string.Prendre_une_photo), getString(R.string.Choisir_une_photo_existante), getString(R.string.Annuler)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // The permission check decides whether the chosen action launches now.
                            // When it is false, userChoosenTask is still stored, so
                            // onRequestPermissionsResult can launch the action after a grant with
                            // request code 123.
                            boolean result = DOUtils.checkPermissionVideo(activity);

                            if (items[item].equals(getString(R.string.Prendre_une_photo))) {
                                userChoosenTask = getString(R.string.Prendre_une_photo);
                                if (result)
                                    cameraIntent();

                            } else if (items[item].equals(getString(R.string.Choisir_une_photo_existante))) {
                                userChoosenTask = getString(R.string.Choisir_une_photo_existante);
                                if (result)
                                    galleryIntent();

                            } else if (items[item].equals(getString(R.string.Annuler))) {
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });

        ImageView btnPhotoImageView = (ImageView) getView().findViewById(R.id.btnPhotoImageView);
        btnPhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same five-photo limit and dialog as the underlined photo link above, attached to
                // the camera icon.
                if(arrayOfImages.size() == 5) {
                    errorTextView.setText(getString(R.string.error_photos));
                    showErrorView();
                } else {
                    activity.postCommunauteFragment = DOPostCommunauteFragment.this;
                    final CharSequence[] items = {getString(R.string.Prendre_une_photo), getString(R.string.Choisir_une_photo_existante), getString(R.string.Annuler)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {

                            boolean result = DOUtils.checkPermissionVideo(activity);

                            if (items[item].equals(getString(R.string.Prendre_une_photo))) {
                                userChoosenTask = getString(R.string.Prendre_une_photo);
                                if (result)
                                    cameraIntent();

                            } else if (items[item].equals(getString(R.string.Choisir_une_photo_existante))) {
                                userChoosenTask = getString(R.string.Choisir_une_photo_existante);
                                if (result)
                                    galleryIntent();

                            } else if (items[item].equals(getString(R.string.Annuler))) {
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.show();

                }
            }
        });


        messageEditText = (EditText) getView().findViewById(R.id.messageEditText);
        messageEditText.setTypeface(DOFonts.getBarlowBold(activity));


        ratingBar = (RatingBar) getView().findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The cast drops fractions: 2.5 stars becomes 2, and 0.5 becomes 0, which save
                // treats as no rating.
                note = (int) rating;
            }
        });


        TextView noteTextView = (TextView) getView().findViewById(R.id.noteTextView);
        noteTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(DOFonts.getBarlowBold(activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All validation happens inside save; nothing is sent from this handler directly.
                save();
            }
        });

        TextView annulerTextView = (TextView) getView().findViewById(R.id.annulerTextView);
        annulerTextView.setTypeface(DOFonts.getBarlowBold(activity));
        annulerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the form without saving and, unlike the back arrow, without closing the
                // keyboard first.
                activity.back(true);
            }
        });


        TextView modifierTextView = (TextView) getView().findViewById(R.id.modifierTextView);
        modifierTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        modifierTextView.setText(Html.fromHtml("<u>" + getString(R.string.Modifier) + "</u>"));
        modifierTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens DOCibleFragment with a reference back to this fragment and the current
                // position, if there is one.
                DOCibleFragment cibleFragment = new DOCibleFragment();
                cibleFragment.postCommunauteFragment = DOPostCommunauteFragment.this;
                if(positionSpot != null) {
                    cibleFragment.positionSpot = positionSpot;
                }
                activity.pushFragment(cibleFragment, true);
            }
        });


        partagerSwitch = (Switch) getView().findViewById(R.id.partagerSwitch);
        // Public sharing is on by default; save sends isChecked() as the partager flag.
        partagerSwitch.setChecked(true); // Valeur par defaut
        partagerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b == true) {
                    partagerTextView.setText(getString(R.string.Partager_public));
                } else {
                    partagerTextView.setText(getString(R.string.Partager_private));
                }
            }
        });
        partagerTextView = (TextView) getView().findViewById(R.id.partagerTextView);
        partagerTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        photosLayout = (LinearLayout) getView().findViewById(R.id.photosLayout);

        cptTextView = (TextView) getView().findViewById(R.id.cptTextView);
        cptTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        // Starts at the 240-character budget that afterTextChanged and save both use.
        cptTextView.setText("240");

        ImageView partagerImageView = (ImageView) getView().findViewById(R.id.partagerImageView);
        partagerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without storage permission, a request with code 3 is made and nothing is shared.
                // onRequestPermissionsResult ignores that code, so the user must tap again after
                // granting.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            3);
                } else {
                    // With photos, the first attached URI is sent along with the text; without
                    // photos, only the text is sent. The text is the SHARE_SPOT pattern filled
                    // with the title, followed by a blank line and the message.
                    if(arrayOfImagesUri.size() > 0) {
                        Uri imageUri = arrayOfImagesUri.get(0);

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/png");
                        share.putExtra(Intent.EXTRA_STREAM, imageUri);
                        share.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT), titreEditText.getText().toString()) + "\n\n" + messageEditText.getText().toString()) ;
                        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.Partage)));
                    } else {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT), titreEditText.getText().toString()) + "\n\n" + messageEditText.getText().toString()) ;
                        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.Partage)));
                    }
                }


            }
        });

        TextView partagerValueTextView = (TextView) getView().findViewById(R.id.partagerValueTextView);
        partagerValueTextView.setTypeface(DOFonts.getBarlowBold(activity));
        partagerValueTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same share behaviour as the icon above, for the value label.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            3);
                } else {

                    if(arrayOfImagesUri.size() > 0) {
                        Uri imageUri = arrayOfImagesUri.get(0);

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/png");
                        share.putExtra(Intent.EXTRA_STREAM, imageUri);
                        share.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT), titreEditText.getText().toString()) + "\n\n" + messageEditText.getText().toString()) ;
                        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.Partage)));
                    } else {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.SHARE_SPOT), titreEditText.getText().toString()) + "\n\n" + messageEditText.getText().toString()) ;
                        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.Partage)));
                    }
                }

            }
        });


        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Remaining characters: a 250-character message shows -10 in red, while a
                // 240-character message shows 0 in black. save rejects anything over 240.
                int resultat = 240 - messageEditText.getText().toString().length();
                cptTextView.setText("" + resultat + "");
                if(resultat < 0) {
                    cptTextView.setTextColor(Color.RED);
                } else {
                    cptTextView.setTextColor(Color.BLACK);
                }
            }
        });


        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);


        RelativeLayout generalContentLayout = (RelativeLayout) getView().findViewById(R.id.generalContentLayout);
        // Runs after layout. It makes the banner full width (-1 is MATCH_PARENT) and 58 dp tall,
        // and pulls it 59 dp above its parent's top. showErrorView then slides it down from there.
        generalContentLayout.post(new Runnable() {
            @Override
            public void run() {

                RelativeLayout.LayoutParams rlLayoutParams;
                rlLayoutParams = new RelativeLayout.LayoutParams(-1,DOUtils.getValueInDP(activity, 58));
                rlLayoutParams.setMargins(0, -DOUtils.getValueInDP(activity, 59),0,0);
                errorLinearLayout.setLayoutParams(rlLayoutParams);
            }
        });

        ImageView closeErrorImageView = (ImageView) getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeErrorView();
            }
        });


        // Shows the seeded or already-set position; with neither, the position text stays as the
        // layout defines it.
        if(positionSpot != null) {
            loadPosition(positionSpot);
        }
    }
    /**
     * Writes the latitude and longitude on two lines using DOUtils formatting, makes the text
     * visible and stores the value as the position used by save.
     */
    public void loadPosition(LatLng latLng) {
        TextView positionTextView = (TextView) getView().findViewById(R.id.positionTextView);
        positionTextView.setText(DOUtils.getDDLatitude(latLng.getLatitude()) + ",\n" + DOUtils.getDDLongitude(latLng.getLongitude()));
        positionTextView.setVisibility(View.VISIBLE);
        positionSpot = latLng;
    }

    /**
     * Validates in a fixed order and reports only the first failure: sub-type, title length,
     * message length, rating, then position. Input that passes goes to the offline queue or to the
     * web service, depending on DOUtils.isOnline.
     */
    public void save() {

        // fermeture du clavier
        closeKeyboardAction();

        if(idSoustypespot == 0) { // Sous-type pas choisi ?
            errorTextView.setText(getString(R.string.Merci_de_choisir_le_sous_type));
            showErrorView();
        } else if(titreEditText.getText().toString().length() < 3) {
            errorTextView.setText(getString(R.string.titre_error_size));
            showErrorView();
        } else if(messageEditText.getText().toString().length() > 240) {
            errorTextView.setText(getString(R.string.message_error_size));
            showErrorView();
        } else if(note == 0) {
            errorTextView.setText(getString(R.string.note_error));
            showErrorView();
        } else if(activity.myLocation == null && (positionSpot == null || (positionSpot.getLatitude() == 0 && positionSpot.getLongitude() == 0))) {
            errorTextView.setText(getString(R.string.position_error));
            showErrorView();
        } else {

            // Offline branch: the post is stored locally with its photo count, then the original
            // files are copied next to it.
            if(!DOUtils.isOnline(activity)) {
                DOAddPost post = new DOAddPost();
                // A missing or (0, 0) position falls back to the device location, which the
                // validation above guarantees is set.
                if(positionSpot == null ||  (positionSpot.getLatitude() == 0 && positionSpot.getLongitude() == 0)) {
                    post.setLatitude(activity.myLocation.getLatitude());
                    post.setLongitude(activity.myLocation.getLongitude());
                } else {
                    post.setLatitude(positionSpot.getLatitude());
                    post.setLongitude(positionSpot.getLongitude());
                }
                post.setNom(titreEditText.getText().toString());
                post.setMessage(messageEditText.getText().toString());
                post.setVisible(true); // default true
                post.setNote(note);
                post.setPartager(partagerSwitch.isChecked());
                post.setIdSousTypeSpot(idSoustypespot);
                post.setIdTypeSpot(type);
                post.setArrayOfImages(arrayOfImages);
                post.setValidite(validite);
                post.setNbPhotos(arrayOfImages.size());

                DOSpotsWaitDAO.addSpot(post, activity);
                // The id of the queued row comes from getLastId right after the insert. It names
                // the photo copies and is used to delete the row if a copy fails.
                int lastId = DOSpotsWaitDAO.getLastId(activity);

                // Copies are numbered from 1 in list order. With lastId 7 and two photos, the
                // files are photo_spot_7_1.jpg and photo_spot_7_2.jpg in the external storage
                // root.
                int cptName = 1;
                boolean copyFailed = false;
                // Every image is attempted even after a failure, so copyFailed records whether at
                // least one copy failed.
                for(String image : post.getArrayOfImages()) {
                    File sourceLocation= new File (image);
                    File exportDir = new File(Environment.getExternalStorageDirectory(), "photo_spot_" + lastId + "_" + cptName + ".jpg");
                    try {
                        // try-with-resources closes both streams even when a read or write throws,
                        // before the catch below records the failure.
                        try (InputStream in = new FileInputStream(sourceLocation);
                             OutputStream out = new FileOutputStream(exportDir)) {

                            // Transfer bytes from in to out
                            byte[] buf = new byte[1024];
                            int len;
                            // Copies in 1024-byte chunks until read returns a non-positive count
                            // at the end of the file.
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                        copyFailed = true;
                    }
                    cptName++;
                }
                // SendSpotWait could never send a photo that was not copied, so the queued spot is
                // removed and the form stays open with an error.
                if (copyFailed) {
                    DOSpotsWaitDAO.deleteSpot(activity, lastId);
                    errorTextView.setText(getString(R.string.error_message));
                    showErrorView();
                    return;
                }

                // When the offline queueing succeeds, the user is told there is no connection, and
                // OK returns to the map.
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.spot_error_internet))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                activity.goToMap();
                            }
                        })
                        .show();
            } else {
                // Online branch: the loading overlay stays until AddSpot.onPostExecute hides it.
                // Unlike the offline post, nbPhotos is not set here.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                DOAddPost post = new DOAddPost();
                if(positionSpot == null ||  (positionSpot.getLatitude() == 0 && positionSpot.getLongitude() == 0)) {
                    post.setLatitude(activity.myLocation.getLatitude());
                    post.setLongitude(activity.myLocation.getLongitude());
                } else {
                    post.setLatitude(positionSpot.getLatitude());
                    post.setLongitude(positionSpot.getLongitude());
                }
                post.setNom(titreEditText.getText().toString());
                post.setMessage(messageEditText.getText().toString());
                post.setVisible(true); // default true
                post.setNote(note);
                post.setPartager(partagerSwitch.isChecked());
                post.setIdSousTypeSpot(idSoustypespot);
                post.setIdTypeSpot(type);
                post.setArrayOfImages(arrayOfImages);
                post.setValidite(validite);
                // Online, the resized quamevik<n>.jpg copies are attached in addition to the original
                // paths.
                post.setArrayOfFiles(arrayOfFiles);
                AddSpot addSpot = new AddSpot();
                addSpot.addPost = post;
                addSpot.startTask();
            }

        }

    }


    /**
     * Rebuilds the thumbnail strip from scratch from arrayOfFiles, so it must run after any change
     * to the three photo lists. Each entry is a 68 × 40 dp box with a 10 dp left and top margin.
     * It holds a 40 dp square center-cropped image and an 18 × 20 dp delete icon offset 50 dp
     * right and 10 dp down.
     */
    public void reloadImages() {
        photosLayout.removeAllViews();

        int cpt = 0;
        for(File file: arrayOfFiles) {
            RelativeLayout rlLayout = new RelativeLayout(activity);

            LinearLayout.LayoutParams llLayoutParams;
            llLayoutParams = new LinearLayout.LayoutParams(DOUtils.getValueInDP(activity, 68), DOUtils.getValueInDP(activity, 40));
            llLayoutParams.setMargins(DOUtils.getValueInDP(activity, 10),DOUtils.getValueInDP(activity, 10),0,0);
            rlLayout.setLayoutParams(llLayoutParams);

            RelativeLayout.LayoutParams rlLayoutParams;
            ImageView imageView = new ImageView(activity);

            rlLayoutParams = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity, 40),DOUtils.getValueInDP(activity, 40));
            rlLayoutParams.setMargins(0,0,0,0);
            imageView.setLayoutParams(rlLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageURI(Uri.fromFile(file));

            rlLayout.addView(imageView);

            ImageView deleteImageView = new ImageView(activity);
            rlLayoutParams = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity, 18),DOUtils.getValueInDP(activity, 20));
            deleteImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rlLayoutParams.setMargins(DOUtils.getValueInDP(activity, 50),DOUtils.getValueInDP(activity, 10),0,0);
            deleteImageView.setImageResource(R.drawable.btn_delete_v2);
            deleteImageView.setLayoutParams(rlLayoutParams);

            // The index is captured per thumbnail. Because every delete rebuilds the strip,
            // indices are renumbered and stay matched to the lists. For example, deleting index 0
            // of three photos shifts the other two to 0 and 1 in the next rebuild.
            final int cptFinal = cpt;
            deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same index is removed from all three lists so they stay aligned; only
                    // the list entries go, and the files on disk are left in place.
                    arrayOfImagesUri.remove(cptFinal);
                    arrayOfImages.remove(cptFinal);
                    arrayOfFiles.remove(cptFinal);
                    reloadImages();
                }
            });



            rlLayout.addView(deleteImageView);
            photosLayout.addView(rlLayout);

            cpt++;
        }

    }

    /**
     * Hides the soft keyboard for the windows of both text fields; the back arrow and save call
     * it.
     */
    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titreEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }

    /**
     * Slides the banner down 58 dp in 300 ms and schedules closeErrorView 5 seconds later. If the
     * banner is already visible, the call returns at once: a new message replaces the text, but
     * the running timer is not restarted.
     */
    public void showErrorView() {
        if(errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        errorLinearLayout.setVisibility(View.VISIBLE);

        ObjectAnimator anim = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", DOUtils.getValueInDP(activity, 58));
        anim.setDuration(300);
        anim.start();

        // Drops any earlier pending close, so only one auto-close is queued.
        errorHandler.removeCallbacksAndMessages(null);
        errorHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    /**
     * Slides the banner back up 58 dp in 300 ms and marks it GONE only when the animation ends. A
     * showErrorView call during the slide therefore sees it still visible and returns without
     * reopening it.
     */
    public void closeErrorView() {
        if(errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }
        ObjectAnimator anim = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -DOUtils.getValueInDP(activity, 58));
        anim.setDuration(300);
        anim.start();

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }


    /**
     * Launches the camera with the output set to a new file from createImageFile, exposed through
     * the app's FileProvider authority. If the file cannot be created, the IOException is
     * swallowed and no camera opens. The fragment's own startActivityForResult routes the result
     * to onActivityResult below with REQUEST_CAMERA.
     */
    private void cameraIntent()
    {
        activity.postCommunauteFragment = this;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {

        }
        if (photoFile != null) {


            Uri photoURI = FileProvider.getUriForFile(activity,
                    "fr.quamevik.app.fileprovider",
                    photoFile);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(takePictureIntent, REQUEST_CAMERA);

        }
    }



    /**
     * Creates a unique empty .jpg in the app-specific external Pictures folder. Its name is JPEG_
     * plus a yyyyMMdd_HHmmss timestamp plus the random part that createTempFile adds, so two shots
     * in the same second still get distinct files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Keep the file path for later decoding
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }


    /**
     * Opens a chooser for ACTION_PICK on any image type. The request is started from the activity,
     * so its result reaches the activity's onActivityResult with SELECT_FILE. The fragment is
     * stored in activity.postCommunauteFragment first.
     */
    private void galleryIntent()
    {
        activity.postCommunauteFragment = this;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        activity.startActivityForResult(Intent.createChooser(intent, ""),SELECT_FILE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Clears the activity's reference to this fragment. Then, only for request code 123 with
        // the first permission granted, it relaunches the action stored in userChoosenTask.
        // Denials and other codes, such as the 3 used by the share buttons, do nothing more.
        activity.postCommunauteFragment = null;
        if(requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (userChoosenTask.equals(getString(R.string.Prendre_une_photo)))
                    cameraIntent();
                else if (userChoosenTask.equals(getString(R.string.Choisir_une_photo_existante)))
                    galleryIntent();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled camera or picker leaves the photo lists
        // unchanged, and the empty file made by createImageFile stays on disk.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == SELECT_FILE) {
                onSelectFromGalleryResult(data);
            } else if(requestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data);
            }
        }
    }

    private void onSelectFromGalleryResult(Intent data) {
        // Shows the loading overlay and hands the picked image to GetImage; its onPostExecute
        // hides the overlay again.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        GetImage getImage = new GetImage();
        getImage.requestCode = PICK_FROM_FILE_ETAPE;
        getImage.data = data;
        getImage.startTask();
    }

    private void onCaptureImageResult(Intent data) {
        // The data Intent is passed along, but the camera step of GetImage does not read it; it
        // uses currentPhotoPath instead.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        GetImage getImage = new GetImage();
        getImage.requestCode = PICK_FROM_CAMERA_ETAPE;
        getImage.data = data;
        getImage.startTask();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this fragment from the activity so the activity no longer points at a destroyed
        // fragment.
        activity.postCommunauteFragment = null;
    }

    /**
     * Registers a new image entry in MediaStore and returns the result of the insert. The file
     * name is scv plus a yyyyMMdd_HHmmss timestamp and the extension from getMimeType, inside
     * getDirPath(). SIZE is filled only if a file with that path already exists.
     */
    public static Uri createNewUri(Context mContext, Bitmap.CompressFormat mCompressFormat) {
        long currentTimeMillis = System.currentTimeMillis();
        Date today = new Date(currentTimeMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String title = dateFormat.format(today);

        String dirPath = getDirPath();
        // For JPEG this gives scv<timestamp>.jpeg and the MIME type image/jpeg. When getDirPath
        // returns an empty string, the path becomes /scv<timestamp>.jpeg.
        String fileName = "scv" + title + "." + getMimeType(mCompressFormat);
        String path = dirPath + "/" + fileName;
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + getMimeType(mCompressFormat));
        values.put(MediaStore.Images.Media.DATA, path);
        // MediaStore date columns hold seconds, hence the division of the millisecond clock by
        // 1000.
        long time = currentTimeMillis / 1000;
        values.put(MediaStore.MediaColumns.DATE_ADDED, time);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time);
        if (file.exists()) {
            values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        }

        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return uri;
    }


    /**
     * Maps JPEG to jpeg and PNG to png; any other format, such as WEBP, falls through to png.
     */
    public static String getMimeType(Bitmap.CompressFormat compressFormat) {
        switch (compressFormat) {
            case JPEG:
                return "jpeg";
            case PNG:
                return "png";
        }
        return "png";
    }


    /**
     * Uses the fragment's context, which is null while the fragment is detached, and the JPEG
     * format held in mCompressFormat.
     */
    public Uri createSaveUri() {
        return createNewUri(getContext(), mCompressFormat);
    }

    /**
     * Returns the simplecropview folder under external storage, creating it if needed. It returns
     * an empty string when the storage root or the folder is not writable.
     */
    public static String getDirPath() {
        String dirPath = "";
        File imageDir = null;
        File extstorDir = Environment.getExternalStorageDirectory();
        if (extstorDir.canWrite()) {
            imageDir = new File(extstorDir.getPath() + "/simplecropview");
        }

        if (imageDir != null) {
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }

            if (imageDir.canWrite()) {
                dirPath = imageDir.getPath();
            }
        }

        return dirPath;
    }



    /**
     * Turns a picked or captured photo into a resized JPEG copy in doInBackground, then records it
     * in the photo lists in onPostExecute. requestCode and data must be set before startTask, and
     * imageWritten tells onPostExecute whether the copy exists.
     */
    public class GetImage extends DOAsyncTask {
        public int requestCode;
        public Intent data;
        private boolean imageWritten;


        @Override
        protected Void doInBackground(Void... params) {
            String selectedImagePath = "";
            logClement = "";
            // Camera shots come from currentPhotoPath, while gallery picks are resolved to a file
            // path through FileUtils.
            switch(requestCode) {
                case PICK_FROM_CAMERA_ETAPE:
                    selectedImagePath = currentPhotoPath;
                    break;
                case PICK_FROM_FILE_ETAPE:
                    mImageUri = data.getData();
                    selectedImagePath = getPath(mImageUri);
                    break;
                default:
                    break;
            }
            try {
                int orientation = -1;
                Bitmap bitmap = null;
                // Orientation is read from the file's EXIF data before decoding. A file that
                // cannot be opened throws IOException, which skips the write and leaves
                // imageWritten false.
                ExifInterface ei = new ExifInterface(selectedImagePath);
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                ei = null;

                final BitmapFactory.Options options = new BitmapFactory.Options();

                // The decode starts at half size, and each OutOfMemoryError triggers a retry with
                // a sample size one larger, up to 10. For example, a 4000 × 3000 photo at sample
                // size 2 decodes to about 2000 × 1500.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // On OutOfMemoryError, retry with a larger sample size
                try {
                    logClement = logClement + "inSampleSize2";
                    options.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                } catch (OutOfMemoryError e) {
                    try {
                        logClement = logClement + "inSampleSize3";
                        options.inSampleSize = 3;
                        bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                    } catch (OutOfMemoryError e2) {
                        try {
                            logClement = logClement + "inSampleSize4";
                            options.inSampleSize = 4;
                            bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                        } catch (OutOfMemoryError e3) {
                            try {
                                logClement = logClement + "inSampleSize5";
                                options.inSampleSize = 5;
                                bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                            } catch (OutOfMemoryError e4) {
                                try {
                                    logClement = logClement + "inSampleSize6";
                                    options.inSampleSize = 6;
                                    bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                                } catch (OutOfMemoryError e5) {
                                    try {
                                        logClement = logClement + "inSampleSize7";
                                        options.inSampleSize = 7;
                                        bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                                    } catch (OutOfMemoryError e6) {
                                        try {
                                            logClement = logClement + "inSampleSize8";
                                            options.inSampleSize = 8;
                                            bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                                        } catch (OutOfMemoryError e7) {
                                            try {
                                                logClement = logClement + "inSampleSize9";
                                                options.inSampleSize = 9;
                                                bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                                            } catch (OutOfMemoryError e8) {
                                                logClement = logClement + "inSampleSize10";
                                                options.inSampleSize = 10;
                                                bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                logClement = logClement + "avantrotated";

                // Applies the EXIF orientation through DOUtils before scaling, so the width used
                // below is that of the turned image.
                Bitmap rotated = DOUtils.rotateBitmap(bitmap, orientation);
                lastImage = rotated;

                logClement = logClement + "apresrotated";

                // If rotation gives null, nothing is written and onPostExecute shows the error
                // banner.
                if(rotated != null) {
                    logClement = logClement + "avantscaled";
                    // Scales to 1136 pixels wide, keeping the aspect ratio with integer
                    // arithmetic: 2000 × 1500 gives 1136 × (1136 × 1500 / 2000) = 1136 × 852.
                    Bitmap scaledBitmap = DOUtils.scaleBitmap(rotated, 1136, (1136 * rotated.getHeight() / rotated.getWidth()));
                    rotated = null;
                    lastImage = scaledBitmap;
                    scaledBitmap = null;

                    logClement = logClement + "apresscaled";

                    // The file name uses cptImage, which is only incremented in onPostExecute.
                    // This makes the file written here and the File recorded in onPostExecute
                    // refer to the same quamevik<n>.jpg.
                    File file = new File(IMAGE_PATH + "quamevik" + cptImage + ".jpg");
                    file.createNewFile();

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    // Compresses at JPEG quality 90 into memory, then writes the bytes in one
                    // call. Inside this block, the byte array below hides the task's Intent field
                    // named data.
                    lastImage.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    byte[] data = bos.toByteArray();

                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(data);
                    }
                    // Set only after the write completes without an exception, so a failed write
                    // leaves it false.
                    imageWritten = true;
                    bitmap.recycle();
                    bitmap = null;
                    lastImage.recycle();
                }
            } catch (IOException e) {
                // I/O failures are only noted in the trace; onPostExecute reports them through
                // imageWritten.
                logClement = logClement + "exception" + e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The overlay is hidden as INVISIBLE here, whereas AddSpot hides it as GONE.
            DOPostCommunauteFragment.this.activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            if(!imageWritten) {
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
                return;
            }
            switch(requestCode) {
                // Retour camera
                case PICK_FROM_CAMERA_ETAPE:
                    // Camera photos are recorded as a FileProvider content URI of the original
                    // file, its path, and the resized copy whose name used the same cptImage as
                    // doInBackground.
                    arrayOfImagesUri.add(FileProvider.getUriForFile(activity,
                            "fr.quamevik.app.fileprovider",
                            new File(currentPhotoPath)));

                    arrayOfImages.add(currentPhotoPath);
                    arrayOfFiles.add(new File(IMAGE_PATH + "quamevik" + cptImage + ".jpg"));
                    // cptImage never goes down, even when a photo is deleted. Later copies
                    // therefore get new numbers rather than reusing an earlier quamevik<n>.jpg.
                    cptImage++;
                    reloadImages();

                    break;

                // Retour gallerie
                case PICK_FROM_FILE_ETAPE:
                    // Gallery photos re-read the URI from the Intent and resolve the path again
                    // through getPath. This case has no break, so it runs into default, which only
                    // breaks.
                    mImageUri = data.getData();
                    arrayOfImagesUri.add(mImageUri);
                    arrayOfImages.add(getPath(mImageUri));
                    arrayOfFiles.add(new File(IMAGE_PATH + "quamevik" + cptImage + ".jpg"));
                    cptImage++;
                    reloadImages();
                default:
                    break;
            }

        }
    }

    /**
     * Delegates to FileUtils, built on the host activity, to map a content URI to a file path, and
     * returns its result as is.
     */
    public String getPath(Uri uri) {
        FileUtils fs = new FileUtils(this.activity);
        return fs.getPath(uri);
    }



    /**
     * Sends addPost to the server in doInBackground and shows the outcome in onPostExecute;
     * addPost must be set before startTask.
     */
    public class AddSpot extends DOAsyncTask {

        public DOAddPost addPost;
        public DOResultFlux resultFlux;


        @Override
        protected Void doInBackground(Void... arg0) {
            // The response is kept in resultFlux; a null response is one of the outcomes
            // onPostExecute handles.
            resultFlux = DOCompteWebServices.addSpot(addPost, activity);
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            DOAppPreferences preferences = new DOAppPreferences(activity);
            // The layer19 preference is set to ok after every attempt, whether it succeeded or
            // not.
            preferences.saveVariable("layer19", "ok");

            // Success shows a confirmation. Its OK button refreshes the spots, refreshes the map
            // fragment when there is one, and shows a DOSpot holding only the posted coordinates.
            // Any other outcome, including a null result, shows the generic error banner and keeps
            // the form open.
            if(resultFlux != null && resultFlux.isSuccess()) {

                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.Spot_ajoute_succes))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                activity.refreshSpots();
                                if(activity.mapBoxFragment != null) {
                                    activity.mapBoxFragment.refreshSpot();
                                }
                                DOSpot spot = new DOSpot();
                                spot.setLatitude(addPost.getLatitude());
                                spot.setLongitude(addPost.getLongitude());
                                activity.showSpot(spot);
                            }
                        })
                        .show();
            } else if(resultFlux != null && !resultFlux.isSuccess()) {
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            } else if(resultFlux != null && resultFlux.getReponse() != null) {
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            } else if(resultFlux == null) {
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            }
        }
    }
}
