/*
 * Static helpers for a questionnaire app about animals. They parse questionnaire and lookup-list
 * JSON from the app assets into Questionnaire, Section and Question objects, decide which
 * questions show from stored answers, turn stored answer codes back into labels, and score
 * finished sections. Parsed assets, built questionnaires and bitmaps decoded from storage stay in
 * static caches for the life of the process, so repeated calls share the same objects and
 * refreshQuestions' changes to a Section are seen by later readers. Network work runs in
 * AsyncTasks on the serial executor, so stats fetches, photo uploads, answer sends, data erasure
 * and push unregistration run one at a time in the order they were queued. sendSections adds
 * loadScoreForSection's scores to each upload and stores the returned statistics through
 * saveStats, and eraseData chains into unregisterPushIdOnServer, which then issues a new user
 * identifier.
 */
package fr.cyvarex.chiensetchats.commons;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.database.DbStorage;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.Contribution;
import fr.cyvarex.chiensetchats.objects.DataStatus;
import fr.cyvarex.chiensetchats.objects.Question;
import fr.cyvarex.chiensetchats.objects.Questionnaire;
import fr.cyvarex.chiensetchats.objects.Section;
import fr.cyvarex.chiensetchats.objects.SectionStat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; every method works on the arguments it is given or on the static
 * caches declared below.
 */
public class Utils implements Constants {

    /**
     * Country choices from Pays.json, filled when loadQuestionnaire builds the first Pays question
     * and then shared by every later one. The map goes from the code, read as the JSON value, to
     * the label, read as the JSON key, and is sorted by that code.
     */
    public static LinkedHashMap<String, String> sCountries;
    /**
     * Built like sCountries from RaceC.json and RaceD.json, but sorted by label (byKey false), so
     * these lists appear in name order.
     */
    public static LinkedHashMap<String, String> sRacesC;
    public static LinkedHashMap<String, String> sRacesD;

    /**
     * Built questionnaires keyed by asset file name. loadQuestionnaire adds an entry only after a
     * successful parse, so a file that failed is parsed again on the next call.
     */
    private static final HashMap<String, Questionnaire> sQuestionnaires = new HashMap<String, Questionnaire>();
    /**
     * Parsed asset JSON keyed by asset name and kept for the life of the process. Every caller
     * gets the same JSONObject instance for a given name.
     */
    private static final HashMap<String, JSONObject> sAssetsCache = new HashMap<String, JSONObject>();

    /**
     * Names at the root of the assets folder. They are listed once, on the first
     * loadImageFromAssets call, and reused to check that a picture exists before opening it.
     */
    private static List<String> sAssetsFiles;

