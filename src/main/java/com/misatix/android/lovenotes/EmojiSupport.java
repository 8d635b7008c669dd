/*
 * Turns text emoticon codes in a message into inline bitmap images. getEmotifiedText builds a
 * lookup that maps bracket codes, colon codes and classic emoticons to drawable ids, using the
 * parallel arrays below plus a few literal keys. It then scans the text with a list of regexes, in
 * list order. For each match that has an image, it decodes the drawable, shrinks it to a square of
 * the requested size with BSplineFilter in a horizontal pass and then a vertical pass, and
 * attaches the result as an ImageSpan. Because of the list order, earlier matches claim text
 * first: a later match either replaces the images lying wholly inside it or is skipped.
 */
package com.misatix.android.lovenotes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members. The arrays are the only shared state, since the lookup map and the
 * pattern list are rebuilt on every getEmotifiedText call.
 */
public class EmojiSupport {


    /**
     * Drawable ids. Position i ties each image to mEmoBracketStrings[i] and mEmoColonStrings[i],
     * and this array's length bounds the loop that fills the map, so both string arrays must be at
     * least this long and stay in the same order.
     */
    static final Integer[] mEmoPics = {
            R.drawable.emo_smile,
            R.drawable.emo_sad,
            R.drawable.emo_cry,
            R.drawable.emo_grin,
            R.drawable.emo_laugh,
            R.drawable.emo_bowie,
            R.drawable.emo_crazy,
            R.drawable.emo_vampire,
            R.drawable.emo_cool,
            R.drawable.emo_love,
            R.drawable.emo_ready_to_bed,
            R.drawable.emo_yammy,
            R.drawable.emo_yawn,
            R.drawable.emo_envy,
            R.drawable.emo_kiss,
            R.drawable.emo_watch,
            R.drawable.emo_wonder,
            R.drawable.emo_explode,
            R.drawable.emo_halloween1,
            R.drawable.emo_halloween2,
            R.drawable.emo_halloween3,
            R.drawable.emo_halloween4,
            R.drawable.emo_pumpkin,
            R.drawable.emo_coffee,
            R.drawable.emo_o,
            R.drawable.emo_girlpink,
            R.drawable.emo_arabic_sm,
            R.drawable.emo_chinese_sm,
            R.drawable.emo_geisha_sm,
            R.drawable.emo_indian_sm,
            R.drawable.emo_thai_sm,
            R.drawable.emo_black_wink,
            R.drawable.emo_igirl_sm,
            R.drawable.emo_b_bored,
            R.drawable.emo_b_kiss,
            R.drawable.emo_laugh_glass,
            R.drawable.emo_starving,
            R.drawable.emo_chgirl_sm,
            R.drawable.emo_notalk,
            R.drawable.emo_wink,
            R.drawable.emo_wink_tongue,
            R.drawable.emo_jap,
            R.drawable.emo_sleeping,
            R.drawable.emo_samurai,
            R.drawable.emo_valentines_girl,
            R.drawable.emo_valentines_heart,
            R.drawable.emo_in_love,
            R.drawable.emo_cupid,
            R.drawable.emo_stpatrick,
            R.drawable.emo_easter,
            R.drawable.emo_mmm,
            R.drawable.emo_mom,
            R.drawable.emo_sick,
            R.drawable.emo_dad,
            R.drawable.emo_vaaa,
            R.drawable.emo_bunny,
            R.drawable.emo_anger,
            R.drawable.emo_read,
            R.drawable.emo_anger_s,
            R.drawable.emo_bowie_s,
            R.drawable.emo_coffee_s,
            R.drawable.emo_cool_s,
            R.drawable.emo_crazy_s,
            R.drawable.emo_cry_s,
            R.drawable.emo_dad_s,
            R.drawable.emo_envy_s,
            R.drawable.emo_explode_s,
            R.drawable.emo_grin_s,
            R.drawable.emo_in_love_s,
            R.drawable.emo_kiss_s,
            R.drawable.emo_laugh_glass_s,
            R.drawable.emo_laugh_s,
            R.drawable.emo_love_s,
            R.drawable.emo_mmm_s,
            R.drawable.emo_notalk_s,
            R.drawable.emo_o_s,
            R.drawable.emo_read_s,
            R.drawable.emo_ready_to_bed_s,
            R.drawable.emo_sad_s,
            R.drawable.emo_sick_s,
            R.drawable.emo_sleeping_s,
            R.drawable.emo_smile_s,
            R.drawable.emo_starving_s,
            R.drawable.emo_vaaa_s,
            R.drawable.emo_valentines_heart_s,
            R.drawable.emo_vampire_s,
            R.drawable.emo_watch_s,
            R.drawable.emo_wink_s,
            R.drawable.emo_wink_tongue_s,
            R.drawable.emo_wonder_s,
            R.drawable.emo_yammy_s,
            R.drawable.emo_yawn_s,
            R.drawable.emo_blonde_anger,
            R.drawable.emo_blonde_cool,
            R.drawable.emo_blonde_cry,
            R.drawable.emo_blonde_in_love,
            R.drawable.emo_blonde_kiss,
            R.drawable.emo_blonde_notalk,
            R.drawable.emo_blonde_o,
            R.drawable.emo_blonde_sad,
            R.drawable.emo_blonde_smile,
            R.drawable.emo_blonde_wonder,
            R.drawable.emo_india_kali,
            R.drawable.emo_india_laugh,
            R.drawable.emo_india_look,
            R.drawable.emo_india_oy,
            R.drawable.emo_india_sad,
            R.drawable.emo_india_smile,
            R.drawable.emo_india_smile2,
            R.drawable.emo_india_surprised,
            R.drawable.emo_india_wink,
            R.drawable.emo_india_wink_tan,
            R.drawable.emo_japan_cry,
            R.drawable.emo_japan_no_talk,
            R.drawable.emo_japan_o,
            R.drawable.emo_japan_o2,
            R.drawable.emo_japan_o3,
            R.drawable.emo_japan_read,
            R.drawable.emo_japan_sad,
            R.drawable.emo_japan_sad2,
            R.drawable.emo_japan_smile,
            R.drawable.emo_japan_smile2,
            R.drawable.emo_japan_smile3,
            R.drawable.emo_japan_smile4,
            R.drawable.emo_japan_wink,
            R.drawable.emo_japan_yammy,
            R.drawable.emo_2_anger,
            R.drawable.emo_2_bored,
            R.drawable.emo_2_excited,
            R.drawable.emo_2_happy,
            R.drawable.emo_2_in_love,
            R.drawable.emo_2_kiss,
            R.drawable.emo_2_laugh,
            R.drawable.emo_2_laughter,
            R.drawable.emo_2_o,
            R.drawable.emo_2_sad,
            R.drawable.emo_2_smile,
            R.drawable.emo_2_super_happy,
            R.drawable.emo_2_wink,
            R.drawable.emo_2_yawn,
            R.drawable.emo_corona,
            R.drawable.emo_corona2,
            R.drawable.emo_mask,
            R.drawable.emo_mask2,
            R.drawable.emo_doctor,
            R.drawable.emo_nurse,
            R.drawable.emo_shy,
            R.drawable.emo_shy2,
            R.drawable.emo_scare,
            R.drawable.emo_professor,
            R.drawable.emo_goodbye,
            R.drawable.emo_mua,
    };


