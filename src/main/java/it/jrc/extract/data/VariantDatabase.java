package it.jrc.extract.data;

import it.jrc.extract.model.Profile;
import it.jrc.extract.model.Type;
import it.jrc.extract.model.Variant;
import it.jrc.extract.tools.SignatureHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.Driver;

public final class VariantDatabase implements MatchStore, NormalizeStore {
    // __________________________________________________________________________________________
    public void init(String databasefile, String ponderationpath) throws DatabaseException {
        try {
            Driver.load();

            LOGGER.info("init(" + databasefile + ") database");

            _connectionpool = new ConnectionPool(databasefile);

            Connection c = null;

            try {
                // A temporary connection outside the pool, closed directly below rather than
                // released.
                c = _connectionpool.createConnection();

                try {
                    // collect the names of the existing tables
                    List<String> ls = new ArrayList<String>();
                    ResultSet rs = c.getMetaData().getTables(null, null, null, null);
                    while(rs.next()) {
                        // Names are lowercased before comparing because H2 stores unquoted
                        // identifiers in upper case.
                        ls.add(rs.getString("TABLE_NAME").toLowerCase());
                    }
                    rs.close();

                    // if table exists, log its size
                    if(ls.contains("variant")) {
                        rs = c.createStatement().executeQuery("SELECT count(*) FROM variant");
                        rs.next();
                        LOGGER.info("variant table has #" + rs.getInt(1) + " records");
                        rs.close();
                    } else {
                        // otherwise fire warning
                        LOGGER.warn("database seems to be empty");
                    }
                } catch(SQLException sqlex) {
                    throw new DatabaseException(sqlex);
                }
            } finally  {
                if(c != null) {
                    c.close();
                }
            }
        } catch(SQLException sqlex) {
            LOGGER.warn("cannot init()");

            throw new DatabaseException(sqlex);
        }

        // The signature helper is optional here. Without it, every method that computes signatures
        // fails: getSignatures, addProfile, addVariant, variant updates and import.
        if(ponderationpath != null) try {
            _sighel = new SignatureHelper(ponderationpath);
        } catch(IOException ioex) {
            throw new DatabaseException("cannot init signature helper at [" + ponderationpath + "]", ioex);
        }
    }

    public void term() throws DatabaseException {
        // After term() the pool reference is null, so every data method fails until init() is
        // called again.
        _sighel = null;

        try {
            _connectionpool.term();
            _connectionpool = null;
        } catch(SQLException sqlex) {
            LOGGER.warn("cannot term()");

            throw new DatabaseException(sqlex);
        }

        Driver.unload();
    }
    // __________________________________________________________________________________________

    // __________________________________________________________________________________________
    public int numVariants() throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            Statement sta = pc.getConnection().createStatement();
            ResultSet rs = sta.executeQuery("SELECT count(*) FROM variant");
            rs.next();

            int result = rs.getInt(1);
            rs.close();
            sta.close();