    // Bitmap memory cache sized to an eighth of the available heap, in kilobytes
    private static final int sMaxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * With a 256 MB heap limit, sMaxMemory is 262144 KB, so the cache holds up to 32768 KB of
     * bitmaps.
     */
    private static final int sCacheSize = sMaxMemory / 8;
    /**
     * Keys are file paths. loadImageFromStorage fills the cache and removeFromCache evicts from
     * it. Once the total passes sCacheSize, the least recently used bitmaps drop out.
     */
    private static LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(sCacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Reports each bitmap in kilobytes, the same unit as sCacheSize. A 1080x1920 ARGB_8888
            // bitmap takes 8294400 bytes and so counts as 8100.
            return bitmap.getByteCount() / 1024;
        }
    };

    /**
     * Gives progress through a section for one animal. It walks the matching section's questions
     * in order and keeps the position of the last one with a stored answer, as a percentage of the
     * section's question count. With five questions and answers to the first and third, the last
     * hit is index 2, so the result is (3*100)/5 = 60. Integer division truncates, so one of three
     * gives 33. An unanswered section, an unknown section id or any failure while loading gives 0.
     */
    public static int getProgressBarPercent(Context context, int idCurrentQuestionnaire, Section section, long animalId) {
        Questionnaire questionnaire;
        Section tmpSection;
        Question tmpQuestion;
        Answer answer;
        int progress;

        try {
            progress = 0;
            // File names follow the Questionnaire<N>.json pattern, so id 2 reads
            // Questionnaire2.json. After the first load, the cached questionnaire is reused.
            questionnaire = loadQuestionnaire(context, "Questionnaire" + idCurrentQuestionnaire + ".json");

            for (int i = 0; i < questionnaire.getSections().size(); i++) {
                tmpSection = questionnaire.getSections().get(i);
                // Section ids match case-insensitively here, while refreshQuestions and
                // getSectionFromQuestionnaire compare them exactly.
                if (tmpSection.getId().equalsIgnoreCase(section.getId())) {
                    // This loop iterates getQuestions. Once refreshQuestions has run on this
                    // cached questionnaire, that list holds only the visible questions, so the
                    // percentage is taken over those.
                    for (int j = 0; j < tmpSection.getQuestions().size(); j++) {
                        tmpQuestion = tmpSection.getQuestions().get(j);
                        answer = Answer.getByQuestionIdAndAnimalId(context, tmpQuestion.getId(), animalId);
                        if (answer != null) {
                            // Later matches overwrite earlier ones, so the result reflects the
                            // furthest answered question, not how many questions are answered.
                            progress = ((j + 1) * 100) / tmpSection.getQuestions().size();
                        }
                    }
                }
            }
        } catch (Exception e) {
            progress = 0;
        }
        return progress;
    }

    /**
     * Gives the position of a question within its section as a percentage, rounded down: the third
     * of eight questions gives (3*100)/8 = 37. It returns 0 when the section or question id is not
     * found or the load fails.
     */
    public static int getProgressBarPercent(Context context, int idCurrentQuestionnaire, Section section, Question question) {
        Questionnaire questionnaire;
        Section tmpSection;
        Question tmpQuestion;
        int progress;

        try {
            progress = 0;
            questionnaire = loadQuestionnaire(context, "Questionnaire" + idCurrentQuestionnaire + ".json");

            for (int i = 0; i < questionnaire.getSections().size(); i++) {
                tmpSection = questionnaire.getSections().get(i);
                if (tmpSection.getId().equalsIgnoreCase(section.getId())) {
                    for (int j = 0; j < tmpSection.getQuestions().size(); j++) {
                        tmpQuestion = tmpSection.getQuestions().get(j);
                        // Question ids compare case-insensitively. If two ids in the section
                        // match, the later position wins.
                        if (tmpQuestion.getId().equalsIgnoreCase(question.getId())) {
                            progress = ((j + 1) * 100) / tmpSection.getQuestions().size();
                        }
                    }
                }
            }
        } catch (Exception e) {
            progress = 0;
        }
        return progress;
    }


    /**
     * Returns the labels of a lookup asset in the order keys() yields them. getContentFromJSON
     * returns null when the asset can't be read or a value isn't an integer, and addAll then
     * throws a NullPointerException to the caller.
     */
    public static ArrayList<String> getSpinnerContent(Context context, String jsonKey) {
        ArrayList<String> spinnerContent = new ArrayList<String>();
        spinnerContent.addAll(getContentFromJSON(context, jsonKey).values());
        return spinnerContent;
    }

    /**
     * Maps each JSON key, the label, to its integer value, in the order keys() yields them. It
     * prints the stack trace and returns null when the asset can't be read or any value can't be
     * read as an integer.
     */
    public static LinkedHashMap<String, Integer> getInvertedContentFromJSON(Context context, String jsonName) {
        LinkedHashMap<String, Integer> spinnerContent = new LinkedHashMap<String, Integer>();
        String key;
        try {
            JSONObject itemJson = loadJSONFromAssets(context, jsonName);
            Iterator<String> iter = itemJson.keys();

            while (iter.hasNext()) {
                key = iter.next();
                spinnerContent.put(key, itemJson.getInt(key));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            spinnerContent = null;
        }
        return spinnerContent;
    }

    /**
     * Inverse of getInvertedContentFromJSON: maps the integer value to the JSON key. If two keys
     * share a value, only the later label is kept, at the position the first one took, because a
     * LinkedHashMap put on an existing key keeps its place. getTextForSpinner uses this map to
     * turn a stored code into a label.
     */
    public static LinkedHashMap<Integer, String> getContentFromJSON(Context context, String jsonName) {
        LinkedHashMap<Integer, String> spinnerContent = new LinkedHashMap<Integer, String>();
        String key;
        try {
            JSONObject itemJson = loadJSONFromAssets(context, jsonName);
            Iterator<String> iter = itemJson.keys();

            while (iter.hasNext()) {
                key = iter.next();
                spinnerContent.put(itemJson.getInt(key), key);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            spinnerContent = null;
        }
        return spinnerContent;
    }

    /**
     * Works like getContentFromJSON but keeps the value as text, so codes need not be integers.
     * The map goes from JSON value to JSON key, and loadQuestionnaire passes it to sortHashMap. It
     * returns null on any read or parse failure.
     */
    public static LinkedHashMap<String, String> getFromJSON(Context context, String jsonName) {
        LinkedHashMap<String, String> spinnerContent = new LinkedHashMap<String, String>();
        String key;

        try {
            JSONObject itemJson = loadJSONFromAssets(context, jsonName);
            Iterator<String> iter = itemJson.keys();

            while (iter.hasNext()) {
                key = iter.next();
                spinnerContent.put(itemJson.getString(key), key);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            spinnerContent = null;
        }
        return spinnerContent;
    }

    /**
     * Reads and parses an asset once per name; later calls are served from sAssetsCache. A missing
     * file or malformed JSON throws to the caller and caches nothing, so the next call tries
     * again.
     */
    private static JSONObject loadJSONFromAssets(Context context, String jsonName) throws Exception {
        if (!sAssetsCache.containsKey(jsonName)) {
            InputStream is = null;
            try {
                is = context.getAssets().open(jsonName);
                // The asset is decoded as UTF-8, so any non-ASCII text in the JSON assets must be
                // stored in that encoding.
                String strContent = IOUtils.toString(is, "UTF-8");
                JSONObject jsonContent = new JSONObject(strContent);
                sAssetsCache.put(jsonName, jsonContent);
            } finally {
                // Runs on success and on failure. closeQuietly accepts null, which covers open()
                // throwing before is was set.
                IOUtils.closeQuietly(is);
            }
        }
        return sAssetsCache.get(jsonName);
    }

    /**
     * Builds an ordered map of every integer from min to max inclusive, with the number's text as
     * both key and value. For 2018 to 2020 it gives three entries, "2018", "2019" and "2020". It
     * returns an empty map when min is above max.
     */
    public static LinkedHashMap<String, String> buildIntervalle(int min, int max) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (int i = min; i <= max; i++) {
            try {
                result.put(Integer.toString(i), Integer.toString(i));
            } catch (Exception e) {
                Log.d("Affichage Question", "Erreur intervalle dans JSON");
                break;
            }
        }
        return result;
    }

    /**
     * Decodes a multi-choice answer stored as a string of digits. Each '1' stands for a choice id
     * made of a 1 followed by as many zeros as there are characters after it. For "0101", the '1'
     * at index 1 has two characters after it and gives "100", and the last '1' gives "1", so the
     * result is ["100", "1"]. Any other character is skipped, and an empty string gives an empty
     * list.
     */
    public static ArrayList<String> getSelectedAnswersAsArray(String idReponsesSelectionnees) {

        int trailingZeros;
        String choiceId;
        ArrayList<String> selected = new ArrayList<String>();

        for (int j = 0; j < idReponsesSelectionnees.length(); j++) {
            Character digit = idReponsesSelectionnees.charAt(j);
            if (Character.toString(digit).equals("1") == true) {
                choiceId = String.valueOf("" + digit);
                trailingZeros = ((idReponsesSelectionnees.length() - j) - 1);
                for (int l = 0; l < trailingZeros; l++) choiceId += "0";
                selected.add(choiceId);
            }
        }
        return selected;
    }

    /**
     * Builds the Questionnaire for an asset file once, caches it in sQuestionnaires, and returns
     * the same object on later calls, which refreshQuestions may since have narrowed. Each
     * question is parsed according to its type: entier and reel, the three lookup types, texte,
     * the choice types and intervalle each use their own Question constructor, and any other type
     * is dropped. Any exception, such as a missing required field, prints the stack trace and
     * leaves nothing cached, so the method returns null.
     */
    public static Questionnaire loadQuestionnaire(Context context, String fileName) {
        JSONObject questionnaireJSON, sectionJSON, choices, questionJSON, contributions;
        JSONArray sections, questions;
        ArrayList<Section> listSections;
        ArrayList<Question> listQuestions;
        Section section;
        Question question;
        Questionnaire questionnaire;
        String type, response;
        int max;

        if (!sQuestionnaires.containsKey(fileName)) {
            try {
                questionnaireJSON = loadJSONFromAssets(context, fileName);
                sections = questionnaireJSON.getJSONArray("Sections");
                listSections = new ArrayList<Section>();
                for (int i = 0; i < sections.length(); i++) {
                    listQuestions = new ArrayList<Question>();
                    sectionJSON = sections.getJSONObject(i);
                    // A section without a Questions array is still added, with an empty question
                    // list.
                    questions = sectionJSON.optJSONArray("Questions");
                    if (questions != null) {
                        for (int j = 0; j < questions.length(); j++) {
                            question = null;
                            questionJSON = questions.getJSONObject(j);
                            // optString gives an empty string when type is missing. That matches
                            // no branch below, so the question is dropped.
                            type = questionJSON.optString("type");
                            response = questionJSON.optString("reponse");
                            // entier and reel share one constructor with no bounds or choices, and
                            // the type string is stored as read.
                            if (type.equalsIgnoreCase("entier") || type.equalsIgnoreCase("reel")) {
                                question = new Question(questionJSON.optString("id"), questionJSON.optString("libelle"), questionJSON.optString("substitution"),
                                        questionJSON.optString("condition") , questionJSON.optString("requis"), questionJSON.optString("defaut"), type,
                                        questionJSON.optString("presentation"), response);
                            } else if (type.equalsIgnoreCase("Pays") || type.equalsIgnoreCase("raceC") || type.equalsIgnoreCase("raceD")) {
                                question = new Question(questionJSON.optString("id"), questionJSON.optString("libelle"), questionJSON.optString("substitution"),
                                        questionJSON.optString("condition"), questionJSON.optString("requis"), questionJSON.optString("defaut"), type,
                                        questionJSON.optString("presentation"), response);
                                // Each Pays, raceC or raceD list loads on the first question of
                                // that type in any questionnaire and is then shared through the
                                // static fields, so every such Question holds the same map
                                // instance.
                                if (type.equalsIgnoreCase("Pays")) {
                                    if (Utils.sCountries == null) {
                                        // Pays entries are ordered by code, numerically when both
                                        // codes parse as integers, so "9" comes before "10".
                                        Utils.sCountries = Utils.sortHashMap(Utils.getFromJSON(context, "Pays.json"), true);
                                    }
                                    question.setChoices(Utils.sCountries);
                                } else if (type.equalsIgnoreCase("raceC")) {
                                    if (Utils.sRacesC == null) {
                                        // Race lists are ordered by label, not by code.
                                        Utils.sRacesC = Utils.sortHashMap(Utils.getFromJSON(context, "RaceC.json"), false);
                                    }
                                    question.setChoices(Utils.sRacesC);
                                } else if (type.equalsIgnoreCase("raceD")) {
                                    if (Utils.sRacesD == null) {
                                        Utils.sRacesD = Utils.sortHashMap(Utils.getFromJSON(context, "RaceD.json"), false);
                                    }
                                    question.setChoices(Utils.sRacesD);
                                }
                            } else if (type.equals("texte")) {
                                // getString on id throws when id is missing, and the outer catch
                                // then fails the whole questionnaire.
                                question = new Question(questionJSON.getString("id"), questionJSON.optString("libelle"), questionJSON.optString("substitution"),
                                        questionJSON.optString("condition"), questionJSON.optString("requis"), questionJSON.optString("defaut"), type,
                                        questionJSON.optInt("lgmax"), questionJSON.optString("presentation"), response);
                            } else if (type.equals("Choix".toLowerCase()) || type.equals("booleen") || type.equals("cumul")) {
                                choices = questionJSON.getJSONObject("Choix");
                                // When presentation reads as the text "null", the question type
                                // decides how getListChoix reads the choices. Otherwise the
                                // presentation value decides, so a presentation of "booleen"
                                // selects the two-entry boolean parse.
                                if (questionJSON.optString("presentation").equals("null") || questionJSON.optString("presentation").equals(null)) {
                                    question = new Question(questionJSON.getString("id"), questionJSON.optString("libelle"), questionJSON.optString("substitution"),
                                            questionJSON.optString("condition"), questionJSON.optString("requis"), questionJSON.optString("defaut"), type,
                                            getListChoix(choices, type), questionJSON.optString("presentation"), response);
                                } else {
                                    question = new Question(questionJSON.getString("id"), questionJSON.optString("libelle"), questionJSON.optString("substitution"),
                                            questionJSON.optString("condition"), questionJSON.optString("requis"), questionJSON.optString("defaut"), type,
                                            getListChoix(choices, questionJSON.optString("presentation")), questionJSON.optString("presentation"), response);
                                }
                            } else if (type.equals("intervalle")) {
                                // A max of "null" means the current calendar year, so a range from
                                // an earlier year runs up to this year. getString throws when max
                                // is absent, which fails the whole load.
                                if (questionJSON.getString("max").equals("null")) {
                                    max = Calendar.getInstance().get(Calendar.YEAR);
                                } else {
                                    max = questionJSON.getInt("max");
                                }
                                // min and condition are read with getters that throw when the
                                // field is absent, so an intervalle question must carry both.
                                question = new Question(questionJSON.optString("id"), questionJSON.optString("libelle"), questionJSON.optString("substitution"), questionJSON.getString("condition"),
                                        questionJSON.optString("requis"), questionJSON.optString("defaut"), type, questionJSON.getInt("min"), max, questionJSON.optString("presentation"), response);
                            }
                            if (question != null) {
                                listQuestions.add(question);
                            }
                        }
                    }
                    // A Photos object becomes a map of photo keys to text through getListImages.
                    // Without one, the section gets null for its images.
                    contributions = sectionJSON.optJSONObject("Photos");
                    if (contributions == null) {
                        section = new Section(sectionJSON.optString("id"), sectionJSON.optString("type"), sectionJSON.optString("titre"),
                                sectionJSON.optString("duree"), sectionJSON.optString("introduction"), sectionJSON.optString("modeemploi"),
                                sectionJSON.optString("feedback"), listQuestions, null, sectionJSON.optString("video"));
                    } else {
                        section = new Section(sectionJSON.optString("id"), sectionJSON.optString("type"), sectionJSON.optString("titre"),
                                sectionJSON.optString("duree"), sectionJSON.optString("introduction"), sectionJSON.optString("modeemploi"),
                                sectionJSON.optString("feedback"), listQuestions, getListImages(contributions), sectionJSON.optString("video"));
                    }

                    listSections.add(section);
                }

                // priorite reads as 0 when absent. Sections keep the order they have in the file.
                questionnaire = new Questionnaire(questionnaireJSON.optString("id"), questionnaireJSON.optString("titre"), questionnaireJSON.optString("introduction"),
                        questionnaireJSON.optString("categorie"), questionnaireJSON.optInt("priorite"), listSections);

                // The questionnaire is stored only after the whole file parsed, so callers never
                // get a half-built one.
                sQuestionnaires.put(fileName, questionnaire);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returns null when this load failed and no earlier load had succeeded.
        return sQuestionnaires.get(fileName);
    }

    /**
     * Returns a new insertion-ordered copy of map, sorted either by key or by value. By key, two
     * keys compare as integers when both parse, and as strings otherwise, so "9" precedes "10" but
     * "10" precedes "9a". By value, labels compare with String.compareTo, which is case-sensitive
     * and puts uppercase before lowercase. Collections.sort is stable, so equal entries keep their
     * original order.
     */
    public static LinkedHashMap<String, String> sortHashMap(LinkedHashMap<String, String> map, final boolean byKey) {
        List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> lhs,
                               Map.Entry<String, String> rhs) {
                int comparison;
                if (byKey) {
                    try {
                        int intA = Integer.parseInt(lhs.getKey());
                        int intB = Integer.parseInt(rhs.getKey());
                        comparison = intA == intB ? 0 : intA < intB ? -1 : 1;
                    } catch (Exception e) {
                        comparison = lhs.getKey().compareTo(rhs.getKey());
                    }
                } else {
                    comparison = lhs.getValue().compareTo(rhs.getValue());
                }
                return comparison;
            }
        });
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * A null answerSelected is ignored entirely: no status is written and no answer is stored. A
     * null animal is recorded under animal id 0, the same id the status lookups use.
     */
    public static void storeAnswers(Context context, String answerSelected, Animal animal, String idQuestionnaire, String idQuestion, String idSection, int groupPriority) {
        DataStatus status;
        int etat;
        if (answerSelected != null) {
            // Mark the questionnaire (type 0) and the section (type 1) as started when they have no status yet
            etat = DataStatus.getStatus(context, idQuestionnaire, DataStatus.TYPE_QUESTIONNAIRE, animal != null ? animal.getId() : 0);
            if (etat == DataStatus.STATUS_NONE) {
                // A status row is inserted only when getStatus reports none, so an existing
                // status, in progress or otherwise, is left unchanged.
                status = new DataStatus(-1, DataStatus.TYPE_QUESTIONNAIRE, idQuestionnaire, DataStatus.STATUS_IN_PROGRESS, animal != null ? animal.getId() : 0);
                status.insert(context);
            }
            etat = DataStatus.getStatus(context, idSection, DataStatus.TYPE_SECTION, animal != null ? animal.getId() : 0);
            if (etat == DataStatus.STATUS_NONE) {
                status = new DataStatus(-1, DataStatus.TYPE_SECTION, idSection, DataStatus.STATUS_IN_PROGRESS, animal != null ? animal.getId() : 0);
                status.insert(context);
            }
            // Each call inserts a new Answer with both boolean flags false and the caller's
            // groupPriority.
            Answer answer = new Answer(-1, animal != null ? animal.getId() : 0, idQuestionnaire, idSection, idQuestion, answerSelected, false, false, groupPriority);
            answer.insert(context);
        }
    }

    /**
     * Copies picked content into the file and syncs it to disk. The source opens first, so an
     * unreadable one leaves the file whole. A failure is logged and returns false.
     */
    public static boolean copyToFile(Context context, Uri source, File target) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getContentResolver().openInputStream(source);
            // Opening the output stream truncates an existing target, so a failure after this
            // point can leave a partial file.
            fos = new FileOutputStream(target);
            // copyLarge streams in chunks, so large content never has to fit in memory at once.
            IOUtils.copyLarge(is, fos);
            fos.getFD().sync();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // closeQuietly accepts null, which covers a stream that never opened.
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Call this after the file at path changes or is deleted; otherwise loadImageFromStorage keeps
     * returning the old bitmap from the cache.
     */
    public static void removeFromCache(String path) {
        sMemoryCache.remove(path);
    }

    /**
     * Returns the cached bitmap for path, or decodes the file scaled to about the screen width and
     * caches it. A first pass reads only the dimensions, and a second decodes with a sample size.
     * A 4000-pixel-wide photo on a 1080-pixel screen gives ceil(3.7) = 4, so it decodes about 1000
     * pixels wide. The method returns null when the file is missing or can't be decoded. It
     * catches Throwable, so an OutOfMemoryError while decoding also yields null.
     */
    public static Bitmap loadImageFromStorage(String path, Context context) {
        Bitmap bitmap = sMemoryCache.get(path);
        if (bitmap == null) {
            FileInputStream fis = null;
            BitmapFactory.Options options;
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int scale;

            try {
                fis = new FileInputStream(path);
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fis, null, options);
                // The bounds pass consumed the stream, so it is closed and the file reopened for
                // the real decode.
                IOUtils.closeQuietly(fis);

                // The sample size is never below 1, so images narrower than the screen decode at
                // full size.
                scale = (int) Math.max(Math.ceil((float) options.outWidth / (float) width), 1);
                options.inJustDecodeBounds = false;
                // BitmapFactory rounds a sample size that is not a power of two down to one that
                // is, so a scale of 3 decodes at half size.
                options.inSampleSize = scale;

                fis = new FileInputStream(path);
                bitmap = BitmapFactory.decodeStream(fis, null, options);

                // decodeStream returns null for data it can't read. Such a result is not cached,
                // so a later call tries again.
                if (bitmap != null) {
                    sMemoryCache.put(path, bitmap);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Closes the second stream, or the first one when the bounds pass threw before it was
            // closed.
            IOUtils.closeQuietly(fis);
        }
        return bitmap;
    }

    /**
     * Decodes an asset picture scaled to the screen width, using the three-argument form below.
     */
    public static Bitmap loadImageFromAssets(Context context, String name) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        return Utils.loadImageFromAssets(context, name, width);
    }

    /**
     * Loads name + ".jpg" from the root of the assets, scaled so its width comes near the given
     * width, with the same two-pass decode as loadImageFromStorage. It returns null when no such
     * file is listed or decoding fails. Asset bitmaps are not cached, so each call decodes again.
     */
    public static Bitmap loadImageFromAssets(Context context, String name, int width) {
        InputStream is = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options;
        int scale;
        try {
            if (sAssetsFiles == null) {
                // Only the root folder is listed, so pictures in subfolders are never found.
                sAssetsFiles = Arrays.asList(context.getAssets().list(""));
            }
            // name must be given without an extension, and only .jpg files are looked for.
            if (sAssetsFiles.contains(name + ".jpg")) {
                is = context.getAssets().open(name + ".jpg", AssetManager.ACCESS_BUFFER);
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                IOUtils.closeQuietly(is);

                scale = (int) Math.max(Math.ceil((float) options.outWidth / (float) width), 1);
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;

                is = context.getAssets().open(name + ".jpg", AssetManager.ACCESS_BUFFER);
                bitmap = BitmapFactory.decodeStream(is, null, options);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        IOUtils.closeQuietly(is);
        return bitmap;
    }

    /**
     * Turns a Choix object into an ordered map from choice code, as text, to label, sorted by code
     * through the TreeMap. In the general case each key maps to its integer value. Keys reading
     * Non or Oui in any case are special: exactly "Non" takes 0, while "Oui" in any case, or Non
     * in other casing, takes 1. A value that isn't an integer skips that entry. In booleen mode,
     * the first two keys in iteration order become 0 and 1, whatever their values; fewer than two
     * keys throws NoSuchElementException.
     */
    public static LinkedHashMap<String, String> getListChoix(JSONObject choices, String typeQuestion) {
        LinkedHashMap<String, String> listeChoix;
        TreeMap<Integer, String> map;
        String key;
        Iterator<String> iter;

        listeChoix = new LinkedHashMap<String, String>();
        map = new TreeMap<Integer, String>();
        iter = choices.keys();

        if (!typeQuestion.equals("booleen")) {
            while (iter.hasNext()) {
                key = iter.next();

                try {
                    if (key.equalsIgnoreCase("Non") || key.equalsIgnoreCase("Oui")) {
                        if (key.equals("Non")) {
                            map.put(0, key);
                        } else {
                            map.put(1, key);
                        }
                    } else {
                        // If two labels carry the same integer, the later one replaces the earlier
                        // under that code.
                        map.put(choices.getInt(key), key);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The order in which keys() yields the two labels decides which one becomes 0 and
            // which becomes 1.
            map.put(0, iter.next());
            map.put(1, iter.next());
        }

        // The TreeMap iterates codes in ascending order, so the result is sorted by code whatever
        // the order in the JSON.
        for (int i : map.keySet()) {
            listeChoix.put(String.valueOf(i), map.get(i));
        }

        return listeChoix;
    }

    /**
     * Copies each key of the Photos object with its value as text. optString turns values that are
     * not strings into their text form.
     */
    public static LinkedHashMap<String, String> getListImages(JSONObject images) {

        LinkedHashMap<String, String> listImages = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        String key;

        Iterator<String> iter = images.keys();
        while (iter.hasNext()) {
            key = iter.next();
            map.put(key, images.optString(key));
        }

        listImages.putAll(map);

        return listImages;
    }

    /**
     * Looks up the label for a boolean answer code directly in the question's choice map.
     * getListChoix keys booleen choices as "0" and "1", so any other code gives null.
     */
    public static String getTextForBoolean(String bool, Question question) {

        return question.getChoices().get(bool);
    }

    /**
     * Gives the label for a stored code of a Pays, raceC or raceD question. It reads the matching
     * lookup asset and compares the code with each integer value's text, so "07" won't match 7.
     * For race questions, an unknown code falls back to the dontKnow string resource. A country
     * code with no match, or any other question type, gives null.
     */
    public static String getTextForSpinner(String choice, Question question, Context context) {
        LinkedHashMap<Integer, String> existingValues;
        String res = null;
        String fileName = null;

        try {
            if (question.getType().equalsIgnoreCase("Pays")) {
                fileName = "Pays.json";
            } else if (question.getType().equalsIgnoreCase("raceD")) {
                fileName = "RaceD.json";
            } else if (question.getType().equalsIgnoreCase("raceC")) {
                fileName = "RaceC.json";
            }
            existingValues = Utils.getContentFromJSON(context, fileName);
            for (Map.Entry<Integer, String> existingValue : existingValues.entrySet()) {
                // A linear scan over the whole asset map; the first value whose text equals choice
                // wins.
                if (existingValue.getKey().toString().equals(choice)) {
                    res = existingValue.getValue().toString();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if ((res == null) && (question.getType().equalsIgnoreCase("raceD")
                || question.getType().equalsIgnoreCase("raceC"))) {
            res = context.getString(R.string.dontKnow);
        }
        return res;
    }

    /**
     * Gives the label for a single-choice code. Choice keys match case-insensitively, and an empty
     * string comes back when none matches.
     */
    public static String getTextForChoix(String choix, Question question) {
        Collection c;
        Iterator it;

        c = question.getChoices().keySet();
        it = c.iterator();
        while (it.hasNext()) {
            String id = (String) it.next();

            if (id.equalsIgnoreCase(choix)) {
                return question.getChoices().get(id);
            }
        }

        return "";
    }

    /**
     * Builds the label text for a multi-choice answer. The exact answer "0" is looked up as a
     * choice key on its own. Any other answer is decoded with getSelectedAnswersAsArray, and each
     * decoded id found among the choice keys adds its label, joined with " | ". For "0101" with
     * choices "1" labelled A and "100" labelled B, the decoded order is "100" then "1", giving "B
     * | A". Ids with no matching key are skipped, and no match at all gives an empty string.
     */
    public static String getTextForCumul(String reponses, Question question) {
        Collection c;
        Iterator it;
        ArrayList<String> selected;
        String labelReponses = "";
        String id = "";

        // The loop for "0" does not break, so if several keys equal "0" ignoring case, the last
        // one wins.
        if (reponses.equals("0") == true) {
            c = question.getChoices().keySet();
            it = c.iterator();
            while (it.hasNext()) {
                id = (String) it.next();
                if (id.equalsIgnoreCase(reponses)) {
                    labelReponses = question.getChoices().get(id);
                }
            }
        } else {
            selected = Utils.getSelectedAnswersAsArray(reponses);

            for (int k = 0; k < selected.size(); k++) {
                c = question.getChoices().keySet();
                it = c.iterator();
                while (it.hasNext()) {
                    id = (String) it.next();
                    if (id.equalsIgnoreCase(selected.get(k))) {
                        if (labelReponses.equals("")) {
                            labelReponses = question.getChoices().get(id);
                        } else {
                            labelReponses += " | " + question.getChoices().get(id);
                        }
                        break;
                    }
                }
            }
        }
        return labelReponses;
    }

    /**
     * Rebuilds the section's visible question list from getTotalQuestions. It keeps each question
     * whose term is the text "null" or passes getConditions for the animal, and stores the result
     * back with setQuestions. The same Section object is changed and returned, so when it comes
     * from the cached questionnaire, every later reader of getQuestions sees the filtered list.
     * idSection must name an existing section; otherwise section stays null and getTotalQuestions
     * throws.
     */
    public static Section refreshQuestions(Context context, Questionnaire questionnaire, String idSection, Animal animal) {
        ArrayList<Question> result;
        ArrayList<Question> allQuestions;
        Section section = null;

        for (int i = 0; i < questionnaire.getSections().size(); i++) {
            if (questionnaire.getSections().get(i).getId().equals(idSection)) {
                section = questionnaire.getSections().get(i);
            }
        }
        allQuestions = section.getTotalQuestions();
        result = new ArrayList<Question>();
        for (int i = 0; i < allQuestions.size(); i++) {
            // A term that reads "null" means the question has no condition. An empty term goes to
            // getConditions instead, which returns false for it, so that question is hidden.
            if (allQuestions.get(i).getTerm().equals("null")) {
                result.add(allQuestions.get(i));
            } else {
                if (getConditions(context, allQuestions.get(i).getTerm(), animal)) {
                    result.add(allQuestions.get(i));
                }
            }
        }
        section.setQuestions(result);
        return section;
    }

    /**
     * Evaluates a condition made only of clauses joined by &&. Each clause compares a question's
     * stored answer with an integer, true or false, using >=, <=, >, <, == or !=. It returns false
     * at the first clause that fails, lacks a stored answer, or has no operator or right side. For
     * "q2_S1_C1 >= 2 && q5_S1_C1 == true" with stored answers "3" and "true", 3 >= 2 and 1 == 1
     * both hold, so the result is true. A right side that is not an integer, true or false throws
     * NumberFormatException to the caller.
     */
    public static boolean getConditions(Context context, String conditionInitiale, Animal animal) {
        ArrayList<String> conditions;
        int realValue;
        int conditionValue;
        boolean isConditionRespected = true;
        int i;
        String[] clauses, condition;
        Answer answer;
        String answerValue;

        conditions = new ArrayList<String>();
        // All whitespace is removed before splitting, so "a >= 2" and "a>=2" read the same.
        clauses = conditionInitiale.replaceAll("\\s", "").split("&&");
        for (i = 0; i < clauses.length; i++) {
            conditions.add(clauses[i]);
        }

        for (i = 0; i < conditions.size(); i++) {
            condition = new String[]{};

            // The two-character operators are tested before > and <, so that "a>=3" is not split
            // at > into "a" and "=3".
            if (conditions.get(i).contains(">=")) {
                condition = conditions.get(i).split(">=");
            } else if (conditions.get(i).contains("<=")) {
                condition = conditions.get(i).split("<=");
            } else if (conditions.get(i).contains(">")) {
                condition = conditions.get(i).split(">");
            } else if (conditions.get(i).contains("<")) {
                condition = conditions.get(i).split("<");
            } else if (conditions.get(i).contains("==")) {
                condition = conditions.get(i).split("==");
            } else if (conditions.get(i).contains("!=")) {
                condition = conditions.get(i).split("!=");
            } else {
                isConditionRespected = false;
            }

            // split drops trailing empty parts, so a clause like "q1>" yields a single element and
            // fails here.
            if (condition.length > 1) {
                // Without an animal, the answer is looked up by question id alone.
                if (animal == null) {
                    answer = Answer.getByQuestionId(context, condition[0]);
                    answerValue = answer != null ? answer.getAnswer() : null;
                } else {
                    answer = Answer.getByQuestionIdAndAnimalId(context, condition[0], animal.getId());
                    answerValue = answer != null ? answer.getAnswer() : null;
                }

                if (answerValue != null) {
                    if (condition[1].equalsIgnoreCase("true")) {
                        conditionValue = 1;
                    } else if (condition[1].equalsIgnoreCase("false")) {
                        conditionValue = 0;
                    } else {
                        // Only integers are accepted on the right, so "2.5" throws here and leaves
                        // the method.
                        conditionValue = Integer.parseInt(condition[1]);
                    }

                    // A stored true counts as 1 and false as 0. Other answers are parsed as
                    // integers; other non-empty text counts as 1 and empty text as 0, so a
                    // free-text answer satisfies "!=0".
                    if (answerValue.equalsIgnoreCase("true")) {
                        realValue = 1;
                    } else if (answerValue.equalsIgnoreCase("false")) {
                        realValue = 0;
                    } else {
                        try {
                            realValue = Integer.parseInt(answerValue);
                        } catch (Exception e) {
                            if (answerValue.length() > 0) {
                                realValue = 1;
                            } else {
                                realValue = 0;
                            }
                        }
                    }

                    // The operator is tested again in the same order as the split above, so each
                    // clause is judged by the operator it was split on.
                    if (conditions.get(i).contains(">=")) {
                        if (realValue < conditionValue) {
                            return false;
                        }
                    } else if (conditions.get(i).contains("<=")) {
                        if (realValue > conditionValue) {
                            return false;
                        }
                    } else if (conditions.get(i).contains(">")) {
                        if (realValue <= conditionValue) {
                            return false;
                        }
                    } else if (conditions.get(i).contains("<")) {
                        if (realValue >= conditionValue) {
                            return false;
                        }
                    } else if (conditions.get(i).contains("==")) {
                        if (realValue != conditionValue) {
                            return false;
                        }
                    } else if (conditions.get(i).contains("!=")) {
                        if (realValue == conditionValue) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    isConditionRespected = false;
                    break;
                }
            } else {
                isConditionRespected = false;
                break;
            }
        }
        return isConditionRespected;
    }

    /**
     * Returns the first section whose id matches exactly, or null when none does.
     */
    public static Section getSectionFromQuestionnaire(Questionnaire q, String idSection) {
        for (Section s : q.getSections()) {
            if (s.getId().equals(idSection)) return s;
        }

        return null;
    }

    /**
     * Searches getQuestions. After refreshQuestions has run on this section, a hidden question is
     * not found and the result is null.
     */
    public static Question getQuestionFromSection(Section s, String idQuestion) {
        for (Question question : s.getQuestions()) {
            if (question.getId().equals(idQuestion)) return question;
        }

        return null;
    }

    /**
     * Queues a background GET of the shared statistics and stores its General object through
     * saveStats as general rows under animal id 0. synchronized covers only creating and queuing
     * the task; the order among network tasks comes from the serial executor. A non-2xx status is
     * logged and nothing is saved, and any exception is logged.
     */
    public static synchronized void getStats(Context context) {
        AsyncTask<Context, Void, Void> task;

        task = new AsyncTask<Context, Void, Void>() {

            @Override
            protected Void doInBackground(Context... params) {
                AndroidHttpClient httpClient;

                JSONObject jsonResponse;
                JSONObject jsonGeneral;

                HttpGet httpGet;
                HttpResponse response;
                int statusCode;
                InputStream is = null;
                String strResponse;

                // A graph key such as "h2_S1_C5" matches this pattern, and group 1, "S1_C5",
                // becomes the section id in saveStats.
                Pattern sectionPattern = Pattern.compile("h[0-9]+_([\\w]+_[\\w]+)", Pattern.CASE_INSENSITIVE);

                // The app name resource becomes the User-Agent of this AndroidHttpClient.
                httpClient = AndroidHttpClient.newInstance(params[0].getString(R.string.app_name));
                httpGet = new HttpGet("https://survey.example/get_stat.php");
                try {

                    response = httpClient.execute(httpGet);

                    statusCode = response.getStatusLine().getStatusCode();

                    // Only 2xx statuses are parsed; anything else is logged.
                    if (statusCode >= 200 && statusCode < 300) {
                        is = response.getEntity().getContent();
                        strResponse = IOUtils.toString(is, "UTF-8");
                        jsonResponse = new JSONObject(strResponse);
                        jsonGeneral = jsonResponse.optJSONObject("General");
                        saveStats(params[0], jsonGeneral, sectionPattern, false, 0);
                    } else {
                        Log.d("CEC", "Wrong code received => " + statusCode);
                    }
                } catch (Exception e) {
                    Log.e("CEC", "An error occurred on stats get", e);
                }
                // Runs whether or not the request succeeded; is stays null when no body was read.
                IOUtils.closeQuietly(is);
                httpClient.close();
                return null;
            }

        };
        // SERIAL_EXECUTOR runs queued AsyncTasks one at a time across the process, so this fetch
        // never overlaps sendImages, sendSections, eraseData or unregisterPushIdOnServer.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context);
    }

    /**
     * Decodes the photo at a reduced size and re-encodes it as JPEG at quality 80 for upload. The
     * sample size is the larger integer ratio of the photo's sides to 1024 by 768, with 1024 on
     * the long side, or to 1024 both ways for a square photo. A 4000x3000 photo gives max(3, 3) =
     * 3, which the decoder rounds down to 2, so 2000x1500 is sent. An 800x600 photo gives 0 and
     * decodes at full size. Any exception, including one from a file that can't be decoded,
     * returns an empty array.
     */
    private static byte[] resizeImage(File photoFile) {
        BitmapFactory.Options options;
        int photoWidth;
        int photoHeight;
        int scaleFactor;
        Bitmap bitmap;
        ByteArrayOutputStream bos;
        byte[] buffer;
        try {

            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

            photoWidth = options.outWidth;
            photoHeight = options.outHeight;

            if (photoWidth > photoHeight) {
                scaleFactor = Math.max(photoWidth / 1024, photoHeight / 768);
            } else if (photoHeight > photoWidth) {
                scaleFactor = Math.max(photoWidth / 768, photoHeight / 1024);
            } else {
                scaleFactor = Math.max(photoWidth / 1024, photoHeight / 1024);
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = scaleFactor;
            bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

            bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            buffer = bos.toByteArray();
            IOUtils.closeQuietly(bos);
        } catch (Exception e) {
            buffer = new byte[]{};
        }
        return buffer;
    }

    /**
     * Queues a background upload of every contribution not yet sent, one multipart POST each. A
     * contribution without a key, whose photo file no longer exists or whose animal is gone is
     * deleted without sending. A 2xx reply with Resultat "success" marks the contribution sent;
     * any other Resultat deletes it. A non-2xx status or an exception leaves it unsent, so the
     * next call tries it again.
     */
    public static synchronized void sendImages(Context context) {
        AsyncTask<Context, Void, Void> task;

        task = new AsyncTask<Context, Void, Void>() {

            @Override
            protected Void doInBackground(Context... params) {
                File photoFile;
                HttpParams httpParams;
                DefaultHttpClient httpClient;
                HttpPost httpPost;
                HttpResponse response;
                ArrayList<Contribution> contributions;
                Animal animal;
                JSONObject jsonResponse;
                int statusCode;

                String strResponse;
                byte[] buffer;
                ContentType contentType;
                MultipartEntityBuilder builder;

                httpParams = new BasicHttpParams();
                // HTTP/1.1 is set once here, and these params are shared by the client created for
                // each upload.
                httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

                contributions = Contribution.getAllNotSent(params[0]);

                for (Contribution contribution : contributions) {
                    if (contribution.getKey() != null) {

                        photoFile = new File(contribution.getFilePath());
                        animal = Animal.getById(params[0], contribution.getAnimalId());

                        if (photoFile.exists() && animal != null) {

                            // Each upload gets a new client, which is shut down after its
                            // response, so no connection is kept across the loop.
                            httpClient = new DefaultHttpClient(httpParams);
                            contentType = ContentType.create("text/plain", MIME.UTF8_CHARSET);
                            httpPost = new HttpPost("https://survey.example/accept_picture.php");

                            builder = MultipartEntityBuilder.create();
                            buffer = Utils.resizeImage(photoFile);
                            // The binary part is named photo and carries the resized JPEG under
                            // the file name key.jpg. It is sent even when resizeImage returned an
                            // empty array.
                            builder.addBinaryBody("photo", buffer, ContentType.APPLICATION_OCTET_STREAM, contribution.getKey() + ".jpg");
                            // The text parts use UTF-8, so non-ASCII names keep their characters.
                            // An absent id_user sends an empty UID.
                            builder.addTextBody("UID", SimpleStorage.getString(params[0], "id_user", ""), contentType);
                            // A text field named after the key itself repeats the photo's file
                            // name.
                            builder.addTextBody(contribution.getKey(), contribution.getKey() + ".jpg", contentType);
                            builder.addTextBody("nom", animal.getName(), contentType);
                            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                            builder.setCharset(MIME.UTF8_CHARSET);
                            httpPost.setEntity(builder.build());

                            InputStream is = null;
                            try {
                                response = httpClient.execute(httpPost);

                                statusCode = response.getStatusLine().getStatusCode();

                                if (statusCode >= 200 && statusCode < 300) {
                                    is = response.getEntity().getContent();
                                    strResponse = IOUtils.toString(is, "UTF-8");
                                    jsonResponse = new JSONObject(strResponse);
                                    // getString throws when Resultat is missing, and the catch
                                    // below handles that like a failed request, leaving the
                                    // contribution unsent.
                                    if (jsonResponse.getString("Resultat").equalsIgnoreCase("success")) {
                                        contribution.setSent(true);
                                        contribution.update(params[0]);
                                    } else {
                                        contribution.delete(params[0]);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            IOUtils.closeQuietly(is);
                            // Releases this upload's connections before the next contribution.
                            httpClient.getConnectionManager().shutdown();
                        } else {
                            contribution.delete(params[0]);
                        }
                    } else {
                        contribution.delete(params[0]);
                    }
                }
                return null;
            }

        };
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context);

    }

    /**
     * Queues a request asking the server to erase this user's data. Only on a 2xx reply with
     * Resultat "success" are all local Contribution, DataStatus, Animal and Answer records deleted
     * and push unregistration started. Whatever the outcome, a local broadcast carries a message
     * for the UI.
     */
    public static synchronized void eraseData(Context context) {
        AsyncTask<Context, Void, String> task;

        task = new AsyncTask<Context, Void, String>() {

            // Set in doInBackground and read in onProgressUpdate and onPostExecute. AsyncTask
            // makes fields written in the background visible to those main-thread callbacks.
            private Context mContext;

            @Override
            protected String doInBackground(Context... params) {
                String url = "https://survey.example/accept_raz.php";
                AndroidHttpClient httpClient;
                HttpPost httpPost;
                List<NameValuePair> pairs;
                HttpResponse response;
                int statusCode;

                JSONObject jsonResponse;
                String strResponse;
                String message;

                InputStream is = null;

                httpClient = AndroidHttpClient.newInstance(params[0].getString(R.string.app_name));
                httpPost = new HttpPost(url);
                mContext = params[0];

                try {
                    pairs = new ArrayList<NameValuePair>();
                    // An absent id_user sends an empty UID.
                    pairs.add(new BasicNameValuePair("UID", SimpleStorage.getString(params[0], "id_user", "")));
                    httpPost.setEntity(new UrlEncodedFormEntity(pairs));
                    response = httpClient.execute(httpPost);

                    statusCode = response.getStatusLine().getStatusCode();

                    if (statusCode >= 200 && statusCode < 300) {
                        is = response.getEntity().getContent();
                        strResponse = IOUtils.toString(is, "UTF-8");
                        jsonResponse = new JSONObject(strResponse);
                        if (jsonResponse.getString("Resultat").equalsIgnoreCase("success")) {
                            // Local records are deleted only after the server confirms, so a
                            // failed request leaves them intact.
                            Contribution.deleteAll(params[0]);
                            DataStatus.deleteAll(params[0]);
                            Animal.deleteAll(params[0]);
                            Answer.deleteAll(params[0]);
                            // publishProgress hands off to onProgressUpdate on the main thread,
                            // which queues unregisterPushIdOnServer. On the serial executor that
                            // task runs only after this one returns.
                            publishProgress();
                            message = "Vos données ont bien été effacées";
                        } else {
                            message = "Opération impossible actuellement. Merci de réessayer ultérieurement.";
                        }
                    } else {
                        message = "Opération impossible actuellement. Merci de réessayer ultérieurement.";
                    }
                } catch (IOException e) {
                    Log.e("CEC", "An error occurred on section send", e);
                    message = "Opération actuellement impossible faute de réseau.";
                } catch (Exception e) {
                    Log.e("CEC", "An error occurred on section send", e);
                    message = "Opération impossible actuellement. Merci de réessayer ultérieurement.";
                }
                IOUtils.closeQuietly(is);
                httpClient.close();
                return message;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                // A null animal unregisters the whole device and makes unregisterPushIdOnServer
                // issue a new id_user, so later uploads stop using the erased identifier.
                Utils.unregisterPushIdOnServer(mContext, null);
            }

            @Override
            protected void onPostExecute(String message) {
                Intent broadcast;
                broadcast = new Intent("com.cec.action.ACTION_ERASE_DONE");
                // The package name is added as a category, so a receiver's filter must list both
                // this action and that category.
                broadcast.addCategory(mContext.getPackageName());
                // message is set on every path through doInBackground, including both catches.
                broadcast.putExtra("message", message);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
            }

        };
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context);

    }

    /**
     * Queues the upload of every pending section, one form POST per section and animal. Each post
     * holds the section's answers keyed by question id, the UID, the animal name for questionnaire
     * ids above 3, and the scores from loadScoreForSection. A 2xx reply with Resultat "success"
     * marks that section's answers sent and stores the returned general and animal-specific
     * statistics. A failure on one section is logged and the loop moves on, so that section's
     * answers remain pending for the next call.
     */
    public static synchronized void sendSections(Context context) {
        AsyncTask<Context, Void, Void> task;

        task = new AsyncTask<Context, Void, Void>() {

            @Override
            protected Void doInBackground(Context... params) {
                AndroidHttpClient httpClient;
                List<NameValuePair> parameters;
                Answer sectionToSend;
                Animal animal;
                JSONObject jsonStats;
                JSONObject jsonGeneral;
                JSONObject jsonSpecific;

                // Graph keys in the returned statistics must match this pattern for saveStats to
                // store them; see getStats for an example.
                Pattern sectionPattern = Pattern.compile("h[0-9]+_([\\w]+_[\\w]+)", Pattern.CASE_INSENSITIVE);

                HttpResponse response;
                HttpPost httpPost;
                int statusCode;
                JSONObject jsonResponse;
                String strResponse;
                long questionnaireId;

                httpClient = AndroidHttpClient.newInstance(params[0].getString(R.string.app_name));
                // One client and one HttpPost serve every section, and only the entity changes
                // between requests. That is why each response body is read or consumed before the
                // next request.
                httpPost = new HttpPost("https://survey.example/accept_result.php");
                ArrayList<Answer> pendingSections = Answer.getSectionsWithAnimalToSend(params[0]);
                for (int i = 0; i < pendingSections.size(); i++) {
                    InputStream is = null;
                    try {
                        parameters = new ArrayList<NameValuePair>();
                        sectionToSend = pendingSections.get(i);
                        animal = Animal.getById(params[0], sectionToSend.getAnimalId());
                        // Questionnaire ids must be numeric; a non-numeric id throws, and that
                        // section is skipped until the next call.
                        questionnaireId = Long.parseLong(sectionToSend.getQuestionnaireId());

                        for (Answer reponse : Answer.getBySectionIdAndAnimalId(params[0], sectionToSend.getSectionId(), sectionToSend.getAnimalId(), false, true)) {
                            // Answers to q3_S1_D0 and q3_S1_C0 are never included in an upload.
                            if (!reponse.getQuestionId().equalsIgnoreCase("q3_S1_D0") && !reponse.getQuestionId().equalsIgnoreCase("q3_S1_C0")) {
                                parameters.add(new BasicNameValuePair(reponse.getQuestionId(), reponse.getAnswer()));
                            }
                        }

                        parameters.add(new BasicNameValuePair("UID", SimpleStorage.getString(params[0], "id_user", "")));

                        // The name is added only when the animal still exists and the
                        // questionnaire id is above 3, so ids 1 to 3 never send it.
                        if (animal != null && questionnaireId > 3) {
                            parameters.add(new BasicNameValuePair("nom", animal.getName()));
                        }

                        // scores is passed as null, so the computed h-keys go only into the
                        // request parameters.
                        Utils.loadScoreForSection(params[0], parameters, null, sectionToSend.getSectionId(), sectionToSend.getAnimalId());

                        // The charset is set to UTF-8 explicitly; without it, UrlEncodedFormEntity
                        // encodes as ISO-8859-1, which cannot carry every character.
                        httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));

                        Log.d("CEC", "Parameters => " + parameters);

                        response = httpClient.execute(httpPost);

                        statusCode = response.getStatusLine().getStatusCode();

                        if (statusCode >= 200 && statusCode < 300) {
                            is = response.getEntity().getContent();
                            strResponse = IOUtils.toString(is, "UTF-8");
                            jsonResponse = new JSONObject(strResponse);
                            if (jsonResponse.getString("Resultat").equalsIgnoreCase("success")) {
                                Answer.setSentForSectionAndAnimal(params[0], sectionToSend.getSectionId(), sectionToSend.getAnimalId());
                                jsonStats = jsonResponse.optJSONObject("Statistiques");
                                if (jsonStats != null) {
                                    jsonGeneral = jsonStats.optJSONObject("General");
                                    saveStats(params[0], jsonGeneral, sectionPattern, false, 0);
                                    jsonSpecific = jsonStats.optJSONObject("specific");
                                    // Specific statistics are stored under this animal's id, or 0
                                    // when the animal is gone; general ones always go under 0.
                                    saveStats(params[0], jsonSpecific, sectionPattern, true, animal != null ? animal.getId() : 0);
                                }
                            }
                            // Sent for every 2xx reply, whether or not Resultat was success, so
                            // listeners can't treat it as confirmation that the answers were
                            // accepted.
                            Intent broadcast = new Intent("com.cec.action.ACTION_ANSWERS_SENT");
                            broadcast.addCategory(params[0].getPackageName());
                            LocalBroadcastManager.getInstance(params[0]).sendBroadcast(broadcast);
                        } else {
                            Log.d("CEC", "Wrong code received => " + statusCode);
                            // Consumes the error body so the shared client's connection is free
                            // for the next section.
                            EntityUtils.consume(response.getEntity());
                        }
                    } catch (Exception e) {
                        Log.e("CEC", "An error occurred on section send", e);
                    }
                    IOUtils.closeQuietly(is);
                }
                // The client is closed once, after the last section.
                httpClient.close();
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context);

    }

    /**
     * Queues a GET asking the push server to unregister this device, adding the animal's name as
     * petname when an animal is given. When no push id is stored yet, one is first obtained from
     * GoogleCloudMessaging.register and saved. The response is only logged, and errors are printed
     * and otherwise ignored. When animal is null, a new id_user is generated afterwards even if
     * the request failed.
     */
    public static void unregisterPushIdOnServer(final Context context, final Animal animal) {
        AsyncTask<Context, Void, Void> task;

        task = new AsyncTask<Context, Void, Void>() {

            @Override
            protected Void doInBackground(Context... params) {
                AndroidHttpClient httpClient;
                HttpGet httpGet;
                HttpResponse response;
                int statusCode;
                StringBuffer strUrl;
                InputStream is = null;
                JSONObject jsonResponse;
                String strResponse;

                String pushId;
                String id_user;

                httpClient = AndroidHttpClient.newInstance(params[0].getString(R.string.app_name));
                // push_project_id holds the registration id saved by an earlier call; null means
                // none has been saved.
                pushId = SimpleStorage.getString(params[0], "push_project_id", null);
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(params[0]);
                    if (pushId == null) {
                        // register blocks on the network, which is why it runs inside
                        // doInBackground.
                        pushId = gcm.register("YOUR_GCM_SENDER_ID");
                        SimpleStorage.setString(params[0], "push_project_id", pushId);
                    }
                    id_user = SimpleStorage.getString(params[0], "id_user", "");

                    strUrl = new StringBuffer("https://push.survey.example/");

                    strUrl.append("UnregisterPush?auth=");

                    strUrl.append("YOUR_PUSH_AUTH_KEY");

                    strUrl.append("&device_id=" + id_user);

                    strUrl.append("&device_type=ANDROID");

                    if (animal != null) {
                        String petName = animal.getName();
                        // The name is URL-encoded as UTF-8, so spaces and other special characters
                        // survive in the query. A null name is appended as the text "null".
                        strUrl.append("&petname=" + (petName != null ? URLEncoder.encode(petName, "UTF-8") : petName));
                    }

                    httpGet = new HttpGet(strUrl.toString());

                    response = httpClient.execute(httpGet);

                    statusCode = response.getStatusLine().getStatusCode();

                    if (statusCode >= 200 && statusCode < 300) {
                        is = response.getEntity().getContent();
                        strResponse = IOUtils.toString(is, "UTF-8");
                        jsonResponse = new JSONObject(strResponse);
                        Log.d("CEC", "unregisterPushIdOnServer " + jsonResponse);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Without an animal, the whole account is reset: generate a new user identifier
                if (animal == null) {
                    String device_uuid = Settings.Secure.getString(params[0].getContentResolver(), Settings.Secure.ANDROID_ID);
                    // The suffix counts whole minutes since the epoch, so two resets on the same
                    // device within the same minute produce the same identifier.
                    String device_id = device_uuid + "_" + System.currentTimeMillis() / DateUtils.MINUTE_IN_MILLIS;
                    SimpleStorage.setString(params[0], "id_user", device_id);
                }
                IOUtils.closeQuietly(is);
                httpClient.close();
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context);

    }

    /**
     * Stores server statistics as SectionStat rows. Each top-level key names a graph and must
     * match sectionPattern, which supplies the section id; other keys are skipped. Inside a graph,
     * titre is the title shared by its rows, and every other key is a bar object that needs both
     * legende and value to become a row. A bar's position comes from a key of the form b<number>,
     * so "b3" gives 3 and any other key gives 0. A null jsonStats stores nothing.
     */
    private static void saveStats(Context context, JSONObject jsonStats, Pattern sectionPattern, boolean isSpecific, long animalId) throws Exception {
        if (jsonStats != null) {
            Pattern pattern = Pattern.compile("b([0-9]+)", Pattern.CASE_INSENSITIVE);
            Iterator<String> barKeysIt;
            Iterator<String> graphKeysIt = jsonStats.keys();
            String graphId;
            String sectionId;
            JSONObject jsonGraph;
            SectionStat sectionStat;
            Matcher sectionMatcher;
            Matcher matcher;
            int position;
            JSONObject jsonBar;
            String legend;
            String title;
            String value;
            String barKey;
            // One transaction wraps all the inserts, which are written together at the commit
            // below.
            DbStorage.getInstance(context).beginTransaction();
            try {
                while (graphKeysIt.hasNext()) {
                    sectionId = null;
                    graphId = graphKeysIt.next();
                    sectionMatcher = sectionPattern.matcher(graphId);
                    if (sectionMatcher.matches()) {
                        sectionId = sectionMatcher.group(1);
                    }
                    if (sectionId != null) {
                        jsonGraph = jsonStats.optJSONObject(graphId);
                        // getString throws when a matching graph has no titre, and a graph key
                        // whose value is not an object leaves jsonGraph null and throws too. The
                        // catch then stops all further processing.
                        title = jsonGraph.getString("titre");
                        barKeysIt = jsonGraph.keys();
                        while (barKeysIt.hasNext()) {
                            position = 0;
                            barKey = barKeysIt.next();
                            matcher = pattern.matcher(barKey);
                            if (matcher.matches()) {
                                position = Integer.parseInt(matcher.group(1));
                            }
                            if (!barKey.equalsIgnoreCase("titre")) {

                                // Every key other than titre must hold an object; a plain value
                                // throws and ends processing the same way.
                                jsonBar = jsonGraph.getJSONObject(barKey);

                                legend = jsonBar.optString("legende", null);
                                value = jsonBar.optString("value", null);

                                if (legend != null && value != null) {
                                    // isSpecific and animalId separate general statistics (false,
                                    // 0) from those for one animal.
                                    sectionStat = new SectionStat(-1, animalId, isSpecific, sectionId, graphId, title, barKey, value, legend, position);
                                    sectionStat.insert(context);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Commits even after a caught failure, keeping the rows inserted before it.
            DbStorage.getInstance(context).commitTransaction();
        }
    }

    /**
     * Computes the scores sent as h-keys for one section and animal, writing each into parameters
     * and into scores when they are non-null; a caller may pass either or both. The section id
     * picks one branch by case-insensitive match, and an unknown id adds nothing. Some branches
     * copy a single answer. Others average groups through getGraphicCountAndSum and write a value
     * only when enough of the group is answered, and a few apply thresholds. Every value is
     * written as text.
     */
    public static void loadScoreForSection(Context context, List<NameValuePair> parameters, HashMap<String, String> scores, String sectionId, long animalId) {
        String parameter;
        Answer answer;
        String questions[];

        int[] data;

        int value;

        double r1;
        double r2;
        double r3;
        double r4;

        int level;
        double r5;
        double r6;
        double r7;
        double r8;

        // Single-answer branches copy the stored text unchanged and write nothing when that
        // question is unanswered.
        if (sectionId.equalsIgnoreCase("S1_C1")) {
            parameter = "h1_S1_C1";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q13_S1_C1", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S2_C1")) {
            parameter = "h1_S2_C1";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q3_S2_C1", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S3_C1")) {
            parameter = "h1_S3_C1";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q11_S3_C1", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S4_C1")) {
            parameter = "h1_S4_C1";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q3_S4_C1", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S5_C1")) {
            parameter = "h1_S5_C1";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q6_S5_C1", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S1_C5")) {
            parameter = "h1_S1_C5";
            questions = new String[]{"q1_S1_C5", "q2_S1_C5", "q4_S1_C5", "q5_S1_C5"};
            // For an averaged group, the value is the rounded mean plus 1, written only when at
            // least three of the four answers exist. Answers 2, 3 and 1 give round(6/3) + 1 = 3,
            // while two answers alone stop at the guard. Math.round rounds halves up, so a mean of
            // 1.5 gives 2 + 1 = 3.
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 3) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h2_S1_C5";
            questions = new String[]{"q8_S1_C5", "q14_S1_C5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 2) {
                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h3_S1_C5";
            questions = new String[]{"q3_S1_C5", "q7_S1_C5", "q9_S1_C5", "q10_S1_C5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 3) {
                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h4_S1_C5";
            // q5_S1_C5 also belongs to the h1 group, so its answer counts toward both scores.
            questions = new String[]{"q5_S1_C5", "q6_S1_C5", "q11_S1_C5", "q12_S1_C5", "q13_S1_C5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 4) {
                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }
        } else if (sectionId.equalsIgnoreCase("S2_C5")) {
            parameter = "h1_S2_C5";
            questions = new String[]{"q1_S2_C5", "q2_S2_C5", "q3_S2_C5", "q4_S2_C5", "q5_S2_C5", "q6_S2_C5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 5) {
                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }
        } else if (sectionId.equalsIgnoreCase("S3_C5")) {
            parameter = "h1_S3_C5";
            questions = new String[]{"q4_S3_C5", "q8_S3_C5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 2) {
                // Divides by 2 instead of the count; the two are equal here because the guard
                // needs both answers.
                value = Math.round(data[1] / 2.f);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h2_S3_C5";
            questions = new String[]{"q1_S3_C5", "q2_S3_C5", "q3_S3_C5", "q10_S3_C5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 3) {
                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h3_S3_C5";
            questions = new String[]{"q11_S3_C5", "q12_S3_C5", "q13_S3_C5", "q14_S3_C5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 3) {
                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }
        } else if (sectionId.equalsIgnoreCase("S4_C5")) {
            parameter = "h1_S4_C5";
            // The first question belongs to S3_C5 and the rest to S5_C5. Answers are fetched by
            // question id and animal, so the section being scored does not limit them.
            questions = new String[]{"q7_S3_C5", "q1_S5_C5", "q2_S5_C5", "q3_S5_C5", "q15_S5_C5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 4) {
                // The mean is halved before rounding: four answers summing to 12 give round(12/8)
                // = 2, then 3.
                value = Math.round(data[1] / (2 * (float) data[0]));
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h2_S4_C5";
            questions = new String[]{"q11_S4_C5", "q12_S4_C5", "q14_S4_C5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 3) {
                value = Math.round(data[1] / (2 * (float) data[0]));
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }
        } else if (sectionId.equalsIgnoreCase("S1_C6")) {
            parameter = "h1_S1_C6";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q16_S1_C6", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S2_C6")) {
            int[] r1Data = Utils.getGraphicCountAndSum(context, new String[]{"q1_S2_C6", "q2_S2_C6", "q3_S2_C6", "q4_S2_C6", "q5_S2_C6", "q6_S2_C6"}, animalId);
            int[] r2Data = Utils.getGraphicCountAndSum(context, new String[]{"q7_S2_C6", "q8_S2_C6", "q9_S2_C6", "q10_S2_C6"}, animalId);
            int[] r3Data = Utils.getGraphicCountAndSum(context, new String[]{"q11_S2_C6", "q12_S2_C6", "q13_S2_C6"}, animalId);
            int[] r4Data = Utils.getGraphicCountAndSum(context, new String[]{"q14_S2_C6", "q15_S2_C6", "q16_S2_C6", "q17_S2_C6", "q18_S2_C6", "q19_S2_C6", "q20_S2_C6", "q21_S2_C6"}, animalId);
            Answer r5Data = Answer.getByQuestionIdAndAnimalId(context, "q22_S2_C6", animalId);
            Answer r6Data = Answer.getByQuestionIdAndAnimalId(context, "q23_S2_C6", animalId);
            Answer r7Data = Answer.getByQuestionIdAndAnimalId(context, "q24_S2_C6", animalId);
            Answer r8Data = Answer.getByQuestionIdAndAnimalId(context, "q25_S2_C6", animalId);
            int[] severityData = Utils.getGraphicCountAndSum(context, new String[]{"q22_S2_C6", "q23_S2_C6", "q24_S2_C6", "q25_S2_C6"}, animalId);
            // r1 to r4 are each scale's sum divided by its question count and floored, so a scale
            // is positive only when its sum reaches that count, for example 6 or more across the
            // six r1 questions. Unanswered questions add 0.
            r1 = Math.floor(r1Data[1] / 6.f);
            r2 = Math.floor(r2Data[1] / 4.f);
            r3 = Math.floor(r3Data[1] / 3.f);
            r4 = Math.floor(r4Data[1] / 8.f);

            parameter = "h1_S2_C6";
            level = 0;
            r5 = 0;
            // r5 to r8 read q22 to q25 as numbers; a missing or unparsable answer leaves 0.
            if (r5Data != null) {
                try {
                    r5 = Double.parseDouble(r5Data.getAnswer());
                } catch (Exception ex) {
                    // Unparsable answer counts as zero
                }
            }
            r6 = 0;
            if (r6Data != null) {
                try {
                    r6 = Double.parseDouble(r6Data.getAnswer());
                } catch (Exception ex) {
                    // Unparsable answer counts as zero
                }
            }
            r7 = 0;
            if (r7Data != null) {
                try {
                    r7 = Double.parseDouble(r7Data.getAnswer());
                } catch (Exception ex) {
                    // Unparsable answer counts as zero
                }
            }
            r8 = 0;
            if (r8Data != null) {
                try {
                    r8 = Double.parseDouble(r8Data.getAnswer());
                } catch (Exception ex) {
                    // Unparsable answer counts as zero
                }
            }
            // level counts the scale and answer pairs in which both are positive.
            if ((r1 > 0) && (r5 > 0)) {
                level++;
            }
            if ((r2 > 0 && r6 > 0)) {
                level++;
            }
            if ((r3 > 0 && r7 > 0)) {
                level++;
            }
            if ((r4 > 0 && r8 > 0)) {
                level++;
            }
            // At most one positive pair gives 1. Otherwise the result is 2 when q22 to q25 sum
            // below 6, and 3 when they don't. With r1 = 1 and q22 = 2, r2 = 1 and q23 = 1, and q24
            // and q25 unanswered, level is 2 and the severity sum is 3, so the result is 2.
            if (level <= 1) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, "1"));
                }
                if (scores != null) {
                    scores.put(parameter, "1");
                }
            } else if (severityData[1] < 6) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, "2"));
                }
                if (scores != null) {
                    scores.put(parameter, "2");
                }
            } else {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, "3"));
                }
                if (scores != null) {
                    scores.put(parameter, "3");
                }
            }
        } else if (sectionId.equalsIgnoreCase("S3_C6")) {
            value = 0;
            parameter = "h1_S3_C6";
            // Counts how many of q1 to q12 parse as integers above 0, then halves that count with
            // half-up rounding: 5 gives round(2.5) = 3. The result runs from 0 to 6 and is written
            // even when nothing was answered.
            for (int i = 0; i < 12; i++) {
                answer = Answer.getByQuestionIdAndAnimalId(context, "q" + (i + 1) + "_S3_C6", animalId);
                if (answer != null) {
                    try {
                        int answerValue = Integer.parseInt(answer.getAnswer());
                        if (answerValue > 0) {
                            value++;
                        }
                    } catch (Exception ex) {
                        Log.e("CEC", "Wrong int => " + answer.getAnswer());
                    }
                }
            }
            value = Math.round(value / 2.f);
            if (parameters != null) {
                parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
            }
            if (scores != null) {
                scores.put(parameter, String.valueOf(value));
            }
        } else if (sectionId.equalsIgnoreCase("S1_C7")) {
            parameter = "h1_S1_C7";

            answer = Answer.getByQuestionIdAndAnimalId(context, "q17_S1_C7", animalId);
            if (answer != null) {
                try {
                    // Halves a numeric answer with half-up rounding: "7" gives round(3.5) = 4, and
                    // "7.5" also gives 4. Text that isn't a number is logged and nothing is
                    // written.
                    int temp = Math.round(Float.parseFloat(answer.getAnswer()) / 2.0f);

                    if (parameters != null) {
                        parameters.add(new BasicNameValuePair(parameter, String.valueOf(temp)));
                    }
                    if (scores != null) {
                        scores.put(parameter, String.valueOf(temp));
                    }
                } catch (Exception ex) {
                    Log.e("CEC", "Wrong int => " + answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S1_D1")) {
            parameter = "h1_S1_D1";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q17_S1_D1", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S2_D1")) {
            parameter = "h1_S2_D1";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q12_S2_D1", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S3_D1")) {
            parameter = "h1_S3_D1";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q6_S3_D1", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S4_D1")) {
            parameter = "h1_S4_D1";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q5_S4_D1", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S5_D1")) {
            parameter = "h1_S5_D1";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q6_S5_D1", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S6_D1")) {
            parameter = "h1_S6_D1";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q5_S6_D1", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S7_D1")) {
            // Five groups whose sums are divided by the group size, not by the answered count,
            // then rounded and raised by 1. Every group is written even when unanswered, with each
            // missing answer adding 0. A temperament sum of 15 over six questions gives round(2.5)
            // + 1 = 4.
            int[] temperament = Utils.getGraphicCountAndSum(context, new String[]{"q4_S7_D1", "q10_S7_D1", "q17_S7_D1",
                    "q20_S7_D1", "q23_S7_D1", "q26_S7_D1"}, animalId);
            int[] motivation = Utils.getGraphicCountAndSum(context, new String[]{"q2_S7_D1", "q7_S7_D1", "q12_S7_D1",
                    "q14_S7_D1", "q25_S7_D1"}, animalId);
            int[] collaboration = Utils.getGraphicCountAndSum(context, new String[]{"q5_S7_D1", "q8_S7_D1", "q16_S7_D1",
                    "q18_S7_D1", "q22_S7_D1", "q24_S7_D1"}, animalId);
            int[] sociability = Utils.getGraphicCountAndSum(context, new String[]{"q1_S7_D1", "q6_S7_D1", "q9_S7_D1",
                    "q13_S7_D1", "q19_S7_D1"}, animalId);
            int[] psycho = Utils.getGraphicCountAndSum(context, new String[]{"q3_S7_D1", "q11_S7_D1", "q15_S7_D1", "q21_S7_D1"}, animalId);

            parameter = "h1_S7_D1";
            value = Math.round(temperament[1] / 6.0f) + 1;
            if (parameters != null) {
                parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
            }
            if (scores != null) {
                scores.put(parameter, String.valueOf(value));
            }

            parameter = "h2_S7_D1";
            value = Math.round(motivation[1] / 5.0f) + 1;
            if (parameters != null) {
                parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
            }
            if (scores != null) {
                scores.put(parameter, String.valueOf(value));
            }

            parameter = "h3_S7_D1";
            value = Math.round(collaboration[1] / 6.0f) + 1;
            if (parameters != null) {
                parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
            }
            if (scores != null) {
                scores.put(parameter, String.valueOf(value));
            }

            parameter = "h4_S7_D1";
            value = Math.round(sociability[1] / 5.0f) + 1;
            if (parameters != null) {
                parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
            }
            if (scores != null) {
                scores.put(parameter, String.valueOf(value));
            }

            parameter = "h5_S7_D1";
            value = Math.round(psycho[1] / 4.0f) + 1;
            if (parameters != null) {
                parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
            }
            if (scores != null) {
                scores.put(parameter, String.valueOf(value));
            }
        } else if (sectionId.equalsIgnoreCase("S3_D3")) {

            // s1Data and r2Data both hold q1 plus q2, while r1Data holds q1 minus q2, so r is
            // their difference over their sum.
            int[] s1Data = Utils.getGraphicCountAndSum(context, new String[]{"q1_S3_D3", "q2_S3_D3"}, animalId);
            int[] r1Data = Utils.getGraphicCountAndSum(context, new String[]{"q1_S3_D3", "q2_S3_D3"}, animalId, true);
            int[] r2Data = Utils.getGraphicCountAndSum(context, new String[]{"q1_S3_D3", "q2_S3_D3"}, animalId);
            float r = (float) r1Data[1] / r2Data[1];
            // A score is written only when q1 + q2 reaches 50, so r is used only when its divisor
            // is at least 50. With q1 = 20 and q2 = 40, r = -20/60 ≈ -0.33, which falls below -0.2
            // but not below -0.6 and gives 2. The cut-offs at -0.6, -0.2, 0.2 and 0.6 map r onto 1
            // to 5.
            if (s1Data[1] >= 50) {
                if (r < -0.6f) {
                    if (parameters != null) {
                        parameters.add(new BasicNameValuePair("h1_S3_D3", "1"));
                    }
                    if (scores != null) {
                        scores.put("h1_S3_D3", "1");
                    }
                }
                else if (r < -0.2f) {
                    if (parameters != null) {
                        parameters.add(new BasicNameValuePair("h1_S3_D3", "2"));
                    }
                    if (scores != null) {
                        scores.put("h1_S3_D3", "2");
                    }
                }
                else if (r < 0.2f) {
                    if (parameters != null) {
                        parameters.add(new BasicNameValuePair("h1_S3_D3", "3"));
                    }
                    if (scores != null) {
                        scores.put("h1_S3_D3", "3");
                    }
                }
                else if (r < 0.6f) {
                    if (parameters != null) {
                        parameters.add(new BasicNameValuePair("h1_S3_D3", "4"));
                    }
                    if (scores != null) {
                        scores.put("h1_S3_D3", "4");
                    }
                }
                else {
                    if (parameters != null) {
                        parameters.add(new BasicNameValuePair("h1_S3_D3", "5"));
                    }
                    if (scores != null) {
                        scores.put("h1_S3_D3", "5");
                    }
                }
            }

        } else if (sectionId.equalsIgnoreCase("S5_D3")) {
            parameter = "h1_S5_D3";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q1_S5_D3", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S1_D4")) {
            int score = 0;
            String questionId;
            int itemValue;

            parameter = "h1_S1_D4";
            // Sums q1 to q23 after reversing q10, q13, q15, q16, q17 and q18 as 6 minus the
            // answer, and leaves out q11, q12, q14, q21 and q22, so 18 items count. The total is
            // scaled by 10/90, rounded and lowered by 1: a total of 54 gives round(6.0) - 1 = 5,
            // and 90 gives 9. With no answers the result is -1, which is still written.
            for (int i = 0; i < 23; i++) {
                questionId = "q" + (i + 1) + "_S1_D4";
                answer = Answer.getByQuestionIdAndAnimalId(context, questionId, animalId);
                if (answer != null) {
                    try {
                        itemValue = Integer.parseInt(answer.getAnswer());
                        // Reverse-scored items
                        if (i == 9 || i == 12 || i == 14 || i == 15 || i == 16 || i == 17) {
                            itemValue = (6 - itemValue);
                        }
                        // Items left out of the score
                        if (i != 10 && i != 11 && i != 13 && i != 20 && i != 21) {
                            score += itemValue;
                        }
                    } catch (NumberFormatException ex) {
                        Log.e("CEC", "Wrong int => " + answer.getAnswer());
                    }
                }
            }
            score = Math.round(10 * (score / (float) 90)) - 1;
            if (parameters != null) {
                parameters.add(new BasicNameValuePair(parameter, String.valueOf(score)));
            }
            if (scores != null) {
                scores.put(parameter, String.valueOf(score));
            }
        } else if (sectionId.equalsIgnoreCase("S2_D4")) {

            parameter = "h1_S2_D4";
            // Rounds 1 plus a third of the sum and writes a result of 9 as 8. A sum of 24 gives 9,
            // written as 8, and a sum of 22 gives round(8.33) = 8.
            value = Math.round((1 + Utils.getGraphicCountAndSum(context,
                    new String[]{"q1_S2_D4", "q2_S2_D4", "q3_S2_D4", "q7_S2_D4", "q9_S2_D4", "q11_S2_D4"}, animalId)[1] / 3.0f));
            if (value == 9) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, "8"));
                }
                if (scores != null) {
                    scores.put(parameter, "8");
                }
            } else {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h2_S2_D4";
            value = Math.round((1 + Utils.getGraphicCountAndSum(context,
                    new String[]{"q4_S2_D4", "q5_S2_D4", "q6_S2_D4", "q8_S2_D4", "q10_S2_D4", "q12_S2_D4"}, animalId)[1] / 3.0f));
            if (value == 9) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, "8"));
                }
                if (scores != null) {
                    scores.put(parameter, "8");
                }
            } else {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }
        } else if (sectionId.equalsIgnoreCase("S3_D4")) {
            parameter = "h1_S3_D4";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q3_S3_D4", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S4_D4")) {
            parameter = "h1_S4_D4";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q6_S4_D4", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S5_D4")) {
            parameter = "h1_S5_D4";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q2_S5_D4", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }

            // Writes a second key from another single answer, again only when that answer exists.
            parameter = "h2_S5_D4";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q3_S5_D4", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S1_D5")) {
            parameter = "h1_S1_D5";
            int score = 0;
            String questionId;
            int itemValue;
            int answered = 0;

            // Reads q1 to q8 and reverses q5, q6 and q7 as 4 minus the answer. Only answers that
            // parse are counted, unlike in getGraphicCountAndSum, which also counts unparsable
            // ones. With at least six parsed, the result is the rounded mean plus 1: six answers
            // totalling 10 give round(1.67) + 1 = 3.
            for (int i = 0; i < 8; i++) {
                questionId = "q" + (i + 1) + "_S1_D5";
                answer = Answer.getByQuestionIdAndAnimalId(context, questionId, animalId);
                if (answer != null) {
                    try {
                        itemValue = Integer.parseInt(answer.getAnswer());
                        // Reverse-scored items
                        if (i == 4 || i == 5 || i == 6) {
                            itemValue = (4 - itemValue);
                        }
                        answered++;
                        score += itemValue;
                    } catch (NumberFormatException ex) {
                        Log.e("CEC", "Wrong int => " + answer.getAnswer());
                    }
                }
            }
            if (answered >= 6) {
                score = Math.round(score / (float) answered);
                score++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(score)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(score));
                }
            }
        } else if (sectionId.equalsIgnoreCase("S2_D5")) {
            parameter = "h1_S2_D5";
            questions = new String[]{"q1_S2_D5", "q2_S2_D5", "q4_S2_D5", "q5_S2_D5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 3) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h2_S2_D5";
            questions = new String[]{"q10_S2_D5", "q11_S2_D5", "q18_S2_D5", "q19_S2_D5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 3) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h3_S2_D5";
            questions = new String[]{"q3_S2_D5", "q6_S2_D5", "q7_S2_D5", "q9_S2_D5", "q12_S2_D5", "q13_S2_D5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 5) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h4_S2_D5";
            questions = new String[]{"q8_S2_D5", "q14_S2_D5", "q15_S2_D5", "q17_S2_D5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 3) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }
        } else if (sectionId.equalsIgnoreCase("S3_D5")) {
            parameter = "h1_S3_D5";
            questions = new String[]{"q1_S3_D5", "q2_S3_D5", "q3_S3_D5", "q4_S3_D5", "q5_S3_D5", "q6_S3_D5", "q7_S3_D5", "q8_S3_D5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 6) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }
        } else if (sectionId.equalsIgnoreCase("S4_D5")) {
            parameter = "h1_S4_D5";
            questions = new String[]{"q2_S4_D5", "q3_S4_D5", "q4_S4_D5", "q7_S4_D5", "q8_S4_D5", "q10_S4_D5", "q12_S4_D5", "q13_S4_D5", "q14_S4_D5", "q20_S4_D5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 8) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h2_S4_D5";
            questions = new String[]{"q1_S4_D5", "q5_S4_D5", "q6_S4_D5", "q9_S4_D5", "q11_S4_D5", "q17_S4_D5", "q22_S4_D5", "q23_S4_D5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 6) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h3_S4_D5";
            questions = new String[]{"q24_S4_D5", "q25_S4_D5", "q26_S4_D5", "q27_S4_D5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 3) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

        } else if (sectionId.equalsIgnoreCase("S5_D5")) {
            parameter = "h1_S5_D5";
            questions = new String[]{"q1_S5_D5", "q2_S5_D5", "q3_S5_D5", "q4_S5_D5", "q5_S5_D5", "q6_S5_D5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 5) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }
        } else if (sectionId.equalsIgnoreCase("S6_D5")) {
            parameter = "h1_S6_D5";
            questions = new String[]{"q1_S6_D5", "q2_S6_D5", "q3_S6_D5", "q4_S6_D5", "q5_S6_D5", "q6_S6_D5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 5) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }
        } else if (sectionId.equalsIgnoreCase("S7_D5")) {
            parameter = "h1_S7_D5";
            // The first question belongs to S4_D5; because answers are looked up by question id
            // and animal, it still counts while this section is scored.
            questions = new String[]{"q19_S4_D5", "q1_S7_D5", "q2_S7_D5", "q3_S7_D5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 3) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

            parameter = "h2_S7_D5";
            questions = new String[]{"q18_S7_D5", "q19_S7_D5"};
            data = Utils.getGraphicCountAndSum(context, questions, animalId);
            if (data[0] >= 2) {

                value = Math.round(data[1] / (float) data[0]);
                value++;
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                }
                if (scores != null) {
                    scores.put(parameter, String.valueOf(value));
                }
            }

        } else if (sectionId.equalsIgnoreCase("S1_D6")) {
            parameter = "h1_S1_D6";
            answer = Answer.getByQuestionIdAndAnimalId(context, "q13_S1_D6", animalId);
            if (answer != null) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, answer.getAnswer()));
                }
                if (scores != null) {
                    scores.put(parameter, answer.getAnswer());
                }
            }
        } else if (sectionId.equalsIgnoreCase("S2_D6")) {
            int[] r1Data = Utils.getGraphicCountAndSum(context, new String[]{"q1_S2_D6", "q2_S2_D6", "q3_S2_D6", "q4_S2_D6", "q5_S2_D6", "q6_S2_D6"}, animalId);
            int[] r2Data = Utils.getGraphicCountAndSum(context, new String[]{"q7_S2_D6", "q8_S2_D6", "q9_S2_D6", "q10_S2_D6"}, animalId);
            int[] r3Data = Utils.getGraphicCountAndSum(context, new String[]{"q11_S2_D6", "q12_S2_D6", "q13_S2_D6"}, animalId);
            int[] r4Data = Utils.getGraphicCountAndSum(context, new String[]{"q14_S2_D6", "q15_S2_D6", "q16_S2_D6", "q17_S2_D6", "q18_S2_D6", "q19_S2_D6", "q20_S2_D6", "q21_S2_D6"}, animalId);
            Answer r5Data = Answer.getByQuestionIdAndAnimalId(context, "q22_S2_D6", animalId);
            Answer r6Data = Answer.getByQuestionIdAndAnimalId(context, "q23_S2_D6", animalId);
            Answer r7Data = Answer.getByQuestionIdAndAnimalId(context, "q24_S2_D6", animalId);
            Answer r8Data = Answer.getByQuestionIdAndAnimalId(context, "q25_S2_D6", animalId);
            int[] severityData = Utils.getGraphicCountAndSum(context, new String[]{"q22_S2_D6", "q23_S2_D6", "q24_S2_D6", "q25_S2_D6"}, animalId);
            r1 = Math.floor(r1Data[1] / 6.f);
            r2 = Math.floor(r2Data[1] / 4.f);
            r3 = Math.floor(r3Data[1] / 3.f);
            r4 = Math.floor(r4Data[1] / 8.f);

            parameter = "h1_S2_D6";
            level = 0;
            r5 = 0;
            if (r5Data != null) {
                try {
                    r5 = Double.parseDouble(r5Data.getAnswer());
                } catch (Exception ex) {
                    // Unparsable answer counts as zero
                }
            }
            r6 = 0;
            if (r6Data != null) {
                try {
                    r6 = Double.parseDouble(r6Data.getAnswer());
                } catch (Exception ex) {
                    // Unparsable answer counts as zero
                }
            }
            r7 = 0;
            if (r7Data != null) {
                try {
                    r7 = Double.parseDouble(r7Data.getAnswer());
                } catch (Exception ex) {
                    // Unparsable answer counts as zero
                }
            }
            r8 = 0;
            if (r8Data != null) {
                try {
                    r8 = Double.parseDouble(r8Data.getAnswer());
                } catch (Exception ex) {
                    // Unparsable answer counts as zero
                }
            }
            if ((r1 > 0) && (r5 > 0)) {
                level++;
            }
            if ((r2 > 0 && r6 > 0)) {
                level++;
            }
            if ((r3 > 0 && r7 > 0)) {
                level++;
            }
            if ((r4 > 0 && r8 > 0)) {
                level++;
            }
            if (level <= 1) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, "1"));
                }
                if (scores != null) {
                    scores.put(parameter, "1");
                }
            } else if (severityData[1] < 6) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, "2"));
                }
                if (scores != null) {
                    scores.put(parameter, "2");
                }
            } else {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, "3"));
                }
                if (scores != null) {
                    scores.put(parameter, "3");
                }
            }
        } else if (sectionId.equalsIgnoreCase("S3_D6")) {

            value = 0;

            parameter = "h1_S3_D6";
            Answer a1 = Answer.getByQuestionIdAndAnimalId(context, "q1_S3_D6", animalId);
            Answer a2 = Answer.getByQuestionIdAndAnimalId(context, "q2_S3_D6", animalId);
            Answer a3 = Answer.getByQuestionIdAndAnimalId(context, "q3_S3_D6", animalId);
            Answer a4 = Answer.getByQuestionIdAndAnimalId(context, "q4_S3_D6", animalId);
            Answer a5 = Answer.getByQuestionIdAndAnimalId(context, "q5_S3_D6", animalId);

            // Counts q1, q2, q4 and q5 when they equal 1, and q3 when it is above 0. An unanswered
            // question counts as 0, and an unparsable one is logged and skipped.
            try {
                double q1 = (a1 != null) ? Double.parseDouble(a1.getAnswer()) : 0;
                if (q1 == 1) {
                    value++;
                }
            } catch (Exception e) {
                Log.e("CEC", "Wrong int => " + a1.getAnswer());
            }
            try {
                double q2 = (a2 != null) ? Double.parseDouble(a2.getAnswer()) : 0;
                if (q2 == 1) {
                    value++;
                }
            } catch (Exception e) {
                Log.e("CEC", "Wrong int => " + a2.getAnswer());
            }
            try {
                double q3 = (a3 != null) ? Double.parseDouble(a3.getAnswer()) : 0;
                if (q3 > 0) {
                    value++;
                }
            } catch (Exception e) {
                Log.e("CEC", "Wrong int => " + a3.getAnswer());
            }
            try {
                double q4 = (a4 != null) ? Double.parseDouble(a4.getAnswer()) : 0;
                if (q4 == 1) {
                    value++;
                }
            } catch (Exception e) {
                Log.e("CEC", "Wrong int => " + a4.getAnswer());
            }
            try {
                double q5 = (a5 != null) ? Double.parseDouble(a5.getAnswer()) : 0;
                if (q5 == 1) {
                    value++;
                }
            } catch (Exception e) {
                Log.e("CEC", "Wrong int => " + a5.getAnswer());
            }

            // Three or more hits give 1, none gives 3, and one or two give 2, so the written value
            // falls as the count rises.
            if (value >= 3) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, "1"));
                }
                if (scores != null) {
                    scores.put(parameter, "1");
                }
            } else if (value < 1) {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, "3"));
                }
                if (scores != null) {
                    scores.put(parameter, "3");
                }
            } else {
                if (parameters != null) {
                    parameters.add(new BasicNameValuePair(parameter, "2"));
                }
                if (scores != null) {
                    scores.put(parameter, "2");
                }
            }

        } else if (sectionId.equalsIgnoreCase("S1_D7")) {
            parameter = "h1_S1_D7";

            answer = Answer.getByQuestionIdAndAnimalId(context, "q19_S1_D7", animalId);
            if (answer != null) {
                try {
                    // Uses the same half-up halving as S1_C7, applied to q19_S1_D7.
                    value = Math.round(Float.parseFloat(answer.getAnswer()) / 2.0f);
                    if (parameters != null) {
                        parameters.add(new BasicNameValuePair(parameter, String.valueOf(value)));
                    }
                    if (scores != null) {
                        scores.put(parameter, String.valueOf(value));
                    }
                } catch (Exception e) {
                    Log.e("CEC", "Wrong int => " + answer.getAnswer());
                }
            }
        }
    }

    /**
     * Plain count and sum, with every answer added.
     */
    private static int[] getGraphicCountAndSum(Context context, String[] questions, long animalId) {
        return getGraphicCountAndSum(context, questions, animalId, false);
    }

    /** With substraction, the first answer is added and the following ones are taken away. */
    private static int[] getGraphicCountAndSum(Context context, String[] questions, long animalId, boolean substraction) {
        Answer answer;
        int count = 0;
        int sum = 0;
        // Returns {count, sum}. count includes every stored answer, even one whose text isn't an
        // integer; that one is logged and adds nothing. Subtraction follows array position, not
        // which answers exist, so when the first question is unanswered the second is still
        // subtracted. Answers 20 and 40 give {2, 60} normally and {2, -20} with subtraction.
        for (int i = 0; i < questions.length; i++) {
            answer = Answer.getByQuestionIdAndAnimalId(context, questions[i], animalId);
            if (answer != null) {
                count++;
                if (substraction && i > 0) {
                    try {
                        sum -= Integer.parseInt(answer.getAnswer());
                    } catch (Exception ex) {
                        Log.e("CEC", "Wrong int => " + answer.getAnswer());
                    }
                } else {
                    try {
                        sum += Integer.parseInt(answer.getAnswer());
                    } catch (Exception ex) {
                        Log.e("CEC", "Wrong int => " + answer.getAnswer());
                    }
                }
            }
        }
        return new int[]{count, sum};
    }
}
