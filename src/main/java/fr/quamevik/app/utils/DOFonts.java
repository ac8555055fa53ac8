/*
 * Loads font files from the app's assets folder into Typeface objects on demand and caches each
 * one in a static field, so later calls return the same instance. Each getter follows the same
 * pattern: check its own field, create the typeface from its asset path only while that field is
 * still null, then return it. The Context argument is read only on that first load, and later
 * calls ignore it. The fields are shared by the whole process and stay filled for as long as the
 * class stays loaded.
 */
package fr.quamevik.app.utils;

import android.content.Context;
import android.graphics.Typeface;

public class DOFonts {
   /**
    * One cache slot per font file, null until its getter first runs; each field is written only by
    * its own getter.
    */
   static   private  Typeface BigShouldersDisplayLight;
static  private  Typeface MontSerratRegular;
   static  private  Typeface BarlowItalic;
   static  private  Typeface BarlowBold;
   static  private  Typeface BarlowRegular;
 static  private  Typeface MuseoRegular;
 static  private  Typeface HelveticaNeue;
    static  private  Typeface HelveticaNeueLTStdBd;
    static  private   Typeface HelveticaNeueLTStdTh;
    static  private   Typeface HelveticaNeueLTStdLt;
    static private Typeface HelveticaNeueLTStdRoman;
    static private Typeface Fontawesome;

    static private Typeface AgencyFB;
    static private Typeface AgencyFBBold;

    /**
     * Creates the typeface from the asset on the first call and returns the cached one after that,
     * so repeated calls do not reopen the file.
     */
    static public Typeface getBigShouldersDisplayLight(Context context) {
        // If createFromAsset throws, the field is never assigned and stays null, so the next call
        // tries the load again.
        if (BigShouldersDisplayLight == null) {
            BigShouldersDisplayLight = Typeface.createFromAsset(context.getAssets(), "fonts/BigShouldersDisplay-Light.ttf");

        }
        return BigShouldersDisplayLight;

    }

    static public Typeface getMontSerratRegular(Context context) {
        if (MontSerratRegular == null) {
            MontSerratRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf");

        }
        return MontSerratRegular;

    }


    static public Typeface getBarlowItalic(Context context) {
        if (BarlowItalic == null) {
            BarlowItalic = Typeface.createFromAsset(context.getAssets(), "fonts/Barlow-Italic.ttf");

        }
        return BarlowItalic;

    }


    static public Typeface getBarlowBold(Context context) {
        if (BarlowBold == null) {
            BarlowBold = Typeface.createFromAsset(context.getAssets(), "fonts/Barlow-Bold.ttf");

        }
        return BarlowBold;

    }


    static public Typeface getBarlowRegular(Context context) {
        if (BarlowRegular == null) {
            BarlowRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Barlow-Regular.ttf");

        }
        return BarlowRegular;

    }


    static public Typeface getMuseoRegular(Context context) {
        if (MuseoRegular == null) {
            MuseoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/museo900regular.ttf");

        }
        return MuseoRegular;

    }



    static public Typeface getHelveticaNeue(Context context) {
        if (HelveticaNeue == null) {
            HelveticaNeue = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue.ttf");

        }
        return HelveticaNeue;

    }

    static public Typeface getHelveticaNeueLTStdBd(Context context) {
        if (HelveticaNeueLTStdBd == null) {
            // The Helvetica Neue LT Std getters load .otf files, while the rest load .ttf; each
            // path must match the asset's exact file name and extension.
            HelveticaNeueLTStdBd = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Bd.otf");

        }
        return HelveticaNeueLTStdBd;

    }

    static public Typeface getHelveticaNeueLTStdTh(Context context) {
        if (HelveticaNeueLTStdTh == null) {
            HelveticaNeueLTStdTh = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Th.otf");

        }
        return HelveticaNeueLTStdTh;

    }

    static public Typeface getHelveticaNeueLTStdLt(Context context) {
        if (HelveticaNeueLTStdLt == null) {
            HelveticaNeueLTStdLt = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Lt.otf");

        }
        return HelveticaNeueLTStdLt;

    }

    static public Typeface getHelveticaNeueLTStdRoman(Context context) {
        if (HelveticaNeueLTStdRoman == null) {
            HelveticaNeueLTStdRoman = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Roman.otf");

        }
        return HelveticaNeueLTStdRoman;

    }

    static public Typeface getFontawesome(Context context) {
        if (Fontawesome == null) {
            Fontawesome = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");

        }
        return Fontawesome;

    }

    static public Typeface getAgencyFB(Context context) {
        if (AgencyFB == null) {
            AgencyFB = Typeface.createFromAsset(context.getAssets(), "fonts/agencyFB.ttf");

        }
        return AgencyFB;

    }


    /**
     * Loads its own asset file into its own field, separate from getAgencyFB, so the two faces
     * never replace each other in the cache.
     */
    static public Typeface getAgencyFBBold(Context context) {
        if (AgencyFBBold == null) {
            AgencyFBBold = Typeface.createFromAsset(context.getAssets(), "fonts/agencyFBBold.ttf");

        }
        return AgencyFBBold;

    }






}
