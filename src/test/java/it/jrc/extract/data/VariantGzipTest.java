/*
 * Checks that VariantGzip reads a grouped, tab-separated variant file, whether written plain or
 * through GZIPOutputStream, and answers lookups by key, canonical form and type until term() drops
 * its data. The write helper puts the text in a temporary file, compressing it when asked, and
 * returns the path. Each case runs for both forms, with init's second argument set to the opposite
 * of the gzip flag.
 */
package it.jrc.extract.data;

import static org.junit.Assert.*;

import it.jrc.extract.model.Variant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VariantGzipTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    String write(String text, boolean gzip) throws Exception {
        File f = tmp.newFile();
        OutputStream os = new FileOutputStream(f);
        if(gzip) os = new GZIPOutputStream(os);
        os.write(text.getBytes("UTF-8"));
        os.close();
        return f.getPath();
    }

    /**
     * After the header line, each "#" line opens a group with a line count and an id, and each
     * data line gives a flag, type, language and variant text.
     */
    static final String FILE = "header\n#\t3\t7\n1\tP\tu\tAngela+Merkel\n1\tp\ten\tMerkel\n0\tp\tfr\tMerkel\n#\t1\t9\n0\to\tu\tNATO\n#\t1\t0\n1\tp\tu\tNobody\n#\t1\t7\n1\tp\tde\tKanzlerin\n";

    @Test public void initAndLookups() throws Exception {
        for(boolean gzip : new boolean[] {true, false}) {
            VariantGzip vg = new VariantGzip();
            vg.init(write(FILE, gzip), !gzip);
            // Six data lines yield five variants, because both Merkel lines of group 7 end up as
            // key 1, valid in en and invalid in fr.
            assertEquals(5, vg.numVariants());
            // The file's type P reads back as p, the source as z and the u language as null
            // languages.
            assertEquals("Angela+Merkel/7p/z/null", s(vg.getVariantByKey(0)));
            Variant v = vg.getVariantByKey(1);
            assertTrue(v.isValidIn("en") && v.isInvalidIn("fr") && !v.isValidIn("fr") && !v.isInvalidIn("en"));
            assertTrue(vg.getVariantByKey(2).isInvalid());
            assertNull(vg.getVariantByKey(5));
            assertEquals("Angela Merkel/7p/z/null", s(vg.getCanonicalVariantByKey(1)));
            // the walk back steps over id 0 but stops at another id
            assertEquals(2, vg.getCanonicalVariantByKey(2).getKey());
            assertEquals(4, vg.getCanonicalVariantByKey(4).getKey());
            assertEquals(4, vg.getVariantsByType("p").size());
            // Types are matched as stored in lowercase, so P finds nothing.
            assertEquals(0, vg.getVariantsByType("P").size());
            vg.term();
            // After term() the loaded data is gone and any lookup throws NullPointerException.
            try { vg.numVariants(); fail(); } catch(NullPointerException e) { }
        }
    }

    static String s(Variant v) {
        return v.getVariant() + "/" + v.getId() + v.getType() + "/" + v.getSource() + "/" + v.getLanguages();
    }

    @Test public void badFormat() throws Exception {
        // Each input must make init fail with DatabaseException: the first has a data line before
        // any group line, the second a group of two lines with the same text.
        for(String bad : new String[] {"h\n1\tp\tu\tX\n", "h\n#\t2\t1\n1\tp\ten\tX\n1\tp\tu\tX\n"}) {
            try { new VariantGzip().init(write(bad, false), true); fail(bad); } catch(DatabaseException e) { }
        }
    }
}
