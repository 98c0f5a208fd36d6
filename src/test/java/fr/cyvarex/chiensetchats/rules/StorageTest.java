/*
 * Tests the storage rules of DataStatus, Answer and Animal directly on the test database.
 * DataStatus keeps one status per id, type and animal. Answer keeps one answer per question and
 * animal, moves profile answers onto a new animal, and selects validated unsent sections to send.
 * Animal rows are inserted, updated, read back and erased.
 */
package fr.cyvarex.chiensetchats.rules;

import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.objects.Answer;
import fr.cyvarex.chiensetchats.objects.DataStatus;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

/** DataStatus levels, Answer replace / validate / send selection, Animal rows. */
public class StorageTest extends AppTest {

    @Test
    public void storingAnAnswerStartsQuestionnaireAndSectionOnceWithoutUndoingFinished() {
        Animal cat = animal("Minou", "Chat");
        // A null value stores nothing and sets no status.
        Utils.storeAnswers(app, null, cat, "4", "q1_S1_C1", "S1_C1", 4);
        assertEquals(DataStatus.STATUS_NONE, DataStatus.getStatus(app, "4", DataStatus.TYPE_QUESTIONNAIRE, cat.getId()));

        Utils.storeAnswers(app, "1", cat, "4", "q1_S1_C1", "S1_C1", 4);
        // The first real answer marks both questionnaire 4 and section S1_C1 in progress for this
        // cat.
        assertEquals(DataStatus.STATUS_IN_PROGRESS, DataStatus.getStatus(app, "4", DataStatus.TYPE_QUESTIONNAIRE, cat.getId()));
        assertEquals(DataStatus.STATUS_IN_PROGRESS, DataStatus.getStatus(app, "S1_C1", DataStatus.TYPE_SECTION, cat.getId()));
        assertEquals("1", Answer.getByQuestionIdAndAnimalId(app, "q1_S1_C1", cat.getId()).getAnswer());

        new DataStatus(-1, DataStatus.TYPE_SECTION, "S1_C1", DataStatus.STATUS_FINISHED, cat.getId()).insert(app);
        // Another answer to a finished section leaves it finished.
        Utils.storeAnswers(app, "0", cat, "4", "q1_S1_C1", "S1_C1", 4);
        assertEquals(DataStatus.STATUS_FINISHED, DataStatus.getStatus(app, "S1_C1", DataStatus.TYPE_SECTION, cat.getId()));
    }

    @Test
    public void laterStatusReplacesEarlierOneAndIsKeptPerLevelAndAnimal() {
        new DataStatus(-1, DataStatus.TYPE_SECTION, "S1_C1", DataStatus.STATUS_IN_PROGRESS, 7).insert(app);
        // The second insert for the same section and animal replaces the first.
        new DataStatus(-1, DataStatus.TYPE_SECTION, "S1_C1", DataStatus.STATUS_FINISHED, 7).insert(app);
        assertEquals(DataStatus.STATUS_FINISHED, DataStatus.getStatus(app, "S1_C1", DataStatus.TYPE_SECTION, 7));
        // The status at questionnaire level, or for animal 8, stays none.
        assertEquals(DataStatus.STATUS_NONE, DataStatus.getStatus(app, "S1_C1", DataStatus.TYPE_QUESTIONNAIRE, 7));
        assertEquals(DataStatus.STATUS_NONE, DataStatus.getStatus(app, "S1_C1", DataStatus.TYPE_SECTION, 8));
    }

    @Test
    public void newAnswerToTheSameQuestionReplacesOnlyThatAnimalsAnswer() {
        answer(5, 4, "q13_S1_C1", "1");
        answer(6, 4, "q13_S1_C1", "3");
        // Animal 5's answer is replaced, not added: the section holds one answer for it, and
        // animal 6 keeps "3".
        answer(5, 4, "q13_S1_C1", "2");
        assertEquals("2", Answer.getByQuestionIdAndAnimalId(app, "q13_S1_C1", 5).getAnswer());
        assertEquals("3", Answer.getByQuestionIdAndAnimalId(app, "q13_S1_C1", 6).getAnswer());
        assertEquals(1, Answer.getBySectionIdAndAnimalId(app, "S1_C1", 5, false, false).size());
        // getByQuestionId gives null here, where every answer belongs to animal 5 or 6.
        assertNull(Answer.getByQuestionId(app, "q13_S1_C1"));
    }