    /**
     * Bracket codes found by the first pattern, which accepts only lowercase letters, digits and
     * underscores after "[emo_". A new code using other characters would never be matched.
     */
    static final String[] mEmoBracketStrings = {
            "[emo_smile]",
            "[emo_sad]",
            "[emo_cry]",
            "[emo_grin]",
            "[emo_laugh]",
            "[emo_bowie]",
            "[emo_crazy]",
            "[emo_vampire]",
            "[emo_cool]",
            "[emo_love]",
            "[emo_ready_to_bed]",
            "[emo_yammy]",
            "[emo_yawn]",
            "[emo_envy]",
            "[emo_kiss]",
            "[emo_watch]",
            "[emo_wonder]",
            "[emo_explode]",
            "[emo_halloween1]",
            "[emo_halloween2]",
            "[emo_halloween3]",
            "[emo_halloween4]",
            "[emo_pumpkin]",
            "[emo_coffee]",
            "[emo_o]",
            "[emo_girlpink]",
            "[emo_arabic_sm]",
            "[emo_chinese_sm]",
            "[emo_geisha_sm]",
            "[emo_indian_sm]",
            "[emo_thai_sm]",
            "[emo_black_wink]",
            "[emo_igirl_sm]",
            "[emo_b_bored]",
            "[emo_b_kiss]",
            "[emo_laugh_glass]",
            "[emo_starving]",
            "[emo_chgirl_sm]",
            "[emo_notalk]",
            "[emo_wink]",
            "[emo_wink_tongue]",
            "[emo_jap]",
            "[emo_sleeping]",
            "[emo_samurai]",
            "[emo_valentines_girl]",
            "[emo_valentines_heart]",
            "[emo_in_love]",
            "[emo_cupid]",
            "[emo_stpatrick]",
            "[emo_easter]",
            "[emo_mmm]",
            "[emo_mom]",
            "[emo_sick]",
            "[emo_dad]",
            "[emo_vaaa]",
            "[emo_bunny]",
            "[emo_anger]",
            "[emo_read]",
            "[emo_anger_s]",
            "[emo_bowie_s]",
            "[emo_coffee_s]",
            "[emo_cool_s]",
            "[emo_crazy_s]",
            "[emo_cry_s]",
            "[emo_dad_s]",
            "[emo_envy_s]",
            "[emo_explode_s]",
            "[emo_grin_s]",
            "[emo_in_love_s]",
            "[emo_kiss_s]",
            "[emo_laugh_glass_s]",
            "[emo_laugh_s]",
            "[emo_love_s]",
            "[emo_mmm_s]",
            "[emo_notalk_s]",
            "[emo_o_s]",
            "[emo_read_s]",
            "[emo_ready_to_bed_s]",
            "[emo_sad_s]",
            "[emo_sick_s]",
            "[emo_sleeping_s]",
            "[emo_smile_s]",
            "[emo_starving_s]",
            "[emo_vaaa_s]",
            "[emo_valentines_heart_s]",
            "[emo_vampire_s]",
            "[emo_watch_s]",
            "[emo_wink_s]",
            "[emo_wink_tongue_s]",
            "[emo_wonder_s]",
            "[emo_yammy_s]",
            "[emo_yawn_s]",
            "[emo_blonde_anger]",
            "[emo_blonde_cool]",
            "[emo_blonde_cry]",
            "[emo_blonde_in_love]",
            "[emo_blonde_kiss]",
            "[emo_blonde_notalk]",
            "[emo_blonde_o]",
            "[emo_blonde_sad]",
            "[emo_blonde_smile]",
            "[emo_blonde_wonder]",
            "[emo_india_kali]",
            "[emo_india_laugh]",
            "[emo_india_look]",
            "[emo_india_oy]",
            "[emo_india_sad]",
            "[emo_india_smile]",
            "[emo_india_smile2]",
            "[emo_india_surprised]",
            "[emo_india_wink]",
            "[emo_india_wink_tan]",
            "[emo_japan_cry]",
            "[emo_japan_no_talk]",
            "[emo_japan_o]",
            "[emo_japan_o2]",
            "[emo_japan_o3]",
            "[emo_japan_read]",
            "[emo_japan_sad]",
            "[emo_japan_sad2]",
            "[emo_japan_smile]",
            "[emo_japan_smile2]",
            "[emo_japan_smile3]",
            "[emo_japan_smile4]",
            "[emo_japan_wink]",
            "[emo_japan_yammy]",
            "[emo_2_anger]",
            "[emo_2_bored]",
            "[emo_2_excited]",
            "[emo_2_happy]",
            "[emo_2_in_love]",
            "[emo_2_kiss]",
            "[emo_2_laugh]",
            "[emo_2_laughter]",
            "[emo_2_o]",
            "[emo_2_sad]",
            "[emo_2_smile]",
            "[emo_2_super_happy]",
            "[emo_2_wink]",
            "[emo_2_yawn]",
            "[emo_corona]",
            "[emo_corona2]",
            "[emo_mask]",
            "[emo_mask2]",
            "[emo_doctor]",
            "[emo_nurse]",
            "[emo_shy]",
            "[emo_shy2]",
            "[emo_scare]",
            "[emo_professor]",
            "[emo_goodbye]",
            "[emo_mua]",
    };