            return result;
        } catch(SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }
    // __________________________________________________________________________________________

    // __________________________________________________________________________________________
    /**
     * used to replace a single character with a wildcard
     * @return the wildcard single operator
     */
    @Override
    public String getWildcardSingleOperator() {
        return "_";
    }

    /**
     * used to replace a single or multiple character with a wildcard
     * @return the wildcard multiple operator
     */
    @Override
    public String getWildcardMultipleOperator() {
        return "%";
    }

    /**
     * used to replace a the variant with a fuzzy query
     * @return the fuzzy operator
     */
    @Override
    public String getFuzzyOperator() {
        // null means this store offers no fuzzy operator.
        return null;
    }

    /**
     * return a list of signatures, one per token of the specified variant (by means of SignatureHelper)
     * @param variant the variant to fetch the signature for
     * @return signatures (if any)
     */
    @Override
    public List<String> getSignatures(final String variant) {
        // Requires init() to have been given a non-null ponderation path.
        return _sighel.getSignatures(variant);
    }

    /**
     * return a list of variants, among all variants, that have the *same* variant signature of the specified.
     * the input parameter has alternatively the following forms (which can also be mixed):
     *      "word_*": for partial match over one token, e.g (france, french, frenchmen)
     *      "word%*": for partial match over multiple token, e.g. (united kingdom, united kingdom of great britain and northern ireland)
     * @param signature the variant signature to query all variants for
     * @return the collection of variants with the same signature of the specified variant (if any)
     * @throws DatabaseException in case of database access exception
     */
    @Override
    public List<Variant> getVariantsByVariantSignature(final String signature) throws DatabaseException {
        final List<Variant> result = new ArrayList<Variant>();

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            PreparedStatement ps = null;
            // Plain equality is used unless the signature contains one of the two wildcard
            // characters returned by getWildcardSingleOperator and getWildcardMultipleOperator. A
            // literal underscore in a signature also switches to LIKE.
            if(signature.contains("_") == false && signature.contains("%") == false) {
                // full-match
                ps = pc.prepareStatement("SELECT key, id, type, source, variant, languages FROM variant WHERE signature = ?");
            } else {
                // partial match
                ps = pc.prepareStatement("SELECT key, id, type, source, variant, languages FROM variant WHERE signature LIKE ?");
            }
            ps.setString(1, signature);

            ResultSet rs = ps.executeQuery();

            while(rs.next()) {
                result.add(new Variant(rs.getLong(1),
                                       rs.getLong(2),
                                       rs.getString(3),
                                       rs.getString(4),
                                       rs.getString(5),
                                       rs.getString(6)));
            }

            rs.close();
        } catch(SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }

        return result;
    }

    /**
     * return the variant (null if there is no variant) that is equal to the specified one.
     * the type of the variant can also be specified, if type is not null then also the type is concerned during the fetching.
     * @param variant the variant to completely match (on the variant string)
     * @param type the type of (optional) fetched variant
     * @return the (optional) variant requested
     * @throws DatabaseException in case of database access exception
     */
    @Override
    public Variant hasVariant(final String variant, final String type) throws DatabaseException {
        Variant result = null;

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            PreparedStatement ps = pc.prepareStatement("SELECT key, id, type, source, variant, languages FROM variant WHERE variant = ?" + (type != null ? " AND type = ?" : ""));
            ps.setString(1, variant);
            if(type != null) {
                ps.setString(2, type);
            }

            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                result = new Variant(rs.getLong(1),
                                     rs.getLong(2),
                                     rs.getString(3),
                                     rs.getString(4),
                                     rs.getString(5),
                                     rs.getString(6));
            }

            rs.close();
        } catch(SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }

        return result;
    }

    /**
     * try to store the couple &lt;type, variant&gt; within the specified profile id and source.
     * if id is -1 a new profile is created with the variant as canonical variant, otherwise the variant is added to the profile id
     * unless a variant with the same value and type already exists.
     * @param id the id of the existing profile where to store the variant (can be -1 if no profile has to be fetched)
     * @param type the type of the variant
     * @param source the source of the variant / profile
     * @param variant the variant to store
     * @return a 2-cells long array where the first stores the key of the newly created variant (-1 if none was created), the second stores the profile id
     * @throws DatabaseException in case of database access exception
     */
    @Override
    public long[] store(final long id, final String type, final String source, final String variant) throws DatabaseException {
        long[] result = null;

        // -1 is the sentinel for "no profile". Any other id is treated as existing, and addVariant
        // throws if it is not.
        if(id == -1l) {
            // case of profile not found, we need to create a new one and related new variant

            result = addProfile(type, source, variant, null);
        } else {
            // case of profile exist, we can add new variant

            result = new long[] {-1l, id};

            // The lookup matches variant and type across all profiles, not only profile id. A
            // match anywhere leaves result[0] at -1. On insert the passed type is not used,
            // because addVariant copies the type of the target profile.
            if(hasVariant(variant, type) == null) {
                result[0] = addVariant(result[1], source, variant, null);
            }
        }

        return result;
    }

    /**
     * return the variant corresponding to the specified key (null if not found)
     * @param key the key of the variant
     * @return the variant corresponding the specified key
     * @throws DatabaseException in case of database access exception
     */
    public Variant getVariantByKey(final long key) throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            return getVariantByKey(pc, key);
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    private Variant getVariantByKey(final PooledConnection c, final long key) throws SQLException {
        Variant result = null;

        PreparedStatement ps = c.prepareStatement("SELECT key, id, type, source, variant, languages FROM variant WHERE key = ?");
                ps.setLong(1, key);

        ResultSet rs = ps.executeQuery();

        if(rs.next()) {
            result = new Variant(rs.getLong(1),
                                 rs.getLong(2),
                                 rs.getString(3),
                                 rs.getString(4),
                                 rs.getString(5),
                                 rs.getString(6));
        }

        rs.close();

        return result;
    }

    /**
     * return the canonical variant of the profile that the variant with the specified key belongs to (null if not found).
     * @param key the key of the variant
     * @return the canonical variant of the profile of the specified variant
     * @throws DatabaseException in case of database access exception
     */
    @Override
    public Variant getCanonicalVariantByKey(final long key) throws DatabaseException {
        Variant result = null;

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            PreparedStatement ps = pc.prepareStatement("SELECT key, id, type, source, variant, languages FROM variant WHERE id = (SELECT id FROM variant WHERE key = ?) AND canonical = true");
                    ps.setLong(1, key);

            ResultSet rs = ps.executeQuery();

            if(rs.next()) {
                result = new Variant(rs.getLong(1),
                                     rs.getLong(2),
                                     rs.getString(3),
                                     rs.getString(4),
                                     rs.getString(5),
                                     rs.getString(6));
            }

            rs.close();
        } catch(SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }

        return result;
    }

    public List<Variant> getVariantsDeleted() throws DatabaseException {
        List<Variant> result = new ArrayList<Variant>();

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            // Selects only rows carrying the '-u' deleted marker written by deleteProfile and
            // deleteVariant.
            PreparedStatement ps = pc.prepareStatement("SELECT key, id, type, source, variant, languages FROM variant WHERE languages = '-u'");

            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                Variant v = new Variant(rs.getLong(1),
                                        rs.getLong(2),
                                        rs.getString(3),
                                        rs.getString(4),
                                        rs.getString(5),
                                        rs.getString(6));

                result.add(v);
            }
            rs.close();
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }

        return result;
    }

    /**
     * return a list of variants that are associated with the specified id
     * variants are returned with the canonical variant first
     * @param id the id to fetch the variants for
     * @return a list of variants for the specified id
     * @throws DatabaseException in case of database access exception
     */
    public List<Variant> getVariantsById(final long id) throws DatabaseException {
        List<Variant> result = new ArrayList<Variant>();

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            // The profile id is not selected because it equals the parameter. canonical DESC puts
            // the canonical row first.
            PreparedStatement ps = pc.prepareStatement("SELECT key, type, source, variant, languages FROM variant WHERE id = ? ORDER BY canonical DESC");
                    ps.setLong(1, id);

            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                result.add(new Variant(rs.getLong(1),
                                       id,
                                       rs.getString(2),
                                       rs.getString(3),
                                       rs.getString(4),
                                       rs.getString(5)));
            }
            rs.close();
        } catch(SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }

        return result;
    }

    /**
     * return a list of variants that are associated to the specified type
     * @param type the type to fetch the variants for
     * @return a list of variants for the specified type
     * @throws DatabaseException in case of database access exception
     */
    @Override
    public List<Variant> getVariantsByType(final String type) throws DatabaseException {
        List<Variant> result = new ArrayList<Variant>();

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            // Type is not selected because it equals the parameter.
            PreparedStatement ps = pc.prepareStatement("SELECT key, id, source, variant, languages FROM variant WHERE type = ?");
                    ps.setString(1, type);

            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                result.add(new Variant(rs.getLong(1),
                                       rs.getLong(2),
                                       type,
                                       rs.getString(3),
                                       rs.getString(4),
                                       rs.getString(5)));
            }
            rs.close();
        } catch(SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }

        return result;
    }

    public List<Profile> queryProfilesBy(final String variant) throws DatabaseException {
        List<Variant> lvariants = new ArrayList<Variant>();

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();
            // Matching is case-insensitive and the caller supplies any wildcards. A profile is
            // returned whole if any one of its variants matches. The order by id then canonical
            // DESC is what the grouping loop below relies on.
            PreparedStatement ps = pc.prepareStatement("SELECT key, id, type, source, variant, languages FROM variant WHERE id IN (SELECT id FROM variant WHERE LOWER(variant) LIKE LOWER(?)) ORDER BY id, canonical DESC");
                    ps.setString(1, variant);

            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                Variant v = new Variant(rs.getLong(1),
                                        rs.getLong(2),
                                        rs.getString(3),
                                        rs.getString(4),
                                        rs.getString(5),
                                        rs.getString(6));
                lvariants.add(v);
            }

            rs.close();
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }

        List<Profile> result = new ArrayList<Profile>();

        // Grouping depends on the query's ORDER BY id: all rows of a profile are contiguous, with
        // the canonical row first. The inner loop consumes rows while the id stays the same. On
        // the first different id it steps i back, so the outer i++ lands on that row. Example: ids
        // 5,5,7 give the profiles [5,5] and [7].
        for(int i=0; i<lvariants.size(); i++) {
            Variant v = lvariants.get(i);
            List<Variant> lv = new ArrayList<Variant>();
            lv.add(v);

            while(i+1<lvariants.size()) {
                i++;

                Variant vb = lvariants.get(i);
                if(vb.getId() != v.getId()){
                    // exceeds, so break
                    i--;
                    break;
                }
                lv.add(vb);
            }

            result.add(new Profile(lv));
        }

        return result;
    }

    /**
     * return a list of variants that match the argument
     * @param variant the argument to match variants for
     * @return a list of variants matching
     * @throws DatabaseException in case of database access exception
     */
    public List<Variant> queryVariantsBy(final String variant) throws DatabaseException {
        List<Variant> result = new ArrayList<Variant>();

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();
            PreparedStatement ps = pc.prepareStatement("SELECT key, id, type, source, variant, languages FROM variant WHERE LOWER(variant) LIKE LOWER(?)");
                    ps.setString(1, variant);

            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                Variant v = new Variant(rs.getLong(1),
                                        rs.getLong(2),
                                        rs.getString(3),
                                        rs.getString(4),
                                        rs.getString(5),
                                        rs.getString(6));
                result.add(v);
            }

            rs.close();
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }

        return result;
    }

    /**
     * return a list of canonical variants of profiles that match the specified filters, these filters can be no-set (null).
     * at least one filter is supposed to be set
     * @param type the type filter (null if not set)
     * @param variant the variant filter (null if not set)
     * @return a list of canonical variants filtered by type and variant, if set
     * @throws DatabaseException in case of database access exception
     */
    public List<Variant> queryCanonicalVariantsBy(final String type, final String variant) throws DatabaseException {
        List<Variant> result = new ArrayList<Variant>();

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();
            // The "? IS NULL OR" pattern lets one cached statement serve every filter combination,
            // so each filter is bound twice. With both filters null, the canonical row of every
            // profile is returned. Type is compared exactly, and variant with a case-sensitive
            // LIKE, unlike queryVariantsBy.
            PreparedStatement ps = pc.prepareStatement("SELECT key, id, type, source, variant, languages FROM variant WHERE id IN (SELECT id FROM variant WHERE (? IS NULL OR type = ?) AND (? IS NULL OR variant LIKE ?)) AND canonical = true");
            if(type == null) {
                ps.setNull(1, Types.VARCHAR);
                ps.setNull(2, Types.VARCHAR);
            } else {
                ps.setString(1, type);
                ps.setString(2, type);
            }
            if(variant == null) {
                ps.setNull(3, Types.VARCHAR);
                ps.setNull(4, Types.VARCHAR);
            } else {
                ps.setString(3, variant);
                ps.setString(4, variant);
            }

            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                Variant v = new Variant(rs.getLong(1),
                                        rs.getLong(2),
                                        rs.getString(3),
                                        rs.getString(4),
                                        rs.getString(5),
                                        rs.getString(6));
                result.add(v);
            }

            rs.close();
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }

        return result;
    }
    // __________________________________________________________________________________________

    // __________________________________________________________________________________________
    /**
     * add a new profile whose canonical variant holds the values of the specified variant v.
     * @param v the newly instantiated variant, storing the values of the new canonical variant
     * @return a new database addressed variant (with the new key and profile id, and the values of v)
     * @throws DatabaseException in case of database access exception
     */
    public Variant addProfile(Variant v) throws DatabaseException {
        final long[] r = addProfile(v.getType(), v.getSource(), v.getVariant(), v.getLanguages());

        Variant result = new Variant(r[0],
                                     r[1],
                                     v.getType(),
                                     v.getSource(),
                                     v.getVariant(),
                                     v.getLanguages());

        return result;
    }

    /**
     * add a new profile composed of a single canonical variant whose coordinates and values are specified by the input arguments
     * @return a 2-cells long array: [0] is the variant key, [1] is the id of the newly created profile
     */
    public long[] addProfile(final String type,
                             final String source,
                             final String variant,
                             final String languages) throws DatabaseException {
        long[] result = null;

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            // Key and id come from separate sequences. Values drawn for a failed insert are not
            // returned to the sequence, so gaps can appear.
            long key = sequenceVariantKeyNextval(pc);
            long id = sequenceVariantIdNextval(pc);

            // Values follow the column order defined in create(): key, id, type, source, variant,
            // languages, canonical, signature.
            PreparedStatement ps = pc.prepareStatement("INSERT INTO variant VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
            ps.setLong(1, key);
            ps.setLong(2, id);
            ps.setString(3, type);
            ps.setString(4, source);
            ps.setString(5, variant);
            if(languages != null) {
                ps.setString(6, languages);
            } else {
                ps.setNull(6, Types.VARCHAR);
            }
            ps.setBoolean(7, true);
            ps.setString(8, _sighel.getSignature(variant));
            ps.execute();

            pc.commit();

            result = new long[] {key, id};
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }

        return result;
    }

    public Variant addVariant(final Variant v) throws DatabaseException {
        final long r = addVariant(v.getId(), v.getSource(), v.getVariant(), v.getLanguages());

        final Variant result = new Variant(r,
                                           v.getId(),
                                           v.getType(),
                                           v.getSource(),
                                           v.getVariant(),
                                           v.getLanguages());

        return result;
    }

    /**
     * add a new variant to the existing profile as specified through the input profile id
     * @param id the id of the existing profile where to add the variant
     * @param source the source of the variant
     * @param variant the value of the variant
     * @param languages the languages of the variant
     * @return the newly added variant key (db-addressed)
     * @throws DatabaseException in case of database access exception
     */
    public long addVariant(final long id,
                           final String source,
                           final String variant,
                           final String languages) throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            // obtain type from specified id
            String type = null;
            // ORDER BY canonical DESC makes the canonical row's type win. No row at all means the
            // profile does not exist.
            PreparedStatement ps = pc.prepareStatement("SELECT type FROM variant WHERE id = ? ORDER BY canonical DESC");
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                type = rs.getString(1);
            }
            rs.close();

            if(type == null) {
                // DatabaseException is not an SQLException, so it passes the catch below unchanged
                // while finally still returns the connection.
                throw new DatabaseException("cannot addVariant(" + variant + ") to profile id [" + id + "] because profile doesn't exist");
            }

            final long key = sequenceVariantKeyNextval(pc);

            // canonical is the literal false here, so placeholder 7 binds the signature column,
            // the eighth column.
            ps = pc.prepareStatement("INSERT INTO variant VALUES(?, ?, ?, ?, ?, ?, false, ?)");
            ps.setLong(1, key);
            ps.setLong(2, id);
            ps.setString(3, type);
            ps.setString(4, source);
            ps.setString(5, variant);
            if(languages != null) {
                ps.setString(6, languages);
            } else {
                ps.setNull(6, Types.VARCHAR);
            }
            ps.setString(7, _sighel.getSignature(variant));
            ps.execute();

            pc.commit();

            return key;
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    public void updateProfileId(final long id, final long tid) throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            boolean b = false;

            PreparedStatement ps = pc.prepareStatement("SELECT * FROM DUAL WHERE EXISTS (SELECT * FROM variant WHERE id = ?)");
            ps.setLong(1, tid);

            ResultSet rs = ps.executeQuery();
            b = rs.next();
            rs.close();

            // The DUAL query returns a row only when some variant already uses tid. If tid is
            // unused, the profile is simply renumbered, keeping its canonical row and type.
            // Otherwise the profile is merged into tid and loses its own canonical row.
            if(b == false) {
                ps = pc.prepareStatement("UPDATE variant SET id = ? WHERE id = ?");
                ps.setLong(1, tid);
                ps.setLong(2, id);
                ps.execute();
            } else {
                updateVariantsProfile(pc, id, tid);
            }

            pc.commit();
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    public void updateProfileType(final long id, final String type) throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            updateProfileType(pc, id, type);

            pc.commit();
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    private void updateProfileType(final PooledConnection pc, final long id, final String type) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET type = ? WHERE id = ?");
        ps.setString(1, type);
        ps.setLong(2, id);
        ps.execute();
    }

    public void updateVariantSource(final long key, final String source) throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            updateVariantSource(pc, key, source);

            pc.commit();
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    private void updateVariantSource(final PooledConnection pc, final long key, final String source) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET source = ? WHERE key = ?");
        ps.setString(1, source);
        ps.setLong(2, key);
        ps.execute();
    }

    /**
     * update the specified variant with the information retrieved from the variant v.
     * this variant is supposed to be fetched from database (where key and id are different from -1).
     * <pre>
     * v the database-addressed variant (with modification to apply to it)
     * </pre>
     * @throws DatabaseException in case of database access exception
     */
    public void updateVariant(final Variant v) throws DatabaseException {
        // AssertionError is thrown explicitly, so these checks run whether or not assertions are
        // enabled.
        if(v.getKey() == -1l) {
            throw new AssertionError("updateVariant can be called on a variant instantiated from the database (where _key != -1)");
        }
        if(v.getId() == -1l) {
            throw new AssertionError("updateVariant can be called on a variant instantiated from the database (where _id != -1)");
        }
        if(v.getType() == null) {
            throw new AssertionError("updateVariant can be called on a variant instantiated from the database (where _type != null)");
        }

        boolean b = false;

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            // Changes are applied in this order within one transaction. The id change runs first,
            // so a later type change applies to the whole target profile and every variant in it,
            // not only this one. Commit happens only when at least one flag was set.
            if(v.wasIdChanged()) {
                updateVariantProfile(pc, v.getKey(), v.getId());
                b = true;
            }

            if(v.wasTypeChanged()) {
                updateProfileType(pc, v.getId(), v.getType());
                b = true;
            }

            if(v.wasSourceChanged()) {
                updateVariantSource(pc, v.getKey(), v.getSource());
                b = true;
            }

            if(v.wasVariantChanged()) {
                updateVariantVariant(pc, v.getKey(), v.getVariant());
                b = true;
            }

            if(v.wasLanguageChanged()) {
                updateVariantLanguages(pc, v.getKey(), v.getLanguages());
                b = true;
            }

            if(b) {
                pc.commit();
            }
        } catch (SQLException sqlex) {
            rollback(pc, sqlex);
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * force a merge of profiles where the specified profile id is substituted with the (target) profile tid
     * @param id the id of the profile to substitute with the specified profile id
     * @param tid the id of the (target) profile to be substituted to the specified profile id
     * @throws DatabaseException in case of database access exception
     */
    public void updateVariantsProfile(final long id, final long tid) throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            updateVariantsProfile(pc, id, tid);

            pc.commit();
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    private void updateVariantsProfile(final PooledConnection pc,
                                       final long id,
                                       final long tid) throws SQLException {
        // Moves every variant of id into tid and gives them tid's type. It clears their canonical
        // flag, so tid's existing canonical row stays the only one. If tid has no canonical row,
        // the subquery yields null, which the NOT NULL type column rejects.
        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET id = ?, type = (SELECT type FROM VARIANT where id = ? AND canonical = true), canonical = false WHERE id = ?");
        ps.setLong(1, tid);
        ps.setLong(2, tid);
        ps.setLong(3, id);
        ps.execute();
    }

    /**
     * update the profile id of the specified variant with the specified id
     * @param key the key of the variant
     * @param tid the new profile id
     * @throws DatabaseException in case of database access exception
     */
    public void updateVariantProfile(final long key, final long tid) throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            updateVariantProfile(pc, key, tid);

            pc.commit();
        } catch (SQLException sqlex) {
            rollback(pc, sqlex);
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    private void updateVariantProfile(PooledConnection pc, long key, long tid) throws SQLException {
        // always touch canonical variant, this to force, eventually, another variant to be canonical

        updateProfileCanonicalVariantForVariant(pc, key);

        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET id = ?, type = (SELECT type FROM VARIANT where id = ? AND canonical = true), canonical = false WHERE key = ?");
        ps.setLong(1, tid);
        ps.setLong(2, tid);
        ps.setLong(3, key);
        ps.execute();
    }

    /**
     * update the variant languages
     * @param key the key of the variant
     * @param languages the new languages of the variant
     * @throws DatabaseException in case of database access exception
     */
    public void updateVariantLanguages(final long key, final String languages) throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            updateVariantLanguages(pc, key, languages);

            pc.commit();
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    private void updateVariantVariant(final PooledConnection pc, final long key, final String variant) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET variant = ?, signature = ? WHERE key = ?");
        ps.setString(1, variant);
        ps.setString(2, _sighel.getSignature(variant));
        ps.setLong(3, key);
        ps.execute();
    }

    private void updateVariantLanguages(final PooledConnection pc, final long key, final String languages) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET languages = ? WHERE key = ?");
        if(languages != null) {
            ps.setString(1, languages);
        } else {
            ps.setNull(1, Types.VARCHAR);
        }
        ps.setLong(2, key);
        ps.execute();
    }

    /**
     * update the canonical variant of the profile where the specified variant is included
     * @param key the (db-addressed) id of the variant
     * @throws DatabaseException in case of database access exception
     */
    public void updateVariantCanonical(final long key) throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            // The comparison sets true on the given key and false on every other row of its
            // profile, keeping exactly one canonical row. If the key does not exist, the subquery
            // is null and no row changes.
            PreparedStatement ps = pc.prepareStatement("UPDATE variant SET canonical = (key = ?) WHERE id = (SELECT id FROM variant WHERE key = ?)");
            ps.setLong(1, key);
            ps.setLong(2, key);
            ps.execute();

            pc.commit();
        } catch(SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * mark as *deleted* all profile variants
     * @param p the profile to remove
     * @throws DatabaseException in case of database access exception
     */
    public void deleteProfile(final Profile p) throws DatabaseException {
        deleteProfile(p.getId());
    }

    public void deleteProfile(final long id) throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            // '-u' in languages is the deleted marker that getVariantsDeleted selects. Rows stay
            // in the table, their previous languages are overwritten, and the other queries do not
            // filter them out.
            Statement sta = pc.getConnection().createStatement();
            sta.execute("UPDATE variant SET languages = '-u' WHERE id = " + id);
            sta.close();

            pc.commit();
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * mark as *deleted* the specified variant
     * @param v the variant to remove
     * @throws DatabaseException in case of database access exception
     */
    public void deleteVariant(final Variant v) throws DatabaseException {
        deleteVariant(v.getKey());
    }

    /**
     * mark as *deleted* the variant with the specified key
     * @param key the variant key to mark as *deleted*
     * @throws DatabaseException in case of database access exception
     */
    public void deleteVariant(final long key) throws DatabaseException {
            // Deleting only overwrites languages with the '-u' marker. The row remains and its
            // previous languages are lost.
            updateVariantLanguages(key, "-u");
    }

    public void removeProfile(final Profile p) throws DatabaseException {
        removeProfile(p.getId());
    }

    /**
     * remove the specified profile and its record from the database
     * @param id the id of the profile to remove
     * @throws DatabaseException in case of database access exception
     */
    public void removeProfile(final long id) throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            // Physically deletes every variant of the profile, including its canonical row. No
            // canonical re-election is needed because nothing of the profile remains.
            Statement sta = pc.getConnection().createStatement();
            sta.execute("DELETE FROM variant WHERE id = " + id);
            sta.close();

            pc.commit();
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }

    /**
     * remove the specified variant from the database
     * @param v the variant to remove
     * @throws DatabaseException in case of database access exception
     */
    public void removeVariant(final Variant v) throws DatabaseException {
        removeVariant(v.getKey());
    }

    /**
     * remove the specified variant from the database
     * @param key the variant key to remove
     * @throws DatabaseException in case of database access exception
     */
    public void removeVariant(final long key) throws DatabaseException {
        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            // always touch canonical variant, this to force, eventually, another variant to be canonical
            updateProfileCanonicalVariantForVariant(pc, key);

            Statement sta = pc.getConnection().createStatement();
            sta.execute("DELETE FROM variant WHERE key = " + key);
            sta.close();

            pc.commit();
        } catch(SQLException sqlex) {
            rollback(pc, sqlex);
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }
    }
    // __________________________________________________________________________________________

    // __________________________________________________________________________________________
    /**
     * returns the types of variant of this store
     * @return all types
     */
    @Override
    public List<Type> getTypes() throws DatabaseException {
        List<Type> result = new ArrayList<Type>();

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            Statement sta = pc.getConnection().createStatement();
            ResultSet rs = sta.executeQuery("SELECT id, description, normalizing FROM types");
            while(rs.next()) {
                // normalizing is declared CHAR(1) NOT NULL, so the first character is its whole
                // value.
                result.add(new Type(rs.getString(1), rs.getString(2), rs.getString(3).charAt(0)));
            }

            rs.close();
            sta.close();
        } catch (SQLException sqlex) {
            throw new DatabaseException(sqlex);
        } finally {
            _connectionpool.releaseConnection(pc);
        }

        return result;
    }
    // __________________________________________________________________________________________

    // __________________________________________________________________________________________
    public List<String[]> execute(final String sql) {
        List<String[]> result = new ArrayList<String[]>();

        PooledConnection pc = null;

        try {
            pc = _connectionpool.acquireConnection();

            // Commands are recognised case-insensitively after trimming, but the original text is
            // executed. Writes stay uncommitted on the connection that ran them. A later "commit"
            // reaches them only if it gets that same pooled connection, which the last-in,
            // first-out reuse gives when calls do not overlap.
            String ssql = sql.toLowerCase().trim();

            if("commit".equals(ssql)) {
                pc.commit();
                result.add(new String[] {"commit done"});
            } else if("rollback".equals(ssql)) {
                pc.getConnection().rollback();
                result.add(new String[] {"rollback done"});
            } else if(ssql.startsWith("select")) {
                Statement sta = pc.getConnection().createStatement();
                ResultSet rs = sta.executeQuery(sql);
                ResultSetMetaData rsmd = rs.getMetaData();

                String[] as = new String[rsmd.getColumnCount()];
                for(int i=0; i<rsmd.getColumnCount(); i++) {
                    as[i] = rsmd.getColumnLabel(i+1);
                }
                // The first row of a select result holds the column labels, and data rows follow.
                result.add(as);

                while(rs.next()) {
                    as = new String[rsmd.getColumnCount()];
                    for(int i=0; i<rsmd.getColumnCount(); i++) {
                        as[i] = rs.getString(i+1);
                    }

                    result.add(as);
                }

                rs.close();
                sta.close();
            } else {
                Statement sta = pc.getConnection().createStatement();
                sta.execute(sql);

                result.add(new String[] {"done, #" + sta.getUpdateCount() + " update count"});
                sta.close();
            }
        } catch(SQLException sqlex) {
            // SQL errors are returned as result rows, one per line of the message, instead of
            // being thrown.
            for(String s : sqlex.getMessage().split("\n")) {
                result.add(new String[] {s});
            }

            return result;
        } finally {
            _connectionpool.releaseConnection(pc);
        }

        return result;
    }
    // __________________________________________________________________________________________

    // __________________________________________________________________________________________
    /**
     * in case the variant with the specified key is the canonical variant of its profile,
     * another variant of the profile is elected and flagged as canonical
     * @param pc pooled connection to reuse
     * @param key variant key
     * @throws SQLException in case of database access errors
     */
    private void updateProfileCanonicalVariantForVariant(PooledConnection pc, long key) throws SQLException {
        // promote the first non-canonical variant ordered by languages
        PreparedStatement ps = pc.prepareStatement("UPDATE variant SET canonical = true WHERE key = (SELECT key FROM variant WHERE id = (SELECT id FROM variant WHERE key = ? AND canonical = true) AND canonical = false ORDER BY languages ASC LIMIT 1)");
        ps.setLong(1, key);
        ps.execute();
    }

    /**
     * undo what a failed update sequence left pending on the pooled connection, so that the next
     * caller's commit does not write it; a failing rollback is kept as suppressed by cause
     * @param pc pooled connection, null if it could not be acquired
     * @param cause the failure of the update sequence
     */
    private static void rollback(PooledConnection pc, SQLException cause) {
        try {
            if(pc != null) {
                pc.getConnection().rollback();
            }
        } catch(SQLException sqlex) {
            cause.addSuppressed(sqlex);
        }
    }

    private long sequenceVariantKeyNextval(PooledConnection pc) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("SELECT seqvariantkey.nextval FROM DUAL");

        ResultSet rs = ps.executeQuery();
        rs.next();
        long result = rs.getLong(1);
        rs.close();

        return result;
    }

    private long sequenceVariantIdNextval(PooledConnection pc) throws SQLException {
        PreparedStatement ps = pc.prepareStatement("SELECT seqvariantid.nextval FROM DUAL");

        ResultSet rs = ps.executeQuery();
        rs.next();
        long result = rs.getLong(1);
        rs.close();

        return result;
    }

    /**
     * Drops and recreates both sequences, starting at 1, and the variant table, so all variants
     * are lost. The types table is only created, and seeded with four rows, when the probe query
     * fails. An existing types table is kept.
     */
    public void create() throws DatabaseException {
        // The connection is closed also when a statement fails.
        try (Connection c = _connectionpool.createConnection()) {

            c.createStatement().execute("DROP SEQUENCE IF EXISTS seqvariantkey");
            c.createStatement().execute("DROP SEQUENCE IF EXISTS seqvariantid");
            c.createStatement().execute("CREATE SEQUENCE seqvariantkey START WITH 1");
            c.createStatement().execute("CREATE SEQUENCE seqvariantid START WITH 1");

            c.createStatement().execute("DROP TABLE IF EXISTS variant");

            // The primary key is on key alone, and id repeats across every variant of a profile.
            // The inserts elsewhere depend on this column order.
            c.createStatement().execute("CREATE TABLE variant(key LONG NOT NULL, id LONG NOT NULL, type CHAR(16) NOT NULL, source CHAR(1) NOT NULL, variant VARCHAR(255) NOT NULL, languages VARCHAR(255), canonical BOOLEAN NOT NULL, signature VARCHAR(255))");
            c.createStatement().execute("CREATE PRIMARY KEY ON variant(key)");

            c.createStatement().execute("CREATE INDEX ixvariantid ON variant(id)");
            c.createStatement().execute("CREATE INDEX ixvariantvariant ON variant(variant)");
            c.createStatement().execute("CREATE INDEX ixvariantsignature ON variant(signature)");

            try {
                // Used only as an existence probe: the query throws when the table is missing.
                c.createStatement().executeQuery("SELECT id FROM types");
            } catch(SQLException sqlex) {
                c.createStatement().execute("CREATE TABLE types(id CHAR(16) NOT NULL, description VARCHAR(255) NOT NULL, normalizing CHAR(1) NOT NULL)");
                c.createStatement().execute("CREATE PRIMARY KEY ON types(id)");

                /*
                    p	person
                    o	organization
                    t	toponyms
                 */
                c.createStatement().execute("INSERT INTO types VALUES('p', 'person', 'd')");
                c.createStatement().execute("INSERT INTO types VALUES('o', 'organization', 'd')");
                c.createStatement().execute("INSERT INTO types VALUES('t', 'toponym', 'm')");
                c.createStatement().execute("INSERT INTO types VALUES('u', 'unknown-unused', 'd')");
            }

            c.commit();
        } catch(SQLException sqlex) {
            LOGGER.warn("cannot init()");

            throw new DatabaseException(sqlex);
        }
    }

    public void imp(File file, int flag, ProcedureNotify notify) throws DatabaseException {
        try {
            notify.notify("import file [" + file.getAbsolutePath() + "] according to plan [" + flag + "]", null);
            notify.notify("inspect target database...", null);

            Connection c = null;
            try {
                c = _connectionpool.createConnection();

                /**
                 * build types import structure
                 */
                List<String> ltype = new ArrayList<String>();
                // The types table is read before create(), so import fails with an SQLException if
                // the target database has no types table yet.
                ResultSet rs = c.createStatement().executeQuery("SELECT id FROM types");
                while(rs.next()) {
                    ltype.add(rs.getString(1));
                }
                rs.close();

                /**
                 * sort types alphabetically
                 */
                String[] atype = ltype.toArray(new String[0]);
                Arrays.sort(atype);

                /**
                 * at this point we have the types info, we proceed according to flag
                 */
                notify.notify("types table has " + ltype + " types", .05d);

                // Transaction log, undo log and locking are switched off for the bulk insert. The
                // finally block switches them back on for this connection, including when an
                // unsupported flag throws.
                c.createStatement().execute("SET LOG 0");
                c.createStatement().execute("SET UNDO_LOG 0");
                c.createStatement().execute("SET LOCK_MODE 0");

                switch(flag) {
                    case 1   : // NEW PROFILE IDS FROM SEQUENCE
                    case 2   : // PRESERVE ALL PROFILE IDS
                        notify.notify("re-create target database...", null);

                        // create() opens its own connection and drops the variant table and both
                        // sequences, so all existing variants are lost before the file is read.
                        create();

                        notify.notify(null, .1d);

                        boolean preserveids = flag == 2;

                        imp12(file, c, atype, preserveids, notify);

                        rs = c.createStatement().executeQuery("SELECT count(*) FROM variant");
                        rs.next();
                        notify.notify("now variant table has #[" + rs.getInt(1) + "] variants", null);
                        rs.close();

                        // currval is valid here because imp12 drew nextval from both sequences on
                        // this same connection c.
                        rs = c.createStatement().executeQuery("SELECT seqvariantkey.currval FROM DUAL");
                        rs.next();
                        notify.notify("now sequence key current value is #[" + rs.getInt(1) + "]", null);
                        rs.close();

                        rs = c.createStatement().executeQuery("SELECT seqvariantid.currval FROM DUAL");
                        rs.next();
                        notify.notify("now sequence id current value is #[" + rs.getInt(1) + "]", 1d);
                        rs.close();

                        break;
                    default  : throw new AssertionError("imp() for flag [" + flag + "] is not supported");
                }
            } finally {
                if(c != null) {
                    c.createStatement().execute("SET LOG 2");
                    c.createStatement().execute("SET UNDO_LOG 1");
                    c.createStatement().execute("SET LOCK_MODE 3");

                    c.close();
                }
            }
        } catch(IOException ioex) {
            throw new DatabaseException("cannot imp() from [" + file + "]", ioex);
        } catch(SQLException sqlex) {
            throw new DatabaseException("cannot imp() from [" + file + "]", sqlex);
        }
    }

    private void imp12(final File file,
                       final Connection c,
                       final String[] atype,
                       final boolean preserveids,
                       final ProcedureNotify notify) throws IOException, SQLException {
        PreparedStatement pskn = c.prepareStatement("SELECT seqvariantkey.nextval FROM DUAL");
        PreparedStatement psin = c.prepareStatement("SELECT seqvariantid.nextval FROM DUAL");

        PreparedStatement psiv = c.prepareStatement("INSERT INTO variant VALUES(?, ?, ?, ?, ?, ?, ?, ?)");

        long fsize = file.length();
        long readchars = 0l;
        long nline = 0l;

        int cinsert = 0;

        long vid = -1l;
        long lid = -1l;
        long maxvid = -1l;

        Set<Long> scanonical = new HashSet<Long>();

        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));

            String stream = null;
            while((stream = br.readLine()) != null) {
                nline++;
                // The limit -1 keeps trailing empty fields, so a line ending in a tab still yields
                // five columns. Column 0 is not read. Columns 1 to 3 are profile id, type and
                // variant, and column 4 holds the optional languages.
                String[] astream = stream.split("\t", -1);

                if(astream.length < 4 || astream.length > 5) {
                    notify.notify("file line #[" + nline + "] ignored, wrong number of columns ([" + astream.length + "])", null);
                    continue;
                }

                String spid         = astream[1];
                String stype        = astream[2].toLowerCase();
                String svariant     = astream[3];

                String slanguages   = null;
                if(astream.length>4) {
                    slanguages  = astream[4].toLowerCase();

                    // An empty languages column is stored as SQL NULL, not as an empty string.
                    if("".equals(slanguages)) {
                        slanguages = null;
                    }
                }

                /**
                 * parse the id (mandatory column)
                 */
                long pid = -1l;
                try {
                    pid = Long.valueOf(spid);
                } catch(NumberFormatException nfex) {
                    notify.notify("file line #[" + nline + "] ignored, cannot parse id [" + spid + "]", null);
                    continue;
                }

                /**
                 * fetch next key from sequence for each variant
                 */
                ResultSet rs = pskn.executeQuery();
                // Every imported line gets a new key from the sequence. Keys in the file are not
                // reused.
                rs.next();
                long ke = rs.getLong(1);
                rs.close();

                /**
                 * force the assignment of vid to pid (in case of preserveids is true)
                 * otherwise handle the pid change to have a new profile
                 */
                if(preserveids == true) {
                    vid = pid;
                    maxvid = Math.max(maxvid, vid);
                } else if(pid != lid) {
                    lid = pid;

                    rs = psin.executeQuery();
                    rs.next();
                    vid = rs.getLong(1);
                    rs.close();
                }

                /**
                 * canonical is set true only on the first variant of each profile
                 */
                boolean canonical = !scanonical.contains(vid);

                /**
                 * insert the parsed variant
                 */
                psiv.setLong(1, ke);
                psiv.setLong(2, vid);
                psiv.setString(3, stype);
                // Every imported variant gets the source "g".
                psiv.setString(4, "g");
                psiv.setString(5, svariant);
                if(slanguages == null) {
                    psiv.setNull(6, Types.VARCHAR);
                } else {
                    psiv.setString(6, slanguages);
                }
                psiv.setBoolean(7, canonical);
                psiv.setString(8, _sighel.getSignature(svariant));

                psiv.execute();

                /**
                 * tag the profile id as been added
                 */
                scanonical.add(vid);

                // Progress is estimated from characters, not bytes. Each line is counted with two
                // terminator characters. The fraction is mapped into the 0.1 to 0.9 band. Example:
                // a 1000-byte file after one 48-character line gives readchars 50 and progress 0.1 +
                // 0.05 × 0.8 = 0.14. Lines skipped by continue are not counted.
                readchars += (stream.length() + 2);
                notify.notify(null, 0.1d + ((double)readchars / fsize) * 0.8d);

                cinsert ++;
            }
        } finally {
            if(br != null) {
                br.close();
                br = null;
            }
        }

        // The count covers inserted lines only, not the lines skipped above.
        notify.notify("import done for #[" + cinsert + "] new variants", .93d);

        if(preserveids == true) {
            // restart the id sequence after the highest imported profile id
            c.createStatement().execute("ALTER SEQUENCE seqvariantid RESTART WITH " + (maxvid+1));
        }

        pskn.close();
        psin.close();

        psiv.close();

        c.commit();

        notify.notify("database commit done", .96d);
    }

    public void exp(File file, int flag) throws DatabaseException {
        try {
            String FSEPARATOR = "\t";
            String FNULL = "";
            ExportPlan expplan = null;

            switch(flag) {
                case 1 : {
                    expplan = new ExportPlan() {
                        @Override
                        public String getSql() {
                            // Flag 1 writes key, id, type, variant and languages. Its five columns
                            // match the layout imp reads, where column 0 is ignored, and null
                            // languages become an empty field. Profiles come out contiguous with
                            // the canonical row first.
                            return "SELECT key, id, type, variant, languages FROM variant ORDER BY id ASC, canonical DESC";
                        }
                        @Override
                        public String asString(final ResultSet rs) throws SQLException {
                            return  rs.getLong(1) + FSEPARATOR +
                                    rs.getLong(2) + FSEPARATOR +
                                    rs.getString(3) + FSEPARATOR +
                                    rs.getString(4) + FSEPARATOR +
                                    (rs.getString(5) == null ? FNULL : rs.getString(5));
                        }
                    };
                    break;
                }
                case 2 : {
                    expplan = new ExportPlan() {
                        @Override
                        public String getSql() {
                            // Flag 2 adds canonical and signature, giving seven columns, which imp
                            // rejects as a wrong number of columns.
                            return "SELECT key, id, type, variant, languages, canonical, signature FROM variant";
                        }
                        @Override
                        public String asString(final ResultSet rs) throws SQLException {
                            return  rs.getLong(1) + FSEPARATOR +
                                    rs.getLong(2) + FSEPARATOR +
                                    rs.getString(3) + FSEPARATOR +
                                    rs.getString(4) + FSEPARATOR +
                                    (rs.getString(5) == null ? FNULL : rs.getString(5)) + FSEPARATOR +
                                    rs.getBoolean(6) + FSEPARATOR +
                                    rs.getString(7);
                        }
                    };
                    break;
                }
                case 3 : {
                    expplan = new ExportPlan() {
                        @Override
                        public String getSql() {
                            return "SELECT key, id, type, variant, languages, canonical, signature, source FROM variant";
                        }
                        @Override
                        public String asString(final ResultSet rs) throws SQLException {
                            // Single quotes are doubled for SQL string literals. Example: O'Neil
                            // becomes 'O''Neil'. Null languages become the NULL keyword.
                            return "INSERT INTO variant VALUES (" +
                                   rs.getLong(1) + "," +
                                   rs.getLong(2) + "," +
                                   "'" + rs.getString(3) + "'," +
                                   "'" + rs.getString(8) + "'," +
                                   "'" + rs.getString(4).replaceAll("'", "''") + "'," +
                                   (rs.getString(5) == null ? "NULL" : "'" + rs.getString(5).replaceAll("'", "''") + "'") + "," +
                                   rs.getBoolean(6) + "," +
                                   "'" + rs.getString(7) + "'" + ");";
                        }
                    };
                    break;
                }
                default  : throw new AssertionError("exp() for flag [" + flag + "] is not supported");
            }

            // The writer and the connection are closed also when the query or a write fails.
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                    Connection c = _connectionpool.createConnection()) {
                ResultSet rs = c.createStatement().executeQuery(expplan.getSql());
                System.out.println("Exporting");
                while(rs.next()) {
                    bw.write(expplan.asString(rs));
                    bw.newLine();
                }
                rs.close();
            }
        } catch(IOException ioex) {
            throw new DatabaseException("cannot exp() to [" + file + "]", ioex);
        } catch(SQLException sqlex) {
            throw new DatabaseException("cannot exp() to [" + file + "]", sqlex);
        }
    }
    // __________________________________________________________________________________________

    // __________________________________________________________________________________________
    private final static Logger LOGGER = LogManager.getLogger(VariantDatabase.class);
    // __________________________________________________________________________________________

    // __________________________________________________________________________________________
    private ConnectionPool _connectionpool;
    // __________________________________________________________________________________________

    // __________________________________________________________________________________________
    private static final class ConnectionPool {
        private ConnectionPool(String databasefile) {
            _databasefile = databasefile;

            _lconnections = new ArrayList<PooledConnection>();
        }

        private void term() throws SQLException {
            // Closes the cached statements and the connection of every pooled connection currently
            // in the list.
            for(PooledConnection c : _lconnections) {
                c.term();
            }

            _lconnections = null;
            _databasefile = null;
        }

        private Connection createConnection() throws SQLException {
            // AUTOCOMMIT=OFF is why every writing method calls commit() itself. LOCK_TIMEOUT is in
            // milliseconds, so a lock wait fails after 30 seconds.
            return DriverManager.getConnection("jdbc:h2:file:" + _databasefile + ";AUTOCOMMIT=OFF;LOCK_TIMEOUT=30000;CACHE_SIZE=131072;LOG=1;WRITE_DELAY=90000;", "sa", "");
        }

        /**
         * Released connections are reused last-in, first-out. When the list is empty a new
         * connection is opened, and the number of open connections is not capped. Only the list
         * access is synchronized. Connection creation happens outside the lock.
         */
        private PooledConnection acquireConnection() throws SQLException {
            PooledConnection result = null;

            synchronized(this) {
                if(_lconnections.isEmpty() == false) {
                    // Takes the most recently released connection, so its cached statements are
                    // reused.
                    result = _lconnections.remove(_lconnections.size()-1);
                }
            }

            if(result == null) {
                Connection c = createConnection();
                result = new PooledConnection(c);
            }

            return result;
        }

        private void releaseConnection(PooledConnection c) {
            synchronized(this) {
                // Connections are returned here whether or not their last call succeeded, and any
                // uncommitted work stays on them.
                _lconnections.add(c);
            }
        }

        private String _databasefile;
        private List<PooledConnection> _lconnections;
    }
    // __________________________________________________________________________________________
    private SignatureHelper _sighel;
    // __________________________________________________________________________________________

    // __________________________________________________________________________________________
    private static final class PooledConnection {
        private PooledConnection(Connection connection) throws SQLException {
            _connection = connection;

            _preparedstatements = new HashMap<Integer, PreparedStatement>();
        }

        /**
         * Statements are cached per connection under the hash of their SQL text, so each SQL
         * string is prepared once per pooled connection and the same PreparedStatement object is
         * handed out again on every later call. Callers must therefore bind every parameter before
         * each execution and must not keep a result set open while preparing the same SQL again on
         * that connection. Cached statements are closed only in term().
         */
        public PreparedStatement prepareStatement(final String sql) throws SQLException {
            PreparedStatement result = _preparedstatements.get(sql.hashCode());

            if(result == null) {
                result = _connection.prepareStatement(sql);
                _preparedstatements.put(sql.hashCode(), result);
            }

            return result;
        }

        private void term() throws SQLException {
            for(PreparedStatement ps : _preparedstatements.values()) {
                ps.close();
            }

            _connection.close();
            _connection = null;
        }

        private Connection getConnection() {
            return _connection;
        }

        private void commit() throws SQLException {
            _connection.commit();
        }

        private Connection _connection;
        private Map<Integer, PreparedStatement> _preparedstatements;
    }
    // __________________________________________________________________________________________

    // __________________________________________________________________________________________
    private interface ExportPlan {
        String getSql();
        String asString(ResultSet rs) throws SQLException;
    }
    // __________________________________________________________________________________________

    // __________________________________________________________________________________________
    public interface ProcedureNotify {
        void notify(String message, Double progress);
    }
    // __________________________________________________________________________________________
}