    @Test
    public void profileAnswersGoToTheNewAnimalOnceAndAreValidated() {
        answer(0, 2, "q1_S1_C0", "Minou");
        answer(0, 2, "q14_S1_C0", "1");
        answer(0, 1, "q2_S1_H0", "2");
        // Moves the two S1_C0 answers stored under animal 0 to animal 9 and returns how many
        // moved; a second call finds none left, so animal 10 gets nothing.
        assertEquals(2, Answer.setAnimalBySectionId(app, "S1_C0", 9));
        assertEquals(0, Answer.setAnimalBySectionId(app, "S1_C0", 10));

        assertEquals(2, Answer.getBySectionIdAndAnimalId(app, "S1_C0", 9, false, true).size());
        assertNull(Answer.getByQuestionIdAndAnimalId(app, "q1_S1_C0", 10));
        // The S1_H0 answer under animal 0 is untouched and still not validated.
        assertFalse(Answer.getByQuestionId(app, "q2_S1_H0").isValidated());
    }

    @Test
    public void sectionsToSendAreValidatedUnsentOnesOncePerAnimalInPriorityOrder() {
        answer(3, 4, "q1_S1_C1", "1");
        answer(3, 4, "q13_S1_C1", "2");
        answer(4, 4, "q13_S1_C1", "3");
        answer(3, 2, "q1_S1_C0", "Minou");
        // Animal 4's S1_C1 answer is never validated, so it is not picked.
        answer(3, 5, "q17_S1_D1", "1");
        Answer.validateBySectionIdAndAnimalId(app, "S1_C1", 3);
        Answer.validateBySectionIdAndAnimalId(app, "S1_C0", 3);
        Answer.validateBySectionId(app, "S1_D1");

        ArrayList<Answer> toSend = Answer.getSectionsWithAnimalToSend(app);
        // One entry per section and animal: S1_C0, then S1_C1 for animal 3, then S1_D1.
        assertEquals(3, toSend.size());
        assertEquals("S1_C0", toSend.get(0).getSectionId());
        assertEquals("S1_C1", toSend.get(1).getSectionId());
        assertEquals(3, toSend.get(1).getAnimalId());
        assertEquals("S1_D1", toSend.get(2).getSectionId());

        Answer.setSentForSectionAndAnimal(app, "S1_C1", 3);
        // Marking animal 3's S1_C1 sent leaves two entries, and animal 4's answer stays unsent.
        assertEquals(2, Answer.getSectionsWithAnimalToSend(app).size());
        assertFalse(Answer.getByQuestionIdAndAnimalId(app, "q13_S1_C1", 4).isSent());
    }

    @Test
    public void animalRowsAreInsertedUpdatedByIdAndErased() {
        Animal rex = animal("Rex", "Chien");
        Animal felix = animal("Felix", "Chat");
        // Each insert gets its own id.
        assertNotEquals(rex.getId(), felix.getId());

        rex.setName("Rex II");
        rex.setEmbrittlement(2);
        rex.setHasSentEmbrittlement(true);
        // update changes the row with rex's id and reports one row changed.
        assertEquals(1, rex.update(app));

        Animal read = Animal.getById(app, rex.getId());
        assertEquals("Rex II", read.getName());
        assertEquals(2, read.getEmbrittlement());
        assertTrue(read.hasSentEmbrittlement());
        assertEquals("Chien", read.getType());
        assertEquals("Felix", Animal.getById(app, felix.getId()).getName());
        // The old name no longer finds a row.
        assertNull(Animal.getByName(app, "Rex"));

        Animal.deleteAll(app);
        // deleteAll removes every animal.
        assertTrue(Animal.getAll(app).isEmpty());
    }
}