    /**
     * Colon codes found by the second pattern, with the same character limits. Some codes repeat,
     * such as :heart_eyes: at positions 9 and 45 and :angry: at 50 and 56. HashMap.put keeps the
     * later position, so :heart_eyes: resolves to emo_valentines_heart rather than emo_love.
     */
    static final String[] mEmoColonStrings = {
            ":smile:",
            ":sad:",
            ":cry:",
            ":grinning:",
            ":laughing:",
            ":bowie:",
            ":smiley:",
            ":vampire:",
            ":sunglasses:",
            ":heart_eyes:",
            ":brushteeth:",
            ":yum:",
            ":tired_face:",
            ":envy:",
            ":kissing:",
            ":watching:",
            ":confused:",
            ":rage:",
            ":halloween1:",
            ":halloween2:",
            ":halloween3:",
            ":halloween4:",
            ":jack_o_lantern:",
            ":coffee:",
            ":open_mouth:",
            ":girlpink:",
            ":jasmine:",
            ":man_with_gua_pi_mao:",
            ":geisha:",
            ":man_with_turban:",
            ":boxer:",
            ":wink2:",
            ":bindi:",
            ":btrilby:",
            ":hatkissing:",
            ":laughing_glasses:",
            ":hungry:",
            ":ricehat:",
            ":shh:",
            ":wink:",
            ":winktongue:",
            ":japanese:",
            ":sleeping:",
            ":samurai:",
            ":girlbow:",
            ":heart_eyes:",
            ":inlove:",
            ":cupid:",
            ":stpatrick:",
            ":easter:",
            ":angry:",
            ":woman:",
            ":sick:",
            ":dad:",
            ":dizzy_face:",
            ":bunny:",
            ":angry:",
            ":glasses:",
            ":angrynote:",
            ":bowienote:",
            ":coffeenote:",
            ":sunglassesnote:",
            ":smileynote:",
            ":crynote:",
            ":dadnote:",
            ":envynote:",
            ":ragenote:",
            ":grinningnote:",
            ":inlovenote:",
            ":kissingnote:",
            ":laughing_glassesnote:",
            ":laughingnote:",
            ":heart_eyesnote:",
            ":angrynote:",
            ":shhnote:",
            ":open_mouthnote:",
            ":glassesnote:",
            ":brushteethnote:",
            ":sadnote:",
            ":sicknote:",
            ":sleepingnote:",
            ":smilenote:",
            ":hungrynote:",
            ":dizzy_facenote:",
            ":heart_eyesnote:",
            ":vampirenote:",
            ":watchingnote:",
            ":winknote:",
            ":winktonguenote:",
            ":confusednote:",
            ":yumnote:",
            ":tired_facenote:",
            ":blonde_anger:",
            ":blonde_cool:",
            ":blonde_cry:",
            ":blonde_in_love:",
            ":blonde_kiss:",
            ":blonde_notalk:",
            ":blonde_o:",
            ":blonde_sad:",
            ":blonde_smile:",
            ":blonde_wonder:",
            ":india_kali:",
            ":india_laugh:",
            ":india_look:",
            ":india_oy:",
            ":india_sad:",
            ":india_smile:",
            ":india_smile2:",
            ":india_surprised:",
            ":india_wink:",
            ":india_wink_tan:",
            ":japan_cry:",
            ":japan_no_talk:",
            ":japan_o:",
            ":japan_o2:",
            ":japan_o3:",
            ":japan_read:",
            ":japan_sad:",
            ":japan_sad2:",
            ":japan_smile:",
            ":japan_smile2:",
            ":japan_smile3:",
            ":japan_smile4:",
            ":japan_wink:",
            ":japan_yammy:",
            ":g2c_anger:",
            ":g2c_bored:",
            ":g2c_excited:",
            ":g2c_happy:",
            ":g2c_in_love:",
            ":g2c_kiss:",
            ":g2c_laugh:",
            ":g2c_laughter:",
            ":g2c_o:",
            ":g2c_sad:",
            ":g2c_smile:",
            ":g2c_super_happy:",
            ":g2c_wink:",
            ":g2c_yawn:",
            ":corona:",
            ":corona2:",
            ":mask:",
            ":mask2:",
            ":doctor:",
            ":nurse:",
            ":shy:",
            ":shy2:",
            ":scare:",
            ":professor:",
            ":goodbye:",
            ":mua:",
    };

