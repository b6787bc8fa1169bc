package de.raltadex.datenspuren.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.raltadex.datenspuren.TestSupport;
import de.raltadex.datenspuren.models.MenthalEvent;
import de.raltadex.datenspuren.models.Questionnaire;
import de.raltadex.datenspuren.models.Website;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The event store on the app's own database, copied from the bundled asset
 */
@RunWith(RobolectricTestRunner.class)
public class DbRxJavaManipulatorTest {
    private DbRxJavaManipulator db;

    @Before
    public void setUp() throws Exception {
        // This must run before getInstance: the counts and order checked below assume no events
        // are left from another test.
        TestSupport.forgetDatabase();
        db = DbRxJavaManipulator.getInstance();
    }

    /**
     * Blocks until the first value arrives, so each database step ends before the next one starts.
     */
    private static <T> T get(rx.Observable<T> observable) {
        return observable.toBlocking().first();
    }

    @Test
    public void eventsAreStoredSentInOrderBlockedAndRemoved() {
        long now = System.currentTimeMillis();
        // With no events stored, the first timestamp is expected to be the current time, within 5
        // s.
        assertEquals(now, get(db.getFirstEventTimestampObservable()), 5_000.0);

        get(db.createEventObservable(new MenthalEvent(1000, "loginStarted", 1022)));
        get(db.createEventFromArrayListObservable(2000, new ArrayList<>(Arrays.asList("a", "b")), 1006));
        get(db.createEventsFromArrayListListObservable(Arrays.asList(
                new MenthalEvent(3000, "x", 1), new MenthalEvent(4000, "y", 2))));
        // The second event has null data, so the whole batch gives -1 and neither event is kept: 1
        // + 1 + 2 = 4 below.
        assertEquals("a batch that fails stores nothing and says so", -1L, (long) get(db.createEventsFromArrayListListObservable(
                Arrays.asList(new MenthalEvent(5000, "z", 1), new MenthalEvent(6000, null, 1)))));
        assertEquals(4, (int) get(db.getEventsCountObservable()));
        assertEquals(1000L, (long) get(db.getFirstEventTimestampObservable()));

        // Newest first. This only reads, so the count stays 4.
        List<MenthalEvent> newest = get(db.getLastTopNEventsObservable(2));
        assertEquals("y", newest.get(0).getData());
        assertEquals("x", newest.get(1).getData());
        assertEquals(4, (int) get(db.getEventsCountObservable()));

        // Oldest first. These two then drop out of the count (4 to 2) but stay stored until they
        // are removed by id below.
        List<MenthalEvent> oldest = get(db.getTopNEventsObservable(2));
        assertEquals("loginStarted", oldest.get(0).getData());
        assertEquals(1022, oldest.get(0).getType());
        // A list is stored as a JSON array of strings.
        assertEquals("[\"a\",\"b\"]", oldest.get(1).getData());
        assertEquals(2000L, oldest.get(1).getTime());
        assertEquals(2, (int) get(db.getEventsCountObservable()));

        // This takes x and y out of the count. After x is invalidated, lifting all blocks brings
        // back 4 − 1 = 3.
        List<MenthalEvent> rest = get(db.getTopNEventsObservable(100));
        get(db.invalidateObservable(new long[]{rest.get(0).getId()}));
        get(db.removeAllBlocksObservable());
        assertEquals("invalidated events stay out", 3, (int) get(db.getEventsCountObservable()));

        get(db.removeEventsObservable(new long[]{oldest.get(0).getId(), oldest.get(1).getId()}));
        // Only y is listed: x is still stored but invalidated, and the two oldest are gone.
        List<MenthalEvent> left = get(db.getLastTopNEventsObservable(10));
        assertEquals(1, left.size());
        assertEquals("y", left.get(0).getData());
    }

    @Test
    public void questionnairesAreStoredCountedSelectedWhenOverdueAndUpdated() {
        get(db.addQuestionnaireObservable(new Questionnaire(0, 1000, "https://q/1", 0)));
        get(db.addQuestionnaireObservable(new Questionnaire(0, 2000, "https://q/2", 1)));
        get(db.addQuestionnaireObservable(new Questionnaire(0, 3000, "https://q/3", 0)));
        assertEquals(3, get(db.getQuestionnairesObservable()).size());
        assertEquals(2, (int) get(db.getUncompletedQuestionnairesCountObservable()));

        List<Questionnaire> overdue = get(db.getQuestionnairesUncompletedOlderThanOrderedByTimeObservable(2500));
        assertEquals(1, overdue.size());
        Questionnaire first = overdue.get(0);
        assertEquals("https://q/1", first.getContent());
        assertEquals(1000L, first.getAppointment());

        get(db.updateQuestionnaireObservable(new Questionnaire(first.getId(), first.getAppointment(), first.getContent(), 1)));
        assertEquals(1, (int) get(db.getUncompletedQuestionnairesCountObservable()));
        assertTrue(get(db.getQuestionnairesUncompletedOlderThanOrderedByTimeObservable(2500)).isEmpty());
    }

    @Test
    public void websitesAreFoundByPrefixBestRankFirst() {
        List<Website> found = get(db.searchWebsiteByDomainNameObservable("goo"));
        assertEquals(2, found.size());
        assertEquals("google.de", found.get(0).domainName);
        assertEquals(1, found.get(0).rank);
        assertEquals("google.com", found.get(1).domainName);
        assertTrue(get(db.searchWebsiteByDomainNameObservable("nowhere")).isEmpty());
    }
}
