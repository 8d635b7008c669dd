/*
 * Renders love notes into bitmaps and keeps a home-screen wallpaper built from them.
 * renderAndSaveNoteAndPreview is the main entry: renderLoveNote stacks up to three sheets.
 * getSheetBitmap builds each sheet from a template that is recoloured pixel by pixel and combined
 * with a photo or a frame mask. The last note's strokes (drawPaths) and text (renderTextOnIt) are
 * then drawn under the last sheet's matrix. The result and a preview are written as PNG files, and
 * for template notes checkWallpaperCompetence and generateWallpaper then decide whether the
 * wallpaper is rebuilt from the saved result files. Positions, stroke widths, font sizes and photo
 * centres are stored for the 458 × 407 size in masterSize and scaled by canvas width / 458 when
 * drawn.
 */
package com.misatix.android.lovenotes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.WindowManager;

import com.misatix.android.lovenotes.DataAdapter.LoveNoteInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * All members are static. Besides the tables, state is shared through default SharedPreferences
 * keys. renderAndSaveNoteAndPreview reads wallpaperId, wallpaperTiles and wallpaperAlpha.
 * checkWallpaperCompetence reads ourWallPaperPix and may reset wallpaperId and wallpaperTiles, and
 * generateWallpaper rewrites ourWallPaperPix. renderLoveNote sets templateWasUnavailable when a
 * template bitmap cannot be loaded.
 */
@SuppressLint("ServiceCast")
public class DrawingHelpers {

	/**
	 * Tag under which every caught failure in this class is logged at debug level; most methods
	 * here log and carry on instead of throwing.
	 */
	private static String TAG = "DrawingHelpers";
	
