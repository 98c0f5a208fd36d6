/*
 * Gathers the string constants shared across the app: keys and values for push intents, server
 * endpoints, broadcast actions, stored settings, and the names of questionnaire and animal fields.
 * Fields of an interface are implicitly public static final. Classes such as PushReceiver and
 * DbStorage implement the interface so they can use these names unqualified. Several names differ
 * from their values, so code that reads or writes data depends on the literal, not on the
 * constant's name.
 */
package fr.cyvarex.chiensetchats.commons;

public interface Constants {

    // UTILS CONSTANTS
    public static final String IMAGE = "image";
    public static final String TXT = "text";
    public static final String VIDEO = "video";

    public static final String TABLE_ANIMAL = "animals";


    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String SENDER_ID_LABEL = "push_project_id";

    /**
     * The register and unregister entries are relative paths that carry an auth query parameter.
     * The base ends in a slash, so joining base and path gives a full request address.
     */
    public final static String SERVER_PUSH_URL_DEV = "https://push.petsurvey.example/";
    public final static String SERVER_PUSH_REGISTER = "RegisterPush?auth=YOUR_PUSH_AUTH_KEY";
    public final static String SERVER_PUSH_UNREGISTER = "UnregisterPush?auth=YOUR_PUSH_AUTH_KEY";


    /**
     * These two are complete addresses on their own and do not build on the push base above.
     */
    public final static String SERVER_SEND_QUESTIONNAIRE = "https://petsurvey.example/accept_result.php";
    public final static String SERVER_ERASE_DATA = "https://petsurvey.example/accept_raz.php";


    public final static String APP_DIRECTORY_NAME = "chiens&chats";

    /**
     * PushReceiver reads PARAM_MESSAGE, PARAM_PET_NAME and PARAM_TYPE_NOTIF as extras of the
     * incoming intent, so a sender must use exactly these keys or the receiver gets null for them.
     */
    public static final String PARAM_ANDROID = "ANDROID";
    public static final String PARAM_TYPE_NOTIF = "notif_type";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_DEVICE_ID = "device_id";
    public static final String PARAM_DEVICE_TYPE = "device_type";
    public static final String PARAM_PET_NAME = "petname";
    /**
     * Unlike its neighbours this is a value, not a key. PushReceiver compares the notification
     * type against it to reset a pet's embrittlement to 1; any other type can only move it to 2.
     */
    public static final String PARAM_SIX_MONTH = "6mois";
    /**
     * Format pattern with one positional argument, which PushReceiver fills with the pet name; a
     * pet called Rex gives a title ending in au sujet de Rex.
     */
    public static final String PARAM_TITLE_NOTIF = "Chiens & Chats souhaite votre contribution au sujet de %1$s";

    public static final String Q_FRAGILISATION_DOG = "S3_D6";
    public static final String Q_FRAGILISATION_CAT = "S3_C6";

    /**
     * Action strings for broadcast intents; a receiver filtering on one of them matches the exact
     * text.
     */
    public static final String ACTION_ANSWERS_SENT = "com.cec.action.ACTION_ANSWERS_SENT";
    public static final String ACTION_ERASE_DONE = "com.cec.action.ACTION_ERASE_DONE";

    // shared preferences
    public static final String PREFERENCES_GENERALES = "general";

    public static final String TRUE_AS_STRING = "true";
    public static final String FALSE_AS_STRING = "false";
    public static final String NULL_AS_STRING = "null";
    public static final String TYPE = "type";
    /**
     * Where these serve as storage keys, the literal is what persists. A renamed constant keeps
     * working, but a changed value no longer finds entries saved earlier.
     */
    public static final String HAS_VISITED_APP = "firt_time";
    public static final String ACCEPT_DIALOG_SHOWN = "dialog_shown";
    public static final String ACCEPT_SEND_DATA = "send_data";
    public static final String IN_PROGRESS = "in_progress";
    public static final String HAS_BEEN_SENT = "sent";
    public static final String MORE_CONTRIBUTIONS = "moreContributions";
    public static final String DONE = "done";
    public static final String CHOIX = "Choix";
    public static final String WHICH_MENU_ITEM = "whichItemOfMenu";

    /**
     * PushReceiver stores true under this exact key, trailing underscore included, whenever it
     * posts a notification for a known pet.
     */
    public static final String FRAGILE = "fragilite_";

    public static final String MAIN_ACTIVITY = "MainActivity";
    public static final String HOME_ACTIVITY = "HomeActivity";
    public static final String STORAGE_CEC = "storage_cec";

    public static final String UID = "uid";
    public static final String UIID_USER = "id_user";

    public static final String SECTIONS = "Sections";
    public static final String QUESTIONS = "Questions";

    public static final String AUTOCOMPLETION = "autocompletion";
    public static final String CUMUL = "cumul";
    public static final String INTERVALLE = "intervalle";
    public static final String LIBELLE = "libelle";
    public static final String MAX_LENGHT = "lgmax";
    public static final String MAX = "max";
    public static final String MIN = "min";
    public static final String PHOTOS = "Photos";
    public static final String REEL = "reel";
    public static final String REQUIS = "requis";
    public static final String SUBSTITUTION = "substitution";

    public static final String NAME = "name";
    public static final String DEFAUT = "defaut";


    /**** ANIMALS ****************************************************/
    public static final String NON = "Non";
    public static final String OUI = "Oui";
    public static final String PHOTO = "photo";
    public static final String ANIMAL = "animal";
    public static final String QUESTIONNAIRE = "Questionnaire";
    public static final String SECTION = "Section";
    public static final String QUESTION = "Question";
    public static final String TITRE = "titre";
    public static final String MODEEMPLOI = "modeemploi";

    public static final String INTRODUCTION = "introduction";
    public static final String DUREE = "duree";

    public static final String ANNEE_NAISSANCE = "naissance";
    public static final String GENRE = "genre";
    public static final String RACE_PRINCIPALE = "racePrincipale";
    public static final String RACE_SECONDAIRE = "raceSecondaire";
    public static final String POIDS = "poids";
    public static final String CATEGORIE = "categorie";

    public static final String PRESENTATION = "presentation";
    public static final String TEXTE = "texte";
    public static final String CONDITION = "condition";
    public static final String ID = "id";
    public static final String CHIENOUCHAT = "chienouchat";

    public static final String PAYS = "Pays";
    public static final String NOM = "nom";
    public static final String ENTIER = "entier";
    public static final String BOOLEEN = "booleen";

    public static final String PARTICIPATION = "participation";
    public static final String RACE_D = "raceD";
    public static final String RACE_C = "raceC";

    public static final String FEEDBACK = "feedback";

    public static final String RESPONSE = "reponse";

    public static final String FRAGILISATION = "fragilisation";
    public static final String ID_QUESTIONNAIRE = "idQuestionnaire";
    public static final String ID_SECTION = "idSection";
    public static final String ID_QUESTION = "idQuestion";
    public static final String PRIORITE = "priorite";
    /**
     * PRIORITE and PRIORITY hold different text, so they are separate keys and not
     * interchangeable.
     */
    public static final String PRIORITY = "priority";

}