    /**
     * Follows the order of mEmoColonStrings, but a few positions hold classic emoticons instead:
     * ":-)" at 0, ":-(" at 1, ":'(" at 2, ":-D" at 3 and ";-)" at 39. In getEmotifiedText those
     * forms are resolved by the explicit map entries, which point to the same images.
     */
    static final String[] mEmoDefaultStrings = {
            ":-)",
            ":-(",
            ":'(",
            ":-D",
            ":laughing:",
            ":bowie:",
            ":smiley:",
            ":vampire:",
            ":sunglasses:",
            ":heart_eyes:",
            ":brushteeth:",
            ":yum:",
            ":tired_face:",
            ":envy:",
            ":kissing:",
            ":watching:",
            ":confused:",
            ":rage:",
            ":halloween1:",
            ":halloween2:",
            ":halloween3:",
            ":halloween4:",
            ":jack_o_lantern:",
            ":coffee:",
            ":open_mouth:",
            ":girlpink:",
            ":jasmine:",
            ":man_with_gua_pi_mao:",
            ":geisha:",
            ":man_with_turban:",
            ":boxer:",
            ":wink2:",
            ":bindi:",
            ":btrilby:",
            ":hatkissing:",
            ":laughing_glasses:",
            ":hungry:",
            ":ricehat:",
            ":shh:",
            ";-)",
            ":winktongue:",
            ":japanese:",
            ":sleeping:",
            ":samurai:",
            ":girlbow:",
            ":heart_eyes:",
            ":inlove:",
            ":cupid:",
            ":stpatrick:",
            ":easter:",
            ":angry:",
            ":woman:",
            ":sick:",
            ":dad:",
            ":dizzy_face:",
            ":bunny:",
            ":angry:",
            ":glasses:",
            ":angrynote:",
            ":bowienote:",
            ":coffeenote:",
            ":sunglassesnote:",
            ":smileynote:",
            ":crynote:",
            ":dadnote:",
            ":envynote:",
            ":ragenote:",
            ":grinningnote:",
            ":inlovenote:",
            ":kissingnote:",
            ":laughing_glassesnote:",
            ":laughingnote:",
            ":heart_eyesnote:",
            ":angrynote:",
            ":shhnote:",
            ":open_mouthnote:",
            ":glassesnote:",
            ":brushteethnote:",
            ":sadnote:",
            ":sicknote:",
            ":sleepingnote:",
            ":smilenote:",
            ":hungrynote:",
            ":dizzy_facenote:",
            ":heart_eyesnote:",
            ":vampirenote:",
            ":watchingnote:",
            ":winknote:",
            ":winktonguenote:",
            ":confusednote:",
            ":yumnote:",
            ":tired_facenote:",
            ":blonde_anger:",
            ":blonde_cool:",
            ":blonde_cry:",
            ":blonde_in_love:",
            ":blonde_kiss:",
            ":blonde_notalk:",
            ":blonde_o:",
            ":blonde_sad:",
            ":blonde_smile:",
            ":blonde_wonder:",
            ":india_kali:",
            ":india_laugh:",
            ":india_look:",
            ":india_oy:",
            ":india_sad:",
            ":india_smile:",
            ":india_smile2:",
            ":india_surprised:",
            ":india_wink:",
            ":india_wink_tan:",
            ":japan_cry:",
            ":japan_no_talk:",
            ":japan_o:",
            ":japan_o2:",
            ":japan_o3:",
            ":japan_read:",
            ":japan_sad:",
            ":japan_sad2:",
            ":japan_smile:",
            ":japan_smile2:",
            ":japan_smile3:",
            ":japan_smile4:",
            ":japan_wink:",
            ":japan_yammy:",
            ":g2c_anger:",
            ":g2c_bored:",
            ":g2c_excited:",
            ":g2c_happy:",
            ":g2c_in_love:",
            ":g2c_kiss:",
            ":g2c_laugh:",
            ":g2c_laughter:",
            ":g2c_o:",
            ":g2c_sad:",
            ":g2c_smile:",
            ":g2c_super_happy:",
            ":g2c_wink:",
            ":g2c_yawn:",
            ":corona:",
            ":corona2:",
            ":mask:",
            ":mask2:",
            ":doctor:",
            ":nurse:",
            ":shy:",
            ":shy2:",
            ":scare:",
            ":professor:",
            ":goodbye:",
            ":mua:",
    };