	// per template: sheet drawable, mask drawable (0 if none) and five layout values
	static final int[][] templates = {
		{R.drawable.note, 0, 58, 11, 14, 418, 364},
		{R.drawable.lovenote1, 0, 314, 66, 92, 332, 157},
		{R.drawable.lovenote2, 0, 355, 23, 69, 411, 241},
		{R.drawable.lovenote3, 0, 33, 24, 137, 382, 205},
		{R.drawable.lovenote4, 0, 199, 65, 38, 334, 331},
		{R.drawable.lovenote5, 0, 32, 103, 56, 258, 288},
		{R.drawable.lovenote6, 0, 333, 145, 28, 297, 201},
		{R.drawable.lovenote8, 0, 340, 10, 13, 307, 363},
		{R.drawable.lovenote9, 0, 15, 167, 87, 187, 170},
		{R.drawable.christmas1, 0, 198, 12, 4, 434, 385},
		{R.drawable.christmas2, 0, 113, 78, 179, 295, 118},
		{R.drawable.christmas3, 0, 354, 33, 208, 277, 132},
		{R.drawable.christmas4, 0, 355, 18, 111, 430, 238},
		{R.drawable.christmas5, 0, 40, 19, 136, 419, 205},
		{R.drawable.lovenote10, 0, 0, 14, 14, 422, 365},
		{R.drawable.lovenote11, 0, 349, 87, 123, 281, 146},
		{R.drawable.lovenote12, 0, 342, 12, 10, 430, 311},
		{0, 0, 107, 6, 5, 445, 384},
		{0, 0, 44, 8, 45, 436, 343},
		{0, 0, 360, 11, 6, 426, 385},
		{R.drawable.lovenote13, 0, 291, 68, 67, 323, 220},
		{R.drawable.lovenote14, 0, 292, 84, 92, 296, 169},
		{R.drawable.lovenote15, 0, 349, 101, 79, 242, 234},
		{R.drawable.lovenote16, 0, 343, 77, 71, 304, 255},
		{R.drawable.lovenote17, 0, 25, 62, 99, 332, 148},
		{0, 0, 42, 13, 8, 432, 383},
		{0, 0, 205, 19, 47, 420, 334},
		{0, 0, 44, 15, 153, 415, 224},
		{0, 0, 53, 17, 142, 416, 234},
		{R.drawable.lovenote18, 0, 0, 130, 86, 203, 192},
		{0, 0, 195, 21, 12, 418, 229},
		{R.drawable.valentines1, 0, 357, 63, 141, 335, 162},
		{R.drawable.valentines2, 0, 359, 15, 64, 425, 212},
		{R.drawable.valentines3, 0, 0, 18, 64, 425, 319},
		{R.drawable.valentines4, 0, 331, 58, 129, 352, 184},
		{R.drawable.valentines5, 0, 41, 179, 116, 261, 265},
		{R.drawable.valentines6, 0, 212, 15, 145, 428, 241},
		{R.drawable.valentines7, 0, 0, 210, 120, 221, 253},
		{R.drawable.valentines8, 0, 0, 57, 152, 255, 201},
		{0, 0, 360, 20, 69, 420, 281},
		{0, 0, 24, 27, 89, 407, 290},
		{0, 0, 77, 49, 94, 378, 257},
		{0, 0, 215, 94, 83, 293, 294},
		{0, 0, 64, 73, 132, 305, 210},
		{R.drawable.lovenote19, 0, 199, 192, 131, 246, 246},
		{R.drawable.lovenote20, 0, 357, 107, 49, 261, 303},
		{R.drawable.frame1, R.drawable.frame1_mask, 360, 38, 38, 380, 326},
		{R.drawable.frame2, R.drawable.frame2_mask, 44, 83, 57, 293, 293},
		{R.drawable.frame3, R.drawable.frame3_mask, 360, 83, 95, 291, 212},
		{R.drawable.frame4, R.drawable.frame4_mask, 31, 91, 83, 275, 237},
		{R.drawable.frame5, R.drawable.frame5_mask, 33, 66, 65, 324, 274},
		{R.drawable.frame6, R.drawable.frame6_mask, 360, 29, 24, 407, 358},
		{R.drawable.lovenote21, 0, 49, 82, 72, 299, 261},
		{R.drawable.shape1, 0, 44, 117, 140, 226, 193},
		{R.drawable.easter1, 0, 105, 96, 178, 285, 139},
		{R.drawable.easter2, 0, 294, 103, 110, 243, 210},
		{R.drawable.easter3, 0, 313, 118, 165, 312, 200},
		{R.drawable.easter4, 0, 55, 131, 152, 242, 111},
		{R.drawable.easter5, 0, 205, 130, 107, 221, 245},
		{R.drawable.easter6, 0, 52, 84, 110, 277, 202},
		{R.drawable.easter7, 0, 207, 192, 93, 222, 218},
		{R.drawable.frame7, R.drawable.frame7_mask, 0, 129, 95, 194, 228},
		{R.drawable.frame8, R.drawable.frame8_mask, 311, 108, 134, 257, 131},
		{R.drawable.easter8, 0, 311, 23, 94, 413, 290},
		{R.drawable.mothersday1, 0, 215, 14, 130, 435, 262},
		{R.drawable.mothersday2, 0, 44, 17, 146, 370, 245},
		{R.drawable.mothersday3, 0, 45, 41, 66, 225, 322},
		{R.drawable.mothersday4, 0, 62, 39, 122, 268, 235},
		{R.drawable.mothersday5, 0, 286, 143, 94, 244, 150},
		{R.drawable.mothersday6, 0, 28, 128, 132, 204, 178},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.fathersday1, 0, 38, 14, 8, 290, 339},
		{R.drawable.fathersday2, 0, 80, 14, 168, 432, 225},
		{R.drawable.fathersday3, 0, 352, 11, 64, 290, 324},
		{R.drawable.fathersday4, 0, 188, 12, 53, 433, 336},
		{R.drawable.fathersday5, 0, 75, 129, 54, 318, 225},
		{R.drawable.fathersday6, 0, 28, 143, 61, 295, 218},
		{R.drawable.fathersday7, 0, 360, 17, 124, 429, 266},
		{R.drawable.fathersday8, 0, 360, 15, 107, 340, 246},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.engagement_ring_and_hearts, 0, 0, 19, 129, 425, 258},
		{R.drawable.wedding_congratulations, 0, 0, 29, 86, 412, 192},
		{R.drawable.anniversary1, 0, 38, 21, 133, 417, 253},
		{R.drawable.invitation1, 0, 16, 61, 116, 346, 230},
		{R.drawable.congratulations_balloons, 0, 359, 187, 78, 254, 307},
		{R.drawable.beach, 0, 213, 6, 5, 444, 209},
		{R.drawable.halloween_jack_o_lantern, 0, 30, 71, 169, 314, 191},
		{R.drawable.thanksgiving_autumn_leaves, 0, 47, 16, 46, 422, 241},
		{R.drawable.good_luck_horseshoe, 0, 207, 105, 140, 335, 242},
		{R.drawable.birthday_balloons_and_stars, 0, 42, 18, 129, 420, 189},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.missing_you, 0, 220, 25, 61, 411, 317},
		{R.drawable.flower, 0, 48, 20, 18, 395, 351},
		{R.drawable.heart_shape, 0, 187, 64, 103, 336, 139},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.birthday_cupcake, 0, 332, 11, 142, 436, 251},
		{R.drawable.love1, 0, 360, 22, 44, 419, 336},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.candles, 0, 203, 19, 63, 419, 324},
		{0, 0, 43, 33, 76, 394, 302},
		{R.drawable.champagne, 0, 325, 85, 18, 225, 377},
		{R.drawable.palm_tree_frame, R.drawable.palm_tree_frame_mask, 28, 29, 49, 306, 295},
		{R.drawable.vacation_travel, R.drawable.vacation_travel_mask, 49, 197, 38, 234, 347},
		{R.drawable.sun, R.drawable.sun_mask, 44, 156, 124, 155, 147},
		{R.drawable.beach_frame, R.drawable.beach_frame_mask, 360, 83, 53, 271, 319},
		{R.drawable.green, 0, 110, 21, 23, 395, 348},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.thank_you, 0, 77, 12, 8, 376, 383},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.get_well_flowers, 0, 315, 20, 70, 419, 311},
		{R.drawable.get_well_bandaid, 0, 7, 103, 105, 327, 214},
		{R.drawable.pisces, 0, 176, 57, 14, 381, 372},
		{R.drawable.aries, 0, 61, 57, 14, 381, 372},
		{R.drawable.taurus, 0, 45, 57, 14, 381, 372},
		{R.drawable.gemini, 0, 292, 57, 14, 381, 372},
		{R.drawable.cancer, 0, 229, 57, 14, 381, 372},
		{R.drawable.leo, 0, 29, 57, 14, 381, 372},
		{R.drawable.virgo, 0, 314, 57, 14, 381, 372},
		{R.drawable.libra, 0, 158, 57, 14, 381, 372},
		{R.drawable.scorpio, 0, 270, 57, 14, 381, 372},
		{R.drawable.sagittarius, 0, 79, 57, 14, 381, 372},
		{R.drawable.capricorn, 0, 129, 57, 14, 381, 372},
		{R.drawable.aquarius, 0, 198, 57, 14, 381, 372},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.wishing_you_were_here, R.drawable.wishing_you_were_here_mask, 360, 56, 60, 335, 280},
		{R.drawable.heart_frame, R.drawable.heart_frame_mask, 351, 115, 103, 232, 163},
		{R.drawable.im_sorry1, 0, 31, 28, 128, 403, 249},
		{R.drawable.hearts, 0, 352, 92, 77, 236, 210},
		{R.drawable.frame_with_hearts, R.drawable.frame_with_hearts_mask, 353, 89, 76, 241, 212},
		{R.drawable.thank_you_international, 0, 0, 93, 120, 353, 272},
		{0, 0, 16, 117, 193, 227, 134},
		{0, 0, 9, 65, 67, 290, 272},
		{0, 0, 13, 137, 149, 196, 130},
		{0, 0, 108, 93, 138, 248, 196},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.yom_kippur1, 0, 26, 135, 56, 318, 331},
		{R.drawable.yom_kippur2, 0, 19, 185, 10, 267, 393},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 13, 21, 263, 415, 122},
		{R.drawable.happy_16th_birthday, 0, 202, 14, 180, 430, 212},
		{R.drawable._18th_birthday, 0, 312, 62, 167, 380, 222},
		{R.drawable._21st_birthday, 0, 94, 148, 53, 293, 333},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable._25th_birthday, 0, 0, 20, 51, 422, 334},
		{R.drawable._30th_birthday, 0, 328, 19, 121, 424, 266},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable._40th_birthday, 0, 5, 19, 134, 424, 207},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.bacon, 0, 0, 107, 255, 231, 123},
		{0, 0, 0, 107, 255, 231, 123},
		{R.drawable.bacon2, 0, 360, 17, 177, 422, 212},
		{0, 0, 360, 17, 177, 422, 212},
		{R.drawable.unicorn, 0, 204, 16, 65, 426, 255},
		{0, 0, 204, 16, 65, 426, 255},
		{R.drawable.wine, 0, 360, 129, 125, 313, 266},
		{0, 0, 360, 129, 125, 313, 266},
		{0, 0, 360, 17, 98, 421, 196},
		{R.drawable.infinite2, 0, 360, 17, 98, 421, 196},
		{0, 0, 360, 12, 101, 433, 291},
		{R.drawable.lemons2, 0, 360, 12, 101, 433, 291},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.thanksgiving_leaves_canada, 0, 10, 24, 69, 408, 213},
		{R.drawable.canadian_thanksgiving_with_flag, 0, 48, 26, 166, 406, 222},
		{R.drawable.canadian_turkey, 0, 360, 62, 131, 324, 181},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.halloween_ghosts, 0, 15, 24, 157, 412, 226},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.haunted_house, 0, 360, 161, 65, 277, 236},
		{R.drawable.halloween_boo, 0, 360, 70, 125, 327, 209},
		{R.drawable.spooktacular, 0, 360, 125, 189, 228, 204},
		{R.drawable.scary_halloween, 0, 20, 21, 126, 418, 261},
		{R.drawable.killer_halloween, 0, 360, 191, 159, 249, 229},
		{0, 0, 360, 270, 310, 174, 80},
		{0, 0, 30, 71, 169, 314, 191},
		{0, 0, 15, 24, 157, 412, 226},
		{0, 0, 360, 125, 189, 228, 204},
		{0, 0, 20, 21, 126, 418, 261},
		{R.drawable.pumpkin_frame, R.drawable.pumpkin_frame_mask, 27, 62, 146, 337, 194},
		{R.drawable.halloween_spider, 0, 18, 107, 75, 328, 233},
		{R.drawable.bats_and_cat_frame, R.drawable.bats_and_cat_frame_mask, 360, 57, 111, 325, 171},
		{R.drawable.halloween_skeleton, 0, 31, 18, 60, 417, 325},
		{R.drawable.halloween_frame, 0, 30, 75, 136, 191, 169},
		{R.drawable.trick_or_treat, 0, 25, 13, 8, 257, 383},
		{R.drawable.halloween_bats_and_moon, 0, 32, 96, 183, 341, 206},
		{R.drawable.halloween_witch, 0, 50, 162, 172, 275, 220},
		{R.drawable.trick_or_treat_ghost, 0, 22, 145, 91, 235, 295},
		{R.drawable.halloween_cemetery, 0, 33, 15, 63, 427, 113},
		{R.drawable.scary_halloween_spider_web, 0, 37, 71, 125, 350, 178},
		{R.drawable.thanksgiving1, 0, 2, 18, 66, 422, 323},
		{R.drawable.thanksgiving_turkey, 0, 50, 67, 130, 285, 171},
		{R.drawable.thanksgiving_pumpkin, 0, 19, 56, 53, 389, 338},
		{R.drawable.pumpkins_and_leaves, 0, 360, 15, 64, 423, 235},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 0, 5, 5, 450, 400},
		{0, 0, 332, 11, 142, 436, 251},
		{0, 0, 19, 56, 53, 389, 338},
		{0, 0, 198, 12, 4, 434, 385},
		{0, 0, 340, 10, 13, 307, 363},
		{0, 0, 357, 107, 49, 261, 303},
		{R.drawable.thanksgiving_turkey_day, 0, 359, 235, 116, 198, 267},
		{R.drawable.give_thanks, 0, 91, 20, 114, 420, 136},
		{R.drawable.turkey_and_leaves, 0, 0, 21, 63, 314, 319},
		{R.drawable.thanksgiving_leaves, 0, 27, 147, 160, 235, 177},
		{R.drawable.time_to_give_thanks, 0, 360, 229, 112, 215, 280},
		{R.drawable.thanksgiving_frame, R.drawable.thanksgiving_frame_mask, 19, 57, 81, 346, 274},
		{R.drawable.thanksgiving_frame2, R.drawable.thanksgiving_frame2_mask, 360, 68, 69, 323, 273},
		{R.drawable.i_am_thankful, 0, 57, 216, 138, 220, 242},
		{R.drawable.thanksgiving_tree, 0, 10, 232, 123, 157, 224},
		{R.drawable.give_thanks_leaves, 0, 18, 117, 22, 274, 272},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.thanksgiving_leaves2, 0, 38, 1, 1, 456, 405},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.thanksgiving_owl, 0, 23, 51, 179, 356, 199},
		{R.drawable.big_leaf, 0, 33, 122, 27, 220, 185},
		{R.drawable.give_thanks2, 0, 21, 19, 84, 421, 305},
		{R.drawable.acorn, 0, 31, 240, 37, 181, 335},
		{R.drawable.happy_thanksgiving_pilgrim_hat, 0, 35, 35, 133, 387, 239},
		{R.drawable.gobble_gobble, 0, 27, 101, 92, 204, 195},
		{R.drawable.leaves_border, 0, 23, 86, 193, 290, 125},
		{R.drawable.thanksgiving_pumpkin2, 0, 360, 60, 197, 306, 146},
		{R.drawable.thanksgiving_gobble_gobble, 0, 12, 75, 31, 214, 360},
		{R.drawable.thanksgiving_with_bow, 0, 9, 17, 63, 270, 255},
		{R.drawable.thanksgiving_scenery, 0, 360, 221, 100, 223, 195},
		{R.drawable.thanksgiving_big_turkey, 0, 360, 77, 54, 276, 63},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.hanukkah_menorah, 0, 360, 17, 7, 424, 117},
		{R.drawable.hanukkah_dreidels, 0, 250, 14, 83, 427, 177},
		{R.drawable.christmas_tree, 0, 360, 99, 175, 249, 142},
		{R.drawable.a_christmas_wish, 0, 360, 23, 59, 269, 329},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.ornament, 0, 4, 117, 122, 218, 217},
		{R.drawable.seasons_greetings_snow, 0, 212, 23, 97, 411, 284},
		{R.drawable.christmas_snowflakes, 0, 211, 15, 124, 427, 263},
		{R.drawable.christmas_gift, 0, 360, 44, 270, 387, 92},
		{R.drawable.holly_frame, R.drawable.holly_frame_mask, 360, 102, 72, 265, 274},
		{R.drawable.tree_and_ornaments, 0, 360, 35, 11, 211, 379},
		{R.drawable.christmas_tree2, 0, 85, 219, 24, 217, 345},
		{R.drawable.santa, 0, 360, 230, 298, 219, 96},
		{R.drawable._1_advent, 0, 360, 15, 14, 428, 204},
		{R.drawable._2_advent, 0, 360, 17, 14, 427, 191},
		{R.drawable._3_advent, 0, 360, 14, 13, 431, 160},
		{R.drawable._4_advent, 0, 360, 15, 12, 426, 137},
		{R.drawable.christmas_santa_reindeer, 0, 208, 48, 136, 363, 193},
		{R.drawable.merry_christmas, 0, 360, 20, 47, 419, 332},
		{R.drawable.happy_holidays, 0, 352, 63, 53, 374, 299},
		{R.drawable.snowflake_shape, 0, 200, 138, 170, 168, 66},
		{R.drawable.cartoon_tree, 0, 360, 194, 54, 249, 330},
		{R.drawable.tree, 0, 360, 127, 146, 195, 162},
		{R.drawable.snowman, 0, 191, 131, 151, 231, 156},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.fireworks, 0, 298, 23, 139, 210, 248},
		{R.drawable.new_year_gold, 0, 43, 21, 98, 416, 261},
		{R.drawable.orange, 0, 15, 27, 124, 400, 252},
		{R.drawable.christmas_heart, 0, 0, 74, 77, 277, 182},
		{R.drawable.angel, 0, 37, 137, 131, 163, 209},
		{R.drawable.simple_with_snow, 0, 224, 13, 116, 433, 193},
		{R.drawable.red_santa, 0, 0, 51, 17, 385, 365},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.star, 0, 282, 157, 211, 154, 78},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable._2014, 0, 55, 145, 291, 300, 107},
		{R.drawable.balloons, 0, 360, 6, 292, 440, 108},
		{R.drawable.champagne_bottle, 0, 360, 17, 44, 423, 229},
		{R.drawable.golden, 0, 121, 20, 97, 422, 213},
		{R.drawable.champagne_glasses, 0, 360, 50, 129, 345, 185},
		{R.drawable._2014_sparklers, 0, 360, 9, 10, 442, 385},
		{R.drawable.champagne_and_glasses, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 36, 142, 146, 198, 226},
		{R.drawable.cat2, 0, 36, 142, 146, 198, 226},
		{0, 0, 211, 80, 44, 313, 163},
		{0, 0, 360, 68, 68, 297, 286},
		{R.drawable.fish, 0, 204, 121, 140, 186, 115},
		{0, 0, 204, 121, 140, 186, 115},
		{R.drawable.bear, 0, 40, 139, 169, 181, 179},
		{0, 0, 40, 139, 169, 181, 179},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.horse, 0, 0, 21, 38, 415, 316},
		{R.drawable.horse2, 0, 0, 25, 79, 247, 246},
		{R.drawable.horse3, 0, 360, 18, 11, 188, 270},
		{R.drawable.valentines_day, 0, 0, 21, 12, 379, 336},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.roses, 0, 360, 9, 166, 221, 234},
		{R.drawable.two_bears, 0, 360, 56, 49, 354, 150},
		{R.drawable.the_one_i_love, 0, 335, 81, 113, 295, 103},
		{R.drawable.valentines_roses, 0, 351, 30, 220, 408, 160},
		{R.drawable.valentines_cats, 0, 360, 52, 122, 365, 96},
		{R.drawable.i_love_you_bears, 0, 360, 50, 54, 348, 117},
		{R.drawable.glasses, 0, 0, 23, 19, 411, 351},
		{R.drawable.i_love_u, 0, 317, 67, 199, 303, 142},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.fancy_shape, 0, 0, 120, 178, 230, 117},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.shamrock, 0, 140, 75, 93, 280, 156},
		{R.drawable.pint, 0, 360, 15, 87, 428, 154},
		{R.drawable.shamrocks, 0, 114, 23, 50, 412, 326},
		{R.drawable.rainbow_pot_of_gold, 0, 360, 16, 76, 426, 308},
		{R.drawable.shamrocks2, 0, 360, 19, 56, 423, 327},
		{R.drawable.leprechaun_and_shamrocks, 0, 360, 177, 97, 264, 276},
		{R.drawable.kiss_me, 0, 95, 244, 19, 196, 221},
		{R.drawable.i_love_you_shamrock, 0, 93, 101, 99, 243, 227},
		{R.drawable.st_patricks_day_bear, 0, 94, 16, 12, 422, 221},
		{0, 0, 360, 16, 76, 426, 308},
		{0, 0, 360, 177, 97, 264, 276},
		{0, 0, 95, 244, 69, 196, 171},
		{0, 0, 0, 5, 5, 450, 400},
		{R.drawable.best_friend, 0, 76, 77, 167, 310, 132},
		{R.drawable.erin_go_bragh, 0, 99, 12, 10, 432, 182},
		{R.drawable.irish_luck, 0, 84, 47, 72, 368, 258},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.dog, 0, 30, 73, 139, 256, 117},
		{0, 0, 30, 73, 139, 256, 117},
		{0, 0, 360, 39, 122, 368, 235},
		{R.drawable.mothers_day_flowers, 0, 305, 193, 117, 238, 252},
		{R.drawable.mothers_day_heart_frame, 0, 340, 130, 129, 188, 126},
		{R.drawable.mothers_day_flower_frame, 0, 48, 75, 147, 317, 145},
		{R.drawable.the_best_mum, 0, 322, 16, 57, 322, 217},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.mum_heart_frame, R.drawable.mum_heart_frame_mask, 185, 21, 108, 182, 279},
		{R.drawable.butterfly, 0, 28, 91, 172, 277, 151},
		{R.drawable.flowers_at_bottom, 0, 330, 21, 97, 413, 205},
		{R.drawable.red_rose, 0, 0, 114, 88, 215, 106},
		{R.drawable.wonderful_mum, 0, 48, 16, 43, 423, 263},
		{R.drawable.love_frame, R.drawable.love_frame_mask, 8, 82, 77, 291, 258},
		{R.drawable.easter_eggs, 0, 164, 22, 82, 413, 212},
		{R.drawable.easter_eggs_photo, 0, 17, 17, 38, 424, 157},
		{R.drawable.easter_basket, 0, 360, 6, 3, 444, 378},
		{R.drawable.easter_chicks, 0, 38, 18, 129, 423, 248},
		{R.drawable.easter_greetings, 0, 172, 116, 61, 234, 326},
		{R.drawable.easter_wishes, 0, 345, 16, 54, 189, 336},
		{R.drawable.easter_heart, 0, 322, 96, 149, 263, 123},
		{R.drawable.easter_egg_border, 0, 192, 119, 53, 227, 335},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.may_day_flowers, 0, 53, 22, 64, 417, 106},
		{R.drawable.may_day_gear, 0, 38, 83, 126, 280, 174},
		{R.drawable.may_1st_worker_arm, 0, 1, 21, 72, 417, 254},
		{R.drawable.may_day_blue_with_flowers, 0, 172, 15, 76, 426, 207},
		{R.drawable.flowers_top_and_bottom, 0, 19, 21, 161, 415, 125},
		{R.drawable.mom_happy_mothers_day, 0, 303, 16, 205, 426, 160},
		{R.drawable.sunflower_frame, R.drawable.sunflower_frame_mask, 48, 127, 98, 271, 259},
		{R.drawable.fancy_shape2, 0, 1, 69, 146, 315, 144},
		{0, 0, 330, 21, 97, 413, 205},
		{0, 0, 360, 41, 66, 225, 322},
		{0, 0, 19, 21, 161, 415, 125},
		{0, 0, 185, 21, 108, 182, 279},
		{0, 0, 360, 5, 5, 450, 400},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.three_flowers, 0, 357, 15, 88, 428, 146},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.dad_ties, 0, 199, 16, 9, 425, 268},
		{R.drawable.soccer_frame, R.drawable.soccer_frame_mask, 360, 60, 71, 334, 278},
		{R.drawable.father_and_child, 0, 98, 276, 9, 168, 315},
		{R.drawable.king_of_the_grill, 0, 360, 17, 210, 427, 128},
		{R.drawable.cool_dad, 0, 44, 212, 47, 194, 345},
		{R.drawable.always_there_for_me, 0, 45, 16, 60, 426, 318},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.flag, 0, 360, 20, 68, 418, 289},
		{R.drawable.celebrate_america, 0, 360, 22, 57, 411, 290},
		{R.drawable.stars_background, 0, 360, 53, 89, 351, 261},
		{R.drawable._4th_of_july_grunge, 0, 360, 25, 188, 414, 155},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.new_year_in_japan, 0, 26, 10, 10, 430, 150},
		{R.drawable.fly_with_umbrella, 0, 52, 166, 4, 288, 399},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.umbrella_revolution_hk, 0, 54, 26, 205, 404, 185},
		{R.drawable.umbrella_revolution_hk2, 0, 360, 10, 10, 430, 390},
		{R.drawable.umbrella_revolution_hk3, 0, 58, 45, 35, 370, 220},
		{R.drawable.umbrella_revolution_hk4, 0, 54, 61, 46, 290, 270},
		{R.drawable.umbrella_revolution_hk5, 0, 96, 58, 47, 294, 269},
		{R.drawable.umbrella_revolution_hk6, 0, 360, 10, 10, 440, 390},
		{R.drawable.umbrella_revolution_hk7, 0, 360, 10, 10, 440, 390},
		{R.drawable.umbrella_revolution_hk8, 0, 38, 10, 10, 440, 390},
		{R.drawable.umbrella_revolution_hk9, 0, 62, 90, 77, 265, 239},
		{R.drawable.umbrella, 0, 46, 51, 40, 326, 288},
		{R.drawable.umbrella2, 0, 39, 48, 132, 365, 219},
		{R.drawable.umbrella3, 0, 47, 49, 39, 327, 283},
		{R.drawable.umbrella4, 0, 46, 10, 10, 438, 386},
		{R.drawable.all_saints_daqy, 0, 42, 5, 5, 413, 347},
		{R.drawable.all_saints_daqy2, 0, 189, 5, 5, 413, 347},
		{R.drawable.all_saints_daqy3, 0, 15, 5, 5, 413, 347},
		{R.drawable.all_saints_daqy4, 0, 28, 5, 5, 413, 347},
		{R.drawable.guy_fawkes_night1, 0, 250, 5, 5, 413, 347},
		{R.drawable.guy_fawkes_night2, 0, 37, 5, 5, 413, 347},
		{R.drawable.guy_fawkes_night3, 0, 360, 5, 5, 413, 347},
		{R.drawable.guy_fawkes_night4, 0, 45, 5, 5, 413, 347},
		{R.drawable.cross, 0, 0, 56, 107, 345, 107},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable._2015_, 0, 41, 11, 8, 434, 382},
		{R.drawable._2015_2, 0, 301, 17, 8, 425, 205},
		{R.drawable._2015_3, 0, 32, 13, 11, 426, 379},
		{R.drawable._2015_4, 0, 1, 11, 8, 434, 380},
		{R.drawable._2015_5, 0, 1, 49, 20, 362, 362},
		{R.drawable._2015_6, 0, 22, 13, 219, 185, 169},
		{R.drawable._2015_7, 0, 43, 11, 10, 346, 127},
		{R.drawable.sheep_year, 0, 201, 17, 22, 218, 360},
		{R.drawable.sheep_year2, 0, 34, 70, 293, 257, 92},
		{R.drawable.sheep_year3, 0, 23, 14, 142, 427, 249},
		{R.drawable._2015_8, 0, 45, 14, 8, 427, 376},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable._2015_9, 0, 200, 303, 11, 135, 376},
		{R.drawable.lanch, 0, 61, 227, 220, 192, 145},
		{R.drawable.foods1, 0, 29, 34, 8, 401, 386},
		{R.drawable.foods2, 0, 36, 87, 127, 265, 255},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.foods3, 0, 68, 5, 5, 450, 100},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.foods4, 0, 27, 13, 10, 434, 132},
		{R.drawable.day_valenties, 0, 24, 10, 10, 430, 380},
		{R.drawable.day_valenties2, 0, 217, 10, 10, 430, 180},
		{R.drawable.day_valenties3, 0, 327, 10, 10, 430, 180},
		{R.drawable.day_valenties4, 0, 358, 10, 10, 430, 380},
		{R.drawable.day_valenties5, 0, 358, 10, 10, 430, 380},
		{R.drawable.day_valenties6, 0, 6, 14, 140, 400, 245},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 30, 14, 14, 424, 366},
		{0, 0, 219, 14, 14, 424, 366},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.easter_kiss, 0, 42, 141, 7, 300, 150},
		{R.drawable.loveyou, 0, 202, 202, 10, 236, 180},
		{0, 0, 205, 19, 47, 420, 334},
		{0, 0, 314, 66, 92, 332, 157},
		{0, 0, 215, 94, 83, 293, 294},
		{0, 0, 24, 27, 89, 407, 290},
		{0, 0, 58, 11, 14, 418, 364},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 204, 121, 140, 186, 115},
		{0, 0, 42, 18, 129, 420, 189},
		{0, 0, 359, 187, 78, 254, 307},
		{0, 0, 315, 20, 70, 419, 311},
		{0, 0, 207, 105, 140, 335, 242},
		{0, 0, 211, 80, 44, 313, 163},
		{0, 0, 64, 73, 132, 305, 210},
		{0, 0, 0, 29, 86, 412, 192},
		{0, 0, 68, 5, 5, 450, 100},
		{0, 0, 25, 62, 99, 332, 148},
		{0, 0, 44, 117, 140, 226, 193},
		{0, 0, 357, 107, 49, 261, 303},
		{0, 0, 340, 10, 13, 307, 363},
		{0, 0, 32, 103, 56, 258, 288},
		{0, 0, 44, 8, 45, 436, 343},
		{0, 0, 44, 15, 153, 415, 224},
		{0, 0, 360, 20, 69, 420, 281},
		{0, 0, 53, 17, 142, 416, 234},
		{0, 0, 195, 21, 12, 418, 229},
		{R.drawable.st_georges_day1, 0, 350, 18, 13, 424, 371},
		{R.drawable.st_georges_day2, 0, 357, 13, 8, 429, 382},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 357, 13, 8, 429, 382},
		{0, 0, 350, 18, 13, 424, 371},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 303, 16, 205, 426, 160},
		{0, 0, 44, 212, 47, 194, 345},
		{0, 0, 0, 93, 120, 353, 272},
		{0, 0, 325, 85, 18, 225, 377},
		{0, 0, 52, 166, 4, 288, 399},
		{0, 0, 360, 83, 95, 291, 212},
		{0, 0, 8, 82, 77, 291, 258},
		{0, 0, 28, 29, 49, 306, 295},
		{0, 0, 44, 156, 124, 155, 147},
		{0, 0, 33, 66, 65, 324, 274},
		{0, 0, 360, 38, 38, 380, 326},
		{0, 0, 353, 89, 76, 241, 212},
		{0, 0, 43, 33, 76, 394, 302},
		{0, 0, 360, 39, 122, 368, 235},
		{0, 0, 29, 34, 8, 401, 386},
		{0, 0, 229, 57, 14, 381, 372},
		{0, 0, 36, 142, 146, 198, 226},
		{0, 0, 360, 25, 188, 414, 155},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 26, 135, 56, 318, 331},
		{0, 0, 19, 185, 10, 267, 393},
		{0, 0, 77, 49, 94, 378, 257},
		{0, 0, 38, 1, 1, 456, 405},
		{0, 0, 77, 12, 8, 376, 383},
		{0, 0, 219, 14, 14, 424, 366},
		{0, 0, 13, 137, 149, 196, 130},
		{0, 0, 9, 65, 67, 290, 272},
		{0, 0, 16, 117, 193, 227, 134},
		{0, 0, 360, 83, 53, 271, 319},
		{0, 0, 44, 83, 57, 293, 293},
		{0, 0, 351, 115, 103, 232, 163},
		{0, 0, 360, 56, 60, 335, 280},
		{0, 0, 48, 20, 18, 395, 351},
		{0, 0, 110, 21, 23, 395, 348},
		{0, 0, 349, 101, 79, 242, 234},
		{0, 0, 0, 130, 86, 203, 192},
		{0, 0, 220, 25, 61, 411, 317},
		{0, 0, 349, 87, 123, 281, 146},
		{0, 0, 49, 82, 72, 299, 261},
		{0, 0, 16, 61, 116, 346, 230},
		{0, 0, 15, 24, 157, 412, 226},
		{0, 0, 7, 103, 105, 327, 214},
		{0, 0, 61, 227, 220, 192, 145},
		{0, 0, 0, 19, 129, 425, 258},
		{0, 0, 48, 26, 166, 406, 222},
		{0, 0, 360, 62, 131, 324, 181},
		{0, 0, 94, 148, 53, 293, 333},
		{0, 0, 202, 14, 180, 430, 212},
		{0, 0, 29, 57, 14, 381, 372},
		{0, 0, 158, 57, 14, 381, 372},
		{0, 0, 176, 57, 14, 381, 372},
		{0, 0, 38, 21, 133, 417, 253},
		{0, 0, 50, 162, 172, 275, 220},
		{0, 0, 33, 15, 63, 427, 113},
		{0, 0, 31, 18, 60, 417, 325},
		{0, 0, 20, 21, 126, 418, 261},
		{0, 0, 37, 71, 125, 350, 178},
		{0, 0, 360, 125, 189, 228, 204},
		{0, 0, 25, 13, 8, 257, 383},
		{0, 0, 22, 145, 91, 235, 295},
		{0, 0, 15, 24, 157, 412, 226},
		{0, 0, 30, 71, 169, 314, 191},
		{0, 0, 27, 62, 146, 337, 194},
		{R.drawable.miscellaneous1, 0, 0, 20, 160, 420, 225},
		{R.drawable.miscellaneous2, 0, 0, 10, 10, 425, 372},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.holiday1, 0, 188, 10, 10, 425, 372},
		{R.drawable.holiday2, 0, 202, 10, 10, 425, 372},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.thanksgiving2, 0, 33, 10, 10, 425, 372},
		{R.drawable.thanksgiving3, 0, 36, 108, 80, 245, 186},
		{0, 0, 36, 108, 80, 245, 186},
		{0, 0, 27, 101, 92, 204, 195},
		{0, 0, 9, 17, 63, 270, 255},
		{0, 0, 23, 86, 193, 290, 125},
		{0, 0, 360, 221, 100, 223, 195},
		{0, 0, 23, 51, 179, 356, 199},
		{0, 0, 200, 138, 170, 168, 66},
		{0, 0, 0, 74, 77, 277, 182},
		{0, 0, 198, 12, 4, 434, 385},
		{0, 0, 354, 33, 208, 277, 132},
		{0, 0, 355, 18, 111, 430, 238},
		{0, 0, 352, 63, 53, 374, 299},
		{0, 0, 45, 14, 8, 427, 376},
		{0, 0, 200, 303, 11, 135, 376},
		{0, 0, 208, 48, 10, 363, 193},
		{R.drawable._2016_year, 0, 210, 48, 21, 359, 359},
		{R.drawable._2016_year2, 0, 202, 15, 10, 424, 372},
		{R.drawable._2016_year3, 0, 37, 159, 20, 270, 363},
		{R.drawable.santa2, 0, 208, 48, 10, 363, 193},
		{0, 0, 210, 48, 21, 359, 359},
		{0, 0, 360, 9, 10, 442, 385},
		{0, 0, 41, 11, 8, 434, 382},
		{0, 0, 282, 157, 211, 154, 78},
		{0, 0, 183, 13, 234, 428, 154},
		{0, 0, 202, 15, 10, 424, 372},
		{0, 0, 37, 159, 20, 270, 363},
		{0, 0, 32, 13, 11, 426, 379},
		{0, 0, 301, 17, 8, 425, 205},
		{R.drawable.season_greeting, 0, 193, 18, 48, 417, 103},
		{R.drawable._2015_10, 0, 38, 178, 25, 252, 237},
		{R.drawable._2015_11, 0, 37, 14, 10, 425, 377},
		{R.drawable._2015_12, 0, 14, 45, 102, 376, 190},
		{R.drawable._2015_13, 0, 19, 29, 102, 397, 97},
		{0, 0, 19, 29, 102, 397, 97},
		{0, 0, 38, 178, 25, 252, 237},
		{0, 0, 37, 14, 10, 425, 377},
		{0, 0, 14, 45, 102, 376, 190},
		{0, 0, 360, 9, 166, 221, 234},
		{0, 0, 24, 10, 10, 430, 380},
		{0, 0, 217, 10, 10, 430, 180},
		{0, 0, 327, 10, 10, 430, 180},
		{0, 0, 358, 10, 10, 430, 380},
		{0, 0, 358, 10, 10, 430, 380},
		{0, 0, 6, 14, 140, 400, 245},
		{0, 0, 0, 23, 19, 411, 351},
		{0, 0, 317, 67, 199, 303, 142},
		{0, 0, 360, 50, 54, 348, 117},
		{0, 0, 0, 10, 10, 425, 372},
		{0, 0, 0, 20, 160, 420, 225},
		{0, 0, 36, 87, 127, 265, 255},
		{0, 0, 27, 13, 10, 434, 132},
		{0, 0, 202, 10, 10, 425, 372},
		{0, 0, 188, 10, 10, 425, 372},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 15, 167, 87, 187, 170},
		{0, 0, 0, 14, 14, 422, 365},
		{0, 0, 343, 77, 71, 304, 255},
		{0, 0, 291, 68, 67, 323, 220},
		{0, 0, 342, 12, 10, 430, 311},
		{0, 0, 199, 192, 131, 246, 246},
		{0, 0, 199, 65, 38, 334, 331},
		{0, 0, 33, 24, 137, 382, 205},
		{0, 0, 355, 23, 69, 411, 241},
		{0, 0, 352, 92, 77, 236, 210},
		{0, 0, 333, 145, 28, 297, 201},
		{R.drawable.chinese_new_year1, 0, 24, 15, 10, 270, 375},
		{R.drawable.chinese_new_year2, 0, 53, 15, 10, 428, 380},
		{R.drawable.chinese_new_year3, 0, 65, 15, 10, 429, 380},
		{R.drawable.chinese_new_year4, 0, 21, 40, 35, 375, 240},
		{R.drawable.chinese_new_year5, 0, 35, 15, 10, 430, 370},
		{0, 0, 24, 15, 10, 270, 375},
		{0, 0, 53, 15, 10, 428, 380},
		{0, 0, 65, 15, 10, 429, 380},
		{0, 0, 21, 40, 35, 375, 240},
		{0, 0, 35, 15, 10, 430, 370},
		{R.drawable.saru, 0, 0, 10, 8, 433, 222},
		{R.drawable.saru2, 0, 20, 14, 8, 178, 377},
		{0, 0, 0, 10, 8, 433, 222},
		{0, 0, 20, 14, 8, 178, 377},
		{R.drawable.valentine2016, 0, 12, 13, 13, 248, 375},
		{R.drawable.valentine2, 0, 188, 13, 13, 422, 365},
		{R.drawable.valentine3, 0, 25, 13, 13, 428, 253},
		{R.drawable.valentine4, 0, 201, 13, 13, 428, 377},
		{R.drawable.valentine5, 0, 23, 13, 13, 428, 380},
		{0, 0, 12, 13, 13, 248, 375},
		{0, 0, 188, 13, 13, 422, 365},
		{0, 0, 25, 13, 13, 428, 253},
		{0, 0, 201, 13, 13, 428, 377},
		{0, 0, 23, 13, 13, 428, 380},
		{0, 0, 105, 96, 178, 285, 139},
		{0, 0, 205, 130, 107, 221, 24},
		{0, 0, 164, 22, 82, 413, 212},
		{0, 0, 17, 17, 38, 424, 157},
		{0, 0, 38, 18, 129, 423, 248},
		{0, 0, 192, 119, 53, 227, 335},
		{0, 0, 202, 202, 10, 236, 180},
		{0, 0, 42, 141, 7, 300, 150},
		{0, 0, 311, 23, 94, 413, 290},
		{0, 0, 313, 118, 165, 312, 200},
		{0, 0, 52, 84, 110, 277, 202},
		{0, 0, 207, 192, 93, 222, 218},
		{0, 0, 119, 59, 73, 338, 191},
		{0, 0, 213, 59, 73, 338, 191},
		{0, 0, 295, 59, 73, 338, 191},
		{0, 0, 330, 37, 23, 381, 269},
		{0, 0, 18, 37, 23, 381, 269},
		{0, 0, 271, 37, 23, 381, 269},
		{R.drawable.love_summer, 0, 201, 11, 8, 433, 325},
		{R.drawable.love_summer2, 0, 182, 173, 88, 268, 302},
		{R.drawable.love_summer3, 0, 106, 14, 13, 428, 254},
		{R.drawable.love_summer4, 0, 125, 14, 7, 428, 245},
		{R.drawable.love_summer5, 0, 149, 14, 155, 428, 230},
		{R.drawable.love_summer6, 0, 74, 13, 8, 428, 379},
		{R.drawable.love_summer7, 0, 23, 14, 10, 248, 342},
		{R.drawable.love_summer8, 0, 123, 14, 10, 427, 377},
		{R.drawable.love_summer9, 0, 131, 14, 8, 427, 377},
		{R.drawable.love_summer10, 0, 131, 22, 190, 411, 191},
		{R.drawable.love_summer11, 0, 178, 34, 31, 387, 335},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 201, 11, 8, 433, 325},
		{0, 0, 182, 173, 88, 268, 302},
		{0, 0, 106, 14, 13, 428, 254},
		{0, 0, 149, 14, 155, 428, 230},
		{0, 0, 74, 13, 8, 428, 379},
		{0, 0, 23, 14, 10, 248, 342},
		{0, 0, 123, 14, 10, 427, 377},
		{0, 0, 131, 14, 8, 427, 377},
		{0, 0, 131, 22, 190, 411, 191},
		{0, 0, 178, 34, 31, 387, 335},
		{0, 0, 125, 14, 7, 428, 245},
		{R.drawable.beer, 0, 24, 16, 13, 425, 371},
		{R.drawable.beer2, 0, 31, 13, 10, 208, 375},
		{R.drawable.beer3, 0, 68, 16, 11, 425, 375},
		{R.drawable.beer4, 0, 36, 16, 11, 425, 375},
		{R.drawable.beer5, 0, 42, 14, 10, 428, 215},
		{R.drawable.drinks1, 0, 51, 17, 74, 425, 256},
		{R.drawable.drinks2, 0, 340, 16, 8, 426, 375},
		{R.drawable.drinks3, 0, 155, 14, 11, 430, 368},
		{R.drawable.drinks4, 0, 69, 16, 10, 420, 374},
		{R.drawable.drinks5, 0, 206, 17, 14, 295, 375},
		{R.drawable.drinks6, 0, 20, 92, 10, 349, 375},
		{R.drawable.drinks7, 0, 32, 164, 10, 278, 377},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 24, 16, 13, 425, 371},
		{0, 0, 31, 13, 10, 208, 375},
		{0, 0, 68, 16, 11, 425, 375},
		{0, 0, 36, 16, 11, 425, 375},
		{0, 0, 42, 14, 10, 428, 215},
		{0, 0, 51, 17, 74, 425, 256},
		{0, 0, 340, 16, 8, 426, 375},
		{0, 0, 155, 14, 11, 430, 368},
		{0, 0, 69, 16, 10, 420, 374},
		{0, 0, 206, 17, 14, 295, 375},
		{0, 0, 20, 92, 10, 349, 375},
		{0, 0, 32, 164, 10, 278, 377},
		{R.drawable.solstice, 0, 218, 16, 10, 423, 377},
		{R.drawable.solstice2, 0, 214, 13, 8, 428, 256},
		{R.drawable.holidays, 0, 43, 19, 8, 422, 377},
		{R.drawable.holidays2, 0, 148, 13, 8, 431, 371},
		{R.drawable.holidays3, 0, 42, 58, 100, 309, 233},
		{R.drawable.holidays4, 0, 202, 14, 8, 425, 376},
		{R.drawable.holidays5, 0, 180, 10, 7, 435, 381},
		{R.drawable.holidays6, 0, 38, 11, 7, 431, 380},
		{R.drawable.holidays7, 0, 60, 71, 136, 310, 168},
		{R.drawable.holidays8, 0, 38, 14, 7, 427, 380},
		{R.drawable.holidays9, 0, 58, 188, 47, 208, 257},
		{0, 0, 202, 14, 8, 425, 376},
		{0, 0, 180, 10, 7, 435, 381},
		{0, 0, 38, 11, 7, 431, 380},
		{0, 0, 38, 14, 7, 427, 380},
		{0, 0, 148, 13, 8, 431, 371},
		{0, 0, 58, 188, 47, 208, 257},
		{0, 0, 60, 71, 136, 310, 168},
		{0, 0, 43, 19, 8, 422, 377},
		{0, 0, 42, 58, 100, 309, 233},
		{0, 0, 214, 13, 8, 428, 256},
		{0, 0, 218, 16, 10, 423, 377},
		{R.drawable.flag2, 0, 36, 0, 0, 458, 407},
		{R.drawable.flag3, 0, 227, 0, 0, 458, 407},
		{R.drawable.flag4, 0, 7, 0, 0, 458, 407},
		{R.drawable.flag5, 0, 265, 0, 0, 458, 407},
		{R.drawable.flag6, 0, 37, 0, 0, 458, 407},
		{R.drawable.flag7, 0, 159, 0, 0, 458, 407},
		{R.drawable.flag8, 0, 31, 0, 0, 458, 407},
		{R.drawable.flag9, 0, 148, 0, 0, 458, 407},
		{R.drawable.flag10, 0, 214, 0, 0, 458, 407},
		{R.drawable.flag11, 0, 196, 0, 0, 458, 407},
		{R.drawable.flag12, 0, 26, 0, 0, 458, 407},
		{R.drawable.flag13, 0, 5, 0, 0, 458, 407},
		{R.drawable.flag14, 0, 313, 0, 0, 458, 407},
		{R.drawable.flag15, 0, 353, 0, 0, 458, 407},
		{R.drawable.flag16, 0, 76, 0, 0, 458, 407},
		{R.drawable.flag17, 0, 215, 0, 0, 458, 407},
		{R.drawable.flag18, 0, 318, 0, 0, 458, 407},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 7, 0, 0, 458, 407},
		{0, 0, 265, 0, 0, 458, 407},
		{0, 0, 37, 0, 0, 458, 407},
		{0, 0, 159, 0, 0, 458, 407},
		{0, 0, 31, 0, 0, 458, 407},
		{0, 0, 148, 0, 0, 458, 407},
		{0, 0, 214, 0, 0, 458, 407},
		{0, 0, 196, 0, 0, 458, 407},
		{0, 0, 227, 0, 0, 458, 407},
		{0, 0, 5, 0, 0, 458, 407},
		{0, 0, 313, 0, 0, 458, 407},
		{0, 0, 353, 0, 0, 458, 407},
		{0, 0, 76, 0, 0, 458, 407},
		{0, 0, 215, 0, 0, 458, 407},
		{0, 0, 36, 0, 0, 458, 407},
		{0, 0, 318, 0, 0, 458, 407},
		{0, 0, 26, 0, 0, 458, 407},
		{R.drawable.loveletter, 0, 35, 16, 7, 425, 377},
		{R.drawable.loveletter2, 0, 37, 61, 101, 300, 122},
		{R.drawable.loveletter3, 0, 75, 11, 8, 430, 380},
		{0, 0, 33, 66, 65, 324, 274},
		{0, 0, 360, 29, 24, 407, 358},
		{0, 0, 360, 83, 95, 291, 212},
		{0, 0, 31, 91, 83, 275, 237},
		{0, 0, 360, 83, 53, 271, 319},
		{0, 0, 8, 82, 77, 291, 258},
		{0, 0, 360, 38, 38, 380, 326},
		{0, 0, 28, 29, 49, 306, 295},
		{0, 0, 44, 156, 124, 155, 147},
		{0, 0, 49, 197, 38, 234, 347},
		{0, 0, 353, 89, 76, 241, 212},
		{0, 0, 351, 115, 103, 232, 163},
		{0, 0, 0, 16, 11, 425, 208},
		{R.drawable.pet2, 0, 0, 16, 11, 425, 208},
		{R.drawable.money, 0, 160, 13, 7, 429, 381},
		{R.drawable.money2, 0, 160, 13, 7, 429, 381},
		{R.drawable.money3, 0, 160, 13, 7, 429, 381},
		{R.drawable.money4, 0, 160, 13, 7, 429, 381},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.pic_frame, R.drawable.pic_frame_mask, 235, 11, 7, 431, 381},
		{R.drawable.pic_frame2, R.drawable.pic_frame2_mask, 188, 11, 7, 431, 381},
		{R.drawable.muscle, R.drawable.muscle_mask, 17, 14, 5, 428, 383},
		{R.drawable.christmas2016, 0, 357, 179, 23, 254, 353},
		{R.drawable.christmas6, 0, 158, 13, 9, 270, 379},
		{R.drawable.christmas7, 0, 43, 14, 8, 428, 380},
		{R.drawable.christmas8, 0, 43, 13, 275, 428, 113},
		{R.drawable.christmas9, 0, 8, 172, 14, 261, 148},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.rooster, 0, 24, 17, 10, 422, 378},
		{R.drawable.newyear, 0, 48, 14, 7, 425, 378},
		{R.drawable.newyear2, 0, 48, 14, 7, 425, 378},
		{R.drawable.newyear3, 0, 38, 14, 7, 425, 378},
		{R.drawable.newyear4, 0, 38, 14, 7, 425, 378},
		{R.drawable.tori, 0, 41, 14, 10, 427, 377},
		{R.drawable.tori2, 0, 12, 17, 7, 422, 380},
		{R.drawable.tori3, 0, 36, 17, 11, 425, 377},
		{R.drawable.tori4, 0, 24, 17, 10, 422, 378},
		{R.drawable.tori5, 0, 24, 17, 10, 422, 378},
		{R.drawable.tori6, 0, 20, 11, 213, 433, 177},
		{R.drawable.tori7, 0, 24, 17, 10, 422, 378},
		{R.drawable.tori8, 0, 5, 13, 7, 429, 381},
		{R.drawable.tori9, 0, 27, 11, 8, 433, 379},
		{R.drawable.valenties_2017_, 0, 353, 55, 49, 347, 300},
		{R.drawable.valenties_2017_2, 0, 355, 20, 11, 419, 371},
		{R.drawable.valenties_2017_3, 0, 2, 20, 11, 419, 371},
		{R.drawable.valenties_2017_4, 0, 11, 11, 184, 431, 203},
		{R.drawable.st_patrick_2017, 0, 111, 13, 8, 429, 382},
		{R.drawable.st_patrick_2, 0, 79, 13, 8, 429, 382},
		{R.drawable.st_patrick_3, 0, 98, 13, 8, 429, 382},
		{R.drawable.st_patrick_4, 0, 78, 13, 8, 429, 382},
		{R.drawable.st_patrick_5, 0, 60, 16, 8, 428, 272},
		{R.drawable.easter_2017, 0, 174, 115, 65, 209, 244},
		{R.drawable.easter_2, 0, 249, 113, 35, 229, 328},
		{R.drawable.easter_3, 0, 176, 14, 212, 428, 172},
		{R.drawable.easter_4, 0, 35, 16, 11, 423, 376},
		{R.drawable.easter_5, 0, 22, 194, 92, 244, 125},
		{R.drawable.easter_6, 0, 100, 16, 8, 425, 382},
		{R.drawable.st_patrick_6, 0, 81, 14, 8, 428, 382},
		{R.drawable.st_patrick_7, 0, 97, 13, 152, 431, 110},
		{R.drawable.mothers_day, 0, 28, 91, 172, 277, 151},
		{R.drawable.mothers_day2, 0, 1, 69, 146, 315, 144},
		{R.drawable.mothers_day3, 0, 303, 16, 205, 426, 160},
		{R.drawable.mothers_day4, R.drawable.mothers_day4_mask, 48, 75, 147, 317, 145},
		{R.drawable.mothers_day5, 0, 340, 130, 129, 188, 126},
		{R.drawable.mothers_day6, 0, 215, 14, 130, 435, 262},
		{R.drawable.mothers_day7, 0, 62, 39, 122, 268, 235},
		{R.drawable.mothers_day8, 0, 286, 143, 94, 244, 150},
		{R.drawable.mothers_day9, 0, 28, 128, 132, 204, 178},
		{R.drawable.mothers_day10, R.drawable.mothers_day10_mask, 185, 21, 108, 182, 279},
		{R.drawable.mothers_day11, 0, 0, 114, 88, 215, 106},
		{R.drawable.mothers_day12, R.drawable.mothers_day12_mask, 48, 127, 98, 271, 259},
		{R.drawable.mothers_day13, 0, 322, 16, 57, 322, 217},
		{R.drawable.mothers_day14, 0, 357, 15, 88, 428, 146},
		{R.drawable.mothers_day15, 0, 48, 16, 43, 423, 263},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.mothers_day_2017, 0, 202, 13, 8, 434, 380},
		{R.drawable.mothers_day_2, 0, 58, 221, 10, 220, 378},
		{R.drawable.mothers_day_3, 0, 82, 13, 7, 428, 380},
		{R.drawable.mothers_day_4, 0, 55, 13, 7, 428, 380},
		{R.drawable.mothers_day_5, 0, 24, 11, 168, 433, 220},
		{R.drawable.loveletter4, 0, 0, 76, 71, 309, 129},
		{R.drawable.loveletter5, 0, 0, 20, 205, 416, 184},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable._4th_of_july, 0, 225, 29, 25, 394, 344},
		{R.drawable._4th_of_july2, 0, 291, 11, 10, 430, 378},
		{R.drawable._4th_of_july3, 0, 212, 11, 5, 433, 383},
		{R.drawable._4th_of_july4, 0, 335, 56, 139, 386, 254},
		{R.drawable._4th_of_july5, 0, 11, 11, 58, 308, 281},
		{R.drawable._4th_of_july6, 0, 111, 8, 7, 437, 383},
		{R.drawable._2018_inu, 0, 2, 16, 10, 427, 376},
		{R.drawable._2018_inu2, 0, 236, 12, 8, 429, 380},
		{R.drawable._2018_inu3, 0, 7, 16, 9, 426, 377},
		{R.drawable._2018_inu4, 0, 32, 14, 7, 429, 380},
		{R.drawable._2018_inu5, 0, 38, 14, 7, 430, 382}
	};
	/**
	 * Taken from the row count of templates when the class is initialised. It counts every row,
	 * including those whose first entry is 0, so it changes whenever a row is added or removed.
	 */
	public static final int numOfSheetTypes = templates.length;

	/**
	 * Width and height of the master coordinate system. Stroke widths, line coordinates, font
	 * sizes, the writable area and photo centres are handled at this size and multiplied by canvas
	 * width / masterSize[0]; a 229-pixel-wide canvas halves them and a 916-pixel one doubles them.
	 * generateWallpaper also sizes its grid cells as multiples of 458 × 407.
	 */
	static final int[] masterSize = {458, 407};
	
	/**
	 * Font asset paths indexed by a note's font type. Entry 0 is null, so renderTextOnIt keeps the
	 * TextPaint's default typeface. Font types at or beyond the array length are loaded from the
	 * note's own font file path instead. The four font tables hold 16 entries each and stay
	 * parallel, because one index selects the asset, the name and both spacing values.
	 */
	static final String[] typeFace = {null,							// default
										 "fonts/segoepr.ttf",
										 "fonts/lcallig.ttf",
										 "fonts/erasmd.ttf",
										 "fonts/black_jack.ttf",
										 "fonts/Caudex-Regular.ttf",
										 "fonts/Coda-Heavy.ttf",
										 "fonts/DEVROYE_.ttf",
										 "fonts/Michroma.ttf",
										 "fonts/SF_Burlington_Script.ttf",
										 "fonts/umbrage2.ttf",
										 "fonts/20db.otf",
										 "fonts/AMERIKA_.ttf",
										 "fonts/Capture_it.ttf",
										 "fonts/Days.otf",
										 "fonts/Impact.ttf"
											};

	/**
	 * Names in the same order as typeFace. renderTextOnIt checks whether the selected name starts
	 * with "Impact" to give that font a black shadow of radius 8, so renaming that entry drops the
	 * shadow.
	 */
	static final String[] fontName = {"system default",
										  "Segoe Print",
										  "Lucida Calligraphy",
										  "Eras Medium",
										  "BlackJack",
										  "Caudex",
										  "Coda",
										  "Devroye",
										  "Michroma",
										  "SF Burlington Script",
										  "Umbrage",
										  "20db",
										  "Amerika",
										  "Capture it",
										  "Days",
										  "Impact"
										  };

	/**
	 * Line-spacing multiplier per font type, passed to the StaticLayout in renderTextOnIt. Font
	 * types outside the table, including custom fonts loaded from a file, use 1. For example, the
	 * font at index 6 gets lines packed to 0.64 of their normal height.
	 */
	static final float[] lineSpaceMult = {
			0.95f, 0.7f, 0.96f, 0.96f, 0.9f, 0.88f, 0.64f, 0.96f, 
			0.74f, 1.15f, 0.78f, 0.86f, 0.92f, 0.8f, 0.84f, 0.82f};
	/**
	 * This is not StaticLayout's extra spacing, which renderTextOnIt fixes at 0, but an upward
	 * shift of the whole text block: the top y is reduced by lineSpaceAdd * fontSize / 30 in
	 * integer arithmetic. Index 8 with a scaled font size of 45 moves the text up by 17 * 45 / 30
	 * = 765 / 30, truncated to 25 pixels.
	 */
	static final int[] lineSpaceAdd = {6, 11, 1, 5, 2, 6, 9, 3, 
										17, 6, 5, 6, 4, 4, 6, 12};
	
	/**
	 * A group of line segments drawn with one colour and one stroke width. Its serialized form is
	 * defined only by the writeObject and readObject below, so changing what they write or read
	 * changes the stream format of every stored drawing.
	 */
	public static class DrawingPath implements Serializable {
		/**
		 * Fixed at 0 so that serialized streams keep matching this class; a different value makes
		 * Java serialization reject existing data with InvalidClassException.
		 */
		private static final long serialVersionUID = 0L;
		/**
		 * Segments in drawing order. drawPaths treats their coordinates as master-size values and
		 * rescales them in place.
		 */
		public ArrayList<Line> lines;
		/**
		 * ARGB colour. readObject uses the alpha byte of the stored int to tell an old-format
		 * stream from a new one.
		 */
		int paintColor;
		/**
		 * Stroke width at master size; drawPaths multiplies it by canvas width / 458 whenever it
		 * scales.
		 */
		float paintStrokeWidth;
		
		/**
		 * Defaults match getDefaultPaint: opaque black, width 8. Deserialization does not run this
		 * constructor, so readObject must set both paint fields itself.
		 */
		public DrawingPath() {
			lines = new ArrayList<Line>();
			paintColor = Color.BLACK;
			paintStrokeWidth = 8f;
		}
		
		/**
		 * Writes the list, then the marker 1, then the colour and the width. The marker's alpha
		 * byte is 0, so it can never pass readObject's opaque-colour test and always selects the
		 * newer branch there.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeObject(lines);
			// write a flag that indicates paint changes follow...
			out.writeInt(1);
			// Colour and width follow the marker in exactly the order readObject reads them back:
			// an int, then a float.
			out.writeInt(paintColor);
			out.writeFloat(paintStrokeWidth);
		}
		
		/**
		 * Accepts two layouts. An old stream holds the list followed by one opaque colour. A new
		 * stream holds the list, the marker 1, the colour and the width.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			// The cast is unchecked, so a list holding other element types fails only later, when
			// drawPaths reads its elements as Line.
			lines = (ArrayList<Line>) in.readObject();
			// older files store only an opaque paint color here, newer ones the flag 1
			// followed by the color and the stroke width
			int colorOrFlag = in.readInt();
			// True only when the top byte is 0xff, that is, for an opaque colour such as
			// Color.BLACK (0xff000000). The marker 1 (0x00000001) fails this test and is handled
			// next. An old stream that stored a translucent colour matches neither branch.
			if ((colorOrFlag & 0xff000000) == 0xff000000) {
				// that's just the information about the current paintColor ...
				paintColor = colorOrFlag;
				// The old layout carries no width, so the constructor's default of 8 is applied
				// here by hand.
				paintStrokeWidth = 8f;
			}
			else if (colorOrFlag == 1) {
				// the flag indicates paint changes follow...
				paintColor = in.readInt();
				// The width is read as a float, mirroring writeFloat in writeObject.
				paintStrokeWidth = in.readFloat();
			}
			else {
				// Only the int has been consumed at this point. Because the constructor did not
				// run, paintColor and paintStrokeWidth stay at their field defaults of 0.
				Log.d(TAG, "severe error in DrawingPath.readObject()");
			}
		}
	}
	

	/**
	 * A single segment from (x0, y0) to (x1, y1), serialized as exactly four floats.
	 */
	public static class Line implements Serializable {
		private static final long serialVersionUID = 0L;
		public Line(float x0, float y0, float x1, float y1) {
			this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
		}
		/**
		 * These fields are public and mutable. drawPaths overwrites them when it rescales, so
		 * after drawing on a canvas of another width the objects hold the scaled values.
		 */
		public float x0, y0, x1, y1;
		
		/**
		 * Writes four floats, 16 bytes of custom data per segment, in the order x0, y0, x1, y1.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeFloat(x0);
			out.writeFloat(y0);
			out.writeFloat(x1);
			out.writeFloat(y1);
		}
		
		/**
		 * Reads the fields back in the order writeObject wrote them; swapping any two reads would
		 * transpose the points of every stored drawing.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			x0 = in.readFloat();
			y0 = in.readFloat();
			x1 = in.readFloat();
			y1 = in.readFloat();
		}
	}

	/**
	 * Draws each path's segments with a fresh default paint. When bUseAntiAlias is set and the
	 * canvas width differs from 458, the stroke width and all four coordinates are multiplied by
	 * canvas width / 458; without that flag nothing is scaled. A nonzero dayCount fades each
	 * path's colour through getAgedColor.
	 */
	public static void drawPaths(Canvas canvas, ArrayList<DrawingPath> paths, float dayCount, boolean bUseAntiAlias) {
		Paint paint;
		for(DrawingPath path: paths) {
			// A new paint per path, so one path's width and colour never carry over to the next.
			paint = getDefaultPaint();
			float strokeWidth = path.paintStrokeWidth;
			// On a 916-pixel-wide canvas the width 8 doubles to 16; on a 229-pixel canvas it
			// halves to 4.
			if(canvas.getWidth() != DrawingHelpers.masterSize[0] && bUseAntiAlias)
				strokeWidth *= (float)canvas.getWidth() / DrawingHelpers.masterSize[0];
			paint.setStrokeWidth(strokeWidth);
			// Anti-aliasing is switched on only together with scaling. Callers passing false get
			// strokes that are neither scaled nor anti-aliased.
			if(bUseAntiAlias) 
				paint.setAntiAlias(true);
			// A dayCount of exactly zero uses the stored colour unchanged; any other value, even a
			// fraction of a day, ages it.
			if(dayCount != 0.0f)
				paint.setColor(getAgedColor(path.paintColor, dayCount));
			else
				paint.setColor(path.paintColor);
			for(Line line : path.lines) {
				// Both axes use the width ratio, so the scale stays uniform. The scaled values are
				// written back into the Line objects.
				if(canvas.getWidth() != DrawingHelpers.masterSize[0] && bUseAntiAlias) {
					line.x0 *= (float)canvas.getWidth() / DrawingHelpers.masterSize[0];
					line.x1 *= (float)canvas.getWidth() / DrawingHelpers.masterSize[0];
					line.y0 *= (float)canvas.getWidth() / DrawingHelpers.masterSize[0];
					line.y1 *= (float)canvas.getWidth() / DrawingHelpers.masterSize[0];
				}
				// Segment length after any scaling; it only decides between a point and a line.
				float distance = (float) Math.sqrt(
						(line.x0 - line.x1) * (line.x0 - line.x1) 
						+ (line.y0 - line.y1) * (line.y0 - line.y1)); 
				// Segments shorter than one pixel are drawn as points. With the round cap from
				// getDefaultPaint, a point is a dot whose diameter equals the stroke width.
				if(distance < 1.0f) {
					canvas.drawPoint(line.x0, line.y0, paint);
				}
				else {
					canvas.drawLine(line.x0, line.y0, line.x1, line.y1, paint);
				}
			}
		}		
	}

	/**
	 * Fades a colour with age. Each day removes 1.43 % of the given alpha and moves each colour
	 * channel 3.57 % of its distance towards 255. For opaque black after 7 days, alpha is 255 *
	 * 0.8999 = 229 and red is 255 − 255 * 0.7501 = 63, giving 0xe53f3f3f. Colour channels reach
	 * white near day 28 and alpha reaches 0 near day 70. Past those points the values leave
	 * 0..255, and the shifts below combine them without masking.
	 */
	public static int getAgedColor(int color, float dayCount) {
		// The mask after the signed shift drops the sign bits that an opaque colour, a negative
		// int, carries.
		int alpha = (color >> 24) & 0xff;
		int red = (color >> 16) & 0xff; 
		int green = (color >> 8) & 0xff; 
		int blue = color & 0xff;
		// fade towards transparent white with the age in days
		alpha = (int) (alpha * (100.0 - 1.43 * dayCount) / 100.0); 
		// (255 − red) is the distance to white; multiplying it by the remaining percentage and
		// subtracting from 255 moves the channel towards white.
		red = (int) (255.0 - (255 - red) * (100.0 - 3.57 * dayCount) / 100.0); 
		green = (int) (255.0 - (255 - green) * (100.0 - 3.57 * dayCount) / 100.0); 
		blue = (int) (255.0 - (255 - blue) * (100.0 - 3.57 * dayCount) / 100.0);
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Base paint for strokes: stroke style, round joins and caps, width 8, black, matching
	 * DrawingPath's defaults. drawPaths overrides the width and colour per path and relies on the
	 * round cap to turn points into dots.
	 */
	public static Paint getDefaultPaint() {
		Paint result = new Paint();
		result.setDither(true);
		result.setColor(Color.BLACK);
		result.setStyle(Paint.Style.STROKE);
		result.setStrokeWidth(8f);
		result.setStrokeJoin(Paint.Join.ROUND);
		result.setStrokeCap(Paint.Cap.ROUND);
		return result;
	}
	
	/**
	 * Replaces the system wallpaper with either one note (any wallpaperId other than −1) or a grid
	 * of up to wallpaperTiles notes (wallpaperId −1), drawn at wallpaperAlpha onto a transparent
	 * bitmap. It then stores the pixel at (299, 299) of the wallpaper the system reports back as
	 * ourWallPaperPix, which checkWallpaperCompetence compares later. Every failure is caught and
	 * logged; because clear() runs first, a failure leaves the wallpaper cleared.
	 */
	@SuppressLint({"ServiceCast", "NewApi"})
	public static void generateWallpaper(Context context, long wallpaperId, int wallpaperAlpha, int wallpaperTiles) {
		try {
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
			// Clearing first means that turning the feature off (tiles below 1) still removes the
			// wallpaper. It also means getDrawable below describes the wallpaper left after
			// clearing, whose size becomes the target size.
			wallpaperManager.clear();
			if(wallpaperTiles < 1)
				return; // the wallpaper is off, we just have cleared it
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			int width, height;
			// Display.getSize exists from API 13 on; older versions fall back to the deprecated
			// width and height getters.
			if (Build.VERSION.SDK_INT >= 13) {
				Point size = new Point();
				wm.getDefaultDisplay().getSize(size);
				width = size.x;
				height = size.y;
			}
			else {
				width = wm.getDefaultDisplay().getWidth();
				height = wm.getDefaultDisplay().getHeight();
			}
			// The minimum size of the current wallpaper drawable sets the bitmap size, which can
			// differ from the screen size. The grid is scaled to the screen but centred within
			// this area.
			Drawable currentWallpaperDrawable = wallpaperManager.getDrawable();
			int wpWidth = currentWallpaperDrawable.getMinimumWidth();
			int wpHeight = currentWallpaperDrawable.getMinimumHeight();
			// with the Samsung TouchWiz launcher the screen size is suggested and used as wallpaper size
			if(DetectHomeScreen.hasThatHome("com.sec.android.app.twlauncher")) {
				wallpaperManager.suggestDesiredDimensions(width, height);
				wpWidth = width;
				wpHeight = height;
			}
			// ARGB_8888 bitmaps start fully transparent, so any area no tile covers stays
			// transparent in the wallpaper.
			Bitmap wallpaperBackground = Bitmap.createBitmap(wpWidth, wpHeight, Bitmap.Config.ARGB_8888);
			wallpaperBackground.setDensity(240);
			Canvas wallpaperCanvas = new Canvas(wallpaperBackground);
			Matrix backgroundMatrix = new Matrix();
			// Filtering smooths the scaled note bitmaps, and setAlpha applies wallpaperAlpha
			// (0..255) to every bitmap drawn with this paint.
			Paint backgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			backgroundPaint.setAlpha(wallpaperAlpha);

			// Only the all-notes branch opens the adapter. The single-note branch uses it just to
			// resolve a file path.
			DataAdapter dataAdapter = new DataAdapter();
			if(wallpaperId == -1) { // all notes
				// In portrait only, 60 pixels are taken off the height before the grid is
				// computed.
				if(height  > width)  // only relevant for a portrait but not for landscape orientation: subtract status bar height
					height -= 60;
				// Estimates the column count so that tiles of the master aspect ratio fill the
				// screen: cols = sqrt(tiles / ((height / 407) / (width / 458))). For a 1080 × 1860
				// area and 6 tiles the ratio is 4.570 / 2.358 = 1.938, and sqrt(6 / 1.938) = 1.76,
				// which truncates to 1 column.
				int desiredCols = (int) Math.sqrt(wallpaperTiles / (((float)height / DrawingHelpers.masterSize[1]) / ((float)width / DrawingHelpers.masterSize[0])));
				// A wide screen with few tiles can truncate the estimate to 0, so at least one
				// column is kept.
				if(desiredCols < 1) desiredCols = 1;
				// Ceiling division gives the rows needed to hold every tile: 6 tiles in 1 column
				// need 6 rows.
				int desiredRows = (wallpaperTiles + desiredCols - 1) / desiredCols;
				// alternatively:
				int desiredCols2 = desiredCols + 1;
				// A grid with one more column is tried as well, with its own row count; 2 columns
				// hold 6 tiles in 3 rows.
				int desiredRows2 = (wallpaperTiles + desiredCols2 - 1) / desiredCols2;
				
				// Largest scale at which the grid fits both the screen width and height. For the
				// example this is min(2.358 / 1, 4.570 / 6) = 0.762.
				float scale = Math.min((float)width / DrawingHelpers.masterSize[0] / desiredCols, (float)height / DrawingHelpers.masterSize[1] / desiredRows);
				float scale2 = Math.min((float)width / DrawingHelpers.masterSize[0] / desiredCols2, (float)height / DrawingHelpers.masterSize[1] / desiredRows2);
				// The truncated estimate can give too few columns, so the wider grid wins when its
				// tiles can be larger. min(2.358 / 2, 4.570 / 3) = 1.179 beats 0.762, so the
				// example ends with 2 columns, 3 rows and scale 1.179.
				if(scale2 > scale) {
					scale = scale2;
					desiredRows = desiredRows2;
					desiredCols = desiredCols2;
				}
				// Centres the grid in the wallpaper bitmap. With a 1080-pixel-wide wallpaper, 2 ×
				// 458 × 1.179 ≈ 1080 leaves no horizontal margin.
				backgroundMatrix.setScale(scale, scale);
				backgroundMatrix.postTranslate((wpWidth - desiredCols * DrawingHelpers.masterSize[0] * scale) / 2f, 
						(wpHeight - desiredRows * DrawingHelpers.masterSize[1] * scale) / 2f);
				
				Bitmap bitmap;
				int index;
				
				dataAdapter.open(true);
				// Each cursor row supplies one note id whose saved result file becomes a tile.
				Cursor notes = dataAdapter.fetchAllLoveNotesSorted();
				// Notes are taken from the start of the sorted cursor, the newest first. The loop
				// stops early when fewer notes exist than tiles.
				notes.moveToFirst();
				// One tile per iteration, at most wallpaperTiles. The matrix carries the position
				// from one tile to the next.
				for(index = 0; index < wallpaperTiles; index++) {
					// The tile is the note's saved result file, decoded at its stored size; the id
					// comes from the cursor's current row. A file that cannot be decoded yields
					// null, and the drawing call then throws into the outer catch.
					bitmap = BitmapFactory.decodeFile(dataAdapter.getFileStreamPath(
							DataAdapter.getResultFileName(
									DataAdapter.createLoveNoteInfoFromCursor(
											notes).getId())).getAbsolutePath());
					wallpaperCanvas.drawBitmap(bitmap, backgroundMatrix, backgroundPaint);
					// Moves one tile to the right using the decoded width times the scale, so tile
					// spacing follows each bitmap's actual size rather than masterSize.
					backgroundMatrix.postTranslate(bitmap.getWidth() * scale, 0);
					// After the last column of a row, moves back to the first column and one tile
					// height down. With 2 columns this happens after index 1, 3 and 5.
					if(index % desiredCols == desiredCols - 1) 
						backgroundMatrix.postTranslate(-desiredCols * bitmap.getWidth() * scale, bitmap.getHeight() * scale);
					// Stops after the cursor's last row, so fewer notes than tiles leave the
					// remaining grid cells transparent.
					if(!notes.isLast())
						notes.moveToNext();
					else
						break;
				}
				notes.close();
				dataAdapter.close();
			}
			else {
				// The single note's saved result file fills the screen as far as its aspect ratio
				// allows.
				Bitmap bitmap = BitmapFactory.decodeFile(dataAdapter.getFileStreamPath(
						DataAdapter.getResultFileName(wallpaperId)).getAbsolutePath());
				// Fit scale keeping the aspect ratio. A 458 × 407 bitmap on a 1080 × 1920 screen
				// gets min(2.358, 4.717) = 2.358. Here the full height counts, unlike the grid
				// branch.
				float scale = Math.min((float)width / bitmap.getWidth(), (float)height / bitmap.getHeight());
				backgroundMatrix.setScale(scale, scale);
				// Centred in the wallpaper bitmap, which may be larger than the screen.
				backgroundMatrix.postTranslate((wpWidth - bitmap.getWidth() * scale) / 2f, 
						(wpHeight - bitmap.getHeight() * scale) / 2f);
				wallpaperCanvas.drawBitmap(bitmap, backgroundMatrix, backgroundPaint);
			}
			// Installs the composed bitmap as the system wallpaper.
			wallpaperManager.setBitmap(wallpaperBackground);
			// Black is the fallback signature when the system returns no bitmap, or one under 300
			// pixels in either direction.
			int ourPix = Color.BLACK;
			// The signature pixel is read from what the system reports after setBitmap, not from
			// wallpaperBackground, because checkWallpaperCompetence later reads from the same
			// source. A drawable that is not a BitmapDrawable throws here and ends in the catch.
			BitmapDrawable ourWallpaperDrawable = (BitmapDrawable) wallpaperManager.peekDrawable();
			if(ourWallpaperDrawable != null) {
				Bitmap currentWallpaper = ourWallpaperDrawable.getBitmap();
				if(currentWallpaper != null &&
						currentWallpaper.getHeight() > 299 && currentWallpaper.getWidth() > 299)
					ourPix = currentWallpaper.getPixel(299, 299);
			}
			Log.d(TAG, "generateWallpaper(): ourPix=" + Integer.toHexString(ourPix));
			// Stored with apply(); checkWallpaperCompetence reads the value back under the same
			// key.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ourWallPaperPix", ourPix).apply();
		}
		catch(Throwable t) {
			Log.d(TAG, "generateWallpaper(): " + t);
		}
	}
	
	/**
	 * Turns the wallpaper feature off in the preferences when the system wallpaper no longer looks
	 * like the one generateWallpaper set. That is the case for a live wallpaper, for no readable
	 * drawable, or for a pixel at (299, 299) that differs from the stored signature. It never
	 * changes the wallpaper itself, only wallpaperId and wallpaperTiles.
	 */
	static void checkWallpaperCompetence() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		// Nothing to check while wallpaperTiles is 0 or below, meaning the feature is off.
		if(sharedPreferences.getInt("wallpaperTiles", 0) <= 0) return; // competence doesn't matter when we are not on
		// From Android 6 on, if READ_EXTERNAL_STORAGE has not been granted, the check is skipped
		// and the feature stays on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& App.getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		WallpaperManager wallpaperManager = (WallpaperManager) App.getContext().getSystemService(Context.WALLPAPER_SERVICE);
		BitmapDrawable currentWallpaperDrawable = (BitmapDrawable) wallpaperManager.peekDrawable();
		// The default 0xfe000000 differs from the currentPix fallback Color.BLACK (0xff000000).
		// With no stored signature and no readable pixel the two cannot match, and the feature is
		// turned off.
		int ourPix = sharedPreferences.getInt("ourWallPaperPix", 0xfe000000);
		int currentPix = Color.BLACK;
		// With no drawable there is no bitmap, and currentPix stays black.
		Bitmap currentWallpaperBitmap = currentWallpaperDrawable == null ? null : currentWallpaperDrawable.getBitmap();
		if(currentWallpaperBitmap != null && 
				currentWallpaperBitmap.getHeight() > 299 && currentWallpaperBitmap.getWidth() > 299)
			currentPix = currentWallpaperBitmap.getPixel(299, 299);
		Log.d(TAG, "checkWallpaperCompetence(): ourPix=" + Integer.toHexString(ourPix) + ", currentPix=" + Integer.toHexString(currentPix));

		// a live wallpaper comes with a WallpaperInfo
		WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
		// A stored signature of 0x00ffffff never turns anything off. Otherwise any one reason
		// suffices. A stored 0xff336699 and a current 0xff336699 on a static wallpaper keep the
		// feature on, while a live wallpaper turns it off even when the pixels match.
		if(ourPix != 0x00ffffff && (wallpaperInfo != null || currentWallpaperDrawable == null || currentPix != ourPix)) {
			// turning off the wallpaper
			sharedPreferences.edit().putLong("wallpaperId", -1).putInt("wallpaperTiles", 0).apply();
		}
	}
	
	/**
	 * Renders a note, writes its result and preview PNG files, and returns a bitmap for display.
	 * Photo notes without a template return the large photo decode; template notes return the
	 * scaled preview. Only template notes go on to the wallpaper check and a possible wallpaper
	 * rebuild.
	 */
	public static Bitmap renderAndSaveNoteAndPreview(Context context, DataAdapter dataAdapter, LoveNoteInfo loveNoteInfo) {
		// renderLoveNote works on arrays of up to three stacked notes; a one-element array renders
		// this note alone, with its own text.
		LoveNoteInfo[] loveNotes = new LoveNoteInfo[] { loveNoteInfo };
		// Photo notes without a template are saved from the photo file directly: the preview file
		// from a small decode, the result file from a large one.
		if(loveNoteInfo.getSheetType() == -1 && loveNoteInfo.hasPhoto()) {	// photo note
			Bitmap resultBitmap = App.decodeFile(dataAdapter.getDataPath() + File.separator 
					+ DataAdapter.getPhotoFileName(loveNoteInfo.getId()), 96);
			FileOutputStream fos = null;
			try {
				fos = dataAdapter.openPreviewFileOutput(loveNoteInfo.getId());
				// PNG is lossless, so the quality argument 100 has no effect. A null decode or a
				// write error is only logged, and the method goes on to the result file.
				resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (Exception e) {
				Log.d(TAG, "renderAndSaveNoteAndPreview3(): " + e);
			} finally {
				// Closing is attempted whenever the stream was opened, even after a failed
				// compress; a failure to close is ignored.
				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						// do nothing
					}						
				}
			}
			resultBitmap = App.decodeFile(dataAdapter.getDataPath() + File.separator 
					+ DataAdapter.getPhotoFileName(loveNoteInfo.getId()), 500);
			fos = null;
			try {
				// The result file holds the larger decode; the wallpaper code and other readers of
				// result files see this bitmap.
				fos = dataAdapter.openResultFileOutput(loveNoteInfo.getId());
				resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (Exception e) {
				Log.d(TAG, "renderAndSaveNoteAndPreview4(): " + e);
			} finally {
				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						// do nothing
					}						
				}
			}	
			// Photo notes return the large result bitmap rather than a preview. They also skip
			// checkWallpaperCompetence and generateWallpaper, so a wallpaper showing this note is
			// not rebuilt from this path.
			return resultBitmap;
		}
		// Reached by every note except template-less photo notes, including photo notes placed on
		// a template.
		Bitmap resultBitmap = renderLoveNote(context, dataAdapter, loveNotes);
		// On null nothing is written, and any earlier result and preview files stay as they were.
		if(resultBitmap == null) {
			Log.d(TAG, "renderAndSaveNoteAndPreview(): renderLoveNote failed");
			return null;
		}
		
		FileOutputStream fos = null;
		try {
			// The full-size result is written first; generateWallpaper decodes these result files
			// for its tiles.
			fos = dataAdapter.openResultFileOutput(loveNoteInfo.getId());
			resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		catch(Exception e) {
			Log.d(TAG, "renderAndSaveNoteAndPreview1(): " + e);
		}
		finally {
			if(fos != null) {
				try {
					fos.close();
				}
				catch(IOException e) {
					// do nothing
				}						
			}
		}					

		// The preview is 96 × 85 density-independent pixels, which is 192 × 170 at density 2.0.
		// With filter set to false the scaling is unfiltered, and the aspect ratio follows these
		// numbers rather than the sheet's.
		Bitmap previewBitmap = Bitmap.createScaledBitmap(resultBitmap, 
				(int)(96f * context.getResources().getDisplayMetrics().density), 
				(int)(85f * context.getResources().getDisplayMetrics().density), false);
		fos = null;
		try {
			fos = dataAdapter.openPreviewFileOutput(loveNoteInfo.getId());
			previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		catch(Exception e) {
			Log.d(TAG, "renderAndSaveNoteAndPreview2(): " + e);
		}
		finally {
			if(fos != null) {
				try {
					fos.close();
				}
				catch(IOException e) {
					// do nothing
				}						
			}
		}

		// Runs before the preferences are read. A wallpaper the user has replaced therefore
		// switches the feature off first, and the rebuild below is skipped.
		checkWallpaperCompetence();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		long wallpaperId = sharedPreferences.getLong("wallpaperId", -1);
		// Defaults are alpha 128, half-transparent tiles, and 0 tiles, meaning the feature is off.
		int wallpaperAlpha = sharedPreferences.getInt("wallpaperAlpha", 128);
		// With tiles 1 and id 42, a rebuild happens only when this note is 42. With tiles 1 and id
		// −1 it always happens, because the single tile is the first note of the sorted cursor.
		// More than one tile always rebuilds, since this note may be one of them.
		int wallpaperTiles = sharedPreferences.getInt("wallpaperTiles", 0);
		// regenerate the wallpaper when it shows several notes or this note
		if(wallpaperTiles > 1 || wallpaperId == loveNoteInfo.getId() || (wallpaperTiles == 1 && wallpaperId == -1))
			generateWallpaper(context, wallpaperId, wallpaperAlpha, wallpaperTiles);
		// Template notes return the preview, not the full result.
		return previewBitmap;
	}
	
	/**
	 * Same as the four-argument version, with a transparent background.
	 */
	public static Bitmap renderLoveNote(Context context, DataAdapter dataAdapter, LoveNoteInfo[] loveNotes) {		
		return renderLoveNote(context, dataAdapter, loveNotes, false);
	}
	
	/**
	 * Recolours a template bitmap pixel by pixel. A hueValue of 0 with isDrawing false returns the
	 * source itself, which skips ageing too. Otherwise each pixel is converted to an integer hue
	 * (0..360) with saturation and value (0..255). Opaque or coloured pixels are set to one solid
	 * hue (isDrawing) or hue-shifted. Every pixel is then faded by dayCount and converted back
	 * with its own alpha.
	 */
	public static Bitmap getColoredBitmap(Bitmap source, int hueValue, boolean isDrawing, int targetSaturation, float dayCount) {
		if(source == null || (hueValue == 0 && !isDrawing))
			return source;
		int width = source.getWidth();
	    int height = source.getHeight();
	    int red, green, blue, alpha;
	    int hue, sat, msc;
	    // Starts as the source, so a failed createBitmap returns the untouched template. A failure
	    // later in the loop returns the partly filled new bitmap.
	    Bitmap outputPic = source;
		try {
			outputPic = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (int i = 0; i < width; i++) {
		        for (int j = 0; j < height; j++) {
		        	// getPixel/setPixel per pixel makes this cost one call pair for each of width
		        	// × height pixels, which is slow on large bitmaps.
		        	int pixel = source.getPixel(i, j); 
	        		alpha = ((pixel >> 24) & 0xff);
		        	red = ((pixel >> 16) & 0xff);
	                green = ((pixel >> 8) & 0xff);
	                blue = (pixel & 0xff);
	                
	                // -> HSV
	                // hue 0..360, sat 0..255, msc (value) 0..255
	                if (red >= green && red >= blue) { // red is largest
	                	// msc, the largest channel, is the HSV value.
	                	msc = red;
	                	if (blue > green) {
	                		// Each hue branch adds 1 to the denominator, so a grey pixel whose
	                		// largest and smallest channels are equal divides by 1 instead of 0.
	                		// This also bends hues slightly: pure green (0, 255, 0) gives 60 + 60
	                		// * 255 / 256 = 119 instead of 120.
	                		hue = 300 + 60 * (red - blue) / (red - green + 1);
	                		// Saturation is 255 * (1 − min / max). The red == 0 check guards the
	                		// division for black, where every channel is 0.
	                		sat = (red == 0) ? 0 : (255 - green * 255 / red);
	                	}
	                	else {
	                		hue = 0 + 60 * (green - blue) / (red - blue + 1);
	                		sat = (red == 0) ? 0 : (255 - blue * 255 / red);
	                	}
	                }
	                else if (green >= red && green >= blue) { // green is largest
	                	// Green leads only when it is strictly above red; a tie between red and
	                	// green was taken by the red branch.
	                	msc = green;
	                	if (blue > red) {
	                		hue = 120 + 60 * (blue - red) / (green - red + 1);
	                		sat = (green == 0) ? 0 : (255 - red * 255 / green);
	                	}
	                	else {
	                		hue = 60 + 60 * (green - red) / (green - blue + 1);
	                		sat = (green == 0) ? 0 : (255 - blue * 255 / green);
	                	}
	                }
	                else { // blue is largest
	                	// Reached only when blue is strictly above both other channels.
	                	msc = blue;
	                	if (red <= green) {
	                		hue = 180 + 60 * (blue - green) / (blue - red + 1);
	                		sat = (blue == 0) ? 0 : (255 - red * 255 / blue);
	                	}
	                	else {
	                		hue = 240 + 60 * (red - green) / (blue - green + 1);
	                		sat = (blue == 0) ? 0 : (255 - green * 255 / blue);
	                	}
	                }
	                // transparent grey pixels (background) stay as they are
	                if(alpha >= 250 || sat != 0) {
	                	// A solid colour ignores the pixel's hue and saturation and sets the value
	                	// to 255. Shading from the template is lost, and only ageing darkens the
	                	// result.
	                	if(isDrawing) {
	                		hue = hueValue;
	                		sat = targetSaturation;
	                		msc = 255;
	                	}
	                	else {
	                		// Shifts the hue by hueValue rounded to the nearest multiple of 15.
	                		// The added 368 is a full turn of 360 plus 8 for rounding, and % 360
	                		// removes the turn again. hueValue 20 gives 388 / 15 * 15 = 375, so
	                		// hue 100 becomes 475 % 360 = 115; hueValue −9 gives 345, a shift of
	                		// −15. Below −368 the sum turns negative and this rounding no longer
	                		// holds.
	                		hue = (hue + (hueValue + 368) / 15 * 15) % 360;
	                		// Saturation moves halfway towards the target, so 200 with target 100
	                		// becomes 150.
	                		sat = (sat + targetSaturation) / 2;
	                	}
	                }
	                // Ageing applies to every pixel, including untouched background. Saturation
	                // falls by 5/130 and value by 4/255 per day. After 6 days saturation is scaled
	                // by 100/130 ≈ 0.77 and value by 231/255 ≈ 0.91. Saturation reaches 0 at day
	                // 26.
	                outputPic.setPixel(i, j, ChooseSheetColorActivity.getColorFromHSV(
	                		hue, 
	                		(int) (sat * (130f - 5f * dayCount) / 130f), 
	                		(int) (msc * (255f - 4f * dayCount) / 255f), alpha));
	            }
	        }
		}
		catch(Throwable t) { Log.d(TAG, "getColoredBitmap(): " + t); }		
		return outputPic;
	}

	/**
	 * Tints the template with a photo. For opaque or coloured template pixels, hue, saturation and
	 * value come from the photo pixel at the matching position. The template's saturation and
	 * value are then mixed in at one eighth minus 32. Background pixels, translucent and grey,
	 * keep the template's values but go through the same mixing. The template's alpha is always
	 * kept.
	 */
	public static Bitmap getPhotoedBitmap(Bitmap source, Bitmap sourcePreview, float dayCount) {
		// Either bitmap being null returns the template unchanged.
		if(source == null || sourcePreview == null) {
			return source;
		}
		int width = source.getWidth();
	    int height = source.getHeight();
	    int red, green, blue;
	    int sat, msc, hue;
	    int photoSat, photoMsc;
	    int offsetX, offsetY, previewX, previewY;
	    // the photo is scaled to cover the template and centered on it
	    double fw = sourcePreview.getWidth();
	    double fh = sourcePreview.getHeight();
	    double sw = width;
	    double sh = height;
	    // Maps template pixels onto the largest centred region of the photo that has the
	    // template's aspect ratio. For a 458 × 407 template and a 1000 × 600 photo, min(2.183,
	    // 1.474) = 1.474, offsetX = (int)(1000 − 675.2) / 2 = 162 and offsetY = 0. Template pixel
	    // (100, 50) then reads photo pixel (309, 73).
	    double scaleFactor = Math.min(fw / sw, fh / sh);
	    // The cast binds before the division, so the margin is truncated first and then halved in
	    // integer arithmetic.
	    offsetX = (int) (fw - sw * scaleFactor) / 2;
	    offsetY = (int) (fh - sh * scaleFactor) / 2;
	    // Starts as the source, so a failed createBitmap returns the template unchanged.
	    Bitmap outputPic = source;
		try {
			outputPic = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        
			for (int i = 0; i < width; i++) {
		        for (int j = 0; j < height; j++) {
		        	int pixel = source.getPixel(i, j);
		        	int alpha = ((pixel >> 24) & 0xff);
		        	red = ((pixel >> 16) & 0xff);
	                green = ((pixel >> 8) & 0xff);
	                blue = (pixel & 0xff);
	                
	                // -> HSV of the template pixel
	                if (red >= green && red >= blue) { // red is largest
	                	msc = red;
	                	if (blue > green) {
	                		hue = 300 + 60 * (red - blue) / (red - green + 1);
	                		sat = (red == 0) ? 0 : (255 - green * 255 / red);
	                	}
	                	else {
	                		hue = 0 + 60 * (green - blue) / (red - blue + 1);
	                		sat = (red == 0) ? 0 : (255 - blue * 255 / red);
	                	}
	                }
	                else if (green >= red && green >= blue) {
	                	msc = green;
	                	if (blue > red) {
	                		hue = 120 + 60 * (blue - red) / (green - red + 1);
	                		sat = (green == 0) ? 0 : (255 - red * 255 / green);
	                	}
	                	else {
	                		hue = 60 + 60 * (green - red) / (green - blue + 1);
	                		sat = (green == 0) ? 0 : (255 - blue * 255 / green);
	                	}
	                }
	                else {
	                	msc = blue;
	                	if (red <= green) {
	                		hue = 180 + 60 * (blue - green) / (blue - red + 1);
	                		sat = (blue == 0) ? 0 : (255 - red * 255 / blue);
	                	}
	                	else {
	                		hue = 240 + 60 * (red - green) / (blue - green + 1);
	                		sat = (blue == 0) ? 0 : (255 - green * 255 / blue);
	                	}
	                }
	                // The same background test as getColoredBitmap, inverted: translucent and
	                // grey.
	                if(alpha < 250 && sat == 0) {
	                	// background pixels keep their own color
	                	photoSat = sat;
	                	photoMsc = msc;
	                }
	                else {
		                // Photo coordinates for this template pixel. With the scale and offset
		                // above, they stay inside the photo for every template pixel.
		                previewX = (int) (offsetX + i * scaleFactor);
		                previewY = (int) (offsetY + j * scaleFactor);
		                int pixel2 = sourcePreview.getPixel(previewX, previewY); 
		                // The photo's alpha is not read; transparency comes only from the
		                // template.
		                red = ((pixel2 >> 16) & 0xff);
		                green = ((pixel2 >> 8) & 0xff);
		                blue = (pixel2 & 0xff);
		                // Same conversion as for the template, with the branches ordered
		                // differently; ties fall into the same branches.
		                if (red >= green && red >= blue) { // red is largest
		                	if (blue <= green) {
		                		hue = 0 + 60 * (green - blue) / (red - blue + 1);
		                		photoSat = (red == 0) ? 0 : (255 - blue * 255 / red);
		                	}
		                	else {
		                		hue = 300 + 60 * (red - blue) / (red - green + 1);
		                		photoSat = (red == 0) ? 0 : (255 - green * 255 / red);
		                	}
		                 	photoMsc = red;
		                }
		                else if (green >= red && green >= blue) {
		                	if (blue <= red) {
		                		hue = 60 + 60 * (green - red) / (green - blue + 1);
		                		photoSat = (green == 0) ? 0 : (255 - blue * 255 / green);
		                	}
		                	else {
		                		hue = 120 + 60 * (blue - red) / (green - red + 1);
		                		photoSat = (green == 0) ? 0 : (255 - red * 255 / green);
		                	}
		                 	photoMsc = green;
		                }
		                else if (red <= green) {
		                	hue = 180 + 60 * (blue - green) / (blue - red + 1);
		                	photoSat = (blue == 0) ? 0 : (255 - red * 255 / blue);
		                 	photoMsc = blue;
		                }
		                else {
		                	hue = 240 + 60 * (red - green) / (blue - green + 1);
		                	photoSat = (blue == 0) ? 0 : (255 - green * 255 / blue);
		                 	photoMsc = blue;
		                }
	                }
	                // mix in a bit of the template's saturation and brightness
	                photoSat += sat / 8 - 32;
	                // Clamped to 0..255. Under a white template pixel (saturation 0, value 255),
	                // photo saturation 100 becomes 68 and photo value 200 becomes 200 + 31 − 32 =
	                // 199; under black the value becomes 168.
	                photoSat = photoSat > 255 ? 255 : (photoSat < 0 ? 0 : photoSat);
	                photoMsc += msc / 8 - 32;
	                photoMsc = photoMsc > 255 ? 255 : (photoMsc < 0 ? 0 : photoMsc);
	                outputPic.setPixel(i, j, ChooseSheetColorActivity.getColorFromHSV(
	                		hue, photoSat, photoMsc, alpha));
	            }
	        }
		}
		catch(Throwable t) { Log.d(TAG, "getPhotoedBitmap(): " + t); }		
		return outputPic;
	}
	
	/**
	 * Draws the photo on top of a copy of the sheet, rotated by the note's photo angle and scaled
	 * about the stored photo centre. The stored centre and scale are in master units and
	 * multiplied by sheet width / 458. Returns the source when either bitmap is null, and the
	 * bitmap as far as drawn when drawing fails.
	 */
	public static Bitmap getBitmapWithScaledPhoto(Bitmap source, Bitmap scaledPhoto, LoveNoteInfo loveNoteInfo) {
		if(source == null || scaledPhoto == null) {
			return source;
		}
		Bitmap outputPic = source;
		int width = source.getWidth();
		int height = source.getHeight();
		Paint p;
		try {
			p = new Paint(Paint.FILTER_BITMAP_FLAG);
			Matrix matrix;
			
			outputPic = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(outputPic);
			matrix = new Matrix();
			// The sheet is copied first, so the photo covers it wherever the photo lies.
			canvas.drawBitmap(source, matrix, p);
			// Moves the photo's centre to the origin, so the rotation turns it about its own
			// centre. The halves use integer division, so a 301-pixel width shifts by 150.
			matrix.setTranslate(-scaledPhoto.getWidth() / 2, -scaledPhoto.getHeight() / 2);
			matrix.postRotate(loveNoteInfo.getPhotoAngle());
	        
	        // Converts stored master-size positions to this sheet's pixels; a 916-pixel-wide sheet
	        // gives ratio 2.
	        float ratio = (float)source.getWidth() / DrawingHelpers.masterSize[0];
	        int centerX = (int) (loveNoteInfo.getPhotoCenterX() * ratio);
	        int centerY = (int) (loveNoteInfo.getPhotoCenterY() * ratio);
	        float scaleFactor = loveNoteInfo.getPhotoScale() * ratio;
	        // The default placement is recognised only by scale × ratio being exactly 1 and the
	        // scaled centre x being 0, such as stored scale 1 and centre x 0 on a 458-wide sheet.
	        // The photo is then fitted inside the sheet, keeping its aspect ratio, and centred. A
	        // 1000 × 600 photo on 458 × 407 gets min(0.458, 0.678) = 0.458.
	        if(scaleFactor == 1f && centerX == 0) {
				// just place the photo in the center
	        	scaleFactor = Math.min((float)width / scaledPhoto.getWidth(), (float)height / scaledPhoto.getHeight());
	        	centerX = width / 2;
	        	centerY = height / 2;
	        }
	        // Translating to the centre first and then scaling about that same point keeps the
	        // centre in place. With ratio 2, stored centre (229, 200) and scale 0.5 put the
	        // photo's middle at (458, 400) at its native size.
	        matrix.postTranslate(centerX, centerY);
	        matrix.postScale(scaleFactor, scaleFactor, centerX, centerY);
			canvas.drawBitmap(scaledPhoto, matrix, p);
		}
		catch(Throwable t) {
			Log.d(TAG, "getBitmapWithScaledPhoto(): " + t);
		}
		return outputPic;
	}
	
	/**
	 * Like getBitmapWithScaledPhoto, but the photo goes under the sheet. The transformed photo
	 * takes its alpha from the mask bitmap pixel by pixel, and the sheet is drawn over it. The
	 * photo therefore shows where the mask is opaque and the sheet is transparent. The mask must
	 * be at least as large as the sheet, or getPixel throws and the failure is logged.
	 */
	public static Bitmap getPhotoBehindFrame(Bitmap source, Bitmap sourceFrame, Bitmap unmodifiedPhoto, LoveNoteInfo loveNoteInfo) {
		if(source == null || unmodifiedPhoto == null) {
			return source;
		}
		Bitmap outputPic = source;
		int width = source.getWidth();
		int height = source.getHeight();
		Paint p;
		try {
			Bitmap maskedPhoto = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas maskedPhotoCanvas = new Canvas(maskedPhoto);
			p = new Paint(Paint.FILTER_BITMAP_FLAG);
			Matrix matrix;

			matrix = new Matrix();
			// Same transform as in getBitmapWithScaledPhoto, including the default centred fit, so
			// both placements agree for the same stored values.
			matrix.setTranslate(-unmodifiedPhoto.getWidth() / 2, -unmodifiedPhoto.getHeight() / 2);
			matrix.postRotate(loveNoteInfo.getPhotoAngle());
	        
	        float ratio = (float)source.getWidth() / DrawingHelpers.masterSize[0];
	        int centerX = (int) (loveNoteInfo.getPhotoCenterX() * ratio);
	        int centerY = (int) (loveNoteInfo.getPhotoCenterY() * ratio);
	        float scaleFactor = loveNoteInfo.getPhotoScale() * ratio;
	        if(scaleFactor == 1f && centerX == 0) {
				// just place the photo in the center
	        	scaleFactor = Math.min((float)width / unmodifiedPhoto.getWidth(), (float)height / unmodifiedPhoto.getHeight());
	        	centerX = width / 2;
	        	centerY = height / 2;
	        }
	        matrix.postTranslate(centerX, centerY);
	        matrix.postScale(scaleFactor, scaleFactor, centerX, centerY);
			maskedPhotoCanvas.drawBitmap(unmodifiedPhoto, matrix, p);

	        // combine sourceFrame (mask) and maskedPhoto
			outputPic = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			int c;
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					// Keeps the photo's RGB and replaces its alpha with the mask's. Photo areas
					// outside the mask become transparent. Masked pixels the photo does not reach
					// keep RGB 0 and show as black.
					c = maskedPhoto.getPixel(i, j);
					c &= 0x00ffffff;
					c |= ((sourceFrame.getPixel(i, j) >> 24) & 0xff) << 24;
					outputPic.setPixel(i, j, c);
		        }
			}
			// Identity matrix, so the sheet is drawn unmoved over the masked photo.
			matrix.reset();

			Canvas canvas = new Canvas(outputPic);
			canvas.drawBitmap(source, matrix, p);
	    }
		catch(Throwable t) {
			Log.d(TAG, "getPhotoBehindFrame(): " + t);
		}
	    return outputPic;
	}
	
	/**
	 * Fills the non-transparent area of a frame mask with a photo, or with white when there is
	 * none, and draws the result over the sheet. The photo is fitted to the bounding box of the
	 * mask's non-transparent pixels and centred in it. sourceFrame is used outside the try and so
	 * must not be null; getSheetBitmap calls this only with a non-null frame.
	 */
	public static Bitmap getFramedBitmap(Bitmap source, Bitmap sourceFrame, Bitmap sourcePhoto) {
		if(source == null) {
			return source;
		}
		int width = source.getWidth();
	    int height = source.getHeight();
	    int px, py, mx, my;
	    int offsetX = 0, offsetY = 0;
	    Bitmap outputPic = source;
	    double photoScale = 1.0;
	    // Integer division happens before the conversion to float, so the frame is rescaled only
	    // when it is at least twice as wide as the sheet. 916 over 458 gives 2; 700 over 458 gives
	    // 1, and that frame keeps its own size.
	    float frameScale = sourceFrame.getWidth() / width;
	    if(frameScale > 1f) {
		    Bitmap scaledFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    Canvas scaledFrameCanvas = new Canvas(scaledFrame);
		    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		    Matrix matrix = new Matrix();
		    // Scaled independently in x and y to exactly the sheet size.
		    matrix.postScale((float) width / sourceFrame.getWidth(), (float) height / sourceFrame.getHeight());
		    scaledFrameCanvas.drawBitmap(sourceFrame, matrix, p);
		    sourceFrame = scaledFrame;
	    }
	    // Starting from the opposite extremes lets the first non-transparent pixel set the box. A
	    // fully transparent mask leaves left = width and right = 0, giving a negative inner width
	    // and an empty copy loop below.
	    int ffLeft = sourceFrame.getWidth();
	    int ffTop = sourceFrame.getHeight();
	    int ffRight = 0, ffBottom = 0;
	    // determine the inner frame and its width/height
	    for (int i = 0; i < sourceFrame.getWidth(); i++) {
	        for (int j = 0; j < sourceFrame.getHeight(); j++) {
	        	if(((sourceFrame.getPixel(i, j) >> 24) & 0xff) > 0) {
	        		// The scan goes column by column with i rising, so the first non-transparent
	        		// column sets left and later ones only extend right. Because of the else, a
	        		// pixel that lowers left or top is not also compared with right or bottom.
	        		if(i < ffLeft)
	        			ffLeft = i;
	        		else if(i > ffRight)
	        			ffRight = i;
		        	if(j < ffTop)
	        			ffTop = j;
	        		else if(j > ffBottom)
	        			ffBottom = j;
	        	}	            
	        }
	    }
	    // Inclusive bounds: columns 10 to 109 give a width of 100.
	    int ffWidth = ffRight - ffLeft + 1;
	    int ffHeight = ffBottom - ffTop + 1;
	    // Frame pixels per sheet pixel. It is about 1 after rescaling and below 2 when the frame
	    // kept its own size.
	    double scaleFactor = (double)sourceFrame.getWidth() / source.getWidth();
		try {
			outputPic = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(outputPic);
			Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
			Matrix matrix = new Matrix();
			// The sheet is copied first; the masked photo drawn at the end lies on top of it.
			canvas.drawBitmap(source, matrix, p);
			if(sourcePhoto != null) {
				// fit the photo into the inner frame and center it
				photoScale = Math.min((double)sourcePhoto.getWidth() / ffWidth, (double)sourcePhoto.getHeight() / ffHeight);
				offsetX = (int) (sourcePhoto.getWidth() - ffWidth * photoScale) / 2;
				offsetY = (int) (sourcePhoto.getHeight() - ffHeight * photoScale) / 2;
			}
			// copy the photo (or white) into the inner frame, masked by the alpha of the frame
			Bitmap framedPhoto = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Iterates over the inner box in sheet pixels: ffWidth / scaleFactor columns and
			// ffHeight / scaleFactor rows.
			for (int i = 0; i < (int) (ffWidth / scaleFactor); i++) {
		        for (int j = 0; j < (int) (ffHeight / scaleFactor); j++) {
		        	// The combined factor photoScale × scaleFactor maps sheet steps to photo
		        	// steps. Without a photo the colour is white with zero alpha, so only the
		        	// mask's alpha decides what appears.
		        	int bgPixel = sourcePhoto != null ?
		        			sourcePhoto.getPixel((int) (i * (photoScale * scaleFactor) + offsetX), 
		        					(int) ((photoScale * scaleFactor) * j + offsetY)) :
		        			0x00ffffff;
		        	// px and py read the mask in frame pixels, while mx and my write in sheet
		        	// pixels starting from the box's top-left corner divided by the scale.
		        	px = (int) (i * scaleFactor + ffLeft);
		        	py = (int) (j * scaleFactor + ffTop);
		        	int frameAlpha = (sourceFrame.getPixel(px, py) >> 24) & 0xff;
		        	mx = (int) (ffLeft / scaleFactor) + i;
		        	my = (int) (ffTop / scaleFactor) + j;
		        	// The mask's alpha joined with the photo's RGB; the photo's own alpha is
		        	// dropped.
		        	framedPhoto.setPixel(mx, my, frameAlpha << 24 | bgPixel & 0x00ffffff);
		        }
		    }
			// Drawn over the sheet, so the photo covers it wherever the mask is opaque.
			canvas.drawBitmap(framedPhoto, matrix, p);
		}
		catch(Throwable t) { Log.d(TAG, "getFramedBitmap(): " + t); }		
		return outputPic; 
	}
		
	/**
	 * Builds one sheet for a note. It recolours the template unless the note is a photo note
	 * (sheet type −1). If there is a photo, it is combined in one of four ways, chosen by
	 * hasScaledPhoto and by whether a frame mask exists; without a photo, a frame is filled with
	 * white. Failures while loading the photo are logged, and the bitmap built so far is returned.
	 */
	public static Bitmap getSheetBitmap(DataAdapter dataAdapter, Bitmap source, Bitmap sourceFrame, LoveNoteInfo loveNoteInfo) {
		Bitmap outputPic;
   	    boolean hasSolidColor = loveNoteInfo.hasSolidColor();
   	    int targetSaturation = loveNoteInfo.getTargetSaturation();
   	    // A solid colour passes the note's hue as an absolute hue; otherwise the hue is relative
   	    // to the template's own hue from TemplateManager. Note hue 200 on a template of hue 120
   	    // gives a shift of 80, which getColoredBitmap rounds to 75.
   	    if(loveNoteInfo.getSheetType() == -1) // photo note
   	    	outputPic = source;
   	    else
   	    	outputPic = getColoredBitmap(source, 
   	    		hasSolidColor ? loveNoteInfo.getHueValue() : loveNoteInfo.getHueValue() - TemplateManager.getHueValue(loveNoteInfo.getSheetType()), 
   	    		hasSolidColor, targetSaturation, loveNoteInfo.getAgeInDays());	
		
		if(loveNoteInfo.hasPhoto()) {
			Bitmap photo = null;
			FileInputStream fis = null;
			try {
				java.io.File photoFile = dataAdapter.getPhotoFile(loveNoteInfo.getId());
				// The whole photo file is read into memory and then decoded; the array size comes
				// from the file length.
				byte[] bytes = new byte[(int) photoFile.length()];
				fis = dataAdapter.openPhotoFileInput(loveNoteInfo.getId());
				fis.read(bytes);
				photo = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
				
				// A scaled photo is placed freely with its stored angle, centre and scale;
				// otherwise the photo is fitted automatically.
				if(loveNoteInfo.hasScaledPhoto()) {
					if(sourceFrame != null)
						outputPic = DrawingHelpers.getPhotoBehindFrame(outputPic, sourceFrame, photo, loveNoteInfo);
					else	// flat photo displayed 
						outputPic = DrawingHelpers.getBitmapWithScaledPhoto(outputPic, photo, loveNoteInfo);
				}
				else {
					// Without a frame, getPhotoedBitmap starts from source rather than outputPic,
					// so the hue step above does not show in that case.
					if(sourceFrame != null)
						outputPic = DrawingHelpers.getFramedBitmap(outputPic, sourceFrame, photo);
					else
						outputPic = DrawingHelpers.getPhotoedBitmap(source, photo, loveNoteInfo.getAgeInDays());
				}
			} catch (Throwable t) {
				Log.d(TAG, "getSheetBitmap(): " + t);
			} finally {
				try {
					if(fis != null)
						fis.close();
				} catch (IOException e) {
				}
			}
		}
		else if(sourceFrame != null) {
			// Frame without a photo: the inner area becomes white, carrying the mask's alpha.
			outputPic = DrawingHelpers.getFramedBitmap(outputPic, sourceFrame, null);
		}
		return outputPic;
	}
	
	/**
	 * Returns the note's image with a 50-pixel white strip below it holding a stack icon, "Powered
	 * by" and the app name. Photo notes without a template use the photo file; all others use the
	 * saved result file. Any failure returns null, or a partly drawn bitmap if it happened after
	 * allocation.
	 */
	public static Bitmap getPoweredByFromResultBitmap(long noteId) {
		Bitmap resultBitmap = null;
		try {
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(true);
			LoveNoteInfo loveNoteInfo = dataAdapter.fetchLoveNote(noteId);
			// Closed right after the lookup, since only file paths are needed afterwards.
			dataAdapter.close();
			File resultFile = loveNoteInfo.getSheetType() == -1 && loveNoteInfo.hasPhoto() ? 
					dataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(noteId)) :
						dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(noteId));
			// decodeFile returns null for an absent or undecodable file. The next line then
			// throws, and the method returns null.
			Bitmap sourceBitmap = BitmapFactory.decodeFile(resultFile.getAbsolutePath());
			// The white background covers both the note area and the 50 extra rows below it.
			resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight() + 50, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBitmap);
			canvas.drawColor(Color.WHITE);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			// Drawn at its own size into the top; the extra 50 rows stay white.
			canvas.drawBitmap(sourceBitmap, null, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), paint);
			BitmapFactory.Options opts = new BitmapFactory.Options(); 
			opts.inScaled = false;
			opts.inDensity = 240;
			// Decoded at a quarter of the resource's size, then stretched into a 64 × 64 box that
			// starts 15 pixels above the note's bottom edge and overlaps it.
			opts.inSampleSize = 4; 
			Bitmap noteStack = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.lnotestack, opts);
			canvas.drawBitmap(noteStack, null, new Rect(1, sourceBitmap.getHeight() - 15, 65, sourceBitmap.getHeight() + 49), paint);
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			textPaint.setTextAlign(Paint.Align.LEFT);
			int textSize = 40;
			// Text size is 40 for bitmaps at least 308 wide. Narrower ones shrink to fit the space
			// right of x = 68, so 200 pixels give (200 − 68) / 6 = 22. Both formulas give 40 at
			// exactly 308.
			if(sourceBitmap.getWidth() < 308)
				textSize = (sourceBitmap.getWidth() - 68) / 6;
			// A floor of 6 keeps very narrow bitmaps readable.
			if(textSize < 6) textSize = 6;
			textPaint.setTextSize(textSize / 2);
			// Half-size caption whose baseline sits one full text size above the name's baseline.
			// At size 22 it lies at height + 24 and the name at height + 47.
			canvas.drawText("Powered by", 68, sourceBitmap.getHeight() + 46 - textSize, textPaint);
			textPaint.setTextSize(textSize);
			canvas.drawText(App.getContext().getResources().getString(R.string.app_name), 68, sourceBitmap.getHeight() + 47, textPaint);
		}
		catch(Throwable t) {
			// do nothing
		}
		return resultBitmap;
	}
	
	/**
	 * Lays the note's text out in the template's writable area with a StaticLayout and draws it
	 * through the given matrix. Font size, area width and position are master-size values scaled
	 * by canvas width / 458. The matrix is changed with preTranslate and installed on the canvas,
	 * so both keep that translation afterwards.
	 */
	@SuppressLint("RtlHardcoded")
	public static void renderTextOnIt(Canvas canvas, LoveNoteInfo loveNoteInfo, Matrix matrix) {
		// font size and writable area are given for the master size and scaled to the canvas width
		int paintColor = loveNoteInfo.getPaintColor();
		int sheetType = loveNoteInfo.getSheetType();
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		textPaint.setColor(paintColor);
		int fontType = loveNoteInfo.getFontType();
		int fontSize = loveNoteInfo.getFontSize();
		int fontAlign = loveNoteInfo.getFontAlign();
		float canvasWidth = canvas.getWidth();
		float textMax = DrawingHelpers.masterSize[0];
		// Compound assignment truncates the result: size 30 on a 229-wide canvas becomes 15, and
		// 25 becomes 12.
		fontSize *= canvasWidth / textMax;
		textPaint.setTextSize(fontSize);
		// Wrapping width for the layout; the writable width scales with the canvas like every
		// other master value.
		int textWidth = (int) (TemplateManager.getWritableAreaWidth(sheetType) * 
				(canvasWidth / DrawingHelpers.masterSize[0]));
		
		// Built-in fonts are looked up by index. Index 0 keeps the default typeface and gets no
		// shadow call.
		if(fontType < DrawingHelpers.typeFace.length) {
			if(DrawingHelpers.typeFace[fontType] != null) {
				// The typeface is created from the asset on every call.
				textPaint.setTypeface(Typeface.createFromAsset(App.getContext().getAssets(), 
							DrawingHelpers.typeFace[fontType]));
				// Radius 0 clears any shadow layer; only a name starting with "Impact" gets a
				// black glow of radius 8 centred on the glyphs.
				textPaint.setShadowLayer(fontName[fontType].startsWith("Impact") ? 8 : 0, 0, 0, Color.BLACK);
			}
		}
		else {
			// Font types beyond the table come from a file path stored with the note. On failure
			// or with no path, fontType is reset to 0 so the spacing below uses entry 0, while the
			// paint keeps its default typeface.
			String fontPath = loveNoteInfo.getFontPath();
			if(fontPath != null) {
				try {
					textPaint.setTypeface(Typeface.createFromFile(fontPath));
				}
				catch(Exception e) {
					fontType = 0;
				}
			}
			else
				fontType = 0;
		}
		// fontAlign: 1 = centered, 3 = normal, otherwise opposite
		Layout.Alignment alignment = Layout.Alignment.ALIGN_OPPOSITE;
		if(fontAlign == 3)
			alignment = Layout.Alignment.ALIGN_NORMAL;
		else if(fontAlign == 1)
			alignment = Layout.Alignment.ALIGN_CENTER;
		
		// Text wraps at the scaled writable width, and the emoji conversion receives the scaled
		// font size. Extra spacing is 0, because lineSpaceAdd is applied as a shift instead, and
		// includepad adds the font's top and bottom padding.
		StaticLayout layout =  new StaticLayout(EmojiSupport.getEmotifiedText(loveNoteInfo.getText(), 
				fontSize), textPaint, textWidth, alignment, 
				fontType < DrawingHelpers.lineSpaceMult.length ? DrawingHelpers.lineSpaceMult[fontType] : 1f, 0f, true);
		
		// Both coordinates use the width ratio, like every other scaled value here.
		float x = TemplateManager.getWritableAreaX(sheetType) * (canvasWidth / DrawingHelpers.masterSize[0]); 
		float y = TemplateManager.getWritableAreaY(sheetType) * (canvasWidth / DrawingHelpers.masterSize[0]); 
		// Custom fonts fall outside the table and get no shift.
		int verticalOffset = fontType < DrawingHelpers.lineSpaceAdd.length ? 
							 DrawingHelpers.lineSpaceAdd[fontType] : 0;
		// The pre-translation applies in the sheet's own coordinates, so the text follows the
		// shift, rotation and scale of the sheet that owns the matrix. A writable y of 100 at
		// scale 1, with lineSpaceAdd 6 and size 30, starts at y 94.
		matrix.preTranslate(x, y - verticalOffset * fontSize / 30);
		canvas.setMatrix(matrix);
		// Draws at the layout's own origin, which the matrix has moved to the writable area.
		layout.draw(canvas);
	}
		
	/**
	 * Composes up to three stacked sheets. Note 0 is drawn untransformed, and notes 1 and 2 each
	 * add a further shift, rotation and 0.95 scale. The drawing and text of the last note in the
	 * array are drawn under the last transform used. A null array yields a bare template of sheet
	 * type 1; a null first or last entry yields null.
	 */
	public static Bitmap renderLoveNote(Context context, DataAdapter dataAdapter, LoveNoteInfo[] loveNotes, boolean opaque) {		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = 240;
		// textLoveNote is the index of the note whose text and drawing are rendered, always the
		// last one. thisTextLoveNote holds the sheet type of note 0, or 1 when there are no notes.
		int textLoveNote = 0, thisTextLoveNote = 1;
		if(loveNotes != null) {
			textLoveNote = loveNotes.length - 1;
			if(loveNotes[textLoveNote] == null)
				return null;
			if(loveNotes[0] == null)
				return null;
			thisTextLoveNote = loveNotes[0].getSheetType();
		}
		// The template's size sets the output size; every later sheet is drawn into this frame.
		Bitmap sheetTemplate = TemplateManager.getSheetBitmap(context, thisTextLoveNote, true);
		if(sheetTemplate == null) {
			Log.d(TAG, "renderLoveNote(): getSheetBitmap failed");
			// Records the failure under templateWasUnavailable before returning null.
			PreferenceManager.getDefaultSharedPreferences(context)
					.edit().putBoolean("templateWasUnavailable", true).apply();
			return null;
		}		
		int width = sheetTemplate.getWidth();
	    int height = sheetTemplate.getHeight();
	    Bitmap outputPic;
		try {
			// Allocation can fail for large templates; that case is logged and returns null.
			outputPic = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		catch(Throwable t) {
			Log.d(TAG, "renderLoveNote(): " + t);
			return null;
		}
		Canvas canvas = new Canvas(outputPic);
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Opaque output starts white; otherwise areas no sheet covers stay transparent.
		if(opaque)
			canvas.drawColor(Color.WHITE);
		Matrix matrix;
		Bitmap sheet, sheetMask = null;
		
		// draw the full image of the first sheet:
		if(loveNotes != null) {
			// Mask for note 0's sheet type; getSheetBitmap treats a null mask as no frame.
			sheetMask = TemplateManager.getMaskBitmap(context, loveNotes[0].getSheetType());
			sheet = getSheetBitmap(dataAdapter, sheetTemplate, sheetMask, loveNotes[0]);
		}
		else
			sheet = sheetTemplate;	// in this case, we are only interested in an empty background of the right size
		matrix = new Matrix();
		// Identity matrix: the first sheet lies exactly on the output.
		canvas.drawBitmap(sheet, matrix, p);
		// draw the second one half "beneath" the first one:
		if(loveNotes != null && loveNotes.length >= 2) {
			int bottomSheetType = loveNotes[1].getSheetType();
			// Same type as the note above means the template and mask already loaded are reused.
			// getSheetBitmap does not alter them; it draws into new bitmaps or returns the
			// template as it is.
			if(bottomSheetType != loveNotes[0].getSheetType()) {
				sheetTemplate = TemplateManager.getSheetBitmap(context, bottomSheetType);
				if(sheetTemplate == null)
					return null;
				sheetMask = TemplateManager.getMaskBitmap(context, bottomSheetType);
			}
			sheet = getSheetBitmap(dataAdapter, sheetTemplate, sheetMask, loveNotes[1]);
			// The second sheet is shifted 18 right and 3 down, turned 3° clockwise about the
			// canvas origin, then reduced to 95 %. It is drawn after the first sheet.
			matrix.setTranslate(18f, 3f);
			matrix.postRotate(3f);
			matrix.postScale(0.95f, 0.95f);
			canvas.drawBitmap(sheet,  matrix, p);
		}
		// now the third one full with rotation
		if(loveNotes != null && loveNotes.length >= 3) {
			int nextSheetType = loveNotes[2].getSheetType();
			// The third sheet reuses the second's template and mask when their types match, by the
			// same rule as above.
			if(nextSheetType != loveNotes[1].getSheetType()) {
				sheetTemplate = TemplateManager.getSheetBitmap(context, nextSheetType);
				if(sheetTemplate == null)
					return null;
				sheetMask = TemplateManager.getMaskBitmap(context, nextSheetType);
			}
			sheet = getSheetBitmap(dataAdapter, sheetTemplate, sheetMask, loveNotes[2]);
			// Post-operations build on the second sheet's transform, so the third includes its
			// shift, rotation and scale. The net rotation is 3° − 6° = −3° and the scale 0.95² ≈
			// 0.90.
			matrix.postTranslate(8f, 16f);
			matrix.postRotate(-6f);
			matrix.postScale(0.95f, 0.95f);
			canvas.drawBitmap(sheet, matrix, p);
		}
		
		// render drawings and text onto sheet
		ArrayList<DrawingPath> drawing = null;
		String text = context.getResources().getString(R.string.tapToCreateNote);
		if(loveNotes != null) {
			// Starts as true, so any exception while reading the note's data counts as a rendering
			// error.
			boolean renderingError = true;
			try {
				// Only the last note's text and drawing are rendered; notes after index 2
				// contribute no sheet, only this.
				text = loveNotes[textLoveNote].getText();
				if(loveNotes[textLoveNote].hasDrawing()) {
					// A null result marks a rendering error.
					drawing =dataAdapter.getPathsFromDrawingFile(loveNotes[textLoveNote].getId()); 
					renderingError = drawing == null;
				}
				else {
					// Without a drawing, a note is in error only when it has neither a photo nor
					// text.
					renderingError = !loveNotes[textLoveNote].hasPhoto() && text == null; 
				}
			}
			catch(Exception e) {
				// do nothing
			}
			// After an error, text holds the error string. renderTextOnIt below takes the text
			// from the note itself, so this local only decides whether text rendering runs.
			text = renderingError ? context.getResources().getString(R.string.error) : text;
		}
		// The last sheet's transform applies to the strokes and the text, keeping them on that
		// sheet; for a single note it is the identity.
		canvas.setMatrix(matrix);
		
		if(loveNotes != null && loveNotes[textLoveNote].hasDrawing() && 
				drawing != null) {
			float ageInDays = loveNotes[textLoveNote].getAgeInDays();
			// Drawn anti-aliased and scaled from master size to the template's width, with colours
			// faded by the note's age.
			drawPaths(canvas, drawing, ageInDays, true);		
		}
		
		// Skipped when no error occurred and the note has no text, as for a photo-only or
		// drawing-only note.
		if(loveNotes != null && text != null)
			DrawingHelpers.renderTextOnIt(canvas, loveNotes[textLoveNote], matrix);
			
		return outputPic;
	}
}
