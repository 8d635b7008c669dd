/*
 * Keeps a static registry of note categories and templates that every other method reads. reInit
 * builds a base list from a built-in category string chosen by package name and from the
 * DrawingHelpers template table. It then picks a storage directory and overlays any cached
 * cat.txt, pics.txt and flowerl.html found there. FromServerTask refreshes those files from a
 * server and then starts DownloadAndRenderMissingTask, which fetches missing template images and
 * re-renders notes. The bitmap getters look templates up by id, loading cached "_opt" files,
 * resources or downloaded PNGs and shrinking them to maxLines. The static initializer runs reInit
 * first, so App.getContext() must already work when the class loads.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class TemplateManager {

    
    /**
     * HTML snippet shown as a banner; reInit replaces it with the cached flowerl.html and
     * FromServerTask with a fresh download, in both cases only when the text is non-empty and ends
     * with '>'.
     */
    public static String html1800flowers =  "<center>" +
            "<a href=\"http://click.linksynergy.com/fs-bin/click?id=AFFILIATE_ID&" +
            "offerid=216823.10003852&type=4&subid=0\"><IMG alt=\"Save up to 30% on " +
            "Valentine's Day Flowers & Gifts at 1800flowers.com\" border=\"0\" " +
            "src=\"http://www.opmpros.com/host/1800flowers/images/banners/" +
            "promo_5_160x600.jpg\"></a>" +
            "<IMG border=\"0\" width=\"1\" height=\"1\" " +
            "src=\"http://ad.linksynergy.com/fs-bin/show?id=AFFILIATE_ID&" +
            "bids=216823.10003852&type=4&subid=0\">" + 
          "</center>";
    
    /**
     * Pixel height cap for template and mask bitmaps; downscaleThisIfNeeded scales anything taller
     * down to this height. reInit sets it from the shorter screen side on API 14 and above.
     */
    public static int maxLines = 407;
    /**
     * True when the shorter screen side is over 700 pixels; it selects the originals and HD mask
     * download paths, triggers deleting narrow cached files in downloadTemplate, and is passed to
     * isSheetAvailable, which then needs twice the master width.
     */
    public static boolean wantHD = false;

    /**
     * Replaced as a whole by updateCategories, and only when a parse yields at least one category,
     * so a malformed document leaves the previous list in place.
     */
    public static ArrayList<Category> sheetCategories;
    /**
     * Bundled templates from DrawingHelpers plus entries merged from pics.txt, searched linearly
     * by id; the getters fall back to the element at index 1, so the list needs at least two
     * entries.
     */
    public static ArrayList<Template> sheetTemplates;
    
    /**
     * One line of a category document: id, display name, optional preview path and the ids of the
     * templates shown in it.
     */
    public static class Category {
        int id;
        String name;
        String url;
        public List<Integer> sheets;
        int resourceId;
        
        /**
         * An empty URL field is stored as null so FromServerTask skips preview downloads for it; a
         * null _url would throw NullPointerException on length().
         */
        Category(int _id, String _name, String _url, List<Integer> _sheets) {
            id = _id;
            name = _name;
            if (_url.length() == 0) {
                url = null;
            } else {
                url = _url;
            }
            sheets = _sheets;
            // Zero means no bundled icon; updateCategories fills it from CATicons, and
            // FromServerTask downloads a preview only for categories whose value is still 0 and
            // whose url is set.
            resourceId = 0;
        }
    }
    
    /**
     * One note background: a writable rectangle and a hue, drawn either from a bundled resource
     * (resourceId) or from a downloaded file named by url.
     */
    public static class Template {
        public int id;
        
        String url; // take "" for pre-installed templates
        boolean hasMask;
        int hue;
        int writableAreaX;
        int writableAreaY;
        int writableAreaWidth;
        int writableAreaHeight;
        int resourceId;
        int maskId;
        public String name;
        /**
         * Set only by the name-prefix parsing in the string constructor; the resource constructor
         * leaves both false.
         */
        boolean hdAvailable;
        boolean maskAvailable;

        /**
         * Builds a downloadable template from a pics.txt line and keeps sheetIdMaximum one above
         * the largest id seen, e.g. id 970 with sheetIdMaximum 500 raises it to 971.
         */
        Template(int _id, String _url, int _hue, int _writableAreaX, int _writableAreaY, int _writableAreaWidth, int _writableAreaHeight, String _name) {
            id = _id;
            if (id >= sheetIdMaximum) {
                sheetIdMaximum = id + 1;
            }
            url = _url; // take "" for pre-installed templates
            hasMask = false;
            hue = _hue;
            writableAreaX = _writableAreaX;
            writableAreaY = _writableAreaY;
            writableAreaWidth = _writableAreaWidth;
            writableAreaHeight = _writableAreaHeight;
            resourceId = 0;
            maskId = 0;
            // The stored name keeps its prefixes; only the local copy is stripped while the flags
            // are read.
            name = _name;
            // prefixes of the name mark the template's capabilities
            if (_name.startsWith("+")) {
                _name = _name.substring(1);
            }
            if (_name.startsWith("*")) {
                hdAvailable = true;
                _name = _name.substring(1);
            }
            // The dot is seen only after the '+' and '*' are removed, so order matters: "+*.Heart"
            // sets both hdAvailable and maskAvailable, while ".*Heart" sets only maskAvailable.
            if (_name.startsWith(".")) {
                maskAvailable = true;
            }
        }

        /**
         * Builds a bundled template from one DrawingHelpers.templates row; the empty url makes
         * downloadTemplate return "Template URL unknown." for it, and hasMask is true exactly when
         * a mask resource id is given. It does not change sheetIdMaximum.
         */
        Template(int _id, int _idRid, int _maskRid, int _hue, int _writableAreaX, int _writableAreaY, int _writableAreaWidth, int _writableAreaHeight) {
            id = _id;
            url = "";
            hasMask = (_maskRid != 0);
            hue = _hue;
            writableAreaX = _writableAreaX;
            writableAreaY = _writableAreaY;
            writableAreaWidth = _writableAreaWidth;
            writableAreaHeight = _writableAreaHeight;
            resourceId = _idRid;
            maskId = _maskRid;
            name = "";
        }
    
    }
        
    /**
     * Drawable icon per category, indexed by category id; 0 means no bundled icon.
     * updateCategories only reads it for ids below its length, so higher ids keep resourceId 0.
     */
    final static int[] CATicons = { 
        0, 0, 0, R.drawable.love, R.drawable.birthday, R.drawable.anniversary, R.drawable.invitation, // 0-6
        R.drawable.congratulations, R.drawable.goodluck, 0, R.drawable.valentines, R.drawable.saint_patricks_day, R.drawable.easter, R.drawable.mothersday, // 7-13
        R.drawable.fathersday, R.drawable.july, R.drawable.halloween, R.drawable.thanksgiving, R.drawable.christmas, R.drawable.engagement, // 14-19
        R.drawable.wedding, R.drawable.photo, 0, R.drawable.frame, 0, 0, 0, // 20-26
        0, R.drawable.thankyou, 0, 0, R.drawable.astrology, R.drawable.getwell, // 27-32
        0, R.drawable.im_sorry, R.drawable.yom_kippur, R.drawable.humor, R.drawable.humor, R.drawable.canadian_thanksgiving, // 33-38
        R.drawable.halloween, 0, R.drawable.hanukkah, R.drawable.new_year, 0, 0, R.drawable.animals, // 39-45
        R.drawable.animals, R.drawable.chinese_new_year, 0, 0, R.drawable.saint_patricks_day, R.drawable.category_may_1st, 0, // 46-52
        0, 0, R.drawable.umbrella_revolution, R.drawable.all_saints_day, R.drawable.guy_fawkes_night, 0, R.drawable.foods, // 53-59
        0, 0, R.drawable.st_georges_day, R.drawable.miscellaneous, R.drawable.holiday, R.drawable.summer, R.drawable.drinks, // 60-66
        R.drawable.flags, R.drawable.mothers_day_uk // 67-68
        };

    /**
     * Directory for every downloaded and derived file: cat.txt, pics.txt, flowerl.html, .nomedia
     * and the T<id>.png, _mask, _preview and _opt images. It is null until reInit sets it, so the
     * file-based methods depend on reInit having run.
     */
    private static String templatePath = null;

    /**
     * One above the largest template id known, starting from DrawingHelpers.numOfSheetTypes and
     * raised by the string Template constructor.
     */
    private static int sheetIdMaximum = DrawingHelpers.numOfSheetTypes; 

    static {
        // Runs on first use of the class, so the lists, maxLines, wantHD and templatePath are
        // ready before any getter runs.
        reInit();
    }
    
    /**
     * Keeps an existing category list object but always empties sheetTemplates, so the caller must
     * add the bundled templates again afterwards, as reInit does once this returns.
     */
    static void buildCategories(String newDoc) {
        if (sheetCategories == null) {
            sheetCategories = new ArrayList<>();
        }
        sheetTemplates = new ArrayList<>();
        
        updateCategories(newDoc);
    }
    
    /**
     * Each line reads id, name, URL, then template ids; lines with fewer than four fields are
     * skipped. For example "62,St George's Day,,568,569" gives id 62, url null, sheets [568, 569]
     * and icon CATicons[62]. A non-numeric id or template id throws NumberFormatException out of
     * the method, which reInit answers by deleting cat.txt.
     */
    static void updateCategories(String doc) {

        // Splitting on runs of CR and LF accepts both line endings and drops blank lines.
        String[] catEntries = doc.split("[\\r\\n]+");
        
        ArrayList<Category> newList = new ArrayList<>();
        
        for (String catEntry : catEntries) {
            String[] categories = catEntry.split(",");
            if (categories.length > 3) {
                int found = Integer.parseInt(categories[0]);
                List<Integer> present = new ArrayList<>();
                for (int e = 3; e < categories.length; e++) {
                    present.add(Integer.parseInt(categories[e]));
                }
                Category tmpC = new Category(found, categories[1], categories[2], present);
                if (found < CATicons.length) {
                    tmpC.resourceId = CATicons[found];
                }
                newList.add(tmpC);
            }
        }

        // An empty or fully malformed document produces no entries and therefore keeps the current
        // categories.
        if (newList.size() > 0) {
            sheetCategories = newList;
        }
        
    }

    /**
     * Merges lines of exactly eight fields (id, url, hue, x, y, width, height, name) into
     * sheetTemplates; other lines are ignored. Must run after the bundled templates are added so
     * their resource and mask ids can be carried over.
     */
    static void updatePics(String doc) {
        
        String[] picPair = doc.split("[\\r\\n]+");

        for (String line : picPair) {
            String[] cols = line.split(",");
            if (cols.length == 8) {
                int tId = Integer.parseInt(cols[0]);
                Template tmpt = null;
                int tmpTrid = 0, tmpTmid = 0;
                for (int i = 0; i < sheetTemplates.size(); i++) {
                    if (sheetTemplates.get(i).id == tId) {
                        tmpt = sheetTemplates.get(i);
                        tmpTrid = tmpt.resourceId;
                        tmpTmid = tmpt.maskId;
                        break;
                    }
                }

                // A template is rebuilt when it is new, already HD-capable, or the new name
                // contains a dot anywhere. For example, a bundled id 46 with line name "Frame"
                // only gets url and name updated, keeping geometry, hue and flags, while ".Frame"
                // replaces it with the new geometry and maskAvailable set.
                if (tmpt == null || tmpt.hdAvailable || cols[7].contains(".")) {
                    if (tmpt != null) {
                        sheetTemplates.remove(tmpt);
                    }

                    Template newt = new Template(tId, cols[1].trim(), Integer.parseInt(cols[2].trim()),
                            Integer.parseInt(cols[3].trim()), Integer.parseInt(cols[4].trim()),
                            Integer.parseInt(cols[5].trim()), Integer.parseInt(cols[6].trim()), cols[7].trim());
                    // Copying the old resource and mask ids keeps bundled images in use for a
                    // rebuilt entry.
                    newt.resourceId = tmpTrid;
                    newt.maskId = tmpTmid;
                    
                    sheetTemplates.add(newt);
                } else {
                    // In this branch the flags are not recomputed, so a new '*' or '+' prefix in
                    // the name has no effect here.
                    tmpt.url = cols[1].trim();
                    tmpt.name = cols[7].trim();
                }

            }
        }
    }
    
    /**
     * The name argument is not used; the result is always the string resource fallbackResId.
     */
    static String getDynamicString(String name, int fallbackResId) {
        
        return App.getContext().getResources().getString(fallbackResId);
    }
    
    /**
     * Order matters: base categories, then screen-based wantHD and maxLines, then bundled
     * templates, then templatePath, then the cached files. pics.txt is merged after the bundled
     * templates so updatePics can find and replace them.
     */
    public static void reInit() {
        
        // The package name selects the built-in category list; the checks use contains, so the
        // first matching branch wins.
        if (App.getContext().getPackageName().contains("com.misatix.android.lovenotes")) {
            // Same format as updateCategories expects; the empty third field makes every url null,
            // so no preview is fetched for these built-in categories.
            String sampleCategoryList = 
                    "3,Love,,1,0,7,29,45,5,6,8,14,20,956,21,957,15,22,119,16,23,864,24,865,2,866,44,3,52,53,4,129,169\n" +
                    "23,Picture frames,,46,170,167,134,136,135,49,51,50,137,166,48,47,379,886,887,888\n" +
                    "64,Holidays,,642,643,809,810,811,812,813,814,815,816,817\n" +
                    "63,Miscellaneous,,637,638,881,882,883,884\n" +
                    "67,Flags,,829,830,831,832,833,834,835,836,837,838,839,840,841,842,843,844,845\n" +
                    "68,Mother's Day UK,,954,951,953,952,935,936,937,938,939,940,941,942,943,944,945,946,947,948,949,955\n" +
                    "62,St George's Day,,568,569\n" +
                    "12,Easter,,932,927,930,931,929,928,542,541,59,60,58,56,57,61,62,63,380,381,382,383,384,385,386,387,54,55\n" +
                    "4,Birthday,,115,128,131,182,183,184,186,187,189\n" +
                    "51,May 1st,,389,390,391,392\n" +
                    "13,Mother's Day,,64,65,66,67,68,69,368,369,370,371,374,375,376,377,378,393,394,395,396,403\n" +
                    "28,Thank You,,146,171\n" +
                    "32,Get Well,,151,152\n" +
                    "14,Father's Day,,72,73,74,75,76,77,78,79,452,453,454,455,456,457\n" +
                    "34,I'm Sorry,,168\n" +
                    "6,Invitation,,109\n" +
                    "7,Congratulations,,110\n" +
                    "8,Good Luck,,114\n" +
                    "19,Engagement,,106\n" +
                    "20,Wedding,,107\n" +
                    "5,Anniversary,,108,133\n" +
                    "21,Photo,,111,120,121,138\n" +
                    "31,Astrology,,153,154,155,156,157,158,159,160,161,162,163,164\n" +
                    "55,Umbrella,,468,470,471,472,473,474,475,476,477,478,479,481,480,482\n" +
                    "15,4th of July,,459,460,461,462,960,961,962,963,964,965\n" +
                    "66,Drinks,,782,783,784,785,786,787,788,789,790,791,792,793\n" +
                    "65,Summer,,759,760,761,762,763,764,765,766,767,768,769,807,808\n" +
                    "59,Foods,,506,507,508,510,512\n" +
                    "46,Animals,,314,317,319,365,880\n" +
                    "37,Humor and fun,,193,195,197,199,202,204\n" +
                    "38,Canadian Thanksgiving,,206,207,208\n" +
                    "35,Yom Kippur,,177,178\n" +
                    "16,Halloween,,112,210,212,213,214,215,216,222,223,224,225,226,227,228,229,230,231,232\n" +
                    "57,Guy Fawke's Night,,487,488,489,490\n" +
                    "17,Thanksgiving,,268,235,244,247,253,258,260,113,233,248,249,250,251,252,236,255,257,234,259,245,261,262,263,264,265,266,267,246,645,646\n" +
                    "56,All Saints Day,,483,484,485,486,491\n" +
                    "41,Hanukkah,,270,271\n" +
                    "18,Christmas,,665,889,675,890,503,891,505,892,893,11,12,13,272,273,275,276,277,278,279,280,281,282,300,301,9,10,287,288,289,290,291,292,293,298,299,283,284,285,286\n" +
                    "42,New Year,,494,497,495,905,904,496,907,493,908,296,307,906,297,311,467,295,308,306,309,305,310,303\n" +
                    "10,Valentine's Day,,918,919,920,921,732,733,731,734,735,513,514,515,516,518,517,34,35,36,37,38,325,334,33,336,341,337,344,31,338,32,339,340,335\n" +
                    "47,Chinese New Year,,966,967,968,969,970,917,909,910,911,912,913,914,915,916,728,717,718,663,719,664,720,662,721,727,676,677,678,679,498,501,502,499,500,322,323,324\n" +
                    "11,St. Patrick's Day,,934,933,922,923,924,925,926,347,346,348,349,350,351,352,353,354,359,360,361"
                    ;
            buildCategories(sampleCategoryList);
        } else if (App.getContext().getPackageName().contains("com.misatix.android.selfiecheckr")) {
            String sampleCategoryList = 
                    "58,SelfieCheckr,,1,46,0,170,167,134,136,135,43,49,51,173,50,137,166,48,47,379,886,887,888,282,298" 
                    ;
            buildCategories(sampleCategoryList);
        } else {
            String sampleCategoryList = // does not have to be sorted by category ID
                    // cat id,
                    // cat name,
                    // fallback url (may be empty),
                    // various template ids within this category separated by comma:
                    "40,Love Notes Promo,,238,239,240,241,242,243\n"
                    + "2,Plain Paper,,1,0,17,19,26,40,42,43,173,175,25,172,174,181,315,316,753,754,755,756,757,758\n"
                    + "23,Picture frames,,46,170,167,134,136,135,49,51,50,137,166,48,47,379,886,887,888\n"
                    + "26,Todo lists,,18,27,41,132\n"
                    + "25,Reminders,,28,30,39,367\n"
                    + "52,Mother's Day Promo,,397,398,399,400,401\n"
                    + "55,Umbrella,,468,470,471,472,473,474,475,476,477,478,479,481,480,482\n"
                    + "59,Foods,,506,507,508,510,512\n"
                    + "60,Total Solar Eclipse,,538,539\n"
                    + "45,Animal shapes,,313,318,320,366\n"
                    + "36,Humor,,194,196,198,200,201,203\n"
                    + "39,Halloween Notes,,217,218,219,220,221\n"
                    + "57,Guy Fawke's Night,,487,488,489,490\n"
                    + "17,Thanksgiving,,268,235,244,247,253,258,260,113,233,248,249,250,251,252,236,255,257,234,259,245,261,262,263,264,265,266,267,246,645,646\n"
                    + "56,All Saints Day,,483,484,485,486,491\n"
                    + "18,Christmas,,665,889,675,890,503,891,505,892,893,11,12,13,272,273,275,276,277,278,279,280,281,282,300,301,9,10,287,288,289,290,291,292,293,298,299,283,284,285,286\n"
                    + "42,New Year,,494,497,495,905,904,496,907,493,908,296,307,906,297,311,467,295,308,306,309,305,310,303\n"
                    + "10,Valentine's Day,,918,919,920,921,732,733,731,734,735,513,514,515,516,518,517,34,35,36,37,38,325,334,33,336,341,337,344,31,338,32,339,340,335\n"
                    + "50,St. Patrick's Day Notes,,355,356,357,358\n"
                    + "61,Powered by,,543,544,545,546,547,549,550,551,552,553,554,555,556,557,558,559,560,561,562,563,564,565,566,567,571,572,574,575,576,577,578,579,580,581,582,583,584,585,586,587,588,589,590,591,593,594,595,596,597,598,599,600,601,602,603,604,605,606,607,608,609,610,611,612,613,614,615,616,617,618,619,620,621,622,623,624,625,626,627,628,629,630,631,632,633,634,635,636,647,648,649,650,651,652,653,654,655,656,657,658,659,660,661,666,667,668,669,670,671,672,673,674,680,681,682,683,684,685,686,687,688,689,690,691,692,693,694,695,696,697,698,699,706,707,708,709,710,711,712,713,714,715,716,722,723,724,725,726,729,730,736,737,738,739,740,741,742,743,744,745,746,747,748,749,750,751,752,771,772,773,774,775,776,777,778,779,780,781,795,796,797,798,799,800,801,802,803,804,805,806,818,819,820,821,822,823,824,825,826,827,828,847,848,849,850,851,852,853,854,855,856,857,858,859,860,861,862,863,867,868,869,870,871,872,873,874,875,876,877,878,879"
                    ;

            buildCategories(sampleCategoryList);

        }
        
        // Display.getSize needs API 14; on older devices wantHD stays false and maxLines keeps its
        // current value.
        if (Build.VERSION.SDK_INT >= 14) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager w = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
            w.getDefaultDisplay().getMetrics(metrics);
            
            Point size = new Point();
            w.getDefaultDisplay().getSize(size);
            
            // Using the shorter side makes the result independent of orientation: 1080x1920 gives
            // 1080, so wantHD is true and maxLines 789; 720x1280 gives wantHD true and maxLines
            // 490.
            int sourceWidth = Math.min(size.x, size.y);
            
            wantHD = (sourceWidth > 700);
            
            if (sourceWidth >= 1200) {
                maxLines = 937;
            } else if (sourceWidth >= 1080) {
                maxLines = 789;
            } else if (sourceWidth >= 750) {
                maxLines = 570;
            } else if (sourceWidth >= 720) {
                maxLines = 490;
            } else {
                maxLines = 407;
            }
        }

        // The row index becomes the template id, and rows whose first column (the resource id) is
        // 0 are skipped; columns follow the resource constructor: resource, mask, hue, x, y,
        // width, height.
        for (int i = 0; i < DrawingHelpers.templates.length; i++) {
            if (DrawingHelpers.templates[i][0] != 0) {
                sheetTemplates.add(new Template(i, 
                        DrawingHelpers.templates[i][0], DrawingHelpers.templates[i][1], DrawingHelpers.templates[i][2], DrawingHelpers.templates[i][3],
                        DrawingHelpers.templates[i][4], DrawingHelpers.templates[i][5], DrawingHelpers.templates[i][6]));
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // we don't need this setting anymore
        sp.edit().remove("templatePath").apply();

        // look, if template path was ever set (and available) in all possible
        // locations (ie. actual external card, removable external card, phone
        // memory)
        // if so: use this
        templatePath = sp.getString("approvedTemplatePath", null);
        if (templatePath == null || templatePath.endsWith("emulated")) { // no ->
                                                    // use internal
                                                    // sdcard if
                                                    // available
            // if not available and there is at least 50mb free phone memory:
            // use files dir (guaranteed to be available)
            // if not available and less than 50mb free phone memory: use
            // external sdcard if available
            // if not available: use files dir anyway
            StatFs stat = new StatFs(App.getContext().getFilesDir().getPath());
            // Free MiB is (blocks >> 12) * (blockSize >> 8), i.e. blocks/4096 times size/256;
            // 1,000,000 blocks of 4096 bytes give 244 * 16 = 3904 MB against an exact 3906. A
            // block size below 256 yields 0.
            @SuppressWarnings("deprecation") // support for old version, so we
                                             // stay compatible
            long numOfFreeMB = ((android.os.Build.VERSION.SDK_INT >= 18) ? ((stat
                    .getAvailableBlocksLong() >> 12) * (stat.getBlockSizeLong() >> 8))
                    : ((stat.getAvailableBlocks() >> 12) * (stat.getBlockSize() >> 8)));
            // The internal sdcard is preferred; the external card is used only when under 50 MB of
            // phone memory is free, otherwise the files directory.
            if (DataAdapter.internalSdcard != null) {
                templatePath = DataAdapter.internalSdcard + File.separator + "lovenotes";
            } else {
                if (DataAdapter.externalSdcard != null && numOfFreeMB < 50) {
                    templatePath = DataAdapter.externalSdcard + File.separator + "lovenotes";
                } else {
                    templatePath = App.getContext().getFilesDir().getPath();
                }
            }
        }

        // Stays 0 if mkdirs or StatFs throws, which also triggers the low-space log below.
        long numOfFreeMB = 0;
        try {
            // may throw exception (e.g. if on "emulated" (means on the internal
            // sdcard) and extern emulated dir does not exist)
            new File(templatePath).mkdirs();

            // free space in the template path:
            StatFs stat = new StatFs(templatePath);
            @SuppressWarnings("deprecation") // support for old version, so we
                                             // stay compatible
            long tmp = ((android.os.Build.VERSION.SDK_INT >= 18) ? ((stat
                    .getAvailableBlocksLong() >> 12) * (stat.getBlockSizeLong() >> 8))
                    : ((stat.getAvailableBlocks() >> 12) * (stat.getBlockSize() >> 8)));
            numOfFreeMB = tmp;
        } catch (Exception e) {
            Log.d("TemplateManager", "static(): " + e);
        }

        if (numOfFreeMB < 50) {
            Log.d("TemplateManager", "attention: less then 50MB free in your template path");
        }

        // create the .nomedia file if it is missing
        File nomediafile = new File(templatePath + "/.nomedia");
        if (!nomediafile.exists()) {
            try {
                nomediafile.createNewFile();
            } catch (IOException e) {
            }
        }

        String loadedStuff = "";

        File catFile = new File(templatePath + "/cat.txt");
        if (catFile.exists()) {
            try {
                // The whole file is read in one call into a buffer sized by its byte length. That
                // length can exceed the number of chars read, so only the chars read are kept.
                char[] cbuf = new char[(int) catFile.length()];
                BufferedReader reader = new BufferedReader(new FileReader(catFile), 8192);
                int count = reader.read(cbuf);
                reader.close();
                loadedStuff = new String(cbuf, 0, Math.max(count, 0));
            } catch (Exception e) {
                Log.d("TemplateManager", "static(LoadCat): " + e);
                loadedStuff = "";
            }
        }

        // Text containing '<' is taken for an HTML page rather than category data and ignored; if
        // parsing throws, cat.txt is deleted so FromServerTask sees it missing and downloads it
        // again.
        if (loadedStuff.length() > 0 && !loadedStuff.contains("<")) {
            try {
                updateCategories(loadedStuff);
            } catch (Exception e) {
                catFile.delete();
            }
        }

        File picsFile = new File(templatePath + "/pics.txt");

        loadedStuff = "";
        // Read the same way as cat.txt, but the whole buffer becomes the string.
        if (picsFile.exists()) {
            try {
                char[] cbuf = new char[(int) picsFile.length()];
                BufferedReader reader = new BufferedReader(new FileReader(picsFile), 8192);
                reader.read(cbuf);
                reader.close();
                loadedStuff = new String(cbuf);
            } catch (Exception e) {
                Log.d("TemplateManager", "static(LoadPics): " + e);
                loadedStuff = "";
            }
        }

        // If updatePics throws, pics.txt is deleted so the next server run fetches it again.
        if (loadedStuff.length() > 0 && !loadedStuff.startsWith("<")) {
            try {
                updatePics(loadedStuff);
            } catch (Exception e) {
                picsFile.delete();
            }
        }

        File htmlFile = new File(templatePath + "/flowerl.html");
        loadedStuff = "";
        if (htmlFile.exists()) {
            try {
                char[] cbuf = new char[(int) htmlFile.length()];
                BufferedReader reader = new BufferedReader(new FileReader(htmlFile), 8192);
                reader.read(cbuf);
                reader.close();
                loadedStuff = new String(cbuf);
            } catch (Exception e) {
                Log.d("TemplateManager", "static(LoadHtml): " + e);
                loadedStuff = "";
            }
        }

        // The cached snippet is adopted only if it is non-empty and ends with '>'.
        if (loadedStuff.length() > 0 && loadedStuff.endsWith(">")) {
            html1800flowers = loadedStuff;
        }

    }

    /**
     * Set by any download failure in FromServerTask and reset in its onPreExecute; while set,
     * lastCategoryCheckTime is not advanced and onPostExecute writes a network error log entry.
     */
    static private boolean networkError = false;

    /**
     * Starts the refresh only if none is running; FromServerTask.onPostExecute clears the flag
     * again.
     */
    static void actualizeCategories(Context ctx) {
        if (!serverTaskRunning) {
            serverTaskRunning = true;
            App.startAsyncTask(new FromServerTask(ctx));
        }
    }

    private static boolean serverTaskRunning = false;

    /**
     * Refreshes cat.txt, category previews, pics.txt and the HTML snippet, then starts the render
     * task. Each file is compared against the Last-Modified date and Content-Length saved for its
     * last good copy.
     */
    private static class FromServerTask extends AsyncTask<Void, Long, Boolean> {

        private Context context;

        public FromServerTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
            Log.d("FromServerTask", "onPreExecute()");
            networkError = false;
        }

        /**
         * Steps: categories when cat.txt is missing or 12 hours have passed since the last check,
         * previews, pics when missing or when new categories arrived, HTML under the same 12-hour
         * rule and a region check, then downloadAndRenderMissingStuff. Always returns true.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d("FromServerTask", "doInBackground()");

            byte[] buffer = new byte[8192];

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            // A stored value of 0 means no check has finished before; the old
            // lastCategoryUpdateTime key is then removed.
            long lastCheckTimeInMillisSinceEpoch = sp.getLong("lastCategoryCheckTime", 0);
            if (lastCheckTimeInMillisSinceEpoch == 0) {
                sp.edit().remove("lastCategoryUpdateTime").apply();
            }

            // last good known categories:
            long lastCategoryUpdateTimeInMillisSinceEpoch = sp.getLong("lastCatTime", 0);
            long lastPicsUpdateTimeInMillisSinceEpoch = sp.getLong("lastPicsTime", 0);
            long lastHtmlUpdateTimeInMillisSinceEpoch = sp.getLong("lastHtmlTime", 0);
            @SuppressWarnings("unused")
            long lastDynStrsUpdateTimeInMillisSinceEpoch = sp.getLong("lastDynStrTime", 0);

            int lastCatLength = sp.getInt("lastCatSize", 0);
            int lastPicsLength = sp.getInt("lastPicsSize", 0);
            int lastHtmlLength = sp.getInt("lastHtmlSize", 0);
            @SuppressWarnings("unused")
            int lastDynStrsLength = sp.getInt("lastDynStrSize", 0);

            long nowTimeInMillisSinceEpoch = System.currentTimeMillis();

            boolean isNewCatAvailable = false;

            File catFile = new File(templatePath + "/cat.txt");

            // 43200 seconds times 1000 is 43,200,000 ms, i.e. 12 hours; with the last check 11
            // hours ago and cat.txt present, this block is skipped.
            if (!catFile.exists() || nowTimeInMillisSinceEpoch - lastCheckTimeInMillisSinceEpoch >= 43200L * 1000L) {
                // A missing file resets the saved date and size so any dated server copy counts as
                // newer.
                if (!catFile.exists()) {
                    lastCategoryUpdateTimeInMillisSinceEpoch = 0;
                    lastCatLength = 0;
                }
                // get categories from server

                String doc = "";
                InputStream in;
                int len;
                int fullLen = 0;
                String strBuf;
                long newCategoryUpdateTimeInMillisSinceEpoch = 0;
                int newCategoryLength = 0;
                HttpURLConnection urlConnection = null;

                try {
                    final String PATH;
                    // Devices whose language is English get a separate category file.
                    if (context.getResources().getConfiguration().locale.getLanguage().equals(
                            "en")) {
                        PATH = "https://www.templatehost.example/templates/cat_lovenotes_en_prem.txt";
                    } else {
                        PATH = "https://www.templatehost.example/templates/cat_lovenotes_prem.txt";
                    }

                    URL url = new URL(PATH);

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(false);
                    urlConnection.setConnectTimeout(8000);
                    urlConnection.setReadTimeout(8000);

                    urlConnection.connect();

                    // Without a Last-Modified header this is 0, and 0 is never greater than the
                    // saved date, so nothing is read.
                    newCategoryUpdateTimeInMillisSinceEpoch = urlConnection.getHeaderFieldDate(
                            "Last-Modified", 0);

                    newCategoryLength = urlConnection.getHeaderFieldInt("Content-Length", 0);
                    // Example: saved size 5120, server reports 5200, so the saved date is reset to
                    // 0 and any positive Last-Modified triggers the download.
                    if (newCategoryLength != lastCatLength) {
                        lastCategoryUpdateTimeInMillisSinceEpoch = 0;
                    }

                    if (newCategoryUpdateTimeInMillisSinceEpoch > lastCategoryUpdateTimeInMillisSinceEpoch) {
                        in = urlConnection.getInputStream();

                        doc = "";
                        fullLen = 0;
                        strBuf = "";
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                        // The bytes are collected before decoding so a UTF-8 character split
                        // across two reads decodes correctly.
                        while ((len = in.read(buffer)) != -1) {
                            fullLen += len;
                            bytes.write(buffer, 0, len);
                        }
                        strBuf = bytes.toString("UTF-8");
                        doc += strBuf;

                        in.close();
                    }
                } catch (Exception e) {
                    doc = "";
                    networkError = true;
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                // The body must match Content-Length exactly; a truncated read, a missing header
                // (0) or a skipped download leaves doc empty.
                if (fullLen != newCategoryLength) {
                    doc = "";
                }

                if (doc.length() > 0 && !doc.contains("<")) {

                    // Reaching here means the download happened, so this is true and the pics step
                    // below runs too.
                    isNewCatAvailable = (newCategoryUpdateTimeInMillisSinceEpoch > lastCategoryUpdateTimeInMillisSinceEpoch);
                    try {
                        if (!catFile.getParentFile().exists()) {
                            catFile.getParentFile().mkdirs();
                        }
                        BufferedWriter writer = new BufferedWriter(
                                new FileWriter(templatePath + "/cat.txt"), 8192);
                        writer.write(doc);
                        writer.close();

                        // Recording the date and size makes later runs skip unchanged files;
                        // approving templatePath makes reInit keep this directory.
                        sp.edit().putLong("lastCatTime",
                                newCategoryUpdateTimeInMillisSinceEpoch).putInt("lastCatSize", newCategoryLength).
                                putString("approvedTemplatePath", templatePath).
                                apply();
                    } catch (Exception e) {
                        Log.d("FromServerTask", "doInBackground(SaveCat): " + e);
                    }
                    updateCategories(doc);
                } else {
                    isNewCatAvailable = false;
                }

                // The check time advances only when nothing failed, so a failed run is retried on
                // the next call rather than 12 hours later.
                if (!networkError) {
                    sp.edit().putLong("lastCategoryCheckTime", nowTimeInMillisSinceEpoch).apply();
                }
            }

            // Categories without a bundled icon get their preview stored as T<id +
            // 1000>_preview.png, e.g. category 70 becomes T1070_preview.png; existing files are
            // not fetched again.
            for (int i = 0; i < sheetCategories.size(); i++) {
                if (sheetCategories.get(i).resourceId == 0 && sheetCategories.get(i).url != null) {
                    downloadPreview(sheetCategories.get(i).url, sheetCategories.get(i).id + 1000);
                }
            }

            File picsFile = new File(templatePath + "/pics.txt");
            // Fetched when missing or right after new categories were saved, since new categories
            // may name new templates.
            if (!picsFile.exists() || isNewCatAvailable) {
                if (!picsFile.exists()) {
                    lastPicsUpdateTimeInMillisSinceEpoch = 0;
                    lastPicsLength = 0;
                }

                String doc = "";
                int len;
                int fullLen = 0;
                String strBuf;
                long newPicsUpdateTimeInMillisSinceEpoch = 0;
                int newPicsLength = 0;

                try {

                    URL url = new URL("https://www.templatehost.example/templates/pics.txt");

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(false);
                    urlConnection.setConnectTimeout(8000);
                    urlConnection.setReadTimeout(8000);

                    urlConnection.connect();

                    newPicsUpdateTimeInMillisSinceEpoch = urlConnection.getHeaderFieldDate(
                            "Last-Modified", 0);

                    newPicsLength = urlConnection.getHeaderFieldInt("Content-Length", 0);
                    if (newPicsLength != lastPicsLength) {
                        lastPicsUpdateTimeInMillisSinceEpoch = 0;
                    }

                    // Same date and size rules as the category file.
                    if (newPicsUpdateTimeInMillisSinceEpoch > lastPicsUpdateTimeInMillisSinceEpoch) {
                        InputStream in = urlConnection.getInputStream();

                        doc = "";
                        fullLen = 0;
                        strBuf = "";

                        // This path decodes each read chunk separately.
                        while ((len = in.read(buffer)) != -1) {
                            fullLen += len;
                            strBuf = new String(buffer, 0, len, "UTF-8");
                            doc += strBuf;
                        }

                        in.close();
                    }

                    urlConnection.disconnect();
                } catch (Exception e) {
                    doc = "";
                    networkError = true;
                }

                if (fullLen != newPicsLength) {
                    doc = "";
                }

                // Accepted only if it does not start with '<'; it is saved, recorded and merged
                // into sheetTemplates.
                if (doc.length() > 0 && !doc.startsWith("<")) {

                    try {
                        BufferedWriter writer = new BufferedWriter(new FileWriter(templatePath
                                + "/pics.txt"), 8192);
                        writer.write(doc);
                        writer.close();

                        sp.edit().putLong("lastPicsTime", newPicsUpdateTimeInMillisSinceEpoch).putInt("lastPicsSize", newPicsLength).apply();
                    } catch (Exception e) {
                        Log.d("FromServerTask", "doInBackground(SavePics): " + e);
                    }
                    updatePics(doc);
                }
            }

            // Fetched only when App.eitherSimOrTowerIsInUSorCanada() returns true; it uses the
            // check time read at the start of this run, so it follows the same 12-hour window as
            // the categories.
            if (App.eitherSimOrTowerIsInUSorCanada()) {

                File htmlFile = new File(templatePath + "/flowerl.html");
                if (!htmlFile.exists() || nowTimeInMillisSinceEpoch - lastCheckTimeInMillisSinceEpoch >= 43200L * 1000L) {

                    if (!htmlFile.exists()) {
                        lastHtmlUpdateTimeInMillisSinceEpoch = 0;
                        lastHtmlLength = 0;
                    }

                    HttpURLConnection urlConnection = null;
                    InputStream in;
                    int len;
                    try {
                        URL url = new URL("https://www.templatehost.example/templates/flowerl.html");

                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoOutput(false);
                        urlConnection.setConnectTimeout(8000);
                        urlConnection.setReadTimeout(8000);

                        urlConnection.connect();

                        long newHtmlUpdateTimeInMillisSinceEpoch = urlConnection.getHeaderFieldDate(
                                "Last-Modified", 0);

                        int newHtmlLength = urlConnection.getHeaderFieldInt("Content-Length", 0);
                        if (newHtmlLength != lastHtmlLength) {
                            lastHtmlUpdateTimeInMillisSinceEpoch = 0;
                        }

                        // A missing file is downloaded whatever the dates say.
                        if (!htmlFile.exists()
                                || newHtmlUpdateTimeInMillisSinceEpoch > lastHtmlUpdateTimeInMillisSinceEpoch) {
                            in = urlConnection.getInputStream();

                            int fullLen = 0;
                            String strBuf = "";
                            String doc = "";
                            while ((len = in.read(buffer)) != -1) {
                                fullLen += len;
                                strBuf = new String(buffer, 0, len, "UTF-8");
                                doc += strBuf;
                            }

                            in.close();

                            // Trimming first keeps trailing whitespace from defeating the '>'
                            // check, while fullLen still counts the raw bytes compared with
                            // Content-Length.
                            doc = doc.trim();

                            if (fullLen == newHtmlLength && doc.length() > 0 && doc.endsWith(">")) {
                                try {
                                    BufferedWriter writer = new BufferedWriter(new FileWriter(
                                            templatePath + "/flowerl.html"), 8192);
                                    writer.write(doc);
                                    writer.close();

                                    sp.edit().putLong("lastHtmlTime",
                                            newHtmlUpdateTimeInMillisSinceEpoch).putInt("lastHtmlSize", newHtmlLength).apply();
                                } catch (Exception e) {
                                    Log.d("FromServerTask", "doInBackground(SaveHtml): " + e);
                                }

                                // The new snippet takes effect immediately, even if saving the
                                // file failed.
                                html1800flowers = doc;
                            }
                        }

                        urlConnection.disconnect();
                    } catch (Exception e) {
                        networkError = true;
                    }

                }
            }

            // Starts the render task unless one is already running.
            downloadAndRenderMissingStuff(context);
            
            return true;
        }

        @Override
        protected void onPostExecute(Boolean jsonData) {
            if (networkError) {
                XMPPTransfer
                        .writeNetworkErrToLogFile("FromServerTask FromServerTask: onPostExecute: networkError: ");
            }
            Log.d("FromServerTask", "onPostExecute(): FromServerTask finished.");
            serverTaskRunning = false;
        }
        
    };

    /**
     * Guards against starting a second render task; cleared in that task's onPostExecute.
     */
    private static boolean renderTaskRunning = false;
    
    static void downloadAndRenderMissingStuff(Context context) {
        if (!renderTaskRunning) {
            renderTaskRunning = true;
            App.startAsyncTask(new DownloadAndRenderMissingTask(context));
        }
    }
    
    /**
     * Finds notes whose template is unavailable or whose rendered result file is missing,
     * downloads missing templates, re-renders those notes and may bring the chat screen forward.
     */
    private static class DownloadAndRenderMissingTask extends
            AsyncTask<Void, Long, Boolean> {

        private Context context;
        
        public DownloadAndRenderMissingTask(Context context) {
            this.context = context;
        }
        
        @Override
        protected void onPreExecute() {
            Log.d("RenderMissingTask", "onPreExecute()");
        }

        /**
         * Two passes over the database: the first scans every note and collects those to redo, the
         * second renders each collected note. The adapter is closed between the passes and opened
         * again for rendering.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            Log.d("RenderMissingTask", "doInBackground()");
            
            List<DataAdapter.LoveNoteInfo> missingLoveNotes = new ArrayList<>();
            
            DataAdapter dataAdapter = new DataAdapter();
            dataAdapter.open(true);
            
            Cursor loveNotesCursor = dataAdapter.fetchAllLoveNotes();
            
            loveNotesCursor.moveToFirst();
            
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            // The "templateWasUnavailable" preference is reset to false at the start of each run.
            sp.edit().putBoolean("templateWasUnavailable", false).apply();
            
            while (!loveNotesCursor.isAfterLast()) {
                DataAdapter.LoveNoteInfo loveNoteInfo = DataAdapter.createLoveNoteInfoFromCursor(loveNotesCursor);
                // Notes with sheet type -1 or no parsed info are skipped.
                if (loveNoteInfo != null && loveNoteInfo.getSheetType() != -1) {
                    // The note is collected whether or not the download succeeds.
                    if (!isSheetAvailable(context, loveNoteInfo.getSheetType(), wantHD)) {
                        downloadTemplate(loveNoteInfo.getSheetType());
                        
                        missingLoveNotes.add(loveNoteInfo);  
                    } else {
                        // With the template present, only notes whose result file is absent are
                        // rendered again.
                        if (!dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(loveNoteInfo.getId())).exists()) {
                            missingLoveNotes.add(loveNoteInfo);  
                        }
                    }
                }
                loveNotesCursor.moveToNext();
            }
            
            loveNotesCursor.close();
            dataAdapter.close();
            
            Intent chatIntent = null;
            
            // With no stored chat partner the empty default matches any non-null message group in
            // startsWith.
            String currentChatWith = sp.getString("currentChatWith", "");

            dataAdapter.open(true);
            
            for (DataAdapter.LoveNoteInfo loveNoteInfo : missingLoveNotes) {
                DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), dataAdapter, loveNoteInfo);
                
                // Only the first rendered note that belongs to the open conversation builds the
                // intent, and only while ChatViewActivity reports itself active.
                if (App.getChatViewActivityStarted() && ChatViewActivity.isActive && chatIntent == null && loveNoteInfo.getMsgGroup() != null && loveNoteInfo.getMsgGroup().startsWith(currentChatWith)) {
                    chatIntent = new Intent(App.getContext(), ChatViewActivity.class);
                    // NEW_TASK is required to start an activity from a non-activity context;
                    // SINGLE_TOP reuses the chat screen if it is already on top.
                    chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    chatIntent.putExtra("EXTRA_CHAT_WITH", currentChatWith);
                    
                }
                
            }
            
            dataAdapter.close();

            // Started once, after all rendering is done, so the chat screen shows the new results.
            if (chatIntent != null) {
                App.getContext().startActivity(chatIntent);
            }
            
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            renderTaskRunning = false;
        }
    }

    /**
     * Downloads a thumbnail into T<templateId>_preview.png only if that file is absent. Returns
     * null on success or when the file already exists, otherwise an error message. A successful
     * download also stores templatePath as approved.
     */
    static String downloadPreview(String templateUrl, int templateId) {

        File previewFile = new File(templatePath + "/T" + templateId + "_preview.png");

        try {
            if (!previewFile.getParentFile().exists()) {
                previewFile.getParentFile().mkdirs();
            }

            if (!previewFile.exists()) {
                URL url = new URL("https://www.templatehost.example/templates/images/joomgallery/appthumbs/" + templateUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.setConnectTimeout(8000);
                urlConnection.setReadTimeout(8000);
    
                urlConnection.connect();
    
                InputStream in = urlConnection.getInputStream();
    
                FileOutputStream fos = new FileOutputStream(previewFile);
                byte[] buffer = new byte[8192];
                int len1;
                while ((len1 = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                in.close();
    
                urlConnection.disconnect();
    
                PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString("approvedTemplatePath", templatePath).apply();
            }

            return null;
            
        } catch (Exception e) {
            Log.d("TemplateManager", "downloadPreview(): " + e);
            return "Unable to download template preview: " + e;
        }
        
    }
    
    @SuppressWarnings("javadoc")
    static String downloadTemplate(int templateId) {

        Template tm = null;
        
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == templateId) {
                tm = sheetTemplates.get(i);
                break;
            }
        }
        
        // Bundled templates have an empty url, so they never reach the download code.
        if (tm == null || tm.url == null || tm.url.length() == 0) {
            return "Template URL unknown.";
        }

        Exception myDownException = null;

        File maskFile;

        try {
            
            maskFile = new File(templatePath + "/T" + templateId + "_mask.png");

            // hasMask is refreshed from the disk on every call.
            tm.hasMask = maskFile.exists();

            File templateFile = new File(templatePath + "/T" + templateId + ".png");
            
            if (!templateFile.getParentFile().exists()) {
                templateFile.getParentFile().mkdirs();
            }

            // A cached PNG narrower than 916 pixels is taken for a non-HD copy and deleted so it
            // is fetched again from the originals path. Only bounds are decoded; if reading fails,
            // outWidth is not 916 or more and the file is deleted too.
            if (tm.hdAvailable && wantHD && templateFile.exists()) {
                // delete old nonHD files
                FileInputStream in = null;
                Options opts = null;
                try {
                    opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    in = new FileInputStream(templateFile);
                    BitmapFactory.decodeStream(in, null, opts);
                } catch (Throwable t) {
                    Log.d("TemplateManager", "downloadTemplate1(): " + t);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e1) {
                        }
                    }
                }
                if (opts != null) {
                    if (opts.outWidth < 916) {
                        templateFile.delete();
                    }
                }
            }
    
            // When the template file is already present, the method returns here unless an
            // expected mask is missing, so the mask steps below run only then.
            if (!templateFile.exists()) {
    
                URL url;
                // wantHD selects the originals path instead of the details path.
                if (wantHD) {
                    url = new URL("https://www.templatehost.example/templates/images/joomgallery/originals/" + tm.url);
                } else {
                    url = new URL("https://www.templatehost.example/templates/images/joomgallery/details/" + tm.url);
                }
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.setConnectTimeout(8000);
                urlConnection.setReadTimeout(8000);
    
                urlConnection.connect();
    
                InputStream in = null;
                FileOutputStream fos = null;
                // fos still being non-null in finally means the copy did not finish, so the
                // partial file is deleted and a later call retries.
                try {
                    in = urlConnection.getInputStream();
    
                    fos = new FileOutputStream(templateFile);
                    byte[] buffer = new byte[8192];
                    int len1;
                    while ((len1 = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                    }
                    fos.close();
                    fos = null;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e1) {
                        }
                        templateFile.delete();
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e1) {
                        }
                    }
                    urlConnection.disconnect();
                }
            } else if (!tm.maskAvailable || tm.hasMask) {
                // template is already present
                return null;
            }
    
            try {
                // Writes a T<id>_opt.png when the downloaded image is taller than maxLines.
                if (wantHD && templateFile.exists()) {
                    downscaleThisIfNeeded(null, templateFile);
                }
            } catch (Throwable t) {
                Log.d("TemplateManager", "downloadTemplate2(): " + t);
            }
    
            try {
                maskFile = new File(templatePath + "/T" + templateId + "_mask.png");
    
                // Same HD rule for the mask: a cached mask narrower than 916 pixels is deleted and
                // hasMask cleared so it is fetched again.
                if (tm.maskAvailable && wantHD && tm.hdAvailable && maskFile.exists()) {
    
                    // delete old nonHD mask files
                    FileInputStream in = null;
                    Options opts = null;
                    try {
                        opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        in = new FileInputStream(maskFile);
                        BitmapFactory.decodeStream(in, null, opts);
                    } catch (Throwable t) {
                        Log.d("TemplateManager", "downloadTemplate3(): " + t);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e1) {
                            }
                        }
                    }
                    if (opts != null) {
                        if (opts.outWidth < 916) {
                            maskFile.delete();
                            tm.hasMask = false;
                        }
                    }
                }
    
                if (!tm.hasMask && tm.maskAvailable) {
                    URL url;
                    if (wantHD) {
                        url = new URL("https://www.templatehost.example/templates/images/joomgallery/framemaskshd/" + tm.url);
                    } else {
                        url = new URL("https://www.templatehost.example/templates/images/joomgallery/framemasks/" + tm.url);
                    }
                    HttpURLConnection urlConnection = (HttpURLConnection) url
                            .openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(false);
                    urlConnection.setConnectTimeout(8000);
                    urlConnection.setReadTimeout(8000);
        
                    urlConnection.connect();
        
                    InputStream in = urlConnection.getInputStream();
        
                    FileOutputStream fos = new FileOutputStream(maskFile);
                    byte[] buffer = new byte[8192];
                    int len1;
                    int len2 = 0;
                    while ((len1 = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                        len2 += len1;
                    }
                    fos.close();
                    in.close();
            
                    urlConnection.disconnect();
    
                    // A mask body under 100 bytes is not kept; hasMask stays false so a later call
                    // tries again.
                    if (len2 >= 100) {
                        tm.hasMask = true;
                    } else {
                        maskFile.delete();
                    }
                }
                
                try {
                    if (wantHD && maskFile.exists()) {
                        downscaleThisIfNeeded(null, maskFile);
                    }
                } catch (Throwable t) {
                    Log.d("TemplateManager", "downloadTemplate4(): " + t);
                }
                
            } catch (Exception e) {
                Log.d("TemplateManager", "downloadTemplate(): " + e);
            }

        } catch (Exception e) {

            Log.d("TemplateManager", "downloadTemplate(): " + e);

            myDownException = e;

        }

        if (myDownException != null) {
            return "Unable to download a template: " + myDownException;
        } else {
            return null;
        }

    }
    
    /**
     * Unknown ids are unavailable. A bundled resource counts only if its width, decoded at high
     * density, reaches masterSize[0], or twice that when wantHD is passed; otherwise availability
     * is whether T<id>.png exists. The parameter shadows the static wantHD field.
     */
    public static boolean isSheetAvailable(Context context, int templateId, boolean wantHD) {

        Template tm = null;

        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == templateId) {
                tm = sheetTemplates.get(i);
                break;
            }
        }

        if (tm == null) {
            return false;
        }
        
        if (tm.resourceId != 0) {
            Options options = new Options();
            options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
            options.inJustDecodeBounds = true;
            // inJustDecodeBounds makes this return null and fill only outWidth and outHeight.
            Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), tm.resourceId, options);
            if (options.outWidth >= DrawingHelpers.masterSize[0] * (wantHD ? 2 : 1)) {
                return true;
            }
        }
        
        File file = new File(templatePath + "/T" + templateId + ".png");

        return file.exists();
    }

    public static Bitmap getSheetBitmap(Context context, int templateId) {
        return getSheetBitmap(context , templateId, false);
    }
    
    /**
     * -1 is treated as template 1. An unknown id falls back to the element at index 1 of
     * sheetTemplates, not to id 1. Sources are tried in order: the _opt file, the bundled
     * resource, then T<id>.png via downscaleThisIfNeeded.
     */
    public static Bitmap getSheetBitmap(Context context, int templateId, boolean downloadIfNeeded) {

        if (templateId == -1) {
            templateId = 1;
        }
        
        // A download is tried only when asked for and the template is not yet available.
        if (downloadIfNeeded && !isSheetAvailable(context, templateId, wantHD)) {
            downloadTemplate(templateId);
        }
        
        Template t = sheetTemplates.get(1);
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == templateId) {
                t = sheetTemplates.get(i);
                break;
            }
        }
        
        Options options = new Options();
        // Resource decodes are scaled to high-density size; files decoded without inDensity are
        // not scaled.
        options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
        
        Bitmap sheetBitmap = null;
        
        if (new File(templatePath + "/T" + t.id + "_opt.png").exists()) {
            try {
                sheetBitmap = BitmapFactory.decodeFile(templatePath + "/T" + t.id + "_opt.png", options);
            } catch (Throwable t2) {
            }
        }
        
        if (sheetBitmap == null && t.resourceId != 0) {
            try {
                sheetBitmap = BitmapFactory.decodeResource(context.getResources(), t.resourceId, options);
            } catch (Throwable t2) {
            }
        }
        
        try {
            // Reloads from T<id>.png when nothing was loaded or the bitmap is narrower than the
            // master width, and shrinks it if taller than maxLines.
            sheetBitmap = TemplateManager.downscaleThisIfNeeded(sheetBitmap, new File(templatePath + "/T" + t.id + ".png"));
        } catch (Throwable t2) {
        }

        // Deleting an undecodable T<id>.png makes isSheetAvailable report it missing, so it is
        // downloaded again later.
        if (sheetBitmap == null) {
            (new File(templatePath + "/T" + t.id + ".png")).delete();
        }
        
        return sheetBitmap;
    }

    /**
     * When given null or a bitmap narrower than masterSize[0], it decodes f instead, and the
     * result may then be null. If the height exceeds maxLines it scales both sides by the same
     * factor, e.g. height 1000 with maxLines 490 gives 0.49, and saves the result as an _opt file.
     */
    static Bitmap downscaleThisIfNeeded(Bitmap sheetBitmap, File f) {

        if (sheetBitmap == null || sheetBitmap.getWidth() < DrawingHelpers.masterSize[0]) {
            sheetBitmap = BitmapFactory.decodeFile(f.getPath());
        }
        
        if (sheetBitmap != null && sheetBitmap.getHeight() > TemplateManager.maxLines) {
            float scaleFactor = (float) TemplateManager.maxLines / (float) sheetBitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleFactor, scaleFactor);
            
            sheetBitmap = Bitmap.createBitmap(sheetBitmap, 0, 0, sheetBitmap.getWidth(), sheetBitmap.getHeight(), matrix, true);
            
            // T12.png becomes T12_opt.png and T12_mask.png becomes T12_mask_opt.png, the names
            // getSheetBitmap and getMaskBitmap look for.
            File file = new File(f.getPath().replace(".png", "_opt.png"));

            try {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    sheetBitmap.compress(CompressFormat.PNG, 100, fos);
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                Log.d("TemplateManager", "downscaleThisIfNeeded(): " + e);
            }

        }
        return sheetBitmap;
    }
    
    /**
     * Decodes the cached preview without scaling, marking it high density. A file that decodes to
     * null is deleted so getPreviewBitmap can build it again.
     */
    public static Bitmap getPreviewCore(Context context, int templateId) {
        Bitmap previewBitmap = null;

        Options opts = new BitmapFactory.Options();
        opts.inDensity = DisplayMetrics.DENSITY_HIGH;
        opts.inScaled = false;

        File previewFile = new File(templatePath + "/T" + templateId + "_preview.png");
        if (previewFile.exists()) {
            try {
                previewBitmap = BitmapFactory.decodeFile(templatePath + "/T" + templateId
                        + "_preview.png", opts);
                if (previewBitmap == null) {
                    previewFile.delete();
                }
            } catch (Throwable t) {
                Log.d("TemplateManager", "getPreviewCore(): " + t);
            }
        }

        return previewBitmap;
        
    }

    /**
     * Uses the cached preview if present; otherwise decodes the full template and, if it is wider
     * than 96 pixels, scales it to 96x85, saves it as the preview and decodes that file. Unknown
     * ids use the element at index 1.
     */
    public static Bitmap getPreviewBitmap(Context context, int templateId) {

        Bitmap previewBitmap = null;

        Template t = sheetTemplates.get(1);
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == templateId) {
                t = sheetTemplates.get(i);
                break;
            }
        }

        try {
            previewBitmap = getPreviewCore(context, t.id);
        } catch (Throwable t2) {
        }
        
        if (previewBitmap == null) {
            Options options = new BitmapFactory.Options();
            options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;

            try {
                if (t.resourceId != 0) {
                    // Bundled images are scaled to high density; downloaded files are decoded
                    // unscaled, as in getPreviewCore.
                    previewBitmap = BitmapFactory.decodeResource(context.getResources(), t.resourceId, options);
                } else {
                    options.inDensity = DisplayMetrics.DENSITY_HIGH;
                    options.inScaled = false;
                    previewBitmap = BitmapFactory.decodeFile(templatePath + "/T" + t.id + ".png", options);
                }
            } catch (Throwable t2) {
            }

            File previewFile = new File(templatePath + "/T" + t.id + "_preview.png");

            if (previewBitmap != null) {
                options = new BitmapFactory.Options();
                // Bitmaps 96 pixels wide or narrower are returned as decoded and not cached as a
                // preview.
                if (previewBitmap.getWidth() > 96) {
                    if (!previewFile.getParentFile().exists()) {
                        previewFile.getParentFile().mkdirs();
                    }
                    // The size is fixed at 96x85 whatever the source aspect ratio.
                    previewBitmap = Bitmap.createScaledBitmap(previewBitmap, 96, 85, true);
                    try {
                        FileOutputStream fos = new FileOutputStream(previewFile);
                        previewBitmap.compress(CompressFormat.PNG, 100, fos);
                        fos.close();
                    } catch (Exception e) {
                        Log.d("TemplateManager", "getPreviewBitmap(): " + e);
                    }
                    options.inDensity = DisplayMetrics.DENSITY_HIGH;
                    options.inScaled = false;
                    previewBitmap = BitmapFactory.decodeFile(previewFile.getPath(), options);
                }
            }
        }

        return previewBitmap;
    }

    /**
     * Tries the bundled mask first and replaces it with the downloaded mask when there is none or
     * when HD is wanted and it is at most 458 pixels wide. The _mask_opt file is preferred over
     * _mask, an undecodable _mask file is deleted, and the result goes through
     * downscaleThisIfNeeded.
     */
    public static Bitmap getMaskBitmap(Context context, int templateId) {

        Bitmap maskBitmap = null;

        Template t = sheetTemplates.get(1);
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == templateId) {
                t = sheetTemplates.get(i);
                break;
            }
        }
        
        Options options = new BitmapFactory.Options();
        options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
        
        if (t.maskId != 0) {
            try {
                maskBitmap = BitmapFactory.decodeResource(context.getResources(), t.maskId, options);
            } catch (Throwable t2) {
                maskBitmap = null;
            }
        }

        if (maskBitmap == null || (wantHD && maskBitmap.getWidth() <= 458)) {
            try {
                File maskFile = new File(templatePath + "/T" + t.id + "_mask.png");
    
                if (maskFile.exists()) {
                    if (new File(templatePath + "/T" + t.id + "_mask_opt.png").exists()) {
                        maskBitmap = BitmapFactory.decodeFile(templatePath + "/T" + t.id + "_mask_opt.png", options);
                    } else {
                        maskBitmap = BitmapFactory.decodeFile(templatePath + "/T" + t.id + "_mask.png", options);
                    }
                    
                    if (maskBitmap == null) {
                        maskFile.delete();
                    }
                }
            } catch (Throwable t2) {
            }
        }

        try {
            // With no mask file and no bundled mask, decoding the missing file gives null, which
            // is returned.
            maskBitmap = TemplateManager.downscaleThisIfNeeded(maskBitmap, new File(templatePath + "/T" + t.id + "_mask.png"));
        } catch (Throwable t2) {
        }
        
        return maskBitmap;

    }

    /**
     * The geometry getters search linearly by id; an unknown id returns the value of the element
     * at index 1.
     */
    public static int getWritableAreaX(int templateId) {
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == templateId) {
                return sheetTemplates.get(i).writableAreaX;
            }
        }
        
        return sheetTemplates.get(1).writableAreaX;
    }

    /**
     * Same lookup and fallback as getWritableAreaX, for the top edge of the writable rectangle.
     */
    public static int getWritableAreaY(int templateId) {
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == templateId) {
                return sheetTemplates.get(i).writableAreaY;
            }
        }
        
        return sheetTemplates.get(1).writableAreaY;
    }

    /**
     * Same lookup and fallback, for the writable width.
     */
    public static int getWritableAreaWidth(int templateId) {
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == templateId) {
                return sheetTemplates.get(i).writableAreaWidth;
            }
        }
        
        return sheetTemplates.get(1).writableAreaWidth;
    }

    /**
     * Same lookup and fallback, for the writable height.
     */
    public static int getWritableAreaHeight(int templateId) {
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == templateId) {
                return sheetTemplates.get(i).writableAreaHeight;
            }
        }
        
        return sheetTemplates.get(1).writableAreaHeight;
    }

    /**
     * Hue comes from the matching template, or from the element at index 1 for an unknown id.
     */
    public static int getHueValue(int templateId) {
        for (int i = 0; i < sheetTemplates.size(); i++) {
            if (sheetTemplates.get(i).id == templateId) {
                return sheetTemplates.get(i).hue;
            }
        }
        
        return sheetTemplates.get(1).hue;
    }

}
