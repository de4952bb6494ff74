/*
 * Exercises VariantDatabase on a fresh database in a temporary folder for each test, seeded with
 * two person profiles: Angela Merkel stored as a new profile and Barack Obama added with languages
 * "+en,". Tests cover storing and lookups by key, id, type and signature, pattern queries, updates
 * that move variants between profiles or hand the canonical flag over, marking versus removing,
 * types, raw SQL with explicit commit and rollback, and export and import in three formats.
 */
package it.jrc.extract.data;

import static org.junit.Assert.*;

import it.jrc.extract.model.Profile;
import it.jrc.extract.model.Type;
import it.jrc.extract.model.Variant;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VariantDatabaseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    VariantDatabase db = new VariantDatabase();
    /**
     * store and addProfile both return {key, id}: the key of the variant row and the id of the
     * profile holding it.
     */
    long[] am, ob; // Angela Merkel profile: {key, id}; Barack Obama profile

    @Before public void setUp() throws Exception {
        db.init(tmp.getRoot() + "/db", "src/test/resources/ponderation");
        db.create();
        // An id of -1 makes store create a new profile for the variant.
        am = db.store(-1, "p", "n", "Angela Merkel");
        ob = db.addProfile("p", "n", "Barack Obama", "+en,");
    }

    @After public void tearDown() throws Exception {
        db.term();
    }

    /**
     * Renders each variant as variant/ then id, type, source and languages run together, e.g. "A.
     * Merkel/1pm" for id 1, type p, source m and no languages.
     */
    static String names(List<Variant> l) {
        List<String> r = new ArrayList<String>();
        for(Variant v : l) r.add(v.getVariant() + "/" + v.getId() + v.getType() + v.getSource() + (v.getLanguages() == null ? "" : v.getLanguages()));
        return r.toString();
    }

    static String str(List<String[]> l) {
        StringBuilder sb = new StringBuilder();
        for(String[] a : l) sb.append(Arrays.toString(a));
        return sb.toString();
    }

    /**
     * After term and a re-init without a ponderation path the stored data is still there; create
     * then leaves no variants but keeps the four types.
     */
    @Test public void initCreateTerm() throws Exception {
        db.term();
        db.init(tmp.getRoot() + "/db", null);
        assertEquals("Barack Obama", db.getVariantByKey(ob[0]).getVariant());
        db.create();
        assertEquals(0, db.numVariants());
        assertEquals(4, db.getTypes().size());
    }

    @Test public void storeThenLookups() throws Exception {
        long i = am[1], o = ob[1];
        // Storing into an existing profile returns that profile's id; storing the same variant
        // again returns key -1, as nothing new is stored.
        long[] r = db.store(i, "p", "m", "A. Merkel");
        assertEquals(i, r[1]);
        assertArrayEquals(new long[] {-1, i}, db.store(i, "p", "m", "A. Merkel"));
        assertEquals("[A. Merkel/" + i + "pm]", names(Arrays.asList(db.getVariantByKey(r[0]))));
        assertEquals(am[0], db.getCanonicalVariantByKey(r[0]).getKey());
        // A null type matches any type, while type "o" finds nothing for a person.
        assertEquals(am[0], db.hasVariant("Angela Merkel", "p").getKey());
        assertEquals(am[0], db.hasVariant("Angela Merkel", null).getKey());
        assertNull(db.hasVariant("Angela Merkel", "o"));
        assertNull(db.getVariantByKey(99));
        assertEquals("[Angela Merkel/" + i + "pn, A. Merkel/" + i + "pm]", names(db.getVariantsById(i)));
        assertEquals(3, db.getVariantsByType("p").size());
        // Signatures follow SignatureHelper: vowels dropped per word, so "Angela Merkel" gives ngl
        // and mrkl.
        assertEquals(Arrays.asList("ngl", "mrkl"), db.getSignatures("Angela Merkel"));
        assertEquals("[Angela Merkel/" + i + "pn]", names(db.getVariantsByVariantSignature("ngl mrkl")));
        // Signature lookups take SQL wildcards: "A. Merkel" has the plain signature "mrkl" since
        // "A" gives none, so "%mrkl" matches both variants, while "_" in "ngl_mrkl" stands for the
        // space and matches one.
        assertEquals(2, db.getVariantsByVariantSignature("%mrkl").size());
        assertEquals(1, db.getVariantsByVariantSignature("ngl_mrkl").size());
        // a profile that is not there
        try { db.store(o + 5, "p", "m", "Nobody"); fail(); } catch(DatabaseException e) { }
    }

    @Test public void queries() throws Exception {
        db.store(am[1], "p", "m", "A. Merkel");
        db.addProfile("o", "n", "Merkel Inc", null);
        // queryProfilesBy ignores case: "a. merkel" finds the profile of "A. Merkel" and returns
        // it with all its variants; "%MERKEL%" also finds Merkel Inc, which comes second.
        List<Profile> lp = db.queryProfilesBy("a. merkel");
        assertEquals(1, lp.size());
        assertEquals("[Angela Merkel/" + am[1] + "pn, A. Merkel/" + am[1] + "pm]", names(lp.get(0).getVariants()));
        lp = db.queryProfilesBy("%MERKEL%");
        assertEquals(2, lp.size());
        assertEquals("o", lp.get(1).getType());
        assertEquals(3, db.queryVariantsBy("%merkel%").size());
        assertEquals("[A. Merkel/" + am[1] + "pm]", names(db.queryVariantsBy("a. %")));
        // Unlike queryVariantsBy, this match is case sensitive: "A. %" finds the profile and
        // returns its canonical variant, "a. %" finds nothing; a null type or pattern matches any.
        assertEquals("[Angela Merkel/" + am[1] + "pn]", names(db.queryCanonicalVariantsBy(null, "A. %")));
        assertEquals("[]", names(db.queryCanonicalVariantsBy(null, "a. %")));
        // Merkel Inc is the third profile created, so its id is am[1] + 2.
        assertEquals("[Merkel Inc/" + (am[1] + 2) + "on]", names(db.queryCanonicalVariantsBy("o", null)));
        assertEquals(3, db.queryCanonicalVariantsBy(null, null).size());
        assertEquals(1, db.queryCanonicalVariantsBy("p", "%Merkel").size());
    }

    @Test public void addProfileAndVariant() throws Exception {
        // Key and id -1 create a new profile; addVariant then takes the profile's type, so
        // "Nazioni Unite" given as "p" reads back as type o.
        Variant p = db.addProfile(new Variant(-1, -1, "o", "n", "United Nations", "+en,"));
        Variant v = db.addVariant(new Variant(-1, p.getId(), "p", "m", "Nazioni Unite", "+it,"));
        assertEquals("[United Nations/" + p.getId() + "on+en,, Nazioni Unite/" + p.getId() + "om+it,]", names(db.getVariantsById(p.getId())));
        assertEquals(p.getKey(), db.getCanonicalVariantByKey(v.getKey()).getKey());
        assertEquals("[Nazioni Unite/" + p.getId() + "om+it,]", names(db.getVariantsByVariantSignature("nzn nt")));
    }

    @Test public void updates() throws Exception {
        long i = am[1], o = ob[1];
        long k = db.store(i, "p", "m", "A. Merkel")[0];
        // Changing a profile's type changes it for every variant of that profile.
        db.updateProfileType(i, "o");
        db.updateVariantSource(k, "x");
        db.updateVariantLanguages(k, "+de,");
        assertEquals("[Angela Merkel/" + i + "on, A. Merkel/" + i + "ox+de,]", names(db.getVariantsById(i)));
        // k becomes the canonical variant of its profile, so the canonical of Angela Merkel is now
        // k.
        db.updateVariantCanonical(k);
        assertEquals(k, db.getCanonicalVariantByKey(am[0]).getKey());
        Variant v = db.getVariantByKey(am[0]);
        v.setVariant("Angela D. Merkel");
        v.setSource("y");
        v.setValidIn(new String[] {"en"});
        // updateVariant rewrites variant, source, languages ({"en"} is stored as "+en,") and the
        // signature, found here as "ngl d mrkl".
        db.updateVariant(v);
        assertEquals("[Angela D. Merkel/" + i + "oy+en,]", names(db.getVariantsByVariantSignature("ngl d mrkl")));
        v.setType("p");
        v.setId(o);
        db.updateVariant(v);
        assertEquals("[Barack Obama/" + o + "pn+en,, Angela D. Merkel/" + o + "py+en,]", names(db.getVariantsById(o)));
        // One variant is moved back, then every variant of profile o follows into profile i,
        // leaving o empty.
        db.updateVariantProfile(v.getKey(), i);
        db.updateVariantsProfile(o, i);
        assertEquals("[A. Merkel/" + i + "ox+de,, Angela D. Merkel/" + i + "oy+en,, Barack Obama/" + i + "on+en,]", names(db.getVariantsById(i)));
        assertEquals(0, db.getVariantsById(o).size());
    }

    @Test public void failedUpdateLeavesNothingForTheNextCommit() throws Exception {
        long k = db.store(am[1], "p", "m", "A. Merkel")[0];
        Variant v = db.getVariantByKey(am[0]);
        v.setId(99);
        // the canonical flag passes to k, then the move to a profile that is not there fails
        try { db.updateVariant(v); fail(); } catch(DatabaseException e) { }
        // This later write commits; the checks show two canonical variants and am[0] still
        // canonical, so nothing of the failed update was committed with it.
        db.updateVariantSource(k, "x");
        assertEquals(2, db.queryCanonicalVariantsBy(null, null).size());
        assertEquals(am[0], db.getCanonicalVariantByKey(k).getKey());
    }

    @Test public void updateProfileIdRenumbersOrMerges() throws Exception {
        long i = am[1], o = ob[1];
        db.store(i, "p", "m", "A. Merkel");
        // Renumbering to an unused id keeps the profile; renumbering onto the existing profile o
        // merges into it, where Barack Obama stays the only canonical and all three variants take
        // type o.
        db.updateProfileId(i, 77);
        assertEquals("[Angela Merkel/77pn, A. Merkel/77pm]", names(db.getVariantsById(77)));
        db.updateProfileType(o, "o");
        db.updateProfileId(77, o);
        assertEquals("[Barack Obama/" + o + "on+en,]", names(db.queryCanonicalVariantsBy(null, null)));
        assertEquals(3, db.getVariantsByType("o").size());
        assertEquals(0, db.getVariantsById(77).size());
    }

    @Test public void deleteMarksRemoveDropsAndHandsCanonicalOver() throws Exception {
        long i = am[1], o = ob[1];
        long k = db.store(i, "p", "m", "A. Merkel")[0];
        long k2 = db.store(i, "p", "m", "Merkel")[0];
        db.updateVariantLanguages(k2, "+de,");
        // Deleting only marks: the variants stay, with languages set to "-u", and numVariants
        // still counts all four.
        db.deleteVariant(k);
        db.deleteProfile(o);
        String d = names(db.getVariantsDeleted());
        assertTrue(d, d.split(",").length == 2 && d.contains("A. Merkel/" + i + "pm-u") && d.contains("Barack Obama/" + o + "pn-u"));
        assertEquals(4, db.numVariants());
        // Removing drops the row for good; removing the canonical Angela Merkel passes the flag
        // on.
        db.removeVariant(am[0]);
        assertNull(db.getVariantByKey(am[0]));
        // the canonical flag goes to the variant first by languages
        assertEquals(k2, db.getCanonicalVariantByKey(k).getKey());
        db.removeVariant(k);
        assertEquals("[Merkel/" + i + "pm+de,]", names(db.getVariantsById(i)));
        assertEquals(k2, db.getCanonicalVariantByKey(k2).getKey());
        // Removing the marked profile clears the last marked variant, leaving only Merkel.
        db.removeProfile(o);
        assertEquals(1, db.numVariants());
        assertEquals(0, db.getVariantsDeleted().size());
    }

    @Test public void types() throws Exception {
        List<Type> lt = db.getTypes();
        assertEquals(4, lt.size());
        // new Type("t", null) works as a search key in indexOf because Type equality compares ids
        // only.
        Type t = lt.get(lt.indexOf(new Type("t", null)));
        assertEquals("toponym", t.getDescription());
        assertFalse(t.wantsDistance());
        assertTrue(lt.get(lt.indexOf(new Type("p", null))).wantsDistance());
    }

    @Test public void execute() throws Exception {
        // Results are rows of strings, the first holding the upper-cased column names; an update
        // reports its count and stays uncommitted until "commit", and " ROLLBACK " is recognized
        // despite case and spaces, undoing the update.
        assertEquals("[VARIANT, SOURCE][Angela Merkel, n]", str(db.execute("select variant, source from variant where id = " + am[1])));
        assertEquals("[done, #2 update count]", str(db.execute("UPDATE variant SET source = 'z'")));
        assertEquals("[rollback done]", str(db.execute(" ROLLBACK ")));
        assertEquals("n", db.getVariantByKey(am[0]).getSource());
        db.execute("UPDATE variant SET source = 'z' WHERE key = " + am[0]);
        assertEquals("[commit done]", str(db.execute("commit")));
        assertEquals("z", db.getVariantByKey(am[0]).getSource());
        // An unknown column still returns rows, and they mention the column name.
        List<String[]> l = db.execute("SELECT nothing FROM variant");
        assertTrue(str(l), str(l).contains("NOTHING"));
    }

    @Test public void expFlags() throws Exception {
        long k = db.store(am[1], "p", "m", "O'Neil")[0];
        File f = tmp.newFile();
        // Format 1 writes key, id, type, variant and languages tab-separated, an empty last field
        // when there are no languages; format 2 adds the canonical flag and the plain signature.
        db.exp(f, 1);
        assertEquals(Arrays.asList(am[0] + "\t" + am[1] + "\tp\tAngela Merkel\t", k + "\t" + am[1] + "\tp\tO'Neil\t",
                ob[0] + "\t" + ob[1] + "\tp\tBarack Obama\t+en,"), Files.readAllLines(f.toPath()));
        db.exp(f, 2);
        assertTrue(Files.readAllLines(f.toPath()).contains(ob[0] + "\t" + ob[1] + "\tp\tBarack Obama\t+en,\ttrue\tbrck bm"));
        // Format 3 writes one INSERT per variant with quotes doubled, as in 'O''Neil', and each
        // line can be executed again on its own.
        db.exp(f, 3);
        List<String> l = Files.readAllLines(f.toPath());
        assertTrue(l.contains("INSERT INTO variant VALUES (" + k + "," + am[1] + ",'p','m','O''Neil',NULL,false,'nl');"));
        db.execute("DELETE FROM variant");
        for(String s : l) assertEquals("[done, #1 update count]", str(db.execute(s)));
        assertEquals(3, db.numVariants());
    }

    /**
     * A notifier that ignores the progress messages imp sends.
     */
    static final VariantDatabase.ProcedureNotify QUIET = new VariantDatabase.ProcedureNotify() {
        public void notify(String message, Double progress) { }
    };

    @Test public void impFlags() throws Exception {
        db.store(am[1], "p", "m", "A. Merkel");
        // Obama's profile is moved to id 40 so the imports below work with a gap between ids.
        db.updateProfileId(ob[1], 40);
        File f = tmp.newFile();
        db.exp(f, 1);
        db.imp(f, 1, QUIET);
        // new ids from 1, new keys, canonical first, source g
        assertEquals("[Angela Merkel/1pg, A. Merkel/1pg]", names(db.getVariantsById(1)));
        assertEquals("[Barack Obama/2pg+en,]", names(db.getVariantsById(2)));
        // Format 2 keeps the file's ids and lowers type and languages ("P", "+EN,"); afterwards
        // only the Angela Merkel and Barack Obama lines are in the database, each canonical, so
        // the earlier three variants and the lines with id x, too few fields or a bare "A" are
        // gone.
        Files.write(f.toPath(), Arrays.asList("0\t1\tp\tAngela Merkel", "0\tx\tp\tNo Id", "0\t1\tp", "0\t1\tp\tA\t\t", "0\t40\tP\tBarack Obama\t+EN,"));
        db.imp(f, 2, QUIET);
        assertEquals(2, db.numVariants());
        assertEquals("[Barack Obama/40pg+en,]", names(db.getVariantsById(40)));
        assertEquals(1, db.getCanonicalVariantByKey(1).getKey());
        assertEquals(2, db.getCanonicalVariantByKey(2).getKey());
        // the id sequence restarts after the highest imported id, also when it is not the last
        assertEquals(41, db.addProfile("o", "n", "Nato", null)[1]);
        Files.write(f.toPath(), Arrays.asList("0\t40\tp\tBarack Obama", "0\t1\tp\tAngela Merkel"));
        db.imp(f, 2, QUIET);
        assertEquals(41, db.addProfile("o", "n", "Nato", null)[1]);
    }
}