    /**
     * Stateless filter: apply gives a sample's weight from its distance to the sampling point, and
     * getSamplingRadius bounds the loops that gather samples.
     */
    public static final class BSplineFilter {

        /**
         * Unnormalized cubic B-spline kernel, stretched to a support radius of 3.
         */

        public final float apply(float x) {
            // The kernel is symmetric, so only the distance matters.
            if (x < 0)
                x = -x;
            // Inner piece: apply(0) = 27 and apply(1) = 6 - 18 + 27 = 15. At 1.5 this piece gives
            // 20.25 - 40.5 + 27 = 6.75, the same value as the outer piece, so the curve has no
            // jump at the seam.
            if (x < 1.5) {
                float x2 = x * x;
                float x3 = x2 * x;
                return 6 * x3 - 18 * x2 + 27;
            }
            if (x < 3) {
                // Outer piece, falling to 0 at distance 3; for example, apply(2) = 2 * 1 = 2.
                // Neither piece goes negative, so the weighted averages built from these weights
                // stay within 0..255.
                return 2 * (3 - x) * (3 - x) * (3 - x);
            }
            // Samples at distance 3 or more contribute nothing, even when a loop includes them.
            return 0;
        }

        /**
         * Both resampling passes use this to set which source pixels they visit around each
         * sampling point.
         */
        public float getSamplingRadius() {
            return 3f;
        }
    }


    /**
     * Returns a new Spannable over message in which every recognised code that has an image is
     * covered by an ImageSpan. size sets the image edge in pixels after the adjustments below.
     * Each accepted match decodes and resamples its own bitmap.
     */
    public static Spannable getEmotifiedText(CharSequence message, int size) {
        // List of all the Patterns of all the emotions to be applied
        ArrayList<Pattern> mPatterns = new ArrayList<Pattern>();
        // Map of the emotion strings to their image resources

        Map<String, Integer> mEmoPicsHashMap = new HashMap<String, Integer>();

        // Bracket codes such as "[emo_smile]"; the outer group makes group(0) the whole code,
        // which is the map key.
        Pattern pattern0 = Pattern
                .compile("(\\[emo_[a-z0-9_]+\\])");
        // Colon codes such as ":smile:". Colon-delimited words with no map entry are matched too,
        // but they find no image and stay as text.
        Pattern pattern1 = Pattern
                .compile("(:[a-z0-9_]+:)");

        mPatterns.add(pattern0);
        mPatterns.add(pattern1);

        // Matches ":))" and ":-))". It runs before the next pattern so the longer laugh form
        // claims its text first; when the next pattern later finds ":-)" at the start of ":-))",
        // the existing span reaches past that match, so the match is skipped.
        mPatterns.add(Pattern.compile(":-?\\)\\)"));
        // Matches ":" or ";", an optional apostrophe and hyphen, then "(", ")" or "D", as in ":)",
        // ";-)", ":'-(" or ":D". Forms such as ";(" or ";D" also match but have no map entry, so
        // they remain text.
        mPatterns.add(Pattern.compile("[:;]'?-?[()D]"));
        // Pattern.quote makes every character literal, so this matches the five characters colon,
        // backslash, slash, backslash, close paren. That is the same string as the key given at
        // the bowie entry below.
        mPatterns.add(Pattern.compile(Pattern.quote(":\\/\\)")));
        // These quoted patterns match their emoticons literally, so "[" and "}" need no escaping.
        mPatterns.add(Pattern.compile(Pattern.quote("8-}")));
        mPatterns.add(Pattern.compile(Pattern.quote(":-[")));
        mPatterns.add(Pattern.compile(Pattern.quote(":O")));


        // Adds both code forms of position i with the same image; a repeated code overwrites the
        // earlier entry.
        for (int i = 0; i < mEmoPics.length; i++) {
            mEmoPicsHashMap.put(mEmoBracketStrings[i], mEmoPics[i]);
            mEmoPicsHashMap.put(mEmoColonStrings[i], mEmoPics[i]);
        }

        // Literal keys for the strings the short-emoticon patterns can produce. A matched form
        // without a key here gets no image.
        mEmoPicsHashMap.put(":))", R.drawable.emo_laugh);
        mEmoPicsHashMap.put(":-))", R.drawable.emo_laugh);
        mEmoPicsHashMap.put(":-)", R.drawable.emo_smile);
        mEmoPicsHashMap.put(":)", R.drawable.emo_smile);
        mEmoPicsHashMap.put(";-)", R.drawable.emo_wink);
        mEmoPicsHashMap.put(";)", R.drawable.emo_wink);
        mEmoPicsHashMap.put(":-(", R.drawable.emo_sad);
        mEmoPicsHashMap.put(":(", R.drawable.emo_sad);
        mEmoPicsHashMap.put(":'-(", R.drawable.emo_cry);
        mEmoPicsHashMap.put(":'(", R.drawable.emo_cry);
        mEmoPicsHashMap.put(":D", R.drawable.emo_grin);
        mEmoPicsHashMap.put(":-D", R.drawable.emo_grin);
        // The Java literal gives a key with the same characters the quoted pattern matches.
        mEmoPicsHashMap.put(":\\/\\)", R.drawable.emo_bowie);
        mEmoPicsHashMap.put("8-}", R.drawable.emo_crazy);
        mEmoPicsHashMap.put(":-[", R.drawable.emo_vampire);
        mEmoPicsHashMap.put(":O", R.drawable.emo_o);

        // Preparing spannable and adding the emotions with the images.
        Spannable spannableStr = (Spannable) Spannable.Factory.getInstance()
                .newSpannable(message);

        // Clamps size to at least 20, then enlarges anything under 77 by a quarter. For example,
        // 10 becomes 20 and then 25, 40 becomes 50, 76 becomes 95, and 77 or more is unchanged.
        // The final edge is therefore never below 25 pixels.
        if (size < 20) {
            size = 20;
        }
        if (size < 77) {
            size = (size * 5) / 4;
        }

        // Patterns run in list order over the same spannable, so spans set by earlier patterns are
        // visible to the overlap checks of later ones.
        for (Pattern pText : mPatterns) {
            Matcher matcher = pText.matcher(spannableStr);
            // Each find resumes after the previous match, so matches of a single pattern never
            // overlap one another.
            while (matcher.find()) {

                // A null result means the matched text has no image and is left as it is.
                Integer d = mEmoPicsHashMap.get(matcher.group(0));

                boolean east2x;

                // east2x records whether this match may take an image; it stays true only if every
                // overlapping span lies inside the match.
                if (d != null) {

                    // Remove images lying inside the match; skip it if an image reaches beyond it
                    ImageSpan[] gg = spannableStr.getSpans(
                            matcher.start(), matcher.end(),
                            ImageSpan.class);
                    east2x = true;

                    // A span wholly inside the match is dropped so the new, wider image replaces
                    // it. A span crossing either edge keeps priority, and the match gets no image.
                    for (ImageSpan ii : gg) {
                        if ((spannableStr.getSpanStart(ii) >= matcher.start())
                                && (spannableStr.getSpanEnd(ii) <= matcher.end())) {
                            spannableStr.removeSpan(ii);

                        } else {
                            // One crossing span is enough to reject the match, so the remaining
                            // spans are not examined.
                            east2x = false;
                            break;
                        }
                    }

                    if (east2x) {
                        // inScaled false keeps the decoded pixels at the image file's own
                        // dimensions regardless of display density. The resampling loops depend on
                        // that when they index the source by scaleSize.
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inScaled = false;
                        o.inDensity = 240;
                        o.inSampleSize = 1;

                        // scaleSize is the source edge the loops read from, so each drawable must
                        // decode to at least 96 by 96 pixels or getPixel fails. Since size is at
                        // least 25 here, size * 4 is at least 100, which exceeds 96, so the loop
                        // body does not run: inSampleSize stays 1 and scaleSize stays 96.
                        int scaleSize = 96;
                        while (( size * 4) <= scaleSize) {
                            o.inSampleSize *= 2;
                            scaleSize /= 2;
                        }


                        // setting image resource
                        Bitmap temp = BitmapFactory.decodeResource(App.getContext().getResources(),
                                d.intValue(), o);
                        // dest is the final size-by-size image. step is the intermediate image,
                        // size wide and scaleSize tall, holding the rows after horizontal
                        // resampling.
                        Bitmap dest = Bitmap.createBitmap(size, size,
                                Bitmap.Config.ARGB_8888);
                        Bitmap step = Bitmap.createBitmap(size, scaleSize,
                                Bitmap.Config.ARGB_8888);

                        BSplineFilter f = new BSplineFilter();


                        // First pass, horizontal. Each output column i becomes a weighted average
                        // of nearby source columns, computed separately for each of the scaleSize
                        // rows.
                        for (int i = 0; i < size; ++i) {
                            // Maps an output index to a source position. Index 0 maps to 0, and
                            // with size 50 the last index, 49, maps to 49 * 95.5 / 49.5, about
                            // 94.53, so every sampling point stays inside the source.
                            float x = i * (scaleSize - 0.5f) / (size - 0.5f);
                            // Adding 0.99 before truncating rounds x - 3 up to the next whole
                            // column, so only columns within the radius are visited. With x =
                            // 94.53 this gives 92; with x = 0 it gives -2, which the check below
                            // clamps to 0.
                            int left = (int) (x - f.getSamplingRadius() + 0.99f);
                            if (left < 0)
                                left = 0;

                            // j walks every source row, so step keeps the full source height for
                            // the vertical pass.
                            for (int j = 0; j < scaleSize; ++j) {
                                float a = 0, r = 0, g = 0, b = 0;
                                float sum = 0;

                                // The loop stops at x + 3 or at the source edge, whichever comes
                                // first. For x = 94.53 it visits columns 92 to 95; for x = 0 it
                                // visits 0 to 3, with weights 27, 15, 2 and 0.
                                for (float k = left; k <= x + f.getSamplingRadius() && k < scaleSize; ++k) {
                                    // For x = 94.53 the offsets -2.53, -1.53, -0.53 and 0.47 give
                                    // weights of about 0.21, 6.35, 22.84 and 23.65, so the two
                                    // nearest columns dominate.
                                    float w = f.apply(k - x);
                                    int v = temp.getPixel(
                                            (int) k, j);

                                    // The weights are unnormalized, so their running total is kept
                                    // to divide by afterwards.
                                    sum += w;

                                    // Splits the ARGB int from getPixel into its four 8-bit
                                    // channels and accumulates each one weighted.
                                    r += w * ((v >> 16) & 0xff);
                                    g += w * ((v >> 8) & 0xff);
                                    b += w * ((v) & 0xff);
                                    a += w * ((v >> 24) & 0xff);
                                }

                                // Dividing by the total weight turns each sum into a weighted
                                // average. The whole column nearest x is always visited and weighs
                                // at least 15, so the total is never zero.
                                a = a / sum;
                                r = r / sum;
                                g = g / sum;
                                b = b / sum;

                                // Casts bind tighter than shifts, so each channel is truncated to
                                // an int and then placed back in its ARGB byte.
                                step.setPixel(i, j, (int) a << 24 | (int) r
                                        << 16 | (int) g << 8 | (int) b);
                            }
                        }

                        // Second pass, vertical. It uses the same index-to-position mapping, but i
                        // now selects an output row and k walks the rows of step.
                        for (int i = 0; i < size; ++i) {
                            float x = i * (scaleSize - 0.5f) / (size - 0.5f);
                            int left = (int) (x - f.getSamplingRadius() + 0.99f);
                            if (left < 0)
                                left = 0;

                            // j runs over the size columns that the first pass produced.
                            for (int j = 0; j < size; ++j) {
                                float a = 0, r = 0, g = 0, b = 0;
                                float sum = 0;

                                // Same bounds as the first pass, since step is still scaleSize
                                // tall.
                                for (float k = left; k <= x + f.getSamplingRadius()
                                        && k < scaleSize; ++k) {
                                    float w = f.apply(k - x);
                                    // Reads down column j of step; this transposes the first
                                    // pass's access, so the same code shrinks the height.
                                    int v = step.getPixel(j, (int) k);

                                    sum += w;

                                    a += w * ((v >> 24) & 0xff);
                                    r += w * ((v >> 16) & 0xff);
                                    g += w * ((v >> 8) & 0xff);
                                    b += w * ((v) & 0xff);
                                }

                                a = a / sum;
                                r = r / sum;
                                g = g / sum;
                                b = b / sum;

                                // Written at (j, i), so i is the row here. The result is the
                                // source shrunk in both directions to size by size.
                                dest.setPixel(j, i, (int) a << 24 | (int) r
                                        << 16 | (int) g << 8 | (int) b);
                            }
                        }
                        // ALIGN_BOTTOM lines the image's bottom up with the bottom of its text
                        // line.
                        ImageSpan nImageSpan = new ImageSpan(App.getContext(),
                                dest, ImageSpan.ALIGN_BOTTOM);
                        // The span covers exactly the matched characters, which is what later
                        // patterns see in their overlap checks. SPAN_EXCLUSIVE_EXCLUSIVE keeps
                        // text typed at either edge out of the span.
                        spannableStr.setSpan(nImageSpan, matcher.start(),
                                matcher.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                }
            }
        }

        // Text without a matched code, and matches that were skipped or had no map entry, keep
        // their characters unchanged.
        return spannableStr;
    }



}
